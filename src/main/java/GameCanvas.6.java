import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that paints every screen from the static screenState. States below 30 are menus and
 * intros drawn over a background, or over black when the state is -3 or lower. States 30 and up
 * draw the play field through boardRenderer and then overlays. Each screen sets leftHint and
 * inputText, and those labels are painted last.
 */
public class GameCanvas extends Canvas implements Runnable, GameConstants {

    /**
     * width and height of one portrait cell
     */
    public static int cellSize = 35;

    public static int sharedCounter = 0;

    /**
     * blink cycle of the selection frame
     */
    public int blinkTimer = 0;

    public int bonusItems = 0;

    public int bonusBlocks = 0;

    public int bonusStars = 0;

    public int bonusGems = 0;

    public byte bonusState = 0;

    /**
     * Screen 24 shows the up arrow only below 180 and the down arrow only above 60, so the value
     * is kept within 60..180.
     */
    public int sliderValue = 60;

    public int score;

    /**
     * time limit of a round in milliseconds
     */
    public static int frameCounter2 = 0;

    public static int sharedState = 0;

    public static Image[] sprites;

    public static int currentScreen = -1;

    private byte maxCharacterIndex = 0;

    /**
     * Shown as hintIndex + 1 in the round counter when gameMode is 2, so the initial -1 shows as
     * 0. Screen 18 locks the portraits after slot hintIndex + 1.
     */
    private byte hintIndex = -1;

    /**
     * Character index of each side, used to pick portrait cells and string offsets. -1 means no
     * portrait is drawn on screen 13.
     */
    public static byte[] characterIds = new byte[2];

    private int[] levelDeltas;

    private byte inputState = 0;

    private Image logoImage, backgroundImage, beatImage;

    /**
     * renders the play field
     */
    private TileMap boardRenderer;

    /**
     * screen-specific timer
     */
    private int frameTick = 0;

    /**
     * Base time of the round clock. The seconds shown are the time passed since this value,
     * subtracted from frameCounter2 / 1000.
     */
    private static long elapsedBaseMs = 0;

    private long lastPaintTime = 0;

    /**
     * tracks which screen is currently active
     */
    public static byte screenState = -6;

    /**
     * previous screen id, for detecting changes
     */
    private byte fallbackMode = screenState;

    /**
     * cached display metrics
     */
    public static int screenWidth, screenHeight;

    /**
     * Meaning depends on the screen: a menu row, a character slot, a letter 0..25 on screen 15, or
     * an x position in the -5 intro. It is reset on every screen change.
     */
    private int selectedIndex = 0;

    private int displayedLevel = 0;

    /**
     * One row per side with 18 entries. In the HUD, [7] is the real health and [12] the displayed
     * health that trails it. [17] is a 0..100 gauge, [0] is the x position, and [3]/[4] drive the
     * red portrait flash.
     */
    public static int[][] attackTable = new int[2][18];

    private int flashTimer = 0;

    /**
     * draws a white flash over the next frame
     */
    public static boolean flashPending = false;

    private int fadeStep = 0;

    /**
     * Step counter for the intro screens and the sliding banner images. The shown code only reads
     * it.
     */
    private int cameraY = 0;

    public byte attemptCount = 1;

    /**
     * Hearts drawn beside each portrait in gameMode 0 and 5, 10 px apart.
     */
    public byte[] heartCounts = new byte[]{0, 0};

    private int animPhase = 0;

    private int subPhase = 0;

    /**
     * One vertical offset per character, indexed by characterIds. It lifts the effect drawn over a
     * fighter.
     */
    public static final int[] anchorOffsets = new int[]{76, 79, 76, 90, 80};

    public int groundY;

    public int bonusTimer = 0;

    public int cameraY2 = 0;

    /**
     * left soft key label
     */
    public String leftHint = "";

    /**
     * right soft key label
     */
    public String inputText = "";

    public static int[][] highScoreValues;

    public static String[][] highScoreNames;

    public static int[][] highScoreLevels;

    /**
     * Shared per-screen counter, reset to 0 on every screen change. It is the loading progress on
     * -8, the scroll offset on 2 and 19, the table index on 3, the colour pulse on 13 and the
     * phase on 33.
     */
    public static int attackState = 0;

    public String enteredName = "";

    public int lives = 0;

    public MenuScreen menu;

    /**
     * Heights used to space text rows. [1] is the gap between a label and its bar on screen 13,
     * [0] is the row step.
     */
    public static final int[] glyphHeights = new int[]{16, 20, 32};

    public static byte finishedState = 1;

    public static byte animFrame = 0;

    public byte blockTicks = 0;

    public int messageId = 0;

    public boolean isGameOver;

    public static int cooldown = 0;

    @Override
    public void paint(Graphics g) {

        // The per-screen reset happens on the first paint after screenState changes, not when the
        // state is set. Anything that reads these counters before that paint still sees the
        // previous screen's values.
        if (screenState != fallbackMode) {
            fallbackMode = screenState;
            selectedIndex = 0;

            // These screens open with the second entry selected instead of the first.
            if (screenState == 14 || screenState == 6 || screenState == 36 || screenState == 25) {
                selectedIndex = 1;
            }
            // lives and blockTicks are cleared too, so a message countdown from the previous
            // screen does not carry over.
            attackState = 0;
            lives = 0;
            blockTicks = 0;
            if (screenState > -3 && screenState < 30) {
            }
        }
        if (screenState < 30) {
            if (screenState > -3) {
                drawBackground(g, 3);
            } else {
                // Loading screen. It returns early, so no soft key labels or flash are drawn while
                // loading.
                if (screenState == -8) {

                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    int barSize = 10;
                    for (int barX = 10; barX < screenWidth - 10; barX += barSize) {
                        // The red part grows with attackState. With screenWidth 240 and
                        // attackState 60, the threshold is 60 * 230 / 120 = 115, so bars starting
                        // below x 115 are red. The bar is full once attackState reaches 120.
                        if ((attackState * (screenWidth - 10) / 120) > barX) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.fillRect(barX, screenHeight - 32, barSize - 1, barSize);
                    }
                    String dots = "....";
                    // attackState % 4 is 0..3, so substring stays within the four-dot string and
                    // the dots cycle from none to three.
                    drawText(g, "Loading " + dots.substring(0, attackState % 4), (screenWidth >> 1) - 20, screenHeight - 64, 20, 0xffffff, 1);
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            switch (screenState) {
                case -9:
                    drawWrappedText(g, readString(11), screenWidth - 20, (screenWidth - 20) / 16, (screenHeight >> 1) - 50, 1);
                    break;
                case -7:
                    drawWrappedText(g, readString(141), screenWidth, (screenWidth - 20) / 16, (screenHeight >> 1) - 55, 1);
                    drawMenuItems(g, 17, 18, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = "";
                    break;
                case -6:
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // Until the logo is loaded, the screen stays black and paint returns before
                    // the soft keys are drawn.
                    if (logoImage == null) {
                        return;
                    }

                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // Each step adds a row every 5 steps (15 px higher each time) and widens the
                    // bars by 1 px every 10 steps, from both sides.
                    for (int step = 0; step < cameraY; step++) {
                        g.setColor(0xffffff);
                        g.fillRect(0, getHeight() - ((step / 5) * 15), step / 10, 10);
                        g.fillRect(getWidth() - 2 - (step / 10), getHeight() - ((step / 5) * 15), step / 10, 10);
                    }
                    break;
                case -5:
                    g.fillRect(0, 0, getWidth(), getHeight());
                    try {

                        // Sleeping inside paint holds the paint thread for 10 ms on every frame of
                        // this screen.
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }

                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 - 15, Graphics.HCENTER | Graphics.VCENTER);
                    // Pieces appear as cameraY passes 0, 3, 9 and 14. Their x positions are 3/2 of
                    // the fields set by the switch below. Because that switch runs after drawing,
                    // a value set for step n shows on the next paint.
                    if (cameraY >= 0) {
                        g.setClip((3 * groundY) / 2, 244, 77, 16);
                        g.drawImage(beatImage, (3 * groundY) / 2, 244, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (cameraY > 3) {
                        g.setClip((3 * selectedIndex) / 2, 265, 46, 22);
                        g.drawImage(backgroundImage, (3 * selectedIndex) / 2, 265, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (cameraY > 9) {
                        g.setClip((3 * bonusTimer) / 2, 244, 77, 16);
                        g.drawImage(beatImage, ((3 * bonusTimer) / 2) - 77, 244, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (cameraY > 14) {
                        g.setClip((3 * cameraY2) / 2, 265, 51, 22);
                        g.drawImage(backgroundImage, ((3 * cameraY2) / 2) - 49, 265, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());

                    }
                    // Keyframe table of the intro. For example, at cameraY 5, selectedIndex
                    // becomes 63, so the second piece is drawn at x = 3 * 63 / 2 = 94 on the next
                    // paint.
                    switch (cameraY) {
                        case 0:
                            groundY = 0;
                            break;
                        case 1:
                            groundY = 16;
                            break;
                        case 2:
                            groundY = 32;
                            break;
                        case 3:
                            selectedIndex = 0;
                            break;
                        case 4:
                            selectedIndex = 23;
                            break;
                        case 5:
                            selectedIndex = 63;
                            break;
                        case 6:
                            selectedIndex = 103;
                            break;
                        case 7:
                            selectedIndex = 123;
                            break;
                        case 8:
                            bonusTimer = 148;
                            break;
                        case 9:
                            bonusTimer = 128;
                            break;
                        case 10:
                            bonusTimer = 108;
                            break;
                        case 11:
                            bonusTimer = 98;
                            break;
                        case 12:
                            bonusTimer = 88;
                            break;
                        case 13:
                            bonusTimer = 98;
                            break;
                        case 14:
                            cameraY2 = 0;
                            break;
                        case 15:
                            cameraY2 = 19;
                            break;
                        case 16:
                            cameraY2 = 49;
                            break;
                        case 17:
                            cameraY2 = 99;
                            break;
                        case 18:
                        case 20:
                            cameraY2 = 119;
                            break;
                        case 19:
                            cameraY2 = 122;
                            break;
                    }
                    break;

                case -3:
                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    // Drawn only while nowMillis() / 2 is even, so the text blinks. The other
                    // blinking elements use the same test.
                    if ((nowMillis() / 2) % 2 == 0) {
                        drawText(g, readString(142), screenWidth >> 1, screenHeight - 35, 17, 16777215, 0);
                    }
                    inputText = "";
                    leftHint = "";

                    break;
                case 0:
                    drawMenuItems(g, 0, 5, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = "";
                    break;
                case 2:
                    if ((nowMillis() / 2) % 2 == 0) {
                        // Scroll arrows: the lower one while more lines lie below (attackState <
                        // 60), the upper one once the list has scrolled (attackState > 0).
                        if (attackState < 60) {
                            g.drawImage(sprites[2], screenWidth >> 1, screenHeight - 32 - 3, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (attackState > 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth >> 1, 32, Graphics.HCENTER | Graphics.TOP);
                        }
                    }

                    StringBuffer k = new StringBuffer(0);
                    // Entries 56..67 are a key name plus a text. Entry 68 is plain text. Row y is
                    // 32 + 16 * index - attackState. For example, key 60 with attackState 16 gives
                    // 80, drawn at 105.
                    for (int key = 56; key <= 68; key++) {
                        if (key < 68) {
                            k.setLength(0);
                            k.append(getKeyName(key - 56) + readString(key));

                            // Only rows whose unshifted y lies within 23..180 are drawn, which
                            // clips the scrolling list to its window.
                            if (32 + ((key - 56) * 16) - attackState >= 23 && ((32 + ((key - 56) * 16) - attackState) <= 180)) {

                                // Every combined entry must contain '-'. The text before it goes
                                // in the left column, the rest from the '-' goes in the right
                                // column. With no '-', indexOf gives -1 and substring(0, -1)
                                // throws.
                                int separatorIndex = k.toString().indexOf('-');
                                drawText(g, k.toString().substring(0, separatorIndex), screenWidth >> 3, 32 + ((key - 56) * 16) - attackState + 25, 20, 0xf5a533, 0);

                                drawText(g, k.toString().substring(separatorIndex), (screenWidth >> 1) - 10, 32 + ((key - 56) * 16) - attackState + 25, 20, 0xf5a533, 0);
                            }

                        } else {
                            if (32 + ((key - 56) * 16) - attackState >= 23 && ((32 + ((key - 56) * 16) - attackState) <= 180)) {

                                drawText(g, readString(key), screenWidth >> 3, 32 + ((key - 56) * 16) - attackState + 25, 20, 0xf5a533, 0);
                            }
                        }
                    }

                    drawText(g, readString(1), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    leftHint = "";
                    inputText = readString(15);

                    break;
                case 3:

                    // attackState picks the table, 0 or 1, and its title string 43 + attackState.
                    // Table 1 values get string 147 appended.
                    drawText(g, readString(attackState + 43), screenWidth >> 1, 34, 17, 0xf5a533, 1);
                    for (int row = 0; row < highScoreNames[0].length; row++) {
                        int rowY = (row + 1) * 41;
                        drawText(g, highScoreNames[attackState][row], 75, rowY + 18, 20, 16777215, 1);
                        drawText(g, "" + highScoreValues[attackState][row] + ((attackState == 1) ? (' ' + readString(147)) : ""), screenWidth - 30, rowY + 18, 24, 0xf5a533, 1);

                        // The portrait sheet holds six cells side by side, so one cell is a sixth
                        // of its width.
                        int cellWidth = sprites[0].getWidth() / 6;

                        g.setClip(35, rowY + 15, cellWidth, sprites[0].getHeight());
                        // Clipped to one cell at x 35. The sheet is shifted left by level *
                        // cellWidth, so cell "level" lands in the clip. For example, cellWidth 35
                        // and level 2 puts the sheet at -35.
                        g.drawImage(sprites[0], 22 - ((highScoreLevels[attackState][row]) * cellWidth) + 13, rowY + 15, 20);
                        g.setClip(0, 0, screenWidth, screenHeight);

                    }
                    if ((nowMillis() / 2) % 2 == 0) {
                        if (attackState == 1) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT90, (screenWidth >> 1) - 40, 36, Graphics.TOP | Graphics.LEFT);
                        } else if (attackState == 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT270, (screenWidth >> 1) + 50, 36, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawText(g, readString(2), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    leftHint = "";
                    inputText = readString(15);
                    break;
                case 4:
                    // Options screen. The slider marker is drawn only when sliderPosition is a
                    // multiple of 20 from 0 to 100. The six ticks sit 10 px apart along the 50 px
                    // line.
                    drawMenuItems(g, 27, 29, screenHeight >> 1);
                    g.setColor(selectedIndex != 3 ? 0xffcc00 : 0xffffff);
                    g.drawLine((screenWidth >> 1) - 5 + 10, (screenHeight >> 1) + 15 + 10, (screenWidth >> 1) - 5 + 10 + 50, (screenHeight >> 1) + 15 + 10);
                    for (int step = 0; step <= 5; step++) {
                        // A sliderPosition that is not a multiple of 20 up to 100 shows no marker.
                        if (step * 20 == menu.sliderPosition) {
                            g.drawImage(sprites[2], (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.drawLine((screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 20, (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 5 + 20);
                    }

                    drawText(g, readString(148), (screenWidth >> 1) - 30, (screenHeight >> 1) + 20, 17, selectedIndex != 3 ? 0xf5a533 : 0xffffff, 1);

                    drawText(g, readString(3), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);

                    leftHint = readString(14);
                    inputText = readString(15);

                    break;

                case 5:
                    drawMenuItems(g, 6, 7, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = readString(15);
                    break;
                case 6:
                case 14:
                    drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 16, 17, 0xf5a533, 1);
                    drawMenuItems(g, 17, 18, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = "";
                    break;
                case 7:
                    drawText(g, readString(8), screenWidth >> 1, 15, 17, 0xf5a533, 1);
                    drawWrappedText(g, readString(12), screenWidth - 34, (screenWidth - 48) / 16 - 1, 62, 1);
                    inputText = readString(16);
                    leftHint = readString(20);
                    break;
                case 8:
                    // Screens 13 and 18 overwrite the static cellSize with a sixth of the sheet
                    // width, so it is put back to 35 here.
                    cellSize = 35;
                    drawCenteredImage(g, sprites[8 + selectedIndex]);
                    // animFrame steps through 0, 1, 2 every 10 paints of this screen.
                    if ((frameTick++) % 10 == 0) {
                        animFrame = (animFrame < 2) ? ++animFrame : 0;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    //portraits
                    int baseX = 20;
                    int spacing = 6;
                    for (int slot = 0; slot < 5; slot++) {
                        // Clip for slot s starts at 20 + 41 * s (cell 35 plus gap 6). The ternary
                        // adds nothing for slot 0, since 0 * spacing is already 0.
                        g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 80, cellSize, cellSize + 5);
                        g.drawImage(sprites[0], ((baseX + (slot) * (spacing)) + (slot) * -1), screenHeight - 80, Graphics.TOP | Graphics.LEFT);
                        // For a locked slot, clip left minus image left is 180 for every slot. So
                        // every locked slot shows the same part of the sheet, from pixel 180 on.
                        if (slot > maxCharacterIndex) {
                            g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 80, cellSize + 1, cellSize + 5);
                            g.drawImage(sprites[0], (baseX + (slot) * (spacing) - 5) - (5 - slot) * cellSize, screenHeight - 80, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.setColor(0xFFFF00);
                    // The frame is drawn 3 paints out of every 6, so it blinks.
                    blinkTimer = (blinkTimer + 1) % 6;
                    if (blinkTimer < 3) {
                        g.drawRect((baseX + cellSize * selectedIndex) + selectedIndex * spacing, screenHeight - 80, cellSize - 1, cellSize + 4);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawText(g, readString(50 + selectedIndex), screenWidth >> 1, 48, 17, 0xf5a533, 1);

                    drawWrappedText(g, readString(85 + selectedIndex), (screenWidth >> 1) + 10, 8, 80, 0);

                    drawText(g, readString(101), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    inputText = readString(16);

                    leftHint = readString(20);
                    break;
                case 12:
                    drawMenuItems(g, (levelDeltas[0] < 0) ? 43 : 42, 46, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = readString(15);

                    if (blockTicks > 0) {
                        g.setColor(0x0);
                        g.fillRect(0, (screenHeight >> 1) - 48, screenWidth, 80);
                        drawWrappedText(g, readString(messageId), screenWidth - 24, (screenWidth - 48) / 16, (screenHeight >> 1) - 32, 1);
                        blockTicks--;
                    }
                    break;
                case 13:
                    // Counts 0..5 every paint. It picks the pulse colour of a full stat bar below.
                    attackState = (attackState + 1) % 6;
                    drawCenteredImage(g, sprites[8 + selectedIndex]);
                    if ((frameTick++) % 10 == 0) {
                        animFrame = (animFrame < 2) ? ++animFrame : 0;
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(sprites[13], screenWidth >> 1, 3 + screenHeight - 80, Graphics.HCENTER | Graphics.TOP);

                    baseX = 11;
                    // Cell width is taken from the sheet here, not the fixed 35, and stays in the
                    // static field until screen 8 resets it.
                    cellSize = sprites[0].getWidth() / 6;

                    spacing = 10;
                    for (int slot = 0; slot < 5; slot++) {

                        // Clip for slot s starts at 10 + s * (cellSize + 10), while the sheet is
                        // drawn at 11 + 10 * s. Cell s therefore appears shifted 1 px left.
                        g.setClip(((baseX - 1) + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize, cellSize + 4);

                        g.drawImage(sprites[0], baseX + slot * (spacing), screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                        if (slot == selectedIndex) {
                            g.setClip(0, 0, screenWidth, screenHeight);

                            g.setColor(0xFFFF00);
                            blinkTimer = (blinkTimer + 1) % 6;
                            if (blinkTimer < 3) {
                                g.drawRect(baseX + cellSize * selectedIndex + selectedIndex * spacing, screenHeight - 72, cellSize - 1, cellSize + 2);
                            }

                        }
                        if (slot > maxCharacterIndex) {
                            // The locked overlay clip starts 1 px right of the portrait clip. The
                            // sheet offset is 5 * cellSize + 5 for every slot, so all locked slots
                            // show the same image.
                            g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize + 1, cellSize + 4);
                            g.drawImage(sprites[0], (baseX + (slot) * (spacing) - 5) - (5 - slot) * cellSize, screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    drawText(g, readString(50 + selectedIndex), screenWidth >> 1, 48, 17, 0xf5a533, 1);
                    g.setColor(0xffff00);
                    // Bar length is value * (screenWidth / 4) / 5 for values 0..5. With
                    // screenWidth 240, a value of 3 gives 3 * 60 / 5 = 36 px. Rows sit at 0, 2, 4
                    // and 6 row steps below the label gap.
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (0) * glyphHeights[0], GameConstants.healthBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (2) * glyphHeights[0], GameConstants.speedBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (4) * glyphHeights[0], GameConstants.powerBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (6) * glyphHeights[0], GameConstants.rangeBars[selectedIndex] * (screenWidth >> 2) / 5, 5);

                    g.setColor(0xffffff);
                    for (int row = 0; row < 4; row++) {

                        int barValue = GameConstants.healthBars[selectedIndex];
                        if (row == 1) {
                            barValue = GameConstants.speedBars[selectedIndex];
                        }
                        if (row == 2) {
                            barValue = GameConstants.powerBars[selectedIndex];
                        }
                        if (row == 3) {
                            barValue = GameConstants.rangeBars[selectedIndex];
                        }

                        drawText(g, readString(90 + row), (screenWidth >> 1) - 35, (screenHeight >> 2) + ((row * 2) * glyphHeights[0]), 20, 16777215, 1);
                        // Outlines of bars below the maximum of 5 stay dark red. Only a full bar
                        // cycles colours.
                        if (barValue != 5) {
                            g.setColor(0x660000);
                        } else {
                            // a full bar pulses through these colours
                            switch (attackState) {
                                case 0:
                                    g.setColor(0xff8c24);
                                    break;
                                case 1:
                                    g.setColor(0xff6600);
                                    break;
                                case 2:
                                    g.setColor(0xff0000);
                                    break;
                                case 3:
                                    g.setColor(0x990000);
                                    break;
                                case 4:
                                    g.setColor(0x660000);
                                    break;
                                case 5:
                                    g.setColor(0x000000);
                                    break;
                            }
                        }
                        g.drawRect((screenWidth >> 1) - 1, (screenHeight >> 2) + glyphHeights[1] + ((row * 2) * glyphHeights[0]) - 1, (screenWidth >> 2) + 1, 6);

                    }

                    int portraitWidth = sprites[0].getWidth() / 6;
                    // Side portraits on this screen appear only when gameMode is 3 or more and a
                    // character is set.
                    if (characterIds[0] != -1 && gameMode >= 3) {
                        g.setClip(0, 30, portraitWidth, 40);
                        g.drawImage(sprites[0], 0 - characterIds[0] * portraitWidth, 30, Graphics.TOP | Graphics.LEFT);
                    }
                    if (characterIds[1] != -1 && gameMode >= 3) {
                        // clipRect intersects with the clip just set to the same rectangle, so the
                        // area is unchanged.
                        g.setClip(screenWidth - portraitWidth - 1, 30, portraitWidth, 40);
                        g.clipRect(screenWidth - portraitWidth - 1, 30, portraitWidth, 40);
                        // Mirroring reverses the sheet, so cell id sits id * width in from its
                        // right edge. Anchoring that edge at screenWidth - 1 + id * width puts the
                        // cell exactly in the clip.
                        g.drawRegion(sprites[0], 0, 0, sprites[0].getWidth(), sprites[0].getHeight(), Sprite.TRANS_MIRROR, screenWidth + characterIds[1] * portraitWidth - 1, 30, Graphics.TOP | Graphics.RIGHT);
                    }

                    if (gameMode >= 3) {
                        // lives 0 and 1 pick strings 69 and 70. At 2 or more, no heading is drawn.
                        if (lives < 2) {
                            drawText(g, readString(69 + lives), screenWidth >> 1, 8, 17, 16777215, 1);
                        }
                    } else {
                        drawText(g, readString(69), screenWidth >> 1, 8, 17, 16777215, 1);
                    }

                    if ((nowMillis() / 2) % 2 == 0) {

                        if (selectedIndex > 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT90, 11, 3 + screenHeight - 64, Graphics.TOP | Graphics.RIGHT);
                        }
                        // The right arrow shows only while an unlocked character lies further
                        // right.
                        if (selectedIndex < maxCharacterIndex) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT270, screenWidth - 4, 3 + screenHeight - 64, Graphics.TOP | Graphics.RIGHT);
                        }
                    }

                    leftHint = readString(14);

                    inputText = readString(16);

                    break;
                case 15:

                    int posX = (screenWidth >> 3) + 30, posY = (screenHeight >> 2) + 10;
                    // Letters A..Z in rows of nine: 9, 9 and 8 letters.
                    for (int letter = 0; letter < 26; letter++) {

                        // Letters 0, 9 and 18 start a new row 16 px lower at the left margin. The
                        // first row therefore sits at screenHeight / 4 + 26.
                        if ((letter % 9) == 0) {
                            posY += 16;
                            posX = screenWidth >> 3;
                        } else {
                            // Column step is three quarters of the width split in nine. With
                            // screenWidth 240, that is 180 / 9 = 20 px.
                            posX += (screenWidth * 6 / 8) / 9;
                        }

                        if (selectedIndex != letter || (nowMillis() / 2) % 2 == 0) {
                            drawText(g, "" + (char) (letter + 65), posX, posY, 20, selectedIndex != letter ? 16777215 : 0xf5a533, 1);
                        }
                    }
                    g.drawRect((screenWidth >> 1) - 20 - 4, ((screenHeight >> 1) - 2) + 30, 55, 20);
                    // The cursor is added only while the name has fewer than 4 characters.
                    drawText(g, enteredName + ((System.currentTimeMillis() % 2 == 0) ? ((enteredName.length() < 4) ? "_" : "") : ""), (screenWidth >> 1) - 20, (screenHeight >> 1) + 30, 20, 16777215, 1);
                    leftHint = readString(22);
                    // The confirm label appears only once at least one letter has been entered.
                    if (enteredName.length() > 0) {
                        inputText = readString(21);
                    } else {
                        inputText = "";
                    }

                    break;

                case 16:
                    drawMenuItems(g, 47, 49, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = readString(16);
                    break;
                case 17:
                    drawMenuItems(g, 95, 96, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = readString(16);
                    break;
                case 18:
                    baseX = 11;
                    cellSize = sprites[0].getWidth() / 6;
                    spacing = 11;
                    //portrait
                    drawCenteredImage(g, sprites[8 + characterIds[1]]);
                    if ((frameTick++) % 10 == 0) {
                        animFrame = (animFrame < 2) ? ++animFrame : 0;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.drawImage(sprites[13], screenWidth >> 1, 3 + screenHeight - 80, Graphics.HCENTER | Graphics.TOP);

                    //portraits
                    for (int slot = 0; slot < 5; slot++) {

                        g.setClip(((baseX - 0) + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize, cellSize + 4);

                        g.drawImage(sprites[0], baseX + slot * (spacing), screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                        if (slot != characterIds[1]) {
                            g.setColor(0);
                            g.setClip(((baseX - 0) + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize, cellSize + 4);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // While not all characters are unlocked, slots beyond hintIndex + 1 get
                        // the locked overlay.
                        if (maxCharacterIndex < 4) {
                            if (slot > hintIndex + 1) {
                                g.setClip(((baseX - 0) + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))) - 1, screenHeight - 72, cellSize, cellSize + 4);
                                g.drawImage(sprites[0], (baseX + (slot) * (spacing) - 5) - (5 - slot) * cellSize + 5, screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.setColor(0xFFFF00);
                    blinkTimer = (blinkTimer + 1) % 6;
                    if (blinkTimer < 3) {
                        g.drawRect((baseX + cellSize * characterIds[1]) + characterIds[1] * spacing, screenHeight - 72, cellSize - 1, cellSize + 2);
                    }

                    drawText(g, readString(102), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);

                    drawText(g, readString(50 + characterIds[1]), screenWidth >> 1, 42, 17, 0xf5a533, 1);

                    drawWrappedText(g, readString(85 + characterIds[1]), (screenWidth >> 1) + 10, 8, 78, 0);

                    inputText = "";
                    leftHint = readString(20);
                    // The right soft key is offered only on the first attempt in gameMode 0, with
                    // hintIndex 0 and maxCharacterIndex 0 or 4. Otherwise the label stays empty.
                    if (!((maxCharacterIndex == 4 || maxCharacterIndex == 0) && hintIndex == 0 && attemptCount == 1 && gameMode == 0)) {

                        break;
                    }

                    inputText = readString(16);

                    break;
                case 19:
                    baseX = 11;
                    // This screen never uses a selectedIndex below 3.
                    if (selectedIndex < 3) {
                        selectedIndex = 3;
                    }

                    spacing = 6;
                    // The list is drawn only while selectedIndex is below 10.
                    if (selectedIndex < 10) {
                        if (((nowMillis() / 2) % 2 == 0) && attackState < 11) {
                            g.drawImage(sprites[2], screenWidth >> 1, screenHeight - 32 - 6, Graphics.HCENTER | Graphics.TOP);
                        }

                        for (int key = 56; key <= 67; key++) {
                            // The list scrolls 4 px per attackState step. Rows are drawn only
                            // while their unshifted y is within 32..screenHeight-48, then placed
                            // 31 px lower.
                            if (32 + ((key - 56) * 16) - ((attackState * 16) / 4) >= 32 && ((32 + ((key - 56) * 16) - ((attackState * 16) / 4)) <= screenHeight - 48)) {
                                // The current entry blinks. The others are drawn every frame.
                                if ((((nowMillis() / 2) % 2 == 0) && attackState == key - 56) || attackState != key - 56) {

                                    // Entries past attackState show "?" instead of their key name.
                                    // The current entry is white.
                                    drawText(g, (key - 56 > attackState) ? "?" : getKeyName(key - 56), screenWidth >> 3, 63 + ((key - 56) * 16) - ((attackState * 16) / 4), 20, (attackState == key - 56 ? 16777215 : 0xf5a533), 1);
                                }
                                drawText(g, readString(key), (screenWidth >> 2) + 5, 63 + ((key - 56) * 16) - ((attackState * 16) / 4), 20, 0xf5a533, 0);
                            }

                        }
                        inputText = readString(144);
                        leftHint = "";

                        // The left key appears only on the last entry, 11.
                        if (attackState == 11) {
                            leftHint = readString(22);
                        }

                        if (blockTicks > 0) {

                            blockTicks--;
                            g.setColor(0x0);
                            g.fillRect(0, (screenHeight >> 1), screenWidth, glyphHeights[1]);
                            drawText(g, readString(messageId), screenWidth >> 1, (screenHeight >> 1), 17, 16777215, 1);

                        }
                    }
                    break;

                case 20:
                    drawWrappedText(g, readString(140), screenWidth - 40, (screenWidth - 20) / 16, (screenHeight >> 1) - 40, 1);
                    drawMenuItems(g, 17, 18, screenHeight - 112);
                    leftHint = readString(14);
                    inputText = "";
                    break;
                case 21:
                    drawWrappedText(g, readString(13), screenWidth - 32, (screenWidth - 48) / 16 - 1, 44, 1);
                    drawText(g, readString(6), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    leftHint = "";
                    inputText = readString(16);

                    break;
                case 22:
                    drawWrappedText(g, readString(9), screenWidth - 32, (screenWidth - 48) / 16 - 1, 44, 1);
                    drawText(g, readString(7), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    leftHint = "";
                    inputText = readString(16);
                    break;
                case 23:
                    drawMenuItems(g, 30, 31, screenHeight >> 1);
                    leftHint = readString(14);
                    inputText = readString(16);

                    break;
                case 24:
                    // Strings are indexed by gameMode - 4, so this screen assumes gameMode 4 or
                    // more.
                    drawText(g, readString(47 + gameMode - 4), screenWidth >> 1, screenHeight >> 7, 17, 16777215, 1);
                    drawWrappedText(g, readString(128 + gameMode - 4), screenWidth - 24, (screenWidth - 48) / 16, 96, 1);
                    if (gameMode == 6) {
                        g.setColor(0xffffff);
                        g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20, 30, 25);
                        drawText(g, "" + sliderValue, screenWidth >> 1, (screenHeight >> 1) + 25, 17, 16098611, 1);

                        if ((nowMillis() / 2) % 2 == 0) {

                            if (sliderValue > 60) {
                                g.drawImage(sprites[2], (screenWidth >> 1) - 3, (screenHeight >> 1) + 28 + 20, Graphics.TOP | Graphics.LEFT);
                            }
                            if (sliderValue < 180) {
                                g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT180, (screenWidth >> 1) - 5, (screenHeight >> 1) - 7 + 18, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        drawText(g, readString(149), (screenWidth >> 1) + 20, (screenHeight >> 1) + 27, 20, 0xf5a533, 1);
                    }

                    leftHint = readString(20);
                    inputText = readString(16);
                    break;
                case 25:
                    drawWrappedText(g, readString(131), screenWidth - 24, (screenWidth - 48) / 16, (screenHeight >> 1) - 48, 1);
                    drawMenuItems(g, 17, 18, (screenHeight >> 1) + 32);

                    leftHint = readString(14);
                    inputText = "";

                    break;
                case 26:

                    if (gameMode == 0) {
                        // Each bonus count is scaled: gems by 1000, items and blocks by 10, stars
                        // by 500. For example, 3 gems shows 3000.
                        for (int row = 0; row <= 3; row++) {
                            String label = readString(134 + row) + ' ';
                            switch (row) {
                                case 0:
                                    label += (bonusGems * 1000);
                                    break;
                                case 1:
                                    label += (bonusItems * 10);
                                    break;
                                case 2:
                                    label += (bonusBlocks * 10);
                                    break;
                                case 3:
                                    label += (bonusStars * 500);
                                    break;
                            }
                            // Each of strings 134..137 must contain ':'. The label left of it goes
                            // in one column, the value text from the ':' in the other.
                            int separatorIndex = label.indexOf(':');
                            drawText(g, label.substring(0, separatorIndex), 20, 80 + row * (16), 20, 16777215, 0);
                            drawText(g, label.substring(separatorIndex), (screenWidth >> 1) + 25, 80 + row * (16), 20, 16777215, 1);
                        }

                        drawText(g, readString(143), (screenWidth >> 1) - 40, screenHeight - 80, 17, 16777215, 0);

                        drawText(g, "" + score, (screenWidth >> 1), screenHeight - 80, 17, 16777215, 1);

                    }

                    if (gameMode == 2) {
                        drawText(g, score + "  " + readString(147), screenWidth >> 1, screenHeight >> 1, 17, 16777215, 1);
                    }
                    inputText = "";
                    leftHint = readString(20);
                    break;
            }

        } else {

            // Graphics.translate accumulates, so the shift by -frameTick must be undone after the
            // board is drawn.
            if (screenState == 31 || screenState == 35) {
                g.translate(0, -1 * frameTick);
            }

            boardRenderer.draw(g, 0, 0);

            // Restores the origin so the HUD and labels are not scrolled.
            if (screenState == 31 || screenState == 35) {
                g.translate(0, frameTick);
            }

            if (screenState == 30) {
                leftHint = "";
                inputText = readString(19);

                if (gameMode == 1) {
                    drawWrappedText(g, readString(71 + animPhase), screenWidth, (screenWidth - 20) / 16, 32, 1);
                    leftHint = "";
                    if (animPhase < 12) {
                        leftHint = readString(84);
                    }
                    inputText = readString(5);
                }
            }
            // The HUD is skipped on the scrolling screens 31 and 35 and in gameMode 1.
            if (!(screenState == 31 || screenState == 35 || gameMode == 1)) {

                if (gameMode == 0 || gameMode == 5) {

                    for (int heart = 0; heart < heartCounts[0]; heart++) {
                        g.drawImage(sprites[1], 45 + heart * (10), 28, Graphics.HCENTER | Graphics.TOP);
                    }

                    for (int heart = 0; heart < heartCounts[1]; heart++) {
                        g.drawImage(sprites[1], screenWidth - 45 - heart * (10), 28, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                g.drawImage(sprites[4], screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP);
                g.setColor(13548948);

                g.setColor(0xff0099);

                // health bars blink while they are catching up or low
                boolean flashHealth = true;
                // Health below 30 counts as low, as does a displayed value still above the real
                // one.
                if (attackTable[1][12] != attackTable[1][7] || attackTable[1][7] < 30) {
                    flashHealth = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashHealth = true;
                }
                if (flashHealth) {
                    // A 100 value fills 91 px. Player 1's bar grows rightward from x 136.
                    g.fillRect(136, 8, attackTable[1][12] * 91 / 100, 4);
                }

                flashHealth = true;
                if (attackTable[0][12] != attackTable[0][7] || attackTable[0][7] < 30) {
                    flashHealth = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashHealth = true;
                }
                if (flashHealth) {
                    // Player 0's bar is right-aligned to x 103 and grows leftward. For example, 50
                    // gives width 45 at x 58.
                    g.fillRect(12 + (91 - (attackTable[0][12] * 91 / 100)), 8, attackTable[0][12] * 91 / 100, 4);
                }

                g.setColor(0x66cc);
                boolean flashMana = true;
                // Unlike health, this gauge blinks when it is full at 100 and is steady otherwise.
                // 100 fills 45 px.
                if (attackTable[1][17] == 100) {
                    flashMana = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashMana = true;
                }
                if (flashMana) {
                    g.fillRect(147, 18, attackTable[1][17] * 45 / 100, 6);
                }

                flashMana = true;
                if (attackTable[0][17] == 100) {
                    flashMana = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashMana = true;
                }
                if (flashMana) {
                    g.fillRect(50 + (45 - (attackTable[0][17] * 45 / 100)), 18, attackTable[0][17] * 45 / 100, 6);
                }

                // The displayed value trails the real one: a gap above 3 snaps at once, a smaller
                // gap closes by 1 per paint. It never goes below 2, even when the real value is
                // lower.
                if (attackTable[1][12] > attackTable[1][7]) {
                    if (attackTable[1][12] - attackTable[1][7] > 3) {

                        attackTable[1][12] = attackTable[1][7];
                    } else {
                        attackTable[1][12]--;
                    }
                    if (attackTable[1][12] < 2) {
                        attackTable[1][12] = 2;
                    }

                }

                if (attackTable[0][12] > attackTable[0][7]) {
                    if (attackTable[0][12] - attackTable[0][7] > 3) {

                        attackTable[0][12] = attackTable[0][7];
                    } else {
                        attackTable[0][12]--;
                    }
                    if (attackTable[0][12] < 2) {
                        attackTable[0][12] = 2;
                    }
                }

                for (int player = 0; player < 2; player++) {

                    // The effect is shown over a player when the opponent's [9] has reached 100
                    // and the player's [5] is 1.
                    if (attackTable[1 - player][9] >= 100 && attackTable[player][5] == 1) {
                        int spriteX = attackTable[player][0];
                        int spriteY = 245;

                        g.setClip(spriteX - boardRenderer.offsetX - 18, spriteY - 20 - boardRenderer.offsetY - anchorOffsets[characterIds[player]], 36, 18);
                        // Six 36 x 18 frames side by side. nowMillis() / 17 % 6 picks the frame
                        // shown through the 36 px clip.
                        g.drawImage(sprites[3], spriteX - boardRenderer.offsetX - 18 - nowMillis() / 17 % 6 * 36, spriteY - 20 - boardRenderer.offsetY - anchorOffsets[characterIds[player]], Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);

                    }
                }

                int portraitWidth = sprites[0].getWidth() / 6;

                g.setClip(0, 18, portraitWidth, 40);
                // Shifting the sheet left by id * width puts cell id in the 0..width clip.
                g.drawImage(sprites[0], 0 - characterIds[0] * portraitWidth, 18, Graphics.TOP | Graphics.LEFT);
                if ((attackTable[0][3] & 8) != 0 && attackTable[0][4] == 1) {
                    g.setColor(0xff0000);
                    g.fillRect(0, 18, portraitWidth, 45);
                }

                g.setClip(screenWidth - portraitWidth, 18, portraitWidth, 40);

                g.drawRegion(sprites[0], 0, 0, sprites[0].getWidth(), sprites[0].getHeight(), Sprite.TRANS_MIRROR, screenWidth + characterIds[1] * portraitWidth, 18, Graphics.TOP | Graphics.RIGHT);

                if ((attackTable[1][3] & 8) != 0 && attackTable[1][4] == 1) {
                    g.setColor(0xff0000);
                    g.fillRect(screenWidth - portraitWidth, 12, portraitWidth, 45);
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                if (gameMode == 0 || gameMode == 5) {
                    drawText(g, "" + attemptCount, screenWidth >> 1, 2, 17, 16777215, 1);
                }
                if (gameMode == 2) {
                    drawText(g, "" + (hintIndex + 1), screenWidth >> 1, 2, 17, 16777215, 1);
                }

                // The clock is hidden in gameMode 1 and once finishedState is 2.
                if (gameMode != 1 && finishedState != 2) {
                    long baseMs = elapsedBaseMs;

                    // the clock stands still on these screens
                    if (screenState == 32 || screenState == 36 || bonusState == 2) {
                        baseMs += System.currentTimeMillis() - lastPaintTime;
                    }
                    // The cast applies to the millisecond difference before dividing. For example,
                    // frameCounter2 60000 with 15 s elapsed leaves 45.
                    int elapsedSeconds = (int) (System.currentTimeMillis() - baseMs) / 1000;
                    int remaining = frameCounter2 / 1000 - elapsedSeconds;

                    // The last 10 seconds flash a red box behind the number.
                    if (remaining < 11) {
                        if ((nowMillis() / 2) % 2 == 0) {

                            g.setColor(0xff, 0, 0);
                            g.fillRect(100, 30, 40, 9);

                        }
                    }
                    if (gameMode != 4) {
                        drawText(g, "" + remaining, screenWidth >> 1, 25, 17, 16777215, 1);
                    }
                }

                if (blockTicks > 0) {
                    if (bonusState == 2) {
                        inputText = "";
                        leftHint = readString(20);
                    }
                    blockTicks--;
                    // The message is drawn on every other paint, so it flickers while blockTicks
                    // counts down.
                    if ((blockTicks & 1) == 0) {
                        // Message 124 is prefixed with displayedLevel.
                        if (messageId == 124) {
                            drawWrappedText(g, "" + displayedLevel + readString(messageId), screenWidth, 8, 48, 2);
                        } else {
                            drawWrappedText(g, readString(messageId), screenWidth, 8, 48, bonusState == 2 ? 1 : 2);
                        }
                    }
                }

            }

            if (screenState == 31 || screenState == 35) {

                if (finishedState == 2) {
                    // The clip extends 100 px below the screen so the lower bar can be filled past
                    // the edge.
                    g.setClip(0, 0, screenWidth, screenHeight + 100);

                    g.setColor(0x0);
                    // Both black bars grow 2 px per frameTick, from the top and from the bottom.
                    g.fillRect(0, 0, screenWidth, frameTick * 2);
                    g.fillRect(0, screenHeight - frameTick * 2, screenWidth, frameTick * 2 + 100);

                    if (isGameOver) {
                        drawText(g, readString(117), screenWidth >> 1, 48, 17, 16777215, 2);
                    } else {
                        drawText(g, readString(94), screenWidth >> 1, 48, 17, 16777215, 2);
                    }

                } else {

                    if (currentScreen == 35 && finishedState != 2 && gameMode == 0) {
                        try {

                            Thread.sleep(20);
                        } catch (Exception ex) {
                        }
                        drawWrappedText(g, readString(103 + characterIds[0]), screenWidth - 24, (screenWidth - 20) / 16, (screenHeight >> 1) - 30, 1);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight + 100);
                    g.setColor(0x0);

                    g.fillRect(0, 0, screenWidth, 80 + 1);
                    g.fillRect(0, screenHeight - 80, screenWidth, 110);

                    // Banner images slide in from both sides as cameraY grows.
                    g.drawImage(sprites[18], -1 * screenWidth + cameraY - 8, 80 + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[18], screenWidth - cameraY + 8, 80 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - cameraY, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + cameraY, 80 + 1, Graphics.HCENTER | Graphics.TOP);

                    if (currentScreen != 33 && currentScreen != 35) {
                        drawText(g, readString(currentScreen), -1 * screenWidth + cameraY + 40, 116, 20, 16777215, 2);
                    } else {
                        drawText(g, readString(currentScreen), -1 * screenWidth + cameraY + 43, 116, 20, 16777215, 2);
                    }
                }
                inputText = "";
                leftHint = readString(118);
            }

            if (screenState == 32) {

                drawMenuItems(g, 36, 38, screenHeight >> 1);
                g.setColor(selectedIndex != 3 ? 0xffcc00 : 0xffffff);
                g.drawLine((screenWidth >> 1) - 5 + 10, (screenHeight >> 1) + 15 + 10, (screenWidth >> 1) - 5 + 10 + 50, (screenHeight >> 1) + 15 + 10);
                for (int step = 0; step <= 5; step++) {
                    if (step * 20 == menu.sliderPosition) {
                        g.drawImage(sprites[2], (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.drawLine((screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 20, (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 5 + 20);
                }

                drawText(g, readString(148), (screenWidth >> 1) - 30, (screenHeight >> 1) + 20, 17, selectedIndex != 3 ? 0xf5a533 : 0xffffff, 1);

                inputText = "";
                leftHint = readString(14);
            }

            if (screenState == 36) {

                drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 16, 17, 0xf5a533, 1);
                drawMenuItems(g, 17, 18, screenHeight >> 1);
                leftHint = readString(14);
                inputText = "";
            }

            if (screenState == 33) {
                if (attackState == 0 || attackState == 1) {
                    if (attackState == 1) {
                    }
                    // Caps the slide so the two lines stop at x 120 and screenWidth - 120.
                    if (frameTick > 120) {
                        frameTick = 120;
                    }

                    drawText(g, readString(97), frameTick, (screenHeight >> 1) - 32, 17, 16777215, 2);
                    drawText(g, readString(97 + attemptCount), screenWidth - frameTick, screenHeight >> 1, 17, 16777215, 2);
                } else if (attackState == 2) {

                    // Names slide from the edges toward the middle by at most 35 px.
                    int step = (cameraY > 35) ? 35 : cameraY;
                    drawText(g, readString(50 + characterIds[0]), screenWidth >> 1, 32 + step, 17, 0xf5a533, 2);
                    drawText(g, readString(150), screenWidth >> 1, (screenHeight >> 1) + 8, 17, 16777215, 1);
                    drawText(g, readString(50 + characterIds[1]), screenWidth >> 1, screenHeight - (32 + step), 17, 0xf5a533, 2);
                } else if (attackState == 5) {
                    if (cameraY > screenWidth - 64 && gameMode != 1) {

                        // Shift binds looser than + and -, so this is (cameraY + 10 - (screenWidth
                        // - 64)) * 4. With screenWidth 240 and cameraY 186, that gives 80.
                        drawText(g, readString(40), cameraY + 10 - (screenWidth - 64) << 2, (screenHeight >> 1) - 32, 17, 16777215, 2);
                    }
                }
                inputText = "";
                leftHint = "";
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (screenState == 34) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - cameraY, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + cameraY, 80 + 1, Graphics.HCENTER | Graphics.TOP);
                drawText(g, readString(41), screenWidth >> 1, screenHeight >> 1, 17, 16777215, 2);
                inputText = "";
                leftHint = readString(20);
            }

            if (screenState == 37) {
                if (currentScreen == 35 && gameMode == 0) {
                    boardRenderer.update();
                    fadeStep++;
                    int stage = 1;
                    // Each sequence frame is held for 4 paints, since fadeStep / 4 picks the
                    // frame.
                    int frame = sequenceFrame(characterIds[0], stage, fadeStep / 4);
                    int variant = 0;
                    int nearOffset = isNear(characterIds[0], stage, fadeStep / 4, true);
                    if ((characterIds[0] == 0 && stage == 15 && frame == 39) || (stage == 9 && frame == 59)) {
                        variant = 4;
                    }
                    int yOffset = 0;
                    if (characterIds[0] == 2 && (frame == 31 || frame == 32)) {
                        yOffset = 15;
                    }

                    if (characterIds[0] == 1 && frame == 37) {
                        yOffset = 38;
                    }

                    boardRenderer.drawSprite((screenWidth >> 3) + nearOffset + boardRenderer.offsetX + 5, (screenHeight >> 1) + yOffset + boardRenderer.offsetY + 18, frame, 0, variant);
                    boardRenderer.draw(g, 0, 0);
                    // The loop restarts once every frame of the sequence has been held 4 paints.
                    if (fadeStep >= ((GameConstants.attackSequences[characterIds[0]][stage].length) * 1 * 4)) {
                        fadeStep = 0;
                    }
                } else {
                    g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - cameraY, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + cameraY, 80 + 1, Graphics.HCENTER | Graphics.TOP);
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                if (currentScreen == 35 && gameMode == 0) {
                    drawWrappedText(g, readString(119 + characterIds[0]), screenWidth >> 1, 8, (screenHeight >> 1) - 60, 1);
                } else {
                    // In gameMode 0 and 2, this screen always shows message 139, overwriting
                    // messageId.
                    if (gameMode == 0 || gameMode == 2) {
                        messageId = 139;
                    }

                    drawText(g, readString(messageId), screenWidth >> 1, (screenHeight >> 1) - 16, 17, 16777215, 2);
                }
                inputText = "";
                leftHint = readString(20);
            } else if (screenState == 38) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - cameraY, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + cameraY, 80 + 1, Graphics.HCENTER | Graphics.TOP);

                drawText(g, readString(151), screenWidth >> 1, (screenHeight >> 2) + 16, 17, 0xf5a533, 1);
                drawMenuItems(g, 17, 18, screenHeight >> 1);
                leftHint = readString(14);
            }
        }

        // Anchor 20 is TOP | LEFT, 24 is TOP | RIGHT and 17 is TOP | HCENTER. 16777215 is white.
        drawText(g, leftHint, 0, screenHeight - 16 - 5, 20, 16777215, 1);
        drawText(g, inputText, screenWidth, screenHeight - 16 - 5, 24, 16777215, 1);

        // Runs after everything else so the white covers the whole frame. The flag is cleared, so
        // the flash lasts one paint.
        if (flashPending) {
            flashTimer = 10;
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            flashPending = false;
            try {

                // Holding the paint thread keeps the white frame on screen for 200 ms.
                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }

        // Counts down once per paint, so cooldown is measured in frames.
        if (cooldown > 0) {
            cooldown--;
        }

        // Requests a collection once usedMemoryKb() reports more than 500.
        if (usedMemoryKb() > 500) {
            System.gc();
        }

    }

}
