import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {

    public static int selectedPage = 0;
    public static int frameCounter = 0;
    public static int[] cellValues;
    public static int[] cellValues2;
    public static int hitTotal;
    public static int frameCounter2 = 0;
    public static int cooldown2 = 0;
    public static int lastKeyCode = 0;
    public boolean keepState = false;
    public static int cursorIndex = 0;
    public static Image[] sprites;
    public static int currentScreen = -1;
    private byte hintIndex = -1;
    private byte[] characterOrder;
    public static byte[] characterIds = new byte[2];
    private byte inputState = 0;
    private Image logoImage;
    private Image backgroundImage;
    private Image beatImage;
    private TileMap boardRenderer;
    public static byte screenState = -6;
    public static byte gameMode;
    private byte fallbackMode = screenState;
    private int selectedIndex = 0;
    public static byte difficulty = 2;
    private int[] playerStats;
    private byte[][] commandHistory;
    private byte[] buffer;
    private int cameraY = 0;
    public byte attemptCount = 1;
    public byte[] heartCounts = {0, 0};
    private int animPhase = 0;
    private int subPhase = 0;
    public static final int[] anchorOffsets = {76, 79, 76, 90, 80};
    public int randomPhase = 0;
    public MenuScreen menu;
    public int[] attackHistory = new int[4];
    public int comboCount = 0;
    public static byte commandIndex = 0;
    public static byte finishedState = 1;
    public static byte animFrame = 0;
    public byte commandCount = 0;
    public byte blockTicks = 0;

private final void releaseSlot(byte slot) {
    // Every call restores the order to 1..4. A negative slot leaves it unchanged, and a slot above
    // 3 throws.
    characterOrder = (new byte[] {
        1, 2, 3, 4
    });
    if(slot >= 0) {
        characterOrder[slot] = 0;
    }
}

    private void loadMap() {
        // The references are dropped before System.gc() so the old tileset and map can be
        // reclaimed before the new ones load.
        boardRenderer.tilesetImage = null;
        boardRenderer.mapTiles = null;
        System.gc();
        try {
            if(gameMode == 0) {
                boardRenderer.mapIndex = (byte)(hintIndex % 2);
            } else {
                boardRenderer.mapIndex = (byte)(nextRandom() / 13 % 2);
            }
            boardRenderer.loadTileset("60til" + boardRenderer.mapIndex + ".png");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map" + boardRenderer.mapIndex));
            readMapData(stream);
            stream.close();
        } catch(Exception e) {
        }
        // This runs even when the map failed to load, because it sits outside the try.
        loadSprites();
    }

    // Loads palette, sprites, frame data and effect parts of the character in the given slot.
    private final void loadCharacterData(int slot) {
        // Any failure inside this try silently ends loading for the slot. Arrays allocated before
        // the failure stay partly filled.
        try {
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/pal" + characterIds[slot]));
            for(int i = 0; i < 780; i++) {
                boardRenderer.palettes[slot][i] = paletteStream.readByte();
            }
            paletteStream.close();
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr" + characterIds[slot]));
            // The table counts are indexed by character id and must match the number of records in
            // the resource.
            short spriteCount = GameConstants.SPRITE_COUNTS[characterIds[slot]];
            boardRenderer.spriteData[slot] = new byte[spriteCount][];
            for(int i = 0; i < spriteCount; i++) {
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                // Each record holds width * height + 60 bytes: two size bytes, then width * height
                // + 58 bytes from the stream. A 10x8 sprite gives a 140-byte array with 138 bytes
                // read.
                boardRenderer.spriteData[slot][i] = new byte[width * height + 60];
                boardRenderer.spriteData[slot][i][0] = (byte)width;
                boardRenderer.spriteData[slot][i][1] = (byte)height;
                spriteStream.readFully(boardRenderer.spriteData[slot][i], 2, width * height + 58);
                // Bytes 2 and 3 are read from the stream, then overwritten with zero.
                boardRenderer.spriteData[slot][i][2] = 0;
                boardRenderer.spriteData[slot][i][3] = 0;
            }
            spriteStream.close();
            DataInputStream frameStream = new DataInputStream(getClass().getResourceAsStream("/data" + characterIds[slot]));
            short frameCount = GameConstants.FRAME_COUNTS[characterIds[slot]];
            boardRenderer.frameData[slot] = new byte[frameCount][];
            for(int i = 0; i < frameCount; i++) {
                // The count byte is read signed. Each entry takes 4 bytes, so a count of 3 reads
                // 12 bytes.
                boardRenderer.frameData[slot][i] = new byte[frameStream.readByte() * 4];
                for(int k = 0; k < boardRenderer.frameData[slot][i].length; k++) {
                    boardRenderer.frameData[slot][i][k] = (byte)frameStream.readUnsignedByte();
                }
            }
            frameStream.close();
            DataInputStream partsStream = new DataInputStream(getClass().getResourceAsStream("/effects_parts" + characterIds[slot]));
            short partCount = GameConstants.EFFECT_PART_COUNTS[characterIds[slot]];
            // Effect parts go in frameData[2 + slot], so entries 0 and 1 hold character frames and
            // entries 2 and 3 hold those characters' parts.
            boardRenderer.frameData[2 + slot] = new byte[partCount][];
            for(int i = 0; i < partCount; i++) {
                boardRenderer.frameData[2 + slot][i] = new byte[partsStream.readByte() * 4];
                for(int k = 0; k < boardRenderer.frameData[2 + slot][i].length; k++) {
                    boardRenderer.frameData[2 + slot][i][k] = (byte)partsStream.readUnsignedByte();
                }
            }
            partsStream.close();
        } catch(Exception e) {
        }
        System.gc();
    }

    // Loads the shared effect palette and the 72 effect sprites into slot 2.
    private final void loadEffects() {
        try {
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/efects_pal"));
            for(int i = 0; i < 780; i++) {
                // The effects use palette and sprite slot 2, after the two characters' slots.
                boardRenderer.palettes[2][i] = paletteStream.readByte();
            }
            paletteStream.close();
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
            boardRenderer.spriteData[2] = new byte[72][];
            for(int i = 0; i < 72; i++) {
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                boardRenderer.spriteData[2][i] = new byte[width * height + 60];
                boardRenderer.spriteData[2][i][0] = (byte)width;
                boardRenderer.spriteData[2][i][1] = (byte)height;
                spriteStream.readFully(boardRenderer.spriteData[2][i], 2, width * height + 58);
                boardRenderer.spriteData[2][i][2] = 0;
                boardRenderer.spriteData[2][i][3] = 0;
            }
            spriteStream.close();
        } catch(Exception e) {
        }
    }

    private final synchronized void loadSprites() {
        // Old sprites and effects are released before loading, so both sets are never held in
        // memory at once.
        boardRenderer.releaseSprites();
        boardRenderer.releaseEffects();
        selectedPage = 0;
        frameCounter = 0;
        // selectedPage ends as the sprite total over both characters plus 72 effects, for example
        // 40 + 50 + 72 = 162.
        selectedPage += GameConstants.SPRITE_COUNTS[characterIds[0]];
        selectedPage += GameConstants.SPRITE_COUNTS[characterIds[1]];
        selectedPage += 72;
        loadCharacterData(0);
        boardRenderer.prepareSprites(0, boardRenderer.spriteData[0].length);
        loadCharacterData(1);
        boardRenderer.prepareSprites(1, boardRenderer.spriteData[1].length);
        // Integer division: an offset of 90 gives 11.
        cursorIndex = anchorOffsets[characterIds[1]] / 8;
        loadEffects();
        boardRenderer.prepareEffects(boardRenderer.spriteData[2].length);
        advanceLoading(1);
    }

    private void initGame() {
        cellValues2 = new int[9];
        hitTotal = 0;
        cooldown2 = 0;
        lastKeyCode = 0;
        blockTicks = 0;
        playerStats = new int[2];
        commandHistory = new byte[2][4];
        buffer = new byte[4];
        Random random = new Random();
        resetStatics();
        // Four characters '0'..'8', no two neighbours equal
        for(int i = 0; i < 4; i++) {
            buffer[i] = (byte)(Math.abs(random.nextInt()) % 9 + 48);
            if(i > 0 && buffer[i] == buffer[i - 1]) {
                // Stepping back makes the loop redraw the same position.
                i--;
            }
        }
        commandCount = 0;
        animFrame = 0;
        commandIndex = 0;
        finishedState = 1;
        // keepState carries attempts and hearts through one call only, because it is cleared right
        // after.
        if(!keepState) {
            attemptCount = 1;
            heartCounts = new byte[] {
                0, 0
            };
        }
        keepState = false;
        resetRound();
        attackHistory = new int[] {
            0, 0, 0, 0
        };
    }

    // Shows the logo and splash screens, the difficulty choice and the title screen.
    private void showIntro() {
        try {
            logoImage = Image.createImage("/iglogo.png");
        } catch(Exception e) {
        }
        screenState = -6;
        cameraY = 0;
        // The post-increment runs five visible frames.
        while(cameraY++ < 5) {
            // Frames drawn while the canvas is hidden are not counted. The loop still spins until
            // the canvas is shown.
            if(!isShown()) {
                cameraY--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
        screenState = -5;
        try {
            backgroundImage = Image.createImage("/arrows.png");
            beatImage = Image.createImage("/beatthis.png");
        } catch(Exception e) {
        }
        cameraY = 0;
        while(cameraY++ < 50) {
            if(!isShown()) {
                cameraY--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
        // Separate try blocks mean a missing image in 0..4 does not stop 14..18 from loading.
        // Images 5..13 are handled by loadInterfaceImages.
        try {
            for(int i = 0; i < 5; i++) {
                sprites[i] = Image.createImage("/interface" + i + ".png");
            }
        } catch(Exception e) {
        }
        try {
            for(int i = 14; i < 19; i++) {
                sprites[i] = Image.createImage("/interface" + i + ".png");
            }
        } catch(Exception e) {
        }
        screenState = -9;
        cameraY = 0;
        while(cameraY++ < 50) {
            if(!isShown()) {
                cameraY--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
        cameraY = 0;
        screenState = -7;
        // This loop only ends through the return below, after action is pressed on the title
        // screen.
        while(true) {
            if(!isShown()) {
                continue;
            }
            if(isActionPressed()) {
                // Index 0 gives difficulty 0, and any other index gives 2.
                if(selectedIndex == 0) {
                    difficulty = 0;
                } else {
                    difficulty = 2;
                }
                cameraY = 0;
                screenState = -3;
                try {
                    logoImage = Image.createImage("/title.png");
                } catch(Exception e) {
                }
                clearKeys();
                cameraY = 0;
                menu.showTitle();
                while(true) {
                    if(!isShown()) {
                        continue;
                    }
                    if(isActionPressed()) {
                        menu.hideTitle();
                        menu.prepareMenu();
                        clearKeys();
                        cameraY = 0;
                        screenState = 0;
                        return;
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            if(isKey2Pressed()) {
                selectedIndex = stepCursorUp(1);
            }
            if(isKey8Pressed()) {
                selectedIndex = stepCursorDown(1);
            }
            clearKeys();
            repaint();
            serviceRepaints();
        }
    }

    private boolean canAcceptInput(int state, int previous) {
        if((state & 0x20) != 0) {
            return true;
        }
        // Bit 0x20 in state overrides everything else. Otherwise bits 8, 0x100, 0x10 and 0x80 must
        // be clear in both values, and 4 and 0x20 must also be clear in previous. For example,
        // state 0 with previous 4 gives false.
        return (state & 8) == 0 && (state & 0x100) == 0 && (state & 0x10) == 0 && (state & 0x80) == 0 && (previous & 8) == 0
                && (previous & 0x100) == 0 && (previous & 0x10) == 0 && (previous & 4) == 0 && (previous & 0x20) == 0 && (previous & 0x80) == 0;
    }

    public void loadInterfaceImages() {
        try {
            for(int j = 5; j < 14; j++) {
                sprites[j] = Image.createImage("/interface" + j + ".png");
            }
        } catch(Exception e) {
        }
    }

    public void unloadInterfaceImages() {
        for(int j = 5; j < 14; j++) {
            sprites[j] = null;
            System.gc();
        }
    }
}
