/*
 * Drives a MIDP game canvas whose state lives mostly in static fields, and supplies the
 * move-choice, damage, score, persistence and bitmap-text helpers around it. The constructor
 * builds the ranking tables, default key map and saved-game buffer, then starts a thread running
 * this object once the SceneRenderer is initialised. Opponent move choice goes through moveReach:
 * computeMoveReach fills it from the GameConstants tables, and pickCounterMove and
 * chooseMoveForDistance read it. Game progress travels through savedGame: syncState(0) copies
 * fields into it before persistRecords(0) writes the record, and persistRecords(1) fills it before
 * syncState(1) copies it back. Text is drawn glyph by glyph from images[2] using mapChar and the
 * charWidths table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable, GameConstants
{
	public static int cellSize = 20;
	public static int spareCount = 0;
	public static int tickTotal = 0;
	public int animFrame = 0;

	public int timeBonus = 0;
	public int accuracyBonus = 0;
	public int chainBonus = 0;
	public int speedBonus = 0;

	public static boolean introSeen = false;
	public byte bonusPhase = 0;

	public int roundTimeSeconds = 60;

	public int finalScore;

	/**
	 * One reach per move row 8..15 (index row - 8), written by computeMoveReach and compared
	 * against the distance between fighters by pickCounterMove and chooseMoveForDistance.
	 */
	public static int[] moveReach;

	public static int[] moveHits;

	public static int menuDepth;

	public static int roundTimeMs = 0;

	public static int pushBackTimer = 0;
	public static int stepBackTimer = 0;
	public boolean exitRequested = false;

	public static int selectedIndex = 0;
	/**
	 * Fourteen slots; drawText treats images[2] as the font sheet, with 13 glyph cells per row.
	 */
	public static Image[] images;
	public static int lastIndex = -1;
	private byte maxFighterIndex = 0;
	private byte opponentIndex = -1;
	private byte[] opponentOrder;
	/**
	 * Each entry selects a table group in hitTable and valueTable; entry 0 is also stored as the
	 * mark of a new high score, and both entries travel in savedGame slots 2 and 3.
	 */
	public static byte[] chosenIndices = new byte[2];
	public static int levelSeed = 0;
	private int[] savedGame; // game state saved to and restored from the record store, see syncState
	private byte lastChoice = 0;

	private Image logoImage;
	private Image arrowsImage;
	private Image titleImage;
	private Midlet midlet;
	private SceneRenderer renderer;
	private int animOffset = 0;
	public static Thread gameThread;
	public static boolean gameRunning = false;
	private static long startTime = 0L;
	private long lastUpdateTime = 0L;
	private long elapsedTime = 0L;
	private byte[] resourceBytes; // string resources loaded from file
	/**
	 * Starts at -6; currentState copies this value when the instance is created and does not
	 * follow later changes to state.
	 */
	public static byte state = -6;
	public static byte gameMode;
	private byte currentState = state;

	public static int screenWidth;
	public static int screenHeight;
	private int selection = 0;
	public static byte soundMode = 2;
	private int comboCount = 0;
	private int laneCounts[];
	private byte recentKeys[][];
	private byte flags[] = new byte[23];
	private int hintCounter = 0;
	private static short[] keyCodeMap; // key codes assigned to each control
	private static int tableToReset = 0;
	private static int keyTotal = 0;
	/**
	 * Two fighters of 18 ints each; only index 7 of each is carried through savedGame, in slots 4
	 * and 5.
	 */
	public static int[][] fighters = new int[2][18];
	private byte codeDigits[];
	private int shakeTimer = 0;
	public static boolean flashPending = false;
	private int poseFrame = 0;
	private int introTimer = 0;
	public byte roundNumber = 1;
	public byte roundWins[] = { 0, 0 };
	private int tutorialStep = 0;
	private int comboCounter = 0;
	private int pendingAction = 0;
	public static final int hitRanges[] = { 40, 40, 40, 40, 40 };
	public static final int bounds[] = { 76, 79, 76, 90, 80 };
	public int slideX1;
	public static int difficulty = 0;
	public int slideX2 = 0;
	public int slideX3 = 0;
	public String leftSoftText = "";
	public String rightSoftText = "";
	/**
	 * Two tables of five rows in descending score order, with rankingNames and rankingMarks kept
	 * parallel row by row.
	 */
	public static int rankingScores[][];
	public static String[][] rankingNames;
	public static int[][] rankingMarks;
	public static int introPhase = 0;
	public String playerName = "";
	public int rushStartSecond = 0;
	public int rushSeconds = 0;
	public int retreatStartSecond = 0;
	public int retreatSeconds = 0;
	public int warningStage = 0;
	public AudioManager audioPlayer;
	public int[] landedMoves = new int[4];
	public int repeatStreak = 0;
	/**
	 * Eight entries match the eight moveReach rows, so chooseMoveForDistance can never collect
	 * more candidates than fit.
	 */
	public int[] candidateSlots = new int[8];
	public boolean finished = false;
	/**
	 * Row of the last score placed by insertHighScore; it keeps its earlier value when a score
	 * does not qualify.
	 */
	public int editRow = -1;
	/**
	 * Glyph cell size per style; with one entry in each table, only style 0 can be drawn.
	 */
	public static final int glyphWidths[] = { 8 };
	public static final int rowSpacing[] = { 13 };
	/**
	 * Pixel width of each of the 91 glyph indices produced by mapChar; drawText adds 91 to reach
	 * the glyph block used for non-white text.
	 */
	public static final byte charWidths[] = { 2, 4, 8, 5, 1, 2, 2, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1, 2,
		4, 4, 4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5, 4, 2, 5, 4, 4,
		4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4 };
	private byte previousState = 0;
	public byte lastDirection = -1;
	public static int scrollOffset = 0;
	public static short[][] actionLog = new short[100][6];
	public static byte animIndex = 0;
	public static byte animPhase = 1;
	public byte[] lastAttackRows = new byte[2];
	public static byte blinkPhase = 0;
	public byte animCount = 0;
	public byte messageTimer = 0;
	public int messageId = 0;
	public boolean timedOut;
	public byte cameraOffset = 0;
	public boolean canConfirm = true;
	public boolean needsFirstLoad = true;
	public boolean inFight = false;
	public boolean isGameOver = false;
	public int blinkTimer = 0;
	public int fightFrames;
	public static int timeLeft = 180;
	public long frameStart;
	public byte introSpeed = 100;
	public byte lastAnimIndex = -1;
	public static int rowIndex;
	public static int columnIndex;
	public static boolean debugMode;
	public static boolean resumePending = false;
	public static int pulseCount = 0;
	private static int[][] slotTable;
	private static byte[] slotOrder;
	private static int takenSlotCount;
	private static int releasedSlotCount;

	public int chooseMoveForDistance(int value)
	{
		// Scans from the top for a move reach above value by less than 10 (value 45 matches 50),
		// picking one of the matches at random. Returns the row number (index + 8), or -1.
		int count = 0;
		for (int i = moveReach.length - 1; i >= 0; i--)
			if (value < moveReach[i] && moveReach[i] - value < 10)
			{
				candidateSlots[count] = i;
				count++;
			}

		if (count == 0) return -1;
		return candidateSlots[nowMillis() % count] + 8;

	}

	/**
	 * 0 saves the fields into savedGame and 1 restores them. Slot 13 is used by neither, so it
	 * keeps -1 from initSavedGame or the loaded value. Byte fields are truncated on restore.
	 */
	public void syncState(int direction)
	{
		if (direction == 0)
		{
			savedGame[0] = roundNumber;
			savedGame[1] = opponentIndex;
			savedGame[2] = chosenIndices[0];
			savedGame[3] = chosenIndices[1];
			savedGame[4] = fighters[0][7];
			savedGame[5] = fighters[1][7];
			savedGame[6] = difficulty;
			savedGame[7] = roundWins[0];
			savedGame[8] = roundWins[1];
			savedGame[9] = finalScore;
			savedGame[10] = timeBonus;
			savedGame[11] = accuracyBonus;
			savedGame[12] = chainBonus;
			savedGame[14] = speedBonus;
		}
		if (direction == 1)
		{
			roundNumber = (byte) savedGame[0];
			opponentIndex = (byte) savedGame[1];
			chosenIndices[0] = (byte) savedGame[2];
			chosenIndices[1] = (byte) savedGame[3];
			fighters[0][7] = savedGame[4];
			fighters[1][7] = savedGame[5];
			difficulty = savedGame[6];
			
			// Restore allocates a fresh roundWins array, so any reference kept to the old array
			// does not see the restored values.
			roundWins = new byte[2];
			roundWins[0] = (byte) savedGame[7];
			roundWins[1] = (byte) savedGame[8];
			finalScore = savedGame[9];
			timeBonus = savedGame[10];
			accuracyBonus = savedGame[11];
			chainBonus = savedGame[12];
			speedBonus = savedGame[14];
		}
	}

	/**
	 * Clears the four counters that applyBonuses weights and syncState stores in slots 10, 11, 12
	 * and 14.
	 */
	public void resetBonuses()
	{
		timeBonus = 0;
		accuracyBonus = 0;
		chainBonus = 0;
		speedBonus = 0;
	}

	public void applyBonuses()
	{
		// Bonuses count only in gameMode 0. Weights are 10, 10, 500 and 1000, so a timeBonus of 12
		// adds 120.
		if (gameMode == 0)
		{
			finalScore += timeBonus * 10;
			finalScore += accuracyBonus * 10;
			finalScore += chainBonus * 500;
			finalScore += speedBonus * 1000;
		}
	}

	/**
	 * For rows 8..15, every equal adjacent pair overwrites moveReach[row - 8], so the last pair
	 * in a row decides the value.
	 */
	public void computeMoveReach(int player)
	{
		// moveReach is not cleared first, so a row with no equal adjacent pair keeps its earlier
		// value. Each reach is the valueTable entry at the pair's first index plus half of
		// renderer.hitOffset for the pair's value: 30 with an offset of 20 gives 40.
		for (int i = 8; i < 16; i++)
			for (int j = 0; j < GameConstants.hitTable[chosenIndices[player]][i].length - 1; j++)
				if (GameConstants.hitTable[chosenIndices[player]][i][j] == GameConstants.hitTable[chosenIndices[player]][i][j + 1])
					moveReach[i - 8] = GameConstants.valueTable[chosenIndices[player]][i][j]
							+ renderer.hitOffset(player, GameConstants.hitTable[chosenIndices[player]][i][j]) / 2;
	}

	public void scheduleAiWindows()
	{
		// Start second is elapsed + 0..14 and step is 0..8. With elapsed 20, a start of 24 and a
		// step of 3, retreatStartSecond = 20 + 24 + 3 = 47.
		rushStartSecond = (int) (elapsedSeconds() + nowMillis() % 15);
		rushSeconds = nowMillis() / 17 % 9;
		retreatStartSecond = (int) elapsedSeconds() + rushStartSecond + rushSeconds;
		retreatSeconds = 2;
	}

	/**
	 * Scales damageTable[base] by a multiplier chosen from kind (1 for 9, 10 and any unlisted
	 * kind; 2 for 8, 11 and 13; 3 for 14; 4 for 12 and 15) and subtracts cooldownTable[index]
	 * times multiplier >> 1. With kind 12, damage 10 and cooldown 3: 4 * 10 - 3 * 2 = 34; a
	 * multiplier of 1 subtracts nothing.
	 */
	public static final int computeDamage(int kind, int base, int index)
	{
		int multiplier = 1;
		switch (kind)
		{
			case 9:
			case 10:
			{
				multiplier = 1;
				break;
			}
			case 8:
			case 11:
			case 13:
			{
				multiplier = 2;
				break;
			}
			case 14:
			{
				multiplier = 3;
				break;
			}
			case 12:
			case 15:
			{
				multiplier = 4;
				break;
			}
			default:
				break;
		}
		return multiplier * GameConstants.damageTable[base] - GameConstants.cooldownTable[index] * (multiplier >> 1);

	}

	public static final int nowMillis()
	{
		// Truncates the clock to its low 32 bits and takes the magnitude; callers use the result
		// as a cheap random source through % and / 17 %.
		return Math.abs((int) System.currentTimeMillis());
	}

	/**
	 * gets the number of seconds elapsed since startTime
	 */
	public static final long elapsedSeconds()
	{
		return (System.currentTimeMillis() - startTime) / 1000L;
	}

	/**
	 * Reads valueTable[group][slot][frame], giving 0 for a negative frame and clamping frames past
	 * the end to the last entry (length 4, frame 9 reads index 3). The result is negated when
	 * allowNegative is false. Any exception from a bad group or slot, or from an empty row, yields
	 * 0.
	 */
	private int lookupFrameOffset(int group, int slot, int frame, boolean allowNegative)
	{
		int isPositive = 1;
		if (!allowNegative) isPositive = -1;
		try
		{
			if (frame < 0) { return 0; }
			if (frame > GameConstants.valueTable[group][slot].length - 1) frame = GameConstants.valueTable[group][slot].length - 1;
			return GameConstants.valueTable[group][slot][frame] * isPositive;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private int pickCounterMove(int kind, int attackerX, int targetX)
	{
		int base = nowMillis() / 17 % GameConstants.laneChoices[kind].length;
		int slot = GameConstants.laneChoices[kind][base];
		int distance = Math.abs(attackerX - targetX);
		// laneChoices holds row numbers 8..15, hence the -8. chooseMoveForDistance may return -1.
		if (distance > moveReach[slot - 8]) slot = chooseMoveForDistance(distance);
		return slot;
	}

	/**
	 * Scans from the end and returns the higher index of the last equal adjacent pair, so {3, 5,
	 * 5, 7} gives 2. A result of 0 means no pair, since a found pair always yields at least 1.
	 */
	private int findDuplicateIndex(int kind, int slot)
	{
		for (int i = GameConstants.hitTable[kind][slot].length - 1; i > 0; i--)
			if (GameConstants.hitTable[kind][slot][i] == GameConstants.hitTable[kind][slot][i - 1]) return i;
		return 0;
	}

	/**
	 * Checks rows 8 to 15 in ascending order and returns the first one holding an equal adjacent
	 * pair with targetValue, or -1.
	 */
	private int findDoubleRow(int kind, int targetValue)
	{
		for (int i = 8; i < 16; i++)
			for (int j = 0; j < GameConstants.hitTable[kind][i].length - 1; j++)
				if (GameConstants.hitTable[kind][i][j] == GameConstants.hitTable[kind][i][j + 1]
						&& GameConstants.hitTable[kind][i][j] == targetValue) return i;
		return -1;

	}

	/**
	 * Same clamping as lookupFrameOffset but on hitTable and without the exception guard, so a bad
	 * table or row, or an empty row, throws.
	 */
	private int lookupMoveFrame(int table, int row, int index)
	{
		if (index < 0) { return 0; }
		if (index > GameConstants.hitTable[table][row].length - 1) index = GameConstants.hitTable[table][row].length - 1;
		return GameConstants.hitTable[table][row][index];
	}

	/**
	 * Clamps only past-the-end values of fallback to the last entry; a negative fallback is used
	 * as given.
	 */
	private int lookupEffectFrame(int kind, int index, int fallback)
	{
		if (fallback > GameConstants.frameTable[kind][index].length - 1) fallback = GameConstants.frameTable[kind][index].length - 1;
		return GameConstants.frameTable[kind][index][fallback];
	}

	/**
	 * All 15 slots start at -1. The length is part of the stored record, since persistRecords
	 * reads and writes savedGame.length ints.
	 */
	private void initSavedGame()
	{
		savedGame = new int[15];
		for (int i = 0; i < 15; i++)
			savedGame[i] = -1;
	}

	public GameScreen(Midlet midlet)
	{
		setFullScreenMode(true);
		audioPlayer = new AudioManager();

		// savedGame and keyCodeMap must exist before persistRecords reads into them.
		initSavedGame();
		initTables();
		initKeyCodes();
	
		images = new Image[14];
		moveReach = new int[8];
		moveHits = new int[9];
		
		this.midlet = midlet;
		// Screen size is fixed at 132x176 rather than taken from the canvas; drawText restores its
		// clip to this rectangle.
		screenWidth = 132;
		screenHeight = 176;
		
		// The thread is created here but started only after renderer.init(), so the renderer is
		// built and initialised before the new thread begins running this object.
		gameThread = new Thread(this);
		renderer = new SceneRenderer(this);
		renderer.init();
		gameThread.start();
	}

	/**
	 * Default first ranking; the marks hold the same kind of value insertHighScore writes,
	 * chosenIndices[0].
	 */
	public static void resetFirstTable()
	{
		rankingNames[0] = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		rankingScores[0] = new int[] { 10000, 9000, 8000, 7000, 6000 };
		rankingMarks[0] = new int[] { 0, 3, 2, 4, 1 };
	}

	public static void resetSecondTable()
	{
		rankingNames[1] = new String[] { "JACK", "KATE", "DAVE", "SEAN", "JOHN" };
		rankingScores[1] = new int[] { 6, 5, 4, 3, 2 };
		rankingMarks[1] = new int[] { 0, 4, 2, 1, 3 };
	}

	/**
	 * Allocates the 2x5 outer arrays so the reset methods can replace each row.
	 */
	private static void initTables()
	{
		rankingNames = new String[2][5];
		rankingScores = new int[2][5];
		rankingMarks = new int[2][5];
		resetFirstTable();
		resetSecondTable();
	}

	/**
	 * Twelve default controls written as character codes, which equal the MIDP key codes for the
	 * number, star and pound keys. getKeyName treats entries 0..3 as up, left, right and down.
	 */
	private static void initKeyCodes()
	{
		keyCodeMap = new short[] { '2', '4', '6', '8', '5', '7', '9', '0', '1', '3', '*', '#' };
	}

	/**
	 * Any nonzero table is treated as table 1. The score goes at the first row whose score is less
	 * than or equal to it, so ties rank the newcomer higher; lower rows shift down and the last is
	 * dropped. Inserting 8500 into {10000, 9000, 8000, 7000, 6000} gives {10000, 9000, 8500, 8000,
	 * 7000} with editRow 2. The name at editRow keeps its old value, and a score below every row
	 * changes nothing.
	 */
	private void insertHighScore(int score, int table)
	{
		if (table != 0) table = 1;
		int[] scores = rankingScores[table];
		String[] names = rankingNames[table];
		int[] marks = rankingMarks[table];
		for (byte i = 0; i < scores.length; i++)
			if (scores[i] <= score)
			{
				for (byte j = (byte) (scores.length - 1); j > i; j--)
				{
					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
					marks[j] = marks[j - 1];
				}
				editRow = i;
				scores[i] = score;
				marks[i] = chosenIndices[0];
				break;

			}

	}

	/**
	 * Direction 0 writes and direction 1 reads one record (id 1) in store "sexy". Reads and writes
	 * must keep the same field order: sound mode byte, maxFighterIndex byte, 15 ints of savedGame,
	 * bonusPhase byte, 2x5 of (UTF name, int score, int mark), 12 key shorts, int volume. Any
	 * exception closes the store and is swallowed, so a short or corrupt record leaves the fields
	 * after the failure point unchanged.
	 */
	public void persistRecords(int direction)
	{
		RecordStore store = null;
		try
		{

			// Deleting first leaves the reopened store empty, so the write below takes the
			// addRecord branch and the record gets id 1, the id the read side asks for. A missing
			// store raises a RecordStoreException subclass, which is ignored.
			if (direction == 0)
			{
				try
				{
					RecordStore.deleteRecordStore("sexy");
				}
				catch (RecordStoreException e)
				{
					
				}
			}
			store = RecordStore.openRecordStore("sexy", true);
			if (direction == 1)
			{
				if (store.getNumRecords() > 0)
				{

					byte[] b = store.getRecord(1);

					if (b != null)
					{
						ByteArrayInputStream bis = new ByteArrayInputStream(b);
						DataInputStream dis = new DataInputStream(bis);
						soundMode = dis.readByte();
						maxFighterIndex = dis.readByte();
						for (byte i = 0; i < savedGame.length; i++)
						{
							savedGame[i] = dis.readInt();
						}
						bonusPhase = dis.readByte();
						for (byte i = 0; i < rankingNames.length; i++)
						{
							for (byte j = 0; j < rankingNames[i].length; j++)
							{
								rankingNames[i][j] = dis.readUTF();
								rankingScores[i][j] = dis.readInt();
								rankingMarks[i][j] = dis.readInt();
							}
						}
						for (int i = 0; i < keyCodeMap.length; i++)
						{
							keyCodeMap[i] = dis.readShort();
						}

						audioPlayer.setVolume(dis.readInt());
						dis.close();
						bis.close();
					}
				}

			}

			else if (direction == 0)
			{

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				dos.writeByte(soundMode);
				dos.writeByte(maxFighterIndex);
				for (byte i = 0; i < savedGame.length; i++)
				{
					dos.writeInt(savedGame[i]);
				}
				dos.writeByte(bonusPhase);
				for (byte i = 0; i < rankingNames.length; i++)
				{
					for (byte j = 0; j < rankingNames[i].length; j++)
					{
						dos.writeUTF(rankingNames[i][j]);
						dos.writeInt(rankingScores[i][j]);
						dos.writeInt(rankingMarks[i][j]);
					}
				}
				for (int i = 0; i < keyCodeMap.length; i++)
				{
					dos.writeShort(keyCodeMap[i]);
				}

				dos.writeInt(audioPlayer.getVolume());
				// The DataOutputStream writes straight into bos, so taking the bytes before
				// closing loses nothing.
				byte[] b = bos.toByteArray();
				dos.close();
				bos.close();

				if (store.getNumRecords() == 0)
					store.addRecord(b, 0, b.length);
				else
					store.setRecord(1, b, 0, b.length);
			}
			store.closeRecordStore();

		}
		catch (Exception e)
		{
			// store is still null when openRecordStore itself failed; the close then throws and is
			// ignored here.
			try
			{
				store.closeRecordStore();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public static void logDebug(Object o)
	{
		System.out.println("" + o);
	}

	private void loadResource(String path)
	{
		try
		{
			DataInputStream din = new DataInputStream(getClass().getResourceAsStream(path));
			// The first two bytes are a big-endian count; minus 1 gives the bytes kept after the
			// third header byte is skipped, so a header value of 0x0105 reads 260 bytes. Any
			// failure leaves resourceBytes as it was.
			int byteCount = ((din.read() & 0xff) << 8) + (din.read() & 0xff) - 1;
			din.read();
			resourceBytes = new byte[byteCount];
			din.readFully(resourceBytes);
			din.close();
		}
		catch (Exception e)
		{
			
		}
	}

	// the resource starts with a table of 16-bit offsets; each string is stored as a 16-bit length followed by its bytes
	private String readString(int index)
	{
		// Subtracting 3 matches the three header bytes loadResource skips, turning a stored offset
		// into an index in resourceBytes: offset 0x0010 becomes 13.
		int i = ((resourceBytes[(index << 1)] & 0xff) << 8) + (resourceBytes[(index << 1) + 1] & 0xff) - 3;
		int len = ((resourceBytes[i] & 0xff) << 8) + (resourceBytes[i + 1] & 0xff);
		// The bytes are decoded with the platform's default encoding.
		String r = new String(resourceBytes, i + 2, len);
		// String 38 is replaced by 39 unless gameMode is 0. Strings 27 and 37 are replaced by 24 +
		// soundMode, so soundMode 2 yields string 26.
		switch (index)
		{
			case 38:
				if (gameMode == 0) return r;
				return readString(39);
			case 27:
			case 37:
				return readString(24 + soundMode);
		}
		return r;
	}

	/**
	 * With isIndex false, c is first turned into a glyph index by mapChar. Indices past the table
	 * give 5; others add 2 pixels of spacing, so glyph 33 ('A') is 5 + 2 = 7 wide and a space,
	 * index 32, is 8.
	 */
	public int charWidth(char c, boolean isIndex, int style)
	{
		if (!isIndex) c = mapChar(c, style);
		if (c < 0 || c >= charWidths.length) return 5;
		return charWidths[c] + 2;
	}

	public int stringWidth(String string, int style)
	{
		int width = 0;
		// Sums the same advances drawText uses, so anchoring by this width lines up with what is
		// drawn.
		char[] ca = string.toCharArray();
		for (int i = 0; i < ca.length; i++)
			width += charWidth(ca[i], false, style);
		return width;
	}

	// maps a character to its glyph index in the font image
	public char mapChar(char c, int style)
	{

		// Above ')' the shift makes '*' 10, '0' 16 and 'A' 33; '&' to ')' become 3 to 6; '!' to
		// '%' become 0 to 4. Space and lower codes are returned unchanged.
		if (c > ')')
			c = (char) ((char) (c - '*') + 10);
		else if (c > '%')
			c = (char) (c - 38 + 3);
		else if (c > ' ')
			c -= '!';
		
		return c;
	}

	private void drawText(Graphics g, String string, int x, int y, int anchor, int color, int style)
	{
		int width = stringWidth(string, style);
		// RIGHT|TOP ends the text 2 pixels left of x and TOP|HCENTER centres it on x; any other
		// anchor uses x as the left edge.
		if (anchor == (Graphics.RIGHT | Graphics.TOP))
			x -= width + 2;
		else if (anchor == (Graphics.TOP | Graphics.HCENTER))
			x -= width >> 1;
		char[] ca = string.toCharArray();
		for (int i = 0; i < ca.length; i++)
		{
			char c = ca[i];
			int stringWidth = charWidth(c, true, style);
			// Characters up to space draw nothing but still advance by the width of their raw
			// code.
			if (c > ' ')
			{
				// The clip below exposes one cell and the sheet is shifted so cell c lands at x,
				// y: glyph 33 is column 7, row 2, so the sheet is drawn at x - 56, y - 26.
				c = mapChar(c, style);
				stringWidth = charWidth(c, true, style);
				// Any color other than 0xffffff selects the glyph block 91 cells later in the
				// sheet; the color value is not otherwise used.
				c += (color == 0xffffff ? 0 : 91);
				// set clip
				g.setClip(x, y, glyphWidths[style], rowSpacing[style]);
				// draw a part of the image
				g.drawImage(images[2], x - c % 13 * glyphWidths[style], y - c / 13 * rowSpacing[style], Graphics.TOP | Graphics.LEFT);
			}
			x += stringWidth;
		}
		// Restores the full-screen clip that each glyph narrowed.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public String getKeyName(int index)
	{
		// Uppercases the platform's key name and strips a NUM prefix, so NUM5 shows as 5; names
		// starting STAR or POUND become * and #.
		String string = super.getKeyName(keyCodeMap[index]).toUpperCase();
		if (string.startsWith("NUM")) string = string.substring(3);
		else if (string.startsWith("STAR")) string = "*";
		else if (string.startsWith("POUND")) string = "#";
		// In state 2 the first four controls also show their direction.
		if (state == 2) switch (index)
		{
			case 0:
				return string + "/up";
			case 1:
				return string + "/left";
			case 2:
				return string + "/right";
			case 3:
				return string + "/down";
		}
		return string;
	}

	/**
	 * Returns -1 for key codes the platform rejects instead of letting IllegalArgumentException
	 * reach the caller.
	 */
	public int getGameAction(int keyCode)
	{
		try
		{
			return super.getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	private final int previousCursor(int lastEntry)
	{
		// Selection wraps over 0..lastEntry. With lastEntry 3, prev of 0 is 3 and next of 3 is 0.
		return cursor > 0 ? cursor - 1 : lastEntry;
	}

	private final int nextCursor(int lastEntry)
	{
		return cursor < lastEntry ? cursor + 1 : 0;
	}

}
