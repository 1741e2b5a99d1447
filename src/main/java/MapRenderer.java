/*
 * Keeps a tile background in an off-screen ring buffer and builds, queues and draws sprites made
 * of image runs. setCamera fills the whole buffer through drawTiles, and scrollTo then moves the
 * camera in steps that never cross an 8-pixel tile edge, redrawing only a share of one tile column
 * or row per step, so drawBackground can blit the buffer at the camera offset with wraparound.
 * Sprite images are encoded at load time by encodePng from tileData rows and palettes, after which
 * the rows are trimmed or dropped and computeExtents measures frame widths from runData. Each
 * frame, draw calls expand through queueSprite into shadow triples and five-short sprite entries
 * that paint draws in reverse queue order; queueSize and shadowCount are reset only by
 * clearQueues.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MapRenderer {

    /**
     * Static but set by the constructor, so every instance uses the canvas of the one built last;
     * buildFrame waits on it and repaints it.
     */
    public static GameCanvas canvas;

    /**
     * Buffer size in 8-pixel tiles, two more than the screen size given to createBuffer.
     */
    private int tilesWide;
    private int tilesHigh;
    private int bufferPixelWidth;
    private int bufferPixelHeight;
    /**
     * Horizontal pixel limits that setCamera and scrollTo clamp the camera and scroll positions
     * against.
     */
    public int minX;
    public int maxX;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Map pixel position that the buffer content follows, kept 8 pixels behind the camera where
     * the clamp allows.
     */
    private int scrollX;
    private int scrollY;
    public int cameraX;
    public int cameraY;
    public Image tileSheet;
    public byte[][][] tileData;
    public byte[][] palettes;
    /**
     * One entry per map cell, row-major with stride mapWidth, read by drawTiles.
     */
    public short[] tileMap;
    public int mapWidth;
    public int loadCounter;
    public int mapWidthPx;
    public int mapHeightPx;
    public Image[][] images;
    /**
     * Five shorts per entry (x, y, image index, set, flip), written by addSpriteEntry and read
     * backwards by paint.
     */
    private short[] spriteQueue;
    /**
     * Per set and frame, 4 bytes per run: image index, x, y and a flag byte; flag 1 makes the run
     * use set 2's images.
     */
    public byte[][][] runData;
    public int queueSize;
    /**
     * Holds two sets, so computeExtents can only be called for sets 0 and 1.
     */
    public short[][] extents;
    public short shadowCount = 0;
    /**
     * Three shorts per shadow: x, extent and set.
     */
    public short[] shadowData = new short[8];
    /**
     * Indexed by column 0 of spriteDefs; an entry stays null if its image fails to load.
     */
    private Image[] animImages;

    public void loadImage(String name) {
        try {
            tileSheet = Image.createImage("/" + name);
        } catch (Exception e) {
            System.out.println("Problem in TIl " + name);
        }
    }

    /**
     * Byte 0 of a tileData row is the image width, also read by encodePng; works only until
     * loadSetImages nulls tileData[set].
     */
    private int getImageWidth(int set, int frame) {
        return tileData[set][frame][0];
    }

    public int getExtent(int set, int frame) {
        return extents[set][frame];
    }

    /**
     * One list per stage, each row: image index, world x, world y, frame width, frame height,
     * current frame, tick counter, last frame index; drawAnimations advances columns 5 and 6 in
     * place.
     */
    public int[][][] spriteDefs = {
            {{1, 156, 129, 39, 76, 0, 0, 2}, {1, 243, 129, 39, 76, 2, 0, 2}, {1, 323, 129, 39, 76, 1, 0, 2}},
            {{0, 100, 150, 23, 63, 0, 0, 3}, {0, 275, 150, 23, 63, 0, 0, 3}},
            new int[0][],
            {{1, 90, 95, 29, 56, 0, 0, 2}}
    };

    private static final byte[] pngHeader = {
            (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };

    private static final byte[] trnsChunk = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01,
            (byte) 0x74, (byte) 0x52, (byte) 0x4E, (byte) 0x53,
            (byte) 0x00, (byte) 0x40, (byte) 0xE6, (byte) 0xD8, (byte) 0x66
    };

    private static final byte[] iendChunk = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x49, (byte) 0x45, (byte) 0x4E, (byte) 0x44,
            (byte) 0xAE, (byte) 0x42, (byte) 0x60, (byte) 0x82
    };

    /**
     * For example, flag-0 runs at x=10 with an image 20 wide and at x=40 with one 12 wide give
     * left 10, right 52, extent 42.
     */
    public void computeExtents(int set, int frameCount) {
        extents[set] = new short[frameCount];
        for (int i = 0; i < runData[set].length; i++) {
            int leftEdge = 1000;
            int rightEdge = 0;
            for (int j = 0; j < getRunCount(i, set); j++) {
                byte flags = runData[set][i][j * 4 + 3];
                if ((flags & 0xFF) == 0) {
                    if ((runData[set][i][j * 4 + 1] & 0xFF) < leftEdge) {
                        leftEdge = runData[set][i][j * 4 + 1] & 0xFF;
                    }
                    // The right edge of a run is its x plus the width getImageWidth returns for its
                    // image, so the extent spans from the leftmost left edge to the rightmost
                    // right edge. Only runs whose flag byte is 0 count; a frame with no such
                    // runs yields 0 - 1000 = -1000.
                    if ((runData[set][i][j * 4 + 1] & 0xFF) + getImageWidth(set, runData[set][i][j * 4 + 0] & 0xFF) > rightEdge) {
                        rightEdge = (runData[set][i][j * 4 + 1] & 0xFF) + getImageWidth(set, runData[set][i][j * 4 + 0] & 0xFF);
                    }
                }
            }
            // Stored as a short and read by queueSprite as the shadow width.
            extents[set][i] = (short) (rightEdge - leftEdge);
        }
    }

    public void loadSet(int set, int frameCount) {
        loadSetImages(set, frameCount, true);
    }

    /**
     * With loadImages false no images are built and only the extents are computed, so
     * tileData[set] must still hold at least the width byte of each row.
     */
    public void loadSetImages(int set, int frameCount, boolean loadImages) {
        images[set] = new Image[frameCount];
        if (loadImages) {
            for (int i = 0; i < frameCount; i++) {
                // buildFrame needs the full row, so trimming must come after it.
                buildFrame(i, set, 0);
                trimTileRow(i, set);
                if (GameCanvas.elapsedMillis() > 500) {
                    System.gc();
                }
                System.gc();
            }
        }

        // Must run before tileData[set] is nulled below, because getImageWidth reads tileData while
        // the extents are computed.
        computeExtents(set, frameCount);
        tileData[set] = null;
        palettes[set] = null;
        System.gc();
    }

    /**
     * Keeps only the first 5 bytes (width, height and index 2..4) so the pixel data can be
     * collected while getImageWidth still reads index 0 in computeExtents. After this call the row can
     * no longer be passed to encodePng.
     */
    public void trimTileRow(int frame, int set) {
        byte[] original = tileData[set][frame];
        byte[] trimmed = new byte[5];
        for (int i = 0; i < 5; i++) {
            trimmed[i] = original[i];
        }
        tileData[set][frame] = trimmed;
    }

    /**
     * Set 2 gets no extents; frames wider than 100 pixels are left null, which paint skips.
     */
    public void loadSmallSet(int frameCount) {
        images[2] = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            buildFrame(i, 2, 0);
            if (images[2][i].getWidth() > 100) {
                images[2][i] = null;
            }
            System.gc();

            // Each row is dropped right after encoding, since set 2 widths are never needed later.
            tileData[2][i] = null;
            System.gc();
        }

        tileData[2] = null;
        palettes[2] = null;
        System.gc();
    }

    /**
     * allocateArrays must run again before any set is loaded after this.
     */
    public void releaseData() {
        palettes = null;
        extents = null;
        tileData = null;
        runData = null;
        images = null;
        System.gc();
    }

    public void allocateArrays() {
        // Each palette's 780 bytes are copied whole into every image encodePng builds.
        palettes = new byte[3][780];
        extents = new short[2][];
        tileData = new byte[3][][];
        runData = new byte[4][][];
        images = new Image[3][];
    }

    /**
     * Failures while loading the animation images are ignored and leave those entries null.
     */
    public MapRenderer(GameCanvas canvas) {
        this.canvas = canvas;
        allocateArrays();
        try {
            loadAnimImages();
        } catch (Exception e) {
        }
    }

    public void loadAnimImages() {
        try {
            animImages = new Image[2];
            animImages[1] = Image.createImage("/flag.png");
            animImages[0] = Image.createImage("/foge.png");
        } catch (Exception e) {
        }
    }

    public final void allocateQueue() {
        // 256 shorts hold 51 five-short entries.
        spriteQueue = new short[256];
    }

    public final void releaseBuffer() {
        buffer = null;
        bufferGraphics = null;
        System.gc();
    }

    /**
     * Sizes are in tiles: a 30×20 screen gives a 32×22-tile buffer of 256×176 pixels.
     */
    public final void createBuffer(int screenWidth, int screenHeight) {
        tilesWide = screenWidth + 2;
        tilesHigh = screenHeight + 2;
        bufferPixelWidth = tilesWide << 3;
        bufferPixelHeight = tilesHigh << 3;
        // Dropping the old buffer first lets it be reclaimed before the new one is allocated.
        buffer = null;
        bufferGraphics = null;
        buffer = Image.createImage(bufferPixelWidth, bufferPixelHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Redraws a rectangle of buffer pixels that may wrap past the buffer edges, one 8-pixel cell
     * or part of one at a time; buffer column c always shows a map column congruent to c modulo
     * tilesWide, and mapOffset, when nonzero, is the map index step to the tile the cell held
     * before.
     */
    private void drawTiles(int startX, int startY, int pixelWidth, int pixelHeight, int mapOffset) {
        // Buffer cells before these offsets already hold tiles one full buffer width or height
        // further on.
        int tileColOffset = (scrollX >> 3) % tilesWide;
        int tileRowOffset = (scrollY >> 3) % tilesHigh;

        // During a horizontal step, this many rows of the column at tileColOffset have already
        // been redrawn with the next tile column; the vertical value works the same way.
        int subRowCompensation = ((scrollX & 7) * tilesHigh) >> 3;
        int subColCompensation = ((scrollY & 7) * tilesWide) >> 3;

        int baseTileCol = (scrollX >> 3) - tileColOffset;
        int baseTileRow = (scrollY >> 3) - tileRowOffset;

        int currentDrawY = startY;
        int remainingHeight = pixelHeight;

        while (remainingHeight > 0) {
            // Clips to the rest of the current 8-pixel cell, so a draw never spills into its
            // neighbour.
            int clipHeight = 8 - (currentDrawY & 7);
            if (clipHeight > remainingHeight) clipHeight = remainingHeight;

            int currentDrawX = startX;
            int remainingWidth = pixelWidth;

            while (remainingWidth > 0) {
                int clipWidth = 8 - (currentDrawX & 7);
                if (clipWidth > remainingWidth) clipWidth = remainingWidth;

                bufferGraphics.setClip(currentDrawX, currentDrawY, clipWidth, clipHeight);

                int tileCol = baseTileCol + (currentDrawX >> 3);
                int tileRow = baseTileRow + (currentDrawY >> 3);

                if ((currentDrawX >> 3) < tileColOffset ||
                    ((currentDrawX >> 3) == tileColOffset && (currentDrawY >> 3) < subRowCompensation))
                    tileCol += tilesWide;

                if ((currentDrawY >> 3) < tileRowOffset ||
                    ((currentDrawY >> 3) == tileRowOffset && (currentDrawX >> 3) < subColCompensation))
                    tileRow += tilesHigh;

                // mapWidth is the row stride in tiles.
                int mapIdx = tileCol + tileRow * mapWidth;

                short tileEntry1 = tileMap[mapIdx];

                // Cells whose tile equals the one they held before are skipped, saving draws
                // during scrolling.
                if (mapOffset == 0 || tileEntry1 != tileMap[mapIdx + mapOffset]) {
                    // Check if tile is not flipped (bit 15 not set)
                    if ((tileEntry1 & 0x8000) == 0) {
                        // Calculate source position (bits 0-4 = X, bits 5-8 = Y)
                        int srcX = ((tileEntry1 & 0x1F) << 3);
                        // Entry 0x43 gives column 3 and row 2, so srcX 24 and srcY 16.
                        int srcY = ((tileEntry1 & 0x1E0) >> 2);

                        // The whole sheet is drawn shifted so the wanted tile lands on the cell;
                        // the clip set above hides everything else.
                        bufferGraphics.drawImage(
                            tileSheet,
                            (currentDrawX & ~7) - srcX,
                            (currentDrawY & ~7) - srcY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    } else {
                        // Handle flipped tile
                        int srcX = 8 + ((tileEntry1 & 0x1F) << 3);
                        // srcX is the right edge of the tile in the sheet, so the mirrored region
                        // is taken from the matching part counted from that edge.
                        int srcY = ((tileEntry1 & 0x1E0) >> 2);

                        bufferGraphics.drawRegion(
                            tileSheet,
                            srcX - (currentDrawX & 7) - clipWidth,
                            srcY + (currentDrawY & 7),
                            clipWidth,
                            clipHeight,
                            Sprite.TRANS_MIRROR,
                            currentDrawX,
                            currentDrawY,
                            Graphics.TOP | Graphics.LEFT
                        );
                    }
                }

                currentDrawX += clipWidth;
                // Wraps back to the left of the buffer, matching the ring layout.
                if (currentDrawX >= bufferPixelWidth) currentDrawX -= bufferPixelWidth;
                remainingWidth -= clipWidth;
            }

            currentDrawY += clipHeight;
            if (currentDrawY >= bufferPixelHeight) currentDrawY -= bufferPixelHeight;
            remainingHeight -= clipHeight;
        }
    }

    /**
     * Arguments are in pixels; the camera may go 16 pixels past the scroll range, and the whole
     * buffer is redrawn, so this must run before scrollTo.
     */
    public void setCamera(int tileX, int tileY) {
        cameraX = (short) clamp(tileX, minX, maxX - bufferPixelWidth + 16);
        cameraY = (short) clamp(tileY, 0, mapHeightPx - bufferPixelHeight + 16);

        scrollX = (short) clamp(tileX - 8, minX, maxX - bufferPixelWidth);
        scrollY = (short) clamp(tileY - 8, 0, mapHeightPx - bufferPixelHeight);

        drawTiles(0, 0, bufferPixelWidth, bufferPixelHeight, 0);
    }

    /**
     * Moves the camera toward the target one tile-bounded step at a time; each step that also
     * moves scrollX redraws a strip whose size is delta/8 of one buffer column or row, so a full
     * column is refreshed over 8 pixels of travel.
     */
    public void scrollTo(int tileX, int tileY) {
        int targetX = clamp(tileX, minX, maxX - bufferPixelWidth + 16);
        while (cameraX > targetX) {
            // From cameraX 21 this gives 21-16=5; from 16 it gives 16-8=8, a whole tile.
            int delta = cameraX - (cameraX - 1 & ~7);
            if (delta > cameraX - targetX) delta = cameraX - targetX;
            cameraX -= delta;
            // Outside this window the camera moves but scrollX does not, which uses the margin the
            // buffer keeps.
            if (cameraX >= 8 && cameraX < mapWidthPx - bufferPixelWidth + 8) {
                scrollX -= delta;
                // With tilesHigh 22, scrollX&7 5 and delta 3 this gives startY 104 and height
                // 176-104=72 pixels.
                int startY = (scrollX & 7) * tilesHigh & ~7;
                int height = (((scrollX & 7) + delta) * tilesHigh & ~7) - startY;
                drawTiles((scrollX & ~7) % bufferPixelWidth, startY, 8, height, tilesWide);
            }
        }

        while (cameraX < targetX) {
            int delta = (cameraX + 8 & ~7) - cameraX;
            if (delta > targetX - cameraX) delta = targetX - cameraX;
            cameraX += delta;
            if (cameraX > 8 && cameraX <= mapWidthPx - bufferPixelWidth + 8) {
                // The strip is measured from the old scrollX before it advances, and the column
                // drawn is the old one.
                int startY = (scrollX & 7) * tilesHigh & ~7;
                int height = (((scrollX & 7) + delta) * tilesHigh & ~7) - startY;
                scrollX += delta;
                drawTiles((scrollX - delta & ~7) % bufferPixelWidth, startY, 8, height, -tilesWide);
            }
        }

        // targetX now holds the vertical target.
        targetX = clamp(tileY, 0, mapHeightPx - bufferPixelHeight + 16);
        while (cameraY > targetX) {
            int delta = cameraY - (cameraY - 1 & ~7);
            if (delta > cameraY - targetX) delta = cameraY - targetX;
            cameraY -= delta;
            if (cameraY >= 8 && cameraY < mapHeightPx - bufferPixelHeight + 8) {
                scrollY -= delta;
                int startX = (scrollY & 7) * tilesWide & ~7;
                int width = (((scrollY & 7) + delta) * tilesWide & ~7) - startX;
                // mapWidth*tilesHigh steps tilesHigh rows, the tile the cell showed before.
                drawTiles(startX, (scrollY & ~7) % bufferPixelHeight, width, 8, mapWidth * tilesHigh);
            }
        }

        while (cameraY < targetX) {
            int delta = (cameraY + 8 & ~7) - cameraY;
            if (delta > targetX - cameraY) delta = targetX - cameraY;
            cameraY += delta;
            if (cameraY > 8 && cameraY <= mapHeightPx - bufferPixelHeight + 8) {
                int startX = (scrollY & 7) * tilesWide & ~7;
                int width = (((scrollY & 7) + delta) * tilesWide & ~7) - startX;
                scrollY += delta;
                drawTiles(startX, (scrollY - delta & ~7) % bufferPixelHeight, width, 8, -mapWidth * tilesHigh);
            }
        }
    }

    /**
     * Also advances a load progress value and repaints when it changes, so the canvas can show
     * loading progress.
     */
    public void buildFrame(int frame, int set, int colorOffset) {
        GameCanvas.frameCount++;
        int oldProgress = GameCanvas.progress;
        // With totalFrames 260, the third frame gives 3*130/260 = 1.
        GameCanvas.progress = GameCanvas.frameCount * 130 / GameCanvas.totalFrames;

        while (!canvas.isShown()) Thread.yield();
        byte[] frameData = tileData[set][frame];
        byte[] palette = palettes[set];
        images[set][frame] = encodePng(frameData, palette, colorOffset);
        if (oldProgress != GameCanvas.progress) {
            System.gc();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Assembles one byte array from fixed tables, the palette and slices of tileFrame, and hands
     * it to Image.createImage; tileFrame must be a full row, not one trimmed by trimTileRow.
     */
    public Image encodePng(byte[] tileFrame, byte[] palette, int paletteIndex) {
        // For width 10 and height 4 this is 15+11*4 = 59, so the array is 826+59+20 = 905 bytes.
        int idatSize = 15 + (tileFrame[0] + 1) * tileFrame[1];
        byte[] pngData = new byte[826 + idatSize + 20];

        for (int i = 0; i < 8; i++) pngData[i] = pngHeader[i];
        for (int i = 0; i < 25; i++) pngData[8 + i] = tileFrame[4 + i];
        for (int i = 0; i < 780; i++) pngData[33 + i] = palette[i];
        for (int i = 0; i < 13; i++) pngData[33 + 780 + i] = trnsChunk[i];
        for (int i = 0; i < 15; i++) pngData[826 + i] = tileFrame[29 + i];


        int width = tileFrame[0];
        int height = tileFrame[1];

        // Fill pixel data; each row is preceded by a zero filter byte
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int srcOffset = 44 + col + row * width;
                // Each output row is one byte longer than the input row; the extra byte before
                // each row stays 0 from array creation, at 841, 852 and so on for width 10.
                int dstOffset = 842 + col + row * (width + 1);
                pngData[dstOffset] = tileFrame[srcOffset];
            }
        }

        // Copy final 8 bytes into IDAT
        for (int i = 0; i < 8; i++) {
            // The 8 bytes that follow the pixels in tileFrame close the pixel section.
            pngData[826 + idatSize + i] = tileFrame[44 + width * height + i];
        }

        // Append IEND chunk
        int iendOffset = 826 + idatSize + 8;
        for (int i = 0; i < 12; i++) {
            pngData[iendOffset + i] = iendChunk[i];
        }

        return Image.createImage(pngData, 0, pngData.length);
    }

    /**
     * Four bytes per run, so a 12-byte row has 3 runs.
     */
    public int getRunCount(int frame, int set) {
        return runData[set][frame].length >> 2;
    }

    /**
     * True when bit 0x04 or bit 0x80 of keyStates[0][3] is set.
     */
    public boolean isPlayerAttacking() {
        return (GameCanvas.keyStates[0][3] & 4) != 0 || (GameCanvas.keyStates[0][3] & 0x80) != 0;
    }

    /**
     * Two five-int slots; queueDrawCall writes them in order and paint empties them.
     */
    public int[] drawCalls = new int[10];
    public int drawCallCount = 0;
    public final int slotCount = 10;
    public byte stage = 0;

    public void resetDrawCalls() {
        drawCallCount = 0;
    }

    /**
     * Swaps the two slots without a temporary by adding and subtracting, so paint expands the
     * second call first.
     */
    public void swapDrawCalls() {
        if (isPlayerAttacking()) {
            for (int i = 0; i < 5; i++) {
                drawCalls[i] += drawCalls[i + 5];
                drawCalls[i + 5] = drawCalls[i] - drawCalls[i + 5];
                drawCalls[i] = drawCalls[i] - drawCalls[i + 5];
            }
        }
    }

    public void queueDrawCall(int x, int y, int frame, int set, int flipFlag) {
        drawCalls[drawCallCount++] = x;
        drawCalls[drawCallCount++] = y;
        drawCalls[drawCallCount++] = frame;
        drawCalls[drawCallCount++] = set;
        drawCalls[drawCallCount++] = flipFlag;
    }

    /**
     * Expands one draw call into a shadow entry and one sprite entry per run, placing each run
     * relative to spriteX and spriteY.
     */
    public void queueSprite(int spriteX, int spriteY, int frame, int set, int flipFlag) {
        // The value from GameData.heights is used as a horizontal offset and the one from
        // GameData.speeds as a vertical one.
        short halfWidth = GameData.heights[GameCanvas.spriteTypeIds[set]];
        short height = GameData.speeds[GameCanvas.spriteTypeIds[set]];

        // Frames at or past the limit for this sprite type are dropped before any shadow or run is
        // queued.
        if (frame + 1 > GameData.xOffsets[GameCanvas.spriteTypeIds[set]]) {
            return;
        }

        shadowData[shadowCount++] = (short) spriteX;
        shadowData[shadowCount++] = (short) getExtent(set, frame);
        shadowData[shadowCount++] = (short) set;

        int runCount = getRunCount(frame, set);
        byte labelSlot = -1;
        int matchSlot = -2;
        boolean renderPrimary = true;

        // Scans rows of GameCanvas.entries downward for ones whose column 0 is -1; only the two
        // highest such rows count, and with fewer than two the set-2 runs are always drawn.
        for (int i = GameCanvas.entryCount - 2; i > 0; i--) {
            if (GameCanvas.entries[i][0] == -1 && labelSlot == -1) {
                labelSlot = (byte) (i + 1);
            } else if (GameCanvas.entries[i][0] == -1) {
                matchSlot++;
                if (matchSlot == -1) {
                    byte entryA = labelSlot;
                    byte entryB = (byte) (i + 1);

                    // Each row moves one on when its column 4 does not match, before the two
                    // column-3 values are compared.
                    if (GameCanvas.entries[entryB][4] != set) entryB++;
                    if (GameCanvas.entries[entryB][4] != GameCanvas.entries[entryA][4]) entryA++;
                    byte mapA = GameCanvas.entries[entryA][3];
                    byte mapB = GameCanvas.entries[entryB][3];

                    if (mapB == mapA) renderPrimary = false;
                    break;
                }
            }
        }
        // Runs go in reverse, and paint reads the queue backwards, so run 0 is drawn first and the
        // last run ends on top.
        for (int seg = runCount - 1; seg > -1; seg--) {
            int offset2 = seg * 4 + 2;
            // offset2 + 1 is the run's flag byte.
            int tileSet = (runData[set][frame][offset2 + 1] & 255) == 1 ? 2 : set;
            if (tileSet == 2 && !renderPrimary) continue;

            int tileId = runData[set][frame][seg * 4 + 0] & 255;
            int tx = (runData[set][frame][seg * 4 + 1] & 255);
            int ty = (runData[set][frame][seg * 4 + 2] & 255);
            // With spriteX 100, halfWidth 20 and tx 5, the unflipped left edge is at 85; the
            // flipped x is 115, which paint uses as the right edge of the mirrored image.
            switch (flipFlag) {
                case 0:
                    addSpriteEntry(spriteX - halfWidth + tx, spriteY + ty - height, tileId, tileSet, flipFlag);
                    break;
                default:
                    addSpriteEntry(spriteX + halfWidth - tx, spriteY + ty - height, tileId, tileSet, flipFlag);
                    break;
            }
        }
    }

    public void addSpriteEntry(int x, int y, int tileId, int set, int flipFlag) {
        // Set 2 images skip this per-type limit.
        if (set != 2 && tileId + 1 > GameData.yOffsets[GameCanvas.spriteTypeIds[set]]) {
            return;
        }

        spriteQueue[queueSize++] = (short) x;
        spriteQueue[queueSize++] = (short) y;
        spriteQueue[queueSize++] = (short) tileId;
        spriteQueue[queueSize++] = (short) set;
        spriteQueue[queueSize++] = (short) flipFlag;
    }

    public void clearQueues() {
        queueSize = 0;
        shadowCount = 0;
        drawCallCount = 0;
    }

    /**
     * Buffer pixel x shows world x modulo bufferPixelWidth, so it is drawn at -cameraX modulo that
     * width and repeated; with width 256 and cameraX 300 it lands at -44 and again at 212,
     * stopping once past the screen width.
     */
    public void drawBackground(Graphics g) {
        for (int y = -cameraY % bufferPixelHeight; y < bufferPixelHeight - 16; y += bufferPixelHeight) {
            for (int x = -cameraX % bufferPixelWidth; x < bufferPixelWidth - 16; x += bufferPixelWidth) {
                g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each animation image holds its frames side by side; clipping to one frame's rectangle and
     * shifting the image left shows only the current frame.
     */
    public final void drawAnimations(Graphics g) {
        for (byte i = 0; i < spriteDefs[stage].length; i++) {
            int[] s = spriteDefs[stage][i];
            g.setClip(s[1] - cameraX, s[2] - cameraY, s[3], s[4]);
            // With frame width 39 and frame 2 the image is drawn 78 pixels left, showing the third
            // frame.
            g.drawImage(animImages[s[0]], s[1] - s[5] * s[3] - cameraX, s[2] - cameraY, Graphics.TOP | Graphics.LEFT);
            // The frame advances every fourth tick and wraps from the last frame index back to 0;
            // the tick counter wraps from 100 to 1.
            if ((s[6] & 3) == 0) {
                s[5] = s[5] == s[7] ? 0 : s[5] + 1;
            }
            s[6] = s[6] == 100 ? 1 : s[6] + 1;
        }

        // Restores the full-screen clip left narrowed by the loop.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Draw order: background, animations, optional frame border, shadows, then sprites; draw calls
     * are consumed here, but shadows and sprite entries stay until clearQueues.
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
        if (GameCanvas.state >= 30) {
            drawBackground(g);
            drawAnimations(g);
        }

        // Six nested rectangles, each inset 8 pixels, alternating two reds.
        if (GameCanvas.mode == 2) {
            for (int i = 0; i < 6; i++) {
                g.setColor((i & 1) == 0 ? 0x00ff0000 : 0x00cc0000);
                g.fillRect(i << 3, i << 3, GameCanvas.screenWidth - (i << 4), GameCanvas.screenHeight - (i << 4));
            }
        }

        if (GameCanvas.state == 30) {
            swapDrawCalls();
        }

        // Argument order in the calls follows the slot layout written by queueDrawCall.
        for (int i = 0; i < drawCallCount; )
            queueSprite(drawCalls[i++], drawCalls[i++], drawCalls[i++], drawCalls[i++], drawCalls[i++]);

        resetDrawCalls();

        if (GameCanvas.state >= 30) {
            for (int i = 0; i < shadowCount; ) {
                short shadowX = shadowData[i++];
                short width = shadowData[i++];
                short type = shadowData[i++];
                g.setColor(0x002c2c2c);
                // Shadows sit at a fixed world y of 245, centred on the sprite x with the frame
                // extent as width.
                g.fillRoundRect(shadowX - cameraX - (width >> 1), 245 - cameraY, width, 6, 10, 10);
            }
        }

        // Reads entries from the end; i > 3 stops once fewer than five shorts remain.
        for (int i = queueSize - 1; i > 3; ) {
            int flipFlag = spriteQueue[i--];
            int imageSet = spriteQueue[i--];
            int frame = spriteQueue[i--];
            int y = spriteQueue[i--];
            int x = spriteQueue[i--];

            if (flipFlag != 0) {
                flipFlag = 1;
            }

            // In state 19 only set 0 images are drawn.
            if (imageSet == 0 || GameCanvas.state != 19) {
                if (images[imageSet][frame] == null) {
                    continue;
                }
                if (flipFlag == 0) {
                    g.drawImage(images[imageSet][frame], x - cameraX, y - cameraY, Graphics.TOP | Graphics.LEFT);
                } else {
                    Image img = images[imageSet][frame];
                    // The RIGHT anchor puts the mirrored image's right edge at x, matching the
                    // flipped placement in queueSprite.
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x - cameraX, y - cameraY, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * min is tested first, so if max is below min a value under min gives min and any other gives
     * max.
     */
    public final int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
