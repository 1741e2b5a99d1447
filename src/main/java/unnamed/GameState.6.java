/*
 * Runs a game canvas that turns key presses into a table of held and released keys and draws up to
 * four animated effects through `engine`. `keyPressed` and `keyReleased` go through
 * `setKeyState`, which writes 1 for pressed and 2 for released into `keyStates`. The `is...Held`
 * helpers and `buildKeyMask` read those entries. `enqueueEvent` claims a free slot from a small
 * ring, and `processEvents` draws each active slot's current frame from `frameTable`, advances it
 * and frees the slot after its last frame. When `replayState` is 1, each drawn frame is also copied
 * as a row into `replayFrames`.
 */
package unnamed;
import com.nokia.mid.ui.FullCanvas;

public final class GameState extends FullCanvas implements Runnable
{
    private int framesSinceResume = 0;
    public static int loadTotal = 0;
    public static int loadProgress = 0;
    private int tickCount = 0;
    private int animFrame = 0;
    private int previewTick = 0;
    private int leftTapTimer = 0;
    private int matchesWon = 0;
    private Midlet midlet;
    private int unlockedCount = 0;
    private byte superHintState = 0;
    public static byte[] choices = new byte[2];
    private Engine engine;
    public static byte gameState = 0;
    private static byte mode;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Indexed by game action or by a remapped digit key; 0 means untouched since the last clear, 1
     * held, 2 released.
     */
    private byte[] keyStates = new byte[21];
    private int lastKeyCode = 0;
    private static int[] keyCodes;
    /**
     * Indexed by an effect's `entry[4]`, so that field must stay within 0 to 4; these values shift
     * every drawn part left (or right when mirrored) and up.
     */
    public static final short[] spriteOriginX = {55, 65, 65, 65, 63};
    public static final short[] spriteOriginY = {55, 73, 75, 75, 75};
    /**
     * Needs room for one row per slot drawn in a frame plus the -1 end row that `processEvents`
     * adds.
     */
    static int[][] replayFrames;
    static byte replayIndex;
    static byte replayState;
    private static int[][] eventQueue;
    private static byte[] freeSlots;
    private static int slotsTaken;
    private static int slotsReturned;
    private static int countC;

    private int buildKeyMask() {
        // Only value 1 sets a bit, so released keys count as not held; for example, up plus fire
        // held gives 1 | 16 = 17.
        int flags = (this.isUpHeld() ? 1 : 0) | (this.isRightHeld() ? 2 : 0) | (this.isDownHeld() ? 4 : 0) | (this.isLeftHeld() ? 8 : 0) | (this.isFireHeld() ? 16 : 0) | (this.isRightSoftHeld() ? 32 : 0);
        // Indices 15 to 19 are filled only from `getGameAction` results or the digit remapping in
        // `setKeyState`.
        int flags2 = flags | (this.keyStates[15] == 1 ? 64 : 0);
        int flags3 = flags2 | (this.keyStates[16] == 1 ? 128 : 0);
        int flags4 = flags3 | (this.keyStates[17] == 1 ? 256 : 0);
        int flags5 = flags4 | (this.keyStates[18] == 1 ? 512 : 0);
        return flags5 | (this.keyStates[19] == 1 ? 1024 : 0);
    }

    private boolean isRightSoftHeld() {
        if (this.keyStates[14] == 1) {
            return true;
        }
        return false;
    }

    /**
     * True when index 13, where `setKeyState` stores key code -6, or the fire index 8 is held.
     */
    private boolean isActionHeld() {
        if (this.keyStates[13] != 1 && this.keyStates[8] != 1) {
            return false;
        }
        return true;
    }

    private boolean isUpHeld() {
        if (this.keyStates[1] == 1) {
            return true;
        }
        return false;
    }

    private boolean isRightHeld() {
        if (this.keyStates[5] == 1) {
            return true;
        }
        return false;
    }

    private boolean isDownHeld() {
        if (this.keyStates[6] == 1) {
            return true;
        }
        return false;
    }

    private boolean isLeftHeld() {
        if (this.keyStates[2] == 1) {
            return true;
        }
        return false;
    }

    private boolean isFireHeld() {
        if (this.keyStates[8] == 1) {
            return true;
        }
        return false;
    }

    private void clearKeyStates() {
        // A fresh array resets every key to 0, which clears the released marks as well as the held
        // ones.
        this.keyStates = new byte[21];
    }

    private static void initEventQueue() {
        // Each slot stores kind, x, y, dir, frame set, current step and param; kind -1 marks the
        // slot empty.
        eventQueue = new int[4][7];
        freeSlots = new byte[4];
        slotsTaken = 0;
        slotsReturned = 0;
        // `freeSlots` starts as a ring holding all four slot indices.
        for (int index = 0; index < 4; ++index) {
            freeSlots[index] = (byte)index;
        }
        for (byte slot = 0; slot < 4; ++slot) {
            eventQueue[slot][0] = -1;
        }
    }

    // Takes the next free slot from the four-entry ring of free slots
    private static void enqueueEvent(final int kind, final int x, final int y, final int dir, final int count, final int param) {
        // `slotsTaken - slotsReturned` is the number of slots in use, so a fifth effect is dropped; a
        // negative kind is refused because -1 means empty. Example: `slotsTaken` 5 and `slotsReturned` 2
        // means three are in use, so the new effect takes `freeSlots[5 & 3]`, that is `freeSlots[1]`.
        if (slotsTaken < slotsReturned + 4 && kind >= 0) {
            int[] entry;
            (entry = eventQueue[freeSlots[slotsTaken++ & 0x3]])[0] = kind;
            entry[1] = x;
            entry[2] = y;
            entry[3] = dir;
            entry[4] = count;
            // Step starts at 0 so `processEvents` draws the first frame on its next pass.
            entry[5] = 0;
            entry[6] = param;
        }
    }

    // Marks the slot empty and returns it to the ring of free slots
    private static void releaseSlot(final byte slot) {
        eventQueue[slot][0] = -1;
        // Returned indices are written at `slotsReturned`, so `enqueueEvent` hands them out again in the
        // order they were freed.
        freeSlots[slotsReturned++ & 0x3] = slot;
    }

    private final void processEvents() {
        try {
            for (byte slot = 0; slot < 4; ++slot) {
                int[] entry;
                if (-1 < (entry = eventQueue[slot])[0]) {
                    final int set = entry[4];
                    final int row = entry[0];
                    final int step = entry[5];
                    int animated = step;
                    // Clamps the step to the last frame; with a frame list of length 3, a step of
                    // 5 would draw frame 2.
                    if (step > frameTable[set][row].length - 1) {
                        animated = frameTable[set][row].length - 1;
                    }
                    final short tile;
                    // A negative tile draws nothing this frame but still lets the step advance
                    // below.
                    if (-1 < (tile = frameTable[set][row][animated])) {
                        final short originX = spriteOriginX[entry[4]];
                        final short originY = spriteOriginY[entry[4]];
                        // `param` shifts which `partData` table is read; the same value plus 2
                        // goes into the record row.
                        final int level = 2 + entry[6];
                        final int count = this.engine.partCount(tile, level);
                        // Each part uses four ints in `partData`, found at `part << 2`: a part id
                        // at [0], an x offset at [1] and a y offset at [2].
                        for (int part = 0; part < count; ++part) {
                            // With dir 0, x is the anchor minus originX plus the offset;
                            // otherwise the offset is mirrored. Example: x 100, originX 55, offset 10
                            // gives 55 with dir 0, or 145 with any other dir.
                            if (entry[3] == 0) {
                                this.engine.drawPart(entry[1] - originX + this.engine.partData[level][tile][(part << 2) + 1], entry[2] + this.engine.partData[level][tile][(part << 2) + 2] - originY, this.engine.partData[level][tile][part << 2], 2, entry[3]);
                            }
                            else {
                                this.engine.drawPart(entry[1] + originX - this.engine.partData[level][tile][(part << 2) + 1], entry[2] + this.engine.partData[level][tile][(part << 2) + 2] - originY, this.engine.partData[level][tile][part << 2], 2, entry[3]);
                            }
                        }
                        // Row layout: table level, x, y, tile, frame set, dir.
                        if (replayState == 1) {
                            replayFrames[replayIndex][0] = 2 + entry[6];
                            replayFrames[replayIndex][1] = entry[1];
                            replayFrames[replayIndex][2] = entry[2];
                            replayFrames[replayIndex][3] = tile;
                            replayFrames[replayIndex][4] = entry[4];
                            replayFrames[replayIndex][5] = entry[3];
                            ++replayIndex;
                        }
                    }
                    // The post-increment compares the step just drawn, so with three frames steps
                    // 0, 1 and 2 are shown and the slot is freed after step 2.
                    if (entry[5]++ == frameTable[entry[4]][entry[0]].length - 1) {
                        releaseSlot(slot);
                    }
                }
            }
            // The -1 row marks the end of this frame's records.
            if (replayState == 1) {
                replayFrames[replayIndex][0] = -1;
                ++replayIndex;
            }
        }
        catch (Exception ex) {
            // Any failure skips the remaining slots and resets the engine's offsets to 0.
            this.engine.offsetY = 0;
            this.engine.offsetX = 0;
            new StringBuffer().append("Addeff ").append(ex).toString();
        }
    }

    private void setKeyState(final int keyCode, final byte value) {
        final int gameAction = this.getGameAction(keyCode);
        // Soft keys are stored at 13 and 14 in every state, in addition to any game-action mapping
        // below.
        if (keyCode == -6) {
            this.keyStates[13] = value;
        }
        else if (keyCode == -7) {
            this.keyStates[14] = value;
        }
        if (GameState.gameState != 30) {
            // Outside state 30, digits, '*' (42) and '#' (35) never change `keyStates`; other keys
            // count only if their game action is below 21.
            if (gameAction < 21 && (keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
                this.keyStates[gameAction] = value;
            }
            return;
        }
        if ((keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
            if (gameAction < 21) {
                this.keyStates[gameAction] = value;
            }
        }
        else {
            // In state 30, digits, '*' and '#' are remapped instead of using game actions, and any
            // unmatched key lands in index 20.
            int index;
            // Mode 1 uses a fixed layout: 2 up, 4 left, 6 right, 8 down, 5 fire, 7 to 18, 9 to 15,
            // 0 to 19; other modes compare against `keyCodes[0..7]` in that same order.
            if (mode == 1) {
                if (keyCode == 50) {
                    index = 1;
                }
                else if (keyCode == 52) {
                    index = 2;
                }
                else if (keyCode == 54) {
                    index = 5;
                }
                else if (keyCode == 56) {
                    index = 6;
                }
                else if (keyCode == 53) {
                    index = 8;
                }
                else if (keyCode == 55) {
                    index = 18;
                }
                else if (keyCode == 57) {
                    index = 15;
                }
                else if (keyCode == 48) {
                    index = 19;
                }
                else {
                    index = 20;
                }
            }
            else if (keyCode == GameState.keyCodes[0]) {
                index = 1;
            }
            else if (keyCode == GameState.keyCodes[1]) {
                index = 2;
            }
            else if (keyCode == GameState.keyCodes[2]) {
                index = 5;
            }
            else if (keyCode == GameState.keyCodes[3]) {
                index = 6;
            }
            else if (keyCode == GameState.keyCodes[4]) {
                index = 8;
            }
            else if (keyCode == GameState.keyCodes[5]) {
                index = 18;
            }
            else if (keyCode == GameState.keyCodes[6]) {
                index = 15;
            }
            else if (keyCode == GameState.keyCodes[7]) {
                index = 19;
            }
            else {
                index = 20;
            }
            this.keyStates[index] = value;
        }
    }

    protected final void sizeChanged(final int width, final int height) {
        GameState.screenWidth = width;
        GameState.screenHeight = height;
    }

    protected final void keyPressed(final int keyCode) {
        if (keyCode == 42) {
            // '*' and '#' change `countC` by 10 in every state, before the filters below run.
            GameState.countC -= 10;
        }
        if (keyCode == 35) {
            GameState.countC += 10;
        }
        // These keys are dropped before `lastKeyCode` or `keyStates` are touched: -6 only in state -3,
        // and -10 always.
        if (GameState.gameState == -3 && keyCode == -6) {
            return;
        }
        if (keyCode == -10) {
            return;
        }
        this.lastKeyCode = keyCode;
        this.setKeyState(keyCode, (byte)1);
    }

    protected final void keyReleased(final int keyCode) {
        // A release always clears `lastKeyCode`, even when a different key is still down.
        this.lastKeyCode = 0;
        this.setKeyState(keyCode, (byte)2);
    }
}
