/*
 * Keeps a scrolling tile map in an off-screen image that wraps in both directions, and builds
 * level sprites from packed image data. createBuffer and allocateDrawQueue must run first;
 * centerOn then fills the whole buffer through drawTiles, and scrollTo moves the camera in steps
 * that never cross a tile boundary, redrawing only a slice of the seam column or row per step.
 * loadLayer turns each chunk plus its layer palette into a PNG stream with buildPng and advances
 * the load bar. Each frame, callers queue events and draws, and render blits the wrapped buffer,
 * animated decorations, shadows and the draw queue.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TileMap {

    /* ──────────────────────────────────────────────
     *  Rendering resources
     * ────────────────────────────────────────────── */
    public static GameCanvas canvas;

    // Viewport (in tiles + padding)
    public int viewTilesX;          // width in tiles  (visible + 2)
    public int viewTilesY;          // height in tiles (visible + 2)
    /**
     * Also the wrap period for x in drawTiles and drawBackground, and 16 pixels wider than the
     * visible area because of the two padding tiles.
     */
    private int viewPixelWidth;     // viewTilesX * 8
    private int viewPixelHeight;    // viewTilesY * 8

    // Minimum scroll X
    public int minScrollX;
    // Camera / scroll position
    public int scrollX;
    /**
     * scrollX and scrollY give the map pixel at the screen's top-left; inside the map they run 8
     * pixels ahead of mapOriginX and mapOriginY.
     */
    public int scrollY;

    // Current tile sheet image and tile data
    public Image tileSheet;
    /**
     * Byte 0 of an entry is the image width and byte 1 its height, which buildPng and getImageWidth
     * read; loadLayer nulls the entries once decoded, so they are only valid during loading.
     */
    public byte[][][] imageData;       // encoded tile images [layer][index][data]
    /**
     * Each layer's 780 bytes are copied verbatim into every PNG stream that buildPng builds for
     * that layer.
     */
    public byte[][] paletteData;     // palette data per layer [layer][index]
    /**
     * Bits 0-4 give the sheet column, bits 5-8 the sheet row and bit 15 a mirrored draw; drawTiles
     * may add viewTilesX columns, viewTilesY rows and a stride to an index, so the grid must
     * extend that far past any origin.
     */
    public short[] tileIndices;     // flat tile index grid: [col + row * stride]
    public int rowStride;        // stride for tileIndices array rows
    // map height in tiles (rowStride is its width)
    public int rowCount;
    public int mapPixelWidth;       // map width used to clamp the scroll position
    public int mapPixelWidthLimit;  // map width used to decide when tiles are redrawn while scrolling
    public int mapPixelHeight;      // map height used to clamp the scroll position
    /**
     * Filled by decodeLayerImage; render looks up levelImages[layer][tile] for every queued draw.
     */
    public Image[][] levelImages;      // decoded tile images [layer][index]

    // Draw queue: each entry is [x, y, tileIdx, layer, flipFlag]
    private short[] drawQueue;
    /**
     * Each part is four shorts: image index, x offset, y offset, and a fourth value of 1 that
     * sends the part to layer 2 in queueSpriteEvent and excludes it from computeSpriteWidths.
     */
    public short[][][] tileMeta;       // sprite metadata [layer][id][parts]  (4 values per part)
    /**
     * Grows by five per queueDraw; only reset() or an error path sets it back to 0, and render
     * does not clear it.
     */
    public int drawCount;      // number of values in drawQueue

    // Sprite widths: [layer][id]
    int[][] spriteWidths;

    // Shadow entries (x, width, layer)
    short shadowCount = 0;
    /**
     * Eight slots hold two full three-value records; a third record overflows, and the catch in
     * queueSpriteEvent empties the buffer.
     */
    short[] shadowBuffer = new short[8];

    /**
     * Draws into buffer; drawTiles changes its clip for every cell it paints.
     */
    private Graphics bufferGraphics;

    // Scroll position of the tile buffer
    private int mapOriginX;
    /**
     * Map pixel of the buffer's content origin; map point (x, y) lives at buffer pixel (x mod
     * viewPixelWidth, y mod viewPixelHeight), so scrolling only repaints the seam.
     */
    private int mapOriginY;

    // Animated sprite definitions: {spriteImageId, x, y, width, height, frameCol, tick, lastFrame}
    int[][][] spriteLayouts = {
        {
            {3, -17, 309, 42, 37, 0, 0, 2},
            {3, 31, 309, 42, 37, 0, 0, 2},
            {3, 87, 309, 42, 37, 0, 0, 2},
            {3, 151, 309, 42, 37, 0, 0, 2},
            {3, 327, 309, 42, 37, 0, 0, 2},
            {3, 391, 309, 42, 37, 0, 0, 2},
            {2, 156, 129, 39, 76, 0, 0, 2},
            {2, 243, 129, 39, 76, 2, 0, 2},
            {2, 323, 129, 39, 76, 1, 0, 2}
        },
        {
            {0, 100, 150, 23, 63, 0, 0, 3},
            {0, 275, 150, 23, 63, 0, 0, 3}
        },
        {
            {1, 55, 148, 17, 24, 0, 0, 2},
            {1, 375, 148, 17, 24, 0, 0, 2}
        },
        {
            {2, 90, 95, 29, 56, 0, 0, 2}
        }
    };

    // Decorative sprite images (indexed by spriteLayouts entries)
    private Image[] sprites;

    
    /**
     * Drops the old sheet and collects garbage before loading, so both sheets never sit in memory
     * together; if loading fails, tileSheet stays null.
     */
    public void loadImage(String resourceName) {
        try {
            this.tileSheet = null;
            System.gc();
            System.gc();
            System.gc();
            this.tileSheet = Image.createImage(new StringBuffer().append("/").append(resourceName).toString());
        }
        catch (Exception ex1) {
            System.out.println(new StringBuffer().append("Problem in TIl ").append(resourceName).toString());
        }
    }

    /**
     * Returns byte 0 of an encoded image, the width buildPng uses per row; only usable before
     * loadLayer frees the chunks.
     */
    private int getImageWidth(int layer, int index) {
        return this.imageData[layer][index][0];
    }
    /**
     * Returns the horizontal span that computeSpriteWidths stored, which queueSpriteEvent uses as
     * the shadow width.
     */
    public int getSpriteWidth(int layer, int spriteId) {
        return this.spriteWidths[layer][spriteId];
    }
    /**
     * Stores, per sprite, the horizontal extent of its parts: smallest x offset to largest x
     * offset plus image width. spriteWidths has only two slots, so layer must be 0 or 1, and this
     * must run while imageData still holds the chunks.
     */
    public void computeSpriteWidths(int layer, int imageCount) {
        this.spriteWidths[layer] = null;
        this.spriteWidths[layer] = new int[imageCount];

        // For each sprite in this layer
        for (int spriteId = 0; spriteId < this.tileMeta[layer].length; spriteId++) {
            // A sprite with no qualifying part keeps 1000 and 0, giving a span of -1000.
            short minX = 1000;
            int maxX = 0;

            // Find the extent of all parts whose flag is 0
            for (int part = 0; part < this.getPartCount(spriteId, layer); ++part) {
                // Example: parts at x 2 width 10 and x -4 width 6 give min -4 and max 12, so the
                // span is 16.
                if (this.tileMeta[layer][spriteId][part * 4 + 3] == 0) {
                    if (this.tileMeta[layer][spriteId][part * 4 + 1] < minX) {
                        minX = this.tileMeta[layer][spriteId][part * 4 + 1];
                    }
                    if (this.tileMeta[layer][spriteId][part * 4 + 1] + this.getImageWidth(layer, this.tileMeta[layer][spriteId][part * 4 + 0]) > maxX) {
                        maxX = this.tileMeta[layer][spriteId][part * 4 + 1] + this.getImageWidth(layer, this.tileMeta[layer][spriteId][part * 4 + 0]);
                    }
                }
            }

            this.spriteWidths[layer][spriteId] = maxX - minX;
        }
    }

    // Load a layer and decode all of its images
    public void loadLevel(int layer, int imageCount) {
        this.loadLayer(layer, imageCount, true);
    }
    /**
     * Order matters: decode images, compute spans from the chunk widths, then free the chunks;
     * reversing the last two would read nulled chunks.
     */
    public void loadLayer(int layer, int imageCount, boolean decodeImages) {
        // Frees the old images before allocating the new array to lower peak memory.
        this.levelImages[layer] = null;
        System.gc();
        System.gc();
        System.gc();

        this.levelImages[layer] = new Image[imageCount];
        if (decodeImages) {
            for (int index = 0; index < imageCount; ++index) {
                // Mode 0 copies pixel rows unmirrored.
                this.decodeLayerImage(index, layer, 0);
            }
        }

        this.computeSpriteWidths(layer, imageCount);
        for (int i = 0; i < imageCount; ++i) {
            this.imageData[layer][i] = null;
        }
        System.gc();
    }
    // Decode the images of layer 2
    public void loadSpriteImages(int spriteCount) {
        // Layer 2 gets no span table, and each chunk is freed right after its image is decoded.
        this.levelImages[2] = new Image[spriteCount];
        for (int i = 0; i < spriteCount; ++i) {
            this.decodeLayerImage(i, 2, 0);
            this.imageData[2][i] = null;
        }
        System.gc();
    }
    /**
     * Allocates only the outer arrays; imageData[layer], tileMeta[layer] and tileIndices must be
     * assigned before loading or drawing, and a failure in loadSprites is ignored.
     */
    public TileMap(final GameCanvas canvasRef) {
        this.maxEvents = 10;
        this.pendingEvents = new int[10];
        this.eventCount = 0;
        this.debugStep = 0;
        this.mapIndex = 0;
        TileMap.canvas = canvasRef;

        // 780 bytes per layer, the exact count buildPng copies.
        this.paletteData = new byte[3][780];

        this.spriteWidths = new int[2][];
        this.imageData = new byte[3][][];

        this.tileMeta = new short[4][][];
        
        this.levelImages = new Image[3][];

        try {
            this.loadSprites();
        }
        catch (Exception ex) {}

    }
    /**
     * Images load in the order written; a failing file leaves itself and every later one null.
     */
    public void loadSprites() {
        try {
            this.sprites = new Image[4];
            this.sprites[2] = Image.createImage("/flag.png");
            this.sprites[0] = Image.createImage("/foge.png");
            this.sprites[1] = Image.createImage("/fire.png");
            this.sprites[3] = Image.createImage("/water.png");
        }
        catch (Exception ex) {}
    }
    /**
     * 256 shorts hold 51 five-value entries; the next queueDraw throws and empties the queue.
     */
    public final void allocateDrawQueue() {
        this.drawQueue = new short[256];
    }
    /**
     * Adds one padding tile on each side; example: 22 by 20 visible tiles give a 24 by 22 tile,
     * 192 by 176 pixel buffer.
     */
    public final void createBuffer(final int tilesX, final int tilesY) {
        this.viewTilesX = tilesX + 2;
        this.viewTilesY = tilesY + 2;
        this.viewPixelWidth = tilesX + 2 << 3;
        this.viewPixelHeight = tilesY + 2 << 3;
        this.buffer = null;
        this.bufferGraphics = null;
        this.buffer = Image.createImage(this.viewPixelWidth, this.viewPixelHeight);
        this.bufferGraphics = this.buffer.getGraphics();
        this.directGraphics = DirectUtils.getDirectGraphics(this.bufferGraphics);
    }
    /**
     * Paints buffer pixels in the given rectangle (which may wrap past the buffer edges) with the
     * map tiles that belong there, one clipped cell part at a time. With a nonzero stride, a cell
     * is skipped when the tile stride entries away, which that cell held before, is the same.
     */
    private void drawTiles(int pixelX, int pixelY, int pixelW, int pixelH, final int stride) {
        final int tileCol = this.mapOriginX >> 3;
        final int tileRow = this.mapOriginY >> 3;
        final int bufTileCol = tileCol % this.viewTilesX;
        final int bufTileRow = tileRow % this.viewTilesY;
        // Row threshold inside the seam column, scaled from the sub-tile x offset: with viewTilesY
        // 24 and offset 3, rows above 9 already show the next wrap.
        final int subPixelX = (this.mapOriginX & 0x7) * this.viewTilesY >> 3;
        final int subPixelY = (this.mapOriginY & 0x7) * this.viewTilesX >> 3;
        // Multiple of the ring width, so buffer column c always maps to a map column congruent to
        // c.
        final int startTileCol = tileCol - bufTileCol;
        final int startTileRow = tileRow - bufTileRow;
        int currentY = pixelY;
        int remainH = pixelH;
        while (remainH > 0) {
            // Height left in the current tile row, so no draw crosses a tile boundary.
            final int rowH = 8 - (currentY & 0x7);
            int drawH;
            if (rowH > remainH) {
                drawH = remainH;
            }
            else {
                drawH = rowH;
            }
            int currentX = pixelX;
            int remainW = pixelW;
            while (remainW > 0) {
                final int colW = 8 - (currentX & 0x7);
                int drawW;
                if (colW > remainW) {
                    drawW = remainW;
                }
                else {
                    drawW = colW;
                }
                this.bufferGraphics.setClip(currentX, currentY, drawW, drawH);
                int tileI = startTileCol + (currentX >> 3);
                int tileJ = startTileRow + (currentY >> 3);
                // Cells left of the seam, or in the seam column above the threshold, already hold
                // tiles one buffer width further right or down.
                if (currentX >> 3 < bufTileCol || currentX >> 3 == bufTileCol && currentY >> 3 < subPixelX) {
                    tileI += this.viewTilesX;
                }
                if (currentY >> 3 < bufTileRow || currentY >> 3 == bufTileRow && currentX >> 3 < subPixelY) {
                    tileJ += this.viewTilesY;
                }
                final int tileFlatIdx = tileI + tileJ * this.rowStride;
                final short tileVal = this.tileIndices[tileFlatIdx];
                // Stride 0 forces a draw; otherwise an unchanged tile is skipped to save a blit.
                if (stride == 0 || tileVal != this.tileIndices[tileFlatIdx + stride]) {
                    if ((tileVal & 0x8000) == 0x0) {
                        // Places the whole sheet so the chosen tile lands on the cell; the clip
                        // shows only that cell.
                        this.bufferGraphics.drawImage(this.tileSheet, (currentX & 0xFFFFFFF8) - ((tileVal & 0x1F) << 3), (currentY & 0xFFFFFFF8) - ((tileVal & 0x1E0) >> 2), Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        // TRANS_MIRROR mirrors the region; the source x picks the mirrored columns,
                        // e.g. cell offset 3 with width 5 uses source columns 0-4, shown as 4..0.
                        this.bufferGraphics.drawRegion(this.tileSheet, ((tileVal & 0x1F) << 3) + 8 - (currentX & 0x7) - drawW, ((tileVal & 0x1E0) >> 2) + (currentY & 0x7), drawW, drawH, Sprite.TRANS_MIRROR, currentX, currentY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                currentX += drawW;
                // A slice that runs past the right edge continues at buffer column 0.
                if (currentX >= this.viewPixelWidth) {
                    currentX -= this.viewPixelWidth;
                }
                remainW -= drawW;
            }
            currentY += drawH;
            if (currentY >= this.viewPixelHeight) {
                currentY -= this.viewPixelHeight;
            }
            remainH -= drawH;
        }
    }
    /**
     * min is tested first, so min wins if min exceeds max.
     */
    public final int clamp(final int val, final int min, final int max) {
        if (val < min) return min;
        if (val > max) return max;
        return val;
    }
    /**
     * Clamps the camera so the visible area stays inside the map and puts the buffer origin 8
     * pixels behind it, then repaints the whole buffer. Example: map width 800, buffer 192 gives
     * scrollX at most 624 and mapOriginX at most 608.
     */
    public void centerOn(final int worldX, final int worldY) {
        this.scrollX = (short)clamp(worldX, this.minScrollX, this.mapPixelWidth - this.viewPixelWidth + 16);
        this.scrollY = (short)clamp(worldY, 0, this.mapPixelHeight - this.viewPixelHeight + 16);
        this.mapOriginX = (short)clamp(worldX - 8, this.minScrollX, this.mapPixelWidth - this.viewPixelWidth);
        this.mapOriginY = (short)clamp(worldY - 8, 0, this.mapPixelHeight - this.viewPixelHeight);
        this.drawTiles(0, 0, this.viewPixelWidth, this.viewPixelHeight, 0);
    }
    /**
     * Moves the camera to the clamped target in steps ending on tile boundaries; each step moves
     * mapOriginX or mapOriginY and redraws the matching fraction of the new seam column or row.
     */
    public void scrollTo(final int worldX, final int worldY) {
        final int targetX = clamp(worldX, this.minScrollX, this.mapPixelWidth - this.viewPixelWidth + 16);
        int deltaLeft;
        int stepX;
        for (deltaLeft = this.scrollX - targetX; this.scrollX > targetX; this.scrollX -= stepX, deltaLeft = this.scrollX - targetX) {
            // Distance back to the previous multiple of 8: scrollX 20 steps 4, scrollX 16 steps 8.
            stepX = this.scrollX - (this.scrollX - 1 & 0xFFFFFFF8);
            if (stepX > deltaLeft) {
                stepX = deltaLeft;
            }
            // The origin moves only while scrollX - 8 stays within 0 and the width limit; outside,
            // only the camera moves.
            if (this.scrollX - stepX >= 8 && this.scrollX - stepX < this.mapPixelWidthLimit - this.viewPixelWidth + 8) {
                this.mapOriginX -= stepX;
                // Rows redrawn scale with the sub-tile offset: viewTilesY 24, offset 3, step 1
                // gives rows from pixel 72 to 96, three of 24 rows.
                final int stripStartY = (this.mapOriginX & 0x7) * this.viewTilesY & 0xFFFFFFF8;
                final int stripEndY = ((this.mapOriginX & 0x7) + stepX) * this.viewTilesY & 0xFFFFFFF8;
                final int stripHeight = stripEndY - stripStartY;
                this.drawTiles((this.mapOriginX & 0xFFFFFFF8) % this.viewPixelWidth, stripStartY, 8, stripHeight, this.viewTilesX);
            }
        }
        for (deltaLeft = targetX - this.scrollX; this.scrollX < targetX; this.scrollX += stepX, deltaLeft = targetX - this.scrollX) {
            // Distance to the next multiple of 8: scrollX 20 steps 4, scrollX 16 steps 8.
            stepX = (this.scrollX + 8 & 0xFFFFFFF8) - this.scrollX;
            if (stepX > deltaLeft) {
                stepX = deltaLeft;
            }
            if (this.scrollX + stepX > 8 && this.scrollX + stepX <= this.mapPixelWidthLimit - this.viewPixelWidth + 8) {
                final int stripStartY = (this.mapOriginX & 0x7) * this.viewTilesY & 0xFFFFFFF8;
                final int stripEndY = ((this.mapOriginX & 0x7) + stepX) * this.viewTilesY & 0xFFFFFFF8;
                final int stripHeight = stripEndY - stripStartY;
                // The slice is taken from the column before the advance, and the negative stride
                // compares with the tile one buffer width to the left.
                final int prevOriginX = this.mapOriginX;
                this.mapOriginX += stepX;
                this.drawTiles((prevOriginX & 0xFFFFFFF8) % this.viewPixelWidth, stripStartY, 8, stripHeight, -this.viewTilesX);
            }
        }
        // Vertical movement repeats the horizontal logic with axes swapped; strides span whole
        // buffer heights of grid rows.
        final int targetY = clamp(worldY, 0, this.mapPixelHeight - this.viewPixelHeight + 16);
        int deltaUp;
        int stepY;
        for (deltaUp = this.scrollY - targetY; this.scrollY > targetY; this.scrollY -= stepY, deltaUp = this.scrollY - targetY) {
            stepY = this.scrollY - (this.scrollY - 1 & 0xFFFFFFF8);
            if (stepY > deltaUp) {
                stepY = deltaUp;
            }
            if (this.scrollY - stepY >= 8 && this.scrollY - stepY < this.mapPixelHeight - this.viewPixelHeight + 8) {
                this.mapOriginY -= stepY;
                final int stripStartX = (this.mapOriginY & 0x7) * this.viewTilesX & 0xFFFFFFF8;
                final int stripEndX = ((this.mapOriginY & 0x7) + stepY) * this.viewTilesX & 0xFFFFFFF8;
                final int stripWidth = stripEndX - stripStartX;
                this.drawTiles(stripStartX, (this.mapOriginY & 0xFFFFFFF8) % this.viewPixelHeight, stripWidth, 8, this.rowStride * this.viewTilesY);
            }
        }
        for (deltaUp = targetY - this.scrollY; this.scrollY < targetY; this.scrollY += stepY, deltaUp = targetY - this.scrollY) {
            stepY = (this.scrollY + 8 & 0xFFFFFFF8) - this.scrollY;
            if (stepY > deltaUp) {
                stepY = deltaUp;
            }
            if (this.scrollY + stepY > 8 && this.scrollY + stepY <= this.mapPixelHeight - this.viewPixelHeight + 8) {
                final int stripStartX = (this.mapOriginY & 0x7) * this.viewTilesX & 0xFFFFFFF8;
                final int stripEndX = ((this.mapOriginY & 0x7) + stepY) * this.viewTilesX & 0xFFFFFFF8;
                final int stripWidth = stripEndX - stripStartX;
                final int prevOriginY = this.mapOriginY;
                this.mapOriginY += stepY;
                this.drawTiles(stripStartX, (prevOriginY & 0xFFFFFFF8) % this.viewPixelHeight, stripWidth, 8, -this.rowStride * this.viewTilesY);
            }
        }
    }
    /**
     * Advances the load bar, waits until the canvas is shown, then replaces
     * levelImages[layer][index] with the image buildPng assembles from the chunk and the layer
     * palette.
     */
    public void decodeLayerImage(int index, int layer, int decodeMode) {
        // Advance the loading progress
        GameCanvas.imagesLoaded++;
        int prevAreaPct = GameCanvas.screenCounter;
        // Scales progress to 0-130; example: 13 of 26 loaded gives 65, and an imagesToLoad of 0
        // throws.
        GameCanvas.screenCounter = GameCanvas.imagesLoaded * 130 / GameCanvas.imagesToLoad;

        // Wait until canvas is visible
        while (!canvas.isShown()) {
            // Busy-yields; decoding does not continue until the canvas is visible.
            Thread.yield();
        }

        byte[] chunkData = imageData[layer][index];
        byte[] palette = paletteData[layer];

        // Free existing image before decoding
        levelImages[layer][index] = null;
        System.gc();
        System.gc();
        System.gc();

        // Assemble the chunk data into a PNG and decode it
        levelImages[layer][index] = buildPng(chunkData, palette, decodeMode);

        // Repaints only when the bar width changed, so most images cost no repaint.
        if (prevAreaPct != GameCanvas.screenCounter) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // Release all image data and resources
    public void releaseAll() {
        // Nothing is loaded before the first fight, or after a release.
        if (this.imageData[0] == null) return;
        // Free tile definition chunks for layers 0 and 1
        for (byte layer = 0; layer < 2; ++layer) {
            for (int i = this.imageData[layer].length - 1; i >= 0; --i) {
                this.imageData[layer][i] = null;
            }
        }
        this.imageData[0] = null;
        this.imageData[1] = null;
        System.gc();
        System.gc();

        // Free decoded images
        for (byte layer = 0; layer < 2; ++layer) {
            for (int i = this.levelImages[layer].length - 1; i >= 0; --i) {
                this.levelImages[layer][i] = null;
            }
        }
        this.levelImages[0] = null;
        this.levelImages[1] = null;

        // Free sprite metadata of all layers
        for (byte layer = 0; layer < this.tileMeta.length; ++layer) {
            for (int i = this.tileMeta[layer].length - 1; i >= 0; --i) {
                this.tileMeta[layer][i] = null;
            }
        }
        this.tileMeta[0] = null;
        this.tileMeta[1] = null;

        // Free tile counts
        this.spriteWidths[0] = null;
        this.spriteWidths[1] = null;

        System.gc();
        System.gc();
    }

    // Release the effect images of layer 2
    public void releaseEffects() {
        this.imageData[2] = null;
        this.levelImages[2] = null;
        System.gc();
    }

    // Release the off-screen tile buffer; createBuffer makes a new one
    public void clear() {
        this.buffer = null;
        this.bufferGraphics = null;
        System.gc();
    }

    // Release image data for a single layer
    public void releaseLayer(int layer) {
        // Free tile definition data
        for (int i = this.imageData[layer].length - 1; i >= 0; --i) {
            this.imageData[layer][i] = null;
        }
        this.imageData[layer] = null;
        System.gc();
        System.gc();

        // Free decoded images
        for (int i = this.levelImages[layer].length - 1; i >= 0; --i) {
            this.levelImages[layer][i] = null;
        }
        this.levelImages[layer] = null;

        // Free sprite metadata
        for (int i = this.tileMeta[layer].length - 1; i >= 0; --i) {
            this.tileMeta[layer][i] = null;
        }
        this.tileMeta[layer] = null;

        // Free sprite layer metadata and tile counts
        for (int i = this.tileMeta[3].length - 1; i >= 0; --i) {
            this.tileMeta[3][i] = null;
        }
        this.spriteWidths[1] = null;

        System.gc();
        System.gc();
    }

    // Construct a valid PNG byte stream from raw tile chunk data
    public Image buildPng(byte[] srcData, byte[] palette, int flipMode) {
        // Any nonzero mode becomes 1, the mirrored copy.
        if (flipMode != 0) flipMode = 1;

        // Calculate expected IDAT size from header dimensions
        int idatSize = (srcData[0] + 1) * srcData[1] + 15;
        int fileSize = 826 + idatSize + 20;

        // --- Build the PNG byte array ---
        byte[] png = new byte[fileSize];

        // PNG magic bytes
        for (int i = 0; i < 8; ++i) png[i] = TileMap.pngSignature[i];

        // IHDR chunk
        for (int i = 0; i < 25; ++i) png[i + 8] = srcData[i + 4];

        // PLTE chunk
        for (int i = 0; i < 780; ++i) png[i + 33] = palette[i];

        // tRNS chunk
        for (int i = 0; i < 13; ++i) png[i + 813] = TileMap.trnsChunk[i];

        // IDAT header chunk
        for (int i = 0; i < 15; ++i) png[i + 826] = srcData[i + 29];

        // Pixel data — copy row by row (unflipped)
        if (flipMode == 0) {
            for (int y = 0; y < srcData[1]; ++y) {
                for (int x = 0; x < srcData[0]; ++x) {
                    // Rows sit width + 1 apart, so the byte before each row is never written and
                    // keeps the zero a new array starts with.
                    png[x + y * (srcData[0] + 1) + 842] =
                            srcData[44 + x + y * srcData[0]];
                }
            }
            // Trailing 8 bytes of the IDAT chunk (unflipped)
            for (int i = 0; i < 8; ++i) {
                // These 8 bytes follow the pixel bytes in srcData.
                png[i + 826 + idatSize] = srcData[i + 44 + srcData[0] * srcData[1]];
            }
        } else {
            // Pixel data — copy row by row (horizontally flipped)
            for (int y = 0; y < srcData[1]; ++y) {
                for (int x = 0; x < srcData[0]; ++x) {
                    png[x + y * (srcData[0] + 1) + 842] =
                            srcData[44 + srcData[0] - 1 - x + y * srcData[0]];
                }
            }
            // Trailing 8 bytes of the IDAT chunk (flipped — extra 8 bytes offset)
            for (int i = 0; i < 8; ++i) {
                png[i + 826 + idatSize] = srcData[i + 52 + srcData[0] * srcData[1]];
            }
        }

        // IEND terminator
        for (int i = 0; i < 12; ++i) {
            // Ends exactly at fileSize, so the array has no slack.
            png[i + 826 + idatSize + 8] = TileMap.iendChunk[i];
        }

        return Image.createImage(png, 0, png.length);
    }

    /**
     * Parts are four shorts each; the first argument indexes the sprite and the second the layer.
     */
    public int getPartCount(int spriteId, int layer) {
        return this.tileMeta[layer][spriteId].length / 4;
    }
    /**
     * True when bit 0x04 or 0x80 of fighters[0][3] is set: the player is attacking or in a special.
     */
    boolean isFlagSet() {
    return (GameCanvas.fighters[0][3] & 4) != 0 || (GameCanvas.fighters[0][3] & 0x80) != 0;
   }
    public void resetEventCount() {
        this.eventCount = 0;
    }
    /**
     * Swaps the two five-value records with add-and-subtract instead of a temporary: a 3 and b 7
     * give a 10, b 3, a 7. render then replays the second record first.
     */
    public void swapEvents() {
        if (this.isFlagSet()) {
            for (int i = 0; i < 5; ++i) {
                this.pendingEvents[i] += this.pendingEvents[i + 5];
                this.pendingEvents[i + 5] = this.pendingEvents[i] - this.pendingEvents[i + 5];
                this.pendingEvents[i] -= this.pendingEvents[i + 5];
            }
        }
    }
    /**
     * Holds at most two records: at 10 values the next call restarts at 0 and overwrites the first
     * record.
     */
    public void queueEvent(final int eventX, final int eventY, final int spriteId, final int layer, final int flip) {
        try {
            if (this.eventCount > 5) {
                this.eventCount = 0;
            }
            this.pendingEvents[this.eventCount++] = eventX;
            this.pendingEvents[this.eventCount++] = eventY;
            this.pendingEvents[this.eventCount++] = spriteId;
            this.pendingEvents[this.eventCount++] = layer;
            this.pendingEvents[this.eventCount++] = flip;
        }
        catch (Exception ex) {
            this.eventCount = 0;
            this.drawCount = 0;
            // Both queues are emptied and the exception text is kept in the error log.
            canvas.eventLog = new StringBuffer().append("Add ").append(ex).toString();
        }
    }
    /**
     * Adds a shadow record, then queues each sprite part, mirroring x offsets when flip is
     * nonzero; layer is a fighter's slot, whose character gives the anchors and the frame limit.
     */
    public void queueSpriteEvent(final int eventX, final int eventY, final int spriteId, final int layer, final int flip) {
        try {
            // Per-layer base x and y offsets and sprite limit are looked up through
            // characterIds[layer].
            final short anchorX = GameConstants.spriteAnchorX[GameCanvas.characterIds[layer]];
            final short anchorY = GameConstants.spriteAnchorY[GameCanvas.characterIds[layer]];
            // Sprites at or past the layer's limit are ignored.
            if (spriteId + 1 > GameConstants.frameCounts[GameCanvas.characterIds[layer]]) {
                return;
            }
            try {
                this.shadowBuffer[this.shadowCount++] = (short)eventX;
                this.shadowBuffer[this.shadowCount++] = (short)this.getSpriteWidth(layer, spriteId);
                this.shadowBuffer[this.shadowCount++] = (short)layer;
            }
            catch (Exception e) {
                this.shadowCount = 0;
            }
            int subCount = this.getPartCount(spriteId, layer);
            boolean showShadow = true;
            byte mainColIdx = -1;
            byte shadowColIdx = -2;
            // Scans drawCommands from the end: the first entry with -1 in column 0 sets mainColIdx
            // and the second sets otherIdx; if their column 3 values match after alignment, shadow
            // parts are suppressed.
            for (int j = GameCanvas.commandIndex - 2; j > 0; --j) {
                if (GameCanvas.drawCommands[j][0] == -1 && mainColIdx == -1) {
                    mainColIdx = (byte)(j + 1);
                }
                else if (GameCanvas.drawCommands[j][0] == -1 && ++shadowColIdx == -1) {
                    byte otherIdx = (byte)(j + 1);
                    if (GameCanvas.drawCommands[otherIdx][4] != layer) {
                        ++otherIdx;
                    }
                    if (GameCanvas.drawCommands[otherIdx][4] != GameCanvas.drawCommands[mainColIdx][4]) {
                        ++mainColIdx;
                    }
                    if (GameCanvas.drawCommands[otherIdx][3] == GameCanvas.drawCommands[mainColIdx][3]) {
                        showShadow = false;
                    }
                    break;
                }
            }
            for (int i = subCount - 1; i > -1; --i) {
                // Parts with fourth value 1 draw from layer 2 and are skipped when showShadow is
                // false.
                final int partLayer = (this.tileMeta[layer][spriteId][i * 4 + 2 + 1] == 1) ? 2 : layer;
                if (partLayer == 2 && !showShadow) {
                    continue;
                }
                // Mirrored draws subtract the part offset from eventX, so parts reflect around the
                // base offset.
                if (flip == 0) {
                    this.queueDraw(eventX - anchorX + this.tileMeta[layer][spriteId][i * 4 + 1], eventY + this.tileMeta[layer][spriteId][i * 4 + 2] - anchorY, this.tileMeta[layer][spriteId][i * 4 + 0], partLayer, flip);
                }
                else {
                    this.queueDraw(eventX + anchorX - this.tileMeta[layer][spriteId][i * 4 + 1], eventY + this.tileMeta[layer][spriteId][i * 4 + 2] - anchorY, this.tileMeta[layer][spriteId][i * 4 + 0], partLayer, flip);
                }
            }
        }
        catch (Exception ex2) {
            this.eventCount = 0;
            this.drawCount = 0;
            canvas.eventLog = new StringBuffer().append("AddThu ").append(ex2).toString();
        }
    }
    /**
     * Appends one five-value entry; layers other than 2 drop tile indices at or past the layer's
     * limit.
     */
    public void queueDraw(final int destX, final int destY, final int tileIndex, final int layer, final int flip) {
        try {
            // debugStep records how many writes finished, for the error log if the queue
            // overflows.
            this.debugStep = 1;
            if (layer != 2 && tileIndex + 1 > GameConstants.spriteCounts[GameCanvas.characterIds[layer]]) {
                return;
            }
            this.debugStep = 2;
            this.drawQueue[this.drawCount++] = (short)destX;
            this.debugStep = 3;
            this.drawQueue[this.drawCount++] = (short)destY;
            this.debugStep = 4;
            this.drawQueue[this.drawCount++] = (short)tileIndex;
            this.debugStep = 5;
            this.drawQueue[this.drawCount++] = (short)layer;
            this.debugStep = 6;
            this.drawQueue[this.drawCount++] = (short)flip;
            this.debugStep = 7;
        }
        catch (Exception ex) {
            canvas.eventLog = new StringBuffer().append("AddThu111 DP ").append(this.drawCount).append("  state ").append(this.debugStep).append("  ").append(ex).toString();
            this.eventCount = 0;
            this.drawCount = 0;
        }
    }
    /**
     * Empties the draw and shadow queues; pendingEvents is reset separately in render.
     */
    public void reset() {
        this.drawCount = 0;
        this.shadowCount = 0;
    }
    /**
     * Draws the buffer at negative offsets so wrapped content lines up: buffer width 192, scrollX
     * 300 gives copies at -108 and 84. The loop bound is the visible width.
     */
    public void drawBackground(final Graphics g) {
        for (int i = -this.scrollY % this.viewPixelHeight; i < this.viewPixelHeight - 16; i += this.viewPixelHeight) {
            for (int j = -this.scrollX % this.viewPixelWidth; j < this.viewPixelWidth - 16; j += this.viewPixelWidth) {
                g.drawImage(this.buffer, j, i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    /**
     * Each decoration is clipped to its box and the sheet shifted left by frame column times
     * width, so only one frame shows.
     */
    final void drawSprites(final Graphics g) {
        for (byte i = 0; i < this.spriteLayouts[this.mapIndex].length; ++i) {
            g.setClip(this.spriteLayouts[this.mapIndex][i][1] - this.scrollX, this.spriteLayouts[this.mapIndex][i][2] - this.scrollY, this.spriteLayouts[this.mapIndex][i][3], this.spriteLayouts[this.mapIndex][i][4]);
            g.drawImage(this.sprites[this.spriteLayouts[this.mapIndex][i][0]], this.spriteLayouts[this.mapIndex][i][1] - this.spriteLayouts[this.mapIndex][i][5] * this.spriteLayouts[this.mapIndex][i][3] - this.scrollX, this.spriteLayouts[this.mapIndex][i][2] - this.scrollY, Graphics.TOP | Graphics.LEFT);
            // Frames advance every fourth tick, wrapping after the last frame index: a value of 2
            // gives frames 0, 1, 2.
            if ((this.spriteLayouts[this.mapIndex][i][6] & 0x3) == 0x0) {
                if (this.spriteLayouts[this.mapIndex][i][5] == this.spriteLayouts[this.mapIndex][i][7]) {
                    this.spriteLayouts[this.mapIndex][i][5] = 0;
                }
                else {
                    ++this.spriteLayouts[this.mapIndex][i][5];
                }
            }
            // The tick counter wraps from 100 back to 1.
            if (this.spriteLayouts[this.mapIndex][i][6] == 100) {
                this.spriteLayouts[this.mapIndex][i][6] = 1;
            }
            else {
                ++this.spriteLayouts[this.mapIndex][i][6];
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    /**
     * Draws background, decorations and a white flash in play states, a red border when pauseFlag
     * is 2, then replays events into the queues, draws shadows and the queued images.
     */
    public void render(final Graphics g, final DirectGraphics dg, final int originX, final int originY) {
        if (GameCanvas.screenState >= 30) {
            this.drawBackground(g);
            this.drawSprites(g);
            if (GameCanvas.flashTimer > 0) {
                --GameCanvas.flashTimer;
                g.setColor(16777215);
                if (GameCanvas.flashTimer % 10 == 0) {
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                final Random random = new Random();
                for (int line = 0; line < 20; ++line) {
                    // nextInt() % 176 can be negative, so lines range from -175 to 175.
                    final int lineX = random.nextInt() % 176;
                    final int lineY = random.nextInt() % 176;
                    g.drawLine(lineX, lineY, lineX - 8, lineY + 15);
                }
            }
        }
        if (GameCanvas.pauseFlag == 2) {
            for (int frameIdx = 0; frameIdx < 6; ++frameIdx) {
                // Six bands inset 8 pixels each, alternating two reds.
                final int color = ((frameIdx & 0x1) == 0x0) ? 16711680 : 13369344;
                g.setColor(color);
                g.fillRect(frameIdx * 8, frameIdx * 8, GameCanvas.screenWidth - frameIdx * 16, GameCanvas.screenHeight - frameIdx * 16);
            }
        }
        if (GameCanvas.screenState >= 30) {
            this.swapEvents();
        }
        int eventIdx = 0;
        while (eventIdx < this.eventCount) {
            // The five stored values are passed in order as queueSpriteEvent's five arguments.
            this.queueSpriteEvent(this.pendingEvents[eventIdx++], this.pendingEvents[eventIdx++], this.pendingEvents[eventIdx++], this.pendingEvents[eventIdx++], this.pendingEvents[eventIdx++]);
        }
        this.resetEventCount();
        if (GameCanvas.screenState >= 30) {
            for (int effectIdx = 0; effectIdx < this.shadowCount; effectIdx += 3) {
                final short shadowX = this.shadowBuffer[effectIdx];
                final short shadowWidth = this.shadowBuffer[effectIdx + 1];
                final short shadowLayer = this.shadowBuffer[effectIdx + 2];
                g.setColor(2894892);
                // Shadows are dark gray rounded bars centered on shadowX at a fixed world y of
                // 240.
                g.fillRoundRect(shadowX - this.scrollX - (shadowWidth >> 1), 240 - this.scrollY - 2, shadowWidth, 6, 10, 10);
            }
        }
        // Draw queued tiles, newest entries first
        int queueIdx = this.drawCount - 1;
        // Consumes five values per pass from the end; at least index 4 must remain, so drawCount 5
        // draws one entry and stops.
        while (queueIdx > 3) {
            final short flip = (short)((this.drawQueue[queueIdx--] != 0) ? 1 : 0);
            final short layer = this.drawQueue[queueIdx--];
            final short tile = this.drawQueue[queueIdx--];
            final short destY = this.drawQueue[queueIdx--];
            final short destX = this.drawQueue[queueIdx--];
            // Layer 0 always draws; other layers are skipped when screenState is 19.
            if (layer == 0 || GameCanvas.screenState != 19) {
                final byte[] tileData = this.imageData[layer][tile];
                switch (flip) {
                    case 0: {
                        g.drawImage(this.levelImages[layer][tile], destX - this.scrollX, destY - this.scrollY, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    case 1: {
                        // The anchor is the top right, so destX is the right edge of the mirrored
                        // image.
                        dg.drawImage(this.levelImages[layer][tile], destX - this.scrollX, destY - this.scrollY, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    }
                }
            }
        }
    }
    /**
     * Wrapping off-screen tile buffer created by createBuffer.
     */
    private Image buffer;
    private DirectGraphics directGraphics;
    /**
     * Fixed byte tables buildPng splices into every stream at offsets 0, 813 and the end.
     */
    private static final byte[] pngSignature;
    private static final byte[] trnsChunk;
    private static final byte[] iendChunk;
    final int maxEvents;
    /**
     * Two five-value records filled by queueEvent and replayed by render.
     */
    int[] pendingEvents;
    int eventCount;
    int debugStep;
    /**
     * The map loaded (60til<n>.png and /map<n>).
     * Selects which group of spriteLayouts drawSprites draws.
     */
    public byte mapIndex;
    static {
        pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        trnsChunk = new byte[] { 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102 };
        iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    }
}
