/*
 * Holds the frames of one sprite object, unpacked from a single resource into images built as PNG
 * byte arrays. loadData must run first to fill the static entry table and spriteData. create reads
 * an object's two entries, one with frame sizes, offsets and animation sequences and one with the
 * packed sheet, and builds an Image for every palette set and frame; buildImage does the same for
 * a single set and frame. Both leave scratch state in sheetData, frameOffsets and imageDataStart
 * for buildFrameBytes, so only one build can run at a time. The linkGroup and relinkSprites
 * methods then rearrange images and entries in the static sprites array.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet
{
  /**
   * Current sequence and frame within it, set by setFrame before draw; AnimationCursor also reads
   * frameIndex back.
   */
  public int setIndex = 0;
  public int frameIndex = 0;

  /**
   * Six bytes per frame: width, height, signed x and y draw offsets, then a two-byte big-endian
   * running position.
   */
  byte[]  frameInfo;
  /**
   * Two shorts per sequence: its frame count and the index of its first slot in frameSlots.
   */
  short[] frameRanges;
  /**
   * Four bytes per slot: frame number, duration (divided by 6, rounded up), then two bytes copied
   * unchanged from the source.
   */
  byte[]  frameSlots;

  static int[] frameOffsets;
  static byte[] sheetData;
  static int imageDataStart;

  int objectId;
  int frameCount;

  /**
   * Palette set used by draw and getFrame; setSet keeps it below setCount.
   */
  private byte currentSet = 0;

  public byte setCount = 1;

  /**
   * Indexed [set][frame]; frames whose build failed stay null, and draw skips them.
   */
  public Image[][] frameImages;

  static Image placeholder = Image.createImage(2, 2);

  static int entryCount;
  static int headerSize;

  static int[] dataOffsets;
  /**
   * Byte length of each entry, taken from the gap to the next entry's offset.
   */
  static int[] dataLengths;

  static byte[] spriteData;

  /**
   * Shared sprite table that the linkGroup and relinkSprites methods rewrite in place.
   */
  static SpriteSheet[] sprites;

  private static byte[] idatChunkHead = new byte[] { 73, 68, 65, 84, 120, -100, 1 };
  private static byte[] iendChunk = new byte[] { 0, 0, 0, 0, 73, 69,78, 68, -82, 66, 96, -126 };
  /**
   * Each group map has one entry per frame of the base sprite: 0 keeps the frame, and any other
   * value g takes the next unused frame of the sprite g places after the base. The matching size
   * field is the counter array length, so every g must be below it.
   */
  static byte[] groupMapE = new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 3, 1, 0, 0, 0, 0, 2, 2, 2, 3, 0, 3, 2 };

  static byte sizeE = 4;

  static byte[] groupMapH = new byte[] { 1, 0, 0, 0, 1, 1, 1, 2, 2, 0, 0, 0, 0, 0, 0, 2 };

  static byte sizeH = 3;

  static byte[] groupMapL = new byte[] { 0, 1, 0, 2, 1, 0, 0, 1, 1, 0, 0, 2, 2, 2 };

  static byte sizeL = 3;

  static byte[] groupMapN = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

  static byte sizeN = 2;

  static byte[] groupMapP = new byte[] { 0, 3, 1, 1, 1, 2, 3, 0, 2, 3 };

  static byte sizeP = 4;

  static byte[] groupMapR = new byte[] { 0, 1, 0, 1, 1, 1, 2, 2, 2, 0 };

  static byte sizeR = 3;

  static byte[] groupMapU = new byte[] { 0, 1, 2, 1, 0, 1, 2, 3, 3, 2 };

  static byte sizeU = 4;

  SpriteSheet(int objectId)
  {
    this.objectId = objectId;
  }

  public final void draw(Graphics g, int frame, int x, int y)
  {
    // Only a positive frame overrides frameIndex; paint passes -1 to keep the frame chosen by
    // setFrame.
    if(frame > 0)
      this.frameIndex = frame;

     // Looks up the slot for the current sequence and frame and multiplies its frame number by 6;
     // for frame number 5 this gives 30, so the image is frameImages[set][5] and its offsets come
     // from frameInfo[32] and frameInfo[33].
     int infoOffset = ((this.frameSlots[(this.frameRanges[this.setIndex * 2 + 1] + this.frameIndex) * 4] & 255) * 6 )& 4095;

     Image image = this.frameImages[this.currentSet][infoOffset / 6];

    if(image != null)

      g.drawImage(image, x - this.frameInfo[infoOffset + 2], y - this.frameInfo[infoOffset + 3] + 1, 0);
   }

  public final Image getFrame(int index) {

    // Indices past the end are clamped to the last frame of the current set.
    if(index >= frameImages[ currentSet].length) index = frameImages[ currentSet].length-1;
    return this.frameImages[ this.currentSet][index];

  }



  final void setFrame(int set, int frame)
  {
    this.setIndex = set;
    this.frameIndex = frame;
  }

  public final void setSet(int set)
  {
    // Sets past the last fall back to the last available set.
    if( set >= this.setCount)
    {
      this.currentSet = (byte)(this.setCount - 1 );
    }
    else
    {
      this.currentSet = (byte)set;
    }
  }

  final static void loadData(String path)
  {
    try
    {
      InputStream stream = cMIDlet.instance.getClass().getResourceAsStream(path);
      System.gc();
      // The header is a 16-bit little-endian entry count, then one 32-bit little-endian offset per
      // entry.
      entryCount = stream.read() & 255;
      entryCount += (stream.read() & 255) << 8;
      headerSize = 2 + entryCount * 4;
      dataOffsets = new int[entryCount];
      dataLengths = new int[entryCount];

      int i;
      for(i = 0; i < entryCount; ++i)
      {
        dataOffsets[i] = stream.read() & 255;
        dataOffsets[i] += (stream.read() & 255) << 8;
        dataOffsets[i] += (stream.read() & 255) << 16;
        dataOffsets[i] += (stream.read() & 255) << 24;
        if(i != 0)
        {
          // The last entry's length is never assigned and stays 0, so the total below spans from
          // the first offset to the last.
          dataLengths[i - 1] = dataOffsets[i] - dataOffsets[i - 1];
        }
      }

      // i now accumulates the total data size
      i = 0;

      int j;
      for(j = 0; j < entryCount; ++j)
      {
        i += dataLengths[j];
      }

      spriteData = new byte[i];
      // The offsets are later used directly as indexes into spriteData.
      new DataInputStream(stream).readFully(spriteData);
      stream.close();
      stream = null;
      System.gc();
    }
    catch (Exception e)
    {
      ;
    }
  }

  static final Image buildImage(int objectId, int set, int frame)
  {

      // Parses the same tables as create but keeps none of them, building only the image for the
      // given palette set and frame.
      Image image = null;

    // Entry objectId * 2 holds the frame and sequence tables; entry objectId * 2 + 1 holds the
    // packed sheet.
    int readPos = dataOffsets[objectId * 2];
    int pngOffset = dataOffsets[objectId * 2 + 1];
    int pngLength = dataLengths[objectId * 2 + 1];
    // Little-endian count: bytes 3 and 1 give 3 + 1 * 256 = 259 frames.
    int frameCount = (spriteData[readPos++] & 255) + (spriteData[readPos++] & 255) * 256;
    byte[] frameInfo = new byte[frameCount * 6];
    int dataPos = 0;

    for(int i = 0; i < frameCount * 6; i += 6)
    {
      frameInfo[i+0] = (byte)(spriteData[readPos++] & 255);
      frameInfo[i+1] = (byte)(spriteData[readPos++] & 255);
      frameInfo[i+2] = spriteData[readPos++];
      frameInfo[i+3] = spriteData[readPos++];
      frameInfo[i+4] = (byte)((dataPos & 0xff00) >> 8);
      frameInfo[i+5] = (byte)(dataPos & 255);
      dataPos += spriteData[i];
    }

    int sequenceCount = spriteData[readPos++] & 255;
    short[] sequences = new short[sequenceCount * 2];
    // One slot count covers all sequences together, so slots are numbered across the whole table.
    byte[] slots = new byte[(spriteData[readPos++] & 255) * 4];
    int slotIndex = 0;

    for(int seq = 0; seq < sequenceCount; ++seq)
    {
      sequences[seq * 2 + 0] = (short)(spriteData[readPos++] & 255);
      sequences[seq * 2 + 1] = (short)slotIndex;

      for(int k = 0; k < sequences[seq * 2]; ++k)
      {
        slots[slotIndex * 4 + 0] = (byte)(spriteData[readPos] & 255);
        // Each source slot is five bytes; byte 1 is skipped and bytes 2 to 4 are kept.
        slots[slotIndex * 4 + 1] = (byte)(spriteData[readPos + 2] & 255);
        slots[slotIndex * 4 + 2] = (byte)(spriteData[readPos + 3] & 255);
        slots[slotIndex * 4 + 3] = (byte)(spriteData[readPos + 4] & 255);
        readPos += 5;
        // 13 becomes (13 + 5) / 6 = 3, and 0 stays 0, which AnimationCursor treats as a held
        // frame.
        slots[slotIndex * 4 + 1] = (byte)(((slots[slotIndex * 4 + 1] & 255) + 5) / 6);
        ++slotIndex;
      }
    }

    sheetData = new byte[pngLength];
    System.arraycopy(spriteData, pngOffset, sheetData, 0, pngLength);
    // A 32-bit big-endian length from sheet bytes 33 to 36; the image data and every extra palette
    // are located from it.
    int paletteLength = ((sheetData[33] & 255) << 24) | ((sheetData[34] & 255) << 16) | ((sheetData[35] & 255) << 8) | ((sheetData[36] & 255) << 0);
    imageDataStart = paletteLength + 58;
    // The byte at imageDataStart counts the extra sets; set 0 uses the palette already in the
    // header.
    byte setCount = (byte)(sheetData[imageDataStart] + 1);
    frameOffsets = new int[frameCount];
    // Frame records start after the extra palettes, each paletteLength + 4 bytes long.
    int offset = imageDataStart + 1 + (setCount - 1) * (paletteLength + 4);

    for(int i = 0; i < frameCount; ++i)
    {
      frameOffsets[i] = offset;
      int width = frameInfo[i * 6+0] & 255;
      int height = frameInfo[i * 6+1] & 255;
      int chunkSize = (width + 1) * height + 11;
      // Pixels are packed two nibbles per byte with one extra nibble per row, and each record adds
      // a 12-byte prefix: width 3 and height 2 give 8 nibbles and a 16-byte record, while width 4
      // and height 1 give 5, padded to 6, and 15 bytes.
      int pixelBytes = (width + 1) * height;
      if((pixelBytes & 1) != 0)
      {
        ++pixelBytes;
      }

      offset += (pixelBytes >> 1) + 12;
    }

    // Swap in the palette of the requested set
    if(set != 0)
    {
      // The chosen palette overwrites the header palette at byte 41, so the built frame uses that
      // set's colours.
      System.arraycopy(sheetData, imageDataStart + 1 + (set - 1) * (paletteLength + 4), sheetData, 41, paletteLength + 4);
    }

    try
    {
      byte[] frameBytes = buildFrameBytes(frame, frameInfo[frame * 6 + 0] & 255, frameInfo[frame * 6 + 1] & 255);
      image = Image.createImage(frameBytes, 0, frameBytes.length);
    }
    catch (Exception e)
    {
      System.out.println("Error on loading special at objectId " + objectId + " and frame " + frame + " the message is: " + e.toString() + "  total frames=" + frameCount);
    }

    // Dropping the scratch buffers means buildFrameBytes returns null outside create and
    // buildImage.
    sheetData = null;
    frameOffsets = null;
    System.gc();
    return image;
  }

  final static SpriteSheet create(int objectId)
  {
    // Same parsing as buildImage, but the tables are kept on the sheet and every set and frame is
    // built.
    SpriteSheet sheet = new SpriteSheet(objectId);
    int readPos = dataOffsets[objectId * 2];
    int pngOffset = dataOffsets[objectId * 2 + 1];
    int pngLength = dataLengths[objectId * 2 + 1];
    sheet.frameCount = (spriteData[readPos++] & 255) + (spriteData[readPos++] & 255) * 256;
    sheet.frameInfo = new byte[sheet.frameCount * 6];
    int dataPos = 0;

    for(int i = 0; i < sheet.frameCount * 6; i += 6)
    {
      sheet.frameInfo[i+0] = (byte)(spriteData[readPos++] & 255);
      sheet.frameInfo[i+1] = (byte)(spriteData[readPos++] & 255);
      sheet.frameInfo[i+2] = spriteData[readPos++];
      sheet.frameInfo[i+3] = spriteData[readPos++];
      sheet.frameInfo[i+4] = (byte)((dataPos & 0xff00) >> 8);
      sheet.frameInfo[i+5] = (byte)(dataPos & 255);
      dataPos += spriteData[i];
    }

    int sequenceCount = spriteData[readPos++] & 255;
    sheet.frameRanges = new short[sequenceCount * 2];
    sheet.frameSlots = new byte[(spriteData[readPos++] & 255) * 4];
    int slotIndex = 0;

    for(int seq = 0; seq < sequenceCount; ++seq)
    {
      sheet.frameRanges[seq * 2 + 0] = (short)(spriteData[readPos++] & 255);
      sheet.frameRanges[seq * 2 + 1] = (short)slotIndex;

      for(int k = 0; k < sheet.frameRanges[seq * 2]; ++k)
      {
        sheet.frameSlots[slotIndex * 4 + 0] = (byte)(spriteData[readPos] & 255);
        sheet.frameSlots[slotIndex * 4 + 1] = (byte)(spriteData[readPos + 2] & 255);
        sheet.frameSlots[slotIndex * 4 + 2] = (byte)(spriteData[readPos + 3] & 255);
        sheet.frameSlots[slotIndex * 4 + 3] = (byte)(spriteData[readPos + 4] & 255);
        readPos += 5;
        sheet.frameSlots[slotIndex * 4 + 1] = (byte)(((sheet.frameSlots[slotIndex * 4 + 1] & 255) + 5) / 6);
        ++slotIndex;
      }
    }

    sheetData = new byte[pngLength];
    System.arraycopy(spriteData, pngOffset, sheetData, 0, pngLength);
    int paletteLength = ((sheetData[33] & 255) << 24) | ((sheetData[34] & 255) << 16) | ((sheetData[35] & 255) << 8) | ((sheetData[36] & 255) << 0);
    imageDataStart = paletteLength + 58;
    sheet.setCount = (byte)(sheetData[imageDataStart] + 1);
    frameOffsets = new int[sheet.frameCount];
    int offset = imageDataStart + 1 + (sheet.setCount - 1) * (paletteLength + 4);

    for(int i = 0; i < sheet.frameCount; ++i)
    {
      frameOffsets[i] = offset;
      int width = sheet.frameInfo[i * 6 + 0] & 255;
      int height = sheet.frameInfo[i * 6 + 1] & 255;
      int chunkSize = (width + 1) * height + 11;
      int pixelBytes = (width + 1) * height;
      if((pixelBytes & 1) != 0)
      {
        ++pixelBytes;
      }

      offset += (pixelBytes >> 1) + 12;
    }

    sheet.frameImages = new Image[sheet.setCount][sheet.frameCount];

    // Sets must be built in increasing order: each palette copy overwrites the previous one at
    // byte 41, and set 0 relies on the header palette still being in place.
    for(int set = 0; set < sheet.setCount; ++set)
    {
      // Each further set uses its own palette
      if(set != 0)
      {
        System.arraycopy(sheetData, imageDataStart + 1 + (set - 1) * (paletteLength + 4), sheetData, 41, paletteLength + 4);
      }

      for(int frame = 0; frame < sheet.frameCount; ++frame)
      {
        try
        {
          byte[] frameBytes = buildFrameBytes(frame, sheet.frameInfo[frame * 6 + 0] & 255, sheet.frameInfo[frame * 6 + 1] & 255);
          sheet.frameImages[set][frame] = Image.createImage(frameBytes, 0, frameBytes.length);
        }
        catch (Exception e)
        {
          System.out.println("Error on loading at objectId " + sheet.objectId + " and frame " + frame + " the message is: " + e.toString() + "  total frames=" + sheet.frameCount);
          // buildFrameBytes returns null for a zero width or height, so Image.createImage throws
          // and that frame is left null.
          sheet.frameImages[set][frame] = null;
        }
      }
    }

    sheetData = null;
    frameOffsets = null;
    System.gc();
    return sheet;
  }

  // Assembles a complete PNG for one frame: the sheet's header and palette, an
  // uncompressed IDAT block expanded from packed nibbles, the stored checksums and IEND.
  private static byte[] buildFrameBytes(int frame, int width, int height)
  {
    // Depends on the scratch state left by create or buildImage; returns null if that state is
    // absent or the frame has no area.
    if(sheetData == null)
    {
        return null;
    }
    else if(frameOffsets == null)
    {
      return null;
    }
    else if(width <= 0 || height <= 0)
    {
      return null;
    }
    else
    {
      int rawSize = (width + 1) * height;
      int idatLength = rawSize + 11;
      int frameOffset = frameOffsets[frame];
      // Copied header up to imageDataStart, the IDAT chunk's idatLength data bytes plus 12 bytes
      // of length, type and checksum, and the 12-byte trailer; width 3, height 2 gives rawSize 8
      // and idatLength 19.
      byte[] png = new byte[imageDataStart + idatLength + 12 + 12];
      System.arraycopy(sheetData, 0, png, 0, imageDataStart);
      png[16] = 0;
      png[17] = 0;
      png[18] = 0;
      // Width and height are written big-endian with only their low byte, enough for the 0 to 255
      // range read from frameInfo.
      png[19] = (byte)width;
      png[20] = 0;
      png[21] = 0;
      png[22] = 0;
      png[23] = (byte)height;
      // Record bytes 0 to 3 replace sheet bytes 29 to 32.
      png[29] = sheetData[frameOffset + 0];
      png[30] = sheetData[frameOffset + 1];
      png[31] = sheetData[frameOffset + 2];
      png[32] = sheetData[frameOffset + 3];
      png[imageDataStart + 0] = (byte)((idatLength & -16777216) >> 24);
      png[imageDataStart + 1] = (byte)((idatLength & 16711680) >> 16);
      png[imageDataStart + 2] = (byte)((idatLength & 0xff00) >> 8);
      png[imageDataStart + 3] = (byte)(idatLength & 255);
      System.arraycopy(idatChunkHead, 0, png, imageDataStart + 4, idatChunkHead.length);
      // 16-bit little-endian size followed by its bitwise complement: 8 gives 08 00 F7 FF.
      png[imageDataStart + idatChunkHead.length + 4 + 0] = (byte)(rawSize & 255);
      png[imageDataStart + idatChunkHead.length + 4 + 1] = (byte)((rawSize & 0xff00) >> 8);
      png[imageDataStart + idatChunkHead.length + 4 + 2] = (byte)(~rawSize & 255);
      png[imageDataStart + idatChunkHead.length + 4 + 3] = (byte)((~rawSize & 0xff00) >> 8);
      if((rawSize & 1) != 0)
      {
        ++rawSize;
      }

      // Each source byte becomes two output bytes, high nibble first, starting just after the head
      // and size fields. An odd rawSize is rounded up, and the extra nibble falls where the copy
      // below writes: rawSize 5 writes bytes imageDataStart + 15 to + 20, and the copy starts at +
      // 20.
      int end = (rawSize >> 1) + (frameOffset + 12);
      int writePos = imageDataStart + 15;

      for(int readPos = frameOffset + 12; readPos < end; ++readPos)
      {
        png[writePos++] = (byte)((sheetData[readPos] & 240) >> 4);
        png[writePos++] = (byte)(sheetData[readPos] & 15);
      }

      // Record bytes 4 to 11 fill the last four bytes of the chunk data and the four bytes after
      // it.
      System.arraycopy(sheetData, frameOffset + 4, png, imageDataStart + idatLength + 8 - 4, 8);
      System.arraycopy(iendChunk, 0, png, imageDataStart + idatLength + 12, iendChunk.length);
      return png;
    }
  }

  static final void linkGroupE()
  {
    // With groupMapE, sprite 18's frames 0, 1, 8 and 13 take frames 0 to 3 of sprite 19, and frame
    // 14 takes frame 0 of sprite 21.
    byte[] counters = new byte[sizeE];

    int i;
    for(i = 0; i < sizeE; ++i)
      counters[i] = 0;


    for(i = 0; i < groupMapE.length; ++i)
    {
      if(groupMapE[i] != 0)
      {
          // Only set 0 is rewritten; the source Image is shared by reference.
          SpriteSheet.sprites[18].frameImages[0][i] = SpriteSheet.sprites[18 + groupMapE[i]].frameImages[0][counters[groupMapE[i]]];
          ++counters[groupMapE[i]];
      }
    }
  }

  static final void linkGroupH()
  {
    byte[] counters = new byte[sizeH];

    int i;
    for(i = 0; i < sizeH; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapH.length; ++i)
    {
      if(groupMapH[i] != 0)
      {
          // Same scheme, with base sprite 15 and sources 16 and 17.
          SpriteSheet.sprites[15].frameImages[0][i] = SpriteSheet.sprites[15 + groupMapH[i]].frameImages[0][counters[groupMapH[i]]];
          ++counters[groupMapH[i]];
      }
    }

  }

  static final void linkGroupL()
  {
    byte[] counters = new byte[sizeL];

    int i;
    for(i = 0; i < sizeL; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapL.length; ++i)
    {
      if(groupMapL[i] != 0)
      {
          // Same scheme, with base sprite 23 and sources 24 and 25.
          sprites[23].frameImages[0][i] = sprites[23 + groupMapL[i]].frameImages[0][counters[groupMapL[i]]];
          ++counters[groupMapL[i]];
      }
    }

  }

  static final void linkGroupN()
  {
      byte[] counters = new byte[sizeN];

    int i;
    for(i = 0; i < sizeN; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapN.length; ++i)
    {
      if(groupMapN[i] != 0)
      {
          // Frames 10 to 19 of sprite 0 take frames 0 to 9 of sprite 1.
          sprites[0].frameImages[0][i] = sprites[0 + groupMapN[i]].frameImages[0][counters[groupMapN[i]]];
          ++counters[groupMapN[i]];
      }
    }

  }

  static final void linkGroupP()
  {
    byte[] counters = new byte[sizeP];

    int i;
    for(i = 0; i < sizeP; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapP.length; ++i)
    {
      if(groupMapP[i] != 0)
      {
          // Sources are sprites 3 to 5, which relinkSprites replaces, so the result depends on
          // which of the two runs first.
          sprites[2].frameImages[0][i] = sprites[2 + groupMapP[i]].frameImages[0][counters[groupMapP[i]]];
          ++counters[groupMapP[i]];
      }
    }

  }

  static final void linkGroupR()
  {
    byte[] counters = new byte[sizeR];

    int i;
    for(i = 0; i < sizeR; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapR.length; ++i)
    {
      if(groupMapR[i] != 0)
      {
          // Same scheme, with base sprite 7 and sources 8 and 9.
          sprites[7].frameImages[0][i] = sprites[7 + groupMapR[i]].frameImages[0][counters[groupMapR[i]]];
          ++counters[groupMapR[i]];
      }
    }

  }

  static final void linkGroupU()
  {
    byte[] counters = new byte[sizeU];

    int i;
    for(i = 0; i < sizeU; ++i)
      counters[i] = 0;

    for(i = 0; i < groupMapU.length; ++i)
    {
      if(groupMapU[i] != 0)
      {
          // Same scheme, with base sprite 10 and sources 11 to 13.
          sprites[10].frameImages[0][i] = sprites[10 + groupMapU[i]].frameImages[0][counters[groupMapU[i]]];
          ++counters[groupMapU[i]];
      }
    }
  }

  static final void relinkSprites()
  {
    // Entries become aliases of the same SpriteSheet objects; slot 3 reads slot 6 before slot 6 is
    // replaced by 14, so it gets the earlier sprite 6.
    sprites[3] = sprites[6];
    sprites[4] = sprites[7];
    sprites[5] = sprites[10];
    sprites[6] = sprites[14];
  }
}
