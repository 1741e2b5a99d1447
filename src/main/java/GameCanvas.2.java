import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameConstants {
	public static int frameCounter = 0;
	public int spawnCount = 0;
	public byte bonusState = 0;
	/**
	 * Starts at 60, the lower bound used on screen 24.
	 */
	public int sliderValue = 60;
	public int score;
	public static int[] cellValues;
	public static int repaintCount = 0;
	public boolean keepState = false;
	public static Image[] sprites;
	private byte maxCharacterIndex = 0;
	private byte hintIndex = -1;
	private byte[] characterOrder;
	public static byte[] characterIds = new byte[2];
	private int[] levelDeltas;
	private byte inputState = 0;
	private Image backgroundImage;
	private TileMap boardRenderer;
	private byte[] auxBytes;
	public static byte screenState = -6;
	public static byte gameMode;
	/**
	 * Takes the value screenState holds when the instance is created (-6 unless changed earlier).
	 */
	private byte fallbackMode = screenState;
	public static int screenWidth;
	public static int screenHeight;
	private int selectedIndex = 0;
	public static byte difficulty = 2;
	private int pressedKey = 0;
	private static short[] keyCodes;
	private static int inputLock = 0;
	private int cameraY = 0;
	public byte attemptCount = 1;
	private int animPhase = 0;
	private int animTimer = 0;
	private int subPhase = 0;
	public static int bestScore = 0;
	public static int highScoreValues[][];
	public static String highScoreNames[][];
	public static int attackState = 0;
	public String enteredName = "";
	public int selectedCount = 0;
	public MenuScreen menu;
	public int editIndex = -1;
	/**
	 * Glyph cell sizes are indexed by the font argument of drawText.
	 */
	public static final int[] glyphWidths = new int[] { 10, 12, 27 };
	public static final int[] glyphHeights = new int[] { 16, 20, 32 };
	private byte returnState = 0;
	public static byte animFrame = 0;
	public byte blockTicks = 0;
	public int messageId = 0;
	public boolean autoRepaint = true;

	private void drawText(final Graphics g, final String s, int x, int y, final int anchor,
			final int color, final int font) {
		// White text uses sheet 0 and any other colour uses sheet 1. Font 1 moves these to sheets
		// 14 or 15. Fonts 2 and 0 each have a single sheet, 16 and 17, whatever the colour.
		int imageIndex = (color == 0xffffff) ? 0 : 1;
		if (font == 1) imageIndex += 14;
		if (font == 2) imageIndex = 16;
		if (font == 0) imageIndex = 17;
		final int width = stringWidth(s, font);
		// Only TOP|RIGHT and TOP|HCENTER shift the start. Any other anchor is drawn left-aligned
		// from x.
		if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
			x = x - width - 2;
		} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
			x -= width >> 1;
		}
		final char[] text = s.toCharArray();
		for (int i = 0; i < text.length; ++i) {
			char c = text[i];
			// Spaces and control characters draw nothing but still advance the pen through
			// charWidth.
			if (c > ' ') {
				c = (char) remapChar(c, font);
				g.setClip(x, y, glyphWidths[font], glyphHeights[font]);
				// Glyph sheets are 13 glyphs per row. The sheet is shifted so the cell for c sits
				// under the clip. For c = 27 in font 0 (10x16), that is column 1, row 2, so the
				// sheet is drawn at x - 10, y - 32.
				g.drawImage(sprites[imageIndex], x - c % 13 * glyphWidths[font], y - c
						/ 13 * glyphHeights[font], Graphics.TOP | Graphics.LEFT);
			}
			x += charWidth(c, true, font);
		}
		// Restore the full-screen clip, because each glyph left a one-cell clip behind.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public String getKeyName(int i) {
		// Device names such as "NUM5" become "5". STAR and POUND become "*" and "#".
		String s = super.getKeyName(keyCodes[i]).toUpperCase();
		if (s.startsWith("NUM")) {
			s = s.substring(3);
		} else if (s.startsWith("STAR")) {
			s = "*";
		} else if (s.startsWith("POUND")) {
			s = "#";
		}
		// On screen 2 the first four bindings also name their direction.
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
	 * Stepping up from 0 wraps to max. max is the last valid index, not the entry count.
	 */
	private final int stepCursorUp(final int max) {
		return selectedIndex > 0 ? selectedIndex - 1 : max;
	}

	/**
	 * Stepping down from max wraps to 0.
	 */
	private final int stepCursorDown(final int max) {
		return selectedIndex < max ? selectedIndex + 1 : 0;
	}

	public boolean handleInput() {
		autoRepaint = true;
		if (screenState == 20) {
			// --- Start menu ---
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				resetKeyStates();
				if (selectedIndex == 0) {
					// bonusState is set on the first start, so later visits skip screen 20.
					if (bonusState == 0) bonusState = 1;
					gameMode = 1;
					characterIds[0] = inputState = (byte) selectedIndex;
					// With selectedIndex 0 this passes -1.
					resetSlots((byte) (selectedIndex - 1));
					characterIds[1] = characterOrder[0];
					screenState = 30;
				} else {
					screenState = 12;
				}
			}
		} else if (screenState == 5) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				resetKeyStates();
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
			if (isActionHeld()) {
				if (selectedIndex == 0) {
					screenState = 12;
					if (bonusState == 0) screenState = 20;
				} else {
					// Main menu entry n (n > 0) opens screen n + 1. Entry 0 goes to screen 20
					// until bonusState is set, then to screen 12.
					screenState = (byte) (selectedIndex + 1);
				}
				returnState = 0;
			}
		} else if (screenState == 3) {
			// --- High score tables ---
			if (isKey14Pressed()) screenState = 0;
			if (isKey2Pressed()) attackState = 0;
			if (isKey5Pressed()) attackState = 1;
		} else if (screenState == 15) {
			// --- High score name entry ---
			if (isKey2Pressed()) selectedIndex = stepCursorUp(25);
			if (isKey5Pressed()) selectedIndex = stepCursorDown(25);
			// Letters form rows of 9, so up and down move by 9. The clamp below keeps the result
			// within A..Z (0..25).
			if (isKey6Pressed()) selectedIndex += 9;
			if (isKey1Pressed()) selectedIndex -= 9;
			// Names hold at most 4 letters. Index 0..25 maps to 'A'..'Z'.
			if (isKey8Pressed() && enteredName.length() < 4) {
				enteredName += (char) (selectedIndex + 'A');
			} else if (isKey14Pressed() && !isKey8Pressed() && enteredName.length() > 0) {
				enteredName = enteredName.substring(0, enteredName.length() - 1);
			}
			selectedIndex = boardRenderer.clamp(selectedIndex, 0, 25);
			if (isActionHeld() && !isKey8Pressed()) {
				// An empty name is stored as "ANON". Table 0 holds mode 0 scores and table 1 holds
				// every other mode.
				if (enteredName.length() == 0) enteredName = "ANON";
				attackState = gameMode == 0 ? 0 : 1;
				highScoreNames[attackState][editIndex] = enteredName;
				highScoreValues[attackState][editIndex] = score;
				// editIndex goes back to -1 once the entry is written.
				editIndex = -1;
				screenState = 3;
				fallbackMode = screenState;
				enteredName = "";
			}
		} else if (screenState == 8) {
			if (isKey14Pressed()) screenState = 7;
			if (isActionHeld()) screenState = 18;
			if (isKey1Pressed()) {
				attackState--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				attackState++;
				autoRepaint = false;
			}
			if (isKey2Pressed() && selectedIndex > 0 && returnState == 0) {
				attackState = 0;
				selectedIndex--;
			}
			if (isKey5Pressed() && selectedIndex < 4 && returnState == 0) {
				attackState = 0;
				selectedIndex++;
			}
		} else if (screenState == 18) {
			if (isActionHeld()) screenState = 30;
			// Backing out is only allowed on the first attempt of mode 0, and only while hintIndex
			// is 0 and levelDeltas[0] < 0.
			if (isKey14Pressed() && levelDeltas[0] < 0 && hintIndex == 0 && attemptCount == 1
					&& gameMode == 0) {
				if (maxCharacterIndex == 0) {
					screenState = 8;
				} else {
					characterIds[0] = -1;
					screenState = 13;
				}
			}
			if (isKey1Pressed()) {
				attackState--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				attackState++;
				autoRepaint = false;
			}
		} else if (screenState == 21 || screenState == 22) {
			// --- Sub-menu ---
			if (isKey14Pressed()) screenState = 5;
			if (isKey1Pressed()) {
				attackState--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				attackState++;
				autoRepaint = false;
			}
		} else if (screenState == 7) {
			if (isKey14Pressed()) screenState = 17;
			if (isActionHeld()) screenState = 8;
			if (isKey1Pressed()) {
				attackState--;
				autoRepaint = false;
			}
			if (isKey6Pressed()) {
				attackState++;
				autoRepaint = false;
			}
		} else if (screenState == 2) {
			if (isKey1Pressed() && attackState > 0) {
				attackState -= 5;
				autoRepaint = false;
			}
			// attackState moves in steps of 5 within 0..60.
			if (isKey6Pressed() && attackState < 60) {
				attackState += 5;
				autoRepaint = false;
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 19) {
			// --- Controls configuration ---
			if (isKey2Pressed()) {
				if (selectedIndex != 3 && selectedIndex < 20 && attackState > 0) attackState--;
			} else if (isKey5Pressed()) {
				if (selectedIndex != 3 && selectedIndex < 20 && attackState < maxCharacterIndex)
					attackState++;
			} else if (isKey14Pressed()) {
				if (selectedIndex < 2) {
					screenState = 4;
				} else if (selectedIndex == 3) {
					initKeyCodes();
					attackState = 0;
				} else if (selectedIndex == 10) {
					screenState = 19;
					selectedIndex = 0;
					attackState = 0;
				} else if (selectedIndex > 10) {
					screenState = 19;
					selectedIndex -= 10;
					attackState = 0;
				}
			} else if (!isActionHeld() && selectedIndex != 0) {
				if (isKey6Pressed()) {
					if (selectedIndex < 10) {
						if (selectedIndex < 1) {
							selectedIndex++;
						} else {
							if (attackState < 11) {
								boolean lb = false;
								// Stepping to the next key slot is refused while the current key
								// repeats an earlier slot. Message 132 then shows for 10 ticks.
								for (int i = 0; i < attackState; i++) {
									if (keyCodes[attackState] == keyCodes[i]) {
										lb = true;
									}
								}
								if (!lb) {
									attackState++;
								} else {
									blockTicks = 10;
									messageId = 132;
								}
							}
						}
					} else if (selectedIndex >= 20) {
						if (selectedIndex < 30) {
							if (attackState < 1) attackState++;
						} else if (selectedIndex < 40) {
							if (attackState < 2) attackState++;
						}
					}
				} else if (isKey1Pressed()) {
					if (selectedIndex < 10) {
						if (selectedIndex <= 1 && selectedIndex > 0)
							selectedIndex--;
					} else if (selectedIndex >= 20) {
						if (selectedIndex < 30) {
							if (attackState > 0) attackState--;
						} else if (selectedIndex < 40) {
							if (attackState > 0) attackState--;
						}
					}
				} else {
					// Change Keys
					if (selectedIndex == 3 && attackState < 12) {
						// Only digit, * and # keys can be bound. A key already used by an earlier
						// slot is rejected with the same message.
						if (((pressedKey >= KEY_NUM0 && pressedKey <= KEY_NUM9) || pressedKey == KEY_STAR || pressedKey == KEY_POUND)) {
							boolean lb = false;
							for (int i = 0; i < attackState; i++) {
								if (pressedKey == keyCodes[i]) {
									lb = true;
								}
							}
							if (!lb) {
								keyCodes[attackState] = (short) pressedKey;
							} else {
								blockTicks = 10;
								messageId = 132;
							}
						}
					}
				}
			} else {
				if (selectedIndex == 0) {
					selectedIndex = 3;
					attackState = 0;
				} else if (selectedIndex == 1) {
					selectedIndex = 10;
					attackState = 0;
				} else if (selectedIndex == 3 && attackState == 11) {
					// Leaving key setup is allowed only when all key codes are distinct. Otherwise
					// the screen stays open.
					boolean cline = true;
					for (int i = 0; i < keyCodes.length; i++) {
						for (int ii = i + 1; ii < keyCodes.length; ii++) {
							if (keyCodes[i] == keyCodes[ii]) cline = false;
						}
					}
					if (cline) {
						screenState = 2;
						selectedIndex = 0;
						attackState = 0;
					}
				}
			}
		} else if (screenState == 23) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				// inputLock remembers which score table to reset. Screen 14 then resets table 0
				// when it is 0 and table 1 otherwise.
				inputLock = selectedIndex;
				screenState = 14;
			}
			if (isKey14Pressed()) screenState = 4;
		} else if (screenState == 4) {
			// --- System config ---
			if (isKey1Pressed()) selectedIndex = stepCursorUp(3);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(3);
			if (isKey2Pressed() && selectedIndex == 3) menu.adjustUp();
			if (isKey5Pressed() && selectedIndex == 3) menu.adjustDown();
			if (isActionHeld()) {
				if (selectedIndex == 0) {
					// Difficulty cycles 0, 1, 2, then back to 0.
					difficulty = (byte) ((difficulty + 1) % 3);
				} else if (selectedIndex == 1) {
					screenState = 23;
				} else if (selectedIndex == 2) {
					screenState = 19;
				}
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 14) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				if (selectedIndex == 0) {
					if (inputLock == 0) {
						attackState = 0;
						initDefaultScores();
					} else {
						attackState = 1;
						initAltScores();
					}
					screenState = 3;
					fallbackMode = screenState;
				} else if (selectedIndex == 1) {
					screenState = 23;
				}
			}
		} else if (screenState == 6) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				// This is the only path that returns false.
				if (selectedIndex == 0) return false;
				screenState = 0;
			}
		} else if (screenState == 1) {
			if (isKey1Pressed() && selectedIndex > 0) {
				selectedIndex--;
			}
			if (isKey6Pressed() && selectedIndex < 1) {
				selectedIndex++;
			}
			if (isActionHeld()) {
				screenState = 9;
				if (selectedIndex == 0) screenState = 12;
			}
			if (isKey14Pressed()) screenState = 0;
		} else if (screenState == 16) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(2);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(2);
			if (isActionHeld()) {
				screenState = 24;
				animFrame = 0;
				// Entries 0..2 give game modes 4..6.
				gameMode = (byte) (selectedIndex + 1 + 3);
				characterIds[0] = -1;
				characterIds[1] = -1;
			}
			if (isKey14Pressed()) screenState = 12;
		} else if (screenState == 24) {
			// The slider only applies in mode 6. It moves in steps of 5 within 60..180.
			if (isKey1Pressed() && sliderValue < 180 && gameMode == 6) {
				sliderValue += 5;
			}
			if (isKey6Pressed() && sliderValue > 60 && gameMode == 6) {
				sliderValue -= 5;
			}
			if (isActionHeld()) {
				returnState = 16;
				screenState = 17;
				animFrame = 0;
			}
			if (isKey14Pressed()) screenState = 16;
		} else if (screenState == 17) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				bestScore = 0 + selectedIndex;
				animFrame = 0;
				screenState = 13;
				// With fewer than 5 characters in mode 0, character select is skipped. The player
				// is fixed to character 0 and the opponent comes from characterOrder[hintIndex].
				if (maxCharacterIndex < 4 && gameMode == 0) {
					characterIds[0] = 0;
					resetSlots((byte) -1);
					characterIds[1] = characterOrder[hintIndex];
					screenState = 7;
				}
			}
			if (isKey14Pressed()) screenState = returnState;
		} else if (screenState == 25) {
			if (isKey1Pressed()) selectedIndex = stepCursorUp(1);
			if (isKey6Pressed()) selectedIndex = stepCursorDown(1);
			if (isActionHeld()) {
				if (selectedIndex == 0) {
					resetBonuses();
					initStateArray();
					resetKeyStates();
					screenState = 17;
				} else {
					resetKeyStates();
					screenState = 12;
				}
			}
		} else if (screenState == 12) {
			// While blockTicks is nonzero, the menu ignores navigation, selection and back.
			if (isKey1Pressed() && blockTicks == 0) {
				// With levelDeltas[0] < 0 this menu has 4 entries (0..3). Otherwise an extra entry
				// 0 exists, giving 0..4. Both directions wrap.
				if (selectedIndex > 0)
					selectedIndex--;
				else if (levelDeltas[0] < 0) selectedIndex = 3;
				else
					selectedIndex = 4;
			}
			if (isKey6Pressed() && blockTicks == 0) {
				if ((levelDeltas[0] < 0 && selectedIndex < 3)
						|| (levelDeltas[0] >= 0 && selectedIndex < 4)) selectedIndex++;
				else
					selectedIndex = 0;
			}
			if (isActionHeld() && (blockTicks == 0)) {
				if (bonusState == 0) bonusState = 1;
				score = 0;
				characterIds[0] = -1;
				characterIds[1] = -1;
				animFrame = 0;
				screenState = 13;
				returnState = -1;
				if (levelDeltas[0] < 0) {
					switch (selectedIndex) {
					case 0:
						hintIndex = 0;
						resetBonuses();
						gameMode = 0;
						screenState = 17;
						returnState = 12;
						break;
					case 1:
						gameMode = 2;
						hintIndex = 0;
						screenState = 17;
						returnState = 12;
						// Modes 2 and 3 stay locked until maxCharacterIndex reaches 4. The screen
						// stays on 12 and message 0x85 shows for 20 ticks.
						if (maxCharacterIndex < 4) {
							blockTicks = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 2:
						gameMode = 3;
						screenState = 16;
						if (maxCharacterIndex < 4) {
							blockTicks = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 3:
						gameMode = 1;
						characterIds[0] = inputState = 0;
						resetSlots((byte) -1);
						characterIds[1] = characterOrder[0];
						screenState = 30;
						break;
					}
					animPhase = animTimer = subPhase = 0;
				} else {
					switch (selectedIndex) {
					case 0:
						transferState(1);
						resetSlots((byte) (characterIds[0] - 1));
						gameMode = 0;
						screenState = 30;
						keepState = true;
						break;
					case 1:
						gameMode = 0;
						hintIndex = 0;
						screenState = 25;
						returnState = 12;
						break;
					case 2:
						gameMode = 2;
						hintIndex = 0;
						screenState = 17;
						returnState = 12;
						if (maxCharacterIndex < 4) {
							blockTicks = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 3:
						gameMode = 3;
						screenState = 16;
						if (maxCharacterIndex < 4) {
							blockTicks = 20;
							messageId = 0x85;
							screenState = 12;
						}
						break;
					case 4:
						gameMode = 1;
						hintIndex = 0;
						characterIds[0] = inputState = 0;
						resetSlots((byte) -1);
						characterIds[1] = characterOrder[0];
						screenState = 30;
						break;
					}
					animPhase = animTimer = subPhase = 0;
				}
			}
			if (isKey14Pressed() && blockTicks == 0) screenState = 0;
		} else if (screenState == 13) {
			// --- Character select ---
			if (gameMode >= 3 && selectedCount > 1) {
				resetKeyStates();
				if (cameraY++ > 20) screenState = 30;
			}
			if (isKey2Pressed() && selectedIndex > 0) {
				if (gameMode >= 3) {
					// In modes 3 and up the cursor jumps over the character already taken as the
					// first pick. If that character sits at the edge (0 or maxCharacterIndex), the
					// cursor stays put instead.
					if ((selectedIndex - 1) != characterIds[0]
							|| (selectedIndex - 1) != 0) {
						if ((selectedIndex - 1) == characterIds[0]) selectedIndex -= 2;
						else selectedIndex--;
					}
				} else
					selectedIndex--;
				attackState = 0;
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
				attackState = 0;
			}
			if (isKey1Pressed()) attackState--;
			if (isKey6Pressed()) attackState++;
			if (isActionHeld()) {
				switch (gameMode) {
				case 0:
				case 1:
				case 2:
					characterIds[0] = inputState = (byte) selectedIndex;
					resetSlots((byte) (selectedIndex - 1));
					characterIds[1] = characterOrder[0];
					screenState = 30;
					if (gameMode == 0) screenState = 18;
					break;
				default:
					if (selectedCount < 2) characterIds[selectedCount] = (byte) selectedIndex;
					// Choosing the first pick again cancels it. The count drops here and goes back
					// up below, so it stays at 1 and slot 1 is cleared.
					if (selectedCount == 1 && characterIds[0] == selectedIndex) {
						characterIds[selectedCount] = -1;
						selectedCount--;
					}
					selectedCount++;
					if (selectedCount > 1) cameraY = 0; // Start countdown
					break;
				}
			}
			if (isKey14Pressed()) {
				if (selectedCount == 1 && gameMode >= 3) {
					// selectedCount is zeroed first so that slot 0, the only pick, is cleared.
					selectedIndex = selectedCount = 0;
					characterIds[selectedCount] = -1;
				} else
					screenState = 17;
			}
		}
		return true;
	}

}
