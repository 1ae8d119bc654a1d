/*
 * Runs a pseudo-3D driving game on a 128-pixel square full-screen canvas. The MIDlet shows the
 * Game canvas and starts one thread whose loop repaints as fast as it can, and every paint runs
 * one frame of Update. Update is a state machine over the state field (logo, title and scores,
 * stage intro, countdown, race, game over, stage complete, all complete, name entry, help and
 * menu), and setState does each state's entry work. loadMenuAssets and loadLevelAssets each drop
 * the large fields of both asset sets and load their own, so a state's set must be loaded before
 * it is entered. The race keeps its physics in the shared gameState array, draws the road row by
 * row from perspective tables and moves obstacles through an eight-slot ring, while key events
 * only set keyFlags for the current state to read.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Holds the single Game canvas and the thread that drives it; pauseApp and destroyApp are empty,
 * and the game ends only through notifyDestroyed from the menu.
 */
public class Collision7210 extends MIDlet
{
	private Game game;
    	Thread runner;
    	Display display;

	public Collision7210()
	{
        	// Collecting first makes the printed free-memory figure reflect the heap before Game
        	// allocates its buffers.
        	System.gc();
		System.out.println("Free " + Runtime.getRuntime().freeMemory() );

		game = new Game();
        	display = Display.getDisplay(this);
	}

	public void startApp()
	{
        	Display.getDisplay(this).setCurrent(game);

        	// startApp can run again after a pause; the null check keeps a second loop thread from
        	// being started.
        	if (runner == null)
        	{
        		// Game is also the Runnable, so this thread runs Game.run's endless repaint loop.
        		runner = new Thread(game);
        		runner.start();
        	}
    	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	/**
	 * Combines the canvas, the frame loop and all game logic; every screen is drawn through
	 * Update, which paint calls once per frame.
	 */
	class Game extends FullCanvas implements Runnable
	{
		
			private String helpText = "The aim of Collision Course is simple, Drive as quickly as possible avoiding the obstacles and collecting the flags. \n"
											+ "Press UP to set off and change up a gear, press DOWN to change down a gear and press LEFT RIGHT to control your " +
													"position on the track. You can use either the direction thumb pad or the 4, 6, 2 and 8 number keys to play the game. \n"
											+ "30 points are gained for every flag collected and 20 points are awarded at the end of a stage for every second remaining on the clock.";

			/**
			 * The fixed coordinates used throughout the drawing code assume a play area of this
			 * width and height.
			 */
			private static final int SCREEN_SIZE = 128;

			private Image screenBuffer;

			private Image carImage;
			private Image textImage;
			private Image gearsImage;
			private Image copyImage;
			private Image logoImage;

			private Image flagImage;
			private Image tcarIcon;
			private Image collisionIcon;
			private Image courseIcon;
			private boolean ready = false;

			/**
			 * Icons for the last three cells of the name-entry grid (space, delete, return), drawn
			 * for cells 37 to 39.
			 */
			public Image char_images[] = new Image[3];

			private int startTime;
			private int frameCounter;
			/**
			 * Frames per clock second: the race clock counts rendered frames, not milliseconds, so
			 * its real pace follows the frame rate.
			 */
			private int tickFrames;
			/**
			 * Maps a key code masked to 0..255 onto one keyFlags bit; codes left unset map to 0
			 * and are ignored.
			 */
			private byte keyMap[];

			/**
			 * Twelve slots of race state, labelled in startGame; slot 5, the score, is not touched
			 * by startGame and is reset only by endGame.
			 */
			private int gameState[];
			/**
			 * crashY holds the airborne car's screen y with 4 fractional bits, crashVel is in the
			 * same units per frame, and crashFrame counts frames to pick the crash sprite.
			 */
			private int crashY, crashVel, crashFrame;
			/**
			 * Character count of each wrapped help line, or -1 for a blank row after a paragraph
			 * break; lineWrapNum is the number of entries in use.
			 */
			public int lineWrap[];
			public int lineWrapNum;
			private int paused;

			/**
			 * Eight slots of four ints each: active flag, lateral offset to be divided by
			 * distance, distance ahead of the car in 8.8 fixed point, and obstacle type 0 to 5.
			 */
			private int obstacles[];   //[32];
			/**
			 * Offset (28 down to 0 in steps of 4) of the slot written next; it moves down and
			 * wraps to 28, so head+4 holds the newest obstacle.
			 */
			private int obstacleHead;
			/**
			 * Index of the next unread 4-byte entry in mapData.
			 */
			private int obstacleIndex;
			/**
			 * Absolute distance at which that entry appears; 0x7fffffff once the map is exhausted,
			 * which stops spawning.
			 */
			private int nextObstaclePos;
			/**
			 * Screen y on which an obstacle stands, indexed by its distance ahead.
			 */
			private byte wallBase[];

			/**
			 * Which of the seven wall sprite sizes to draw at each distance ahead, 0 being the
			 * widest.
			 */
			private byte wallIndexByDist[];
			/**
			 * Width and frame height of each wall sprite, in pairs.
			 */
			private int wallSizes[];


			public Game()
			{
				gameState = new int[12];
				keyMap = new byte[256];

				try
				{
					logoImage = Image.createImage("/logo.png");
				}
				catch(Exception e)
				{
					System.out.println("i1 Exception: " + e);
				}

				for(int i=0; i<256; i++) keyMap[i] = 0;
			
				// keyPressed masks codes to 0..255, so these four entries receive key codes -3,
				// -4, -1 and -2.
				keyMap[253] = 1; //left arrow
				keyMap[252] = 2; //right arrow
				keyMap[255] = 4; //up arrow
				keyMap[254] = 8; //down arrow

				keyMap[52] = 1;  //4
				keyMap[54] = 2;  //6
				keyMap[50] = 4;  //2 
				keyMap[56] = 8;  //8

				keyMap[53] = 16; //5
				// Key code -7 masked to 0..255.
				keyMap[249] = 16; //right soft key

				level = 0;

				// Replaces the default names and scores only if the record store already exists.
				ReadSettings();

				tickFrames = 18;

				startTime = 99;

				// Starts on the logo screen, whose image is the only asset loaded so far.
				setState(0);

				// paint skips Update until this flag is set, so no frame runs on a half-built
				// object.
				ready = true;
		  }



		
		/**
		 * Order matches the menu cursor cases 0 to 3 handled in state 11.
		 */
		private String menuNames[] =
		{
			"Start", "Help", "Exit", "Back"
		};
		
		/**
		 * Reused by several states: the title panel on show (0 title, 1 high scores, -1 forces a
		 * redraw) and, during name entry, the number of characters entered.
		 */
		private int panel;
		
		/**
		 * Frees the large fields of both asset sets, then loads what the logo-to-menu, score, name
		 * entry, help and stage-intro screens draw. It must run before setState(8), which draws
		 * into screenBuffer at once, and before state 1 is shown, since that state paints
		 * screenBuffer and flagImage.
		 */
		private void loadMenuAssets()
		{
				for(int i=0; i<7; i++) wallImages[i] = null;
				
				for(int i=0; i< 3; i++) char_images[i] = null;
				
				screenBuffer = null;
				flagImage = null;
				logoImage = null;
				tcarIcon = null;
				collisionIcon = null;
				courseIcon = null;
				copyImage = null;
				carImage = null;
				textImage = null;
				bgImage = null;
				
				numbersImage = null;
				gearsImage = null;
				
				trackPixels = null;
				roadLookup = null;
				roadBuffer = null;
				
				nameChars = null;
				lineWrap = null;
				helpLines = null;
				
				roadLookup = null;
				rowBuffer = null;
				obstacles = null;
				rowCache = null;
				wallSizes = null;
			
				// Nulling first and collecting before each allocation lets every new image reuse
				// memory the previous set released.
				System.gc();
				Runtime.getRuntime().freeMemory();


				// A failed load is only printed; the loads after it in this block are skipped and
				// those fields stay null.
				try {
					System.gc(); screenBuffer = Image.createImage(SCREEN_SIZE, SCREEN_SIZE);
					System.gc(); flagImage = Image.createImage("/flag.png");
					
					System.gc(); tcarIcon = Image.createImage("/tcar.png");
					System.gc(); collisionIcon = Image.createImage("/collision.png");
					System.gc(); courseIcon = Image.createImage("/course.png");
				
					System.gc(); copyImage = Image.createImage("/copy.png");
				
					System.gc(); numbersImage = Image.createImage("/numbers.png");
				
					System.gc(); textImage = Image.createImage("/text.png"); //sheet
					
					System.gc(); char_images[0] = Image.createImage("/chr-spc.png");
					System.gc(); char_images[1] = Image.createImage("/chr-del.png");
					System.gc(); char_images[2] = Image.createImage("/chr-ret.png");
				}
				
				catch(Exception e)
				{
					System.out.println("i1 Exception: " + e);
				}
				
				//NAME ENTER
				System.gc(); nameChars = new char[12];
				
				//HELP	
				System.gc(); lineWrap = new int[64];
				// Up to 64 wrapped lines of at most 32 characters for wrapHelpText.
				System.gc(); helpLines = new char[64][32];
				
			System.gc();
			Runtime.getRuntime().freeMemory();
		}
		
		/**
		 * Frees the menu set and loads the race set for the current level, then builds the lookup
		 * tables that road and obstacle drawing read. It must precede setState(3), whose initLevel
		 * and startGame read roadLookup, trackData, mapData, rowCache and obstacles allocated
		 * here.
		 */
		private void loadLevelAssets()
		{
			
			for(int i=0; i<7; i++) wallImages[i] = null;
				
				for(int i=0; i< 3; i++) char_images[i] = null;
				
				screenBuffer = null;
				flagImage = null;
				logoImage = null;
				tcarIcon = null;
				collisionIcon = null;
				courseIcon = null;
				copyImage = null;
				carImage = null;
				textImage = null;
				bgImage = null;
				
				numbersImage = null;
				gearsImage = null;
				
				trackPixels = null;
				roadLookup = null;
				roadBuffer = null;
				
				nameChars = null;
				lineWrap = null;
				helpLines = null;
				
				roadLookup = null;
				rowBuffer = null;
				obstacles = null;
				rowCache = null;
				wallSizes = null;
			
				System.gc();
				Runtime.getRuntime().freeMemory();
		
			try
			{
				System.gc(); wallImages[0] = Image.createImage("/wall3.png");
				
				System.gc(); roadBuffer = Image.createImage(SCREEN_SIZE, 64);
				System.gc(); bgImage = Image.createImage("/bg.png");
				System.gc(); carImage = Image.createImage("/car.png");
				
				System.gc(); wallImages[1] = Image.createImage("/wall5.png");
				
				System.gc(); textImage = Image.createImage("/text.png");
				
				System.gc(); numbersImage = Image.createImage("/numbers.png");
				
				System.gc(); wallImages[2] = Image.createImage("/wall7.png");
				System.gc(); wallImages[3] = Image.createImage("/wall9.png");
				System.gc(); wallImages[4] = Image.createImage("/wall11.png");
				System.gc(); wallImages[5] = Image.createImage("/wall13.png");
				System.gc(); wallImages[6] = Image.createImage("/wall15.png");
				
				// 1792 bytes is 14 road textures of 64 rows with two bytes per row.
				System.gc(); trackPixels = ReadByteArray("track.bin", 1792);
				
				System.gc(); gearsImage = Image.createImage("/gears.png");
				
			   	
				// Only levels 0 to 4 load data; any other value keeps the map and track arrays
				// already held.
				switch (level)
				{
					case 0:
						mapData = ReadByteArray("level1.map", 252);
						trackData = ReadByteArray("level1.trk", 18);
						break;
					case 1:
						mapData = ReadByteArray("level2.map", 296);
						trackData = ReadByteArray("level2.trk", 66);
						break;
					case 2:
						mapData = ReadByteArray("level3.map", 252);
						trackData = ReadByteArray("level3.trk", 174);
						break;
					case 3:
						mapData = ReadByteArray("level4.map", 360);
						trackData = ReadByteArray("level4.trk", 264);
						break;
					case 4:
						mapData = ReadByteArray("level5.map", 340);
						trackData = ReadByteArray("level5.trk", 180);
						break;
				}
				
				sinTable = ReadByteArray("sintab.bin", 256);
			}
			catch(Exception e)
			{
				System.out.println("i1 Exception: " + e);
			}
			System.gc();
			
			// One texture byte per 8 units of distance, so the lookup covers 20480 units.
			roadLookup = new byte[2560];
			roadTextures = new short[2][2][SCREEN_SIZE];
			
			rowBuffer = new short[SCREEN_SIZE];
			// 32 ints give the eight four-int obstacle slots.
			obstacles = new int[32];
			// Holds the texture value last drawn on each of the 64 road rows.
			rowCache = new byte[64];
			
			wallSizes = new int[14];
			for(int i=0; i<7; i++)
			{
				// Each wall image stacks six frames, one per obstacle type, hence the height
				// divided by 6.
				wallSizes[i*2+0] = wallImages[i].getWidth();
				wallSizes[i*2+1] = wallImages[i].getHeight() / 6;
			}


			//Precalc step table
			stepDelta = new int[64];
			// stepDelta[r] is the distance gap between road row r and the next nearer row, e.g.
			// 251-231 = 20 for row 0; subtracting these from distance+251 walks down to
			// distance+37 at row 63.
			for(int i=0; i<64-1; i++)
			{
				stepDelta[i] = segmentEnds[i] - segmentEnds[i+1];
			}

			stepDelta[64-1] = 0;


			//Precalc wall base y
			wallBase = new byte[256];
			// These two loops only set defaults: the segment loop below overwrites 38 to 251,
			// leaving -128 for distances up to 37 and 64 for 252 to 255.
			for(int y=0; y<50; y++)
			{
				wallBase[y] = -128;
			}
			for(int y=50; y<256; y++)
			{
				wallBase[y] = 64;
			}
			// Each distance in (segmentEnds[i+1], segmentEnds[i]] maps to screen row 64+i;
			// distance 200 lies in 199..213, so i is 2 and its base y is 66.
			for(int i=0; i<64-1; i++)
			{
				for(int y=segmentEnds[i]; y>segmentEnds[i+1]; y--)
				{
					wallBase[y] = (byte)(64 + i);
				}
			}


			//Precalc wall size
			wallIndexByDist = new byte[256];
			// width is the projected width at this distance, equal to wallSizes[0]+8 at distance
			// 37. The first image whose width fits is used, which expects the images ordered
			// widest to narrowest. Below the narrowest width (wallSizes[12]) image 6 is used;
			// otherwise the inner loop always finds a match.
			for(int dis=0; dis<256; dis++)
			{
				int width;
				// At distance 74 the projected width is half of wallSizes[0]+8.
				if(dis > 0)width = (wallSizes[0] + 8)*37 / dis;
				else width = wallSizes[0];

				if(width >= wallSizes[12])
				{
					for(int i=0; i<7; i++)
					{
						if(width >= wallSizes[i*2+0])
						{
							wallIndexByDist[dis] = (byte)i;
							break;
						}
					}
				}
				else wallIndexByDist[dis] = 6;
			}



			//Prepare road color buffers
			for(int ty=0; ty<2; ty++)
			{
				// Each stripe colour pair is spread over a full row so a road row can be assembled
				// with three arraycopy calls; [stripe][0] fills outside the span, [stripe][1]
				// inside it.
				for(int r=0; r<2; r++)
				{
					for(int xx=0; xx<SCREEN_SIZE; xx++)
					{
						roadTextures[ty][r][xx] = roadColors[ty][r];
					}
				}
			}

			System.gc();
			Runtime.getRuntime().freeMemory();
		}

		private Image bgImage;
		private Image wallImages[] = new Image[7];

		private Image roadBuffer;
		private byte[] trackPixels; //128 * 14
		private short[] rowBuffer; //128
		/**
		 * Colour pairs per stripe in the 4444 ARGB short format that drawPixels is given.
		 */
		private short roadColors[][] = {{224,1911},{176,1911}};
		private short roadTextures[][][]; //2*2*128

		private byte[] rowCache; //64

   		/**
   		 * Track distance shown on each of the 64 road rows, from 251 at the top row to 37 at the
   		 * bottom; the gap between rows shrinks from 20 to 1 toward the bottom.
   		 */
   		private int segmentEnds[] =
		{
			251, 231, 213, 198, 184, 173, 163, 154, 146, 138, 132, 126, 120, 115, 111, 106,
			102, 99,  95,  92,  89,  86,  84,  81,  79,  77,  75,  73,  71,  69,  67,  66,  
			64,  63,  61,  60,  59,  57,  56,  55,  54,  53,  52,  51,  50,  49,  48,  47,  
			47,  46,  45,  44,  44,  43,  42,  42,  41,  40,  40,  39,  39,  38,  38,  37
		};


 		private int stepDelta[];
 		/*
 		roadLookup holds a road texture index for every 8 units of distance,
 		bit 0 alternates between the two stripe colours
 		*/
 		private byte roadLookup[];

		private byte[] sinTable;

		/*
		Track data: 3-byte entries of texture index and start position (low, high),
		a texture index of 255 ends the list.

		Map data: 4-byte obstacle entries of lateral position, distance/8 (low, high)
		and type+1, a position of 255 ends the list.
		*/
		private byte mapData[];
		private byte trackData[];

		/**
		 * Distance for which obstacle spawning last ran, so spawning is skipped while it stays the
		 * same.
		 */
		private int lastDistance;
		/**
		 * Counted in Update from changes of the road texture class under the car; at 2 the race
		 * switches to finish.
		 */
		private int lapsPassed;
		private int lastCurveClass;

		/**
		 * Reads a resource of known length into a new array; names without a leading slash resolve
		 * against the class's package, which here is the default package. On failure the message
		 * is printed and the array is returned as far as it was filled, so a caller can receive a
		 * zero-filled or partly filled array.
		 */
		public byte[] ReadByteArray(String filePath, int byteCount)
		{
			byte[] array = null;

			try
			{
				InputStream is = getClass().getResourceAsStream(filePath);

				array = new byte[byteCount];

				// read may return fewer bytes than asked for, so the loop keeps reading until
				// byteCount bytes arrive or the stream ends.
				for (int n = 0, r; n < byteCount && (r = is.read(array, n, byteCount - n)) > 0; n += r);

				is.close();
			}
			catch (Exception e)
			{
				System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n" + e);
			}

			return array;
		}

		public void clearRoad() {}

		/**
		 * Collision width in pixels per obstacle type; type 0 is the one that scores instead of
		 * crashing.
		 */
		private int obstacleWidths[] = {8, 34, 22, 16, 34, 34};

		private int state;
		/**
		 * Millisecond timestamp truncated to int; int subtraction still gives correct elapsed
		 * times for intervals under 2^31 ms.
		 */
		private int stateStart;
		/**
		 * 0 to 2 show the digits 3, 2, 1; at 3 the race has started and one extra frame shows for
		 * 700 ms; 4 ends the display.
		 */
		private int countdown;

		private int level;
		private boolean redraw;

		private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		private Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		private String hiNames[] = {"Ace", "Blaze", "Comet", "Dash", "Ember",
		"Flash", "Gale", "Hawk", "Ion", "Jet"};
		/**
		 * Kept in descending order, which checkHiScore and addHiScore rely on.
		 */
		private int hiScores[] = {1000, 950, 900, 850, 800, 750, 700, 650, 600, 550};

		/**
		 * Switches state and runs that state's entry work; keyFlags is cleared first so the press
		 * that caused the switch is not read again by the new state.
		 */
		public void setState(int newState)
		{
			keyFlags = 0;

			state = newState;

			switch(state)
			{
				case 0:
					clearRoad();
					stateStart = (int)System.currentTimeMillis();
					break;
				case 1:
					// -1 matches neither panel, so the title screen is drawn into screenBuffer on
					// the next frame.
					panel = -1;
					clearRoad();
					stateStart = (int)System.currentTimeMillis();
					// endGame zeroes the score and level, so finished games store their score
					// (states 5, 7 and 8) before coming here.
					endGame();
					break;
				case 2:
					clearRoad();
					stateStart = (int)System.currentTimeMillis();
					break;
				case 3:
					// initLevel builds roadLookup from the loaded track, then startGame resets
					// gameState and fills the obstacle ring from mapData.
					initLevel(mapData,trackData);
					startGame();
					countdown = 0;
					paused = 0;
					stateStart = (int)System.currentTimeMillis();
					break;
				case 4:
					// Restarting the frame count gives the first clock tick a full tickFrames
					// frames.
					frameCounter = 0;
					break;
				case 5:
					stateStart = (int)System.currentTimeMillis();
					break;
				case 6:
					stateStart = (int)System.currentTimeMillis();
					break;
				case 7:
					stateStart = (int)System.currentTimeMillis();
					break;



				case 8:
					// cursor is the grid cell, 0 to 39; panel is the name length.
					cursor = 0; panel = 0;
					// The static grid is drawn once into screenBuffer; state 8 copies it each
					// frame and draws the name and cursor on top.
					Graphics g = screenBuffer.getGraphics();
					g.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

					//Enter your name
					g.setFont(bigFont);

					g.setColor(0xFEFEFE);
					g.drawString("Enter Name", SCREEN_SIZE/2, 0, Graphics.TOP|Graphics.HCENTER);

					g.setFont(smallFont);

					for(int y=0; y<4; y++)
					{
						for(int x=0; x<10; x++)
						{
							// Cell ch = y*10+x: 0 to 9 are digits, 10 to 35 letters (10 is 'A'),
							// 36 is '.', and 37 to 39 use char_images[ch-37].
							int ch = y*10 + x;

							if(ch < 10)				//0-9
							{
								g.drawChar((char)('0' + ch), 9 + x*11, 26 + y*20, Graphics.TOP|Graphics.HCENTER);
							}
							else if(ch < 36)		//A-Z
							{
								g.drawChar((char)('A' + ch-10), 9 + x*11, 26 + y*20, Graphics.TOP|Graphics.HCENTER);
							}
							else if(ch == 36)	//.
							{
								g.drawChar('.', 9 + x*11, 26 + y*20, Graphics.TOP|Graphics.HCENTER);
							}
							else if(ch > 36) //Space, delete, return
							{
								g.drawImage(char_images[ch - 37], 9 + x*11, 26 + y*20 - 4, Graphics.TOP|Graphics.HCENTER);
							}
						}
					}
					break;

				case 9:
					cursor = 0;
					break;
				case 10:
					cursor = 0;
					// Needs lineWrap and helpLines, allocated by loadMenuAssets.
					wrapHelpText(helpText);
					break;
				case 11:
					cursor = 0;
					break;
			}
		}

		/**
		 * Draws one frame and advances the current state; most branches clear keyFlags when done
		 * so each press acts once.
		 */
		public void Update(Graphics g)
		{


			if(state == 0)
			{
				g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// The logo stays for three seconds.
				if((int)System.currentTimeMillis() - stateStart > 3000)
				{
					loadMenuAssets();
					setState(1);
				}
			}
			else if(state == 1)
			{
				int time = (int)System.currentTimeMillis() - stateStart;

				int newPanel;

				// Cycles every ten seconds: 0 to 5 s title, 5 to 10 s high scores; past 10 s
				// stateStart restarts, so at 10.1 s the next frame is back under 5 s and shows the
				// title.
				if(time > 5000)
				{
					newPanel = 1;

					if(time > 10000)
					{
						stateStart = (int)System.currentTimeMillis();
					}
				}
				else
				{
					newPanel = 0;
				}

				// screenBuffer is repainted only when the panel changes; every frame just copies
				// it.
				if(newPanel != panel)
				{
					panel = newPanel;
					Graphics g2 = screenBuffer.getGraphics();

					if(panel == 1) //Hi score
					{
						g2.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

						drawHiScore(g2);
					}
					else							//Title screen
					{
						g2.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);
						g2.drawImage(tcarIcon, 14, 29, Graphics.LEFT | Graphics.TOP);
						g2.drawImage(collisionIcon, 14, 1, Graphics.LEFT | Graphics.TOP);
						g2.drawImage(courseIcon, 14, 81, Graphics.LEFT | Graphics.TOP);

						g2.drawImage(copyImage, 27, 110, Graphics.LEFT | Graphics.TOP);

						g2.setColor(0xFEC54F);

						g2.setFont(smallFont);
						g2.drawString("MENU", SCREEN_SIZE-1, 119, Graphics.TOP|Graphics.RIGHT);

					}
				}

				g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				if((keyFlags & 16) != 0) setState(11); //Select - Menu
			}
			
			else if(state == 2)
			{
				g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
				g.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// With the image at y 10 and the clip at 46, textImage rows 36 to 53 show.
				g.setClip(12, 46, 83, 18);
				g.drawImage(textImage, 12, 10, Graphics.LEFT | Graphics.TOP);

				drawNDigitNumber(g, 95, 48, level+1, 1);

				int time = (int)System.currentTimeMillis() - stateStart;
				// Any key or half a second leaves the intro; the level set must be loaded before
				// setState(3).
				if(keyFlags != 0 || time > 500)
				{
					loadLevelAssets();
					setState(3);
				}
			}
			else if((state == 3) || (state == 4))
			{
				// Clearing keyFlags keeps the same select press from choosing a pause item this
				// frame.
				if(((keyFlags & 16) != 0) && (state == 4) && (paused == 0))
				{
					keyFlags = 0;
					paused ^= 1;
					cursor = 0;

					redraw = true;
				}

				int i;

				if(redraw)
				{
					// A full redraw repaints the HUD background and sets every shown value to -1,
					// so all HUD parts are drawn again below.
					g.drawImage(bgImage, 0, 0,Graphics.LEFT|Graphics.TOP);
					shownScore = -1;
					shownTime = -1;
					shownAngle = -1;
					shownGear = -1;
				
					redraw = false;
				}
				else
				{
					// Each frame only rows 48 to 63 are restored from bgImage; HUD areas above are
					// repainted only when their value changes.
					g.setClip(0, 48, SCREEN_SIZE, 16);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);
				}

				// The clock stops during the finish and while paused, but runs on during a crash.
				if((state == 4) && 
					(gameState[0] != 2) &&
					(paused == 0))
				{
					frameCounter++;
					// With tickFrames 18 and 60 clock units, a stage lasts 1080 frames.
					if(frameCounter >= tickFrames)
					{
						frameCounter = 0;
						gameState[7] --;

						if(gameState[7] <= 0)
						{
							gameState[7] = 0;
							setState(5); //Game over
						}
					}
				}

				timeLeft = gameState[7];

				//Update gear
				if(gameState[10] != shownGear)
				{ //One 22px image
					// gearsImage stacks 22-pixel frames and gear g shows at y g*8: for gear 1 the
					// image goes to 8-22 = -14, so rows 22 to 43 fill the clip at 8 to 29. The old
					// gear's area is restored from bgImage first.
					g.setClip(84, shownGear*8, 11,  22);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);

					shownGear = gameState[10];

					g.setClip(84, shownGear*8, 11,  22);
					g.drawImage(gearsImage, 84, (shownGear*8) -(shownGear*22), Graphics.TOP| Graphics.LEFT);
				}

				//Update time
				if(timeLeft != shownTime)
				{
					g.setClip(106, 9, 22, 16);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);

					shownTime = timeLeft;
					// Two digits, so the 60-unit clock fits.
					drawNDigitNumber(g, 106, 9, timeLeft, 2);
				}


				if(gameState[5] != shownScore)
				{
					g.setClip(2, 9, 44, 16);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);

					shownScore = gameState[5];
					// Four digits; higher scores show only their low four digits.
					drawNDigitNumber(g, 2, 9, gameState[5], 4);
				}

				if(gameState[8] != shownAngle)
				{
					g.setClip(48, 0, 32, 32);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);

					shownAngle = gameState[8];

					// Both lookups wrap to 0..255, the second 64 entries further on; a signed byte
					// times 8 shifted right by 7 stays within -8..7, so the needle stays within 8
					// pixels of (64,16).
					int angle = shownAngle + 20;
					int speedX = (-sinTable[angle&255] * 8) >> 7;
					int speedY = (sinTable[(angle+64)&255] * 8) >> 7;
					
					// Draw speed angle
					g.setColor(0xff0000);
					g.drawLine(64, 16, 64 + speedX, 16 + speedY);
				}


				if(paused == 0)
				{
					if(state == 4)
					{
						if(gameState[0] == 0) //Driving
						{

							// Up is not cleared, so holding it acts every frame: below speed 256
							// it sets acceleration 32, from 256 it shifts to high gear.
							if((keyFlags & 4) != 0) //up
							{
								if(gameState[4] < 256)
								{
									gameState[9] = 32;
								}
								else
								{
									gameState[10] = 1;
								}
							}


							if((keyFlags & 8) != 0) //down
							{
								// Clearing the down bit makes one press one action: the first
								// drops high gear to low, a further press sets braking at -32,
								// which stays set until up is pressed.
								keyFlags &= (255 - 8);

								if(gameState[10] == 1)
								{
									gameState[10] = 0;
								}
								else
								{
									gameState[9] = -32;
								}
							}



							int steer = 0;
							int steerDelta = 0;


							if((keyFlags & 2) != 0) //right
							{
								steer = 1;
								// Steering is three quarters of the pan speed, so the car cannot
								// steer while stopped; at top pan speed 1424 it moves 1068 per
								// frame, about 4 pixels.
								steerDelta = (gameState[11]>>1) + (gameState[11]>>2);
							}
							else if((keyFlags & 1) != 0)  //left
							{
								steer = 2;
								steerDelta = -((gameState[11]>>1) + (gameState[11]>>2));
							}

							if(steer != gameState[3])
							{
								gameState[3] = steer;
							}


							if(steerDelta != 0)
							{
								gameState[1] += steerDelta;

								// Clamping to ±16384 keeps the car's left edge, (x>>8)+46, between
								// -18 and 110.
								if(gameState[1] > 16384) gameState[1] = 16384;
								if(gameState[1] < -16384) gameState[1] = -16384;
							}
						}
						else if(gameState[0] == 1) //Flying upwards
						{
							// Gravity of 10 per frame: from 106<<4 with velocity 110 the car peaks
							// at y 71 after ten frames and passes y 107 on frame 22.
							crashVel -= 10;
							crashY -= crashVel;

							crashFrame++;

							if(crashFrame > 4*8)
							{
								crashFrame = 4*8;
							}

							// After landing, the crash timer counts down once per frame; from 30
							// it takes 31 more frames to reach -1 and resume driving.
							if((crashY >> 4) >= (107))
							{
								crashY = 107<<4;

								gameState[6] --;

								if(gameState[6] < 0)
								{
									gameState[0] = 0; //Continue
									crashFrame = 0;
								}
							}
						}
						else if(gameState[0] == 2) //Finish
						{
							// The finish sets acceleration -60, so from speed 1024 the car stops
							// after 18 frames and the stage is complete.
							if(gameState[4] == 0)
							{
								//Time left
								setState(6);
							}
						}
					}
					else
					{
						// During the countdown keys are dropped, and with acceleration 0 the speed
						// stays 0.
						keyFlags = 0;
					}

					// Row 63 shows distance+37, so this reads the road texture under the car; >>1
					// drops the stripe bit.
					int curveIndex = roadLookup[(gameState[2] >> 8) + 37 >> 3] >> 1;
					int minx, maxx;



					// A lap is counted on a frame where the class under the car is 1 and
					// lastCurveClass differs.
					if(curveIndex == 1)
					{
						if(lastCurveClass != curveIndex)
						{
							lapsPassed++;
						}
					}

					// Classes 0 and 1 allow the full width; 2 to 7 pull the right edge in from
					// 9130 (class 2) to -6656 (class 7); 8 and up pull the left edge in from -9130
					// the same way.
					if(curveIndex < 2)
					{
						minx = -12288;
						maxx = 12288;
					}
					else if(curveIndex >= 2 && curveIndex <= 7)
					{
						curveIndex --;
						minx = -12288;
						maxx = (-6656 * curveIndex + 12288 * (6-curveIndex)) / 6;
					}
					else
					{
						curveIndex -= 7;
						minx = (6656 * curveIndex + -12288 * (6-curveIndex)) / 6;
						maxx = 12288;
					}

					lastCurveClass = curveIndex;


					// With positive acceleration the speed climbs toward a goal: 768 in low gear,
					// 1024 in high gear (more slowly below 640), and 512 off the road.
					if(gameState[9] > 0)
					{
						int goal = 0;
						if(gameState[10] == 0)
						{
							gameState[9] = 32;
							goal = 3*256;
						}
						else
						{
							if( gameState[4] < 640)
							{
								gameState[9] = 16;
							}
							else
							{
								gameState[9] = 32;
							}

							goal = 4*256;
						}

						//Off the road
						if((gameState[1] < minx) || (gameState[1] > maxx))
						{
							goal = 2*256;
						}


					   // Below the goal speed rises by the acceleration; above it, speed falls 32
					   // per frame and snaps to the goal once within 32, so leaving the road at
					   // 1024 takes 16 frames to reach 512.
					   int diff = gameState[4] - goal;

					   if(diff < 0)
					   {
							gameState[4] += gameState[9];
					   }
					   else if(diff < 32)
					   {
					   		gameState[4] -= diff;
					   }
					   else
					   {
							gameState[4] -= 32;
					   }
					}
					else
					{
						// Zero or negative acceleration (start, braking, crash, finish) changes
						// speed directly, floored at 0 below.
						gameState[4] += gameState[9];
					}

					if(gameState[4] < 0) gameState[4] = 0;

					// Speed 1024 gives a needle angle of 160 and a pan speed of 1424, about 5.6
					// distance units per frame once shifted down by 8.
					gameState[8] = (gameState[4] * 160) >> 10;

					gameState[11] = (gameState[4]*356) >> 8;

					gameState[2] += gameState[11];

					if((gameState[0] != 2) && (lapsPassed == 2))
					{
						gameState[0] = 2;
						gameState[9] = -60;
					}

					// Absolute distance at the top road row; obstacles spawn once the map position
					// reaches it, about 251 units ahead of the car.
					int distance = (gameState[2] >> 8) + segmentEnds[0];

					if(distance != lastDistance)
					{
						while(nextObstaclePos <= distance)
						{
							obstacles[obstacleHead+0] = 1;
							// Lateral byte minus 8, times 432: byte 10 gives 864, which the
							// projection later divides by distance.
							obstacles[obstacleHead+1] = (((mapData[obstacleIndex*4 + 0] - 8)) * 54) << 3;
							// Stored relative to the distance travelled, so subtracting the pan
							// speed each frame brings it closer.
							obstacles[obstacleHead+2] = (nextObstaclePos << 8) - gameState[2];
							obstacles[obstacleHead+3] = mapData[obstacleIndex*4 + 3] - 1;

							// Writing eight or more obstacles without any expiring overwrites the
							// oldest slots.
							obstacleHead -= 4;
							if(obstacleHead < 0) obstacleHead = 32-4;

							obstacleIndex++;

							if((mapData[obstacleIndex*4 + 0]&255) == 255)
							{
								nextObstaclePos = 0x7fffffff;
							}
							else
							{
								// Map distances are stored divided by 8, hence the shift.
								nextObstaclePos = (((mapData[obstacleIndex*4 + 1]&255) | ((mapData[obstacleIndex*4 + 2]&255)<<8))<<3);
							}
						}

						lastDistance = distance;
					}
				}

				DirectGraphics dg = DirectUtils.getDirectGraphics(roadBuffer.getGraphics());

				int textureIndex = 0;
				int cachedCount = 0;

				int r;
				int pos;

				byte[] rowCache2 = rowCache;
				int[] stepDelta2 = stepDelta;
				byte[] roadLookup2 = roadLookup;

				int offset;

				// pos starts at the top row's distance and steps nearer row by row, so row r reads
				// the texture at distance+segmentEnds[r].
				pos = (gameState[2] >> 8) + segmentEnds[0];

				r = 0;
				offset = 0;

				while(r < 64)
  				{
					//Redraw only the rows whose texture changed
					if((textureIndex = roadLookup2[pos >> 3]) != rowCache2[r])
					{
						// Caching the value means only rows whose texture or stripe changed are
						// redrawn into roadBuffer.
						rowCache2[r] = (byte)textureIndex;

						//Update this row
						offset = (textureIndex>>1)*128 + (r<<1);

						int stripe = textureIndex & 0x1;
						// trackPixels gives each texture 128 bytes, two per row: the width of the
						// left run and the width of the inner span, found at (textureIndex>>1)*128
						// + r*2.
						int spanEnd = ((trackPixels[offset+0]&0xff) + (trackPixels[offset+1]&0xff));

						// The row is built as left run in colour 0, inner span in colour 1, then
						// colour 0 to the right edge.
						System.arraycopy(roadTextures[stripe][0],0,rowBuffer,0,(trackPixels[offset+0]&0xff));
						System.arraycopy(roadTextures[stripe][1],0,rowBuffer,(trackPixels[offset+0]&0xff),(trackPixels[offset+1]&0xff));

						System.arraycopy(roadTextures[stripe][0],0,rowBuffer,spanEnd,SCREEN_SIZE - spanEnd);

						// Writes that single 128-pixel row at y r of roadBuffer.
						dg.drawPixels(rowBuffer,false,0,SCREEN_SIZE, 0, r, SCREEN_SIZE, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						cachedCount++;
					}

					pos -= stepDelta2[r];
					r++;
					offset += 256;
				}

				//Draw road buffer
				g.setClip(0, 64, SCREEN_SIZE, 64);
				g.drawImage(roadBuffer, 0, 64, Graphics.LEFT | Graphics.TOP);

				DirectGraphics idg = DirectUtils.getDirectGraphics(g);

				// Starting at head+4 walks from the newest slot to the oldest, so farther
				// obstacles are drawn first and nearer ones over them.
				int index = obstacleHead;
				int cx;
				byte kind;
				//Obstacles
				for(i=0; i<8; i++)
				{
					index += 4;

					if(index > 32-4) index = 0;

					if(obstacles[index+0] != 0)
					{
						// Distance is read before and after this frame's move to detect crossing
						// the car line.
						int ldistance = obstacles[index + 2] >> 8;
						if(paused == 0) obstacles[index + 2] -= gameState[11];
						int distance = obstacles[index + 2] >> 8;

						if(distance < 37)
						{
							// Below 37 the slot is freed, but it is still drawn this frame.
							obstacles[index+0] =0;
						}

						// Projection: lateral 864 at distance 108 gives 8, so cx is 72.
						cx = (obstacles[index + 1] /distance ) + 64;

						// Collision is tested only on the frame the obstacle crosses distance 39,
						// so each one is checked once.
						if((ldistance >= 39) && (distance < 39))
						{
							int x1 = cx - (obstacleWidths[obstacles[index+3]] / 2);
							int x2 = cx + (obstacleWidths[obstacles[index+3]] / 2);

							// The car's hit span runs from carX+4 to carX+32, where carX = 46 +
							// (x>>8); the obstacle spans its type width about cx.
							if((x2 > 46 + 4 + (gameState[1] >> 8))&&(x1 < 46 + 32 + (gameState[1] >> 8)))
							{
								//What happens in entering
								switch(obstacles[index+3])
								{
                                case 0:     
                                {
									// Type 0 adds 30 points and is removed without a crash.
									gameState[5] += 30;
									
									obstacles[index+0] = 0;
                                }
                                break;
									
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									{
										// Any other type starts the crash: strong braking, a
										// landing timer and the jump from y 106.
										gameState[0] = 1;	//Collision
										gameState[9] = -96; //Slow down immediately!!!
										gameState[6] = 30; //Frames
										crashY = 106<<4;
										crashVel = 10*11;
										
										crashFrame = 0;
									}break;
								}
							}
						}

						// The sprite size chosen for this distance fixes both clip and frame.
						kind = wallIndexByDist[distance];

						int cxa = cx - (wallSizes[kind*2+0] >> 1);
						int cya = wallBase[distance] - wallSizes[kind*2+1];

						// The clip shows one frame, and shifting the image up by type times frame
						// height selects the frame for this obstacle type.
						g.setClip(cxa, cya, wallSizes[kind*2+0], wallSizes[kind*2+1]);
						g.drawImage(wallImages[kind], cxa,
						(cya - (obstacles[index+3] * (wallSizes[kind*2+1]))),
						Graphics.LEFT | Graphics.TOP);

						
					}
				}

				//Car image
				if(gameState[0] != 1)
				{
					int carX = (gameState[1] >> 8) + 46;

					g.setClip(carX, 106, 36,  22);
					// carImage stacks 22-pixel frames: 0 straight, 1 right, 2 left, matching
					// gameState[3].
					g.drawImage(carImage, carX, 106 - (gameState[3] * 22), Graphics.TOP | Graphics.LEFT);
				}
				else if(crashFrame >> 3 == 0)
				{
					int carX = (gameState[1] >> 8) + 46;

					g.setClip(carX, crashY >> 4, 36,  22);
					g.drawImage(carImage, carX, (crashY >> 4) - (gameState[3] * 22), Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					int carX = (gameState[1] >> 8) + 46;

					g.setClip(carX, (crashY >> 4) - 24, 36,  40);
					// Crash frames are 40 pixels tall and start at image row 66, after the three
					// 22-pixel steering frames; crashFrame>>3 from 1 to 4 picks one.
					g.drawImage(carImage, carX, ((crashY >> 4) - 24) - 66 - ((crashFrame>>3) - 1)*40, Graphics.TOP | Graphics.LEFT);
				}

				g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);

				if(state == 3)
				{
					// The countdown steps once a second; after the third step setState(4) starts
					// the race, and stateStart, reset at this step, times the 700 ms frame below.
					if((int)System.currentTimeMillis() - stateStart > 1000)
					{
						stateStart = (int)System.currentTimeMillis();
						countdown++;

						if(countdown == 3)
						{
							setState(4);
						}
					}

					g.setClip(59, 40, 10, 16);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);
					if(countdown < 3)
					{
						// Countdown 0 puts the image at 29, so cell 3 (columns 30 to 39) fills the
						// clip at 59; countdown 1 and 2 show 2 and 1.
						g.drawImage(numbersImage, 59 - (3-countdown)*10, 40, Graphics.LEFT | Graphics.TOP);
					}
				}
				else if(countdown == 3)
				{
					g.setClip(46, 40, 35, 16);
					g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);

					if ((int)System.currentTimeMillis() - stateStart > 700)
					{
						countdown++;
					}
					else
					{
						// The -113 shift places image columns 100 onward, past the ten digit
						// cells, in the clip at 46.
						g.drawImage(numbersImage, 59 - (3-countdown)*10 - 113, 40, Graphics.LEFT | Graphics.TOP);
					}
				}
				
				
				if(gameState[0] == 2)
				{
					g.setClip(22, 40, 83, 18);
					// textImage rows 0 to 17 show while finishing.
					g.drawImage(textImage, 22, 40, Graphics.LEFT | Graphics.TOP);
				}
				
				// The pause box is drawn over the frame; up and down move the cursor and select
				// acts on it.
				if(paused == 1)
				{
					g.setColor(0);

					int y = 38;

					g.fillRoundRect(16, y, 96, 50, 8, 8);
					g.setColor(0xFEFEFE);
					g.drawRoundRect(16, y, 96, 50, 8, 8);
					g.setFont(smallFont);

					y += 8;

					g.drawString("Paused", SCREEN_SIZE/2, y, Graphics.HCENTER | Graphics.TOP);

					y+= 16;

					if(cursor == 0)
					{
						g.setColor(0xffff00);
					}
					else
					{
						g.setColor(0xFEFEFE);
					}

					g.drawString("Continue", SCREEN_SIZE/2, y, Graphics.HCENTER | Graphics.TOP);

					y += 12;

					if(cursor == 1)
					{
						g.setColor(0xffff00);
					}
					else
					{
						g.setColor(0xFEFEFE);
					}

					g.drawString("Exit", SCREEN_SIZE/2, y, Graphics.HCENTER | Graphics.TOP);

					if(((keyFlags&4) != 0) && (cursor == 1))
					{
					 	cursor = 0;
					}


					if(((keyFlags&8) != 0) && (cursor == 0))
					{
					 	cursor = 1;
					}

					if(((keyFlags&16) != 0) && (cursor == 0))
					{
					 	paused = 0;
					 	redraw = true;
					}

					if(((keyFlags&16) != 0) && (cursor == 1))
					{
						// Exit loads the menu set and returns to the title, whose endGame drops
						// the score.
						loadMenuAssets();
						setState(1);
					}

					keyFlags = 0;


				}
			}
			else if(state == 5) //Game over
			{
				g.setClip(22, 40, 83, 18);
				// Drawing at y 22 with the clip at 40 shows textImage rows 18 to 35.
				g.drawImage(textImage, 22, 22, Graphics.LEFT | Graphics.TOP);

				int time = (int)System.currentTimeMillis() - stateStart;
				// After two seconds the menu set is loaded before setState(8), which draws into
				// screenBuffer.
				if(time > 2000)
				{	
				
					loadMenuAssets();
				
					if(checkHiScore( gameState[5] ))
					{
					
						setState(8); //New High Score
					}
					else
					{
						setState(1); //Back to menu
					}
				}
			}
			else if(state == 6) //Stage complete
			{
				g.setClip(22, 40, 83, 18);
				g.drawImage(textImage, 22, 40, Graphics.LEFT | Graphics.TOP);

				int time = (int)System.currentTimeMillis() - stateStart;
				if(time > 3000)
				{
					//Add time bonus
					gameState[5] += gameState[7] * 20;

					level++;

					loadMenuAssets();

					// Levels 0 to 4 exist; after the fifth stage the all-complete screen follows.
					if(level < 5)
					{
						setState(2);
					}
					else
					{
						setState(7);
					}
				}
			}


			else if(state == 7) //All stages complete
			{
				g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
				g.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setClip(22, 46, 83, 18);
				// The clip at 46 with the image at -8 shows textImage rows 54 to 71.
				g.drawImage(textImage, 22, -8, Graphics.LEFT | Graphics.TOP);

				int time = (int)System.currentTimeMillis() - stateStart;
				if(time > 5000)
				{
					if(checkHiScore( gameState[5] ))
					{
						setState(8); //New High Score
					}
					else
					{
						setState(1); //Back to menu
					}
				}

			}



			else if(state == 8) //Enter your name
			{
				g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

				//Show the entered name
				g.setFont(smallFont);
				g.setColor(0xFEFEFE);

				for(int t=0; t<panel; t++)
				{
					g.drawChar(nameChars[t], 5 +10*t+4, 110, Graphics.TOP|Graphics.HCENTER);
				}

				int t; for(t=0; t<8; t++)
				{
					g.drawLine(5 + t*10, 126,
					5 + t*10+8, 126);
				}

				//Draw cursor
				int chy = cursor / 10;
				// Outlines the grid cell under the cursor, matching the cell positions drawn in
				// setState(8).
				g.drawRect(7 + (cursor%10)*11 -4, 26 + chy*20 -2
					, 10, 12);

				//Controls
				if((keyFlags & 1) != 0) //left
				{
					if(cursor > 0) cursor --;
				}

				if((keyFlags & 2) != 0) //right
				{
					// Moving right past a row's last cell goes to the next row's first.
					if(cursor < 39) cursor ++;
				}

				if((keyFlags & 4) != 0) //up
				{
					if(cursor >= 10) cursor -= 10;
				}

				if((keyFlags & 8) != 0) //down
				{
					if(cursor < 30) cursor += 10;
				}

				if((keyFlags & 16) != 0) //enter
				{

					// Cells 0 to 37 add a character, up to eight.
					if(panel < 8) //Max chars
					{
						if(cursor < 38)
						{
							//Normal char
							if(cursor < 10) nameChars[panel] = (char)('0' + cursor);
							else if(cursor < 36) nameChars[panel] = (char)('A' + cursor - 10);
							else if(cursor == 36) nameChars[panel] = '.';
							else if(cursor == 37) nameChars[panel] = ' ';

							panel++;
						}
					}

					if(cursor >= 38) //Del
					{
						if(cursor == 38) //Del
						{
							if(panel > 0) panel --;
						}
						else //Return
						{
							// The score is stored before setState(1), whose endGame clears it.
							addHiScore(gameState[5],
							new String(nameChars, 0,panel));
							setState(1); //back to menu
						}

					}
				}

				keyFlags = 0;
			}
			else if(state == 9) //Init help screen
			{
				g.setColor(0);
				g.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);

				// State 9 only blanks the screen and hands over to the help page.
				setState(10);
			}
			else if(state == 10)
			{
				g.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setFont(smallFont);
				g.setColor(0xFEFEFE);
				g.drawString("Help", SCREEN_SIZE / 2, 2, Graphics.TOP|Graphics.HCENTER);

				g.setFont(smallFont);

				int t;
				int yof = 0;
				for(t=0; t<cursor; t++)
				{
					if(lineWrap[t] == -1) yof ++;
					else yof += lineWrap[t];
				}

				//Visible area
				for(t=cursor; t<lineWrapNum; t++)
				{
					// cursor is the first line shown; every entry takes a 12-pixel row, blank
					// markers included, and drawing stops past the bottom edge.
					if(lineWrap[t] == -1) yof ++;
					else
					{
						g.drawChars(helpLines[t], 0, lineWrap[t],
						0, 18 + (t-cursor)*12, Graphics.LEFT | Graphics.TOP);

						yof += lineWrap[t];
					}

					if(18 + (t-cursor)*12 > SCREEN_SIZE) break;
				}

				if(((keyFlags&4) != 0) && (cursor > 0)) cursor--;
				// Scrolling down stops once the remaining lines fit: with 20 entries the cursor
				// can reach 12.
				if(((keyFlags&8) != 0) && (18 + (lineWrapNum - cursor)*12 > 120)) cursor++;

				if((keyFlags & 16) != 0) //back to menu
				{
					setState(11);
				}

				keyFlags = 0;
			}
			else if(state == 11)
			{
				g.drawImage(flagImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				g.setFont(bigFont);

				g.setColor(0xFEFEFE);
				g.drawString("Menu", SCREEN_SIZE/2, 10, Graphics.TOP|Graphics.HCENTER);

				g.setFont(smallFont);

				for(int i=0; i<4; i++)
				{
					// The selected item is yellow; up and down below move the cursor between 0 and
					// 3.
					if(i == cursor) g.setColor(0xFEFE00);
					else g.setColor(0xFEFEFE);
					g.drawString(menuNames[i], SCREEN_SIZE/2, 32 + i*16, Graphics.TOP|Graphics.HCENTER);
				}
				
				g.setColor(0xFEC54F);
				g.setFont(smallFont);
				
				g.drawString("SELECT", SCREEN_SIZE-1, 119, Graphics.TOP|Graphics.RIGHT);

				if(((keyFlags&4) != 0) && (cursor > 0)) cursor--;
				if(((keyFlags&8) != 0) && (cursor < 3)) cursor++;

				if((keyFlags & 16) != 0)
				{
					switch(cursor)
					{
						case 0:setState(2); 
						break;
						case 1: //Help

							g.setColor(0);
							g.fillRect(0, 0, SCREEN_SIZE, SCREEN_SIZE);


							setState(9);break;
						
						case 2: 
						// Ends the MIDlet through the enclosing instance.
						Collision7210.this.notifyDestroyed(); 
						break;
						case 3: 
						setState(1); 
						break;
					}
				}

				keyFlags = 0;
			}
		}

		private Image numbersImage;

		/**
		 * Draws maxDigits digits right to left with leading zeros, clipping a 10x16 cell and
		 * shifting numbersImage by digit*10; 45 in two digits at x 106 draws 5 at 117, then 4 at
		 * 106. Digits beyond maxDigits are dropped.
		 */
		public void drawNDigitNumber(Graphics g, int x, int y, int num, int maxDigits)
		{
			int x2 = x + 11*(maxDigits-1);
			int ch;

			for(int i=0; i<maxDigits; i++)
			{
				g.setClip(x2, y, 10, 16);

				ch = num%10;

				g.drawImage(numbersImage, x2 - ch*10, y, Graphics.LEFT | Graphics.TOP);

				num /= 10;

				x2 -= 11;
			}

			g.setClip(0, 0, SCREEN_SIZE, SCREEN_SIZE);
		}

		/**
		 * Last HUD values drawn; -1 forces a redraw, and Update repaints a part only when its
		 * value differs.
		 */
		private int shownScore;
		private int shownTime;
		private int shownAngle;
		private int shownGear;

		private int timeLeft;

		/**
		 * Resets the race state for a new stage and fills the obstacle ring; needs mapData,
		 * rowCache and obstacles from loadLevelAssets.
		 */
		public void startGame()
		{
			// Marking every row with value 2 means each row whose first lookup differs is drawn on
			// the first frame.
			for(int i=0; i<64; i++) rowCache[i] = 2;

			redraw = true;

			gameState[0] = 0;	// Game status: 0 = Normal, 1 = Collision, 2 = Win
			gameState[1] = 0;	// X
			gameState[2] = 0;	// Distance travelled
			gameState[3] = 0;	// Steering sprite: 0 = straight, 1/2 = turning
			gameState[4] = 0;	// Speed status: 0-1024
			gameState[6] = 0;	// Crash timer
			gameState[7] = 60; // Race time left in seconds
			gameState[8] = 0;	// Speed angle
			gameState[9] = 0;	// Current Acceleration
			gameState[10]= 0;	// Current gear: 0 = low, 1 = high
			gameState[11] = 0;	// Road pan speed

			shownScore = -1;
			shownTime = -1;
			shownAngle = -1;
			shownGear = -1;

			//Last road section class
			lastCurveClass = 0;

			timeLeft = gameState[7] / 1000;

			lapsPassed = 0;

			initObstacles();
		}

		/**
		 * Called on entering the title state; the next game starts at stage 1 with no score.
		 */
		public void endGame()
		{
			gameState[5] = 0;  // score
			level = 0;
		}

		/**
		 * Expands the track list into roadLookup: each entry's texture, doubled, applies from its
		 * start index until the next entry, and the last one runs to the end of the table. Start
		 * positions count roadLookup entries, i.e. 8 distance units each.
		 */
		public void initLevel(byte[] map, byte[] track)
		{
			int index = track[0] << 1;        //take the first color
			int trackptr = 3;

			//Position where the next track entry starts
			int next;
			next = (track[trackptr+1]&255)|((track[trackptr+2]&255)<<8);

			for(int i=0; i<2560; i++)
			{
				if(i == next)
				{
					index = track[trackptr+0] << 1;     //take the next color

					trackptr += 3;

					if((track[trackptr+0]&255) == 255)
					{
						next = -1;
					}
					else
					{
						next = (track[trackptr+1]&255)|((track[trackptr+2]&255)<<8);
					}
				}

				// (i&2)>>1 sets the stripe bit for entries 2 and 3, 6 and 7, and so on, so stripes
				// change every 16 distance units.
				roadLookup[i+0] = (byte)(index + ((i&2) >> 1));
			}
		}

		/**
		 * Clears the ring and places every map obstacle within the first 251 units, the ones
		 * visible at the start line, then leaves nextObstaclePos at the first one beyond.
		 */
		public void initObstacles()
		{
			// Only the active flags, at offsets 28, 24 and so on down to 0, need clearing.
			for(int i=31-3; i>=0; i -= 4)
			{
				obstacles[i+0] = 0;
			}

			int distance = segmentEnds[0];

			obstacleHead = 32-4;
			obstacleIndex = 0;

			//A position of 255 ends the map
			if((mapData[obstacleIndex*4 + 0]&255) == 255)
			{
				nextObstaclePos = 0x7fffffff;
			}
			else
			{
				nextObstaclePos = (((mapData[obstacleIndex*4 + 1]&255) | ((mapData[obstacleIndex*4 + 2]&255)<<8))<<3);
			}

			for(int i=0; i<distance; i++)
			{
				// A loop rather than an if, so several entries at the same distance are all
				// placed.
				while(i == nextObstaclePos)
				{
					obstacles[obstacleHead+0] = 1;
					obstacles[obstacleHead+1] = ((mapData[obstacleIndex*4 + 0] - 8)) * 54<<3;
					obstacles[obstacleHead+2] = i << 8;
					obstacles[obstacleHead+3] = mapData[obstacleIndex*4 + 3] - 1;

					obstacleHead -= 4;
					if(obstacleHead < 0) obstacleHead = 32-4;

					obstacleIndex++;

					if((mapData[obstacleIndex*4 + 0]&255) == 255)
					{
						nextObstaclePos = 0x7fffffff;
					}
					else
					{
						nextObstaclePos = (((mapData[obstacleIndex*4 + 1]&255) | ((mapData[obstacleIndex*4 + 2]&255)<<8))<<3);
					}
				}
			}

			lastDistance = distance;

		}
		
		private int keyFlags;

		private char[] nameChars;

		/**
		 * The table is sorted descending, so this is true exactly when the score beats the tenth
		 * entry.
		 */
		public boolean checkHiScore(int score)
		{
			for(int i=0; i<10; i++)
			{
				if(score > hiScores[i])
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Inserts before the first lower score, shifting the rest down and dropping the tenth,
		 * then saves; a score not above any entry changes nothing.
		 */
		public void addHiScore(int score, String name)
		{
			for(int i=0; i<10; i++)
			{
				if(score > hiScores[i])
				{
					for(int k=10-1; k>i; k--)
					{
						hiNames[k] = hiNames[k-1];
						hiScores[k] = hiScores[k-1];
					}

					hiNames[i] = name;
					hiScores[i] = score;

					WriteSettings();

					break;
				}
			}
		}

		public void drawHiScore(Graphics g)
		{
			g.setFont(bigFont);
			g.setColor(0xFEFEFE);
			g.drawString("High Scores", SCREEN_SIZE/2, 0, Graphics.TOP|Graphics.HCENTER);

			g.setFont(smallFont);

			// Rows 1 to 10 at y 17 to 116, with rank, name and score in three columns.
			for(int i=1; i<10+1; i++)
			{
				g.drawString(String.valueOf(i), 16, 6+(i)*11, Graphics.TOP | Graphics.RIGHT);
				g.drawString(hiNames[i-1], 18, 6+(i)*11, Graphics.TOP | Graphics.LEFT);
				g.drawString(String.valueOf(hiScores[i-1]), 126, 6+(i)*11, Graphics.TOP | Graphics.RIGHT);
			}
		}

		//RMS Functions
		public int ReadSettings()
		{
			// Returns 1 when the store exists and was read, else 0; opening without create leaves
			// the defaults in place on first run.
			RecordStore rms = null;
			int numRecords = 0;
			int nextId = 0;

			try
			{
				rms = RecordStore.openRecordStore("ccsettings", false);
			}
			catch(RecordStoreException e)
			{
			}

			if(rms != null)
			{
				byte buffer[] = new byte[256];
				buffer[0] = 0;

				RecordEnumeration recEnum = null;
				try
				{
					recEnum = rms.enumerateRecords( null, null, false);
				}
				catch(RecordStoreNotOpenException e)
				{
				}

				try
				{
					// The scores live in the first record the enumeration returns.
					nextId = recEnum.nextRecordId();
				}
				catch(InvalidRecordIDException e)
				{
				}

				try
				{
					rms.getRecord(nextId, buffer, 0);
				}
				catch(RecordStoreException e)
				{
				}

				byte nameBuffer[] = new byte[16];

				// Each of ten entries takes 18 bytes: a name of up to 16 bytes padded with zeros,
				// then the score as low and high byte.
				for(int i=0; i<10; i++)
				{
					int nameLen = 0;
					for(int k=0; k<16; k++)
					{
						byte b = buffer[i*18 + k];

						if(b != 0)
						{
							nameBuffer[k] = b;
							nameLen++;
						}
					}

					hiNames[i] = new String(nameBuffer, 0, nameLen);

					hiScores[i] = (buffer[i*18+16]&255) | (buffer[i*18+17]<<8);
				}

				try
				{
					rms.closeRecordStore();
				}
				catch(RecordStoreException e)
				{
				}

				return 1;
			}

			return 0;
		}

		/**
		 * Saves the table in one 256-byte record, adding it when the store is empty and
		 * overwriting the first enumerated record otherwise.
		 */
		public void WriteSettings()
		{
			RecordStore rms = null;

			int numRecords = 0;
			int nextId = 0;

			try
			{
				// Creating the store here makes the first save succeed.
				rms = RecordStore.openRecordStore("ccsettings", true/*create*/);
			}
			catch(RecordStoreException e)
			{
			}

			if(rms != null)
			{
				try
				{
					numRecords = rms.getNumRecords();
				}
				catch(RecordStoreException e)
				{
				}

				RecordEnumeration recEnum = null;

				try
				{
					recEnum = rms.enumerateRecords( null, null, false);
				}
				catch(RecordStoreNotOpenException e)
				{
				}

				try
				{
					nextId = recEnum.nextRecordId();
				}
				catch(InvalidRecordIDException e)
				{
				}

				byte buffer[] = new byte[256];

				for(int i=0; i<10; i++)
				{
					int nameLength = hiNames[i].length();
					byte tmp[] = hiNames[i].getBytes();

					// Names are cut to 16 bytes and zero-padded, the layout ReadSettings expects.
					for(int k=0; k<16; k++)
					{
						if(k < nameLength)
						{
							buffer[i*18 + k] = tmp[k];
						}
						else
						{
							buffer[i*18 + k] = 0;
						}
					}

					// Only the low 16 bits of each score are stored.
					buffer[i*18+16] =(byte) (hiScores[i] & 0xff);
					buffer[i*18+17] =(byte) ((hiScores[i] >> 8) & 0xff);
				}


				// A store with no record gets a new one; otherwise the record found above is
				// replaced.
				if(numRecords == 0)
				{
					try
					{
						rms.addRecord(buffer,0,256);
					}
					catch(RecordStoreException e)
					{
					}
				}
				else
				{
					try
					{
						rms.setRecord(nextId, buffer,0,256);
					}
					catch(RecordStoreException e)
					{
					}
				}

				try
				{
					rms.closeRecordStore();
				}
				catch(RecordStoreException e)
				{
				}
			}
		}

		/**
		 * Wrapped help text, one row per lineWrap entry; rows for blank markers are left
		 * unwritten.
		 */
		private char helpLines[][];

		/**
		 * Greedy word wrap to the screen width: characters are copied into the current line until
		 * its width exceeds SCREEN_SIZE, then the line ends after the last space and scanning
		 * restarts after that space. Each newline closes the line and adds a -1 blank entry.
		 */
		private void wrapHelpText(String text)
		{
			int wordStart = -1;
			int linePos = 0;
			int lineStart = 0;

			int i; for(i=0; i<text.length(); i++)
			{
				if(text.charAt(i) == ' ') wordStart = i;

				// A newline ends the line without storing itself and starts a fresh line after the
				// blank marker.
				if(text.charAt(i) == '\n')
				{
					lineWrap[linePos] = i - lineStart;

					linePos++;
					lineWrap[linePos] = -1;
					linePos++;

					lineStart = i+1;

					wordStart = -1;
				}
				else
				{
					helpLines[linePos][i-lineStart] = text.charAt(i);

					// Measures the line including the new character to see whether it still fits.
					if(smallFont.charsWidth(helpLines[linePos], 0, i-lineStart+1) > SCREEN_SIZE)
					{
						// With no space on the line, the break falls at the current character.
						if(wordStart == -1) wordStart = i;

						lineWrap[linePos] = wordStart - lineStart+1;
						lineStart = wordStart+1;

						// Setting i to the space lets the loop's increment restart at the first
						// character of the next line, which is copied again there.
						i = wordStart;

						linePos++;

						wordStart = -1;
					}
				}
			}

			//Remaining text after the last break
			if(text.length() - lineStart > 0)
			{
				// Text after the last break or newline becomes the final line.
				lineWrap[linePos] = text.length() - lineStart;

				linePos++;
			}

			lineWrapNum = linePos;
		}

		private int cursor;

		/**
		 * Runs forever without sleeping, so the frame rate is bounded only by painting.
		 */
		public void run()
		{
			while(true)
			{
				try	{Thread.yield();} catch(Exception e){}

				repaint();

				// Waits for the pending paint, so each repaint runs exactly one Update before the
				// next is queued.
				serviceRepaints();
			}
		}
		

		public void paint(Graphics g)
		{
			if(ready)
			Update(g);
		}

		public void keyRepeated(int key)
		{
		}

		public void keyReleased(int key)
		{
			// Any release clears every flag, so a held key stops acting once any key is released.
			keyFlags = 0;
		}

		public void keyPressed(int key)
		{
			// Negative key codes are folded into 0..255 by the mask, e.g. -3 & 255 = 253, which
			// keyMap marks as left (1). Only the latest key is kept, as one bit in keyFlags: 1 left,
			// 2 right, 4 up, 8 down, 16 select.
			keyFlags = keyMap[key & 255] & 255;
		}
	}
}
