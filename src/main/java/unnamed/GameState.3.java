/*
 * Runs the whole game loop on its own thread. It shows a splash, then drives the menus by calling
 * updateState every 75 ms while gameState is below 30, then runs fights while gameState is 30 or
 * above. Each fight frame builds an input bitmask for both fighters: the player's comes from the
 * keys, the opponent's from distance, timers and aiLevel. It then advances each fighter's packed
 * row in playerStats, queues sprites into the engine and records replay rows. Finally it falls
 * into blocking sub-loops for pause, draw, round end, match end, game over, continue and the score
 * screen, and each sub-loop picks the next gameState. Round time is always measured against
 * startTime, and every pause shifts startTime forward so that paused time is not counted.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Timer;
import javax.microedition.lcdui.Image;

/**
 * A Runnable canvas: the thread started on it owns every state change, and painting reads the
 * static fields this loop writes.
 */
public final class GameState extends FullCanvas implements Runnable {
    /**
     * Counts fight frames since play last resumed from the pause menu; background music is
     * restarted only once it passes 11 while soundMode is 1.
     */
    private int framesSinceResume = 0;
    public static int loadTotal = 0;
    public static int loadProgress = 0;
    public static int hitFlash = 0;
    private int selectionBlink = 0;
    private int healthBonus = 0;
    private int timeBonus = 0;
    private int perfectRounds = 0;
    private int perfectMatches = 0;
    private int matchesWon = 0;
    private byte superHintState = 0;
    /**
     * Per-round limit in seconds, read only when mode is 6 and turned into milliseconds for
     * roundTimeLimit.
     */
    private int timeLimitSeconds = 60;
    private int levelIndex;
    /**
     * Histogram of the player's landed hits, indexed by attack animation minus 8 (nine entries),
     * kept while aiLevel is 1 and rebuilt empty after each counter.
     */
    private static int[] chainCounts;
    /**
     * Total of chainCounts; once above 5, any entry holding more than half of it marks the player
     * as repeating one attack.
     */
    private static int chainTotal;
    /**
     * Round length in milliseconds, compared against now minus startTime: 60000 in mode 6 with the
     * default 60 seconds, otherwise 180000.
     */
    private static int roundTimeLimit = 0;
    /**
     * Set to a random 0 to 19 when the player's attack ends within 80 px of the stage's right
     * edge; while positive it makes the opponent walk with input 8 and pushes the player back 15
     * px.
     */
    private static int playerRetreatTicks = 0;
    /**
     * Set to a random 0 to 19 when the opponent's attack ends in the left half of the screen;
     * counted down once per frame, and while positive it forces the opponent's input to 2.
     */
    private static int enemyRetreatTicks = 0;
    /**
     * Vertical pixels per jump tick: full steps on ticks 2 to 3 and 8 to 11, quarter steps on
     * ticks 4 to 7.
     */
    private static int jumpStep = 0;
    /**
     * Result code used by the end screens: 40 or 41 for a lost or won round, 42 or 43 for a lost
     * or won match.
     */
    private static int resultId = -1;
    private byte unlockedCount = 0;
    /**
     * Starts at -1 and is incremented before it indexes opponentOrder, so the first stage after a
     * win reads entry 0.
     */
    private byte ladderStage = -1;
    private byte[] opponentOrder;
    /**
     * Index 0 holds the player's character and index 1 the opponent's; both index the
     * per-character tables such as introFrames, animations and attackCooldowns.
     */
    public static byte[] choices = new byte[2];
    /**
     * Set to 30 - aiLevel * 20 when the player starts an attack (30 at level 0, 10 at level 1) and
     * counted down once per player update; while positive the opponent's block input is dropped at
     * range.
     */
    private static int hitCooldown = 0;
    private int[] saveData;
    private Image titleImage;
    private Image arrowsImage;
    private Image beatImage;
    private Midlet midlet;
    private Engine engine;
    private int frameTick = 0;
    private int animFrame = 0;
    public static Thread gameThread;
    public static boolean stopRequested = false;
    /**
     * Start of the current round timer; elapsed time is now minus startTime, so adding a pause's
     * length here resumes the clock where it stopped.
     */
    private static long startTime = 0L;
    private long pauseStart = 0L;
    /**
     * Drives the loops in run: values below 30 are handled by updateState, 30 is live fighting, 31
     * round end, 32 pause menu, 33 round intro, 34 draw, 35 match end, 36 quit confirmation, 37
     * game over, 38 continue prompt and 26 the screen shown after addBonusScore.
     */
    public static byte gameState = 0;
    private static byte mode;
    private byte previousState = -1;
    public static int screenWidth;
    public static int screenHeight;
    private int currentItem = 0;
    public static byte soundMode = 2;
    private int comboBonus = 0;
    private int[] inputBuffer;
    private byte[][] keyHistory;
    /**
     * Per-key state read through the is...Held helpers and cleared by clearKeyStates; entry 13
     * equal to 1 advances the tutorial.
     */
    private byte[] keyStates = new byte[21];
    private int lastKeyCode = 0;
    /**
     * One row of 18 ints per fighter, written back at the end of each update: 0 x, 1 y, 2 input
     * mask, 3 state flags, 4 animation frame, 5 animation, 6 packed jump timer and count, 7
     * health, 8 hit done, 9 rage, 10 sprite frame, 11 down timer, 12 health at round start, 13
     * tick, 14 last hit second, 15 combo, 16 drain counter, 17 super meter.
     */
    public static int[][] playerStats = new int[2][18];
    private int shakeTicks = 0;
    private static boolean superHitLanded = false;
    private int phaseTimer = 0;
    private byte roundNumber = 1;
    /**
     * Rounds won by each side in the current match; a tie at round end credits both.
     */
    private byte[] roundWins = {0, 0};
    private int tutorialStep = 0;
    private int leftTapTimer = 0;
    private int rightTapTimer = 0;
    /**
     * Per-side reach in pixels; several distance tests read hitRange[player], and the AI block
     * test uses four times hitRange[0] (160 px).
     */
    private static int[] hitRange = {40, 40, 40, 40, 40};
    /**
     * Fighter height; the floor clamp for y uses floorY - fighterHeights[0] for both fighters.
     */
    private static int[] fighterHeights = {76, 79, 76, 90, 80};
    private int floorY;
    private static int aiLevel = 0;
    private int cameraX = 0;
    private int cameraY = 0;
    public static int introStep = 0;
    private int aggressionStart = 0;
    private int aggressionLength = 0;
    private int chaseStart = 0;
    private int chaseLength = 0;
    private AudioPlayer audio;
    /**
     * Last attack animations landed by the player, indexed by repeatCount; four slots because
     * repeatCount stops at 3.
     */
    private int[] attackBuffer = new int[4];
    private int repeatCount = 0;
    /**
     * dataCounts[4] - 1 is the upper bound for browseIndex during the intro.
     */
    public static final short[] dataCounts = {84, 60, 63, 71, 81};
    public static final short[] spriteOriginX = {55, 65, 65, 65, 63};
    public static final short[] spriteOriginY = {55, 73, 75, 75, 75};
    /**
     * Per-character value used in the AI timing formulas: a larger value gives a shorter interval
     * between the opponent's attacks, blocks and get-up attacks.
     */
    private static int[] attackCooldowns = {5, 3, 2, 5, 5};
    /**
     * Per character, a flat list of triples (x offset, y offset, sprite) played three entries per
     * intro frame.
     */
    private static byte[][] introFrames;
    private int highScoreRank = -1;
    private static boolean pauseRequested;
    private byte nextScreen = 0;
    public static final short[] spriteCounts;
    private static int browseIndex;
    /**
     * Replay rows of six ints: marker, x, y, sprite, side and flip. A marker of 1 means a recorded
     * sprite, and rows holding -1 are searched for as start points when playback begins.
     */
    static int[][] replayFrames;
    /**
     * Next replay row to write; it is a byte, which the window slide below keeps near 90.
     */
    static byte replayIndex;
    /**
     * Replay phase: 1 records every drawn fighter sprite, 2 stops recording once a knockout or
     * time-out fixes the end, 3 is set when leaving the match-end screen.
     */
    static byte replayState;
    /**
     * Replay row at which each side last started an attack; the winner's mark becomes the playback
     * start after a knockout.
     */
    private byte[] replayMarks = new byte[2];
    private static byte replayCursor;
    private byte replayEnd = 0;
    private byte messageTicks = 0;
    private int messageId = 0;
    private boolean timeUp;
    private byte endCameraOffset = 0;
    private boolean autoClearKeys = true;
    /**
     * Alias of the playerStats row being updated; it is the same array, so the write-back at the
     * end of the loop changes playerStats directly.
     */
    private int[] fighter = new int[18];
    /**
     * Keeps pauseStart from being overwritten while the canvas stays hidden over several frames.
     */
    private boolean pauseRecorded = false;

    /**
     * Thread body. It never returns while stopRequested is false, except when updateState reports
     * that the application should close.
     */
    public final void run() {
        // One synchronous paint before the splash so the first frame appears at once.
        repaint();
        serviceRepaints();
        gameState = -6;
        this.phaseTimer = 0;
        // splash screen
        while (this.phaseTimer++ < 50) {
            if (isShown()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(10L);
                } catch (Exception ignored) {}
            }
        }
        // Text resources are loaded before runIntro so the intro and menus can draw them.
        loadResource("/english");
        runIntro();
        gameState = 0;
        // Clearing these references after the intro lets the garbage collector reclaim the intro
        // images before the fight assets load.
        titleImage = null;
        arrowsImage = null;
        beatImage = null;
        while (!stopRequested) {
            // menus
            while (gameState < 30 && !stopRequested) {
                // Each menu frame is held to at least 75 ms by yielding until the interval has
                // passed, which gives about 13 frames per second.
                long frameStart = System.currentTimeMillis();
                if (isShown()) {
                    // updateState returning false ends the application: destroyApp is called and
                    // the thread returns whether or not it throws.
                    if (!updateState()) {
                        try {
                            midlet.destroyApp(false);
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    // Keys are cleared after each handled frame so a single press is not seen
                    // twice by the next updateState.
                    if (autoClearKeys) {
                        clearKeyStates();
                    }
                    // When updateState has just moved into a fight state, the menu repaint and
                    // delay are skipped and control falls through to fight setup.
                    if (gameState < 30) {
                        repaint();
                        serviceRepaints();
                        while (System.currentTimeMillis() - frameStart < 75L) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
            // Fight setup runs once per entry from the menus: gameState -8 is held while loadLevel
            // and resetGame run, then 33 starts the round intro.
            if (!stopRequested) {
                gameState = -8;
                loadLevel();
                resetGame();
                audio.loadBackground(choices[0]);
                gameState = 33;
                resetSpeeds();
                // Example: in mode 6 with timeLimitSeconds 60 the limit is 60000 ms; any other
                // mode gets 180000 ms.
                roundTimeLimit = mode == 6 ? timeLimitSeconds * 1000 : 180000;
                // Mode 1 skips the intro sequence: fighters are reset, the camera snaps to the
                // player and play starts in state 30.
                if (mode == 1) {
                    pauseStart = 0L;
                    engine.resetScene();
                    resetPlayers(50);
                    cameraX = playerStats[0][0];
                    cameraY = playerStats[0][1];
                    this.phaseTimer = 0;
                    gameState = 30;
                }
            }
            // fight
            while (gameState >= 30 && !stopRequested) {
                // While the canvas is hidden, only the first hidden frame records pauseStart, so
                // the later resume adds the full hidden time.
                if (!isShown()) {
                    if (!pauseRecorded) {
                        pauseStart = System.currentTimeMillis();
                    }
                    pauseRecorded = true;
                }
                frameTick = 0;
                // round intro sequence
                if (gameState == 33) {
                    // The round intro opens with all sounds stopped; a failure here is ignored so
                    // the intro still runs.
                    try {
                        audio.stopAll();
                    } catch (Exception ignored) {}
                    // resetPlayers restores full health, so in modes 2 and 4 the player's health
                    // is saved first and put back, carrying damage from one fight to the next.
                    int savedHealth = 0;
                    engine.resetScene();
                    if (mode == 2 || mode == 4) {
                        savedHealth = playerStats[0][7];
                    }
                    resetPlayers(50);
                    if (mode == 2 || mode == 4) {
                        playerStats[0][7] = savedHealth;
                    }
                    // Slot 12 keeps each side's health as the round starts.
                    for (int player = 0; player < 2; player++) {
                        playerStats[player][12] = playerStats[player][7];
                    }
                    introStep = 0;
                    // step is added to phaseTimer every intro frame, and each intro phase sets its
                    // own step.
                    int step = 3;
                    // Starting at -1 with step 3 makes phaseTimer pass exactly 44 and 65, where
                    // the announcer voices are played.
                    this.phaseTimer = -1;
                    animFrame = 0;
                    // Mode 1 starts in phase 5 with phaseTimer at screenWidth. Step 3 then exceeds
                    // screenWidth + 10 after four frames, so only a short idle pose is shown.
                    // Modes other than 0, 1 and 5 start directly in phase 3.
                    if (mode == 1) {
                        introStep = 5;
                        this.phaseTimer = screenWidth;
                    } else if (mode != 0 && mode != 5) {
                        this.phaseTimer = 0;
                        step = 0;
                        introStep = 3;
                    }
                    previousState = gameState;
                    // The intro loop runs until phase 5 passes screenWidth + 10. While hidden it
                    // spins without drawing or delay.
                    while (true) {
                        if (isShown()) {
                            // startTime is refreshed every intro frame, so the round clock begins
                            // only when the intro ends.
                            startTime = System.currentTimeMillis();
                            long frameStart = System.currentTimeMillis();
                            // Left and right during the intro move browseIndex within 0 to
                            // dataCounts[4] - 1.
                            if (isLeftHeld() && browseIndex > 0) {
                                browseIndex--;
                            }
                            if (isRightHeld() && browseIndex < dataCounts[4] - 1) {
                                browseIndex++;
                            }
                            // Phase 0 lasts until phaseTimer passes half the screen width (88 on a
                            // 176 px screen), then phase 1 counts by 1 until it passes an eighth
                            // of the width, then phase 3 begins with step 0.
                            if (this.phaseTimer > screenWidth >> 1 && introStep == 0) {
                                this.phaseTimer = 0;
                                step = 1;
                                introStep = 1;
                            } else if (this.phaseTimer > screenWidth >> 3 && introStep == 1) {
                                this.phaseTimer = 0;
                                step = 0;
                                introStep = 3;
                            }
                            // Phase 1 counts by 1 from 0, so it passes 5 exactly once and plays
                            // this clip once.
                            if (this.phaseTimer == 5 && introStep == 1) {
                                audio.playClip(AudioPlayer.introClip);
                            }
                            // Voices are only cued in modes 0 and 5 once animFrame, growing 8 per
                            // frame, reaches half the screen width. With width 176, animFrame is
                            // 120 when phaseTimer reaches 44 on the fifteenth frame.
                            if ((mode == 0 || mode == 5) && introStep == 0 && animFrame >= screenWidth / 2) {
                                if (this.phaseTimer == 44) {
                                    audio.playVoice(AudioPlayer.roundVoice);
                                }
                                if (this.phaseTimer == 65) {
                                    // The voice index is the round number minus one, so round 1
                                    // plays voice 0.
                                    audio.playVoice(roundNumber - 1);
                                }
                            }
                            // animFrame counts 8 per intro frame and gates the voice cues above.
                            animFrame += 8;
                            this.phaseTimer += step;
                            engine.clearSprites();
                            // Phases 2 and 5 only show both idle fighters. Phases 3 and 4 play the
                            // per-character intro triples, first for the player and then for the
                            // opponent.
                            if (introStep != 2 && introStep != 5) {
                                if (introStep >= 3) {
                                    engine.clearSprites();
                                    int timer = this.phaseTimer;
                                    // phaseTimer is used as the index of the current triple: the x
                                    // offset is mirrored by the side flag, the y offset is
                                    // subtracted from y and the third value is the sprite.
                                    if (introStep == 3) {
                                        int offsetX = lookupValue(choices[0], 1, playerStats[0][4], (playerStats[0][3] & 1) != 0);
                                        engine.addSprite(playerStats[0][0] + offsetX + introFrames[choices[0]][timer] * ((playerStats[0][3] & 1) != 0 ? -1 : 1),
                                                playerStats[0][1] - introFrames[choices[0]][timer + 1], introFrames[choices[0]][timer + 2], 0,
                                                (playerStats[0][3] & 1) != 0 ? 0 : 1);
                                        // The player's sequence ends when the next triple would
                                        // run past the array. Setting -3 here, followed by the +=
                                        // 3 below, starts the opponent's sequence at index 0.
                                        if (this.phaseTimer + 3 > introFrames[choices[0]].length - 1) {
                                            introStep = 4;
                                            this.phaseTimer = -3;
                                            step = 0;
                                        }
                                    } else if (introStep == 4) {
                                        int offsetX = lookupValue(choices[1], 1, playerStats[1][4], (playerStats[1][3] & 1) != 0);
                                        engine.addSprite(playerStats[1][0] + offsetX + introFrames[choices[1]][timer] * ((playerStats[1][3] & 1) != 0 ? -1 : 1),
                                                playerStats[1][1] - introFrames[choices[1]][timer + 1], introFrames[choices[1]][timer + 2], 1,
                                                (playerStats[1][3] & 1) != 0 ? 0 : 1);
                                        // During the opponent's intro the player cycles the idle
                                        // animation (animation 1), wrapping at its length.
                                        playerStats[0][4] = (playerStats[0][4] + 1) % animations[choices[0]][1].length;
                                        int idleOffsetX = lookupValue(choices[0], 1, playerStats[0][4], (playerStats[0][3] & 1) != 0);
                                        engine.addSprite(playerStats[0][0] + idleOffsetX, playerStats[0][1], sampleTable(choices[0], 1, playerStats[0][4]), 0, (playerStats[0][3] & 1) != 0 ? 0 : 1);
                                        // After the opponent's triples, phase 2 begins with step
                                        // 5, advancing phaseTimer by 5 per frame.
                                        if (this.phaseTimer + 3 > introFrames[choices[1]].length - 1) {
                                            introStep = 2;
                                            this.phaseTimer = 0;
                                            step = 5;
                                        }
                                    }
                                    // Each intro frame consumes one triple of three entries.
                                    this.phaseTimer += 3;
                                }
                            } else {
                                // Both fighters loop the idle animation from their current frame,
                                // wrapping at its length.
                                for (int player = 0; player < playerStats.length; player++) {
                                    playerStats[player][4] = (playerStats[player][4] + 1) % animations[choices[player]][1].length;
                                    int offsetX = lookupValue(choices[player], 1, playerStats[player][4], (playerStats[player][3] & 1) != 0);
                                    engine.addSprite(playerStats[player][0] + offsetX, playerStats[player][1], sampleTable(choices[player], 1, playerStats[player][4]), player, (playerStats[player][3] & 1) != 0 ? 0 : 1);
                                }
                            }
                            // Phase 2 ends past a quarter of the screen width. Phase 5 then starts
                            // 68 px short of the width and runs on at step 5 until it passes width
                            // + 10.
                            if (introStep == 2 && this.phaseTimer > screenWidth >> 2) {
                                introStep = 5;
                                this.phaseTimer = screenWidth - 68;
                                step = 5;
                            }
                            // Keys are cleared every intro frame so presses made during the intro
                            // do not carry into the fight.
                            repaint();
                            clearKeyStates();
                            serviceRepaints();
                            // Intro frames are held to 150 ms, twice the 75 ms used elsewhere.
                            while (System.currentTimeMillis() - frameStart < 150L) {
                                try {
                                    Thread.yield();
                                } catch (Exception ignored) {}
                            }
                            // End of the intro: fighters are placed with resetPlayers(0), the
                            // camera snaps to the player and play begins, or the pause menu opens
                            // if a pause was requested during the intro.
                            if (this.phaseTimer > screenWidth + 10 && introStep == 5) {
                                if (mode != 1 && (mode == 0 || mode == 5)) {
                                    audio.playVoice(AudioPlayer.fightVoice);
                                }
                                pauseStart = 0L;
                                resetPlayers(0);
                                cameraX = playerStats[0][0];
                                cameraY = playerStats[0][1];
                                this.phaseTimer = 0;
                                pauseRecorded = false;
                                if (pauseRequested) {
                                    logDebug((Object) "if(paused == true");
                                    gameState = 32;
                                    break;
                                }
                                gameState = 30;
                                break;
                            }
                        }
                    }
                }
                // Start of one fight frame; the same timestamp paces the frame and every sub-loop
                // entered from it.
                long frameStart = System.currentTimeMillis();
                engine.clearSprites();
                // Mode 0 syncs the save slots every frame.
                if (mode == 0) {
                    syncSaveSlots(0);
                }
                // Mode 4 resets the clock every frame, so now minus startTime stays near zero and
                // its round never runs out of time.
                if (mode == 4) {
                    startTime = System.currentTimeMillis();
                }
                // When soundMode is 1, playBackground is called on every frame once framesSinceResume
                // passes 11.
                if (soundMode == 1 && framesSinceResume++ > 11) {
                    audio.playBackground();
                }
                // The mask is zero during any second that is a multiple of 32, including second 0,
                // so initTimers runs on every frame of those seconds (about 13 at 75 ms).
                if ((elapsedSeconds() & 0x1fL) == 0L) {
                    initTimers();
                }
                // opponent AI input
                int aiInput = 0;
                // The player's key mask is stored before the AI runs because the AI reads bits 2
                // and 8 of it to tell whether the player is walking toward the opponent. Input
                // bits: 1 up, 2 right, 4 down, 8 left, 16 attack, 64 block, 1024 super.
                playerStats[0][2] = buildKeyMask();
                // findSlot maps the gap between the fighters to an attack animation, or -1 when no
                // attack fits at that distance.
                int attack = findSlot(Math.abs(playerStats[1][0] - playerStats[0][0]));
                // True during the window that starts at second aggressionStart and lasts
                // aggressionLength seconds.
                int aggressive = elapsedSeconds() > aggressionStart && elapsedSeconds() < aggressionStart + aggressionLength ? 1 : 0;
                // In range, the opponent turns to face the player: side flag bit 1 is set when the
                // opponent stands left of the player.
                if (attack != -1) {
                    if (playerStats[1][0] < playerStats[0][0]) {
                        playerStats[1][3] |= 1;
                    } else {
                        playerStats[1][3] &= ~1;
                    }
                    // Shift binds looser than + and -, so the interval is (6 - cooldown) * 4. A
                    // cooldown of 5 gives 4 ticks and a cooldown of 2 gives 16; aiLevel 1 forces
                    // 2.
                    int interval = 5 - attackCooldowns[choices[1]] + 1 << 2;
                    if (aiLevel == 1) {
                        interval = 2;
                    }
                    // The opponent attacks on ticks divisible by the interval. At aiLevel 1 it
                    // also attacks when the player is idle (animation 1) or during the aggression
                    // window. It never attacks in mode 1, and isClear must accept both fighters'
                    // flags.
                    if ((playerStats[1][13] % interval == 0 || playerStats[0][5] == 1 && aiLevel == 1 || aiLevel == 1 && aggressive != 0) && isClear(playerStats[0][3], playerStats[1][3])
                            && mode != 1) {
                        aiInput = 16;
                        playerStats[1][5] = attack;
                    }
                } else if (playerStats[1][0] < playerStats[0][0]) {
                    aiInput = 2;
                } else if (playerStats[1][0] > playerStats[0][0]) {
                    aiInput = 8;
                }
                // When walking or out of range, the opponent jumps every 5 ticks (10 at aiLevel
                // 0), as long as its packed jump count is zero.
                if (aiInput == 8 || aiInput == 2 || attack == -1) {
                    int interval = 5;
                    if (aiLevel == 0) {
                        interval = 10;
                    }
                    if (playerStats[1][13] % interval == 0 && playerStats[1][6] >> 16 == 0) {
                        aiInput = 1;
                    }
                }
                // A jumping opponent attacks when its jump timer is exactly 5, which falls inside
                // the air-attack window of timer 5 to 6 checked below.
                if (playerStats[1][6] >> 24 > 0 && (playerStats[1][3] & 0x20) != 0 && playerStats[1][6] >> 24 == 5) {
                    aiInput = 16;
                }
                // All of the following AI runs only while the player's rage is below 100.
                if (playerStats[0][9] < 100) {
                    // Inside the chase window the opponent walks away from the player. The window
                    // is cancelled, and the opponent stops, as soon as it leaves the visible
                    // screen.
                    if (elapsedSeconds() > chaseStart && elapsedSeconds() < chaseStart + chaseLength) {
                        aiInput = playerStats[1][0] < playerStats[0][0] ? 8 : 2;
                        if (playerStats[1][0] - engine.scrollX < 0 || playerStats[1][0] - engine.scrollX > screenWidth) {
                            chaseStart = 0;
                            aiInput = 0;
                        }
                    } else if (playerStats[1][0] < playerStats[0][0]) {
                        // When the player walks toward the opponent within 70 px, the opponent
                        // stands still: always at aiLevel 0, and at aiLevel 1 only when no attack
                        // fits the distance.
                        if ((playerStats[0][2] & 2) != 0 && Math.abs(playerStats[1][0] - playerStats[0][0]) < 70) {
                            if (aiLevel == 0) {
                                aiInput = 0;
                            } else if (attack == -1) {
                                aiInput = 0;
                            }
                        }
                    } else if (playerStats[1][0] > playerStats[0][0] && (playerStats[0][2] & 8) != 0 && Math.abs(playerStats[1][0] - playerStats[0][0]) < 70) {
                        if (aiLevel == 0) {
                            aiInput = 0;
                        } else if (attack == -1) {
                            aiInput = 0;
                        }
                    }
                    // The opponent reacts to a player attack within 160 px while not jumping. The
                    // reaction fires when the player's frame is 3 short of findRepeatEnd for that
                    // attack and the tick matches the interval or no attack fits.
                    if ((playerStats[0][3] & 4) != 0 && playerStats[1][6] >> 16 == 0 && Math.abs(playerStats[1][0] - playerStats[0][0]) < hitRange[0] << 2) {
                        // Interval is 10 - cooldown, for example 5 for a cooldown of 5; aiLevel 0
                        // doubles it.
                        int interval = 5 - attackCooldowns[choices[1]] + 5;
                        if (aiLevel == 0) {
                            interval <<= 1;
                        }
                        int hitFrame;
                        if ((playerStats[1][13] % interval == 0 || attack == -1) && (playerStats[1][3] & 8) == 0 && (playerStats[1][3] & 0x100) == 0
                                && (playerStats[1][3] & 4) == 0 && (playerStats[1][3] & 0x10) == 0 && (hitFrame = findRepeatEnd(choices[0], playerStats[0][5])) - playerStats[0][4] == 3) {
                            // The response is input 64, a block. Against animation 8 it is 68
                            // (block plus down), and against animation 9 it is a jump.
                            aiInput = 64;
                            if (playerStats[0][5] == 8) {
                                aiInput = 68;
                            }
                            if (playerStats[0][5] == 9) {
                                aiInput = 1;
                            }
                            playerStats[1][4] = 0;
                        }
                    }
                    // While hurt or attacking on frame 1, a one-in-four roll starts the chase
                    // window from the next second.
                    if (((playerStats[1][3] & 8) != 0 || (playerStats[1][3] & 4) != 0) && playerStats[1][4] == 1 && (nextRandom() & 3) == 0) {
                        chaseStart = (int) (elapsedSeconds() + 1L);
                    }
                }
                // The opponent's input is dropped when the player is hurt at 5 health or less, or
                // once the round time has run out.
                if (playerStats[0][7] <= 5 && (playerStats[0][3] & 8) != 0 || System.currentTimeMillis() - startTime > roundTimeLimit) {
                    playerStats[1][2] = 0;
                } else {
                    playerStats[1][2] = aiInput;
                }
                // While hitCooldown is positive and the player is beyond hitRange[0], a block
                // request from an opponent that is not attacking is dropped.
                if (Math.abs(playerStats[1][0] - playerStats[0][0]) > hitRange[0] && hitCooldown > 0 && (playerStats[1][3] & 4) == 0 && (aiInput & 0x40) != 0 && aiInput != 1) {
                    playerStats[1][2] = 0;
                }
                // With combo slot 2 and less than 2 seconds since the player's last hit, the
                // opponent holds still.
                if (playerStats[0][15] == 2 && elapsedSeconds() < playerStats[0][14] + 2) {
                    playerStats[1][2] = 0;
                }
                // While the player's retreat counter runs, the opponent is forced to walk with
                // input 8.
                if (playerRetreatTicks > 0) {
                    playerStats[1][2] = 8;
                }
                // An AI attack records the current replay row as the opponent's mark.
                if (aiInput == 16) {
                    replayMarks[1] = replayIndex;
                }
                if (mode == 1) {
                    playerStats[1][2] = 0;
                }
                // With a full super meter the opponent fires the super (1024). This happens during
                // seconds that are multiples of 8, within 50 px, and while the player's rage is
                // below 100.
                if (playerStats[1][17] >= 100 && (elapsedSeconds() & 7L) == 0L && playerStats[0][9] < 100 && Math.abs(playerStats[1][0] - playerStats[0][0]) < 50) {
                    playerStats[1][2] = 1024;
                }
                inputBuffer[0] = buildKeyMask();
                // The player's keys are ignored when the opponent is hurt at 5 health or less, or
                // after time-out outside mode 1.
                if (playerStats[1][7] <= 5 && (playerStats[1][3] & 8) != 0 || System.currentTimeMillis() - startTime > roundTimeLimit && mode != 1) {
                    playerStats[0][2] = 0;
                } else {
                    playerStats[0][2] = inputBuffer[0];
                }
                // update both fighters
                for (int player = playerStats.length - 1; player > -1; player--) {
                    // The loop runs backwards, so the opponent (row 1) is updated before the
                    // player (row 0). Whatever the player writes into row 1, such as a hit, is
                    // seen by the opponent on the next frame.
                    fighter = playerStats[player];
                    int x = fighter[0];
                    int y = fighter[1];
                    int anim = fighter[5];
                    int frame = fighter[4];
                    int tick = fighter[13];
                    int superMeter = fighter[17];
                    int downTimer = fighter[11];
                    int lastHitTime = fighter[14];
                    int combo = fighter[15];
                    int superDrain = fighter[16];
                    // Health is narrowed to a byte; values stay between -100 and 100, so nothing
                    // is lost.
                    byte health = (byte) fighter[7];
                    byte hitDone = (byte) fighter[8];
                    // Slot 6 packs the jump timer in the top byte and the jump count in the next
                    // byte; the low 16 bits are left zero.
                    int jumpTimer = fighter[6] >> 24;
                    byte jumpCount = (byte) (fighter[6] >> 16);
                    boolean facingLeft = (fighter[3] & 1) != 0;
                    int walking = (fighter[3] & 2) != 0 ? 1 : 0;
                    int attacking = (fighter[3] & 4) != 0 ? 1 : 0;
                    int hurt = (fighter[3] & 8) != 0 ? 1 : 0;
                    int blocking = (fighter[3] & 0x10) != 0 ? 1 : 0;
                    int jumping = (fighter[3] & 0x20) != 0 ? 1 : 0;
                    int crouching = (fighter[3] & 0x40) != 0 ? 1 : 0;
                    int knockedDown = (fighter[3] & 0x100) != 0 ? 1 : 0;
                    int superMove = (fighter[3] & 0x80) != 0 ? 1 : 0;
                    int input = fighter[2];
                    // The tick wraps at 16 bits, so 65535 is followed by 0.
                    int nextTick = tick + 1 & 0xffff;
                    // A super starts only from idle, side-flag-only or crouching flags, with a
                    // full meter, while the other side is not in a super or knocked down and its
                    // rage is below 100.
                    if (input == 1024 && (fighter[3] == 1 || fighter[3] == 0 || crouching != 0) && superMeter >= 100 && playerStats[1 - player][9] < 100
                            && (playerStats[1 - player][3] & 0x80) == 0 && (playerStats[1 - player][3] & 0x100) == 0) {
                        crouching = 0;
                        replayIndex = 0;
                        replayMarks[player] = replayIndex;
                        superMove = 1;
                        frame = 0;
                    }
                    // While either side is in a super, every other action of this fighter is
                    // cancelled.
                    if (superMove != 0 || (playerStats[1 - player][3] & 0x80) != 0) {
                        input = 0;
                        attacking = 0;
                        blocking = 0;
                        walking = 0;
                        jumping = 0;
                        crouching = 0;
                    }
                    // The counter is read, decremented and then zeroed, so the player's push-back
                    // lasts a single frame: input 8 and x moved 15 px left.
                    if (player == 0 && playerRetreatTicks-- > 0) {
                        input = 8;
                        x -= 15;
                        playerRetreatTicks = 0;
                    }
                    // The opponent keeps input 2 for as many frames as the counter holds.
                    if (player == 1 && enemyRetreatTicks-- > 0) {
                        input = 2;
                    }
                    // hitFlash is raised when both fighters stand at exactly 30 health.
                    if (health == playerStats[1 - player][7] && health == 30) {
                        hitFlash = 50;
                    }
                    // While the other side's rage is full, this fighter's input is dropped. Each
                    // idle frame (animation 1) adds to the drain counter, and at 50 the other side
                    // loses 50 rage.
                    if (playerStats[1 - player][9] >= 100) {
                        if (anim == 1) {
                            superDrain++;
                        }
                        input = 0;
                        if (superDrain >= 50) {
                            playerStats[1 - player][9] -= 50;
                            superDrain = 0;
                        }
                    }
                    int offsetX = 0;
                    int offsetY = 0;
                    // The input mask is split into booleans: 8 left, 2 right, 4 down, 1 up, 0x80
                    // special and 0x100 alternate special.
                    int left = (input & 8) != 0 ? 1 : 0;
                    int right = (input & 2) != 0 ? 1 : 0;
                    int downKey = (input & 4) != 0 ? 1 : 0;
                    int upKey = (input & 1) != 0 ? 1 : 0;
                    int special = (input & 0x80) != 0 ? 1 : 0;
                    int altSpecial = (input & 0x100) != 0 ? 1 : 0;
                    int spriteFrame = fighter[10];
                    int rage = fighter[9];
                    int flip = facingLeft ? 0 : 1;
                    byte character = choices[player];
                    // Only the player's update moves the camera, so the view follows row 0.
                    if (player == 0) {
                        // camera follows the player
                        int dx = x - cameraX;
                        // When the side flag is clear the target is shifted half a screen so the
                        // player stays framed off-centre.
                        if (!facingLeft) {
                            dx -= screenWidth >> 1;
                        }
                        cameraY = 20;
                        if (dx != 0) {
                            // The camera closes half the gap per frame when more than 5 px away,
                            // otherwise it snaps. Example: a gap of 40 moves 20, and a gap of -41
                            // moves -21 because the shift rounds down.
                            int move = Math.abs(dx) > 5 ? dx >> 1 : dx;
                            cameraX += move;
                        }
                        // During a shake the camera's y is jittered by up to 4 px in a random
                        // direction.
                        if (shakeTicks > 0) {
                            shakeTicks--;
                            cameraY -= nextRandom() % 5 * ((nextRandom() / 17 & 1) == 0 ? 1 : -1);
                        }
                        // The engine camera sits a quarter screen left of cameraX.
                        engine.setCamera(cameraX - (screenWidth >> 2), cameraY);
                    }
                    // Down turns crouching on and is consumed from the mask.
                    if (downKey != 0 && crouching == 0) {
                        input &= ~4;
                        crouching = 1;
                    }
                    // A jump needs the fighter grounded and free (jump count 0, not hurt, knocked
                    // down, jumping or attacking). Pressing up while crouching stands the fighter
                    // up instead.
                    if (upKey != 0 && hurt == 0 && knockedDown == 0 && jumping == 0 && jumpCount < 1 && attacking == 0) {
                        input &= ~1;
                        if (crouching == 0) {
                            jumpCount++;
                            if (mode != 1 || tutorialStep > 1) {
                                frame = 0;
                            }
                            jumpTimer = 0;
                            jumping = 1;
                        } else {
                            clearKeyStates();
                            crouching = 0;
                        }
                    }
                    // start an attack
                    if (((input & 0x10) != 0 && jumping == 0 || (input & 0x10) != 0 && jumping != 0 && jumpTimer > 4 && jumpTimer < 7
                            || (input & 0x200) != 0 || altSpecial != 0 || special != 0) && attacking == 0 && hurt == 0 && knockedDown == 0
                            && blocking == 0) {
                        // The attack test above accepts a ground attack (16), an air attack on
                        // jump timer 5 or 6, input 0x200 or either special, and only while not
                        // already attacking, hurt, knocked down or blocking.
                        int canAttack = 1;
                        // The opponent keeps the animation the AI chose when it lies in 8 to 16,
                        // otherwise it uses 10.
                        if (player == 1) {
                            if (anim < 8 || anim > 16) {
                                anim = 10;
                            }
                        } else {
                            // Buttons other than 16 (input 0x200 or the alternate special) give
                            // animations 13, 14 or 15 by direction. In mode 1 this branch is
                            // always taken but leaves the animation alone, so the tutorial code
                            // below chooses it.
                            if ((input & 0x10) == 0 && special == 0 || mode == 1) {
                                if (mode != 1) {
                                    anim = 13;
                                    if (left != 0) {
                                        anim = 14;
                                    }
                                    if (right != 0) {
                                        anim = 15;
                                    }
                                    // When specialMoveFor returns -1, canAttack stays 0 and no
                                    // attack starts.
                                    if (altSpecial != 0) {
                                        int move;
                                        if ((move = specialMoveFor(1)) != -1) {
                                            anim = move;
                                        } else {
                                            canAttack = 0;
                                        }
                                    }
                                    // A crouching attack overrides the direction choice: 9 for
                                    // this button group, 8 for the other.
                                    if (crouching != 0) {
                                        anim = 9;
                                    }
                                }
                            } else {
                                // Attack button 16 gives animation 10, or 11 and 12 with left and
                                // right held.
                                anim = 10;
                                if (left != 0) {
                                    anim = 11;
                                }
                                if (right != 0) {
                                    anim = 12;
                                }
                                if (special != 0) {
                                    int move;
                                    if ((move = specialMoveFor(0)) != -1) {
                                        anim = move;
                                    } else {
                                        canAttack = 0;
                                    }
                                }
                                if (crouching != 0) {
                                    anim = 8;
                                }
                            }
                            // keyHistory[0] shifts right by one and stores the last key in slot 0;
                            // the tutorial reads slot 0.
                            if (lastKeyCode != 0) {
                                for (int index = 3; index > 0; index--) {
                                    keyHistory[0][index] = keyHistory[0][index - 1];
                                }
                                keyHistory[0][0] = (byte) lastKeyCode;
                            }
                            // The player's replay mark moves unless the opponent is hurt below 5
                            // health, so the mark stays on the attack that started the finish.
                            if ((playerStats[1][3] & 8) == 0 || playerStats[1][7] >= 5) {
                                replayMarks[0] = replayIndex;
                            }
                        }
                        // An air attack becomes animation 16, and jump count 2 blocks a second one
                        // in the same jump.
                        if (jumpCount == 1 && mode != 1) {
                            anim = 16;
                            jumpCount = 2;
                        }
                        // In mode 1 a ground attack starts as animation 1; the tutorial step logic
                        // later replaces it with the real move or cancels it.
                        if (mode == 1 && jumpCount != 2) {
                            anim = 1;
                        }
                        if (canAttack != 0) {
                            hitDone = 0;
                            if (mode != 1) {
                                // Frame -1 makes the first increment in the attack block show
                                // frame 0.
                                frame = -1;
                            }
                            attacking = 1;
                            int spamming = 0;
                            // Spam test at aiLevel 1: after more than 5 landed hits, any attack
                            // slot above 1 holding more than half the total triggers a counter.
                            // Example: 4 of 6 hits with animation 10 exceeds 3.
                            if (aiLevel == 1 && player == 0 && chainTotal > 5) {
                                for (int index = chainCounts.length - 1; index > 0; index--) {
                                    if (chainCounts[index] > chainTotal >> 1) {
                                        spamming = 1;
                                    }
                                }
                            }
                            // the opponent counters a repeated or spammed attack
                            if (player == 0 && mode != 1 && (repeatCount == 3 && anim == attackBuffer[2] || spamming != 0)) {
                                // The counter fires on a third identical landed hit (repeatCount 3
                                // with the same animation as attackBuffer[2]) or on spam. aiLevel
                                // 1 then restarts the repeat count, and the histogram is rebuilt
                                // empty.
                                if (repeatCount == 3 && player == 0 && aiLevel == 1) {
                                    repeatCount = 0;
                                }
                                chainCounts = new int[9];
                                chainTotal = 0;
                                // No counter is made while the player's rage is full.
                                if (playerStats[0][9] < 100) {
                                    int distance = Math.abs(x - playerStats[1][0]);
                                    // The opponent counters within 120 px, if isClear accepts
                                    // value 4 against its flags.
                                    if (isClear(4, playerStats[1][3]) && distance < 120) {
                                        int counter;
                                        // The opponent is nudged 8 px per try until pickTarget
                                        // returns a move.
                                        for (counter = pickTarget(anim - 8, x, playerStats[1][0]); counter == -1; counter = pickTarget(anim - 8, x, playerStats[1][0])) {
                                            playerStats[1][0] += !facingLeft ? 8 : -8;
                                        }
                                        // A result of 16 makes the opponent jump. Any other result
                                        // starts that attack animation from frame 0 with its hit
                                        // flag already set.
                                        if (counter == 16) {
                                            replayMarks[1] = replayIndex;
                                            playerStats[1 - player][3] |= 0x20;
                                        } else {
                                            replayMarks[1] = replayIndex;
                                            hitDone = 1;
                                            playerStats[1 - player][3] |= 4;
                                            playerStats[1 - player][5] = counter;
                                            playerStats[1 - player][4] = 0;
                                            playerStats[1 - player][8] = 0;
                                        }
                                    }
                                }
                            }
                            // Every player attack restarts the block cooldown and clears keys so
                            // one press starts one attack.
                            if (player == 0) {
                                hitCooldown = 30 - aiLevel * 20;
                                clearKeyStates();
                            }
                        }
                        // Starting or trying an attack cancels walking for this frame.
                        right = 0;
                        left = 0;
                    }
                    if (player == 0 && hitCooldown > 0) {
                        hitCooldown--;
                    }
                    // Block starts only from a free, grounded state. In mode 1 the frame resets
                    // only from tutorial step 1 on.
                    if ((input & 0x40) != 0 && blocking == 0 && hurt == 0 && attacking == 0 && jumpCount == 0 && knockedDown == 0) {
                        blocking = 1;
                        if (mode != 1 || tutorialStep > 0) {
                            frame = 0;
                        }
                        clearKeyStates();
                    }
                    // tutorial: each step unlocks more moves
                    if (mode == 1) {
                        // Mode 1 pins health at 100, rage and meter at 0, and restarts the clock
                        // every frame, so nothing can end the round.
                        repeatCount = 0;
                        messageTicks = 0;
                        playerStats[0][7] = 100;
                        playerStats[1][7] = 100;
                        playerStats[0][9] = 0;
                        playerStats[1][9] = 0;
                        playerStats[0][17] = 0;
                        playerStats[1][17] = 0;
                        repeatCount = 0;
                        startTime = System.currentTimeMillis();
                        // Key state 13 advances the tutorial step, up to 12, and resets both
                        // fighters to a neutral pose facing the same way.
                        if (keyStates[13] == 1 && tutorialStep < 12) {
                            int nextStep;
                            if (tutorialStep < 12) {
                                tutorialStep = nextStep = tutorialStep + 1;
                            } else {
                                nextStep = 0;
                            }
                            tutorialStep = nextStep;
                            clearKeyStates();
                            playerStats[0][4] = 0;
                            playerStats[1][4] = 0;
                            playerStats[0][3] = 1;
                            jumping = 0;
                            hurt = 0;
                            superMove = 0;
                            attacking = 0;
                            crouching = 0;
                            blocking = 0;
                            left = 0;
                            right = 0;
                        }
                        // Steps 0 to 3 unlock actions in order: step 0 only walks, step 1 adds
                        // jumping, step 2 blocking and step 3 crouching.
                        if (tutorialStep == 0) {
                            jumping = 0;
                            hurt = 0;
                            superMove = 0;
                            attacking = 0;
                            crouching = 0;
                            blocking = 0;
                        } else if (tutorialStep == 1) {
                            hurt = 0;
                            superMove = 0;
                            attacking = 0;
                            crouching = 0;
                            blocking = 0;
                        } else if (tutorialStep == 2) {
                            hurt = 0;
                            superMove = 0;
                            attacking = 0;
                            crouching = 0;
                        } else if (tutorialStep == 3) {
                            hurt = 0;
                            superMove = 0;
                            attacking = 0;
                        } else if (tutorialStep == 4) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            // From step 4 the attack starts as animation 1 and is replaced here.
                            // Step 4 allows only the crouching attack on key history value 53
                            // (animation 8); value 55 or standing cancels it.
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                anim = 8;
                                frame = -1;
                            }
                            if (crouching == 0 || keyHistory[player][0] == 55) {
                                attacking = 0;
                            }
                        } else if (tutorialStep == 5) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                // Step 5 adds the crouching attack on value 55 (animation 9); any
                                // other standing attack is cancelled.
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] == 55) {
                                    anim = 9;
                                    frame = -1;
                                } else {
                                    attacking = 0;
                                }
                            } else if (anim == 1) {
                                attacking = 0;
                            }
                        } else if (tutorialStep == 6) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] == 55) {
                                    anim = 9;
                                    frame = -1;
                                } else {
                                    attacking = 0;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                // Step 6 adds the standing attack on value 53 (animation 10).
                                anim = 10;
                                frame = -1;
                            } else if (anim == 1) {
                                attacking = 0;
                            }
                        } else if (tutorialStep == 7) {
                            // Step 7 adds the left variant. Pressing left zeroes leftTapTimer, and
                            // an attack while it is below 15 gives animation 11 and sets it to 12,
                            // leaving a short window for the next.
                            if (left != 0) {
                                leftTapTimer = 0;
                            }
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] != 55) {
                                    attacking = 0;
                                } else {
                                    anim = 9;
                                    frame = -1;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                } else {
                                    anim = 10;
                                }
                                frame = -1;
                            }
                            if (anim == 1) {
                                attacking = 0;
                            }
                            // The tap timers are bumped inside the mode 1 block for both fighters,
                            // so they advance twice per frame.
                            leftTapTimer++;
                        } else if (tutorialStep == 8) {
                            // From step 8 each direction press opens its own window and closes the
                            // other by setting it to 15.
                            if (right != 0) {
                                rightTapTimer = 0;
                                leftTapTimer = 15;
                            }
                            if (left != 0) {
                                leftTapTimer = 0;
                                rightTapTimer = 15;
                            }
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] != 55) {
                                    attacking = 0;
                                } else {
                                    anim = 9;
                                    frame = -1;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                anim = 10;
                                // Right wins when both windows are open, because its test comes
                                // last.
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                }
                                if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 12;
                                }
                                frame = -1;
                            }
                            if (anim == 1) {
                                attacking = 0;
                            }
                            leftTapTimer++;
                            rightTapTimer++;
                        } else if (tutorialStep == 9) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (right != 0) {
                                rightTapTimer = 0;
                                leftTapTimer = 15;
                            }
                            if (left != 0) {
                                leftTapTimer = 0;
                                rightTapTimer = 15;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] == 55) {
                                    anim = 9;
                                    frame = -1;
                                } else {
                                    attacking = 0;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                anim = 10;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                }
                                if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 12;
                                }
                                frame = -1;
                            } else if (keyHistory[player][0] == 55 && attacking != 0 && anim == 1) {
                                // From step 9 value 55 gives the second standing attack group
                                // (animation 13).
                                anim = 13;
                                frame = -1;
                            } else if (anim == 1) {
                                attacking = 0;
                            }
                            leftTapTimer++;
                            rightTapTimer++;
                        } else if (tutorialStep == 10) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (right != 0) {
                                rightTapTimer = 0;
                                leftTapTimer = 15;
                            }
                            if (left != 0) {
                                leftTapTimer = 0;
                                rightTapTimer = 15;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] == 55) {
                                    anim = 9;
                                    frame = -1;
                                } else {
                                    attacking = 0;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                anim = 10;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                }
                                if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 12;
                                }
                                frame = -1;
                            } else if (keyHistory[player][0] == 55 && attacking != 0 && anim == 1) {
                                anim = 13;
                                // Steps 10 to 12 add direction variants to that group: 14 after
                                // left, and from step 11 also 15 after right.
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 14;
                                }
                                frame = -1;
                            } else if (anim == 1) {
                                attacking = 0;
                            }
                            leftTapTimer++;
                            rightTapTimer++;
                        } else if (tutorialStep == 11) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            if (jumping != 0) {
                                attacking = 0;
                            }
                            if (right != 0) {
                                rightTapTimer = 0;
                                leftTapTimer = 15;
                            }
                            if (left != 0) {
                                leftTapTimer = 0;
                                rightTapTimer = 15;
                            }
                            if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] != 55) {
                                    attacking = 0;
                                } else {
                                    anim = 9;
                                    frame = -1;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                anim = 10;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                }
                                if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 12;
                                }
                                frame = -1;
                            } else if (keyHistory[player][0] == 55 && attacking != 0 && anim == 1) {
                                anim = 13;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 14;
                                } else if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 15;
                                }
                                frame = -1;
                            }
                            if (anim == 1) {
                                attacking = 0;
                            }
                            leftTapTimer++;
                            rightTapTimer++;
                        } else if (tutorialStep == 12) {
                            if (player == 0) {
                                hurt = 0;
                                superMove = 0;
                            }
                            // Step 12 adds the air attack. Direction presses only open windows on
                            // the ground, and value 55 in the air with jump count 1 gives
                            // animation 16.
                            if (right != 0 && jumping == 0) {
                                rightTapTimer = 0;
                                leftTapTimer = 15;
                            }
                            if (left != 0 && jumping == 0) {
                                leftTapTimer = 0;
                                rightTapTimer = 15;
                            }
                            if (jumping != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 55 && jumpCount == 1) {
                                    jumpCount = 2;
                                    anim = 16;
                                    frame = -1;
                                }
                            } else if (crouching != 0 && attacking != 0 && anim == 1) {
                                if (keyHistory[player][0] == 53) {
                                    anim = 8;
                                    frame = -1;
                                } else if (keyHistory[player][0] != 55) {
                                    attacking = 0;
                                } else {
                                    anim = 9;
                                    frame = -1;
                                }
                            } else if (keyHistory[player][0] == 53 && attacking != 0 && anim == 1) {
                                anim = 10;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 11;
                                }
                                if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 12;
                                }
                                frame = -1;
                            } else if (keyHistory[player][0] == 55 && attacking != 0 && anim == 1) {
                                anim = 13;
                                if (leftTapTimer < 15) {
                                    leftTapTimer = 12;
                                    anim = 14;
                                } else if (rightTapTimer < 15) {
                                    rightTapTimer = 12;
                                    anim = 15;
                                }
                                frame = -1;
                            }
                            if (anim == 1) {
                                attacking = 0;
                            }
                            leftTapTimer++;
                            rightTapTimer++;
                        }
                    }
                    // walking
                    if (left == 0 && right == 0 || hurt != 0 || attacking != 0 || blocking != 0 || knockedDown != 0) {
                        // Walking is skipped while hurt, attacking, blocking or knocked down, or
                        // with no direction held; releasing both directions clears the walking
                        // flag.
                        if (left == 0 && right == 0) {
                            walking = 0;
                        }
                    } else {
                        crouching = 0;
                        // In the air a fighter can only move toward the side its flag points away
                        // from, so an input in the other direction is dropped while airborne.
                        if (!facingLeft && right != 0 && jumpCount > 0) {
                            right = 0;
                        }
                        if (facingLeft && left != 0 && jumpCount > 0) {
                            left = 0;
                        }
                        // Character 0 skips the walk start-up when moving away from the opponent.
                        if (character == 0 && (x < playerStats[1 - player][0] && left != 0 || x > playerStats[1 - player][0] && right != 0)
                                && frame < animations[character][2].length) {
                            frame = animations[character][2].length;
                        }
                        int walkAnim;
                        // One frame counter spans two animations: below the length of animation 2
                        // it plays that start-up, after it animation 3, or 4 when moving away,
                        // indexed from the start-up length.
                        if (frame < animations[character][2].length) {
                            walkAnim = 2;
                            spriteFrame = sampleTable(character, 2, frame);
                            offsetX = lookupValue(character, 2, frame, facingLeft);
                        } else {
                            walkAnim = 3;
                            if (x < playerStats[1 - player][0] && left != 0 || x > playerStats[1 - player][0] && right != 0) {
                                walkAnim = 4;
                            }
                            spriteFrame = sampleTable(character, walkAnim, frame - animations[character][2].length);
                        }
                        frame++;
                        // The walking flag is set as the start-up ends. Past the loop's end the
                        // counter returns to the loop's first frame, not to the start-up.
                        if (frame == animations[character][2].length) {
                            walking = 1;
                        } else if (frame > animations[character][walkAnim].length + animations[character][2].length) {
                            frame = animations[character][2].length;
                        }
                        // The side flag turns only on the ground, when walking across the
                        // opponent.
                        if (x > playerStats[1 - player][0] && left != 0 && jumpCount == 0) {
                            facingLeft = false;
                        }
                        if (x < playerStats[1 - player][0] && right != 0 && jumpCount == 0) {
                            facingLeft = true;
                        }
                        // Pixels per frame: 10 in the air, 2 for the player until the walking flag
                        // is set, otherwise 4.
                        int steps = jumping != 0 ? 10 : walking == 0 && player != 1 ? 2 : 4;
                        // Movement goes one pixel at a time and stops early once isNear reports
                        // contact while moving toward the opponent; moving away is never stopped.
                        if (left != 0) {
                            for (; steps-- > 0 && (!isNear(x, playerStats[1 - player][0]) || x < playerStats[1 - player][0]); x--) {}
                        }
                        if (right != 0) {
                            for (; steps-- > 0 && (!isNear(x, playerStats[1 - player][0]) || x > playerStats[1 - player][0]); x++) {}
                        }
                        // Any pixels left over mean the fighter was blocked, so the walk resets to
                        // its start-up.
                        if (steps > 0) {
                            frame = 0;
                            walking = 0;
                        }
                    }
                    // attack animation and hit detection
                    if (attacking != 0 && blocking == 0) {
                        // The attack advances one frame per update; spriteFrame is read from the
                        // attack's animation table.
                        frame++;
                        spriteFrame = sampleTable(character, anim, frame);
                        // flip is the mirror argument passed to addSprite. Certain sprites of
                        // characters 0, 1 and 2 get their own flip or y offset before mirroring.
                        flip = 0;
                        if (choices[player] == 0 && anim == 15 && spriteFrame == 39 || anim == 9 && spriteFrame == 59) {
                            flip = 4;
                        }
                        if (choices[player] == 2 && (spriteFrame == 31 || spriteFrame == 32)) {
                            offsetY = 15;
                        }
                        if (choices[player] == 1 && spriteFrame == 37) {
                            offsetY = 38;
                        }
                        if (!facingLeft) {
                            flip = 1 - flip;
                        }
                        offsetX = lookupValue(character, anim, frame, facingLeft);
                        // A hit is tested only on the first frame of a new sprite that is held for
                        // at least two frames, and only if this attack has not already hit.
                        if (spriteFrame != sampleTable(character, anim, frame - 1)) {
                            if (spriteFrame == sampleTable(character, anim, frame + 1) && hitDone == 0) {
                                // Animation 12 skips one frame when its hit frame is reached.
                                if (anim == 12) {
                                    frame++;
                                }
                                // Reach is x plus the frame offset plus half the sprite width
                                // toward the facing side. The signed gap to the opponent is
                                // flipped so that positive means past the opponent, and the hit
                                // needs the gap below 20 and the opponent not hurt or knocked
                                // down.
                                int distance = x + offsetX + (engine.spriteWidth(player, spriteFrame) * (!facingLeft ? -1 : 1) >> 1) - playerStats[1 - player][0];
                                if (facingLeft) {
                                    distance = -distance;
                                }
                                if ((distance < 20 || Math.abs(distance) < 20) && (playerStats[1 - player][3] & 8) == 0
                                        && (playerStats[1 - player][3] & 0x100) == 0) {
                                    // Animation 9 against a jumping opponent deals nothing, but a
                                    // full rage is spent.
                                    if (anim == 9 && (playerStats[1 - player][3] & 0x20) != 0) {
                                        if (rage >= 100) {
                                            rage = 0;
                                        }
                                    } else {
                                        if (player == 0 && aiLevel == 1) {
                                            chainCounts[anim - 8]++;
                                            chainTotal++;
                                        }
                                        // Repeat tracking for the counter. Example: hits 10, 10,
                                        // 10 fill slots 0 to 2 and raise repeatCount to 3; a
                                        // different animation resets it to 0; a fourth 10 keeps it
                                        // at 3.
                                        if (player == 0) {
                                            attackBuffer[repeatCount] = anim;
                                            if (repeatCount > 0) {
                                                if (attackBuffer[repeatCount] != attackBuffer[repeatCount - 1]) {
                                                    repeatCount = 0;
                                                } else if (repeatCount < 3) {
                                                    repeatCount++;
                                                }
                                            } else {
                                                repeatCount++;
                                            }
                                        }
                                        // A block stops the hit, except that animation 8 beats a
                                        // standing block and animation 9 is never blocked.
                                        int blocked;
                                        if ((blocked = (playerStats[1 - player][3] & 0x10) != 0 ? 1 : 0) != 0 && anim == 8
                                                && (playerStats[1 - player][3] & 0x40) == 0) {
                                            blocked = 0;
                                        }
                                        if (blocked != 0 && anim == 9) {
                                            blocked = 0;
                                        }
                                        // Any landed hit marks this attack done, restarts the
                                        // opponent's frame, sets its hurt flag, cancels its attack
                                        // and clears its jump word.
                                        hitDone = 1;
                                        playerStats[1 - player][4] = 0;
                                        playerStats[1 - player][3] |= 8;
                                        playerStats[1 - player][3] &= ~4;
                                        playerStats[1 - player][6] = 0;
                                        // Base damage comes from computeSpan for this attack and
                                        // the opponent's character; a block sets it to 0 and shows
                                        // the block animation 6.
                                        int damage = computeSpan(anim, choices[1 - player], choices[1 - player]);
                                        if (blocked != 0) {
                                            damage = 0;
                                            playerStats[1 - player][5] = 6;
                                            combo = 0;
                                        } else {
                                            // Hits less than 2 seconds apart raise the combo; a
                                            // longer gap restarts it at 0.
                                            if (elapsedSeconds() - lastHitTime < 2L) {
                                                lastHitTime = (int) elapsedSeconds();
                                                combo++;
                                            } else {
                                                lastHitTime = (int) elapsedSeconds();
                                                combo = 0;
                                            }
                                            // The hit effect is queued with the attack index
                                            // (animation minus 8) at the attacker's position;
                                            // processEvents handles it after both updates.
                                            enqueueEvent(anim - 8, x + offsetX, y, facingLeft ? 0 : 1, character, player);
                                            playerStats[1 - player][5] = 17;
                                            // Animations 9, 12 and 15 show a random one of three
                                            // messages and knock the opponent down (19) when it
                                            // was jumping; animation 9 always knocks it down.
                                            if (anim == 9 || anim == 12 || anim == 15) {
                                                messageTicks = 10;
                                                if (player == 0) {
                                                    messageId = 124 + nextRandom() / 13 % 3;
                                                } else {
                                                    messageId = 127 + nextRandom() / 13 % 3;
                                                }
                                                if ((playerStats[1 - player][3] & 0x20) != 0) {
                                                    playerStats[1 - player][3] &= ~0x20;
                                                    playerStats[1 - player][5] = 19;
                                                }
                                                if (anim == 9) {
                                                    playerStats[1 - player][3] &= ~0x20;
                                                    playerStats[1 - player][5] = 19;
                                                }
                                            }
                                            // From the fourth hit of a combo each hit adds 34 to
                                            // the super meter, so three such hits fill it (102,
                                            // clamped to 100).
                                            if (combo > 2) {
                                                if (superMeter < 100 && blocked == 0) {
                                                    superMeter += 34;
                                                }
                                                if (superMeter >= 100) {
                                                    superMeter = 100;
                                                    // With superHintState 1 the first full meter shows
                                                    // message 147 and records pauseStart; the hint loop
                                                    // below freezes play until confirmed.
                                                    if (player == 0 && superHintState == 1) {
                                                        superHintState = 2;
                                                        messageTicks = 10;
                                                        messageId = 147;
                                                        pauseStart = System.currentTimeMillis();
                                                    } else {
                                                        messageTicks = 10;
                                                        messageId = 146;
                                                        comboBonus = combo - 2;
                                                    }
                                                } else {
                                                    messageTicks = 10;
                                                    messageId = 146;
                                                    comboBonus = combo - 2;
                                                }
                                            }
                                        }
                                        // A full rage is spent on this hit: damage doubles, the
                                        // opponent is knocked down and the combo ends.
                                        if (rage >= 100) {
                                            combo = 0;
                                            superHitLanded = true;
                                            rage = 0;
                                            damage <<= 1;
                                            playerStats[1 - player][5] = 19;
                                            audio.playClip(AudioPlayer.heavyHitClip);
                                        } else if (blocked == 0) {
                                            // An unblocked hit adds 15 rage and 4 meter, clamped
                                            // at 100. Example: seven hits reach 105, stored as
                                            // 100. Filling rage also zeroes the opponent's drain
                                            // counter.
                                            audio.playClip(anim - 8);
                                            rage += 15;
                                            if (rage >= 100) {
                                                playerStats[1 - player][16] = 0;
                                                rage = 100;
                                            }
                                            superMeter += 4;
                                            if (superMeter > 100) {
                                                superMeter = 100;
                                            }
                                        } else {
                                            audio.playClip(AudioPlayer.blockClip);
                                        }
                                        // Damage is applied after all adjustments; a blocked hit
                                        // subtracts 0.
                                        playerStats[1 - player][7] -= damage;
                                    }
                                }
                            }
                        }
                        // At the end of the attack animation, certain attacks step the fighter 6
                        // px in its facing direction when the opponent is beyond hitRange.
                        if (frame == animations[character][anim].length) {
                            if ((hitDone == 1 && player == 0 && anim == 10 || anim == 11 || anim == 12)
                                    && Math.abs(x - playerStats[1 - player][0]) > hitRange[player] && mode != 1) {
                                x += !facingLeft ? -6 : 6;
                            }
                            // When the player's attack ends near an unhurt, free opponent, a 50%
                            // roll starts the opponent's animation 10 attack.
                            if (player == 0 && (nextRandom() / 17 & 1) == 0 && mode != 1 && (playerStats[1 - player][3] & 8) == 0
                                    && Math.abs(x - playerStats[1 - player][0]) < hitRange[player] + 20 && (playerStats[1 - player][3] & 4) == 0
                                    && (playerStats[1 - player][3] & 0x100) == 0) {
                                playerStats[1 - player][8] = 0;
                                playerStats[1 - player][3] |= 4;
                                playerStats[1 - player][5] = 10;
                                playerStats[1 - player][4] = 0;
                            }
                            // The attack flag clears at the last frame, allowing the next attack
                            // on the following update.
                            frame = 0;
                            attacking = 0;
                            // Retreat counters are armed here, as described on the fields.
                            if (player == 0 && engine.stageWidth - x < 80) {
                                playerRetreatTicks = nextRandom() / 17 % 20;
                            }
                            if (player == 1 && x < screenWidth >> 1) {
                                enemyRetreatTicks = nextRandom() / 17 % 20;
                            }
                            // In mode 1 the tap windows close and the animation is set to 0.
                            if (mode == 1) {
                                leftTapTimer = 15;
                                rightTapTimer = 15;
                                anim = 0;
                            }
                        }
                    }
                    // jumping, falling and idle
                    if (hurt == 0 && knockedDown == 0 && blocking == 0 && superMove == 0) {
                        // Jump arc by timer: ticks 2 to 3 rise jumpStep, 4 to 5 rise a quarter, 6
                        // to 7 fall a quarter, 8 to 11 fall full, and tick 12 ends the jump.
                        // Example with jumpStep 20: up 50, then down 90, which the floor clamp
                        // absorbs.
                        if (jumping != 0) {
                            if ((jumpTimer = (byte) (jumpTimer + 1)) >= 2) {
                                if (jumpTimer < 4) {
                                    y -= jumpStep;
                                } else if (jumpTimer < 6) {
                                    y -= jumpStep >> 2;
                                } else if (jumpTimer < 8) {
                                    y += jumpStep >> 2;
                                } else if (jumpTimer < 12) {
                                    y += jumpStep;
                                } else {
                                    jumping = 0;
                                    jumpTimer = 0;
                                }
                            }
                            // The jump sprite advances every two timer ticks unless an air attack
                            // is drawing.
                            if (attacking == 0) {
                                spriteFrame = sampleTable(character, 5, jumpTimer >> 1);
                                offsetX = lookupValue(character, 5, jumpTimer >> 1, facingLeft);
                            }
                            // y is kept between 0 and the floor line floorY - fighterHeights[0].
                            y = Engine.clamp(y, 0, floorY - fighterHeights[0]);
                        } else {
                            // Off the jump, a fighter above the floor falls 10 px per frame; on
                            // the floor the jump count resets so a new jump is allowed.
                            if (y < floorY - fighterHeights[0]) {
                                y += 10;
                            } else {
                                jumpCount = 0;
                            }
                            y = Engine.clamp(y, 0, floorY - fighterHeights[0]);
                            // The idle animation runs at half speed, or quarter speed while the
                            // opponent's rage is full. Example: a 4-frame idle cycles the counter
                            // 0 to 7 and draws counter >> 1.
                            if (left == 0 && right == 0 && attacking == 0 && hurt == 0) {
                                anim = 1;
                                int shift = playerStats[1 - player][9] == 100 ? 2 : 1;
                                frame = (frame + 1) % (animations[character][1].length << shift);
                                spriteFrame = sampleTable(character, 1, frame >> shift);
                                offsetX = lookupValue(character, 1, frame >> shift, facingLeft);
                                // Crouching replaces the idle sprite with animation 7 at the raw
                                // frame counter.
                                if (crouching != 0) {
                                    spriteFrame = sampleTable(character, 7, frame);
                                    offsetX = lookupValue(character, 7, frame, facingLeft);
                                }
                            }
                            if (jumpCount > 0 && attacking == 0) {
                                spriteFrame = sampleTable(character, 5, 0);
                            }
                        }
                    }
                    // taking a hit
                    if (hurt != 0) {
                        // Being hurt ends any jump and combo; jump count 2 keeps the fighter from
                        // jumping until it lands.
                        jumpCount = 2;
                        combo = 0;
                        jumping = 0;
                        jumpTimer = 0;
                        // An opponent hurt at 5 health or less shows message 130 (131 for
                        // character 4) at the start of a hurt, during seconds that are multiples
                        // of 4.
                        if (frame == 0 && player == 1 && health <= 5 && (elapsedSeconds() & 3L) == 0L) {
                            messageTicks = 10;
                            messageId = 130;
                            if (character == 4) {
                                messageId = 131;
                            }
                        }
                        // At 0 health the hurt animation becomes the knockdown 19.
                        if (health <= 0) {
                            anim = 19;
                        } else if (blocking == 0 && player == 1 && mode != 1 && (playerStats[1 - player][3] & 0x80) == 0 && health > 10
                                && (nextRandom() & 3) == 0 && frame == 2 && anim != 19 && aiLevel == 0 && playerStats[0][9] < 100) {
                            // At aiLevel 0, on hurt frame 2, a one-in-four roll lets an opponent
                            // above 10 health break out, step back 10 px and attack with animation
                            // 10.
                            hitDone = 0;
                            attacking = 1;
                            anim = 10;
                            if (mode != 1) {
                                x -= 10;
                            }
                            frame = 0;
                            hurt = 0;
                        }
                        // Knockback pushes away from the attacker by (10 - frame) >> 1 px per
                        // frame. Example: 5, 4, 4, 3 on frames 0 to 3. At aiLevel 0 the opponent
                        // is pushed only while repeatCount is at most 1.
                        if ((playerStats[1 - player][3] & 0x80) == 0 && blocking == 0) {
                            if (aiLevel != 0) {
                                if (health > 0 && mode != 1) {
                                    x += (playerStats[1 - player][3] & 1) == 0 ? -(10 - frame) >> 1 : 10 - frame >> 1;
                                }
                            } else if ((player == 1 && repeatCount <= 1 || player == 0) && health > 0 && mode != 1) {
                                x += (playerStats[1 - player][3] & 1) == 0 ? -(10 - frame) >> 1 : 10 - frame >> 1;
                            }
                        }
                        spriteFrame = sampleTable(character, anim, frame);
                        offsetX = lookupValue(character, anim, frame, facingLeft);
                        // At the end of the hurt animation a living fighter recovers, or lies down
                        // if the animation was 19. A fighter at 0 or less gets -100, which marks
                        // the knockout for the checks below.
                        if (frame++ >= animations[character][anim].length - 1) {
                            if (health > 0) {
                                if (anim == 19) {
                                    knockedDown = 1;
                                    downTimer = 0;
                                }
                                crouching = 0;
                                frame = 0;
                                hurt = 0;
                            } else {
                                health = -100;
                            }
                        }
                        // A hurt fighter in the air falls 5 px per frame until it reaches the
                        // floor.
                        if (y < floorY - fighterHeights[0]) {
                            y += 5;
                        } else {
                            jumpCount = 0;
                        }
                        y = Engine.clamp(y, 0, floorY - fighterHeights[0]);
                    }
                    // lying on the ground
                    if (knockedDown != 0) {
                        // Down time before getting up is (100 - health) / 3 frames; for example 40
                        // health gives 20. Until then the sprite from animation 19 index 50 is
                        // drawn.
                        anim = 20;
                        spriteFrame = sampleTable(character, 20, frame);
                        offsetX = lookupValue(character, 20, frame, facingLeft);
                        // After the wait the get-up animation 20 plays one frame per update until
                        // its frame passes the table length.
                        if (downTimer++ > (100 - health) / 3) {
                            if (frame++ > animations[character][20].length) {
                                downTimer = 0;
                                knockedDown = 0;
                                frame = 0;
                                // On getting up the opponent may strike at once with animation 8
                                // or 9, on ticks divisible by 6 - cooldown, four times rarer at
                                // aiLevel 0.
                                int interval = 5 - attackCooldowns[choices[1]] + 1;
                                if (aiLevel == 0) {
                                    interval <<= 2;
                                }
                                if (player == 1 && nextTick % interval == 0 && health > 10 && playerStats[0][9] < 100 && mode != 1) {
                                    anim = 8 + (nextRandom() & 1);
                                    frame = 1;
                                    attacking = 1;
                                    hitDone = 0;
                                }
                            }
                        } else {
                            spriteFrame = sampleTable(character, 19, 50);
                            offsetX = lookupValue(character, 19, 50, facingLeft);
                        }
                    }
                    if (blocking != 0) {
                        // Each blocking frame zeroes the opponent's combo slot.
                        playerStats[1 - player][15] = 0;
                        // A block lasts six frames (0 to 5), and is held while hurt. The crouching
                        // block uses animation 21, the standing one animation 6, and the second
                        // frame is shown while hurt.
                        if (hurt == 0 && frame++ > 4) {
                            frame = 0;
                            blocking = 0;
                        }
                        spriteFrame = sampleTable(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0);
                        offsetX = lookupValue(character, crouching != 0 ? 21 : 6, hurt != 0 ? 1 : 0, facingLeft);
                    }
                    // super move
                    if (superMove != 0) {
                        // A super spends the rage and drains 4 meter per frame, so a full meter
                        // lasts 25 frames.
                        rage = 0;
                        superMeter -= 4;
                        if (superMeter < 0) {
                            superMeter = 0;
                        }
                        spriteFrame = sampleTable(character, 22, frame);
                        if (choices[player] == 0 && spriteFrame == 39) {
                            flip = 4;
                        }
                        offsetX = lookupValue(character, 22, frame, facingLeft);
                        // findRepeatRow maps the current super sprite to an attack animation, used
                        // for its hit effect.
                        int superAttack = findRepeatRow(character, spriteFrame);
                        // Super hits use the same held-new-sprite and 20 px reach test as normal
                        // attacks, but ignore the opponent's state.
                        if (spriteFrame != sampleTable(character, 22, frame - 1)) {
                            if (spriteFrame == sampleTable(character, 22, frame + 1)) {
                                int distance = x + offsetX + (engine.spriteWidth(player, spriteFrame) * (!facingLeft ? -1 : 1) >> 1) - playerStats[1 - player][0];
                                if (facingLeft) {
                                    distance = -distance;
                                }
                                if (distance < 20 || Math.abs(distance) < 20) {
                                    if (superAttack != -1) {
                                        enqueueEvent(superAttack - 8, x + offsetX, y, facingLeft ? 0 : 1, character, player);
                                    }
                                    // The final hit, one frame before findRepeatEnd, knocks the
                                    // opponent down for 15 damage, clamped at 0. Earlier hits only
                                    // play the hurt animation 17 and deal nothing.
                                    if (frame + 1 == findRepeatEnd(character, 22)) {
                                        playerStats[1 - player][6] = 0;
                                        playerStats[1 - player][3] &= ~0x20;
                                        hitCooldown = 10;
                                        playerStats[1 - player][4] = 0;
                                        playerStats[1 - player][3] |= 8;
                                        playerStats[1 - player][3] &= ~4;
                                        playerStats[1 - player][2] = 0;
                                        playerStats[1 - player][5] = 19;
                                        audio.playClip(AudioPlayer.heavyHitClip);
                                        playerStats[1 - player][7] -= 15;
                                        if (playerStats[1 - player][7] < 0) {
                                            playerStats[1 - player][7] = 0;
                                        }
                                    } else if (frame != animations[character][22].length - 1) {
                                        playerStats[1 - player][4] = 0;
                                        playerStats[1 - player][3] |= 8;
                                        playerStats[1 - player][5] = 17;
                                        audio.playHit();
                                    }
                                }
                            }
                        }
                        // The super ends after its last frame.
                        if (frame++ >= animations[character][22].length) {
                            frame = 0;
                            superMove = 0;
                        }
                    }
                    // x is kept at least 20 px inside the engine's bounds.
                    int clampedX = Engine.clamp(x, 20, engine.rightBound - 20);
                    // On a knockout the replay end is fixed once. Playback starts at the winner's
                    // last attack mark: the opponent's when the player fell, otherwise the
                    // player's.
                    if (health <= -100) {
                        if (replayEnd == 0) {
                            replayCursor = replayMarks[0];
                            if (player == 0) {
                                replayCursor = replayMarks[1];
                            }
                            replayEnd = replayIndex;
                        }
                        for (byte slot = 0; slot < 4; slot++) {
                            releaseSlot(slot);
                        }
                    }
                    // Locals are written back into the shared row so painting and the other
                    // fighter see this frame's result.
                    fighter[16] = superDrain;
                    fighter[17] = superMeter;
                    fighter[10] = spriteFrame;
                    fighter[9] = rage;
                    fighter[0] = clampedX;
                    fighter[1] = y;
                    fighter[5] = anim;
                    fighter[13] = nextTick;
                    fighter[4] = frame;
                    fighter[7] = health;
                    fighter[11] = downTimer;
                    fighter[8] = hitDone;
                    fighter[14] = lastHitTime;
                    fighter[15] = combo;
                    // Repacks the jump timer into the top byte and the count into bits 16 to 23.
                    fighter[6] = (jumpTimer << 24 & ~0xffffff) + (jumpCount << 16 & 0xff0000);
                    fighter[3] = (facingLeft ? 1 : 0) | (walking != 0 ? 2 : 0) | (attacking != 0 ? 4 : 0) | (hurt != 0 ? 8 : 0)
                            | (blocking != 0 ? 16 : 0) | (jumping != 0 ? 32 : 0) | (crouching != 0 ? 64 : 0) | (superMove != 0 ? 128 : 0)
                            | (knockedDown != 0 ? 256 : 0);
                    // record for the replay
                    if (replayState == 1) {
                        // While recording, every drawn fighter sprite is stored, two rows per
                        // frame.
                        replayFrames[replayIndex][0] = 1;
                        replayFrames[replayIndex][1] = clampedX + offsetX;
                        replayFrames[replayIndex][2] = y + offsetY;
                        replayFrames[replayIndex][3] = spriteFrame;
                        replayFrames[replayIndex][4] = player;
                        replayFrames[replayIndex][5] = flip;
                        replayIndex++;
                    }
                    // The sprite is drawn at the clamped x plus offsets, so replay rows match what
                    // was shown.
                    engine.addSprite(clampedX + offsetX, y + offsetY, spriteFrame, player, flip);
                }
                // Hit effects queued by either fighter are handled once per frame, after both
                // updates.
                processEvents();
                // Sliding window: past 90 rows, rows 10 to 99 move down ten and every index drops
                // by 10, so the buffer keeps the latest 100 rows. Example: replayIndex 92 becomes
                // 82.
                if (replayIndex > 90 && replayEnd == 0) {
                    for (int row = 0; row < 90; row++) {
                        for (int column = 0; column < 6; column++) {
                            replayFrames[row][column] = replayFrames[row + 10][column];
                        }
                    }
                    replayIndex -= 10;
                    replayMarks[0] -= 10;
                    replayMarks[1] -= 10;
                }
                // Once the end is fixed, recording stops. replayEnd is capped at 99, and playback
                // starts at the cursor, or just after the first -1 row at or beyond it.
                if (replayEnd != 0 && replayState == 1) {
                    replayState = 2;
                    replayEnd = replayIndex > 99 ? (byte) 99 : replayIndex;
                    for (int index = replayIndex = replayCursor < 0 ? (byte) 0 : replayCursor; index < 100; index++) {
                        if (replayFrames[index][0] == -1) {
                            replayIndex = (byte) (index + 1);
                            break;
                        }
                    }
                }
                repaint();
                serviceRepaints();
                // The super hint freezes the game until action is pressed without fire; the frozen
                // time is added back to startTime.
                while (superHintState == 2) {
                    messageTicks = 9;
                    if (isActionHeld() && !isFireHeld()) {
                        startTime += System.currentTimeMillis() - pauseStart;
                        superHintState = 3;
                        messageTicks = 0;
                        break;
                    }
                    clearKeyStates();
                    repaint();
                    serviceRepaints();
                    while (System.currentTimeMillis() - frameStart < 75L) {
                        try {
                            Thread.yield();
                        } catch (Exception ignored) {}
                    }
                }
                // pause menu
                if (isRightSoftHeld() || gameState == 32) {
                    // The right soft key stops the music and opens the pause menu; in mode 1 it
                    // goes straight to the quit confirmation.
                    if (isRightSoftHeld()) {
                        audio.stopBackground();
                    }
                    // pauseStart is kept from a hidden period that is still recorded, so the full
                    // pause is added back on resume.
                    if (!pauseRecorded) {
                        pauseStart = System.currentTimeMillis();
                    }
                    clearKeyStates();
                    gameState = 32;
                    if (mode == 1) {
                        gameState = 36;
                    }
                    // Pause and confirmation alternate until one of them leaves both states.
                    while (gameState == 32 || gameState == 36) {
                        while (gameState == 32) {
                            frameStart = System.currentTimeMillis();
                            audio.stopBackground();
                            if (isUpHeld()) {
                                currentItem = previousIndex(2);
                            }
                            if (isDownHeld()) {
                                currentItem = nextIndex(2);
                            }
                            if (isActionHeld()) {
                                // Item 0 resumes play and adds the pause length to startTime. Item
                                // 1 cycles soundMode through 0, 1, 2. Item 2 opens the quit
                                // confirmation.
                                if (currentItem == 0) {
                                    framesSinceResume = 0;
                                    pauseRecorded = false;
                                    startTime += System.currentTimeMillis() - pauseStart;
                                    gameState = 30;
                                    pauseRequested = false;
                                }
                                if (currentItem == 1) {
                                    framesSinceResume = 0;
                                    soundMode = (byte) ((soundMode + 1) % 3);
                                }
                                if (currentItem == 2) {
                                    gameState = 36;
                                    framesSinceResume = 0;
                                }
                            }
                            clearKeyStates();
                            repaint();
                            serviceRepaints();
                            while (System.currentTimeMillis() - frameStart < 75L) {
                                try {
                                    Thread.yield();
                                } catch (Exception ignored) {}
                            }
                        }
                        // quit confirmation
                        while (gameState == 36) {
                            frameStart = System.currentTimeMillis();
                            if (isUpHeld()) {
                                currentItem = previousIndex(1);
                            }
                            if (isDownHeld()) {
                                currentItem = nextIndex(1);
                            }
                            if (isActionHeld()) {
                                // Item 0 of the confirmation quits: assets are released, gameState
                                // goes to 0, and outside mode 1 MenuReturnTask runs after 500 ms;
                                // mode 1 goes to state 12 instead.
                                if (currentItem == 0) {
                                    pauseRecorded = false;
                                    engine.releaseAll();
                                    startTime += System.currentTimeMillis() - pauseStart;
                                    clearKeyStates();
                                    gameState = 0;
                                    if (mode != 1) {
                                        try {
                                            new Timer().schedule(new MenuReturnTask(this), 500L);
                                        } catch (Exception ignored) {}
                                    }
                                    if (mode == 1) {
                                        gameState = 12;
                                    }
                                    break;
                                }
                                // Item 1 goes back to the pause menu, or straight back to play in
                                // mode 1.
                                if (currentItem == 1) {
                                    gameState = 32;
                                    if (mode == 1) {
                                        gameState = 30;
                                    }
                                }
                            }
                            clearKeyStates();
                            repaint();
                            serviceRepaints();
                            while (System.currentTimeMillis() - frameStart < 75L) {
                                try {
                                    Thread.yield();
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }
                // draw
                if (mode != 1 && System.currentTimeMillis() - startTime > roundTimeLimit && playerStats[0][5] == 1 && playerStats[1][5] == 1 && playerStats[0][7] == playerStats[1][7]
                        || playerStats[0][7] == playerStats[1][7] && playerStats[0][7] == 0) {
                    // A draw is either a time-out with both fighters idle and equal health, or
                    // both at exactly 0 health. The round restarts without a win unless someone
                    // already has two, and then the match result is shown.
                    audio.stopAll();
                    clearKeyStates();
                    gameState = 34;
                    while (gameState == 34) {
                        frameStart = System.currentTimeMillis();
                        if (isActionHeld()) {
                            startTime = System.currentTimeMillis();
                            replayEnd = 0;
                            replayCursor = 0;
                            replayIndex = 0;
                            replayState = 1;
                            this.phaseTimer = 0;
                            gameState = 33;
                            // A draw does not change roundWins, so with neither side at two wins
                            // the round replays.
                            if (roundWins[0] < 2 && roundWins[1] < 2) {
                                break;
                            }
                            // If the player already has two wins, the ladder stage advances, up to
                            // 3.
                            if (roundWins[0] >= 2) {
                                byte nextStage;
                                if (ladderStage < 3) {
                                    ladderStage = nextStage = (byte) (ladderStage + 1);
                                } else {
                                    nextStage = ladderStage;
                                }
                                ladderStage = nextStage;
                            }
                            resultId = roundWins[0] < roundWins[1] ? 42 : 43;
                            gameState = 35;
                            break;
                        }
                        repaint();
                        serviceRepaints();
                        while (System.currentTimeMillis() - frameStart < 75L) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                    }
                } else if (mode != 1 && (playerStats[0][7] <= -100 || playerStats[1][7] <= -100 || System.currentTimeMillis() - startTime > roundTimeLimit)) {
                    // round over
                    audio.stopAll();
                    // A round ends on a knockout (-100) or a time-out, never in mode 1.
                    clearKeyStates();
                    // The engine bounds open to the full stage for the end-of-round view.
                    engine.leftBound = 0;
                    engine.rightBound = engine.stageWidth;
                    // Each side wins unless it has less health, so equal health at time-out
                    // credits both. Example: 30 against 30 adds a win to each.
                    roundWins[0] += playerStats[0][7] < playerStats[1][7] ? 0 : 1;
                    roundWins[1] += playerStats[0][7] > playerStats[1][7] ? 0 : 1;
                    this.phaseTimer = 0;
                    introStep = 0;
                    animFrame = 0;
                    replayCursor = 0;
                    gameState = 31;
                    timeUp = false;
                    // 40 when the player finished with less health, otherwise 41.
                    resultId = playerStats[0][7] < playerStats[1][7] ? 40 : 41;
                    // Mode 0 wins add the remaining health and the seconds left. Example: 180000
                    // ms with 50 s elapsed adds 130. A round won at 100 health counts as perfect.
                    if (mode == 0 && resultId == 41) {
                        healthBonus += playerStats[0][7];
                        timeBonus = (int) (timeBonus + (roundTimeLimit / 1000 - elapsedSeconds()));
                        if (playerStats[0][7] == 100) {
                            perfectRounds++;
                        }
                    }
                    endCameraOffset = 0;
                    // After a time-out, recording stops and the replay starts after the latest -1
                    // row before the end.
                    if (System.currentTimeMillis() - startTime > roundTimeLimit) {
                        timeUp = true;
                        replayState = 2;
                        replayEnd = replayIndex;
                        for (int index = replayIndex - 2; index > 0; index--) {
                            if (replayFrames[index][0] == -1) {
                                replayIndex = (byte) (index + 1);
                                break;
                            }
                        }
                    } else if (resultId == 40) {
                        // After a lost round, endCameraOffset shifts the end view by 35, 15 or -35
                        // depending on where the player stands on screen; after a win it shifts by
                        // -15 or 15 depending on the opponent.
                        if (engine.scrollX == 0) {
                            endCameraOffset = 35;
                        } else if (playerStats[0][0] - engine.scrollX < 90) {
                            endCameraOffset = 15;
                        } else if (playerStats[0][0] - engine.scrollX > 90) {
                            endCameraOffset = -35;
                        }
                    } else if (playerStats[1][0] - engine.scrollX > 165) {
                        endCameraOffset = -15;
                    } else if (playerStats[1][0] - engine.scrollX < 85) {
                        endCameraOffset = 15;
                    }
                    // Match end by mode: modes 0 and 5 need two wins, mode 2 one, and modes 4 and
                    // 6 end after every round; mode 6 shows message 133 on a time-out.
                    switch (mode) {
                        case 0:
                        case 5:
                            if (roundWins[0] < 2 && roundWins[1] < 2) {
                                break;
                            }
                            gameState = 35;
                            break;
                        case 2:
                            if (roundWins[0] < 1 && roundWins[1] < 1) {
                                break;
                            }
                            gameState = 35;
                            break;
                        case 4:
                            if (roundWins[0] >= 1 || roundWins[1] >= 1) {
                                messageId = roundWins[0] >= 1 ? 41 : 40;
                            }
                            gameState = 35;
                            break;
                        case 6:
                            if (roundWins[0] >= 1 || roundWins[1] >= 1) {
                                messageId = roundWins[0] >= 1 ? 41 : 40;
                            }
                            if (System.currentTimeMillis() - startTime > roundTimeLimit) {
                                messageId = 133;
                            }
                            gameState = 35;
                            break;
                        default:
                            break;
                    }
                    // The match result is 42 when the opponent has more wins, otherwise 43.
                    if (gameState == 35) {
                        resultId = roundWins[0] < roundWins[1] ? 42 : 43;
                    }
                    // A mode 0 match win counts as perfect when perfectRounds equals exactly 2 at
                    // that moment.
                    if (mode == 0 && resultId == 43) {
                        if (perfectRounds == 2) {
                            perfectMatches++;
                        }
                        this.matchesWon++;
                    }
                    // The round-end screen. It runs until action is pressed or replayCursor
                    // reaches 10, then the next round's intro starts with RoundStartTask scheduled
                    // after 500 ms.
                    while (gameState == 31) {
                        if (isShown()) {
                            frameStart = System.currentTimeMillis();
                            // After 21 frames buildDrawList runs each frame.
                            if (++animFrame > 21) {
                                buildDrawList();
                            }
                            // In replay phase 3, phaseTimer slides in 8 px steps to the screen
                            // width, with voices at 16 and 96; once there, the cursor counts
                            // toward the exit at 10.
                            if (replayState == 3 && animFrame >= 20) {
                                this.phaseTimer = this.phaseTimer < screenWidth ? this.phaseTimer + 8 : screenWidth;
                                if (this.phaseTimer == 16) {
                                    audio.playVoice(AudioPlayer.roundEndVoice);
                                }
                                if (this.phaseTimer == 96) {
                                    audio.playVoice(resultId != 41 && resultId != 43 ? AudioPlayer.loseVoice : AudioPlayer.winVoice);
                                }
                                if (this.phaseTimer >= screenWidth) {
                                    replayCursor++;
                                }
                            }
                            if (!isActionHeld() && replayCursor < 10) {
                                repaint();
                                serviceRepaints();
                                // Frames last 75 ms for the first 21 and in phase 3, and 300 ms
                                // otherwise.
                                long frameDelay = 300L;
                                if (animFrame < 21 || replayState == 3) {
                                    frameDelay = 75L;
                                }
                                while (System.currentTimeMillis() - frameStart < frameDelay) {
                                    try {
                                        Thread.yield();
                                    } catch (Exception ignored) {}
                                }
                                continue;
                            }
                            // A new round keeps roundWins, raises roundNumber and restarts the
                            // timer and replay recording.
                            roundNumber++;
                            startTime = System.currentTimeMillis();
                            replayEnd = 0;
                            replayCursor = 0;
                            replayIndex = 0;
                            replayState = 1;
                            try {
                                new Timer().schedule(new RoundStartTask(this), 500L);
                            } catch (Exception ignored) {}
                            gameState = 33;
                            break;
                        }
                    }
                }
                // match over
                while (gameState == 35) {
                    if (!isShown()) {
                        continue;
                    }
                    frameStart = System.currentTimeMillis();
                    if (++animFrame > 21) {
                        buildDrawList();
                    }
                    // Same sequence as the round-end screen, but currentItem counts frames and
                    // must pass 20 before the slide starts.
                    if (replayState == 3 && animFrame >= 20 && currentItem++ > 20) {
                        this.phaseTimer = this.phaseTimer < screenWidth ? this.phaseTimer + 8 : screenWidth;
                        if (this.phaseTimer == 16) {
                            audio.playVoice(AudioPlayer.roundEndVoice);
                        }
                        if (this.phaseTimer == 96) {
                            audio.playVoice(resultId != 41 && resultId != 43 ? AudioPlayer.loseVoice : AudioPlayer.winVoice);
                        }
                        if (this.phaseTimer >= screenWidth) {
                            replayCursor++;
                        }
                    }
                    if (!isActionHeld() && replayCursor < 10) {
                        repaint();
                        serviceRepaints();
                        long frameDelay = 300L;
                        if (animFrame < 21 || replayState == 3) {
                            frameDelay = 75L;
                        }
                        while (System.currentTimeMillis() - frameStart < frameDelay) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                        continue;
                    }
                    clearKeyStates();
                    // playerWon is set from the final health comparison.
                    int playerWon = playerStats[0][7] > playerStats[1][7] ? 1 : 0;
                    switch (mode) {
                        case 0:
                            // In mode 0 a loss ends in game over. A win moves to the next ladder
                            // stage and its opponent; after stage 3 all four characters are
                            // unlocked and saved.
                            if (resultId == 42) {
                                gameState = 37;
                            } else {
                                ladderStage++;
                                if (ladderStage < 4) {
                                    choices[1] = opponentOrder[ladderStage];
                                } else {
                                    unlockedCount = 4;
                                    saveUnlocks();
                                    gameState = 37;
                                }
                            }
                            replayState = 3;
                            break;
                        case 2:
                            {
                                // Mode 2 raises the stage and draws a random opponent from 0 to
                                // unlockedCount, different from the last one and from the player's
                                // character.
                                ladderStage++;
                                byte previousOpponent = choices[1];
                                do {
                                    choices[1] = (byte) (nextRandom() / 17 % (unlockedCount + 1));
                                } while (choices[1] == previousOpponent || choices[1] == choices[0]);
                                if (mode == 4) {
                                    choices[1] = previousOpponent;
                                }
                                // With no round won the run ends on game over with message 40;
                                // otherwise the next level loads at once and its intro starts.
                                if (roundWins[0] == 0) {
                                    messageId = 40;
                                    gameState = 37;
                                    break;
                                }
                                engine.release(1);
                                levelIndex = ladderStage;
                                roundNumber = 1;
                                roundWins = new byte[]{0, 0};
                                startTime = System.currentTimeMillis();
                                gameState = -8;
                                loadLevel();
                                resetGame();
                                replayEnd = 0;
                                replayCursor = 0;
                                replayIndex = 0;
                                replayState = 1;
                                gameState = 33;
                                break;
                            }
                        case 4:
                        case 6:
                            // Modes 4 and 6 release everything and return to the menus.
                            engine.releaseAll();
                            gameState = 0;
                            break;
                        case 5:
                            // Mode 5 shows a result message from the health comparison and goes to
                            // game over.
                            messageId = playerWon != 0 ? 41 : 40;
                            gameState = 37;
                            replayState = 3;
                            break;
                        default:
                            break;
                    }
                    // Only a mode 0 ladder advance reaches this: bonuses are added and the score
                    // screen later starts the next stage.
                    if (gameState != 37 && gameState != 0 && mode != 2) {
                        nextScreen = 35;
                        addBonusScore();
                        gameState = 26;
                    }
                    break;
                }
                // game over
                while (gameState == 37) {
                    // On game over, up and down change introStep.
                    frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    if (isUpHeld()) {
                        introStep--;
                    }
                    if (isDownHeld()) {
                        introStep++;
                    }
                    if (!isActionHeld()) {
                        while (System.currentTimeMillis() - frameStart < 75L) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                        continue;
                    }
                    // On action, modes 4 and above return to the menus. Lower modes go through the
                    // score screen, and a mode 0 match loss goes to the continue prompt instead.
                    if (mode >= 4) {
                        engine.releaseAll();
                        gameState = 0;
                    } else {
                        if (mode == 2) {
                            engine.releaseAll();
                        }
                        nextScreen = 37;
                        addBonusScore();
                        gameState = 26;
                        if (mode == 0 && resultId == 42) {
                            gameState = 38;
                        }
                    }
                    clearKeyStates();
                    break;
                }
                // continue prompt
                while (gameState == 38) {
                    // Continue prompt with two items.
                    frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    if (isUpHeld()) {
                        currentItem = previousIndex(1);
                    }
                    if (isDownHeld()) {
                        currentItem = nextIndex(1);
                    }
                    if (!isActionHeld()) {
                        clearKeyStates();
                        while (System.currentTimeMillis() - frameStart < 75L) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                        continue;
                    }
                    if (currentItem == 0) {
                        // Item 0 continues: bonuses reset, levelIndex comes from saveData[9], and
                        // the save slots are written unless saveData[0] is -1. Mode 0 then goes to
                        // state 18, other modes straight to the intro.
                        resetBonuses();
                        levelIndex = saveData[9];
                        if (saveData[0] != -1) {
                            saveData[0] = 1;
                            saveData[7] = 0;
                            saveData[8] = 0;
                            saveData[10] = healthBonus;
                            saveData[11] = timeBonus;
                            saveData[12] = perfectRounds;
                            saveData[13] = perfectMatches;
                            saveData[14] = this.matchesWon;
                        }
                        roundNumber = 1;
                        roundWins = new byte[]{0, 0};
                        startTime = System.currentTimeMillis();
                        replayEnd = 0;
                        replayCursor = 0;
                        replayIndex = 0;
                        replayState = 1;
                        gameState = 33;
                        if (mode == 0) {
                            gameState = 18;
                        }
                    } else {
                        // Item 1 declines: the save slots are written the same way and the score
                        // screen follows.
                        if (saveData[0] != -1) {
                            saveData[0] = 1;
                            saveData[7] = 0;
                            saveData[8] = 0;
                            saveData[10] = healthBonus;
                            saveData[11] = timeBonus;
                            saveData[12] = perfectRounds;
                            saveData[13] = perfectMatches;
                            saveData[14] = this.matchesWon;
                        }
                        gameState = 26;
                    }
                    clearKeyStates();
                    break;
                }
                // The score screen waits for action, then nextScreen chooses where to go.
                while (gameState == 26) {
                    frameStart = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    if (!isActionHeld()) {
                        while (System.currentTimeMillis() - frameStart < 75L) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {}
                        }
                        continue;
                    }
                    clearKeyStates();
                    // After a game over, assets are released (kept in mode 2). Modes 0 and 2 try
                    // insertScore, and a rank other than -1 opens high-score state 15.
                    if (nextScreen == 37) {
                        if (mode != 2) {
                            engine.releaseAll();
                        }
                        if (mode != 0 && mode != 2) {
                            gameState = 0;
                        } else {
                            insertScore(levelIndex, mode);
                            if (highScoreRank == -1) {
                                gameState = 0;
                            } else {
                                gameState = 15;
                            }
                        }
                    } else if (nextScreen == 35) {
                        // After a stage win a new match starts with fresh round counts.
                        roundNumber = 1;
                        roundWins = new byte[]{0, 0};
                        startTime = System.currentTimeMillis();
                        // Modes other than 0 reload the level here.
                        if (mode != 0) {
                            engine.release(1);
                            gameState = -8;
                            loadLevel();
                            resetGame();
                        }
                        replayEnd = 0;
                        replayCursor = 0;
                        replayIndex = 0;
                        replayState = 1;
                        gameState = 33;
                        // Mode 0 drops the opponent's stage assets and loads the next stage
                        // through StageLoadTask after 500 ms, waiting in state 27.
                        if (mode == 0) {
                            engine.release(1);
                            engine.images[1] = null;
                            engine.images[3] = null;
                            engine.frameData[1] = null;
                            resetBonuses();
                            nextScreen = 26;
                            try {
                                new Timer().schedule(new StageLoadTask(this), 500L);
                            } catch (Exception ignored) {}
                            gameState = 27;
                        }
                    }
                    break;
                }
                // Each fight frame is held to at least 75 ms, measured from the frame's start.
                while (System.currentTimeMillis() - frameStart < 75L) {
                    try {
                        Thread.yield();
                    } catch (Exception ignored) {}
                }
            }
        }
    }
}
