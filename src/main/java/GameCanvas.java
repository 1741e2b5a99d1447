import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable, GameConstants
{

    public static int gameSpeed = 35;


    public static int pauseFlag = 0;


    public static int frameCounter = 0;


    public int hitCounter = 0;


    public int bonusItems = 0;


    public int bonusBlocks = 0;


    public int bonusStars = 0;


    public int bonusGems = 0;


    public byte bonusState = 0;


    public int sliderValue = 60;


    public int score;


    public static int[] cellValues;


    public static int[] cellValues2;


    public static int maxLevel;


    public static int frameCounter2 = 0;


    public static int tickLimit = 0;


    public static int lastKeyCode = 0;


    public boolean keepState = false;


    public static int cursorIndex = 0;


    public static Image[] sprites;


    public static int currentScreen = -1;


    private byte maxCharacterIndex = 0;


    private byte hintIndex = -1;


    private byte[] characterOrder;


    public static byte[] characterIds = new byte[2];


    public static int attackCooldown = 0;


    private int[] levelDeltas;


    private byte inputState = 0;


    private Image logoImage;


    private Image backgroundImage;


    private Image beatImage;


    private Midlet midlet;


    private TileMap boardRenderer;


    private int frameTick = 0;


    public static Thread gameThread;


    public static boolean exiting = false;


    private static long elapsedBaseMs = 0L;


    private long lastUpdateTime = 0L;


    private long lastPaintTime = 0L;


    private byte[] auxBytes;


    public static byte screenState = -6;


    public static byte gameMode;


    /**
     * Copies screenState as it is when this object is created, -6 unless already changed.
     */
    private byte fallbackMode = screenState;


    public static int screenWidth;


    public static int screenHeight;


    private int selectedIndex = 0;


    public static byte difficulty = 2;


    private int displayedLevel = 0;


    private int[] playerStats;


    private byte[][] commandHistory;


    private byte[] keyBuffer = new byte[23 + 0];


    private int animTime = 0;


    private static short[] keyCodes;


    private static int inputLock = 0;


    private static int keyLatch = 0;


    public static int[][] attackTable = new int[2][18];


    private byte[] buffer;


    private int fadeStep = 0;


    public static boolean flashPending = false;


    private int cameraX = 0;


    private int cameraY = 0;


    public byte attemptCount = 1;


    public byte[] heartCounts = { 0 , 0 };


    private int animPhase = 0;


    private int animTimer = 0;


    private int subPhase = 0;


    public static final int[] hitRanges = { 40, 40 , 40, 40 , 40 };


    public static final int[] anchorOffsets = { 76, 79 ,76 , 90 , 80 };


    public int groundY;


    public static int bestScore = 0;


    public int bonusTimer = 0;


    public int cameraY2 = 0;


    public String leftHint = "";


    public String inputText = "";


    public static int[][] highScoreValues;


    public static String[][] highScoreNames;


    public static int[][] highScoreLevels;


    public static int pendingCount = 0;


    public String enteredName = "";


    public int randomDelay = 0;


    public int randomPhase = 0;


    public int blockUntil = 0;


    public int blockWindow = 0;


    public int lives = 0;


    public MenuScreen menu;


    public int[] attackHistory = new int[16 >> 2];


    public int comboCount = 0;


    public int[] candidateSlots = new int[16 >> 1];


    public boolean frozen = false;


    public int editIndex = -1;


    public String eventLog = "" + "";


    public static final int[] glyphWidths = { 10, 12 , 27 };


    public static final int[] glyphHeights = { 16, 20 , 32 };


    /**
     * Font 0 widths, indexed by remapChar's font 0 result; charWidth adds 2.
     */
    public static final byte[] charWidths =
    { 0 , 1 , 4 , 9 , 0 , 0 , 5 , 1 ,
            2 , 2 , 7 , 7 , 2 , 4 , 1 , 5 , 5 , 3 , 5 , 5 , 5 , 5 , 5 , 5 ,
            5 , 5 , 1 , 2 , 4 , 5 , 4 , 5 , 7 , 6 , 6 , 6 , 6 , 6 , 6 , 6 ,
            6 , 3 , 4 , 6 , 6 , 9 , 6 , 6 , 5 , 6 , 6 , 4 , 5 , 6 , 6 , 9 ,
            7 , 7 , 6 , 2 , 5 , 2 , 5 , 5 , 2 , 6 , 5 , 5 , 5 , 5 , 5 , 5 ,
            5 , 4 , 5 , 5 , 4 , 9 , 5 , 5 , 6 , 6 , 5 , 4 , 5 , 6 , 5 , 7 ,
            5 , 4 , 4 };


    /**
     * Font 1 widths; charWidth subtracts 1.
     */
    public static final byte[] charWidthsAlt =
    { 10, 10 , 10 , 10 , 8 ,
            8 , 10 , 10 , 5 , 7 , 10 , 8 , 12 , 10 , 10 , 8 , 10 ,
            11 , 8 , 9 , 10 , 10 , 12 , 9 , 9 , 11 , 10 , 10 , 10 ,
            10 , 10 , 7 , 10 , 10 , 6 , 7 , 11 , 6 , 12 , 10 , 10 ,
            10 , 10 , 10 , 8 , 8 , 10 , 8 , 12 , 10 , 10 , 10 , 8 , 5 ,
            10 , 8 , 10 , 8 , 8 , 10 , 8 , 8 , 5 , 10 , 5 , 5 , 12 ,
            6 , 6 , 11 , 8 , 8 , 8 , 8 };


    /**
     * Font 2 advances for letters, digits 1 to 9 and '!'.
     */
    public static final byte[] charAdvance =
    { 21 , 21 , 20 , 25 ,
            24 , 27 , 21 , 27 , 19 , 27 , 26 , 23 , 27 , 25 , 21 , 25 , 21 ,
            23 , 20 , 27 , 26 , 25 , 27 , 11 , 24 , 24 , 19 , 23 , 20 , 27 ,
            21 , 21 , 19 , 23 , 21 , 18 };


    private byte returnState = 0;


    public byte lastKeyAction = -1;


    public static int saveCount = 0;


    public static short[][] drawCommands = new short[100][6];


    public static byte commandIndex = 0;


    public static byte finishedState = 1;


    public byte[] playerFlags = new byte[2];


    public static byte animFrame = 0;


    public byte commandCount = 0;


    public byte blockTicks = 0;


    public int messageId = 0;


    public boolean isGameOver;


    public byte cameraOffset = 0;


    public boolean autoRepaint = true;


    public byte lastCommandIndex = -1;


    public static int cooldown = 0;


    private static int[][] cellOwners;


    private static byte[] lookupBytes;


    private static int headIndex;


    private static int loopCounter;


    /**
     * cellValues holds the reach of moves 8 to 15 at indexes 0 to 7. A slot qualifies when its
     * reach exceeds distance by less than 10, for example reach 45 against distance 40. The result
     * is a move number, hence the +8, or -1 when nothing qualifies.
     */
    public int pickSlot( int distance )
    {
        int count = 0;

        for ( int i = cellValues.length - 1; i >= 0; i-- )
        {
            if ( distance < cellValues[ i ] && cellValues[ i ] - distance < 10
                    && count == 0 )
            {
                candidateSlots[ count++ ] = i;
            }
        }

        if ( count == 0 )
        {
            return -1;
        }
        else
        {
            return candidateSlots[ nowMillis() % count ] + 8;
        }
    }


    // mode 0 copies the current state into levelDeltas, mode 1 restores it
    public void transferState( int mode )
    {
        if ( mode == 0 )
        {
            this.levelDeltas[ 0 ] = this.attemptCount;
            this.levelDeltas[ 1 ] = this.hintIndex;

            this.levelDeltas[ 2 ] = this.characterIds[ 0 ];
            this.levelDeltas[ 3 ] = this.characterIds[ 1 ];
            this.levelDeltas[ 4 ] = this.attackTable[ 0 ][ 7 ];
            this.levelDeltas[ 5 ] = this.attackTable[ 1 ][ 7 ];
            this.levelDeltas[ 6 ] = bestScore;
            this.levelDeltas[ 7 ] = this.heartCounts[ 0 ];
            this.levelDeltas[ 8 ] = this.heartCounts[ 1 ];
            this.levelDeltas[ 9 ] = this.score;
            this.levelDeltas[ 10 ] = this.bonusItems;
            this.levelDeltas[ 11 ] = this.bonusBlocks;
            this.levelDeltas[ 12 ] = this.bonusStars;
            this.levelDeltas[ 14 ] = this.bonusGems;
        }

        if ( mode == 1 )
        {
            // Values restored into byte fields are truncated, so attemptCount, hintIndex,
            // characterIds and heartCounts must stay within -128 to 127.
            this.attemptCount = ( byte ) this.levelDeltas[ 0 ];
            this.hintIndex = ( byte ) this.levelDeltas[ 1 ];

            this.characterIds[ 0 ] = ( byte ) this.levelDeltas[ 2 ];
            this.characterIds[ 1 ] = ( byte ) this.levelDeltas[ 3 ];
            this.attackTable[ 0 ][ 7 ] = this.levelDeltas[ 4 ];
            this.attackTable[ 1 ][ 7 ] = this.levelDeltas[ 5 ];

            bestScore = this.levelDeltas[ 6 ];
            // heartCounts gets a new array, so references to the old one held elsewhere stop
            // seeing changes.
            this.heartCounts = new byte[] { 0 , 0 };
            this.heartCounts[ 0 ] = ( byte ) this.levelDeltas[ 7 ];
            this.heartCounts[ 1 ] = ( byte ) this.levelDeltas[ 8 ];

            this.score = this.levelDeltas[ 9 ];
            this.bonusItems = this.levelDeltas[ 10 ];
            this.bonusBlocks = this.levelDeltas[ 11 ];
            this.bonusStars = this.levelDeltas[ 12 ];
            this.bonusGems = this.levelDeltas[ 14 ];

        }

    }


    public void resetBonuses()
    {
        this.bonusItems = this.bonusBlocks = this.bonusStars = this.bonusGems = 0;
    }


    public void addBonusesToScore()
    {
        // Bonuses are added only in mode 0 and are not cleared here; call resetBonuses afterwards
        // or they count again. For example, 3 items, 2 blocks and 1 star add 30 + 20 + 500 = 550.
        if ( gameMode == 0 )
        {
            this.score += this.bonusItems * 10;
            this.score += this.bonusBlocks * 10;
            this.score += this.bonusStars * 500;
            this.score += this.bonusGems * 1000;
        }

    }


    /**
     * For each of moves 8 to 15, the reach is the offset of a held frame (one repeated in the next
     * position) plus half its width. The last held frame wins, and a move with none keeps whatever
     * cellValues held before, possibly from the other player.
     */
    public void computeSlotLimits( int player )
    {
        for ( int move = 8; move < 16; move++ )
        {
            for ( int i = 0; i < GameConstants.moveFrames[ this.characterIds[ player ] ][ move ].length - 1; i++ )
            {
                if ( GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i ] == GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i + 1 ] )
                {
                    cellValues[ move - 8 ] = GameConstants.frameOffsets[ this.characterIds[ player ] ][ move ][ i ] + this.boardRenderer.frameWidth( player, GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i ] ) / 2;
                }
            }
        }

    }


    public void scheduleNextEvent()
    {
        // nowMillis() % 15 adds 0 to 14. randomPhase is 0 to 8, and dividing by 17 first keeps it
        // from tracking the delay drawn from the same clock reading.
        this.randomDelay = ( int ) ( elapsedSeconds() + ( long )
        ( nowMillis() % 15 ) );
        this.randomPhase = nowMillis() / 17 % 9;
        this.blockUntil = ( int ) ( elapsedSeconds() + ( long ) this.randomDelay + ( long ) this.randomPhase );
        this.blockWindow = 2;
    }


    public static final int computeScoreDelta( int move, int attackIndex, int defenseIndex )
    {
        switch ( move )
        {
            case 9:
            case 10:
                move = 1;
            case 8:
            case 11:
            case 13:
                move = 2;
            case 14:
                move = 3;
            case 12:
            case 15:
                move = 4;
            default:
                move = 1;
        }

        return move * GameConstants.attackPower[ attackIndex ] - GameConstants.defensePower[ defenseIndex ] * ( move >> 1 );
    }


    public static final int nowMillis()
    {
        // Takes the low 32 bits of the clock with the sign dropped, used as a cheap random source
        // through remainders.
        return Math.abs( ( int ) System.currentTimeMillis() );
    }


    public static final long elapsedSeconds()
    {
        // Whole seconds since elapsedBaseMs; integer division drops the fraction.
        return ( System.currentTimeMillis() - elapsedBaseMs ) / 1000L;
    }


    private int isNear( int character, int move, int frame, boolean facingRight )
    {
        // Gives the frame offset, negated when facing left. A negative frame gives 0, a frame past
        // the end uses the last entry, and any lookup failure also gives 0.
        int direction = facingRight ? 1 : -1;

        try
        {
            if ( frame < 0 )
            {
                return 0;
            }
            else
            {
                if ( frame > GameConstants.frameOffsets[ character ][ move ].length * 1 - 1 )
                {
                    frame = GameConstants.frameOffsets[ character ][ move ].length * 1 - 1;
                }
                return GameConstants.frameOffsets[ character ][ move ][ frame / 1 ] * direction;
            }
        }
        catch ( Exception e )
        {
            return 0;
        }
    }


    private int pickTargetSlot( int character, int posA, int posB )
    {
        // Entries of moveSets must lie in 8 to 15, since cellValues is indexed by move minus 8.
        int choice = nowMillis() / 17 % GameConstants.moveSets[ character ].length;
        int move = GameConstants.moveSets[ character ][ choice ];
        int distance = Math.abs( posA - posB );
        // When the chosen move cannot reach, pickSlot chooses by distance and may return -1.
        if ( distance > cellValues[ move - 8 ] )
        {
            move = this.pickSlot( distance );
        }

        return move;
    }


    private int findDuplicateIndex( int character, int move )
    {
        // Returns the latest frame that repeats the one before it, or 0 when none does, including
        // moves of a single frame.
        for ( int frame = GameConstants.moveFrames[ character ][ move ].length - 1; frame > 0; frame-- )
        {
            if ( GameConstants.moveFrames[ character ][ move ][ frame ] == GameConstants.moveFrames[ character ][ move ][ frame - 1 ] )
            {
                return frame;
            }
        }

        return 0;
    }


    private int findColumnWithValue( int character, int frameId )
    {
        // Searches only moves 8 to 15 for one holding frameId on consecutive frames. Returns the
        // first such move or -1.
        for ( int move = 8; move < 16; move++ )
        {
            for ( int frame = 0; frame < GameConstants.moveFrames[ character ][ move ].length - 2; frame++ )
            {
                if ( GameConstants.moveFrames[ character ][ move ][ frame ] == GameConstants.moveFrames[ character ][ move ][ frame + 1 ]
                        && GameConstants.moveFrames[ character ][ move ][ frame ] == frameId )
                {
                    return move;
                }
            }
        }

        return -1;
    }


    private int lookupMoveFrame( int character, int move, int frame )
    {
        // A negative frame gives 0, and a frame past the end repeats the last entry.
        if ( frame < 0 )
        {
            return 0;
        }
        else
        {
            if ( frame > GameConstants.moveFrames[ character ][ move ].length * 1 - 1 )
            {
                frame = GameConstants.moveFrames[ character ][ move ].length * 1 - 1;
            }

            return GameConstants.moveFrames[ character ][ move ][ frame / 1 ];
        }
    }


    private int lookupMoveFrameData( int character, int move, int frame )
    {
        // Unlike lookupMoveFrame, frame must be non-negative here; only the upper end is clamped.
        if ( frame > GameConstants.frameData[ character ][ move ].length * 1 - 1 )
        {
            frame = GameConstants.frameData[ character ][ move ].length * 1 - 1;
        }
        return GameConstants.frameData[ character ][ move ][ frame / 1 ];
    }


    private void initStateArray()
    {
        // Every slot starts at -1 until transferState mode 0 or a load fills it. Its length fixes
        // how many ints the save record holds.
        levelDeltas = new int[] { -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 };
    }


    public GameCanvas( Midlet midlet )
    {
        this.setFullScreenMode( true );
        menu = new MenuScreen();
        this.initStateArray();
        initScoreTables();
        this.initKeyCodes();
        this.sprites = new Image[19];
        this.cellValues = new int[8];
        this.cellValues2 = new int[8 + 1];
        this.midlet = midlet;
        // The screen size is fixed here rather than taken from getWidth and getHeight.
        screenWidth = 240;
        screenHeight = 304;
        gameThread = new Thread( this );
        this.boardRenderer = new TileMap( this );
        this.boardRenderer.init();
        // The thread starts last, so run sees the arrays, midlet and boardRenderer already set up.
        gameThread.start();
    }


    public static void initDefaultScores()
    {
        highScoreNames[ 0 ] = new String[] { "JACK" , "KATE" , "DAVE" , "SEAN" , "JOHN" };
        highScoreValues[ 0 ] = new int[] { 10000 , 9000 , 8000 , 7000 , 6000 };
        highScoreLevels[ 0 ] = new int[] { 0 , 3 , 2 , 4 , 1 };
    }


    public static void initAltScores()
    {
        highScoreNames[ 1 ] = new String[] { "JACK" , "KATE" , "DAVE" , "SEAN" , "JOHN" };
        highScoreValues[ 1 ] = new int[] { 6 , 5 , 4 , 3 , 2 };
        highScoreLevels[ 1 ] = new int[] { 0 , 4 , 2 , 1 , 3 };
    }


    private static void initScoreTables()
    {
        // Both tables start with defaults that a later load overwrites.
        highScoreNames = new String[2][5];
        highScoreValues = new int[2][5];
        highScoreLevels = new int[2][5];
        initDefaultScores();
        initAltScores();
    }


    /**
     * The defaults are keypad characters. A load replaces all of them, and the record holds as
     * many shorts as this array has entries.
     */
    private static void initKeyCodes()
    {
        keyCodes = new short[] { (short)'2', (short)'4' , (short)'6' , (short)'8' , (short)'5' , (short)'7' , (short)'9' , (short)'0' , (short)'1' , (short)'3' ,
                (short)'*' , (short)'#' };
    }


    private void insertHighScore( int value, int table )
    {
        // Any table other than 0 is treated as table 1.
        if ( table != 0 )
        {
            table = 1;
        }

        int[] values = highScoreValues[ table ];
        String[] names = highScoreNames[ table ];
        int[] levels = highScoreLevels[ table ];
        byte slot = 0;

        while ( slot < values.length )
        {
            // A value equal to an existing one goes ahead of it, and the last entry falls off. For
            // example, 8500 into 10000, 9000, 8000, 7000, 6000 gives 10000, 9000, 8500, 8000, 7000
            // with editIndex 2. A value below every entry changes nothing, editIndex included.
            if ( values[ slot ] <= value )
            {
                for ( byte j = ( byte )( values.length - 1 ); j > slot; j-- )
                {
                    values[ j ] = values[ j - 1 ];
                    names[ j ] = names[ j - 1 ];
                    levels[ j ] = levels[ j - 1 ];
                }

                editIndex = slot;
                values[ slot ] = value;
                levels[ slot ] = this.characterIds[ 0 ];
                break;
            }

            ++slot;
        }

    }


    // mode 0 saves the settings and scores, mode 1 loads them
    public void persistRecord( int mode )
    {
        // The record holds byte difficulty, byte maxCharacterIndex, the levelDeltas ints, byte
        // bonusState, then a name, value and level for each score entry, the keyCodes shorts and
        // one setting int. Load and save must walk it in the same order, or existing saves are
        // misread.
        try
        {
            if ( mode == 0 )
            {
                try
                {
                    // Dropping the store before saving means it is recreated empty, so the write
                    // below normally takes the addRecord branch. The new record then gets id 1,
                    // the id the load reads.
                    RecordStore.deleteRecordStore( "sexy" );
                }
                catch ( RecordStoreException ignored )
                {
                }
            }

            RecordStore store = RecordStore.openRecordStore( "sexy", true );
            byte i;
            byte table;
            byte entry;
            if ( mode == 1 )
            {
                if ( store.getNumRecords() > 0 )
                {
                    byte[] record = store.getRecord( 1 );
                    if ( record != null )
                    {
                        ByteArrayInputStream input = new ByteArrayInputStream( record );
                        DataInputStream data = new DataInputStream( input );
                        // A short record throws partway through, and the outer catch swallows it.
                        // Fields read so far are overwritten and the rest keep their previous
                        // values.
                        difficulty = data.readByte();
                        this.maxCharacterIndex = data.readByte();

                        for ( i = 0; i < levelDeltas.length; ++i )
                        {
                            levelDeltas[ i ] = data.readInt();
                        }

                        this.bonusState = data.readByte();

                        for ( table = 0; table < highScoreNames.length; ++table )
                        {
                            for ( entry = 0; entry < highScoreNames[ table ].length; ++entry )
                            {
                                highScoreNames[ table ][ entry ] = data.readUTF();
                                highScoreValues[ table ][ entry ] = data.readInt();
                                highScoreLevels[ table ][ entry ] = data.readInt();
                            }
                        }

                        for ( i = 0; i < keyCodes.length; ++i )
                        {
                            keyCodes[ i ] = data.readShort();
                        }

                        this.menu.loadSetting( data.readInt() );
                        data.close();
                        input.close();
                    }
                }
            }
            else if ( mode == 0 )
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream( output );
                out.writeByte( difficulty );
                out.writeByte( this.maxCharacterIndex );

                for ( i = 0; i < levelDeltas.length; ++i )
                {
                    out.writeInt( levelDeltas[ i ] );
                }

                out.writeByte( this.bonusState );

                for ( table = 0; table < highScoreNames.length; ++table )
                {
                    for ( entry = 0; entry < highScoreNames[ table ].length; ++entry )
                    {
                        out.writeUTF( highScoreNames[ table ][ entry ] );
                        out.writeInt( highScoreValues[ table ][ entry ] );
                        out.writeInt( highScoreLevels[ table ][ entry ] );
                    }
                }

                for ( i = 0; ( int ) i < keyCodes.length; ++i )
                {
                    out.writeShort( keyCodes[ i ] );
                }

                out.writeInt( this.menu.getSetting() );
                byte[] bytes = output.toByteArray();
                out.close();
                output.close();
                if ( store.getNumRecords() == 0 )
                {
                    store.addRecord( bytes, 0, bytes.length );
                }
                else
                {
                    store.setRecord( 1, bytes, 0, bytes.length );
                }
            }

            store.closeRecordStore();
        }
        catch ( Exception e )
        {
        }

    }


    public void hideNotify()
    {
        this.eventLog = this.eventLog + "H ";
        // Leaving the foreground during play (screen 30), outside mode 1 and with bonusState not
        // 2, also moves to screen 32; otherwise it only pauses.
        if ( screenState == 30 && gameMode != 1 && this.bonusState != 2 )
        {
            this.menu.pause();
            screenState = 32;
        }
        else
        {
            this.menu.pause();
        }

    }


    public void showNotify()
    {
        this.eventLog = this.eventLog + "S ";
        // Only mode 1 in screen 30 resumes here; every other state stays paused.
        if ( gameMode == 1 && screenState == 30 )
        {
            this.menu.resume( this.characterIds[ 0 ] );
        }

    }

    private void loadResource( String path )
    {
        try
        {
            DataInputStream dind = new DataInputStream( this.getClass().getResourceAsStream( path ) );

            // The header is a big-endian 16-bit count that includes the following byte, which is
            // skipped. For example, 0x01 0x2C gives 300, so one byte is skipped and 299 are read.
            // On any failure auxBytes keeps its previous contents.
            int length = ( ( dind.read() & 255 ) << 8 ) + ( dind.read() & 255 ) - 1;
            dind.read();
            this.auxBytes = new byte[ length ];
            dind.readFully( this.auxBytes );
            dind.close();
        }
        catch ( Exception e )
        {
        }

    }


    private String readString( int id )
    {
        // auxBytes starts with a table of big-endian two-byte offsets, one per id. Each stored
        // offset is 3 more than the index into auxBytes, matching the three header bytes
        // loadResource strips. Each string is a two-byte length followed by its bytes, decoded
        // with the platform default encoding.
        int offset = ( ( this.auxBytes[ 2 * id ] & 255 ) << 8 ) + ( this.auxBytes[ 2 * id + 1 ] & 255 ) - 3;
        int length = ( ( this.auxBytes[ offset ] & 255 ) << 8 ) + ( this.auxBytes[ offset + 1 ] & 255 );
        String text = new String( this.auxBytes, offset + 2, length );
        // strings 27 and 37 are replaced by the text for the current difficulty
        if ( id == 27 || id == 37 )
        {
            // The text read above is discarded. 24 + difficulty must not land on 27, 37 or 38, or
            // this recurses again; difficulty 0 to 2 reads 24 to 26.
            return this.readString( 24 + difficulty );
        }
        else
        {
            if ( id == 38 )
            {
                // Outside game mode 0, string 39 is shown in place of 38.
                return gameMode == 0 ? text : this.readString( 39 );
            }
            else
            {
                return text;
            }
        }
    }


    public int charWidth( char ch, boolean remapped, int font )
    {
        // Pass remapped as true only when ch is already a glyph index; otherwise it is remapped
        // for the font first.
        if ( !remapped )
        {
            ch = this.remapChar( ch, font );
        }

        // font 1 subtracts 1 from its table, font 0 adds 2 and font 2 uses the entry as is.
        // Indexes outside a table fall back to 5, or 3 for font 0.
        if ( font == 1 )
        {
            return ch >= 0 && ch < charWidthsAlt.length ? charWidthsAlt[ ch ] - 1 : 5;
        }
        else if ( font == 2 )
        {
            return ch >= 0 && ch < charAdvance.length ? charAdvance[ ch ] : 5;
        }
        else if ( font == 0 )
        {
            return ch >= 0 && ch < charWidths.length ? charWidths[ ch ] + 2 : 3;
        }
        else
        {
            return 5;
        }
    }


    public int stringWidth( String text, int font )
    {
        int width = 0;
        char[] chars = text.toCharArray();

        for ( int i = 0; i < chars.length; ++i )
        {
            width += this.charWidth( chars[ i ], false, font );
        }

        return width;
    }


    // maps a character to its glyph index in the given font
    public char remapChar( char ch, int font )
    {
        // Font 1 glyphs run uppercase 0-25, lowercase 26-51, digits 52-61 and punctuation 62-73.
        // For example, 'a' (97) - 71 = 26 and '0' (48) + 4 = 52.
        if ( font == 1 )
        {
            if ( ch == 58 )
            {
                ch = 62;
            }
            else if ( ch == 63 )
            {
                ch = 63;
            }
            else if ( ch == 33 )
            {
                ch = 64;
            }
            else if ( ch == 46 )
            {
                ch = 65;
            }
            else if ( ch == 35 )
            {
                ch = 66;
            }
            else if ( ch == 39 )
            {
                ch = 67;
            }
            else if ( ch == 44 )
            {
                ch = 68;
            }
            else if ( ch == 42 )
            {
                ch = 69;
            }
            else if ( ch == 47 )
            {
                ch = 70;
            }
            else if ( ch == 45 )
            {
                ch = 71;
            }
            else if ( ch == 95 )
            {
                ch = 72;
            }
            else if ( ch == 64 )
            {
                ch = 73;
            }
            else if ( ch > 96 )
            {
                ch -= 71;
            }
            else if ( ch > 64 )
            {
                ch -= 65;
            }
            else if ( ch > 47 )
            {
                ch += 4;
            }
        }
        else if ( font == 2 )
        {
            // Font 2 has no lowercase: letters map to 0-25, '1' to '9' map to 26-34 and '!' maps
            // to 35. '0' keeps its code 48, beyond charAdvance, so charWidth gives it 5.
            ch = Character.toUpperCase( ch );
            if ( ch == 33 )
            {
                ch = 35;
            }
            else if ( ch >= 49 && ch <= 57 )
            {
                ch = ( char )( 26 + ( ch - 49 ) );
            }
            else if ( ch > 64 )
            {
                ch -= 65;
            }
        }
        else if ( font == 0 )
        {
            // Font 0 indexes are mostly the character code minus 32, so 'A' (65) becomes 33. '*'
            // is sent straight to 6, and '!', '#' and '\'' are given their slots explicitly.
            if ( ch == 42 )
            {
                ch = 6;
            }

            if ( ch == 45 )
            {
                ch = '\r';
            }
            else if ( ch > 41 )
            {
                int index = ch - 42;
                ch = ( char )( index + 10 );
            }
            else if ( ch == 33 )
            {
                ch = 1;
            }
            else if ( ch == 35 )
            {
                ch = 3;
            }
            else if ( ch == 39 )
            {
                ch = 7;
            }
        }

        return ch;
    }
}
