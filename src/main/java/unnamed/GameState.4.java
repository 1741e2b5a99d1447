/*
 * GameState is the game's full-screen canvas, and it also serves as the Runnable for the game
 * thread. It turns a table of draw commands into engine sprite calls, resets both players' stat
 * rows and centres the camera, word-wraps and scrolls text, and draws blinking menus and layered
 * backgrounds. Most state is static and shared: gameState, resultId and mode choose the layout,
 * scrollLine keeps its position between text draws, and the blink fields carry over between menu
 * draws. The engine, floorY and the images array must be set up before the reset and draw methods
 * run.
 */
package unnamed;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable
{
    public static int status = 0;
    private int animPhase = 0;
    private static Image[] images;
    /**
     * Starts at -1. Together with gameState 37 and mode 0, the value 43 switches
     * drawWrappedText to its left-aligned layout.
     */
    private static int resultId = -1;
    /**
     * Only element 0 is read here: it indexes both value tables in specialMoveFor.
     */
    public static byte[] choices = new byte[2];
    private Engine engine;
    private int drawState = 0;
    public static Thread gameThread;
    public static byte gameState = 0;
    private static byte mode;
    public static int screenWidth;
    public static int screenHeight;
    private int currentItem = 0;
    private static int[] specialMoves;
    private static int[] altSpecialMoves;
    /**
     * One row of 18 ints per player. Here index 0 holds x, index 1 holds y, and index 7 holds the
     * value resetHealth sets to 100; resetPlayers clears or sets several other slots.
     */
    public static int[][] playerStats = new int[2][18];
    /**
     * The shown code reads only element 0, which sets the players' height above floorY.
     */
    private static int[] fighterHeights = {76, 79, 76, 90, 80};
    private int floorY;
    private int cameraX = 0;
    public static int scrollLine = 0;
    /**
     * These two tables are indexed by element 4 of a draw command, so that element must be 0 to 4.
     */
    public static final short[] spriteOriginX = {55, 65, 65, 65, 63};
    public static final short[] spriteOriginY = {55, 73, 75, 75, 75};
    public static final short[] spriteCounts;
    /**
     * Each row is a command: [0] type (1 plain sprite, 2 or more multi-part frame, below 2
     * terminator), [1] x, [2] y, [3] frame, [4] origin index, [5] flag.
     */
    static int[][] replayFrames;
    static byte replayIndex;
    /**
     * Set to 3 when a build starts at the same index as the previous build, otherwise 2.
     */
    static byte replayState;
    private byte replayEnd = 0;
    /**
     * Added to the x of every sprite and part, so the whole list shifts horizontally.
     */
    private byte endCameraOffset = 0;
    /**
     * Marks where the current build started; the command index wraps back here instead of to zero.
     */
    private byte lastCommandStart = -1;
    private boolean blinkHidden = false;
    /**
     * Counts down once per drawMenu call; see the blink cycle there.
     */
    private int blinkTimer = 20;

    // Feeds the engine with draw commands until a terminating command is reached
    private void buildDrawList()
    {
        drawState = 21;
        engine.resetDrawList();
        // Compared before lastCommandStart is overwritten, so it reflects whether the cursor came
        // back to the same start as last time.
        replayState = replayIndex == lastCommandStart ? (byte) 3 : (byte) 2;
        lastCommandStart = replayIndex;
        while (true)
        {
            // Plain sprite: its fields pass through unchanged, with only the x offset added.
            if (replayFrames[replayIndex][0] == 1)
            {
                engine.addSprite(replayFrames[replayIndex][1] + endCameraOffset, replayFrames[replayIndex][2],
                        replayFrames[replayIndex][3], replayFrames[replayIndex][4], replayFrames[replayIndex][5]);
            }
            else
            {
                // Any type below 2 other than 1 ends the list. The cursor still advances, so the
                // next build begins after this terminator.
                if (replayFrames[replayIndex][0] < 2)
                {
                    replayIndex = replayIndex < replayEnd - 1 ? ++replayIndex : lastCommandStart;
                    return;
                }
                // The origin pair is subtracted so that the frame is placed relative to its anchor
                // point, not its top-left corner.
                short originX = spriteOriginX[replayFrames[replayIndex][4]];
                short originY = spriteOriginY[replayFrames[replayIndex][4]];
                int frame = replayFrames[replayIndex][3];
                int type = replayFrames[replayIndex][0];
                // frameParts stores four ints per part: [0] part id, [1] dx, [2] dy; hence the
                // part << 2 indexing.
                int partCount = engine.getPartCount(frame, type);
                for (int part = 0; part < partCount; part++)
                {
                    // a non-zero flag mirrors the parts horizontally
                    if (replayFrames[replayIndex][5] == 0)
                    {
                        // For example, command x 100, originX 65, part dx 10 and offset 0 give 100
                        // - 65 + 10 = 45.
                        engine.addSpritePart(replayFrames[replayIndex][1] - originX + engine.frameParts[type][frame][(part << 2) + 1] + endCameraOffset,
                                replayFrames[replayIndex][2] + engine.frameParts[type][frame][(part << 2) + 2] - originY,
                                engine.frameParts[type][frame][part << 2], 2, replayFrames[replayIndex][5]);
                    }
                    else
                    {
                        // Mirrored, the same numbers give 100 + 65 - 10 = 155, reflecting the part
                        // about the command x.
                        engine.addSpritePart(replayFrames[replayIndex][1] + originX - engine.frameParts[type][frame][(part << 2) + 1] + endCameraOffset,
                                replayFrames[replayIndex][2] + engine.frameParts[type][frame][(part << 2) + 2] - originY,
                                engine.frameParts[type][frame][part << 2], 2, replayFrames[replayIndex][5]);
                    }
                }
            }
            // With replayEnd 5, index 4 does not advance to 5 and returns to lastCommandStart,
            // so the list loops within its own segment.
            replayIndex = replayIndex < replayEnd - 1 ? ++replayIndex : lastCommandStart;
        }
    }

    /**
     * Strict comparison: 100 and 139 are near, but 100 and 140 are not.
     */
    private static boolean isNear(int first, int second)
    {
        if (Math.abs(first - second) < 40)
        {
            return true;
        }
        return false;
    }

    /**
     * Both branches index with choices[0]; only the table differs.
     */
    private static int specialMoveFor(int which)
    {
        if (which == 0)
        {
            return specialMoves[choices[0]];
        }
        return altSpecialMoves[choices[0]];
    }

    private static void resetHealth()
    {
        for (byte player = 0; player < 2; player++)
        {
            playerStats[player][7] = 100;
        }
    }

    /**
     * Any nonzero argument rebuilds every stat from zero and restores health; zero keeps health
     * and any slot not reassigned below.
     */
    private void resetPlayers(int fullReset)
    {
        if (fullReset != 0)
        {
            // The array is replaced before the positions are written, or those writes would be
            // lost.
            playerStats = new int[2][18];
        }
        // Both players stand at the same height and start 100 apart, centred on the world. With
        // worldWidth 400, x is 150 and 250.
        playerStats[0][1] = floorY - fighterHeights[0];
        playerStats[1][1] = floorY - fighterHeights[0];
        playerStats[0][0] = (engine.worldWidth >> 1) - 50;
        playerStats[0][3] = 1;
        playerStats[1][0] = (engine.worldWidth >> 1) + 50;
        if (fullReset != 0)
        {
            // Runs after the reallocation, because the fresh array has index 7 at 0.
            resetHealth();
        }
        for (byte player = 0; player < 2; player++)
        {
            playerStats[player][9] = 0;
            playerStats[player][10] = 0;
            playerStats[player][8] = 0;
            playerStats[player][13] = 1;
            // The millisecond clock is narrowed to int, so the stored value can wrap; it works
            // only as a per-player timestamp.
            playerStats[player][14] = (int) now();
            playerStats[player][15] = 0;
            playerStats[player][17] = 0;
        }
        // Centres the view. With worldWidth 400 and screenWidth 176 the camera x is 112, with the
        // fixed vertical value 20.
        cameraX = (engine.worldWidth >> 1) - (screenWidth >> 1);
        engine.setCamera(cameraX, 20);
    }

    // Word-wraps the text to maxWidth and draws the visible lines starting at scrollLine;
    // '^' forces a line break, '~' highlights a line
    private void drawWrappedText(Graphics graphics, String text, int maxWidth, int lineCount, int y, int font)
    {
        // From here on lineCount is the index of the last visible row, not a count.
        lineCount--;
        int lineIndex = -1;
        char[] chars = text.toCharArray();
        int length;
        int[] lineBreaks;
        // The break table holds length*7/maxWidth + 50 entries. For example, 100 chars at width
        // 140 give 55 entries, with one fewer width slot.
        int[] lineWidths = new int[(lineBreaks = new int[(length = text.length()) * 7 / maxWidth + 50]).length - 1];
        lineBreaks[0] = -1;
        int lineSpacing = font == 2 ? 2 : 1;
        int wordWidth = 0;
        for (int pos = 0; pos < length; pos++)
        {
            int width = charWidth(chars[pos], false, font);
            if (chars[pos] != ' ' && chars[pos] != '^')
            {
                wordWidth += width;
            }
            if (pos == length - 1 || chars[pos] == ' ' || chars[pos] == '^')
            {
                if (lineIndex != -1 && lineWidths[lineIndex] + wordWidth + width <= maxWidth)
                {
                    lineWidths[lineIndex] += width;
                }
                else
                {
                    lineIndex++;
                }
                lineWidths[lineIndex] += wordWidth;
                // Each word end overwrites the end of the current line, so the last fitting word
                // sets it; at the end of the text, pos + 1 keeps the final char.
                lineBreaks[lineIndex + 1] = pos == length - 1 ? pos + 1 : pos;
                wordWidth = 0;
                // The '^' forces the next word onto a fresh line. substring reads from text, not
                // chars, and skips the break char anyway.
                if (chars[pos] == '^')
                {
                    chars[pos] = ' ';
                    lineIndex++;
                }
            }
        }
        StringBuffer buffer = new StringBuffer(0);
        if (scrollLine < 0)
        {
            scrollLine = 0;
        }
        // Clamps scrolling so the last page is full. With 8 lines (index 7) and 4 visible (index
        // 3), scrollLine stops at 4.
        if (lineIndex > lineCount)
        {
            if (scrollLine >= lineIndex - lineCount)
            {
                scrollLine = lineIndex - lineCount;
            }
        }
        else
        {
            scrollLine = 0;
        }
        for (int line = scrollLine; line <= scrollLine + lineCount; line++)
        {
            int color = 6710886;
            if (line < lineIndex + 1 && line > -1)
            {
                buffer.setLength(0);
                buffer.insert(0, text.substring(lineBreaks[line] + 1, lineBreaks[line + 1]));
                if (buffer.length() > 0)
                {
                    if (gameState == 22)
                    {
                        font = 1;
                    }
                    // A leading '~' is removed and the line uses the highlight colour; a '`' after
                    // it is removed as well.
                    if (buffer.charAt(0) == '~')
                    {
                        buffer = buffer.deleteCharAt(0);
                        color = 12303291;
                        if (gameState == 22)
                        {
                            font = 1;
                        }
                    }
                    if (buffer.charAt(0) == '`')
                    {
                        buffer = buffer.deleteCharAt(0);
                    }
                    // These states use fixed x 65 and 17-pixel rows. All other states centre on
                    // screen with 17 or 22 pixel rows, doubled for font 2.
                    if (gameState != 13 && gameState != 8 && gameState != 18 && (gameState != 37 || resultId != 43 || mode != 0))
                    {
                        if (gameState == 24)
                        {
                            drawText(graphics, buffer.toString().trim(), screenWidth >> 1, y + (line - scrollLine) * (lineSpacing * 22), 17, color, font);
                        }
                        else
                        {
                            drawText(graphics, buffer.toString().trim(), screenWidth >> 1, y + (line - scrollLine) * (lineSpacing * 17), 17, color, font);
                        }
                    }
                    else
                    {
                        drawText(graphics, buffer.toString().trim(), 65, y + (line - scrollLine) * 17, 20, color, font);
                    }
                }
            }
        }
        // scroll-down arrow
        if (scrollLine < lineIndex - lineCount)
        {
            // The down arrow appears only when lines remain below the window; in the centred
            // layout it shows only when the clock halved is even.
            if (gameState != 13 && gameState != 8 && gameState != 18)
            {
                if (gameState == 37 && resultId == 43 && mode == 0)
                {
                    graphics.drawImage(images[14], screenWidth - 85 - 30, screenHeight - 102 + 5, 17);
                }
                else if (Math.abs((int) System.currentTimeMillis()) / 2 % 2 == 0)
                {
                    graphics.drawImage(images[14], screenWidth >> 1, screenHeight - 34 - 3 - 18, 17);
                }
            }
            else
            {
                graphics.drawImage(images[14], screenWidth - 85 - 40, screenHeight - 76, 17);
            }
        }
        // scroll-up arrow, drawn vertically flipped
        if (scrollLine > 0)
        {
            if (gameState == 13 || gameState == 8 || gameState == 18)
            {
                // Value 16384 is the Nokia DirectGraphics vertical flip, so the same arrow image
                // points up.
                DirectUtils.getDirectGraphics(graphics).drawImage(images[14], screenWidth - 76 - 40, screenHeight - 76, 17, 16384);
                return;
            }
            if (gameState == 37 && resultId == 43 && mode == 0)
            {
                DirectUtils.getDirectGraphics(graphics).drawImage(images[14], screenWidth - 76 - 30, screenHeight - 102 + 5, 17, 16384);
                return;
            }
            if (Math.abs((int) System.currentTimeMillis()) / 2 % 2 == 0)
            {
                DirectUtils.getDirectGraphics(graphics).drawImage(images[14], screenWidth >> 1, 48, 17, 16384);
            }
        }
    }

    /**
     * Reads count big-endian shorts in order; a count of 0 yields an empty array, and a short
     * stream throws IOException.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws IOException
    {
        short[] values = new short[count];
        for (int index = 0; index < count; index++)
        {
            values[index] = stream.readShort();
        }
        return values;
    }

    // Draws menu entries first..last centered around centerY; with one or two entries the selected one blinks
    private void drawMenu(Graphics graphics, int first, int last, int centerY)
    {
        // The phase steps by 47 mod 32, which is 15: 0, 15, 30, 13 and so on.
        animPhase = (animPhase + 47) % 32;
        // Blink cycle: with the timer from 1 to 10 the entry shows. At 0 it hides and resets to
        // 20, and from 19 to 11 the last state holds, so hidden and shown phases each last about
        // ten calls.
        blinkTimer--;
        if (blinkTimer > 0 && blinkTimer <= 10)
        {
            blinkHidden = false;
        }
        else if (blinkTimer <= 0)
        {
            blinkHidden = true;
            blinkTimer = 20;
        }
        // Lists of three or more entries never blink; the selection is shown only by colour and a
        // one-pixel drop.
        if (last - first > 1)
        {
            for (int item = first; item <= last; item++)
            {
                if (gameState == 0 && item == 5)
                {
                    // Rows are 17 pixels, centred on centerY minus 17. For entries 0 to 4 at
                    // centerY 100, entry 0 is at 49 and entry 4 at 117; currentItem is relative
                    // to first.
                    drawText(graphics, "Get Full Version", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else if (gameState == 0 && item == 6)
                {
                    drawText(graphics, "Get More Games", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else if (gameState == 0 && item == 7)
                {
                    drawText(graphics, "Exit", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else
                {
                    drawText(graphics, menuLabel(item), screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
            }
            return;
        }
        // Two or fewer entries: the selected one is skipped while blinkHidden is set.
        for (int item = first; item <= last; item++)
        {
            if (currentItem != item - first || !blinkHidden)
            {
                if (gameState == 0 && item == 5)
                {
                    drawText(graphics, "Get Full Version", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else if (gameState == 0 && item == 6)
                {
                    drawText(graphics, "Get More Games", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else if (gameState == 0 && item == 7)
                {
                    drawText(graphics, "Exit", screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
                else
                {
                    drawText(graphics, menuLabel(item), screenWidth >> 1,
                            centerY - 17 - ((last - first) * 17 >> 1) + (item - first) * 17 + (currentItem == item - first ? 1 : 0), 17,
                            currentItem == item - first ? 12303291 : 6710886, 1);
                }
            }
        }
    }

    /**
     * Anchor 3 centres the base image on screen; the overlay is added only in the listed states.
     */
    private static void drawBackground(Graphics graphics)
    {
        graphics.drawImage(images[11], screenWidth >> 1, screenHeight >> 1, 3);
        if (gameState == 0 || gameState == 4 || gameState == 12 || gameState == 16 || gameState == 17 || gameState == 5 || gameState == 25 || gameState == 14
                || gameState == 6 || gameState == 23 || gameState == 20 || gameState == 27)
        {
            graphics.drawImage(images[12], screenWidth >> 1, screenHeight >> 1, 3);
        }
        if (gameState != 13 && gameState != 8)
        {
            // Anchor 33 is bottom and horizontal centre, so this image's bottom edge sits 7 pixels
            // below the screen; states 13 and 8 omit it.
            graphics.drawImage(images[13], screenWidth >> 1, screenHeight + 7, 33);
        }
    }
}
