/*
 * Drives the whole game from one thread. run loads text and interface images once, then moves the
 * value of state through timed splash screens, a sound choice, a wait-for-key screen, a result
 * screen, a menu loop driven by updateState and, for values of 30 and up, a fight loop that calls
 * playRound. Between the menu and fight loops it releases the renderer, then loads the map and
 * resets the game in ordered stages tracked by loadStage. Static fields such as state, gameMode,
 * chosenIndices and fighters carry choices from one stage to the next. resetGame builds fresh
 * per-game tables, and reloadSprites loads only the sprite sets that are missing or whose sizes no
 * longer match the chosen indices.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, GameConstants {

    /**
     * Indexed by chosenIndices[1] and divided by 8 in reloadSprites, so 76 gives 9 and 90 gives 11
     * after integer division.
     */
    public static final int[] bounds = {76, 79, 76, 90, 80};

    public static boolean exitRequested = false;
    public static boolean introPlayed = false;
    /**
     * Starts at -6 so run opens on the first splash; the intro chain then moves it through -5, -9,
     * -7 and -3 to 0.
     */
    public static byte state = -6;
    public static byte gameMode;

    private SceneRenderer renderer;
    private Midlet midlet;
    private long elapsedTime = 0L;
    private static long startTime = 0L;
    public AudioManager audioPlayer;

    private int cursor = 0;
    private int[] savedGame;
    private int introTimer = 0;

    public static byte soundMode = 2;

    private int[] cellStates;
    private byte[][] recentKeys;
    /**
     * Input and menu flags; run reads entries 8, 13 and 14 to decide when a key press counts.
     */
    private byte[] flags = new byte[23];
    private byte[] codeDigits;
    private byte[] buffer;
    public static byte animIndex = 0;
    public static byte animPhase = 1;
    public static byte bonus = 0;
    public byte animCount = 0;
    public byte messageTimer = 0;
    /**
     * Two rows of 18 values; in gameMode 1, run takes the player start position from entries 0 and
     * 1 of row 0.
     */
    public static int[][] fighters = new int[2][18];

    public boolean continuingSavedGame = false;
    public byte[] roundWins = {0, 0};
    public static Image[] images;
    private Image logoImage;
    private Image arrowsImage;
    private Image challengeImage;
    public static byte[] chosenIndices = new byte[2];
    public static int[] moveReach;
    public int playerX = 0;
    public int playerY = 0;
    public static int[] boardCells;
    public static int moveHitTotal;
    public byte roundNumber = 1;
    public static int roundTimeMs = 0;
    public static int pushBackTimer = 0;
    public static int stepBackTimer = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int totalWork = 0;
    public static int loadedCount = 0;
    public static int opponentBound = 0;
    public int counter = 0;
    public byte option = 0;
    public int roundTimeSeconds = 60;
    public int finalScore;
    private byte step = 0;
    private byte selected = -1;
    public int[] landedMoves = new int[4];
    public int editRow = -1;
    private byte previousState = 0;
    public boolean canConfirm = true;
    public boolean needsFirstLoad = true;
    public boolean inFight = false;
    /**
     * Progress of the staged load between the menu and fight loops, from 0 to 3; it is set back to
     * 0 on each pass of the fight loop.
     */
    public int loadStage = 0;
    public long frameStart;
    public byte introSpeed = 100;
    public static boolean resumePending = false;

    /**
     * Loads text and images once (needsFirstLoad guards this), then runs the state loops below until
     * exitRequested is set.
     */
    public void run() {
        // Guarded by needsFirstLoad, which is cleared here, so a later call to run skips straight
        // to the state loops.
        if (this.needsFirstLoad) {
            this.needsFirstLoad = false;
            persistRecords(1);
            loadResource("/english");

            int i = 0;
            try {
                // Loads interface0.png to interface13.png into images; an exception ends the loop,
                // so slots from the failing index on keep their earlier contents.
                for (; i < 14; i++) {
                    images[i] = Image.createImage("/interface" + i + ".png");
                }
            } catch (Exception e) {
            }

            try {
                this.arrowsImage = Image.createImage("/arrows.png");
                this.challengeImage = Image.createImage("/beatthis.png");
            } catch (Exception e) {
            }
        }

        while (!exitRequested) {
            if (!isShown()) {
                continue;
            }

            while (state == -6) {
                if (!isShown()) {
                    continue;
                }

                if (logoImage == null) {
                    try {
                        logoImage = Image.createImage("/iglogo.png");
                    } catch (Exception e) {
                    }
                }

                this.repaint();
                this.serviceRepaints();
                // The post-increment compares the old value, so the logo shows for seven passes
                // (old value 6 is the first above 5) before state moves to -5.
                if (this.introTimer++ > 5) {
                    state = -5;
                    this.introTimer = 0;
                    break;
                }
            }

            while (state == -5) {
                if (!isShown()) {
                    continue;
                }

                this.repaint();
                this.serviceRepaints();
                // The same count against 50, so this screen lasts 52 passes before moving to -9.
                if (this.introTimer++ > 50) {
                    this.introTimer = 0;
                    state = -9;
                    break;
                }
            }

            while (state == -9) {
                if (!isShown()) {
                    continue;
                }

                this.repaint();
                this.serviceRepaints();
                if (this.introTimer++ > 50) {
                    state = -7;
                    this.introTimer = 0;
                    break;
                }
            }

            while (state == -7) {
                if (!isShown()) {
                    continue;
                }

                // Stays on this menu until select is pressed while flags[14] is not 1; until then
                // up and down move the cursor and the flags are cleared on every pass.
                if (!isSelectPressed() || flags[14] == 1) {
                    if (isUpPressed()) {
                        cursor = previousCursor(1);
                    }

                    if (isDownPressed()) {
                        cursor = nextCursor(1);
                    }

                    resetFlags();
                    this.repaint();
                    this.serviceRepaints();
                    continue;
                }

                this.introTimer = 0;

                try {
                    logoImage = Image.createImage("/title.png");
                } catch (Exception e) {
                }

                resetFlags();
                state = -3;
                // A cursor of 0 turns sound off and stops playback. Any other value sets soundMode
                // to 2.
                if (cursor == 0) {
                    soundMode = 0;
                    audioPlayer.stop();
                } else {
                    soundMode = 2;
                }
                break;
            }

            while (state == -3) {
                if (!isShown()) {
                    continue;
                }

                // Waits for flags[8] to be 1 with flags[13] and flags[14] both not 1, then starts
                // the music and moves to state 0.
                if (flags[8] != 1 || flags[13] == 1 || flags[14] == 1) {
                    this.repaint();
                    this.serviceRepaints();
                    continue;
                }

                resetFlags();
                this.introTimer = 0;
                state = 0;
                audioPlayer.start();
                audioPlayer.resume();
                break;
            }

            // Result screen; the value of previousState decides where select leads.
            while (state == 26) {
                inFight = false;
                if (!isShown()) {
                    continue;
                }

                frameStart = System.currentTimeMillis();
                this.repaint();
                this.serviceRepaints();
                if (!isSelectPressed() || flags[14] == 1) {
                    try {
                        Thread.sleep(10L);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }

                resetFlags();
                // After state 37, modes 0 and 2 record finalScore as a high score and go to state
                // 15 when editRow is not -1 after the insert; other modes return to state 0.
                if (previousState == 37) {
                    if (gameMode != 0 && gameMode != 2) {
                        state = 0;
                    } else {
                        insertHighScore(finalScore, gameMode);
                        if (editRow != -1) {
                            state = 15;
                        } else {
                            state = 0;
                        }
                    }
                } else if (previousState == 35) {
                    this.roundNumber = 1;
                    this.roundWins = new byte[] {0, 0};
                    startTime = System.currentTimeMillis();
                    if (gameMode != 0) {
                        // -8 holds only while loadMap and resetGame run. It is then replaced by
                        // 33, or by 18 in gameMode 0.
                        state = -8;
                        loadMap();
                        resetGame();
                    }

                    // Both branches end on state 33, so in modes other than 0 the fight loop
                    // starts next; mode 0 instead resets bonuses and goes to 18.
                    animCount = 0;
                    bonus = 0;
                    animIndex = 0;
                    animPhase = 1;
                    state = 33;
                    if (gameMode == 0) {
                        resetBonuses();
                        state = 18;
                    }
                }
                break;
            }

            // Menu loop. When updateState returns false, the MIDlet is destroyed and run returns,
            // ending the thread.
            while (state < 30 && !exitRequested) {
                frameStart = System.currentTimeMillis();
                if (isShown()) {
                    if (!updateState()) {
                        try {
                            this.midlet.destroyApp(false);
                        } catch (Exception e) {
                        }
                        return;
                    }

                    // With canConfirm set, flags are cleared after each update, so one press is
                    // acted on only once.
                    if (canConfirm) {
                        resetFlags();
                    }

                    if (state < 30) {
                        this.repaint();
                        this.serviceRepaints();

                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Each stage records its completion in loadStage before the next one begins, so
            // release, map load and game reset run in that order.
            if (!exitRequested && !inFight) {
                if (loadStage == 0) {
                    renderer.release();
                    audioPlayer.sprites = null;
                    state = -8;
                    loadStage = 1;
                }

                if (loadStage == 1) {
                    loadMap();
                    loadStage = 2;
                }

                if (loadStage == 2) {
                    resetGame();
                    loadStage = 3;
                }

                // Every path from here leaves state at 33 or above, so the fight loop below runs
                // next.
                state = 33;
                introSpeed = 100;
                resetHealth();
                // Phase 6 uses roundTimeSeconds seconds, so the default 60 gives 60000 ms. Other phases
                // get 180000 ms.
                roundTimeMs = gameMode == 6 ? roundTimeSeconds * 1000 : 180000;
                // Shifting by 3 divides by 8, so a 240 by 320 screen gives a 30 by 40 viewport.
                renderer.setViewport(screenWidth >> 3, screenHeight >> 3);
                if (gameMode == 1) {
                    this.elapsedTime = 0L;
                    renderer.clearLayers();
                    initFighters(50);
                    playerX = fighters[0][0];
                    playerY = fighters[0][1];
                    introTimer = 0;
                    // resumePending selects state 39 over the usual 30.
                    if (resumePending) {
                        state = 39;
                    } else {
                        state = 30;
                    }
                }
            }

            // playRound runs until state drops below 30 or exit is requested; loadStage is zeroed
            // so the next fight reloads from the first stage.
            while (state >= 30 && !exitRequested) {
                this.inFight = true;
                loadStage = 0;
                if (isShown()) {
                    playRound();
                }
            }

            // Drops the renderer buffers and requests a collection before the outer loop returns
            // to the menus.
            this.inFight = false;
            renderer.reset();
            renderer.frameBuffer = null;
            renderer.tempBuffer = null;
            System.gc();
        }

    }

    private void resetGame() {
        // Fresh tables for each game: nine board cells, two cell states, two rows of four recent
        // keys and four code digits.
        boardCells = new int[9];
        moveHitTotal = 0;
        pushBackTimer = 0;
        stepBackTimer = 0;
        messageTimer = 0;
        cellStates = new int[2];
        recentKeys = new byte[2][4];
        codeDigits = new byte[4];
        Random random = new Random();
        initSlotTables();

        int i;
        // Each draw adds 48 to a remainder from 0 to 8, so a remainder of 3 gives 51, the
        // character '3'. When a digit equals the one before it, --i repeats that index, so
        // neighbouring digits differ, though a digit may recur further apart.
        for (i = 0; i < 4; i++) {
            codeDigits[i] = (byte) (Math.abs(random.nextInt()) % 9 + 48);
            if (i > 0 && codeDigits[i] == codeDigits[i - 1]) {
                --i;
            }
        }

        animCount = 0;
        bonus = 0;
        animIndex = 0;
        animPhase = 1;
        // When continuingSavedGame is set, roundNumber and roundWins survive this one reset. The flag
        // is cleared straight after.
        if (!continuingSavedGame) {
            this.roundNumber = 1;
            this.roundWins = new byte[] {0, 0};
        }

        continuingSavedGame = false;
        scheduleAiWindows();
        this.landedMoves = new int[] {0, 0, 0, 0};
    }

    // Bit test over the state bits of two fighters
    private boolean canStartAttack(int targetState, int attackerState) {
        // Bit 0x20 in targetState accepts at once. Otherwise every listed bit must be clear in both
        // states, and attackerState also requires 4 and 0x20 to be clear.
        if ((targetState & 0x20) != 0) {
            return true;
        }
        // Example: targetState 0 with attackerState 4 fails on the attacker's 4 bit, while
        // targetState 0x28 passes despite its 8 bit, because 0x20 is checked first.
        return (targetState & 8) == 0 && (targetState & 0x100) == 0 && (targetState & 0x10) == 0 && (targetState & 0x80) == 0 && (attackerState & 8) == 0
                && (attackerState & 0x100) == 0 && (attackerState & 0x10) == 0 && (attackerState & 4) == 0 && (attackerState & 0x20) == 0
                && (attackerState & 0x80) == 0;
    }

    private void loadEffects() {
        try {
            // Reads 780 palette bytes into palette slot 2, then 72 effect sprites from a second
            // resource.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/efects_pal"));

            int i;
            for (i = 0; i < 780; i++) {
                renderer.palettes[2][i] = in.readByte();
            }

            in.close();
            in = new DataInputStream(this.getClass().getResourceAsStream("/effects_spr"));
            renderer.spriteData[2] = new byte[72][];

            for (i = 0; i < 72; i++) {
                // Each record starts with unsigned width and height bytes. The array gets
                // width*height+60 bytes, and readFully starts at offset 2 and reads
                // width*height+58, filling it to the end. For width 10 and height 4 that is a
                // 100-byte array with 98 bytes read. Bytes 2 and 3 are then set to 0 over the
                // first two bytes read.
                int width = in.readUnsignedByte();
                int height = in.readUnsignedByte();
                renderer.spriteData[2][i] = new byte[width * height + 60];
                renderer.spriteData[2][i][0] = (byte) width;
                renderer.spriteData[2][i][1] = (byte) height;
                in.readFully(renderer.spriteData[2][i], 2, width * height + 58);
                renderer.spriteData[2][i][2] = 0;
                renderer.spriteData[2][i][3] = 0;
            }

            in.close();
        } catch (Exception e) {
        }

    }

    /**
     * Synchronized on this screen, so two calls cannot run at once.
     */
    private synchronized void reloadSprites() {
        renderer.reset();
        renderer.prepare();
        // A character's sprite set is reloaded when it is missing or when its length differs from
        // frameSizes for the chosen index; effects load only when missing.
        boolean loadPlayerSprites = renderer.spriteData[0] == null
                || renderer.spriteData[0].length != frameSizes[chosenIndices[0]];
        boolean loadOpponentSprites = renderer.spriteData[1] == null
                || renderer.spriteData[1].length != frameSizes[chosenIndices[1]];
        boolean loadEffectSprites = renderer.spriteData[2] == null;
        // totalWork sums the frames about to load; reloading both character sets and the effects
        // adds both frame sizes plus 72. loadedCount restarts at 0 so progress begins again.
        totalWork = 0;
        loadedCount = 0;
        if (loadPlayerSprites) {
            totalWork += frameSizes[chosenIndices[0]];
        }

        if (loadOpponentSprites) {
            totalWork += frameSizes[chosenIndices[1]];
        }

        if (loadEffectSprites) {
            totalWork += 72;
        }

        if (loadPlayerSprites) {
            this.loadGraphics(0);
            renderer.loadSprite(0, renderer.spriteData[0].length);
        }

        if (loadOpponentSprites) {
            this.loadGraphics(1);
            renderer.loadSprite(1, renderer.spriteData[1].length);
        }

        // Computed whether or not the opponent set was reloaded.
        opponentBound = bounds[chosenIndices[1]] / 8;
        if (loadEffectSprites) {
            this.loadEffects();
            renderer.allocateSprites(renderer.spriteData[2].length);
        }

        // Runs last, after all sprite sets are in place.
        this.computeMoveReach(1);
    }
}
