/*
 * Loads a sprite's binary tables and images, caches loaded sprites by name and transform, and
 * draws or hit-tests frames at given positions. Loading reads the tables from a .dat stream in a
 * fixed order and fills images from one atlas image or from numbered images. It then computes a
 * box per frame, which every draw, anchor and pick query reads. A frame names a run of weighted
 * operations: drawing picks one by a caller value, while bounds cover all of them. Scaled variants
 * keep a grid of pre-shifted image sets and swap the active array before drawing. Clip and
 * best-pick fields are static and shared by all instances.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Sprite and animation data.
 * A sprite consists of:
 *  - a frame table (draw-operation offset and count per frame)
 *  - draw operations {weight, partOffset, partCount}
 *  - per-part records {dx, dy, transform, imageIndex}
 *  - images from a "pak" archive, separate files or a single atlas image
 *  - optional sequences of frame data
 * Transforms are applied when drawing or baked into transformed image copies
 * ("mergeImages"). Picking uses per-frame bounding boxes.
 */
public final class Sprite
{
    /**
     * Counts parts drawn from separate images across all sprites; atlas draws do not increment it,
     * and nothing in this class resets it.
     */
    private static int drawCount;
    /**
     * Active image array indexed by each part's image index: one atlas sheet when frameSizes is
     * set, otherwise the numbered images plus any copies appended by mergeImages. drawScaled
     * replaces it with one cell of scaledImages.
     */
    private Image[] images;
    /**
     * Pairs {first entry, length} per sequence, indexing into seqFrames; null when the file stores
     * a count of zero or less.
     */
    private short[] seqRanges;
    /**
     * Frame-data arrays of all sequences laid end to end; single entries are null where their
     * stored count is zero or less.
     */
    private short[][] seqFrames;
  public boolean loaded;

  // atlas regions {x, y, width, height} per image index
  private short[] frameSizes;
    /**
     * The saved clip is static, so one saved rectangle is shared by every sprite and a second
     * saveClip before restoreClip overwrites the first.
     */
    private static int clipX;
  /**
   * Pairs {drawOps start, total weight} per frame, so the frame count is half the length.
   */
  private short[] frames;
  private short[] drawOps;

    /**
     * Smallest Manhattan distance from the pointer to a hit box's centre; pickFrame only lowers
     * it, so the caller resets it before a round of picks.
     */
    public static int bestDistance;
    /**
     * Holds only a frame index, not which sprite produced it.
     */
    public static int bestIndex;

  /**
   * Quads {dx, dy, transform, image index} per part; mergeImages rewrites the last two fields in
   * place.
   */
  private short[] drawData;
              private static int clipY;
              private static int clipWidth;
              private static int clipHeight;
              /**
               * Indexed [column][row][image]; each cell is a full image array for one sub-pixel
               * offset, built only on the scaled load path.
               */
              private Image[][][] scaledImages;
              /**
               * drawScaled maps the low four bits of x onto 0..gridCols-1, and likewise y onto
               * gridRows.
               */
              private int gridCols;
              private int gridRows;

  // bounding boxes {minX, minY, maxX, maxY} per frame
  private short[][] bounds;

  public static final String[] encodedStrings = {
    new String(new byte[] {
        76, 65, 75, 76, 83, 75 }),
    new String(new byte[] {
        74, 72, 76, 87, 81 }),
    new String(new byte[] {
        89, 84, 82, 81, 81 }),
    new String(new byte[] {
        65, 69, 69, 82 }),
    new String(new byte[] {
        70, 70, 70, 68, 70, 66 }),
    new String(new byte[] {
        73, 81, 73, 73, 74, 76 }),
    new String(new byte[] {
        80, 79, 81, 79, 73, 78 }),
    new String(new byte[] {
        78, 72, 78, 65, 76, 70 }),
    new String(new byte[] {
        71, 76, 70, 70, 65, 68, 77 }) };

  public static final byte[][] tableData = { { 0, 0 }, { 0, 6, 80, 81, 74, 82, 77, 78 }, { 0, 7, 74, 80, 84, 79, 73, 74, 82} };

  /**
   * Reads a count, then that many big-endian shorts. A count of zero or less yields null instead
   * of an empty array, so any table read this way may be null.
   */
  private static short[] readShortArray(DataInputStream stream)
    throws IOException
  {
    short count = stream.readShort();
    if (count <= 0) return null;

    short[] values = new short[count];
    for (int i = 0; i < values.length; i++)
      values[i] = stream.readShort();
    return values;
  }

  /**
   * Reads a count of nested arrays, each in readShortArray's format, so inner entries may be null;
   * the stream ends up after the last inner array.
   */
  private short[][] readShortArrayArray(DataInputStream stream)
    throws IOException
  {
    short count = stream.readShort();
    if (count <= 0) return null;

    short[][] values = new short[count][];
    for (int i = 0; i < values.length; i++)
      values[i] = readShortArray(stream);
    return values;
  }

  /**
   * Returns null when the data fails to load; failures are not cached, so later calls retry.
   */
  public static Sprite load(String namePrefix)
  {
    return loadCached(namePrefix, null, false);
  }

  public static Sprite load(String namePrefix, ChunkTransform transform)
  {
    return loadCached(namePrefix, transform, false);
  }

  /**
   * Keys the cache by name plus the transform's string conversion, so two transform objects share
   * an entry only when they convert to the same text.
   */
  private static Sprite loadCached(String namePrefix, ChunkTransform transform, boolean plainLoad)
  {
    Sprite cached = (Sprite)ResourceCache.get(namePrefix + ":" + transform);
    if (cached != null) {
      return cached;
    }
    Sprite loadedSprite = new Sprite();
    if (!loadedSprite.loadData(namePrefix, transform, false)) {
      return null;
    }
    ResourceCache.put(namePrefix + ":" + transform, loadedSprite);
    return loadedSprite;
  }

  /**
   * Returns false on any exception, including a missing .dat resource, and true once every frame
   * box is built. Fields set before a failure stay set on this instance.
   */
  private boolean loadData(String namePrefix, ChunkTransform transform, boolean plainLoad)
  {
    DataInputStream inputStream = null;
    InputStream rawStream = null;
    String prefix = ConfigFlags.resolveName(namePrefix);
    try {
      rawStream = ResourceLoader.openResource(prefix + ".dat");
      // A null stream becomes an exception so the shared catch reports it and returns false.
      if (rawStream == null)
      {
        throw new Exception();
      }
      inputStream = new DataInputStream(rawStream);
      this.frames = readShortArray(inputStream);

      this.drawOps = readShortArray(inputStream);

      this.drawData = readShortArray(inputStream);

      // Read here because it sits between drawData and the sequence tables in the stream; it only
      // sizes the image array when no atlas table follows.
      short imageCount = inputStream.readShort();

      this.seqRanges = readShortArray(inputStream);

      this.seqFrames = readShortArrayArray(inputStream);
      // The atlas table is optional at the end of the file: reaching end of stream throws, leaving
      // frameSizes null and selecting separate images.
      try
      {
        this.frameSizes = readShortArray(inputStream);
      } catch (Exception ignored) {
      }
      // With an atlas, slot 0 holds the whole sheet and each part's image index selects a
      // four-short region {x, y, w, h} in frameSizes.
      if (this.frameSizes != null) {
        this.images = new Image[1];
        this.images[0] = loadImageData(prefix + ".png", transform);
      } else {
        this.images = new Image[imageCount];
        loadImages(this.images, prefix, transform, plainLoad);
        // Merging runs before bounds are built; a merged part has transform 0 and points to a copy
        // whose width and height are already swapped, so its box comes out as before.
        if (ConfigFlags.rebuildOnLoad) mergeImages();
      }
      // frames must be non-null here; otherwise the NullPointerException makes the load fail.
      this.bounds = new short[this.frames.length >> 1][];
      for (int i = 0; i < this.bounds.length; i++)
        this.bounds[i] = frameBounds(i);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    } finally {
      // Either stream may still be null when opening failed; the exceptions from closing it are
      // swallowed.
      try {
        inputStream.close();
      }
      catch (Exception ignored)
      {
      }try {
        rawStream.close();
      }
      catch (Exception ignored)
      {
      }
    }

    return true;
  }

  /**
   * Fills only slots that are still null, in index order. With plainLoad a loose file named prefix
   * plus index is tried before the archive entry named by the index alone; otherwise the archive
   * comes first and the loose file is the fallback. Any exception stops the loop, leaving later
   * slots null, and null images are skipped when drawing.
   */
  private static void loadImages(Image[] targetImages, String prefix, ChunkTransform transform, boolean plainLoad)
  {
    DataInputStream inputStream = null;
    InputStream rawStream = null;
    try {
      rawStream = ResourceLoader.openResource(prefix + ".pak");
      inputStream = new DataInputStream(rawStream);
      ImagePack pack = new ImagePack(inputStream, transform);
      for (int i = 0; i < targetImages.length; i++) {
        if ((plainLoad) && (targetImages[i] == null)) {
          targetImages[i] = loadImage(prefix + i);
        }
        if (targetImages[i] == null) {
          targetImages[i] = pack.getImage("" + i);
        }
        if ((!plainLoad) && (targetImages[i] == null)) {
          targetImages[i] = loadImage(prefix + i);
        }
      }
    }
    catch (Exception ignored) {
    } finally { try {
        inputStream.close();
      }
      catch (Exception ignored) {
      }try {
        rawStream.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  /**
   * Draws one operation of the frame with its origin at (tx, ty) and returns the hit-test result
   * when ConfigFlags.checkOverlap is set. A frame whose total weight is zero or less draws nothing
   * and returns false without hit-testing.
   */
  public final boolean drawFrame(Graphics graphics, int frameIndex, int tx, int ty, int op)
  {
    boolean hitTest = false;
    int frameStart = this.frames[(frameIndex + frameIndex)];
    int opCount = this.frames[(frameIndex + frameIndex + 1)];
    if (opCount <= 0) return false;

    // A negative op gives a negative index, so the loop below never runs, partCount stays zero and
    // nothing is drawn.
    int opIndex = opCount == 1 ? 0 : op % opCount;

    int dataOffset = 0;
    int partCount = 0;

    // walk the weighted operations until the one selected by op is reached
    while (opIndex >= 0) {
      // Example: weights 2 and 3 give total 5; op 7 gives index 2, the first operation leaves 0
      // and the second -3, so the second operation's parts are drawn.
      int opWeight = this.drawOps[(frameStart++)];
      dataOffset = this.drawOps[(frameStart++)];
      partCount = this.drawOps[(frameStart++)];
      opIndex -= opWeight;
    }

    while (partCount-- > 0) {
      int dx = this.drawData[(dataOffset++)];
      int dy = this.drawData[(dataOffset++)];
      int transform = this.drawData[(dataOffset++)];
      int imgIndex = this.drawData[(dataOffset++)];
      // The atlas path passes the part's transform to drawRegion; an invalid region raises
      // IllegalArgumentException, which is printed and that part skipped.
      if (this.frameSizes != null) {
        int i = imgIndex << 2;
        try {
          if (this.images[0] != null)
          {
            // dx/dy place the top-left corner of the transformed region.
            graphics.drawRegion(
              this.images[0], 
              this.frameSizes[i], 
              this.frameSizes[(i + 1)], 
              this.frameSizes[(i + 2)], 
              this.frameSizes[(i + 3)], 
              transform, tx + dx, ty + dy, Graphics.TOP | Graphics.LEFT);
          }
        } catch (IllegalArgumentException eex) {
          eex.printStackTrace();
        }
      } else if (this.images[imgIndex] != null)
      {
        // Untransformed parts use drawImage with anchor 0, which MIDP treats as top-left; others
        // draw the whole image as a region so the transform applies.
        if (transform == 0)
          graphics.drawImage(this.images[imgIndex], tx + dx, ty + dy, 0);
        else {
          graphics.drawRegion(
            this.images[imgIndex], 
            0, 0, 
            this.images[imgIndex].getWidth(), 
            this.images[imgIndex].getHeight(), 
            transform, tx + dx, ty + dy, Graphics.TOP | Graphics.LEFT);
        }
        drawCount += 1;
      }
    }

    // The hit test uses the frame's precomputed box, not the drawn pixels, and also updates the
    // shared best-pick fields.
    hitTest = (ConfigFlags.checkOverlap) && (pickFrame(frameIndex, tx, ty, 0));

    return hitTest;
  }

  /**
   * Tests whether the last pointer position falls inside the frame's box, enlarged about its
   * centre to a minimum size set by ConfigFlags.scaleMode: 40, 48 or 64 for modes 2 to 4, none
   * otherwise. A hit returns true and records this frame in bestIndex when its distance beats
   * bestDistance.
   */
  public final boolean pickFrame(int frameIndex, int tx, int ty, int ix)
  {
    int boxWidth = this.bounds[frameIndex][2] - this.bounds[frameIndex][0];
    int boxHeight = this.bounds[frameIndex][3] - this.bounds[frameIndex][1];
    int centerX = this.bounds[frameIndex][0] + (boxWidth >> 1);
    int centerY = this.bounds[frameIndex][1] + (boxHeight >> 1);
    int minSize = 0;
    switch (ConfigFlags.scaleMode) {
    case 2:
      minSize = 40;
      break;
    case 3:
      minSize = 48;
      break;
    case 4:
      minSize = 64;
    }

    if (boxWidth < minSize) boxWidth = minSize;
    if (boxHeight < minSize) boxHeight = minSize;
    // With align 0 no anchor flag matches, so both anchor terms are zero and the pointer is taken
    // relative to (tx, ty), the space the bounds use.
    int localX = MainCanvas.lastPointerX - tx - getAnchorX(frameIndex, 0);
    int localY = MainCanvas.lastPointerY - ty - getAnchorY(frameIndex, 0);
    // Example: box 0..20 by 0..10 in scaleMode 3 becomes 48 by 48 around centre (10, 5); a pointer
    // at local (30, 5) gives dx 20 within 24 and dy 0, a hit at distance 20.
    int dx = Math.abs(centerX - localX);
    int dy = Math.abs(centerY - localY);
    if ((dx <= boxWidth >> 1) && (dy <= boxHeight >> 1)) {
      int dist = dx + dy;
      if (dist < bestDistance) {
        bestDistance = dist;
        bestIndex = frameIndex;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns {minX, minY, maxX, maxY} over every part of every operation of the frame. Sizes come
   * from the atlas table or the loaded image, with width and height swapped for transforms 4 to 7,
   * which swap them in drawRegion. A part with a null image adds its (dx, dy) point with zero
   * size.
   */
  public final short[] frameBounds(int frameIndex)
  {
    short[] box = new short[4];
    // Starting at the short extremes lets the first part set all four edges.
    box[1] = (box[0] = 32767);
    box[3] = (box[2] = -32768);
    int opStart = this.frames[(frameIndex + frameIndex)];
    int opCount = this.frames[(frameIndex + frameIndex + 1)];
    int dataOffset = 0;
    int partCount = 0;
    int imageCount = 0;
    // Operations are consumed until their weights reach the frame's total; if no part had a size
    // the box is reset to all zero below.
    while (opCount > 0) {
      int opWeight = this.drawOps[(opStart++)];
      dataOffset = this.drawOps[(opStart++)];
      partCount = this.drawOps[(opStart++)];
      opCount -= opWeight;
      while (partCount-- > 0) {
        int dx = this.drawData[(dataOffset++)];
        int dy = this.drawData[(dataOffset++)];
        int transform = this.drawData[(dataOffset++)];
        int imgIndex = this.drawData[(dataOffset++)];
        int imgWidth = 0;
        int imgHeight = 0;
        if (this.frameSizes != null) {
          int i = imgIndex << 2;
          imgWidth = this.frameSizes[(i + 2)];
          imgHeight = this.frameSizes[(i + 3)];
          imageCount++;
        } else if (this.images[imgIndex] != null) {
          imgWidth = this.images[imgIndex].getWidth();
          imgHeight = this.images[imgIndex].getHeight();
          imageCount++;
        }
        if ((transform & 0x4) != 0) {
          int swap = imgWidth;
          imgWidth = imgHeight;
          imgHeight = swap;
        }
        box[0] = ((short)Math.min(box[0], dx));
        box[1] = ((short)Math.min(box[1], dy));
        // The edge is computed in int and cast back to short, so values past 32767 wrap.
        box[2] = ((short)Math.max(box[2], dx + imgWidth));
        box[3] = ((short)Math.max(box[3], dy + imgHeight));
      }
    }
    if (imageCount == 0) box[3] = (box[2] = box[1] = box[0] = 0);
    return box;
  }

  public final int getFrameCount()
  {
    return this.frames.length >> 1;
  }

  /**
   * Returns the frame's total operation weight, the range op is reduced to in drawFrame, not the
   * number of operations.
   */
  public final int getOpCount(int frameIndex)
  {
    return this.frames[(frameIndex + frameIndex + 1)];
  }

  /**
   * Zero for a frame without sized parts, which the tiling methods treat as nothing to draw.
   */
  public final int getFrameWidth(int frameIndex)
  {
    return this.bounds[frameIndex][2] - this.bounds[frameIndex][0];
  }

  public final int getFrameHeight(int frameIndex)
  {
    return this.bounds[frameIndex][3] - this.bounds[frameIndex][1];
  }

  /**
   * Only the upper end is checked: a frameIdx at or past the stored length yields null.
   */
  public final short[] getSequenceFrame(int seqIndex, int frameIdx)
  {
    if (frameIdx >= this.seqRanges[(seqIndex + seqIndex + 1)]) return null;
    return this.seqFrames[(this.seqRanges[(seqIndex + seqIndex)] + frameIdx)];
  }

  public final int getSequenceLength(int seqIndex)
  {
    return this.seqRanges[(seqIndex + seqIndex + 1)];
  }

  /**
   * Shifts the origin by the anchor offsets so the chosen box edge or centre lands on (tx, ty).
   * Example: minX -8 with LEFT gives offset 8, so the leftmost part is drawn at tx.
   */
  public final boolean drawAligned(Graphics graphics, int frameIndex, int tx, int ty, int op, int align)
  {
    return drawFrame(graphics, frameIndex, tx + getAnchorX(frameIndex, align), ty + getAnchorY(frameIndex, align), op);
  }

  public final int getAnchorX(int frameIndex, int align)
  {
    int dx = 0;

    // The anchors LEFT and RIGHT align the left or right edge, HCENTER the horizontal centre. Left
    // wins over the others when several are set.
    if ((align & Graphics.LEFT) != 0)
      dx = -this.bounds[frameIndex][0];
    else if ((align & Graphics.RIGHT) != 0)
      dx = -this.bounds[frameIndex][2];
    else if ((align & Graphics.HCENTER) != 0) {
      // Unary minus binds before the shift, so bounds 0 and 7 give -7 >> 1 = -4 (rounds down): the
      // middle of the left and right bounds.
      dx = -(this.bounds[frameIndex][0] + this.bounds[frameIndex][2]) >> 1;
    }
    return dx;
  }

  public final int getAnchorY(int frameIndex, int align)
  {
    int dy = 0;

    // TOP and BOTTOM align the top or bottom edge, VCENTER the vertical centre, checked in that
    // order.
    if ((align & Graphics.TOP) != 0)
      dy = -this.bounds[frameIndex][1];
    else if ((align & Graphics.BOTTOM) != 0)
      dy = -this.bounds[frameIndex][3];
    else if ((align & Graphics.VCENTER) != 0) {
      dy = -(this.bounds[frameIndex][1] + this.bounds[frameIndex][3]) >> 1;
    }
    return dy;
  }

  /**
   * tileHorizontally, tileVertically and tileFill call this pair themselves, so it must not
   * already be in use around those calls.
   */
  public static void saveClip(Graphics graphics)
  {
    clipX = graphics.getClipX();
    clipY = graphics.getClipY();
    clipWidth = graphics.getClipWidth();
    clipHeight = graphics.getClipHeight();
  }

  public static void restoreClip(Graphics graphics) {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draws whole copies while they fit, then one copy clipped to the rest. Example: width 50 with
   * 16-wide tiles draws at 0, 16 and 32, then clips the copy at 48 to 2 pixels. With an exact
   * multiple the last clip has zero width and draws nothing.
   */
  public final void tileHorizontally(Graphics graphics, int frameIndex, int startX, int y, int width)
  {
    int tileWidth = getFrameWidth(frameIndex);
    if (tileWidth <= 0) return;
    int x = 0;
    for (; x <= width - tileWidth; x += tileWidth)
      drawAligned(graphics, frameIndex, startX + x, y, 0, Graphics.TOP | Graphics.LEFT);
    saveClip(graphics);
    graphics.clipRect(startX + x, 0, width - x, 4096);
    drawAligned(graphics, frameIndex, startX + x, y, 0, Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }

  /**
   * Same scheme along y; the remainder clip spans 4096 pixels of width from x 0, intersected with
   * the caller's clip.
   */
  public final void tileVertically(Graphics graphics, int frameIndex, int x, int startY, int height)
  {
    int tileHeight = getFrameHeight(frameIndex);
    if (tileHeight <= 0) return;
    int y = 0;
    for (; y <= height - tileHeight; y += tileHeight)
      drawAligned(graphics, frameIndex, x, startY + y, 0, Graphics.TOP | Graphics.LEFT);
    saveClip(graphics);
    graphics.clipRect(0, startY + y, 4096, height - y);
    drawAligned(graphics, frameIndex, x, startY + y, 0, Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }

  /**
   * Sets the clip to the target rectangle instead of intersecting it, so partial tiles at the
   * right and bottom are cut at the rectangle's edges.
   */
  public final void tileFill(Graphics graphics, int frameIndex, int startX, int startY, int width, int height)
  {
    int tileWidth = getFrameWidth(frameIndex);
    int tileHeight = getFrameHeight(frameIndex);
    if ((tileWidth <= 0) || (tileHeight <= 0)) return;
    saveClip(graphics);
    graphics.setClip(startX, startY, width, height);
    for (int x = 0; x < width; x += tileWidth)
      for (int y = 0; y < height; y += tileHeight)
        drawAligned(graphics, frameIndex, startX + x, startY + y, 0, Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }

  /**
   * Tries name.png through the byte-decoding path without a transform, then name.jpg through the
   * platform loader; null when both fail.
   */
  public static Image loadImage(String name)
  {
    Image image = loadImageData(name + ".png", null);
    if (image != null) return image;
    return loadImageFile(name + ".jpg");
  }

  /**
   * Reads the whole resource, lets transformBytes rewrite it, then tries PngDecoder before the
   * platform decoder; any exception yields null.
   */
  public static Image loadImageData(String src, ChunkTransform transform) {
    DataInputStream inputStream = null;
    InputStream rawStream = null;
    try {
      rawStream = ResourceLoader.openResource(src);
      inputStream = new DataInputStream(rawStream);
      byte[] rawData = CommonUtils.readAllBytes(inputStream);
      rawData = transformBytes(rawData, transform);
      Image image = PngDecoder.decode(rawData);
      if (image == null) image = Image.createImage(rawData, 0, rawData.length);
      return image;
    } catch (Exception ignored) {
    } finally { try {
        inputStream.close();
      }
      catch (Exception ignored) {
      }try {
        rawStream.close();
      }
      catch (Exception ignored)
      {
      }
    }
    return null;
  }

  /**
   * Only IOException is caught here; other exceptions from createImage propagate to the caller.
   */
  private static Image loadImageFile(String path)
  {
    try {
      return Image.createImage(path);
    } catch (IOException ioe) {  }
    return null;
  }

  // replaces transformed parts by pre-transformed image copies appended to the image list
  private void mergeImages()
  {
    // New copies get indices after the loaded images, in order of first use.
    int index = this.images.length;
    Hashtable transformCache = new Hashtable();
    Vector merged = new Vector();
    for (int i = 0; i < this.drawData.length; i += 4) {
      int transform = this.drawData[(i + 2)];
      if (transform != 0) {
        int baseIndex = this.drawData[(i + 3)];
        // Packs the base index into the low 16 bits and the transform above, so each
        // image/transform pair is converted once. Example: image 3 with transform 5 gives 3 + 5 *
        // 65536 = 327683.
        Integer key = new Integer(baseIndex + (transform << 16));
        Integer newIndex = (Integer)transformCache.get(key);
        if (newIndex == null) {
          newIndex = new Integer(index++);
          // A null base image makes transformImage throw, which fails the whole load.
          merged.addElement(transformImage(this.images[baseIndex], transform));
          transformCache.put(key, newIndex);
        }
        // The part now draws the copy untransformed, so drawFrame sends it through drawImage.
        this.drawData[(i + 2)] = 0;
        this.drawData[(i + 3)] = ((short)newIndex.intValue());
      }
    }
    // With nothing merged this is an empty array and the concatenation below keeps the old images.
    Image[] newImages = new Image[merged.size()];
    merged.copyInto(newImages);
    Image[] combined;
    if (this.images == null) {
      combined = newImages;
    } else if (newImages == null) {
      combined = this.images;
    } else {
      combined = new Image[this.images.length + newImages.length];
      System.arraycopy(this.images, 0, combined, 0, this.images.length);
      System.arraycopy(newImages, 0, combined, this.images.length, newImages.length);
    }
    this.images = combined;
  }

  /**
   * Copies pixels row by row into a new image, laying each source row along a destination row or
   * column by the transform code, with width and height swapped for codes 4 to 7. The start point
   * and step per code fix where each row lands and in which direction.
   */
  private static Image transformImage(Image source, int transform)
  {
    if (transform == 0) return source;
    int width = source.getWidth();
    int height = source.getHeight();
    int[] rgbIn = new int[width * height];
    source.getRGB(rgbIn, 0, width, 0, 0, width, height);
    int outWidth = (transform & 0x4) != 0 ? height : width;
    int outHeight = (transform & 0x4) != 0 ? width : height;
    int[] rgbOut = new int[rgbIn.length];
    int srcPos = 0;
    for (int y = 0; y < height; y++) {
      int startX = 0;
      int startY = 0;
      int stride = 0;
      switch (transform) {
      case 1:
        startX = 0;
        startY = outHeight - y - 1;
        stride = 1;
        break;
      case 2:
        startX = outWidth - 1;
        startY = y;
        stride = -1;
        break;
      case 3:
        startX = outWidth - 1;
        startY = outHeight - y - 1;
        stride = -1;
        break;
      case 4:
        startX = y;
        startY = 0;
        stride = outWidth;
        break;
      // Example: a 3-wide, 2-high image gives output 2 wide and 3 high; source row 0 starts at
      // column 1 and steps by outWidth, filling that column top to bottom.
      case 5:
        startX = outWidth - y - 1;
        startY = 0;
        stride = outWidth;
        break;
      case 6:
        startX = y;
        startY = outHeight - 1;
        stride = -outWidth;
        break;
      case 7:
        startX = outWidth - y - 1;
        startY = outHeight - 1;
        stride = -outWidth;
        break;
      default:
        break;
      }

      int dst = startY * outWidth + startX;
      for (int x = 0; x < width; x++) {
        rgbOut[dst] = rgbIn[(srcPos++)];
        dst += stride;
      }
    }
    // Passing true keeps each pixel's alpha.
    return Image.createRGBImage(rgbOut, outWidth, outHeight, true);
  }

  /**
   * Builds a sprite whose images are pre-shifted into a tx by ty grid of sub-pixel variants; the
   * cache key carries the grid size and scaleWidth, and a failed load returns null.
   */
  public static Sprite load(String namePrefix, ChunkTransform transform, int tx, int ty, int scaleWidth)
  {
    Sprite cached = (Sprite)ResourceCache.get(namePrefix + ":" + null + ":" + tx + ":" + ty + ":" + scaleWidth);
    if (cached != null) {
      return cached;
    }
    Sprite scaledSprite = new Sprite();
    scaledSprite.buildScaledImages(namePrefix, null, tx, ty, scaleWidth);
    if (scaledSprite.scaledImages == null) return null;
    ResourceCache.put(namePrefix + ":" + null + ":" + tx + ":" + ty + ":" + scaleWidth, scaledSprite);
    return scaledSprite;
  }

  /**
   * For cell (i, j) the offsets are i*256/tx and j*256/ty in 1/256 pixel, so tx 4 gives 0, 64, 128
   * and 192. Each cell gets a copy of every loaded image: a blended shift via scaleImage, or with
   * scaleWidth non-zero a whole-pixel shift by (i, j) followed by block averaging.
   */
  private void buildScaledImages(String namePrefix, ChunkTransform transform, int tx, int ty, int scaleWidth) {
    // A failed load leaves scaledImages null, and load returns null for it.
    if (!loadData(namePrefix, transform, false)) return;
    this.gridCols = tx;
    this.gridRows = ty;
    Image[] sourceImages = this.images;
    this.scaledImages = new Image[this.gridCols][][];
    for (int i = 0; i < this.gridCols; i++) {
      this.scaledImages[i] = new Image[this.gridRows][];
      for (int j = 0; j < this.gridRows; j++) {
        this.scaledImages[i][j] = new Image[sourceImages.length];
        int scaleX = (i << 8) / tx;
        int scaleY = (j << 8) / ty;
        for (int k = 0; k < sourceImages.length; k++)
          if (sourceImages[k] != null)
            this.scaledImages[i][j][k] = (scaleWidth != 0 ? scaleImageWidth(sourceImages[k], scaleWidth, scaleWidth, j, i) : scaleImage(sourceImages[k], scaleY, scaleX));
      }
    }
    if (this.frameSizes != null) {
      for (int i = 0; i < this.frameSizes.length; i += 4) {
        if (this.scaledImages[0][0][0] != null) {
          int imgWidth = this.scaledImages[0][0][0].getWidth();
          int imgHeight = this.scaledImages[0][0][0].getHeight();
          if (this.frameSizes[(i + 2)] > imgWidth)
            this.frameSizes[(i + 2)] = ((short)imgWidth);
          if (this.frameSizes[(i + 3)] > imgHeight)
            this.frameSizes[(i + 3)] = ((short)imgHeight);
        }
      }
    }
  }

  /**
   * Coordinates are in 1/16 pixel: the low four bits choose a grid cell, the rest is the position.
   * Example: gridCols 4 and tx 37 give sub-pixel 5, cell 5*4>>4 = 1 and x 2. images stays set to
   * that cell afterwards.
   */
  public final boolean drawScaled(Graphics graphics, int frameIndex, int tx, int ty, int op)
  {
    int sx = tx & 0xF;
    int sy = ty & 0xF;
    int ix = sx * this.gridCols >> 4;
    int iy = sy * this.gridRows >> 4;
    this.images = this.scaledImages[ix][iy];
    return drawFrame(graphics, frameIndex, tx >> 4, ty >> 4, op);
  }

  // lets the transform replace the PNG's transparency chunk, based on its palette chunk
  private static byte[] transformBytes(byte[] source, ChunkTransform transform)
  {
    // Without a transform the bytes pass through unchanged; otherwise the first eight bytes must
    // match two fixed words or the result is null.
    if (transform == null) return source;
    if (readInt(source, 0) != -1991225785) return null;
    if (readInt(source, 4) != 218765834) return null;
    int paletteStart = 0;
    int transparencyStart = 0;
    int length;
    // Chunks are laid out as length, type, data and a 4-byte checksum, hence the step of length +
    // 12; the last chunk of each matching type wins.
    for (int index = 8; index < source.length; index += length + 12) {
      length = readInt(source, index);
      int type = readInt(source, index + 4);
      if (type == 1347179589)
        paletteStart = index;
      if (type == 1951551059)
        transparencyStart = index;
    }
    // No chunk of the paletteStart type leaves nothing to change.
    if (paletteStart == 0) return source;
    int dataLength = readInt(source, paletteStart);
    // Three bytes per entry, so 48 data bytes give 16 entries.
    int colorCount = dataLength / 3;
    int transparencyLength = transparencyStart == 0 ? 0 : readInt(source, transparencyStart);
    // The transform gets both chunks' data offsets, with the second offset 8 and length 0 when
    // that chunk is absent; a non-null result becomes the second chunk's content. The palette
    // chunk's checksum is recomputed after the call.
    byte[] alpha = transform.transform(source, paletteStart + 8, colorCount, transparencyStart + 8, transparencyLength);
    int crc = ImagePack.crc32(source, paletteStart + 4, dataLength + 4);
    writeInt(source, paletteStart + 8 + dataLength, crc);
    if (alpha != null) {
      // Without an existing chunk, a new one is inserted right after the palette chunk; the length
      // -12 makes the old size zero, so the copy below opens a gap instead of replacing bytes.
      if (transparencyStart == 0) {
        transparencyStart = paletteStart + dataLength + 12;
        transparencyLength = -12;
      }
      int newChunkSize = alpha.length + 12;
      int oldChunkSize = transparencyLength + 12;
      // Example: 4 old data bytes and 16 new give sizes 16 and 28, so the array grows by 12 and
      // the tail moves down by that much.
      if (oldChunkSize != newChunkSize)
      {
        byte[] newSource = new byte[source.length + newChunkSize - oldChunkSize];
        System.arraycopy(source, 0, newSource, 0, transparencyStart);
        System.arraycopy(source, transparencyStart + oldChunkSize, newSource, transparencyStart + newChunkSize, source.length - (transparencyStart + oldChunkSize));
        source = newSource;
      }
      System.arraycopy(alpha, 0, source, transparencyStart + 8, alpha.length);
      int dataLen = alpha.length;
      writeInt(source, transparencyStart, dataLen);
      writeInt(source, transparencyStart + 4, 1951551059);
      // The checksum covers type and data, not the length field.
      writeInt(source, transparencyStart + dataLen + 8, ImagePack.crc32(source, transparencyStart + 4, dataLen + 4));
    }
    return source;
  }

  /**
   * Big-endian; index + 3 must lie within the array.
   */
  private static int readInt(byte[] data, int index)
  {
    return (data[index] & 0xFF) << 24 | (data[(index + 1)] & 0xFF) << 16 | (data[(index + 2)] & 0xFF) << 8 | data[(index + 3)] & 0xFF;
  }

  private static void writeInt(byte[] data, int index, int value)
  {
    data[index] = ((byte)(value >> 24));
    data[(index + 1)] = ((byte)(value >>> 16));
    data[(index + 2)] = ((byte)(value >>> 8));
    data[(index + 3)] = ((byte)value);
  }

  /**
   * Returns a value derived from Keys.computeSeed. With no entry under field it stores and returns
   * the negated seed. Otherwise it decodes the stored hex with value; a match with Keys.matchValue
   * returns the seed unchanged without storing. Otherwise a match against the application property
   * gives -(failCount * key length) - seed, and the result is stored under the property key. Any
   * exception returns the plain seed.
   */
  static int verifyLicense(MIDlet midlet, Hashtable keys, String field, int value)
  {
    int seed = Keys.computeSeed();
    String storedValue = (String)keys.get(field);

    if (storedValue == null) {
      int negatedSeed = -seed;
      keys.put(new String(Keys.appPropertyKey), "" + negatedSeed);
      return negatedSeed;
    }
    try {
      String appPropKey = new String(Keys.appPropertyKey);
      String appPropValue = midlet.getAppProperty(appPropKey);

      byte[] decodedData = ImagePack.decodeHex(storedValue, value, false);
      String decodedValue = new String(decodedData);
      int failCount = 0;
      boolean checkPassed = decodedValue.equals(new String(Keys.matchValue));
      if (checkPassed) return seed;

      // After stripping the prefix and, if present, the suffix, the property is split on '/', and
      // only its first part is searched for each '$'-separated decoded piece.
      if ((appPropValue.startsWith(new String(Keys.prefixKey))) && 
        (appPropValue.startsWith(new String(Keys.prefixKey)))) {
        if (appPropValue.startsWith(new String(Keys.prefixKey))) {
          appPropValue = appPropValue.substring(Keys.prefixKey.length);
        }
        if (appPropValue.startsWith(new String(Keys.suffixKey))) {
          appPropValue = appPropValue.substring(Keys.suffixKey.length);
        }
        String[] parts = CommonUtils.split(appPropValue, '/');
        String[] decodedParts = CommonUtils.split(decodedValue, '$');
        for (int i = 0; i < decodedParts.length; i++)
          if (parts[0].indexOf(decodedParts[i]) >= 0) {
            checkPassed = true;
            break;
          }
      }
      // Counts positions where the property character ANDed with the key character leaves a zero
      // byte; the key cycles, so length 3 against length 7 uses key positions 0, 1, 2, 0, 1, 2, 0.
      byte[] maskedBytes = new byte[appPropValue.length()];
      int keyIndex = 0;
      for (int i = 0; i < maskedBytes.length; i++) {
        if (keyIndex >= appPropKey.length()) keyIndex = 0;
        maskedBytes[i] = ((byte)(appPropKey.charAt(keyIndex++) & appPropValue.charAt(i)));
        if (maskedBytes[i] == 0) failCount++;
      }
      if (checkPassed) seed = -(failCount * appPropKey.length()) - seed;
      keys.put(appPropKey, "" + seed);
    }
    catch (Exception localException) {
    }
    return seed;
  }

  // blends each pixel with its upper and left neighbours by the given sub-pixel offsets
  private Image scaleImage(Image source, int scaleY, int scaleX)
  {
    if ((scaleX == 0) && (scaleY == 0)) return source;
    int imgWidth = source.getWidth();
    int imgHeight = source.getHeight();
    int[] data = new int[imgWidth * imgHeight];
    source.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
    // Weights in 1/256 units summing to at most 256. Example: scaleX 64 and scaleY 128 give 32
    // upper-left, 96 upper, 32 left and 96 for the pixel itself.
    int amount2 = scaleX * scaleY >> 8;
    int amount0 = (256 - scaleX) * scaleY >> 8;
    int amount1 = scaleX * (256 - scaleY) >> 8;
    int amount3 = (256 - scaleX) * (256 - scaleY) >> 8;
    // works in place from the bottom right, so the neighbours read are still unchanged
    for (int y = imgHeight - 1; y > 0; y--)
      for (int x = imgWidth - 1; x > 0; x--) {
        int offset = y * imgWidth + x;
        int p2 = data[(offset - imgWidth - 1)];
        int p0 = data[(offset - imgWidth)];
        int p1 = data[(offset - 1)];
        int p3 = data[offset];

        // Each channel, alpha included, is weighted separately and shifted back into place.
        data[offset] = ((p2 >>> 24) * amount2 + (p0 >>> 24) * amount0 + (p1 >>> 24) * amount1 + (p3 >>> 24) * amount3 >> 8 << 24 | (p2 >>> 16 & 0xFF) * amount2 + (p0 >>> 16 & 0xFF) * amount0 + (p1 >>> 16 & 0xFF) * amount1 + (p3 >>> 16 & 0xFF) * amount3 >> 8 << 16 | (p2 >>> 8 & 0xFF) * amount2 + (p0 >>> 8 & 0xFF) * amount0 + (p1 >>> 8 & 0xFF) * amount1 + (p3 >>> 8 & 0xFF) * amount3 >> 8 << 8 | (p2 & 0xFF) * amount2 + (p0 & 0xFF) * amount0 + (p1 & 0xFF) * amount1 + (p3 & 0xFF) * amount3 >> 8);
      }
    return Image.createRGBImage(data, imgWidth, imgHeight, true);
  }

  // shifts the image and averages it down by square blocks
  private Image scaleImageWidth(Image source, int blockSizeX, int blockSizeY, int shiftY, int shiftX)
  {
    int imgWidth = source.getWidth();
    int imgHeight = source.getHeight();
    int[] data = new int[imgWidth * imgHeight];
    source.getRGB(data, 0, imgWidth, 0, 0, imgWidth, imgHeight);
    int[] scaled = new int[imgWidth * imgHeight];

    // The only call passes the same size twice, giving a square block. Example: a 16 by 8 image
    // with block 4 yields a 4 by 2 result.
    int blockSize = Math.max(blockSizeY, blockSizeX);
    int blockWidth = blockSize;
    int blockHeight = blockSize;
    int blockArea = blockWidth * blockHeight;

    // Moves every pixel by (shiftX, shiftY) into a zeroed buffer; pixels pushed past the edge are
    // dropped and the vacated border stays transparent.
    for (int y = 0; y < imgHeight; y++) {
      int sy = y + shiftY;
      if ((sy < 0) || (sy >= imgHeight)) {
        continue;
      }
      for (int x = 0; x < imgWidth; x++) {
        int sx = x + shiftX;
        if ((sx < 0) || (sx >= imgWidth))
          continue;
        scaled[sy * imgWidth + sx] = data[(y * imgWidth + x)];
      }
    }

    for (int by = 0; by < imgHeight; by += blockHeight) {
      for (int bx = 0; bx < imgWidth; bx += blockWidth) {
        int alpha = 0; int red = 0; int green = 0; int blue = 0;
        for (int y = 0; y < blockHeight; y++) {
          for (int x = 0; x < blockWidth; x++) {
            int offset = (by + y) * imgWidth + (bx + x);
            int c = (offset >= 0) && (offset < scaled.length) ? scaled[offset] : 0;
            alpha += (c >>> 24);
            red += (c >>> 16 & 0xFF);
            green += (c >>> 8 & 0xFF);
            blue += (c & 0xFF);
          }
        }
        alpha /= blockArea; red /= blockArea; green /= blockArea; blue /= blockArea;
        // Results are packed at the front of the same buffer in output row order; when the sizes
        // are multiples of the block, each target lies below every pixel still to be read.
        scaled[(by / blockHeight * (imgWidth / blockWidth) + bx / blockWidth)] = (alpha << 24 | red << 16 | green << 8 | blue);
      }
    }
    return Image.createRGBImage(scaled, imgWidth / blockSize, imgHeight / blockSize, true);
  }
}
