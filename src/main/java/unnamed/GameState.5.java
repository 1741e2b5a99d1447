/*
 * Draws every screen of a full-screen game canvas from one paint method, picking what to draw from
 * the static gameState code. Codes below -2 are splash and intro screens. Codes from -2 to 29 are
 * menus, help, selection, name-entry and result screens drawn over a shared background. Codes 30
 * and above are in-match screens: the Engine renderer draws them first and a HUD goes on top.
 * Painting also changes state: it advances blink counters and slide offsets, drains the displayed
 * health bars, resets per-screen cursors when the screen changes and counts down message timers,
 * so each paint moves these animations one step. Each screen puts its soft-key captions into
 * leftLabel and rightLabel, and these are drawn last in the bottom corners.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas, so paint owns the whole display, including the bottom soft-key row that this
 * class fills itself with leftLabel and rightLabel.
 */
public final class GameState extends FullCanvas implements Runnable {
    public static int loadTotal = 0;
    public static int hitFlash = 0;
    /**
     * Blink phase for the yellow selection frame on the portrait strips. Paint advances it modulo
     * 6 and draws the frame only while it is below 3, so the frame shows for three paints and
     * hides for three.
     */
    private int selectionBlink = 0;
    /**
     * Shown on the mode 0 result screen multiplied by 10, in the second row.
     */
    private int healthBonus = 0;
    /**
     * Shown on the mode 0 result screen multiplied by 10, in the third row.
     */
    private int timeBonus = 0;
    /**
     * Shown on the mode 0 result screen multiplied by 500, in the fourth row.
     */
    private int perfectRounds = 0;
    /**
     * Shown on the mode 0 result screen multiplied by 1000, in the first row.
     */
    private int matchesWon = 0;
    /**
     * When 2, the HUD clock freezes the same way it does on pause screens 32 and 36, the overlay
     * sets its captions, and wrapped messages get 1 instead of 2 as their last argument.
     */
    private byte superHintState = 0;
    /**
     * Edited on the mode 6 briefing screen. The plain indicator shows only while the value is
     * above 60 and the vertically flipped one only while it is below 180, so the screen presents a
     * range of 60 to 180.
     */
    private int timeLimitSeconds = 60;
    /**
     * Printed after text 165 on the mode 0 result screen, and together with text 169 on the mode 2
     * result screen.
     */
    private int levelIndex;
    /**
     * Read as milliseconds: the HUD shows roundTimeLimit / 1000 minus the elapsed whole seconds as the
     * remaining time.
     */
    private static int roundTimeLimit = 0;
    /**
     * Shared sprite table addressed by fixed slots. images[5] is used as a horizontal strip of six
     * equal portrait frames, images[14] as a scroll indicator that is drawn rotated or flipped,
     * and images[26] as the icon repeated roundWins times.
     */
    private static Image[] images;
    /**
     * Text index of the result title on the intro panels. Titles 41 and 43 sit 5 px further right.
     * Title 43 in mode 0 also adds wrapped text on the intro and the animated preview on screen
     * 37.
     */
    private static int resultId = -1;
    /**
     * Highest slot drawn plain in the portrait strips. Each slot above it gets a second clip drawn
     * over it that lands on the sixth frame of images[5]: the draw x is shifted left by (5 - slot)
     * frame widths plus the slot's own frame widths, which totals 5 frames. The right-hand
     * indicator shows only while the selection is below it.
     */
    private byte unlockedCount = 0;
    /**
     * On screen 18, while unlockedCount is below 4, slots above ladderStage + 1 get the sixth-frame
     * overlay. In mode 2 the HUD prints ladderStage + 1 at the top centre.
     */
    private byte ladderStage = -1;
    /**
     * Column in the images[5] portrait strip for side 0 and side 1. It also picks texts 58, 101,
     * 119 and 141 plus the choice, and the fighterHeights entry. Screen 13 skips a side whose entry is
     * -1.
     */
    public static byte[] choices = new byte[2];
    /**
     * Only saveData[0] is read here: a negative value starts the screen 12 menu at index 51 instead of
     * 50.
     */
    private int[] saveData;
    /**
     * Centred image for screens -6, -5 and -3. Screen -6 shows only black until this is set.
     */
    private Image titleImage;
    /**
     * Drawn on screen -5 through 46- and 51-pixel-wide clips, so each reveal step shows only one
     * part of it.
     */
    private Image arrowsImage;
    /**
     * Drawn on screen -5 through 77 by 16 clips: once from its left edge, and once shifted 77 px
     * left so that its second 77-pixel section falls inside the clip.
     */
    private Image beatImage;
    /**
     * Draws the match scene on screens 30 and above and the animated previews on screens 19 and
     * 37. Its offsetX and offsetY also place HUD effects and preview sprites relative to the view.
     */
    private Engine engine;
    /**
     * Counter with several uses. On the selection screens it counts paints, and blinkFrame steps
     * every tenth one. On screens 31 and 35 it gives the vertical shift and the height of the
     * closing bars. On screen 33 it is the x position of the sliding captions, capped at 120.
     */
    private int animFrame = 0;
    public static Thread gameThread;
    /**
     * Base of the match clock in milliseconds, compared with System.currentTimeMillis on every HUD
     * paint.
     */
    private static long startTime = 0L;
    /**
     * Moment the clock was held. While paused, the base becomes startTime + (now - pauseStart), so
     * now minus the base is always pauseStart - startTime. Example: startTime 1000, pauseStart 6000, now
     * 9000 gives a base of 4000, which is 5 seconds, the same value shown at 6000.
     */
    private long pauseStart = 0L;
    /**
     * Screen code read at the start of every paint. Negative codes are splash screens, codes below
     * 30 are drawn over drawBackground, and codes 30 and above go through the engine.
     */
    public static byte gameState = 0;
    /**
     * Mode number; the values 0 to 6 are checked here. Mode 1 hides the HUD and shows texts from
     * 87. Mode 6 adds the timeLimitSeconds editor. Screen 24 uses texts 55 + mode - 4 and 150 + mode -
     * 4, so there it expects at least 4.
     */
    private static byte mode;
    /**
     * gameState seen by the previous paint. Its initial -1 differs from the initial gameState of
     * 0, so the first real paint runs the per-screen reset.
     */
    private byte previousState = -1;
    /**
     * Layout basis for most coordinates. Several fills still use the fixed sizes 240, 86 and 320,
     * and paint refuses heights below 320.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Selected entry on menu screens. On a screen change paint sets it to 0, or to 1 for screens
     * 14, 6, 36 and 25. Screen -5 uses it as an x position. Screen 19 uses it as a page selector
     * by range: below 3, below 10, below 20, below 30 and below 40.
     */
    private int currentItem = 0;
    /**
     * Number placed in front of text 146 when the in-match overlay shows that text.
     */
    private int comboBonus = 0;
    /**
     * Per-slot choice shown on screen 19. A value v above 0 shows text 135 + v - 10, so stored
     * values start at 10 and match captions 135 to 137 on the preview page for editRow 0. Example:
     * 11 shows text 136.
     */
    private static int[] specialMoves;
    /**
     * Second-row counterpart of specialMoves. A value v above 0 shows text 138 + v - 13, matching
     * captions 138 to 140 on the preview page when editRow is not 0.
     */
    private static int[] altSpecialMoves;
    /**
     * Portrait slot being edited on screen 19 pages 20 to 39. It is also the first index into the
     * animation tables used by the preview.
     */
    private static int editSlot = 0;
    /**
     * 0 selects animation rows 10 to 12 and captions from 135. Any other value selects rows 13 to
     * 15 and captions from 138.
     */
    private static int editRow = 0;
    /**
     * Per-side values read by the HUD. [0] is a horizontal position compared with
     * engine.offsetX. Bit 8 of [3] together with [4] == 1 tints the portrait red. [5] == 1 while
     * the opponent's [9] is at least 100 shows the effect strip. [7] is target health, [12] is
     * displayed health that drains toward [7], and [17] is a meter out of 100.
     */
    public static int[][] playerStats = new int[2][18];
    /**
     * Set to 10 each time the pending white flash is painted.
     */
    private int shakeTicks = 0;
    /**
     * Requests a single white flash. The next full paint fills the screen white, clears this flag
     * and sleeps 200 ms before returning.
     */
    private static boolean superHitLanded = false;
    /**
     * Tick for the preview animations. The frame index is previewTick / 4, so each frame lasts four
     * paints, and the tick wraps to 0 at four times the sequence length.
     */
    private int previewTick = 0;
    /**
     * Step counter for timed sequences. On intro screen -5 it reveals pieces after steps 0, 3, 9
     * and 14. On screens 31 and 35 it slides the side panels in. On screen 33 it slides names and
     * captions.
     */
    private int phaseTimer = 0;
    /**
     * Printed at the HUD top centre in modes 0 and 5, and picks text 113 + roundNumber on screen 33.
     * Screen 18 shows its right caption only when this is 1.
     */
    private byte roundNumber = 1;
    /**
     * Per-side count of images[26] icons in modes 0 and 5. Side 0's icons run right from x 45 and
     * side 1's run left from screenWidth - 45, both spaced 10 px apart.
     */
    private byte[] roundWins = {0, 0};
    /**
     * In mode 1 on screen 30 picks text 87 + tutorialStep. Left caption text 100 appears only while
     * this is below 12.
     */
    private int tutorialStep = 0;
    /**
     * Per-fighter height above y 220 for the effect strip, indexed through choices.
     */
    private static int[] fighterHeights = {76, 79, 76, 90, 80};
    /**
     * Intro x position stored at two-thirds scale and drawn at 3 * arenaWidth / 2; for example 32
     * becomes 48.
     */
    private int arenaWidth;
    /**
     * Intro x position for the second beatImage piece, at the same two-thirds scale; for example
     * 98 becomes 147, then shifted 77 px left for the image draw.
     */
    private int cameraX = 0;
    /**
     * Intro x position for the second arrowsImage piece at two-thirds scale; for example 122
     * becomes 183.
     */
    private int cameraY = 0;
    /**
     * Caption drawn at the bottom-left corner after every full paint; each screen overwrites it.
     */
    private String leftLabel = "";
    /**
     * Caption drawn right-aligned at the bottom-right corner after every full paint.
     */
    private String rightLabel = "";
    /**
     * Screen 3 numbers indexed [page][row], with cursorIndex as the page. Page 1 appends text 169
     * to each number.
     */
    private static int[][] scoreTable;
    /**
     * Screen 3 row captions. nameTable[0].length sets the row count for every page.
     */
    private static String[][] nameTable;
    /**
     * Screen 3 portrait frame per row: the strip is shifted left by count frame widths so that
     * frame falls inside the clip.
     */
    private static int[][] characterTable;
    /**
     * Shared cursor whose meaning depends on the screen: scroll offset on screen 2, page on screen
     * 3, colour phase on screen 13, key row or slot on screen 19, highlighted caption on the
     * preview page, and sub-phase on screen 33. Paint resets it to 0 whenever the screen changes.
     */
    public static int cursorIndex = 0;
    /**
     * Name typed on screen 15. A caret is shown on paints where System.currentTimeMillis() % 4 is
     * 0, and the confirm caption appears only once the name is non-empty.
     */
    private String enteredName = "";
    /**
     * On screen 13 in modes 3 and above, shows text 82 + flashCount while it is below 2 and
     * nothing after. Paint resets it on a screen change.
     */
    private int flashCount = 0;
    /**
     * Stopped when the small-screen notice replaces screen -3.
     */
    private AudioPlayer audio;
    /**
     * First of four per-fighter bars on screen 13, values out of 5. The bar width is value *
     * (screenWidth / 4) / 5; with screenWidth 240 a value of 3 gives 36 px.
     */
    private static int[] barLengthsA = {3, 3, 2, 4, 5};
    /**
     * Second bar on screen 13, same scale as barLengthsA.
     */
    private static int[] barLengthsB = {4, 4, 5, 4, 3};
    /**
     * Third bar on screen 13, same scale. A full value of 5 gets the cycling outline colour.
     */
    private static int[] attackCooldowns = {5, 3, 2, 5, 5};
    /**
     * Fourth bar on screen 13, same scale.
     */
    private static int[] barLengthsD = {4, 3, 4, 3, 3};
    /**
     * Per-step x for the clipped images[18] frame on screen 33 phase 1. The step index is capped
     * and then alternates between 10 and 11, so entries after 11 are never read.
     */
    private int[] arcX = {123, 115, 102, 98, 106, 113, 116, 116, 116, 116, 116, 116, 116, 116};
    /**
     * Per-step y matching arcX.
     */
    private int[] arcY = {105, 114, 114, 102, 90, 83, 83, 83, 83, 83, 83, 83, 83};
    /**
     * Which 105-pixel-wide frame of images[18] each step shows. The clip is 105 wide, so only that
     * frame is visible.
     */
    private int[] frameIndex = {0, 1, 2, 3, 4, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * DirectGraphics transform for images[12] per step. 8192 is FLIP_HORIZONTAL, so once the step
     * alternates between 10 and 11 the image flips on every other paint.
     */
    private int[] flags = {0, 0, 0, 0, 0, 0, 8192, 0, 8192, 0, 8192, 0, 8192, 0};
    /**
     * [0] is the row step and [1] the row offset for the stat rows on screen 13. [1] is also the
     * height of the message strip on screen 19.
     */
    private static int[] cellHeights;
    /**
     * When 2 on screens 31 and 35, paint draws closing black bars with text 110 or 133 instead of
     * the intro panels. While it is 2 the HUD clock is not drawn.
     */
    static byte replayState;
    /**
     * Cycles 0, 1, 2, advancing on every tenth paint of the selection screens.
     */
    private static byte blinkFrame;
    /**
     * Paints left for an overlay message. Screens 12 and 19 show text messageId on every remaining
     * paint. In a match the counter is decremented first and the text is drawn only on even
     * values, so it blinks.
     */
    private byte messageTicks = 0;
    /**
     * Text index of the overlay message. Screen 37 forces it to 161 in modes 0 and 2.
     */
    private int messageId = 0;
    /**
     * Makes the closing bars show text 133 instead of 110.
     */
    private boolean timeUp;
    /**
     * Holds the first Graphics passed to paint. That first call only stores it and draws nothing.
     */
    private Graphics cachedGraphics = null;
    /**
     * Last screen code printed to the console. -100 differs from every screen code, so the first
     * drawn screen is printed.
     */
    private int lastPage = -100;

    public final void paint(Graphics canvas) {
        // Screens shorter than 320 px (e.g. landscape) only get a notice
        if (getHeight() < 320) {
            // A notice replaces screen -3 and the match screen 30, so their audio and hideNotify
            // handling run here before the early return.
            if (gameState == -3) {
                audio.stop();
            }
            if (gameState == 30) {
                hideNotify();
            }
            // The notice uses a fixed 320 by 240 fill and text centred on the real width and
            // height, 20 px above and below the middle.
            canvas.setColor(0);
            canvas.fillRect(0, 0, 320, 240);
            canvas.setColor(255, 255, 255);
            canvas.drawString("This Game does not support this mode.", getWidth() / 2, (getHeight() - 20) / 2, 17);
            canvas.drawString("Slide back to resume", getWidth() / 2, (getHeight() + 20) / 2, 17);
            return;
        }
        // The first drawing call only caches the Graphics and skips the frame. Everything below
        // runs from the second paint onward.
        if (cachedGraphics == null) {
            cachedGraphics = canvas;
            return;
        }
        // DirectGraphics is used for the FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384) and
        // ROTATE_90/270 (90, 270) drawImage transforms used throughout.
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(canvas);
        if (lastPage != gameState) {
            System.out.println(new StringBuffer().append("PAGE  ").append(gameState).toString());
        }
        lastPage = gameState;
        // A screen change resets the shared cursor fields so one screen's values do not leak into
        // the next. The four listed screens preselect entry 1 instead of 0.
        if (gameState != previousState) {
            previousState = gameState;
            currentItem = 0;
            if (gameState == 14 || gameState == 6 || gameState == 36 || gameState == 25) {
                currentItem = 1;
            }
            cursorIndex = 0;
            flashCount = 0;
            messageTicks = 0;
        }
        // Screens below 30 fill the background first: most with drawBackground, and codes -3 and
        // lower with black. Screen -8 draws itself completely and returns.
        if (gameState < 30) {
            if (gameState > -3) {
                drawBackground(canvas);
            } else {
                // Screen -8 builds a picture in stages driven by cursorIndex. Each image is drawn
                // twice, once normally to the right of x and once horizontally flipped at x, which
                // gives mirrored pairs. While the stages run, growing clips reveal the parts from
                // the bottom up.
                if (gameState == -8) {
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, screenWidth, screenHeight);
                    // Stage one, cursorIndex below 21: only images[2] shows, and the clip grows
                    // upward one pixel per step.
                    if (cursorIndex < 21) {
                        canvas.setClip(60, 195 - cursorIndex + 31, screenWidth, cursorIndex + 66);
                        canvas.drawImage(images[2], 60 + images[2].getWidth(), 195 - cursorIndex + 67, 20);
                        directGraphics.drawImage(images[2], 60, 195 - cursorIndex + 67, 20, 8192);
                    } else if (cursorIndex < 33) {
                        canvas.drawImage(images[2], 60 + images[2].getWidth(), 246, 20);
                        directGraphics.drawImage(images[2], 60, 246, 20, 8192);
                        canvas.setClip(53, 141 - (cursorIndex - 21) + 25, screenWidth, cursorIndex - 21);
                        canvas.drawImage(images[3], 53 + images[3].getWidth(), 161 - (cursorIndex - 21) + 20, 20);
                        directGraphics.drawImage(images[3], 53, 161 - (cursorIndex - 21), 20, 8192);
                    }
                    // From 22 to 118, images[2] is fixed, images[3] is revealed until 33 and then
                    // fixed at y 149, and images[4] rises and is revealed above them. From 119 on
                    // the else branch draws all three at their final places.
                    if (cursorIndex > 21 && cursorIndex < 119) {
                        canvas.drawImage(images[2], 60 + images[2].getWidth(), 246, 20);
                        directGraphics.drawImage(images[2], 60, 246, 20, 8192);
                        if (cursorIndex > 33) {
                            canvas.drawImage(images[3], 112, 149, 20);
                            directGraphics.drawImage(images[3], 53, 149, 20, 8192);
                        } else {
                            canvas.setClip(53, 141 - (cursorIndex - 21) + 20, screenWidth, cursorIndex - 21);
                            canvas.drawImage(images[3], 112, 141 - (cursorIndex - 21) + 20, 20);
                            directGraphics.drawImage(images[3], 53, 141 - (cursorIndex - 21) + 20, 20, 8192);
                        }
                        canvas.setClip(16, 130 - (cursorIndex - 21) + 43, screenWidth, cursorIndex - 21 + 30);
                        canvas.drawImage(images[4], 119, 130 - (cursorIndex - 21) + 46 - 9, 20);
                        directGraphics.drawImage(images[4], 16, 130 - (cursorIndex - 21) + 46 - 9, 20, 8192);
                    } else if (cursorIndex >= 100) {
                        canvas.drawImage(images[2], 60 + images[2].getWidth(), 246, 20);
                        directGraphics.drawImage(images[2], 60, 246, 20, 8192);
                        canvas.drawImage(images[3], 112, 149, 20);
                        directGraphics.drawImage(images[3], 53, 149, 20, 8192);
                        canvas.drawImage(images[4], 122, 67, 20);
                        directGraphics.drawImage(images[4], 13, 67, 20, 8192);
                    }
                    // Full clip is restored before the fixed foreground images and the dots.
                    // substring(0, cursorIndex % 4) gives 0 to 3 dots; for example 6 gives two.
                    canvas.setClip(0, 0, screenWidth, screenHeight);
                    canvas.drawImage(images[1], 8 + images[1].getWidth(), 65, 20);
                    directGraphics.drawImage(images[1], 8, 65, 20, 8192);
                    canvas.drawImage(images[0], 35, 105, 20);
                    canvas.setColor(16711680);
                    canvas.drawString(new String("....").substring(0, cursorIndex % 4), screenWidth * 3 / 4, 220, 20);
                    return;
                }
                canvas.setColor(0);
                canvas.fillRect(0, 0, screenWidth, screenHeight);
            }
            switch (gameState) {
                case -9:
                    drawWrappedText(canvas, getText(11), screenWidth - 20, (screenWidth - 20) / 17, (screenHeight >> 1) - 50, 1);
                    break;
                case -7:
                    drawWrappedText(canvas, getText(163), screenWidth, (screenWidth - 20) / 17, (screenHeight >> 1) - 30, 1);
                    drawMenu(canvas, 17, 18, (screenHeight >> 1) + 30);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                case -6:
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, getWidth(), getHeight());
                    if (titleImage == null) {
                        return;
                    }
                    canvas.drawImage(titleImage, getWidth() / 2, getHeight() / 2 - 15, 3);
                    break;
                // Screen -5 is a timed reveal. Each piece appears once phaseTimer passes its
                // threshold, and its x comes from a field set by the step switch below.
                case -5:
                    canvas.fillRect(0, 0, getWidth(), getHeight());
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e1) {}
                    canvas.drawImage(titleImage, getWidth() / 2, getHeight() / 2 - 15, 3);
                    // Each piece is drawn through its own clip and the full clip is restored right
                    // after, so later pieces are not cut.
                    if (phaseTimer >= 0) {
                        canvas.setClip(3 * arenaWidth / 2, 244, 77, 16);
                        canvas.drawImage(beatImage, 3 * arenaWidth / 2, 244, 20);
                        canvas.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (phaseTimer > 3) {
                        canvas.setClip(3 * currentItem / 2, 265, 46, 22);
                        canvas.drawImage(arrowsImage, 3 * currentItem / 2, 265, 20);
                        canvas.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (phaseTimer > 9) {
                        canvas.setClip(3 * cameraX / 2, 244, 77, 16);
                        canvas.drawImage(beatImage, 3 * cameraX / 2 - 77, 244, 20);
                        canvas.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (phaseTimer > 14) {
                        canvas.setClip(3 * cameraY / 2, 265, 51, 22);
                        canvas.drawImage(arrowsImage, 3 * cameraY / 2 - 49, 265, 20);
                        canvas.setClip(0, 0, getWidth(), getHeight());
                    }
                    // Positions set here take effect on the next paint, because the drawing above
                    // has already used the old values. Step 3 sets currentItem to 0 before the
                    // arrows first appear at step 4.
                    switch (phaseTimer) {
                        case 0:
                            arenaWidth = 0;
                            break;
                        case 1:
                            arenaWidth = 16;
                            break;
                        case 2:
                            arenaWidth = 32;
                            break;
                        case 3:
                            currentItem = 0;
                            break;
                        case 4:
                            currentItem = 23;
                            break;
                        case 5:
                            currentItem = 63;
                            break;
                        case 6:
                            currentItem = 103;
                            break;
                        case 7:
                            currentItem = 123;
                            break;
                        case 8:
                            cameraX = 148;
                            break;
                        case 9:
                            cameraX = 128;
                            break;
                        case 10:
                            cameraX = 108;
                            break;
                        case 11:
                            cameraX = 98;
                            break;
                        case 12:
                            cameraX = 88;
                            break;
                        case 13:
                            cameraX = 98;
                            break;
                        case 14:
                            cameraY = 0;
                            break;
                        case 15:
                            cameraY = 19;
                            break;
                        case 16:
                            cameraY = 49;
                            break;
                        case 17:
                            cameraY = 99;
                            break;
                        case 18:
                        case 20:
                            cameraY = 119;
                            break;
                        case 19:
                            cameraY = 122;
                            break;
                        default:
                            break;
                    }
                    break;
                // Screen -3 shows text 164 only on paints where nowMillis() / 2 is even, so the
                // prompt blinks.
                case -3:
                    canvas.drawImage(titleImage, getWidth() / 2, getHeight() / 2, 3);
                    if (nowMillis() / 2 % 2 == 0) {
                        drawText(canvas, getText(164), screenWidth >> 1, screenHeight - 30, 17, 12303291, 0);
                    }
                    rightLabel = "";
                    leftLabel = "";
                    break;
                case 0:
                    drawMenu(canvas, 0, 7, (screenHeight >> 1) + 8);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                case 1:
                    drawMenu(canvas, 35, 36, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(15);
                    break;
                // Screen 2 is a scrolled list of rows 17 px apart. Row r is drawn only while 34 +
                // r*17 - cursorIndex lies between 23 and 180. Example: with cursorIndex 0, row 0
                // is at y 74.
                case 2:
                    {
                        // The bottom indicator shows while cursorIndex is below 60 and the
                        // vertically flipped top one while it is above 0, so 0 to 60 is the scroll
                        // range the screen presents.
                        if (nowMillis() / 2 % 2 == 0) {
                            if (cursorIndex < 60) {
                                canvas.drawImage(images[14], screenWidth >> 1, screenHeight - 34 - 8, 17);
                            }
                            if (cursorIndex > 0) {
                                DirectUtils.getDirectGraphics(canvas).drawImage(images[14], screenWidth >> 1, 48, 17, 16384);
                            }
                        }
                        StringBuffer buffer = new StringBuffer(0);
                        // Rows 64 to 71 are the key name plus the text. Each line is split at its
                        // first '-' (char 45): the left part goes at screenWidth/8 and the rest,
                        // with the '-', goes at the centre minus 10.
                        for (int i1 = 64; i1 <= 71; i1++) {
                            buffer.setLength(0);
                            buffer.append(new StringBuffer().append(getKeyName(i1 - 64)).append(getText(i1)).toString());
                            if (34 + (i1 - 64) * 17 - cursorIndex >= 23 && 34 + (i1 - 64) * 17 - cursorIndex <= 180) {
                                int indexOf = buffer.toString().indexOf(45);
                                drawText(canvas, buffer.toString().substring(0, indexOf), screenWidth >> 3, 84 + (i1 - 64) * 17 - cursorIndex + 5 - 15,
                                        20, 6710886, 0);
                                drawText(canvas, buffer.toString().substring(indexOf), (screenWidth >> 1) - 10,
                                        84 + (i1 - 64) * 17 - cursorIndex + 5 - 15, 20, 6710886, 0);
                            }
                        }
                        for (int i1 = 72; i1 <= 76; i1++) {
                            buffer.setLength(0);
                            if (34 + (i1 - 64) * 17 - cursorIndex >= 23 && 34 + (i1 - 64) * 17 - cursorIndex <= 180) {
                                // Rows 72 to 75 build a combination of key names: an even offset
                                // uses key 1 and an odd one key 2, joined with key 4 for 72 and 73
                                // and key 5 for 74 and 75. Row 76 is plain text.
                                if (i1 < 76) {
                                    String s1 = (i1 - 72) % 2 == 0 ? getKeyName(1) : getKeyName(2);
                                    String s2 = new StringBuffer().append(s1).append("+").toString();
                                    String s3 = new StringBuffer().append(s2)
                                            .append(i1 > 73 ? getKeyName(5) : getKeyName(4)).toString();
                                    buffer.append(new StringBuffer().append(s3).append(getText(i1)).toString());
                                    int indexOf = buffer.toString().indexOf(45);
                                    drawText(canvas, buffer.toString().substring(0, indexOf), screenWidth >> 3,
                                            84 + (i1 - 64) * 17 - cursorIndex + 5 - 15, 20, 6710886, 0);
                                    drawText(canvas, buffer.toString().substring(indexOf), (screenWidth >> 1) - 10,
                                            84 + (i1 - 64) * 17 - cursorIndex + 5 - 15, 20, 6710886, 0);
                                } else {
                                    drawText(canvas, getText(i1), screenWidth >> 3, 84 + (i1 - 64) * 17 - cursorIndex + 5 - 15, 20, 6710886, 0);
                                }
                            }
                        }
                        drawText(canvas, getText(1), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                        leftLabel = "";
                        rightLabel = getText(15);
                        break;
                    }
                // Screen 3 shows one page of the three tables, selected by cursorIndex. Rows are
                // 37 px apart from y 51, and each has a name, a right-aligned number and a
                // portrait frame.
                case 3:
                    drawText(canvas, getText(cursorIndex + 51), screenWidth >> 1, 34, 17, 6710886, 1);
                    for (int i1 = 0; i1 < nameTable[0].length; i1++) {
                        int i2 = 51 + i1 * 37;
                        drawText(canvas, nameTable[cursorIndex][i1], 74, i2 + 19, 20, 12303291, 1);
                        drawText(canvas, new StringBuffer().append("").append(scoreTable[cursorIndex][i1])
                                .append(cursorIndex == 1 ? new StringBuffer().append(" ").append(getText(169)).toString() : "")
                                .toString(), screenWidth - 35, i2 + 19, 24, 6710886, 1);
                        // Frame width is one sixth of the strip. The clip is one pixel wider than
                        // a frame.
                        int i3 = images[5].getWidth() / 6;
                        canvas.setClip(35, i2 + 2, i3 + 1, images[5].getHeight() - 6 + 9);
                        canvas.drawImage(images[5], 22 - characterTable[cursorIndex][i1] * i3 + 13 + 1, i2 - 3 + 10, 20);
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // The rotated indicators point toward the other page: page 1 draws the
                    // 270-degree one on the left, and page 0 the 90-degree one on the right.
                    if (nowMillis() / 2 % 2 == 0) {
                        if (cursorIndex == 1) {
                            directGraphics.drawImage(images[14], (screenWidth >> 1) - 40, 36, 20, 270);
                        } else if (cursorIndex == 0) {
                            directGraphics.drawImage(images[14], (screenWidth >> 1) + 50, 36, 20, 90);
                        }
                    }
                    drawText(canvas, getText(2), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                    leftLabel = "";
                    rightLabel = getText(15);
                    break;
                case 4:
                    drawMenu(canvas, 30, 32, screenHeight >> 1);
                    canvas.setColor(currentItem != 3 ? 16763904 : 16777215);
                    drawText(canvas, getText(3), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                    leftLabel = getText(14);
                    rightLabel = getText(15);
                    break;
                case 5:
                    drawMenu(canvas, 6, 7, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(15);
                    break;
                case 6:
                case 14:
                    drawText(canvas, getText(25), screenWidth >> 1, (screenHeight >> 2) + 17 + 35, 17, 6710886, 1);
                    drawMenu(canvas, 17, 18, (screenHeight >> 1) + 25);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                case 7:
                    drawText(canvas, getText(8), screenWidth >> 1, 55, 17, 6710886, 1);
                    drawWrappedText(canvas, getText(12), screenWidth - 24 - 10 - 5, (screenWidth - 51) / 17 - 1 - 1, 76, 0);
                    rightLabel = getText(16);
                    leftLabel = getText(22);
                    break;
                // Screen 8 shows the portrait strip with the selection frame on currentItem, plus
                // its name (58 + item) and description (101 + item).
                case 8:
                    {
                        if (animFrame++ % 10 == 0) {
                            blinkFrame = blinkFrame < 2 ? ++blinkFrame : (byte) 0;
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        canvas.drawImage(images[15], screenWidth >> 1, 3 + screenHeight - 68, 17);
                        int i1 = 0;
                        int i2 = images[5].getWidth() / 6;
                        int i3 = 0;
                        // Slot i is clipped at 11 + i*(frame width + 11), while the strip is drawn
                        // at 11 + i*10, so the frame that shows inside the clip comes from the
                        // spacing difference.
                        for (int i4 = 0; i4 < 5; i4++) {
                            int i5 = 0;
                            canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 11), screenHeight - 59, i2, i2 + 4);
                            canvas.drawImage(images[5], 11 + i4 * 11 + -i4, screenHeight - 59, 20);
                            if (i4 > unlockedCount) {
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 11), screenHeight - 59, i2, i2 + 4);
                                canvas.drawImage(images[5], 11 + i4 * 11 - 5 - (5 - i4) * i2 + 5, screenHeight - 59, 20);
                            }
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        canvas.setColor(255, 255, 0);
                        selectionBlink = (selectionBlink + 1) % 6;
                        if (selectionBlink < 3) {
                            canvas.drawRect(11 + i2 * currentItem + currentItem * 11, screenHeight - 59, i2 - 1, i2 + 2);
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        drawText(canvas, getText(58 + currentItem), screenWidth >> 1, 59, 17, 6710886, 1);
                        drawWrappedText(canvas, getText(101 + currentItem), (screenWidth >> 1) + 10, 8, 81, 0);
                        drawText(canvas, getText(117), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                        rightLabel = getText(16);
                        leftLabel = getText(22);
                        break;
                    }
                case 9:
                    drawMenu(canvas, 37, 38, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(15);
                    break;
                case 10:
                case 11:
                    drawText(canvas, getText(39), screenWidth >> 1, screenHeight >> 1, 17, 12303291, 1);
                    break;
                case 12:
                    drawMenu(canvas, saveData[0] < 0 ? 51 : 50, 54, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(15);
                    if (messageTicks > 0) {
                        canvas.setColor(0);
                        canvas.fillRect(0, (screenHeight >> 1) - 51, screenWidth, 85);
                        drawWrappedText(canvas, getText(messageId), screenWidth - 24, (screenWidth - 51) / 17, (screenHeight >> 1) - 34, 1);
                        messageTicks--;
                    }
                    break;
                // Screen 13 is the fighter stats page. cursorIndex advances modulo 6 on every
                // paint and only sets the colour phase for outlines of full stats.
                case 13:
                    {
                        cursorIndex = (cursorIndex + 1) % 6;
                        if (animFrame++ % 10 == 0) {
                            blinkFrame = blinkFrame < 2 ? ++blinkFrame : (byte) 0;
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        canvas.drawImage(images[15], screenWidth >> 1, 3 + screenHeight - 68, 17);
                        int i1 = 0;
                        int i2 = images[5].getWidth() / 6;
                        int i3 = 0;
                        for (int i4 = 0; i4 < 5; i4++) {
                            canvas.setClip(10 + i4 * i2 + (i4 == 0 ? 0 : i4 * 10), screenHeight - 59, i2, i2 + 4);
                            canvas.drawImage(images[5], 11 + i4 * 10, screenHeight - 59, 20);
                            if (i4 == currentItem) {
                                canvas.setClip(0, 0, screenWidth, screenHeight);
                                canvas.setColor(255, 255, 0);
                                selectionBlink = (selectionBlink + 1) % 6;
                                if (selectionBlink < 3) {
                                    canvas.drawRect(11 + i2 * currentItem + currentItem * 10, screenHeight - 59, i2 - 1, i2 + 2);
                                }
                            }
                            if (i4 > unlockedCount) {
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 10), screenHeight - 59, i2 + 1, i2 + 4);
                                canvas.drawImage(images[5], 11 + i4 * 10 - 5 - (5 - i4) * i2, screenHeight - 59, 20);
                            }
                        }
                        drawText(canvas, getText(58 + currentItem), screenWidth >> 1, 34, 17, 6710886, 1);
                        canvas.setColor(16776960);
                        // Bar rows start at a quarter of the height plus cellHeights[1] and are
                        // two row steps apart, so each caption above sits one row step higher.
                        canvas.fillRect(screenWidth >> 1, (screenHeight >> 2) + cellHeights[1] + 0 * cellHeights[0], barLengthsA[currentItem] * (screenWidth >> 2) / 5, 5);
                        canvas.fillRect(screenWidth >> 1, (screenHeight >> 2) + cellHeights[1] + 2 * cellHeights[0], barLengthsB[currentItem] * (screenWidth >> 2) / 5, 5);
                        canvas.fillRect(screenWidth >> 1, (screenHeight >> 2) + cellHeights[1] + 4 * cellHeights[0], attackCooldowns[currentItem] * (screenWidth >> 2) / 5, 5);
                        canvas.fillRect(screenWidth >> 1, (screenHeight >> 2) + cellHeights[1] + 6 * cellHeights[0], barLengthsD[currentItem] * (screenWidth >> 2) / 5, 5);
                        canvas.setColor(16777215);
                        for (int i4 = 0; i4 < 4; i4++) {
                            int i5 = barLengthsA[currentItem];
                            if (i4 == 1) {
                                i5 = barLengthsB[currentItem];
                            }
                            if (i4 == 2) {
                                i5 = attackCooldowns[currentItem];
                            }
                            if (i4 == 3) {
                                i5 = barLengthsD[currentItem];
                            }
                            drawText(canvas, getText(i4 + 106), (screenWidth >> 1) - 35, (screenHeight >> 2) + (i4 << 1) * cellHeights[0], 20, 12303291, 1);
                            // A stat below 5 gets a dark red outline. A stat of exactly 5 cycles
                            // through six outline colours, changing every paint.
                            if (i5 != 5) {
                                canvas.setColor(6684672);
                            } else {
                                switch (cursorIndex) {
                                    case 0:
                                        canvas.setColor(16747556);
                                        break;
                                    case 1:
                                        canvas.setColor(16737792);
                                        break;
                                    case 2:
                                        canvas.setColor(16711680);
                                        break;
                                    case 3:
                                        canvas.setColor(10027008);
                                        break;
                                    case 4:
                                        canvas.setColor(6684672);
                                        break;
                                    case 5:
                                        canvas.setColor(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            canvas.drawRect((screenWidth >> 1) - 1, (screenHeight >> 2) + cellHeights[1] + (i4 << 1) * cellHeights[0] - 1, (screenWidth >> 2) + 1, 6);
                        }
                        int i4 = images[5].getWidth() / 6;
                        // Portraits of the chosen sides appear only from mode 3 up. The right one
                        // is flipped horizontally, right-aligned, and offset by +choice frame
                        // widths so the mirrored strip still shows that choice.
                        if (choices[0] != -1 && mode >= 3) {
                            canvas.setClip(0, 30, i4, 40);
                            canvas.drawImage(images[5], 0 - choices[0] * i4, 30, 20);
                        }
                        if (choices[1] != -1 && mode >= 3) {
                            canvas.setClip(screenWidth - i4 - 1, 30, i4, 40);
                            canvas.clipRect(screenWidth - i4 - 1, 30, i4, 40);
                            directGraphics.drawImage(images[5], screenWidth + choices[1] * i4 - 1, 30, 24, 8192);
                        }
                        // In modes 3 and above the heading steps from text 82 to 83 by flashCount
                        // and disappears at 2. Other modes always show 82.
                        if (mode >= 3) {
                            if (flashCount < 2) {
                                drawText(canvas, getText(82 + flashCount), screenWidth >> 1, 8, 17, 12303291, 1);
                            }
                        } else {
                            drawText(canvas, getText(82), screenWidth >> 1, 8, 17, 12303291, 1);
                        }
                        if (nowMillis() / 2 % 2 == 0) {
                            if (currentItem > 0) {
                                directGraphics.drawImage(images[14], 9, 3 + screenHeight - 51, 24, 270);
                            }
                            if (currentItem < unlockedCount) {
                                directGraphics.drawImage(images[14], screenWidth - 4, 3 + screenHeight - 51, 24, 90);
                            }
                        }
                        leftLabel = getText(14);
                        rightLabel = getText(16);
                        break;
                    }
                // Screen 15 is a letter grid of A to Z ((char)(i + 65)), nine per row. With
                // screenWidth 240 the column step is 240*6/8/9 = 20 px, and rows are 17 px apart.
                case 15:
                    {
                        int i1 = (screenWidth >> 3) + 30;
                        int i2 = (screenHeight >> 2) + 10;
                        for (int i3 = 0; i3 < 26; i3++) {
                            // i3 % 9 == 0 starts a new row, so the rows are A to I, J to R, and S
                            // to Z.
                            if (i3 % 9 == 0) {
                                i2 += 17;
                                i1 = screenWidth >> 3;
                            } else {
                                i1 += screenWidth * 6 / 8 / 9;
                            }
                            drawText(canvas, new StringBuffer().append("").append((char) (i3 + 65)).toString(), i1, i2, 20,
                                    currentItem == i3 ? 12303291 : 6710886, 1);
                        }
                        // Box around the typed name, with the blinking caret appended to it.
                        canvas.drawRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 2 + 32, 48, 17);
                        drawText(canvas, new StringBuffer().append(enteredName).append(System.currentTimeMillis() % 4L == 0L ? "|" : "")
                                .toString(), (screenWidth >> 1) - 20, (screenHeight >> 1) + 30, 20, 12303291, 1);
                        leftLabel = getText(24);
                        if (enteredName.length() > 0) {
                            rightLabel = getText(23);
                            break;
                        }
                        rightLabel = "";
                        break;
                    }
                case 16:
                    drawMenu(canvas, 55, 57, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(16);
                    break;
                case 17:
                    drawMenu(canvas, 111, 112, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(16);
                    break;
                // Screen 18 shows the portrait strip with the frame fixed on choices[1], plus that
                // fighter's name and description.
                case 18:
                    {
                        int i1 = 0;
                        int i2 = images[5].getWidth() / 6;
                        int i3 = 0;
                        if (animFrame++ % 10 == 0) {
                            blinkFrame = blinkFrame < 2 ? ++blinkFrame : (byte) 0;
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        canvas.drawImage(images[15], screenWidth >> 1, 3 + screenHeight - 68, 17);
                        for (int i4 = 0; i4 < 5; i4++) {
                            canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 11), screenHeight - 59, i2, i2 + 4);
                            canvas.drawImage(images[5], 11 + i4 * 11, screenHeight - 59, 20);
                            if (i4 != choices[1]) {
                                canvas.setColor(0);
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 11), screenHeight - 59, i2, i2 + 4);
                                canvas.setClip(0, 0, screenWidth, screenHeight);
                            }
                            if (unlockedCount < 4 && i4 > ladderStage + 1) {
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 11) - 1, screenHeight - 59, i2, i2 + 4);
                                canvas.drawImage(images[5], 11 + i4 * 11 - 5 - (5 - i4) * i2 + 5, screenHeight - 59, 20);
                            }
                        }
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                        canvas.setColor(255, 255, 0);
                        selectionBlink = (selectionBlink + 1) % 6;
                        if (selectionBlink < 3) {
                            canvas.drawRect(11 + i2 * choices[1] + choices[1] * 11, screenHeight - 59, i2 - 1, i2 + 2);
                        }
                        drawText(canvas, getText(118), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                        drawText(canvas, getText(58 + choices[1]), screenWidth >> 1, 59, 17, 6710886, 1);
                        drawWrappedText(canvas, getText(101 + choices[1]), (screenWidth >> 1) + 10, 8, 81, 0);
                        rightLabel = "";
                        leftLabel = getText(22);
                        // The right caption is offered only when unlockedCount is 0 or 4, ladderStage is
                        // 0, roundNumber is 1 and mode is 0. Any other combination leaves it empty.
                        if (unlockedCount != 4 && unlockedCount != 0 || ladderStage != 0 || roundNumber != 1 || mode != 0) {
                            break;
                        }
                        rightLabel = getText(16);
                        break;
                    }
                // Screen 19 is split into pages by currentItem: below 3 a menu, 3 to 9 the key
                // list, 10 to 19 slot selection, 20 to 29 per-slot settings, and 30 to 39 the
                // animation preview.
                case 19:
                    {
                        int i1 = 0;
                        int i2 = images[15].getWidth() / 6 - 2;
                        int i3 = 0;
                        if (currentItem < 3) {
                            drawMenu(canvas, 77, 78, screenHeight >> 1);
                            leftLabel = getText(14);
                            rightLabel = getText(16);
                            break;
                        }
                        if (currentItem < 10) {
                            for (int i4 = 64; i4 <= 71; i4++) {
                                // Rows after cursorIndex show "?" in place of the key name. The
                                // current row blinks with nowMillis and is drawn brighter.
                                if (nowMillis() / 2 % 2 == 0 && cursorIndex == i4 - 64 || cursorIndex != i4 - 64) {
                                    drawText(canvas, i4 - 64 > cursorIndex ? "?" : getKeyName(i4 - 64), screenWidth >> 3, 86 + (i4 - 64) * 17, 20,
                                            cursorIndex == i4 - 64 ? 12303291 : 6710886, 1);
                                }
                                drawText(canvas, getText(i4), (screenWidth >> 2) + 5, 86 + (i4 - 64) * 17, 20, 6710886, 0);
                            }
                            rightLabel = getText(166);
                            leftLabel = "";
                            if (cursorIndex == 7) {
                                leftLabel = getText(24);
                            }
                            // A message from messageId is drawn over a black strip at mid-height for
                            // as many paints as messageTicks counts down.
                            if (messageTicks > 0) {
                                messageTicks--;
                                canvas.setColor(0);
                                canvas.fillRect(0, screenHeight >> 1, screenWidth, cellHeights[1]);
                                drawText(canvas, getText(messageId), screenWidth >> 1, screenHeight >> 1, 17, 12303291, 1);
                            }
                            break;
                        }
                        if (currentItem < 20) {
                            if (animFrame++ % 10 == 0) {
                                blinkFrame = blinkFrame < 2 ? ++blinkFrame : (byte) 0;
                            }
                            canvas.setClip(0, 0, screenWidth, screenHeight);
                            canvas.drawImage(images[15], screenWidth >> 1, 3 + screenHeight - 68, 17);
                            for (int i4 = 0; i4 < 5; i4++) {
                                // Slots here are spaced 6 px apart instead of 11, and i2 is taken
                                // from images[15] minus 2 instead of from the portrait strip.
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 6), screenHeight - 59, i2, i2 + 4);
                                canvas.drawImage(images[5], 11 + i4 * 6 + -i4, screenHeight - 59, 20);
                                if (i4 == cursorIndex) {
                                    canvas.setClip(0, 0, screenWidth, screenHeight);
                                    canvas.setColor(255, 255, 0);
                                    selectionBlink = (selectionBlink + 1) % 6;
                                    if (selectionBlink < 3) {
                                        canvas.drawRect(11 + i2 * cursorIndex + cursorIndex * 6, screenHeight - 59, i2 - 1, i2 + 2);
                                    }
                                }
                                if (i4 > unlockedCount) {
                                    canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 6), screenHeight - 59, i2 + 1, i2 + 4);
                                    canvas.drawImage(images[5], 11 + i4 * 6 - 5 - (5 - i4) * i2, screenHeight - 59, 20);
                                }
                            }
                            if (nowMillis() / 2 % 2 == 0) {
                                canvas.setClip(0, 0, screenWidth, screenHeight);
                                if (cursorIndex > 0) {
                                    directGraphics.drawImage(images[14], 12, 3 + screenHeight - 51, 24, 270);
                                }
                                if (cursorIndex < unlockedCount) {
                                    directGraphics.drawImage(images[14], screenWidth - 4, 3 + screenHeight - 51, 24, 90);
                                }
                            }
                            drawText(canvas, getText(58 + cursorIndex), screenWidth >> 1, 34, 17, 6710886, 1);
                            leftLabel = getText(14);
                            rightLabel = getText(16);
                            break;
                        }
                        if (currentItem < 30) {
                            if (animFrame++ % 10 == 0) {
                                blinkFrame = blinkFrame < 2 ? ++blinkFrame : (byte) 0;
                            }
                            canvas.setClip(0, 0, screenWidth, screenHeight);
                            canvas.drawImage(images[15], screenWidth >> 1, 3 + screenHeight - 68, 17);
                            for (int i4 = 0; i4 < 5; i4++) {
                                canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 6), screenHeight - 59, i2, i2 + 4);
                                canvas.drawImage(images[5], 11 + i4 * 6 + -i4, screenHeight - 59, 20);
                                if (i4 == editSlot) {
                                    canvas.setClip(0, 0, screenWidth, screenHeight);
                                    canvas.setColor(255, 255, 0);
                                    selectionBlink = (selectionBlink + 1) % 6;
                                    if (selectionBlink < 3) {
                                        canvas.drawRect(11 + i2 * editSlot + editSlot * 6, screenHeight - 59, i2 - 1, i2 + 2);
                                    }
                                }
                                if (i4 > unlockedCount) {
                                    canvas.setClip(11 + i4 * i2 + (i4 == 0 ? 0 : i4 * 6), screenHeight - 59, i2 + 1, i2 + 4);
                                    canvas.drawImage(images[5], 11 + i4 * 6 - 5 - (5 - i4) * i2, screenHeight - 59, 20);
                                }
                            }
                            drawText(canvas, getText(58 + editSlot), screenWidth >> 1, 34, 17, 6710886, 1);
                            // The two stored choices for the slot are shown above and below the
                            // centre. Their text indices are rebased so that row values 10 and 13
                            // map to the first caption of each list.
                            if (specialMoves[editSlot] > 0) {
                                drawText(canvas, getText(135 + specialMoves[editSlot] - 10), screenWidth >> 1, screenHeight / 2 - 17, 20, 12303291, 1);
                            }
                            if (altSpecialMoves[editSlot] > 0) {
                                drawText(canvas, getText(138 + altSpecialMoves[editSlot] - 13), screenWidth >> 1, screenHeight / 2 + 17, 20, 12303291, 1);
                            }
                            // The caption on the active line (167 when cursorIndex is 0, 168 when
                            // it is 1) blinks on nowMillis / 17. The other caption stays visible.
                            if (cursorIndex == 1 || cursorIndex == 0 && nowMillis() / 17 % 2 == 0) {
                                drawText(canvas, getText(167), (screenWidth >> 1) - 20, screenHeight / 2 - 34, 20, 6710886, 1);
                            }
                            if (cursorIndex == 0 || cursorIndex == 1 && nowMillis() / 17 % 2 == 0) {
                                drawText(canvas, getText(168), (screenWidth >> 1) - 20, screenHeight / 2, 20, 6710886, 1);
                            }
                            leftLabel = getText(14);
                            rightLabel = getText(16);
                            break;
                        }
                        // Preview page. The animation row is 10 or 13 plus cursorIndex. Frame and
                        // x offset are sampled at tick previewTick / 4 and placed through
                        // engine.setSprite.
                        if (currentItem < 40) {
                            engine.reset();
                            previewTick++;
                            int i4;
                            int i5 = (i4 = editRow == 0 ? 10 : 13) + cursorIndex;
                            int spriteFrame = sampleTable(editSlot, i5, previewTick / 4);
                            int i6 = 0;
                            int frameOffsetX = lookupValue(editSlot, i5, previewTick / 4, true);
                            // Certain frame and row combinations pass 4 as the last setSprite
                            // argument, and certain frames of slots 1 and 2 get extra y offsets of
                            // 38 and 15, so those sprites sit lower.
                            if (editSlot == 0 && i5 == 15 && spriteFrame == 39 || i5 == 9 && spriteFrame == 59) {
                                i6 = 4;
                            }
                            int i7 = 0;
                            if (editSlot == 2 && (spriteFrame == 31 || spriteFrame == 32)) {
                                i7 = 15;
                            }
                            if (editSlot == 1 && spriteFrame == 37) {
                                i7 = 38;
                            }
                            engine.setSprite((screenWidth >> 1) + frameOffsetX + engine.offsetX - 20, (screenHeight >> 2) + i7 + engine.offsetY + 10, spriteFrame, 0, i6);
                            engine.draw(canvas, directGraphics, 0, 0);
                            // Shifting the sequence length left by 2 multiplies it by 4. Example:
                            // a six-frame row wraps once previewTick reaches 24.
                            if (previewTick >= animTable[editSlot][i5].length << 2) {
                                previewTick = 0;
                            }
                            int i8 = editRow == 0 ? 135 : 138;
                            for (int i9 = 0; i9 <= 2; i9++) {
                                drawText(canvas, getText(i8 + i9), screenWidth >> 1, screenHeight - 102 + i9 * 17, 17, i9 == cursorIndex ? 12303291 : 6710886, 1);
                            }
                            leftLabel = getText(14);
                            rightLabel = getText(16);
                        }
                        break;
                    }
                case 20:
                    drawWrappedText(canvas, getText(162), screenWidth - 40, (screenWidth - 20) / 17, (screenHeight >> 1) - 30, 1);
                    drawMenu(canvas, 17, 18, screenHeight - 85 - 35);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                case 21:
                    drawWrappedText(canvas, getText(13), screenWidth - 24 - 2, (screenWidth - 51) / 17 - 1, 63, 0);
                    drawText(canvas, getText(6), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                    leftLabel = "";
                    rightLabel = getText(16);
                    break;
                case 22:
                    drawWrappedText(canvas, getText(9), screenWidth - 24, (screenWidth - 51) / 17 - 1, 67, 1);
                    drawText(canvas, getText(7), screenWidth >> 1, (screenHeight >> 7) + 10, 17, 12303291, 1);
                    leftLabel = "";
                    rightLabel = getText(16);
                    break;
                case 23:
                    drawMenu(canvas, 33, 34, screenHeight >> 1);
                    leftLabel = getText(14);
                    rightLabel = getText(16);
                    break;
                case 24:
                    // Screen 24 picks its title and body from mode - 4, so mode 4 gives texts 55
                    // and 150.
                    drawText(canvas, getText(55 + mode - 4), screenWidth >> 1, screenHeight >> 7, 17, 12303291, 1);
                    drawWrappedText(canvas, getText(150 + mode - 4), screenWidth - 50, (screenWidth - 51) / 17, 102, 1);
                    if (mode == 6) {
                        canvas.setColor(16777215);
                        canvas.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20, 30, 25);
                        drawText(canvas, new StringBuffer().append("").append(timeLimitSeconds).toString(), screenWidth >> 1, (screenHeight >> 1) + 25, 17, 6710886, 1);
                        if (nowMillis() / 2 % 2 == 0) {
                            if (timeLimitSeconds > 60) {
                                canvas.drawImage(images[14], (screenWidth >> 1) - 2, (screenHeight >> 1) + 48, 20);
                            }
                            if (timeLimitSeconds < 180) {
                                directGraphics.drawImage(images[14], (screenWidth >> 1) - 2, (screenHeight >> 1) + 11, 20, 16384);
                            }
                        }
                        drawText(canvas, getText(171), (screenWidth >> 1) + 20, (screenHeight >> 1) + 27, 20, 6710886, 1);
                    }
                    leftLabel = getText(22);
                    rightLabel = getText(16);
                    break;
                case 25:
                    drawWrappedText(canvas, getText(153), screenWidth - 44, (screenWidth - 51) / 17, (screenHeight >> 1) - 51, 1);
                    drawMenu(canvas, 17, 18, (screenHeight >> 1) + 34);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                // Screen 26 is the result screen. In mode 0 there are four lines, each split at
                // its first ':' (char 58): the label is drawn at x 30 and the value part at the
                // centre plus 25.
                case 26:
                    if (mode == 0) {
                        for (int i1 = 0; i1 <= 3; i1++) {
                            String s1 = new StringBuffer().append(getText(i1 + 156)).append(" ").toString();
                            String s2;
                            switch (i1) {
                                case 0:
                                    s2 = new StringBuffer().append(s1).append(matchesWon * 1000).toString();
                                    break;
                                case 1:
                                    s2 = new StringBuffer().append(s1).append(healthBonus * 10).toString();
                                    break;
                                case 2:
                                    s2 = new StringBuffer().append(s1).append(timeBonus * 10).toString();
                                    break;
                                default:
                                    s2 = new StringBuffer().append(s1).append(perfectRounds * 500).toString();
                                    break;
                            }
                            int indexOf = s2.indexOf(58);
                            drawText(canvas, s2.substring(0, indexOf), 30, 85 + i1 * 17, 20, 12303291, 0);
                            drawText(canvas, s2.substring(indexOf), (screenWidth >> 1) + 25, 85 + i1 * 17, 20, 12303291, 1);
                        }
                        drawText(canvas, getText(165), (screenWidth >> 1) - 40 + 30, screenHeight - 85 - 20, 17, 12303291, 0);
                        drawText(canvas, new StringBuffer().append("").append(levelIndex).toString(), (screenWidth >> 1) + 15, screenHeight - 85 - 23, 20,
                                12303291, 1);
                    }
                    if (mode == 2) {
                        drawText(canvas, new StringBuffer().append(levelIndex).append("  ").append(getText(169)).toString(), screenWidth >> 1, screenHeight >> 1, 17,
                                12303291, 1);
                    }
                    rightLabel = "";
                    leftLabel = getText(22);
                    break;
                case 27:
                    drawWrappedText(canvas, "DO YOU WANT TO BUY FULL VERSION?", screenWidth, (screenWidth - 20) / 17, (screenHeight >> 1) - 30, 1);
                    drawMenu(canvas, 17, 18, (screenHeight >> 1) + 30);
                    leftLabel = getText(14);
                    rightLabel = "";
                    break;
                default:
                    break;
            }
        } else {
            // Screens 31 and 35 scroll the scene up by animFrame. The translation is undone right
            // after, so the HUD and overlays are not shifted.
            if (gameState == 31 || gameState == 35) {
                canvas.translate(0, -1 * animFrame);
            }
            engine.draw(canvas, directGraphics, 0, 0);
            if (gameState == 31 || gameState == 35) {
                canvas.translate(0, animFrame);
            }
            if (gameState == 30) {
                leftLabel = "";
                rightLabel = getText(21);
                if (mode == 1) {
                    drawWrappedText(canvas, getText(87 + tutorialStep), screenWidth, (screenWidth - 20) / 17, 34, 0);
                    leftLabel = "";
                    if (tutorialStep < 12) {
                        leftLabel = getText(100);
                    }
                    rightLabel = getText(5);
                }
            }
            // The HUD is drawn in every in-match screen except 31 and 35, and never in mode 1.
            if (gameState != 31 && gameState != 35 && mode != 1) {
                if (mode == 0 || mode == 5) {
                    for (int i1 = 0; i1 < roundWins[0]; i1++) {
                        canvas.drawImage(images[26], 45 + i1 * 10, 30, 17);
                    }
                    for (int i1 = 0; i1 < roundWins[1]; i1++) {
                        canvas.drawImage(images[26], screenWidth - 5 - 40 - i1 * 10, 30, 17);
                    }
                }
                canvas.drawImage(images[20], screenWidth >> 1, 0, 17);
                canvas.setColor(16711833);
                // Health bar blink. The bar always shows when displayed health equals the target
                // and is at least 30. Otherwise it shows only on paints where nowMillis / 2 is
                // even, so low or draining health flashes.
                int i1 = 1;
                if (playerStats[1][12] != playerStats[1][7] || playerStats[1][7] < 30) {
                    i1 = 0;
                }
                if (nowMillis() / 2 % 2 == 0) {
                    i1 = 1;
                }
                if (i1 != 0) {
                    // Width is health * 92 / 100; for example 50 gives 46 px. Side 0's bar grows
                    // left from a fixed right edge: x = 3 + (103 - 46) = 60.
                    canvas.fillRect(135, 8, playerStats[1][12] * 92 / 100, 3);
                }
                int i2 = 1;
                if (playerStats[0][12] != playerStats[0][7] || playerStats[0][7] < 30) {
                    i2 = 0;
                }
                if (nowMillis() / 2 % 2 == 0) {
                    i2 = 1;
                }
                if (i2 != 0) {
                    canvas.fillRect(3 + (103 - playerStats[0][12] * 92 / 100), 8, playerStats[0][12] * 92 / 100, 3);
                }
                canvas.setColor(26316);
                // A meter at exactly 100 blinks. Any other value is drawn steadily.
                int i3 = 1;
                if (playerStats[1][17] == 100) {
                    i3 = 0;
                }
                if (nowMillis() / 2 % 2 == 0) {
                    i3 = 1;
                }
                if (i3 != 0) {
                    // Meter width is value * 43 / 100. Side 0's bar keeps its right edge at x 95;
                    // for example 50 gives 21 px from x 74.
                    canvas.fillRect(144, 20, playerStats[1][17] * 43 / 100, 3);
                }
                int i4 = 1;
                if (playerStats[0][17] == 100) {
                    i4 = 0;
                }
                if (nowMillis() / 2 % 2 == 0) {
                    i4 = 1;
                }
                if (i4 != 0) {
                    canvas.fillRect(63 + (32 - playerStats[0][17] * 43 / 100), 20, playerStats[0][17] * 43 / 100, 3);
                }
                // Displayed health catches up with the target: a gap above 3 snaps at once, a
                // smaller gap closes by 1 per paint, and it never drops below 2. Example: 40 over
                // 35 snaps to 35, while 37 over 35 becomes 36.
                if (playerStats[1][12] > playerStats[1][7]) {
                    if (playerStats[1][12] - playerStats[1][7] > 3) {
                        playerStats[1][12] = playerStats[1][7];
                    } else {
                        playerStats[1][12]--;
                    }
                    if (playerStats[1][12] < 2) {
                        playerStats[1][12] = 2;
                    }
                }
                if (playerStats[0][12] > playerStats[0][7]) {
                    if (playerStats[0][12] - playerStats[0][7] > 3) {
                        playerStats[0][12] = playerStats[0][7];
                    } else {
                        playerStats[0][12]--;
                    }
                    if (playerStats[0][12] < 2) {
                        playerStats[0][12] = 2;
                    }
                }
                // Effect strip over a side whose [5] is 1 while the opponent's [9] is at least
                // 100. It shows one 36 by 18 frame of images[19], chosen by nowMillis / 17 modulo
                // 6.
                for (int i5 = 0; i5 < 2; i5++) {
                    if (playerStats[1 - i5][9] >= 100 && playerStats[i5][5] == 1) {
                        int i6 = playerStats[i5][0];
                        int i7 = 0;
                        canvas.setClip(i6 - engine.offsetX - 18, 220 - engine.offsetY - fighterHeights[choices[i5]], 36, 18);
                        canvas.drawImage(images[19], i6 - engine.offsetX - 18 - nowMillis() / 17 % 6 * 36, 220 - engine.offsetY - fighterHeights[choices[i5]], 20);
                        canvas.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                // Left portrait uses the plain strip offset. The right one is flipped and
                // right-aligned. A red fill covers a portrait whose [3] has bit 8 set and whose
                // [4] is 1.
                int i5 = images[5].getWidth() / 6;
                canvas.setClip(0, 16, i5, 40);
                canvas.drawImage(images[5], 0 - choices[0] * i5, 16, 20);
                if ((playerStats[0][3] & 8) != 0 && playerStats[0][4] == 1) {
                    canvas.setColor(16711680);
                    canvas.fillRect(0, 16, i5, 40);
                }
                canvas.setClip(screenWidth - i5 + 2, 16, i5, 40);
                canvas.clipRect(screenWidth - i5 + 2, 16, i5, 40);
                directGraphics.drawImage(images[5], screenWidth + choices[1] * i5, 16, 24, 8192);
                if ((playerStats[1][3] & 8) != 0 && playerStats[1][4] == 1) {
                    canvas.setColor(16711680);
                    canvas.fillRect(screenWidth - i5, 16, i5, 40);
                }
                canvas.setClip(0, 0, screenWidth, screenHeight);
                if (mode == 0 || mode == 5) {
                    drawText(canvas, new StringBuffer().append("").append(roundNumber).toString(), screenWidth >> 1, 2, 17, 12303291, 1);
                }
                if (mode == 2) {
                    drawText(canvas, new StringBuffer().append("").append(ladderStage + 1).toString(), screenWidth >> 1, 2, 17, 12303291, 1);
                }
                // The remaining time is roundTimeLimit / 1000 minus the elapsed whole seconds. Below 11 a
                // red box blinks behind it, and mode 4 hides the number but not the box.
                if (mode != 1 && replayState != 2) {
                    long clockBase = startTime;
                    // During pause screens 32 and 36 or superHintState 2, the base moves forward by now -
                    // pauseStart, which holds the shown time at its value from when pauseStart was
                    // taken.
                    if (gameState == 32 || gameState == 36 || superHintState == 2) {
                        clockBase += System.currentTimeMillis() - pauseStart;
                    }
                    int i6 = (int) (System.currentTimeMillis() - clockBase) / 1000;
                    int i7;
                    if ((i7 = roundTimeLimit / 1000 - i6) < 11 && nowMillis() / 2 % 2 == 0) {
                        canvas.setColor(255, 0, 0);
                        canvas.fillRect(100, 29, 40, 11);
                    }
                    if (mode != 4) {
                        drawText(canvas, new StringBuffer().append("").append(i7).toString(), screenWidth >> 1, 26, 17, 12303291, 0);
                    }
                }
                // Overlay countdown: decremented on every paint and drawn only on even values, so
                // it blinks. Text 146 is preceded by comboBonus.
                if (messageTicks > 0) {
                    if (superHintState == 2) {
                        rightLabel = "";
                        leftLabel = getText(22);
                    }
                    messageTicks--;
                    if ((messageTicks & 1) == 0) {
                        String s1;
                        int maxWidth;
                        int i6;
                        int i7;
                        int i8;
                        if (messageId == 146) {
                            s1 = new StringBuffer().append(comboBonus).append(getText(messageId)).toString();
                            maxWidth = screenWidth;
                            i6 = 8;
                            i7 = 68;
                            i8 = 2;
                        } else {
                            s1 = getText(messageId);
                            maxWidth = screenWidth;
                            i6 = 8;
                            i7 = 68;
                            if (superHintState == 2) {
                                i8 = 1;
                            } else {
                                i8 = 2;
                            }
                        }
                        drawWrappedText(canvas, s1, maxWidth, i6, i7, i8);
                    }
                }
            }
            // Screens 31 and 35: with replayState 2, black bars close in from top and bottom by 2 *
            // animFrame. Otherwise images[16] slides in from the left and images[17] from the
            // right, and both reach x 0 when phaseTimer equals screenWidth.
            if (gameState == 31 || gameState == 35) {
                if (replayState == 2) {
                    canvas.setClip(0, 0, screenWidth, screenHeight + 100);
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, screenWidth, animFrame << 1);
                    canvas.fillRect(0, screenHeight - (animFrame << 1), screenWidth, (animFrame << 1) + 100);
                    if (timeUp) {
                        drawText(canvas, getText(133), screenWidth >> 1, screenHeight >> 1, 17, 12303291, 2);
                    } else {
                        drawText(canvas, getText(110), screenWidth >> 1, screenHeight >> 1, 17, 12303291, 2);
                    }
                } else {
                    // Level 43 in mode 0 adds the fighter-specific wrapped text 119 + choices[0]
                    // during the intro.
                    if (resultId == 43 && replayState != 2 && mode == 0) {
                        drawWrappedText(canvas, getText(119 + choices[0]), screenWidth - 24, (screenWidth - 20) / 17, (screenHeight >> 1) - 50, 1);
                    }
                    canvas.setClip(0, 0, screenWidth, screenHeight + 100);
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, 240, 86);
                    canvas.fillRect(0, 234, 240, 86);
                    canvas.drawImage(images[16], -1 * screenWidth + phaseTimer, 84, 20);
                    canvas.drawImage(images[17], screenWidth - phaseTimer, 84, 20);
                    if (resultId != 41 && resultId != 43) {
                        drawText(canvas, getText(resultId), -1 * screenWidth + phaseTimer + 36, (screenHeight >> 1) - 17, 20, 12303291, 2);
                    } else {
                        drawText(canvas, getText(resultId), -1 * screenWidth + phaseTimer + 41, (screenHeight >> 1) - 17, 20, 12303291, 2);
                    }
                }
                rightLabel = "";
                leftLabel = getText(134);
            }
            if (gameState == 32) {
                drawMenu(canvas, 44, 46, screenHeight >> 1);
                canvas.setColor(currentItem != 3 ? 16763904 : 16777215);
                int i1 = 0;
                rightLabel = "";
                leftLabel = getText(14);
            }
            if (gameState == 36) {
                drawText(canvas, getText(25), screenWidth >> 1, (screenHeight >> 2) + 17 + 20, 17, 6710886, 1);
                drawMenu(canvas, 17, 18, screenHeight >> 1);
                leftLabel = getText(14);
                rightLabel = "";
            }
            // Screen 33 runs by cursorIndex phase. In phases 0 and 1 two captions cross: text 113
            // moves right to x 120 and text 113 + roundNumber moves left from the right edge.
            if (gameState == 33) {
                if (cursorIndex != 0 && cursorIndex != 1) {
                    if (cursorIndex == 2) {
                        // Phase 2 slides the two fighter names toward each other, stopping 35 px
                        // in from their starting positions, with text 172 between them.
                        int i1 = phaseTimer > 35 ? 35 : phaseTimer;
                        drawText(canvas, getText(58 + choices[0]), screenWidth >> 1, i1 + 34, 17, 6710886, 2);
                        drawText(canvas, getText(172), screenWidth >> 1, (screenHeight >> 1) + 8, 17, 12303291, 1);
                        drawText(canvas, getText(58 + choices[1]), screenWidth >> 1, screenHeight - (i1 + 34), 17, 6710886, 2);
                    } else if (cursorIndex == 5 && phaseTimer > screenWidth - 68 && mode != 1) {
                        drawText(canvas, getText(48), phaseTimer - (screenWidth - 68) << 2, (screenHeight >> 1) - 34, 17, 12303291, 2);
                    }
                } else {
                    if (cursorIndex == 1) {
                        // Phase 1 walks the arc tables up to step 11, then alternates between
                        // steps 10 and 11 on even and odd phaseTimer, so the last two poses repeat.
                        int i1 = phaseTimer > 11 ? phaseTimer % 2 == 0 ? 10 : 11 : phaseTimer;
                        canvas.drawImage(images[11], screenWidth >> 1, screenHeight >> 1, 3);
                        directGraphics.drawImage(images[12], screenWidth >> 1, (screenHeight >> 1) - 10, 3, flags[i1]);
                        canvas.drawImage(images[13], screenWidth >> 1, screenHeight + 7, 33);
                        canvas.setClip(arcX[i1] + 50, arcY[i1] + 49, 105, 128);
                        canvas.drawImage(images[18], arcX[i1] - frameIndex[i1] * 105 + 49, arcY[i1] + 50, 20);
                    } else {
                        canvas.drawImage(images[11], screenWidth >> 1, screenHeight >> 1, 3);
                        canvas.drawImage(images[12], screenWidth >> 1, (screenHeight >> 1) - 10, 3);
                        canvas.drawImage(images[13], screenWidth >> 1, screenHeight + 7, 33);
                    }
                    animFrame = animFrame > 120 ? 120 : animFrame;
                    drawText(canvas, getText(113), animFrame, (screenHeight >> 1) - 34 - 3, 17, 12303291, 2);
                    drawText(canvas, getText(113 + roundNumber), screenWidth - animFrame, screenHeight >> 1, 17, 12303291, 2);
                }
                rightLabel = "";
                leftLabel = "";
                canvas.setClip(0, 0, screenWidth, screenHeight);
            }
            if (gameState == 34) {
                canvas.setColor(0);
                canvas.fillRect(0, 0, 240, 86);
                canvas.fillRect(0, 200, screenWidth, 120);
                canvas.drawImage(images[16], 0, 54, 20);
                canvas.drawImage(images[17], 0, 54, 20);
                drawText(canvas, getText(49), screenWidth >> 1, screenHeight >> 1, 17, 12303291, 2);
                rightLabel = "";
                leftLabel = getText(22);
            }
            // Screen 37: level 43 in mode 0 loops row 1 of the first fighter's animation with its
            // text. Other cases show the closed panels and text messageId.
            if (gameState == 37) {
                if (resultId == 43 && mode == 0) {
                    engine.reset();
                    previewTick++;
                    int spriteFrame = sampleTable(choices[0], 1, previewTick / 4);
                    int frameOffsetX = lookupValue(choices[0], 1, previewTick / 4, true);
                    int i1 = 0;
                    if (choices[0] == 2 && (spriteFrame == 31 || spriteFrame == 32)) {
                        i1 = 15;
                    }
                    if (choices[0] == 1 && spriteFrame == 37) {
                        i1 = 38;
                    }
                    engine.setSprite((screenWidth >> 3) + frameOffsetX + engine.offsetX + 5, (screenHeight >> 1) + i1 + engine.offsetY + 5, spriteFrame, 0, 0);
                    engine.draw(canvas, directGraphics, 0, 0);
                    if (previewTick >= animTable[choices[0]][1].length << 2) {
                        previewTick = 0;
                    }
                } else {
                    canvas.drawImage(images[16], 0, 84, 20);
                    canvas.drawImage(images[17], 0, 84, 20);
                }
                canvas.setColor(0);
                canvas.fillRect(0, 0, 240, 86);
                canvas.fillRect(0, 234, 240, 86);
                if (resultId == 43 && mode == 0) {
                    drawWrappedText(canvas, getText(141 + choices[0]), (screenWidth >> 1) + 40, 7, (screenHeight >> 1) - 70, 1);
                } else {
                    if (mode == 0 || mode == 2) {
                        messageId = 161;
                    }
                    drawText(canvas, getText(messageId), screenWidth >> 1, (screenHeight >> 1) - 17, 17, 12303291, 2);
                }
                rightLabel = "";
                leftLabel = getText(22);
            } else if (gameState == 38) {
                canvas.setColor(0);
                canvas.fillRect(0, 0, 240, 86);
                canvas.fillRect(0, 234, 240, 86);
                canvas.drawImage(images[16], 0, 84, 20);
                canvas.drawImage(images[17], 0, 84, 20);
                // Screen 38 shows text 173 with the shared 17 to 18 pair over the closed panels.
                drawText(canvas, getText(173), screenWidth >> 1, (screenHeight >> 2) + 17 + 20, 17, 6710886, 1);
                drawMenu(canvas, 17, 18, screenHeight >> 1);
                leftLabel = getText(14);
            }
        }
        // Captions are drawn after all screen content so nothing covers them, using whatever the
        // current screen set.
        drawText(canvas, leftLabel, 0, screenHeight - 17, 20, 12303291, 1);
        drawText(canvas, rightLabel, screenWidth, screenHeight - 17, 24, 12303291, 1);
        // A requested flash wipes the finished frame with white and sleeps 200 ms inside paint
        // before returning.
        if (superHitLanded) {
            shakeTicks = 10;
            canvas.setColor(16777215);
            canvas.fillRect(0, 0, screenWidth, screenHeight);
            superHitLanded = false;
            try {
                Thread.sleep(200L);
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }
}
