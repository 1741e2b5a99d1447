import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {

	public static int frameCounter = 0;

	public int bonusItems = 0;
	public int bonusBlocks = 0;
	public int bonusStars = 0;
	public int bonusGems = 0;

	public byte bonusState = 0;

	public int sliderValue = 60;

	public int score;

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

	private byte maxCharacterIndex = 0;

	private byte hintIndex = -1;

	private byte[] characterOrder;

	public static byte[] characterIds = new byte[2];

	public static int attackCooldown = 0;

	private int[] levelDeltas;

	private byte inputState = 0;

	private Image logoImage;
	private Image backgroundImage;

	private Midlet midlet;

	private TileMap boardRenderer;

	private int frameTick = 0;

	public static boolean exiting = false;

	private static long elapsedBaseMs = 0L;

	private long lastPaintTime = 0L;

	private byte[] auxBytes;

	public static byte screenState = -6;

	public static byte gameMode;

	private byte fallbackMode = screenState;

	public static int screenWidth;
	public static int screenHeight;

	private int selectedIndex = 0;

	public static byte difficulty = 2;

	private int displayedLevel = 0;

	private int[] playerStats;

	private byte[][] commandHistory;
	private byte[] keyBuffer = new byte[23];
	private int pendingCommand = 0;

	// Per fighter: 0 x, 1 y, 2 input mask, 3 state flags, 4 frame, 5 animation, 6 jump step/count,
	// 7 health, 8 hit landed, 9 power, 10 sprite frame, 11 recovery ticks, 13 tick,
	// 14 last hit time, 15 combo hits, 16 drain ticks, 17 energy
	public static int[][] attackTable = new int[2][18];
	private byte[] buffer;

	private int fadeStep = 0;

	public static boolean flashPending = false;

	private int cameraY = 0;

	public byte attemptCount = 1;

	public byte[] heartCounts = {0, 0};

	private int animPhase = 0;

	private int animTimer = 0;

	private int subPhase = 0;

	public static final int[] hitRanges = { 40, 40, 40, 40, 40 };

	public static final int[] anchorOffsets = { 76, 79, 76, 90, 80 };

	public int groundY;

	public static int bestScore = 0;

	public int bonusTimer = 0;

	public int cameraY2 = 0;

	public static int attackState = 0;

	public int randomDelay = 0;
	public int randomPhase = 0;

	public int blockUntil = 0;

	public int blockWindow = 0;

	public MenuScreen menu;

	public int[] attackHistory = new int[4];

	public int comboCount = 0;

	public boolean frozen = false;

	public int editIndex = -1;
	private byte returnState = 0;

	public static int saveCount = 0;

	public static short[][] drawCommands = new short[100][6];

	public static byte commandIndex = 0;

	public static byte finishedState = 1;

	public byte[] playerFlags = new byte[2];

	public static byte animFrame = 0;

	public byte commandCount = 0;

	public byte messageTimer = 0;

	public int messageId = 0;

	public boolean isGameOver;

	public byte cameraOffset = 0;

	public boolean autoRepaint = true;

	public static int cooldown = 0;

	public void run() {

		persistRecord(1);

		loadResource("/english");
		runIntro();

		logoImage = null;
		System.gc();

		while (!exiting) {

			loadInterfaceImages();

			// Game state machine - each screen has its own loop
			while (screenState < 30 && !exiting) {					// main menu
				long tickTimer = System.currentTimeMillis();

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

				if (autoRepaint)
					resetKeyStates();

				if (screenState < 30) {
					repaint();
					serviceRepaints();
				} else
					break;

				// Target ~15 FPS for menu
				while (System.currentTimeMillis() - tickTimer < 65)
					try { Thread.yield(); } catch (Exception ex) { }
			}

			unloadInterfaceImages();
			menu.hide();

			System.gc();

			if (!exiting) {
				boardRenderer.clear();
				menu.previewImages = null;
				screenState = -8;
				System.gc();
				loadMap();
				initGame();
				screenState = 33;
				resetEntities();
				// The round time is in ms. Mode 6 uses sliderValue seconds, 60000 with the
				// default, and other modes use 180000.
				frameCounter2 = (gameMode == 6 ? sliderValue * 1000 : 180000);

				// For example, a width of 176 gives 22.
				boardRenderer.setSize(screenWidth >> 3, screenHeight >> 3);

				if (gameMode == 1) {
					lastPaintTime = 0;
					boardRenderer.prepare();
					setupLayout(50);

					bonusTimer = attackTable[0][0];
					cameraY2 = attackTable[0][1];
					cameraY = 0;
					screenState = 30;
					menu.setCharacter(characterIds[0]);
				}
			}

			while (screenState >= 30 && !exiting) {

				if (!isShown()) {
					continue;
				}

				if (screenState == 33) {
					int savedHealth = 0;

					boardRenderer.prepare();

					// Modes 2 and 4 keep the player's health across setupLayout, so damage carries
					// over between rounds.
					if (gameMode == 2 || gameMode == 4)
						savedHealth = attackTable[0][7];

					setupLayout(50);

					if (gameMode == 2 || gameMode == 4)
						attackTable[0][7] = savedHealth;

					for (int i = 0; i < 2; i++) {
						// Slot 12 keeps each fighter's health as it stood at the start of the
						// round.
						attackTable[i][12] = attackTable[i][7];
					}

					attackState = 0;

					int speedOffset = 3;

					cameraY = -1;

					frameTick = 0;

					if (gameMode == 1) {
						attackState = 5;
						cameraY = screenWidth;
					} else if (gameMode == 0 || gameMode == 5) {

					} else {
						cameraY = 0;
						speedOffset = 0;
						attackState = 3;
					}

					// Battle intro - character walk-in sequence
					fallbackMode = screenState;
					menu.showCharacter(characterIds[0]);

					while (true) {
						if (!isShown())
							continue;

						elapsedBaseMs = System.currentTimeMillis();

						long throttle = System.currentTimeMillis();

						// saveCount stays within 0..slotCounts[4]-1.
						if (isKey2Pressed() && saveCount > 0)
							saveCount--;

						if (isKey5Pressed() && saveCount < slotCounts[4] - 1)
							saveCount++;

						// Intro phases advance 0 → 1 → 3 → 4 → 2 → 5, each on a cameraY threshold.
						// Modes 0 and 5 start at phase 0, mode 1 starts at 5 and ends at once, and
						// every other mode starts at 3.
						if (cameraY > (screenWidth >> 1) && attackState == 0) {
							cameraY = 0;
							speedOffset = 1;
							attackState = 1;
						} else if (cameraY > screenWidth >> 3 && attackState == 1) {
							cameraY = 0;
							speedOffset = 0;
							attackState = 3;
						}

						if ((gameMode == 0 || gameMode == 5) && attackState == 0) {
							if (frameTick < (screenWidth / 2)) {
							}
						}

						frameTick += 8;

						cameraY += speedOffset;

						boardRenderer.update();

						// Sprite animation frame cycling
						if (attackState == 2 || attackState == 5) {

							for (int z = 0; z < attackTable.length; z++) {

								attackTable[z][4] = (attackTable[z][4] + 1)
										% (stateFrames[characterIds[z]][1].length * 1);

								int yOffset = isNear(characterIds[z], 1,
										attackTable[z][4],
										(attackTable[z][3] & 1) != 0);

								boardRenderer.drawSprite(
										attackTable[z][0] + yOffset,
										attackTable[z][1],
										lookupFrame(characterIds[z], 1, attackTable[z][4]),
										z,
										(attackTable[z][3] & 1) != 0 ? 0 : 1
								);
							}
						} else if (attackState >= 3) {

							boardRenderer.update();

							// cameraY indexes offsetTable in triplets: x offset, y offset, frame.
							// It steps by 3 per tick in phases 3 and 4.
							int rightSpeed = (cameraY / 1);

							if (attackState == 3) {

								int characterIndex = 0;

								int xOffset = isNear(characterIds[characterIndex], 1,
										attackTable[characterIndex][4],
										(attackTable[characterIndex][3] & 1) != 0);

								boardRenderer.drawSprite(attackTable[characterIndex][0] + xOffset + offsetTable[characterIds[characterIndex]][rightSpeed] *
										(((attackTable[characterIndex][3] & 1) != 0) ? -1 : 1),
										attackTable[characterIndex][1] - offsetTable[characterIds[characterIndex]][(rightSpeed) + 1],
										offsetTable[characterIds[characterIndex]][(rightSpeed) + 2],
										characterIndex,
										((attackTable[characterIndex][3] & 1) != 0) ? 0 : 1);

								// The phase ends before the next triplet would run past the end of
								// offsetTable.
								if ((cameraY + 3) > (offsetTable[characterIds[0]].length - 1)) {
									attackState = 4;
									// -3 rather than 0 because the += 3 at the end of this tick
									// brings it to 0 for the first offsetTable triplet.
									cameraY = -3;
									speedOffset = 0;
								}
							} else if (attackState == 4) {
								int plx = 1;

								int xOffset = isNear(characterIds[plx], 1,
										attackTable[plx][4],
										(attackTable[plx][3] & 1) != 0);

								boardRenderer.drawSprite(
										attackTable[plx][0] + xOffset + offsetTable[characterIds[plx]][rightSpeed] *
												(((attackTable[plx][3] & 1) != 0) ? -1 : 1),
										attackTable[plx][1] - offsetTable[characterIds[plx]][(rightSpeed) + 1],
										offsetTable[characterIds[plx]][(rightSpeed) + 2],
										plx,
										((attackTable[plx][3] & 1) != 0) ? 0 : 1);

								int characterIndex = 0;

								attackTable[characterIndex][4] = (attackTable[characterIndex][4] + 1)
										% (stateFrames[characterIds[characterIndex]][1].length
										* 1);

								int standOffset = isNear(characterIds[characterIndex], 1,
										attackTable[characterIndex][4],
										(attackTable[characterIndex][3] & 1) != 0);

								boardRenderer.drawSprite(
										attackTable[characterIndex][0] + standOffset,
										attackTable[characterIndex][1],
										lookupFrame(characterIds[characterIndex], 1, attackTable[characterIndex][4]),
										characterIndex,
										(attackTable[characterIndex][3] & 1) != 0 ? 0 : 1
								);

								if (cameraY + 3 > (offsetTable[characterIds[1]].length - 1)) {
									attackState = 2;
									cameraY = 0;
									speedOffset = 5;
								}
							}

							cameraY += 3;
						}

						// Phase 2 adds 5 per tick until it passes a quarter of the width. Phase 5
						// then starts 64 short of screenWidth, so it lasts about 13 ticks.
						if (attackState == 2 && cameraY > (screenWidth >> 2)) {
							attackState = 5;
							cameraY = screenWidth - 64;
							speedOffset = 5;
						}

						repaint();
						resetKeyStates();
						serviceRepaints();

						// Target ~7.5 FPS for character intro animation
						while (System.currentTimeMillis() - throttle < 130) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						if (cameraY >= screenWidth && attackState == 5) {
							lastPaintTime = 0;
							setupLayout(0);

							bonusTimer = attackTable[0][0];
							cameraY2 = attackTable[0][1];
							cameraY = 0;

							screenState = 30;
							menu.setCharacter(characterIds[0]);
							break;
						}
					}
				}

				long now1 = System.currentTimeMillis();

				boardRenderer.update();

				if (gameMode == 0) {
					updateStoryMode(0);
				}

				// Resetting the base each tick keeps elapsed time near zero, so the round time
				// limit never expires in mode 4.
				if (gameMode == 4)
					elapsedBaseMs = System.currentTimeMillis();

				// This runs every tick, so it fires on every tick of any second that is a multiple
				// of 32, not once per 32 s.
				if ((elapsedSeconds() & 0x1fL) == 0L) {
					scheduleNextEvent();
				}

				int attackEvent = 0;

				attackTable[0][2] = buildKeyMask();

				int attackDistance = attackForDistance(Math.abs(attackTable[1][0] - attackTable[0][0]));

				boolean inTimeframe = (elapsedSeconds() > randomDelay) &&
						(elapsedSeconds() < (randomDelay + randomPhase));

				// -1 means out of attack range. The AI then walks toward the player: 2 moves right
				// and 8 moves left.
				if (attackDistance != -1) {
					if (attackTable[1][0] < attackTable[0][0])
						attackTable[1][3] |= 1;
					else
						attackTable[1][3] &= ~1;

					// characterSizes must stay within 1..5 so that level stays positive for the
					// modulo. Size 1 gives 20 and size 3 gives 12. With bestScore 1 the AI may
					// attack every second tick.
					int level = 5 - (characterSizes[characterIds[1]] - 1);

					level <<= 2;

					if (bestScore == 1)
						level = 2;

					// Reads as (cadence hit OR player in state 1 with bestScore 1 OR (bestScore 1
					// and inside the random window)) AND canAttack AND not mode 1.
					if (((attackTable[1][13] % level) == 0 ||
							(attackTable[0][5] == 1 && bestScore == 1) ||
							(bestScore == 1) && inTimeframe) &&
							canAttack(attackTable[0][3], attackTable[1][3]) &&
							gameMode != 1) {

						attackEvent = 16;

						attackTable[1][5] = attackDistance;
					}
				} else {
					if (attackTable[1][0] < attackTable[0][0])
						attackEvent = 2;
					else if (attackTable[1][0] > attackTable[0][0])
						attackEvent = 8;
				}

				if (attackEvent == 8 || attackEvent == 2 ||
						attackDistance == -1) {

					// A jump is tried every 5 ticks, or every 10 when bestScore is 0, and only
					// when no jump is in progress.
					int delay = 5;

					if (bestScore == 0)
						delay <<= 1;

					if (attackTable[1][13] % delay == 0 &&
							(attackTable[1][6] >> 16) == 0)
						attackEvent = 1;
				}

				// At jump step 5 a jumping AI attacks. The attack gate at 777 accepts only steps 5
				// and 6.
				if ((attackTable[1][6] >> 24) > 0 &&
						((attackTable[1][3] & 32) != 0) &&
						(attackTable[1][6] >> 24) == 5)
					attackEvent = 16;

				// These reactions apply only while the player's power is below 100.
				if (attackTable[0][9] < 100) {
					if (elapsedSeconds() > blockUntil &&
							elapsedSeconds() < (blockUntil + blockWindow)) {

						// Inside the retreat window the AI steps away from the player. The window
						// is cancelled once the AI leaves the visible screen.
						attackEvent = attackTable[1][0] < attackTable[0][0] ? 8 : 2;

						if ((attackTable[1][0] - boardRenderer.scrollX) < 0 ||
								(attackTable[1][0] - boardRenderer.scrollX) > screenWidth) {
							blockUntil = 0;
							attackEvent = 0;
						}

					} else if (attackTable[1][0] < attackTable[0][0]) {

						// The player is stepping away within 70 px, so the AI holds still: always
						// when bestScore is 0, otherwise only when out of range.
						if ((attackTable[0][2] & 2) != 0 &&
								Math.abs(attackTable[1][0] - attackTable[0][0]) < 70) {
							if (bestScore == 0) {
								attackEvent = 0;
							} else if (attackDistance == -1) {
								attackEvent = 0;
							}
						}
					} else if (attackTable[1][0] > attackTable[0][0] &&
							(attackTable[0][2] & 8) != 0 &&
							Math.abs(attackTable[1][0] - attackTable[0][0]) < 70) {
						if (bestScore == 0) {
							attackEvent = 0;
						} else if (attackDistance == -1) {
							attackEvent = 0;
						}
					}

					// While the player attacks within 160 px (hitRanges[0] << 2), the AI may block
					// at 3 frames before findDuplicateIndex. It crouch-blocks against animation 8
					// and jumps instead against 9.
					if ((attackTable[0][3] & 4) != 0 &&
							(attackTable[1][6] >> 16) == 0 &&
							Math.abs(attackTable[1][0] - attackTable[0][0]) < hitRanges[0] << 2) {

						// For example, size 2 gives 8, doubled to 16 when bestScore is 0.
						int level = 5 - characterSizes[characterIds[1]] + 5;

						if (bestScore == 0)
							level <<= 1;

						if ((attackTable[1][13] % level == 0 || attackDistance == -1) &&
								(attackTable[1][3] & 8) == 0 &&
								(attackTable[1][3] & 256) == 0 &&
								(attackTable[1][3] & 4) == 0 &&
								(attackTable[1][3] & 16) == 0 &&
								findDuplicateIndex(characterIds[0],
										attackTable[0][5]) -
										attackTable[0][4] == 3) {

							attackEvent = 64;

							if (attackTable[0][5] == 8)
								attackEvent |= 4;

							if (attackTable[0][5] == 9)
								attackEvent = 1;

							attackTable[1][4] = 0;
						}
					}

					// A roughly 1-in-4 clock test opens a retreat window. It starts after the next
					// whole second, because the test at 517 is strict.
					if (((attackTable[1][3] & 8) != 0 ||
							(attackTable[1][3] & 4) != 0) &&
							attackTable[1][4] == 1 &&
							(nowMillis() & 3) == 0) {
						blockUntil = (int) (elapsedSeconds() + 1L);
					}
				}

				// Reads as (player low and damaged) OR time up.
				if ((attackTable[0][7] <= 2) && (attackTable[0][3] & 8) != 0 ||
						System.currentTimeMillis() - elapsedBaseMs > frameCounter2)
					attackTable[1][2] = 0;
				else
					attackTable[1][2] = attackEvent;

				if (Math.abs(attackTable[1][0] - attackTable[0][0]) > hitRanges[0] &&
						attackCooldown > 0 &&
						(attackTable[1][3] & 4) == 0 &&
						(attackEvent & 64) != 0 && attackEvent != 1)
					attackTable[1][2] = 0;

				// While the player chains a second hit within 2 s, the AI gets no input.
				if (attackTable[0][15] == 2 &&
						elapsedSeconds() < (attackTable[0][14] + 2))
					attackTable[1][2] = 0;

				if (cooldown2 > 0) {
					attackTable[1][2] = 8;
				}

				if (attackEvent == 16)
					playerFlags[1] = commandIndex;

				if (gameMode == 1)
					attackTable[1][2] = 0;

				// This triggers the AI special at 666. It fires on every tick during seconds that
				// are multiples of 8, when the AI has full energy and is within 50 px.
				if (attackTable[1][17] >= 100 &&
						(elapsedSeconds() & 7L) == 0L &&
						attackTable[0][9] < 100 &&
						Math.abs(attackTable[1][0] - attackTable[0][0]) < 50)
					attackTable[1][2] = 4096;

				// player
				playerStats[0] = buildKeyMask();

				if (((attackTable[1][7] <= 5) &&
						(attackTable[1][3] & 8) != 0) ||
						System.currentTimeMillis() - elapsedBaseMs > frameCounter2 && gameMode != 1)
					attackTable[0][2] = 0;
				else
					attackTable[0][2] = playerStats[0];

				if (frozen)
					attackTable[1][2] = 0;

				// Fighter 1 runs before fighter 0. Anything fighter 1 writes into row 0 is seen by
				// fighter 0 in the same tick. Writes by fighter 0 into row 1 land after row 1 was
				// stored, so they take effect next tick. Fighter 0 is drawn last, on top.
				for (int characterIndex = attackTable.length - 1; characterIndex > -1; characterIndex--) {

					int[] fighter = attackTable[characterIndex];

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

					byte health = (byte) fighter[7];
					byte hitLanded = (byte) fighter[8];

					byte jumpStep = (byte) (fighter[6] >> 24);
					byte jumpCount = (byte) (fighter[6] >> 16);

					boolean isFacingLeft = (fighter[3] & 1) != 0;
					boolean isRunning = (fighter[3] & 2) != 0;
					boolean isAttacking = (fighter[3] & 4) != 0;
					boolean isDamaged = (fighter[3] & 8) != 0;
					boolean isBlocking = (fighter[3] & 16) != 0;
					boolean isJumping = (fighter[3] & 32) != 0;
					boolean isCrouched = (fighter[3] & 64) != 0;
					boolean isKnockedDown = (fighter[3] & 256) != 0;
					boolean isSpecial = (fighter[3] & 128) != 0;

					int mask = fighter[2];

					// The tick counter wraps at 65536. It drives the "counter % level" checks that
					// pace the AI.
					counter = counter + 1 & 65535;

					// The special needs full energy, an idle fighter (flags 0 or 1) or a crouched
					// one, and an opponent that is neither at full power, in a special, nor down.
					if (mask == 4096 && (fighter[3] == 1 || fighter[3] == 0 || isCrouched) &&
							energy >= 100 &&
							attackTable[1 - characterIndex][9] < 100 &&
							(attackTable[1 - characterIndex][3] & 128) == 0 &&
							(attackTable[1 - characterIndex][3] & 256) == 0) {

						isCrouched = false;
						commandIndex = 0;
						playerFlags[characterIndex] = commandIndex;
						isSpecial = true;
						frameIndex = 0;
					}

					// While either fighter performs a special, all input and movement state is
					// cleared, which freezes both.
					if (isSpecial || (attackTable[1 - characterIndex][3] & 128) != 0) {
						mask = 0;
						isAttacking = false;
						isBlocking = false;
						isRunning = false;
						isJumping = false;
						isCrouched = false;
					}

					if (characterIndex == 0) {
						// Post-decrement followed by reset, so the push lasts a single tick
						// whatever the value was. The counter keeps drifting below zero while
						// unused, and only positive values matter.
						if (cooldown2-- > 0) {
							mask = 8;
							x -= 15;
							cooldown2 = 0;
						}
					}

					if (characterIndex == 1) {
						if ((lastKeyCode--) > 0) {
							mask = 2;
						}
					}

					// While the opponent's power is full this fighter gets no input. Every 50 idle
					// ticks drain 50 from that power.
					if (attackTable[1 - characterIndex][9] >= 100) {
						if (animState == 1)
							drainTicks++;

						mask = 0;

						if (drainTicks >= 50) {
							attackTable[1 - characterIndex][9] -= 50;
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

					int flip = isFacingLeft ? 0 : 1;

					byte selectedCharacter = characterIds[characterIndex];

					if (characterIndex == 0) {

						// bonusTimer holds the camera's tracked x. It closes half the gap per tick
						// when the gap is over 5 px: a gap of 20 gives a step of 10.
						int difference = x - bonusTimer;

						if (!isFacingLeft)
							difference -= (screenWidth >> 1);

						cameraY2 = 20;

						if (difference != 0) {
							int step = Math.abs(difference) > 5 ? difference >> 1 : difference;
							bonusTimer += step;
						}

						// screen shake
						if (fadeStep > 0) {
							// The shake offset is 0-4 px with a sign that alternates on the clock.
							// cameraY2 is reset to 20 each tick, so it never accumulates.
							fadeStep--;
							cameraY2 -= nowMillis() % 5 * ((nowMillis() / 17 & 1) == 0 ? 1 : -1);
						}

						boardRenderer.setCamera(bonusTimer - (screenWidth >> 2), cameraY2);
					}

					if (crouchPressed && !isCrouched) {
						mask &= ~4;
						isCrouched = true;
					}

					if (jumpPressed && !isDamaged && !isKnockedDown && !isJumping && jumpCount < 1 &&
							!isAttacking) {

						mask &= ~1;

						// While crouched, a jump press only stands the fighter up.
						if (!isCrouched) {
							jumpCount++;

							if (gameMode != 1 || animPhase > 1)
								frameIndex = 0;

							jumpStep = 0;

							isJumping = true;
						} else {
							resetKeyStates();
							isCrouched = false;
						}
					}

					// 0x10, 0x80 and 0x100 map to attacks 10, 11 and 12 (crouched: 8). 0x800,
					// 0x200 and 0x400 map to 13, 14 and 15 (crouched: 9). Attacks are allowed on
					// the ground or at jump steps 5-6.
					if (((mask & 0x10) != 0 ||
							(mask & 0x800) != 0 ||
							(mask & 0x80) != 0 ||
							(mask & 0x100) != 0 ||
							(mask & 0x200) != 0 ||
							(mask & 0x400) != 0) &&
							(!isJumping || isJumping && jumpStep > 4 && jumpStep < 7) &&
							!isAttacking && !isDamaged && !isKnockedDown && !isBlocking) {

						boolean startAttack = true;

						// The AI keeps an animState preset from attackForDistance when it lies in
						// 8..16.
						if (characterIndex == 1) {
							if (animState < 8 || animState > 16) {
								animState = 10;
							}
						} else {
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

							// commandHistory[0] keeps the last four commands, newest at index 0.
							if (pendingCommand != 0) {
								for (int index = 3; index > 0; index--) {
									commandHistory[0][index] = commandHistory[0][index - 1];
								}
								commandHistory[0][0] = (byte) pendingCommand;
							}

							if ((attackTable[1][3] & 8) == 0 || attackTable[1][7] >= 5) {
								playerFlags[0] = commandIndex;
							}
						}

						// An air attack sets jumpCount to 2, which allows one attack per jump and
						// blocks any further jump until landing.
						if (jumpCount == 1 && gameMode != 1) {
							animState = 16;
							jumpCount = 2;
						}

						if (gameMode == 1 && jumpCount != 2)
							animState = 1;

						if (startAttack) {

							hitLanded = 0;

							// -1 because the attack block increments before looking up the frame,
							// so frame 0 is the first one shown.
							if (gameMode != 1)
								frameIndex = -1;

							isAttacking = true;

							boolean repeatedPattern = false;

							// Flags a pattern when any counter above index 0 holds more than half
							// of all recorded hits.
							if (bestScore == 1 && characterIndex == 0 && hitTotal > 5) {
								for (int e = cellValues2.length - 1; e > 0; e--) {
									if (cellValues2[e] > (hitTotal >> 1))
										repeatedPattern = true;
								}
							}

							// repeated attacks let the opponent counter
							if (characterIndex == 0 && gameMode != 1 &&
									(comboCount == 3 && animState == attackHistory[2] || repeatedPattern)) {

								// Three identical attacks in a row, or a flagged pattern, make the
								// opponent counter at once.
								if (comboCount == 3 && characterIndex == 0 && bestScore == 1) {
									comboCount = 0;
								}

								cellValues2 = new int[9];
								hitTotal = 0;

								if (attackTable[0][9] < 100) {

									int distance = Math.abs(x - attackTable[1][0]);

									if (canAttack(4, attackTable[1][3]) && distance < 120) {

										int throwTarget;

										// This loop has no bound. It moves the opponent 8 px per
										// try until pickTargetSlot returns something other than
										// -1.
										for (throwTarget = pickTargetSlot(animState - 8, x, attackTable[1][0]);
												throwTarget == -1;
												throwTarget = pickTargetSlot(animState - 8, x, attackTable[1][0])) {
											attackTable[1][0] += (!isFacingLeft ? 8 : -8);
										}

										// 16 puts the opponent into a jump. Any other result
										// starts an opponent attack with that animation.
										if (throwTarget == 16) {
											playerFlags[1] = commandIndex;
											attackTable[1 - characterIndex][3] |= 32;
										} else {
											playerFlags[1] = commandIndex;
											hitLanded = 1;
											attackTable[1 - characterIndex][3] |= 4;
											attackTable[1 - characterIndex][5] = throwTarget;
											attackTable[1 - characterIndex][4] = 0;
											attackTable[1 - characterIndex][8] = 0;
										}
									}
								}
							}

							if (characterIndex == 0) {
								// This gives 30 ticks when bestScore is 0 and 10 when it is 1.
								// Line 592 uses it to hold back out-of-range AI attacks.
								attackCooldown = 30 - bestScore * 20;
								resetKeyStates();
							}
						}

						isRight = false;
						isLeft = false;
					}

					if (characterIndex == 0 && attackCooldown > 0) {
						attackCooldown--;
					}

					if ((mask & 64) != 0 && !isBlocking && !isDamaged && !isAttacking
							&& jumpCount == 0 && !isKnockedDown) {

						isBlocking = true;

						if (gameMode != 1 || animPhase > 0)
							frameIndex = 0;

						resetKeyStates();
					}

					// Tutorial: each phase unlocks more moves
					if (gameMode == 1) {
						// Both fighters are kept at full health, zero power and zero energy, and
						// the clock restarts every tick. keyBuffer[13] advances the phase, up to
						// 12.
						comboCount = 0;
						messageTimer = 0;
						attackTable[0][7] = 100;
						attackTable[1][7] = 100;
						attackTable[0][9] = 0;
						attackTable[1][9] = 0;
						attackTable[0][17] = 0;
						attackTable[1][17] = 0;
						comboCount = 0;
						elapsedBaseMs = System.currentTimeMillis();

						if (keyBuffer[13] == 1 && animPhase < 12) {
							int nextPhase;
							if (animPhase < 12) {
								animPhase = nextPhase = animPhase + 1;
							} else {
								nextPhase = 0;
							}
							animPhase = nextPhase;
							resetKeyStates();
							attackTable[0][4] = 0;
							attackTable[1][4] = 0;
							attackTable[0][3] = 1;
							isJumping = false;
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
							isLeft = false;
							isRight = false;
						}

						// Each later phase clears fewer flags, so moves open up one phase at a
						// time. From phase 4 onward, only specific command codes may start an
						// attack.
						if (animPhase == 0) {
							isJumping = false;
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
						} else if (animPhase == 1) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
							isBlocking = false;
						} else if (animPhase == 2) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
							isCrouched = false;
						} else if (animPhase == 3) {
							isDamaged = false;
							isSpecial = false;
							isAttacking = false;
						} else if (animPhase == 4) {
							if (characterIndex == 0) {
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
							if (commandHistory[characterIndex][0] == 55 || commandHistory[characterIndex][0] == 35
									|| commandHistory[characterIndex][0] == 42 || commandHistory[characterIndex][0] == 51
									|| commandHistory[characterIndex][0] == 49) {
								isAttacking = false;
							}
						} else if (animPhase == 5) {
							if (characterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (animState == 1) {
								isAttacking = false;
							}
						} else if (animPhase == 6) {
							if (characterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] == 53 && isAttacking && animState == 1) {
								animState = 10;
								frameIndex = -1;
							} else if (animState == 1) {
								isAttacking = false;
							}
						} else if (animPhase == 7) {
							if (isLeft) {
								animTimer = 0;
							}
							if (characterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if ((commandHistory[characterIndex][0] == 55 || commandHistory[characterIndex][0] == 42
										|| commandHistory[characterIndex][0] == 35) && animState == 1) {
									isAttacking = false;
								}
							} else {
								if (commandHistory[characterIndex][0] == 49) {
									animState = 11;
								} else if (commandHistory[characterIndex][0] == 53) {
									animState = 10;
								} else {
									isAttacking = false;
								}
								frameIndex = -1;
							}
							animTimer++;
						} else if (animPhase == 8) {
							if (isRight) {
								subPhase = 0;
								animTimer = 15;
							}
							if (isLeft) {
								animTimer = 0;
								subPhase = 15;
							}
							if (characterIndex == 0) {
								isDamaged = false;
								isSpecial = false;
							}
							if (isJumping) {
								isAttacking = false;
							}
							if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if ((commandHistory[characterIndex][0] == 55 || commandHistory[characterIndex][0] == 42
										|| commandHistory[characterIndex][0] == 35) && animState == 1) {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[characterIndex][0] == 49) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[characterIndex][0] == 51) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (animPhase == 9) {
							if (characterIndex == 0) {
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
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if (commandHistory[characterIndex][0] != 55 && commandHistory[characterIndex][0] != 42
										&& commandHistory[characterIndex][0] != 35 || !isAttacking || animState != 1) {
									if (animState == 1) {
										isAttacking = false;
									}
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 13;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[characterIndex][0] == 49) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[characterIndex][0] == 51) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (animPhase == 10) {
							if (characterIndex == 0) {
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
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if (commandHistory[characterIndex][0] != 55 && commandHistory[characterIndex][0] != 42
										&& commandHistory[characterIndex][0] != 35 || !isAttacking || animState != 1) {
									if (animState == 1) {
										isAttacking = false;
									}
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 13;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 42) {
									animState = 14;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else {
								animState = 10;
								if (commandHistory[characterIndex][0] == 49) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[characterIndex][0] == 51) {
									subPhase = 12;
									animState = 12;
								}
								frameIndex = -1;
							}
							animTimer++;
							subPhase++;
						} else if (animPhase == 11) {
							if (characterIndex == 0) {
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
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = 0;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if ((commandHistory[characterIndex][0] == 55 || commandHistory[characterIndex][0] == 42
										|| commandHistory[characterIndex][0] == 35) && isAttacking && animState == 1) {
									if (commandHistory[characterIndex][0] == 55) {
										animState = 13;
										frameIndex = -1;
									} else if (commandHistory[characterIndex][0] == 42) {
										animState = 14;
										frameIndex = -1;
									} else {
										frameIndex = -1;
										animState = 15;
									}
								}
							} else {
								animState = 10;
								if (commandHistory[characterIndex][0] == 49) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[characterIndex][0] == 51) {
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
						} else if (animPhase == 12) {
							if (characterIndex == 0) {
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
								if (commandHistory[characterIndex][0] == 55 && jumpCount == 1) {
									jumpCount = 2;
									animState = 16;
									frameIndex = -1;
								}
							} else if (isCrouched && isAttacking && animState == 1) {
								if (commandHistory[characterIndex][0] == 53) {
									animState = 8;
									frameIndex = -1;
								} else if (commandHistory[characterIndex][0] == 55) {
									animState = 9;
									frameIndex = -1;
								} else {
									isAttacking = false;
								}
							} else if (commandHistory[characterIndex][0] != 53 && commandHistory[characterIndex][0] != 49
									&& commandHistory[characterIndex][0] != 51 || !isAttacking || animState != 1) {
								if ((commandHistory[characterIndex][0] == 55 || commandHistory[characterIndex][0] == 42
										|| commandHistory[characterIndex][0] == 35) && isAttacking && animState == 1) {
									if (commandHistory[characterIndex][0] == 55) {
										animState = 13;
										frameIndex = -1;
									} else if (commandHistory[characterIndex][0] == 42) {
										animState = 14;
										frameIndex = -1;
									} else {
										animState = 15;
										frameIndex = -1;
									}
								}
							} else {
								animState = 10;
								if (commandHistory[characterIndex][0] == 49) {
									animTimer = 12;
									animState = 11;
								}
								if (commandHistory[characterIndex][0] == 51) {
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

						if (!isFacingLeft && isRight && jumpCount > 0) {
							isRight = false;
						}
						if (isFacingLeft && isLeft && jumpCount > 0) {
							isLeft = false;
						}

						// Character 0 skips the walk-start frames when moving away from the
						// opponent.
						if (selectedCharacter == 0 && (x < attackTable[1 - characterIndex][0] && isLeft
								|| x > attackTable[1 - characterIndex][0] && isRight)
								&& frameIndex < stateFrames[selectedCharacter][2].length * 1) {
							frameIndex = stateFrames[selectedCharacter][2].length * 1;
						}

						int walkAnim;
						// frameIndex first runs through state 2 and then loops state 3, or state 4
						// when retreating. With 3 start frames and 6 loop frames it runs 0-2, then
						// counts up from 3 and returns to 3 once it passes 9.
						if (frameIndex < stateFrames[selectedCharacter][2].length * 1) {
							walkAnim = 2;
							frame = lookupFrame(selectedCharacter, walkAnim, frameIndex);
							spriteOffsetX = isNear(selectedCharacter, walkAnim, frameIndex, isFacingLeft);
						} else {
							walkAnim = 3;
							if (x < attackTable[1 - characterIndex][0] && isLeft
									|| x > attackTable[1 - characterIndex][0] && isRight) {
								walkAnim = 4;
							}
							frame = lookupFrame(selectedCharacter, walkAnim,
									frameIndex - stateFrames[selectedCharacter][2].length * 1);
						}

						frameIndex++;

						if (frameIndex == stateFrames[selectedCharacter][2].length * 1) {
							isRunning = true;
						} else if (frameIndex > stateFrames[selectedCharacter][walkAnim].length * 1
								+ stateFrames[selectedCharacter][2].length * 1) {
							frameIndex = stateFrames[selectedCharacter][2].length * 1;
						}

						// On the ground, the facing bit becomes set when the opponent is at a
						// larger x, matching 469.
						if (x > attackTable[1 - characterIndex][0] && isLeft && jumpCount == 0) {
							isFacingLeft = false;
						}
						if (x < attackTable[1 - characterIndex][0] && isRight && jumpCount == 0) {
							isFacingLeft = true;
						}

						// 10 px per tick in the air, 2 for the player's walk start, and 4 when
						// running or for the AI. Left and right share this budget.
						int steps = isJumping ? 10 : !isRunning && characterIndex != 1 ? 2 : 4;

						if (isLeft) {
							while (steps-- > 0 && !(collides(x, y, attackTable[1 - characterIndex][0],
									attackTable[1 - characterIndex][1]) && x >= attackTable[1 - characterIndex][0])) {
								x--;
							}
						}

						if (isRight) {
							while (steps-- > 0 && !(collides(x, y, attackTable[1 - characterIndex][0],
									attackTable[1 - characterIndex][1]) && x <= attackTable[1 - characterIndex][0])) {
								x++;
							}
						}

						// Leftover steps mean the opponent blocked the move, so the walk cycle
						// restarts.
						if (steps > 0) {
							frameIndex = 0;
							isRunning = false;
						}
					}

					// Attacking
					if (isAttacking && !isBlocking) {
						frameIndex++;
						frame = lookupFrame(selectedCharacter, animState, frameIndex);
						flip = 0;

						// Reads as (character 0, animation 15, frame 39) OR (animation 9, frame 59
						// for any character).
						if (characterIds[characterIndex] == 0 && animState == 15 && frame == 39
								|| animState == 9 && frame == 59) {
							flip = 4;
						}
						if (characterIds[characterIndex] == 2 && (frame == 31 || frame == 32)) {
							spriteOffsetY = 15;
						}
						if (characterIds[characterIndex] == 1 && frame == 37) {
							spriteOffsetY = 38;
						}
						// The flip for the other facing is 1 - flip, so 4 becomes -3.
						if (!isFacingLeft) {
							flip = 1 - flip;
						}

						spriteOffsetX = isNear(selectedCharacter, animState, frameIndex, isFacingLeft);

						// A hit is checked only on the first tick of a frame that is held for at
						// least two ticks: it differs from the previous index and matches the next
						// one. hitLanded limits each attack to one hit.
						if (frame != lookupFrame(selectedCharacter, animState, frameIndex - 1) && frameIndex % 1 == 0
								&& frame == lookupFrame(selectedCharacter, animState, frameIndex + 1) && hitLanded == 0) {

							// Animation 12 skips one frame once its hit is checked.
							if (animState == 12) {
								frameIndex++;
							}

							// reach is the attack frame's front edge relative to the opponent,
							// with its sign flipped for facing. Any value below 20 connects,
							// including large negative values where the sprites overlap.
							int reach = x + spriteOffsetX
									+ (boardRenderer.frameWidth(characterIndex, frame) * (!isFacingLeft ? -1 : 1) >> 1)
									- attackTable[1 - characterIndex][0];

							if (isFacingLeft) {
								reach *= -1;
							}

							if ((reach < 20 || Math.abs(reach) < 20) && (attackTable[1 - characterIndex][3] & 8) == 0
									&& (attackTable[1 - characterIndex][3] & 0x100) == 0) {

								if (animState == 9 && (attackTable[1 - characterIndex][3] & 0x20) != 0) {
									if (power >= 100) {
										power = 0;
									}
								} else {
									// These counters feed the pattern check at 851.
									if (characterIndex == 0 && bestScore == 1) {
										cellValues2[animState - 8]++;
										hitTotal++;
									}

									if (characterIndex == 0) {
										// comboCount rises to 3 only while the same attack
										// repeats, and resets on a different one.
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

									// A standing block does not stop animation 8 unless the
									// defender is crouched, and it never stops animation 9.
									boolean blocked = (attackTable[1 - characterIndex][3] & 0x10) != 0;

									if (blocked && animState == 8 && (attackTable[1 - characterIndex][3] & 0x40) == 0) {
										blocked = false;
									}
									if (blocked && animState == 9) {
										blocked = false;
									}

									hitLanded = 1;

									attackTable[1 - characterIndex][4] = 0;
									attackTable[1 - characterIndex][3] |= 8;
									attackTable[1 - characterIndex][3] &= ~4;
									attackTable[1 - characterIndex][6] = 0;

									int damage = computeDamage(animState, characterIds[1 - characterIndex],
											characterIds[1 - characterIndex]);

									if (blocked) {
										damage = 0;
										attackTable[1 - characterIndex][5] = 6;
										comboHits = 0;
									} else {
										// Hits within 2 s of the last one build comboHits. A
										// slower hit resets it to 0.
										if (elapsedSeconds() - lastHitTime < 2L) {
											lastHitTime = (int) elapsedSeconds();
											comboHits++;
										} else {
											lastHitTime = (int) elapsedSeconds();
											comboHits = 0;
										}

										spawnEffect(animState - 8, x + spriteOffsetX, y, isFacingLeft ? 0 : 1,
												selectedCharacter, characterIndex, frameIndex);

										attackTable[1 - characterIndex][5] = 17;

										// Hits with 9, 12 or 15 show a message, end the defender's
										// jump and switch it to animation 19.
										if (animState == 9 || animState == 12 || animState == 15) {
											messageTimer = 10;

											if (characterIndex == 0) {
												messageId = 108 + nowMillis() / 13 % 3;
											} else {
												messageId = 111 + nowMillis() / 13 % 3;
											}

											if (attackTable[1 - characterIndex][6] >> 24 > 0) {
												attackTable[1 - characterIndex][6] = 0;
												attackTable[1 - characterIndex][3] &= ~0x20;
												attackTable[1 - characterIndex][5] = 19;
											}

											if (animState == 9) {
												attackTable[1 - characterIndex][3] &= ~0x20;
												attackTable[1 - characterIndex][5] = 19;
											}
										}

										// From the third chained hit on, each hit adds 34 energy,
										// so three of them reach the cap (102 → 100).
										if (comboHits > 2) {
											if (energy < 100 && !blocked) {
												energy += 34;
											}

											if (energy >= 100) {
												energy = 100;

												if (characterIndex == 0 && bonusState == 1) {
													bonusState = 2;
													messageTimer = 10;
													messageId = 125;
													lastPaintTime = System.currentTimeMillis();
												} else {
													messageTimer = 10;
													messageId = 124;
													displayedLevel = comboHits - 2;
												}
											} else {
												messageTimer = 10;
												messageId = 124;
												displayedLevel = comboHits - 2;
											}
										}
									}

									// At full power the next landed hit doubles its damage, knocks
									// the defender down and empties power. Unblocked hits add 15
									// power (7 hits to reach 100) and 4 energy.
									if (power >= 100) {
										comboHits = 0;
										flashPending = true;
										power = 0;
										damage <<= 1;
										attackTable[1 - characterIndex][5] = 19;
										midlet.vibrate(1000);
									} else if (!blocked) {
										midlet.vibrate(1000);
										power += 15;

										if (power >= 100) {
											attackTable[1 - characterIndex][16] = 0;
											power = 100;
										}

										energy += 4;

										if (energy > 100) {
											energy = 100;
										}

										if (characterIndex == 0 && bonusState == 1 && energy == 100) {
											bonusState = 2;
											messageTimer = 10;
											messageId = 125;
											lastPaintTime = System.currentTimeMillis();
										}
									} else {
										midlet.vibrate(1000);
									}

									// Health may go below zero here. The knockout check at 1725
									// uses <= 0.
									attackTable[1 - characterIndex][7] -= damage;
								}
							}
						}

						// frameIndex was incremented first, so reaching the length means the last
						// frame has played.
						if (frameIndex == stateFrames[selectedCharacter][animState].length * 1) {

							// Reads as (player's 10 that landed) OR 11 OR 12. It steps 6 px
							// forward when out of range.
							if ((hitLanded == 1 && characterIndex == 0 && animState == 10 || animState == 11 || animState == 12)
									&& Math.abs(x - attackTable[1 - characterIndex][0]) > hitRanges[characterIndex]
									&& gameMode != 1) {
								x += !isFacingLeft ? -6 : 6;
							}

							// On alternating clock windows, an undamaged AI in range answers the
							// end of the player's attack with attack 10.
							if (characterIndex == 0 && (nowMillis() / 17 & 1) == 0 && gameMode != 1
									&& (attackTable[1 - characterIndex][3] & 8) == 0
									&& Math.abs(x - attackTable[1 - characterIndex][0]) < hitRanges[characterIndex] + 20
									&& (attackTable[1 - characterIndex][3] & 4) == 0
									&& (attackTable[1 - characterIndex][3] & 0x100) == 0) {
								attackTable[1 - characterIndex][8] = 0;
								attackTable[1 - characterIndex][3] |= 4;
								attackTable[1 - characterIndex][5] = 10;
								attackTable[1 - characterIndex][4] = 0;
							}

							frameIndex = 0;
							isAttacking = false;

							if (characterIndex == 0 && boardRenderer.mapWidth - x < 80) {
								// Near the right map edge, both fighters get pushed left. The
								// value may be 0, and then there is no push.
								cooldown2 = nowMillis() / 17 % 20;
							}

							if (characterIndex == 1 && x < screenWidth >> 1) {
								lastKeyCode = nowMillis() / 17 % 20;
							}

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

							// The jump arc, with c = cursorIndex: steps 0-1 hold, 2-3 rise c, 4-5
							// rise c>>2, 6-7 fall c>>2, 8-11 fall c, and 12 lands. With c = 16
							// that is 40 up and 72 down, so the clamp below is what stops the
							// fighter at ground level.
							if (jumpStep >= 2) {
								if (jumpStep < 4) {
									y -= cursorIndex;
								} else if (jumpStep < 6) {
									y -= cursorIndex >> 2;
								} else if (jumpStep < 8) {
									y += cursorIndex >> 2;
								} else if (jumpStep < 12) {
									y += cursorIndex;
								} else {
									isJumping = false;
									jumpStep = 0;
								}
							}

							if (!isAttacking) {
								frame = lookupFrame(selectedCharacter, 5, jumpStep >> 1);
								spriteOffsetX = isNear(selectedCharacter, 5, jumpStep >> 1, isFacingLeft);
							}

							// Every fighter uses anchorOffsets[0] for the ground line.
							y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);
						} else {
							if (y < groundY - anchorOffsets[0]) {
								y += 10;
							} else {
								jumpCount = 0;
							}

							y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);

							if (!isLeft && !isRight && !isAttacking && !isDamaged) {
								animState = 1;

								// Idle plays at half speed, or a quarter when the opponent's power
								// is exactly 100. Four idle frames take 8 or 16 ticks.
								int slowdown = attackTable[1 - characterIndex][9] == 100 ? 2 : 1;

								frameIndex = (frameIndex + 1) % (stateFrames[selectedCharacter][1].length * 1 << slowdown);
								frame = lookupFrame(selectedCharacter, 1, frameIndex >> slowdown);
								spriteOffsetX = isNear(selectedCharacter, 1, frameIndex >> slowdown, isFacingLeft);

								if (isCrouched) {
									frame = lookupFrame(selectedCharacter, 7, frameIndex);
									spriteOffsetX = isNear(selectedCharacter, 7, frameIndex, isFacingLeft);
								}
							}

							if (jumpCount > 0 && !isAttacking) {
								frame = lookupFrame(selectedCharacter, 5, 0);
							}
						}
					}

					// Taking a hit
					if (isDamaged) {
						// jumpCount 2 blocks jumping until 1775 finds the fighter on the ground.
						jumpCount = 2;
						comboHits = 0;
						isJumping = false;
						jumpStep = 0;

						// This message appears only at the start of a hit, roughly one second in
						// four.
						if (frameIndex == 0 && characterIndex == 1 && health <= 5 && (elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 114;

							if (selectedCharacter == 4) {
								messageId = 115;
							}
						}

						// On a roughly 1-in-4 clock test on hit frame 2, an AI above 10 health may
						// break out with attack 10, only when bestScore is 0.
						if (health <= 0) {
							animState = 19;
						} else if (!isBlocking && characterIndex == 1 && gameMode != 1
								&& (attackTable[1 - characterIndex][3] & 0x80) == 0 && health > 10
								&& (nowMillis() & 3) == 0 && frameIndex == 2 && animState != 19 && bestScore == 0
								&& attackTable[0][9] < 100) {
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
						if ((attackTable[1 - characterIndex][3] & 0x80) == 0 && !isBlocking) {
							// Knockback is (10 - frameIndex) >> 1, pushed away from the attacker.
							// On the negative side the shift rounds down, so at frameIndex 3 it
							// moves -4 one way and +3 the other.
							if (bestScore != 0) {
								if (health > 0 && gameMode != 1) {
									x += (attackTable[1 - characterIndex][3] & 1) == 0 ? -(10 - frameIndex) >> 1 : 10 - frameIndex >> 1;
								}
							} else if ((characterIndex == 1 && comboCount <= 1 || characterIndex == 0) && health > 0 && gameMode != 1) {
								x += (attackTable[1 - characterIndex][3] & 1) == 0 ? -(10 - frameIndex) >> 1 : 10 - frameIndex >> 1;
							}
						}

						frame = lookupFrame(selectedCharacter, animState, frameIndex);
						spriteOffsetX = isNear(selectedCharacter, animState, frameIndex, isFacingLeft);

						// This is a post-increment, so the animation ends on the tick when
						// frameIndex was already at length-1. A fighter still alive recovers.
						// Otherwise -100 marks the knockout for the replay and round-end checks.
						if (frameIndex++ >= stateFrames[selectedCharacter][animState].length * 1 - 1) {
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

						if (y < groundY - anchorOffsets[0]) {
							y += 5;
						} else {
							jumpCount = 0;
						}

						y = boardRenderer.clamp(y, 0, groundY - anchorOffsets[0]);
					}

					// Lying on the floor and getting up
					if (isKnockedDown) {
						animState = 20;
						frame = lookupFrame(selectedCharacter, 20, frameIndex);
						spriteOffsetX = isNear(selectedCharacter, 20, frameIndex, isFacingLeft);

						// Time spent down grows with lost health: at 40 health it is (100-40)/3 =
						// 20 ticks.
						if (recoverTicks++ > (100 - health) / 3) {
							if (frameIndex++ > stateFrames[selectedCharacter][animState].length * 1) {
								recoverTicks = 0;
								isKnockedDown = false;
								frameIndex = 0;

								// When getting up, the AI attacks with 8 or 9 if the tick counter
								// is a multiple of level (6 - size, times 4 when bestScore is 0).
								int level = 5 - characterSizes[characterIds[1]] + 1;

								if (bestScore == 0) {
									level <<= 2;
								}

								if (characterIndex == 1 && counter % level == 0 && health > 10
										&& attackTable[0][9] < 100 && gameMode != 1) {
									animState = 8 + (nowMillis() & 1);
									frameIndex = 1;
									isAttacking = true;
									hitLanded = 0;
								}
							}
						} else {
							frame = lookupFrame(selectedCharacter, 19, 50);
							spriteOffsetX = isNear(selectedCharacter, 19, 50, isFacingLeft);
						}
					}

					// Blocking clears the attacker's combo chain. A block lasts about 6 ticks
					// unless the fighter is hit during it.
					if (isBlocking) {
						attackTable[1 - characterIndex][15] = 0;

						if (!isDamaged && frameIndex++ > 4) {
							frameIndex = 0;
							isBlocking = false;
						}

						frame = lookupFrame(selectedCharacter, isCrouched ? 21 : 6, isDamaged ? 1 : 0);
						spriteOffsetX = isNear(selectedCharacter, isCrouched ? 21 : 6, isDamaged ? 1 : 0, isFacingLeft);
					}

					// Special move
					if (isSpecial) {
						power = 0;
						energy -= 4;

						if (energy < 0) {
							energy = 0;
						}

						frame = lookupFrame(selectedCharacter, 22, frameIndex);

						if (characterIds[characterIndex] == 0 && frame == 39) {
							flip = 4;
						}

						spriteOffsetX = isNear(selectedCharacter, 22, frameIndex, isFacingLeft);

						int effectType = attackTypeForFrame(selectedCharacter, frame);

						if (frame != lookupFrame(selectedCharacter, 22, frameIndex - 1) && frameIndex % 1 == 0
								&& frame == lookupFrame(selectedCharacter, 22, frameIndex + 1)) {

							int reach = x + spriteOffsetX
									+ (boardRenderer.frameWidth(characterIndex, frame) * (!isFacingLeft ? -1 : 1) >> 1)
									- attackTable[1 - characterIndex][0];

							if (isFacingLeft) {
								reach *= -1;
							}

							if (reach < 20 || Math.abs(reach) < 20) {
								cooldown = 1;

								if (effectType != -1) {
									spawnEffect(effectType - 8, x + spriteOffsetX, y, isFacingLeft ? 0 : 1,
											selectedCharacter, characterIndex, 0);
								}

								// The final hit does 15 damage, knocks down and clears the
								// defender's input. Earlier hits only stagger, except on the last
								// frame.
								if (frameIndex + 1 == findDuplicateIndex(selectedCharacter, 22)) {
									attackTable[1 - characterIndex][6] = 0;
									attackTable[1 - characterIndex][3] &= ~0x20;
									attackCooldown = 10;
									attackTable[1 - characterIndex][4] = 0;
									attackTable[1 - characterIndex][3] |= 8;
									attackTable[1 - characterIndex][3] &= ~4;
									attackTable[1 - characterIndex][2] = 0;
									attackTable[1 - characterIndex][5] = 19;
									midlet.vibrate(1000);
									attackTable[1 - characterIndex][7] -= 15;

									if (attackTable[1 - characterIndex][7] < 0) {
										attackTable[1 - characterIndex][7] = 0;
									}
								} else if (frameIndex != stateFrames[selectedCharacter][22].length * 1 - 1) {
									attackTable[1 - characterIndex][4] = 0;
									attackTable[1 - characterIndex][3] |= 8;
									attackTable[1 - characterIndex][5] = 17;
									midlet.vibrate(2000);
								}
							}
						}

						if (frameIndex++ >= stateFrames[selectedCharacter][22].length * 1) {
							frameIndex = 0;
							isSpecial = false;
						}
					}

					// x stays 20 px inside the stage bounds.
					int clampedX = boardRenderer.clamp(x, boardRenderer.minX + 20, boardRenderer.maxX - 20);

					// Health reaches -100 only at 1768, when a losing hit animation has finished.
					// The commandCount check captures the replay marks just once. When fighter 0
					// goes down, the replay starts at fighter 1's last attack, and the other way
					// round.
					if (health <= -100) {
						if (commandCount == 0) {
							animFrame = playerFlags[0];

							if (characterIndex == 0) {
								animFrame = playerFlags[1];
							}

							commandCount = commandIndex;
						}

						for (byte slot = 0; slot < 4; slot++) {
							prepareSlot(slot);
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
					// to 0x05010000. Checks elsewhere such as "(attackTable[1][6] >> 16) == 0" are
					// therefore true only when both fields are zero.
					fighter[6] = (jumpStep << 24 & ~0xffffff) + (jumpCount << 16 & 0xff0000);
					// This bit layout must match the reads above and every test on
					// attackTable[x][3] elsewhere: 1 facing, 2 running, 4 attacking, 8 damaged, 16
					// blocking, 32 jumping, 64 crouched, 128 special, 256 knocked down.
					fighter[3] = (isFacingLeft ? 1 : 0) | (isRunning ? 2 : 0) | (isAttacking ? 4 : 0) | (isDamaged ? 8 : 0)
							| (isBlocking ? 16 : 0) | (isJumping ? 32 : 0) | (isCrouched ? 64 : 0) | (isSpecial ? 128 : 0)
							| (isKnockedDown ? 256 : 0);

					// record for the replay
					if (finishedState == 1) {
						// Each fighter records one row per tick before drawing, which is what
						// playback replays.
						drawCommands[commandIndex][0] = 1;
						drawCommands[commandIndex][1] = (short) (clampedX + spriteOffsetX);
						drawCommands[commandIndex][2] = (short) (y + spriteOffsetY);
						drawCommands[commandIndex][3] = (short) frame;
						drawCommands[commandIndex][4] = (short) characterIndex;
						drawCommands[commandIndex][5] = (short) flip;
						commandIndex++;
					}

					boardRenderer.drawSprite(clampedX + spriteOffsetX, y + spriteOffsetY, frame, characterIndex, flip);
				}

				updateEffects();

				// The replay buffer has 100 rows and gets at most two per tick. Past 90 rows, the
				// oldest 10 are dropped and every index into the buffer moves down by 10 with
				// them. playerFlags may then go negative, and 1967 clamps that back to 0. This
				// only happens while no knockout has been captured.
				if (commandIndex > 90 && commandCount == 0) {

					for (int index = 0; index < 90; index++) {
						for (int j = 0; j < 6; j++) {
							short n2 = drawCommands[index + 10][j];
							drawCommands[index][j] = n2;
						}
					}

					commandIndex -= 10;

					playerFlags[0] -= 10;
					playerFlags[1] -= 10;
				}

				// A knockout was captured, so recording switches to playback. commandCount becomes
				// the end row, capped at 99, and commandIndex becomes the start row.
				if (commandCount != 0 && finishedState == 1) {

					finishedState = 2;

					commandCount = commandIndex > 99 ? 99 : commandIndex;

					commandIndex = animFrame < 0 ? 0 : animFrame;

					// The start moves to just past the first row at or after the mark whose first
					// field is -1, if there is one.
					for (int index = commandIndex; index <= (100 - 1); index++) {
						if (drawCommands[index][0] == -1) {
							commandIndex = (byte) (index + 1);
							break;
						}
					}
				}

				repaint();
				serviceRepaints();

				while (bonusState == 2) {
					messageTimer = 9;

					if (isActionHeld() && !isKey8Pressed()) {
						// Time spent in the bonus pause is added back, so the round clock leaves
						// it out.
						elapsedBaseMs += System.currentTimeMillis() - lastPaintTime;

						bonusState = 3;
						messageTimer = 0;

						break;
					}

					resetKeyStates();
					repaint();
					serviceRepaints();

					// Target ~15 FPS
					while (System.currentTimeMillis() - now1 < 65) {
						try { Thread.yield(); } catch (Exception ex) { }
					}
				}

				if (isKey14Pressed() || screenState == 32) {
					// The pause start is stored here and added back on resume. In mode 1 the game
					// goes straight to quit confirmation.
					lastPaintTime = System.currentTimeMillis();

					resetKeyStates();
					screenState = 32;

					if (gameMode == 1)
						screenState = 36;

					menu.hide();

					while (screenState == 32 || screenState == 36) {

						// Pause menu
						while (screenState == 32) {
							now1 = System.currentTimeMillis();

							if (isKey1Pressed()) {
								selectedIndex = selectPrev(3);
							}

							if (isKey6Pressed()) {
								selectedIndex = selectNext(3);
							}

							if (isKey2Pressed() && selectedIndex == 3) {
								menu.moveUp();
							}

							if (isKey5Pressed() && selectedIndex == 3) {
								menu.moveDown();
							}

							if (isActionHeld()) {

								if (selectedIndex == 0) {
									elapsedBaseMs += System.currentTimeMillis() - lastPaintTime;

									screenState = 30;
									menu.setCharacter(characterIds[0]);
								}

								if (selectedIndex == 1) {
									// difficulty cycles 0, 1, 2.
									difficulty = (byte) ((difficulty + 1) % 3);
								}

								if (selectedIndex == 2)
									screenState = 36;
							}

							resetKeyStates();

							repaint();
							serviceRepaints();

							// Target ~15 FPS
							while (System.currentTimeMillis() - now1 < 65) {
								try { Thread.yield(); } catch (Exception ex) { }
							}
						}

						// Quit confirmation
						while (screenState == 36) {
							now1 = System.currentTimeMillis();

							if (isKey1Pressed()) {
								selectedIndex = selectPrev(1);
							}

							if (isKey6Pressed()) {
								selectedIndex = selectNext(1);
							}

							if (isActionHeld()) {
								// break leaves only this loop. The outer pause loop then ends
								// because the state is no longer 32 or 36.
								if (selectedIndex == 0) {
									elapsedBaseMs += System.currentTimeMillis() - lastPaintTime;
									resetKeyStates();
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
										menu.setCharacter(characterIds[0]);
									}
								}
							}

							resetKeyStates();
							repaint();
							serviceRepaints();

							// Target ~15 FPS
							while (System.currentTimeMillis() - now1 < 65) {
								try { Thread.yield(); } catch (Exception ex) { }
							}
						}
					}
				}

				// This reads as (time up, both idle and health equal) OR (both health exactly 0).
				// Either case counts as a draw.
				if (gameMode != 1 &&
						(System.currentTimeMillis() - elapsedBaseMs) > frameCounter2
						&& attackTable[0][5] == 1 &&
						attackTable[1][5] == 1 &&
						attackTable[0][7] == attackTable[1][7]
						||
						attackTable[0][7] == attackTable[1][7] &&
						attackTable[0][7] == 0) {
					menu.hide();

					resetKeyStates();
					screenState = 34;

					// Draw
					while (screenState == 34) {

						now1 = System.currentTimeMillis();

						if (isActionHeld()) {

							elapsedBaseMs = System.currentTimeMillis();

							commandCount = 0;
							animFrame = 0;
							commandIndex = 0;
							finishedState = 1;

							cameraY = 0;

							screenState = 33;

							// After a draw the round restarts through the intro, unless someone
							// has 2 hearts.
							if (heartCounts[0] < 2 && heartCounts[1] < 2)
								break;

							if (heartCounts[0] >= 2) {
								if (hintIndex < 3)
									hintIndex++;
							}

							currentScreen = heartCounts[0] < heartCounts[1] ? 34 : 35;

							screenState = 35;

							break;
						}

						repaint();
						serviceRepaints();

						// Target ~15 FPS
						while (System.currentTimeMillis() - now1 < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}
					}
				} else if (gameMode != 1 &&
						(attackTable[0][7] <= -100 ||
						attackTable[1][7] <= -100 ||
						(System.currentTimeMillis() - elapsedBaseMs) > frameCounter2)) {

					menu.hide();

					resetKeyStates();

					boardRenderer.minX = 0;
					boardRenderer.maxX = boardRenderer.mapWidth - 0;

					// A tie gives both fighters a heart.
					heartCounts[0] += attackTable[0][7] < attackTable[1][7] ? 0 : 1;
					heartCounts[1] += attackTable[0][7] > attackTable[1][7] ? 0 : 1;

					cameraY = 0;
					attackState = 0;
					frameTick = 0;
					animFrame = 0;

					screenState = 31;
					isGameOver = false;

					// 32 means the player lost the round and 33 otherwise, ties included.
					currentScreen = attackTable[0][7] < attackTable[1][7] ? 32 : 33;

					if (gameMode == 0 && currentScreen == 33) {
						bonusItems += attackTable[0][7];
						// Adds the unused seconds: 180 - 45 = 135.
						bonusBlocks = (int) (bonusBlocks + (frameCounter2 / 1000 - elapsedSeconds()));

						if (attackTable[0][7] == 100)
							bonusStars++;
					}

					cameraOffset = 0;

					// On a timeout the replay covers the buffer, starting after the last -1 row
					// found before the end.
					if ((System.currentTimeMillis() - elapsedBaseMs) > frameCounter2) {
						isGameOver = true;
						finishedState = 2;

						commandCount = commandIndex;

						for (int index = commandIndex - 2; index > 0; index--) {
							if (drawCommands[index][0] == -1) {
								commandIndex = (byte) (index + 1);
								break;
							}
						}
					} else if (currentScreen == 32) {
						if (boardRenderer.scrollX == 0)
							cameraOffset = 35;
						else if ((attackTable[0][0] - boardRenderer.scrollX) < 50)
							cameraOffset = 15;
						else if ((attackTable[0][0] - boardRenderer.scrollX) > 50)
							cameraOffset = -35;
					} else if ((attackTable[1][0] - boardRenderer.scrollX) > 125)
						cameraOffset = -15;
					else if ((attackTable[1][0] - boardRenderer.scrollX) < 45)
						cameraOffset = 15;

					switch (gameMode) {
					case 0:
					case 5:
						// Modes 0 and 5 need 2 hearts to end the match, mode 2 needs 1, and modes
						// 4 and 6 end after one round.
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

						if ((System.currentTimeMillis() - elapsedBaseMs) > frameCounter2)
							messageId = 117;

						screenState = 35;
						break;
					default:
						break;
					}

					if (screenState == 35) {
						currentScreen = heartCounts[0] < heartCounts[1] ? 34 : 35;
					}

					if (gameMode == 0 && currentScreen == 35) {
						bonusGems++;
					}

					// Round over
					while (screenState == 31) {
						if (!isShown())
							continue;

						now1 = System.currentTimeMillis();

						// After 21 ticks the recording plays back at 260 ms per tick, unless
						// finishedState is 3. The screen ends on action or once animFrame reaches
						// 10.
						if (++frameTick > 21)
							renderCommands();

						if (finishedState == 3 && frameTick >= 20) {
							cameraY = cameraY < screenWidth + 8 ? cameraY + 8 : screenWidth + 8;

							if (cameraY >= screenWidth + 8)
								animFrame++;
						}

						if (!isActionHeld() && animFrame < 10) {
							repaint();
							serviceRepaints();

							long frameTime = 260L;

							if (frameTick < 21 || finishedState == 3)
								frameTime = 65L;

							while (System.currentTimeMillis() - now1 < frameTime) {
								try { Thread.yield(); } catch (Exception ex) { }
							}

							continue;
						}

						attemptCount++;

						elapsedBaseMs = System.currentTimeMillis();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						finishedState = 1;

						screenState = 33;

						break;
					}
				}

				// Match over
				while (screenState == 35) {

					if (!isShown())
						continue;

					now1 = System.currentTimeMillis();

					if (++frameTick > 21)
						renderCommands();

					if (finishedState == 3 && frameTick >= 20 && selectedIndex++ > 20) {
						cameraY = cameraY < screenWidth + 8 ? cameraY + 8 : screenWidth + 8;

						if (cameraY >= screenWidth + 8)
							animFrame++;
					}

					if (!isActionHeld() && animFrame < 10) {
						repaint();
						serviceRepaints();

						long frameTime = 260L;

						if (frameTick < 21 || finishedState == 3)
							frameTime = 65L;

						while (System.currentTimeMillis() - now1 < frameTime) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					cameraY = 248;

					resetKeyStates();

					boolean playerWon = attackTable[0][7] > attackTable[1][7];

					switch (gameMode) {
					case 0:
						if (currentScreen == 34) {
							screenState = 37;
						} else {
							hintIndex++;

							if (hintIndex < 4) {
								characterIds[1] = characterOrder[hintIndex];
							} else {
								maxCharacterIndex = 4;
								saveProgress();
								screenState = 37;
							}
						}

						finishedState = 3;
						break;
					case 2: {
						hintIndex++;

						byte previous = characterIds[1];

						// Needs at least one id in 0..maxCharacterIndex that is neither the
						// previous opponent nor the player, or this loop cannot end.
						do {
							characterIds[1] = (byte) (nowMillis() / 17 % (maxCharacterIndex + 1));
						} while (characterIds[1] == previous ||
								characterIds[1] == characterIds[0]);

						if (gameMode == 4)
							characterIds[1] = previous;

						// A player without a heart ends the run here.
						if (heartCounts[0] == 0) {
							messageId = 32;
							screenState = 37;
							break;
						}

						boardRenderer.reset();
						boardRenderer.clear();

						menu.previewImages = null;

						score = hintIndex;
						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						screenState = -8;

						loadMap();
						boardRenderer.setSize(screenWidth >> 3, screenHeight >> 3);

						initGame();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						finishedState = 1;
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

						finishedState = 3;
						break;
					default:
						break;
					}

					// Modes that continue after a match show the score screen, then return through
					// state 35.
					if (screenState != 37 && screenState != 0 && gameMode != 2) {
						returnState = 35;
						addBonusesToScore();

						screenState = 26;
					}

					break;
				}

				while (screenState == 37) {

					now1 = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (isKey1Pressed())
						attackState--;

					if (isKey6Pressed())
						attackState++;

					if (!isActionHeld()) {
						while (System.currentTimeMillis() - now1 < 65) {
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

						if (gameMode == 0 && currentScreen == 34)
							screenState = 38;
					}

					resetKeyStates();
					break;
				}

				while (screenState == 38) {

					now1 = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (isKey1Pressed())
						selectedIndex = selectPrev(1);

					if (isKey6Pressed())
						selectedIndex = selectNext(1);

					if (!isActionHeld()) {
						resetKeyStates();

						while (System.currentTimeMillis() - now1 < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					if (selectedIndex == 0) {
						resetBonuses();

						score = levelDeltas[9];

						if (levelDeltas[0] != -1) {
							levelDeltas[0] = 1;
							levelDeltas[7] = 0;
							levelDeltas[8] = 0;

							levelDeltas[10] = bonusItems;
							levelDeltas[11] = bonusBlocks;
							levelDeltas[12] = bonusStars;
							levelDeltas[14] = bonusGems;
						}

						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						finishedState = 1;
						screenState = 33;

						if (gameMode == 0)
							screenState = 18;
					} else {
						screenState = 26;

						if (levelDeltas[0] != -1) {
							levelDeltas[0] = 1;

							levelDeltas[7] = 0;
							levelDeltas[8] = 0;

							levelDeltas[10] = 0;
							levelDeltas[11] = 0;
							levelDeltas[12] = 0;
							levelDeltas[14] = 0;
						}
					}

					resetKeyStates();
					break;
				}

				while (screenState == 26) {

					now1 = System.currentTimeMillis();

					repaint();
					serviceRepaints();

					if (!isActionHeld()) {
						while (System.currentTimeMillis() - now1 < 65) {
							try { Thread.yield(); } catch (Exception ex) { }
						}

						continue;
					}

					resetKeyStates();

					if (returnState == 37) {

						if (gameMode != 0 && gameMode != 2) {
							screenState = 0;
						} else {
							transferState(score, gameMode);

							if (editIndex == -1)
								screenState = 0;
							else
								screenState = 15;
						}

					} else if (returnState == 35) {

						attemptCount = 1;
						heartCounts = new byte[] { 0, 0 };
						elapsedBaseMs = System.currentTimeMillis();

						// Mode 0 keeps its map and goes to state 18. Other modes reload before the
						// next match.
						if (gameMode != 0) {
							screenState = -8;
							loadMap();
							initGame();
						}

						commandCount = 0;
						animFrame = 0;
						commandIndex = 0;
						finishedState = 1;
						screenState = 33;

						if (gameMode == 0) {
							resetBonuses();

							screenState = 18;
						}
					}

					break;
				}

				// Target ~15 FPS
				while (System.currentTimeMillis() - now1 < 65) {
					try { Thread.yield(); } catch (Exception ex) { }
				}
			}

			// Releases the map data before the menu images are loaded again.
			boardRenderer.reset();

			boardRenderer.tileData = null;
			boardRenderer.tileCache = null;

			System.gc();
		}
	}
}
