/*
 * Runs the menu, option and fighter-selection screens of a Canvas game as a state machine keyed on
 * the static byte gameState, and loads the map and fighter graphics the chosen setup needs.
 * updateState handles one pass of input for the current state: it reads key presses through the
 * is...Pressed checks, moves cursor and lastX, and writes gameState, gameMode, chosenIndices and
 * opponentIndex. buildOpponentOrder fills opponentOrder, from which the second pick is taken once
 * the first is fixed. loadMap and loadGraphics read resources named from tileIndex and
 * chosenIndices, so those values must be set before either runs; an Exception during loading stops
 * it where it happened and is swallowed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, GameConstants {

    /**
     * Highest selectable entry index. It bounds the cursor on the selection screen and lastX in
     * state 19, and a value below 4 blocks gameMode 2 and 3 from the state 12 menu.
     */
    private byte maxFighterIndex = 0;

    private Image arrowsImage;

    public static int[] boardCells;

    /**
     * The two picked entries: slot 0 is the first choice and slot 1 the second or opponent; -1
     * marks an empty slot. loadGraphics builds resource names from these values.
     */
    public static byte[] chosenIndices = new byte[2];

    /**
     * Position in the opponent order. It starts at -1, and several menu paths set it to 0 before
     * play. State 17 uses it to index opponentOrder, and loadMap takes it modulo 3 in gameMode 0.
     */
    private byte opponentIndex = -1;
    /**
     * Static state code. Each branch of updateState handles one value and moves to the next by
     * writing this field.
     */
    public static byte gameState = -6;
    public static byte gameMode;

    public static int frameCount = 0;
    public static boolean globalFlag = false;

    private SceneRenderer renderer;
    public AudioManager audioPlayer;

    public boolean continuingSavedGame = false;

    /**
     * Takes the value gameState has when this object is built; updateState copies gameState into
     * it only when it leaves name entry or table reset for state 3.
     */
    private byte currentState = gameState;
    /**
     * Highlighted entry shared by every screen. updateState resets it only on some transitions, so
     * a new screen can start with the previous screen's value.
     */
    private int cursor = 0;
    /**
     * Toggled between 0 and 2 by the first entry of the options menu.
     */
    public static byte soundMode = 2;

    private int[] colorTable;
    private byte[] opponentOrder;
    private byte[] byteTable;

    /**
     * Raw key value tested during key redefinition; only '0' to '9', '*' and '#' are stored into
     * keyCodeMap.
     */
    private int keyCode = 0;

    /**
     * Key codes for the redefinable actions. Key setup refuses any code already used by an earlier
     * entry, and it only completes when every pair of entries differs.
     */
    private static short[] keyCodeMap;
    /**
     * Which high-score table the reset confirmation clears: 0 resets the first table, any other
     * value resets the second.
     */
    private static int tableToReset = 0;

    private byte lastChoice = 0;

    /**
     * Return target for Back in state 17. State 8 also lets left and right move the cursor only
     * while this is 0.
     */
    private byte previousState = 0;

    private int[] cellStates;

    private int actionTimer = 0;

    public int finalScore;

    public static int difficulty = 0;

    public String messageText = "";

    /**
     * Per-key bytes. updateState reads entries 13 and 14, and Back from the options menu sets
     * entries 8, 13 and 14 to 2.
     */
    private byte[] flags = new byte[23];
    /**
     * Set to 1 the first time play starts, so that from then on the main menu's first entry leads
     * to state 12 instead of state 20.
     */
    public byte bonusPhase = 0;

    public static byte bonus = 0;
    public byte canContinue = 1;

    public int messageId = 0;
    public byte messageTimer = 0;

    public static int resultTextId = -1;

    /**
     * Round length in seconds, changed in state 24 only for gameMode 6, in steps of 5 between 60
     * and 180.
     */
    public int roundTimeSeconds = 60;
    private int tutorialStep = 0;
    private int comboCounter = 0;
    public static int[] moveReach;

    private int introTimer = 0;
    /**
     * Number of picks made on the selection screen in gameMode 3 and above: 0, 1 or, after the
     * second pick, 2 or more.
     */
    public int pickCount = 0;
    /**
     * Row of the high-score table that name entry fills; -1 after the name is stored.
     */
    public int editRow = -1;
    /**
     * Second cursor with a meaning per state: the high-score table index in states 3, 14 and 15, a
     * scroll offset in the scrolling screens, and an entry index inside the key setup lists.
     */
    public static int lastX = 0;
    public static int[][] highScores;
    public static String[][] highScoreNames;
    /**
     * Cleared when up or down scrolls a page in states 2, 7, 8, 18, 21 and 22, so it is true at
     * the end of updateState only when no such scroll happened in that pass.
     */
    public boolean canConfirm = true;

    // Handles the input for the current state; returns false when the player chooses to quit.
    public boolean updateState() {
        // Starts each pass as true; only the scrolling branches below set it to false.
        canConfirm = true;
        // Two-entry start screen: entry 0 starts play in gameMode 1 at once, and any other entry
        // opens the state 12 menu.
        if (gameState == 20) {
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                // Select is acted on only when flags[14] is not 1; the same test guards select in
                // most states below.
                if (flags[14] != 1) {
                    resetFlags();	// reset all keys after a push
                    if (cursor == 0) {
                        if (bonusPhase == 0) {
                            bonusPhase = 1;
                        }
                        gameMode = 1;
                        // Entry 0 starts gameMode 1 with all four opponents kept, so chosenIndices[1]
                        // becomes 1.
                        chosenIndices[0] = lastChoice = (byte) cursor;
                        buildOpponentOrder((byte) (cursor - 1));
                        chosenIndices[1] = opponentOrder[0];
                        gameState = 30;
                    } else {
                        gameState = 12;
                    }
                }
            }
        } else if (gameState == 5) {
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    resetFlags();	// reset all keys after a push
                    if (cursor == 0) {
                        gameState = 21;
                    } else {
                        gameState = 22;
                    }
                }
            }
            if (isBackPressed()) {
                gameState = 0;
            }
        } else if (gameState == 0) {
            // Main menu with six entries, 0 to 5, passed to previousCursor and nextCursor as 5.
            if (isUpPressed()) {
                cursor = previousCursor(5);
            }
            if (isDownPressed()) {
                cursor = nextCursor(5);
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    // Entry 0 opens the mode menu, state 12, or the start screen, state 20, while
                    // bonusPhase is still 0.
                    if (cursor == 0) {
                        gameState = 12;
                        if (bonusPhase == 0) {
                            gameState = 20;
                        }
                    } else {
                        // Entries 1 to 5 map to state cursor + 1, so entry 1 opens state 2, entry
                        // 3 opens state 4 and entry 5 opens state 6.
                        gameState = (byte) (cursor + 1);
                    }
                    previousState = 0;
                }
            }
        } else if (gameState == 3) {
            // High-score view: left shows table 0, right shows table 1, and Back returns to the
            // main menu.
            if (isBackPressed()) {
                gameState = 0;
            }
            if (isLeftPressed()) {
                lastX = 0;
            }
            if (isRightPressed()) {
                lastX = 1;
            }
        } else if (gameState == 15) {
            // Name entry: cursor is a letter index 0 to 25, and up or down moves by 9, as across
            // rows of nine letters.
            if (isLeftPressed()) {
                cursor = previousCursor(25);
            }
            if (isRightPressed()) {
                cursor = nextCursor(25);
            }

            if (isDownPressed()) {
                cursor += 9;
            }
            if (isUpPressed()) {
                cursor -= 9;
            }
            // Fire appends the letter at the cursor, where 0x41 is 'A', so cursor 2 adds 'C'; a
            // name holds at most four letters, and Back removes the last one.
            if (isFirePressed() && flags[14] != 1 && messageText.length() < 4) {
                messageText = messageText + ((char) (cursor + 0x41));
            } else if (isBackPressed() && messageText.length() > 0) {
                messageText = messageText.substring(0, messageText.length() - 1);
            }
            // Keeps the cursor inside the 26 letters after the moves above, using the renderer's
            // clamp with bounds 0 and 25.
            cursor = renderer.clamp(cursor, 0, 25);
            // flags[13] set to 1 ends name entry, stores the name and finalScore in the chosen
            // table and shows that table in state 3.
            if (flags[13] == 1) {
                if (messageText.length() == 0) {
                    messageText = "ANON";
                }
                // Phase 0 scores go in table 0, every other gameMode in table 1; editRow must already
                // point at a valid row.
                lastX = gameMode == 0 ? 0 : 1;
                highScoreNames[lastX][editRow] = messageText;
                highScores[lastX][editRow] = finalScore;
                editRow = -1;
                gameState = 3;
                currentState = gameState;
                messageText = "";
            }

        } else if (gameState == 8) {
            // Select moves on to state 18 and Back returns to state 7; up and down scroll the page
            // through lastX.
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    gameState = 18;
                }
            }
            if (isBackPressed()) {
                gameState = 7;
            }
            if (isUpPressed()) {
                lastX--;
                canConfirm = false;
            }
            if (isDownPressed()) {
                lastX++;
                canConfirm = false;
            }
            // Left and right move the cursor only between 0 and 4, only while previousState is 0,
            // and each move resets the scroll to 0.
            if (isLeftPressed() && cursor > 0) {
                if (previousState == 0) {
                    lastX = 0;
                    cursor--;
                }
            }
            if (isRightPressed()) {
                if (cursor < 4) {
                    if (previousState == 0) {
                        lastX = 0;
                        cursor++;
                    }
                }
            }
        } else if (gameState == 18) {
            // Select starts play by moving to state 30.
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    gameState = 30;
                }
            }
            if (isBackPressed()) {
                // Back only works with no saved game, opponentIndex 0, canContinue 1 and gameMode 0.
                if (savedGame[0] < 0) {
                    if (opponentIndex == 0) {
                        if (canContinue == 1) {
                            if (gameMode == 0) {
                                // With maxFighterIndex 0 Back returns to state 8; otherwise the
                                // first pick is cleared and the selection screen opens again.
                                if (maxFighterIndex == 0) {
                                    gameState = 8;
                                } else {
                                    chosenIndices[0] = -1;
                                    gameState = 13;
                                }
                            }
                        }
                    }
                }
            }
            if (isUpPressed()) {
                lastX--;
                canConfirm = false;
            }
            if (isDownPressed()) {
                lastX++;
                canConfirm = false;
            }
        } else if (gameState == 22 || gameState == 21) {
            // Both of these scrolling pages return to state 5 on Back.
            if (isBackPressed()) {
                gameState = 5;
            }
            if (isUpPressed()) {
                lastX--;
                canConfirm = false;
            }
            if (isDownPressed()) {
                lastX++;
                canConfirm = false;
            }
        } else if (gameState == 7) {
            // Select advances to state 8 and Back returns to the difficulty screen, state 17.
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    gameState = 8;
                }
            }
            if (isBackPressed()) {
                gameState = 17;
            }
            if (isUpPressed()) {
                lastX--;
                canConfirm = false;
            }
            if (isDownPressed()) {
                lastX++;
                canConfirm = false;
            }
        } else if (gameState == 2) {
            // lastX scrolls in steps of 5 between 0 and 80; each check is made before the step, so
            // from 75 down gives 80 and no further.
            if (isUpPressed() && lastX > 0) {
                lastX -= 5;
                canConfirm = false;
            }
            if (isDownPressed() && lastX < 80) {
                lastX += 5;
                canConfirm = false;
            }
            if (isBackPressed()) {
                gameState = 0;
            }

        } else if (gameState == 19) {
            // Key setup screen. cursor 0 and 1 are its two top entries, 3 is the key redefinition
            // list, 10 to 19 are a second list, and 20 to 39 are sub-lists. Left and right change
            // lastX between 0 and maxFighterIndex, except in the key list and the sub-lists.
            if (isLeftPressed()) {
                if (cursor != 3 && cursor < 20) {
                    if (lastX > 0) {
                        lastX--;
                    }
                }
            } else if (isRightPressed()) {
                if (cursor != 3 && cursor < 20) {
                    if (lastX < maxFighterIndex) {
                        lastX++;
                    }
                }
            } else if (isBackPressed()) {
                // Back leaves for the options menu from the top entries, calls initKeyCodes in the
                // key list, returns from cursor 10 to entry 0, and takes 10 off deeper values, so
                // cursor 23 becomes 13.
                if (cursor < 2) {
                    gameState = 4;
                } else if (cursor == 3) {
                    initKeyCodes();
                    lastX = 0;
                } else if (cursor == 10) {
                    gameState = 19;
                    cursor = 0;
                    lastX = 0;
                } else if (cursor > 10) {
                    gameState = 19;
                    cursor -= 10;
                    lastX = 0;
                }
            } else if (!isSelectPressed()) {
                if (isDownPressed()) {
                    if (cursor < 10) {
                        if (cursor < 1) {
                            cursor++;
                        } else if (lastX < 11) {
                            boolean nowEnabled = false;
                            for (int i2 = 0; i2 < lastX; i2++) {
                                if (keyCodeMap[lastX] == keyCodeMap[i2]) {
                                    nowEnabled = true;
                                }
                            }
                            if (!nowEnabled) {
                                lastX++;
                            } else {
                                messageTimer = 10;
                                messageId = 132;
                            }
                        }
                    } else if (cursor >= 20) {
                        // Cursor values 20 to 29 allow lastX 0 or 1, and 30 to 39 allow lastX 0 to
                        // 2.
                        if (cursor < 30) {
                            if (lastX < 1) {
                                lastX++;
                            }
                        } else if (cursor < 40 && lastX < 2) {
                            lastX++;
                        }
                    }
                } else if (isUpPressed()) {
                    if (cursor < 10) {
                        // Up only moves from entry 1 to entry 0; inside the key list it does
                        // nothing.
                        if (cursor <= 1 && cursor > 0) {
                            cursor--;
                        }
                    } else if (cursor >= 20) {
                        if (cursor < 30) {
                            if (lastX > 0) {
                                lastX--;
                            }
                        } else if (cursor < 40 && lastX > 0) {
                            lastX--;
                        }
                    }
                } else {
                    // a digit, '*' or '#' pressed while redefining keys
                    if (cursor == 3 && lastX < 12) {
                        // The code is stored at the current slot only if no earlier slot already
                        // holds it; otherwise message 132 is shown instead.
                        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
                            boolean nowEnabled = false;
                            for (int i1 = 0; i1 < lastX; i1++) {
                                if (keyCode == keyCodeMap[i1]) {
                                    nowEnabled = true;
                                }
                            }
                            if (!nowEnabled) {
                                keyCodeMap[lastX] = (short) keyCode;
                            } else {
                                messageTimer = 10;
                                messageId = 132;
                            }
                        }
                    }
                }
            } else if (cursor == 0) {
                cursor = 3;
                lastX = 0;
            } else if (cursor == 1) {
                cursor = 10;
                lastX = 0;
            } else if (cursor == 3 && lastX == 11) {
                // Select on the last key, index 11, finishes setup only when no two entries in
                // keyCodeMap are equal; a single duplicate pair keeps the player on this screen.
                boolean nowEnabled = true;
                for (int i1 = 0; i1 < keyCodeMap.length; i1++) {
                    for (int i2 = i1 + 1; i2 < keyCodeMap.length; i2++) {
                        if (keyCodeMap[i1] == keyCodeMap[i2]) {
                            nowEnabled = false;
                        }
                    }
                }
                if (nowEnabled) {
                    gameState = 2;
                    cursor = 0;
                    lastX = 0;
                }
            }
        } else if (gameState == 23) {
            // Choose a high-score table to reset. This select does not test flags[14], and it goes
            // to the confirmation in state 14.
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                tableToReset = cursor;
                gameState = 14;
            }
            if (isBackPressed()) {
                gameState = 4;
            }
        } else if (gameState == 4) {
            // Options menu with entries 0 to 3; on entry 3 left and right change the audio volume.
            if (isUpPressed()) {
                cursor = previousCursor(3);
            }
            if (isDownPressed()) {
                cursor = nextCursor(3);
            }
            if (isLeftPressed() && cursor == 3) {
                audioPlayer.decreaseVolume();
            }
            if (isRightPressed() && cursor == 3) {
                audioPlayer.increaseVolume();
            }
            if (isBackPressed()) {
                gameState = 0;
                // Sets these three flags to 2 before returning to the main menu.
                flags[8] = flags[13] = flags[14] = 2;
            }
            if (isSelectPressed()) {
                if (cursor == 0) {
                    // Entry 0 switches sound: 0 becomes 2, and 2 or any other value becomes 0.
                    // Entry 1 opens table reset and entry 2 opens key setup.
                    soundMode = (soundMode == 0) ? (byte) 2 : (byte) 0;
                } else if (cursor == 1) {
                    gameState = 23;
                } else if (cursor == 2) {
                    gameState = 19;
                }
            }
        } else if (gameState == 14) {
            // Reset confirmation: entry 0 clears the table and shows it, and entry 1 returns to
            // the table choice.
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    if (cursor == 0) {
                        // tableToReset, chosen in state 23, picks which table is cleared; the
                        // cleared table is then shown.
                        if (tableToReset == 0) {
                            lastX = 0;
                            resetFirstTable();
                        } else {
                            lastX = 1;
                            resetSecondTable();
                        }
                        gameState = 3;
                        currentState = gameState;
                    } else if (cursor == 1) {
                        gameState = 23;
                    }
                }
            }
        } else if (gameState == 6) {
            // Quit confirmation: entry 0 makes updateState return false, and entry 1 returns to
            // the main menu.
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    if (cursor == 0) {
                        return false;
                    } else {
                        gameState = 0;
                    }
                }
            }
        } else if (gameState == 1) {
            // Two entries with no wrap: select on entry 0 opens the mode menu and entry 1 opens
            // state 9.
            if (isUpPressed() && cursor > 0) {
                cursor--;
            }
            if (isDownPressed() && cursor < 1) {
                cursor++;
            }
            if (isSelectPressed()) {
                gameState = 9;
                if (cursor == 0) {
                    gameState = 12;
                }
            }
            if (isBackPressed()) {
                gameState = 0;
            }
        } else if (gameState == 16) {
            if (isUpPressed()) {
                cursor = previousCursor(2);
            }
            if (isDownPressed()) {
                cursor = nextCursor(2);
            }
            if (isSelectPressed()) {
                gameState = 24;
                bonus = 0;
                // The three entries map to gameMode 4, 5 and 6 for cursor 0, 1 and 2; both picks
                // are cleared for a fresh selection.
                gameMode = (byte) (cursor + 1 + 3);
                chosenIndices[0] = -1;
                chosenIndices[1] = -1;
            }
            if (isBackPressed()) {
                gameState = 12;
            }
        } else if (gameState == 24) {
            if (isUpPressed()) {
                // The round time can only be changed in gameMode 6, in steps of 5 between 60 and 180.
                if (roundTimeSeconds < 180) {
                    if (gameMode == 6) {
                        roundTimeSeconds += 5;
                    }
                }
            }
            if (isDownPressed()) {
                if (roundTimeSeconds > 60) {
                    if (gameMode == 6) {
                        roundTimeSeconds -= 5;
                    }
                }
            }
            if (isSelectPressed()) {
                // Marking state 16 as the return target lets Back on the difficulty screen come
                // back to the mode list instead of the main menu.
                previousState = 16;
                gameState = 17;
                bonus = 0;
            }
            if (isBackPressed()) {
                gameState = 16;
            }
        } else if (gameState == 17) {
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                // The cursor, 0 or 1 on this two-entry screen, becomes the difficulty.
                difficulty = cursor;
                bonus = 0;
                gameState = 13;
                // With fewer than four entries unlocked in gameMode 0 the selection screen is skipped
                // and the first entry is used.
                if (maxFighterIndex < 4 && gameMode == 0) {
                    chosenIndices[0] = 0;
                    buildOpponentOrder((byte) -1);
                    // opponentIndex indexes the full {1, 2, 3, 4} opponent order, so opponentIndex 0 picks 1.
                    chosenIndices[1] = opponentOrder[opponentIndex];
                    gameState = 7;
                }
            }
            if (isBackPressed()) {
                // Back returns to whichever state set previousState before entering here.
                gameState = previousState;
            }
        } else if (gameState == 25) {
            // Asks before starting a new game while a saved game exists: entry 0 clears bonuses,
            // the saved game and the flags, then goes to the difficulty screen; entry 1 returns to
            // the mode menu.
            if (isUpPressed()) {
                cursor = previousCursor(1);
            }
            if (isDownPressed()) {
                cursor = nextCursor(1);
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    if (cursor == 0) {
                        resetBonuses();
                        initSavedGame();
                        resetFlags();
                        gameState = 17;
                    } else {
                        resetFlags();
                        gameState = 12;
                    }
                }
            }
        } else if (gameState == 12) {
            if (isUpPressed()) {
                // While a message is showing, messageTimer is above 0, and up, down, select and
                // Back are all ignored in this menu.
                if (messageTimer == 0) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        // A negative savedGame[0] means there is no saved game: the menu then has
                        // four entries (0..3), otherwise five (0..4), and it wraps at both ends.
                        if (savedGame[0] < 0) {
                            cursor = 3;
                        } else {
                            cursor = 4;
                        }
                    }
                }
            }
            if (isDownPressed()) {
                if (messageTimer == 0) {
                    if ((savedGame[0] < 0 && cursor < 3) || (savedGame[0] >= 0 && cursor < 4)) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                }

            }
            if (isSelectPressed()) {
                if (messageTimer == 0) {
                    // Every start from this menu clears the score and both picks. State 13 with
                    // previousState -1 is kept only when the cursor matches none of the cases
                    // below.
                    if (bonusPhase == 0) {
                        bonusPhase = 1;
                    }
                    finalScore = 0;
                    chosenIndices[0] = -1;
                    chosenIndices[1] = -1;
                    bonus = 0;
                    gameState = 13;
                    previousState = -1;
                    if (savedGame[0] < 0) {
                        switch (cursor) {
                            case 0:
                                opponentIndex = 0;
                                resetBonuses();
                                gameMode = 0;
                                gameState = 17;
                                previousState = 12;
                                break;
                            case 1:
                                opponentIndex = 0;
                                gameMode = 2;
                                gameState = 17;
                                previousState = 12;
                                // Modes 2 and 3 need at least four unlocked entries; otherwise
                                // message 133 shows for a timer of 20 and the menu stays open.
                                if (maxFighterIndex < 4) {
                                    messageTimer = 20;
                                    messageId = 133;
                                    gameState = 12;
                                }
                                break;
                            case 2:
                                gameMode = 3;
                                gameState = 16;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 20;
                                    messageId = 133;
                                    gameState = 12;
                                }
                                break;
                            // This entry starts gameMode 1 with entry 0 already picked and goes
                            // straight to play.
                            case 3:
                                gameMode = 1;
                                lastChoice = 0;
                                chosenIndices[0] = 0;
                                buildOpponentOrder((byte) -1);
                                chosenIndices[1] = opponentOrder[0];
                                gameState = 30;
                                break;
                        }
                        tutorialStep = 0;
                        comboCounter = 0;
                        actionTimer = 0;
                    } else {
                        // a saved game exists, so "continue" is the first choice
                        switch (cursor) {
                            case 0:
                                // The saved state is restored first, so buildOpponentOrder uses the
                                // restored chosenIndices[0].
                                syncState(1);
                                buildOpponentOrder((byte) (chosenIndices[0] - 1));
                                gameMode = 0;
                                gameState = 30;
                                continuingSavedGame = true;
                                break;
                            case 1:
                                opponentIndex = 0;
                                // New game while a save exists first asks for confirmation in
                                // state 25.
                                gameState = 25;
                                gameMode = 0;
                                previousState = 12;
                                break;
                            case 2:
                                opponentIndex = 0;
                                gameMode = 2;
                                gameState = 17;
                                previousState = 12;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 20;
                                    messageId = 133;
                                    gameState = 12;
                                }
                                break;
                            case 3:
                                gameMode = 3;
                                gameState = 16;
                                if (maxFighterIndex < 4) {
                                    messageTimer = 20;
                                    messageId = 133;
                                    gameState = 12;
                                }
                                break;
                            case 4:
                                opponentIndex = 0;
                                gameMode = 1;
                                lastChoice = 0;
                                chosenIndices[0] = 0;
                                buildOpponentOrder((byte) -1);
                                chosenIndices[1] = opponentOrder[0];
                                gameState = 30;
                                break;
                        }
                        tutorialStep = 0;
                        comboCounter = 0;
                        actionTimer = 0;
                    }
                }
            }
            if (isBackPressed()) {
                if (messageTimer == 0) {
                    gameState = 0;
                }
            }
        } else if (gameState == 13) {

            // Once both picks are made in gameMode 3 and above, input is ignored and the screen moves
            // on after more than 20 frames.
            if (gameMode >= 3 && pickCount > 1) {
                resetFlags();	// reset all keys after a push
                // introTimer is tested before it is incremented and was reset to 0 by the second
                // pick, so the change to state 30 happens on the pass where it starts at 21, after
                // 21 passes of waiting.
                if (introTimer++ > 20) {
                    gameState = 30;
                }
            }

            if (isLeftPressed()) {
                if (cursor > 0) {
                    if (gameMode >= 3) {
                        // skip the entry already picked as the first choice
                        if ((cursor - 1) != chosenIndices[0] || (cursor - 1) != 0) {
                            if ((cursor - 1) == chosenIndices[0]) {
                                cursor -= 2;
                            } else {
                                cursor--;
                            }
                        }
                    } else {
                        cursor--;
                    }
                    lastX = 0;
                }
            }

            if (isRightPressed()) {
                if (cursor < maxFighterIndex) {
                    if (gameMode >= 3) {
                        // Mirror of the left move: the cursor does not move when the first pick is
                        // the last entry, maxFighterIndex, and is just to the right.
                        if ((cursor + 1) != chosenIndices[0] || (cursor + 1) != maxFighterIndex) {
                            // Cursor 1 with first pick 2 and maxFighterIndex 5 jumps to 3; a jump
                            // happens only when the pick is below maxFighterIndex, so the cursor
                            // stays in range.
                            if ((cursor + 1) == chosenIndices[0]) {
                                cursor += 2;
                            } else {
                                cursor++;
                            }
                        }
                    } else {
                        cursor++;
                    }
                    lastX = 0;
                }
            }
            // Up and down scroll lastX without bounds on this screen.
            if (isUpPressed()) {
                lastX--;
            }
            if (isDownPressed()) {
                lastX++;
            }
            if (isSelectPressed()) {
                if (flags[14] != 1) {
                    // Phases 0 to 2 take a single pick and fill the second slot from opponentOrder.
                    switch (gameMode) {
                        case 0:
                        case 1:
                        case 2:
                            chosenIndices[0] = lastChoice = (byte) cursor;
                            // The second pick is whatever ends up in opponentOrder[0]: picking
                            // entry 0 or entry 2 leaves it at 1, while picking entry 1 zeroes that
                            // slot, so it becomes 0. gameMode 0 then goes to state 18 and the
                            // other modes start play.
                            buildOpponentOrder((byte) (cursor - 1));
                            chosenIndices[1] = opponentOrder[0];

                            gameState = 30;
                            if (gameMode == 0) {
                                gameState = 18;
                            }
                            break;
                        default:
                            if (pickCount < 2) {
                                // In gameMode 3 and above two picks are collected into
                                // chosenIndices[0] and [1]; pickCount counts them.
                                chosenIndices[pickCount] = (byte) cursor;
                            }
                            if (pickCount == 1) {
                                // Choosing the same entry twice undoes the second pick, so
                                // pickCount stays at 1.
                                if (chosenIndices[0] == cursor) {
                                    chosenIndices[pickCount] = -1;
                                    pickCount--;
                                }
                            }
                            // Reaching two picks restarts introTimer, which starts the wait before
                            // play shown at the top of this branch.
                            pickCount++;
                            if (pickCount > 1) {
                                introTimer = 0;
                            }
                            break;

                    }

                }

            }

            if (isBackPressed()) {
                // With one pick made in gameMode 3 and above, Back undoes it: pickCount is zeroed
                // first, so it is slot 0 that gets -1. Otherwise Back returns to the difficulty
                // screen.
                if (pickCount == 1 && gameMode >= 3) {
                    cursor = 0;
                    pickCount = 0;
                    chosenIndices[pickCount] = -1;
                } else {
                    gameState = 17;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds opponentOrder as a new {1, 2, 3, 4} on every call and zeroes the entry at slot; slot 2
     * gives {1, 2, 0, 4}, and a negative slot leaves all four.
     */
    private final void buildOpponentOrder(byte slot) {
        opponentOrder = new byte[]{
            1, 2, 3, 4};
        // Callers pass cursor - 1 or chosenIndices[0] - 1, so a first pick of 0 gives -1 and keeps
        // all four; slot must be below 4 to fit the array.
        if (slot >= 0) {
            opponentOrder[slot] = 0;
        }
    }

    /**
     * Drops the current tile image and data and calls System.gc before loading, so the old map can
     * be reclaimed first. It then loads til<n>.png and /map<n> for n = tileIndex and passes the
     * stream to readLevelHeader. reloadSprites comes after the try block, so it also runs when
     * loading failed with an Exception.
     */
    private void loadMap() {
        renderer.tileImage = null;
        renderer.tileData = null;
        System.gc();
        try {
            if (gameMode == 0) {
                // In gameMode 0 the map cycles through three sets by opponentIndex; opponentIndex 4 loads
                // til1.png and /map1.
                renderer.tileIndex = (byte) (opponentIndex % 3);
            } else {
                // Every gameMode other than 0 uses map set 0.
                renderer.tileIndex = 0;
            }
            // With tileIndex 2 this builds "til2.png".
            renderer.loadTile(new StringBuffer().append("til").append(renderer.tileIndex).append(".png").toString());
            DataInputStream dis;
            // Class.getResourceAsStream returns null for a missing resource, and the first read
            // from that stream then ends in the catch block.
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/map").append(renderer.tileIndex).toString()));
            readLevelHeader(dis);
            // The stream is closed only when readLevelHeader returned normally.
            dis.close();
        } catch (Exception ex) {
        }
        reloadSprites();
    }

    /**
     * Loads everything for the fighter in chosenIndices[slot], with slot 0 or 1: the palette into
     * palettes[slot], the sprites into sprites[slot], the sprite parts into spriteParts[slot] and
     * the effect parts into spriteParts[2 + slot]. The counts come from spriteCounts, dataCounts
     * and effectCounts indexed by the pick, so the pick must be a valid index. An Exception stops
     * loading at the step where it happened, and System.gc still runs afterwards.
     */
    private final void loadGraphics(int slot) {
        try {
            DataInputStream dis;
            // read the palette
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/pal").append(chosenIndices[slot]).toString()));
            // The palette file holds 260 entries of three bytes each, read as 780 signed bytes.
            for (int i = 0; i < 260 * 3; i++) {
                renderer.palettes[slot][i] = dis.readByte();
            }
            dis.close();
            // read the sprites
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/spr").append(chosenIndices[slot]).toString()));
            short count = spriteCounts[chosenIndices[slot]];
            renderer.sprites[slot] = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each sprite record is a width byte, a height byte and then w*h + 58 bytes. The
                // array keeps w and h in bytes 0 and 1 and the data from byte 2 on, so w 10 and h
                // 8 give a 140-byte array with 138 bytes read.
                int w = dis.readUnsignedByte();
                int h = dis.readUnsignedByte();
                renderer.sprites[slot][i] = new byte[w * h + 60];
                renderer.sprites[slot][i][0] = (byte) (w);
                renderer.sprites[slot][i][1] = (byte) (h);
                dis.readFully(renderer.sprites[slot][i], 2, w * h + 58);
                // The first two bytes of the data read into the array, at indices 2 and 3, are
                // overwritten with 0.
                renderer.sprites[slot][i][2 + 0] = 0;
                renderer.sprites[slot][i][2 + 1] = 0;
            }
            dis.close();
            // read the sprite part data
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/data").append(chosenIndices[slot]).toString()));
            count = dataCounts[chosenIndices[slot]];
            renderer.spriteParts[slot] = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each part record starts with a count byte n followed by n*4 bytes, so n = 3
                // gives 12 bytes.
                renderer.spriteParts[slot][i] = new byte[dis.readByte() * 4];
                for (int j = 0; j < renderer.spriteParts[slot][i].length; j++) {
                    // Each byte is read unsigned and narrowed back to byte, so a value of 200 is
                    // stored as -56.
                    renderer.spriteParts[slot][i][j] = (byte) dis.readUnsignedByte();
                }
            }
            dis.close();
            // read the effects part data
            dis = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/effects_parts").append(chosenIndices[slot]).toString()));
            count = effectCounts[chosenIndices[slot]];
            // Effect parts go two places after the sprite parts, so slot 0 fills spriteParts[2]
            // and slot 1 fills spriteParts[3].
            renderer.spriteParts[2 + slot] = new byte[count][];
            for (int i = 0; i < count; i++) {
                renderer.spriteParts[2 + slot][i] = new byte[dis.readByte() * 4];
                for (int j = 0; j < renderer.spriteParts[2 + slot][i].length; j++) {
                    renderer.spriteParts[2 + slot][i][j] = (byte) dis.readUnsignedByte();
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
        System.gc();
    }
}
