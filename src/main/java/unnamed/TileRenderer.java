/*
 * Draws a scrolling tile map plus layered sprite frames for the game canvas. The map lives in an
 * offscreen image, two tiles larger than the view on each axis, that wraps around: scrollTo
 * redraws it whole, followCamera redraws only the strips the camera crosses, and render stitches
 * it onto the screen. Sprite images are built from raw per-layer data and palettes by assembling
 * image bytes in memory, and frameParts places the parts of each frame. On each frame, queueEvent
 * records up to two sprite events and render expands them into the draw and effect queues, then
 * draws them. createBuffer and initDrawQueue must run first.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {

    /**
     * Static, so every instance reads load progress, unit tables and game state from the canvas
     * given to the most recently constructed renderer.
     */
    private static GameCanvas screen;

    private int bufferTilesX;
    private int bufferTilesY;
    private int bufferWidth;
    private int bufferHeight;
    public int mapTileCountX;
    public int mapPixelWidth;
    private Image bufferImage;
    private Graphics bufferGraphics;
    /**
     * Map pixel position of the buffer's left edge; it trails scrollX by 8, so one margin tile
     * sits beyond each side of the view.
     */
    private int viewX;
    private int viewY;
    /**
     * Camera position in map pixels; render shows map pixel scrollX at screen x 0.
     */
    public int scrollX;
    public int scrollY;
    private Image tileSheet;
    /**
     * Indexed by layer and then image. Byte 0 is the row length and byte 1 the row count, followed
     * by the pieces buildLayerImage copies; entries are nulled once their image is built.
     */
    public byte rawLayers[][][];
    /**
     * 780 bytes per layer, copied verbatim into every image built for that layer.
     */
    public byte palettes[][];
    /**
     * One short per map cell: bits 0-4 give the tile column in the sheet, bits 5-8 its row, and
     * bit 15 makes the tile draw mirrored.
     */
    public short tileMap[];
    public int tileMapWidth;
    public int mapTileCountY;
    /**
     * Right-hand limit followCamera uses when moving the buffer horizontally; vertical moves use
     * mapPixelHeight instead.
     */
    public int scrollLimitX;
    public int mapPixelHeight;
    public Image spriteImages[][];
    /**
     * Five shorts per entry (x, y, image, layer, flip), appended by enqueueDraw and read backward
     * by render.
     */
    private short drawQueue[];

    /**
     * Indexed by layer and then frame; each frame is a flat run of four shorts per part: image, x
     * offset, y offset, and a flag that is 1 when the part comes from layer 2.
     */
    public short frameParts[][][];
    public int drawQueueSize; 
    /**
     * Horizontal extent of each frame for layers 0 and 1 only, filled by rebuildLayer.
     */
    private int spanWidths[][];

    private short effectCount;
    /**
     * Three shorts per entry (x, span, layer); the eight slots hold two entries.
     */
    private short effectQueue[];
    private Image effectSprites[];
    /**
     * Indexed by animationSet. Each row holds sprite index, map x, map y, frame width, height,
     * current frame, tick and last frame; render updates the frame and tick fields in place, so
     * the table carries animation state from one frame to the next.
     */
    private int animationTable[][][] = {
        {
            {3, -17, 309, 42, 37, 0, 0, 2}, {3, 31, 309, 42, 37, 0, 0, 2}, {3, 87, 309, 42, 37, 0, 0, 2}, {3, 151, 309, 42, 37, 0, 0, 2}, {3, 327, 309, 42, 37, 0, 0, 2}, {3, 391, 309, 42, 37, 0, 0, 2}, {2, 156, 129, 39, 76, 0, 0, 2}, {2, 243, 129, 39, 76, 2, 0, 2}, {2, 
                323, 129, 39, 76, 1, 0, 2}
        }, {
            {0, 100, 150, 23, 63, 0, 0, 3}, {0, 275, 150, 23, 63, 0, 0, 3}
        }, {
            {1, 55, 148, 17, 24, 0, 0, 2}, {1, 375, 148, 17, 24, 0, 0, 2}
        }, {
            {2, 90, 95, 29, 56, 0, 0, 2}
        }
    };
    /**
     * Fixed byte runs that buildLayerImage splices around the layer data; they are only read.
     */
    private static final byte pngSignature[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    
    private static final byte pngHeaderTail[] = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
    };
    
    private static final byte pngEndChunk[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    
    /**
     * Two five-int event slots, filled by queueEvent and drained by render.
     */
    private int eventQueue[];
    int eventCount;
    private int debugStep;
    public byte animationSet;


    /**
     * The old sheet is dropped and collected before loading, so the two never have to sit in
     * memory together. On failure the sheet stays null and only a message is printed.
     */
    final void loadImage(String s) 
    {
        try 
        {
            tileSheet = null;
            System.gc();
            System.gc();
            System.gc();
            tileSheet = Image.createImage((new StringBuffer()).append("/").append(s).toString());
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Problem in TIl ").append(s).toString());
        }
    }

    private int getRawValue(int i, int j)
    {
        // The first raw byte, which buildLayerImage also uses as the row length, serves as the
        // image width in span sums.
        return rawLayers[i][j][0];
    }

    public final int getSpanWidth(int i, int j)
    {
        return spanWidths[i][j];
    }

    public final void prepareSprites(int i, int j)
    {
        rebuildLayer(i, j, true);
    }

    public final void rebuildLayer(int i, int j, boolean flag)
    {
        // The old images are released and collected before the new array is made, which lowers
        // peak memory.
        spriteImages[i] = null;
        System.gc();
        System.gc();
        System.gc();
        spriteImages[i] = new Image[j];
        // Without the flag only the array and the spans are rebuilt, and the images stay null.
        if(flag)
        {
            for(int k = 0; k < j; k++)
            {
                buildLayerImage(k, i, 0);
            }

        }
        spanWidths[i] = null;
        spanWidths[i] = new int[j];
        // A frame's span runs from the leftmost x of its flag-0 parts to the furthest x plus
        // width: parts at x -5 (width 12) and x 3 (width 20) give 23 - (-5) = 28. A frame with no
        // such part gets 0 - 1000 = -1000.
        for(int l = 0; l < frameParts[i].length; l++)
        {
            short word0 = 1000;
            int l1 = 0;
            for(int i2 = 0; i2 < getPartCount(l, i); i2++)
            {
                if(frameParts[i][l][(i2 << 2) + 3] == 0)
                {
                    if(frameParts[i][l][(i2 << 2) + 1] < word0)
                        word0 = frameParts[i][l][(i2 << 2) + 1];
                    if(frameParts[i][l][(i2 << 2) + 1] + getRawValue(i, frameParts[i][l][i2 << 2]) > l1)
                        l1 = frameParts[i][l][(i2 << 2) + 1] + getRawValue(i, frameParts[i][l][i2 << 2]);
                }
            }

            spanWidths[i][l] = l1 - word0;
        }

        // Raw data is freed only here, after the span loop, which still reads the widths from it.
        for(int j1 = 0; j1 < j; j1++)
            rawLayers[i][j1] = null;

        System.gc();
    }

    public final void rebuildSprites(int i)
    {
        // Layer 2 has no spans, so each raw array is freed as soon as its image exists.
        spriteImages[2] = new Image[i];
        for(int j = 0; j < i; j++)
        {
            buildLayerImage(j, 2, 0);
            rawLayers[2][j] = null;
        }

        System.gc();
    }

    public TileRenderer(GameCanvas canvas) {
    	
    	effectCount = 0;
        eventQueue = new int[10];
        debugStep = 0;
        
        screen = canvas;
        palettes = new byte[3][780];
        // Three layers, but spans exist only for layers 0 and 1.
        spanWidths = new int[2][];
        rawLayers = new byte[3][][];
        frameParts = new short[4][][];
        spriteImages = new Image[3][];
        try {
            effectQueue = new short[8];
            effectSprites = new Image[4];
            // Loading stops at the first image that fails, leaving its slot and the slots loaded
            // after it null; the arrays are already allocated by then.
            effectSprites[2] = Image.createImage("/flag.png");
            effectSprites[0] = Image.createImage("/foge.png");
            effectSprites[1] = Image.createImage("/fire.png");
            effectSprites[3] = Image.createImage("/water.png");
        } catch (Exception exception) {
            return;
        }
    }

    public final void initDrawQueue() {
        // 256 shorts hold 51 five-short entries. This must run before enqueueDraw, which otherwise
        // fails and resets the counts.
        drawQueue = new short[256];
    }

    public final void createBuffer(int i, int j) {
        // One spare tile on each side: a 22 by 20 tile view gives a 24 by 22 tile buffer of 192 by
        // 176 pixels.
        bufferTilesX = i + 2;
        bufferTilesY = j + 2;
        bufferWidth = (i + 2) * 8;
        bufferHeight = (j + 2) * 8;
        bufferImage = null;
        bufferGraphics = null;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        DirectUtils.getDirectGraphics(bufferGraphics);
    }

    // Redraws a rectangle of the wrapping tile buffer, tile cell by tile cell.
    // A non-zero i1 is the map offset of the neighbouring tile; cells equal to it are skipped.
    private void drawTileRegion(int i, int j, int k, int l, int i1)
    {
        // j1 and k1 are the buffer cell holding the tile at viewX and viewY. Buffer column c shows
        // map column c + j2, or c + j2 + bufferTilesX when it lies before the seam. With viewX 20
        // and bufferTilesX 24, j1 = 2 and j2 = 0, so buffer column 5 shows map column 5 and column
        // 1 shows 25.
        int j1 = (viewX >> 3) % bufferTilesX;
        int k1 = (viewY >> 3) % bufferTilesY;
        // In the seam column only the rows above l1 already show the next tile. l1 grows with
        // viewX's offset within its tile, which lets followCamera refresh a column a few rows per
        // pixel scrolled; i2 is the matching column threshold in the seam row.
        int l1 = (viewX & 7) * bufferTilesY >> 3;
        int i2 = (viewY & 7) * bufferTilesX >> 3;
        int j2 = (viewX >> 3) - j1;
        int k2 = (viewY >> 3) - k1;
        int l2 = j;
        int i3;
        for(; l > 0; l -= i3)
        {
            // Steps split at tile edges, so each inner pass covers at most one cell, and x and y
            // wrap at the buffer size.
            if((i3 = 8 - (l2 & 7)) > l)
                i3 = l;
            int j3 = i;
            int k3;
            for(int l3 = k; l3 > 0; l3 -= k3)
            {
                if((k3 = 8 - (j3 & 7)) > l3)
                    k3 = l3;
                // The clip confines drawing to the part of the cell being refreshed, because an
                // unmirrored tile is drawn by placing the whole sheet.
                bufferGraphics.setClip(j3, l2, k3, i3);
                int i4 = j2 + (j3 >> 3);
                int j4 = k2 + (l2 >> 3);
                if(j3 >> 3 < j1 || j3 >> 3 == j1 && l2 >> 3 < l1)
                    i4 += bufferTilesX;
                if(l2 >> 3 < k1 || l2 >> 3 == k1 && j3 >> 3 < i2)
                    j4 += bufferTilesY;
                int k4 = i4 + j4 * tileMapWidth;
                short word0 = tileMap[k4];
                if(i1 == 0 || word0 != tileMap[k4 + i1])
                {
                    if((word0 & 0x8000) == 0)
                    {
                        // The whole sheet is drawn offset so the wanted tile lands on the cell
                        // under the clip; anchor 0x14 is top-left.
                        bufferGraphics.drawImage(tileSheet, (j3 & ~7) - ((word0 & 0x1f) << 3), (l2 & ~7) - ((word0 & 0x1e0) >> 2), 0x14);
                    } else
                    {
                        // A mirrored tile copies only the needed slice with transform 2 (mirror),
                        // taking source x from the tile's far side so a partial cell still lines
                        // up.
                        bufferGraphics.drawRegion(tileSheet, ((word0 & 0x1f) << 3) + 8 - (j3 & 7) - k3, ((word0 & 0x1e0) >> 2) + (l2 & 7), k3, i3, 2, j3, l2, 0x14);
                    }
                }
                if((j3 += k3) >= bufferWidth)
                    j3 -= bufferWidth;
            }

            if((l2 += i3) >= bufferHeight)
                l2 -= bufferHeight;
        }

    }

    public static int clamp(int i, int j, int k) {
        // For example, clamp(250, 0, 224) = 224 and clamp(-3, 0, 224) = 0; the lower bound is
        // checked first.
        if(i < j)
            return j;
        if(i > k)
            return k;
        else
            return i;
    }

    public final void scrollTo(int i, int j) {
        // scrollX may go 16 past mapPixelWidth - bufferWidth while viewX stops there, because the
        // view is 16 pixels narrower than the buffer. For a 400-pixel map and a 192-pixel buffer,
        // scrollX ranges 0..224 and viewX is clamp(i - 8, 0, 208).
        scrollX = (short) clamp(i, 0, (mapPixelWidth - bufferWidth) + 16);
        scrollY = (short) clamp(j, 0, (mapPixelHeight - bufferHeight) + 16);
        viewX = (short) clamp(i - 8, 0, mapPixelWidth - bufferWidth);
        viewY = (short) clamp(j - 8, 0, mapPixelHeight - bufferHeight);
        drawTileRegion(0, 0, bufferWidth, bufferHeight, 0);
    }

    public final void followCamera(int i, int j) {
        // The camera moves toward the target one tile boundary at a time, so each step crosses at
        // most one buffer column or row.
        i = clamp(i, 0, (mapPixelWidth - bufferWidth) + 16);
        while(scrollX > i){ 
            int l;
            // Steps to the previous multiple of 8, capped at the remaining distance: scrollX 21
            // steps 5 to reach 16, and scrollX 16 steps 8 to reach 8.
            if((l = scrollX - ((scrollX - 1) & 0xfffffff8)) > scrollX - i)
                l = scrollX - i;
            scrollX -= l;
            // The buffer moves only while scrollX is inside this band; near the map edges only
            // scrollX changes, and margin tiles already in the buffer come into view.
            if(scrollX >= 8 && scrollX < (scrollLimitX - bufferWidth) + 8)
            {   viewX -= l;
                // Redraws pixel rows j1 to k1 of the column, a share of its height equal to the
                // share of a tile just scrolled: with bufferTilesY 22, viewX & 7 = 3 and a step of
                // 2, rows 64 to 104. Passing bufferTilesX skips cells whose tile equals the one
                // the cell already shows.
                int j1 = (viewX & 7) * bufferTilesY & ~7;
                int k1 = ((viewX & 7) + l) * bufferTilesY & ~7;
                drawTileRegion((viewX & ~7) % bufferWidth, j1, 8, k1 - j1, bufferTilesX);
            }
        }
        while(scrollX < i){
            int i1;
            if((i1 = ((scrollX + 8) & 0xfffffff8) - scrollX) > i - scrollX)
                i1 = i - scrollX;
            scrollX += i1;
            if(scrollX > 8 && scrollX <= (scrollLimitX - bufferWidth) + 8)
            {
                int l1 = (viewX & 7) * bufferTilesY & ~7;
                int i2 = ((viewX & 7) + i1) * bufferTilesY & ~7;
                // The strip is located from the old viewX, but viewX must advance before
                // drawTileRegion, which maps cells to map tiles from its current value.
                int j2 = viewX;
                viewX += i1;
                drawTileRegion((j2 & ~7) % bufferWidth, l1, 8, i2 - l1, -bufferTilesX);
            }
        }
        j = clamp(j, 0, (mapPixelHeight - bufferHeight) + 16);
        // Vertical moves follow the horizontal pattern; the neighbour offset is bufferTilesY map
        // rows, that is tileMapWidth * bufferTilesY cells.
        while(scrollY > j) {
            int j1;
            if((j1 = scrollY - ((scrollY - 1) & 0xfffffff8)) > scrollY - j)
                j1 = scrollY - j;
            scrollY -= j1;
            if(scrollY >= 8 && scrollY < (mapPixelHeight - bufferHeight) + 8)
            {
                viewY -= j1;
                int k2 = (viewY & 7) * bufferTilesX & ~7;
                int k3 = ((viewY & 7) + j1) * bufferTilesX & ~7;
                drawTileRegion(k2, (viewY & ~7) % bufferHeight, k3 - k2, 8, tileMapWidth * bufferTilesY);
            }
        }
        while(scrollY < j){
            int k1;
            if((k1 = ((scrollY + 8) & 0xfffffff8) - scrollY) > j - scrollY)
                k1 = j - scrollY;
            scrollY += k1;
            if(scrollY > 8 && scrollY <= (mapPixelHeight - bufferHeight) + 8)
            {
                int l2 = (viewY & 7) * bufferTilesX & ~7;
                int l3 = ((viewY & 7) + k1) * bufferTilesX & ~7;
                int i4 = viewY;
                viewY += k1;
                drawTileRegion(l2, (i4 & ~7) % bufferHeight, l3 - l2, 8, -tileMapWidth * bufferTilesY);
            }
        }
    }

    // Assembles a PNG in memory from the layer's palette and raw data, then decodes it.
    private void buildLayerImage(int i, int j, int k) {
        // Each image adds 2 to the load counter. loadPercent is progress * 130 / loadTotal, so 20
        // of 260 gives 10, and the canvas is repainted only when that value changes.
        screen.loadProgress += 2;
        int l = screen.loadPercent;
        screen.loadPercent = (screen.loadProgress * 130) / screen.loadTotal;
        // Busy-waits, yielding, until the canvas is shown, so images are built only while it is on
        // screen.
        for(; !screen.isShown(); Thread.yield());
        byte src[] = rawLayers[j][i];
        byte pal[] = palettes[j];
        spriteImages[j][i] = null;
        System.gc();
        System.gc();
        System.gc();
        Image images[] = spriteImages[j];
        byte palColor = 0;
        if(palColor != 0)
            palColor = 1;
        // i2 covers the pixel rows, each one byte longer than src[0], plus 15. A 10 by 4 source
        // gives 59 and a 905-byte array, which the copies below fill exactly.
        int i2 = (src[0] + 1) * src[1] + 15;
        byte dst[] = new byte[826 + i2 + 20];
        for(int j2 = 0; j2 < 8; j2++)
            dst[j2] = pngSignature[j2];

        // Output layout: the 8-byte signature, src bytes 4..28 at offset 8, the 780-byte palette
        // at 33, the 13-byte tail at 813, src bytes 29..43 at 826, then the rows from 842.
        for(int k2 = 0; k2 < 25; k2++)
            dst[k2 + 8] = src[k2 + 4];

        for(int l2 = 0; l2 < 780; l2++)
            dst[l2 + 33] = pal[l2];

        for(int i3 = 0; i3 < 13; i3++)
            dst[i3 + 813] = pngHeaderTail[i3];

        for(int j3 = 0; j3 < 15; j3++)
            dst[j3 + 826] = src[j3 + 29];

        if(palColor == 0)
        {
            // Each row is copied one byte past the start of its slot, leaving a zero byte at 841 +
            // row * (src[0] + 1) ahead of it.
            for(int k3 = 0; k3 < src[1]; k3++){  for(int l3 = 0; l3 < src[0]; l3++)
                    dst[l3 + k3 * (src[0] + 1) + 842] = src[l3 + 44 + k3 * src[0]];
            }

            // The 8 src bytes after the pixels go straight after the last row, followed by the
            // 12-byte end run.
            for(int i4 = 0; i4 < 8; i4++) {
                dst[i4 + 826 + i2] = src[i4 + 44 + src[0] * src[1]];
            }
        } else  {
            for(int j4 = 0; j4 < src[1]; j4++){  for(int k4 = 0; k4 < src[0]; k4++)
                    dst[k4 + j4 * (src[0] + 1) + 842] = src[44 + (src[0] - 1) - k4 + j4 * src[0]];
            }

            for(int l4 = 0; l4 < 8; l4++) {
                dst[l4 + 826 + i2] = src[l4 + 52 + src[0] * src[1]];
            }
        }
        for(int i5 = 0; i5 < 12; i5++)
            dst[(i5 + 826 + i2) + 8] = pngEndChunk[i5];

        // createImage decodes the assembled bytes; if the layout is bad, the exception leaves this
        // method uncaught.
        images[i] = Image.createImage(dst, 0, dst.length);
        if(l != screen.loadPercent)
        {
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    /**
     * Frees the raw data and images of layers 0 and 1 and empties the frame entries of every
     * frameParts layer; layer 2 images and the tile buffer are kept.
     */
    public final void releaseAll() {
        for(byte layer = 0; layer < 2; layer++)
        {
            for(int i = rawLayers[layer].length - 1; i >= 0; i--) {
                rawLayers[layer][i] = null;
            }
        }

        rawLayers[0] = null;
        rawLayers[1] = null;
        System.gc();
        System.gc();
        for(byte layer = 0; layer < 2; layer++)
        {
            for(int j = spriteImages[layer].length - 1; j >= 0; j--) {
                spriteImages[layer][j] = null;
            }
        }

        spriteImages[0] = null;
        spriteImages[1] = null;
        for(byte layer = 0; layer < frameParts.length; layer++)
        {
            for(int k = frameParts[layer].length - 1; k >= 0; k--) {
                frameParts[layer][k] = null;
            }
        }

        frameParts[0] = null;
        frameParts[1] = null;
        spanWidths[0] = null;
        spanWidths[1] = null;
        System.gc();
        System.gc();
    }

    /**
     * The same release for layer 1 alone, which also empties layer 3's frame entries; layer 0
     * stays usable.
     */
    public final void releaseOverlay(int i){
        for(int j = rawLayers[1].length - 1; j >= 0; j--) {
            rawLayers[1][j] = null;
        }

        rawLayers[1] = null;
        System.gc();
        System.gc();
        for(int k = spriteImages[1].length - 1; k >= 0; k--) {
            spriteImages[1][k] = null;
        }

        spriteImages[1] = null;
        for(int l = frameParts[1].length - 1; l >= 0; l--) {
            frameParts[1][l] = null;
        }

        frameParts[1] = null;
        for(int i1 = frameParts[3].length - 1; i1 >= 0; i1--) {
            frameParts[3][i1] = null;
        }

        spanWidths[1] = null;
        System.gc();
        System.gc();
    }

    public final int getPartCount(int i, int j) {
        // Four shorts per part, so a 12-short frame has 3 parts.
        return frameParts[j][i].length / 4;
    }

    public final void resetEventQueue() {
        eventCount = 0;
    }

    private void swapEventPairs(){
        // When either flag bit is set on unit 0, the two event slots trade places by an
        // add/subtract swap (a 3, b 7 becomes a 10, b 3, a 7). Render draws the later-queued event
        // underneath, so this decides which one ends up on top.
        if((screen.unitFlags[0][3] & 0x4) != 0 || (screen.unitFlags[0][3] & 0x80) != 0)
        {
            for(int i = 0; i < 5; i++)
            {
                eventQueue[i] += eventQueue[i + 5];
                eventQueue[i + 5] = eventQueue[i] - eventQueue[i + 5];
                eventQueue[i] = eventQueue[i] - eventQueue[i + 5];
            }

        }
    }

    public final void queueEvent(int i, int j, int k, int l, int i1){
            try{
                // The count resets once it is above 5, so the queue holds two events and a third
                // overwrites the first: one event leaves the count at 5, two leave it at 10, and
                // the next call restarts at 0.
                if(this.eventCount > 5)
                    this.eventCount = 0;
                eventQueue[this.eventCount++] = i;
                eventQueue[this.eventCount++] = j;
                eventQueue[this.eventCount++] = k;
                eventQueue[this.eventCount++] = l;
                eventQueue[this.eventCount++] = i1;
            }catch(Exception e){
                this.eventCount = 0;
                drawQueueSize = 0;
                new StringBuffer().append("Add ").append(e).toString();
            }
    }

    /**
     * Expands one event (x, y, frame, layer, flip) into an effect entry plus one draw entry per
     * frame part, shifted by the selected unit's offsets. Any exception empties both the event
     * queue and the draw queue.
     */
    private void enqueueSprites(int i, int j, int k, int l, int i1)
    {
        try{
        short s = screen.offsetX[screen.selectedUnits[l]];
        short word1 = screen.offsetY[screen.selectedUnits[l]];
        if(k + 1 > screen.frameLimits[screen.selectedUnits[l]])
        {
            return;
        } 
        try{
        // The eight slots take two three-short entries; a third overruns them, and the inner catch
        // resets only the effect count.
        effectQueue[effectCount++] = (short) i;
        effectQueue[effectCount++] = (short) getSpanWidth(l, k);     
        effectQueue[effectCount++] = (short) l;
        }catch(Exception v){
         	effectCount = 0;   
        }
        int j1 = getPartCount(k, l);
        byte word2 = -1;
        int l1 = 0;
        int i2 = 1;
        // Scans the move log backward for the two latest rows whose first field is -1. The rows
        // after them, each stepped one further on a field-4 mismatch, are compared on field 3, and
        // if they match, parts from layer 2 are left out.
        for(int j2 = screen.moveLogSize - 2; j2 > 0; j2--)
        {
            if(screen.moveLog[j2][0] == -1 && word2 == -1)
            {
                word2 = (byte)(j2 + 1);
                continue;
            }
            if(screen.moveLog[j2][0] != -1)
                continue;
            byte k1 = (byte)(j2 + 1);
            if(screen.moveLog[k1][4] != l)
                k1++;
            if(screen.moveLog[k1][4] != screen.moveLog[word2][4])
                word2++;
            if(screen.moveLog[k1][3] == screen.moveLog[word2][3])
                i2 = 0;
            break;
        }

        // Parts are queued last to first; render reads the queue backward, so they are drawn in
        // stored order with later parts on top.
        for(l1 = j1 - 1; l1 > -1; l1--)
        {
            // Flag-1 parts come from the shared layer 2, which enqueueDraw does not check against
            // imageLimits.
            int k2 = frameParts[l][k][(l1 << 2) + 2 + 1] == 1 ? 2 : l;
            if(k2 == 2 && i2 == 0)
                continue;
            // An unflipped part goes at x - offsetX + part x, and a flipped one mirrors that about
            // x: x 100, offset 10 and part 6 give 96 or 104.
            if(i1 == 0)
                enqueueDraw((i - s) + frameParts[l][k][(l1 << 2) + 1], (j + frameParts[l][k][(l1 << 2) + 2]) - word1, frameParts[l][k][l1 << 2], k2, i1);
            else
                enqueueDraw((i + s) - frameParts[l][k][(l1 << 2) + 1], (j + frameParts[l][k][(l1 << 2) + 2]) - word1, frameParts[l][k][l1 << 2], k2, i1);
        }
        }catch(Exception e){
         	eventCount = 0;
                drawQueueSize = 0;
            new StringBuffer().append("AddThu ").append(e).toString();
        }
    }

    /**
     * Pushes one five-short entry unless the image index is beyond the unit's limit. The 256-short
     * queue holds 51 entries; an overflow is caught and discards everything queued, events
     * included.
     */
    public final void enqueueDraw(int i, int j, int k, int l, int i1){
        try{
        debugStep = 1;
        if(l != 2 && k + 1 > screen.imageLimits[screen.selectedUnits[l]])
        {
            return;
        }
        debugStep = 2;
        
        drawQueue[drawQueueSize++] = (short)i;
        debugStep = 3;
        
        drawQueue[drawQueueSize++] = (short)j;
        debugStep = 4;
        
       
        drawQueue[drawQueueSize++] = (short)k;
        debugStep = 5;
        drawQueue[drawQueueSize++] = (short)l;
        debugStep = 6;
        
        drawQueue[drawQueueSize++] = (short)i1;
        debugStep = 7;
            
        }catch(Exception e){
        	 new StringBuffer().append("AddThu111 DP ").append(drawQueueSize).append("  state ").append(debugStep).append("  ").append(e).toString();
         	 eventCount = 0;
             drawQueueSize = 0;
        }
    }

    /**
     * render leaves the draw and effect counts as they are; without this call entries pile up
     * until enqueueDraw overflows and resets.
     */
    public final void clearQueues()
    {
        drawQueueSize = 0;
        effectCount = 0;
    }


	/**
	 * Drawing order is the map buffer and animated tiles, the flash, the alert frame, then queued
	 * events expanded into effects and sprites, so sprites land above everything else. All of it
	 * except the alert, the event expansion and the sprites needs gameState of at least 30.
	 */
	public final void render(final Graphics graphics, final DirectGraphics directGraphics, int n, int i) {
        if (TileRenderer.screen.gameState >= 30) {
            // The buffer holds map pixel x at buffer x mod bufferWidth, so a copy at -scrollX mod
            // bufferWidth and one a buffer further on stitch the wrap together: scrollX 100 with
            // width 192 gives copies at -100 and 92. The bound bufferWidth - 16 is the visible
            // width.
            for (int l2 = -this.scrollY % this.bufferHeight; l2 < this.bufferHeight - 16; l2 += this.bufferHeight) {
                int i3 = -this.scrollX % this.bufferWidth;
                while (i3 < this.bufferWidth - 16) {
                    graphics.drawImage(this.bufferImage, i3, l2, 20);
                    i3 += this.bufferWidth;
                }
            }
            int entryIndex = 0;
            while (entryIndex < this.animationTable[this.animationSet].length) {
                final int[] entry = this.animationTable[this.animationSet][entryIndex];
                // Clips to the entry's cell and shifts its strip left by frame * width so that
                // just one frame shows.
                graphics.setClip(entry[1] - this.scrollX, entry[2] - this.scrollY, entry[3], entry[4]);
                graphics.drawImage(this.effectSprites[entry[0]], entry[1] - entry[5] * entry[3] - this.scrollX, entry[2] - this.scrollY, 20);
                // The frame advances only when the tick is a multiple of 4 and wraps from entry[7]
                // back to 0; the tick then cycles through 1..100.
                entry[5] = (((entry[6] & 0x3) != 0x0) ? entry[5] : ((entry[5] != entry[7]) ? (entry[5] + 1) : 0));
                entry[6] = ((entry[6] == 100) ? 1 : (entry[6] + 1));
                ++entryIndex;
            }
            graphics.setClip(0, 0, TileRenderer.screen.screenWidth, TileRenderer.screen.screenHeight);
            // flash effect: white screen every tenth tick plus random streaks
            if (TileRenderer.screen.flashTimer > 0) {
                --TileRenderer.screen.flashTimer;
                graphics.setColor(16777215);
                if (TileRenderer.screen.flashTimer % 10 == 0) {
                    graphics.fillRect(0, 0, TileRenderer.screen.screenWidth, TileRenderer.screen.screenHeight);
                }
                final Random random = new Random();
                for (int n7 = 0; n7 < 20; ++n7) {
                    // nextInt() % 176 keeps the sign, so streaks start anywhere in -175..175.
                    final int l3 = random.nextInt() % 176;
                    final int n8 = random.nextInt() % 176;
                    graphics.drawLine(l3, n8, l3 - 8, n8 + 15);
                }
            }
        }
        if (TileRenderer.screen.alertMode == 2) {
            for (int ring = 0; ring < 6; ring++) {
                // Six nested frames, each 8 pixels further in on every side, in two alternating
                // colours.
                graphics.setColor(((ring & 0x1) == 0x0) ? 16711680 : 13369344);
                graphics.fillRect(ring << 3, ring << 3, TileRenderer.screen.screenWidth - (ring << 4), TileRenderer.screen.screenHeight - (ring << 4));
            }
        }
        if (TileRenderer.screen.gameState >= 30) {
            // The swap must come before the expansion below, which reads the slots in order.
            this.swapEventPairs();
        }
        // Events are expanded on every call, so sprites queued by queueEvent appear in the same
        // frame; the count is cleared afterwards.
        int eventIndex = 0;
        while (eventIndex < this.eventCount) {
            this.enqueueSprites(this.eventQueue[eventIndex++], this.eventQueue[eventIndex++], this.eventQueue[eventIndex++], this.eventQueue[eventIndex++], this.eventQueue[eventIndex++]);
        }
        this.eventCount = 0;
        if (TileRenderer.screen.gameState >= 30) {
            int effectIndex = 0;
            while (effectIndex < this.effectCount) {
                final short effectX = this.effectQueue[effectIndex++];
                final short effectWidth = this.effectQueue[effectIndex++];
                effectIndex++;
                graphics.setColor(2894892);
                // Each effect is a rounded bar centred on its x and as wide as the frame's span,
                // at a fixed map height; the layer field is skipped.
                graphics.fillRoundRect(effectX - this.scrollX - (effectWidth >> 1), 240 - this.scrollY - 2, effectWidth, 6, 10, 10);
            }
        }
        // Fields pop in reverse of enqueueDraw: flip, layer, image, y, x. queueIndex > 3 holds while a
        // full entry remains.
        int queueIndex = this.drawQueueSize - 1;
        while (queueIndex > 3) {
            final short flip = this.drawQueue[queueIndex--];
            final short layer = this.drawQueue[queueIndex--];
            final short image = this.drawQueue[queueIndex--];
            final short drawY = this.drawQueue[queueIndex--];
            final short drawX = this.drawQueue[queueIndex--];
            final int mirrored = (flip != 0) ? 1 : 0;
            // In game state 19 only layer 0 sprites are drawn.
            if (layer != 0 && TileRenderer.screen.gameState == 19) {
                continue;
            }
            if (mirrored == 0){
                graphics.drawImage(this.spriteImages[layer][image], drawX - this.scrollX, drawY - this.scrollY, 20);
            }
            else {
                // Mirrored sprites use the DirectGraphics horizontal flip (8192) anchored
                // top-right (24), so the image ends at drawX, matching the mirrored x from
                // enqueueSprites.
                directGraphics.drawImage(this.spriteImages[layer][image], drawX - this.scrollX, drawY - this.scrollY, 24, 8192);
            }
        }
    }
}
