/*
 * Draws the in-fight screen of a two-fighter game and turns keypad events into a per-key flag
 * array. keyPressed and keyReleased write 1 or 2 into flags, the is*Pressed checks read those
 * slots, and packFlags folds them into one bitmask. Effect sprites go through a four-slot ring:
 * enqueueSlot fills a slot, and each drawQueuedSprites call hands the slot's frame pieces to the
 * renderer and frees the slot through releaseSlot when its sequence ends. drawScreen renders the
 * scene through the renderer, then adds HUD, menus and banners chosen by the static gameState and
 * gameMode, reading per-side data from the static fighters table. initSlotTables must run before
 * any slot is queued or drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable, GameConstants {

    /**
     * Menu row in focus; in state 32 the value 3 turns the volume row white.
     */
    private int cursor = 0;
    /**
     * Pixel amount shared by several effects: it shifts the scene up in states 31 and 35, sets the
     * height of the closing black bars, and is the slide position of the state 33 texts.
     */
    private int animOffset = 0;
    /**
     * Last pressed key code; any release sets it back to 0, even while another key is still held.
     */
    private int keyCode = 0;

    private int comboCount = 0;       
    /**
     * Draw counter for the result pose in state 37; four draws make one animation frame.
     */
    private int poseFrame = 0;        
    private int introTimer = 0;        
    
    
    private byte[] keyState;       
    /**
     * Indexed by Canvas game action values (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), plus 13 and 14
     * for the soft keys and 15 to 21 for mapped digit, * and # keys. 0 means never pressed since
     * the last reset, 1 held, 2 released. Slots 0 and 22 collect keys with no action or mapping,
     * and no check reads them.
     */
    private byte[] flags = new byte[23];                  

    private SceneRenderer renderer;

    private Midlet midlet;

    private Image logoImage;
    private Image arrowsImage;

    
    public static int screenWidth, screenHeight;           

    /**
     * Round clock drawn by the HUD; below 11 the box behind it blinks red.
     */
    public static int timeLeft = 180;

    /**
     * Both counters are set to 0 on every key press.
     */
    public static int idleTime;
    public static int idleTicks;
    
    
    /**
     * Four effect slots of seven ints each; slot[0] of -1 marks a free slot.
     */
    private static int[][] slotTable;
    /**
     * Ring of free slot indices, shared by enqueueSlot and releaseSlot.
     */
    private static byte[] slotOrder;
    private static int takenSlotCount;
    private static int releasedSlotCount;
    
    /**
     * Maps the keypad onto flag slots so that 2, 4, 6, 8 and 5 land on the same slots as the UP,
     * LEFT, RIGHT, DOWN and FIRE game actions. Keys 7, 9, 0, 1, 3, * and # get slots 16, 15, 17,
     * 18, 19, 20 and 21. Any other code returns 22, a slot no check reads.
     */
    private int mapKeyCodeFixed (int key) {
        if (key == KEY_NUM2) return 1;
        if (key == KEY_NUM4) return 2;
        if (key == KEY_NUM6) return 5;
        if (key == KEY_NUM8) return 6;
        if (key == KEY_NUM5) return 8;
        if (key == KEY_NUM7) return 16;
        if (key == KEY_NUM9) return 15;
        if (key == KEY_NUM0) return 17;
        if (key == KEY_NUM1) return 18;
        if (key == KEY_NUM3) return 19;
        if (key == KEY_STAR) return 20;
        if (key == KEY_POUND) return 21;
        return 22;
    }
    
    /**
     * keyCodeMap is read in keypad order 2, 4, 6, 8, 5, 7, 9, 0, 1, 3, *, # and needs at least 12
     * entries. gameMode 1 ignores it.
     */
    private int mapKeyCode (int key) {
        if (gameMode == 1) return mapKeyCodeFixed(key);
        // Returns the same slot numbers as mapKeyCodeFixed, so a custom map changes only which key
        // codes reach each slot. A code that matches two entries takes the first match.
        if (key == keyCodeMap[0]) return 1;
        if (key == keyCodeMap[1]) return 2;
        if (key == keyCodeMap[2]) return 5;
        if (key == keyCodeMap[3]) return 6;
        if (key == keyCodeMap[4]) return 8;
        if (key == keyCodeMap[5]) return 16;
        if (key == keyCodeMap[6]) return 15;
        if (key == keyCodeMap[7]) return 17;
        if (key == keyCodeMap[8]) return 18;
        if (key == keyCodeMap[9]) return 19;
        if (key == keyCodeMap[10]) return 20;
        if (key == keyCodeMap[11]) return 21;
        return 22;
    }
    
    /**
     * val 1 marks a press and 2 a release. The key checks test for 1, so a released key reads
     * as up. Keys 21 or -1 and 22 or -4 always go to flags 13 and 14. Digit, * and # keys reach
     * flags only in state 30, through mapKeyCode; in other states they are ignored. The < 23 check
     * keeps game actions inside flags.
     */
    private void setKeyState (int key, byte val) {
        // A key with no game action yields 0 here, so outside the soft-key branches it writes
        // flags[0], which nothing reads.
        int keyAction = getGameAction(key);
        if (key == 21 || key == -1) {
            flags[13] = val;
        } else if (key == 22 || key == -4) {
            flags[14] = val;
        } else if (gameState == 30) {
            if ((key >= '0' && key <= '9') || key == '*' || key == '#') flags[mapKeyCode(key)] = val;
            else if (keyAction < 23) flags[keyAction] = val;
        } else {
            if (keyAction < 23 && !(key >= '0' && key <= '9') && key != '*' && key != '#') flags[keyAction] = val;
        }
    }
    
    public void keyPressed(int key) {
        idleTicks = 0;
        idleTime = 0;
        // In state 30, key -1 leaves keyCode and flags unchanged unless messageId is 125 or
        // gameMode is 1. The idle counters are reset either way.
        if (gameState == 30 && key == -1 && messageId != 125) {
            if (gameMode != 1) return;
        }
        keyCode = key;
        setKeyState(key, (byte) 1);
    }

    /**
     * Writing 2 instead of clearing the slot still makes every is*Pressed check read the key as
     * up, because they test only for 1.
     */
    public void keyReleased(int key) {
        keyCode = 0;
        setKeyState(key, (byte) 2);
    }

    /**
     * Shared state code read by both the input and the drawing branches; it starts at -6.
     */
    public static byte gameState = -6; 
    public static byte gameMode;
    /**
     * Copied from gameState once, when the instance is built.
     */
    private byte currentState = gameState;
    
    /**
     * Character index of each side; it picks the portrait column, the bounds entry, and the name
     * and ending strings.
     */
    public static byte[] chosenIndices = new byte[2]; 
    public static byte settingLevel = 2;
    private byte menuChoice = 0;
    private byte opponentIndex = -1;
    private byte lastChoice = 0;
    
    /**
     * With a LEFT|BOTTOM anchor at x = 38 - width / 2, the image is centered on x 38 with its
     * bottom at y 130. A 40-pixel-wide image starts at x 18.
     */
    private final void drawCenteredImage (Graphics g, Image img) {
        g.drawImage(img, 38 - (img.getWidth() >> 1), 130, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Bits: up 1, right 2, down 4, left 8, fire 16, back 32, 9 key 64, 1 key 128, 3 key 256, star
     * 512, pound 1024, 7 key 2048, 0 key 4096. Up with fire held gives 17. Only a flag value of 1
     * sets a bit, so released keys add nothing.
     */
    private int packFlags () {
        return (isUpPressed() ? 1 : 0) | (isRightPressed() ? 2 : 0) | (isDownPressed() ? 4 : 0)
                | (isLeftPressed() ? 8 : 0) | (isFirePressed() ? 16 : 0) | (isNum1Pressed() ? 128 : 0)
                | (isNum3Pressed() ? 256 : 0) | (isStarPressed() ? 512 : 0) | (isPoundPressed() ? 1024 : 0)
                | (isBackPressed() ? 32 : 0) | (isNum9Pressed() ? 64 : 0)
                | (isNum7Pressed() ? 2048 : 0) | (isNum0Pressed() ? 4096 : 0);
    }
    
    private boolean isNum1Pressed () {
        return flags[18] == 1;
    }
    private boolean isNum3Pressed () {
        return flags[19] == 1;
    }
    private boolean isStarPressed () {
        return flags[20] == 1;
    }
    private boolean isPoundPressed () {
        return flags[21] == 1;
    }
    private boolean isBackPressed () {
        return flags[14] == 1;
    }
    
    /**
     * True for the soft key on slot 13 or for fire, so either key confirms.
     */
    private boolean isSelectPressed () {
        return flags[13] == 1 || flags[8] == 1;
    }

    private boolean isUpPressed () {
        return flags[1] == 1;
    }


    private boolean isRightPressed () {
        return flags[5] == 1;
    }

    private boolean isDownPressed () {
        return flags[6] == 1;
    }


    private boolean isLeftPressed () {
        return flags[2] == 1;
    }

    private boolean isFirePressed () {
        return flags[8] == 1;
    }

    private boolean isNum9Pressed () {
        return flags[15] == 1;
    }

    private boolean isNum7Pressed () {
        return flags[16] == 1;
    }

    private boolean isNum0Pressed () {
        return flags[17] == 1;
    }

    /**
     * A fresh array makes every key read as up. A key that is still held stays up until its next
     * keyPressed.
     */
    private void resetFlags () {
        flags = new byte[23];
    }
    
    /**
     * The identity order means the first four requests take slots 0, 1, 2 and 3 in turn. This must
     * run before enqueueSlot or drawQueuedSprites, which dereference these arrays.
     */
    private static void initSlotTables () {
        slotTable = new int[4][7];
        slotOrder = new byte[4];
        takenSlotCount = 0;
        releasedSlotCount = 0;
        for (int i = 0; i < 4; ++i) slotOrder[i] = (byte) i;
        for (byte slot = 0; slot < 4; slot++) slotTable[slot][0] = -1;
    }
    
    /**
     * takenSlotCount counts slots ever taken and releasedSlotCount counts slots ever released, so
     * their difference is the number of busy slots. A request is dropped when that difference is 4
     * or when animType is negative.
     */
    private final void enqueueSlot (int animType, int x, int y, int flip, int character, int side, int frameCount) {
        // Sprites use a 4-slot ring buffer; nothing is queued while all slots are busy.

        if (takenSlotCount < 4 + releasedSlotCount && animType >= 0) {
            // slotOrder is a ring of free slot indices. Taking a slot reads position
            // takenSlotCount & 3 and releasing writes position releasedSlotCount & 3, so both counters
            // walk the same four entries. slot[5] is the step counter and starts at 0.
            int idx = takenSlotCount++;
            int[] slot = slotTable[slotOrder[idx & 3]];
            // Slot layout: 0 animation type (-1 when free), 1 and 2 position, 3 mirror flag, 4
            // character, 6 side, which selects renderer layer 2 + side.
            slot[0] = animType;
            slot[1] = x;
            slot[2] = y;
            slot[3] = flip;
            slot[4] = character;
            slot[5] = 0;
            slot[6] = side;
        }
    }
    
    /**
     * Setting slot[0] to -1 makes drawQueuedSprites skip the slot, and writing its index into the
     * ring lets a later enqueueSlot reuse it. Example: slots 0, 1 and 2 are taken, then slot 1 is
     * released into ring entry 0. The next request reads entry 3 and gets slot 3, and the one
     * after reads entry 0 and gets slot 1.
     */
    private final void releaseSlot (byte slotIdx) {
        slotTable[slotIdx][0] = -1;
        slotOrder[releasedSlotCount++ & 3] = slotIdx;
    }
    
    private final void drawQueuedSprites () {
        for (byte i = 0; i < 4; i++) {
            int[] slot = slotTable[i];
            if (slot[0] >= 0) {
                // The frame is chosen from the slot's character, animation type and step. A result
                // of -1 draws nothing for that step.
                int frameIdx = lookupEffectFrame(slot[4], slot[0], slot[5]);
                if (frameIdx > -1) {
                    // Per-character anchor offsets. They are subtracted from the slot position, or
                    // added to it when mirrored, so the frame lines up with the slot position.
                    short dx = spriteOffsetX[slot[4]];
                    short dy = spriteOffsetY[slot[4]];
                    int layer = 2 + slot[6];
                    // Each piece takes four bytes, read unsigned: [0] image id, [1] x offset, [2]
                    // y offset. Mirroring subtracts the x offset instead of adding it. With slot x
                    // 100, dx 10 and a piece offset of 30, the piece lands at 120 unmirrored and
                    // at 80 mirrored.
                    int frameItems = renderer.frameCountFor(frameIdx, layer);
                    for (int fi = 0; fi < frameItems; fi++) {
                        if (slot[3] == 0) {
                            renderer.queueSprite(slot[1] - dx + (renderer.frameData[layer][frameIdx][fi * 4 + 1] & 0xff), slot[2] + (renderer.frameData[layer][frameIdx][fi * 4 + 2] & 0xff) - dy, renderer.frameData[layer][frameIdx][fi * 4 + 0] & 0xff, 2, slot[3]);
                        } else {
                            renderer.queueSprite(slot[1] + dx - (renderer.frameData[layer][frameIdx][fi * 4 + 1] & 0xff), slot[2] + (renderer.frameData[layer][frameIdx][fi * 4 + 2] & 0xff) - dy, renderer.frameData[layer][frameIdx][fi * 4 + 0] & 0xff, 2, slot[3]);
                        }
                    }

                    // Drawn effect frames are logged while animPhase is 1.
                    if (animPhase == 1) {
                        // Row layout: layer, x, y, frame, character, mirror flag.
                        actionLog[animIndex][0] = (short) (2 + slot[6]);
                        actionLog[animIndex][1] = (short) slot[1];
                        actionLog[animIndex][2] = (short) slot[2];
                        actionLog[animIndex][3] = (short) frameIdx;
                        actionLog[animIndex][4] = (short) slot[4];
                        actionLog[animIndex][5] = (short) slot[3];
                        animIndex++;
                    }
                }
                // The post-increment compares the old step. A sequence of length 5 draws steps 0
                // through 4 and frees the slot after step 4. Steps where lookupEffectFrame returns -1
                // still advance.
                if (slot[5]++ == frameSequences[slot[4]][slot[0]].length - 1) {
                    releaseSlot(i);
                }
            }
        }
        // A row with -1 in column 0 closes each call's entries, even when no slot drew anything.
        if (animPhase == 1) {
            actionLog[animIndex][0] = -1;
            animIndex++;
        }
    }
    
    /**
     * Per-side data. The HUD reads [0] as x and [12] as the shown health, which steps toward [7].
     * [17] is a power value out of 100. Bit 8 of [3] together with [4] == 1 triggers the red
     * portrait flash.
     */
    public static int[][] fighters = new int[2][18]; 
    
    public byte roundNumber = 1; 
    public byte[] roundWins = {0, 0};
    
    private int tutorialStep = 0; 
    
    private int pendingAction = 0;
    /**
     * Vertical lift per character for the effect strip drawn above a fighter, indexed by
     * chosenIndices.
     */
    public static final int [] bounds = {76, 79, 76, 90, 80};
    
    public int slideX2 = 0;
    
    /**
     * Custom key codes read by mapKeyCode outside gameMode 1.
     */
    private static short[] keyCodeMap;
    private static int tableToReset = 0;
    
    public String leftSoftText = "";
    public String rightSoftText = "";
    
    public static int introPhase = 0;

    public AudioManager audioPlayer;
    
    /**
     * Rows are filled by drawQueuedSprites while animPhase is 1.
     */
    public static short[][] actionLog = new short[100][6];
    public static byte animIndex = 0;
    public static byte animPhase = 1;
    public byte messageTimer = 0;
    public int messageId = 0;
    public boolean timedOut;
    
    public static int frameCount = 0;
    public byte bonusPhase = 0;
    
    public static int[] moveReach;
    
    public static int bounceStep = 0;
    
    /**
     * Indices read here: 0 portrait strip, 1 round-win pip, 3 volume marker, 4 three-cell effect
     * strip, and 6 art mirrored into the result backgrounds.
     */
    public static Image [] images;
    
    public static int resultTextId = -1;

    public void drawScreen(Graphics g) {
        // States 31 and 35 draw the scene shifted up by animOffset. The matching translate
        // afterwards restores the origin, so the overlays below use screen coordinates.
        if (gameState == 31 || gameState == 35) {
            g.translate(0, -animOffset);
        }
        
        renderer.render(g, 0,0);
        
        if (gameState == 31 || gameState == 35) {
            g.translate(0, animOffset);
        }
        
        // In gameMode 1 the tutorial page readString(71 + tutorialStep) is shown, and the left
        // soft key text appears only while tutorialStep is below 12.
        if (gameState == 30) {
            leftSoftText = "";
            rightSoftText = readString(19);
            if (gameMode == 1) {
                drawWrappedText(g, readString(71 + tutorialStep), screenWidth, (screenWidth - 20) / 14, 28, 0);
                
                leftSoftText = "";
                
                if (tutorialStep < 12) leftSoftText = readString(84);
                rightSoftText = readString(5);
            }
        }
        // The HUD is skipped in states 31 and 35 and in gameMode 1.
        if (gameState != 31 && gameState != 35 && gameMode != 1) {
            
            if (gameMode == 0 || gameMode == 5) {
                // Win pips are spaced 10 pixels apart; the left side grows rightward and the right
                // side grows leftward from its edge.
                for (int i = 0; i < roundWins[0]; ++i) {
                    g.drawImage(images[1], 35 + i * 10 - 2, 20, Graphics.TOP | Graphics.HCENTER);
                }
                
                for (int i = 0; i < roundWins[1]; ++i) {
                    g.drawImage(images[1], (screenWidth - 35) - i * 10 + 4, 20, Graphics.TOP | Graphics.HCENTER);
                }
            }
            
            g.setColor(0xCEBD94);
            g.drawRect(188 + 10 - 124, 5, 50 + 1, 3 + 1);
            g.drawRect(8, 5, 50 + 1, 3 + 1);
            
            g.drawRect(108 + 35 - 62, 12 + 1, 25 + 1, 3 + 1);
            g.drawRect(44 - 18, 12 + 1, 25 + 1, 3 + 1);
            
            g.setColor(0xFF0099);
            
            // The bar is hidden while the shown value still differs from its target or the target
            // is below 30. Every frame where nowMillis() / 2 is even draws it anyway, so in those
            // cases the bar flickers.
            boolean showOpponentHealth = true;
            
            if (fighters[1][12] != fighters[1][7] || fighters[1][7] < 30) {
                showOpponentHealth = false;
            }
            
            if (((nowMillis() / 2) % 2) == 0) {
                showOpponentHealth = true;
            }
            
            if (showOpponentHealth) {
                // Width is value * 50 / 100: a value of 60 gives 30 pixels, growing rightward from
                // x 75.
                g.fillRect(75, 6, (fighters[1][12] * 50) / 100, 3);
            }
            
            boolean showPlayerHealth = true;
            
            if (fighters[0][12] != fighters[0][7] || fighters[0][7] < 30) {
                showPlayerHealth = false;
            }
            
            if (((nowMillis() / 2) % 2) == 0) {
                showPlayerHealth = true;
            }
            
            if (showPlayerHealth) {
                // The player bar is right-aligned to end at x 59. A value of 60 gives a width of
                // 30 starting at 9 + 20 = 29.
                g.fillRect(9 + (50 - ((fighters[0][12] * 50) / 100)), 6, (fighters[0][12] * 50) / 100, 3);
            }
            
            g.setColor(0x66CC);
            
            // Power bars blink only at exactly 100 and are drawn steadily otherwise; full width is
            // 25 pixels.
            boolean showOpponentPower;
            
            if (fighters[1][17] == 100) {
                showOpponentPower = false;
            } else {
                showOpponentPower = true;
            }
            
            if (((nowMillis() / 2) % 2) == 0) {
                showOpponentPower = true;
            }
            
            if (showOpponentPower) {
                g.fillRect(82, 14, (fighters[1][17] * 25) / 100, 3);
            }
            
            boolean showPlayerPower;
            
            if (fighters[0][17] == 100) {
                showPlayerPower = false;
            } else {
                showPlayerPower = true;
            }
            
            if (((nowMillis() / 2) % 2) == 0) {
                showPlayerPower = true;
            }
            
            if (showPlayerPower) {
                g.fillRect(27 + (25 - ((fighters[0][17] * 25) / 100)), 14, (fighters[0][17] * 25) / 100, 3);
            }
            
            // The displayed bar value follows the actual value step by step.
            if (fighters[1][12] > fighters[1][7]) {
                // A gap above 3 snaps the shown value to the target, a gap of 1 to 3 lowers it by
                // one per draw, and the value never goes below 2. The shown value only falls here.
                // Example: 50 toward 48 gives 49, then 48; 50 toward 40 jumps to 40; toward 0 it
                // stops at 2.
                if (fighters[1][12] - fighters[1][7] > 3) {
                    fighters[1][12] = fighters[1][7];
                } else {
                    fighters[1][12]--;
                }
                
                if (fighters[1][12] < 2) {
                    fighters[1][12] = 2;
                }
            }
            
            if (fighters[0][12] > fighters[0][7]) {
                if (fighters[0][12] - fighters[0][7] > 3) {
                    fighters[0][12] = fighters[0][7];
                } else {
                    fighters[0][12]--;
                }
                
                if (fighters[0][12] < 2) {
                    fighters[0][12] = 2;
                }
            }
            
            // For each side, when the other side's [9] reaches 100 and this side's [5] is 1, one
            // 36 by 18 cell of images[4] is clipped in above this fighter. The cell cycles through
            // three positions as nowMillis() / 17 advances. Positions become screen coordinates by
            // subtracting the renderer offsets.
            for (int i2 = 0; i2 < 2; ++i2) {
                if (fighters[1 - i2][9] >= 100 && fighters[i2][5] == 1) {
                    int x = fighters[i2][0];
                    int y = 200;
                    
                    g.setClip(x - renderer.offsetX - 18, y - 20 - renderer.offsetY - bounds[chosenIndices[i2]], 36, 18);
                    
                    g.drawImage(images[4], x - renderer.offsetX - 18 - ((nowMillis() / 17) % 3) * 36, 
                            y - 20 - renderer.offsetY - bounds[chosenIndices[i2]], Graphics.TOP | Graphics.LEFT);
                    
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            
            // images[0] holds six portrait columns, and the clip shows column chosenIndices[0]. On
            // the right, the mirrored strip is anchored at its right edge, screenWidth + k *
            // width. This puts original column k exactly in the window from screenWidth - width to
            // screenWidth.
            int fighterWidth = images[0].getWidth() / 6;
            g.setClip(0, 12, fighterWidth, 40);
            g.drawImage(images[0], 0 - chosenIndices[0] * (fighterWidth), 12, Graphics.TOP | Graphics.LEFT);
            
            // The red flash covers the top 23 pixels of the portrait.
            if ((fighters[0][3] & 8) != 0 && fighters[0][4] == 1) {
                g.setColor(0xff0000);
                g.fillRect(0, 12, fighterWidth, 23);
            }
            
            g.setClip((screenWidth - fighterWidth), 12, fighterWidth, 40);
            g.drawRegion(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(),
                    Sprite.TRANS_MIRROR, (screenWidth + (chosenIndices[1]) * (fighterWidth)), 12, Graphics.TOP | Graphics.RIGHT);
            
            if ((fighters[1][3] & 8) != 0 && fighters[1][4] == 1) {
                g.setColor(0xff0000);
                g.fillRect((screenWidth - fighterWidth), 12, fighterWidth, 23);
            }
            
            g.setClip(0, 0, screenWidth, screenHeight);
            
            if (gameMode == 0 || gameMode == 5) {
                drawText(g, roundNumber + "", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            }
            
            if (gameMode == 2) {
                drawText(g, (opponentIndex + 1) + "", screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            }
            
            // The clock is hidden while animPhase is 2. gameMode 4 drops the outline and the
            // number but keeps the red warning fill.
            if (gameMode != 1 && animPhase != 2) {
                
                if (timeLeft < 11 && ((nowMillis() / 2) % 2) == 0) {
                    g.setColor(0xFF, 0, 0);
                    g.fillRect(50, 20, 23, 9);
                }
                
                if(gameMode != 4) {
                g.setColor(0xCEBD94);
                g.drawRect(55, 20, 23, 9);
                
                drawText(g, timeLeft + "", screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
                }
            }
            
            if (messageTimer > 0) {
                // While a message is up, bonusPhase 2 clears the right soft key text and sets the
                // left one.
                if (bonusPhase == 2) {
                    rightSoftText = "";
                    leftSoftText = readString(20);
                }
                
                messageTimer--;
                
                // messageTimer drops by one per draw, and the text shows only on even values, so
                // it blinks until the timer reaches 0. Message 124 is prefixed with comboCount.
                if ((messageTimer & 1) == 0) {
                    if (messageId == 124) {
                        drawWrappedText(g, comboCount + readString(messageId), screenWidth, 7, 42, 0);
                    } else {
                        drawWrappedText(g, readString(messageId), screenWidth, 7, 42, 0);
                    }
                }
            }
        }
        
        // Round-end banners. With animPhase 2, the top and bottom black bars are each 2 *
        // animOffset tall and the text depends on timedOut. The clip is enlarged by 100 so the
        // bottom fill can reach past the screen edge.
        if (gameState == 31 || gameState == 35) {
            if (animPhase == 2) {
                g.setClip(0, 0, screenWidth, screenHeight + 100);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, animOffset * 2);
                g.fillRect(0, screenHeight - animOffset * 2, screenWidth, animOffset * 2 + 100);
                
                if (timedOut) {
                    drawText(g, readString(117), screenWidth >> 1, 42, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
                } else {
                    drawText(g, readString(94), screenWidth >> 1, 42, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
                }
            } else {
                g.setClip(0, 0, screenWidth, screenHeight + 100);
                g.setColor(0);
                
                // Fixed bars: 45 pixels at the top, and 72 pixels starting 44 above the bottom.
                g.fillRect(0, 0, screenWidth, (30 * 3) / 2);
                
                g.fillRect(0, screenHeight - 44, screenWidth, 72);
                
                if (resultTextId == 35 && animPhase != 2 && gameMode == 0) {
                    // The extra 7-pixel lift applies only when the string index is 107, that is,
                    // when chosenIndices[0] is 4.
                    drawWrappedText(g, readString(103 + chosenIndices[0]), screenWidth - 24, (screenWidth - 20) / 14, (screenHeight >> 1) - 30 - 46 - ((103 + chosenIndices[0] == 107) ? 7 : 0), 0);
                }
                
                int titleX = 55;
                if (resultTextId == 33 || resultTextId == 35) {
                    titleX = 65;
                }
                
                // The title slides in from the left. It lands at titleX - 20 when introTimer equals
                // screenWidth: 35 for titleX 55, 45 for titleX 65.
                drawText(g, readString(resultTextId), -screenWidth + introTimer + titleX - 20,
                        46, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
            }
            
            rightSoftText = "";
            leftSoftText = readString(118);
        }
        
        // Volume slider with six ticks 10 pixels apart. The marker appears at tick i when i * 20
        // equals AudioManager.pos, so pos values 0, 20, 40, 60, 80 and 100 map to ticks 0 to 5,
        // and any other value shows no marker.
        if (gameState == 32) {
            drawMenuItems(g, 36, 38, screenHeight >> 1);
            
            g.setColor(cursor == 3 ? 0xffffff : 0xFFCC00);
            g.drawLine(((screenWidth) >> 1) - 5 + 10, ((screenHeight) >> 1) + 15 + 10, ((screenWidth) >> 1) - 5 + 10 + 50, ((screenHeight) >> 1) + 15 + 10);
            
            for (int i = 0; i <= 5; ++i) {
                if (i * 20 == AudioManager.pos) {
                    g.drawImage(images[3], ((screenWidth) >> 1) - 5 + 10 + i * 10, ((screenHeight) >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
                }
                
                g.drawLine(((screenWidth) >> 1) - 5 + 10 + i * 10, ((screenHeight) >> 1) + 15 + 20, ((screenWidth) >> 1) - 5 + 10 + i * 10, ((screenHeight) >> 1) + 15 + 5 + 20);
            }

            drawText(g, readString(148), ((screenWidth) >> 1) - 30, ((screenHeight) >> 1) + 20, Graphics.HCENTER | Graphics.TOP, (cursor == 3 ? 0xffffff : 0xF5A533), 0);
            
            rightSoftText = "";
            leftSoftText = readString(14);
        }
        
        if (gameState == 39) {
            drawText(g, readString(36), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
            
            rightSoftText = "";
            leftSoftText = readString(14);
        }
        
        if (gameState == 36) {
            drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 14 - 10, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
            
            drawMenuItems(g, 17, 18, screenHeight >> 1);
            
            leftSoftText = readString(14);
            rightSoftText = "";
        }
        
        if (gameState == 33) {
            // Phases 0 and 1 slide two lines in from opposite sides. Clamping writes the field
            // itself, so once animOffset reaches 66 the lines stay there.
            if (introPhase == 0 || introPhase == 1) {
                animOffset = animOffset > 66 ? 66 : animOffset;
                
                drawText(g, readString(97), animOffset,(screenHeight >> 1) - 28, Graphics.TOP | Graphics.HCENTER,  0xFFFFFF, 0);
                drawText(g, readString(97 + roundNumber), (screenWidth - animOffset), screenHeight >> 1, Graphics.TOP | Graphics.HCENTER,  0xFFFFFF, 0);
            } else {
                if (introPhase == 2) {
                    // The names move one pixel per introTimer step toward the middle and stop
                    // after 35 steps.
                    int nameOffset = introTimer;
                    nameOffset = nameOffset > 35 ? 35 : nameOffset;
                    
                    drawText(g, readString(50 + chosenIndices[0]), screenWidth >> 1, 28 + nameOffset, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
                    drawText(g, readString(150), screenWidth >> 1, (screenHeight >> 1) + 8 - 10, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
                    drawText(g, readString(50 + chosenIndices[1]), screenWidth >> 1, screenHeight - (28 + nameOffset), Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
                } else if (introPhase == 5) {
                    // Text 40 enters once introTimer passes screenWidth - 56 and moves 4 pixels
                    // per step. With screenWidth 128, step 73 puts it at x 4 and step 80 at x 32.
                    if (introTimer > screenWidth - 56) {
                        if (gameMode != 1) {
                            drawText(g, readString(40), 4 * (introTimer - (screenWidth - 56)), (screenHeight >> 1) - 28 - 5, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
                        }
                    }
                }
            }
            
            rightSoftText = "";
            leftSoftText = "";
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        
        if (gameState == 34) {
            g.setColor(0);
            
            g.fillRect(0, 0, screenWidth, (30 * 3) / 2);
            
            g.fillRect(0, screenHeight - (30 * 3) / 2, screenWidth, (30 * 3) / 2);
            
            drawText(g, readString(41), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            
            rightSoftText = "";
            leftSoftText = readString(20);
        }
        
        if (gameState == 37) {
            // State 37 in gameMode 0 with result 35 redraws one character pose. clearFrame empties
            // the scene, poseFrame / 4 picks the frame so each frame lasts four draws, and
            // poseFrame wraps to 0 when it reaches four times the animation length. Other cases
            // get the red background instead.
            if (resultTextId == 35 && gameMode == 0) {
                renderer.clearFrame();
                
                poseFrame++;
                
                int index = 1;
                int frame = lookupMoveFrame(chosenIndices[0], index, poseFrame / 4);
                
                int frameMirror = 0;
                int frameOffsetX = lookupFrameOffset(chosenIndices[0], index, poseFrame / 4, true);
                
                if ((chosenIndices[0] == 0 && index == 15 && frame == 39) || (index == 9 && frame == 59)) {
                    frameMirror =  4;
                }
                
                // Fixed vertical corrections for certain characters and frames: 15 pixels for
                // character 2 on frames 31 and 32, and 38 pixels for character 1 on frame 37.
                int dy = 0;
                if (chosenIndices[0] == 2 && (frame == 31 || frame == 32)) {
                    dy = 15;
                }
                
                if (chosenIndices[0] == 1 && frame == 37) {
                    dy = 38;
                }
                
                renderer.placeSprite((screenWidth >> 3) + frameOffsetX + renderer.offsetX + 5, 
                        (screenHeight >> 1) + dy + renderer.offsetY + 5, frame, 0, frameMirror);
                
                renderer.render(g, 0, 0);
                
                if (poseFrame >= animFrames[chosenIndices[0]][index].length * 4) {
                    poseFrame = 0;
                }
            } else {
                g.setColor(0xff0000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                
                // images[6] is drawn once above the center line and once flipped vertically below
                // it, so the two halves meet at screenHeight / 2.
                g.drawImage(images[6], (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.BOTTOM);
                g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), Sprite.TRANS_MIRROR_ROT180, 
                        (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.TOP);
            }
            
            g.setColor(0);
            
            g.fillRect(0, 0, screenWidth, 14 * 3);
            
            g.fillRect(0, screenHeight - (30 * 3) / 2, screenWidth, (30 * 3) / 2);
            
            if (resultTextId == 35 && gameMode == 0) {
                drawWrappedText(g, readString(119 + chosenIndices[0]), screenWidth >> 1, (2 * 2), (screenHeight >> 1) - (10 * 5) + 5, 0);
            } else {
                // Modes 0 and 2 overwrite messageId with 139 before it is drawn.
                if (gameMode == 0 || gameMode == 2) {
                    messageId = 139;
                }
                
                drawText(g, readString(messageId), screenWidth >> 1, (screenHeight >> 1) - 14, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
            }
            
            rightSoftText = "";
            leftSoftText = readString(20);
        } else if (gameState == 38) {
            // Same background as state 37, with text 151 and the menu items drawn 5 pixels lower
            // than in state 36.
            g.setColor(0xff0000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            
            g.drawImage(images[6], (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                    (screenWidth >> 1) + images[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.TOP);
            
            g.setColor(0);
            
            g.fillRect(0, 0, screenWidth, (30 * 3) / 2);
            
            g.fillRect(0, screenHeight - (30 * 3) / 2, screenWidth, (30 * 3) / 2);
            
            drawText(g, readString(151), screenWidth >> 1, (screenHeight >> 2) + 14 - 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
            
            drawMenuItems(g, 17, 18, (screenHeight >> 1) + 5);
            
            leftSoftText = readString(14);
        }
    }

}
