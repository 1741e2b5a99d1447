/*
 * Runs the fight loop of a two-fighter game on a MIDP Canvas: each call to playRound advances one
 * fight frame, and it also blocks inside screen loops for the round intro, bonus pause, resume
 * wait, pause menu, quit confirmation, draw, round over, match result, end screen, continue prompt
 * and bonus summary. Within a frame, the AI builds an input mask in fighters[1][2] and the
 * player's keys go into fighters[0][2]. Each fighter's int row is then unpacked into locals, run
 * through walking, attack, jump, hit, knockdown, block and energy-attack rules, packed back,
 * logged into actionLog and handed to the renderer. The static gameState decides which loop runs
 * and is the only way out of each loop. The static fighters, actionLog and animIndex are shared by
 * all of these stages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable, GameConstants {

	public static int frameCounter = 0;
	/**
	 * Score extras gathered in mode 0. A player round win adds remaining hp to timeBonus and
	 * leftover time to accuracyBonus; a full-hp win adds to chainBonus; a match win adds to
	 * speedBonus. The continue prompt copies all four into savedGame.
	 */
	public int timeBonus = 0;
	public int accuracyBonus = 0;
	public int chainBonus = 0;
	public int speedBonus = 0;
	public static boolean introPlayed = false;
	/**
	 * bonusPhase 1 waits for the player's meter to reach 100. It then becomes 2, which stops
	 * fightFrames and holds the frame in a wait loop until flags[13] is 1, and after that it is 3.
	 */
	public byte bonusPhase = 0;
	/**
	 * Used as the round length only in mode 6, where timeLeft starts from it instead of 180.
	 */
	public int roundTimeSeconds = 60;
	public int finalScore;
	/**
	 * moveHits counts landed player hits per move row at index moveType - 8 (9 entries), and
	 * moveHitTotal is their sum. Both are only counted on difficulty 1 and are cleared whenever
	 * the repeat counter fires.
	 */
	public static int[] moveReach;
	public static int[] moveHits;
	public static int moveHitTotal;
	/**
	 * Divided by 1000 and reduced by the elapsed seconds to give the mode 0 accuracy bonus for a
	 * won round.
	 */
	public static int roundTimeMs = 0;
	/**
	 * While pushBackTimer is positive, the AI input is forced to 0x8 and the player is shoved 15
	 * px. It is set to a value from 0 to 19 when the player finishes an attack within 80 px of the
	 * level's right end. stepBackTimer forces the AI input to 0x2 for its count, and it is set
	 * when the AI finishes an attack in the left half of the screen.
	 */
	public static int pushBackTimer = 0;
	public static int stepBackTimer = 0;
	/**
	 * Vertical step of a jump per frame. airPhase 2-3 rises by the full step, 4-5 by a quarter,
	 * 6-7 falls by a quarter and 8-11 falls by the full step. With a step of 8 that gives 20 px up
	 * and 36 px down, and the clamp to the floor absorbs the extra fall.
	 */
	public static int bounceStep = 0;
	public static Image[] images;
	/**
	 * 32 and 33 mark a lost or won round, and 34 and 35 a lost or won match, always from the
	 * player's side.
	 */
	public static int resultTextId = -1;
	/**
	 * Upper bound for the random opponent in mode 2, which picks from 0..maxFighterIndex. It is
	 * set to 4 when the mode 0 run beats its fourth opponent.
	 */
	private byte maxFighterIndex = 0;
	/**
	 * Starts at -1 and is raised on each match win. In mode 0, values 0..3 index opponentOrder for
	 * the next opponent, and reaching 4 ends the run.
	 */
	private byte opponentIndex = -1;
	private byte[] opponentOrder;

	public static byte[] chosenIndices = new byte[2]; // which character each player selected

	/**
	 * Set after each player attack to 30 on difficulty 0 or 10 on difficulty 1, and set to 10 by
	 * the final energy-attack hit. It counts down once per frame. While it is positive, an AI
	 * block (0x40) is dropped when the fighters are more than hitRanges[0] apart.
	 */
	public static int cooldown = 0;
	private int[] colorTable;
	private Image arrowsImage;
	private SceneRenderer renderer;
	/**
	 * Intro frames add 8 to it. On the result screens it rises by 1 per frame; after 21 frames
	 * playAnimation runs and the frame delay grows from 75 to 300 ms.
	 */
	private int animOffset = 0;
	public static boolean exitRequested = false;
	/**
	 * Moved forward by the length of every pause (now minus elapsedTime), so time spent in menus
	 * is left out of the fight clock.
	 */
	private static long startTime = 0;
	private long elapsedTime = 0;
	private byte[] keyState;
	/**
	 * States handled here: 33 round intro, 30 fighting, 39 wait for select to resume, 32 pause
	 * menu, 36 quit confirmation, 34 draw, 31 round over, 35 match result, 37 end screen, 38
	 * continue prompt, 26 bonus summary. Any other value leaves every loop in this method.
	 */
	public static byte gameState = -6;
	public static byte gameMode;
	private byte currentState = gameState;

	public static int screenWidth, screenHeight;
	private int cursor = 0;

	/**
	 * The pause menu's sound entry toggles this between 0 and 2.
	 */
	public static byte soundMode = 2;
	private int comboCount = 0;
	/**
	 * keyMask[0] keeps this frame's packFlags() result. recentKeys[0] holds the last four key
	 * codes, newest first, and the tutorial reads recentKeys[side][0] to pick a move.
	 */
	private int[] keyMask;
	private byte[][] recentKeys;
	/**
	 * flags[13] == 1 confirms the bonus pause and advances the tutorial. flags[14] == 1 makes
	 * every select check in the menu loops ignore the press.
	 */
	private byte[] flags = new byte[23];
	private int keyCode = 0;

	/**
	 * One row per side, 0 the player and 1 the AI. [0] x, [1] y, [2] input mask, [3] status bits
	 * (1 facing, 2 walking, 4 attacking, 8 hit, 16 blocking, 32 jumping, 64 stance, 128 energy
	 * attack, 256 knocked down), [4] animation step, [5] move row, [6] airPhase << 24 | knockPhase
	 * << 16, [7] hp, [8] hit flag, [9] energy, [10] sprite, [11] knockdown ticks, [12] round-start
	 * hp, [13] 16-bit tick, [14] last hit second, [15] hit streak, [16] idle counter, [17] meter.
	 */
	public static int[][] fighters = new int[2][18];

	/**
	 * Counts down once per frame while it shakes the camera's vertical position by up to 4 px.
	 */
	private int shakeTimer = 0;
	public static boolean flashPending = false;
	private int introTimer = 0;

	/**
	 * Both entries can go up for the same round, because a round ending on equal hp counts as a
	 * win for each side.
	 */
	public byte roundNumber = 1;

	public byte[] roundWins = { 0, 0 };

	/**
	 * Tutorial stage from 0 to 12. Each stage allows more of the moves, and the tutorial block of
	 * the per-fighter update sets which ones.
	 */
	private int tutorialStep = 0;
	/**
	 * Tutorial counters that the per-fighter update resets on walking, sets to 12 or 15 for some
	 * keys and raises by one each frame.
	 */
	private int comboCounter = 0;

	private int pendingAction = 0;

	/**
	 * hitRanges[side] is the gap beyond which a finished attack steps forward. Four times
	 * hitRanges[0] is the range in which the AI tries to counter.
	 */
	public static final int[] hitRanges = { 40, 40, 40, 40, 40 };
	/**
	 * Only bounds[0] is read here: a fighter stands on the ground at y = floorY - bounds[0], and
	 * every y update is clamped to that value.
	 */
	public static final int[] bounds = { 76, 79, 76, 90, 80 };

	public int floorY;
	/**
	 * The code tests 0 and 1. Setting 1 shortens the AI's attack interval, counts the player's
	 * moves for the repeat counter and cuts the player's cooldown.
	 */
	public static int difficulty = 0;
	/**
	 * slideX2 is the x the camera follows, eased toward the player each frame. playerY is the
	 * camera's y, 20 plus any shake.
	 */
	public int slideX2 = 0;
	public int playerY = 0;
	public static int introPhase = 0;

	/**
	 * Windows measured in elapsed seconds. From rushStartSecond for rushSeconds, difficulty 1 lets
	 * the AI attack on every frame in reach. From retreatStartSecond for retreatSeconds, the AI
	 * walks away from the player.
	 */
	public int rushStartSecond = 0;
	public int rushSeconds = 0;
	public int retreatStartSecond = 0;
	public int retreatSeconds = 0;
	public AudioManager audioPlayer;
	/**
	 * landedMoves keeps the move rows of the last landed player hits, indexed by repeatStreak.
	 * When repeatStreak reaches 3 with landedMoves[2] equal to the new move, the AI counters.
	 */
	public int[] landedMoves = new int[4];
	public int repeatStreak = 0;
	/**
	 * While true, the AI's input is cleared every frame.
	 */
	public boolean finished = false;
	/**
	 * -1 after insertHighScore means no table row to edit, so the game returns to state 0 instead
	 * of 15.
	 */
	public int editRow = -1;
	/**
	 * Records whether the bonus summary (26) was reached from the match result (35) or the end
	 * screen (37).
	 */
	private byte previousState = 0;
	/**
	 * Moved by left and right during the intro and kept within 0..menuSizes[4] - 1.
	 */
	public static int scrollOffset = 0;
	/**
	 * Each row holds [0] a marker (1 for a logged draw; -1 rows are searched for as separators),
	 * then x, y, sprite, side and mirror. The buffer is trimmed by 10 rows once animIndex passes
	 * 90.
	 */
	public static short[][] actionLog = new short[100][6]; // recorded sprite draws for the replay
	/**
	 * animIndex is the next actionLog row to write, or the replay position. animPhase 1 records
	 * draws, 2 replays them and 3 is set after the match ends.
	 */
	public static byte animIndex = 0;
	public static byte animPhase = 1;
	/**
	 * actionLog row at which each side last began an attack. When a fighter dies, the winner's
	 * entry becomes the start of the replay.
	 */
	public byte[] lastAttackRows = new byte[2];
	/**
	 * Holds the replay start row while a round ends, and then counts frames after the result slide
	 * is full; at 10 the result screens move on by themselves.
	 */
	public static byte bonus = 0;
	/**
	 * Non-zero once a death has been seen. It then marks the last actionLog row of the replay.
	 */
	public byte animCount = 0;
	/**
	 * messageTimer is set to 10 when a message with id messageId is raised, and mode 1 clears it
	 * every frame.
	 */
	public byte messageTimer = 0;
	public int messageId = 0;
	public boolean timedOut;
	/**
	 * Horizontal nudge chosen at round end from where the loser stands relative to
	 * renderer.cameraX.
	 */
	public byte cameraOffset = 0;
	public boolean isGameOver = false;
	/**
	 * timeLeft drops by one whenever fightFrames is a multiple of 12; the fight check is just
	 * below.
	 */
	public int fightFrames;
	public static int timeLeft = 180;
	public long frameStart; // time at the beginning of current frame

	public byte introSpeed = 100;

	/**
	 * When set as the intro ends, the round waits in state 39 for select instead of starting to
	 * fight.
	 */
	public static boolean resumePending = false;
	/**
	 * Set to 1 when an energy attack frame reaches the opponent.
	 */
	public static int counterFlag = 0;

	public void playRound() {

		// fightFrames only counts frames of active fighting. timeLeft drops by one each time
		// fightFrames is a multiple of 12, so 180 units last 2160 counted frames.
		if (bonusPhase != 2 && gameState == 30) {
			fightFrames++;
		}
		// Everything in the frame runs inside this try. Any exception ends the call after logDebug
		// prints it, and the frame does not finish.
		try {

			// round intro
			if (gameState == 33) {
				// Cleared so that the round-over setup runs exactly once when this round ends.
				isGameOver = false;
				// Mode 6 takes its round time from roundTimeSeconds; every other mode gets 180.
				timeLeft = (gameMode == 6 ? roundTimeSeconds : 180);
				introTimer = 0;
				// introSpeed == 100 means the round has not been set up yet; round end sets it back to
				// 100. After setup, introSpeed is reused as the per-frame step added to introTimer.
				if (introSpeed == 100) {
					introSpeed = 0;

					// Keeps the player's hp across initFighters(50) in modes 2 and 4.
					int savedHealth = 0;
					renderer.reset();

					// In modes 2 and 4 the player's hp is kept across initFighters(50), so damage
					// carries over between rounds.
					if (gameMode == 2 || gameMode == 4)
						savedHealth = fighters[0][7];
					initFighters(50);
					if (gameMode == 2 || gameMode == 4)
						fighters[0][7] = savedHealth;

					// [12] keeps each fighter's starting hp for the round.
					for (int fighter = 0; fighter < 2; fighter++)
						fighters[fighter][12] = fighters[fighter][7];
					introPhase = 0;
					introSpeed = 3;
					introTimer = -1;
					animOffset = 0;

					// introPhase 0 and 1 are slides, 3 is fighter 0's
					// moves, 4 is fighter 1's, 2 is idle and 5 is the final slide. Mode 1 starts
					// at phase 5 with introTimer already at screenWidth, so it leaves the intro
					// after one frame.
					if (gameMode == 1) {
						introPhase = 5;
						introTimer = screenWidth;
					} else {
						if (gameMode != 0 && gameMode != 5) {
							introTimer = 0;
							introSpeed = 0;
							introPhase = 3;
						}
					}

					currentState = gameState;
				}

				// Each pass draws one intro frame, then sleeps 60 ms. The loop ends only when
				// phase 5 has pushed introTimer to screenWidth.
				while (true) {

					if (!isShown())
						continue;
					// Reset every intro frame, so the fight clock starts from the frame the intro
					// ends.
					startTime = System.currentTimeMillis();
					frameStart = System.currentTimeMillis();
					if (isLeftPressed()) {
						if (scrollOffset > 0)
							scrollOffset--;
					}
					if (isRightPressed()) {
						if (scrollOffset < menuSizes[4] - 1)
							scrollOffset++;
					}
					// Phase 0 ends once introTimer passes half the screen width and phase 1 once
					// it passes an eighth. With a width of 176 those limits are 88 and 22.
					if (introTimer > (screenWidth >> 1) && introPhase == 0) {
						introTimer = 0;
						introSpeed = 1;
						introPhase = 1;
					} else {
						if (introTimer > (screenWidth >> 3) && introPhase == 1) {
							introTimer = 0;
							introSpeed = 0;
							introPhase = 3;
						}
					}

					animOffset += 8;
					introTimer += introSpeed;
					renderer.beginFrame();

					// Phases 2 and 5 draw both fighters in their idle row 1, stepping [4] and
					// wrapping it at the row's length.
					if (introPhase == 2 || introPhase == 5) {
						for (int fighter = 0; fighter < fighters.length; fighter++) {
							fighters[fighter][4] = (fighters[fighter][4] + 1)
									% (animations[chosenIndices[fighter]][1].length);
							int offsetX = lookupFrameOffset(chosenIndices[fighter], 1, fighters[fighter][4],
									(fighters[fighter][3] & 1) != 0);
							renderer.addSprite(fighters[fighter][0] + offsetX,
									fighters[fighter][1], lookupMoveFrame(chosenIndices[fighter], 1,
											fighters[fighter][4]),
									fighter, ((fighters[fighter][3] & 1) != 0 ? 0 : 1));
						}
					} else if (introPhase >= 3) {
						// introMoves rows are read three values at a time from introTimer: an x
						// offset (negated when facing left), a y lift and a sprite. introTimer
						// goes up by 3 per frame. For a row of length 30, the last triple starts
						// at 27, and there 27 + 3 > 29 ends the phase.
						int slot = 0;
						renderer.beginFrame();
						int frame = introTimer;
						int spare = 0;

						if (introPhase == 3) {
							int fighter = 0;
							int offsetX = lookupFrameOffset(chosenIndices[fighter], 1, fighters[fighter][4],
									(fighters[fighter][3] & 1) != 0);
							renderer.addSprite(fighters[fighter][0] + offsetX
									+ introMoves[chosenIndices[fighter]][frame] * ((fighters[fighter][3] & 1) != 0 ? -1 : 1),
									fighters[fighter][1]
											- introMoves[chosenIndices[fighter]][frame + 1],
									introMoves[chosenIndices[fighter]][frame + 2], fighter,
									(fighters[fighter][3] & 1) != 0 ? 0 : 1);
							if ((introTimer + 3) > (introMoves[chosenIndices[0]].length - 1)) {
								introPhase = 4;
								// Set to -3 so that the += 3 at the end of this frame leaves
								// fighter 1's playback starting at index 0.
								introTimer = -3;
								introSpeed = 0;
							}
						} else {
							if (introPhase == 4) {
								int fighter = 1;
								int offsetX = lookupFrameOffset(chosenIndices[fighter], 1, fighters[fighter][4],
										(fighters[fighter][3] & 1) != 0);
								renderer.addSprite(fighters[fighter][0] + offsetX
										+ introMoves[chosenIndices[fighter]][frame]
												* ((fighters[fighter][3] & 1) != 0 ? -1 : 1),
										fighters[fighter][1] - introMoves[chosenIndices[fighter]][frame + 1],
										introMoves[chosenIndices[fighter]][frame + 2], fighter,
										(fighters[fighter][3] & 1) != 0 ? 0 : 1);
								// While fighter 1 plays its intro moves, fighter 0 is drawn idle.
								int other = 0;
								fighters[other][4] = (fighters[other][4] + 1)
										% (animations[chosenIndices[other]][1].length);
								int otherOffsetX = lookupFrameOffset(chosenIndices[other], 1, fighters[other][4],
										(fighters[other][3] & 1) != 0);
								renderer.addSprite(fighters[other][0] + otherOffsetX,
										fighters[other][1],
										lookupMoveFrame(chosenIndices[other], 1, fighters[other][4]), other,
										(fighters[other][3] & 1) != 0 ? 0 : 1);
								if ((introTimer + 3) > (introMoves[chosenIndices[1]].length - 1)) {
									introPhase = 2;
									introTimer = 0;
									introSpeed = 5;
								}
							}
						}

						// introSpeed is 0 in phases 3 and 4, so these steps of 3 are the only
						// thing that moves introTimer there.
						introTimer += 3;
					}
					// Once phase 5 starts, introTimer is screenWidth - 56 and grows by introSpeed 5
					// per frame. It reaches screenWidth after 12 more frames, about 720 ms at 60
					// ms each.
					if (introPhase == 2 && introTimer > (screenWidth >> 2)) {
						introPhase = 5;
						introTimer = screenWidth - 56;
						introSpeed = 5;
					}

					// resetFlags runs between repaint and serviceRepaints, so key flags from this
					// frame don't carry into the next.
					repaint();
					resetFlags();
					serviceRepaints();
					try {
						Thread.sleep(60);
					} catch (Exception ex) {
					}

					// Fighters are placed for the fight, and the camera target starts on the
					// player so that the first fight frame does not slide.
					if ((introTimer >= screenWidth && introPhase == 5)) {
						elapsedTime = 0;
						initFighters(0);
						slideX2 = fighters[0][0];
						playerY = fighters[0][1];
						introTimer = 0;
						if (resumePending) {
							gameState = 39;
						} else {
							gameState = 30;
							audioPlayer.playSound(chosenIndices[0]);
						}
						break;
					}

				}
			}

			frameStart = System.currentTimeMillis();
			// This counts on the first frame too, since fightFrames starts at 0 and 0 % 12 is 0.
			timeLeft -= (fightFrames % 12 == 0 ? 1 : 0);

			renderer.beginFrame();

			if (gameMode == 0) {
				syncState(0);
			}
			// In mode 4, startTime follows the current frame's time.
			if (gameMode == 4) {
				startTime = System.currentTimeMillis();
			}
			// In mode 1, the fighter's sound starts once per run unless a resume is pending.
			if (gameMode == 1 && (introPlayed == false) && resumePending == false) {
				introPlayed = true;
				audioPlayer.playSound(chosenIndices[0]);
			}
			// Whenever elapsed seconds are a multiple of 32 (second 0 included), the AI windows
			// are scheduled again on every frame of that second.
			if ((elapsedSeconds() & 0x1fL) == 0L)
				scheduleAiWindows();

			// opponent AI input
			int action = 0;
			// The player's keys are stored first so that the AI below can react to this frame's
			// 0x2 and 0x8 bits.
			fighters[0][2] = packFlags();

			int spareIdx = 0;

			// A move of -1 means the player is out of reach. Otherwise it is the move the AI
			// attacks with and is stored in its [5].
			int enemyMove = chooseMoveForDistance(Math.abs(fighters[1][0] - fighters[0][0]));
			// 1 while elapsed seconds lie strictly inside the rush window.
			int inWindow = (elapsedSeconds() > (rushStartSecond) && elapsedSeconds() < (rushStartSecond) + rushSeconds) ? 1 : 0;
			if (enemyMove != -1) {
				// Status bit 1 is set when the AI is to the left of the player.
				if ((fighters[1][0] < fighters[0][0]))
					fighters[1][3] |= 1;
				else
					fighters[1][3] &= ~1;
				// For a speed of 3 this is (5 - 3 + 1) << 2 = 12, so the AI attacks on every 12th
				// tick. Difficulty 1 uses 2.
				int attackInterval = 5 - fighterSpeeds[chosenIndices[1]] + 1;
				attackInterval <<= 2;
				if (difficulty == 1) {
					attackInterval = 2;
				}
				// On difficulty 1, the AI also attacks when the player's move row is 1 or while
				// the rush window is open. canStartAttack must allow it, and mode 1 never attacks.
				if (((fighters[1][13] % attackInterval == 0) || (fighters[0][5] == 1 && difficulty == 1)
						|| (difficulty == 1 && inWindow != 0)) && canStartAttack(fighters[0][3], fighters[1][3])
						&& gameMode != 1) {
					action = 0x10;
					fighters[1][5] = enemyMove;
				}
			} else if (fighters[1][0] < fighters[0][0]) {
				action = 0x2;
			} else if (fighters[1][0] > fighters[0][0]) {
				action = 0x8;
			}
			// While walking or out of reach, the AI jumps on every 5th tick (every 10th on
			// difficulty 0), but only if it is not already in a jump.
			if (((action == 0x8 || action == 0x2) || enemyMove == -1)) {
				int interval = 5;
				if (difficulty == 0) {
					interval <<= 1;
				}
				if (fighters[1][13] % interval == 0 && fighters[1][6] >> 16 == 0) {
					action = 1; // jump
				}
			}
			// An AI in a jump attacks when its airPhase is exactly 5.
			if (fighters[1][6] >> 24 > 0 && (fighters[1][3] & 0x20) != 0 && fighters[1][6] >> 24 == 5) {
				action = 0x10;
			}

			// These reactions only run while the player's energy is below 100.
			if (fighters[0][9] < 100) {
				// Between retreatStartSecond and retreatStartSecond + retreatSeconds seconds the AI backs away from
				// the player. Leaving the screen clears both the action and retreatStartSecond.
				if ((elapsedSeconds() > retreatStartSecond
						&& elapsedSeconds() < (retreatStartSecond) + retreatSeconds)) {
					if (fighters[1][0] < fighters[0][0])
						action = 0x8;
					else
						action = 0x2;
					if ((fighters[1][0] - renderer.cameraX < 0)
							|| (fighters[1][0] - renderer.cameraX > screenWidth))
						action = retreatStartSecond = 0;
				} else if (fighters[1][0] < fighters[0][0]) {
					// If the player walks toward the AI (0x2) from within 70 px, the AI stands
					// still. On difficulty 1 it keeps its attack while in reach.
					if ((fighters[0][2] & 0x2) != 0 && Math.abs(fighters[1][0] - fighters[0][0]) < 70)
						if (difficulty == 0) {
							action = 0;
						} else {
							if (enemyMove == -1) {
								action = 0;
							}
						}
				} else if (fighters[1][0] > fighters[0][0]) {
					if ((fighters[0][2] & 0x8) != 0 && Math.abs(fighters[1][0] - fighters[0][0]) < 70) {
						if (difficulty == 0) {
							action = 0;
						} else {
							if (enemyMove == -1) {
								action = 0;
							}
						}

					}
				}
				// counter the player's attack
				if ((fighters[0][3] & 0x4) != 0 && fighters[1][6] >> 16 == 0
						&& Math.abs(fighters[1][0] - fighters[0][0]) < hitRanges[0] << 2) {
					// For a speed of 3 this is 7, doubled to 14 on difficulty 0. The AI only
					// counters on those ticks, or when it is out of reach, and only while it is
					// not hit, knocked down, attacking or blocking.
					int interval = 5 - fighterSpeeds[chosenIndices[1]] + 5;
					if (difficulty == 0) {
						interval <<= 1;
					}
					if ((fighters[1][13] % interval == 0 || enemyMove == -1) && (fighters[1][3] & 0x8) == 0
							&& (fighters[1][3] & 0x100) == 0 && (fighters[1][3] & 0x4) == 0
							&& (fighters[1][3] & 0x10) == 0) {
						// The counter triggers only when the player's animation step is exactly 3
						// below findDuplicateIndex for the player's current move.
						if (findDuplicateIndex(chosenIndices[0], fighters[0][5]) - fighters[0][4] == 3) {
							// The counter is a block (0x40). Move 8 adds 0x4 to take the stance,
							// and move 9 replaces it with a jump.
							action = 0x40;
							if (fighters[0][5] == 8) {
								action |= 0x4;
							}
							if ((fighters[0][5]) == 9) {
								action = 0x1;
							}
							fighters[1][4] = 0;
						}
					}
				}
				// If the AI is hit or attacking at step 1, and on about one frame in four by the
				// clock, a retreat window opens at the next second.
				if (((fighters[1][3] & 0x8) != 0 || (fighters[1][3] & 0x4) != 0) && fighters[1][4] == 1
						&& (nowMillis() & 3) == 0) {
					retreatStartSecond = (int) (elapsedSeconds() + 1);
				}
			}

			// The AI's input is cleared when the player is in hit reaction with hp 2 or less, or
			// when time is up.
			if ((fighters[0][7] <= 2 && (fighters[0][3] & 0x8) != 0) || timeLeft <= 0)
				fighters[1][2] = 0;
			else
				fighters[1][2] = action;

			// Beyond hitRanges[0] while cooldown runs, an AI block is dropped unless the action is
			// exactly a jump.
			if (Math.abs(fighters[1][0] - fighters[0][0]) > hitRanges[0] && cooldown > 0
					&& (fighters[1][3] & 0x4) == 0 && (action & 0x40) != 0)
				if (action != 0x1) {
					fighters[1][2] = 0;
				}
			// The AI stays idle for two seconds after the player's hit streak ([15]) reaches 2.
			if (fighters[0][15] == 2 && elapsedSeconds() < (fighters[0][14]) + 2) {
				fighters[1][2] = 0;
			}

			if (pushBackTimer > 0) {
				fighters[1][2] = 0x8;
			}

			if (action == 0x10) {
				lastAttackRows[1] = animIndex;
			}

			if (gameMode == 1) {
				fighters[1][2] = 0;
			}

			// With a full AI meter, every eighth second and within 50 px, the AI asks for its
			// energy attack (0x1000), as long as the player's energy is below 100.
			if (fighters[1][17] >= 100 && (elapsedSeconds() & 7) == 0 && fighters[0][9] < 100) {
				if (Math.abs(fighters[1][0] - fighters[0][0]) < 50) {
					fighters[1][2] = 0x1000;
				}
			}

			keyMask[0] = packFlags();

			// The player's input is cleared when the AI is in hit reaction at hp 5 or less, or
			// when time is up outside mode 1.
			if ((fighters[1][7] <= 5 && (fighters[1][3] & 0x8) != 0) || (timeLeft <= 0 && gameMode != 1)) {
				fighters[0][2] = 0x0;
			} else {
				fighters[0][2] = keyMask[0];
			}
			if (finished) {
				fighters[1][2] = 0;
			}

			// per-fighter update
			for (int side = fighters.length - 1; side > -1; side--) {
				int[] fighterState = fighters[side];

				int posX = fighterState[0];
				int posY = fighterState[1];
				int moveType = fighterState[5];
				int animStep = fighterState[4];
				int tickCount = fighterState[13];
				int meter = fighterState[17];
				int comboTicks = fighterState[11];
				int lastHitTime = fighterState[14];
				int hitStreak = fighterState[15];
				int hitCounter = fighterState[16];

				// hp and the hit flag pass through byte locals, so they keep values in -128..127.
				// The death marker -100 fits.
				byte hp = (byte) fighterState[7];
				byte hitFlag = (byte) fighterState[8];
				// Unpacked from [6], where airPhase is the top byte and knockPhase the next one;
				// they are repacked the same way at the end of the loop.
				byte airPhase = (byte) (fighterState[6] >> 24);
				byte knockPhase = (byte) (fighterState[6] >> 16);

				boolean facingLeft = (fighterState[3] & 1) != 0;
				boolean walkStarted = (fighterState[3] & 2) != 0;
				boolean attacking = (fighterState[3] & 4) != 0;
				boolean hitReaction = (fighterState[3] & 8) != 0;
				boolean blocking = (fighterState[3] & 16) != 0;
				boolean jumping = (fighterState[3] & 32) != 0;
				boolean stance = (fighterState[3] & 64) != 0;
				boolean knockedDown = (fighterState[3] & 256) != 0;
				boolean energyAttack = (fighterState[3] & 128) != 0;

				int moveMask = fighterState[2];

				// The per-fighter tick wraps at 65536.
				int nextTick = (tickCount + 1) & 0xFFFF;

				// energy attack
				if (moveMask == 0x1000) {
					// The energy attack may start only from idle ([3] of 0 or 1) or from the stance
					// stance, with a full meter. The opponent's energy must be below 100 and the
					// opponent must not be in an energy attack or knocked down. animIndex is
					// rewound to 0 here.
					if ((fighterState[3] == 1 || fighterState[3] == 0 || stance) && meter >= 100
							&& fighters[1 - side][9] < 100 && (fighters[1 - side][3] & 0x80) == 0
							&& (fighters[1 - side][3] & 0x100) == 0) {
						stance = false;
						animIndex = 0;
						lastAttackRows[side] = animIndex;
						energyAttack = true;
						animStep = 0;
					}
				}
				// While either fighter's energy attack runs, this fighter's input and action flags
				// are dropped, which holds it still.
				if (energyAttack || (fighters[1 - side][3] & 0x80) != 0) {
					moveMask = 0;
					attacking = false;
					blocking = false;
					walkStarted = false;
					jumping = false;
					stance = false;
				}
				// The post-decrement test sees the old value, and the timer is then zeroed. Any
				// positive value therefore gives this frame's forced 0x8 and a single 15 px shove.
				if (side == 0 && pushBackTimer-- > 0) {
					moveMask = 0x8;
					posX -= 15;
					pushBackTimer = 0;
				}
				if (side == 1 && stepBackTimer-- > 0) {
					moveMask = 0x2;
				}
				// While the opponent's energy is full, this fighter gets no input. Each idle frame
				// (move 1) adds to hitCounter, and every 50 such frames take 50 from the
				// opponent's energy. For example, 100 drops to 50.
				if (fighters[1 - side][9] >= 100) {
					if (moveType == 1) {
						hitCounter++;
					}
					moveMask = 0;
					if (hitCounter >= 50) {
						fighters[1 - side][9] -= 50;
						hitCounter = 0;
					}
				}
				int frameOffsetX = 0;
				int frameOffsetY = 0;
				boolean moveRight = (moveMask & 0x8) != 0;
				boolean moveLeft = (moveMask & 0x2) != 0;
				boolean attackHeld = (moveMask & 0x4) != 0;
				boolean blockHeld = (moveMask & 0x1) != 0;
				int spriteId = fighterState[10];
				int energy = fighterState[9];
				int mirror = facingLeft ? 0 : 1;
				byte character = chosenIndices[side];
				// camera follows the player
				if (side == 0) {
					// The camera moves the whole gap when it is 5 px or less, and half of it
					// otherwise. A gap of 40 closes as 20, 10, 5, then 5 more. While shakeTimer
					// runs, playerY shakes by up to 4 px.
					int delta = posX - slideX2;
					// When the player faces right, the target shifts half a screen so that the
					// camera leads that way.
					if (!facingLeft)
						delta -= (screenWidth >> 1);
					playerY = 20;
					if (delta != 0) {
						int sub = delta;
						if (Math.abs(delta) > 5) {
							sub = delta >> 1;
						}
						slideX2 += sub;
					}
					if (shakeTimer > 0) {
						shakeTimer--;
						playerY -= (nowMillis() % 5) * ((nowMillis() / 17 & 1) == 0 ? 1 : -1);
					}
					// The view's left edge sits a quarter screen left of slideX2, and y is playerY
					// plus 25.
					renderer.setCamera(slideX2 - ((screenWidth) >> 2), playerY + 25);
				}
				// Pressing attack only toggles the stance on and consumes the button bit.
				if (attackHeld && !stance) {
					moveMask &= ~0x4;
					stance = true;
				}

				// Bit 0x1 starts a jump from the ground (knockPhase becomes 1). In the stance, it
				// only leaves the stance. It is refused during hit, knockdown, an existing jump or
				// an attack.
				if (blockHeld && !hitReaction && !knockedDown && !jumping && knockPhase < 1 && !attacking) {

					moveMask &= ~0x1;
					if (!stance) {
						knockPhase++;
						if ((gameMode != 1 || tutorialStep > 1)) {
							animStep = 0;
						}
						airPhase = 0;
						jumping = true;
					} else {
						resetFlags();
						stance = false;
					}
				}
				// attack input
				if ((moveMask & 0x10) != 0 || (moveMask & 0x800) != 0 || (moveMask & 0x80) != 0
						|| (moveMask & 0x100) != 0 || (moveMask & 0x200) != 0 || (moveMask & 0x400) != 0) {

					// An attack may start on the ground or at airPhase 5 or 6 of a jump, and only
					// when the fighter is idle enough.
					if (!jumping || (jumping && airPhase > 4 && airPhase < 7)) {
						if (!attacking && !hitReaction && !knockedDown && !blocking) {
							int delta = 1;

							// The AI keeps a move row it chose in 8..16 and falls back to 10
							// otherwise.
							if (side == 1) {
								if (moveType < 8 || moveType > 16)
									moveType = 10;
							} else {
								// Move rows 8..16 map to index moveType - 8 in moveHits, which has
								// 9 entries, and in enqueueSlot.
								if ((moveMask & 0x10) != 0 || (moveMask & 0x80) != 0 || (moveMask & 0x100) != 0) {
									if (gameMode != 1) {
										moveType = 10;
										if ((moveMask & 0x80) != 0)
											moveType = 11;
										if ((moveMask & 0x100) != 0)
											moveType = 12;
										if (stance)
											moveType = 8;
									}
								} else if (gameMode != 1) {
									moveType = 13;
									if ((moveMask & 0x200) != 0)
										moveType = 14;
									if ((moveMask & 0x400) != 0)
										moveType = 15;
									if (stance)
										moveType = 9;
								}

								// recentKeys[0] keeps the last four symbols, newest first.
								if (keyCode != 0) {
									for (int sub = 3; sub > 0; sub--) {
										recentKeys[0][sub] = recentKeys[0][sub - 1];
									}
									recentKeys[0][0] = (byte) keyCode;
								}
								// The player's attack start is logged for the replay unless the AI
								// is already in hit reaction below 5 hp.
								if ((fighters[1][3] & 0x8) == 0 || fighters[1][7] >= 5) {
									lastAttackRows[0] = animIndex;
								}
							}

							// The first attack in a jump becomes move 16, and knockPhase 2 keeps a
							// jump to one such attack.
							if (knockPhase == 1) {
								if (gameMode != 1) {
									moveType = 16;
									knockPhase = 2;
								}
							}

							if (gameMode == 1 && knockPhase != 2) {
								moveType = 1;
							}

							if (delta != 0) {
								hitFlag = 0;
								if (gameMode != 1) {
									// Set to -1 so that the increment in the attack animation
									// shows step 0 first.
									animStep = -1;
								}
								attacking = true;
								int sub = 0;
								// on the harder setting, a repeated attack type is countered
								if (difficulty == 1 && side == 0 && moveHitTotal > 5) {
									for (int steps = moveHits.length - 1; steps > 0; steps--) {
										if (moveHits[steps] > (moveHitTotal >> 1))
											sub = 1;
									}
								}
								if (side == 0 && (gameMode != 1)) {
									// repeatStreak 3 with landedMoves[2] equal to this move means the
									// same move already landed three times in a row.
									if ((repeatStreak == 3 && moveType == landedMoves[2]) || sub != 0) {
										if (repeatStreak == 3 && side == 0 && difficulty == 1) {
											repeatStreak = 0;
										}
										// The counters restart, so the next counter needs more
										// than 5 fresh hits.
										moveHits = new int[9];
										moveHitTotal = 0;
										if (fighters[0][9] < 100) {
											int dist = Math.abs(posX - fighters[1][0]);
											if (canStartAttack(4, fighters[1][3]) && dist < 120) {
												int foundIndex;

												// This repeats, nudging the opponent 8 px each time,
												// until pickCounterMove returns something other than
												// -1.
												while (true) {
													foundIndex = pickCounterMove(moveType - 8, posX,
															fighters[1][0]);
													if (foundIndex != -1)
														break;
													// Each failed try moves the AI 8 px, +8 when the
													// player faces right and -8 when facing left.
													fighters[1][0] += (!facingLeft) ? 8 : -8;
												}

												// A result of 16 makes the AI jump; any other result
												// starts the AI on that move row at step 0 with its
												// hit flag cleared.
												if (foundIndex == 16) {
													lastAttackRows[1] = animIndex;
													fighters[1 - side][3] |= 0x20;
												} else {
													lastAttackRows[1] = animIndex;
													hitFlag = 1;
													fighters[1 - side][3] |= 4;
													fighters[1 - side][5] = foundIndex;
													fighters[1 - side][4] = 0;
													fighters[1 - side][8] = 0;
												}
											}
										}
									}

								}
								if (side == 0) {
									// Each player attack starts the cooldown and clears the key
									// flags so that one press starts one attack.
									cooldown = 30 - (difficulty * 20);
									resetFlags();
								}
							}

							// Starting an attack cancels walking for this frame.
							moveRight = false;
							moveLeft = false;
						}
					}
				}
				if (side == 0 && cooldown > 0)
					cooldown--;
				// Bit 0x40 starts a block only when the fighter is free: not hit, attacking, in a
				// jump phase or knocked down.
				if ((moveMask & 0x40) != 0 && !blocking && !hitReaction && !attacking && knockPhase == 0 && !knockedDown) {
					blocking = true;
					if ((gameMode != 1 || tutorialStep > 0)) {
						animStep = 0;
					}

					resetFlags();
				}
				// tutorial steps
				if (gameMode == 1) {
					repeatStreak = 0;
					messageTimer = 0;
					fighters[0][7] = 100;
					fighters[1][7] = 100;
					fighters[0][9] = 0;
					fighters[1][9] = 0;
					fighters[0][17] = 0;
					fighters[1][17] = 0;
					repeatStreak = 0;
					startTime = System.currentTimeMillis();
					if (flags[13] == 1 && tutorialStep < 12) {
						int delta;
						// Each confirm moves one step forward, and the stage stops at 12. It also
						// clears the key flags, both animation steps and the action flags, and
						// faces the player right.
						if (tutorialStep < 12) {
							delta = ++tutorialStep;
						} else
							delta = 0;
						tutorialStep = delta;
						resetFlags();
						fighters[0][4] = 0;
						fighters[1][4] = 0;
						fighters[0][3] = 1;
						jumping = false;
						hitReaction = false;
						energyAttack = false;
						attacking = false;
						stance = false;
						blocking = false;
						moveRight = false;
						moveLeft = false;
					}
					// Stages 0 to 3 clear the actions not yet taught: stage 0 allows only walking,
					// 1 adds jumping, 2 blocking and 3 the stance.
					if (tutorialStep == 0) {
						jumping = false;
						hitReaction = false;
						energyAttack = false;
						attacking = false;
						stance = false;
						blocking = false;
					} else if (tutorialStep == 1) {
						hitReaction = false;
						energyAttack = false;
						attacking = false;
						stance = false;
						blocking = false;
					} else if (tutorialStep == 2) {
						hitReaction = false;
						energyAttack = false;
						attacking = false;
						stance = false;
					} else if (tutorialStep == 3) {
						hitReaction = false;
						energyAttack = false;
						attacking = false;
					} else if (tutorialStep == 4) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (stance && attacking && moveType == 1) {
							moveType = 8;
							animStep = -1;
						}
						if (recentKeys[side][0] == 55 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51
								|| recentKeys[side][0] == 42 || recentKeys[side][0] == 35) {
							attacking = false;
						}
					} else if (tutorialStep == 5) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if (moveType == 1) {
							attacking = false;
						}
					} else if (tutorialStep == 6) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if (recentKeys[side][0] == 53 && attacking && moveType == 1) {
							moveType = 10;
							animStep = -1;
						} else if (moveType == 1) {
							attacking = false;
						}
					} else if (tutorialStep == 7) {
						if (moveRight)
							comboCounter = 0;
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							if (recentKeys[side][0] == 49) {
								moveType = 11;
							} else {
								if (recentKeys[side][0] == 53) {
									moveType = 10;
								} else {
									attacking = false;
								}
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& moveType == 1) {
							attacking = false;
						}

						comboCounter++;

					} else if (tutorialStep == 8) {
						if (moveLeft)
							pendingAction = 0;
						if (moveLeft)
							comboCounter = 15;
						if (moveRight)
							comboCounter = 0;
						if (moveRight)
							pendingAction = 15;
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							moveType = 10;
							if (recentKeys[side][0] == 49) {
								comboCounter = 12;
								moveType = 11;
							}
							if (recentKeys[side][0] == 51) {
								pendingAction = 12;
								moveType = 12;
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& moveType == 1) {
							attacking = false;
						}
						comboCounter++;
						pendingAction++;
					} else if (tutorialStep == 9) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (moveLeft)
							pendingAction = 0;
						if (moveLeft)
							comboCounter = 15;
						if (moveRight)
							comboCounter = 0;
						if (moveRight)
							pendingAction = 15;
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							moveType = 10;
							if (recentKeys[side][0] == 49) {
								comboCounter = 12;
								moveType = 11;
							}
							if (recentKeys[side][0] == 51) {
								pendingAction = 12;
								moveType = 12;
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& attacking && moveType == 1) {
							if (recentKeys[side][0] == 55) {
								moveType = 13;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if (moveType == 1) {
							attacking = false;
						}
						comboCounter++;
						pendingAction++;
					} else if (tutorialStep == 10) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (moveLeft)
							pendingAction = 0;
						if (moveLeft)
							comboCounter = 15;
						if (moveRight)
							comboCounter = 0;
						if (moveRight)
							pendingAction = 15;
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							moveType = 10;
							if (recentKeys[side][0] == 49) {
								comboCounter = 12;
								moveType = 11;
							}
							if (recentKeys[side][0] == 51) {
								pendingAction = 12;
								moveType = 12;
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& attacking && moveType == 1) {
							if (recentKeys[side][0] == 55) {
								moveType = 13;
								animStep = -1;
							} else if (recentKeys[side][0] == 42) {
								moveType = 14;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if (moveType == 1) {
							attacking = false;
						}
						comboCounter++;
						pendingAction++;
					} else if (tutorialStep == 11) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (jumping) {
							attacking = false;
						}
						if (moveLeft)
							pendingAction = 0;
						if (moveLeft)
							comboCounter = 15;
						if (moveRight)
							comboCounter = 0;
						if (moveRight)
							pendingAction = 15;
						if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							moveType = 10;
							if (recentKeys[side][0] == 49) {
								comboCounter = 12;
								moveType = 11;
							}
							if (recentKeys[side][0] == 51) {
								pendingAction = 12;
								moveType = 12;
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& attacking && moveType == 1) {
							if (recentKeys[side][0] == 55) {
								moveType = 13;
								animStep = -1;
							} else {
								if (recentKeys[side][0] == 42) {
									moveType = 14;
									animStep = -1;
								} else {
									animStep = -1;
									moveType = 15;
								}
							}
						}
						if (moveType == 1) {
							attacking = false;
						}
						comboCounter++;
						pendingAction++;
					} else if (tutorialStep == 12) {
						if (side == 0) {
							hitReaction = false;
							energyAttack = false;
						}
						if (moveLeft && !jumping)
							pendingAction = 0;
						if (moveLeft && !jumping)
							comboCounter = 15;
						if (moveRight && !jumping)
							comboCounter = 0;
						if (moveRight && !jumping)
							pendingAction = 15;
						if (jumping && attacking && moveType == 1) {
							if (recentKeys[side][0] == 55) {
								if (knockPhase == 1) {
									knockPhase = 2;
									moveType = 16;
									animStep = -1;
								}
							}
						} else if (stance && attacking && moveType == 1) {
							if (recentKeys[side][0] == 53) {
								moveType = 8;
								animStep = -1;
							} else if (recentKeys[side][0] == 55) {
								moveType = 9;
								animStep = -1;
							} else {
								attacking = false;
							}
						} else if ((recentKeys[side][0] == 53 || recentKeys[side][0] == 49 || recentKeys[side][0] == 51)
								&& attacking && moveType == 1) {
							moveType = 10;
							if (recentKeys[side][0] == 49) {
								comboCounter = 12;
								moveType = 11;
							}
							if (recentKeys[side][0] == 51) {
								pendingAction = 12;
								moveType = 12;
							}
							animStep = -1;
						} else if ((recentKeys[side][0] == 55 || recentKeys[side][0] == 42 || recentKeys[side][0] == 35)
								&& attacking && moveType == 1) {
							if (recentKeys[side][0] == 55) {
								moveType = 13;
								animStep = -1;
							} else if (recentKeys[side][0] == 42) {
								moveType = 14;
								animStep = -1;
							} else {
								moveType = 15;
								animStep = -1;
							}
						}
						if (moveType == 1) {
							attacking = false;
						}
						comboCounter++;
						pendingAction++;
					}
				}

				// walking
				if (((moveRight || moveLeft) && !hitReaction && !attacking && !blocking && !knockedDown)) {
					stance = false;
					int delta = 0;

					// In the air, a fighter can't move against the way it faces.
					if (!facingLeft && moveLeft && airPhase > 0) {
						moveLeft = false;
					}
					if (facingLeft && moveRight && airPhase > 0) {
						moveRight = false;
					}

					// Character 0 skips the walk-start row 2 when the move widens the gap to the
					// opponent (0x8 lowers x, 0x2 raises it).
					if ((character == 0 && ((posX < fighters[1 - side][0] && moveRight)
							|| (posX > fighters[1 - side][0] && moveLeft)))
							&& animStep < animations[character][2].length)
						animStep = animations[character][2].length;

					// The first animations[c][2].length steps play row 2. Later steps index row 3
					// when closing in and row 4 when backing off, offset by that length. With a
					// row 2 of 3 and a row 3 of 6, steps 0-2 use row 2, steps 3-9 row 3, and step
					// 10 wraps to 3.
					int sub;
					if (animStep < animations[character][2].length) {
						sub = 2;
						spriteId = lookupMoveFrame(character, sub, animStep);
						frameOffsetX = lookupFrameOffset(character, sub, animStep, facingLeft);
					} else {
						sub = 3;
						if ((posX < fighters[1 - side][0] && moveRight)
								|| (posX > fighters[1 - side][0] && moveLeft)) {
							sub = 4;
						}
						spriteId = lookupMoveFrame(character, sub, animStep - animations[character][2].length);
					}
					animStep++;

					if (animStep == animations[character][2].length) {
						walkStarted = true;
					} else if (animStep > animations[character][sub].length + animations[character][2].length) {
						animStep = animations[character][2].length;
					}

					if (posX > fighters[1 - side][0] && moveRight && knockPhase == 0)
						facingLeft = false;
					if (posX < fighters[1 - side][0] && moveLeft && knockPhase == 0)
						facingLeft = true;
					// 10 px per frame in the air, and on the ground 4 once walking or for the AI,
					// else 2. Movement goes 1 px at a time and stops when isNear reports the
					// opponent ahead. For example, with 4 steps blocked at once, steps is 3 and
					// the walk restarts; a full run ends at -1.
					int steps = jumping ? 10 : ((walkStarted || side == 1) ? 4 : 2);
					if (moveRight) {
						while (steps-- > 0 && !(isNear(posX,
								posY, fighters[1 - side][0], fighters[1 - side][1])
								&& posX >= fighters[1 - side][0])) {
							posX -= 1;
						}
					}
					if (moveLeft) {
						while (steps-- > 0 && !(isNear(posX,
								posY, fighters[1 - side][0], fighters[1 - side][1])
								&& posX <= fighters[1 - side][0])) {
							posX += 1;
						}
					}
					if (steps > 0) {
						animStep = 0;
						walkStarted = false;
					}
				} else if (!moveRight && !moveLeft) {
					walkStarted = false;
				}
				// attack animation and hit test
				if (attacking && !blocking) {
					animStep++;
					spriteId = lookupMoveFrame(character, moveType, animStep);
					mirror = 0;
					if (chosenIndices[side] == 0 && moveType == 15 && spriteId == 39 || moveType == 9 && spriteId == 59) {
						mirror = 4;
					}
					if (chosenIndices[side] == 2 && (spriteId == 31 || spriteId == 32)) {
						frameOffsetY = 15;
					}
					if (chosenIndices[side] == 1 && spriteId == 37) {
						frameOffsetY = 38;
					}
					if (!facingLeft)
						mirror = 1 - mirror;
					frameOffsetX = lookupFrameOffset(character, moveType, animStep, facingLeft);
					if (spriteId != lookupMoveFrame(character, moveType, animStep - 1)
							&& spriteId == lookupMoveFrame(character, moveType, animStep + 1) && hitFlag == 0) {

						// Move 12 skips one step when its hit frame is reached.
						if (moveType == 12) {
							animStep++;
						}
						// The gap runs from the attacker's x, plus the frame offset and half the
						// sprite's width toward the opponent, to the opponent's x, with the sign
						// turned when facing left. Any value under 20 counts, negative ones
						// included, as long as the opponent is not in hit reaction or knocked
						// down.
						int delta = posX + frameOffsetX
								+ (((renderer.getSpriteWidth(side, spriteId) * (!facingLeft ? -1 : 1)) >> 1)
										- fighters[1 - side][0]);
						if (facingLeft)
							delta *= -1;
						if (((delta < 20) || (Math.abs(delta) < 20))
								&& (fighters[1 - side][3] & 0x8) == 0 && (fighters[1 - side][3] & 0x100) == 0) {
							// Move 9 against a jumping opponent lands no hit, but a full energy
							// bar on the attacker is emptied.
							if (moveType == 9 && (fighters[1 - side][3] & 0x20) != 0) {
								if (energy >= 100) {
									energy = 0;
								}
							} else {

								if (side == 0 && difficulty == 1) {
									moveHits[moveType - 8]++;
									moveHitTotal++;
								}

								if (side == 0) {
									// This tracks consecutive landed hits of the same move.
									// repeatStreak stops at 3 and returns to 0 on a different move.
									landedMoves[repeatStreak] = moveType;
									if (repeatStreak > 0) {
										if (landedMoves[repeatStreak] != landedMoves[repeatStreak - 1]) {
											repeatStreak = 0;
										} else if (repeatStreak < 3) {
											repeatStreak++;
										}
									} else
										repeatStreak++;
								}
								// A block stops every move except 9. It also fails against move 8
								// unless the blocker holds the stance.
								boolean sub = ((fighters[1 - side][3] & 16) != 0);
								if (sub && moveType == 8 && ((fighters[1 - side][3] & 64) == 0))
									sub = false;
								if (sub && moveType == 9)
									sub = false;
								hitFlag = 1;
								// The target enters hit reaction from step 0. Its attack bit is
								// dropped and its jump and knock phases are cleared.
								fighters[1 - side][4] = 0;
								fighters[1 - side][3] |= 8;
								fighters[1 - side][3] &= ~0x4;
								fighters[1 - side][6] = 0;
								int damage = computeDamage(moveType, chosenIndices[1 - side], chosenIndices[1 - side]);
								if (sub) {
									damage = 0;
									fighters[1 - side][5] = 6;
									hitStreak = 0;
								} else {
									// A hit within 2 seconds of the last one raises hitStreak;
									// otherwise the streak restarts at 0. From streak 3 on, each
									// hit adds 34 meter, so three such hits reach 102 and are
									// capped at 100.
									if (elapsedSeconds() - lastHitTime < 2L) {
										lastHitTime = (int) elapsedSeconds();
										hitStreak++;
									} else {
										lastHitTime = (int) elapsedSeconds();
										hitStreak = 0;
									}
									enqueueSlot(moveType - 8,
											posX + frameOffsetX, posY,
											facingLeft ? 0 : 1, character, side,
											animStep);

									fighters[1 - side][5] = 17;
									// Moves 9, 12 and 15 raise message 108-110 for the player or
									// 111-113 for the AI, chosen by the clock. They also knock a
									// jumping target into row 19.
									if ((moveType == 9) || (moveType == 12) || (moveType == 15)) {
										messageTimer = 10;
										if (side == 0) {
											messageId = 108 + (nowMillis() / 13) % 3;
										} else {
											messageId = 111 + (nowMillis() / 13) % 3;
										}
										if (fighters[1 - side][6] >> 24 > 0) {
											fighters[1 - side][6] = 0;
											fighters[1 - side][3] &= ~0x20;
											fighters[1 - side][5] = 19;
										}
										if (moveType == 9) {
											fighters[1 - side][3] &= ~0x20;
											fighters[1 - side][5] = 19;
										}
									}
									if (hitStreak > 2) {
										if (meter < 100 && !sub) {
											meter += 34;
										}
										if (meter >= 100) {
											meter = 100;
											if (side == 0 && bonusPhase == 1) {
												bonusPhase = 2;
												messageTimer = 10;
												messageId = 125;
												elapsedTime = System
														.currentTimeMillis();
											} else {
												messageTimer = 10;
												messageId = 124;
												comboCount = hitStreak - 2;
											}
										} else {
											messageTimer = 10;
											messageId = 124;
											comboCount = hitStreak - 2;
										}
									}
								}

								// Full energy doubles this hit's damage and empties the bar.
								// Otherwise each unblocked hit adds 15 energy and 4 meter: at 90
								// energy the hit gives 105, which is capped at 100 and resets the
								// target's [16].
								if (energy >= 100) {
									hitStreak = 0;
									flashPending = true;
									energy = 0;
									damage = damage << 1;
									fighters[1 - side][5] = 19;
								} else if (!sub) {
									energy += 15;
									if (energy >= 100) {
										fighters[1 - side][16] = 0;
										energy = 100;
									}
									meter += 4;
									if (meter > 100)
										meter = 100;
									if (side == 0 && bonusPhase == 1 && meter == 100) {

										bonusPhase = 2;
										messageTimer = 10;
										messageId = 125;
										elapsedTime = System.currentTimeMillis();
									}
								}
								// Blocked hits have damage 0. hp can go below 0 here and is judged
								// in the hit-reaction code.
								fighters[1 - side][7] -= damage;
							}
						}
					}
					// When the attack's last step is reached, moves 10 (player, after a hit), 11
					// and 12 step 6 px forward if the target is out of range.
					if (animStep == animations[character][moveType].length) {
						if (((hitFlag == 1 && side == 0 && moveType == 10) || moveType == 11 || moveType == 12)
								&& Math.abs(posX - fighters[1 - side][0]) > hitRanges[side]) {
							if (gameMode != 1) {
								boolean sub = facingLeft;
								if (!sub)
									posX += -6;
								else
									posX += 6;
							}
						}
						// As a player attack ends near an idle AI, on even 17 ms ticks, the AI
						// answers with move 10.
						if (side == 0 && (((nowMillis() / 17) & 1) == 0)
								&& gameMode != 1
								&& (fighters[1 - side][3] & 0x8) == 0
								&& (Math.abs(posX - fighters[1 - side][0]) < (hitRanges[side] + 20))
								&& (((fighters[1 - side][3] & 0x4) == 0 && (fighters[1 - side][3] & 0x100) == 0))) {
							fighters[1 - side][8] = 0;
							fighters[1 - side][3] |= 0x4;
							fighters[1 - side][5] = 10;
							fighters[1 - side][4] = 0;
						}
						animStep = 0;
						attacking = false;
						if (side == 0 && (renderer.levelWidth - posX) < 80) {
							pushBackTimer = (((nowMillis()) / 17) % 20);
						}
						if (side == 1 && (posX < (screenWidth >> 1))) {
							stepBackTimer = (((nowMillis()) / 17) % 20);
						}
						if (gameMode == 1) {
							comboCounter = 15;
							pendingAction = 15;
							moveType = 0;
						}
					}
				}
				// jumping, falling and idle
				if (!hitReaction && !knockedDown && !blocking && !energyAttack) {
					if (jumping) {
						airPhase++;
						if (airPhase >= 2) {
							if (airPhase < 4)
								posY -= bounceStep;
							else if (airPhase < 6)
								posY -= bounceStep >> 2;
							else if (airPhase < 8)
								posY += bounceStep >> 2;
							else if (airPhase < 12)
								posY += bounceStep;
							else {
								jumping = false;
								airPhase = 0;
							}
						}
						if (!attacking) {
							spriteId = lookupMoveFrame(character, 5, airPhase >> 1);
							frameOffsetX = lookupFrameOffset(character, 5, airPhase >> 1, facingLeft);
						}
						posY = renderer.clamp(posY, 0, floorY - bounds[0]);
					} else {
						// Off a jump, a fighter falls 10 px per frame. On landing, knockPhase is
						// cleared so that a new jump is allowed.
						if (posY < floorY - bounds[0]) {
							posY += 10;
						} else {
							knockPhase = 0;
						}
						posY = renderer.clamp(posY, 0, floorY - bounds[0]);
						if (!(moveRight || moveLeft) && !attacking && !hitReaction) {
							moveType = 1;
							// The idle cycle slows to a quarter rate while the opponent's energy
							// is exactly 100, and runs at half rate otherwise. For a 4-frame row,
							// the step counts 0..15 and shows frame step >> 2.
							int delta = fighters[1 - side][9] == 100 ? 2 : 1;
							animStep = (animStep + 1)
									% ((animations[character][1].length) << delta);
							spriteId = lookupMoveFrame(character, 1, animStep >> delta);
							frameOffsetX = lookupFrameOffset(character, 1, animStep >> delta, facingLeft);
							if (stance) {
								spriteId = lookupMoveFrame(character, 7, animStep);
								frameOffsetX = lookupFrameOffset(character, 7, animStep, facingLeft);
							}
						}
						// A fighter still in a jump phase shows the first frame of row 5.
						if (knockPhase > 0 && !attacking) {
							spriteId = lookupMoveFrame(character, 5, (0));
						}
					}
				}

				// hit reaction
				if (hitReaction) {
					knockPhase = 2;
					hitStreak = 0;
					jumping = false;
					airPhase = 0;
					// When the AI is hit at 5 hp or less, on every fourth second, it raises
					// message 114, or 115 for character 4.
					if (animStep == (0) && side == 1 && (hp <= 5)) {
						if ((elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 114;
							if (character == 4) {
								messageId = 115;
							}
						}
					}
					// A fighter at 0 hp or below plays move 19.
					if (hp <= 0) {
						moveType = 19;
					} else if (!blocking && side == 1 && gameMode != 1) {
						// On difficulty 0 the AI may cancel a hit into move 10 at step 2 if it has
						// over 10 hp. This happens on about one frame in four by the clock and
						// only while the player's energy is below 100.
						if ((((fighters[1 - side][3] & 128) == 0) && hp > 10)) {
							if ((nowMillis() & 3) == 0) {
								if (difficulty == 0) {
									if (animStep == 2 && (moveType != 19)
											&& difficulty == 0) {
										if (fighters[0][9] < 100) {
											hitFlag = 0;
											attacking = true;
											moveType = 10;
											if (gameMode != 1) {
												posX -= 10;
											}
											animStep = 0;
											hitReaction = false;
										}
									}
								}

							}
						}
					}
					if ((fighters[1 - side][3] & 128) != 0 || blocking) {

					} else {
						// Knockback pushes the target away from the attacker by (10 - animStep) >>
						// 1 px each frame, 5 px at step 0.
						if (((difficulty != 0 && (hp > 0 && gameMode != 1))
								|| ((((side == 1 && repeatStreak <= 1) || (side == 0)) && (hp > 0 && gameMode != 1))))) {
							posX += ((fighters[1 - side][3] & 1) == 0) ? -((10) - animStep) >> 1
									: ((10) - animStep) >> 1;
						}
					}
					spriteId = lookupMoveFrame(character, moveType, animStep);
					frameOffsetX = lookupFrameOffset(character, moveType, animStep, facingLeft);

					// At the end of the reaction, move 19 leads into knockdown. At 0 hp or less,
					// hp becomes -100, which is the death marker used for the replay and the round
					// end.
					if (animStep++ >= animations[character][moveType].length - 1) {
						if (hp > 0) {
							if (moveType == 19) {
								knockedDown = true;
								comboTicks = 0;
							}
							stance = false;
							animStep = 0;
							hitReaction = false;
						} else {
							hp = -100;
						}
					}
					// A hit fighter in the air falls 5 px per frame.
					if (posY < floorY - bounds[0]) {
						posY += 5;
					} else {
						knockPhase = 0;
					}
					posY = renderer.clamp(posY, 0, floorY - bounds[0]);
				}

				// knocked down, getting up
				if (knockedDown) {
					moveType = 20;
					spriteId = lookupMoveFrame(character, moveType, animStep);
					frameOffsetX = lookupFrameOffset(character, moveType, animStep, facingLeft);
					// The fighter lies down while comboTicks stays at or below (100 - hp) / 3; at
					// 40 hp that is 20 frames. It then plays row 20 until it passes the row's
					// length.
					if ((comboTicks++) > (100 - hp) / 3) {
						if ((animStep++) > animations[character][moveType].length) {
							comboTicks = 0;
							knockedDown = false;
							animStep = 0;
							int delta = (((5 - fighterSpeeds[chosenIndices[1]]) + 1));
							if (difficulty == 0) {
								delta = delta << 2;
							}
							// On getting up, an AI with over 10 hp may attack with move 8 or 9 on
							// ticks that are multiples of the AI's speed interval, widened
							// fourfold on difficulty 0.
							if (side == 1 && ((nextTick % delta) == 0) && hp > 10 && fighters[0][9] < 100
									&& gameMode != 1) {
								moveType = 8 + (nowMillis() & 1);
								animStep = 1;
								attacking = true;
								hitFlag = 0;
							}
						}
					} else {
						spriteId = lookupMoveFrame(character, 19, 50);
						frameOffsetX = lookupFrameOffset(character, 19, 50, facingLeft);
					}
				}

				// blocking
				if (blocking) {
					// Blocking clears the opponent's hit streak. A block ends after about five
					// frames unless the blocker is being hit.
					fighters[1 - side][15] = 0;
					if (!hitReaction && (animStep++) > 4) {
						animStep = 0;
						blocking = false;
					}
					spriteId = lookupMoveFrame(character, (stance ? 21 : 6), hitReaction ? 1 : 0);
					frameOffsetX = lookupFrameOffset(character, (stance ? 21 : 6), hitReaction ? 1 : 0, facingLeft);
				}

				// energy attack animation
				if (energyAttack) {
					// Energy attacks use up energy and drain the meter by 4 per frame, down to no
					// less than 0.
					energy = 0;
					meter -= 4;
					if (meter < 0) {
						meter = 0;
					}
					spriteId = lookupMoveFrame(character, 22, animStep);
					if (chosenIndices[side] == 0 && spriteId == 39) {
						mirror = 4;
					}
					frameOffsetX = lookupFrameOffset(character, 22, animStep, facingLeft);
					int hitSlot = (findDoubleRow(character, spriteId));

					if (spriteId != lookupMoveFrame(character, 22, animStep - 1)
							&& spriteId == lookupMoveFrame(character, 22, animStep + 1)) {
						int delta = posX + frameOffsetX
								+ (((renderer.getSpriteWidth(side, spriteId) * (!facingLeft ? -1 : 1)) >> 1)
										- fighters[1 - side][0]);
						if (facingLeft)
							delta *= -1;
						if (((delta < 20) || (Math.abs(delta) < 20))) {
							counterFlag = 1;
							if (hitSlot != -1) {
								enqueueSlot(hitSlot - 8,
										posX + frameOffsetX, posY,
										facingLeft ? 0 : 1, character, side, 0);
							}
							// Only the frame given by findDuplicateIndex(character, 22) deals the 15 damage
							// and knocks down. Earlier frames only stun.
							if (animStep + 1 == findDuplicateIndex(character, 22)) {
								fighters[1 - side][6] = 0;
								fighters[1 - side][3] &= ~0x20;
								cooldown = 10;
								fighters[1 - side][4] = 0;
								fighters[1 - side][3] |= 8;
								fighters[1 - side][3] &= ~0x4;
								fighters[1 - side][2] = 0;
								fighters[1 - side][5] = 19;
								fighters[1 - side][7] -= 15;
								if (fighters[1 - side][7] < 0)
									fighters[1 - side][7] = 0;
							} else if (animStep != animations[character][22].length - 1) {
								fighters[1 - side][4] = 0;
								fighters[1 - side][3] |= 8;
								fighters[1 - side][5] = 17;
							}
						}

					}
					// The energy attack ends one step after the last row index.
					if ((animStep++) >= animations[character][22].length) {
						animStep = 0;
						energyAttack = false;
					}
				}

				// x is kept 20 px inside the renderer's bounds, but the unclamped posX still
				// decides the camera and hits this frame.
				int clampedX = renderer.clamp(posX, renderer.leftBound + 20, renderer.rightBound - 20);

				// On death, the replay start is taken from the surviving side's last attack, and
				// animCount is set to the current log row. All four effect slots are released.
				if (hp <= -100) {
					if (animCount == 0) {
						bonus = lastAttackRows[0];
						if (side == 0)
							bonus = lastAttackRows[1];
						animCount = animIndex;
					}
					for (byte slotIndex = 0; slotIndex < 4; slotIndex++)
						releaseSlot(slotIndex);
				}

				fighterState[16] = hitCounter;
				fighterState[17] = meter;
				fighterState[10] = spriteId;
				fighterState[9] = energy;
				fighterState[0] = clampedX;
				fighterState[1] = posY;
				fighterState[5] = moveType;
				fighterState[13] = nextTick;
				fighterState[4] = animStep;
				fighterState[7] = hp;
				fighterState[11] = comboTicks;
				fighterState[8] = hitFlag;
				fighterState[14] = lastHitTime;
				fighterState[15] = hitStreak;
				fighterState[6] = (((airPhase << 24) & ~0x00FFFFFF) | ((knockPhase << 16) & 0x00FF0000));
				// The status bits are rebuilt from the locals, so any flag not set here is
				// cleared.
				fighterState[3] = ((facingLeft ? 1 : 0) | (walkStarted ? 2 : 0) | (attacking ? 4 : 0) | (hitReaction ? 8 : 0)
						| (blocking ? 16 : 0) | (jumping ? 32 : 0) | (stance ? 64 : 0)
						| (energyAttack ? 128 : 0) | (knockedDown ? 256 : 0));
				// Only the recording phase logs draws, one row per fighter per frame.
				if (animPhase == 1) {
					actionLog[animIndex][0] = 1;
					actionLog[animIndex][1] = (short) (clampedX + frameOffsetX);
					actionLog[animIndex][2] = (short) (posY + frameOffsetY);
					actionLog[animIndex][3] = (short) (spriteId);
					actionLog[animIndex][4] = (short) (side);
					actionLog[animIndex][5] = (short) (mirror);
					animIndex++;
				}
				renderer.addSprite(clampedX + frameOffsetX, posY + frameOffsetY,
						spriteId, side, mirror);
			}
			drawQueuedSprites();

			// keep the replay buffer from overflowing
			if (animIndex > 90 && animCount == 0) {
				for (int row = 0; row < 90; row++) {
					for (int col = 0; col < 6; col++) {
						actionLog[row][col] = actionLog[row + 10][col];
					}
				}
				animIndex -= 10;
				lastAttackRows[0] -= 10;
				lastAttackRows[1] -= 10;
			}
			// On the first frame after a death, recording stops. The replay runs up to animCount
			// (at most 99) and starts after the first -1 marker found from the winner's attack
			// row.
			if (animCount != 0) {
				if (animPhase == 1) {
					animPhase = 2;
					animCount = (byte) (animIndex > 99 ? 99 : animIndex);
					animIndex = (byte) (bonus < 0 ? 0 : bonus);
					for (int entry = animIndex; entry < 100; entry++) {
						if (actionLog[entry][0] == -1) {
							animIndex = (byte) (entry + 1);
							break;
						}
					}
				}
			}

			repaint();
			serviceRepaints();

			// The bonus pause stops the fight here until flags[13], then adds its length to
			// startTime.
			while (bonusPhase == 2 && gameState != 39) {
				if (!isShown())
					continue;

				messageTimer = 9;
				if (flags[13] == 1) {
					startTime += System.currentTimeMillis() - elapsedTime;
					bonusPhase = 3;
					messageTimer = 0;
					break;
				}

				resetFlags();
				repaint();
				serviceRepaints();
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}

			}

			// A round that starts with resumePending stays here, with sound stopped, until select.
			// The wait is added to the clock.
			if (gameState == 39) {
				gameState = 39;
				resetFlags();
				elapsedTime = System.currentTimeMillis();
				audioPlayer.stop();
				while (true) {
					if (!isShown())
						continue;

					if (isSelectPressed()) {
						resumePending = false;
						startTime += System.currentTimeMillis() - elapsedTime;
						gameState = 30;
						audioPlayer.playSound(chosenIndices[0]);
						introPlayed = true;
						break;
					}

					repaint();
					serviceRepaints();

				}
			}
			// pause menu
			if (isBackPressed() || gameState == 32) {
				elapsedTime = System.currentTimeMillis();
				resetFlags();
				gameState = 32;
				if (gameMode == 1) {
					gameState = 36;
				}
				audioPlayer.stop();

				while (gameState == 32 || gameState == 36) {
					if (!isShown())
						continue;

					while (gameState == 32) {
						if (!isShown())
							continue;

						frameStart = System.currentTimeMillis();
						if (isUpPressed()) {
							cursor = previousCursor(3);
						}
						if (isDownPressed()) {
							cursor = nextCursor(3);
						}
						if (isLeftPressed() && cursor == 3) {
							audioPlayer.volumeDown();
						}
						if (isRightPressed() && cursor == 3) {
							audioPlayer.volumeUp();
						}

						if (isSelectPressed() && flags[14] != 1) {
							if (cursor == 0) {
								startTime += System.currentTimeMillis() - elapsedTime;
								gameState = 30;
								audioPlayer.playSound(chosenIndices[0]);
							}
							if (cursor == 1) {
								soundMode = (soundMode == 0 ? (byte) 2 : 0);
							}
							if (cursor == 2) {
								gameState = 36;
							}
						}

						resetFlags();
						repaint();
						serviceRepaints();
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
					}

					// quit confirmation
					while (gameState == 36) {
						if (!isShown())
							continue;

						frameStart = System.currentTimeMillis();
						if (isUpPressed()) {
							cursor = previousCursor(1);
						}
						if (isDownPressed()) {
							cursor = nextCursor(1);
						}
						if (isSelectPressed() && flags[14] != 1) {
							if (cursor == 0) {
								startTime += System.currentTimeMillis() - elapsedTime;
								resetFlags();
								gameState = 0;
								if (gameMode == 1) {
									gameState = 12;
								}
								renderer.unload();
								break;
							} else if (cursor == 1) {
								gameState = 32;
								if (gameMode == 1) {
									gameState = 30;
								}
							}
						}

						resetFlags();
						repaint();
						serviceRepaints();
						try {
							Thread.sleep(10);
						} catch (Exception ex) {
						}
					}
				}
			}

			// draw
			if ((gameMode != 1) && (timeLeft <= 0 && fighters[0][5] == 1 && fighters[1][5] == 1
					&& fighters[0][7] == fighters[1][7])
					|| (fighters[0][7] == fighters[1][7] && fighters[0][7] == 0)) {
				audioPlayer.stop();
				resetFlags();
				gameState = 34;

				while (gameState == 34) {
					frameStart = System.currentTimeMillis();
					if (isSelectPressed() && flags[14] != 1) {
						startTime = System.currentTimeMillis();
						animCount = 0;
						bonus = 0;
						animIndex = 0;
						animPhase = 1;
						introTimer = 0;
						gameState = 33;
						// After a draw, the match can still end if a side already has two round
						// wins.
						if ((roundWins[0] >= 2 || roundWins[1] >= 2)) {
							if (roundWins[0] >= 2) {
								if (opponentIndex < 3) {
									opponentIndex++;
								}
							}
							resultTextId = (roundWins[0] < roundWins[1] ? 34 : 35);
							gameState = 35;
						}
						break;
					}
					repaint();
					serviceRepaints();
					try {
						Thread.sleep(10);
					} catch (Exception ex) {
					}
				}
			} else if (gameMode != 1
					&& (fighters[0][7] <= -100 || fighters[1][7] <= -100 || timeLeft <= 0)) {

				// round over
				if (!isGameOver) {
					// introSpeed 100 makes the next intro set up the fighters again.
					introSpeed = 100;
					isGameOver = true;
					audioPlayer.stop();
					resetFlags();
					renderer.leftBound = 0;
					renderer.rightBound = renderer.levelWidth;
					// Ties on hp award the round to both sides.
					roundWins[0] += (fighters[0][7] >= fighters[1][7] ? 1 : 0);
					roundWins[1] += (fighters[0][7] <= fighters[1][7] ? 1 : 0);
					introTimer = 0;
					introPhase = 0;
					animOffset = 0;
					bonus = 0;
					gameState = 31;
					timedOut = false;
					// 33 when the player's hp is at least the AI's, 32 otherwise.
					resultTextId = (fighters[0][7] < fighters[1][7] ? 32 : 33);

					// In mode 0 a player win adds the remaining hp to timeBonus and roundTimeMs /
					// 1000 minus elapsed seconds to accuracyBonus. A win at full hp counts toward
					// chainBonus.
					if (gameMode == 0 && resultTextId == (33)) {
						timeBonus += fighters[0][7];
						accuracyBonus += ((roundTimeMs / 1000) - elapsedSeconds());
						if (fighters[0][7] == 100) {
							chainBonus++;
						}
					}

					cameraOffset = 0;
					// On a timeout, the replay runs up to the current row and starts after the
					// nearest -1 marker before the row just behind the end.
					if (timeLeft <= 0) {

						timedOut = true;
						animPhase = 2;
						animCount = animIndex;
						for (int idx = animIndex - 2; idx > 0; idx--) {
							if (actionLog[idx][0] == -1) {
								animIndex = (byte) (idx + 1);
								break;
							}
						}
					} else if (resultTextId == (32)) {
						if (renderer.cameraX == 0) {
							cameraOffset = 35;
						} else if (fighters[0][0] - renderer.cameraX < 50) {
							cameraOffset = 15;
						} else if (fighters[0][0] - renderer.cameraX > 50) {
							cameraOffset = -35;
						}

					} else {
						if (fighters[1][0] - renderer.cameraX > 125) {
							cameraOffset = -15;
						} else if (fighters[1][0] - renderer.cameraX < 45) {
							cameraOffset = 15;
						}
					}

					// Modes 0 and 5 end the match at two round wins and mode 2 at one. Modes 4 and
					// 6 always end it; mode 6 shows message 117 on a timeout.
					switch (gameMode) {
					case 0:
					case 5:
						if ((roundWins[0] >= 2 || roundWins[1] >= 2)) {
							gameState = 35;
						}
						break;
					case 2:
						if ((roundWins[0] >= 1 || roundWins[1] >= 1)) {
							gameState = 35;
						}
						break;
					case 4:
						if ((roundWins[0] >= 1 || roundWins[1] >= 1)) {
							messageId = (roundWins[0] >= 1 ? 33 : 32);
						}
						gameState = 35;
						break;
					case 6:
						if ((roundWins[0] >= 1 || roundWins[1] >= 1)) {
							messageId = (roundWins[0] >= 1 ? 33 : 32);
						}
						if (timeLeft <= 0) {
							messageId = 117;
						}
						gameState = 35;
						break;
					default:
						break;
					}

					if (gameState == 35) {
						resultTextId = (roundWins[0] < roundWins[1] ? 34 : 35);
					}
					if (gameMode == 0 && resultTextId == (35)) {
						speedBonus++;
					}
				}

				// The round-over screen waits 75 ms per frame for 21 frames, then 300 ms with
				// playAnimation each frame. Select, or 10 frames after the slide fills in phase 3,
				// starts the next round.
				while (gameState == 31) {
					if (!isShown())
						continue;

					frameStart = System.currentTimeMillis();

					++animOffset;
					if (animOffset > 21) {
						playAnimation();
					}

					if (animPhase == 3 && animOffset >= 20) {
						introTimer = introTimer < screenWidth ? introTimer + 8 : screenWidth;
						if (introTimer >= screenWidth) {
							bonus++;
						}
					}

					if ((!isSelectPressed() || flags[14] == 1) && bonus < 10)
					{

						repaint();
						serviceRepaints();
						try {
							long delay = 300;
							if (animOffset < 21 || animPhase == 3)
								delay = 75;
							Thread.sleep(delay);
						}
						catch (Exception ex) {
						}
						continue;
					}
					roundNumber++;

					startTime = System.currentTimeMillis();
					animCount = 0;
					bonus = 0;

					animIndex = 0;
					animPhase = 1;
					gameState = 33;
					break;
				}
			}

			// match result
			while (gameState == 35) {
				if (!isShown())
					continue;

				frameStart = System.currentTimeMillis();

				++animOffset;
				if (animOffset > 21) {
					playAnimation();
				}

				if (animPhase == 3 && animOffset >= 20) {
					// cursor is used here as a delay: the slide waits until it has counted past 20
					// frames.
					if ((cursor++) > 20) {
						introTimer = introTimer < screenWidth ? introTimer + 8 : screenWidth;
						if (introTimer >= screenWidth) {
							bonus++;
						}
					}
				}

				if (isSelectPressed() && flags[14] != 1 || bonus >= 10) {

					resetFlags();
					// winner is 1 when the player ended with more hp.
					int winner = (fighters[0][7] > fighters[1][7] ? 1 : 0);

					switch (gameMode) {
					// In mode 0, a loss ends the run. A win takes the next opponent from
					// opponentOrder, and after the fourth the saved game is cleared and the run ends.
					case 0:
						// In mode 0, a match loss goes to the end screen. A win moves to the next
						// opponent, and after the fourth win the saved game is reset.
						if (resultTextId == (34)) {
							gameState = 37;
						} else {
							opponentIndex++;
							if (opponentIndex < 4) {
								chosenIndices[1] = opponentOrder[opponentIndex];
							} else {
								maxFighterIndex = 4;
								initSavedGame();
								gameState = 37;
							}
						}
						animPhase = 3;

						break;
					case 2: {
						opponentIndex++;
						byte prevChar = chosenIndices[1];
						// The new opponent is drawn from 0..maxFighterIndex until it differs from
						// both the last opponent and the player, so at least three values are
						// needed.
						do {
							chosenIndices[1] = (byte) ((nowMillis() / 17) % (maxFighterIndex + 1));
						} while (chosenIndices[1] == prevChar || chosenIndices[1] == chosenIndices[0]);

						if (gameMode == 4)
							chosenIndices[1] = prevChar;
						// A mode 2 run ends at the first match without a player round win;
						// otherwise the next opponent is loaded and a round starts at once.
						if (roundWins[0] == 0) {
							messageId = 32;
							gameState = 37;
							break;
						}
						renderer.unload();
						renderer.reload();
						audioPlayer.sprites = null;
						finalScore = opponentIndex;
						roundNumber = 1;
						roundWins = new byte[] { 0, 0 };
						startTime = System.currentTimeMillis();
						gameState = -8;
						loadMap();
						renderer.setup(screenWidth >> 3, screenHeight >> 3);
						resetGame();
						animCount = 0;
						bonus = 0;
						animIndex = 0;
						animPhase = 1;
						gameState = 33;
						break;
					}
					case 4:
					case 6:
						gameState = 0;
						break;
					case 5:
						messageId = winner != 0 ? 33 : 32;
						gameState = 37;
						animPhase = 3;
						break;
					default:
						break;
					}

					// A match that neither ended the run nor returned to the menu passes through
					// the bonus summary before the next match.
					if (gameState != 37
							&& gameState != 0
							&& gameMode != 2) {
						previousState = 35;
						applyBonuses();
						gameState = 26;
					}
					break;
				}
				repaint();
				serviceRepaints();

				long delay = 300;
				if (animOffset < 21 || animPhase == 3)
					delay = 75;
				try {
					Thread.sleep(delay);
				}
				catch (Exception ex) {
				}

			}
			while (gameState == 37) {
				if (!isShown())
					continue;

				frameStart = System.currentTimeMillis();

				repaint();
				serviceRepaints();

				if (isUpPressed()) {
					introPhase--;
				}

				if (isDownPressed()) {
					introPhase++;
				}

				if (isSelectPressed() && flags[14] != 1) {

					// Modes 4 and up return to state 0. Lower modes go to the bonus summary, or to
					// the continue prompt after a mode 0 loss.
					if (gameMode >= 4) {
						gameState = 0;
					} else {
						previousState = 37;
						applyBonuses();
						gameState = 26;
						if (gameMode == 0 && resultTextId == (34)) {
							gameState = 38;
						}
					}
					resetFlags();
					break;
				}

				try {
					Thread.sleep(10);
				}
				catch (Exception ex) {
				}

			}
			// continue prompt
			while (gameState == 38) {
				if (!isShown())
					continue;

				frameStart = System.currentTimeMillis();

				repaint();
				serviceRepaints();

				if (isUpPressed()) {
					cursor = previousCursor(1);
				}

				if (isDownPressed()) {
					cursor = nextCursor(1);
				}

				if (!isSelectPressed() || flags[14] == 1) {
					resetFlags();
					try {
						Thread.sleep(10);
					}
					catch (Exception ex) {
					}
					continue;
				}

				// Continue resets the bonuses. Unless savedGame[0] is -1, it stores the current
				// bonus totals there.
				if (cursor == 0) {

					resetBonuses();

					finalScore = savedGame[9];
					if (savedGame[0] != -1) {
						savedGame[0] = 1;
						savedGame[7] = 0;
						savedGame[8] = 0;
						savedGame[10] = timeBonus;
						savedGame[11] = accuracyBonus;
						savedGame[12] = chainBonus;
						savedGame[14] = speedBonus;
					}
					roundNumber = 1;
					roundWins = new byte[] { 0, 0 };

					startTime = System.currentTimeMillis();
					animCount = 0;
					bonus = 0;
					animIndex = 0;
					animPhase = 1;

					gameState = 33;
					if (gameMode == 0) {
						gameState = 18;
					}
				} else {
					gameState = 26;
					if (savedGame[0] != -1) {
						savedGame[0] = 1;
						savedGame[7] = 0;
						savedGame[8] = 0;
						savedGame[10] = 0;
						savedGame[11] = 0;
						savedGame[12] = 0;
						savedGame[14] = 0;
					}
				}
				resetFlags();
				break;
			}
			// previousState decides what follows the summary on select.
			while (gameState == 26) {
				if (!isShown())
					continue;
				frameStart = System.currentTimeMillis();

				repaint();
				serviceRepaints();
				if ((isSelectPressed()) && flags[14] != 1) {
					resetFlags();
					// previousState holds the screen that led here: 37 goes to the high score entry,
					// 35 starts the next match.
					if (previousState == 37) {
						// Modes 0 and 2 offer a high score entry for finalScore.
						if (gameMode == 0 || gameMode == 2) {
							insertHighScore(finalScore, gameMode);
							if (editRow == -1) {
								gameState = 0;
							} else {
								gameState = 15;
							}
						} else {
							gameState = 0;
						}
					} else if (previousState == 35) {

						roundNumber = 1;
						roundWins = new byte[] { 0, 0 };

						startTime = System.currentTimeMillis();
						// Modes other than 0 reload the map before the next match. Mode 0 instead
						// resets the bonuses and goes to state 18.
						if (gameMode != 0) {
							gameState = -8;
							loadMap();
							resetGame();
						}
						animCount = 0;
						bonus = 0;
						animIndex = 0;
						animPhase = 1;

						gameState = 33;
						if (gameMode == 0) {
							resetBonuses();
							gameState = 18;
						}
					}

					break;
				}
				try {
					Thread.sleep(10);
				}
				catch (Exception ex) {
				}
			}
			try {
				Thread.sleep(10);
			}
			catch (Exception ex) {
			}
		} catch (Exception ex) {
			// The exception is logged and the rest of the frame is skipped.
			logDebug("Exc " + ex);
		}
	}

}
