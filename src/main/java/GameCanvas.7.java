import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
        implements Runnable, Constants {

    // Used heap in kilobytes
    public static long memoryTracker() {
        long totalMemGC = Runtime.getRuntime().totalMemory();
        long freeMemGC = Runtime.getRuntime().freeMemory();
        // Integer division drops the remainder, so 2047 bytes in use reports 1.
        return (totalMemGC - freeMemGC) / 1024L;
    }

    private final void drawCenteredImage(Graphics g, Image img) {
        // The image is centred on x = 38 with its bottom edge on y = 130. For example, a width of
        // 20 gives x = 28.
        g.drawImage(img, 38 - img.getWidth() / 2,
                130,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    public static Image[] characterSprites;

    private int buildKeyMask() {
        return (isKey1Pressed() ? 1 : 0) | (isKey5Pressed() ? 2 : 0)
                | (isKey6Pressed() ? 4 : 0) | (isKey2Pressed() ? 8 : 0)
                | (isKey8Pressed() ? 16 : 0) | (isKey14Pressed() ? 32 : 0)
                | (isKey15Pressed() ? 64 : 0) | (isKey18Pressed() ? 128 : 0)
                | (isKey19Pressed() ? 256 : 0) | (isKey20Pressed() ? 512 : 0)
                | (isKey21Pressed() ? 1024 : 0) | (isKey16Pressed() ? 2048 : 0)
                | (isKey17Pressed() ? 4096 : 0);
    }

    private byte selectedSubOptionLocal = 0;
    private int levelUnlockCost = 0;
    private byte map[];

    private boolean isKey18Pressed() {
        return keyBuf[18] == 1;
    }

    private boolean isKey19Pressed() {
        return keyBuf[19] == 1;
    }

    private boolean isKey20Pressed() {
        return keyBuf[20] == 1;
    }

    private boolean isKey21Pressed() {
        return keyBuf[21] == 1;
    }

    private boolean isKey14Pressed() {
        return keyBuf[14] == 1;
    }

    // Left soft key or fire
    private boolean isSelectPressed() {
        return keyBuf[13] == 1 || keyBuf[8] == 1;
    }

    private boolean isKey1Pressed() {
        return keyBuf[1] == 1;
    }

    private boolean isKey5Pressed() {
        return keyBuf[5] == 1;
    }

    private boolean isKey6Pressed() {
        return keyBuf[6] == 1;
    }

    private boolean isKey2Pressed() {
        return keyBuf[2] == 1;
    }

    private boolean isKey8Pressed() {
        return keyBuf[8] == 1;
    }

    private boolean isKey15Pressed() {
        return keyBuf[15] == 1;
    }

    private boolean isKey16Pressed() {
        return keyBuf[16] == 1;
    }

    private boolean isKey17Pressed() {
        return keyBuf[17] == 1;
    }

    private int errorFrameCount = 0;

    public static byte gameState = -6;
    public static byte keyMapMode;
    private byte menuSubState = 0;
    private static long lastTime = 0L;

    public static int frameCounter = 0;

    public static int[] hitPointCounters;

    private int[] cxKeyMap;

    private TeAnimSet3 inGameAnimSet;

    public static int spawnCount = 0;

    private Image backgroundImage;
    private Midlet midlet;

    public static byte difficultyLevel = 2;
    private byte keyBuf[] = new byte[23];

    private int actionRequested = 0;
    private static short[] keyCodes;
    private static int sharedCounter = 0;
    public static int[][] valueMatrix = new int[2][18];
    private int bLevelCount = 0;
    public int selectedContinue = 0;
    public int slotValues[] = new int[8];
    public int selectedSlot = -1;
    public static short pastImages[][] = new short[100][6];
    public static byte imgCount = 0;
    public static byte AnimFXRecord = 1;

    // Four effect slots; highMaxP holds the free slot numbers as a ring
    private static int[][] highQP;

    private static byte[] highMaxP;

    private static int spos;

    private static int epos;

    private static void initFxQueue() {
        highQP = new int[4][7];
        highMaxP = new byte[4];
        spos = 0;
        epos = 0;
        for (int i = 0; i < 4; i++) {
            highMaxP[i] = (byte) i;
        }
        for (byte i = 0; i < 4; i++) {
            // -1 in column 0 marks a slot as empty for drawFW.
            highQP[i][0] = -1;
        }
    }

    private final void FXmgr(
            int anim,
            int repeat,
            int direct,
            int playOffset,
            int setNo, int coordClass, int group) {
        // At most four effects live at once: spos counts slots taken and epos counts slots freed,
        // so spos - epos is the number in use. "& 3" wraps both into the four-entry ring. A
        // request with a negative anim, or one made while all four slots are busy, is dropped
        // without notice.
        if (spos < epos + 4 && anim >= 0) {
            int[] slot = highQP[highMaxP[spos++ & 3]];
            slot[0] = anim;
            slot[1] = repeat;
            slot[2] = direct;
            slot[3] = playOffset;
            slot[4] = setNo;
            slot[5] = 0;
            slot[6] = coordClass;
        }
    }

    private final void delFromQ(byte slotNo) {
        highQP[slotNo][0] = -1;
        // The freed slot number goes back into the ring at epos, where FXmgr will later take it
        // from spos. Callers must free each slot only once, or the ring would hold the same slot
        // twice.
        highMaxP[epos++ & 3] = slotNo;
    }

    private final void drawFW() {
        int fightAnimSetIDs;
        int pxs;
        int pys;
        int candidate;

        for (byte i = 0; i < 4; i++) {
            int ml[] = highQP[i];
            if (ml[0] >= 0) {
                candidate = findAnimFrame(
                        ml[4],
                        ml[0],
                        ml[5]);

                if (candidate > -1) {
                    pxs = Constants.pivotX[ml[4]];
                    pys = Constants.pivotY[ml[4]];

                    fightAnimSetIDs = (2 + ml[6]);

                    int tileCount = inGameAnimSet.getTileCount(candidate, fightAnimSetIDs);

                    for (int j = 0; j < tileCount; j++) {
                        // When ml[3] is 0, tile offsets are added to the left edge. Otherwise they
                        // are subtracted from the pivot, which mirrors the frame horizontally.
                        if (ml[3] == 0) {
                            inGameAnimSet.addSprite(ml[1] - pxs
                                    + (inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 1] & 255),
                                    ml[2]
                                    + (inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 2] & 255)
                                    - pys,
                                    inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 0] & 255, 2,
                                    ml[3]);
                        } else {
                            inGameAnimSet.addSprite(ml[1] + pxs
                                    - (inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 1] & 255),
                                    ml[2]
                                    + (inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 2] & 255)
                                    - pys,
                                    inGameAnimSet.frames[fightAnimSetIDs][candidate][j * 4 + 0] & 255, 2,
                                    ml[3]);
                        }
                    }

                    if (AnimFXRecord == 1) {
                        pastImages[imgCount][0]
                                = (short) (2 + ml[6]);
                        pastImages[imgCount][1] = (short) ml[1];
                        pastImages[imgCount][2] = (short) ml[2];
                        pastImages[imgCount][3] = (short) candidate;
                        pastImages[imgCount][4] = (short) ml[4];
                        pastImages[imgCount][5] = (short) ml[3];
                        imgCount++;
                    }
                }

                // The post-increment compares the frame index before it advances, so the slot is
                // freed only after its last frame was drawn. For example, with 5 frames the slot
                // is freed on the call where ml[5] was 4. This happens even when findAnimFrame
                // returned -1.
                if (ml[5]++ == Constants.animFrames[ml[4]][ml[0]].length * 1 - 1) {
                    delFromQ(i);
                }
            }
        }

        if (AnimFXRecord == 1) {
            // A -1 row closes this frame's records in pastImages.
            pastImages[imgCount][0] = -1;
            imgCount++;
        }
    }

    private int keyMappingCustom(int input) {
        if (input == KEY_NUM2) {
            return 1;
        } else if (input == KEY_NUM4) {
            return 2;
        } else if (input == KEY_NUM6) {
            return 5;
        } else if (input == KEY_NUM8) {
            return 6;
        } else if (input == KEY_NUM5) {
            return 8;
        } else if (input == KEY_NUM7) {
            return 16;
        } else if (input == KEY_NUM9) {
            return 15;
        } else if (input == KEY_NUM0) {
            return 17;
        } else if (input == KEY_NUM1) {
            return 18;
        } else if (input == KEY_NUM3) {
            return 19;
        } else if (input == KEY_STAR) {
            return 20;
        } else if (input == KEY_POUND) {
            return 21;
        }
        // Slot 22 catches keys that match nothing, so keyBuf needs all 23 entries.
        return 22;
    }

    private int keyMapping(int input) {
        if (keyMapMode == 1) {
            return keyMappingCustom(input);
        }

        // Each keyCodes entry maps to the same slot as the matching key in keyMappingCustom (2, 4,
        // 6, 8, 5, 7, 9, 0, 1, 3, *, #), so keyCodes needs 12 entries in that order.
        if (input == keyCodes[0]) {
            return 1;
        } else if (input == keyCodes[1]) {
            return 2;
        } else if (input == keyCodes[2]) {
            return 5;
        } else if (input == keyCodes[3]) {
            return 6;
        } else if (input == keyCodes[4]) {
            return 8;
        } else if (input == keyCodes[5]) {
            return 16;
        } else if (input == keyCodes[6]) {
            return 15;
        } else if (input == keyCodes[7]) {
            return 17;
        } else if (input == keyCodes[8]) {
            return 18;
        } else if (input == keyCodes[9]) {
            return 19;
        } else if (input == keyCodes[10]) {
            return 20;
        } else if (input == keyCodes[11]) {
            return 21;
        }

        return 22;
    }

    private void repaintCanvas(int cmd, byte data) {
        int value = getGameAction(cmd);

        // Soft key codes are stored in slots 13 and 14 in every state, and also go through the
        // mapping below.
        if (cmd == -21) {
            keyBuf[13] = data;
        } else if (cmd == -22) {
            keyBuf[14] = data;
        }

        // Digit, star and pound keys reach keyBuf only in state 30; in other states only game
        // actions below 23 are stored.
        if (gameState == 30) {
            if ((cmd >= KEY_NUM0 && cmd <= KEY_NUM9)
                    || cmd == KEY_STAR
                    || cmd == KEY_POUND) {
                keyBuf[keyMapping(cmd)] = data;
            } else if (value < 23) {
                keyBuf[value] = data;
            }
        } else if (value < 23
                && (cmd < KEY_NUM0 || cmd > KEY_NUM9)
                && cmd != KEY_STAR
                && cmd != KEY_POUND) {
            keyBuf[value] = data;
        }
    }

    public void keyPressed(int i) {
        if (gameState == -3) {
            // In state -3 a left soft key press is ignored entirely, but its release still reaches
            // repaintCanvas.
            if (i == -21) {
                return;
            }

        }

        actionRequested = i;
        repaintCanvas(i, (byte) 1);
    }

    public void keyReleased(int i) {
        actionRequested = 0;
        // A value of 2 marks a release, so isKeyNPressed, which tests for 1, reads it as up.
        repaintCanvas(i, (byte) 2);
    }

    private void resetKeys() {
        // A fresh array leaves every slot at 0, which reads as neither pressed nor released.
        keyBuf = new byte[23];
    }

}
