/*
 * Holds the shared sprite sheet and the table images in static fields, along with fixed coordinate
 * tables that locate sprites on the sheet. Card and BlackjackTable subtract these sheet positions
 * from a draw point, so a clipped drawImage of the whole sheet shows just one sprite.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class CardAssets {
  public static final int[][] flightOffsets = new int[][] {{110, 78}, {26, 102}, {61, 39}, {93, 101}, {108, 47}, {25, 80}};
  public static final int[][] flightSizes = new int[][] {{46, 16}, {59, 44}, {45, 59}, {31, 43}, {35, 25}, {33, 12}};
  public static final int[] cardFaceOffset = new int[] {32, 38};
  public static final int[] sheetOffset = new int[] {2, 0};
  /**
   * Fourteen glyph positions indexed by rank-1, with entry 13 used as the extra glyph of a ten.
   */
  public static final int[][] cardSprites = new int[][] {{61, 2}, {80, 2}, {90, 2}, {99, 2}, {109, 2}, {118, 2}, {127, 2}, {136, 2}, {146, 2}, {124, 24}, {114, 24}, {125, 24}, {136, 24}, {145, 24}};
  public static final int[][] cardSpritesLower = new int[][] {{60, 13}, {80, 13}, {90, 13}, {99, 13}, {109, 13}, {118, 13}, {127, 13}, {136, 13}, {146, 13}, {124, 35}, {114, 35}, {125, 35}, {136, 35}, {145, 35}};
  public static final int[][] cardOrigins = new int[][] {{72, 27}, {60, 27}, {93, 27}, {83, 27}};
  /**
   * One sheet position for each chip type, indexed like the inner index of chipCounts.
   */
  public static final int[][] cornerOffsets = new int[][] {{2, 105}, {2, 90}, {2, 75}};
  public static final int[][] dealerButtonPositions = new int[][] {{134, 127}, {147, 127}};
  public static final int[][] playerButtonPositions = new int[][] {{134, 136}, {147, 136}};
  public static Image headlineImage;
  public static Image cardSheet;
  public static Image tableImage;

  /**
   * Loads the sheet only while it is null. A failed load is swallowed and leaves cardSheet null.
   */
  public static void loadCardSheet() {
    try {
      if (cardSheet == null) {
        cardSheet = Image.createImage("/BlackDeal_1_t610.png");
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Reloads both images on every call. A failure on the first image skips the second.
   */
  public static void loadTableImages() {
    try {
      headlineImage = Image.createImage("/headline.png");
      tableImage = Image.createImage("/BlackDeal_3_enlarged.png");
    } catch (Exception ex) {
    }
  }
}
