/*
 * Paints the game's screens. The single method switches on the static gameState and draws the
 * loading bar, the logo intro, menus, the scrolling help and key lists, the character grids, high
 * scores, name entry, options and the score summary. Many fields are reused across states: cursor,
 * lastX, playerX and playerY mean different things in different screens. Painting also changes
 * state: it sets the soft-key labels, advances blink and animation counters, and counts down
 * message timers. How often the screen is repainted therefore sets the speed of every animation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameScreen extends Canvas implements Runnable, GameConstants {

	public static int frameCount = 0;

	/**
	 * Pixel width of one selection-grid cell. The grids in states 8, 13 and 18 step cellSize plus
	 * a 4 px gap per cell.
	 */
	public static int cellSize = 20;
	/**
	 * Blink counter. The grid screens wrap it mod 6, so the highlight shows on 3 of every 6
	 * paints. State 23 wraps it mod 16.
	 */
	public int animFrame = 0;

	/**
	 * Raw counters for the summary screen. State 26 scales them only when drawing. finalScore is
	 * drawn unscaled.
	 */
	public int timeBonus = 0;
	public int accuracyBonus = 0;
	public int chainBonus = 0;
	public int speedBonus = 0;

	/**
	 * Starts at 60, the lower bound that the state 24 arrows test against.
	 */
	public int roundTimeSeconds = 60;
	public int finalScore;

	/**
	 * Shared image table used by slot. Slot 0 is a portrait strip that is sliced with clip
	 * rectangles. Slots 3 and 8 are markers drawn plain, mirrored or rotated. Slots from 9 on are
	 * the large images picked by cursor in state 13.
	 */
	public static Image[] images;
	/**
	 * maxUnlocked is the highest selectable cell index; opponentIndex -1 means none.
	 */
	private byte maxUnlocked = 0, opponentIndex = -1;

	/**
	 * Starts as two zeros, not -1. Until -1 is stored, state 13 in gameMode 3 or higher draws both
	 * portraits using frame 0.
	 */
	public static byte[] chosenIndices = new byte[2];

	private int[] colorTable;
	/**
	 * Drawn in states -6, -5 and -3. Only state -6 checks it for null, and it returns early in
	 * that case.
	 */
	private Image logoImage;
	/**
	 * Both images are loaded lazily on the first paint of state -5.
	 */
	private Image arrowsImage;
	private Image beatImage;
	/**
	 * Incremented on every paint of states 8, 13 and 18. Every tenth paint also advances bonus.
	 */
	private int animOffset = 0;

	/**
	 * gameState starts at -6, the logo intro. Values below -3 get a black fill instead of the
	 * background, and -8 gets the loading bar.
	 */
	public static byte gameState = -6, gameMode;
	public static int screenWidth, screenHeight;
	/**
	 * cursor has several meanings: menu selection, intro slide offset in state -5, letter index in
	 * state 15, selected cell in states 8 and 13, and a step index held at 3 or more in state 19.
	 */
	private int cursor = 0, introTimer = 0;
	public byte canContinue = 1;
	private int actionTimer = 0;
	/**
	 * slideX1, playerX and playerY are x positions for the sliding images of state -5.
	 */
	public int slideX1;
	public int playerX = 0;
	public int playerY = 0;
	/**
	 * Rewritten by most paint branches, so the labels always belong to the last state painted.
	 */
	public String leftSoftText = "", rightSoftText = "";
	/**
	 * Indexed [table][row]. State 3 picks the table with lastX. highScoreSlots picks the frame of
	 * the slot 0 strip drawn beside each row.
	 */
	public static int[][] highScores;
	public static String[][] highScoreNames;
	public static int[][] highScoreSlots; // character shown beside each score
	/**
	 * lastX has several meanings: loading progress in state -8, scroll offset in state 2, table
	 * index in state 3, a 0..5 cycle in state 13, and the reveal step in state 19.
	 */
	public static int lastX = 0;
	/**
	 * The name typed on the state 15 letter grid.
	 */
	public String messageText = "";
	/**
	 * Number of picks made. While it is below 2, state 13 shows string 69 plus pickCount as its
	 * header in gameMode 3 or higher.
	 */
	public int pickCount = 0;
	public AudioManager audioPlayer;
	/**
	 * Line height used to offset the stat bars and to size the message band in state 19.
	 */
	public static final int[] glyphHeights = { 13 };
	/**
	 * Cycles 0, 1, 2, 0 and so on, one step per ten grid paints.
	 */
	public static byte bonus = 0;

	/**
	 * Counts down once per paint in states 12 and 19. String messageId is overlaid for that many
	 * paints.
	 */
	public byte messageTimer = 0;
	public int messageId = 0;

	// Draws the screen that belongs to the current game state
	public void paintState(Graphics g) {
		// States above -3 share drawBackground. Lower states start from black, or from the loading
		// bar for state -8.
		if (gameState > -3) {
			drawBackground(g, 3);
		} else {
			if (gameState == -8)
			{
				leftSoftText = ""; rightSoftText = "";
				g.setColor(0);
				g.fillRect(0,0,screenWidth,screenHeight);
				// A row of squares every 10 px from x=10 to screenWidth-10. A square turns red
				// once lastX*(screenWidth-10)/120 passes its x. With screenWidth 176 and lastX 60
				// the threshold is 83, so the 8 squares at x=10..80 are red.
				int loadBarX = 10;
				for (int i = 10; i < screenWidth - 10; i+= loadBarX) {
					g.setColor(lastX * (screenWidth - 10) / 120 > i ? 0xFF0000 : 0xFFFFFF);
					g.fillRect(i - 4, screenHeight - 28, loadBarX - 1, loadBarX);
				}
				// Appends lastX%4 dots, so lastX 6 shows two dots and multiples of 4 show none.
				drawText(g,"Loading " + (new String("....")).substring(0, lastX %4),
				(screenWidth>>1) - 20,
				screenHeight - 42,Graphics.TOP | Graphics.LEFT,0xFFFFFF,0);
			}else 
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
		}

		// States with no case here show only the background or black fill drawn above.
		switch (gameState) {
			case -9:
			drawWrappedText(g, readString(11), screenWidth - 10, (screenWidth - 20) / 14, (screenHeight >> 1) - 50 - 10, 0);
			break;
			case -7:
			{
				drawWrappedText(g, readString(141), screenWidth, (screenWidth - 20) / 14, (screenHeight >> 1) - 50, 0);
				drawMenuItems(g, 17, 18, screenHeight >> 1);
				leftSoftText = readString(14); rightSoftText =  "";
			}
			break;
			case -6:
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Returns before the bars are drawn, so nothing but black shows until the logo is
			// available.
			if (logoImage == null) {
				return;
			}
			g.drawImage(logoImage, getWidth()/2, getHeight()/2 - 10, Graphics.VCENTER | Graphics.HCENTER);
			// loading bars grow from both bottom corners
			for (int i = 0; i < introTimer; i++) {
				g.setColor(0xFFFFFF);
				// Every 5 loop steps the bars move up a 15 px row, and their width grows 1 px
				// every 10 steps. The right bar mirrors the left from the right edge.
				g.fillRect(0, getHeight() - (i/5) * 15, (i/10), 10);
				g.fillRect(getWidth()-2 - i/10, getHeight() - (i/5) * 15, (i/10), 10);
			}
			break;
			case -5:
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				// A failed load is swallowed, leaving the field null, and the next paint tries
				// again.
				if (arrowsImage == null) {
					try {
						arrowsImage = Image.createImage("/arrows.png");
					} catch (Exception e) {}

				}
				if (beatImage == null) {
					try {

						beatImage = Image.createImage("/beatthis.png");
					} catch (Exception e) {}
				}
				// Sleeps 10 ms inside every paint of this state.
				try { Thread.sleep(10); } catch (Exception e) {}
				g.drawImage(logoImage, getWidth()/2, getHeight()/2 - 10, Graphics.VCENTER | Graphics.HCENTER);
			
				// Four elements appear in turn, at introTimer 0, 4, 10 and 15. Each one is clipped
				// to a window that moves with its position field.
				if (introTimer >= 0) { g.setClip(slideX1 - 25 + 8, 123, 55, 11); g.drawImage(beatImage, slideX1 - 25 + 8, 123, Graphics.TOP | Graphics.LEFT); g.setClip(0,0,getWidth(),getHeight());}
			
				if (introTimer > 3) {g.setClip(cursor - 35, 142, 34, 15);
				g.drawImage(arrowsImage, cursor - 35, 142, Graphics.TOP | Graphics.LEFT); g.setClip(0,0,getWidth(),getHeight()); } 

				// The image is drawn 55 px left of its clip window, so this copy shows beatImage
				// columns 55..109 rather than 0..54.
				if (introTimer > 9) { g.setClip(playerX - 25, 123, 55, 11); g.drawImage(beatImage, playerX - 55 - 25, 123, Graphics.TOP | Graphics.LEFT); g.setClip(0,0,getWidth(),getHeight()); }
				if (introTimer > 14) { g.setClip(playerY - 35, 142, 34, 15);
				// The image is drawn 33 px left of the clip, so this copy shows arrowsImage
				// columns 33..66.
				g.drawImage(arrowsImage, playerY - 33 - 35, 142, Graphics.TOP | Graphics.LEFT); g.setClip(0,0,getWidth(),getHeight()); }
			// slide-in positions per intro frame
			switch (introTimer) {
				// Positions are assigned after drawing, so each takes effect on the next paint.
				// introTimer itself is not changed in this method.
				case 0: 
				slideX1 = 0;
				break;
				case 1:
				slideX1 = 16;
				break;
				case 2:
				slideX1 = 32;
				break;
				case 3:
				cursor = 0;
				break;
				case 4: 
				cursor = 23;
				break;
				case 5:
				cursor = 63;
				break;
				case 6: 
				cursor = 103;
				break;
				case 7: cursor = 123;
				break;
				// playerX moves 148 down to 88 and settles back at 98, a small bounce. playerY
				// likewise passes 122 and settles at 119.
				case 8: playerX = 148;
				break;
				case 9:
				playerX = 128;
				break;
				case 10:
				playerX = 108;
				break;
				case 11:
				playerX = 98;
				break;
				case 12:
				playerX = 88;
				break;
				case 13:
				playerX = 98;
				break;
				case 14:
				playerY = 0;
				break;
				case 15: 
				playerY = 19;
				break;
				case 16: 
				playerY = 49;
				break;
				case 17: 
				playerY = 99;
				break;
				case 18: playerY = 119;
				break;
				case 19:
				playerY = 122;
				break;
				case 20: playerY = 119;
				break;
			}
			
			break;			
			case -3:
				g.drawImage(logoImage, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
				// The prompt shows only while nowMillis()/2 is even, which makes it blink.
				if ((nowMillis() / 2) % 2 == 0) 
				{
				drawText(g, readString(142), (screenWidth >> 1), screenHeight - 20-3,Graphics.HCENTER | Graphics.TOP,0xffffff,0);
				}
				rightSoftText = ""; leftSoftText = "";
			break;

			case 0:
			drawMenuItems(g, 0, 5, (screenHeight >> 1) + 10);
			leftSoftText = readString(14); rightSoftText =  "";
			break;
			case 2: {
				if (((nowMillis() / 2) % 2) == 0) {
					// The bottom marker shows while lastX is below 80, and the top one, flipped
					// vertically, while lastX is above 0.
					if (lastX < 80) g.drawImage(images[3], screenWidth >> 1, screenHeight - 28 + 4, Graphics.HCENTER | Graphics.TOP);
					if (lastX > 0) g.drawRegion(images[3],0,0,images[3].getWidth(),images[3].getHeight(),Sprite.TRANS_MIRROR_ROT180,screenWidth >> 1, 17,Graphics.HCENTER | Graphics.TOP);
				}

				// help text scrolls up with lastX; a line ending in "right" is split in two
				StringBuffer helpLine = new StringBuffer(0); int t = 0;
				for (int i = 56; i <= 68; i++) {
					if (i < 68) {
						helpLine.setLength(0);
						helpLine.append(getKeyName(i - 56) + " " + readString(i));
						if (28 + (i - 56) * 14 - lastX >= 23 && 28 + (i - 56) * 14 - lastX <= 120) {
							// Split lines show characters 0..13, then the rest from index 15,
							// indented, one line lower. t adds 14 for every later line, and only
							// once the split line is visible.
							if (helpLine.toString().endsWith("right")) {
								t += 14;
								drawText(g, helpLine.toString().substring(0, 14), screenWidth >> 1, 28 + (i - 56) * 14 - lastX + 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
								drawText(g, "     " + helpLine.toString().substring(15), screenWidth >> 1, t + 28 + (i - 56) * 14 - lastX + 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
							} else
								drawText(g, helpLine.toString(), screenWidth >> 1, t + 28 + (i - 56) * 14 - lastX + 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
						
						}
					} else if (28 + (i - 56) * 14 - lastX >= 23 && 28 + (i - 56) * 14 - lastX <= 120) {
						// The last string splits at 14 without skipping a character, and its
						// second half is drawn 12 px lower.
						drawText(g, readString(i).substring(0, 14), screenWidth >> 1, 28 + (i - 56) * 14 - lastX + 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
						drawText(g, readString(i).substring(14), screenWidth >> 1, 40 + (i - 56) * 14 - lastX + 5, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
					}
					
				}
				
				// screenHeight>>7 is 0 below 128 px and 1 for 128..255, so titles sit at the very
				// top.
				drawText(g, readString(1), screenWidth >> 1, screenHeight >> 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
				
				leftSoftText = "";
				rightSoftText = readString(15); }
			break;

			case 6:
			case 14:
			// States 6 and 14 share this screen.
			drawText(g, readString(23), screenWidth >> 1, (screenHeight >> 2) + 14 + 10, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawMenuItems(g, 17, 18, (screenHeight >> 1) + 20);
			leftSoftText = readString(14); rightSoftText = "";
			break;
			case 5:
			drawMenuItems(g, 6, 7, screenHeight >> 1);
			leftSoftText = readString(14); rightSoftText = readString(15);
			break;
			case 4:
			drawMenuItems(g, 27, 29, screenHeight >> 1);
			// cursor 3 selects the volume row and turns its line and label white. Otherwise they
			// are yellow and orange.
			g.setColor(cursor != 3 ? 0xFFCC00 : 0xFFFFFF );
			g.drawLine((screenWidth >> 1) - 5 + 10, (screenHeight >> 1) + 15 + 10, (screenWidth >> 1) - 5 + 10 + 50, (screenHeight >> 1) + 15 + 10);
			// volume scale, the marker sits on the current volume
			for (int i = 0; i <= 5; i++) {
				// The marker appears only when volume is exactly a multiple of 20 from 0 to 100.
				// The 6 ticks, 10 px apart, span the 50 px line.
				if (i * 20 == AudioManager.volume) {
					g.drawImage(images[3],(screenWidth >> 1) - 5 + 10 + i * 10, (screenHeight >> 1) + 15 + 13, Graphics.HCENTER | Graphics.TOP);
				} 
				g.drawLine((screenWidth >> 1) - 5 + 10 + i * 10, (screenHeight >> 1) + 15 + 20, (screenWidth >> 1) - 5 + 10 + i * 10, (screenHeight >> 1) + 15 + 5 + 20);
			}
			drawText(g, readString(148), (screenWidth >> 1) - 30, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP, cursor != 3 ? 0xF5A533 : 0xFFFFFF, 0);
			drawText(g, readString(3), screenWidth >> 1, screenHeight >> 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);

			leftSoftText = readString(14); rightSoftText = readString(15);
			break;
			case 7:
			drawText(g, readString(8), screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawWrappedText(g, readString(12), screenWidth - 24, (screenWidth - 42) / 14 -1 , 36, 0);
			rightSoftText = readString(16);
			leftSoftText = readString(20);
			break;
			case 8: {

			// Post-increment tests the old value, so bonus steps when animOffset is 0, 10, 20 and
			// so on.
			if (animOffset++ % 10 == 0) {
					bonus = bonus < 2 ? ++bonus : (byte) 0;
			}

			g.setClip(0,0,screenWidth,screenHeight);

			int bx = 8; int bs = 4;
			for (int cellIndex = 0; cellIndex < 5; cellIndex++) {
				// Cell cellIndex sits at bx + cellIndex*(cellSize+bs), and the image is shifted so the clip
				// shows columns cellIndex*(cellSize+1). With cellSize 20 and bs 4, cell 2 is at x=56 and
				// shows image columns 42..61.
				g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49,cellSize, cellSize + 3);
				g.drawImage(images[0],bx + (cellIndex) * bs + cellIndex * - 1,screenHeight-49,Graphics.TOP | Graphics.LEFT);
				// Locked cells draw a second slice over the portrait. Its offset works out to
				// 5*cellSize+5 image columns left of the cell for every cellIndex, so with cellSize 20
				// each locked cell shows columns 105..125, the same overlay tile.
				if (cellIndex > maxUnlocked) {
					g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49,cellSize+1, cellSize + 3);
					g.drawImage(images[0],bx + (cellIndex) * bs + -5 - (5 - cellIndex) * cellSize,screenHeight-49,Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0xFFFF00);
			// The frame sits at bx+cursor*(cellSize+bs). cursor 2 gives x=56, matching the cell.
			animFrame = (animFrame + 1) % 6;
			if (animFrame < 3) {g.drawRect(bx + cellSize * cursor + (cursor) * bs,screenHeight-49,cellSize - 1, cellSize + 2);}
			g.setClip(0,0,screenWidth,screenHeight);

			// Strings 50+n and 85+n are the name and text for cell n. States 13 and 18 use them
			// the same way.
			drawText(g, readString(50 + cursor), screenWidth >> 1, 28, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			drawWrappedText(g, readString(85 + cursor), screenWidth -  30, 4, 42, 0);
			drawText(g, readString(101), screenWidth >> 1, screenHeight >> 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			rightSoftText = readString(16);
			leftSoftText = readString(20);

			break;}
			case 3:
			// lastX picks the table and its title string 43+lastX. Table 1 appends string 147 to
			// each score and shifts it 10 px right.
			drawText(g, readString(lastX + 43), screenWidth >> 1, 28, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			// The row count comes from table 0, so every table needs at least that many entries.
			for (int i = 0; i < highScoreNames[0].length; i++) {
				int titleY = 42 + i * 20;
				drawText(g, highScoreNames[lastX][i], 42, titleY + 3, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
				drawText(g, "" + highScores[lastX][i] + (lastX == 1 ? " " + readString(147) : ""), screenWidth - 20 +  (lastX == 1 ? 10 : 0)  , titleY + 3, Graphics.TOP | Graphics.RIGHT, 0xF5A533, 0);
				// A frame is a sixth of the strip. With a 120 px strip, frame 2 is drawn at x=-25
				// and the 19 px clip from x=15 shows columns 40..58.
				int cs = images[0].getWidth() / 6;
				g.setClip(15,titleY + 2,cs - 1,images[0].getHeight() - 6);
				g.drawImage(images[0], 15 - highScoreSlots[lastX][i] * cs, titleY - 3, Graphics.TOP | Graphics.LEFT);
				g.setClip(0,0,screenWidth,screenHeight);
			}
			if ((nowMillis() / 2) % 2 == 0) {
				// The blinking marker points right on table 0 and, mirrored, left on table 1.
				if (lastX == 0) g.drawImage(images[8], (screenWidth>>1)+40, 30, Graphics.TOP | Graphics.LEFT);
				else if (lastX == 1) g.drawRegion(images[8], 0,0,images[8].getWidth(),images[8].getHeight(),Sprite.TRANS_MIRROR, (screenWidth>>1)-40, (30), Graphics.TOP | Graphics.LEFT);
			}
			drawText(g, readString(2), screenWidth >> 1, screenHeight >> 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);

			leftSoftText = "";
			rightSoftText =  readString(15);
			break;
			case 21:
			drawWrappedText(g, readString(13), screenWidth - 24, (screenWidth - 42) / 14 -1 , 36, 0);
			drawText(g, readString(6),screenWidth >> 1,screenHeight >> 7,Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			leftSoftText = ""; rightSoftText = readString(16);
			break;
			case 22:
			drawWrappedText(g, readString(9), screenWidth - 24, (screenWidth - 42) / 14 -1 , 36, 0);
			drawText(g, readString(7),screenWidth >> 1,screenHeight >> 7,Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			leftSoftText = ""; rightSoftText = readString(16);
			break;
			case 13: {
				// Advanced every paint and wrapped to 0..5. It drives the pulsing colours of maxed
				// stats below.
				lastX ++;
				lastX %= 6;
				drawCenteredImage(g, images[9 + cursor]);
				if (animOffset++ % 10 == 0) {
					bonus = bonus < 2 ? ++bonus : (byte) 0;
				}
				g.setClip(0,0,screenWidth,screenHeight);
				int bx = 8; int bs = 4;
				for (int cellIndex = 0; cellIndex < 5; cellIndex++) {
					// The same grid as state 8, 7 px lower, with clips 1 px wider.
					g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49 + 7,cellSize+1, cellSize + 4);
					g.drawImage(images[0],bx + (cellIndex) * bs + cellIndex * - 1,screenHeight-49 + 7,Graphics.TOP | Graphics.LEFT);

					// The highlight is drawn inside the loop. For a locked cursor cell, the
					// overlay drawn next paints over it.
					if (cellIndex == cursor) {
						g.setClip(0,0,screenWidth,screenHeight);
						g.setColor(0xFFFF00);
						animFrame = (animFrame + 1) % 6;
						if (animFrame < 3) {g.drawRect(bx + cellSize * cursor + (cursor) * bs,screenHeight-49 + 7,cellSize - 1, cellSize + 2);}
					}
					if (cellIndex > maxUnlocked) {
						g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49 + 7,cellSize+1, cellSize + 4);
						g.drawImage(images[0],bx + (cellIndex) * bs + -5 - (5 - cellIndex) * cellSize,screenHeight-49 + 7,Graphics.TOP | Graphics.LEFT);
					}
				}
				drawText(g, readString(50 + cursor), screenWidth >> 1, 23, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
				// stat bars of the selected character
				g.setColor(0xFFFF00);
				// Bar width is stat*(screenWidth/4)/5, so 5 fills the quarter. With screenWidth
				// 176 the quarter is 44 and stat 3 gives 26 px. Bars are 24 px apart.
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[0] + 0 - 7, statA[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[0] + 24 - 7, statB[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[0] + 48 - 7, statC[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + glyphHeights[0] + 72 - 7, statD[cursor] * (screenWidth >> 2) / 5, 5);
				g.setColor(0xFFFFFF);
				for (int i = 0; i < 4; i++) {

					int value = statA[cursor]; 
					if (i == 1) value = statB[cursor];
					if (i == 2) value = statC[cursor];
					if (i == 3) value = statD[cursor];

					drawText(g, readString(90 + i), screenWidth >> 1, (screenHeight >> 2) + i * 2 * 12 - 7, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);

					// a maxed stat gets a pulsing frame
					if (value != 5) g.setColor(0x660000);
					else {
						// Over six paints the frame colour steps from orange to black, then
						// repeats. Non-maxed stats keep 0x660000.
						switch(lastX) {
							case 0: g.setColor(0xFF8C24); break;
							case 1: g.setColor(0xFF6600); break;
							case 2: g.setColor(0xFF0000); break;
							case 3: g.setColor(0x990000); break;
							case 4: g.setColor(0x660000); break;
							case 5: g.setColor(0x000000); break;
						}
					}
					// The frame is 1 px larger than a full bar on each side.
					g.drawRect((screenWidth >> 1) - 1, (screenHeight >> 2) + glyphHeights[0] + i * 2 * 12 - 1 - 7, (screenWidth >> 2) + 1, 6);
				}
				
				int portraitWidth = images[0].getWidth() / 6;
				// -1 in chosenIndices means no pick; portraits are drawn only when gameMode is 3
				// or more.
				if (chosenIndices[0] != -1 && gameMode >= 3) {
					g.setClip(0,30,portraitWidth,40);
					g.drawImage(images[0], 0 - chosenIndices[0] * portraitWidth, 30, Graphics.TOP | Graphics.LEFT);
				}
				if (chosenIndices[1] != -1 && gameMode >= 3) {
					g.setClip(screenWidth - portraitWidth - 1,30,portraitWidth,40);
					// Mirroring reverses the strip, so anchoring its right edge
					// chosenIndices[1]*portraitWidth past the screen lands that frame exactly in
					// the clip at screenWidth-portraitWidth-1.
					g.drawRegion(images[0], 0,0,images[0].getWidth(),images[0].getHeight(),Sprite.TRANS_MIRROR,(screenWidth + chosenIndices[1] * portraitWidth) - 1, 30, Graphics.TOP | Graphics.RIGHT);
				}
				g.setClip(0,0,screenWidth,screenHeight);
				
				// In gameMode 3 or higher, no header shows after two picks. Other modes always
				// show string 69.
				if (gameMode >= 3) {
					if (pickCount < 2) {
						drawText(g, readString(69 + pickCount), screenWidth >> 1, 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
					}
				} else {
					drawText(g, readString(69), screenWidth >> 1, 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
				}

				if (((nowMillis() / 2)) % 2 == 0) {
					// Each side marker shows only while the cursor can still move that way.
					if (cursor > 0) { g.drawRegion(images[8], 0,0,images[8].getWidth(),images[8].getHeight(),Sprite.TRANS_MIRROR,1,5+screenHeight-42,Graphics.TOP | Graphics.LEFT);}
					if (cursor < maxUnlocked) {	g.drawImage(images[8], screenWidth-4, 5+screenHeight-42, Graphics.TOP | Graphics.LEFT); }
				}

					leftSoftText = readString(14); rightSoftText = readString(16);
			break;}
			case 12:
			// A negative savedGame[0] starts the menu at item 43 instead of 42.
			drawMenuItems(g, savedGame[0] < 0 ? 43 : 42, 46, (screenHeight >> 1));
			leftSoftText = readString(14); rightSoftText = readString(15);
			// Blanks a 70 px band for the message. It lasts as many paints as messageTimer started
			// at.
			if (messageTimer > 0) {
				g.setColor(0);
				g.fillRect(0, (screenHeight >> 1) - 42, screenWidth, 70);
				drawWrappedText(g, readString(messageId), screenWidth - 24,(screenWidth - 42) / 14, (screenHeight >> 1) - 28, 0);
				messageTimer --;
			}
			break;
			case 18: {
			// The highlight and texts follow chosenIndices[1] here, not cursor.
			int bx = 8; int bs = 4;
			if (animOffset++ % 10 == 0) {
				bonus = bonus < 2 ? ++bonus : (byte) 0;
			}

			g.setClip(0,0,screenWidth,screenHeight);

			for (int cellIndex = 0; cellIndex < 5; cellIndex++) {
				g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49,cellSize, cellSize + 3);
				g.drawImage(images[0],bx + (cellIndex) * bs + cellIndex * - 1,screenHeight-49,Graphics.TOP | Graphics.LEFT);
				// This screen locks by opponentIndex+1 rather than maxUnlocked; once maxUnlocked
				// reaches 4 no cell is locked.
				if (maxUnlocked < 4 && cellIndex > opponentIndex + 1) {
					g.setClip(bx + (cellIndex * cellSize + (cellIndex == 0 ? 0 : cellIndex * bs)),screenHeight-49,cellSize+1, cellSize + 3);
					g.drawImage(images[0],bx + (cellIndex) * bs + -5 - (5 - cellIndex) * cellSize,screenHeight-49,Graphics.TOP | Graphics.LEFT);
				}

			}
			g.setClip(0,0,screenWidth,screenHeight);
			g.setColor(0xFFFF00);
			animFrame = (animFrame + 1) % 6;
			if (animFrame < 3) {g.drawRect(bx + cellSize * chosenIndices[1] + (chosenIndices[1]) * bs,screenHeight-49,cellSize - 1, cellSize + 2);}

			drawText(g, readString(102), screenWidth >> 1,screenHeight >> 7,Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);

			
			drawText(g, readString(50 + chosenIndices[1]), screenWidth >> 1, 28, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			
			drawWrappedText(g, readString(85 + chosenIndices[1]), screenWidth -  30, 4, 42, 0);
			rightSoftText = "";
			leftSoftText = readString(20);

			// The right soft key appears only when all four conditions hold.
			if (savedGame[0] < 0 && opponentIndex == 0 && canContinue == 1 && gameMode == 0 ) {
				rightSoftText = readString(16);
			}
			
break;}
			case 15:
			int letterX = (screenWidth >> 3) + 30; int letterY;
			letterY = screenHeight>>2;
				letterY += 10;
				// letter grid, nine letters per row
				for (int letterIndex = 0; letterIndex < 26; letterIndex++) {
				// 26 letters from 'A' (65), nine per row. With screenWidth 176 a row starts at
				// x=22 and steps 132/9 = 14 px; letterY grows 14 before the first row, so row one is at
				// screenHeight/4+24.
				if ((letterIndex % 9) == 0) { letterY += 14; letterX = screenWidth >> 3; }
				else letterX += (screenWidth*6/8)/9;

				// The selected letter is drawn only on even blink phases, so it flashes in orange.
				// Others are drawn white.
				if (cursor == letterIndex) {
					if ((nowMillis() / 2) % 2 == 0) {
						drawText(g, "" + (char)(letterIndex+65), letterX, letterY, Graphics.TOP | Graphics.LEFT, cursor != letterIndex ? 0xFFFFFF : 0xF5A533, 0);
					}
				} else {
					drawText(g, "" + (char)(letterIndex+65), letterX, letterY, Graphics.TOP | Graphics.LEFT, cursor != letterIndex ? 0xFFFFFF : 0xF5A533, 0);
				}

			}

			// A 43 by 15 box around the typed name, with a blinking caret appended.
			g.drawRect((screenWidth >> 1) - 20 - 2, (screenHeight >> 1) - 2 + 30, 43, 15);
			drawText(g, messageText + ((nowMillis() / 2) % 2 == 0 ? "|" : ""),(screenWidth >> 1) - 20 , (screenHeight >> 1) + 30, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
			leftSoftText = readString(22);
			// Confirm is offered only once at least one letter is typed.
			if (messageText.length() > 0) rightSoftText = readString(21);
			else rightSoftText = ""; break;
			case 16:
			drawMenuItems(g, 47, 49, screenHeight >> 1);
			leftSoftText = readString(14); rightSoftText = readString(16);
			break;
			case 17:
			drawMenuItems(g, 95, 96, screenHeight >> 1);
			leftSoftText = readString(14); rightSoftText = readString(16);
			break;
			case 19:
			{
				// cursor is raised to at least 3 on every paint. At 10 or more the body is skipped
				// and only the black fill shows.
				if (cursor < 3) cursor = 3;

				if (cursor < 10) {
				if (((nowMillis() / 2) % 2) == 0 && lastX < 11) { g.drawImage(images[3], screenWidth >> 1, screenHeight - 28 - 3 + 5 + 4, Graphics.HCENTER | Graphics.TOP); }
				// keys are revealed one by one as lastX advances
				for (int i3 = 56; i3 <= 67; i3++) {
					// Line k sits at 28+k*14-lastX*14/4. The multiply happens first, so lastX 4
					// scrolls 14 px. Lines are kept within 28..screenHeight-28.
					if (28 + (i3 - 56) * 14 - lastX * 14 / 4 >= 28 && 28 + (i3 - 56) * 14 - lastX * 14 / 4 <= screenHeight - 28) {
						// && binds tighter than ||, so only the current key blinks. Keys beyond
						// lastX show "?".
						if (((nowMillis() / 2) % 2) == 0 && lastX == i3 - 56 || lastX != i3 - 56) {
							drawText(g, (i3 - 56) > lastX ? "?" : getKeyName(i3 - 56), screenWidth >> 3, 28 + (i3 - 56) * 14 - lastX * 14 / 4 - 5, Graphics.TOP | Graphics.LEFT, lastX == i3 - 56  ? 0xFFFFFF : 0xF5A533, 0);
						}
						drawText(g, readString(i3), (screenWidth >> 2) + 5, 28 + (i3 - 56) * 14 - lastX * 14 / 4 - 5, Graphics.TOP | Graphics.LEFT, 0xF5A533, 0);
					}
				}
				rightSoftText = readString(144);
				leftSoftText = "";
				// The left soft key appears only at lastX 11, the last key.
				if (lastX == 11) leftSoftText = readString(22);
				if (messageTimer > 0) {
				messageTimer --;
				g.setColor(0);
				g.fillRect(0, screenHeight>>1, screenWidth, glyphHeights[0]);
				drawText(g, readString(messageId), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
				}
				}  } 
			break;
			case 20:
			drawWrappedText(g, readString(140),screenWidth - 25, (screenWidth - 20) / 14, (screenHeight >> 1) - 30, 0);
			drawMenuItems(g, 17, 18, screenHeight - 70 + 18);
			leftSoftText = readString(14); rightSoftText = "";
			break;
			case 23:
			// Mod 16 with animFrame/2%2 toggles the selected option every 2 paints.
			animFrame = (animFrame + 1) % 16;
			for (int i = 30; i <= 31; i++) {
				if (cursor != i - 30 || animFrame / 2 % 2 == 0) {
					if (i == 30) {
						// String 30 is split at 10 and string 31 at 8, each skipping the split
						// character. The selected option drops 1 px.
						drawText(g, readString(i).substring(0, 10), screenWidth >> 1, -10 + ((screenHeight >> 1) - 14 - 7) + (i - 30) * 14 + (cursor == i - 30 ? 1 : 0), Graphics.HCENTER | Graphics.TOP, cursor == i - 30 ? 0xFFFFFF : 0xF5A533, 0);
						drawText(g, readString(i).substring(11), screenWidth >> 1, 2 + ((screenHeight >> 1) - 14 - 7) + (i - 30) * 14 + (cursor == i - 30 ? 1 : 0), Graphics.HCENTER | Graphics.TOP, cursor == i - 30 ? 0xFFFFFF : 0xF5A533, 0);
					} else {
						drawText(g, readString(i).substring(0, 8), screenWidth >> 1, 8 + ((screenHeight >> 1) - 14 - 7) + (i - 30) * 14 + (cursor == i - 30 ? 1 : 0), Graphics.HCENTER | Graphics.TOP, cursor == i - 30 ? 0xFFFFFF : 0xF5A533, 0);
						drawText(g, readString(i).substring(9), screenWidth >> 1, 20 + ((screenHeight >> 1) - 14 - 7) + (i - 30) * 14 + (cursor == i - 30 ? 1 : 0), Graphics.HCENTER | Graphics.TOP, cursor == i - 30 ? 0xFFFFFF : 0xF5A533, 0);
					}
				}
			}
			leftSoftText = readString(14); rightSoftText = readString(16);
			break;
			case 24: {
			// gameMode 4, 5 and 6 select strings 47..49 and 128..130.
			drawText(g, readString(47 + gameMode - 4), screenWidth >> 1, screenHeight >> 7, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			drawWrappedText(g, readString(128 + gameMode - 4), screenWidth - 20, (screenWidth - 42) / 14, 44, 0);

			// Only gameMode 6 shows the time picker.
			if (gameMode == 6) {
				g.setColor(0xFFFFFF);
				g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 15, 30, 25);
				drawText(g, "" + roundTimeSeconds, screenWidth >> 1, (screenHeight >> 1) + 20, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);

				if ((nowMillis() / 2) % 2 == 0) {
					// roundTimeSeconds is kept in 60..180; each arrow shows only while a step remains in
					// that direction, and transform 3 turns it 180 degrees.
					if (roundTimeSeconds > 60) g.drawImage(images[3],(screenWidth>>1) - 2,(screenHeight>>1) + 28 + 15, Graphics.TOP | Graphics.LEFT);
					if (roundTimeSeconds < 180) g.drawRegion(images[3],0,0,images[3].getWidth(),images[3].getHeight(), Sprite.TRANS_ROT180,(screenWidth>>1) - 2,(screenHeight>>1) - 7 + 15, Graphics.TOP | Graphics.LEFT);
				}

				drawText(g, readString(149), (screenWidth >> 1) + 20, (screenHeight >> 1) + 22, Graphics.TOP | Graphics.LEFT, 0xF5A533, 0);
			}
			leftSoftText = readString(20); rightSoftText = readString(16);
			break;}
			case 25:
			// Literal text here, unlike the readString lookups elsewhere.
			drawText(g, "Do you want", screenWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawText(g, "to overwrite", screenWidth >> 1, 62, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawText(g, "previous saved", screenWidth >> 1, 74, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawText(g, "tournament?", screenWidth >> 1, 86, Graphics.HCENTER | Graphics.TOP, 0xF5A533, 0);
			drawMenuItems(g, 17, 18, (screenHeight >> 1) + 28 + 10);
			leftSoftText = readString(14);
			rightSoftText = "";
			break;
			case 26: // score summary
			// gameMode 0 shows four rows from strings 134..137 plus the total. gameMode 2 shows
			// only finalScore with string 147.
			if (gameMode == 0) {
				for (int summaryRow = 0; summaryRow <= 3; summaryRow++) {
					String s = readString(134 + summaryRow ) + " ";
					switch(summaryRow) {
						// Shown points are derived: speedBonus counts 1000, timeBonus and accuracyBonus 10,
						// chainBonus 500. timeBonus 7 shows 70.
						case 0: s += "" + (speedBonus * 1000); break;
						case 1: s += "" + (timeBonus * 10); break;
						case 2: s += "" + (accuracyBonus * 10); break;
						case 3: s += "" + (chainBonus * 500); break;
					}
				

					// Rows 0 to 2 split at the first ':', so strings 134..136 must contain one.
					// The label goes at x=11, and the colon and value go at centre+23. Row 3
					// splits at fixed index 8, skipping it, and its value sits at (48,101).
					int colonIndex = s.indexOf(':');
					if (summaryRow == 3) { drawText(g, s.substring(0,8 ), 31 , 70 + summaryRow* 14 - 25 , Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
					drawText(g, s.substring(9), 48, 101, Graphics.TOP | Graphics.LEFT, 0xffffff, 0); }
					else

					{ drawText(g, s.substring(0,colonIndex ), 11 , 70 + summaryRow* 14 - 25 , Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
					drawText(g, s.substring(colonIndex), (screenWidth >> 1) + 25 - 2, 70 + summaryRow* 14 - 25, Graphics.TOP | Graphics.LEFT, 0xffffff, 0); }

				}
				// The total label and finalScore share one baseline, 55 px above the bottom.
				drawText(g, readString(143),(screenWidth >> 1) - 40 + 24  , screenHeight - 70 + 15, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
				drawText(g, "" + finalScore,(screenWidth >> 1) + 24, screenHeight - 70 + 15, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
			}
			if (gameMode == 2) {
				drawText(g, finalScore + "  " + readString(147),screenWidth >> 1 ,screenHeight >> 1,Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
			}
			// Only the left soft key is offered on the summary.
			rightSoftText = "";
			leftSoftText = readString(20);
			break;
		}
	}
	
}
