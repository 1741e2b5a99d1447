/*
 * Draws the game's canvas: framed backgrounds, menu lists, word-wrapped scrolling text and sprite
 * animations replayed from a command table, and sets up the level map and both fighters from a
 * data stream. Each repaint enters through paint, which restarts the game thread if it has
 * stopped, resets the menu cursor and text scroll when gameState changes, then hands drawing to a
 * per-state routine. Shared static state such as gameState, startX, fighters and actionLog ties
 * these routines together. readLevelHeader sets groundY and the map width that initFighters uses
 * to place the fighters.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable, GameConstants {

	public static int mode = 0;
	/**
	 * Counts 0 to 15, one step per drawMenuItems call, and drives the blink of a selected item.
	 */
	public int animFrame = 0;
	public int roundTimeSeconds = 60;
	public boolean isRunning = false;
	public static Image[] images;
	public static int resultTextId = -1;
	private byte opponentIndex = -1;
	private Renderer renderer;
	private int animTicks = 0;
	public static Thread gameThread;
	public static byte gameState = -6;
	public static byte gameMode;
	/**
	 * Starts equal to gameState so paint can spot a state change by comparing the two.
	 */
	private byte currentState = gameState;
	public static int canvasWidth;
	public static int canvasHeight;
	private int selected = 0;
	/**
	 * Two rows of 18 ints, one per fighter; slot 0 is horizontal position, slot 1 vertical
	 * position and slot 7 starts at 100.
	 */
	public static int[][] fighters = new int[2][18];
	private int shakeTimer = 0;
	public static boolean flashPending = false;
	private int stepCounter = 0;
	/**
	 * Only bounds[0] is read here, as the height above groundY at which both fighters stand.
	 */
	public static final int[] bounds = { 76, 79, 76, 90, 80 };
	public int groundY;
	public int cameraX = 0;
	public String leftSoftText = "";
	public String rightSoftText = "";
	/**
	 * Index of the first visible wrapped-text line, shared across calls so scrolling persists
	 * between repaints.
	 */
	public static int startX = 0;
	public int lastX = 0;
	public AudioManager audioPlayer;
	/**
	 * Up to 100 draw commands of six shorts: type, x, y, frame or sprite index, offset-table
	 * index, and a mirror flag.
	 */
	public static short[][] actionLog = new short[100][6];
	public static byte animIndex = 0;
	public static byte animPhase = 1;
	public byte animCount = 0;
	public byte pickCount = 0;
	public byte cameraOffset = 0;
	public byte lastAnimIndex = -1;
	public static int hideCount;
	public static int showCount;
	public static boolean isHidden;
	public static boolean resumePending = false;
	public static int flashCounter = 0;

	/**
	 * Draws commands from animIndex onward until it reaches a terminator entry, leaving animIndex
	 * on the next command for the following call. animPhase becomes 3 when the same start index
	 * repeats and 2 otherwise.
	 */
	private void playAnimation() {
		animTicks = 21;
		renderer.reset();
		if(animIndex == lastAnimIndex) {
			animPhase = 3;
		} else {
			animPhase = 2;
		}

		lastAnimIndex = animIndex;
		// Type 1 is a single sprite, a type below 1 ends the sequence, anything else is a multi-part frame.
		while(true) {
			if(actionLog[animIndex][0] == 1) {
				renderer.drawSprite((actionLog[animIndex][1] +
						cameraOffset), actionLog[animIndex][2],
						actionLog[animIndex][3], actionLog[animIndex][4],
						actionLog[animIndex][5]);
			} else {
				if(actionLog[animIndex][0] < 2) {
					if(animIndex < (animCount - 1)) {
						animIndex++;
					} else {
						// Past the last command (animCount - 1), the index wraps back to where
						// this call started.
						animIndex = lastAnimIndex;
					}
					return;
				}

				// Per-frame anchor offsets; unmirrored parts subtract them, and mirrored ones add
				// bx instead.
				final short bx = GameConstants.FRAME_OFFSET_X[actionLog[animIndex][4]];
				final short by = GameConstants.FRAME_OFFSET_Y[actionLog[animIndex][4]];

				final short x = actionLog[animIndex][3];
				final short y = actionLog[animIndex][0];

				// Each part uses four bytes in renderer.parts: part id, x offset, y offset and one
				// unread byte; the type value doubles as the table's first index.
				final int partCount = renderer.getPartCount(x, y);
				for(int i = 0; i < partCount; i++) {
					if(actionLog[animIndex][5] == 0) {
						renderer.drawPart(actionLog[animIndex][1] - bx
								+ (renderer.parts[y][x][i * 4 + 1] & 0xFF)
								+ cameraOffset, actionLog[animIndex][2]
								+ (renderer.parts[y][x][i * 4 + 2] & 0xFF) - by,
								(renderer.parts[y][x][i * 4 + 0] & 0xFF),
								2, actionLog[animIndex][5]);
					} else {
						// Mirrored frame: part offsets are subtracted instead of added.
						renderer.drawPart(actionLog[animIndex][1] + bx
								- (renderer.parts[y][x][i * 4 + 1] & 0xFF)
								+ cameraOffset, actionLog[animIndex][2]
								+ (renderer.parts[y][x][i * 4 + 2] & 0xFF) - by,
								(renderer.parts[y][x][i * 4 + 0] & 0xFF),
								2, actionLog[animIndex][5]);
					}
				}
			}
			if(animIndex < (animCount - 1)) {
				animIndex++;
			} else {
				animIndex = lastAnimIndex;
			}
		}

	}

	/**
	 * Compares only the first and third arguments; for example i = 100 and s = 130 differ by 30,
	 * which is under 40, so the result is true.
	 */
	private boolean isNear(final int i, final int j, final int s, final int t) {

		return Math.abs(i - s) < 40;
	}

	private void resetHealth() {
		fighters[0][7] = 100;
		fighters[1][7] = 100;
	}

	/**
	 * A non-zero loadOld swaps in a fresh zeroed array, which is why health must then be set back
	 * to 100; with zero, health and other slots carry over. The fighters stand 40 px either side
	 * of the map centre.
	 */
	private void initFighters(final int loadOld) {
		if(loadOld != 0) fighters = new int[2][18];
		fighters[0][1] = groundY - bounds[0];
		fighters[1][1] = groundY - bounds[0];
		fighters[0][0] = (renderer.mapWidth >> 1) - 40;
		fighters[0][3] = 1;
		fighters[1][0] = (renderer.mapWidth >> 1) + 40;

		if(loadOld != 0) {
			resetHealth();
		}

		for(byte i = 0; i < 2; i++) {
			fighters[i][9] = 0;
			fighters[i][10] = 0;
			fighters[i][8] = 0;
			fighters[i][13] = 1;
			fighters[i][14] = (int)elapsedSeconds();
			fighters[i][15] = 0;
			fighters[i][17] = 0;
		}
		// Centres the view on the map: a 256 px map and a 132 px canvas give cameraX = 128 - 66 =
		// 62.
		cameraX = (renderer.mapWidth >> 1) - (canvasWidth >> 1);
		renderer.setCamera(cameraX, 45);
	}

	/**
	 * index is the maximum line width in pixels, size is the top y and each line is 14 px tall.
	 * After the increment, lineLimit + 1 lines are drawn starting at startX.
	 */
	public void drawWrappedText(Graphics g, String str, int index, int lineLimit, int size, int style) {
		lineLimit++;
		int lastLine = -1;
		char[] c = str.toCharArray();

		int length = str.length();
		// rows[k + 1] holds the position of the character ending line k, and rows[0] = -1, so
		// substring(rows[k] + 1, rows[k + 1]) yields line k without its separator.
		int[] rows = new int[(length * 7) / index + 50];
		int[] lineWidths = new int[rows.length - 1];

		rows[0] = -1;

		int lineWidth = 0;

		// Split into lines at spaces; '^' forces a line break.
		for(int i = 0; i < length; i++) {
			int w = charWidth(c[i], false, style);

			if(c[i] != ' ' && c[i] != '^') lineWidth += w;
			if(i == length - 1 || c[i] == ' ' || c[i] == '^') {
				// A word joins the current line only if the line, the word and the separator width
				// all fit within index.
				if((lastLine != -1) && ((lineWidths[lastLine] + lineWidth) + w) <= index) {
					lineWidths[lastLine] = lineWidths[lastLine] + w;
				} else {
					lastLine++;
				}
				lineWidths[lastLine] = lineWidths[lastLine] + lineWidth;
				// At the final character the boundary is i + 1 so that the character is kept in
				// the substring.
				rows[lastLine + 1] = (i == length - 1) ? (i + 1) : i;
				lineWidth = 0;
				// Only the char copy is changed; advancing lastLine leaves an empty line whose
				// boundary already equals i, so the next word starts a new line.
				if(c[i] == '^') {
					c[i] = ' ';
					lastLine++;
				}
			}
		}

		StringBuffer line = new StringBuffer(0);
		int color;
		if(startX < 0) startX = 0;
		if(lastLine > lineLimit) {
			if(startX >= (lastLine - lineLimit)) startX = (lastLine - lineLimit);
		} else {
			startX = 0;
		}
		for(int i = startX; i <= (startX + lineLimit); i++) {
			color = 0xF5A533;
			if(i < lastLine + 1 && i > -1) {
				line.setLength(0);
				line.insert(0, str.substring(rows[i] + 1, rows[i + 1]));
				if(line.length() > 0) {
					if(gameState == 22) style = 0;

					// '~' marks a highlighted line.
					if(line.charAt(0) == '~') {
						line = line.deleteCharAt(0);

						color = 0xFFFFFF;
						if(gameState == 22) style = 0;
					}
					if(line.charAt(0) == '`') {
						line = line.deleteCharAt(0);
					}
					// Text is left-aligned at x = 57 in these states and centred everywhere else.
					if(gameState == 13
						|| (
							gameState == 37 && resultTextId == 35 && gameMode == 0
						))
						 drawText(g, line.toString().trim(), 57, size + (i - startX) * 14, Graphics.TOP | Graphics.LEFT, color, style);
					else
						 drawText(g, line.toString().trim(),
								 canvasWidth >> 1, size + (i - startX) * 14,
								 Graphics.TOP | Graphics.HCENTER, color, style);
				}
			}
		}
		// images[3] points down while lines remain below the window; outside the two special
		// states it blinks on the parity of nowMillis() / 2.
		if(startX < lastLine - lineLimit) {
			if(gameState == 13) {
				g.drawImage(images[3], canvasWidth - 70, canvasHeight - 63, Graphics.TOP | Graphics.HCENTER);
			} else if(gameState == 37 && resultTextId == 35 && gameMode == 0) {
				g.drawImage(images[3], canvasWidth - 70, canvasHeight - 56 + 15,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				if(((nowMillis() / 2) % 2) == 0)
					 g.drawImage(images[3], (canvasWidth >> 1), canvasHeight - 28 + 5,
							 Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The same arrow flipped upside down shows that lines exist above the window.
		if(startX > 0) {
			if(gameState == 13) {
				g.drawRegion(images[3], 0, 0, images[3].getWidth(),
						images[3].getHeight(), Sprite.TRANS_MIRROR_ROT180, canvasWidth - 63,
						canvasHeight - 63, Graphics.TOP | Graphics.HCENTER);
			} else if(gameState == 37 && resultTextId == 35 && gameMode == 0) {
				g.drawRegion(images[3], 0, 0, images[3].getWidth(),
						images[3].getHeight(), Sprite.TRANS_MIRROR_ROT180, (canvasWidth >> 1) + 3,
						canvasHeight - 56 + 15, Graphics.TOP | Graphics.HCENTER);
			} else {
				if(((nowMillis() / 2) % 2) == 0)
					 g.drawRegion(images[3], 0, 0, images[3].getWidth(),
							 images[3].getHeight(), Sprite.TRANS_MIRROR_ROT180, (canvasWidth >> 1),
							 17, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void readLevelHeader(final DataInputStream dis) throws IOException {
		// Each byte is a power-of-two exponent, so a 5 gives 32 tiles; exponents above 14 do not
		// fit the short fields.
		renderer.tilesWide = (short)(1 << dis.readUnsignedByte());
		renderer.tilesHigh = (short)(1 << dis.readUnsignedByte());

		// Tiles are 8 px, so 32 by 16 tiles give a 256 by 128 px map and groundY = 98.
		renderer.mapWidth = renderer.tilesWide << 3;
		renderer.mapHeight = renderer.tilesHigh << 3;

		renderer.tiles = readShortArray(dis, renderer.tilesWide * renderer.tilesHigh);

		groundY = renderer.mapHeight - 30;
		renderer.scrollMinX = 0;
		renderer.scrollMaxX = renderer.mapWidth;
	}

	/**
	 * Reads s big-endian shorts in order; s = 0 gives an empty array, and a stream that ends early
	 * throws EOFException.
	 */
	private static short[] readShortArray(final DataInputStream dis, final int s) throws IOException {
		short[] array = new short[s];
		for(int i = 0; i < s; i++) array[i] = dis.readShort();
		return array;
	}

	/**
	 * Draws strings aPosY to mark in a column centred on bPosY - 14. With aPosY = 10, mark = 12
	 * and bPosY = 100, the rows land at y = 72, 86 and 100, and the selected row sits 1 px lower
	 * and white.
	 */
	private void drawMenuItems(final Graphics g, final int aPosY, final int mark, final int bPosY) {
		animFrame = (animFrame + 1) % 16;

		if(mark - aPosY > 1) {
			for(int i = aPosY; i <= mark; i++) {
				drawText(g, readString(i), canvasWidth >> 1, bPosY - 14 - (((mark - aPosY) * 14) >> 1) + ((i - aPosY) * 14) + ((cursor == (i - aPosY) ? 1 : 0)), Graphics.TOP | Graphics.HCENTER, cursor == (i - aPosY) ? 0xFFFFFF : 0xF5A533, 0);
			}

		} else {
			// With at most two entries the selected one blinks.
			for(int i = aPosY; i <= mark; i++) {
				// The selected item shows for two calls and hides for two.
				if(cursor != (i - aPosY) || animFrame / 2 % 2 == 0) {
					drawText(g, readString(i), canvasWidth >> 1, bPosY - 14 - (((mark - aPosY) * 14) >> 1) + ((i - aPosY) * 14) + ((cursor == (i - aPosY) ? 1 : 0)), Graphics.TOP | Graphics.HCENTER, cursor == (i - aPosY) ? 0xFFFFFF : 0xF5A533, 0);
				}
			}
		}
	}

	public void drawBackground(final Graphics g, final int arg) {

		g.setColor(0);
		g.fillRect(0, 0, canvasWidth, canvasHeight);

		// With images[5] not loaded, only the black fill is drawn.
		if(images[5] != null) {
			// Frame corners: top left, top right, bottom left, bottom right.
			g.drawImage(images[5], 0, 0, Graphics.LEFT | Graphics.TOP);
			g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_MIRROR, canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
			g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_MIRROR_ROT180, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(images[5], 0, 0, images[5].getWidth(), images[5].getHeight(), Sprite.TRANS_ROT180, canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);

			// In these states images[6] and its flipped copy meet at the screen centre.
			if(gameState == 0
				|| gameState == 4
				|| gameState == 12
				|| gameState == 16
				|| gameState == 17
				|| gameState == 5
				|| gameState == 25
				|| gameState == 14
				|| gameState == 6
				|| gameState == 23
				|| gameState == 20) {
				g.drawImage(images[6], (canvasWidth >> 1) + images[6].getWidth() / 2, (canvasHeight >> 1), Graphics.RIGHT | Graphics.BOTTOM);
				g.drawRegion(images[6], 0, 0, images[6].getWidth(), images[6].getHeight(), Sprite.TRANS_MIRROR_ROT180, (canvasWidth >> 1) + images[6].getWidth() / 2, (canvasHeight >> 1), Graphics.RIGHT | Graphics.TOP);
			}
			// These states skip the bottom ornament.
			if(gameState == 13 || gameState == 8 || gameState == 18 || gameState == 19
				|| gameState == 2 || gameState == 21 || gameState == 22)
				 return;
			// The two halves meet at the centre, and each image sits 7 px below the bottom edge.
			g.drawImage(images[7], canvasWidth >> 1, canvasHeight + 7, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawRegion(images[7], 0, 0, images[7].getWidth(), images[7].getHeight(), Sprite.TRANS_MIRROR, canvasWidth >> 1, canvasHeight + 7, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * The platform calls this when the canvas is hidden. State 30 becomes state 39 with a resume
	 * flag, state 33 only sets the flag, and any playing audio stops.
	 */
	public void hideNotify() {
		isHidden = true;
		hideCount++;
		if(gameState == 30) {
			resumePending = true;
			gameState = 39;
		} else if(gameState == 33)
			 resumePending = true;
		if(audioPlayer.isPlaying) audioPlayer.stop();
	}

	/**
	 * Only clears the hidden flag; it leaves gameState and resumePending as they are.
	 */
	public void showNotify() {
		isHidden = false;
		showCount++;
	}

	public boolean isShown() {
		if(isHidden) return false;
		return true;
	}

	public void paint(Graphics g) {
		try {
			// The clip is fixed at 132 by 176 whatever the canvas size is.
			g.setClip(0, 0, 132, 176);
			if(isHidden)
				 return;
			// If gameThread is still null, the resulting exception is swallowed by the outer catch
			// and nothing is painted.
			if(!gameThread.isAlive()) {
				try {
					if(gameState == 30) {
						renderer.reset();
						renderer.frameIndex = 0;
					}
					gameThread = new Thread(this);
					gameThread.start();
				} catch(Exception e) {}
			}
			// On each state change the cursor goes back to the first entry, or the second for
			// states 14, 6, 36 and 25, and the text scroll restarts at the top.
			if(gameState != currentState) {
				currentState = gameState;
				cursor = 0;
				if(gameState == 14
					|| gameState == 6
					|| gameState == 36
					|| gameState == 25)
					cursor = 1;
				startX = 0;
				lastX = 0;
				pickCount = 0;
			}
			if(gameState < 30)
				 paintState(g);
			else
				 drawScreen(g);

			drawText(g, leftSoftText, 0, canvasHeight - 14, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
			drawText(g, rightSoftText, canvasWidth, canvasHeight - 14, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0);

			// White screen flash.
			if(flashPending) {
				shakeTimer = 10;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				flashPending = false;
				// Sleeping on the paint thread keeps the white frame on screen for about 200 ms.
				try {
					Thread.sleep(200L);
				} catch(Exception e) {}
			}

			// Counts down by one per repaint and stops at zero.
			if(flashCounter > 0) {
				flashCounter--;
			}

		} catch(Exception e) {
		}
	}
}
