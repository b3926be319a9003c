/*
 * Represents one playing card and paints it as a 24 by 34 sprite assembled from pieces of the
 * shared card sheet. value is the amount scoring adds, rank (1 to 13) picks the corner glyph, and
 * kind picks the pip sprite and the glyph table. draw lays down the blank face first, then hands
 * off to a kind-specific helper that adds two pips and finally the rank glyphs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Card {
  private final int cornerWidth;
  private final int cornerHeight;
  private final int cornerGap;
  private final int cardWidth;
  public int value;
  private int kind;
  public int rank;

  public Card(int kind, int value, int rank) {
    this.cornerWidth = 8;
    this.cornerHeight = 8;
    this.cornerGap = 8;
    this.cardWidth = 24;
    this.kind = kind;
    this.value = value;
    this.rank = rank;
  }

  /**
   * Kinds 0 and 1 use the lower glyph table with pips at x 3 and 14. Kinds 2 and 3 use the upper
   * table with pips at x 2 and at 13 or 14. Any other kind leaves the face blank.
   */
  public void draw(Graphics g, int px, int py) {
    g.setClip(px, py, 24, 34);
    g.drawImage(CardAssets.cardSheet, px - CardAssets.cardFaceOffset[0], py - CardAssets.cardFaceOffset[1], 20);
    switch (this.kind) {
      case 0:
      case 1:
        drawPipCard(g, px, py);
        break;
      case 2:
        drawOffsetCard(g, px, py, 2, 13);
        break;
      case 3:
        drawOffsetCard(g, px, py, 2, 14);
        break;
      default:
        break;
    }

  }

  private void drawPipCard(Graphics g, int px, int py) {
    int dx = 3;
    int dy = 2;
    g.setClip(px + dx, py + dy, 8, 8);
    // The pip sprite comes from cardOrigins, indexed by kind, so kind must be 0 to 3.
    g.drawImage(CardAssets.cardSheet, px + dx - CardAssets.cardOrigins[this.kind][0], py + dy - CardAssets.cardOrigins[this.kind][1], 20);
    dx = 14;
    dy = 24;
    g.setClip(px + dx, py + dy, 8, 8);
    g.drawImage(CardAssets.cardSheet, px + dx - CardAssets.cardOrigins[this.kind][0], py + dy - CardAssets.cardOrigins[this.kind][1], 20);
    this.drawCornerIndex(g, px, py, CardAssets.cardSpritesLower);
  }

  private void drawOffsetCard(Graphics g, int px, int py, int off, int off2) {
    int dy = 2;
    int dx = off;
    g.setClip(px + dx, py + dy, 8, 8);
    g.drawImage(CardAssets.cardSheet, px + dx - CardAssets.cardOrigins[this.kind][0], py + dy - CardAssets.cardOrigins[this.kind][1], 20);
    dy = 24;
    dx = off2;
    g.setClip(px + dx, py + dy, 8, 8);
    g.drawImage(CardAssets.cardSheet, px + dx - CardAssets.cardOrigins[this.kind][0], py + dy - CardAssets.cardOrigins[this.kind][1], 20);
    this.drawCornerIndex(g, px, py, CardAssets.cardSprites);
  }

  /**
   * Glyphs are 6 by 8 and appear at the top right and the bottom left. A ten needs two glyphs side
   * by side: entry 13 and then entry 9 of the table. Every other rank uses entry rank-1.
   */
  private void drawCornerIndex(Graphics g, int px, int py, int[][] coords) {
    if (this.rank == 10) {
      // a ten is drawn as two glyphs in each corner
      int x = px + 10;
      int y = py + 3;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[13][0], y - coords[13][1], 20);
      x = px + 16;
      y = py + 3;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[this.rank - 1][0], y - coords[this.rank - 1][1], 20);
      x = px + 1;
      y = py + 24;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[13][0], y - coords[13][1], 20);
      x = px + 6;
      y = py + 24;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[this.rank - 1][0], y - coords[this.rank - 1][1], 20);
    } else {
      int x = px + 14;
      int y = py + 3;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[this.rank - 1][0], y - coords[this.rank - 1][1], 20);
      x = px + 3;
      y = py + 24;
      g.setClip(x, y, 6, 8);
      g.drawImage(CardAssets.cardSheet, x - coords[this.rank - 1][0], y - coords[this.rank - 1][1], 20);
    }

  }
}
