/*
 * Drives the intro, loading and menu screens of a full-screen canvas, resets match state, and
 * loads maps, characters and effects into the Engine held in engine. runIntro steps gameState
 * through its stages, changing gameState and cursorIndex between repaint calls so each repaint
 * shows the current stage. loadMap fills the map fields and then always calls loadEffects.
 * loadEffects reloads a character channel through loadSheet only when it is missing or sized for
 * another character. Both read the static choices array to pick what to load.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements Runnable
{
	private int framesSinceResume=0;
	public static int loadTotal = 0;
	public static int loadProgress = 0;
	public static int hitFlash = 0;
	
	private int selectionBlink=0;
	private int timeBonus=0;
	private int matchesWon=0;
	private Midlet midlet;
	
	private static int[] chainCounts;
	private static int chainTotal;
	private static int score = 0;
	private static int coins = 0;
	private boolean keepProgress=false;
	private static int jumpStep = 0;
	private static Image[] images;
	private byte ladderStage=-1;
	public static byte[] choices=new byte[2];
	private Image titleImage;
	private Image arrowsImage;
	private Image beatImage;
	private Engine engine;
	public static Thread gameThread;
	public static boolean stopRequested=false;

	public static byte gameState = 0;
	private static byte mode;
	public static int screenWidth;
	public static int screenHeight;
	
	private int currentItem = 0;
	public static byte soundMode = 2;
	private int[] inputBuffer;
	private byte[][] keyHistory;
	
	public static int[][] playerStats=new int[2][18];
	
	private byte[] code;
	private int phaseTimer=0;
	private byte roundNumber=1;
	private byte[] roundWins={0, 0};
	private static int[] fighterHeights={76, 79, 76, 90, 80};
	private int floorY;
	public static int cursorIndex = 0;
	private AudioPlayer audio;
	private int[] attackBuffer=new int[4];
	public static final short[] dataCounts= { 84, 60, 63, 71, 81 };
	private static short[] effectPartCounts={39, 27, 40, 30, 37 };
	public static final short[] spriteOriginX = {55, 65, 65, 65, 63};
	public static final short[] spriteOriginY ={ 55, 73, 75, 75, 75 };
	public static final short[] spriteCounts;
	static byte replayState;
	static byte activePlayer;
	private static byte blinkFrame;
	private byte messageTicks=0;
	private byte selectionStep=0;
	
	private void loadMap()
	{
		try
		{
			// In mode 0 the map comes from ladderStage; in other modes a clock-based value picks map
			// 0 or 1.
			if(mode==0)
				engine.mapIndex=(byte)(ladderStage%2);
			else
				engine.mapIndex=(byte)(Math.abs((int)System.currentTimeMillis())/13%2);
			engine.loadTiles("60til"+engine.mapIndex+".png");
			DataInputStream dIn=new DataInputStream(getClass().getResourceAsStream("/map"+engine.mapIndex));
			//Map size is stored as powers of two, in tiles of 8 pixels
			engine.mapColumns=(short)(1<<dIn.readUnsignedByte());
			engine.mapRows=(short)(1<<dIn.readUnsignedByte());
			// Pixel size is tiles times 8, so a stored byte of 5 gives 32 columns and 256 pixels.
			engine.mapPixelWidth=engine.mapColumns<<3;
			engine.mapPixelHeight=engine.mapRows<<3;
			// The old map is dropped before the new one is allocated, so the two are never held at
			// the same time.
			engine.mapData=null;
			engine.mapData=readShorts(dIn, engine.mapColumns*engine.mapRows);
			// A map 512 pixels high gives a scroll limit of 262.
			floorY=engine.mapPixelHeight-250;
			engine.boundLeft=0;
			engine.boundRight=engine.mapPixelWidth;
			dIn.close();
		}
		catch (Exception e)
		{
		}
		// A failed read is ignored, and effects are still loaded.
		loadEffects();
	}
	
	private void resetGame()
	{
		hitFlash=0;
		chainCounts=new int[9];
		chainTotal=0;
		score=0;
		coins=0;
		selectionStep=0;
		inputBuffer=new int[2];
		keyHistory=new byte[2][4];
		code=new byte[4];
		Random random=new Random();
		initTimers();
		//Four digits '0'-'8', none equal to the one before it
		for(int i=0;i<4;i++)
		{
			// Values 48 to 56 are the characters '0' to '8'. On a repeat, decrementing i makes the
			// loop redraw the same slot.
			code[i]=(byte)(Math.abs(random.nextInt())%9+48);
			if(i>0 && code[i]==code[i-1])
				i--;
		}
		messageTicks=0;
		blinkFrame=0;
		replayState=0;
		activePlayer=1;
		// roundNumber and roundWins survive a reset only when keepProgress was set. It is cleared right
		// after, so the next reset starts fresh.
		if(!keepProgress)
		{
			roundNumber=1;
			roundWins=new byte[]{0, 0};
		}
		keepProgress=false;
		initState();
		attackBuffer=new int[]{0, 0, 0, 0};
	}

	private void runIntro()
	{
		syncRecordStore(1);
		gameState = -5;
		try
		{
			arrowsImage=Image.createImage("/arrows.png");
			beatImage=Image.createImage("/beatthis.png");
		}
		catch (Exception e1)
		{
			
		}
		phaseTimer=0;
		// The splash stage lasts 150 loop passes, not a fixed time, and repaints only while the
		// canvas is shown.
		while(phaseTimer++<150)
			if(isShown())
			{
				repaint();
				serviceRepaints();
			}
		try {
			for (int i = 0; i < 5; i++)
				images[i]=Image.createImage("/interface"+i+".png");
		} catch (Exception e) {
			
		}
		
		// During loading, cursorIndex serves as the progress value. It starts at 8 and becomes 19,
		// then reaches 99 after the 16 images at 5 each.
		gameState=-8;
		cursorIndex=8;
		repaint();
		serviceRepaints();
		cursorIndex+=11;
		repaint();
		serviceRepaints();
		
		int i = 5;
		try {
			for( ; i < 21; i++)
			{
				images[i]=Image.createImage("/interface"+i+".png");
				cursorIndex+=5;
				repaint();
				serviceRepaints();
			}
			images[26] = Image.createImage("/interface26.png");
			titleImage=Image.createImage("/title.png");
			
			// Starting from 99, this runs 77 times at 100 ms, about 7.7 seconds. Any load failure
			// above skips it.
			while(cursorIndex++<176)
			{
				repaint();
				serviceRepaints();
				Thread.sleep(100L);
			}
		} catch (Exception e)
		{
		}
		
		gameState=-9;
		phaseTimer=0;
		while(phaseTimer++<150)
			if(isShown())
			{
				repaint();
				serviceRepaints();
			}
		phaseTimer=0;
		gameState=-7;
		for(;;)
		{
			if(isShown())
			{
				if(isActionHeld())
				{			
					// Item 0 lowers soundMode to 0 only if it is still 2; any other item sets it
					// to 2.
					if(currentItem==0)
					{
						if(soundMode==2)
							soundMode=0;
					}
					else
						soundMode=2;
					
					phaseTimer=0;
					gameState=-3;
					clearKeyStates();
					phaseTimer=0;
					// Music is started on every pass until action is pressed. gameState 0 then
					// ends this loop, and the outer break returns from runIntro.
					for(;;)
					{
						if(isShown())
						{
							audio.playMusic();
							if(isActionHeld())
							{
								audio.stopMusic();
								clearKeyStates();
								phaseTimer=0;
								gameState=0;
								break;
							}
							
							repaint();
							serviceRepaints();
						}
					}
					break;
				}
				if(isUpHeld())
				{
					currentItem=previousIndex(1);
				}
				if(isDownHeld())
				{
					currentItem=nextIndex(1);
				}
				// Key states are cleared each pass, so one press moves the menu item once.
				clearKeyStates();
				repaint();
				serviceRepaints();
			}
		}
	}

	private synchronized void loadEffects()
	{
		// A character channel reloads when it has no sprites or its count differs from the size
		// for the chosen character. Effects in channel 2 load only once.
		boolean f0=(engine.sprites[0]==null || (engine.sprites[0]!=null && engine.sprites[0].length!= spriteCounts[choices[0]]));
		boolean f1=(engine.sprites[1]==null || (engine.sprites[1]!=null && engine.sprites[1].length!= spriteCounts[choices[1]]));
		boolean f2=engine.sprites[2]==null;
		// loadTotal becomes the total sprite count about to load, and loadProgress is reset. For
		// example, if everything is missing, it equals both characters' sizes plus 72.
		loadTotal=0;
		
		loadProgress=0;
		if(f0)
			loadTotal+=spriteCounts[choices[0]];
		if(f1)
			loadTotal+=spriteCounts[choices[1]];
		if(f2)
			loadTotal+=72;
		if(f0)
		{
			loadSheet(0, true, 0);
			engine.prepareSprites(0, engine.sprites[0].length);
		}
		if(f1)
		{
			loadSheet(1, true, 0);
			engine.prepareSprites(1, engine.sprites[1].length);
			// Only a channel 1 reload updates jumpStep; for example, choice 3 gives 90/8 = 11.
			jumpStep = fighterHeights[choices[1]]/8;
		}
		if(f2)
		{
			try {
				DataInputStream dIn=new DataInputStream(getClass().getResourceAsStream("/efects_pal"));
				int i=0;
				for(;i<780;i++)
					engine.palettes[2][i]=dIn.readByte();
				
				dIn.close();
				dIn=new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
				
				int l=72;
				i=0;
				engine.sprites[2]=new byte[l][];
				for(;i<l;i++)
				{
					int w = dIn.readUnsignedByte();
					int h = dIn.readUnsignedByte();
					
					// Each sprite buffer is w*h+60 bytes. Width and height go at 0 and 1, then
					// w*h+58 bytes are read from offset 2. Bytes 2 and 3 are zeroed after the
					// read. For example, w=10 and h=4 gives 100 bytes, with 98 read.
					engine.sprites[2][i]=new byte[w*h+60];
					engine.sprites[2][i][0] = (byte)w;
					engine.sprites[2][i][1] = (byte)h;
					dIn.readFully(engine.sprites[2][i], 2, w*h+58);
					engine.sprites[2][i][2] = 0;
					engine.sprites[2][i][3] = 0;
				}
				dIn.close();
				
			} catch (Exception e) {
				
			}
			
			engine.prepareEffects(engine.sprites[2].length);
		}
		
		updateEnemyDistances(1);
	}

	/**Loads palette, sprites, frame data and effect parts of one character into the given channel**/
	private final void loadSheet(int chanIndex, boolean fromChoices, int forcedIndex)
	{
		// When fromChoices is true, the character comes from choices for this channel; otherwise
		// forcedIndex is used.
		int pickedIndex=fromChoices?choices[chanIndex]:forcedIndex;
		try
		{
			DataInputStream dIn=new DataInputStream(getClass().getResourceAsStream("/pal"+pickedIndex));
			int i=0;
			for(;i<780;i++)
				engine.palettes[chanIndex][i]=dIn.readByte();
			
			dIn.close();
			dIn=new DataInputStream(getClass().getResourceAsStream("/spr"+pickedIndex));
			// The sprite count per character comes from spriteCounts. Records are read in the same
			// layout as the effect sprites.
			int l=spriteCounts[pickedIndex];
			engine.sprites[chanIndex]=null;
			engine.sprites[chanIndex]=new byte[l][];
			i=0;
			for(;i<l;i++)
			{
				int w = dIn.readUnsignedByte();
				int h = dIn.readUnsignedByte();
				
				engine.sprites[chanIndex][i]=new byte[w*h+60];
				engine.sprites[chanIndex][i][0] = (byte)w;
				engine.sprites[chanIndex][i][1] = (byte)h;
				dIn.readFully(engine.sprites[chanIndex][i], 2, w*h+58);
				engine.sprites[chanIndex][i][2] = 0;
				engine.sprites[chanIndex][i][3] = 0;
			}
			dIn.close();

			dIn = new DataInputStream(getClass().getResourceAsStream("/data"+pickedIndex));
			
			l=dataCounts[pickedIndex];
			engine.frameParts[chanIndex] = null;
			engine.frameParts[chanIndex]=new short[l][];
			i=0;
			for(;i<l;i++)
			{
				// The count byte is multiplied by 4 because each part takes four shorts; a count
				// of 3 reads 12 shorts.
				engine.frameParts[chanIndex][i]=new short[dIn.readByte()<<2];
				for(int j=0;j<engine.frameParts[chanIndex][i].length;j++)
				{
					engine.frameParts[chanIndex][i][j] = dIn.readShort();
				}
			}
			dIn.close();
			dIn = new DataInputStream(getClass().getResourceAsStream("/effects_parts"+pickedIndex));
			
			l=effectPartCounts[pickedIndex];
			// Effect parts for channels 0 and 1 go in frameParts slots 2 and 3, so the two kinds
			// of data never overlap.
			engine.frameParts[chanIndex + 2] = null;
			engine.frameParts[chanIndex + 2]=new short[l][];
			i=0;
			for(;i<l;i++)
			{
				engine.frameParts[chanIndex + 2][i]=new short[dIn.readByte()<<2];
				for(int j=0;j<engine.frameParts[chanIndex + 2][i].length;j++)
				{
					engine.frameParts[chanIndex + 2][i][j] = dIn.readShort();
				}
			}
			dIn.close();
		}
		catch (Exception e1)
		{
		}
	}

	/**
	 * Returns true whenever back has bit 0x20, even if other bits are set. Otherwise it returns
	 * false if back has 0x08, 0x10, 0x80 or 0x100, or if front has any of those or 0x04 or 0x20;
	 * it returns true otherwise. For example, back 0x28 gives true, and back 0 with front 0x04
	 * gives false.
	 */
	private static boolean isClear(int back, int front)
	{
		if((back & 0x00000020)!=0)
			return true;
		else if((back & 0x00000008)!=0
				|| (back & 0x00000100)!=0
				|| (back & 0x00000010)!=0
				|| (back & 0x00000080)!=0
				|| (front & 0x00000008)!=0
				|| (front & 0x00000100)!=0
				|| (front & 0x00000010)!=0
				|| (front & 0x00000004)!=0
				|| (front & 0x00000020)!=0
				|| (front & 0x00000080)!=0)
			return false;
		return true;
	}
}
