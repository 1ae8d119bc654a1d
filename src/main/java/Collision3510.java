/*
 * Runs a one-screen racing game as a MIDlet on a 96x65 Nokia full-screen canvas. startApp shows
 * the inner Game canvas and starts one thread whose endless loop repaints it, and each paint calls
 * Update. Update acts on the current state: it draws that state's screen and reads the key bits
 * that keyPressed stores through a 256-entry map. setState switches state, clears the keys and
 * resets the fields that state needs. The menu and race image sets are swapped by two loaders that
 * null the image fields before loading, and high scores persist in one record of the store named
 * ccsettings.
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
 * MIDlet shell that owns the Game canvas and the thread that drives it; all game logic lives in
 * Game.
 */
public class Collision3510 extends MIDlet {

  private Game game;
  
  private final static int SLOT_0 =0;
  private final static int SLOT_1 =1;
  private final static int SLOT_2 =2;
  private final static int SLOT_3 =3;
  private final static int SLOT_4 =4;
  private final static int SLOT_5 =5;
  private final static int SLOT_6 =6;
  private final static int SLOT_7 =7;
  private final static int SLOT_8 =8;
  private final static int SLOT_9 =9;
  

  
  /**
   * Runs a garbage collection and prints free heap before building Game, whose constructor loads
   * the string table, the logo and any saved high scores.
   */
  public Collision3510() 
  {
	System.gc();
	System.out.println("Free "+Runtime.getRuntime().freeMemory());
	
    game = new Game();
    display = Display.getDisplay(this); // Instanciate Display-object
  }

    public void startApp() {
		// Re-shows the canvas on every call, including a resume after pauseApp.
		Display.getDisplay(this).setCurrent(game);
        // Only the first call starts the thread running game.run(); that loop has no exit.
        if (runner == null) {
          runner = new Thread(game);
          runner.start();
        }
        

  }

  /**
   * Leaves the game thread running; nothing is saved here, since high scores are written only when
   * one is added.
   */
  public void pauseApp() {}

  public void destroyApp(boolean unconditional) { }

  /**
   * Canvas and Runnable in one: the loop thread calls paint through repaint, and the key callbacks
   * write keyFlags, which Update reads and clears.
   */
  class Game extends FullCanvas implements Runnable {
    /**
     * Every layout coordinate below assumes this fixed 96x65 screen.
     */
    private static final int SCREEN_WIDTH = 96;
    private static final int SCREEN_HEIGHT = 65;

    /**
     * Ten obstacle sprite sheets, chosen per distance by rowSprite; each holds six frames stacked
     * vertically, one per obstacle type.
     */
    private Image[] wallImages;
    
    /**
     * Width and single-frame height of each wallImages entry, as pairs at 2*t and 2*t+1; the frame
     * height is the sheet height divided by 6.
     */
    private int[] spriteSizes;
    
	/**
	 * Glyphs for grid cells 37, 38 and 39 of the name-entry grid, which act as space, backspace
	 * and return.
	 */
	public Image[] char_images;
    
    /**
     * Off-screen 96x65 image drawn once when the title view or the name-entry grid changes, then
     * copied to the screen every frame.
     */
    private Image screenBuffer;
    
    private Image carImage;
	private Image textImage;
    private Image gearsImage;
    private Image copyImage;
    private Image logoImage;
    private Image flagImage;
    private Image titleCarImage;
    private Image collisionImage;
    private Image courseImage;
    
    /**
     * Obstacle records of 4 bytes: lane byte, 16-bit little-endian position, and type byte counted
     * from 1; a lane byte of 255 ends the list.
     */
    private byte[] mapData;
    /**
     * Records of 3 bytes read by initLevel to build laneMap.
     */
    private byte[] trackData;
    /**
     * Lane value for each 8 pixels of track distance, 2560 entries, filled by initLevel.
     */
    private byte[] laneMap;
    
    private int obstacleIndex;
    /**
     * Track position in pixels of the next obstacle to spawn, i.e. the record position times 8, or
     * 0x7FFFFFFF once the list has ended so no comparison reaches it.
     */
    private int nextObstacleX;
    
    private byte[] sinTable;
    
    private Image backgroundImage;
    
    /**
     * paint draws nothing until the constructor has finished setting up state.
     */
    private boolean ready = false;
 
    private Image numbersImage;
   	private Image smallNumbersImage;
	
    private short[][] shortTable;
    
	/**
	 * 96x37 image that holds the road; rows persist between frames and a row is redrawn only when
	 * its lane value changes.
	 */
	private Image roadBuffer;
	
	/**
	 * One row of 16-bit 4444 ARGB pixels assembled from rowSources before each drawPixels call.
	 */
	private short[] rowBuffer;
	
	/**
	 * Indexed [stripe][0 or 1][x]: solid rows filled from baseRowValues, used as the outer and
	 * middle colours of a road row for each stripe phase.
	 */
	private short[][][] rowSources;
    
    /**
     * 14 lane types times 37 rows times 2 bytes, 1036 bytes in all: for each row the start and
     * width of the middle colour span.
     */
    private byte[] rowTable;
    
    /**
     * Bit 1 left, 2 right, 4 up, 8 down, 16 select; set by keyPressed and cleared on release, by
     * setState and by states that consume a press.
     */
    private int keyFlags;
    
    /**
     * Eight slots of four ints: active flag, lateral offset, distance ahead of the player times
     * 256, and type 0 to 5.
     */
    private int[] obstacles;
    
    /**
     * obstacleHead is the slot offset to fill next and steps down by 4, wrapping from below 0 to
     * 28, so a ninth live obstacle overwrites a slot; lastScanX is the furthest distance already
     * scanned for spawns.
     */
    private int obstacleHead,lastScanX;

    private int lastScore,lastTimer,lastSpeed,lastGear;
    
    /**
     * fallY is the crashed car's screen y times 16, fallSpeed its upward speed, and fallFrame
     * counts crash frames up to 32; prevLane holds the adjusted lane from the previous frame.
     */
    private int prevLane, fallY, fallSpeed, fallFrame;

    /**
     * Counts frames where the car's lane type is 1 and prevLane differs; reaching 2 ends the race.
     */
    private int crossCount;
    
    /**
     * Frames since the last timer tick; the seconds timer drops once every framesPerTick frames,
     * so its pace follows the frame rate.
     */
    private int frameCounter;
    
    private int timerValue;
    private int framesPerTick;

	private int state;
	/**
	 * System time in milliseconds cast to int; only differences are used, and int subtraction
	 * keeps short intervals correct even when the cast wraps.
	 */
	private int stateStart;
	/**
	 * Counts seconds in STATE_GAMEBEGIN from 0 to 3, then goes to 4 once the final start sign has
	 * shown for 700 ms.
	 */
	private int countdown;
	
	private int levelIndex;
	
	private boolean resetPending;
	
	private Font smallFont;
	private Font boldFont;
	/**
	 * Typed name; allocated for 12 chars but entry stops at 8.
	 */
	private char[] nameBuffer;
	/**
	 * Its meaning depends on the state: grid cell in name entry, first visible line in help,
	 * highlighted item in the menus.
	 */
	private int cursor;
	/**
	 * Title screen: which view is drawn, with -1 forcing the first draw; name entry: number of
	 * chars typed.
	 */
	private int auxState;
	
	/**
	 * Maps the low byte of a key code to a keyFlags bit; unmapped keys give 0.
	 */
	private byte[] keyMap;
	
	/**
	 * Per output line of wrapText: char count, or -1 for an explicit line break; wrappedLines
	 * holds the chars, at most 64 lines of 32.
	 */
	public int[] lineWrap;
	private char[][] wrappedLines;
	public int lineWrapNum;
	
	/**
	 * 1 while the in-race pause box is shown; it freezes driving, timer and obstacle motion but
	 * the frame is still drawn.
	 */
	private int pauseMenu;
	
    public String[] stringTable;
	
    /**
     * Pixel values copied into rowSources: index 0 for stripe 0 and index 1 for stripe 1, with the
     * outer value first and the middle value second.
     */
    private short[][] baseRowValues = {{224,0x777},{176,0x666}};
	
    /**
     * Distance ahead of the player, in pixels, that each of the 37 road rows shows, from the top
     * row at 195 to the bottom row at 37; the shrinking gaps give the perspective.
     */
    private int[] rowBreaks = new int[] {195,174,158,144,133,123,115,107,
                               101,95,90,86,81,78,74,71,68,65,
                               63,61,59,57,55,53,51,50,48,47,
                               46,44,43,42,41,40,39,38,37};

    /**
     * Gap between consecutive entries of rowBreaks, e.g. 195-174=21 at the top and 38-37=1 near
     * the bottom, with 0 for the last row.
     */
    private int[] rowSteps;

    /**
     * Collision width in pixels for obstacle types 0 to 5.
     */
    private int[] obstacleWidths = new int[] {6,26,16,16,12,26};

    /**
     * Ten names and scores are read and saved, but only the first five are ranked and shown.
     */
    private String[] hiScoreNames;
    
    /**
     * stringTable indices for the four main menu items.
     */
    private int[] hiScores,menuStringIds;


    /**
     * Race state by index: 0 mode, 1 lateral position times 256 within ±12288, 2 distance times
     * 256, 3 steer frame, 4 revs, 5 score, 6 crash wait, 7 seconds left, 8 shown speed, 9 rev
     * change, 10 gear, 11 distance per frame.
     */
    private int [] gameVars;
    private int startTimer;
	private int spare1,spare2;

    /**
     * laneCache holds the lane value last drawn in each road row; rowSprite and rowBaseY give, per
     * distance in pixels, the sprite sheet and the screen y of an obstacle's base.
     */
    private byte[] laneCache, rowSprite, rowBaseY;
	
	private final static int STATE_LOGO = 0;
	private final static int STATE_TITLESCREEN = 1;
	private final static int STATE_LEVELINTRO = 2;
	private final static int STATE_GAMEBEGIN = 3;
	private final static int STATE_GAME = 4;
	private final static int STATE_GAMEOVER = 5;
	private final static int STATE_GAMEWIN = 6;
	private final static int STATE_ENDWAIT = 7;
	private final static int STATE_HISCOREENTRY = 8;
	private final static int STATE_HELPCONTROLS = 9;
	private final static int STATE_HELP = 10;
	private final static int STATE_MENU = 11;
	
    public Game()
    {

    	// Defaults used until ReadSettings finds a saved record.
    	hiScoreNames = new String[] {"Tobin","Wendel","Marla","Quinn","Osric","Lyra","Dorian","Bram","Ivo","Nessa"};
        hiScores = new int[] {1000,950,900,850,800,750,700,650,600,550};
        
        menuStringIds = new int[] {1, 2, 3, 4};

        smallFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);

        gameVars = new int[12];

        keyMap = new byte[256];
        
    	wallImages = new Image[10];
    	char_images = new Image[3];

        
        try
        {
        	// The table file is read up to 640 bytes; a failure here leaves logoImage unloaded as
        	// well, because both loads share one try.
        	ReadStringTable("strtab.bin",640);
        	logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {System.out.println("i1 Exception: "+e);}
        
		for(int i=0;i<256;i++)
        {
			keyMap[i] = 0;
        }
        
        // Nokia arrow and soft keys have negative codes, and keyCode&255 maps them into 249 to
        // 255; for example -3 becomes 253.
        keyMap[253] = 1;// left arrow
        keyMap[252] = 2;// right arrow
        keyMap[255] = 4;// up arrow
        keyMap[254] = 8;// down arrow
        // Number keys are mapped by their char codes, 48 plus the digit.
        keyMap[48+4] = 1;// '4'
        keyMap[48+6] = 2;// '6'
        keyMap[48+2] = 4;// '2'
        keyMap[48+8] = 8;// '8'
        keyMap[48+5] = 0x10;// '5' select
        keyMap[249] = 0x10;// select

        levelIndex = 0;
        
        // Overwrites the default high scores when the record store exists.
        ReadSettings();
        
        // At 16 frames per tick, a frame rate of 16 per second makes the timer count real seconds.
        framesPerTick = 16;

        startTimer = 99;

        // Starts the logo timer; Update moves on after 3 seconds.
        setState(STATE_LOGO);
        
        ready = true; // painting may start now

    }
    
    /**
     * Layout: byte 0 is the string count, read signed, so at most 127. Each string's offset is a
     * little-endian int at 4+4*i. Strings are zero-terminated, one byte per char, and each byte
     * 0..255 becomes the char with that code. Reads go on until fileSize bytes or the end of the
     * stream. On any failure stringTable stays unset.
     */
    public void ReadStringTable(String fName, int fileSize)
    {
    	byte[] tmpData;
    	InputStream inputStream;

    	try
    	{
    		inputStream = getClass().getResourceAsStream(fName);
    		tmpData = new byte[fileSize];
    		// A stream read may return fewer bytes than asked, so reading repeats until fileSize
    		// bytes arrive or read reports the end.
    		for (int n = 0, r; n < fileSize && (r = inputStream.read(tmpData,n,fileSize-n)) > 0; n += r);
    		inputStream.close();
    	} catch (Exception e){tmpData=null;}
    	
    	if (tmpData != null)
    	{
        	int t,u;
        	// Each string is built in this buffer, which holds at most 600 chars.
        	char[] tmpChar = new char[600];
        	
        	int slots = tmpData[0];
        	
        	stringTable = new String[slots];
        	
        	for(int i=0;i<slots;i++)
        	{
        		u = (tmpData[(i<<2)+4]&255)<<0 |
					(tmpData[(i<<2)+5]&255)<<8 |
					(tmpData[(i<<2)+6]&255)<<16 |
					(tmpData[(i<<2)+7]&255)<<24 ;
				t=0;
				while (tmpData[u+t] != 0)
				{
	        		tmpChar[t] = (char)(tmpData[u+t]&255);
					t++;
				}
        		stringTable[i] = new String(tmpChar,0,t);
        	}
    		// Releases the raw bytes once every string is built.
    		tmpData = null;
    		tmpChar = null;
    	}
    }

    /**
     * Frees the image fields and road buffers, race and menu alike, and then loads the menu set,
     * so the two sets never share the heap. The loads share one try, so the first failure skips
     * the rest; the name and text-wrap buffers are allocated afterwards in any case.
     */
    private void loadMenuImages()
    {
    	// unload old images
		for(int i=0;i<10;i++) wallImages[i] = null;
		for(int i=0;i<3;i++) char_images[i] = null;

		screenBuffer = null;
		flagImage = null;
    	logoImage = null;
        titleCarImage = null;
        collisionImage = null;
        courseImage = null;
        copyImage = null;
        carImage = null;
		textImage = null;
    	backgroundImage = null;
   		smallNumbersImage = null;
    	numbersImage = null;
    	gearsImage = null;

		rowTable = null;
		laneMap = null;
    	roadBuffer = null;

		nameBuffer = null;
		lineWrap = null;
		wrappedLines = null;
		laneMap = null;
    	rowBuffer = null;
		obstacles = null;
		laneCache = null;
	
		spriteSizes = null;


		
    	// Collects before the loads so freed race images can make room.
    	System.gc();
    	Runtime.getRuntime().freeMemory();
    	
    	try
    	{
    		System.gc();
    		// Mutable image used as a drawing target by the title, high score and name-entry
    		// screens.
    		screenBuffer = Image.createImage(SCREEN_WIDTH,SCREEN_HEIGHT);
    		System.gc();
    		flagImage = Image.createImage("/flag.png");
    		System.gc();
    		titleCarImage = Image.createImage("/tcar.png");
    		System.gc();
    		collisionImage = Image.createImage("/collision.png");
    		System.gc();
    		courseImage = Image.createImage("/course.png");
    		System.gc();
    		copyImage = Image.createImage("/copy.png");
    		System.gc();
    		numbersImage = Image.createImage("/numbers.png");
    		smallNumbersImage = Image.createImage("/numbers2.png");
    		System.gc();
    		textImage = Image.createImage("/text.png");
    		System.gc();
    		char_images[0] = Image.createImage("/chr-spc.png");
    		System.gc();
    		char_images[1] = Image.createImage("/chr-del.png");
    		System.gc();
    		char_images[2] = Image.createImage("/chr-ret.png");

    	} catch (Exception e) {System.out.println("i1 Exception: "+e);}
    	
    	
    	// allocate other than images    
		System.gc();
		// Name entry fills at most 8 of these 12 chars.
		nameBuffer = new char[12];
		System.gc();
		lineWrap = new int[64];
		System.gc();
		wrappedLines = new char[64][32];
		
		
		System.gc();
    	Runtime.getRuntime().freeMemory();

		
    }
    
    /**
     * Frees the same fields as loadMenuImages and loads the race set: the ten wall sheets, road
     * buffer, background, car, digits, gears, rowTable and the map and track of levelIndex. It
     * then builds the per-row and per-distance lookup tables. It must run before
     * setState(STATE_GAMEBEGIN), which reads mapData, trackData and laneMap.
     */
    private void loadRaceImages()
    {
    	// unload 'old' images
		for(int i=0;i<10;i++) wallImages[i] = null;
		for(int i=0;i<3;i++) char_images[i] = null;
		
		screenBuffer = null;
		flagImage = null;
    	logoImage = null;
        titleCarImage = null;
        collisionImage = null;
        courseImage = null;
        copyImage = null;
        carImage = null;
		textImage = null;
    	backgroundImage = null;
    	numbersImage = null;
   		smallNumbersImage = null;
    	gearsImage = null;

		rowTable = null;
		laneMap = null;
    	roadBuffer = null;

		nameBuffer = null;
		lineWrap = null;
		wrappedLines = null;
		laneMap = null;
    	rowBuffer = null;
		obstacles = null;
		laneCache = null;
		spriteSizes = null;

		
    	System.gc();
    	Runtime.getRuntime().freeMemory();
    	
    	
        // load necessary images
    	
    	try
    	{
    		        System.gc();
            // Collecting between loads keeps the peak heap near one image at a time on small
            // devices.
            wallImages[0] = Image.createImage("/wall6.png");
            System.gc();
            roadBuffer = Image.createImage(SCREEN_WIDTH,37);
            System.gc();
            backgroundImage = Image.createImage("/bg.png");
            System.gc();
            carImage = Image.createImage("/car.png");
            System.gc();
            wallImages[1] = Image.createImage("/wall7.png");
            System.gc();
            textImage = Image.createImage("/text.png");
            System.gc();
            numbersImage = Image.createImage("/numbers.png");
            smallNumbersImage = Image.createImage("/numbers2.png");
            
            System.gc();
            wallImages[2] = Image.createImage("/wall8.png");
            System.gc();
            wallImages[3] = Image.createImage("/wall9.png");
            System.gc();
            wallImages[4] = Image.createImage("/wall10.png");
            System.gc();
            wallImages[5] = Image.createImage("/wall11.png");
            System.gc();
            wallImages[6] = Image.createImage("/wall12.png");
            wallImages[7] = Image.createImage("/wall13.png");
            wallImages[8] = Image.createImage("/wall14.png");
            wallImages[9] = Image.createImage("/wall15.png");
            
            System.gc();
            // load level things
            rowTable = ReadByteArray("track.bin",1036);

            System.gc();
            gearsImage = Image.createImage("/gears.png");
            
            // Each level's files have fixed sizes; a levelIndex outside 0 to 4 loads nothing and
            // leaves the previous arrays in place.
            switch (levelIndex)
            {
            	case 0:
            		mapData = ReadByteArray("level1.map",252);
        			trackData = ReadByteArray("level1.trk",18);
        			break;
            	case 1:
            		mapData = ReadByteArray("level2.map",296);
            		trackData = ReadByteArray("level2.trk",66);
            		break;
            	case 2:
            		mapData = ReadByteArray("level3.map",252);
            		trackData = ReadByteArray("level3.trk",174);
            		break;
            	case 3:
            		mapData = ReadByteArray("level4.map",360);
            		trackData = ReadByteArray("level4.trk",264);
            		break;
            	case 4:
            		mapData = ReadByteArray("level5.map",340);
            		trackData = ReadByteArray("level5.trk",180);
            		break;
            }
            
            sinTable = ReadByteArray("sintab.bin",256);
            
        } catch (Exception e) {System.out.println("i1 Exception: "+e);}
        
        // data structures to allocate
        
		System.gc();
		// 2560 entries of 8 pixels each cover 20480 pixels of track.
		laneMap = new byte[2560];
		rowSources = new short[2][2][SCREEN_WIDTH];
		rowBuffer = new short[SCREEN_WIDTH];
		obstacles = new int[32];
		laneCache = new byte[37];
		spriteSizes = new int[20];
		
		// Reads every wall sheet, so all ten must have loaded.
		for (int i=0;i<10;i++)
		{
			spriteSizes[i*2+0] = wallImages[i].getWidth();
			spriteSizes[i*2+1] = wallImages[i].getHeight()/6;
		}
		
        rowSteps = new int[37];

        // distance between consecutive road rows
        for (int i=0;i<36;i++) rowSteps[i] = (rowBreaks[i]-rowBreaks[i+1]);
        rowSteps[36] = 0;

        // pre-calculate static rows
        for (int i=0;i<2;i++)
          for (int j=0;j<2;j++)
            for (int k=0;k<SCREEN_WIDTH;k++)
                { rowSources[i][j][k] = baseRowValues[i][j]; }

        // pre-calculate row baseYs
        rowBaseY = new byte[256];
        // Distances below 50 default to the screen bottom and the rest to the horizon row 28; the
        // loop below then gives each distance in (rowBreaks[i+1], rowBreaks[i]] the row y 28+i,
        // e.g. distance 100 lies in (95,101], so i=8 and y=36.
        for (int i=0;i<50;i++) rowBaseY[i] = 65;
        for (int i=50;i<256;i++) rowBaseY[i] = 28;  
        for (int i=0;i<36;i++)
            for (int y=rowBreaks[i];y>rowBreaks[i+1];y--) rowBaseY[y] = (byte)(28+i);
        

        // pre-calculate row sprites
        rowSprite = new byte[256];
        // The wanted width shrinks in proportion to 1/distance: at distance 74 it is half of its
        // value at 37. The first sheet t whose width fits is chosen; when even the last sheet is
        // too wide, sheet 6 is used.
        for (int i=0;i<256;i++){
          int width;
          if (i>0) width = ((37*(spriteSizes[0]+8))/i);
          else width = spriteSizes[0];
          if (width >= spriteSizes[18])
          {
            for (int t=0;t<10;t++)
            {
              if (width >= spriteSizes[t*2+0])
              { rowSprite[i]=(byte)t; break; }
              }
            } else rowSprite[i]=6;
          }
        
        System.gc();
    	Runtime.getRuntime().freeMemory();
    	
      }
    
    /**
     * Opens ccsettings without creating it and returns 0 when it is absent, leaving the defaults.
     * Otherwise it reads the first enumerated record into a 256-byte buffer, unpacks ten 18-byte
     * entries and returns 1.
     */
    public int ReadSettings()
    {
      RecordStore recStore = null;
      RecordEnumeration recEnum;
      int recID = 0,numRecords = 0;

      // try to open store
      try
      {
        recStore = RecordStore.openRecordStore("ccsettings",false);
      } catch (RecordStoreException e) {}

      if (recStore != null)
      {
		byte[] data = new byte[256];
		data[0] = 0;
		  
        recEnum = null;
              try
              {
                recEnum = recStore.enumerateRecords(null, null, false);
              } catch (RecordStoreNotOpenException e) {}
                
              try
              {
                recID = recEnum.nextRecordId();
            } catch (InvalidRecordIDException e) {}
              try
              {
                recStore.getRecord(recID,data,0);
              } catch (RecordStoreException e) {}

        	byte[] tmpName = new byte[16];

              for (int i=0;i<10;i++)
              {
                int nameIdx = 0;
                // each entry: 16 name bytes, then a 16-bit score
                for (int j=0;j<16;j++)
                {
                  // Only nonzero bytes count toward the name length, so a name saved with trailing
                  // zero padding reads back as its prefix.
                  if (data[i*18+j] != 0) {tmpName[j] = data[i*18+j]; nameIdx++;}
                  }
				hiScoreNames[i] = new String(tmpName,0,nameIdx);
                // Low byte then high byte; the high byte is not masked, so a score saved as
                // 0x20,0x03 reads back as 32+768=800, while a high byte of 128 or more reads back
                // negative.
                hiScores[i] = (data[i*18+16] & 255) + (data[i*18+17] << 8);
              }
              try
              {
                recStore.closeRecordStore();
              } catch (RecordStoreException e) {}    
        return 1;
              }
      return 0;

              }
    /**
     * Creates ccsettings if needed and packs all ten entries into 256 bytes, 18 per entry: name
     * bytes padded with zeros to 16, then the score low byte and high byte. It adds the record
     * when the store is empty and otherwise overwrites the first enumerated record.
     */
    public void WriteSettings()
              {
      RecordStore recStore = null;
      RecordEnumeration recEnum;
      int recID = 0,numRecords = 0;

      // try to open store
      try
              {
        recStore = RecordStore.openRecordStore("ccsettings",true);
      } catch (RecordStoreException e) {}
        	
        if (recStore != null)
              {

    	      	try 
    	      	{
    	      		numRecords = recStore.getNumRecords();
    	      	} catch (RecordStoreException e) {}

            recEnum = null;
                  try
                  {
                    recEnum = recStore.enumerateRecords(null, null, false);
                  } catch (RecordStoreNotOpenException e) {}
                    
                  try
                  {
                    recID = recEnum.nextRecordId();
                } catch (InvalidRecordIDException e) {}

				int stringLength;
				byte[] currentCharArray;

				byte[] data = new byte[256];
                for (int i=0;i<10;i++)
                  {
                    stringLength = hiScoreNames[i].length();
                	// getBytes uses the platform default encoding; grid-entered names are plain
                	// ASCII, one byte per char.
                	currentCharArray = hiScoreNames[i].getBytes();
                    for (int j=0;j<16;j++)
                      {
                      if (j < stringLength)
                    	  data[i*18+j] = currentCharArray[j];
                      else
                    	  data[i*18+j] = 0;
                      }
                    data[i*18+16] = (byte)(hiScores[i] & 255);
                    // Only the low 16 bits of a score are stored.
                    data[i*18+17] = (byte)((hiScores[i]>>8) & 255);
                  }
                    
                if (numRecords == 0)
                {
                  // create the settings record
                  try 
                    {
                      recStore.addRecord(data,0,256);
                    } catch (RecordStoreException e) {}
                }
                      else
                      {
                  try
                  {
                    recStore.setRecord(recID,data,0,256);
                  } catch (RecordStoreException e) {}
                }
                  try
                  {
                    recStore.closeRecordStore();
                  } catch (RecordStoreException e) {}
                }
                  
        return;
              }

    /**
     * Fills lineWrap, wrappedLines and lineWrapNum for the help screen, breaking lines so that
     * each fits 96 pixels in smallFont.
     */
    private void wrapText(String istr)
      {
      // performs word-wrap on passed string
      // uses lineWrap[] (which has char count) and wrappedLines[] (which has the lines themself)
      int wrapPos = 0;
      int startPos = 0;
      int outPos = 0;
      int oldwrapPos = -1;
      char thisCh;
    	
      while(wrapPos < istr.length())
      {
    	thisCh = istr.charAt(wrapPos);
    	
    	// Remembers the last space, so a long line breaks after a whole word.
    	if(thisCh == ' ') oldwrapPos = wrapPos;
    	
    	if(thisCh == '\n')
    	{
    	  // write a line-break to output
    	  if ((wrapPos-startPos) > 0)
    	  {
    	    lineWrap[outPos] = wrapPos-startPos;
    	    outPos++;
    	  }
    	  lineWrap[outPos] = -1;
    	  outPos++;
    	  startPos = wrapPos+1;
    	  oldwrapPos = -1;
    	} else
    	{
    	  wrappedLines[outPos][wrapPos-startPos] = thisCh;
    	  // Measures the line with the new char included; over 96 pixels the line ends after the
    	  // last space, or after this char if there was none.
    	  if (smallFont.charsWidth(wrappedLines[outPos],0,wrapPos-startPos+1) > SCREEN_WIDTH)
    	  {
    		if(oldwrapPos == -1) oldwrapPos = wrapPos;

    		  // write a wordwrap to output
    		  lineWrap[outPos] = oldwrapPos-startPos+1;
    		  startPos = oldwrapPos+1;
    		  // Scanning resumes after the space; chars already copied past it are copied again
    		  // into the next line, e.g. an overflow at the d of "ab cd" gives the line "ab " and
    		  // restarts at c.
    		  wrapPos = oldwrapPos;
    		  outPos++;
    		  oldwrapPos = -1;
    	}
        }
        wrapPos++;
        }
    	  // write the remaining text
    	  if ((istr.length()-startPos) > 0)
    	  {
    	    lineWrap[outPos] = istr.length()-startPos;
    	    outPos++;
    	  }
      lineWrapNum = outPos;
      }
    
    /**
     * Qualifies only by beating one of the top five scores outright; a tie does not count.
     */
    public boolean checkHiScore(int score)
    {
      
      boolean answer = false;
      
      for (int i=0;i<5;i++)    
      {
        if (score > hiScores[i])
        { answer = true; break; }
      }
      return answer;
    }
    
    /**
     * Inserts at the first of the top five that the score beats, shifting lower entries down and
     * dropping the fifth. For scores 1000,950,900,850,800 and a new 920, it takes slot 2, 900 and
     * 850 move down and 800 is lost. Only an insertion saves to the record store.
     */
    public void addHiScore(int score,String name)
    {
      for (int i=0;i<5;i++)
      {
        if (score > hiScores[i])
        {
          for (int j=4; j>i; j--)
          {
        	  hiScoreNames[j] = hiScoreNames[j-1];
        	  hiScores[j] = hiScores[j-1];
          }
            hiScoreNames[i] = name;
          hiScores[i] = score;
          this.WriteSettings();
          break;
          }
        }
      }
    
    public void drawHiScore(Graphics gtemp)
    {
    	
    	// draw Title
    	gtemp.setFont(boldFont);
    	gtemp.setColor(0xfefefe);
    	gtemp.drawString(stringTable[7], SCREEN_WIDTH>>1, 0 , Graphics.TOP | Graphics.HCENTER);
    	
    	// draw entries
    	gtemp.setFont(smallFont);

    	// Ranks 1 to 5 sit at y 14 to 54 in steps of 10, with names left-aligned at x 10 and
    	// scores right-aligned at the screen edge.
    	for (int i=1;i<6;i++)
    	{
    	  //draw index aligned
    	  gtemp.drawString(""+i,8,4+10*i,Graphics.RIGHT|Graphics.TOP);
    	  //draw name aligned
    	  gtemp.drawString(hiScoreNames[i-1],10,4+10*i,Graphics.LEFT|Graphics.TOP);
    	  //draw score aligned
    	  gtemp.drawString(""+hiScores[i-1],SCREEN_WIDTH-2,4+10*i,Graphics.RIGHT|Graphics.TOP);
    	}
      }
    
    
    /**
     * Resets one race: fills laneCache with 2 so that every row holding any other lane value
     * redraws on the first frame, clears the car and sets 60 seconds. The score in gameVars[5] is
     * left alone so it carries across levels, and obstacles are reloaded from the start of
     * mapData.
     */
    public void startGame()
    {
        // fill lane numbers
        for (int i=0;i<37;i++) laneCache[i] = 2;

        resetPending = true;

        // reset player
        gameVars[0] = 0; // 0 driving, 1 crashed, 2 level won
        gameVars[1] = 0; // posn
        gameVars[2] = 0; // distance
        gameVars[3] = 0; // steer
        gameVars[4] = 0; // revs
        gameVars[6] = 0; // fall timer
        gameVars[7] = 60; // timer
        gameVars[8] = 0;
        gameVars[9] = 0;
        gameVars[10] = 0;
        gameVars[11] = 0;

        lastScore = -1;
        lastTimer = -1;
        lastSpeed = -1;
        lastGear = -1;
        prevLane = 0;
        timerValue = gameVars[7]/1000;

        // add obstacles
        crossCount = 0;
    
        this.initObstacles();
    
      }

    /**
     * Runs on entering the title screen, so a new game starts at level 1 with a score of 0.
     */
    public void endGame()
    {
      gameVars[5] = 0;
      levelIndex = 0;
    }
      
    /**
     * Each 3-byte track record [lane type, pos low, pos high] applies its type from pos onward, and
     * record 0's pos is not read. A lane byte of 255 ends the list. Each laneMap value is type*2
     * plus a stripe bit that flips every 2 entries, so type 3 gives 6,6,7,7,6,6...
     */
    public void initLevel(byte[] walls,byte[] track)
      {
        // Example: records {3,-,-, 5,0,1, 255} give type 3 for positions 0 to 255, i.e.
        // 6,6,7,7..., and type 5 from 256 on, i.e. 10,10,11,11.
        int base = track[0] << 1;
        int idx=3;
        int pos=0;
        int nxt = (track[idx+1]&255) | ((track[idx+2]&255) << 8);
   
        while (pos < 2560)
         {
           if (pos == nxt)
           {
        	   base = track[idx+0]<<1;
        	   idx+=3;
             if ((track[idx+0]&255) == 255) nxt = -1;
             else nxt = (track[idx+1]&255) + ((track[idx+2]&255) << 8);
           }
           laneMap[pos+0] = (byte)(base + ((pos&2)>>1));
           pos++;
         }
      }

    /**
     * Clears all eight slots and places every obstacle whose position lies within the visible 195
     * pixels at the start, so the road is populated before the first frame. A position word of 30
     * means 240 pixels. Several records at the same position are all taken by the inner while.
     */
    public void initObstacles()
      {
        // set as inactive
        for (int i=28;i>=0;i-=4)
          obstacles[i+0] = 0;

        int limit = rowBreaks[0];

        // prepare first obstacle
        obstacleHead = 28;
        obstacleIndex = 0;
        if ((mapData[obstacleIndex*4+0]&255) == 255) nextObstacleX = 0x7FFFFFFF;
        else nextObstacleX = ((mapData[obstacleIndex*4+1]&255) | ((mapData[obstacleIndex*4+2]&255) << 8)) << 3;
        for (int x=0;x<limit;x++)
        {
          while (x == nextObstacleX)        
          {
            obstacles[obstacleHead+0] = 1; // flag
            // Lane byte 8 is the centre; each step away adds 432, which is divided by distance
            // when drawn.
            obstacles[obstacleHead+1] = (mapData[obstacleIndex*4+0]-8)*432; // lane
            obstacles[obstacleHead+2] = (x<<8); // distance
            obstacles[obstacleHead+3] = (mapData[obstacleIndex*4+3]-1); // type
            obstacleHead -= 4;
            if (obstacleHead < 0) obstacleHead = 28;

            obstacleIndex++;
            if ((mapData[obstacleIndex*4+0]&255) == 255) nextObstacleX = 0x7FFFFFFF;
            else nextObstacleX = ((mapData[obstacleIndex*4+1]&255) | ((mapData[obstacleIndex*4+2]&255) << 8)) << 3;
            }
          }
        // Spawning in Update then continues from the edge of view.
        lastScanX = limit;
      }
    /**
     * Draws val right to left as a fixed number of digits with leading zeros, 11 pixels apart:
     * digits=2 and val=7 gives 07, and higher digits of a larger value are dropped. Each digit
     * clips a 10x16 cell and shifts the strip left by digit*10 so the right glyph shows.
     */
    public void drawNDigitNumberBig(Graphics gfx,int x, int y, int val, int digits)
    {
    	x += (digits-1)*11;
    	for (int i=0;i<digits;i++)
    	{
    		int digit = val%10;
        	gfx.setClip(x,y,10,16);
    		gfx.drawImage(numbersImage, x-digit*10, y, Graphics.TOP|Graphics.LEFT);
    		val/=10;
    		x-=11; 
    		
    	}
    	gfx.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
    }
    /**
     * Small version of drawNDigitNumberBig: 5x7 cells at a 6-pixel pitch from smallNumbersImage,
     * with the clip restored to the full screen afterwards.
     */
    public void drawNDigitNumber(Graphics gfx,int x, int y, int val, int digits)
    {
    	x += (digits-1)*6;
    	for (int i=0;i<digits;i++)
    	{
    		int digit = val%10;
        	gfx.setClip(x,y,5,7);
    		gfx.drawImage(smallNumbersImage, x-digit*5, y, Graphics.TOP|Graphics.LEFT);
    		val/=10;
    		x-=6; 
    		
    	}
    	gfx.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
      }
      
    /**
     * Returns an array of exactly fileSize bytes, zero past the end of the stream; if reading
     * fails after the array exists, that array is still returned with zeros where nothing was
     * read.
     */
    public byte[] ReadByteArray(String fName,int fileSize)
    {
    	byte[] tmpData = null;
    	InputStream inputStream;

    	try
    	{
    		inputStream = getClass().getResourceAsStream(fName);
    		tmpData = new byte[fileSize];
    		for (int n = 0, r; n < fileSize && (r = inputStream.read(tmpData,n,fileSize-n)) > 0; n += r);
    		inputStream.close();
    	} catch (Exception e) {System.out.println("Exception: please copy the sprite-files from \\res to your class-files directory (CLASSPATH)!\n"+e);}
    	
    	return tmpData;
      }

    public void clearRoad(){}
    
    /**
     * Clearing keyFlags keeps the press that caused a change from acting again in the new state;
     * each case then sets the start time or cursor that the state's branch in Update reads.
     */
    public void setState(int newstate)
    {
        keyFlags = 0;
        state = newstate;
        switch(state)
        {
          case STATE_LOGO:
            clearRoad();
            stateStart = (int) System.currentTimeMillis();
            break;
          case STATE_TITLESCREEN:
            auxState = -1;
            clearRoad();
			stateStart = (int) System.currentTimeMillis();
            endGame();
            break;
          case STATE_LEVELINTRO:
            clearRoad();
            stateStart = (int) System.currentTimeMillis();
            break;
          case STATE_GAMEBEGIN:
            // Builds laneMap and the obstacles, so the race data must already be loaded.
            initLevel(mapData,trackData);
            startGame();
            countdown = 0;
            pauseMenu = 0;
        	stateStart = (int) System.currentTimeMillis();
            break;
          case STATE_GAME:
        	frameCounter = 0;
            break;
          case STATE_GAMEOVER:
        	stateStart = (int) System.currentTimeMillis();
            break;
          case STATE_GAMEWIN:
        	stateStart = (int) System.currentTimeMillis();
        	break;          
          case STATE_ENDWAIT:
            stateStart = (int) System.currentTimeMillis();
            break;

          case STATE_HISCOREENTRY:
        	cursor = 0;
        	auxState = 0; // length of string
        	// Draws the 4x10 character grid once: cells 0 to 9 are digits, 10 to 35 are letters
        	// (55+10 is the code of A), 36 is a dot and 37 to 39 use the glyph images, centred at
        	// x 7+9*col and y 2+12*row.
        	Graphics gtemp = screenBuffer.getGraphics();
            gtemp.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
            gtemp.setColor(0xfefefe);
          	gtemp.setFont(smallFont);
            for(int i=0;i<4;i++)
            {
                for(int j=0;j<10;j++)
                {
                	int k = i*10+j;
                    if (k < 10) gtemp.drawChar((char)(48+k),7+j*9,2+i*12,Graphics.TOP|Graphics.HCENTER);
                    else if(k < 36) gtemp.drawChar((char)(55+k),7+j*9,2+i*12,Graphics.TOP|Graphics.HCENTER);
                    else if(k == 36) gtemp.drawChar('.',7+j*9,2+i*12,Graphics.TOP|Graphics.HCENTER);
                    else if(k > 36) gtemp.drawImage(char_images[k-37],7+j*9,2+i*12-6,Graphics.TOP|Graphics.HCENTER);
                    		
                }
            }
            break;
            
          case STATE_HELP:
            cursor = 0;
            // Wraps the help text once here so the help branch only draws the lines.
            wrapText(stringTable[0]);
        	break;
          case STATE_HELPCONTROLS:
            cursor = 0;
            break;
          case STATE_MENU:
            cursor=0;
            break;
        }
      }
      
    /**
     * Called from paint once per frame; runs the branch for the current state, which draws to g
     * and may call setState.
     */
    public void Update(Graphics g)
    {
      Graphics gtemp;
      DirectGraphics dg;

        int lane, fin;

        // check states
        if (state == STATE_LOGO)
        {
    		g.drawImage(logoImage,0,0,Graphics.TOP|Graphics.LEFT);
        	// Shows the logo for 3 seconds, then loads the menu set, which also frees the logo.
        	if ((int) System.currentTimeMillis() - stateStart > 3000)
            {
    	        this.loadMenuImages();
            	setState(STATE_TITLESCREEN);
            }
        }
        else
        {
	        if (state == STATE_TITLESCREEN)
	        {
				int currentTime =  (int) System.currentTimeMillis();
				int currentSequence = currentTime - stateStart;
				int t = 0;

		        // Alternates views every 5 seconds: title art before 5 s, high scores after, and
		        // at 10 s the clock restarts; screenBuffer is redrawn only when the view changes.
		        if (currentSequence > 5000)
		        {
		        	t=1;
		        	if (currentSequence > 10000)
		        	{
		        		stateStart = currentTime;
		        	}
		        }
		        if (t != auxState)
		        {
		        	auxState = t;
		        	gtemp = screenBuffer.getGraphics();

		        	if (t==1)
		        	{
		        	//hi-score mode
		            	gtemp.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
		                // draw hiscores
		                drawHiScore(gtemp);


		        	}else
		        	{
		        	//load header images
		            	gtemp.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
		                gtemp.drawImage(titleCarImage,28,14,Graphics.TOP|Graphics.LEFT);
		                gtemp.drawImage(collisionImage,22,1,Graphics.TOP|Graphics.LEFT);
		                gtemp.drawImage(courseImage,19,36,Graphics.TOP|Graphics.LEFT);
		    			gtemp.setColor(0xfec54f);
		    	          gtemp.setFont(smallFont);
		                gtemp.drawString(stringTable[5],SCREEN_WIDTH-1,SCREEN_HEIGHT-9,Graphics.RIGHT|Graphics.TOP);
		        	}
		        }
		        // output screen buffer
				g.drawImage(screenBuffer,0,0,Graphics.TOP|Graphics.LEFT);
			// check for fire press
				if ((keyFlags & 16) != 0) setState(STATE_MENU);
		        }
	        else
	        if (state == STATE_LEVELINTRO)
	        {
	        	g.setClip(0, 0, SCREEN_WIDTH,SCREEN_HEIGHT);
	        	g.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
	            g.setClip(-4, 20, 83,18);
	          	// textImage stacks word bands of 18 pixel rows; this clip and offset show rows 36
	          	// to 53, while game over shows 18 to 35, level won 0 to 17 and the end screen 54
	          	// to 71.
	          	g.drawImage(textImage,-4,-16,Graphics.TOP|Graphics.LEFT);
	            // draw level #
	        	drawNDigitNumberBig(g,79,22,levelIndex+1,1);

	        	
	            int currentTime = (int) System.currentTimeMillis();
	            // Any key or 500 ms moves on; loadRaceImages frees the flag and text images this
	            // screen draws.
	            if (keyFlags != 0 || (currentTime - stateStart) > 500)
	            {
	            	loadRaceImages();
	            	setState(STATE_GAMEBEGIN);
	            }
	            
	        }
	        else
	        if (state == STATE_GAMEOVER)
	        {
			    g.setClip(7, 15, 83,18);
			  	g.drawImage(textImage,7,-3,Graphics.TOP|Graphics.LEFT);
			  	
	            // After 2 seconds the menu set is reloaded before leaving, because name entry and
	            // the title both draw from it.
	            if ((int) System.currentTimeMillis() - stateStart > 2000)
	            {
	            	this.loadMenuImages();
	              if (checkHiScore(gameVars[5]))
	                setState(STATE_HISCOREENTRY);
	              else
	                setState(STATE_TITLESCREEN);
	              }
	        }
	        else
	        if (state == STATE_GAMEWIN)
	        {
			    g.setClip(7, 15, 83,18);
			  	g.drawImage(textImage,7,15,Graphics.TOP|Graphics.LEFT);

			  	
	            if ((int) System.currentTimeMillis() - stateStart > 3000)
	            {
            		// Bonus of 20 points per second left, e.g. 15 seconds adds 300.
            		gameVars[5] += gameVars[7]*20;
	            	levelIndex++;
	              	this.loadMenuImages();
	            	// Five levels; after the last the end screen shows for 5 seconds before the
	            	// high score check.
	            	if (levelIndex < 5)
	            		setState(STATE_LEVELINTRO);
	            	else
	            		setState(STATE_ENDWAIT);
	              }
	            
	        }
	        else
	        if (state == STATE_ENDWAIT)
	        {
	        	g.setClip(0, 0, SCREEN_WIDTH,SCREEN_HEIGHT);
	        	g.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
	        	g.setClip(7,20,83,18);
	        	g.drawImage(textImage,7,-34,Graphics.TOP|Graphics.LEFT);

	        	if ((int) System.currentTimeMillis()-stateStart > 5000) 
	        	{
					if (checkHiScore(gameVars[5])) setState(STATE_HISCOREENTRY);
					else setState(STATE_TITLESCREEN);
	        	}	
	        }
	        else
	        if (state == STATE_HISCOREENTRY)
	        {
	        	g.drawImage(screenBuffer,0,0,Graphics.TOP|Graphics.LEFT);
				// output current name
				g.setFont(smallFont);
				g.setColor(0xfefefe);
				for(int i=0;i<auxState;i++)
				{
					// Typed chars sit over the 8 underline marks drawn below, 10 pixels apart.
					g.drawChar(nameBuffer[i],5+(i*10+4),52,Graphics.TOP|Graphics.HCENTER);
				}
				// output stop-points
				for(int i=0;i<8;i++) g.drawLine(5+(i*10),64,5+(i*10+8),64);

				
				// draw cursor
				int rw = cursor/10;
				g.drawRect(6+(cursor%10)*9-4,2+rw*12-2,10,12);
				
				// direction keys
	            if ((keyFlags & 1) != 0){if (cursor > 0) cursor--;}
	            if ((keyFlags & 2) != 0){if (cursor < 39) cursor++;}
	            if ((keyFlags & 4) != 0){if (cursor >= 10) cursor -= 10;}
	            if ((keyFlags & 8) != 0){if (cursor < 30) cursor += 10;}
	            if ((keyFlags & 16) != 0)
	            {
	              // select a character box
	              
	              if ((auxState < 8) && (cursor < 38)) 
	              {
                        // Cells map to chars as in the grid drawn by setState: 0 to 9 digits, 10
                        // to 35 letters, 36 dot, 37 space.
                        if (cursor < 10) nameBuffer[auxState]=(char)(48+cursor);
                        else
                          if (cursor < 36) nameBuffer[auxState]=(char)(55+cursor);
			                else if (cursor == 36) nameBuffer[auxState]='.';
			                else if (cursor == 37) nameBuffer[auxState]=' ';
	            	  auxState++;
	              }
	              
	              if (cursor == 38) 
	              { //backspace
					  if (auxState > 0) auxState--;
	              }
	              else if (cursor == 39) 
		              { //return
		              	// Saves only when the name ranks; addHiScore writes the record store.
		              	addHiScore(gameVars[5],new String(nameBuffer,0,auxState));
						setState(STATE_TITLESCREEN);
		              }

	            }
	            // Clearing each frame makes a held key act only once.
	            keyFlags = 0;            
	        }
	        else
	        if (state == STATE_HELPCONTROLS)
	        {
	        	g.setColor(0);
	        	g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
	        	// Clears the screen and goes straight to the help text.
	        	setState(STATE_HELP);
	        }
	        else
	          if (state == STATE_HELP)
	          {
	  	    	g.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);

	  	      	g.setFont(smallFont);
	  	      	g.setColor(0xfefefe);
	  	      	g.drawString(stringTable[2], SCREEN_WIDTH>>1, 1 , Graphics.TOP | Graphics.HCENTER);

	            g.setFont(smallFont);
	            
	            //render string
	            int lineCount = 0;
	            int yPos;
	            for(yPos=0;yPos<cursor;yPos++)
	            {
	            	if (lineWrap[yPos] != -1) lineCount+=lineWrap[yPos];
	            	else lineCount++;
	            }
	            yPos = 14;
	            // Draws from line cursor down, 11 pixels apart from y 14; a -1 entry leaves a
	            // blank line, and drawing stops once y is past the screen.
	            for(int y=cursor;y<lineWrapNum;y++)
	            {
					if(lineWrap[y] == -1)
	            	{
	            		lineCount++;
	            	}
	            	else
	            	{
	            		g.drawChars(wrappedLines[y],0,lineWrap[y],0,yPos,Graphics.TOP|Graphics.LEFT);                        
		            	lineCount+=lineWrap[y];                             
					}
					if (yPos > SCREEN_HEIGHT) break;
					yPos+=11;
	            }
	            if ((keyFlags & 4) != 0)
	            {
	              if (cursor > 0) cursor--;
	            }
	            if ((keyFlags & 8) != 0)
	            {
	            	// Scrolls while the remaining lines run past y 57: 5 lines left give 69, so it
	            	// scrolls; 3 give 47, so it stops.
	            	if (((lineWrapNum-cursor)*11)+14 > 57) cursor++;
	            }

	            
	            if ((keyFlags & 16) != 0) setState(STATE_MENU);
	            keyFlags = 0;            
	          }
	        else
	        if (state==STATE_MENU)
	        {
		    	g.drawImage(flagImage,0,0,Graphics.TOP|Graphics.LEFT);
	            g.setFont(boldFont);
	            g.setColor(0xfefefe);
		    	g.drawString(stringTable[5], SCREEN_WIDTH>>1, 1 , Graphics.TOP | Graphics.HCENTER);
		    	g.setFont(smallFont);
	            for(int i=0;i<4;i++)
	            {
	              if (i == cursor) g.setColor(0xfefe00);
	              else g.setColor(0xfefefe);
			      g.drawString(stringTable[menuStringIds[i]], SCREEN_WIDTH>>1, 14+i*10 , Graphics.TOP | Graphics.HCENTER);
	              }
		    	g.setColor(0xfec54f);
		    	g.setFont(smallFont);
		    	g.drawString(stringTable[6], SCREEN_WIDTH-1, SCREEN_HEIGHT-9, Graphics.RIGHT | Graphics.TOP);
		    	
	            // Up and down move the highlight over the four items; select starts level 1, opens
	            // help, quits, or returns to the title.
	            if ((keyFlags & 4) != 0) {if (cursor > 0) cursor--;}
	            if ((keyFlags & 8) != 0) {if (cursor < 3) cursor++;}
	            if ((keyFlags & 16) != 0)
	            {
	              switch(cursor)
	              {
	                case 0:
	                  setState(STATE_LEVELINTRO);
	                  break;
	                case 1:
	                	g.setColor(0);
	                	g.fillRect(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);
	                	setState(STATE_HELPCONTROLS);
	                  break;
	                case 2:
	                	// quit
	                	Collision3510.this.notifyDestroyed();
	                	break;
	                 case 3:
		                  setState(STATE_TITLESCREEN);
	                	 break;
	              }
	            }
	            keyFlags = 0;
	        }
	        else
	        if(state==STATE_GAMEBEGIN || state==STATE_GAME)
	        {
			    // Select pauses only during live driving; keyFlags is cleared so the same press
			    // does not also act in the pause box below.
			    if (((keyFlags & 16) != 0)&&(state==STATE_GAME)&&(pauseMenu == 0))
			    {
			    	// toggle pause
			    	keyFlags = 0;
			    	pauseMenu ^= 1;
			    	cursor=0;

			    	resetPending = true;
			    }
	        	
	            // clear road
	            g.drawImage(backgroundImage,0,0,Graphics.LEFT|Graphics.TOP);

	            // reset status display
	            if (resetPending)
	            {
	              lastScore = -1;
	              lastTimer = -1;
	              lastSpeed = -1;
	              lastGear = -1;
	              resetPending = false;
	            }                  

	            if ((state == STATE_GAME) && (gameVars[0] != 2)&&(pauseMenu==0))
	            {
	              frameCounter++;
	              // The timer drops once per framesPerTick frames; at 0 the state becomes game
	              // over, but the rest of this frame still draws.
	              if (frameCounter >= framesPerTick)
	              {
	                  frameCounter=0;
	                  gameVars[7]--;
	                if (gameVars[7] <= 0)
	                {
	                  gameVars[7] = 0;
	                  setState(STATE_GAMEOVER);
	                }
	              }
	            }
	            timerValue = gameVars[7];



	            g.setClip(62,lastGear*7,8,7);
	            // draw gear indicator
	            lastGear = gameVars[10];
	            // The gears sheet is drawn in place and the clip exposes only the 7-pixel band of
	            // the current gear.
	            g.setClip(62,lastGear*7,8,7);
	            g.drawImage(gearsImage,62,0,Graphics.TOP|Graphics.LEFT);
	     
	            lastTimer = timerValue;
	            drawNDigitNumber(g,37,6,timerValue,2);

	            lastScore = gameVars[5];
	            // Four digits, so scores above 9999 show only their low digits.
	            drawNDigitNumber(g,0,6,gameVars[5],4);

	            lastSpeed = gameVars[8];
	            drawNDigitNumber(g,78,6,gameVars[8],3);

	          if (pauseMenu == 0)
	          {
	
	            // process controls
	            if (state == STATE_GAME)
	            {
		            if (gameVars[0] == 0) //player is controlling car
		            {
			            if ((keyFlags & 4) != 0)
			            {
			              // Up accelerates in gear 0; once revs reach 256 it shifts to gear 1 and
			              // the acceleration already set stays on. The bit stays set while the key
			              // is held.
			              if (gameVars[4] < 256) gameVars[9] = 32;
			              else
			              {
			                gameVars[10] = 1;
			              }
			            }
	
			            if ((keyFlags & 8) != 0)
			            {
			              // Down acts once per press: it shifts back from gear 1, or else starts
			              // braking.
			              keyFlags &= ~8; // consume the key
	
	
			              if (gameVars[10] == 1)
			              {
			                gameVars[10] = 0;
			              } else
			              {
			                gameVars[9] = -32;
			              }
			            }
	
			            int steer = 0;
			            int steerDelta = 0;
	
			            if ((keyFlags & 2) != 0)
			            {
			              steer = 1;
			              // Steering moves half the forward speed per frame; gameVars[3] also
			              // selects the car frame row, 0 straight, 1 right, 2 left.
			              steerDelta = gameVars[11]>>1;
			            } else
			            if ((keyFlags & 1) != 0)
			            {
			              steer = 2;
			              steerDelta = -((gameVars[11])>>1);
			            }

			            if (steer != gameVars[3])
			            {
			              gameVars[3] = steer; // steer
			            }

			            if (steerDelta != 0)
			            {
			              gameVars[1] += steerDelta;

			              // ±12288 is ±48 pixels of car offset after >>8.
			              if (gameVars[1] > 12288) gameVars[1] = 12288;
			              if (gameVars[1] < -12288) gameVars[1] = -12288;              
			            }
			          } else
		            if (gameVars[0] == 1) //player is spinning
		            {
		              //update the spin parameters
		              fallSpeed-=10;
		              // fallY rises while fallSpeed is positive and then falls: it reads
		              // 768-110n+5n(n+1) after n frames, so it comes back down past 49 pixels
		              // (784) on frame 22.
		              fallY-=fallSpeed;
		              fallFrame++;
		              if (fallFrame > 32) fallFrame = 32;

		              if ((fallY>>4) >= 49)
		              {
		                // After landing the car sits at y 49 while the wait in gameVars[6] counts
		                // from 30 to below 0, about 31 frames, before control returns.
		                fallY = 784;
		                gameVars[6]--;
	
		                if (gameVars[6] < 0)
		                {
	                        gameVars[0] = 0; // controls on
	                        fallFrame = 0;
		                }
		              }	              
		            }
					else if (gameVars[0] == 2)
		            {
		            	// After the finish the car coasts until revs reach 0, then the level
		            	// counts as won.
		            	if (gameVars[4] == 0)
		            	{
							setState(STATE_GAMEWIN);
		            	}
		            }
	            } else // clear keypress if state not game
	            {
	            		keyFlags = 0;
	            }           
	
	            int carLane;
	
	            // detect lane
	
	            carLane = laneMap[((gameVars[2]>>8)+37)>>3]>>1;
	
	            if (carLane == 1)
	            {
	              if (prevLane != carLane)
	              {
	                crossCount++;
	              }
	            }
	
	            // lane and fin are the road edges for the current segment
	            if (carLane < 2) {lane = -9216; fin = 9216;}
	            else
	            if ((carLane >= 2) && (carLane <= 7)) 
	            {
	            carLane --;
              	lane = -9216;
	            fin = (((-5120)*carLane)+((9216)*(6-carLane)))/6;
	            } else
	            {
	            carLane -= 7;
		            lane = (((5120)*carLane)+((-9216)*(6-carLane)))/6;
		            fin = 9216;
	            }
	            prevLane = carLane;
	
	              if (gameVars[9] > 0)
	              {
	            	  int redline;

	            	  // Gear 0 climbs 32 per step toward 768 revs; gear 1 climbs 16 below 640 and
	            	  // 32 above, toward 1024.
	            	  if (gameVars[10] == 0)
	            	  {
	            		  gameVars[9] = 32;
	            		  redline = 768;
	            	  }
	            	  else
	            	  {
		            	  if (gameVars[4] < 640) gameVars[9] = 16;
		                else {gameVars[9] = 32;
		            	  }
		            	  redline = 1024; // max revs in this gear
	            	  }

	            	  // Off the road the limit drops to 512 in either gear.
	            	  if ((gameVars[1] < lane)||(gameVars[1] > fin)) redline = 512; // reduce the 'redline' on corners

		              // sic toward appropriate redline
		              fin = gameVars[4] - redline;
		              // fin is reused as revs above the limit: below it revs climb, within 32 they
		              // settle on it, further above they fall 32 per frame.
		              if (fin < 0) gameVars[4] += gameVars[9]; // still on the way up
		              else if (fin < 32) gameVars[4] -= fin; // close to redline
		              else gameVars[4] -= 32; // far from redline
	              } else // no acc
	              {
	            	  // rev up/down naturally
	            	  gameVars[4] += gameVars[9];
	              }
                    // Revs are floored at 0 here but have no upper clamp on this path.
                    if (gameVars[4] < 0) gameVars[4] = 0;
	              // calc revs
	              gameVars[8] = gameVars[4]*160>>10;
	              
		          // At 1024 revs the shown speed is 160 and the car moves 1600, i.e. 6.25 pixels,
		          // per frame.
		          gameVars[11] = gameVars[4]*400>>8;

	              // advance player
	              gameVars[2] += gameVars[11];

	              
		            // The second lap-line crossing starts the finish: revs then fall by 60 per
		            // frame.
		            if ((gameVars[0] != 2) && (crossCount == 2)) 
			        {
						//end of last lap
			        	gameVars[0] = 2;
			        	gameVars[9] = -60;
			        }
	
	            // spawn obstacles that came into view
	            lane = (gameVars[2]>>8)+rowBreaks[0];
	
	            // lane is reused as the far edge of view; obstacles up to it spawn with distance
	            // relative to the player, and the scan runs only when that edge has moved.
	            if (lane != lastScanX)
	            {
	              while (nextObstacleX <= lane)
	              {
	                obstacles[obstacleHead+0] = 1; // flag
	                obstacles[obstacleHead+1] = (mapData[obstacleIndex*4+0]-8)*432; // lane
	                obstacles[obstacleHead+2] = (nextObstacleX<<8) - (gameVars[2]); // distance
	                obstacles[obstacleHead+3] = (mapData[obstacleIndex*4+3]-1); // type
	                obstacleHead -= 4;
	                if (obstacleHead < 0) obstacleHead = 28;

	                obstacleIndex++;
	                if ((mapData[obstacleIndex*4+0]&255) == 255) nextObstacleX = 0x7FFFFFFF;
	                else nextObstacleX = ((mapData[obstacleIndex*4+1]&255) | ((mapData[obstacleIndex*4+2]&255) << 8)) << 3;
	                }
	              lastScanX = lane;
	            }
	          } // if pauseMenu == 0 ...


	            // render road rows whose lane changed into the road buffer
	            gtemp = roadBuffer.getGraphics();
	            dg = DirectUtils.getDirectGraphics(gtemp);
	            int count = 0;

	            byte[] laneInfo = laneCache;
	                byte laneContent;
	                	int laneType;
	                	int offset;
	                	int rowOffset;
	                	int stripe;
	            int[] rowStepCache = rowSteps;
	            byte[] laneMapCache = laneMap;
                	// Row i shows the track at player distance plus rowBreaks[i], stepping down by
                	// rowSteps.
                	for(int rowDistance=(gameVars[2]>>8)+rowBreaks[0],i=0;i<37;rowDistance -= rowStepCache[i++])
                        {
                	      // Only rows whose lane value changed are redrawn; laneCache keeps the
                	      // value now in roadBuffer.
                	      if ((laneContent=laneMapCache[rowDistance>>3]) != laneInfo[i])
                    	  {
                        laneInfo[i] = laneContent;
                                // get #pixels to draw from table
                        		laneType = laneContent>>1;
                                rowOffset = i<<1;
                        		// Each lane type has 74 bytes, two per row, e.g. type 3 row 10
                        		// starts at 222+20=242.
                        		offset = rowOffset + 74*laneType; // offset into rowTable 
                        				stripe = laneContent&1;
                                int spanEnd = (rowTable[offset+0]&255) + (rowTable[offset+1]&255);
                                
                        		// Outer colour up to the span start, middle colour across the span
                        		// width, outer colour for the rest of the 96 pixels.
                        		System.arraycopy(rowSources[stripe][0],0,rowBuffer,0,(rowTable[offset+0]&255));
                        		System.arraycopy(rowSources[stripe][1],0,rowBuffer,(rowTable[offset+0]&255),(rowTable[offset+1]&255));
                        		System.arraycopy(rowSources[stripe][0],0,rowBuffer,spanEnd,SCREEN_WIDTH-spanEnd);

								dg.drawPixels(rowBuffer,false,0,SCREEN_WIDTH,0,i,SCREEN_WIDTH,1,0,DirectGraphics.TYPE_USHORT_4444_ARGB);
                                count++;
                              }
                          }

	            
	            // Redraws row 0 from its cached value until 12 row draws have happened this frame.
	            while (count < 12)
	            {
                        laneContent = laneInfo[0];
                                // get #pixels to draw from table
                        rowOffset = 0;
                        offset = rowOffset + 74*(laneContent>>1); // offset into rowTable 
                        stripe = laneContent&1;
                        int spanEnd = (rowTable[offset+0]&255) + (rowTable[offset+1]&255);
                        
                		System.arraycopy(rowSources[stripe][0],0,rowBuffer,0,(rowTable[offset+0]&255));
                		System.arraycopy(rowSources[stripe][1],0,rowBuffer,(rowTable[offset+0]&255),(rowTable[offset+1]&255));
                		System.arraycopy(rowSources[stripe][0],0,rowBuffer,spanEnd,SCREEN_WIDTH-spanEnd);

						dg.drawPixels(rowBuffer,false,0,SCREEN_WIDTH,0,0,SCREEN_WIDTH,1,0,DirectGraphics.TYPE_USHORT_4444_ARGB);

	            	count++;
					}


            	// blit new road to screen
				g.setClip(0,28,SCREEN_WIDTH,37);
            	g.drawImage(roadBuffer,0,28,Graphics.TOP|Graphics.LEFT);


	            // move, collide and draw obstacles
	            dg = DirectUtils.getDirectGraphics(g);
	            // Starting after obstacleHead visits the newest slot first and older ones after
	            // it, so far obstacles are drawn before near ones.
	            offset = obstacleHead;
	            
	            int aX1,aX2,bX1,bX2;
	            
	            for (int i=0;i<8;i++)
	            {
                  offset+=4;
                  if (offset > 28) offset=0;

	            if (obstacles[offset+0] != 0)
	            {
			      int oldPos = obstacles[offset+2]>>8;
				  if (pauseMenu == 0) obstacles[offset+2] -= gameVars[11];
			      int newPos = obstacles[offset+2]>>8;

			      // Passing the bottom row frees the slot, but the obstacle is still drawn this
			      // frame.
			      if (newPos < 37) obstacles[offset+0] = 0; // too far away - die

			      // draw
			      int mX = obstacles[offset+1]/(newPos+10)+48;
			      
				      // check for wall/car collision when crossing the car's row
	                  if ((oldPos >= 37+2) && (newPos < 37+2))
	                  { 

				          aX1 = mX - obstacleWidths[obstacles[offset+3]]/2;
				          aX2 = mX + obstacleWidths[obstacles[offset+3]]/2;
				          bX1 = 34+4+(gameVars[1]>>8);
				          bX2 = 34+23+(gameVars[1]>>8);
				          if ((aX2 > bX1) && (aX1 < bX2))
				          {
	                   	   switch(obstacles[offset+3])
	                       {
	                         case 0: // pickup
	                           // increment score
	                           // remove from list
	                           gameVars[5] += 30;
	                           obstacles[offset+0] = 0;
	                           break;
	  
	                         case 1: //wall
	                         case 2: // bushes
	                         case 3:
	                         case 4:
	                         case 5:
	                           // activate crash-mode
	                         	gameVars[0] = 1;
				                gameVars[9] = -96; // slow player down
				                gameVars[6] = 30;
				                fallY = 768;
				                fallSpeed = 110;
				                fallFrame = 0;
	                           break;
	                       }
	                      }
	                   }
				      
				      // convert destination to screen coord and draw
				      int wallIndex = rowSprite[newPos];
				      int dstx = mX-(spriteSizes[wallIndex*2+0]>>1);
				      int dsty = rowBaseY[newPos]-spriteSizes[wallIndex*2+1];
			          g.setClip(dstx,dsty,spriteSizes[wallIndex*2+0],spriteSizes[wallIndex*2+1]);
					  // Drawing the sheet up by type times the frame height shows that type's
					  // frame inside the clip.
					  g.drawImage(wallImages[wallIndex],dstx,dsty-obstacles[offset+3]*spriteSizes[wallIndex*2+1],Graphics.TOP|Graphics.LEFT);

	            }
	            } // for all obstacles

	            // draw player
	            if (gameVars[0] != 1) // not falling 
	            {
		            int sx = (gameVars[1]>>8)+34;
		            g.setClip(sx,49,27,16);
		            // Each steer frame is 17 pixels down the car sheet, with 16 shown.
		            g.drawImage(carImage,sx,49-gameVars[3]*17,Graphics.TOP|Graphics.LEFT);
		            
	            } else
	            {
	            	// For the first 8 crash frames the normal car frame flies with fallY; after
	            	// that 30-pixel tumble frames begin 51 pixels down the sheet, changing every 8
	            	// frames.
	            	if (fallFrame>>3 == 0) // first frames of the crash
	            	{
	                    int sx = (gameVars[1]>>8)+34;
	                    g.setClip(sx,fallY>>4,27,16);
	                    g.drawImage(carImage,sx,(fallY>>4)-gameVars[3]*17,Graphics.TOP|Graphics.LEFT);  	            		
	            	} else // tumbling
	            	{
	                    int sx = (gameVars[1]>>8)+34;
	                    g.setClip(sx,(fallY>>4)-13,27,30);
	                    g.drawImage(carImage,sx,(fallY>>4)-13-51-((fallFrame>>3)-1)*30,Graphics.TOP|Graphics.LEFT);
	            	}
	            }
	                        
	            g.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

	            // check for start flags
	            if (state == STATE_GAMEBEGIN)
	            {
		            // Counts one step per second and starts driving at 3; stateStart is reset
		            // here, so the next 700 ms runs from this tick.
		            if ((int) System.currentTimeMillis() - stateStart > (1000))
		            {
		              stateStart = (int) System.currentTimeMillis();
		                countdown++;
		            	  if (countdown==3) setState(STATE_GAME);
		              }

		              // erase old counter if not done
		            g.setClip(43,15,10,16);
	            	g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);

	            	if (countdown < 3)
	            	{
	            		// Shows digit 3-countdown, i.e. 3, 2, 1, after wiping the cell with the
	            		// background.
	            		g.drawImage(numbersImage, 43-(3-countdown)*10, 15, Graphics.TOP|Graphics.LEFT);		            	
	            	}
	            } else if (countdown == 3)
	            {
	            // pre-count-finish
	            	g.setClip(33,15,35,16);
	            	g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
	                if ((int) System.currentTimeMillis() - stateStart > (700))
	                {
	                	countdown++;
	                } else
	                {
		            	// For 700 ms shows columns 100 to 134 of the digit strip, past the ten
		            	// digit cells, then countdown becomes 4 and nothing more is drawn.
		            	g.drawImage(numbersImage, -67, 15, Graphics.TOP|Graphics.LEFT);
	                }
	            }

		        // if won level
		        if (gameVars[0] == 2)
		        {
				    g.setClip(7, 15, 83,18);
				  	g.drawImage(textImage,7,15,Graphics.TOP|Graphics.LEFT);
		        }
		        
          	if (pauseMenu == 1)
          	{
          		g.setColor(0);
			    int j = 10;
		        g.fillRoundRect(16,j,64,45,8,8);
                g.setColor(0xfefefe);
		    	g.drawRoundRect(16,j,64,45,8,8);
		    	g.setFont(smallFont);
		    	j+=4;
		    	g.drawString(stringTable[8], SCREEN_WIDTH>>1, j, Graphics.TOP | Graphics.HCENTER);
				j+=14;		    	
		    	if (cursor == 0) g.setColor(0xffff00);
		    	else g.setColor(0xfefefe);
		    	g.drawString(stringTable[9], SCREEN_WIDTH>>1, j , Graphics.TOP | Graphics.HCENTER);
				j+=12;
		    	if (cursor == 1)  g.setColor(0xffff00);
		    	else g.setColor(0xfefefe);
		    	g.drawString(stringTable[3], SCREEN_WIDTH>>1, j , Graphics.TOP | Graphics.HCENTER);

    	            // Up and down pick resume or quit; quit reloads the menu set before going to
    	            // the title.
    	            if ((keyFlags & 4) != 0) {if (cursor == 1) cursor = 0;}
    	            if ((keyFlags & 8) != 0) {if (cursor == 0) cursor = 1;}
    	            if ((keyFlags & 16) != 0)
    	            {
    	              if (cursor == 0)
    	              {
    	                 pauseMenu = 0;
    	                 resetPending = true;
    	              }
    	            }
    	            if ((keyFlags & 16) != 0)
    	            {
    	              if (cursor == 1)
    	              {
		                  loadMenuImages();
                          setState(STATE_TITLESCREEN);
    	              }
    	            }
    	            keyFlags = 0;
          		
          	}
	        } // game update
        } // not state_logo expression
}


    /**
     * serviceRepaints waits for paint to finish, so each pass runs one Update; the frame rate, and
     * with it the timer pace, depends on the device.
     */
    public void run()
    {
      while (true) 
      {
        try {
          Thread.yield();
        } catch (Exception ignored) {};
        
        repaint();
        serviceRepaints();
      }
    }

    public void paint(Graphics g)
    {
        if (ready) Update(g);
    }
    
    public void keyRepeated(int k)
    { 

	}
    
    public void keyReleased(int k)
    {
    	// Any release clears every flag, even when another key is still down.
    	keyFlags = 0;
    }

    public void keyPressed(int keyCode)
	{
    	// Replaces rather than adds, so only the last pressed key is held; keyRepeated does
    	// nothing, but the flag stays set until release.
    	keyFlags = keyMap[keyCode&255]&255;
    }
  }
  
  /**
   * Kept from the constructor; startApp fetches the display again rather than using it.
   */
  Display display; // Reference to Display object
  /**
   * Null until the first startApp, which sets it.
   */
  Thread runner; // Reference to the game loop thread

}
