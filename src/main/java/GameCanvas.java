/*
 * Runs a two-fighter game on a MIDP canvas, with one thread driving a screen state machine kept in
 * screenState. Key events fill keyBuffer through setKeyState; handleInput reads it for the menu
 * screens below 30, and run reads it through buildKeyMask for the fight screens 30 and up. Each
 * fight tick updates the shared fighters array for both fighters, queues sprites into
 * boardRenderer and records the same draws into drawCommands so the knockout can be replayed.
 * paint draws every screen from this shared state and also advances several counters, so the
 * number of repaints matters. Settings, high scores and a story snapshot go into a single record
 * store record through persistRecord, and strings, maps and character data are read from jar
 * resources.
 */
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


public class GameCanvas extends Canvas implements Runnable, GameConstants
{

    public static int gameSpeed = 35;


    public static int pauseFlag = 0;


    /**
     * Set back to 0 by loadSprites, together with imagesToLoad, before the sprites of a new fight
     * are loaded.
     */
    public static int imagesLoaded = 0;


    public int hitCounter = 0;


    /**
     * Story bonuses: health left after each won round, seconds left on the clock, rounds won at
     * full health and matches won.
     */
    public int healthBonus = 0;


    public int timeBonus = 0;


    public int perfectRounds = 0;


    public int matchesWon = 0;


    /**
     * 0 until a game is first started (screen 20 offers the tutorial), 1 after, 2 while the
     * special-move hint shows, 3 once it has been shown. It is saved.
     */
    public byte hintState = 0;


    /**
     * Round length in seconds for mode 6, changed in steps of 5 between 60 and 180 on screen 24.
     * run multiplies it by 1000 into roundTimeLimitMs.
     */
    public int sliderValue = 60;


    /**
     * Mode 0 adds the bonuses from addBonusesToScore to this story score, and mode 2 sets it to
     * the number of stages cleared. insertHighScore files it into the table for gameMode.
     */
    public int score;


    /**
     * Eight entries, the reach of moves 8 to 15 for the character computeAttackReach last ran on.
     * loadSprites runs it for fighter 1, so the CPU's moves decide both attackForDistance and
     * pickCounterMove.
     */
    public static int[] attackReach;


    /**
     * On hard difficulty, player hits counted per attack (animState - 8). Together with hitTotal
     * it shows when one move makes up more than half of the hits.
     */
    public static int[] attackHitCounts;


    public static int maxLevel;


    /**
     * time limit of a round in milliseconds
     */
    public static int roundTimeLimitMs = 0;


    public static int tickLimit = 0;


    /**
     * Ticks during which the CPU is forced to move right (mask 2). It is set to a clock value from
     * 0 to 19 when a CPU attack ends at a map x below half the screen width.
     */
    public static int pushRightTicks = 0;


    /**
     * Set when a saved story is resumed, so that initGame keeps attemptCount and heartCounts
     * instead of resetting them. initGame clears it again at once.
     */
    public boolean keepState = false;


    /**
     * Vertical step of the jump arc. loadSprites sets it to fighter 1's anchorOffsets entry
     * divided by 8, for example 76 / 8 = 9.
     */
    public static int jumpStepHeight = 0;


    /**
     * Nineteen interface images. showIntro loads 0 to 4 and 14 to 18, which stay loaded.
     * loadInterfaceImages loads 5 to 13 for the menus, and run releases them before each fight.
     */
    public static Image[] sprites;


    /**
     * String id of the result banner: 32 round lost, 33 round won, 34 match lost, 35 match won.
     */
    public static int resultMessageId = -1;


    /**
     * Highest selectable character index. It is 0 until the story is completed and 4 after that,
     * and it is saved. Below 4, story mode skips character select and modes 2 and 3 are refused.
     */
    private byte maxCharacterIndex = 0;


    /**
     * Shown as stageIndex + 1 in the round counter when gameMode is 2, so the initial -1 shows as
     * 0. Screen 18 locks the portraits after slot stageIndex + 1.
     */
    private byte stageIndex = -1;


    /**
     * Opponent order built by resetOpponentOrder. Story stages and the first opponent of other
     * modes are taken from it by index.
     */
    private byte[] characterOrder;


    /**
     * Characters of fighter 0 (the player) and fighter 1; -1 while not yet picked. They index the
     * GameConstants tables and resource names, so both must be 0 to 4 before loadSprites runs.
     */
    public static byte[] characterIds = new byte[2];


    /**
     * Ticks left after a player attack starts. While it is positive, a CPU block request made more
     * than 40 px away is dropped. A special-move finisher sets it to 10.
     */
    public static int attackCooldown = 0;


    /**
     * The saved story (transferState): round, stage, both fighters and healths, CPU difficulty,
     * hearts, score and bonuses. [0] is -1 while there is none.
     */
    private int[] storySnapshot;


    private byte inputState = 0;


    private Image logoImage;


    /**
     * Pieces of the -5 splash, drawn clipped at positions taken from the keyframe table in paint.
     */
    private Image arrowsImage;


    private Image beatImage;


    /**
     * Owner of this canvas, used for vibration and destroyed when exit is confirmed on screen 6.
     */
    private Midlet midlet;


    /**
     * renders the play field
     */
    private TileMap boardRenderer;


    /**
     * screen-specific timer
     */
    private int frameTick = 0;


    /**
     * Runs run(); started at the end of the constructor.
     */
    public static Thread gameThread;


    /**
     * Both the outer loop of run and its inner menu and fight loops stop once this is true.
     */
    public static boolean exiting = false;


    /**
     * Base time of the round clock. The seconds shown are the time passed since this value,
     * subtracted from roundTimeLimitMs / 1000.
     */
    private static long elapsedBaseMs = 0L;


    private long lastUpdateTime = 0L;


    /**
     * Moment the current pause, quit prompt or hint began. On resume the time since then is added
     * to elapsedBaseMs, so the round clock does not count it.
     */
    private long pauseStartMs = 0L;


    /**
     * Text table filled by loadResource and read by readString; it starts with two-byte offsets,
     * one per string id.
     */
    private byte[] stringData;


    /**
     * tracks which screen is currently active
     */
    public static byte screenState = -6;


    /**
     * 0 is the story with hearts, stages and bonuses, 1 the tutorial and 2 a run of stages scored
     * by stages cleared. Screen 12 sets 3, which screen 16 replaces with 4, 5 or 6. Mode 6 uses
     * sliderValue as the round length, and in mode 4 the clock never runs out.
     */
    public static byte gameMode;


    /**
     * The screenState of the last paint; paint resets the per-screen counters when it differs.
     * Copies screenState as it is when this object is created, -6 unless already changed.
     */
    private byte lastPaintedState = screenState;


    /**
     * cached display metrics
     */
    public static int screenWidth;


    public static int screenHeight;


    /**
     * Cursor of the current menu. paint resets it to 0 on each screen change, or to 1 on screens
     * 14, 6, 36 and 25. The -5 splash and the match-end screen also use it as a counter.
     */
    private int selectedIndex = 0;


    /**
     * 0 plays music, 1 vibrates instead, 2 is silent.
     */
    public static byte soundMode = 2;


    /**
     * Hit count printed in front of message 124: comboHits minus 2 when that message is raised.
     */
    private int displayedHits = 0;


    /**
     * Key mask of the player for the current tick; only index 0 is used.
     */
    private int[] playerInput;


    /**
     * The last four raw key codes that started a player attack, newest at [0]. The tutorial
     * lessons check [fighterIndex][0] to decide which move a key may start.
     */
    private byte[][] commandHistory;


    /**
     * Key state per slot: 1 while pressed, 2 after release, 0 after resetKeys. Game actions use
     * their own numbers as slots, key codes -21 and -22 use 13 and 14, fight keys use keyMapping's
     * slots, and 22 catches unmapped keys.
     */
    private byte[] keyBuffer = new byte[23];


    private int animTime = 0;


    /**
     * Twelve user-assignable key codes, by default 2, 4, 6, 8, 5, 7, 9, 0, 1, 3, * and #.
     * keyMapping turns a match into a keyBuffer slot, screen 19 edits them, and they are saved.
     */
    private static short[] keyCodes;


    private static int scoreTableToReset = 0;


    private static int keyLatch = 0;


    // Per fighter: 0 x, 1 y, 2 input mask, 3 state flags, 4 frame, 5 animation, 6 jump step/count,
    // 7 health, 8 hit landed, 9 power, 10 sprite frame, 11 recovery ticks, 13 tick,
    // 14 last hit time, 15 combo hits, 16 drain ticks, 17 energy
    public static int[][] fighters = new int[2][18];


    /**
     * Filled with four random digit characters by initGame.
     */
    private byte[] buffer;


    /**
     * Camera shake ticks during a fight; the camera decrements it while it is positive. On screen
     * 37 paint increments it instead, to step the winner's idle animation by one frame every four
     * paints.
     */
    private int fadeStep = 0;


    /**
     * draws a white flash over the next frame
     */
    public static boolean flashPending = false;


    private int cameraX = 0;


    /**
     * Step counter for the intro screens, the countdown on screen 13 and the sliding banner
     * images.
     */
    private int stepCounter = 0;


    /**
     * Round number within a match, starting at 1. paint shows it in modes 0 and 5, and the intro
     * banner shows string 97 + attemptCount.
     */
    public byte attemptCount = 1;


    /**
     * Rounds won by each fighter in the current match. A round end adds one to the fighter with
     * more health, and one to both when health is equal.
     */
    public byte[] heartCounts = { 0 , 0 };


    /**
     * Lesson 0 to 12 in mode 1. The left soft key moves to the next lesson, each lesson lets more
     * moves through, and paint shows string 71 + tutorialLesson.
     */
    private int tutorialLesson = 0;


    /**
     * Tutorial counters that lessons 7 to 12 set and advance every tick.
     */
    private int animTimer = 0;


    private int subPhase = 0;


    /**
     * Close-range distance in pixels per fighter index; only entries 0 and 1 are read.
     */
    public static final int[] hitRanges = { 40, 40 , 40, 40 , 40 };


    /**
     * Height offset per character. A fighter stands at y = groundY - anchorOffsets[0], and the
     * power icon is lifted by the fighter's own entry.
     */
    public static final int[] anchorOffsets = { 76, 79 ,76 , 90 , 80 };


    /**
     * Floor line: the map pixel height minus 240, set by readMapData. The -5 splash also uses it
     * as a piece position before any map is loaded.
     */
    public int groundY;


    /**
     * 0 easy, 1 hard, chosen on screen 17.
     */
    public static int cpuDifficulty = 0;


    /**
     * The point the fight camera follows; the -5 splash uses both as piece positions too.
     */
    public int cameraTargetX = 0;


    public int cameraTargetY = 0;


    /**
     * left soft key label
     */
    public String leftHint = "";


    /**
     * right soft key label
     */
    public String rightHint = "";


    /**
     * Each table is two by five, indexed [table][rank], highest first. Table 0 holds mode 0 scores
     * and table 1 holds all other modes.
     */
    public static int[][] highScoreValues;


    public static String[][] highScoreNames;


    public static int[][] highScoreCharacters;


    public static int pendingCount = 0;


    /**
     * Name typed on screen 15, at most 4 letters. It is stored as ANON when empty.
     */
    public String enteredName = "";


    /**
     * Window, in elapsedSeconds units, during which the hard CPU may attack on any tick;
     * scheduleNextEvent sets it.
     */
    public int attackWindowStart = 0;


    public int attackWindowLength = 0;


    /**
     * Second from which the CPU walks away for retreatLength seconds, unless the player has full
     * power.
     */
    public int retreatStart = 0;


    public int retreatLength = 0;


    /**
     * Fighters picked so far on screen 13 in modes 3 and up.
     */
    public int selectedCount = 0;


    public SoundManager sound;


    /**
     * Moves of the player's recent landed hits; comboCount indexes it.
     */
    public int[] attackHistory = new int[4];


    /**
     * Count of consecutive identical player hits, 0 to 3. Three in a row of the same move lets the
     * CPU counter it.
     */
    public int comboCount = 0;


    /**
     * Scratch list for attackForDistance, one entry per move 8 to 15.
     */
    public int[] candidateSlots = new int[8];


    /**
     * While true the CPU receives no input.
     */
    public boolean frozen = false;


    /**
     * Rank that insertHighScore wrote the last score into, or -1 when none is pending. Screen 15
     * writes the typed name there and resets it to -1.
     */
    public int editIndex = -1;


    /**
     * Gets H appended on every hide and S on every show.
     */
    public String eventLog = "";


    /**
     * Cell width and height of each font's glyph sheet, for fonts 0, 1 and 2. drawText clips to
     * one cell and steps glyphs in a 13-column grid of these sizes.
     */
    public static final int[] glyphWidths = { 10, 12 , 27 };


    public static final int[] glyphHeights = { 16, 20 , 32 };


    /**
     * Advance of each font 0 glyph, indexed by the glyph number from remapChar; charWidth adds 2.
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
     * Advance of each font 1 glyph; charWidth subtracts 1.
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
     * Advance of each font 2 glyph, used as stored.
     */
    public static final byte[] charAdvance =
    { 21 , 21 , 20 , 25 ,
            24 , 27 , 21 , 27 , 19 , 27 , 26 , 23 , 27 , 25 , 21 , 25 , 21 ,
            23 , 20 , 27 , 26 , 25 , 27 , 11 , 24 , 24 , 19 , 23 , 20 , 27 ,
            21 , 21 , 19 , 23 , 21 , 18 };


    /**
     * Screen that back returns to on screen 17. While screen 26 shows, it marks the entry: 35
     * after a won match, 37 after a final result.
     */
    private byte returnState = 0;


    public byte lastKeyAction = -1;


    public static int saveCount = 0;


    /**
     * Replay buffer of 100 rows of six shorts: type (1 fighter sprite, 2 or 3 effect parts of a
     * layer, -1 end of a tick), x, y, frame, fighter or character, flip.
     */
    public static short[][] drawCommands = new short[100][6];


    /**
     * Next row to write while recording, or the row being played back while replaying.
     */
    public static byte commandIndex = 0;


    /**
     * 1 records the fight into drawCommands, 2 plays it back, 3 plays it back from the same start.
     */
    public static byte replayState = 1;


    /**
     * Per fighter, the drawCommands row where its last attack began; the replay starts there.
     */
    public byte[] replayMarks = new byte[2];


    /**
     * The replay start row captured at a knockout. Portrait screens also cycle it 0 to 2, and the
     * round-end screens count it up to 10.
     */
    public static byte animFrame = 0;


    /**
     * 0 while no knockout has been captured; after that, the number of rows to play back.
     */
    public byte commandCount = 0;


    /**
     * Paints left to show messageId.
     */
    public byte messageTimer = 0;


    /**
     * String id of the short message that paint shows while messageTimer is above 0.
     */
    public int messageId = 0;


    /**
     * The round ended on the clock rather than by a knockout.
     */
    public boolean timeUp;


    /**
     * Horizontal shift added to replayed rows, chosen at round end from where the fighters stand
     * on screen.
     */
    public byte cameraOffset = 0;


    /**
     * handleInput sets it to false when a scroll key changed screenCounter. run then keeps
     * keyBuffer, so a held key scrolls again on the next tick.
     */
    public boolean autoRepaint = true;


    /**
     * Row where the previous playback pass started; renderCommands wraps back to it.
     */
    public byte lastCommandIndex = -1;


    /**
     * Set to 1 when a special-move hit frame reaches the opponent; paint decrements it.
     */
    public static int cooldown = 0;


    // Four effect slots; freeSlotRing holds the free slot numbers as a ring
    private static int[][] effectSlots;


    private static byte[] freeSlotRing;


    private static int slotsTaken;


    private static int slotsFreed;


    /**
     * attackReach holds the reach of moves 8 to 15 at indexes 0 to 7. A slot qualifies when its
     * reach exceeds distance by less than 10, for example reach 45 against distance 40. The result
     * is a move number, hence the +8, or -1 when nothing qualifies.
     */
    public int attackForDistance( int distance )
    {
        int count = 0;

        // Walks from the last slot down, so candidates are listed with the highest move first.
        for ( int i = attackReach.length - 1; i >= 0; i-- )
        {
            if ( distance < attackReach[ i ] && attackReach[ i ] - distance < 10 )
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
            // The clock reading modulo count picks one qualifying move. With three candidates and
            // nowMillis() 1000, entry 1 is chosen.
            return candidateSlots[ nowMillis() % count ] + 8;
        }
    }


    // mode 0 copies the current state into storySnapshot, mode 1 restores it
    public void transferState( int mode )
    {
        if ( mode == 0 )
        {
            this.storySnapshot[ 0 ] = this.attemptCount;
            this.storySnapshot[ 1 ] = this.stageIndex;

            this.storySnapshot[ 2 ] = this.characterIds[ 0 ];
            this.storySnapshot[ 3 ] = this.characterIds[ 1 ];
            this.storySnapshot[ 4 ] = this.fighters[ 0 ][ 7 ];
            this.storySnapshot[ 5 ] = this.fighters[ 1 ][ 7 ];
            this.storySnapshot[ 6 ] = cpuDifficulty;
            this.storySnapshot[ 7 ] = this.heartCounts[ 0 ];
            this.storySnapshot[ 8 ] = this.heartCounts[ 1 ];
            this.storySnapshot[ 9 ] = this.score;
            this.storySnapshot[ 10 ] = this.healthBonus;
            this.storySnapshot[ 11 ] = this.timeBonus;
            this.storySnapshot[ 12 ] = this.perfectRounds;
            this.storySnapshot[ 14 ] = this.matchesWon;
        }

        if ( mode == 1 )
        {
            // Values restored into byte fields are truncated, so attemptCount, stageIndex,
            // characterIds and heartCounts must stay within -128 to 127.
            this.attemptCount = ( byte ) this.storySnapshot[ 0 ];
            this.stageIndex = ( byte ) this.storySnapshot[ 1 ];

            this.characterIds[ 0 ] = ( byte ) this.storySnapshot[ 2 ];
            this.characterIds[ 1 ] = ( byte ) this.storySnapshot[ 3 ];
            this.fighters[ 0 ][ 7 ] = this.storySnapshot[ 4 ];
            this.fighters[ 1 ][ 7 ] = this.storySnapshot[ 5 ];

            cpuDifficulty = this.storySnapshot[ 6 ];
            // A fresh array replaces heartCounts before the two counts are stored into it.
            this.heartCounts = new byte[] { 0 , 0 };
            this.heartCounts[ 0 ] = ( byte ) this.storySnapshot[ 7 ];
            this.heartCounts[ 1 ] = ( byte ) this.storySnapshot[ 8 ];

            this.score = this.storySnapshot[ 9 ];
            this.healthBonus = this.storySnapshot[ 10 ];
            this.timeBonus = this.storySnapshot[ 11 ];
            this.perfectRounds = this.storySnapshot[ 12 ];
            this.matchesWon = this.storySnapshot[ 14 ];

        }

    }


    /**
     * Clears all four story bonus counters. Screens 25 and 38 and the tally screen call it before
     * a new match.
     */
    public void resetBonuses()
    {
        this.healthBonus = this.timeBonus = this.perfectRounds = this.matchesWon = 0;
    }


    /**
     * Called from the match-end and result screens just before screen 26 shows the tally.
     */
    public void addBonusesToScore()
    {
        // Bonuses are added only in mode 0 and are not cleared here; call resetBonuses afterwards
        // or they count again. For example, 3 health, 2 seconds and 1 perfect round add 30 + 20 +
        // 500 = 550.
        if ( gameMode == 0 )
        {
            this.score += this.healthBonus * 10;
            this.score += this.timeBonus * 10;
            this.score += this.perfectRounds * 500;
            this.score += this.matchesWon * 1000;
        }

    }


    /**
     * For each of moves 8 to 15, the reach is the offset of a held frame (one repeated in the next
     * position) plus half its width. The last held frame wins, and a move with none keeps whatever
     * attackReach held before, possibly from the other player.
     */
    public void computeAttackReach( int player )
    {
        for ( int move = 8; move < 16; move++ )
        {
            for ( int i = 0; i < GameConstants.moveFrames[ this.characterIds[ player ] ][ move ].length - 1; i++ )
            {
                if ( GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i ] == GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i + 1 ] )
                {
                    // The reach is the frame offset plus half the width the renderer reports for
                    // that sprite. With offset 20 and width 50 it is 45.
                    attackReach[ move - 8 ] = GameConstants.frameOffsets[ this.characterIds[ player ] ][ move ][ i ] + this.boardRenderer.getSpriteWidth( player, GameConstants.moveFrames[ this.characterIds[ player ] ][ move ][ i ] ) / 2;
                }
            }
        }

    }


    /**
     * Called by initGame and on every fight tick in which elapsedSeconds is a multiple of 32.
     */
    public void scheduleNextEvent()
    {
        // nowMillis() % 15 adds 0 to 14. attackWindowLength is 0 to 8, and dividing by 17 first keeps it
        // from tracking the delay drawn from the same clock reading.
        this.attackWindowStart = ( int ) ( elapsedSeconds() + ( long )
        ( nowMillis() % 15 ) );
        this.attackWindowLength = nowMillis() / 17 % 9;
        // At second 10, with a delay of 4 and a length of 3, attackWindowStart is 14 and
        // retreatStart is 10 + 14 + 3 = 27.
        this.retreatStart = ( int ) ( elapsedSeconds() + ( long ) this.attackWindowStart + ( long ) this.attackWindowLength );
        this.retreatLength = 2;
    }


    /**
     * Maps the move to a strength of 1 to 4, then returns strength times the attacker's power
     * minus the defender's health stat times half the strength. Move 12 (strength 4) with power 3
     * and health 2 gives 12 - 2 * 2 = 8. The fight loop passes the defender's character for both
     * indexes, and a result below zero adds health.
     */
    public static final int computeDamage( int move, int attackIndex, int defenseIndex )
    {
        switch ( move )
        {
            case 9:
            case 10:
                move = 1;
                break;
            case 8:
            case 11:
            case 13:
                move = 2;
                break;
            case 14:
                move = 3;
                break;
            case 12:
            case 15:
                move = 4;
                break;
            default:
                move = 1;
        }

        return move * GameConstants.powerBars[ attackIndex ] - GameConstants.healthBars[ defenseIndex ] * ( move >> 1 );
    }


    /**
     * The clock's low 32 bits as a non-negative int, used as a cheap random source everywhere.
     * Callers divide it by 13 or 17 before a modulo so that choices made from the same reading
     * differ.
     */
    public static final int nowMillis()
    {
        return Math.abs( ( int ) System.currentTimeMillis() );
    }


    /**
     * Whole seconds since elapsedBaseMs. run resets that base at each round start and moves it
     * forward by any paused time.
     */
    public static final long elapsedSeconds()
    {
        return ( System.currentTimeMillis() - elapsedBaseMs ) / 1000L;
    }


    /**
     * Returns the x offset of a frame of a move, negated when facing left. A negative frame gives
     * 0, a frame past the end uses the last entry, and any failed lookup, such as an unknown
     * character or move, also gives 0.
     */
    private int lookupFrameOffset( int character, int move, int frame, boolean facingRight )
    {
        int direction = facingRight ? 1 : -1;

        try
        {
            if ( frame < 0 )
            {
                return 0;
            }
            else
            {
                if ( frame > GameConstants.frameOffsets[ character ][ move ].length - 1 )
                {
                    frame = GameConstants.frameOffsets[ character ][ move ].length - 1;
                }
                return GameConstants.frameOffsets[ character ][ move ][ frame ] * direction;
            }
        }
        catch ( Exception e )
        {
            return 0;
        }
    }


    private int pickCounterMove( int attack, int posA, int posB )
    {
        // Entries of counterMoves must lie in 8 to 15, since attackReach is indexed by move minus 8.
        int choice = nowMillis() / 17 % GameConstants.counterMoves[ attack ].length;
        int move = GameConstants.counterMoves[ attack ][ choice ];
        int distance = Math.abs( posA - posB );
        // When the chosen move cannot reach, attackForDistance chooses by distance and may return -1.
        if ( distance > attackReach[ move - 8 ] )
        {
            move = this.attackForDistance( distance );
        }

        return move;
    }


    /**
     * Index of the last frame that repeats the one before it, scanning from the end, or 0 if none
     * does. The CPU times its block so that this index minus the player's frame index is 3, and a
     * special move lands its strongest hit one frame before it.
     */
    private int findDuplicateIndex( int character, int move )
    {
        for ( int frame = GameConstants.moveFrames[ character ][ move ].length - 1; frame > 0; frame-- )
        {
            if ( GameConstants.moveFrames[ character ][ move ][ frame ] == GameConstants.moveFrames[ character ][ move ][ frame - 1 ] )
            {
                return frame;
            }
        }

        return 0;
    }


    /**
     * First move from 8 to 15 whose held frame (a frame repeated in the next position) equals
     * frameId, or -1. A special move uses it to pick the effect for its current frame.
     */
    private int attackForFrame( int character, int frameId )
    {
        for ( int move = 8; move < 16; move++ )
        {
            for ( int frame = 0; frame < GameConstants.moveFrames[ character ][ move ].length - 1; frame++ )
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


    /**
     * Sprite id of a frame of a move. A negative frame gives 0 and a frame past the end repeats
     * the last one, so animations rest on their final frame.
     */
    private int lookupMoveFrame( int character, int move, int frame )
    {
        if ( frame < 0 )
        {
            return 0;
        }
        else
        {
            if ( frame > GameConstants.moveFrames[ character ][ move ].length - 1 )
            {
                frame = GameConstants.moveFrames[ character ][ move ].length - 1;
            }

            return GameConstants.moveFrames[ character ][ move ][ frame ];
        }
    }


    /**
     * There is no lower bound check; effect frame counters start at 0 in spawnEffect and only
     * grow.
     */
    private int lookupEffectFrame( int character, int move, int frame )
    {
        if ( frame > GameConstants.effectFrames[ character ][ move ].length - 1 )
        {
            frame = GameConstants.effectFrames[ character ][ move ].length - 1;
        }
        return GameConstants.effectFrames[ character ][ move ][ frame ];
    }


    /**
     * Fifteen -1 values. [0] below 0 means no saved story, which removes the continue entry from
     * the screen 12 menu.
     */
    private void clearStorySnapshot()
    {
        storySnapshot = new int[] { -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 , -1 };
    }


    /**
     * The snapshot, score tables and keyCodes must exist before the thread starts, because run
     * first calls persistRecord(1), which overwrites them from the record.
     */
    public GameCanvas( Midlet midlet )
    {
        this.setFullScreenMode( true );
        sound = new SoundManager();
        this.clearStorySnapshot();
        initScoreTables();
        this.initKeyCodes();
        // Nineteen slots, matching the interface image numbers 0 to 18 that showIntro and
        // loadInterfaceImages fill.
        this.sprites = new Image[19];
        this.attackReach = new int[8];
        this.attackHitCounts = new int[9];
        this.midlet = midlet;
        // Screen size is fixed at 240 by 304 rather than read from the canvas.
        screenWidth = 240;
        screenHeight = 304;
        gameThread = new Thread( this );
        // The renderer is created after the thread has started; run reaches the first
        // boardRenderer use only after the intro.
        this.boardRenderer = new TileMap( this );
        this.boardRenderer.allocateDrawQueue();
        gameThread.start();
    }


    /**
     * Restores table 0 to its defaults. Screen 14 also calls it to reset that table.
     */
    public static void initDefaultScores()
    {
        highScoreNames[ 0 ] = new String[] { "JACK" , "KATE" , "DAVE" , "SEAN" , "JOHN" };
        highScoreValues[ 0 ] = new int[] { 10000 , 9000 , 8000 , 7000 , 6000 };
        highScoreCharacters[ 0 ] = new int[] { 0 , 3 , 2 , 4 , 1 };
    }


    /**
     * Restores table 1 to its defaults; screen 14 calls it for the second table.
     */
    public static void initAltScores()
    {
        highScoreNames[ 1 ] = new String[] { "JACK" , "KATE" , "DAVE" , "SEAN" , "JOHN" };
        highScoreValues[ 1 ] = new int[] { 6 , 5 , 4 , 3 , 2 };
        highScoreCharacters[ 1 ] = new int[] { 0 , 4 , 2 , 1 , 3 };
    }


    /**
     * Allocates both score tables and fills them with defaults; persistRecord(1) may then replace
     * them.
     */
    private static void initScoreTables()
    {
        highScoreNames = new String[2][5];
        highScoreValues = new int[2][5];
        highScoreCharacters = new int[2][5];
        initDefaultScores();
        initAltScores();
    }


    /**
     * Default layout in the slot order keyMapping expects. Screen 19 restores it when the right
     * soft key is pressed on the assignment step.
     */
    private static void initKeyCodes()
    {
        keyCodes = new short[] { (short)'2', (short)'4' , (short)'6' , (short)'8' , (short)'5' , (short)'7' , (short)'9' , (short)'0' , (short)'1' , (short)'3' ,
                (short)'*' , (short)'#' };
    }


    /**
     * Finds the first rank whose value is at most the new score, shifts the lower ranks down one
     * place (dropping the last), and writes the score and fighter 0's character there. The old
     * name stays until screen 15 overwrites it. Ties rank above existing equal scores. With values
     * 10000, 9000, 8000, 7000, 6000 and a score of 8500, rank 2 is used, 8000 moves to 3 and 6000
     * drops out. When no rank qualifies, editIndex keeps its previous value.
     */
    private void insertHighScore( int value, int table )
    {
        // Any table other than 0 maps to 1, so mode 2 scores go into table 1.
        if ( table != 0 )
        {
            table = 1;
        }

        int[] values = highScoreValues[ table ];
        String[] names = highScoreNames[ table ];
        int[] characters = highScoreCharacters[ table ];
        byte slot = 0;

        while ( slot < values.length )
        {
            if ( values[ slot ] <= value )
            {
                for ( byte j = ( byte )( values.length - 1 ); j > slot; j-- )
                {
                    values[ j ] = values[ j - 1 ];
                    names[ j ] = names[ j - 1 ];
                    characters[ j ] = characters[ j - 1 ];
                }

                editIndex = slot;
                values[ slot ] = value;
                characters[ slot ] = this.characterIds[ 0 ];
                break;
            }

            ++slot;
        }

    }


    // mode 0 saves the settings and scores, mode 1 loads them
    public void persistRecord( int mode )
    {
        // The record holds byte soundMode, byte maxCharacterIndex, the storySnapshot ints, byte
        // hintState, then a name, value and character for each score entry, the keyCodes shorts and
        // one setting int. Load and save must walk it in the same order, or existing saves are
        // misread.
        RecordStore store = null;
        try
        {
            if ( mode == 0 )
            {
                try
                {
                    // Saving deletes the whole store first, so the single record is written
                    // afresh. A missing store raises RecordStoreException, which is ignored.
                    RecordStore.deleteRecordStore( "sexy" );
                }
                catch ( RecordStoreException ignored )
                {
                }
            }

            // Opens the store, creating it if it does not exist.
            store = RecordStore.openRecordStore( "sexy", true );
            byte i;
            byte table;
            byte entry;
            if ( mode == 1 )
            {
                if ( store.getNumRecords() > 0 )
                {
                    // Record ids start at 1, so this is the one record this method writes.
                    byte[] record = store.getRecord( 1 );
                    if ( record != null )
                    {
                        ByteArrayInputStream input = new ByteArrayInputStream( record );
                        DataInputStream data = new DataInputStream( input );
                        // A short record throws partway through, and the outer catch closes the
                        // store and swallows it. Fields read so far are overwritten and the rest
                        // keep their previous values.
                        soundMode = data.readByte();
                        this.maxCharacterIndex = data.readByte();

                        for ( i = 0; i < storySnapshot.length; ++i )
                        {
                            storySnapshot[ i ] = data.readInt();
                        }

                        this.hintState = data.readByte();

                        for ( table = 0; table < highScoreNames.length; ++table )
                        {
                            for ( entry = 0; entry < highScoreNames[ table ].length; ++entry )
                            {
                                highScoreNames[ table ][ entry ] = data.readUTF();
                                highScoreValues[ table ][ entry ] = data.readInt();
                                highScoreCharacters[ table ][ entry ] = data.readInt();
                            }
                        }

                        for ( i = 0; i < keyCodes.length; ++i )
                        {
                            keyCodes[ i ] = data.readShort();
                        }

                        // The last int is the sound volume.
                        this.sound.setVolume( data.readInt() );
                        data.close();
                        input.close();
                    }
                }
            }
            else if ( mode == 0 )
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream( output );
                out.writeByte( soundMode );
                out.writeByte( this.maxCharacterIndex );

                for ( i = 0; i < storySnapshot.length; ++i )
                {
                    out.writeInt( storySnapshot[ i ] );
                }

                out.writeByte( this.hintState );

                for ( table = 0; table < highScoreNames.length; ++table )
                {
                    for ( entry = 0; entry < highScoreNames[ table ].length; ++entry )
                    {
                        out.writeUTF( highScoreNames[ table ][ entry ] );
                        out.writeInt( highScoreValues[ table ][ entry ] );
                        out.writeInt( highScoreCharacters[ table ][ entry ] );
                    }
                }

                for ( i = 0; i < keyCodes.length; ++i )
                {
                    out.writeShort( keyCodes[ i ] );
                }

                out.writeInt( this.sound.volume );
                byte[] bytes = output.toByteArray();
                out.close();
                output.close();
                // After the delete above the store is normally empty, so addRecord runs; setRecord
                // covers a store that still holds its record.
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
            // store is still null when opening failed; the inner catch absorbs the resulting
            // exception too.
            try
            {
                store.closeRecordStore();
            }
            catch ( Exception ignored )
            {
            }
        }

    }


    public void hideNotify()
    {
        // H marks a hide in eventLog.
        this.eventLog = this.eventLog + "H ";
        // Leaving the foreground during play (screen 30), outside mode 1 and with hintState not
        // 2, also moves to screen 32; otherwise it only pauses.
        if ( screenState == 30 && gameMode != 1 && this.hintState != 2 )
        {
            this.sound.stop();
            screenState = 32;
        }
        else
        {
            this.sound.stop();
        }

    }


    /**
     * Only the tutorial restarts its music on return. Other modes stay silent until play is
     * resumed from the pause menu.
     */
    public void showNotify()
    {
        this.eventLog = this.eventLog + "S ";
        if ( gameMode == 1 && screenState == 30 )
        {
            this.sound.playBackground( this.characterIds[ 0 ] );
        }

    }

    private void loadResource( String path )
    {
        try
        {
            DataInputStream dind = new DataInputStream( this.getClass().getResourceAsStream( path ) );

            // The header is a big-endian 16-bit count that includes the following byte, which is
            // skipped. For example, 0x01 0x2C gives 300, so one byte is skipped and 299 are read.
            // On any failure stringData keeps its previous contents.
            int length = ( ( dind.read() & 255 ) << 8 ) + ( dind.read() & 255 ) - 1;
            // Skips the byte counted in the header.
            dind.read();
            this.stringData = new byte[ length ];
            dind.readFully( this.stringData );
            dind.close();
        }
        catch ( Exception e )
        {
        }

    }


    private String readString( int id )
    {
        // stringData starts with a table of big-endian two-byte offsets, one per id. Each stored
        // offset is 3 more than the index into stringData, matching the three header bytes
        // loadResource strips. Each string is a two-byte length followed by its bytes, decoded
        // with the platform default encoding.
        int offset = ( ( this.stringData[ 2 * id ] & 255 ) << 8 ) + ( this.stringData[ 2 * id + 1 ] & 255 ) - 3;
        int length = ( ( this.stringData[ offset ] & 255 ) << 8 ) + ( this.stringData[ offset + 1 ] & 255 );
        String text = new String( this.stringData, offset + 2, length );
        // strings 27 and 37 are replaced by the text for the current sound mode
        if ( id == 27 || id == 37 )
        {
            // The text read above is discarded. 24 + soundMode must not land on 27, 37 or 38, or
            // this recurses again; soundMode 0 to 2 reads 24 to 26.
            return this.readString( 24 + soundMode );
        }
        else
        {
            if ( id == 38 )
            {
                // Mode 0 gets string 38 as it is; every other mode gets string 39 in its place.
                return gameMode == 0 ? text : this.readString( 39 );
            }
            else
            {
                return text;
            }
        }
    }


    /**
     * Pixel advance of one character. remapped says ch is already a glyph index; otherwise
     * remapChar maps it first. An index outside the table gives 5 (3 for font 0), and a font
     * outside 0 to 2 gives 5.
     */
    public int charWidth( char ch, boolean remapped, int font )
    {
        if ( !remapped )
        {
            ch = this.remapChar( ch, font );
        }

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


    /**
     * Sums the advances with no extra spacing, matching how drawText steps x, so centred text
     * lands where drawText puts it.
     */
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
        // Font 1: upper case letters become 0 to 25, lower case 26 to 51 and digits 52 to 61, for
        // example 'a' is 97 - 71 = 26. The listed punctuation marks get 62 to 73.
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
            // Font 2 is upper case only: letters become 0 to 25, digits 1 to 9 become 26 to 34 and
            // '!' becomes 35. Other characters, '0' included, keep their codes and fall outside
            // the width table.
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
            // Font 0 is mostly the character code minus 32, for example 'A' (65) becomes 33. '*'
            // is the exception and becomes 6.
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
                ch = ( char )( ch - 42 + 10 );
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
	public int spawnCount = 0;
	public static int repaintCount = 0;
	/**
	 * Raw code of the key held now, 0 after release. Screen 19 assigns it to a key slot, and the
	 * fight loop records it in commandHistory when an attack starts.
	 */
	private int pressedKey = 0;
	/**
	 * Shared per-screen value: text scroll offset, table index on screen 3, key slot on screen 19,
	 * intro phase on screen 33, scroll position on screen 2, or load progress on screen -8. paint
	 * resets it on each screen change.
	 */
	public static int screenCounter = 0;

	/**
	 * Draws s with glyph sheets in sprites: font 1 uses sheet 14 for white and 15 for any other
	 * colour, font 2 uses 16 and font 0 uses 17, so color only picks between two sheets. TOP|RIGHT
	 * and TOP|HCENTER move x by the string width, and any other anchor draws from x.
	 */
	private void drawText(final Graphics g, final String s, int x, int y, final int anchor,
			final int color, final int font) {
		int imageIndex = (color == 0xffffff) ? 0 : 1;
		if (font == 1) imageIndex += 14;
		if (font == 2) imageIndex = 16;
		if (font == 0) imageIndex = 17;
		final int width = stringWidth(s, font);
		if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
			x = x - width - 2;
		} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
			x -= width >> 1;
		}
		final char[] text = s.toCharArray();
		for (int i = 0; i < text.length; ++i) {
			char c = text[i];
			// Spaces and control characters are not drawn but still advance x.
			if (c > ' ') {
				c = remapChar(c, font);
				g.setClip(x, y, glyphWidths[font], glyphHeights[font]);
				// Glyph c sits at column c % 13 and row c / 13 of the sheet. Glyph 30 in font 1
				// (cells 12 by 20) is column 4, row 2, so the sheet is drawn 48 px left and 40 px
				// up.
				g.drawImage(sprites[imageIndex], x - c % 13 * glyphWidths[font], y - c
						/ 13 * glyphHeights[font], Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c, true, font);
		}
		// Restores the full-screen clip, which every glyph narrowed.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Name of keyCodes[i] as the device reports it, shortened: a NUM prefix is dropped, and STAR
	 * and POUND become * and #. On screen 2 the first four names also get their direction.
	 */
	public String getKeyName(int i) {
		String s = super.getKeyName(keyCodes[i]).toUpperCase();
		if (s.startsWith("NUM")) {
			s = s.substring(3);
		} else if (s.startsWith("STAR")) {
			s = "*";
		} else if (s.startsWith("POUND")) {
			s = "#";
		}
		if (screenState == 2) {
			switch (i) {
			case 0:
				return s + "/up";

			case 1:
				return s + "/left";

			case 2:
				return s + "/right";

			case 3:
				return s + "/down";

			}
		}
		return s;
	}

	// Report no action instead of throwing for key codes the device rejects.
	public int getGameAction(final int keyCode) {
		try {
			return super.getGameAction(keyCode);
		} catch (final IllegalArgumentException e) {
			return -1;
		}
	}

	/**
	 * Moves the cursor up, wrapping from 0 to max.
	 */
	private final int stepCursorUp(final int max) {
		return selectedIndex > 0 ? selectedIndex - 1 : max;
	}

	/**
	 * Moves the cursor down, wrapping from max to 0.
	 */
	private final int stepCursorDown(final int max) {
		return selectedIndex < max ? selectedIndex + 1 : 0;
	}

	/**
	 * Handles one menu tick for the screens below 30 by reading keyBuffer and setting screenState,
	 * selectedIndex and screenCounter; paint then resets the counters of a new screen. Slot 1 is
	 * up, 6 down, 2 left, 5 right, 14 the right soft key, and select is slot 13 or fire. It
	 * returns false only when exit is confirmed on screen 6, after which run destroys the midlet.
	 */
	public boolean handleInput() {
		autoRepaint = true;
		if (screenState == 20) {
			// --- Start menu ---
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				resetKeys();
				if (selectedIndex == 0) {
					// hintState is set on the first start, so later visits skip screen 20.
					if (hintState == 0) hintState = 1;
					// Entry 0 goes straight into the tutorial with character 0. selectedIndex is 0
					// here, so resetOpponentOrder(-1) leaves the order 1 to 4 and the opponent is
					// character 1.
					gameMode = 1;
					characterIds[0] = inputState = (byte) selectedIndex;
					resetOpponentOrder((byte) (selectedIndex - 1));
					characterIds[1] = characterOrder[0];
					screenState = 30;
				} else {
					screenState = 12;
				}
			}
		} else if (screenState == 5) {
			// Two entries: 0 opens screen 21, 1 opens screen 22, and back returns to the main
			// menu.
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				resetKeys();
				if (selectedIndex == 0)
					screenState = 21;
				else
					screenState = 22;
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 0) {
			// --- Main menu ---
			if (isKey1Pressed()) selectedIndex = stepCursorUp(5);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(5);
			if (isSelectPressed()) {
				if (selectedIndex == 0) {
					screenState = 12;
					if (hintState == 0) screenState = 20;
				} else {
					// Main menu entry n (n > 0) opens screen n + 1. Entry 0 goes to screen 20
					// until hintState is set, then to screen 12.
					screenState = (byte) (selectedIndex + 1);
				}
				// returnState 0 lets screen 8 browse the portraits with left and right.
				returnState = 0;
			}
		} else if (screenState == 3) {
			// --- High score tables ---
			if (isKey14Pressed()) screenState = 0;
			// Left and right pick table 0 or table 1.
			if (isKey2Pressed()) screenCounter = 0;
			if (isKey5Pressed()) screenCounter = 1;
		} else if (screenState == 15) {
			// --- High score name entry ---
			if (isKey2Pressed()) selectedIndex = stepCursorUp(25);
			if (isKey5Pressed()) selectedIndex = stepCursorDown(25);
			// Letters are laid out in rows of 9, so up and down move the cursor by 9. The clamp
			// below keeps it within A to Z (0 to 25).
			if (isKey6Pressed()) selectedIndex += 9;
			if (isKey1Pressed()) selectedIndex -= 9;
			// Fire (slot 8) appends the letter. Since select also fires on slot 8, the back and
			// confirm checks exclude it, so only the left soft key confirms.
			if (isKey8Pressed() && enteredName.length() < 4) {
				enteredName += (char) (selectedIndex + 'A');
			} else if (isKey14Pressed() && !isKey8Pressed() && enteredName.length() > 0) {
				enteredName = enteredName.substring(0, enteredName.length() - 1);
			}
			selectedIndex = boardRenderer.clamp(selectedIndex, 0, 25);
			if (isSelectPressed() && !isKey8Pressed()) {
				if (enteredName.length() == 0) enteredName = "ANON";
				// Mode 0 stores into table 0 and any other mode into table 1, matching
				// insertHighScore.
				screenCounter = gameMode == 0 ? 0 : 1;
				highScoreNames[screenCounter][editIndex] = enteredName;
				highScoreValues[screenCounter][editIndex] = score;
				editIndex = -1;
				screenState = 3;
				// Setting lastPaintedState stops paint from treating this as a new screen, which
				// would reset screenCounter to table 0.
				lastPaintedState = screenState;
				enteredName = "";
			}
		} else if (screenState == 8) {
			// The character bio screen: back returns to the story intro text (7), select opens the
			// opponent preview (18), up and down scroll the description, and left and right browse
			// the portraits while returnState is 0.
			if (isKey14Pressed()) screenState = 7;
			if (isSelectPressed()) screenState = 18;
			if (isKey1Pressed()) {
				screenCounter--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				screenCounter++;
				autoRepaint = false;
			}
			if (isKey2Pressed() && selectedIndex > 0 && returnState == 0) {
				screenCounter = 0;
				selectedIndex--;
			}
			if (isKey5Pressed() && selectedIndex < 4 && returnState == 0) {
				screenCounter = 0;
				selectedIndex++;
			}
		} else if (screenState == 18) {
			if (isSelectPressed()) screenState = 30;
			// Backing out is only allowed on the first attempt of mode 0, and only while stageIndex
			// is 0 and storySnapshot[0] < 0.
			if (isKey14Pressed() && storySnapshot[0] < 0 && stageIndex == 0 && attemptCount == 1
					&& gameMode == 0) {
				// With no characters unlocked the player goes back to the bio screen (8);
				// otherwise fighter 0 is cleared and character select reopens.
				if (maxCharacterIndex == 0) {
					screenState = 8;
				} else {
					characterIds[0] = -1;
					screenState = 13;
				}
			}
			if (isKey1Pressed()) {
				screenCounter--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				screenCounter++;
				autoRepaint = false;
			}
		} else if (screenState == 21 || screenState == 22) {
			// --- Sub-menu ---
			if (isKey14Pressed()) screenState = 5;
			if (isKey1Pressed()) {
				screenCounter--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				screenCounter++;
				autoRepaint = false;
			}
		} else if (screenState == 7) {
			// Story intro text: back returns to difficulty (17), select moves on to the bio screen
			// (8), and up and down scroll.
			if (isKey14Pressed()) screenState = 17;
			if (isSelectPressed()) screenState = 8;
			if (isKey1Pressed()) {
				screenCounter--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				screenCounter++;
				autoRepaint = false;
			}
		} else if (screenState == 2) {
			if (isKey1Pressed() && screenCounter > 0) {
				screenCounter -= 5;
				autoRepaint = false;
			}
			// screenCounter moves in steps of 5 within 0..60.
			if (isKey6Pressed() && screenCounter < 60) {
				screenCounter += 5;
				autoRepaint = false;
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 19) {
			// --- Controls configuration ---
			if (isKey2Pressed()) {
				if (selectedIndex != 3 && selectedIndex < 20 && screenCounter > 0) screenCounter--;
			} else if (isKey5Pressed()) {
				if (selectedIndex != 3 && selectedIndex < 20 && screenCounter < maxCharacterIndex)
					screenCounter++;
			} else if (isKey14Pressed()) {
				if (selectedIndex < 2) {
					screenState = 4;
				} else if (selectedIndex == 3) {
					initKeyCodes();
					screenCounter = 0;
				} else if (selectedIndex == 10) {
					screenState = 19;
					selectedIndex = 0;
					screenCounter = 0;
				} else if (selectedIndex > 10) {
					screenState = 19;
					selectedIndex -= 10;
					screenCounter = 0;
				}
			} else if (!isSelectPressed()) {
				if (isKey6Pressed()) {
					if (selectedIndex < 10) {
						if (selectedIndex < 1) {
							selectedIndex++;
						} else {
							// Moving on from a slot is allowed only when its key differs from
							// every earlier slot; otherwise message 132 shows for 10 paints.
							if (screenCounter < 11) {
								boolean duplicate = false;
								for (int i = 0; i < screenCounter; i++) {
									if (keyCodes[screenCounter] == keyCodes[i]) {
										duplicate = true;
									}
								}
								if (!duplicate) {
									screenCounter++;
								} else {
									messageTimer = 10;
									messageId = 132;
								}
							}
						}
					} else if (selectedIndex >= 20) {
						if (selectedIndex < 30) {
							if (screenCounter < 1) screenCounter++;
						} else if (selectedIndex < 40) {
							if (screenCounter < 2) screenCounter++;
						}
					}
				} else if (isKey1Pressed()) {
					if (selectedIndex < 10) {
						if (selectedIndex <= 1 && selectedIndex > 0)
							selectedIndex--;
					} else if (selectedIndex >= 20) {
						if (selectedIndex < 30) {
							if (screenCounter > 0) screenCounter--;
						} else if (selectedIndex < 40) {
							if (screenCounter > 0) screenCounter--;
						}
					}
				} else {
					// Change Keys
					if (selectedIndex == 3 && screenCounter < 12) {
						// Outside the fight, digit, star and pound keys never reach keyBuffer, so
						// they land in this no-game-key branch through pressedKey. A key already
						// used by an earlier slot is refused.
						if (((pressedKey >= KEY_NUM0 && pressedKey <= KEY_NUM9) || pressedKey == KEY_STAR || pressedKey == KEY_POUND)) {
							boolean duplicate = false;
							for (int i = 0; i < screenCounter; i++) {
								if (pressedKey == keyCodes[i]) {
									duplicate = true;
								}
							}
							if (!duplicate) {
								keyCodes[screenCounter] = (short) pressedKey;
							} else {
								messageTimer = 10;
								messageId = 132;
							}
						}
					}
				}
			} else {
				if (selectedIndex == 0) {
					selectedIndex = 3;
					screenCounter = 0;
				} else if (selectedIndex == 1) {
					selectedIndex = 10;
					screenCounter = 0;
				} else if (selectedIndex == 3 && screenCounter == 11) {
					// Leaving needs the last slot reached and all twelve codes distinct; the
					// control list on screen 2 then shows the new layout.
					boolean allDistinct = true;
					for (int i = 0; i < keyCodes.length; i++) {
						for (int ii = i + 1; ii < keyCodes.length; ii++) {
							if (keyCodes[i] == keyCodes[ii]) allDistinct = false;
						}
					}
					if (allDistinct) {
						screenState = 2;
						selectedIndex = 0;
						screenCounter = 0;
					}
				}
			}
		} else if (screenState == 23) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				// scoreTableToReset remembers which score table to reset. Screen 14 then resets table 0
				// when it is 0 and table 1 otherwise.
				scoreTableToReset = selectedIndex;
				screenState = 14;
			}
			// Back returns to the options screen.
			if (isKey14Pressed()) screenState = 4;
		} else if (screenState == 4) {
			// --- System config ---
			if (isKey1Pressed()) selectedIndex = stepCursorUp(3);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(3);
			// Only on the volume row, entry 3, do left and right change the volume.
			if (isKey2Pressed() && selectedIndex == 3) sound.volumeDown();
			if (isKey5Pressed() && selectedIndex == 3) sound.volumeUp();
			if (isSelectPressed()) {
				if (selectedIndex == 0) {
					// The sound mode cycles 0, 1, 2, then back to 0.
					soundMode = (byte) ((soundMode + 1) % 3);
				} else if (selectedIndex == 1) {
					screenState = 23;
				} else if (selectedIndex == 2) {
					screenState = 19;
				}
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 14) {
			// Confirms the reset chosen on screen 23; paint starts the cursor on entry 1. Entry 0
			// resets the table and shows it on screen 3, and entry 1 goes back.
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				if (selectedIndex == 0) {
					if (scoreTableToReset == 0) {
						screenCounter = 0;
						initDefaultScores();
					} else {
						screenCounter = 1;
						initAltScores();
					}
					screenState = 3;
					// Set here, as on screen 15, so paint keeps the table index just chosen.
					lastPaintedState = screenState;
				} else if (selectedIndex == 1) {
					screenState = 23;
				}
			}
		} else if (screenState == 6) {
			// Exit prompt; paint starts the cursor on entry 1. Entry 0 returns false, and run then
			// destroys the app.
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				if (selectedIndex == 0) return false;
				screenState = 0;
			}
		} else if (screenState == 1) {
			// Two entries: 0 opens the mode menu (12), 1 opens screen 9.
			if (isKey1Pressed() && selectedIndex > 0) {
				selectedIndex--;
			}
			if (isKey6Pressed() && selectedIndex < 1) {
				selectedIndex++;
			}
			if (isSelectPressed()) {
				screenState = 9;
				if (selectedIndex == 0) screenState = 12;
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 16) {
			// The three entries become gameMode 4, 5 and 6, and both character picks are cleared
			// for selection on screen 13.
			if (isKey1Pressed()) selectedIndex = stepCursorUp(2);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(2);
			if (isSelectPressed()) {
				screenState = 24;
				animFrame = 0;
				gameMode = (byte) (selectedIndex + 4);
				characterIds[0] = -1;
				characterIds[1] = -1;
			}
			if (isKey14Pressed()) screenState = 12;
		} else if (screenState == 24) {
			// Only mode 6 has the slider. Up adds 5 seconds up to 180, and down takes 5 away down
			// to 60.
			if (isKey1Pressed() && sliderValue < 180 && gameMode == 6) {
				sliderValue += 5;
			}
			if (isKey6Pressed() && sliderValue > 60 && gameMode == 6) {
				sliderValue -= 5;
			}
			if (isSelectPressed()) {
				// returnState 16 makes back on the difficulty screen return here.
				returnState = 16;
				screenState = 17;
				animFrame = 0;
			}
			if (isKey14Pressed()) screenState = 16;
		} else if (screenState == 17) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				// Entry 0 is easy and entry 1 is hard; both feed cpuDifficulty, which the fight
				// code reads throughout.
				cpuDifficulty = selectedIndex;
				animFrame = 0;
				screenState = 13;
				// With fewer than 5 characters in mode 0, character select is skipped. The player
				// is fixed to character 0 and the opponent comes from characterOrder[stageIndex].
				if (maxCharacterIndex < 4 && gameMode == 0) {
					characterIds[0] = 0;
					resetOpponentOrder((byte) -1);
					characterIds[1] = characterOrder[stageIndex];
					screenState = 7;
				}
			}
			if (isKey14Pressed()) screenState = returnState;
		} else if (screenState == 25) {
			// Confirms starting a new story over the saved one; paint starts the cursor on entry
			// 1. Entry 0 clears the bonuses and the snapshot and asks for difficulty.
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isSelectPressed()) {
				if (selectedIndex == 0) {
					resetBonuses();
					clearStorySnapshot();
					resetKeys();
					screenState = 17;
				} else {
					resetKeys();
					screenState = 12;
				}
			}
		} else if (screenState == 12) {
			// While messageTimer is nonzero, the menu ignores navigation, selection and back.
			if (isKey1Pressed() && messageTimer == 0) {
				// With storySnapshot[0] < 0 this menu has 4 entries (0..3). Otherwise an extra entry
				// 0 exists, giving 0..4. Both directions wrap.
				if (selectedIndex > 0)
					selectedIndex--;
				else if (storySnapshot[0] < 0) selectedIndex = 3;
				else
					selectedIndex = 4;
			}
			if (isKey6Pressed() && messageTimer == 0) {
				if ((storySnapshot[0] < 0 && selectedIndex < 3)
						|| (storySnapshot[0] >= 0 && selectedIndex < 4)) selectedIndex++;
				else
					selectedIndex = 0;
			}
			if (isSelectPressed() && (messageTimer == 0)) {
				if (hintState == 0) hintState = 1;
				// Every choice clears the score and both picks, then the switch sends it on.
				score = 0;
				characterIds[0] = -1;
				characterIds[1] = -1;
				animFrame = 0;
				screenState = 13;
				returnState = -1;
				if (storySnapshot[0] < 0) {
					switch (selectedIndex) {
					case 0:
						stageIndex = 0;
						resetBonuses();
						gameMode = 0;
						screenState = 17;
						returnState = 12;
						break;
					case 1:
						gameMode = 2;
						stageIndex = 0;
						screenState = 17;
						returnState = 12;
						// Modes 2 and 3 need all five characters. Otherwise message 0x85 shows for
						// 20 paints and the menu stays.
						if (maxCharacterIndex < 4) {
							messageTimer = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 2:
						gameMode = 3;
						screenState = 16;
						if (maxCharacterIndex < 4) {
							messageTimer = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 3:
						gameMode = 1;
						characterIds[0] = inputState = 0;
						resetOpponentOrder((byte) -1);
						characterIds[1] = characterOrder[0];
						screenState = 30;
						break;
					}
					// The tutorial counters are cleared whichever entry was chosen.
					tutorialLesson = animTimer = subPhase = 0;
				} else {
					switch (selectedIndex) {
					case 0:
						// Continue: restore the snapshot, rebuild the opponent order around the
						// restored player character, and keepState makes initGame keep the round
						// number and hearts.
						transferState(1);
						resetOpponentOrder((byte) (characterIds[0] - 1));
						gameMode = 0;
						screenState = 30;
						keepState = true;
						break;
					case 1:
						gameMode = 0;
						stageIndex = 0;
						screenState = 25;
						returnState = 12;
						break;
					case 2:
						gameMode = 2;
						stageIndex = 0;
						screenState = 17;
						returnState = 12;
						if (maxCharacterIndex < 4) {
							messageTimer = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 3:
						gameMode = 3;
						screenState = 16;
						if (maxCharacterIndex < 4) {
							messageTimer = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 4:
						gameMode = 1;
						stageIndex = 0;
						characterIds[0] = inputState = 0;
						resetOpponentOrder((byte) -1);
						characterIds[1] = characterOrder[0];
						screenState = 30;
						break;
					}
					tutorialLesson = animTimer = subPhase = 0;
				}
			}
			if (isKey14Pressed() && messageTimer == 0) screenState = 0;
		} else if (screenState == 13) {
			// --- Character select ---
			if (gameMode >= 3 && selectedCount > 1) {
				resetKeys();
				if (stepCounter++ > 20) screenState = 30;
			}
			// In modes 3 and up the cursor jumps over the character fighter 0 already holds, and
			// refuses to move when that character sits at the edge.
			if (isKey2Pressed() && selectedIndex > 0) {
				if (gameMode >= 3) {
					if ((selectedIndex - 1) != characterIds[0]
							|| (selectedIndex - 1) != 0) {
						if ((selectedIndex - 1) == characterIds[0]) selectedIndex -= 2;
						else selectedIndex--;
					}
				} else
					selectedIndex--;
				screenCounter = 0;
			}
			if (isKey5Pressed() && selectedIndex < maxCharacterIndex) {
				if (gameMode >= 3) {
					if ((selectedIndex + 1) != characterIds[0]
							|| (selectedIndex + 1) != maxCharacterIndex) {
						if ((selectedIndex + 1) == characterIds[0]) selectedIndex += 2;
						else selectedIndex++;
					}
				} else
					selectedIndex++;
				screenCounter = 0;
			}
			if (isKey1Pressed()) screenCounter--;
			if (isKey6Pressed()) screenCounter++;
			if (isSelectPressed()) {
				switch (gameMode) {
				case 0:
				case 1:
				case 2:
					// Modes 0 to 2: the pick becomes fighter 0 and the opponent is the first in
					// characterOrder. The story goes to the opponent preview (18), the others
					// straight into the fight.
					characterIds[0] = inputState = (byte) selectedIndex;
					resetOpponentOrder((byte) (selectedIndex - 1));
					characterIds[1] = characterOrder[0];
					screenState = 30;
					if (gameMode == 0) screenState = 18;
					break;
				default:
					// Other modes pick fighter 0 and then fighter 1. Picking fighter 0's character
					// again for fighter 1 undoes that pick, leaving selectedCount at 1.
					if (selectedCount < 2) characterIds[selectedCount] = (byte) selectedIndex;
					if (selectedCount == 1 && characterIds[0] == selectedIndex) {
						characterIds[selectedCount] = -1;
						selectedCount--;
					}
					selectedCount++;
					if (selectedCount > 1) stepCounter = 0; // Start countdown
					break;
				}
			}
			if (isKey14Pressed()) {
				// Back with one pick made clears it; otherwise back returns to the difficulty
				// screen.
				if (selectedCount == 1 && gameMode >= 3) {
					selectedIndex = selectedCount = 0;
					characterIds[selectedCount] = -1;
				} else
					screenState = 17;
			}
		}
		return true;
	}

    /**
     * Number of sprite images in the current fight load, summed by loadSprites.
     */
    public static int imagesToLoad = 0;
    /**
     * Player hits on hard difficulty since the last reset; attackHitCounts splits it per move.
     */
    public static int hitTotal;
    /**
     * Set while the player is near the right end of the map. The player is pushed 15 px left once,
     * and the CPU walks left that tick.
     */
    public static int pushLeftTicks = 0;

/**
 * Opponents are characters 1 to 4 in order, with the entry at slot replaced by 0, so the player's
 * own character is swapped for character 0. A player with character 2 passes slot 1 and gets 1, 0,
 * 3, 4; slot -1 keeps 1 to 4.
 */
private final void resetOpponentOrder(byte slot) {
    characterOrder = (new byte[] {
        1, 2, 3, 4
    });
    if(slot >= 0) {
        characterOrder[slot] = 0;
    }
}

    /**
     * Drops the old tile data before loading, so two maps are never held at once. It then picks
     * map 0 or 1, loads its tile image and layout, and loads the fighter and effect sprites. An
     * error while reading the map is ignored, and loadSprites runs anyway.
     */
    private void loadMap() {
        boardRenderer.tileSheet = null;
        boardRenderer.tileIndices = null;
        System.gc();
        try {
            if(gameMode == 0) {
                // Story stages alternate maps: even stages use map 0 and odd stages map 1.
                boardRenderer.mapIndex = (byte)(stageIndex % 2);
            } else {
                boardRenderer.mapIndex = (byte)(nowMillis() / 13 % 2);
            }
            boardRenderer.loadImage("60til" + boardRenderer.mapIndex + ".png");
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/map" + boardRenderer.mapIndex));
            readMapData(stream);
            stream.close();
        } catch(Exception e) {
        }
        loadSprites();
    }

    // Loads palette, sprites, frame data and effect parts of the character in the given slot.
    private final void loadCharacterData(int slot) {
        try {
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/pal" + characterIds[slot]));
            // Each palette is a fixed 780 bytes.
            for(int i = 0; i < 780; i++) {
                boardRenderer.paletteData[slot][i] = paletteStream.readByte();
            }
            paletteStream.close();
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr" + characterIds[slot]));
            short spriteCount = GameConstants.spriteCounts[characterIds[slot]];
            boardRenderer.imageData[slot] = new byte[spriteCount][];
            for(int i = 0; i < spriteCount; i++) {
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                // Each sprite buffer holds width * height pixels plus 60 bytes. Bytes 0 and 1 keep
                // width and height, readFully fills everything after them, and bytes 2 and 3 are
                // then zeroed.
                boardRenderer.imageData[slot][i] = new byte[width * height + 60];
                boardRenderer.imageData[slot][i][0] = (byte)width;
                boardRenderer.imageData[slot][i][1] = (byte)height;
                spriteStream.readFully(boardRenderer.imageData[slot][i], 2, width * height + 58);
                boardRenderer.imageData[slot][i][2] = 0;
                boardRenderer.imageData[slot][i][3] = 0;
            }
            spriteStream.close();
            DataInputStream frameStream = new DataInputStream(getClass().getResourceAsStream("/data" + characterIds[slot]));
            short frameCount = GameConstants.frameCounts[characterIds[slot]];
            boardRenderer.tileMeta[slot] = new short[frameCount][];
            for(int i = 0; i < frameCount; i++) {
                // Each frame starts with a part count, followed by four unsigned bytes per part
                // stored as shorts.
                boardRenderer.tileMeta[slot][i] = new short[frameStream.readByte() * 4];
                for(int k = 0; k < boardRenderer.tileMeta[slot][i].length; k++) {
                    boardRenderer.tileMeta[slot][i][k] = (short)frameStream.readUnsignedByte();
                }
            }
            frameStream.close();
            DataInputStream partsStream = new DataInputStream(getClass().getResourceAsStream("/effects_parts" + characterIds[slot]));
            short partCount = GameConstants.effectPartCounts[characterIds[slot]];
            // Effect parts go in tileMeta[2 + slot], so entries 0 and 1 hold character frames and
            // entries 2 and 3 hold those characters' parts.
            boardRenderer.tileMeta[2 + slot] = new short[partCount][];
            for(int i = 0; i < partCount; i++) {
                boardRenderer.tileMeta[2 + slot][i] = new short[partsStream.readByte() * 4];
                for(int k = 0; k < boardRenderer.tileMeta[2 + slot][i].length; k++) {
                    boardRenderer.tileMeta[2 + slot][i][k] = (short)partsStream.readUnsignedByte();
                }
            }
            partsStream.close();
        } catch(Exception e) {
        }
        // Collects the loading streams and temporaries right away.
        System.gc();
    }

    // Loads the shared effect palette and the 72 effect sprites into slot 2.
    private final void loadEffects() {
        try {
            DataInputStream paletteStream = new DataInputStream(getClass().getResourceAsStream("/efects_pal"));
            for(int i = 0; i < 780; i++) {
                boardRenderer.paletteData[2][i] = paletteStream.readByte();
            }
            paletteStream.close();
            DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
            boardRenderer.imageData[2] = new byte[72][];
            for(int i = 0; i < 72; i++) {
                int width = spriteStream.readUnsignedByte();
                int height = spriteStream.readUnsignedByte();
                boardRenderer.imageData[2][i] = new byte[width * height + 60];
                boardRenderer.imageData[2][i][0] = (byte)width;
                boardRenderer.imageData[2][i][1] = (byte)height;
                spriteStream.readFully(boardRenderer.imageData[2][i], 2, width * height + 58);
                boardRenderer.imageData[2][i][2] = 0;
                boardRenderer.imageData[2][i][3] = 0;
            }
            spriteStream.close();
        } catch(Exception e) {
        }
    }

    /**
     * Must run after both characterIds are valid. Each slot's image data goes to loadLevel as soon
     * as it is read, and computeAttackReach(1) then fills attackReach for the CPU's character.
     */
    private final synchronized void loadSprites() {
        boardRenderer.releaseAll();
        boardRenderer.releaseEffects();
        imagesToLoad = 0;
        imagesLoaded = 0;
        // imagesToLoad ends as the sprite total over both characters plus 72 effects, for example
        // 40 + 50 + 72 = 162.
        imagesToLoad += GameConstants.spriteCounts[characterIds[0]];
        imagesToLoad += GameConstants.spriteCounts[characterIds[1]];
        imagesToLoad += 72;
        loadCharacterData(0);
        boardRenderer.loadLevel(0, boardRenderer.imageData[0].length);
        loadCharacterData(1);
        boardRenderer.loadLevel(1, boardRenderer.imageData[1].length);
        // The jump step comes from fighter 1's character and applies to both fighters.
        jumpStepHeight = anchorOffsets[characterIds[1]] / 8;
        loadEffects();
        boardRenderer.loadSpriteImages(boardRenderer.imageData[2].length);
        computeAttackReach(1);
    }

    /**
     * Resets per-match state before each match or stage: hit statistics, push timers, the message,
     * the replay buffer back to recording, the effect slots and the AI windows. Unless keepState
     * is set for a resumed story, the round number and hearts are reset too.
     */
    private void initGame() {
        attackHitCounts = new int[9];
        hitTotal = 0;
        pushLeftTicks = 0;
        pushRightTicks = 0;
        messageTimer = 0;
        playerInput = new int[2];
        commandHistory = new byte[2][4];
        buffer = new byte[4];
        Random random = new Random();
        initFxQueue();
        // Four characters '0'..'8', no two neighbours equal
        for(int i = 0; i < 4; i++) {
            buffer[i] = (byte)(Math.abs(random.nextInt()) % 9 + 48);
            if(i > 0 && buffer[i] == buffer[i - 1]) {
                i--;
            }
        }
        commandCount = 0;
        animFrame = 0;
        commandIndex = 0;
        replayState = 1;
        if(!keepState) {
            attemptCount = 1;
            heartCounts = new byte[] {
                0, 0
            };
        }
        keepState = false;
        scheduleNextEvent();
        attackHistory = new int[] {
            0, 0, 0, 0
        };
    }

    // Shows the logo and splash screens, the sound mode choice and the title screen.
    private void showIntro() {
        try {
            logoImage = Image.createImage("/iglogo.png");
        } catch(Exception e) {
        }
        // Each stage repaints a fixed number of times while the canvas is shown, and
        // serviceRepaints makes each count one painted frame. Frames while the canvas is hidden
        // are not counted.
        screenState = -6;
        stepCounter = 0;
        while(stepCounter++ < 5) {
            if(!isShown()) {
                stepCounter--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
        // The -5 splash runs for 50 frames while the keyframe table in paint moves its pieces.
        screenState = -5;
        try {
            arrowsImage = Image.createImage("/arrows.png");
            beatImage = Image.createImage("/beatthis.png");
        } catch(Exception e) {
        }
        stepCounter = 0;
        while(stepCounter++ < 50) {
            if(!isShown()) {
                stepCounter--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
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
        // Shows string 11 for 50 frames once the permanent interface images are loaded.
        screenState = -9;
        stepCounter = 0;
        while(stepCounter++ < 50) {
            if(!isShown()) {
                stepCounter--;
                continue;
            }
            repaint();
            serviceRepaints();
        }
        stepCounter = 0;
        // Asks whether to play sound and waits for select.
        screenState = -7;
        while(true) {
            if(!isShown()) {
                continue;
            }
            if(isSelectPressed()) {
                // Index 0 gives soundMode 0, and any other index gives 2.
                if(selectedIndex == 0) {
                    soundMode = 0;
                } else {
                    soundMode = 2;
                }
                stepCounter = 0;
                // The title screen loops until select and then leaves with screenState 0, which
                // starts the menu loop in run.
                screenState = -3;
                try {
                    logoImage = Image.createImage("/title.png");
                } catch(Exception e) {
                }
                resetKeys();
                stepCounter = 0;
                sound.playTitle();
                while(true) {
                    if(!isShown()) {
                        continue;
                    }
                    if(isSelectPressed()) {
                        sound.stopSound();
                        sound.playTitle();
                        resetKeys();
                        stepCounter = 0;
                        screenState = 0;
                        return;
                    }
                    repaint();
                    serviceRepaints();
                }
            }
            // Slot 2 moves the cursor up. Fire is slot 8, but select is checked first, so fire
            // confirms the choice instead.
            if(isKey2Pressed()) {
                selectedIndex = stepCursorUp(1);
            }
            if(isKey8Pressed()) {
                selectedIndex = stepCursorDown(1);
            }
            resetKeys();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * True when state has the jumping bit (32). Otherwise state must have none of the damaged,
     * knocked down, blocking or special bits, and previous must have none of those nor the
     * attacking or jumping bit. The CPU passes the player's flags as state and its own as
     * previous.
     */
    private boolean canAcceptInput(int state, int previous) {
        if((state & 0x20) != 0) {
            return true;
        }
        return (state & 8) == 0 && (state & 0x100) == 0 && (state & 0x10) == 0 && (state & 0x80) == 0 && (previous & 8) == 0
                && (previous & 0x100) == 0 && (previous & 0x10) == 0 && (previous & 4) == 0 && (previous & 0x20) == 0 && (previous & 0x80) == 0;
    }

    /**
     * Loads menu images 5 to 13; a failure stops the loop at that image.
     */
    public void loadInterfaceImages() {
        try {
            for(int j = 5; j < 14; j++) {
                sprites[j] = Image.createImage("/interface" + j + ".png");
            }
        } catch(Exception e) {
        }
    }

    /**
     * Releases the menu images before a fight loads its data.
     */
    public void unloadInterfaceImages() {
        for(int j = 5; j < 14; j++) {
            sprites[j] = null;
            System.gc();
        }
    }

	/**
	 * Thread body. It loads settings and strings, plays the intro, then alternates between the
	 * menu loop (screenState below 30, about 65 ms per tick) and the fight loop (30 and up). The
	 * fight loop loads a map and fighters, then runs the intro, the fight ticks, the pause menu,
	 * the round and match results and the score screens, until one of them sets a screen below 30.
	 */
	public void run() {

		// Must come first: it overwrites soundMode, keyCodes, the scores and storySnapshot with
		// the saved values before anything reads them.
		persistRecord(1);

		// The string table is needed by paint from the first intro screen on.
		loadResource("/english");
		showIntro();

		logoImage = null;
		System.gc();

		while (!exiting) {

			loadInterfaceImages();

			// Game state machine - each screen has its own loop
			while (screenState < 30 && !exiting) {					// main menu
				long tickTimer = System.currentTimeMillis();

				// While the canvas is hidden the loop spins without handling input or repainting.
				if (!isShown())
					continue;

				// Process player input
				if (!handleInput()) {
					try {
						midlet.destroyApp(false);
					} catch (Exception e) {
					}
					return;
				}

				// When a scroll key set autoRepaint to false, keyBuffer is kept, so a held key
				// scrolls again on the next tick.
				if (autoRepaint)
					resetKeys();

				if (screenState < 30) {
					repaint();
					serviceRepaints();
				} else
					break;

				// Target ~15 FPS for menu
				while (System.currentTimeMillis() - tickTimer < 65)
					try { Thread.yield(); } catch (Exception ex) { }
			}

			// The menu images are released so that the fight data fits in memory.
			unloadInterfaceImages();
			sound.stopSound();

			System.gc();

			if (!exiting) {
				boardRenderer.clear();
				sound.player = null;
				// Screen -8 draws the loading bar while loadMap and initGame run.
				screenState = -8;
				System.gc();
				loadMap();
				initGame();
				// 33 is the round intro. Mode 1 leaves it at once below by setting screen 30.
				screenState = 33;
				// Both fighters start the match at full health.
				resetEntities();
				// A round lasts 180 seconds, or sliderValue seconds in mode 6; 90 gives 90000 ms.
				roundTimeLimitMs = (gameMode == 6 ? sliderValue * 1000 : 180000);

				// Buffer size in 8-pixel tiles: 240 by 304 gives 30 by 38.
				boardRenderer.createBuffer(screenWidth >> 3, screenHeight >> 3);

				// The tutorial skips the intro and starts at once with the fighters placed and
				// music playing.
				if (gameMode == 1) {
					pauseStartMs = 0;
					boardRenderer.allocateDrawQueue();
					setupLayout(50);

					cameraTargetX = fighters[0][0];
					cameraTargetY = fighters[0][1];
					stepCounter = 0;
					screenState = 30;
					sound.playBackground(characterIds[0]);
				}
			}

			while (screenState >= 30 && !exiting) {

				if (!isShown()) {
					continue;
				}

				// Screen 33 runs the round intro in its own loop and leaves with screenState 30.
				if (screenState == 33) {
					int savedHealth = 0;

					boardRenderer.allocateDrawQueue();

					// Modes 2 and 4 carry fighter 0's health over between rounds, while
					// setupLayout(50) refills both fighters to 100.
					if (gameMode == 2 || gameMode == 4)
						savedHealth = fighters[0][7];

					setupLayout(50);

					if (gameMode == 2 || gameMode == 4)
						fighters[0][7] = savedHealth;

					for (int i = 0; i < 2; i++) {
						// Index 12 is the health drawn in the HUD bar. It starts equal to index 7
						// and then drains toward it in paint.
						fighters[i][12] = fighters[i][7];
					}

					screenCounter = 0;

					// speedOffset is how much stepCounter grows per tick in the current phase.
					int speedOffset = 3;

					stepCounter = -1;

					frameTick = 0;

					// Mode 1 starts at phase 5 with stepCounter already at screenWidth, so the
					// loop ends on its first tick. Modes 0 and 5 start at phase 0 with stepCounter
					// -1, and the other modes start at phase 3.
					if (gameMode == 1) {
						screenCounter = 5;
						stepCounter = screenWidth;
					} else if (gameMode == 0 || gameMode == 5) {

					} else {
						stepCounter = 0;
						speedOffset = 0;
						screenCounter = 3;
					}

					// Battle intro - character walk-in sequence
					lastPaintedState = screenState;
					sound.onLevel(characterIds[0]);

					while (true) {
						if (!isShown())
							continue;

						// The clock base is refreshed on every intro tick, so the round clock
						// starts only when the intro ends.
						elapsedBaseMs = System.currentTimeMillis();

						long throttle = System.currentTimeMillis();

						// saveCount stays within 0..frameCounts[4]-1.
						if (isKey2Pressed() && saveCount > 0)
							saveCount--;

						if (isKey5Pressed() && saveCount < frameCounts[4] - 1)
							saveCount++;

						// Intro phases advance 0 → 1 → 3 → 4 → 2 → 5, each on a stepCounter threshold.
						// Modes 0 and 5 start at phase 0, mode 1 starts at 5 and ends at once, and
						// every other mode starts at 3.
						if (stepCounter > (screenWidth >> 1) && screenCounter == 0) {
							stepCounter = 0;
							speedOffset = 1;
							screenCounter = 1;
						} else if (stepCounter > screenWidth >> 3 && screenCounter == 1) {
							stepCounter = 0;
							speedOffset = 0;
							screenCounter = 3;
						}

						if ((gameMode == 0 || gameMode == 5) && screenCounter == 0) {
							if (frameTick < (screenWidth / 2)) {
							}
						}

						// frameTick drives the banner slide drawn by paint, which caps it at 120.
						frameTick += 8;

						stepCounter += speedOffset;

						boardRenderer.reset();

						// Sprite animation frame cycling
						if (screenCounter == 2 || screenCounter == 5) {

							for (int z = 0; z < fighters.length; z++) {

								fighters[z][4] = (fighters[z][4] + 1)
										% (moveFrames[characterIds[z]][1].length);

								int xOffset = lookupFrameOffset(characterIds[z], 1,
										fighters[z][4],
										(fighters[z][3] & 1) != 0);

								boardRenderer.queueEvent(
										fighters[z][0] + xOffset,
										fighters[z][1],
										lookupMoveFrame(characterIds[z], 1, fighters[z][4]),
										z,
										(fighters[z][3] & 1) != 0 ? 0 : 1
								);
							}
						} else if (screenCounter >= 3) {

							boardRenderer.reset();

							// stepCounter indexes walkInScript in triplets: x offset, y offset, frame.
							// It steps by 3 per tick in phases 3 and 4.
							int scriptIndex = stepCounter;

							if (screenCounter == 3) {

								int fighterIndex = 0;

								int xOffset = lookupFrameOffset(characterIds[fighterIndex], 1,
										fighters[fighterIndex][4],
										(fighters[fighterIndex][3] & 1) != 0);

								// The walk-in x offset is negated when the facing bit is set, and
								// the script's second value raises the fighter.
								boardRenderer.queueEvent(fighters[fighterIndex][0] + xOffset + walkInScript[characterIds[fighterIndex]][scriptIndex] *
										(((fighters[fighterIndex][3] & 1) != 0) ? -1 : 1),
										fighters[fighterIndex][1] - walkInScript[characterIds[fighterIndex]][(scriptIndex) + 1],
										walkInScript[characterIds[fighterIndex]][(scriptIndex) + 2],
										fighterIndex,
										((fighters[fighterIndex][3] & 1) != 0) ? 0 : 1);

								// The phase ends before the next triplet would run past the end of
								// walkInScript.
								if ((stepCounter + 3) > (walkInScript[characterIds[0]].length - 1)) {
									screenCounter = 4;
									// -3 rather than 0 because the += 3 at the end of this tick
									// brings it to 0 for the first walkInScript triplet.
									stepCounter = -3;
									speedOffset = 0;
								}
							} else if (screenCounter == 4) {
								int plx = 1;

								int xOffset = lookupFrameOffset(characterIds[plx], 1,
										fighters[plx][4],
										(fighters[plx][3] & 1) != 0);

								boardRenderer.queueEvent(
										fighters[plx][0] + xOffset + walkInScript[characterIds[plx]][scriptIndex] *
												(((fighters[plx][3] & 1) != 0) ? -1 : 1),
										fighters[plx][1] - walkInScript[characterIds[plx]][(scriptIndex) + 1],
										walkInScript[characterIds[plx]][(scriptIndex) + 2],
										plx,
										((fighters[plx][3] & 1) != 0) ? 0 : 1);

								int fighterIndex = 0;

								fighters[fighterIndex][4] = (fighters[fighterIndex][4] + 1)
										% (moveFrames[characterIds[fighterIndex]][1].length);

								int standOffset = lookupFrameOffset(characterIds[fighterIndex], 1,
										fighters[fighterIndex][4],
										(fighters[fighterIndex][3] & 1) != 0);

								boardRenderer.queueEvent(
										fighters[fighterIndex][0] + standOffset,
										fighters[fighterIndex][1],
										lookupMoveFrame(characterIds[fighterIndex], 1, fighters[fighterIndex][4]),
										fighterIndex,
										(fighters[fighterIndex][3] & 1) != 0 ? 0 : 1
								);

								if (stepCounter + 3 > (walkInScript[characterIds[1]].length - 1)) {
									screenCounter = 2;
									stepCounter = 0;
									speedOffset = 5;
								}
							}

							stepCounter += 3;
						}

						// Phase 2 shows the names until stepCounter passes a quarter of the width.
						// Phase 5 then starts at screenWidth - 64 and grows by 5 per tick.
						if (screenCounter == 2 && stepCounter > (screenWidth >> 2)) {
							screenCounter = 5;
							stepCounter = screenWidth - 64;
							speedOffset = 5;
						}

						repaint();
						resetKeys();
						serviceRepaints();

						// Target ~7.5 FPS for character intro animation
						while (System.currentTimeMillis() - throttle < 130) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						// Phase 5 ends once stepCounter reaches screenWidth, about 13 ticks later.
						// setupLayout(0) repositions the fighters without refilling health.
						if (stepCounter >= screenWidth && screenCounter == 5) {
							pauseStartMs = 0;
							setupLayout(0);

							cameraTargetX = fighters[0][0];
							cameraTargetY = fighters[0][1];
							stepCounter = 0;

							screenState = 30;
							sound.playBackground(characterIds[0]);
							break;
						}
					}
				}

				long tickStart = System.currentTimeMillis();

				boardRenderer.reset();

				if (gameMode == 0) {
					// The story copies its progress into storySnapshot on every fight tick.
					transferState(0);
				}

				// In mode 4 the clock base follows the present, so the round never runs out of
				// time.
				if (gameMode == 4)
					elapsedBaseMs = System.currentTimeMillis();

				// Runs on every tick of each second that is a multiple of 32, so the windows are
				// drawn again for each of those ticks.
				if ((elapsedSeconds() & 0x1fL) == 0L) {
					scheduleNextEvent();
				}

				int attackEvent = 0;

				// The player's mask is stored first so the AI checks below see the current keys.
				fighters[0][2] = buildKeyMask();

				// A move that reaches the player from the current distance, or -1 when none does.
				int attackDistance = attackForDistance(Math.abs(fighters[1][0] - fighters[0][0]));

				boolean inTimeframe = (elapsedSeconds() > attackWindowStart) &&
						(elapsedSeconds() < (attackWindowStart + attackWindowLength));

				// In reach, the CPU turns toward the player and may attack. Out of reach, it walks
				// toward the player: mask 2 moves right and 8 moves left.
				if (attackDistance != -1) {
					if (fighters[1][0] < fighters[0][0])
						fighters[1][3] |= 1;
					else
						fighters[1][3] &= ~1;

					// powerBars must stay within 1..5 so that level stays positive for the
					// modulo. Size 1 gives 20 and size 3 gives 12. With cpuDifficulty 1 the AI may
					// attack every second tick.
					int level = 5 - (powerBars[characterIds[1]] - 1);

					level <<= 2;

					if (cpuDifficulty == 1)
						level = 2;

					// Reads as (cadence hit OR player in state 1 with cpuDifficulty 1 OR (cpuDifficulty 1
					// and inside the random window)) AND canAcceptInput AND not mode 1.
					if (((fighters[1][13] % level) == 0 ||
							(fighters[0][5] == 1 && cpuDifficulty == 1) ||
							(cpuDifficulty == 1) && inTimeframe) &&
							canAcceptInput(fighters[0][3], fighters[1][3]) &&
							gameMode != 1) {

						// 16 is the attack bit. The chosen move goes into animState, which the
						// attack code keeps when it lies within 8 to 16.
						attackEvent = 16;

						fighters[1][5] = attackDistance;
					}
				} else {
					if (fighters[1][0] < fighters[0][0])
						attackEvent = 2;
					else if (fighters[1][0] > fighters[0][0])
						attackEvent = 8;
				}

				// Walking or out of reach, the CPU may jump instead.
				if (attackEvent == 8 || attackEvent == 2 ||
						attackDistance == -1) {

					// A jump is tried every 5 ticks, or every 10 when cpuDifficulty is 0, and only
					// when no jump is in progress.
					int delay = 5;

					if (cpuDifficulty == 0)
						delay <<= 1;

					if (fighters[1][13] % delay == 0 &&
							(fighters[1][6] >> 16) == 0)
						attackEvent = 1;
				}

				// At jump step 5 a jumping AI attacks. Air attacks start only at jump steps 5
				// and 6.
				if ((fighters[1][6] >> 24) > 0 &&
						((fighters[1][3] & 32) != 0) &&
						(fighters[1][6] >> 24) == 5)
					attackEvent = 16;

				// These rules apply only while the player's power is below full.
				if (fighters[0][9] < 100) {
					if (elapsedSeconds() > retreatStart &&
							elapsedSeconds() < (retreatStart + retreatLength)) {

						// The CPU walks away from the player. If it is outside the visible screen,
						// the retreat is cancelled.
						attackEvent = fighters[1][0] < fighters[0][0] ? 8 : 2;

						if ((fighters[1][0] - boardRenderer.scrollX) < 0 ||
								(fighters[1][0] - boardRenderer.scrollX) > screenWidth) {
							retreatStart = 0;
							attackEvent = 0;
						}

					} else if (fighters[1][0] < fighters[0][0]) {

						// The player is stepping away within 70 px, so the AI holds still: always
						// when cpuDifficulty is 0, otherwise only when out of range.
						if ((fighters[0][2] & 2) != 0 &&
								Math.abs(fighters[1][0] - fighters[0][0]) < 70) {
							if (cpuDifficulty == 0) {
								attackEvent = 0;
							} else if (attackDistance == -1) {
								attackEvent = 0;
							}
						}
					} else if (fighters[1][0] > fighters[0][0] &&
							(fighters[0][2] & 8) != 0 &&
							Math.abs(fighters[1][0] - fighters[0][0]) < 70) {
						if (cpuDifficulty == 0) {
							attackEvent = 0;
						} else if (attackDistance == -1) {
							attackEvent = 0;
						}
					}

					// When the player attacks within 160 px and the CPU is grounded and free, the
					// CPU may block (64), block crouched against move 8 (64 | 4), or jump against
					// move 9. The reaction is timed three frames before the player's held frame.
					if ((fighters[0][3] & 4) != 0 &&
							(fighters[1][6] >> 16) == 0 &&
							Math.abs(fighters[1][0] - fighters[0][0]) < hitRanges[0] << 2) {

						// For example, size 2 gives 8, doubled to 16 when cpuDifficulty is 0.
						int level = 5 - powerBars[characterIds[1]] + 5;

						if (cpuDifficulty == 0)
							level <<= 1;

						if ((fighters[1][13] % level == 0 || attackDistance == -1) &&
								(fighters[1][3] & 8) == 0 &&
								(fighters[1][3] & 256) == 0 &&
								(fighters[1][3] & 4) == 0 &&
								(fighters[1][3] & 16) == 0 &&
								findDuplicateIndex(characterIds[0],
										fighters[0][5]) -
										fighters[0][4] == 3) {

							attackEvent = 64;

							if (fighters[0][5] == 8)
								attackEvent |= 4;

							if (fighters[0][5] == 9)
								attackEvent = 1;

							// The CPU's frame index restarts for the new action.
							fighters[1][4] = 0;
						}
					}

					// A roughly 1-in-4 clock test opens a retreat window. It starts after the next
					// whole second, because the retreat window test above is strict.
					if (((fighters[1][3] & 8) != 0 ||
							(fighters[1][3] & 4) != 0) &&
							fighters[1][4] == 1 &&
							(nowMillis() & 3) == 0) {
						retreatStart = (int) (elapsedSeconds() + 1L);
					}
				}

				// The CPU gets no input once the player is at 2 health or less while being hit, or
				// once the clock has run out.
				if ((fighters[0][7] <= 2) && (fighters[0][3] & 8) != 0 ||
						System.currentTimeMillis() - elapsedBaseMs > roundTimeLimitMs)
					fighters[1][2] = 0;
				else
					fighters[1][2] = attackEvent;

				// Drops a block request (bit 64) while the CPU stands more than 40 px away and
				// attackCooldown is running.
				if (Math.abs(fighters[1][0] - fighters[0][0]) > hitRanges[0] &&
						attackCooldown > 0 &&
						(fighters[1][3] & 4) == 0 &&
						(attackEvent & 64) != 0 && attackEvent != 1)
					fighters[1][2] = 0;

				// While the player's combo counter is 2 and the last hit was under two seconds
				// ago, the CPU stands still.
				if (fighters[0][15] == 2 &&
						elapsedSeconds() < (fighters[0][14] + 2))
					fighters[1][2] = 0;

				// While the player is being pushed off the right edge, the CPU walks left.
				if (pushLeftTicks > 0) {
					fighters[1][2] = 8;
				}

				if (attackEvent == 16)
					replayMarks[1] = commandIndex;

				// In the tutorial the CPU stands still.
				if (gameMode == 1)
					fighters[1][2] = 0;

				// This triggers the AI special. It fires on every tick during seconds that
				// are multiples of 8, when the AI has full energy and is within 50 px.
				if (fighters[1][17] >= 100 &&
						(elapsedSeconds() & 7L) == 0L &&
						fighters[0][9] < 100 &&
						Math.abs(fighters[1][0] - fighters[0][0]) < 50)
					fighters[1][2] = 4096;

				// player
				playerInput[0] = buildKeyMask();

				// The player's input is dropped when the CPU is at 5 health or less while being
				// hit, or, outside the tutorial, once the clock has run out.
				if (((fighters[1][7] <= 5) &&
						(fighters[1][3] & 8) != 0) ||
						System.currentTimeMillis() - elapsedBaseMs > roundTimeLimitMs && gameMode != 1)
					fighters[0][2] = 0;
				else
					fighters[0][2] = playerInput[0];

				if (frozen)
					fighters[1][2] = 0;

				// Fighter 1 is updated before fighter 0 each tick. Each pass copies fighters[i]
				// into locals, applies input and state rules, and writes everything back at the
				// end. Writes into the other fighter's array take effect at once, so fighter 0
				// sees what fighter 1 did this tick.
				for (int fighterIndex = fighters.length - 1; fighterIndex > -1; fighterIndex--) {

					int[] fighter = fighters[fighterIndex];

					int x = fighter[0];
					int y = fighter[1];
					int animState = fighter[5];
					int frameIndex = fighter[4];
					int counter = fighter[13];
					int energy = fighter[17];
					int recoverTicks = fighter[11];
					int lastHitTime = fighter[14];
					int comboHits = fighter[15];
					int drainTicks = fighter[16];

					// Health is held in a byte here, so it must stay within -128 to 127; -100
					// marks a finished knockout.
					byte health = (byte) fighter[7];
					byte hitLanded = (byte) fighter[8];

					byte jumpStep = (byte) (fighter[6] >> 24);
					byte jumpCount = (byte) (fighter[6] >> 16);

					boolean isFacingRight = (fighter[3] & 1) != 0;
					boolean isRunning = (fighter[3] & 2) != 0;
					boolean isAttacking = (fighter[3] & 4) != 0;
					boolean isDamaged = (fighter[3] & 8) != 0;
					boolean isBlocking = (fighter[3] & 16) != 0;
					boolean isJumping = (fighter[3] & 32) != 0;
					boolean isCrouched = (fighter[3] & 64) != 0;
					boolean isKnockedDown = (fighter[3] & 256) != 0;
					boolean isSpecial = (fighter[3] & 128) != 0;

					int mask = fighter[2];

					// The per-fighter tick counter wraps at 65536 and paces the CPU's decisions.
					counter = counter + 1 & 65535;

					// Mask 4096 is the special key (0 in the default layout). It starts only from
					// a plain standing or crouching state with full energy, while the opponent is
					// not powered, in a special or knocked down. commandIndex = 0 restarts the
					// recording at row 0, which also becomes this fighter's replay start.
					if (mask == 4096 && (fighter[3] == 1 || fighter[3] == 0 || isCrouched) &&
							energy >= 100 &&
							fighters[1 - fighterIndex][9] < 100 &&
							(fighters[1 - fighterIndex][3] & 128) == 0 &&
							(fighters[1 - fighterIndex][3] & 256) == 0) {

						isCrouched = false;
						commandIndex = 0;
						replayMarks[fighterIndex] = commandIndex;
						isSpecial = true;
						frameIndex = 0;
					}

					// Either fighter's special freezes both fighters: input and action flags are
					// cleared for the pass.
					if (isSpecial || (fighters[1 - fighterIndex][3] & 128) != 0) {
						mask = 0;
						isAttacking = false;
						isBlocking = false;
						isRunning = false;
						isJumping = false;
						isCrouched = false;
					}

					// The player is pushed 15 px left once, and the counter is cleared at once.
					if (fighterIndex == 0) {
						if (pushLeftTicks-- > 0) {
							mask = 8;
							x -= 15;
							pushLeftTicks = 0;
						}
					}

					if (fighterIndex == 1) {
						if ((pushRightTicks--) > 0) {
							mask = 2;
						}
					}

					// While the opponent has full power this fighter ignores input, and every 50
					// idle ticks take 50 from the opponent's power.
					if (fighters[1 - fighterIndex][9] >= 100) {
						if (animState == 1)
							drainTicks++;

						mask = 0;

						if (drainTicks >= 50) {
							fighters[1 - fighterIndex][9] -= 50;
							drainTicks = 0;
						}
					}

					int spriteOffsetX = 0;
					int spriteOffsetY = 0;

					boolean isLeft = (mask & 8) != 0;
					boolean isRight = (mask & 2) != 0;
					boolean crouchPressed = (mask & 4) != 0;
					boolean jumpPressed = (mask & 1) != 0;

					int frame = fighter[10];
					int power = fighter[9];

					// flip 0 draws facing right and 1 mirrored.
					int flip = isFacingRight ? 0 : 1;

					byte selectedCharacter = characterIds[fighterIndex];

					if (fighterIndex == 0) {

						// cameraTargetX holds the camera's tracked x. It closes half the gap per tick
						// when the gap is over 5 px: a gap of 20 gives a step of 10.
						int difference = x - cameraTargetX;

						if (!isFacingRight)
							difference -= (screenWidth >> 1);

						cameraTargetY = 20;

						if (difference != 0) {
							int step = Math.abs(difference) > 5 ? difference >> 1 : difference;
							cameraTargetX += step;
						}

						// screen shake
						if (fadeStep > 0) {
							// The shake offset is 0-4 px with a sign that alternates on the clock.
							// cameraTargetY is reset to 20 each tick, so it never accumulates.
							fadeStep--;
							cameraTargetY -= nowMillis() % 5 * ((nowMillis() / 17 & 1) == 0 ? 1 : -1);
						}

						// The camera is placed a quarter screen to the left of the tracked point.
						boardRenderer.scrollTo(cameraTargetX - (screenWidth >> 2), cameraTargetY);
					}

					// The crouch bit is taken from the mask once. isCrouched stays set until a
					// jump press, a walk, the end of a hit or a tutorial reset clears it.
					if (crouchPressed && !isCrouched) {
						mask &= ~4;
						isCrouched = true;
					}

					// A jump needs a free fighter on the ground with jumpCount 0. Pressing jump
					// while crouched only stands the fighter up.
					if (jumpPressed && !isDamaged && !isKnockedDown && !isJumping && jumpCount < 1 &&
							!isAttacking) {

						mask &= ~1;

						if (!isCrouched) {
							jumpCount++;

							// In the tutorial before lesson 2 the frame index is kept.
							if (gameMode != 1 || tutorialLesson > 1)
								frameIndex = 0;

							jumpStep = 0;

							isJumping = true;
						} else {
							resetKeys();
							isCrouched = false;
						}
					}

					// Any attack key (fire 0x10, or 0x80, 0x100, 0x200, 0x400, 0x800) starts an
					// attack, on the ground or at jump steps 5 and 6, when the fighter is free.
					if (((mask & 0x10) != 0 ||
							(mask & 0x800) != 0 ||
							(mask & 0x80) != 0 ||
							(mask & 0x100) != 0 ||
							(mask & 0x200) != 0 ||
							(mask & 0x400) != 0) &&
							(!isJumping || isJumping && jumpStep > 4 && jumpStep < 7) &&
							!isAttacking && !isDamaged && !isKnockedDown && !isBlocking) {

						boolean startAttack = true;

						// The CPU's move was placed in animState earlier; anything outside 8 to 16
						// falls back to 10.
						if (fighterIndex == 1) {
							if (animState < 8 || animState > 16) {
								animState = 10;
							}
						} else {
							// For the player, fire, 0x80 and 0x100 pick moves 10 to 12, the other
							// keys pick 13 to 15, and crouching turns them into 8 or 9. In the
							// tutorial the move is left for the lesson rules below.
							if ((mask & 0x10) == 0 && (mask & 0x80) == 0 && (mask & 0x100) == 0 ||
									gameMode == 1) {
								if (gameMode != 1) {
									animState = 13;

									if ((mask & 0x200) != 0)
										animState = 14;

									if ((mask & 0x400) != 0)
										animState = 15;

									if (isCrouched)
										animState = 9;
								}
							} else {
								animState = 10;

								if ((mask & 0x80) != 0)
									animState = 11;

								if ((mask & 0x100) != 0)
									animState = 12;

								if (isCrouched)
									animState = 8;
							}

							// The key that started the attack is pushed into commandHistory[0],
							// dropping the oldest.
							if (pressedKey != 0) {
								for (int index = 3; index > 0; index--) {
									commandHistory[0][index] = commandHistory[0][index - 1];
								}
								commandHistory[0][0] = (byte) pressedKey;
							}

							// The player's replay start is marked unless the CPU is being hit at
							// under 5 health.
							if ((fighters[1][3] & 8) == 0 || fighters[1][7] >= 5) {
								replayMarks[0] = commandIndex;
							}
						}

						// In the air the attack becomes the jump attack 16, and jumpCount 2
						// prevents a second one.
						if (jumpCount == 1 && gameMode != 1) {
							animState = 16;
							jumpCount = 2;
						}

						// In the tutorial the attack stays as move 1 until the lesson code below
						// picks a real move.
						if (gameMode == 1 && jumpCount != 2)
							animState = 1;

						if (startAttack) {

							hitLanded = 0;

							// frameIndex -1 makes the increment in the attack block show frame 0
							// first.
							if (gameMode != 1)
								frameIndex = -1;

							isAttacking = true;

							boolean repeatedPattern = false;

							// On hard, once more than 5 hits are counted, one move making up more
							// than half of them counts as a repeated pattern.
							if (cpuDifficulty == 1 && fighterIndex == 0 && hitTotal > 5) {
								for (int e = attackHitCounts.length - 1; e > 0; e--) {
									if (attackHitCounts[e] > (hitTotal >> 1))
										repeatedPattern = true;
								}
							}

							// repeated attacks let the opponent counter
							if (fighterIndex == 0 && gameMode != 1 &&
									(comboCount == 3 && animState == attackHistory[2] || repeatedPattern)) {

								if (comboCount == 3 && fighterIndex == 0 && cpuDifficulty == 1) {
									comboCount = 0;
								}

								// The statistics start over after each counter attempt.
								attackHitCounts = new int[9];
								hitTotal = 0;

								if (fighters[0][9] < 100) {

									int distance = Math.abs(x - fighters[1][0]);

									// The counter starts only if the CPU is free (checked with the
									// attacking bit) and within 120 px.
									if (canAcceptInput(4, fighters[1][3]) && distance < 120) {

										int counterMove;

										// This loop has no bound. It moves the opponent 8 px per
										// try until pickCounterMove returns something other than
										// -1.
										for (counterMove = pickCounterMove(animState - 8, x, fighters[1][0]);
												counterMove == -1;
												counterMove = pickCounterMove(animState - 8, x, fighters[1][0])) {
											fighters[1][0] += (!isFacingRight ? 8 : -8);
										}

										// Move 16 from counterMoves is answered with a jump rather
										// than an attack.
										if (counterMove == 16) {
											replayMarks[1] = commandIndex;
											fighters[1 - fighterIndex][3] |= 32;
										} else {
											replayMarks[1] = commandIndex;
											// Setting the player's hitLanded to 1 means the
											// player's current attack can no longer register a
											// hit.
											hitLanded = 1;
											fighters[1 - fighterIndex][3] |= 4;
											fighters[1 - fighterIndex][5] = counterMove;
											fighters[1 - fighterIndex][4] = 0;
											fighters[1 - fighterIndex][8] = 0;
										}
									}
								}
							}

							if (fighterIndex == 0) {
								// This gives 30 ticks when cpuDifficulty is 0 and 10 when it is 1.
								// Above, it holds back the CPU's out-of-range attacks.
								attackCooldown = 30 - cpuDifficulty * 20;
								resetKeys();
							}
						}

						isRight = false;
						isLeft = false;
					}

					if (fighterIndex == 0 && attackCooldown > 0) {
						attackCooldown--;
					}

					// Mask 64 is the block key (9 in the default layout). A block needs a free
					// fighter on the ground.
					if ((mask & 64) != 0 && !isBlocking && !isDamaged && !isAttacking
							&& jumpCount == 0 && !isKnockedDown) {

						isBlocking = true;

						if (gameMode != 1 || tutorialLesson > 0)
							frameIndex = 0;

						resetKeys();
					}

					// Tutorial: each phase unlocks more moves
					if (gameMode == 1) {
						comboCount = 0;
						messageTimer = 0;
						// Health, power, energy and the clock base are pinned on every tick, so
						// nothing is lost and time never runs out.
						fighters[0][7] = 100;
						fighters[1][7] = 100;
						fighters[0][9] = 0;
						fighters[1][9] = 0;
						fighters[0][17] = 0;
						fighters[1][17] = 0;
						comboCount = 0;
						elapsedBaseMs = System.currentTimeMillis();

						// keyBuffer[13] is the left soft key. It advances to the next lesson, up
						// to 12, and resets both fighters' poses and this fighter's flags.
						if (keyBuffer[13] == 1 && tutorialLesson < 12) {
							int nextPhase;
							if (tutorialLesson < 12) {
								tutorialLesson = nextPhase = tutorialLesson + 1;
							} else {
								nextPhase = 0;
							}
							tutorialLesson = nextPhase;
							resetKeys();
							fighters[0][4] = 0;
							fighters[1][4] = 0;
							fighters[0][3] = 1;
							isJumping = false;
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
							isLeft = false;
							isRight = false;
						}

						// Lessons 0 to 3 clear the actions not yet taught: 0 leaves walking only,
						// 1 adds jumping, 2 blocking and 3 crouching.
						if (tutorialLesson == 0) {
							isJumping = false;
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
						} else if (tutorialLesson == 1) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
						} else if (tutorialLesson == 2) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
						} else if (tutorialLesson == 3) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
						} else if (tutorialLesson == 4) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								animState = 8;
								frameIndex = -1;
							}
							if (commandHistory[fighterIndex][0] == KEY_NUM7 || commandHistory[fighterIndex][0] == KEY_POUND
									|| commandHistory[fighterIndex][0] == KEY_STAR || commandHistory[fighterIndex][0] == KEY_NUM3
									|| commandHistory[fighterIndex][0] == KEY_NUM1) {
								isAttacking = false;
							}
						} else if (tutorialLesson == 5) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (animState == 1) {
								isAttacking = false;
							}
						} else if (tutorialLesson == 6) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] == KEY_NUM5 && isAttacking && animState == 1) {
								animState = 10;
								frameIndex = -1;
							} else if (animState == 1) {
								isAttacking = false;
							}
						} else if (tutorialLesson == 7) {
							if (isLeft) {
								animTimer = 0;
							}
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if ((commandHistory[fighterIndex][0] == KEY_NUM7 || commandHistory[fighterIndex][0] == KEY_STAR
										|| commandHistory[fighterIndex][0] == KEY_POUND) && animState == 1) {
									isAttacking = false;
								}
							} else {
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animState = 11;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 10;
								} else {
									isAttacking = false;
								}
								frameIndex = -1;
							}
							animTimer++;
						} else if (tutorialLesson == 8) {
							if (isRight) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft) {
								animTimer = 0;
								subPhase = 15;
							}
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if ((commandHistory[fighterIndex][0] == KEY_NUM7 || commandHistory[fighterIndex][0] == KEY_STAR
										|| commandHistory[fighterIndex][0] == KEY_POUND) && animState == 1) {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[fighterIndex][0] == KEY_NUM3) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (tutorialLesson == 9) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isRight) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft) {
								animTimer = 0;
								subPhase = 15;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if (commandHistory[fighterIndex][0] != KEY_NUM7 && commandHistory[fighterIndex][0] != KEY_STAR
										&& commandHistory[fighterIndex][0] != KEY_POUND || !isAttacking || animState != 1) {
									if (animState == 1) {
										isAttacking = false;
									}
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 13;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[fighterIndex][0] == KEY_NUM3) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (tutorialLesson == 10) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isRight) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft) {
								animTimer = 0;
								subPhase = 15;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if (commandHistory[fighterIndex][0] != KEY_NUM7 && commandHistory[fighterIndex][0] != KEY_STAR
										&& commandHistory[fighterIndex][0] != KEY_POUND || !isAttacking || animState != 1) {
									if (animState == 1) {
										isAttacking = false;
									}
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 13;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_STAR) {
									animState = 14;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[fighterIndex][0] == KEY_NUM3) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (tutorialLesson == 11) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isRight) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft) {
								animTimer = 0;
								subPhase = 15;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if ((commandHistory[fighterIndex][0] == KEY_NUM7 || commandHistory[fighterIndex][0] == KEY_STAR
										|| commandHistory[fighterIndex][0] == KEY_POUND) && isAttacking && animState == 1) {
									if (commandHistory[fighterIndex][0] == KEY_NUM7) {
										animState = 13;
										frameIndex = -1;
									} else if (commandHistory[fighterIndex][0] == KEY_STAR) {
										animState = 14;
										frameIndex = -1;
									} else {
										frameIndex = -1;
										animState = 15;
									}
								}
							} else {
								animState = 10;
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[fighterIndex][0] == KEY_NUM3) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							if (animState == 1) {
								isAttacking = false;
							}
							animTimer++;
							subPhase++;
						} else if (tutorialLesson == 12) {
							if (fighterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isRight && !isJumping) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft && !isJumping) {
								animTimer = 0;
								subPhase = 15;
							}
							if (isJumping && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM7 && jumpCount == 1) {
									jumpCount = 2;
									animState = 16;
									frameIndex = -1;
								}
							} else if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[fighterIndex][0] == KEY_NUM5) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[fighterIndex][0] == KEY_NUM7) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[fighterIndex][0] != KEY_NUM5 && commandHistory[fighterIndex][0] != KEY_NUM1
									&& commandHistory[fighterIndex][0] != KEY_NUM3 || !isAttacking || animState != 1) {
								if ((commandHistory[fighterIndex][0] == KEY_NUM7 || commandHistory[fighterIndex][0] == KEY_STAR
										|| commandHistory[fighterIndex][0] == KEY_POUND) && isAttacking && animState == 1) {
									if (commandHistory[fighterIndex][0] == KEY_NUM7) {
										animState = 13;
										frameIndex = -1;
									} else if (commandHistory[fighterIndex][0] == KEY_STAR) {
										animState = 14;
										frameIndex = -1;
									} else {
										animState = 15;
										frameIndex = -1;
									}
								}
							} else {
								animState = 10;
								if (commandHistory[fighterIndex][0] == KEY_NUM1) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[fighterIndex][0] == KEY_NUM3) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							if (animState == 1) {
								isAttacking = false;
							}
							animTimer++;
							subPhase++;
						}
					}

					// Walking
					if (!isLeft && !isRight || isDamaged || isAttacking || isBlocking || isKnockedDown) {
						if (!isLeft && !isRight) {
							isRunning = false;
						}
					} else {
						isCrouched = false;

						if (!isFacingRight && isRight && jumpCount > 0) {
							isRight = false;
						}
						if (isFacingRight && isLeft && jumpCount > 0) {
							isLeft = false;
						}

						// Character 0 skips the walk start-up frames when walking away from the
						// opponent.
						if (selectedCharacter == 0 && (x < fighters[1 - fighterIndex][0] && isLeft
								|| x > fighters[1 - fighterIndex][0] && isRight)
								&& frameIndex < moveFrames[selectedCharacter][2].length) {
							frameIndex = moveFrames[selectedCharacter][2].length;
						}

						int walkAnim;
						// Frame indexes below the length of move 2 play its start-up frames, then
						// move 3 loops when walking toward the opponent and move 4 when walking
						// away.
						if (frameIndex < moveFrames[selectedCharacter][2].length) {
							walkAnim = 2;
							frame = lookupMoveFrame(selectedCharacter, walkAnim, frameIndex);
							spriteOffsetX = lookupFrameOffset(selectedCharacter, walkAnim, frameIndex, isFacingRight);
						} else {
							walkAnim = 3;
							if (x < fighters[1 - fighterIndex][0] && isLeft
									|| x > fighters[1 - fighterIndex][0] && isRight) {
								walkAnim = 4;
							}
							frame = lookupMoveFrame(selectedCharacter, walkAnim,
									frameIndex - moveFrames[selectedCharacter][2].length);
						}

						frameIndex++;

						// Reaching the end of move 2 marks the fighter as running; past the end of
						// the loop it wraps to the loop start.
						if (frameIndex == moveFrames[selectedCharacter][2].length) {
							isRunning = true;
						} else if (frameIndex > moveFrames[selectedCharacter][walkAnim].length
								+ moveFrames[selectedCharacter][2].length) {
							frameIndex = moveFrames[selectedCharacter][2].length;
						}

						// On the ground, the facing bit becomes set when the opponent is at a
						// larger x, as the CPU's is set before this loop.
						if (x > fighters[1 - fighterIndex][0] && isLeft && jumpCount == 0) {
							isFacingRight = false;
						}
						if (x < fighters[1 - fighterIndex][0] && isRight && jumpCount == 0) {
							isFacingRight = true;
						}

						// Pixels per tick: 10 in the air, 2 for the player before running, and 4
						// otherwise.
						int steps = isJumping ? 10 : !isRunning && fighterIndex != 1 ? 2 : 4;

						if (isLeft) {
							// Steps stop once the fighter is within 40 px of the opponent on the
							// side it is walking toward, so it cannot walk into or past the
							// opponent.
							while (steps-- > 0 && !(isNear(x, y, fighters[1 - fighterIndex][0],
									fighters[1 - fighterIndex][1]) && x >= fighters[1 - fighterIndex][0])) {
								x--;
							}
						}

						if (isRight) {
							while (steps-- > 0 && !(isNear(x, y, fighters[1 - fighterIndex][0],
									fighters[1 - fighterIndex][1]) && x <= fighters[1 - fighterIndex][0])) {
								x++;
							}
						}

						// Steps left over mean the fighter was blocked, so the walk starts over.
						if (steps > 0) {
							frameIndex = 0;
							isRunning = false;
						}
					}

					// Attacking
					if (isAttacking && !isBlocking) {
						frameIndex++;
						frame = lookupMoveFrame(selectedCharacter, animState, frameIndex);
						// flip 4 is set for two particular frames, and 1 - flip inverts the value
						// when facing left.
						flip = 0;

						if (characterIds[fighterIndex] == 0 && animState == 15 && frame == 39
								|| animState == 9 && frame == 59) {
							flip = 4;
						}
						if (characterIds[fighterIndex] == 2 && (frame == 31 || frame == 32)) {
							spriteOffsetY = 15;
						}
						if (characterIds[fighterIndex] == 1 && frame == 37) {
							spriteOffsetY = 38;
						}
						if (!isFacingRight) {
							flip = 1 - flip;
						}

						spriteOffsetX = lookupFrameOffset(selectedCharacter, animState, frameIndex, isFacingRight);

						// The hit is tested once per held pair, on the frame that differs from the
						// one before and repeats in the next, and only while this attack has not
						// landed yet.
						if (frame != lookupMoveFrame(selectedCharacter, animState, frameIndex - 1)
								&& frame == lookupMoveFrame(selectedCharacter, animState, frameIndex + 1) && hitLanded == 0) {

							// Move 12 skips one frame at its hit point.
							if (animState == 12) {
								frameIndex++;
							}

							// reach is the position of the sprite's front edge (offset plus half
							// its width toward the facing side) minus the opponent's x, with the
							// sign flipped when facing right.
							int reach = x + spriteOffsetX
									+ (boardRenderer.getSpriteWidth(fighterIndex, frame) * (!isFacingRight ? -1 : 1) >> 1)
									- fighters[1 - fighterIndex][0];

							if (isFacingRight) {
								reach *= -1;
							}

							// The target must not already be damaged or knocked down.
							if ((reach < 20 || Math.abs(reach) < 20) && (fighters[1 - fighterIndex][3] & 8) == 0
									&& (fighters[1 - fighterIndex][3] & 0x100) == 0) {

								// Move 9 against a jumping opponent does not hit; it only clears
								// this fighter's full power.
								if (animState == 9 && (fighters[1 - fighterIndex][3] & 0x20) != 0) {
									if (power >= 100) {
										power = 0;
									}
								} else {
									// These counters feed the repeated-pattern check above.
									if (fighterIndex == 0 && cpuDifficulty == 1) {
										attackHitCounts[animState - 8]++;
										hitTotal++;
									}

									if (fighterIndex == 0) {
										attackHistory[comboCount] = animState;
										if (comboCount > 0) {
											if (attackHistory[comboCount] != attackHistory[comboCount - 1]) {
												comboCount = 0;
											} else if (comboCount < 3) {
												comboCount++;
											}
										} else {
											comboCount++;
										}
									}

									// A block stops most attacks, but a low move 8 still hits a
									// standing block and move 9 is never blocked.
									boolean blocked = (fighters[1 - fighterIndex][3] & 0x10) != 0;

									if (blocked && animState == 8 && (fighters[1 - fighterIndex][3] & 0x40) == 0) {
										blocked = false;
									}
									if (blocked && animState == 9) {
										blocked = false;
									}

									hitLanded = 1;

									// The defender goes into the damaged state from frame 0, and
									// its attack and jump are cancelled.
									fighters[1 - fighterIndex][4] = 0;
									fighters[1 - fighterIndex][3] |= 8;
									fighters[1 - fighterIndex][3] &= ~4;
									fighters[1 - fighterIndex][6] = 0;

									int damage = computeDamage(animState, characterIds[1 - fighterIndex],
											characterIds[1 - fighterIndex]);

									if (blocked) {
										damage = 0;
										// A blocked hit does no damage and shows the defender's
										// block-stun move 6.
										fighters[1 - fighterIndex][5] = 6;
										comboHits = 0;
									} else {
										// comboHits counts hits landed less than 2 seconds apart.
										if (elapsedSeconds() - lastHitTime < 2L) {
											lastHitTime = (int) elapsedSeconds();
											comboHits++;
										} else {
											lastHitTime = (int) elapsedSeconds();
											comboHits = 0;
										}

										spawnEffect(animState - 8, x + spriteOffsetX, y, isFacingRight ? 0 : 1,
												selectedCharacter, fighterIndex, frameIndex);

										// 17 is the hit reaction; 19, the knockdown, is used below
										// for moves 9, 12 and 15 and for hits in the air.
										fighters[1 - fighterIndex][5] = 17;

										if (animState == 9 || animState == 12 || animState == 15) {
											messageTimer = 10;

											if (fighterIndex == 0) {
												messageId = 108 + nowMillis() / 13 % 3;
											} else {
												messageId = 111 + nowMillis() / 13 % 3;
											}

											if (fighters[1 - fighterIndex][6] >> 24 > 0) {
												fighters[1 - fighterIndex][6] = 0;
												fighters[1 - fighterIndex][3] &= ~0x20;
												fighters[1 - fighterIndex][5] = 19;
											}

											if (animState == 9) {
												fighters[1 - fighterIndex][3] &= ~0x20;
												fighters[1 - fighterIndex][5] = 19;
											}
										}

										// From the third combo hit, each unblocked hit adds 34
										// energy, so three such hits fill it.
										if (comboHits > 2) {
											if (energy < 100 && !blocked) {
												energy += 34;
											}

											if (energy >= 100) {
												energy = 100;

												// The first time the player's energy fills,
												// hintState 2 holds the fight on message 125 until
												// select.
												if (fighterIndex == 0 && hintState == 1) {
													hintState = 2;
													messageTimer = 10;
													messageId = 125;
													pauseStartMs = System.currentTimeMillis();
												} else {
													messageTimer = 10;
													messageId = 124;
													displayedHits = comboHits - 2;
												}
											} else {
												messageTimer = 10;
												messageId = 124;
												displayedHits = comboHits - 2;
											}
										}
									}

									// Full power doubles this hit, knocks the defender down,
									// flashes the screen and is used up.
									if (power >= 100) {
										comboHits = 0;
										flashPending = true;
										power = 0;
										damage <<= 1;
										fighters[1 - fighterIndex][5] = 19;
										midlet.vibrate(1000);
									} else if (!blocked) {
										midlet.vibrate(1000);
										power += 15;

										if (power >= 100) {
											fighters[1 - fighterIndex][16] = 0;
											power = 100;
										}

										energy += 4;

										if (energy > 100) {
											energy = 100;
										}

										if (fighterIndex == 0 && hintState == 1 && energy == 100) {
											hintState = 2;
											messageTimer = 10;
											messageId = 125;
											pauseStartMs = System.currentTimeMillis();
										}
									} else {
										midlet.vibrate(1000);
									}

									// Health may go below zero here. The knockout check below
									// uses <= 0.
									fighters[1 - fighterIndex][7] -= damage;
								}
							}
						}

						if (frameIndex == moveFrames[selectedCharacter][animState].length) {

							// After move 10 landed by the player, or moves 11 and 12 by anyone, a
							// fighter out of close range steps 6 px forward.
							if ((hitLanded == 1 && fighterIndex == 0 && animState == 10 || animState == 11 || animState == 12)
									&& Math.abs(x - fighters[1 - fighterIndex][0]) > hitRanges[fighterIndex]
									&& gameMode != 1) {
								x += !isFacingRight ? -6 : 6;
							}

							// Half the time, by the clock, a player attack ending near a free CPU
							// is answered with move 10.
							if (fighterIndex == 0 && (nowMillis() / 17 & 1) == 0 && gameMode != 1
									&& (fighters[1 - fighterIndex][3] & 8) == 0
									&& Math.abs(x - fighters[1 - fighterIndex][0]) < hitRanges[fighterIndex] + 20
									&& (fighters[1 - fighterIndex][3] & 4) == 0
									&& (fighters[1 - fighterIndex][3] & 0x100) == 0) {
								fighters[1 - fighterIndex][8] = 0;
								fighters[1 - fighterIndex][3] |= 4;
								fighters[1 - fighterIndex][5] = 10;
								fighters[1 - fighterIndex][4] = 0;
							}

							frameIndex = 0;
							isAttacking = false;

							// A player within 80 px of the right end of the map is pushed back
							// left for a few ticks, and a CPU at a map x below half the screen
							// width is pushed right.
							if (fighterIndex == 0 && boardRenderer.mapPixelWidthLimit - x < 80) {
								pushLeftTicks = nowMillis() / 17 % 20;
							}

							if (fighterIndex == 1 && x < screenWidth >> 1) {
								pushRightTicks = nowMillis() / 17 % 20;
							}

							// In the tutorial each finished attack returns the fighter to
							// animState 0.
							if (gameMode == 1) {
								animTimer = 15;
								subPhase = 15;
								animState = 0;
							}
						}
					}

					// Jumping, falling and standing
					if (!isDamaged && !isKnockedDown && !isBlocking && !isSpecial) {
						if (isJumping) {
							jumpStep++;

							// The jump arc, with c = jumpStepHeight: steps 0-1 hold, 2-3 rise c, 4-5
							// rise c>>2, 6-7 fall c>>2, 8-11 fall c, and 12 lands. With c = 16
							// that is 40 up and 72 down, so the clamp below is what stops the
							// fighter at ground level.
							if (jumpStep >= 2) {
								if (jumpStep < 4) {
									y -= jumpStepHeight;
								} else if (jumpStep < 6) {
									y -= jumpStepHeight >> 2;
								} else if (jumpStep < 8) {
									y += jumpStepHeight >> 2;
								} else if (jumpStep < 12) {
									y += jumpStepHeight;
								} else {
									isJumping = false;
									jumpStep = 0;
								}
							}

							// On the ground of the jump arc, the frame comes from move 5 at half
							// the step.
							if (!isAttacking) {
								frame = lookupMoveFrame(selectedCharacter, 5, jumpStep >> 1);
								spriteOffsetX = lookupFrameOffset(selectedCharacter, 5, jumpStep >> 1, isFacingRight);
							}

							y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);
						} else {
							// Off the ground and not jumping, the fighter falls 10 px per tick; on
							// the ground jumpCount is cleared.
							if (y < groundY - anchorOffsets[0]) {
								y += 10;
							} else {
								jumpCount = 0;
							}

							y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);

							if (!isLeft && !isRight && !isAttacking && !isDamaged) {
								animState = 1;

								// The idle loop plays at half speed normally and at quarter speed
								// while the opponent has full power.
								int slowdown = fighters[1 - fighterIndex][9] == 100 ? 2 : 1;

								frameIndex = (frameIndex + 1) % (moveFrames[selectedCharacter][1].length << slowdown);
								frame = lookupMoveFrame(selectedCharacter, 1, frameIndex >> slowdown);
								spriteOffsetX = lookupFrameOffset(selectedCharacter, 1, frameIndex >> slowdown, isFacingRight);

								if (isCrouched) {
									frame = lookupMoveFrame(selectedCharacter, 7, frameIndex);
									spriteOffsetX = lookupFrameOffset(selectedCharacter, 7, frameIndex, isFacingRight);
								}
							}

							// A fighter still landing (jumpCount above 0) shows jump frame 0.
							if (jumpCount > 0 && !isAttacking) {
								frame = lookupMoveFrame(selectedCharacter, 5, 0);
							}
						}
					}

					// Taking a hit
					if (isDamaged) {
						// jumpCount 2 blocks jumping until the check below finds it on the ground.
						jumpCount = 2;
						comboHits = 0;
						isJumping = false;
						jumpStep = 0;

						// The CPU at 5 health or less shows message 114 at the start of a hit in
						// seconds that are multiples of 4; character 4 gets message 115.
						if (frameIndex == 0 && fighterIndex == 1 && health <= 5 && (elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 114;

							if (selectedCharacter == 4) {
								messageId = 115;
							}
						}

						// On a roughly 1-in-4 clock test on hit frame 2, an AI above 10 health may
						// break out with attack 10, only when cpuDifficulty is 0.
						if (health <= 0) {
							animState = 19;
						} else if (!isBlocking && fighterIndex == 1 && gameMode != 1
								&& (fighters[1 - fighterIndex][3] & 0x80) == 0 && health > 10
								&& (nowMillis() & 3) == 0 && frameIndex == 2 && animState != 19 && cpuDifficulty == 0
								&& fighters[0][9] < 100) {
							hitLanded = 0;
							isAttacking = true;
							animState = 10;

							if (gameMode != 1) {
								x -= 10;
							}

							frameIndex = 0;
							isDamaged = false;
						}

						// knockback
						if ((fighters[1 - fighterIndex][3] & 0x80) == 0 && !isBlocking) {
							// Knockback moves the fighter away from the attacker by (10 - frame) /
							// 2 px per frame, 5 px on frame 0. On easy, the CPU is not pushed
							// while the player's combo count is above 1.
							if (cpuDifficulty != 0) {
								if (health > 0 && gameMode != 1) {
									x += (fighters[1 - fighterIndex][3] & 1) == 0 ? -(10 - frameIndex) >> 1 : 10 - frameIndex >> 1;
								}
							} else if ((fighterIndex == 1 && comboCount <= 1 || fighterIndex == 0) && health > 0 && gameMode != 1) {
								x += (fighters[1 - fighterIndex][3] & 1) == 0 ? -(10 - frameIndex) >> 1 : 10 - frameIndex >> 1;
							}
						}

						frame = lookupMoveFrame(selectedCharacter, animState, frameIndex);
						spriteOffsetX = lookupFrameOffset(selectedCharacter, animState, frameIndex, isFacingRight);

						// At the end of the hit animation a fighter still alive recovers, lying
						// down first after move 19. A fighter at 0 health or less gets -100, the
						// knockout mark.
						if (frameIndex++ >= moveFrames[selectedCharacter][animState].length - 1) {
							if (health > 0) {
								if (animState == 19) {
									isKnockedDown = true;
									recoverTicks = 0;
								}

								isCrouched = false;
								frameIndex = 0;
								isDamaged = false;
							} else {
								health = -100;
							}
						}

						// Damaged fighters fall 5 px per tick until they reach the ground.
						if (y < groundY - anchorOffsets[0]) {
							y += 5;
						} else {
							jumpCount = 0;
						}

						y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);
					}

					// Lying on the floor and getting up
					if (isKnockedDown) {
						// Lies for more than (100 - health) / 3 ticks before the get-up frames; 40
						// health gives 20 ticks.
						animState = 20;
						frame = lookupMoveFrame(selectedCharacter, 20, frameIndex);
						spriteOffsetX = lookupFrameOffset(selectedCharacter, 20, frameIndex, isFacingRight);

						if (recoverTicks++ > (100 - health) / 3) {
							if (frameIndex++ > moveFrames[selectedCharacter][animState].length) {
								recoverTicks = 0;
								isKnockedDown = false;
								frameIndex = 0;

								// When getting up, the AI attacks with 8 or 9 if the tick counter
								// is a multiple of level (6 - size, times 4 when cpuDifficulty is 0).
								int level = 5 - powerBars[characterIds[1]] + 1;

								if (cpuDifficulty == 0) {
									level <<= 2;
								}

								if (fighterIndex == 1 && counter % level == 0 && health > 10
										&& fighters[0][9] < 100 && gameMode != 1) {
									animState = 8 + (nowMillis() & 1);
									frameIndex = 1;
									isAttacking = true;
									hitLanded = 0;
								}
							}
						} else {
							// While waiting, the last frame of move 19 is shown, because index 50
							// clamps to the end.
							frame = lookupMoveFrame(selectedCharacter, 19, 50);
							spriteOffsetX = lookupFrameOffset(selectedCharacter, 19, 50, isFacingRight);
						}
					}

					// Blocking resets the opponent's combo hits and lasts 5 ticks unless the
					// fighter is being hit.
					if (isBlocking) {
						fighters[1 - fighterIndex][15] = 0;

						if (!isDamaged && frameIndex++ > 4) {
							frameIndex = 0;
							isBlocking = false;
						}

						// Frame 1 of the block pose (6 standing, 21 crouching) shows while the
						// blocker is being hit.
						frame = lookupMoveFrame(selectedCharacter, isCrouched ? 21 : 6, isDamaged ? 1 : 0);
						spriteOffsetX = lookupFrameOffset(selectedCharacter, isCrouched ? 21 : 6, isDamaged ? 1 : 0, isFacingRight);
					}

					// Special move
					if (isSpecial) {
						// Power is cleared and energy drains 4 per tick, so a full 100 lasts 25
						// ticks.
						power = 0;
						energy -= 4;

						if (energy < 0) {
							energy = 0;
						}

						frame = lookupMoveFrame(selectedCharacter, 22, frameIndex);

						if (characterIds[fighterIndex] == 0 && frame == 39) {
							flip = 4;
						}

						spriteOffsetX = lookupFrameOffset(selectedCharacter, 22, frameIndex, isFacingRight);

						int effectType = attackForFrame(selectedCharacter, frame);

						// Hits are tested on the first frame of each held pair in move 22.
						if (frame != lookupMoveFrame(selectedCharacter, 22, frameIndex - 1)
								&& frame == lookupMoveFrame(selectedCharacter, 22, frameIndex + 1)) {

							int reach = x + spriteOffsetX
									+ (boardRenderer.getSpriteWidth(fighterIndex, frame) * (!isFacingRight ? -1 : 1) >> 1)
									- fighters[1 - fighterIndex][0];

							if (isFacingRight) {
								reach *= -1;
							}

							if (reach < 20 || Math.abs(reach) < 20) {
								cooldown = 1;

								if (effectType != -1) {
									spawnEffect(effectType - 8, x + spriteOffsetX, y, isFacingRight ? 0 : 1,
											selectedCharacter, fighterIndex, 0);
								}

								// On the first frame of the last held pair the special deals 15
								// damage, down to 0, and knocks the opponent down. Other held
								// frames only stun it with move 17.
								if (frameIndex + 1 == findDuplicateIndex(selectedCharacter, 22)) {
									fighters[1 - fighterIndex][6] = 0;
									fighters[1 - fighterIndex][3] &= ~0x20;
									attackCooldown = 10;
									fighters[1 - fighterIndex][4] = 0;
									fighters[1 - fighterIndex][3] |= 8;
									fighters[1 - fighterIndex][3] &= ~4;
									fighters[1 - fighterIndex][2] = 0;
									fighters[1 - fighterIndex][5] = 19;
									midlet.vibrate(1000);
									fighters[1 - fighterIndex][7] -= 15;

									if (fighters[1 - fighterIndex][7] < 0) {
										fighters[1 - fighterIndex][7] = 0;
									}
								} else if (frameIndex != moveFrames[selectedCharacter][22].length - 1) {
									fighters[1 - fighterIndex][4] = 0;
									fighters[1 - fighterIndex][3] |= 8;
									fighters[1 - fighterIndex][5] = 17;
									midlet.vibrate(2000);
								}
							}
						}

						// The special ends after the frame index passes the length of move 22.
						if (frameIndex++ >= moveFrames[selectedCharacter][22].length) {
							frameIndex = 0;
							isSpecial = false;
						}
					}

					// x is kept 20 px inside the current scroll range.
					int clampedX = boardRenderer.clamp(x, boardRenderer.minScrollX + 20, boardRenderer.mapPixelWidth - 20);

					// Health reaches -100 only when a losing hit animation has finished, above.
					// The commandCount check captures the replay marks just once. When fighter 0
					// goes down, the replay starts at fighter 1's last attack, and the other way
					// round.
					if (health <= -100) {
						if (commandCount == 0) {
							animFrame = replayMarks[0];

							if (fighterIndex == 0) {
								animFrame = replayMarks[1];
							}

							commandCount = commandIndex;
						}

						for (byte slot = 0; slot < 4; slot++) {
							freeEffectSlot(slot);
						}
					}

					fighter[16] = drainTicks;
					fighter[17] = energy;
					fighter[10] = frame;
					fighter[9] = power;
					fighter[0] = clampedX;
					fighter[1] = y;
					fighter[5] = animState;
					fighter[13] = counter;
					fighter[4] = frameIndex;
					fighter[7] = health;
					fighter[11] = recoverTicks;
					fighter[8] = hitLanded;
					fighter[14] = lastHitTime;
					fighter[15] = comboHits;
					// Bits 24-31 hold jumpStep and bits 16-23 hold jumpCount, and the low 16 bits
					// are always written as zero. For example, jumpStep 5 with jumpCount 1 packs
					// to 0x05010000. Checks elsewhere such as "(fighters[1][6] >> 16) == 0" are
					// therefore true only when both fields are zero.
					fighter[6] = (jumpStep << 24 & ~0xffffff) + (jumpCount << 16 & 0xff0000);
					// This bit layout must match the reads above and every test on
					// fighters[x][3] elsewhere: 1 facing, 2 running, 4 attacking, 8 damaged, 16
					// blocking, 32 jumping, 64 crouched, 128 special, 256 knocked down.
					fighter[3] = (isFacingRight ? 1 : 0) | (isRunning ? 2 : 0) | (isAttacking ? 4 : 0) | (isDamaged ? 8 : 0)
							| (isBlocking ? 16 : 0) | (isJumping ? 32 : 0) | (isCrouched ? 64 : 0) | (isSpecial ? 128 : 0)
							| (isKnockedDown ? 256 : 0);

					// record for the replay
					if (replayState == 1) {
						drawCommands[commandIndex][0] = 1;
						drawCommands[commandIndex][1] = (short) (clampedX + spriteOffsetX);
						drawCommands[commandIndex][2] = (short) (y + spriteOffsetY);
						drawCommands[commandIndex][3] = (short) frame;
						drawCommands[commandIndex][4] = (short) fighterIndex;
						drawCommands[commandIndex][5] = (short) flip;
						commandIndex++;
					}

					boardRenderer.queueEvent(clampedX + spriteOffsetX, y + spriteOffsetY, frame, fighterIndex, flip);
				}

				// Effects run after both fighters, so their rows and the -1 end row follow the
				// fighter rows of this tick.
				updateEffects();

				// The replay buffer has 100 rows and gets at most two per tick. Past 90 rows, the
				// oldest 10 are dropped and every index into the buffer moves down by 10 with
				// them. replayMarks may then go negative; the replay start clamps that to 0. This
				// only happens while no knockout has been captured.
				if (commandIndex > 90 && commandCount == 0) {

					for (int index = 0; index < 90; index++) {
						for (int j = 0; j < 6; j++) {
							drawCommands[index][j] = drawCommands[index + 10][j];
						}
					}

					commandIndex -= 10;

					replayMarks[0] -= 10;
					replayMarks[1] -= 10;
				}

				// On the tick a knockout is captured, playback begins. commandCount becomes the
				// rows recorded, at most 99, and commandIndex jumps to the captured start, then
				// past the next -1 row so playback begins on a tick boundary.
				if (commandCount != 0 && replayState == 1) {

					replayState = 2;

					commandCount = commandIndex > 99 ? 99 : commandIndex;

					commandIndex = animFrame < 0 ? 0 : animFrame;

					for (int index = commandIndex; index <= (100 - 1); index++) {
						if (drawCommands[index][0] == -1) {
							commandIndex = (byte) (index + 1);
							break;
						}
					}
				}

				repaint();
				serviceRepaints();

				// While the special hint shows, the fight waits here. Select without fire resumes
				// and adds the paused time to the clock base.
				while (hintState == 2) {
					messageTimer = 9;

					if (isSelectPressed() && !isKey8Pressed()) {
						elapsedBaseMs += System.currentTimeMillis() - pauseStartMs;

						hintState = 3;
						messageTimer = 0;

						break;
					}

					resetKeys();
					repaint();
					serviceRepaints();

					// Target ~15 FPS
					while (System.currentTimeMillis() - tickStart < 65) {
						try { Thread.yield(); } catch (Exception ex) { }
					}
				}

				// The right soft key, or hideNotify having set screen 32, opens the pause menu;
				// the tutorial opens the quit prompt (36) instead.
				if (isKey14Pressed() || screenState == 32) {
					pauseStartMs = System.currentTimeMillis();

					resetKeys();
					screenState = 32;

					if (gameMode == 1)
						screenState = 36;

					sound.stopSound();

					while (screenState == 32 || screenState == 36) {

						// Pause menu
						while (screenState == 32) {
							tickStart = System.currentTimeMillis();

							// Pause menu: 0 resume, 1 sound mode, 2 quit, 3 volume.
							if (isKey1Pressed()) {
								selectedIndex = stepCursorUp(3);
							}

							if (isKey6Pressed()) {
								selectedIndex = stepCursorDown(3);
							}

							if (isKey2Pressed() && selectedIndex == 3) {
								sound.volumeDown();
							}

							if (isKey5Pressed() && selectedIndex == 3) {
								sound.volumeUp();
							}

							if (isSelectPressed()) {

								if (selectedIndex == 0) {
									// The time spent paused is added to the clock base, so the
									// round clock continues from where it stopped.
									elapsedBaseMs += System.currentTimeMillis() - pauseStartMs;

									screenState = 30;
									sound.playBackground(characterIds[0]);
								}

								if (selectedIndex == 1) {
									// soundMode cycles 0, 1, 2.
									soundMode = (byte) ((soundMode + 1) % 3);
								}

								if (selectedIndex == 2)
									screenState = 36;
							}

							resetKeys();

							repaint();
							serviceRepaints();

							// Target ~15 FPS
							while (System.currentTimeMillis() - tickStart < 65) {
								try { Thread.yield(); } catch (Exception ex) { }
							}
						}

						// Quit confirmation
						while (screenState == 36) {
							tickStart = System.currentTimeMillis();

							if (isKey1Pressed()) {
								selectedIndex = stepCursorUp(1);
							}

							if (isKey6Pressed()) {
								selectedIndex = stepCursorDown(1);
							}

							// Entry 0 quits to the main menu (screen 12 in the tutorial), which
							// ends the fight loop; entry 1 returns to pause, or straight back to
							// play in the tutorial.
							if (isSelectPressed()) {
								if (selectedIndex == 0) {
									elapsedBaseMs += System.currentTimeMillis() - pauseStartMs;
									resetKeys();
									screenState = 0;

									if (gameMode == 1)
										screenState = 12;

									boardRenderer.reset();
									break;
								}

								if (selectedIndex == 1) {
									screenState = 32;

									if (gameMode == 1) {
										screenState = 30;
										sound.playBackground(characterIds[0]);
									}
								}
							}

							resetKeys();
							repaint();
							serviceRepaints();

							// Target ~15 FPS
							while (System.currentTimeMillis() - tickStart < 65) {
								try { Thread.yield(); } catch (Exception ex) { }
							}
						}
					}
				}

				// A draw is time up with both fighters idle at equal health, or both fighters at
				// exactly 0. Select restarts the round, unless a fighter already holds two hearts,
				// which ends the match.
				if (gameMode != 1 &&
						(System.currentTimeMillis() - elapsedBaseMs) > roundTimeLimitMs
						&& fighters[0][5] == 1 &&
						fighters[1][5] == 1 &&
						fighters[0][7] == fighters[1][7]
						||
						fighters[0][7] == fighters[1][7] &&
						fighters[0][7] == 0) {
					sound.stopSound();

					resetKeys();
					screenState = 34;

					// Draw
					while (screenState == 34) {

						tickStart = System.currentTimeMillis();

						if (isSelectPressed()) {

							elapsedBaseMs = System.currentTimeMillis();

							commandCount = 0;
							animFrame = 0;
							commandIndex = 0;
							replayState = 1;

							stepCounter = 0;

							screenState = 33;

							if (heartCounts[0] < 2 && heartCounts[1] < 2)
								break;

							if (heartCounts[0] >= 2) {
								if (stageIndex < 3)
									stageIndex++;
							}

							resultMessageId = heartCounts[0] < heartCounts[1] ? 34 : 35;

							screenState = 35;

							break;
						}

						repaint();
						serviceRepaints();

						// Target ~15 FPS
						while (System.currentTimeMillis() - tickStart < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}
					}
				} else if (gameMode != 1 &&
						(fighters[0][7] <= -100 ||
						fighters[1][7] <= -100 ||
						(System.currentTimeMillis() - elapsedBaseMs) > roundTimeLimitMs)) {

					sound.stopSound();

					resetKeys();

					// The scroll limits go back to the full map for the replay.
					boardRenderer.minScrollX = 0;
					boardRenderer.mapPixelWidth = boardRenderer.mapPixelWidthLimit;

					// Equal health gives both fighters a heart.
					heartCounts[0] += fighters[0][7] < fighters[1][7] ? 0 : 1;
					heartCounts[1] += fighters[0][7] > fighters[1][7] ? 0 : 1;

					stepCounter = 0;
					screenCounter = 0;
					frameTick = 0;
					animFrame = 0;

					screenState = 31;
					timeUp = false;

					// 32 for a lost round and 33 for a won one; equal health counts as won.
					resultMessageId = fighters[0][7] < fighters[1][7] ? 32 : 33;

					// Story bonuses: remaining health, the seconds left on the clock, and a
					// perfect round at 100 health.
					if (gameMode == 0 && resultMessageId == 33) {
						healthBonus += fighters[0][7];
						timeBonus = (int) (timeBonus + (roundTimeLimitMs / 1000 - elapsedSeconds()));

						if (fighters[0][7] == 100)
							perfectRounds++;
					}

					cameraOffset = 0;

					// Time up: playback points at the start of the last recorded tick, found by
					// scanning back for the -1 row before it.
					if ((System.currentTimeMillis() - elapsedBaseMs) > roundTimeLimitMs) {
						timeUp = true;
						replayState = 2;

						commandCount = commandIndex;

						for (int index = commandIndex - 2; index > 0; index--) {
							if (drawCommands[index][0] == -1) {
								commandIndex = (byte) (index + 1);
								break;
							}
						}
					} else if (resultMessageId == 32) {
						if (boardRenderer.scrollX == 0)
							cameraOffset = 35;
						else if ((fighters[0][0] - boardRenderer.scrollX) < 50)
							cameraOffset = 15;
						else if ((fighters[0][0] - boardRenderer.scrollX) > 50)
							cameraOffset = -35;
					} else if ((fighters[1][0] - boardRenderer.scrollX) > 125)
						cameraOffset = -15;
					else if ((fighters[1][0] - boardRenderer.scrollX) < 45)
						cameraOffset = 15;

					// Matches end after two hearts in modes 0 and 5, one in mode 2, and after
					// every round in modes 4 and 6.
					switch (gameMode) {
					case 0:
					case 5:
						if (heartCounts[0] < 2 && heartCounts[1] < 2)
							break;

						screenState = 35;
						break;
					case 2:
						if (heartCounts[0] < 1 && heartCounts[1] < 1)
							break;

						screenState = 35;
						break;
					case 4:
						if (heartCounts[0] >= 1 || heartCounts[1] >= 1)
							messageId = heartCounts[0] >= 1 ? 33 : 32;

						screenState = 35;
						break;
					case 6:
						if (heartCounts[0] >= 1 || heartCounts[1] >= 1)
							messageId = heartCounts[0] >= 1 ? 33 : 32;

						if ((System.currentTimeMillis() - elapsedBaseMs) > roundTimeLimitMs)
							messageId = 117;

						screenState = 35;
						break;
					default:
						break;
					}

					if (screenState == 35) {
						// At match end the banner shows 34 when the player has fewer hearts and 35
						// otherwise.
						resultMessageId = heartCounts[0] < heartCounts[1] ? 34 : 35;
					}

					if (gameMode == 0 && resultMessageId == 35) {
						matchesWon++;
					}

					// Round over
					while (screenState == 31) {
						if (!isShown())
							continue;

						tickStart = System.currentTimeMillis();

						// After 21 ticks the recording plays back at 260 ms per tick, unless
						// replayState is 3. The screen ends on action or once animFrame reaches
						// 10.
						if (++frameTick > 21)
							renderCommands();

						if (replayState == 3 && frameTick >= 20) {
							stepCounter = stepCounter < screenWidth + 8 ? stepCounter + 8 : screenWidth + 8;

							if (stepCounter >= screenWidth + 8)
								animFrame++;
						}

						if (!isSelectPressed() && animFrame < 10) {
							repaint();
							serviceRepaints();

							long frameTime = 260L;

							if (frameTick < 21 || replayState == 3)
								frameTime = 65L;

							while (System.currentTimeMillis() - tickStart < frameTime) {
								try { Thread.yield(); } catch (Exception ex) { }
							}

							continue;
						}

						// Next round: the round count goes up, the clock and replay restart, and
						// the intro (33) runs again.
						attemptCount++;

						elapsedBaseMs = System.currentTimeMillis();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						replayState = 1;

						screenState = 33;

						break;
					}
				}

				// Match over
				while (screenState == 35) {

					if (!isShown())
						continue;

					tickStart = System.currentTimeMillis();

					if (++frameTick > 21)
						renderCommands();

					// selectedIndex counts ticks here, so the banners slide only after 20 of them.
					if (replayState == 3 && frameTick >= 20 && selectedIndex++ > 20) {
						stepCounter = stepCounter < screenWidth + 8 ? stepCounter + 8 : screenWidth + 8;

						if (stepCounter >= screenWidth + 8)
							animFrame++;
					}

					if (!isSelectPressed() && animFrame < 10) {
						repaint();
						serviceRepaints();

						long frameTime = 260L;

						if (frameTick < 21 || replayState == 3)
							frameTime = 65L;

						while (System.currentTimeMillis() - tickStart < frameTime) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					// 248 equals screenWidth + 8, the final banner position on the screens that
					// follow.
					stepCounter = 248;

					resetKeys();

					boolean playerWon = fighters[0][7] > fighters[1][7];

					switch (gameMode) {
					// A lost story match ends on screen 37. A won one moves to the next opponent;
					// after the fourth, all characters unlock and the saved story is cleared.
					case 0:
						if (resultMessageId == 34) {
							screenState = 37;
						} else {
							stageIndex++;

							if (stageIndex < 4) {
								characterIds[1] = characterOrder[stageIndex];
							} else {
								maxCharacterIndex = 4;
								clearStorySnapshot();
								screenState = 37;
							}
						}

						replayState = 3;
						break;
					case 2: {
						// Mode 2 is entered from screen 12 only when maxCharacterIndex is at least
						// 4, so other characters remain for the random pick.
						stageIndex++;

						byte previous = characterIds[1];

						do {
							characterIds[1] = (byte) (nowMillis() / 17 % (maxCharacterIndex + 1));
						} while (characterIds[1] == previous ||
								characterIds[1] == characterIds[0]);

						if (gameMode == 4)
							characterIds[1] = previous;

						// A lost stage ends the run.
						if (heartCounts[0] == 0) {
							messageId = 32;
							screenState = 37;
							break;
						}

						boardRenderer.reset();
						boardRenderer.clear();

						sound.player = null;

						// score counts the stages cleared.
						score = stageIndex;
						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						// The next stage loads a new map and resets the match with the new
						// opponent.
						screenState = -8;

						loadMap();
						boardRenderer.createBuffer(screenWidth >> 3, screenHeight >> 3);

						initGame();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						replayState = 1;
						screenState = 33;
						break;
					}
					case 4:
					case 6:
						screenState = 0;
						break;
					case 5:
						messageId = playerWon ? 33 : 32;

						screenState = 37;

						replayState = 3;
						break;
					default:
						break;
					}

					// Continuing matches go through the bonus tally (26) before going on.
					if (screenState != 37 && screenState != 0 && gameMode != 2) {
						returnState = 35;
						addBonusesToScore();

						screenState = 26;
					}

					break;
				}

				// Match result. Select leads modes 4 and up to the main menu; the others go to the
				// tally, or, after a lost story match, to the continue prompt (38).
				while (screenState == 37) {

					tickStart = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (isKey1Pressed())
						screenCounter--;

					if (isKey6Pressed())
						screenCounter++;

					if (!isSelectPressed()) {
						while (System.currentTimeMillis() - tickStart < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					if (gameMode >= 4) {
						screenState = 0;
					} else {
						returnState = 37;

						addBonusesToScore();

						screenState = 26;

						if (gameMode == 0 && resultMessageId == 34)
							screenState = 38;
					}

					resetKeys();
					break;
				}

				while (screenState == 38) {

					tickStart = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (isKey1Pressed())
						selectedIndex = stepCursorUp(1);

					if (isKey6Pressed())
						selectedIndex = stepCursorDown(1);

					if (!isSelectPressed()) {
						resetKeys();

						while (System.currentTimeMillis() - tickStart < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					// Entry 0 retries the lost match: bonuses are cleared, the score returns to
					// the snapshot value, and the snapshot is set to round 1 with no hearts.
					if (selectedIndex == 0) {
						resetBonuses();

						score = storySnapshot[9];

						if (storySnapshot[0] != -1) {
							storySnapshot[0] = 1;
							storySnapshot[7] = 0;
							storySnapshot[8] = 0;

							storySnapshot[10] = healthBonus;
							storySnapshot[11] = timeBonus;
							storySnapshot[12] = perfectRounds;
							storySnapshot[14] = matchesWon;
						}

						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						replayState = 1;
						screenState = 33;

						if (gameMode == 0)
							screenState = 18;
					} else {
						// Entry 1 gives up: the tally follows and the snapshot keeps the round
						// reset with bonuses cleared.
						screenState = 26;

						if (storySnapshot[0] != -1) {
							storySnapshot[0] = 1;

							storySnapshot[7] = 0;
							storySnapshot[8] = 0;

							storySnapshot[10] = 0;
							storySnapshot[11] = 0;
							storySnapshot[12] = 0;
							storySnapshot[14] = 0;
						}
					}

					resetKeys();
					break;
				}

				while (screenState == 26) {

					tickStart = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (!isSelectPressed()) {
						while (System.currentTimeMillis() - tickStart < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					resetKeys();

					// After a final result, modes 0 and 2 try the high score table, and screen 15
					// follows when insertHighScore found a rank.
					if (returnState == 37) {

						if (gameMode != 0 && gameMode != 2) {
							screenState = 0;
						} else {
							insertHighScore(score, gameMode);

							if (editIndex == -1)
								screenState = 0;
							else
								screenState = 15;
						}

					} else if (returnState == 35) {

						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						// Other modes reload the map and fighters here. The story returns to the
						// menu loop through screen 18, whose select reloads everything.
						if (gameMode != 0) {
							screenState = -8;
							loadMap();
							initGame();
						}

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						replayState = 1;
						screenState = 33;

						if (gameMode == 0) {
							resetBonuses();

							screenState = 18;
						}
					}

					break;
				}

				// Target ~15 FPS
				while (System.currentTimeMillis() - tickStart < 65) {
					try { Thread.yield(); } catch (Exception ex) { }
				}
			}

			// Leaving the fight loop releases the map tiles before the menus load their images
			// again.
			boardRenderer.reset();

			boardRenderer.tileSheet = null;
			boardRenderer.tileIndices = null;

			System.gc();
		}
	}
   public static int sharedValue = 0;
   public int blinkCounter = 0;
   private byte subState = 0;
   private int subStep = 0;

   /**
    * Plays back one recorded tick per call, queueing rows from commandIndex until a -1 row and
    * wrapping from commandCount - 1 to the pass start. replayState becomes 3 once the previous
    * pass ended by wrapping, so it marks a replay that reached its last row.
    */
   private void renderCommands() {
      // Holding frameTick at 21 keeps paint's slide offsets fixed during playback.
      frameTick = 21;
      boardRenderer.reset();
      replayState = commandIndex == lastCommandIndex ? (byte) 3 : (byte) 2;
      lastCommandIndex = commandIndex;

      // Commands are replayed as a ring; a command of type 0 ends the pass
      while (true) {
         if (drawCommands[commandIndex][0] == 1) {
            boardRenderer.queueEvent(drawCommands[commandIndex][1] + cameraOffset, drawCommands[commandIndex][2], drawCommands[commandIndex][3], drawCommands[commandIndex][4], drawCommands[commandIndex][5]);
         } else {
            // Any row type below 2 other than 1, such as the -1 tick end, ends this call.
            if (drawCommands[commandIndex][0] < 2) {
               if (commandIndex < commandCount - 1) {
                  commandIndex++;
               } else {
                  commandIndex = lastCommandIndex;
               }
               break;
            }

            // Effect rows store the character in column 4 and the part layer (2 + fighter) in
            // column 0.
            short anchorX = GameConstants.spriteAnchorX[drawCommands[commandIndex][4]];
            short anchorY = GameConstants.spriteAnchorY[drawCommands[commandIndex][4]];
            short frame = drawCommands[commandIndex][3];
            short partLayer = drawCommands[commandIndex][0];
            // The value returned here is used as the number of parts of this frame in partLayer.
            int partCount = boardRenderer.getPartCount(frame, partLayer);

            // Each part takes 4 bytes: image index, x offset, y offset, unused
            for (int i = 0; i < partCount; i++) {
               if (drawCommands[commandIndex][5] == 0) {
                  boardRenderer.queueDraw(
                     drawCommands[commandIndex][1] - anchorX + (boardRenderer.tileMeta[partLayer][frame][1 + 4 * i] & 255) + cameraOffset,
                     drawCommands[commandIndex][2] + (boardRenderer.tileMeta[partLayer][frame][2 + 4 * i] & 255) - anchorY,
                     boardRenderer.tileMeta[partLayer][frame][0 + 4 * i] & 255,
                     2,
                     drawCommands[commandIndex][5]
                  );
               } else {
                  boardRenderer.queueDraw(
                     drawCommands[commandIndex][1] + anchorX - (boardRenderer.tileMeta[partLayer][frame][1 + 4 * i] & 255) + cameraOffset,
                     drawCommands[commandIndex][2] + (boardRenderer.tileMeta[partLayer][frame][2 + 4 * i] & 255) - anchorY,
                     boardRenderer.tileMeta[partLayer][frame][0 + 4 * i] & 255,
                     2,
                     drawCommands[commandIndex][5]
                  );
               }
            }
         }

         if (commandIndex < commandCount - 1) {
            commandIndex++;
         } else {
            commandIndex = lastCommandIndex;
         }
      }
   }

   /**
    * Only x counts: within 40 px.
    */
   private boolean isNear(int x1, int y1, int x2, int y2) {
      return Math.abs(x1 - x2) < 40;
   }

   /**
    * Refills both fighters to 100 health.
    */
   private void resetEntities() {
      for (byte i = 0; i < 2; i++) {
         fighters[i][7] = 100;
      }
   }

   /**
    * Places both fighters on the ground 100 px apart around the map centre, with the player facing
    * right. A nonzero argument also recreates the fighter arrays and refills health, and power,
    * energy, combo and timing fields are reset in either case.
    */
   private void setupLayout(int fullReset) {
      if (fullReset != 0) {
         fighters = new int[2][18];
      }

      fighters[0][1] = groundY - anchorOffsets[0];
      fighters[1][1] = groundY - anchorOffsets[0];
      fighters[0][0] = (boardRenderer.mapPixelWidthLimit >> 1) - 50;
      fighters[0][3] = 1;
      fighters[1][0] = (boardRenderer.mapPixelWidthLimit >> 1) + 50;
      if (fullReset != 0) {
         resetEntities();
      }

      for (byte i = 0; i < 2; i++) {
         fighters[i][9] = 0;
         fighters[i][10] = 0;
         fighters[i][8] = 0;
         fighters[i][13] = 1;
         fighters[i][14] = (int)elapsedSeconds();
         fighters[i][15] = 0;
         fighters[i][17] = 0;
      }

      cameraTargetX = (boardRenderer.mapPixelWidthLimit >> 1) - (screenWidth >> 1);
      boardRenderer.centerOn(cameraTargetX, 20);
   }

   /**
    * Word-wraps text to maxWidth using charWidth, then draws maxLines rows from line
    * screenCounter. Rows are centred, or left-aligned at x 65 on screens 13, 8 and 18 and on the
    * story win screen. Scroll arrows are drawn when lines lie hidden above or below, and any
    * exception is printed.
    */
   public void drawWrappedText(Graphics graphics, String text, int maxWidth, int maxLines, int y, int font) {
      try {
         maxLines--;
         int lastLine = -1;
         char[] chars = text.toCharArray();
         int length = text.length();
         // The line table is sized from length * 7 / maxWidth plus 50 spare entries.
         int[] lineEnds = new int[length * 7 / maxWidth + 50];
         int[] lineWidths = new int[lineEnds.length - 1];
         lineEnds[0] = -1;
         int lineSpacing = 1;
         int wordWidth = 0;

         // Break the text into lines at spaces; '^' forces a line break
         for (int i = 0; i < length; i++) {
            int width = this.charWidth(chars[i], false, font);
            if (chars[i] != ' ' && chars[i] != '^') {
               wordWidth += width;
            }

            // A word ends at a space, a '^' or the end of the text. It goes on the current line if
            // it fits along with the separator, otherwise it starts a new line.
            if (i == length - 1 || chars[i] == ' ' || chars[i] == '^') {
               if (lastLine == -1 || lineWidths[lastLine] + wordWidth + width > maxWidth) {
                  lastLine++;
               } else {
                  lineWidths[lastLine] += width;
               }

               lineWidths[lastLine] += wordWidth;
               lineEnds[lastLine + 1] = i == length - 1 ? i + 1 : i;
               wordWidth = 0;
               // '^' closes the line, so the next word starts a new one.
               if (chars[i] == '^') {
                  chars[i] = ' ';
                  lastLine++;
               }
            }
         }

         StringBuffer buffer = new StringBuffer(0);
         if (screenCounter < 0) {
            screenCounter = 0;
         }

         // After the decrement, maxLines is the offset of the last visible row. screenCounter is the
         // scroll offset, clamped to [0, lastLine - maxLines]. For example, 10 lines with maxLines
         // 4 give lastLine 9 and a limit of 6, so lines 6..9 are shown.
         if (lastLine > maxLines) {
            if (screenCounter >= lastLine - maxLines) {
               screenCounter = lastLine - maxLines;
            }
         } else {
            screenCounter = 0;
         }

         for (int line = screenCounter; line <= screenCounter + maxLines; line++) {
            int color = 16098611;
            if (line < lastLine + 1 && line > -1) {
               buffer.setLength(0);
               buffer.insert(0, text.substring(lineEnds[line] + 1, lineEnds[line + 1]));
               if (buffer.length() > 0) {
                  if (screenState == 22) {
                     font = 1;
                  }

                  // '~' marks a highlighted line
                  if (buffer.charAt(0) == '~') {
                     buffer = buffer.deleteCharAt(0);
                     color = 16777215;
                     if (screenState == 22) {
                        font = 1;
                     }
                  }

                  // A leading '`' is stripped.
                  if (buffer.charAt(0) == '`') {
                     buffer = buffer.deleteCharAt(0);
                  }

                  if (screenState != 13 && screenState != 8 && screenState != 18 && (screenState != 37 || resultMessageId != 35 || gameMode != 0)) {
                     // In font 2 the second line gets 15 px extra space.
                     if (font == 2 && line == 1) {
                        this.drawText(graphics, buffer.toString().trim(), screenWidth >> 1, y + 15 + (line - screenCounter) * (lineSpacing * 16), Graphics.TOP | Graphics.HCENTER, color, font);
                     } else {
                        this.drawText(graphics, buffer.toString().trim(), screenWidth >> 1, y + (line - screenCounter) * (lineSpacing * 16), Graphics.TOP | Graphics.HCENTER, color, font);
                     }
                  } else {
                     this.drawText(graphics, buffer.toString().trim(), 65, y + (line - screenCounter) * 16, Graphics.TOP | Graphics.LEFT, color, font);
                  }
               }
            }
         }

         // Scroll arrows
         if (screenCounter < lastLine - maxLines) {
            if (screenState == 13 || screenState == 8 || screenState == 18) {
               graphics.drawImage(sprites[2], screenWidth - 128, screenHeight - 88, Graphics.TOP | Graphics.HCENTER);
            } else if (screenState == 37 && resultMessageId == 35 && gameMode == 0) {
               graphics.drawImage(sprites[2], screenWidth - 128, screenHeight - 80 + 5, Graphics.TOP | Graphics.HCENTER);
            } else if (nowMillis() / 2 % 2 == 0) {
               graphics.drawImage(sprites[2], screenWidth >> 1, screenHeight - 32 - 3, Graphics.TOP | Graphics.HCENTER);
            }
         }

         if (screenCounter > 0) {
            if (screenState == 13 || screenState == 8 || screenState == 18) {
               graphics.drawRegion(
                  sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth - 120, screenHeight - 88, Graphics.TOP | Graphics.HCENTER
               );
            } else if (screenState == 37 && resultMessageId == 35 && gameMode == 0) {
               graphics.drawRegion(
                  sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth >> 1, screenHeight - 80 + 5, Graphics.TOP | Graphics.HCENTER
               );
            } else if (nowMillis() / 2 % 2 == 0) {
               graphics.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth >> 1, 32, Graphics.TOP | Graphics.HCENTER);
            }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("AUTOTEXT  ").append(e).toString());
      }
   }

   /**
    * The map header is two bytes giving width and height in tiles as powers of two, followed by
    * width * height big-endian tile indices. Tiles are 8 px, so exponents 6 and 5 give a 512 by
    * 256 px map and groundY 16.
    */
   private void readMapData(DataInputStream stream) throws IOException {
      boardRenderer.rowStride = (short)(1 << stream.readUnsignedByte());
      boardRenderer.rowCount = (short)(1 << stream.readUnsignedByte());
      boardRenderer.mapPixelWidthLimit = boardRenderer.rowStride << 3;
      boardRenderer.mapPixelHeight = boardRenderer.rowCount << 3;
      boardRenderer.tileIndices = readShortArray(stream, boardRenderer.rowStride * boardRenderer.rowCount);
      groundY = boardRenderer.mapPixelHeight - 240;
      boardRenderer.minScrollX = 0;
      boardRenderer.mapPixelWidth = boardRenderer.mapPixelWidthLimit;
   }

   private static short[] readShortArray(DataInputStream stream, int count) throws IOException {
      short[] values = new short[count];

      for (int i = 0; i < count; i++) {
         values[i] = stream.readShort();
      }

      return values;
   }

   /**
    * Draws strings first to last as a centred column 16 px apart, with the selected entry
    * (selectedIndex counted from first) in white and 1 px lower. With three or more items all are
    * drawn; with two, the selected one blinks through blinkCounter. first 0, last 5 and centerY
    * 152 put item 0 at 152 - 16 - 40 = 96.
    */
   private void drawMenuItems(Graphics graphics, int first, int last, int centerY) {
      this.blinkCounter = (this.blinkCounter + 1) % 16;
      if (last - first > 1) {
         for (int item = first; item <= last; item++) {
            this.drawText(
               graphics,
               this.readString(item),
               screenWidth >> 1,
               centerY
                  - 16
                  - ((last - first) * 16 >> 1)
                  + (item - first) * 16
                  + (selectedIndex == item - first ? 1 : 0),
               Graphics.TOP | Graphics.HCENTER,
               selectedIndex == item - first ? 16777215 : 16098611,
               1
            );
         }
      } else {
         // With few items the selected one blinks
         for (int item = first; item <= last; item++) {
            if (selectedIndex != item - first || this.blinkCounter / 2 % 2 == 0) {
               this.drawText(
                  graphics,
                  this.readString(item),
                  screenWidth >> 1,
                  centerY
                     - 16
                     - ((last - first) * 16 >> 1)
                     + (item - first) * 16
                     + (selectedIndex == item - first ? 1 : 0),
                  Graphics.TOP | Graphics.HCENTER,
                  selectedIndex == item - first ? 16777215 : 16098611,
                  1
               );
            }
         }
      }
   }

   /**
    * Fills the screen black and, once menu images are loaded, places corner image 5 in all four
    * corners. It adds the centre emblem (image 6 and its flipped copy) on the listed menu screens
    * and the bottom ornament (7) except on screens 13 and 8.
    */
   public void drawBackground(Graphics graphics, int variant) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (sprites[5] != null) {
         // One corner image mirrored into all four corners
         graphics.drawImage(sprites[5], 0, 0, Graphics.LEFT | Graphics.TOP);
         // A mirror, a vertical flip (TRANS_MIRROR_ROT180) and a 180° rotation fill the
         // right, bottom and opposite corners.
         graphics.drawRegion(sprites[5], 0, 0, sprites[5].getWidth(), sprites[5].getHeight(), Sprite.TRANS_MIRROR, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
         graphics.drawRegion(sprites[5], 0, 0, sprites[5].getWidth(), sprites[5].getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
         graphics.drawRegion(sprites[5], 0, 0, sprites[5].getWidth(), sprites[5].getHeight(), Sprite.TRANS_ROT180, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
         if (screenState == 0
            || screenState == 4
            || screenState == 12
            || screenState == 16
            || screenState == 17
            || screenState == 5
            || screenState == 25
            || screenState == 14
            || screenState == 6
            || screenState == 23
            || screenState == 20) {
            graphics.drawImage(sprites[6], (screenWidth >> 1) + sprites[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(
               sprites[6], 0, 0, sprites[6].getWidth(), sprites[6].getHeight(), Sprite.TRANS_MIRROR_ROT180, (screenWidth >> 1) + sprites[6].getWidth() / 2, screenHeight >> 1, Graphics.RIGHT | Graphics.TOP
            );
         }

         if (screenState != 13 && screenState != 8) {
            graphics.drawImage(sprites[7], screenWidth >> 1, screenHeight + 7, Graphics.RIGHT | Graphics.BOTTOM);
            graphics.drawRegion(sprites[7], 0, 0, sprites[7].getWidth(), sprites[7].getHeight(), Sprite.TRANS_MIRROR, screenWidth >> 1, screenHeight + 7, Graphics.LEFT | Graphics.BOTTOM);
         }
      }
   }

    /**
     * width and height of one portrait cell
     */
    public static int cellSize = 35;

    public static int sharedCounter = 0;

    /**
     * blink cycle of the selection frame
     */
    public int blinkTimer = 0;

    public static int sharedState = 0;

    public static int flashTimer = 0;

    /**
     * Draws the current screen from shared state; a screen change first resets the cursor and
     * counters. Screens below 30 are menus and intro stages, and screens from 30 render the board
     * through boardRenderer with the HUD, pause, result and replay overlays. Several cases also
     * advance state, so the number of paints matters. Every screen ends with the soft key labels,
     * any pending flash and a memory check.
     */
    @Override
    public void paint(Graphics g) {

        if (screenState != lastPaintedState) {
            lastPaintedState = screenState;
            selectedIndex = 0;

            // These prompt screens start on entry 1.
            if (screenState == 14 || screenState == 6 || screenState == 36 || screenState == 25) {
                selectedIndex = 1;
            }
            // selectedCount and messageTimer are cleared too, so a message countdown from the previous
            // screen does not carry over.
            screenCounter = 0;
            selectedCount = 0;
            messageTimer = 0;
            if (screenState > -3 && screenState < 30) {
            }
        }
        if (screenState < 30) {
            if (screenState > -3) {
                drawBackground(g, 3);
            } else {
                if (screenState == -8) {

                    // Loading screen: a bar of 10 px cells along the bottom.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    int barSize = 10;
                    for (int barX = 10; barX < screenWidth - 10; barX += barSize) {
                        // The red part grows with screenCounter. With screenWidth 240 and
                        // screenCounter 60, the threshold is 60 * 230 / 120 = 115, so bars starting
                        // below x 115 are red. The bar is full once screenCounter reaches 120.
                        if ((screenCounter * (screenWidth - 10) / 120) > barX) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(0xffffff);
                        }
                        g.fillRect(barX, screenHeight - 32, barSize - 1, barSize);
                    }
                    String dots = "....";
                    // screenCounter % 4 is 0..3, so substring stays within the four-dot string and
                    // the dots cycle from none to three.
                    drawText(g, "Loading " + dots.substring(0, screenCounter % 4), (screenWidth >> 1) - 20, screenHeight - 64, Graphics.TOP | Graphics.LEFT, 0xffffff, 1);
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            switch (screenState) {
                case -9:
                    // Screen -9 wraps string 11 over the middle of the screen.
                    drawWrappedText(g, readString(11), screenWidth - 20, (screenWidth - 20) / 16, (screenHeight >> 1) - 50, 1);
                    break;
                case -7:
                    drawWrappedText(g, readString(141), screenWidth, (screenWidth - 20) / 16, (screenHeight >> 1) - 55, 1);
                    drawMenuItems(g, 17, 18, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = "";
                    break;
                case -6:
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    // The logo is missing if its load failed, and then nothing more is drawn.
                    if (logoImage == null) {
                        return;
                    }

                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                    // White bars grow from both bottom corners as stepCounter rises: step s adds a
                    // bar s / 10 wide at a height of s / 5 * 15.
                    for (int step = 0; step < stepCounter; step++) {
                        g.setColor(0xffffff);
                        g.fillRect(0, getHeight() - ((step / 5) * 15), step / 10, 10);
                        g.fillRect(getWidth() - 2 - (step / 10), getHeight() - ((step / 5) * 15), step / 10, 10);
                    }
                    break;
                case -5:
                    g.fillRect(0, 0, getWidth(), getHeight());
                    try {

                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }

                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 - 15, Graphics.HCENTER | Graphics.VCENTER);
                    // Pieces appear as stepCounter passes 0, 3, 9 and 14. Their x positions are 3/2 of
                    // the fields set by the switch below. Because that switch runs after drawing,
                    // a value set for step n shows on the next paint.
                    if (stepCounter >= 0) {
                        g.setClip((3 * groundY) / 2, 244, 77, 16);
                        g.drawImage(beatImage, (3 * groundY) / 2, 244, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (stepCounter > 3) {
                        g.setClip((3 * selectedIndex) / 2, 265, 46, 22);
                        g.drawImage(arrowsImage, (3 * selectedIndex) / 2, 265, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (stepCounter > 9) {
                        g.setClip((3 * cameraTargetX) / 2, 244, 77, 16);
                        g.drawImage(beatImage, ((3 * cameraTargetX) / 2) - 77, 244, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (stepCounter > 14) {
                        g.setClip((3 * cameraTargetY) / 2, 265, 51, 22);
                        g.drawImage(arrowsImage, ((3 * cameraTargetY) / 2) - 49, 265, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());

                    }
                    // Keyframe table of the intro. For example, at stepCounter 5, selectedIndex
                    // becomes 63, so the second piece is drawn at x = 3 * 63 / 2 = 94 on the next
                    // paint.
                    switch (stepCounter) {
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
                            cameraTargetX = 148;
                            break;
                        case 9:
                            cameraTargetX = 128;
                            break;
                        case 10:
                            cameraTargetX = 108;
                            break;
                        case 11:
                            cameraTargetX = 98;
                            break;
                        case 12:
                            cameraTargetX = 88;
                            break;
                        case 13:
                            cameraTargetX = 98;
                            break;
                        case 14:
                            cameraTargetY = 0;
                            break;
                        case 15:
                            cameraTargetY = 19;
                            break;
                        case 16:
                            cameraTargetY = 49;
                            break;
                        case 17:
                            cameraTargetY = 99;
                            break;
                        case 18:
                        case 20:
                            cameraTargetY = 119;
                            break;
                        case 19:
                            cameraTargetY = 122;
                            break;
                    }
                    break;

                case -3:
                    // Title screen: the logo with string 142 blinking underneath.
                    g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);

                    if ((nowMillis() / 2) % 2 == 0) {
                        drawText(g, readString(142), screenWidth >> 1, screenHeight - 35, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
                    }
                    rightHint = "";
                    leftHint = "";

                    break;
                case 0:
                    // Main menu with strings 0 to 5.
                    drawMenuItems(g, 0, 5, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = "";
                    break;
                case 2:
                    if ((nowMillis() / 2) % 2 == 0) {
                        // Scroll arrows: the lower one while more lines lie below (screenCounter <
                        // 60), the upper one once the list has scrolled (screenCounter > 0).
                        if (screenCounter < 60) {
                            g.drawImage(sprites[2], screenWidth >> 1, screenHeight - 32 - 3, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (screenCounter > 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT180, screenWidth >> 1, 32, Graphics.HCENTER | Graphics.TOP);
                        }
                    }

                    StringBuffer k = new StringBuffer(0);
                    // Entries 56..67 are a key name plus a text. Entry 68 is plain text. Row y is
                    // 32 + 16 * index - screenCounter. For example, key 60 with screenCounter 16 gives
                    // 80, drawn at 105.
                    for (int key = 56; key <= 68; key++) {
                        if (key < 68) {
                            k.setLength(0);
                            k.append(getKeyName(key - 56) + readString(key));

                            if (32 + ((key - 56) * 16) - screenCounter >= 23 && ((32 + ((key - 56) * 16) - screenCounter) <= 180)) {

                                // Text before the first '-' goes in the first column, and the
                                // rest, starting at the '-', in the second.
                                int separatorIndex = k.toString().indexOf('-');
                                drawText(g, k.toString().substring(0, separatorIndex), screenWidth >> 3, 32 + ((key - 56) * 16) - screenCounter + 25, Graphics.TOP | Graphics.LEFT, 0xf5a533, 0);

                                drawText(g, k.toString().substring(separatorIndex), (screenWidth >> 1) - 10, 32 + ((key - 56) * 16) - screenCounter + 25, Graphics.TOP | Graphics.LEFT, 0xf5a533, 0);
                            }

                        } else {
                            if (32 + ((key - 56) * 16) - screenCounter >= 23 && ((32 + ((key - 56) * 16) - screenCounter) <= 180)) {

                                drawText(g, readString(key), screenWidth >> 3, 32 + ((key - 56) * 16) - screenCounter + 25, Graphics.TOP | Graphics.LEFT, 0xf5a533, 0);
                            }
                        }
                    }

                    drawText(g, readString(1), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    leftHint = "";
                    rightHint = readString(15);

                    break;
                case 3:

                    // screenCounter picks the table, 0 or 1, and its title string 43 + screenCounter.
                    // Table 1 values get string 147 appended.
                    drawText(g, readString(screenCounter + 43), screenWidth >> 1, 34, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                    for (int row = 0; row < highScoreNames[0].length; row++) {
                        int rowY = (row + 1) * 41;
                        drawText(g, highScoreNames[screenCounter][row], 75, rowY + 18, Graphics.TOP | Graphics.LEFT, 16777215, 1);
                        drawText(g, "" + highScoreValues[screenCounter][row] + ((screenCounter == 1) ? (' ' + readString(147)) : ""), screenWidth - 30, rowY + 18, Graphics.TOP | Graphics.RIGHT, 0xf5a533, 1);

                        // The portrait sheet holds six cells side by side.
                        int cellWidth = sprites[0].getWidth() / 6;

                        g.setClip(35, rowY + 15, cellWidth, sprites[0].getHeight());
                        // Clipped to one cell at x 35. The sheet is shifted left by character *
                        // cellWidth, so that character's cell lands in the clip. For example,
                        // cellWidth 35 and character 2 puts the sheet at -35.
                        g.drawImage(sprites[0], 22 - ((highScoreCharacters[screenCounter][row]) * cellWidth) + 13, rowY + 15, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);

                    }
                    if ((nowMillis() / 2) % 2 == 0) {
                        if (screenCounter == 1) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT90, (screenWidth >> 1) - 40, 36, Graphics.TOP | Graphics.LEFT);
                        } else if (screenCounter == 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT270, (screenWidth >> 1) + 50, 36, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    drawText(g, readString(2), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    leftHint = "";
                    rightHint = readString(15);
                    break;
                case 4:
                    // Options screen. The slider marker is drawn only when volume is a
                    // multiple of 20 from 0 to 100. The six ticks sit 10 px apart along the 50 px
                    // line.
                    drawMenuItems(g, 27, 29, screenHeight >> 1);
                    // Entry 3 is the volume row and turns white when selected.
                    g.setColor(selectedIndex != 3 ? 0xffcc00 : 0xffffff);
                    g.drawLine((screenWidth >> 1) - 5 + 10, (screenHeight >> 1) + 15 + 10, (screenWidth >> 1) - 5 + 10 + 50, (screenHeight >> 1) + 15 + 10);
                    for (int step = 0; step <= 5; step++) {
                        // A volume that is not a multiple of 20 up to 100 shows no marker.
                        if (step * 20 == sound.volume) {
                            g.drawImage(sprites[2], (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
                        }
                        g.drawLine((screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 20, (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 5 + 20);
                    }

                    drawText(g, readString(148), (screenWidth >> 1) - 30, (screenHeight >> 1) + 20, Graphics.TOP | Graphics.HCENTER, selectedIndex != 3 ? 0xf5a533 : 0xffffff, 1);

                    drawText(g, readString(3), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);

                    leftHint = readString(14);
                    rightHint = readString(15);

                    break;

                case 5:
                    // Two-entry menu of strings 6 and 7.
                    drawMenuItems(g, 6, 7, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = readString(15);
                    break;
                case 6:
                case 14:
                    // String 23 as the question above a two-entry answer list.
                    drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 16, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                    drawMenuItems(g, 17, 18, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = "";
                    break;
                case 7:
                    drawText(g, readString(8), screenWidth >> 1, 15, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                    drawWrappedText(g, readString(12), screenWidth - 34, (screenWidth - 48) / 16 - 1, 62, 1);
                    rightHint = readString(16);
                    leftHint = readString(20);
                    break;
                case 8:
                    // Character bio: the large portrait of the selected character (sprites 8 +
                    // index), the portrait row with slots beyond maxCharacterIndex redrawn from
                    // another part of the sheet, a blinking frame, the name (50 + index) and the
                    // description (85 + index).
                    cellSize = 35;
                    drawCenteredImage(g, sprites[8 + selectedIndex]);
                    // animFrame cycles 0 to 2, one step every 10 paints.
                    if ((frameTick++) % 10 == 0) {
                        animFrame = (animFrame < 2) ? ++animFrame : 0;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    //portraits
                    int baseX = 20;
                    int spacing = 6;
                    for (int slot = 0; slot < 5; slot++) {
                        g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 80, cellSize, cellSize + 5);
                        g.drawImage(sprites[0], ((baseX + (slot) * (spacing)) + (slot) * -1), screenHeight - 80, Graphics.TOP | Graphics.LEFT);
                        if (slot > maxCharacterIndex) {
                            g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 80, cellSize + 1, cellSize + 5);
                            g.drawImage(sprites[0], (baseX + (slot) * (spacing) - 5) - (5 - slot) * cellSize, screenHeight - 80, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    g.setColor(0xFFFF00);
                    blinkTimer = (blinkTimer + 1) % 6;
                    if (blinkTimer < 3) {
                        g.drawRect((baseX + cellSize * selectedIndex) + selectedIndex * spacing, screenHeight - 80, cellSize - 1, cellSize + 4);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawText(g, readString(50 + selectedIndex), screenWidth >> 1, 48, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);

                    drawWrappedText(g, readString(85 + selectedIndex), (screenWidth >> 1) + 10, 8, 80, 0);

                    drawText(g, readString(101), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    rightHint = readString(16);

                    leftHint = readString(20);
                    break;
                case 12:
                    // Without a saved story the list starts one string later (43), which drops the
                    // continue entry.
                    drawMenuItems(g, (storySnapshot[0] < 0) ? 43 : 42, 46, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = readString(15);

                    // The message box covers the menu and counts down one per paint.
                    if (messageTimer > 0) {
                        g.setColor(0x0);
                        g.fillRect(0, (screenHeight >> 1) - 48, screenWidth, 80);
                        drawWrappedText(g, readString(messageId), screenWidth - 24, (screenWidth - 48) / 16, (screenHeight >> 1) - 32, 1);
                        messageTimer--;
                    }
                    break;
                case 13:
                    // screenCounter cycles 0 to 5 on every paint, pulsing the colour of full stat
                    // bars.
                    screenCounter = (screenCounter + 1) % 6;
                    drawCenteredImage(g, sprites[8 + selectedIndex]);
                    if ((frameTick++) % 10 == 0) {
                        animFrame = (animFrame < 2) ? ++animFrame : 0;
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(sprites[13], screenWidth >> 1, 3 + screenHeight - 80, Graphics.HCENTER | Graphics.TOP);

                    baseX = 11;
                    cellSize = sprites[0].getWidth() / 6;

                    spacing = 10;
                    for (int slot = 0; slot < 5; slot++) {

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
                            g.setClip(((baseX + slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize + 1, cellSize + 4);
                            g.drawImage(sprites[0], (baseX + (slot) * (spacing) - 5) - (5 - slot) * cellSize, screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    drawText(g, readString(50 + selectedIndex), screenWidth >> 1, 48, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                    g.setColor(0xffff00);
                    // Each bar is the value out of 5 of a quarter screen: 3 on 240 px gives 36 px.
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (0) * glyphHeights[0], GameConstants.healthBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (2) * glyphHeights[0], GameConstants.speedBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (4) * glyphHeights[0], GameConstants.powerBars[selectedIndex] * (screenWidth >> 2) / 5, 5);
                    g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[1] + (6) * glyphHeights[0], GameConstants.frameSizes[selectedIndex] * (screenWidth >> 2) / 5, 5);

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
                            barValue = GameConstants.frameSizes[selectedIndex];
                        }

                        drawText(g, readString(90 + row), (screenWidth >> 1) - 35, (screenHeight >> 2) + ((row * 2) * glyphHeights[0]), Graphics.TOP | Graphics.LEFT, 16777215, 1);
                        if (barValue != 5) {
                            g.setColor(0x660000);
                        } else {
                            // a full bar pulses through these colours
                            switch (screenCounter) {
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
                    // In modes 3 and up the picked fighters are shown at the top left and,
                    // mirrored, at the top right.
                    if (characterIds[0] != -1 && gameMode >= 3) {
                        g.setClip(0, 30, portraitWidth, 40);
                        g.drawImage(sprites[0], 0 - characterIds[0] * portraitWidth, 30, Graphics.TOP | Graphics.LEFT);
                    }
                    if (characterIds[1] != -1 && gameMode >= 3) {
                        g.setClip(screenWidth - portraitWidth - 1, 30, portraitWidth, 40);
                        g.clipRect(screenWidth - portraitWidth - 1, 30, portraitWidth, 40);
                        g.drawRegion(sprites[0], 0, 0, sprites[0].getWidth(), sprites[0].getHeight(), Sprite.TRANS_MIRROR, screenWidth + characterIds[1] * portraitWidth - 1, 30, Graphics.TOP | Graphics.RIGHT);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (gameMode >= 3) {
                        // selectedCount 0 and 1 pick strings 69 and 70. At 2 or more, no heading is drawn.
                        if (selectedCount < 2) {
                            drawText(g, readString(69 + selectedCount), screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                        }
                    } else {
                        drawText(g, readString(69), screenWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    }

                    if ((nowMillis() / 2) % 2 == 0) {

                        if (selectedIndex > 0) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT90, 11, 3 + screenHeight - 64, Graphics.TOP | Graphics.RIGHT);
                        }
                        if (selectedIndex < maxCharacterIndex) {
                            g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_MIRROR_ROT270, screenWidth - 4, 3 + screenHeight - 64, Graphics.TOP | Graphics.RIGHT);
                        }
                    }

                    leftHint = readString(14);

                    rightHint = readString(16);

                    break;
                case 15:

                    // Letters A to Z in rows of 9, stepping (240 * 6 / 8) / 9 = 20 px; the
                    // selected one blinks in orange.
                    int posX = (screenWidth >> 3) + 30, posY = (screenHeight >> 2) + 10;
                    for (int letter = 0; letter < 26; letter++) {

                        if ((letter % 9) == 0) {
                            posY += 16;
                            posX = screenWidth >> 3;
                        } else {
                            posX += (screenWidth * 6 / 8) / 9;
                        }

                        if (selectedIndex != letter || (nowMillis() / 2) % 2 == 0) {
                            drawText(g, "" + (char) (letter + 65), posX, posY, Graphics.TOP | Graphics.LEFT, selectedIndex != letter ? 16777215 : 0xf5a533, 1);
                        }
                    }
                    g.drawRect((screenWidth >> 1) - 20 - 4, ((screenHeight >> 1) - 2) + 30, 55, 20);
                    // The cursor underscore blinks after the name while it is shorter than 4.
                    drawText(g, enteredName + (((nowMillis() / 2) % 2 == 0) ? ((enteredName.length() < 4) ? "_" : "") : ""), (screenWidth >> 1) - 20, (screenHeight >> 1) + 30, Graphics.TOP | Graphics.LEFT, 16777215, 1);
                    leftHint = readString(22);
                    if (enteredName.length() > 0) {
                        rightHint = readString(21);
                    } else {
                        rightHint = "";
                    }

                    break;

                case 16:
                    // Mode choice: strings 47 to 49.
                    drawMenuItems(g, 47, 49, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = readString(16);
                    break;
                case 17:
                    // Difficulty choice: strings 95 and 96.
                    drawMenuItems(g, 95, 96, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = readString(16);
                    break;
                case 18:
                    // Opponent preview: the opponent's large portrait, the portrait row with its
                    // slot framed, its name and its description.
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

                        g.setClip((baseX + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize, cellSize + 4);

                        g.drawImage(sprites[0], baseX + slot * (spacing), screenHeight - 72, Graphics.TOP | Graphics.LEFT);
                        if (slot != characterIds[1]) {
                            g.setColor(0);
                            g.setClip((baseX + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))), screenHeight - 72, cellSize, cellSize + 4);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // While not all characters are unlocked, slots beyond stageIndex + 1 get
                        // the locked overlay.
                        if (maxCharacterIndex < 4) {
                            if (slot > stageIndex + 1) {
                                g.setClip((baseX + (slot * cellSize) + ((slot == 0) ? 0 : (slot * spacing))) - 1, screenHeight - 72, cellSize, cellSize + 4);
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

                    drawText(g, readString(102), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);

                    drawText(g, readString(50 + characterIds[1]), screenWidth >> 1, 42, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);

                    drawWrappedText(g, readString(85 + characterIds[1]), (screenWidth >> 1) + 10, 8, 78, 0);

                    rightHint = "";
                    leftHint = readString(20);
                    // The right soft key is offered only on the first attempt in gameMode 0, with
                    // stageIndex 0 and maxCharacterIndex 0 or 4. Otherwise the label stays empty.
                    if (!((maxCharacterIndex == 4 || maxCharacterIndex == 0) && stageIndex == 0 && attemptCount == 1 && gameMode == 0)) {

                        break;
                    }

                    rightHint = readString(16);

                    break;
                case 19:
                    baseX = 11;
                    // Raised to 3 so the key assignment list is shown.
                    if (selectedIndex < 3) {
                        selectedIndex = 3;
                    }

                    spacing = 6;
                    if (selectedIndex < 10) {
                        if (((nowMillis() / 2) % 2 == 0) && screenCounter < 11) {
                            g.drawImage(sprites[2], screenWidth >> 1, screenHeight - 32 - 6, Graphics.HCENTER | Graphics.TOP);
                        }

                        for (int key = 56; key <= 67; key++) {
                            // The list scrolls 4 px per screenCounter step. Rows are drawn only
                            // while their unshifted y is within 32..screenHeight-48, then placed
                            // 31 px lower.
                            if (32 + ((key - 56) * 16) - ((screenCounter * 16) / 4) >= 32 && ((32 + ((key - 56) * 16) - ((screenCounter * 16) / 4)) <= screenHeight - 48)) {
                                if ((((nowMillis() / 2) % 2 == 0) && screenCounter == key - 56) || screenCounter != key - 56) {

                                    // Entries past screenCounter show "?" instead of their key name.
                                    // The current entry is white.
                                    drawText(g, (key - 56 > screenCounter) ? "?" : getKeyName(key - 56), screenWidth >> 3, 63 + ((key - 56) * 16) - ((screenCounter * 16) / 4), Graphics.TOP | Graphics.LEFT, (screenCounter == key - 56 ? 16777215 : 0xf5a533), 1);
                                }
                                drawText(g, readString(key), (screenWidth >> 2) + 5, 63 + ((key - 56) * 16) - ((screenCounter * 16) / 4), Graphics.TOP | Graphics.LEFT, 0xf5a533, 0);
                            }

                        }
                        rightHint = readString(144);
                        leftHint = "";

                        if (screenCounter == 11) {
                            leftHint = readString(22);
                        }

                        if (messageTimer > 0) {

                            messageTimer--;
                            g.setColor(0x0);
                            g.fillRect(0, (screenHeight >> 1), screenWidth, glyphHeights[1]);
                            drawText(g, readString(messageId), screenWidth >> 1, (screenHeight >> 1), Graphics.TOP | Graphics.HCENTER, 16777215, 1);

                        }
                    }
                    break;

                case 20:
                    // Start screen 20: string 140 above a two-entry menu.
                    drawWrappedText(g, readString(140), screenWidth - 40, (screenWidth - 20) / 16, (screenHeight >> 1) - 40, 1);
                    drawMenuItems(g, 17, 18, screenHeight - 112);
                    leftHint = readString(14);
                    rightHint = "";
                    break;
                case 21:
                    // Two text pages: string 13 under title 6, and string 9 under title 7.
                    drawWrappedText(g, readString(13), screenWidth - 32, (screenWidth - 48) / 16 - 1, 44, 1);
                    drawText(g, readString(6), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    leftHint = "";
                    rightHint = readString(16);

                    break;
                case 22:
                    drawWrappedText(g, readString(9), screenWidth - 32, (screenWidth - 48) / 16 - 1, 44, 1);
                    drawText(g, readString(7), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    leftHint = "";
                    rightHint = readString(16);
                    break;
                case 23:
                    drawMenuItems(g, 30, 31, screenHeight >> 1);
                    leftHint = readString(14);
                    rightHint = readString(16);

                    break;
                case 24:
                    // Title 47 + (gameMode - 4) and description 128 + (gameMode - 4) for modes 4
                    // to 6.
                    drawText(g, readString(47 + gameMode - 4), screenWidth >> 1, screenHeight >> 7, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    drawWrappedText(g, readString(128 + gameMode - 4), screenWidth - 24, (screenWidth - 48) / 16, 96, 1);
                    if (gameMode == 6) {
                        g.setColor(0xffffff);
                        g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20, 30, 25);
                        drawText(g, "" + sliderValue, screenWidth >> 1, (screenHeight >> 1) + 25, Graphics.TOP | Graphics.HCENTER, 16098611, 1);

                        if ((nowMillis() / 2) % 2 == 0) {

                            // Arrows appear only where the slider can still move.
                            if (sliderValue > 60) {
                                g.drawImage(sprites[2], (screenWidth >> 1) - 3, (screenHeight >> 1) + 28 + 20, Graphics.TOP | Graphics.LEFT);
                            }
                            if (sliderValue < 180) {
                                g.drawRegion(sprites[2], 0, 0, sprites[2].getWidth(), sprites[2].getHeight(), Sprite.TRANS_ROT180, (screenWidth >> 1) - 5, (screenHeight >> 1) - 7 + 18, Graphics.TOP | Graphics.LEFT);
                            }
                        }

                        drawText(g, readString(149), (screenWidth >> 1) + 20, (screenHeight >> 1) + 27, Graphics.TOP | Graphics.LEFT, 0xf5a533, 1);
                    }

                    leftHint = readString(20);
                    rightHint = readString(16);
                    break;
                case 25:
                    // New story prompt: string 131 above a two-entry answer list.
                    drawWrappedText(g, readString(131), screenWidth - 24, (screenWidth - 48) / 16, (screenHeight >> 1) - 48, 1);
                    drawMenuItems(g, 17, 18, (screenHeight >> 1) + 32);

                    leftHint = readString(14);
                    rightHint = "";

                    break;
                case 26:

                    if (gameMode == 0) {
                        // Each bonus count is scaled: matches won by 1000, health and time by 10,
                        // perfect rounds by 500. For example, 3 matches won show 3000.
                        for (int row = 0; row <= 3; row++) {
                            String label = readString(134 + row) + ' ';
                            switch (row) {
                                case 0:
                                    label += (matchesWon * 1000);
                                    break;
                                case 1:
                                    label += (healthBonus * 10);
                                    break;
                                case 2:
                                    label += (timeBonus * 10);
                                    break;
                                case 3:
                                    label += (perfectRounds * 500);
                                    break;
                            }
                            // Label text is split at its ':' into two columns.
                            int separatorIndex = label.indexOf(':');
                            drawText(g, label.substring(0, separatorIndex), 20, 80 + row * (16), Graphics.TOP | Graphics.LEFT, 16777215, 0);
                            drawText(g, label.substring(separatorIndex), (screenWidth >> 1) + 25, 80 + row * (16), Graphics.TOP | Graphics.LEFT, 16777215, 1);
                        }

                        drawText(g, readString(143), (screenWidth >> 1) - 40, screenHeight - 80, Graphics.TOP | Graphics.HCENTER, 16777215, 0);

                        drawText(g, "" + score, (screenWidth >> 1), screenHeight - 80, Graphics.TOP | Graphics.HCENTER, 16777215, 1);

                    }

                    if (gameMode == 2) {
                        // Mode 2 shows the number of stages cleared with string 147.
                        drawText(g, score + "  " + readString(147), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    }
                    rightHint = "";
                    leftHint = readString(20);
                    break;
            }

        } else {

            // During the round and match end screens the board slides up by frameTick px, which is
            // held at 21 during playback.
            if (screenState == 31 || screenState == 35) {
                g.translate(0, -1 * frameTick);
            }

            boardRenderer.render(g, DirectUtils.getDirectGraphics(g), 0, 0);

            if (screenState == 31 || screenState == 35) {
                g.translate(0, frameTick);
            }

            // During play the right soft key label is string 19. The tutorial shows the lesson
            // text, and a next label while lessons remain.
            if (screenState == 30) {
                leftHint = "";
                rightHint = readString(19);

                if (gameMode == 1) {
                    drawWrappedText(g, readString(71 + tutorialLesson), screenWidth, (screenWidth - 20) / 16, 32, 1);
                    leftHint = "";
                    if (tutorialLesson < 12) {
                        leftHint = readString(84);
                    }
                    rightHint = readString(5);
                }
            }
            if (!(screenState == 31 || screenState == 35 || gameMode == 1)) {

                if (gameMode == 0 || gameMode == 5) {

                    // Hearts are drawn 10 px apart, from each side toward the centre.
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
                if (fighters[1][12] != fighters[1][7] || fighters[1][7] < 30) {
                    flashHealth = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashHealth = true;
                }
                if (flashHealth) {
                    // Bar width scales health 0 to 100 to 91 px, so 50 gives 45. Fighter 0's bar
                    // is right-aligned and shrinks toward the centre.
                    g.fillRect(136, 8, fighters[1][12] * 91 / 100, 4);
                }

                flashHealth = true;
                if (fighters[0][12] != fighters[0][7] || fighters[0][7] < 30) {
                    flashHealth = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashHealth = true;
                }
                if (flashHealth) {
                    g.fillRect(12 + (91 - (fighters[0][12] * 91 / 100)), 8, fighters[0][12] * 91 / 100, 4);
                }

                g.setColor(0x66cc);
                // Energy bars are 45 px at 100 and blink while full.
                boolean flashMana = true;
                if (fighters[1][17] == 100) {
                    flashMana = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashMana = true;
                }
                if (flashMana) {
                    g.fillRect(147, 18, fighters[1][17] * 45 / 100, 6);
                }

                flashMana = true;
                if (fighters[0][17] == 100) {
                    flashMana = false;
                }
                if (((nowMillis() / 2) % 2) == 0) {
                    flashMana = true;
                }
                if (flashMana) {
                    g.fillRect(50 + (45 - (fighters[0][17] * 45 / 100)), 18, fighters[0][17] * 45 / 100, 6);
                }

                // Displayed health catches up with real health: it jumps when more than 3 above,
                // otherwise steps down one per paint, and never shows below 2.
                if (fighters[1][12] > fighters[1][7]) {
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

                for (int player = 0; player < 2; player++) {

                    // An animated icon strip (sprites[3], six 36 px frames) is drawn above a
                    // fighter that idles while the opponent has full power.
                    if (fighters[1 - player][9] >= 100 && fighters[player][5] == 1) {
                        int spriteX = fighters[player][0];
                        int spriteY = 245;

                        g.setClip(spriteX - boardRenderer.scrollX - 18, spriteY - 20 - boardRenderer.scrollY - anchorOffsets[characterIds[player]], 36, 18);
                        g.drawImage(sprites[3], spriteX - boardRenderer.scrollX - 18 - nowMillis() / 17 % 6 * 36, spriteY - 20 - boardRenderer.scrollY - anchorOffsets[characterIds[player]], Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, screenWidth, screenHeight);

                    }
                }

                int portraitWidth = sprites[0].getWidth() / 6;

                g.setClip(0, 18, portraitWidth, 40);
                g.drawImage(sprites[0], 0 - characterIds[0] * portraitWidth, 18, Graphics.TOP | Graphics.LEFT);
                // A portrait turns red on frame 1 of its fighter being hit.
                if ((fighters[0][3] & 8) != 0 && fighters[0][4] == 1) {
                    g.setColor(0xff0000);
                    g.fillRect(0, 18, portraitWidth, 45);
                }

                g.setClip(screenWidth - portraitWidth, 18, portraitWidth, 40);

                g.drawRegion(sprites[0], 0, 0, sprites[0].getWidth(), sprites[0].getHeight(), Sprite.TRANS_MIRROR, screenWidth + characterIds[1] * portraitWidth, 18, Graphics.TOP | Graphics.RIGHT);

                if ((fighters[1][3] & 8) != 0 && fighters[1][4] == 1) {
                    g.setColor(0xff0000);
                    g.fillRect(screenWidth - portraitWidth, 12, portraitWidth, 45);
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                // The round number shows in modes 0 and 5, and the stage number in mode 2.
                if (gameMode == 0 || gameMode == 5) {
                    drawText(g, "" + attemptCount, screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                }
                if (gameMode == 2) {
                    drawText(g, "" + (stageIndex + 1), screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                }

                // The clock is hidden in gameMode 1 and once replayState is 2.
                if (gameMode != 1 && replayState != 2) {
                    long baseMs = elapsedBaseMs;

                    // the clock stands still on these screens
                    if (screenState == 32 || screenState == 36 || hintState == 2) {
                        baseMs += System.currentTimeMillis() - pauseStartMs;
                    }
                    // The cast applies to the millisecond difference before dividing. For example,
                    // roundTimeLimitMs 60000 with 15 s elapsed leaves 45.
                    int elapsedSeconds = (int) (System.currentTimeMillis() - baseMs) / 1000;
                    int remaining = roundTimeLimitMs / 1000 - elapsedSeconds;

                    // A red box under the clock blinks in the last 10 seconds.
                    if (remaining < 11) {
                        if ((nowMillis() / 2) % 2 == 0) {

                            g.setColor(0xff, 0, 0);
                            g.fillRect(100, 30, 40, 9);

                        }
                    }
                    // Mode 4 hides the number, since its clock never runs.
                    if (gameMode != 4) {
                        drawText(g, "" + remaining, screenWidth >> 1, 25, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    }
                }

                if (messageTimer > 0) {
                    if (hintState == 2) {
                        rightHint = "";
                        leftHint = readString(20);
                    }
                    messageTimer--;
                    // The message is drawn on every other paint, so it flickers while messageTimer
                    // counts down.
                    if ((messageTimer & 1) == 0) {
                        // Message 124 is prefixed with displayedHits.
                        if (messageId == 124) {
                            drawWrappedText(g, "" + displayedHits + readString(messageId), screenWidth, 8, 48, 2);
                        } else {
                            drawWrappedText(g, readString(messageId), screenWidth, 8, 48, hintState == 2 ? 1 : 2);
                        }
                    }
                }

            }

            if (screenState == 31 || screenState == 35) {

                // During playback, black bars close in from top and bottom by 2 px per frameTick
                // over string 117 (time up) or string 94.
                if (replayState == 2) {
                    g.setClip(0, 0, screenWidth, screenHeight + 100);

                    g.setColor(0x0);
                    g.fillRect(0, 0, screenWidth, frameTick * 2);
                    g.fillRect(0, screenHeight - frameTick * 2, screenWidth, frameTick * 2 + 100);

                    if (timeUp) {
                        drawText(g, readString(117), screenWidth >> 1, 48, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                    } else {
                        drawText(g, readString(94), screenWidth >> 1, 48, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                    }

                } else {

                    // On a story match win, the character's string 103 + character is wrapped over
                    // the board.
                    if (resultMessageId == 35 && replayState != 2 && gameMode == 0) {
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

                    // Banner images slide in from both sides as stepCounter grows.
                    g.drawImage(sprites[18], -1 * screenWidth + stepCounter - 8, 80 + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[18], screenWidth - stepCounter + 8, 80 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - stepCounter, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + stepCounter, 80 + 1, Graphics.HCENTER | Graphics.TOP);

                    // Win messages 33 and 35 sit 3 px further right than loss messages.
                    if (resultMessageId != 33 && resultMessageId != 35) {
                        drawText(g, readString(resultMessageId), -1 * screenWidth + stepCounter + 40, 116, Graphics.TOP | Graphics.LEFT, 16777215, 2);
                    } else {
                        drawText(g, readString(resultMessageId), -1 * screenWidth + stepCounter + 43, 116, Graphics.TOP | Graphics.LEFT, 16777215, 2);
                    }
                }
                rightHint = "";
                leftHint = readString(118);
            }

            if (screenState == 32) {

                // Pause menu: strings 36 to 38 with the same volume slider as the options screen.
                drawMenuItems(g, 36, 38, screenHeight >> 1);
                g.setColor(selectedIndex != 3 ? 0xffcc00 : 0xffffff);
                g.drawLine((screenWidth >> 1) - 5 + 10, (screenHeight >> 1) + 15 + 10, (screenWidth >> 1) - 5 + 10 + 50, (screenHeight >> 1) + 15 + 10);
                for (int step = 0; step <= 5; step++) {
                    if (step * 20 == sound.volume) {
                        g.drawImage(sprites[2], (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.drawLine((screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 20, (screenWidth >> 1) - 5 + 10 + (step * 10), (screenHeight >> 1) + 15 + 5 + 20);
                }

                drawText(g, readString(148), (screenWidth >> 1) - 30, (screenHeight >> 1) + 20, Graphics.TOP | Graphics.HCENTER, selectedIndex != 3 ? 0xf5a533 : 0xffffff, 1);

                rightHint = "";
                leftHint = readString(14);
            }

            if (screenState == 36) {

                // Quit prompt: string 23 above a two-entry answer list.
                drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 16, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                drawMenuItems(g, 17, 18, screenHeight >> 1);
                leftHint = readString(14);
                rightHint = "";
            }

            if (screenState == 33) {
                // Phases 0 and 1 slide strings 97 and 97 + attemptCount in from opposite sides
                // with frameTick, capped at 120. Phase 2 shows both names closing in, and phase 5
                // sweeps string 40.
                if (screenCounter == 0 || screenCounter == 1) {
                    if (screenCounter == 1) {
                    }
                    if (frameTick > 120) {
                        frameTick = 120;
                    }

                    drawText(g, readString(97), frameTick, (screenHeight >> 1) - 32, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                    drawText(g, readString(97 + attemptCount), screenWidth - frameTick, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                } else if (screenCounter == 2) {

                    int step = (stepCounter > 35) ? 35 : stepCounter;
                    drawText(g, readString(50 + characterIds[0]), screenWidth >> 1, 32 + step, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 2);
                    drawText(g, readString(150), screenWidth >> 1, (screenHeight >> 1) + 8, Graphics.TOP | Graphics.HCENTER, 16777215, 1);
                    drawText(g, readString(50 + characterIds[1]), screenWidth >> 1, screenHeight - (32 + step), Graphics.TOP | Graphics.HCENTER, 0xf5a533, 2);
                } else if (screenCounter == 5) {
                    if (stepCounter > screenWidth - 64 && gameMode != 1) {

                        // Shift binds looser than + and -, so this is (stepCounter + 10 - (screenWidth
                        // - 64)) * 4. With screenWidth 240 and stepCounter 186, that gives 80.
                        drawText(g, readString(40), stepCounter + 10 - (screenWidth - 64) << 2, (screenHeight >> 1) - 32, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                    }
                }
                rightHint = "";
                leftHint = "";
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (screenState == 34) {
                // Draw banner with string 41.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - stepCounter, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + stepCounter, 80 + 1, Graphics.HCENTER | Graphics.TOP);
                drawText(g, readString(41), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                rightHint = "";
                leftHint = readString(20);
            }

            if (screenState == 37) {
                // Story win: the winner loops its idle move on the board above the ending text 119
                // + character. Otherwise the result banner shows message 139 in modes 0 and 2, or
                // messageId in the others.
                if (resultMessageId == 35 && gameMode == 0) {
                    boardRenderer.reset();
                    fadeStep++;
                    int stage = 1;
                    int frame = lookupMoveFrame(characterIds[0], stage, fadeStep / 4);
                    int variant = 0;
                    int xOffset = lookupFrameOffset(characterIds[0], stage, fadeStep / 4, true);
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

                    boardRenderer.queueEvent((screenWidth >> 3) + xOffset + boardRenderer.scrollX + 5, (screenHeight >> 1) + yOffset + boardRenderer.scrollY + 18, frame, 0, variant);
                    boardRenderer.render(g, DirectUtils.getDirectGraphics(g), 0, 0);
                    if (fadeStep >= (GameConstants.moveFrames[characterIds[0]][stage].length * 4)) {
                        fadeStep = 0;
                    }
                } else {
                    g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - stepCounter, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                    g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + stepCounter, 80 + 1, Graphics.HCENTER | Graphics.TOP);
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                if (resultMessageId == 35 && gameMode == 0) {
                    drawWrappedText(g, readString(119 + characterIds[0]), screenWidth >> 1, 8, (screenHeight >> 1) - 60, 1);
                } else {
                    if (gameMode == 0 || gameMode == 2) {
                        messageId = 139;
                    }

                    drawText(g, readString(messageId), screenWidth >> 1, (screenHeight >> 1) - 16, Graphics.TOP | Graphics.HCENTER, 16777215, 2);
                }
                rightHint = "";
                leftHint = readString(20);
            } else if (screenState == 38) {
                // Continue prompt banner with string 151 above a two-entry answer list.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, 80 + 1);
                g.fillRect(0, screenHeight - 80 - 1, screenWidth, 80 + 3);
                g.drawImage(sprites[18], 0, 80 + 1, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sprites[18], 0, 80 + 3, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, screenWidth + 188 - stepCounter, 80 + 3, Graphics.HCENTER | Graphics.TOP);
                g.drawRegion(sprites[18], 0, 0, sprites[18].getWidth(), sprites[18].getHeight(), Sprite.TRANS_MIRROR, -1 * screenWidth + 172 + stepCounter, 80 + 1, Graphics.HCENTER | Graphics.TOP);

                drawText(g, readString(151), screenWidth >> 1, (screenHeight >> 2) + 16, Graphics.TOP | Graphics.HCENTER, 0xf5a533, 1);
                drawMenuItems(g, 17, 18, screenHeight >> 1);
                leftHint = readString(14);
            }
        }

        // 16777215 is white.
        drawText(g, leftHint, 0, screenHeight - 16 - 5, Graphics.TOP | Graphics.LEFT, 16777215, 1);
        drawText(g, rightHint, screenWidth, screenHeight - 16 - 5, Graphics.TOP | Graphics.RIGHT, 16777215, 1);

        // The white flash also holds the paint for 200 ms.
        if (flashPending) {
            flashTimer = 10;
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            flashPending = false;
            try {

                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }

        if (cooldown > 0) {
            cooldown--;
        }

        // Collects garbage whenever more than 500 KB of heap is in use.
        if (usedMemoryKb() > 500) {
            System.gc();
        }

    }

    // Used heap in kilobytes
    public static long usedMemoryKb() {
        // Total heap minus free heap, in whole kilobytes.
        long totalMemGC = Runtime.getRuntime().totalMemory();
        long freeMemGC = Runtime.getRuntime().freeMemory();
        return (totalMemGC - freeMemGC) / 1024L;
    }

    /**
     * Draws img centred on x 38 with its bottom edge at y 130.
     */
    private final void drawCenteredImage(Graphics g, Image img) {
        g.drawImage(img, 38 - img.getWidth() / 2,
                130,
                Graphics.LEFT | Graphics.BOTTOM);
    }

    public static Image[] characterSprites;

    /**
     * Packs keyBuffer into the fighter input mask: 1 up (jump), 2 right, 4 down (crouch), 8 left,
     * 16 fire, 32 right soft key, 64 block, 2048 slot 16 and 4096 slot 17 (special). Slots 18 to
     * 21 give 128 to 1024. A slot counts only while it holds 1, so a released key (2) does not.
     */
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

    /**
     * Slots 18 to 21 hold keys 1, 3, * and # in the default fight layout.
     */
    private boolean isKey18Pressed() {
        return keyBuffer[18] == 1;
    }

    private boolean isKey19Pressed() {
        return keyBuffer[19] == 1;
    }

    private boolean isKey20Pressed() {
        return keyBuffer[20] == 1;
    }

    private boolean isKey21Pressed() {
        return keyBuffer[21] == 1;
    }

    /**
     * Slot 14 holds key code -22, the right soft key.
     */
    private boolean isKey14Pressed() {
        return keyBuffer[14] == 1;
    }

    // Left soft key or fire
    private boolean isSelectPressed() {
        return keyBuffer[13] == 1 || keyBuffer[8] == 1;
    }

    private boolean isKey1Pressed() {
        return keyBuffer[1] == 1;
    }

    private boolean isKey5Pressed() {
        return keyBuffer[5] == 1;
    }

    private boolean isKey6Pressed() {
        return keyBuffer[6] == 1;
    }

    private boolean isKey2Pressed() {
        return keyBuffer[2] == 1;
    }

    private boolean isKey8Pressed() {
        return keyBuffer[8] == 1;
    }

    /**
     * Slot 15 holds key 9, slot 16 key 7 and slot 17 key 0 in the default fight layout.
     */
    private boolean isKey15Pressed() {
        return keyBuffer[15] == 1;
    }

    private boolean isKey16Pressed() {
        return keyBuffer[16] == 1;
    }

    private boolean isKey17Pressed() {
        return keyBuffer[17] == 1;
    }

    private int errorFrameCount = 0;
    private byte menuSubState = 0;
    private static long lastTime = 0L;

    public static int[] hitPointCounters;

    private int[] cxKeyMap;

    public static byte difficultyLevel = 2;
    public static int[][] valueMatrix = new int[2][18];
    private int bLevelCount = 0;
    public int selectedContinue = 0;
    public int slotValues[] = new int[8];
    public int selectedSlot = -1;

    /**
     * Empties the four effect slots and fills the free ring with slot numbers 0 to 3, resetting
     * both counters.
     */
    private static void initFxQueue() {
        effectSlots = new int[4][7];
        freeSlotRing = new byte[4];
        slotsTaken = 0;
        slotsFreed = 0;
        for (int i = 0; i < 4; i++) {
            freeSlotRing[i] = (byte) i;
        }
        for (byte i = 0; i < 4; i++) {
            // -1 in column 0 marks a slot as empty for updateEffects.
            effectSlots[i][0] = -1;
        }
    }

    private final void spawnEffect(
            int anim,
            int x,
            int y,
            int flip,
            int character, int fighterIndex, int frame) {
        // At most four effects live at once: slotsTaken counts slots taken and slotsFreed counts slots freed,
        // so slotsTaken - slotsFreed is the number in use. "& 3" wraps both into the four-entry ring. A
        // request with a negative anim, or one made while all four slots are busy, is dropped
        // without notice.
        if (slotsTaken < slotsFreed + 4 && anim >= 0) {
            // Column 5 is the frame counter, starting at 0, and column 6 the owning fighter, which
            // picks part layer 2 + fighter in updateEffects.
            int[] slot = effectSlots[freeSlotRing[slotsTaken++ & 3]];
            slot[0] = anim;
            slot[1] = x;
            slot[2] = y;
            slot[3] = flip;
            slot[4] = character;
            slot[5] = 0;
            slot[6] = fighterIndex;
        }
    }

    private final void freeEffectSlot(byte slotNo) {
        effectSlots[slotNo][0] = -1;
        // The freed slot number goes back into the ring at slotsFreed, where spawnEffect will later take it
        // from slotsTaken. Callers must free each slot only once, or the ring would hold the same slot
        // twice.
        freeSlotRing[slotsFreed++ & 3] = slotNo;
    }

    /**
     * Each tick draws the current frame of every live effect as parts from layer 2 + owner,
     * records it for the replay, advances its frame and frees it after the last one. It then
     * writes the -1 row that ends the tick's records.
     */
    private final void updateEffects() {
        int partLayer;
        int anchorX;
        int anchorY;
        int candidate;

        for (byte i = 0; i < 4; i++) {
            int effect[] = effectSlots[i];
            // A -1 in column 0 marks an empty slot.
            if (effect[0] >= 0) {
                candidate = lookupEffectFrame(
                        effect[4],
                        effect[0],
                        effect[5]);

                if (candidate > -1) {
                    // Anchors come from the character stored in column 4.
                    anchorX = GameConstants.spriteAnchorX[effect[4]];
                    anchorY = GameConstants.spriteAnchorY[effect[4]];

                    partLayer = (2 + effect[6]);

                    int tileCount = boardRenderer.getPartCount(candidate, partLayer);

                    for (int j = 0; j < tileCount; j++) {
                        // When effect[3] is 0, tile offsets are added to the left edge. Otherwise they
                        // are subtracted from the pivot, which mirrors the frame horizontally.
                        if (effect[3] == 0) {
                            boardRenderer.queueDraw(effect[1] - anchorX
                                    + (boardRenderer.tileMeta[partLayer][candidate][j * 4 + 1] & 255),
                                    effect[2]
                                    + (boardRenderer.tileMeta[partLayer][candidate][j * 4 + 2] & 255)
                                    - anchorY,
                                    boardRenderer.tileMeta[partLayer][candidate][j * 4 + 0] & 255, 2,
                                    effect[3]);
                        } else {
                            boardRenderer.queueDraw(effect[1] + anchorX
                                    - (boardRenderer.tileMeta[partLayer][candidate][j * 4 + 1] & 255),
                                    effect[2]
                                    + (boardRenderer.tileMeta[partLayer][candidate][j * 4 + 2] & 255)
                                    - anchorY,
                                    boardRenderer.tileMeta[partLayer][candidate][j * 4 + 0] & 255, 2,
                                    effect[3]);
                        }
                    }

                    if (replayState == 1) {
                        drawCommands[commandIndex][0]
                                = (short) (2 + effect[6]);
                        drawCommands[commandIndex][1] = (short) effect[1];
                        drawCommands[commandIndex][2] = (short) effect[2];
                        drawCommands[commandIndex][3] = (short) candidate;
                        drawCommands[commandIndex][4] = (short) effect[4];
                        drawCommands[commandIndex][5] = (short) effect[3];
                        commandIndex++;
                    }
                }

                // The post-increment compares the frame index before it advances, so the slot is
                // freed only after its last frame was drawn. For example, with 5 frames the slot
                // is freed on the call where effect[5] was 4. This happens even when lookupEffectFrame
                // returned -1.
                if (effect[5]++ == GameConstants.effectFrames[effect[4]][effect[0]].length - 1) {
                    freeEffectSlot(i);
                }
            }
        }

        if (replayState == 1) {
            // A -1 row closes this frame's records in drawCommands.
            drawCommands[commandIndex][0] = -1;
            commandIndex++;
        }
    }

    /**
     * Fixed fight layout: keys 2, 4, 6 and 8 give the up, left, right and down slots (1, 2, 5 and
     * 6), 5 gives fire (8), and the other keys give slots 15 to 21.
     */
    private int defaultKeyMapping(int input) {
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
        // Slot 22 catches keys that match nothing, so keyBuffer needs all 23 entries.
        return 22;
    }

    private int keyMapping(int input) {
        if (gameMode == 1) {
            return defaultKeyMapping(input);
        }

        // Each keyCodes entry maps to the same slot as the matching key in defaultKeyMapping (2, 4,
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

    /**
     * Stores data (1 pressed, 2 released) in keyBuffer. Key codes -21 and -22 always go to slots
     * 13 and 14, whatever the screen.
     */
    private void setKeyState(int cmd, byte data) {
        int value = getGameAction(cmd);

        if (cmd == -21) {
            keyBuffer[13] = data;
        } else if (cmd == -22) {
            keyBuffer[14] = data;
        }

        // Digit, star and pound keys reach keyBuffer only in state 30; in other states only game
        // actions below 23 are stored.
        if (screenState == 30) {
            if ((cmd >= KEY_NUM0 && cmd <= KEY_NUM9)
                    || cmd == KEY_STAR
                    || cmd == KEY_POUND) {
                keyBuffer[keyMapping(cmd)] = data;
            } else if (value < 23) {
                keyBuffer[value] = data;
            }
        } else if (value < 23
                && (cmd < KEY_NUM0 || cmd > KEY_NUM9)
                && cmd != KEY_STAR
                && cmd != KEY_POUND) {
            keyBuffer[value] = data;
        }
    }

    /**
     * Records the raw code in pressedKey for key assignment and the tutorial, then stores the
     * press.
     */
    public void keyPressed(int i) {
        if (screenState == -3) {
            // In state -3 a left soft key press is ignored entirely, but its release still reaches
            // setKeyState.
            if (i == -21) {
                return;
            }

        }

        pressedKey = i;
        setKeyState(i, (byte) 1);
    }

    /**
     * Marks the slot 2 (released), which the press checks do not count as pressed.
     */
    public void keyReleased(int i) {
        pressedKey = 0;
        setKeyState(i, (byte) 2);
    }

    /**
     * A fresh array sets every slot to 0, so each press is handled once per tick.
     */
    private void resetKeys() {
        keyBuffer = new byte[23];
    }
}
