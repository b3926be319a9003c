/*
 * Runs a grid-pushing puzzle on a MIDP canvas. mainLoop loads the language text, images and saved
 * progress, then repeats one cycle until state becomes 99: redraw the screen for the current state
 * when force is set, then call updateGame. updateGame reads newly pressed keys and drives a state
 * machine (title menus, a 10 by 10 level picker, play on a 12 by 12 board, a solve sequence and a
 * level-in animation), changing state, board cells and the force flag that the draw methods then
 * act on. Levels are decoded from the map.bin resource into levelMap and copied into board, which
 * moves and a one-step undo change in place. The language index, sound setting, solved flags and a
 * few other values are kept in RMS record stores through set/load and saveOwn/loadOwn, and the
 * static *Scaled helpers stretch a 120-unit layout by 168/120 into pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/////////////////////////////////////////////////////////////////////////////////////////////PuzzleGame
public class PuzzleGame extends KeyCanvas
{
    /**
     * Sprites read from image.bin by loadData; the code uses fixed indexes into it, for example
     * board tiles 0 to 3, player frames 5 to 12, row and column headers 13 to 22 and language
     * banners from 50.
     */
    public Image[] images = null;
    /**
     * Arrow frames from arrows.bin; drawArrowString2 reads indexes 0 to 3 for the right arrow and
     * 4 to 7 for the left one, so the resource must hold at least eight images.
     */
    public Image[] arrowImages = null;
    public Image   imageBack  = null;
        
    /**
     * Off-screen graphics from getBufferGraphics; the draw methods paint into it and then show it
     * with repaint and serviceRepaints.
     */
    public  Graphics graphics;
    
    
    public String baseURL = "http://www.games.example/apps/";
    
    
    public String sMessage;
    
    /**
     * Entries of the strings section of the current language file; drawMain and upRank read soft
     * key and message labels from it by index.
     */
    public String[] sStrings;
        
    /**
     * Column of the player on the board during play, or of the cursor in the level picker, where
     * the level number is nPos + 10 * nPosY.
     */
    public int nPos;
    public int nPosY;
    /**
     * Facing of the player: the move keys set 0 for up, 1 for right, 2 for down and 3 for left; it
     * picks the player sprite and the cells drawMain repaints.
     */
    public int nDir;
    
    /**
     * Key bits from the previous poll, used to keep only the keys pressed since then.
     */
    public int nLastKeys;
    
    /**
     * 1 on the pass in which a push happened, otherwise 0; it shifts the player sprite index by 4.
     */
    public int nPushing;
    
    /**
     * Player column, row and facing saved just before the last push and restored together with the
     * undo board.
     */
    public int nUndoX;
    public int nUndoY;
    public int nUndoDir;
    
    /**
     * Minimum milliseconds between timed ticks (bLoop) in updateGame: 10 from the level-in
     * animation on, 500 after a solve and 250 in state 5.
     */
    public int nSpeed;
    
    /**
     * Animation step: -5 to 11 for the level-in rings in state 6, 0 to 3 in state 5.
     */
    public int nFrame;
    
    /**
     * Top-left of the board in layout units; the constructor sets it and mainLoop sets it again.
     */
    public int nOffsetX;    
    public int nOffsetY;
    
    /**
     * Integer read from the nCT store; upRank writes a positive value back and sets state 99 for a
     * value below 1.
     */
    public int nRank;
    
    /**
     * Live board indexed [row][column], 12 by 12, copied from levelMap by initBoard; pushes add
     * and subtract 4 in its cells and the solve sequence writes 7, 8 and 9 into it.
     */
    public byte[][] board;
    /**
     * Decoded level as loaded by readLevel; play does not change it, so restarting copies it
     * again.
     */
    public byte[][] levelMap;
    /**
     * Copy of board taken just before the last push.
     */
    public byte[][] undo;
    
    
    /**
     * Screen state for both drawing and updateGame: 0 title menus, 1 level picker, 2 play, 3 solve
     * sequence, 4 and 5 return to the picker on select, 6 level-in animation, and 99 ends
     * mainLoop.
     */
    public byte state;
    /**
     * Above 0 the in-game menu is open during play and drawMain draws it instead of the player.
     */
    public byte nDialog;
    /**
     * Number of board cells that must equal 6 for the level to count as solved; second byte of the
     * level record.
     */
    public byte nCount;
    /**
     * Player start column from the first byte of the level record; nPlayerPosY holds the row from
     * the same byte.
     */
    public byte nPlayerPosX;
    public byte nPlayerPosY;
    /**
     * Selected row of the in-game menu, kept between 1 and 3 by the up and down keys.
     */
    public byte nMenuePoint;
	
    
    /**
     * Solved flags, 13 bytes from the Data store: level n is bit n%8 of byte n/8, so the 104 bits
     * cover levels 0 to 99.
     */
    public byte[] solvedLevels;
    
    /**
     * Five bytes from the date store read by loadData; the first byte also goes into the short
     * date.
     */
    public byte date1;
    public byte date2;
    public byte date3;
    public byte date4;
    
    public byte nSolvedRequired = 100;
    
    /**
     * Set whenever the screen must be redrawn; mainLoop clears it and calls the draw method for
     * the current state.
     */
    public boolean force;
    /**
     * True only for the updateGame pass that made a push; each pass clears it first, but mainLoop
     * draws before the next pass, so drawMain still sees it and repaints the pushed cell.
     */
    public boolean bPush;
    
	/**
	 * True while undo holds a copy that has not been restored yet; it also makes drawMain show the
	 * undo soft key.
	 */
	public boolean bUndo;
	
    /**
     * Set once at least 100 levels are flagged in solvedLevels.
     */
    public boolean allDone;
    
    public boolean started;
    
    /**
     * last is the time of the last timed tick in updateGame, now the time of the current pass.
     */
    public long last;
    public long now;
    
    /**
     * Number 0 to 99 of the level being played; in the picker it is column currentLevel%10 and row
     * currentLevel/10.
     */
    public short currentLevel;
    public short date;    
    
    
	
     /**
	* Font used for drawing text.
	*/
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    
    
	 /**
	* Reference to the Midlet which created this Canvas.
	*/
	public MIDlet midlet; 

	 /**
	* The Textfile which holds all Text for one Language.
	*/
    public IniFile text;
    
	/**
	* Screen width of the device.
	*/
    public int screenWidth = 0;
	/**
	* Screen height of the device.
	*/
    public int screenHeight = 0;
	
	 /**
	* Buffer for detecting Keys for the cheat mode.
	*/
    public String stringCode = "";
	
	
     /**
	* Name of RecordStore for the language.
	*/
	public static String rmsLanguage = "language";
	
	
	/**
	* Name of RecordStore for the Sound.
	*/
		public static String rmsSound = "sound";
	
	
	/**
	* True, while language selection is active.
	*/
	public boolean chooseLanguage = true;
	
	/**
	* Index of current selected language.
	*/
	public static int language = 0;
	/**
	* Number of available different languages.
	*/
	public static int anzLanguage;
	/**
	* Array of all languages codes (from lang.txt file).
	*/
	public static String[] languageCode;
	/**
	* Array of all languages names (from lang.txt file).
	*/
	public static String[] languageName;
	
     /**
	* if it is the first game start on the phone.
	*/
	public boolean firsttime = true;
	
	/**
	 * When true, mainLoop prints which draw method runs and checkLanguages and handleKey print
	 * file lookups; readLevel, updateGame and paint(Graphics) use local flags of their own
	 * instead.
	 */
	public boolean debug = false;
	
	/**
	* True once the solved fields of the level have been highlighted.
	*/
	public boolean ready = false;
	
	/**
	* Selected entry on the current menu page.
	*/
	public int mode = 0;
	
     /**
	* Currently shown menu page.
	*/
	public int actPoint = 0;
	
	
     /**
	* Menu strings.
	*/
	public String[] menu = null;
	
	public String[] sT = null;
	
	/**
	* Sound switch for the Menu "on" and "off".
	*/
	public boolean soundOn = true;
	
	/**
	* Animation frame of the marker in the in-game menu.
	*/
	public int imageNum = 0;
	
	/**
	* Indicates how often the marker Image was drawn
	*/
	public int timeIt = 0;
	
	/**
	* Indicates which Image of the arrow will be used.
	*/
	public int time = 0;
	
	/**
	* Indicates how often the Image was drawn
	*/
	public int timeIter = 0;
	
	/**
	* Indicates how often the Images was changed
	*/
	public int step = 0;
	
	/**
	* Offset for scrolling the Help.
	*/
	public int helpOffset = 0;
	
	/**
	* Array which contains the Help text.
	*/
	public String[] helpText = null;
	
	/**
	 * Set by loadData from SoundPlayer.getInstance and null before that, so the title state and
	 * hideNotify check it.
	 */
	public SoundPlayer sound = null;
	
	/**
	* If false, the language name is no longer drawn in the language selection.
	*/
    public boolean checkChangeLang = true;

    /**
     * Set by hideNotify and cleared by showNotify; while set, mainLoop neither draws nor calls
     * updateGame.
     */
    public boolean inpauses = false;

    /**
     * Progress value 0 to 100 passed to DrawBar while languages and images load.
     */
    public int loading = 0;

   /**
    * Time at the start of each pass of the main loop.
    */
   public long start = 0; 
   
    /**
     * Values printed by draw when paint runs in debug mode.
     */
    public long[] aTime = new long[10];

    /**
     * Counts main loop passes; above 50 the loop runs the garbage collector, sleeps 30 ms and
     * starts counting again.
     */
    public int iSleep = 0;
    



	
/////////////////////////////////////////////////////////////////////////////////////////////mainLoop()
    public void mainLoop()
    {
		// Startup runs once; a failure anywhere in it is printed and the game loop still starts.
		try {
			
            // The key mode is set before any key is polled.
            KeyCanvas.setMode(KeyCanvas.MODE_RELEASE);
			
            graphics = getBufferGraphics();
            
			graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
            graphics.fillRect( 0, 0, getWidth( ), getHeight( ) );
            
            repaint( );
			serviceRepaints( );
            
			// Centres a 168-pixel area; this replaces the offsets the constructor computed for
			// 120.
			nOffsetX = (screenWidth-168) / 2;
            nOffsetY = (screenHeight-168) / 2;
			  
            sMessage = new String( "" );
			  
            // Switches to the medium system font when the small one is under 12 pixels high.
            if( font.getHeight( ) < 12 )
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
			  
            graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
            graphics.fillRect( 0, 0, getWidth( ), getHeight( ) );
			  
            repaint();
			serviceRepaints();
            graphics.setFont( font );
            allDone = false;
			  
            nLastKeys = 0;
            currentLevel = 0;
            state = 0;
            nDialog = 0;
            
            try
            {
			
                // If this fails imageBack stays null, which paint and DrawBar check before drawing
                // it.
                imageBack = Image.createImage( "/title.png" );
            }
            catch( Exception e )
            {
                System.out.println( "Error: loading Title Image" );
                e.printStackTrace();
            }
            // Reads the language list, decides whether this is the first run and loads the strings
            // of the chosen language; text must be set before the soft key label below reads from
            // it.
            checkLanguages();
            // Arrows are needed this early only on the first run, for the language chooser.
            if(firsttime)
               loadArrows(true);
			 
	         setSoftKey( 0, text.getValueAt( "strings", 14 ) );
	         setSoftKey( 1, null );

            if(firsttime)
            {
                // Polls until the fire key, 5 or the first soft key is pressed in
                // updateChooseLanguage; the loop has no sleep of its own.
                while(chooseLanguage)
                {
          			 updateChooseLanguage( );
                }
            }

			  
            setSoftKey( 0, null );
			  
            repaint();
			serviceRepaints();
			
            // Loads sound setting, sprites and saved progress while showing a progress bar.
            loadData();
                
			// On later runs the chooser was skipped, so the arrows load here.
			if(arrowImages==null)
				loadArrows(false);

            // Requests the first draw of the title.
            force = true;
            started = false;
            
		} catch ( Exception e ) {
			System.out.println("Error: main() during aplication startup");
			e.printStackTrace();
		}
		
        // Game loop: runs until updateGame or upRank sets state 99.
        while(state!=99)
        {
          if(!inpauses)
          {            
        
               if(iSleep>50)
               {
                   System.gc();
            
                  try
                  {
                       Thread.sleep(30);
                  }
                  catch(Exception e)
                  {
                  }
            
                  iSleep = 0;
           
               }
            
               iSleep++;          
            
               start = System.currentTimeMillis();            
            
               try
               {
                    // Draws only when something asked for it; state 6 uses drawNewLevel, 5
                    // drawEnd, any other state above 1 drawMain, and 0 and 1 drawTitle.
                    if( force )
                    {
                        if(debug)
                            System.out.println( "byGF: " + state );
					
                        force = false;
					
                        if( state == 6 )
                        {
                            drawNewLevel( );
						
                            if(debug)
                                System.out.println( "NewDraw()" );
                        }
                        else
                            if( state == 5 )
                            {
                            	drawEnd( );
						
                            	if(debug)
                            		System.out.println( "DrawEnd()" );
                            }
                        else
                        {
                            if( state > 1 )
                            {
                                drawMain( );
						
                                if(debug)
                                	System.out.println( "DrawMain()" );
                            }
                            else
                            {
                                drawTitle();
                                if(debug)
                                    System.out.println( "TitleDraw()" );
                            }
                        }
                    }
                    
	               // updateGame runs on each pass, also when nothing was drawn.
	               updateGame();	
	            }
	            catch( Exception e )
	            {
	                System.out.println( "Error: main()" );
	                e.printStackTrace();
	            }
           }
        }

        // After the loop, stops all sounds and drops the references to sound, images, text and the
        // MIDlet, running the garbage collector between steps.
        sound.stopAllSounds();
        sound = null;
        
        System.gc();
            
        
        images = null;
    
        arrowImages = null;
   
        System.gc();
            
        text = null;
            
        System.gc();
            
        midlet = null;
            
        System.gc();
       
    }
    
    
    
	
/////////////////////////////////////////////////////////////////////////////////////////////updateChooseLanguage()
	/**
		* Update method for the language selection.
	**/
	public final void updateChooseLanguage( )
	{
		
		int nKeys = pollKeyState( );
		// Keeps bits that are set now and were clear in the last poll: with last 0101 and now 0110
		// the xor is 0011 and the result 0010, so a held key counts once.
		int nNewKeys = (nKeys ^ nLastKeys) & nKeys;
		
		nLastKeys = nKeys;
		
		boolean soft1 = false;
		boolean soft2 = false;
		boolean click = false;
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		bPush = false;
		boolean bClick = false;
		boolean bKey = false;
		
		soft1  = checkKey( nNewKeys, KEY_GAME_A, KEY_GAME_A ); //<---------------------------Soft1
		soft2  = checkKey( nNewKeys, KEY_GAME_B, KEY_GAME_B ); //<---------------------------Soft2
		click  = checkKey( nNewKeys, KEY_FIRE, KEY_NUM_5 );
		left   = checkKey( nNewKeys, KEY_LEFT, KEY_NUM_4 ); //<---------------------------Left
		right  = checkKey( nNewKeys, KEY_RIGHT, KEY_NUM_6 ); //<---------------------------Right
		up     = checkKey( nNewKeys, KEY_UP, KEY_NUM_2 ); //<---------------------------Up
		down   = checkKey( nNewKeys, KEY_DOWN, KEY_NUM_8 ); //<---------------------------Down
		
		// Left and right step through the anzLanguage usable languages with wrap-around, so left
		// from 0 goes to anzLanguage-1.
		if(left)
		{
			language--;
			if(language<0)
				language=anzLanguage-1;
		}
		else
			if(right)
			{
				language++;
				if(language>anzLanguage-1)
					language=0;
			}
		else
			if(click || soft1) //enter/select
			{
				// Select hides the language name, draws once more, then loads the strings with a
				// progress bar, which also stores the choice; clearing chooseLanguage ends the
				// loop in mainLoop.
				checkChangeLang = false;
				paint();
				handleKey(language,true);

				chooseLanguage = false;

				return;
			}
		
		// Redraws on each poll so the arrows keep moving.
		paint();
		
	}
////////////////////////////////////////////////////////////////////////////////////////////paint
	/**
		* Draw method for the language selection.
	**/
	public final void paint( )
	{
		
		// Draws the title image and the name of language index language between animated arrows,
		// then shows the buffer.
		try
		{
			graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			
			
			if(imageBack != null)
				graphics.drawImage( imageBack, screenWidth/2 - imageBack.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT );	
			
			graphics.setColor( 0xFFFFFF );

			
			String sLng = languageName[language];

	         if(checkChangeLang)	
	            drawArrowString2(graphics,sLng,75+nOffsetY+40);

			
			repaint( );
			serviceRepaints( );
			
		} catch (Exception e) {
			System.out.println("Error: drawLanguageSelection()");
		}
		
	}
	
////////////////////////////////////////////////////////////////////////////////////////////checkLanguages()
	/**
		* Check all languages which are included in the JAR and read the lang.txt file.
	*/
	public final void checkLanguages( )
	{
		
	
		try
		{
	 		try 
	 		{
				// lang.txt lists the languages in its lang section as code,name entries.
				text = new IniFile( midlet, "lang.txt");                       
			} catch ( Exception e ) {

				if(debug)
					System.out.println( "file lang.txt not found" );
			}
        
			String[] entries = text.getValues("lang");
        
			// The list lives on in entries while the IniFile is dropped; handleKey later replaces
			// text with the language file.
			text.sections.clear();
			
			text = null;
			
			System.gc();
        
        
			RecordStore store = null;
			try
			{
				// Record 1 of the language store exists only after set has run once, so its
				// absence marks the first run; any other error counts as a later run.
				store = RecordStore.openRecordStore( rmsLanguage, true );
                

				byte[] data = store.getRecord( 1 );
                

				firsttime = false;
			}
			catch( InvalidRecordIDException e )
			{
				firsttime = true;

				System.out.println("Game started first Time ");
			}
			catch( Exception e )
			{
				firsttime = false;

				System.out.println("Error durning RMS checking ");
				e.printStackTrace();
			}
			
		if( store != null )
		{
			try 
			{ 
				  store.closeRecordStore();
			} 
			catch (Exception e) 
			{
			}
							   
			store = null;
		}
		
		languageCode = new String[entries.length];
		languageName = new String[entries.length];
		int cnt = 0;
		DataInputStream dS = null;
		// Keeps only entries whose /text~code.txt resource opens and closes without error; cnt
		// advances only for those, so later entries move down into the free slots. Example: with
		// codes a, b and c and no file for b, slots 0 and 1 hold a and c and anzLanguage is 2,
		// while the arrays keep their length of 3.
		for( int i = 0; i < entries.length; ++i )
		{
			// Splits at the first comma; an entry without one makes indexOf return -1 and
			// substring throw, which ends the whole method in the outer catch.
			int n = entries[i].indexOf( "," );
			languageCode[cnt] = entries[i].substring( 0, n );
			languageName[cnt] = entries[i].substring( n+1, entries[i].length() );
			
			
			
			try 
			{     
			dS = new DataInputStream( getClass().getResourceAsStream( "/text~"+languageCode[cnt]+".txt" ) );   
			dS.close();
            dS = null;
			System.gc(); 
			} 
			catch ( Exception e ) 
			{
			if(debug)
				System.out.println( "/text~"+languageCode[cnt]+".txt" + " NOT FOUND" );
			continue;
			}
			if(debug)
				System.out.println( "/text~"+languageCode[cnt]+".txt" + " FOUND" );
			cnt++;
		}
            anzLanguage = cnt;
            dS = null;
            System.gc(); 
                
           // First run: picks the first language whose code starts the device locale, so a locale
           // de-DE matches a code de; no match or no locale gives 0. Later runs read the index
           // stored by set.
           if(firsttime)
           {
                String staLanguage = System.getProperty( "microedition.locale" );
                if(debug)
		   System.out.println( "Microedition.loacle: " + staLanguage );
		if(staLanguage==null)
		{
		
			language = 0;
		}
		else
		{
			language = 0;
			while( language<anzLanguage && !staLanguage.startsWith( languageCode[language] ) ) language++;
			if(language>=anzLanguage)
				language = 0;

                }

         }
         else  
           language = load(rmsLanguage);

	 // Loads the strings of the chosen language without a progress bar.
	 handleKey(language);
            
		} catch ( Exception e ) {
			System.out.println( "Error: checkLanguages()" );
			e.printStackTrace();
		}

	}
////////////////////////////////////////////////////////////////////////////////////////////handleKey(int)
	/**
		* Load all strings for the chosen language. Need to be called after a language was chosen!!!
		* @param nSelection index for the language code array
	*/
	public void handleKey(int nSelection)
   {
	   handleKey(nSelection,false);
   }
   
	/**
		* Load all strings for the chosen language. Need to be called after a language was chosen!!!
		* @param nSelection index for the language code array
		* @param useProgress use the progress bar
	*/

	public void handleKey( int nSelection, boolean useProgress)
	{
		try 
		{     
			if(debug)
				System.out.println( "changeLanguege: " + nSelection );
            
			// The bar goes to 20, 20, 80, 90 and 100 as the file is read, the choice is stored and
			// the sections are parsed.
			if(useProgress)
			{
				loading = 20;
				DrawBar(graphics,"",loading);
			}

			    // nSelection indexes languageCode and must lie below its length.
			    String lang = languageCode[nSelection];

                try 
                {
	            text = new IniFile( midlet, "/text~" +lang+".txt" );
					
					if(useProgress)
					{
						loading = 20;
					    DrawBar(graphics,"",loading);
					}
	            System.gc();
					
	            if(useProgress)
	            {
					    loading = 80;
					    DrawBar(graphics,"",loading);
	            }
	             
				set(nSelection,rmsLanguage);
											
				if(useProgress)
				{
						loading = 90;
				    DrawBar(graphics,"",loading);
				}							
                    
                } 
                catch ( Exception e ) 
                {      
                    if(debug)
                        System.out.println( "load file text~" + lang+".txt" + " failed" );
                }

		} catch ( Exception e ) {
			System.out.println( "Error: changeLanguages()" );
			e.printStackTrace();
		}

		// These lookups run also when reading the file failed, on whatever text then holds.
		menu  = text.getValues("menue"); 
        sT = text.getValues("sound"); 
        // Help text wrapped to lines of 103 pixels in the buffer's font.
        helpText  = wrapText(text.getValue("help"),103); /* 103 pixel */
			

		try {
			sStrings = text.getValues( "strings" );

			for( int n = 0; n < sStrings.length; ++n )
			{
			}
		} catch ( Exception e ) {
			System.out.println("Error reading Strings...");
			e.printStackTrace();
		}
		
		if(useProgress)
		{
		  DrawBar(graphics,"",100);
		}

	}
////////////////////////////////////////////////////////////////////////////////////////////set(int)
  public void set( int n,String key )
  {
    // Writes n as four big-endian bytes into record 1 of store key, creating the store if needed;
    // on a new store setRecord throws InvalidRecordIDException and the record is added instead.
    try
      {
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore( key, true );
                                
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
                                
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream( buffer );
        try {
	        dataOutputStream.writeInt(n);
	        
	        dataOutputStream.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
        byte[] data = buffer.toByteArray();
        try
        {
            rs.setRecord( 1, data, 0, data.length );
        }
        catch( InvalidRecordIDException e )
        {
            rs.addRecord( data, 0, data.length );                                
        }

        rs.closeRecordStore();
                
      }
      catch( Exception e )
      {
        System.out.println("Error: set()");
        e.printStackTrace();
      }
  }
////////////////////////////////////////////////////////////////////////////////////////////load(String)
  public int load(String key)
  {
                // Reads the int from record 1 of store key; an absent record gives 0, so loadData
                // treats an unset sound store as sound on.
                int n = 0;
                RecordStore rs = null; 
                
                try
                {
                    rs = RecordStore.openRecordStore( key, true );
                    
                    byte[] data = null;
                    try 
                    {
                      data = rs.getRecord( 1 );
                    }
                    catch( Exception e1 ) 
                    { 
                      rs.closeRecordStore();
                      return 0;
                    }
                    
                    DataInputStream dataInputStream = new DataInputStream( new ByteArrayInputStream( data ) );

                    n = dataInputStream.readInt();
                    dataInputStream.close();
                    rs.closeRecordStore();
                    
                }
                catch( Exception e )
                {
                  System.out.println("Eror: get()");
                  e.printStackTrace();
                }
                
                return n;
  }


          
////////////////////////////////////////////////////////////////////////////////////////////drawArrowString2(Graphics,String,int)
	/**
		* Draws a String between two arrows.
		* @param g Graphics which draws this String
		* @param str the String for drawing
		* @param yPos y-position of the string
	**/
	public void drawArrowString2(Graphics g,String str,int yPos)
	{
        
		try 
		{
		// The text is centred; the right arrow starts abstand pixels after it, the left arrow ends
		// abstand pixels before it, both 3 pixels lower.
		int abstand = 5;
        
		g.setFont(font);
		g.setColor(0xFFFFFF);
        
		g.drawString(str, (screenWidth - font.stringWidth(str) ) / 2, yPos, Graphics.TOP|Graphics.LEFT);
		g.drawImage(arrowImages[time], (screenWidth - font.stringWidth(str) ) / 2 + font.stringWidth(str) + abstand, yPos+3, Graphics.TOP|Graphics.LEFT);
		g.drawImage(arrowImages[4 + time], (screenWidth - font.stringWidth(str) ) / 2 - arrowImages[time].getWidth() - abstand, yPos+3, Graphics.TOP|Graphics.LEFT);
		// Every third call steps the arrow frame down, wrapping from below 0 to 3, so the frames
		// run 0, 3, 2, 1, 0 and so on.
		timeIter++;
		if(timeIter==3)
	    {
	    	time--;
	    	timeIter = 0;
	    }
		if(time < 0)
			time = 3;
		} catch (Exception e) {
			System.out.println("Error: drawArrowString()");
			e.printStackTrace();
		}
	
	}
	/**
	 * Folds 12 to 18 back to 5 to 11, so drawTitle's help animation cycles over images 5 to 11:
	 * with step 3 the inputs 8 to 15 give 8, 9, 10, 11, 5, 6, 7, 8.
	 */
	public int map(int i)
	{
		if(i > 11)
		{
			i = i - 7;
		}
		
		return i;
	}
////////////////////////////////////////////////////////////////////////////////////////////drawTitle()
	/**
		* Draw method for the main menu and the level selection.
	**/
	public void drawTitle()
	{
		try 
		{
		graphics.setFont(font);
		
		// State 0 draws the title menu page actPoint; any other state that reaches here, which
		// mainLoop limits to 1, draws the level picker.
		if(state == 0)
		{
	        if(nRank<1&&allDone)
	        {
	           
	        }
            
                    setSoftKey( 0, text.getValueAt( "strings", 14 ) );
                    setSoftKey( 1, null );
            
			graphics.setColor(KeyCanvas.rgb(36, 182, 85));
				graphics.fillRect( 0, 0, screenWidth, screenHeight);
	    // The help page uses the top of the screen for its animation, so the title image is left
	    // out there.
	    if(actPoint!=3)
		        graphics.drawImage( imageBack, screenWidth/2 - imageBack.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT );

		graphics.drawImage(images[39], screenWidth/2 - images[39].getWidth()/2, screenHeight- images[39].getHeight() -2 , Graphics.TOP|Graphics.LEFT );
				
			graphics.setColor(KeyCanvas.rgb(255, 255, 255));	
			
			Image km = null;
			
			int abstand = font.getHeight();
	
	        // Page 0 shows menu entry mode between arrows; page 1 shows menu entry 1 as a heading
	        // and the language at index mode; page 2 shows menu entry 2 and the sound label for on
	        // or off.
	        if(actPoint==0)
		       {
					String strs = menu[mode] ;
					drawArrowString2(graphics,strs,75+nOffsetY+abstand+25);
		       }
		    else
	              if(actPoint==1)
		          {
					 String strs2 = menu[1] ;
					 
					 drawTextScaled(graphics,strs2,(screenWidth - font.stringWidth(strs2) ) / 2,75+nOffsetY+25);
					 
					 String str = languageName[mode] ;
				     drawArrowString2(graphics,str,75+nOffsetY+abstand+25);
				  }			   		
			  else
	             if(actPoint==2)
		            {
						 String str2 = menu[2] ;
		                
				         drawTextScaled(graphics,str2,(screenWidth - font.stringWidth(str2) ) / 2,75+nOffsetY+25);


					     String str;
						 if(soundOn)
						 {
					         str = sT[0];
						 }
						 else
						 {
							 str = sT[1];
						 }	

						 drawArrowString2(graphics,str,75+nOffsetY+abstand+25);

			   }
               else
                if(actPoint==3)
                {
					// Help box: 120 pixels wide, six lines plus padding high, 20 pixels from the
					// top; wind is the spacing of the eight-image animation above it.
					int h = font.getHeight();
					int paddingl = 5;
					int padt     = 3;
					int widths   = 120;
					int heights  = h*6+(2*padt);
					int valy     = 20;
					int x        = screenWidth/2 - widths/2;
					int airH     = 5;
					int airV     = 5;
					int wind     = 3*6;
					
					int posX     = images[5].getWidth()/2 + screenWidth/2 - 8 * wind / 2;
					

					graphics.drawImage( images[map(5+step)], posX, 5, Graphics.TOP|Graphics.LEFT );    
					graphics.drawImage( images[map(6+step)], posX+wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(7+step)], posX+2*wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(8+step)], posX+3*wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(9+step)], posX+4*wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(10+step)], posX+5*wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(11+step)], posX+6*wind, 5, Graphics.TOP|Graphics.LEFT );
					graphics.drawImage( images[map(12+step)], posX+7*wind, 5, Graphics.TOP|Graphics.LEFT );	
					// step runs 0 to 6, one per draw, so the seven images rotate through the eight
					// places.
					step++;
					if(step==7)
					step = 0;
					graphics.setColor( 0xFFFFFF );
					graphics.drawRect(x,valy,widths,heights);
					
					// The upper marker shows once the text has scrolled; the lower one while the
					// top visible line is more than six lines from the end.
					if(helpOffset!=0)
					graphics.drawImage( images[48], x+widths-airH-images[48].getWidth(), valy+airV, Graphics.TOP|Graphics.LEFT );
					//pfeil runter
					if(Math.abs(helpOffset)<helpText.length*h-(6*h))
					graphics.drawImage( images[49], x+widths-airH-images[48].getWidth(), valy+heights-airV, Graphics.BOTTOM|Graphics.LEFT );
						
					int start = Math.abs(helpOffset/h);
						
					for( int i = start; i < start+6; ++i )
					{	
					   graphics.drawString(helpText[i], x+paddingl,valy+padt+i*h + helpOffset, Graphics.TOP|Graphics.LEFT );
					}

				}	
                else
                   if(actPoint==4)
                   {
                   	
                   }
		}
		else
		{
			setSoftKey( 0, text.getValueAt( "strings", 14 ) );
			setSoftKey( 1, text.getValueAt( "strings", 3 ) );
			graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
			graphics.fillRect( 0, 0, screenWidth, screenHeight );
			
			// Banner image for the current language, starting at index 50.
			graphics.drawImage( images[50+language], screenWidth/2 - images[50+language].getWidth()/2, 25, Graphics.VCENTER|Graphics.LEFT );
			  
			// Row and column headers: images 13 to 22 along the top and down the left of the grid.
			for( int i = 0; i < 10; ++i )
			{
				drawImageScaled(graphics, images[13+i], 20 + i*8 + nOffsetX,    nOffsetY + 21 );
				drawImageScaled(graphics, images[13+i], nOffsetX + 11         ,    nOffsetY + 30 + i*8 );
			}
			
			graphics.setColor(KeyCanvas.rgb(32, 32, 80));
			// Grid background of 80 by 80 units, ten cells of 8 units each way.
			fillRectScaled(graphics,nOffsetX + 20, nOffsetY + 30, 80, 80);
			
			graphics.setColor(KeyCanvas.rgb(255, 255, 0));
			int iC = 0;
			// Fills each solved level's cell: bit j of byte i is level i*8+j, drawn at column
			// level%10 and row level/10, so level 42 is bit 2 of byte 5 at column 2, row 4. The
			// count sets allDone at 100.
			for( int i = 0; i < 13; i++ ) 
			{
				for( int j = 0; j < 8; j++ ) 
				{
					int imog = i*8+j;
					int width1 = imog%10;
					int width2 = imog/10;
					if( ((solvedLevels[i]>>j) & 0x1) == 1 )
					{
						iC++;
						fillRectScaled(graphics,nOffsetX + 20 + width1*8, nOffsetY + 30 + width2*8, 8, 8);
					}									    
				}
			}
			  
			if(iC>=100)
				allDone = true;			
			
			graphics.setColor(KeyCanvas.rgb(159, 159, 159));
			drawRectScaled(graphics,nOffsetX + 20, nOffsetY + 30, 80, 80);
			
			// Outlines 8-unit strips every 16 units across and down, which draws the grid lines.
			for( int i = 0; i < 5; ++i )
			{
				drawRectScaled(graphics,nOffsetX + 20 + i*16, nOffsetY + 30, 8, 80);	
				drawRectScaled(graphics,nOffsetX + 20, nOffsetY + 30 + i*16, 80, 8);
			}
			
			graphics.setColor(KeyCanvas.rgb(255, 48, 48));
			// Cursor: a 6 by 6 outline inside the cell at nPos, nPosY.
			drawRectScaled(graphics,nOffsetX + 21 + nPos*8, nOffsetY + 31 + nPosY*8, 6, 6);
			  
		}
			repaint();
			serviceRepaints();
			
			// Short pause after each title frame.
			Thread.sleep( 10 );
			
			
		} catch (Exception e) {
			System.out.println("Error in TitleDraw()");
			e.printStackTrace();
		}
	}
    
    
    
	
/////////////////////////////////////////////////////////////////////////////////////////////DrawEnd()
    
    public void drawEnd( )
    {
        // Draws a black screen, a yellow 80-unit square and images[30] at the same place for every
        // value of nFrame, with both soft keys cleared.
        try 
        {
            setSoftKey( 0, null );
            setSoftKey( 1, null );
                        
            graphics.setFont( font );
                        
            graphics.setColor( KeyCanvas.rgb( 0, 0, 0) );
            graphics.fillRect( 0, 0, screenWidth, screenHeight );
             
            graphics.setColor( KeyCanvas.rgb( 255, 255, 0) );
            fillRectScaled(graphics,nOffsetX + 20, nOffsetY + 30, 80, 80);
             
            if( nFrame > 2 )
                drawImageScaled(graphics,images[30], nOffsetX + 35, nOffsetY + 46);
            else
            if( nFrame > 1 )
                drawImageScaled(graphics,images[30], nOffsetX + 35, nOffsetY + 46 );
            else
                drawImageScaled(graphics,images[30], nOffsetX + 35, nOffsetY + 46 );
						
            repaint( );
	          serviceRepaints( );
	      } catch( Exception e ) {
	          System.out.println( "Error: DrawEnd()" );
	          e.printStackTrace( );
	      }
    }
	
/////////////////////////////////////////////////////////////////////////////////////////////loadArrows(boolean)
	/**
		* Load images for the language selection.
	**/
	
	public void loadArrows(boolean init)
	{
		try
		{
			// arrows.bin: an int count, then for each image an int length and that many bytes
			// passed to Image.createImage.
			DataInputStream dS = new DataInputStream( getClass().getResourceAsStream( "/arrows.bin" ) );
			arrowImages = new Image[ dS.readInt() ];
               
			for( int i = 0; i < arrowImages.length; ++i )
			{
                byte[] b = new byte[ dS.readInt() ];
                dS.readFully( b );
                arrowImages[i] = Image.createImage( b, 0, b.length );
                if(debug)
                    System.out.println( "Image created: "+i );
			}
                
			dS.close();
		}
		catch( Exception e )
		{
			System.out.println( "Error reading: /arrows.bin" );
			e.printStackTrace();
		}		
    
	}
		
	
/////////////////////////////////////////////////////////////////////////////////////////////initData()
	
    public void loadData( )
    {
        try
        {
            setSoftKey( 0, null );
            setSoftKey( 1, null );
                
            
            // Both soft keys show a blank label while loading.
            setSoftKey( 1, " " );
            setSoftKey( 0, " " );	

		    loading = 0;
        
            // String 15 stays under the bar during the whole load.
            DrawBar(graphics,text.getValueAt( "strings", 15 ),loading);

		    sound = SoundPlayer.getInstance();

            
            // The sound store holds 0 for on and 1 for off, as the title menu writes it; an unset
            // store reads as 0, so sound starts on.
            if(load(rmsSound)==0)                 soundOn = true;
            else  soundOn = false;
            

            loading = 10;
            
            DrawBar(graphics,text.getValueAt( "strings", 15 ),loading);

            try
            {
                // Same format as arrows.bin. Each image adds 75/count to the bar, rounded down:
                // with 60 images that is 1 each, so the bar reaches 70 and then 75 after the step
                // below.
                DataInputStream dS = new DataInputStream( getClass().getResourceAsStream( "/image.bin" ) );
                images = new Image[ dS.readInt() ];
               
                for( int i = 0; i < images.length; ++i )
                {
                    byte[] b = new byte[ dS.readInt() ];
                    dS.readFully( b );
                    images[i] = Image.createImage( b, 0, b.length );
                    loading += (75/images.length);                    
            	    DrawBar(graphics,text.getValueAt( "strings", 15 ),loading);
                }
                dS.close();
            }
            catch( Exception e )
            {
               System.out.println( "Error reading: /image.bin" );
               e.printStackTrace();
            }
                
            try
            {
                graphics.setFont( font );

                loading += 5;    
                DrawBar(graphics,text.getValueAt( "strings", 15 ),loading);
                //Data
            
                solvedLevels  = loadOwn("Data",13);
                
                // solvedLevels has just been read as 13 bytes from the Data store, all zero when
                // the store is empty.
                loading = 100;
                
                DrawBar(graphics,text.getValueAt( "strings", 15 ),loading);
                
                // nCT holds a four-byte int; an empty store yields four zero bytes and so 0.
                DataInputStream dS = new DataInputStream( new ByteArrayInputStream( loadOwn( "nCT", 4) ) );
                nRank = dS.readInt();
                  
                // date holds five bytes; the first goes into the short date, the others into date1
                // to date4.
                byte[] nDaten = loadOwn("date",5);
                date  = (short)nDaten[0];
                date1 = (byte)nDaten[1];
                date2 = (byte)nDaten[2];
                date3 = (byte)nDaten[3];
                date4 = (byte)nDaten[4];

		try 
		{
			sStrings = text.getValues( "strings" );

			for( int n = 0; n < sStrings.length; ++n )
			{
			}
		} catch ( Exception e ) {
			System.out.println("Error reading Strings...");
			e.printStackTrace();
		}	
                    
                // Counts set bits across all 13 bytes; 100 or more sets allDone.
                int dC = 0;
            
                for( int i = 0; i < 13; i++ ) 
                {
					for( int j = 0; j < 8; j++ ) 
					{
					    if( ((solvedLevels[i]>>j) & 0x1) == 1 )
					    {
						    dC++;
					    }                
	
					}
                }
                
                if(dC>=100)
                {
                    allDone = true;			
                }
                
            }
            catch( Exception e )
            {
                System.out.println( "Error: initData():" );
                e.printStackTrace();
            }
        }
        catch( Exception e )
        {
            System.out.println( "Error: initData():" );
            e.printStackTrace();
        }
    }
    
    
  public void upRank()
  {
    try
    {
      // Shows string 9 in a blue box, then reads the int from the nCT store; a positive value is
      // written back as four big-endian bytes, and 0 or less sets state 99, which ends mainLoop.
      graphics.setFont(font);
	    graphics.setColor(KeyCanvas.rgb(0, 0, 255));
	    fillRectScaled(graphics,nOffsetX + 30, nOffsetY + 70, 60, 20);
	    graphics.setColor(KeyCanvas.rgb(255, 255, 255));
      drawTextScaled(graphics,sStrings[9], nOffsetX + 37, nOffsetY + 85);
    
      repaint();
	  serviceRepaints();
    
      DataInputStream dS = new DataInputStream( new ByteArrayInputStream( loadOwn("nCT",4) ) );
      nRank = dS.readInt();
		
      if(nRank>0)
      {
        byte[] sReturn = new byte[4];

        ByteArrayOutputStream bOS = new ByteArrayOutputStream();
        DataOutputStream dOS = new DataOutputStream( bOS );
        dOS.writeInt(nRank);
        System.arraycopy( bOS.toByteArray(), 0, sReturn, 0, 4 );
        saveOwn("nCT",sReturn);
      }
      else
      {
        state = 99;
      }
    }
    catch (Exception e)
    {
      System.out.println("Error: UpRank()");
      e.printStackTrace();
    }
  }


	
	
/////////////////////////////////////////////////////////////////////////////////////////////ReadMap(short)
	/**
		* Load levels, all written in the map.bin
	**/
    public void readLevel( short nLev )
    {
    	// This local flag hides the field, so the messages here stay off whatever the field holds.
    	boolean debug = false;
    	
        if(debug)
        	System.out.println( "ReadMap(): " + nLev );
		try
		{
			int imogI = 0;
			int imogJ = 0;

			levelMap = new byte[12][12];
            
			// map.bin starts with two bytes and then a table of two-byte offsets: level n's entry
			// lies at byte 2n+2, so for levels 0 to 99 the table ends at byte 202.
			int offPos = nLev*2;
			
			DataInputStream dS = new DataInputStream( getClass().getResourceAsStream( "/map.bin" ) );
			
			dS.skip( offPos + 2);  //nur offset lesen
			
			short nOffs = dS.readShort();  //Offset auslesen
			
			dS.close();
    	
			// Reopened so the skip below counts from the start of the resource.
			dS = new DataInputStream( getClass().getResourceAsStream( "/map.bin" ) );
			
			dS.skip(202 + nOffs);

            
			if(debug)
				System.out.println( "nOffs: " + nOffs );
    		
    		
			// Level record: one byte with the player column in the high nibble and row in the low
			// nibble, one byte nCount, one byte giving how many packed bytes follow.
			nPlayerPosX = dS.readByte();
			nCount = dS.readByte();
            
			byte nPlanCount = dS.readByte();
            
			byte[] mapdata = new byte[nPlanCount];
             
			dS.read(mapdata); //map loaden
			dS.close();
    
			//Start Player
			nPlayerPosY = (byte)(nPlayerPosX & 15);    //Y
			// The byte is sign-extended to int, so & 15 keeps just the nibble after the shift;
			// 0x53 gives column 5 and row 3.
			nPlayerPosX = (byte)((nPlayerPosX >>> 4) & 15);  //X
			// Cells are filled row by row, 12 per row, from the packed bytes.
			for( byte i = 0; i < nPlanCount; ++i )
			{
				// A negative byte b is a run: (b+128)>>4 is the value and (b&15)+2 the length; b =
				// -77 (0xB3) gives 51>>4 = 3 and 3+2, so five cells of value 3.
				if( mapdata[i] < 0 )
				{
					// run of equal fields: value in the upper bits, length-2 in the lower bits
					byte nVal = (byte)((mapdata[i]+128)>>4);
					// This local nCount hides the field, so the field keeps the target count read
					// above.
					byte nCount = (byte)( mapdata[i]&15 );
					for( byte k = 0; k < nCount+2; ++k )
					{
						levelMap[imogJ][imogI] = nVal;
						++imogI;
		    		
						if(imogI%12 == 0)
						{
							++imogJ; imogI = 0;
						}
					}
				}
				else
				{ 			
					// A non-negative byte holds two cells, high nibble first, so the first cell
					// gets 0 to 7 and the second 0 to 15.
					levelMap[imogJ][imogI] = (byte)(mapdata[i]>>4);	//obere 4 bits lesen
		    		
					++imogI;
		    		
					if(imogI%12 == 0)
					{
						++imogJ; imogI = 0;
					}
                        
					// Stops when the grid fills after the first nibble of a byte, dropping that
					// byte's low nibble.
					if(imogJ == 12) return;
		    		
					levelMap[imogJ][imogI] = (byte)(mapdata[i]&15);	//untere vier bits lesen
		    			
					++imogI;
		    		
					if(imogI%12 == 0)
					{
						++imogJ; imogI = 0;
					}
                        
				}
			}
		}
		catch( Exception e )
		{
			System.out.println( "error reading map:" );
			e.printStackTrace();
		}
	}

       
////////////////////////////////////////////////////////////////////////////////////////////initBoard()
    public void initBoard()
    {
        // Starts or restarts the level: copies levelMap into a new board, clears the undo copy,
        // puts the player at the start facing down and paints the tiles, where 2, 1, 4 and 6 draw
        // images 3, 0, 1 and 2 and other values only the background. It does not call repaint, so
        // the result shows with the next draw.
        int imogI;
        int imogJ;
        
        bUndo = false;
        board = new byte[12][12];
        undo  = new byte[12][12];
        
        
        nPos  = nPlayerPosX;
        nPosY = nPlayerPosY;
        
        nDir  = 2;
        
        graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
        fillRectScaled(graphics,nOffsetX, nOffsetY, 120, 120);
        for( imogI = 0; imogI < 12; ++imogI )
        {
           for( imogJ = 0; imogJ < 12; ++imogJ )
           {
               board[imogJ][imogI] = levelMap[imogJ][imogI];
               
               if( board[imogJ][imogI] > 0 ) 
               {
                  if( board[imogJ][imogI] == 2 )
                  {
                      drawImageScaled(graphics,images[3], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                  }
                  else
                  if( board[imogJ][imogI] == 1 )
                  {
                      drawImageScaled(graphics,images[0], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                  }
                  else
                  if( board[imogJ][imogI] == 4 )
                  {
                      drawImageScaled(graphics,images[1], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                  }
                  else
                  if( board[imogJ][imogI] == 6 )
                  {
                      drawImageScaled(graphics,images[2], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                  }                  
               }
           }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////drawNewLevel()
    public void drawNewLevel() 
    {
            // Negative nFrame, the first five ticks after choosing a level, draws images[34] over
            // the board area.
            if( nFrame < 0 )
            {
                drawImageScaled(graphics,images[34], nOffsetX + 35, 55 + nOffsetY - 10);
            }
            else 
            {
                // With nFrame 0 to 11, clears the strip above the board, outlines it and paints
                // ring nFrame of levelMap: rows nFrame and 11-nFrame across columns nFrame to
                // 11-nFrame, and the same range down columns nFrame and 11-nFrame. From nFrame 6
                // that range is empty, so only the strip and outline are drawn.
                int nOSX = nOffsetX;
                int nOSY = nOffsetY;
                           
                graphics.setColor(KeyCanvas.rgb(36,182,85));
                graphics.fillRect( 0, 0, getWidth(),nOSY);
               
                graphics.setColor(0x000000);
                drawRectScaled(graphics,nOSX-1, nOSY-1, 121, 121);
                graphics.setColor(KeyCanvas.rgb(36,182,85));
                
                // draws the frame ring nFrame of the board
                for( byte i = (byte)nFrame; i < 12-nFrame; ++i )
                {
                    // Each cell is cleared to the background first, then the tile for its value
                    // drawn over it.
                    fillRectScaled(graphics,i*10 + nOSX, nFrame*10 + nOSY, 10, 10);
            	
                    if(levelMap[nFrame][i] > 0)
                    {
                        if( levelMap[nFrame][i] == 2 )
                        {
                        	drawImageScaled(graphics,images[3], i*10 + nOSX, nFrame*10 + nOSY);
                        }
                        else
                        if( levelMap[nFrame][i] == 1 )
                        {
                        	drawImageScaled(graphics,images[0], i*10 + nOSX, nFrame*10 + nOSY);
                        }
                        else
                        if( levelMap[nFrame][i] == 4 )
                        {
                        	drawImageScaled(graphics,images[1], i*10 + nOSX, nFrame*10 + nOSY);
                        }
                        else
                        if( levelMap[nFrame][i] == 6 )
                        {
                        	drawImageScaled(graphics,images[2], i*10 + nOSX, nFrame*10 + nOSY);
                        }
                    }
            	
                    fillRectScaled(graphics,i*10 + nOSX, (11-nFrame)*10 + nOSY, 10, 10);
            	
                    if(levelMap[11-nFrame][i] > 0)
                    {
                        if( levelMap[11-nFrame][i] == 2 )
                        {
                        	drawImageScaled(graphics,images[3], i*10 + nOSX, (11-nFrame)*10 + nOSY);
                        }
                        else
                        if( levelMap[11-nFrame][i] == 1 )
                        {
                        	drawImageScaled(graphics,images[0], i*10 + nOSX, (11-nFrame)*10 + nOSY);
                        }
                        else
                        if( levelMap[11-nFrame][i] == 4 )
                        {
                        	drawImageScaled(graphics,images[1], i*10 + nOSX, (11-nFrame)*10 + nOSY);
                            
                        }
                        else
                        if( levelMap[11-nFrame][i] == 6 )
                        {
                            drawImageScaled(graphics,images[2], i*10 + nOSX, (11-nFrame)*10 + nOSY);
                        }    
                    }
                    
                    fillRectScaled(graphics,nFrame*10 + nOSX, i*10 + nOSY, 10, 10);
                    if(levelMap[i][nFrame] > 0)
                    {
                        if( levelMap[i][nFrame] == 2 )
                        {
                            drawImageScaled(graphics,images[3], nFrame*10 + nOSX, i*10 + nOSY);
                        }
                        else
                        if( levelMap[i][nFrame] == 1 )
                        {
                            drawImageScaled(graphics,images[0], nFrame*10 + nOSX, i*10 + nOSY);
                        }  
                        else
                        if( levelMap[i][nFrame] == 4 )
                        {
                            drawImageScaled(graphics,images[1], nFrame*10 + nOSX, i*10 + nOSY);
                        }  
                        else
                        if( levelMap[i][nFrame] == 6 )
                        {
                            drawImageScaled(graphics,images[2], nFrame*10 + nOSX, i*10 + nOSY);
                        }                  
                    }
            	
                    fillRectScaled(graphics,(11-nFrame)*10 + nOSX, i*10 + nOSY, 10, 10);
                    if(levelMap[i][11-nFrame] > 0)
                    {
                    	if( levelMap[i][11-nFrame] == 2 )
                    	{
                    		drawImageScaled(graphics,images[3], (11-nFrame)*10 + nOSX, i*10 + nOSY);
                    	}
                    	else
                    	if( levelMap[i][11-nFrame] == 1 )
                    	{
                            drawImageScaled(graphics,images[0], (11-nFrame)*10 + nOSX, i*10 + nOSY);
                    	}  
                    	else
                    	if( levelMap[i][11-nFrame] == 4 )
                    	{
                    		drawImageScaled(graphics,images[1], (11-nFrame)*10 + nOSX, i*10 + nOSY);
                    	}  
                    	else
                    	if( levelMap[i][11-nFrame] == 6 )
                    	{
                    		drawImageScaled(graphics,images[2], (11-nFrame)*10 + nOSX, i*10 + nOSY);
                    	}                  
                    }
                }
              
            }
            
            repaint();
            serviceRepaints();        
    }
    
    

////////////////////////////////////////////////////////////////////////////////////////////redrawBoard()
    public void redrawBoard()
    {
        // Repaints the whole board from board rather than levelMap, so moves and pushes made so
        // far stay visible; used after undo and when the in-game menu closes.
        graphics.setColor( KeyCanvas.rgb( 36, 182, 85) );
        fillRectScaled(graphics,nOffsetX, nOffsetY, 120, 120);
        
        int imogI;
        int imogJ;
        
        for( imogI = 0; imogI < 12; ++imogI )
        {
           for( imogJ = 0; imogJ < 12; ++imogJ )
           {
              if( board[imogJ][imogI] > 0 )
              {
                 if( board[imogJ][imogI] == 2 )
                 {
                     drawImageScaled(graphics,images[3], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                 }
                 else
                 if( board[imogJ][imogI] == 1 )
                 {
                     drawImageScaled(graphics,images[0], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                 }
                else
                if( board[imogJ][imogI] == 4 )
                {
                    drawImageScaled(graphics,images[1], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                }
                else
                if( board[imogJ][imogI] == 6 )
                {
                    drawImageScaled(graphics,images[2], imogI*10 + nOffsetX, imogJ*10 + nOffsetY);
                }                  
              }
           }
        }
        
        repaint();
        serviceRepaints();
    }
    
////////////////////////////////////////////////////////////////////////////////////////////drawMain()
    public void drawMain()
    {
    	try
    	{
	        graphics.setFont(font);
	        
	        // With the in-game menu open, draws a box with strings 1 to 3 and an animated marker
	        // beside row nMenuePoint; otherwise repaints only the cells around the player.
	        if(nDialog>0)
	        {
	            int nTargX = (120-stringWidthScaled(font,sStrings[1]))/2-14;

	        graphics.setColor(KeyCanvas.rgb(36, 182, 85));
	        	int hei = font.getHeight();
	        	int wed = 22;
	           int airl    = 7;
 	         int air     = 5; 
	        	//breite
	        	int wid = 96;
				
		        // Box height is three lines plus 5 pixels above and below; the box is centred on
		        // the screen.
		        int heigh = air*2+hei*3;
				       	
				//y  
				int y = screenHeight/2-heigh/2;
		       	//x
				int x = screenWidth/2-wid/2;
				  
		        graphics.fillRect(x,y,wid,heigh);
	            
	            graphics.setColor(KeyCanvas.rgb(255, 0, 0));
	           
		    // Marker row: nMenuePoint 1 puts it at y+air, 3 at y+air+2*hei.
		    graphics.drawImage(images[5+imageNum], x + airl, y + air + nMenuePoint*hei-hei, Graphics.TOP|Graphics.LEFT);

			// imageNum steps on every fourth draw and wraps after 7, cycling the marker through
			// images 5 to 12.
			timeIt++;
	            	if(timeIt==4)
	            	{
	            		imageNum++;
	            		timeIt = 0;
	            	}
	            	
	            	if(imageNum==8)
	            		imageNum=0;

	           graphics.setColor(KeyCanvas.rgb(255, 255, 255));
	           graphics.drawRect(x,y,wid,heigh);        
	            
	            graphics.drawString( text.getValueAt( "strings", 1 ), x + wed, y + air, Graphics.TOP|Graphics.LEFT );
	            graphics.drawString( text.getValueAt( "strings", 2 ), x + wed, y + air + hei, Graphics.TOP|Graphics.LEFT );
	            graphics.drawString( text.getValueAt( "strings", 3 ), x + wed, y + air + 2 * hei, Graphics.TOP|Graphics.LEFT );
	            
	            setSoftKey( 0, text.getValueAt( "strings", 14 ) );
	            setSoftKey( 1, text.getValueAt( "strings", 5 ) );
	        }
	        else
	        {
	            // mov holds up to three cells as column and row: the player, the cell behind it
	            // opposite to nDir, and while pushing the cell ahead where the pushed value
	            // landed. Moving up from row 5 to 4 repaints rows 4 and 5, and row 3 as well after
	            // a push.
	            int[][] mov = new int[3][2];
	            
	            mov[0][0] = nPos;
	            mov[0][1] = nPosY;
	             
	            //Fields around the player that need to be redrawn
	            switch(nDir)
	            {
	                case 0:  mov[1][0] = nPos;   mov[1][1] = nPosY+1; if(bPush)  { mov[2][0] = nPos;   mov[2][1] = nPosY-1; } break;
	                case 1:  mov[1][0] = nPos-1; mov[1][1] = nPosY;   if(bPush)  { mov[2][0] = nPos+1; mov[2][1] = nPosY;   } break; 
	                case 2:  mov[1][0] = nPos;   mov[1][1] = nPosY-1; if(bPush)  { mov[2][0] = nPos;   mov[2][1] = nPosY+1; } break;  
	                case 3:  mov[1][0] = nPos+1; mov[1][1] = nPosY;   if(bPush)  { mov[2][0] = nPos-1; mov[2][1] = nPosY;   } break;
	                default: break;
	            }
	            
	            graphics.setColor(KeyCanvas.rgb(36, 182, 85));
	            
	            int end = 2;
	            
	            if(bPush) end = 3;
	            
	            for( int i = 0; i < end; ++i ) 
	            {
	                // Cells off the board are skipped, so a move against the edge repaints nothing
	                // outside it.
	                if( mov[i][1] >= 0 && mov[i][0] >= 0 && mov[i][1] < 12 && mov[i][0] < 12 ) 
	                {
	                    // Value 0 is cleared to background and 2, 1, 4 and 6 draw images 3, 0, 1
	                    // and 2; other values leave the cell as it is.
	                    if( board[mov[i][1]][mov[i][0]] == 0 )
	                    {
	                        fillRectScaled(graphics,mov[i][0]*10+nOffsetX, mov[i][1]*10+nOffsetY, 10, 10);
	                    }
	                    else
	                    if( board[mov[i][1]][mov[i][0]] == 2 )
	                    {
	                        drawImageScaled(graphics,images[3],mov[i][0]*10+nOffsetX,mov[i][1]*10+nOffsetY);
	                    }
	                    else
	                    if( board[mov[i][1]][mov[i][0]] == 1 )
	                    {
	                        drawImageScaled(graphics,images[0],mov[i][0]*10+nOffsetX,mov[i][1]*10+nOffsetY);
	                    }
	                    else
	                    if( board[mov[i][1]][mov[i][0]] == 4 )
	                    {
	                        drawImageScaled(graphics,images[1],mov[i][0]*10+nOffsetX,mov[i][1]*10+nOffsetY);
	                    }
	                    else
	                    if( board[mov[i][1]][mov[i][0]] == 6 )
	                    {
	                        drawImageScaled(graphics,images[2],mov[i][0]*10+nOffsetX,mov[i][1]*10+nOffsetY);
	                    }                  
	                }        
	            }

	            // Player sprite is 5 plus facing, plus 4 on a push pass, so it lies between 5 and
	            // 12.
	            drawImageScaled(graphics,images[5+nDir+nPushing*4],nPos*10+nOffsetX,nPosY*10+nOffsetY);
	              
	            // The right soft key offers undo only while an unused copy exists.
	            if(bUndo)
	            { 
	               setSoftKey( 0, sStrings[6] );
	               setSoftKey( 1, sStrings[7] );
	            }
	            else
	            {
	                setSoftKey( 0, sStrings[6] );
	                setSoftKey( 1, null );
	            }             
	        }           
	            force = false;
	            repaint();
	            serviceRepaints();
	    } catch( Exception e ) {
	        System.out.println( "Error: DrawMain()" );
	        e.printStackTrace( );	
	    }
    }


    
////////////////////////////////////////////////////////////////////////////////////////////keyPressed(int)
	/**
    		* The method from KeyCanvas. Will save detected keys for cheat mode.
		* @param key the pressed key
	**/
    
	public void keyPressed( int key )
	{

		super.keyPressed( key );
		
		// Appends one character per key: 35, 53, 54 and 42 are the MIDP codes for #, 5, 6 and *,
		// and any other key adds f.
		stringCode  = stringCode + ( key == 35 ? "#" : ( key == 53 ? "5" : ( key == 54 ? "6" : ( key == 42 ? "*" : "f" ) ) ) );
		
		// The full sequence #56* enters state 3 with nDialog 1; that state then skips the marking
		// pass and saves the current level as solved on its next timed tick.
		if(stringCode.equals ("#56*"))
		  {
			System.out.println("Cheat Mode");
			nDialog = 1;
			state = 3;
			return;
		  }
		else
		  {
			// A string that is not a prefix of the sequence is emptied, so a wrong key starts
			// over: # then # gives ## and resets to empty, not to #.
			if(!stringCode.equals ("")&&!stringCode.equals ("#")&&!stringCode.equals ("#5")&&!stringCode.equals ("#56"))
			{
		        stringCode = "";
			}
		  }
	}

	
	
/////////////////////////////////////////////////////////////////////////////////////////////updateGame()
/**
	Update method for the menus, the level selection and the game. 
**/
  
    public void updateGame( )
    {
    	 
	try
	{
    	// While paused, only stops the sounds.
    	if(inpauses)
    	{
    		if(sound!=null)
                sound.stopAllSounds();
    		return;
    	}
	    	
	    	boolean debug = false;
    		
    		int nKeys = pollKeyState( );
    		// Same new-press detection as in updateChooseLanguage.
    		int nNewKeys = (nKeys ^ nLastKeys) & nKeys;
    		
    		nLastKeys = nKeys;
    		
    		boolean soft1 = false;
    		boolean soft2 = false;
    		boolean click = false;
    		boolean left = false;
    		boolean right = false;
    		boolean up = false;
    		boolean down = false;
    		bPush = false;
    		boolean bClick = false;
    		boolean bKey = false;
			
			now = System.currentTimeMillis();

		  try
		  {
      		// Sleeps so that at least 40 ms separate this pass from last; with nSpeed 10 during
      		// play a timed tick then happens on each pass, about 25 passes a second.
      		if(Math.abs(now-last)<40)
      		{
			      Thread.sleep(40-Math.abs(now-last));
		      }
		  } catch ( Exception e ) {
			      System.out.println( "Error: GameMain()" );
			      e.printStackTrace( );
		  }
			
			now = System.currentTimeMillis();
			  
			boolean bLoop = false;
			  
			// A timed tick happens once nSpeed ms have passed since the last one, for example
			// every 500 ms in state 3.
			if( now - last >= nSpeed )
			{
			bLoop = true;
			last = now;
			}
	    		
    		soft1  = checkKey( nNewKeys, KEY_GAME_A, KEY_GAME_A ); //<---------------------------Soft1
    		soft2  = checkKey( nNewKeys, KEY_GAME_B, KEY_GAME_B ); //<---------------------------Soft2
    		click  = checkKey( nNewKeys, KEY_FIRE, KEY_NUM_5 );
    		left   = checkKey( nNewKeys, KEY_LEFT, KEY_NUM_4 ); //<---------------------------Left
    		right  = checkKey( nNewKeys, KEY_RIGHT, KEY_NUM_6 ); //<---------------------------Right
    		up     = checkKey( nNewKeys, KEY_UP, KEY_NUM_2 ); //<---------------------------Up
    		down   = checkKey( nNewKeys, KEY_DOWN, KEY_NUM_8 ); //<---------------------------Down
			    
			if(debug) {
			  if(soft1)
			    System.out.println( "bKeySoft1: " + soft1 );
			  if(soft2)
			    System.out.println( "bKeySoft2: " + soft2 );
	          if(click)
	    		  System.out.println( "bKeyEnter: " + click );
  	          if(left)
	    		  System.out.println( "bKeyLeft: " + left );
	          if(right)
	    		  System.out.println( "bKeyRight: " + right );
             if(up)
	    		  System.out.println( "bKeyUp: " + up );
              if(down)
	    		  System.out.println( "bKeyDown: " + down );
			  }
			    
                switch( state )
                {	
                	//Title	
					case 0:
					    // On the title pages sound 0 is requested with -1 on each pass while sound
					    // is on; otherwise all sounds stop.
					    if(sound!=null&&!inpauses)
		                {
		                	if(soundOn)
		                	   sound.playSound(0, -1);
  		                	else
		                	  sound.stopAllSounds();
		                }
		                
		                
		                // Select, the first soft key, or up on the language or sound page confirms
		                // the current page.
		                if(click||soft1||(actPoint==1&&up)||(actPoint==2&&up))
						{
							// Main page: entry 0 opens the level picker at cell 0,0, entry 4 ends
							// the game, and any other entry opens the page of that number (1
							// language, 2 sound, 3 help).
							if(actPoint==0)
						    {
						      	if(mode==0)
						        {
							        nPosY=0;
							        nPos=0;
							        force = true;
							        state = 1;
							        return;
								}
							   else
							    if(mode==4)
								{
								   state = 99;
								}
							   else
							   {
								actPoint=mode;
								
							    if(actPoint==3)
							       helpOffset = 0;
							    
							    // The language page starts on the language in use.
							    if(actPoint==1)
							       mode=language;
							   }
						    }		   
							else
					        if(actPoint==1)
						    { 
							    // Confirms the language shown, loading its strings with a progress
							    // bar and storing it, then returns to the main page.
							    language = mode;
								repaint();
								serviceRepaints();
							  
							    handleKey(language,true);
							   
								repaint();
								serviceRepaints();
							   
							    setSoftKey( 1, text.getValueAt( "strings", 14 ) );
							   
							    actPoint=0;
							    mode=0;
						    }
						    else
						    if(actPoint==2)
						    {
							    actPoint=0;
							    mode=0;
						    }
						    else
							if(actPoint==3)
							{
							    actPoint=0;
							    mode=0; 
							}
						}
						else
						if(soft1&&nRank<1&&allDone)
						{
							force = true; 
							upRank();
						}
						else
						if(left)
						{	mode--;
		            
							// mode was stepped down; below 0 it wraps to the last menu entry or
							// the last language slot.
							if(mode<0&&actPoint==0)
							    mode=menu.length-1;
							else
							if(mode<0&&actPoint==1)
							    mode=languageName.length-1;
		            
							// On the sound page left and right both toggle sound, store 0 for on
							// or 1 for off in the sound store, and keep mode at 0.
							if(actPoint==2)
							{
							      soundOn = !soundOn;
								  if(soundOn)
								    set(0,rmsSound);
								 else                    	
							      set(1,rmsSound);
						    	mode=0;
							}                
						}           
						else
						if(right)
						{
							mode++;
				
							// Past the last menu entry or language slot mode wraps to 0.
							if((mode>menu.length-1&&actPoint==0)||((mode>languageName.length-1)&&actPoint==1))	
							    mode=0;
		            
							else 
							if(actPoint==2)
							{
								soundOn = !soundOn;
								if(soundOn)
								    set(0,rmsSound);
								else
								    set(1,rmsSound);
						    	mode=0;
							}  		            
						}
		                else
                        if(up&&actPoint==3)
                        {
		                    // Up on the help page scrolls back one line until the offset reaches
		                    // 0, then calls clearKeyState.
		                    int h = font.getHeight();

                            if(helpOffset<0)
		                        helpOffset = helpOffset+h;

                              clearKeyState();

                        } 
                        else   
                        if(down&&actPoint==3)
			            {
		                    int h = font.getHeight();
 
			                if(Math.abs(helpOffset)<helpText.length*h-(6*h))
		                        helpOffset = helpOffset-h;

                             clearKeyState();
		                }                            
		        break;	
			  
			  
                    case 1: //Level Menue

                    if(sound!=null)
                    {
                        if(soundOn&&!inpauses)
		                   sound.playSound(0, -1);
    		            else
		                  sound.stopAllSounds();
		            }

		              // The right soft key returns to the title; the arrows move the cursor one
		              // cell, one direction per pass.
		              if( soft2 )
			           {
			              force = true;
			              state = 0;
			           }
			            else 
		                    if(left)
			                {
			             	      force = true;
			                    nPos--;
			                }
			            else 
		                if(right)
			            {
			                 	force = true;
			                 	nPos++;
			            }
			            else 
		                if(up)
			              {
			                    force = true;
			                    nPosY--;
			              }
                    else
                        if(down)
			            {
			              	force = true;
			              	nPosY++;
			            }
				        else
		                    if(click||soft1)
				            {
			                         //Level loading... 
								   nDialog = 0;
	
	                            // Level number from the cursor: column plus ten times row, so cell
	                            // 2,4 is level 42; the level is decoded now and shown by the
	                            // level-in animation from nFrame -5 with 10 ms ticks.
	                            currentLevel = (short)(nPos+nPosY*10);
	
	    		                readLevel(currentLevel);
	    		  
			                    state = 6;
			                    nFrame = -5;
			                    nSpeed = 10;
			                    force = true;
			             	}
	
	                         // Wraps the cursor to the opposite edge; only one coordinate changes
	                         // per pass, so one check is enough.
	                         if(nPos<0)
			                     {
		                        nPos = 9;
			                     }
			            else
                      if(nPos>9)
					  {
				      	    nPos = 0;	                          
			          }
			            else
					  if(nPosY<0)
			          {
			           		nPosY = 9;
			          }
				        else
				        if(nPosY>9)
		                {
				             nPosY = 0;
			          }
			          break; 

					
                    //Spiellogik   
    			    case 2:
    			    
    			    // In-game menu: sounds stop on each pass; the right soft key closes it, up and
    			    // down cycle the row between 1 and 3, and select acts on it.
    			    if(nDialog>0)
	    		  {
	    		    sound.stopAllSounds();
	    		    
	    		    if(soft2)
	    		    {
	    		           nDialog = 0;
		                   force = true;
		                   redrawBoard();
	    		        if(soundOn)
			    			sound.playSound(0, -1);
	    		    }
			            else
			            if(up)
	                    {
	                        nMenuePoint--;
	                        if( nMenuePoint < 1)
	                          nMenuePoint = 3;
	            
	                        force = true;
	                    }	 
		                else 
		                if(down)
		                {
		                    nMenuePoint++;
			                if( nMenuePoint > 3 )
			                    nMenuePoint = 1;
		            
		                    force = true;
		                }
	                    else 
	                    if(soft1||click)
		                {
		                    // Select closes the menu; row 3 goes to the title, row 2 to the picker
		                    // with the cursor on the current level (42 gives column 2, row 4), and
		                    // row 1 restarts by copying levelMap into board again.
		                    force = true;
		            
		                    nDialog = 0;
				  
		                    if( nMenuePoint == 0 ) //Cancel
		                    {
		                    	nDialog = 0;
			                    force = true;
			                    redrawBoard();	
		                    	if(soundOn)
		                    		sound.playSound(0, -1);
		                    }
		                    else
			                    if( nMenuePoint == 3 ) //To the Title
			                 	{
			                     	state = 0;
			                     	if(soundOn)
			                     	    sound.playSound(0, -1);
		                    	}
		                    else
		                        if( nMenuePoint == 2 ) //To the level selection
				            	{
			                     	nPos = currentLevel%10;
			                    	nPosY = currentLevel/10;
				                    state = 1;
		                    	    if(soundOn)
		                             	sound.playSound(0, -1);                    	
		                    	}
				            else
		                    {
			                     //Restart the level
			                     initBoard();
		                    	if(soundOn)
		                    		sound.playSound(0, -1);
		                    }
		            	}
	                }
	                else
	                {
                                  
	            // The push sprite shows only on the pass of a push.
	            nPushing=0;
		
		   // The first soft key opens the in-game menu on row 1.
		   if(soft1)
	      	   {
		          nMenuePoint = 1;
		          nDialog = 1;
		          force = true;
                    }
	                else
	                if(soft2&&bUndo)
	                {
	                    // Undo copies the saved board back and restores position and facing; only
	                    // pushes save a copy, so plain steps taken after the last push are undone
	                    // as well, and a copy can be restored once.
	                    for(int i = 0; i < 12; ++i )
	                    {
			                for(int j = 0; j < 12; ++j )
			                {
		                        board[j][i] = undo[j][i];
			                }
		                }
		            
	                    nPos  = nUndoX;
	                    nPosY  = nUndoY;
		                nDir    = nUndoDir;
	                
	                    bUndo = false;
	                  
	                    redrawBoard();
	                }
	                else
	                if(left)
	                {
	                    force = true;
	                    
	                    // Left: a neighbour with the 4 bit set moves only if the cell beyond
	                    // exists and has neither the 1 nor the 4 bit ((value & 5) == 0); then 4
	                    // moves from the neighbour to that cell and the player follows, so
	                    // neighbour 4 and beyond 2 become 0 and 6. A neighbour without the 4 bit
	                    // can be entered unless it is 1. Facing changes even when the move is
	                    // blocked.
	                    if(nPos>0)
	                    {
	                        if(((board[nPosY][nPos-1] & 4) == 4))
		                    {
	                        if(board[nPosY][nPos-1] > 1)
	                        { 
		                        if(nPos>1&& (board[nPosY][nPos-2]&5) == 0 )
		                            {
		                        // The copy is taken before the board changes, together with
		                        // position and facing.
		                        for(int i = 0; i < 12; ++i )
			                    {
			                        for(int j = 0; j < 12; ++j )
			                        {
		                              undo[j][i] = board[j][i];
			                        }
			                	}
				                
				                    nUndoX = nPos;
			                    	nUndoY = nPosY;
		                    	    nUndoDir = nDir;
                    
				                    board[nPosY][nPos-2] += 4;
				                    board[nPosY][nPos-1] -= 4;
				                    bUndo = true;
			                    	bPush = true;
			                	    nPos--;
			                	    int nPushX = nPos-1;
			                	    int nPushY = nPosY;
			                }      
		                }
		                	}
		                else
		                if((board[nPosY][nPos-1] != 1))
				        {
				                nPos--;
		                }
		                	}
		            
		                nDir = 3;
		            
	            }
	                else
	                if(right)
	                {	
	                    force = true;
                    
		            // Same rules as left, mirrored; the cell two to the right must exist, so nPos
		            // must be below 10.
		            if(nPos<11)
		            {
	                	if(((board[nPosY][nPos+1] & 4) == 4))
		                {
			            if(board[nPosY][nPos+1] > 1)
			            {
			                if(nPos<10 &&  (board[nPosY][nPos+2]&5) == 0 )
			                {
		                        for(int i = 0; i < 12; ++i )
			                    {
			                        for(int j = 0; j < 12; ++j )
					            {	
				                        undo[j][i] = board[j][i];
			                    	}
		                        }
                             
				                nUndoX = nPos;
			                    nUndoY = nPosY;
		                        nUndoDir = nDir;
                    
		                        board[nPosY][nPos+2] += 4;
		                        board[nPosY][nPos+1] -= 4;
		                        bUndo = true;
		                        bPush = true;
		                        nPos++;
		                        int nPushX = nPos+1;
		                		int nPushY = nPosY;
		        	        }      
                        }
                        }
                        else
		        	    if(board[nPosY][nPos+1] != 1)
				        {
				            nPos++;
			            }
					}
		    
	                nDir = 1;
                
	            }
                else
	            if(up)
	            { 
	                    force = true;
	                    
	                    // Same rules upward; the cell two rows up must exist, so nPosY must be
	                    // above 1.
	                    if(nPosY>0)
	                    {
	                        if((board[nPosY-1][nPos] & 4) == 4)
		                    {
			                    if(board[nPosY-1][nPos] > 1)
			            {
			               		if(nPosY>1&&(board[nPosY-2][nPos]&5) == 0 )
			                  	{		                                      
			                            for(int i = 0; i < 12; ++i )
			                            {
			                                for(int j = 0; j < 12; ++j )
					                        {
		                                        undo[j][i] = board[j][i];
				                            }
			                            }

		                            nUndoX = nPos;
			                        nUndoY = nPosY;
		                            nUndoDir = nDir;
                    
		                            board[nPosY-2][nPos] += 4;
		                            board[nPosY-1][nPos] -= 4;
		                            bUndo = true;
			                        bPush = true;
		                    	    nPosY--;
		                            int nPushX = nPos;
			                	    int nPushY = nPosY-1;
		                        }      
                        }
                        }
	            else
	            if((board[nPosY-1][nPos] != 1))
		        {
	                      nPosY--;
	            }
			}
	            
	                nDir = 0;

	            }
				else
		        if(down)
		        {
                    force = true;                    
	            
		            // Same rules downward; the cell two rows down must exist, so nPosY must be
		            // below 10.
		            if(nPosY<11)
	       	        {
	       		        if(((board[nPosY+1][nPos] & 4) == 4))
		                {
			        	  if(board[nPosY+1][nPos] > 1)
			        	 { 
				             if(nPosY<10 && (board[nPosY+2][nPos] & 5) == 0 ) 
			            {
		                       for(int i = 0; i < 12; ++i )
			                    {
			                        for(int j = 0; j < 12; ++j )
			                        {
					                    undo[j][i] = board[j][i];
 	                             } 
			                }

		                    nUndoX = nPos;
			                nUndoY = nPosY;
		                    nUndoDir = nDir;
                    
		                    board[nPosY+2][nPos] += 4;
		                    board[nPosY+1][nPos] -= 4;
		                    bUndo = true;
		                    bPush = true;
		                    nPosY++;
		                    int nPushX = nPos;
		                	int nPushY = nPosY+1;
	                         }      
		                    }
		                    }
	                         else
		        	         if(board[nPosY+1][nPos] != 1)
				              {
                                nPosY++;
			                  }
				   }
	                nDir = 2;
				}
                     
                // After a push, counts the cells equal to 6; when that matches nCount the level is
                // solved, and resetting last makes the first solve tick come 500 ms later.
                if( bPush )
                {            
                    nPushing = 1;
     
	                byte nDone = 0;
                                
	                for(int i = 0; i < 12; ++i )
	                {
		                for(int j = 0; j < 12; ++j )
		                {
	                        if(board[j][i] == 6)
	                        {
		                        nDone++;
                            }
	                	}
	                }                
               
		            if(nCount == nDone)
		            {
		                    last = System.currentTimeMillis();
		                    //Level solved
			                state = 3;
	                	    nSpeed = 500;
		            }
		            }    
                    }
                break;
				
				case 3:
				
				//Show Flash for correct Spot
				if(bLoop)
				{
            	    // Soft keys stay cleared for the whole solve sequence, which advances one step
            	    // per 500 ms tick.
            	    setSoftKey( 0, null );
            	    setSoftKey( 1, null );
                   
				    graphics.setColor( KeyCanvas.rgb(36, 182, 85) );
                    
				    // Marking pass, skipped when nDialog is set. First tick: no cell is 7 or more
				    // yet, so nothing is cleared, each 6 becomes 7 and marks spread from it.
				    // Second tick: cells of 7 or more are cleared, ready is set and images[4]
				    // drawn at the player. Third tick: ready skips straight to the save and
				    // animation below.
				    if(nDialog<1 && !ready)
					{
	                    for(int i = 0; i < 12; ++i )
	                    {
	                        for(int j = 0; j < 12; ++j )
	                        {
	                           if(board[j][i] >= 7)
	                           {
						         fillRectScaled(graphics,i*10+nOffsetX, j*10+nOffsetY, 10, 10);
		                         ready = true;
	                           }
		                    }
		                }
				
	                    if(ready)
		               drawImageScaled(graphics,images[4],nPos*10+nOffsetX,nPosY*10+nOffsetY);
		                 
                        for(int i = 0; i < 12; ++i )
                        {
                            for(int j = 0; j < 12; ++j )
                            {
	                            if(board[j][i] == 6)
	                            {
                                    drawImageScaled(graphics,images[23],i*10+nOffsetX, j*10+nOffsetY);// Grün
	                             
	                             // From each former 6 cell, marks spread along its row with 8 and
	                             // along its column with 9; each direction marks at most two cells
	                             // with (value & 5) == 0, passes cells already marked for its own
	                             // axis, turns a cell marked for the other axis into 7, and stops
	                             // at anything else.
	                             board[j][i] = 7;
				
				                    int counterV = 0;
	
			                        for(int v = i+1; v < 12; ++v)
						            {	                            
                                        if((board[j][v] & 5) == 0)
	    			            		{
	                                        board[j][v] = 8;
	
					                        if(counterV>0)
					                        {
 		                                        drawImageScaled(graphics,images[26],v*10+nOffsetX,j*10+nOffsetY);		
		                                        break;
		                                    }
		                                    else
						                    {
	                                            drawImageScaled(graphics,images[25],v*10+nOffsetX,j*10+nOffsetY);		
					                        }
		                                }
		                                else
				                        if(board[j][v] == 9)
				                        { 
		    	                            drawImageScaled(graphics,images[23],v*10+nOffsetX,j*10+nOffsetY);
		                                    board[j][v] = 7;
					                    }
					                    else				
				                        if(board[j][v] != 8)
		                                {
	                                        break;
	                                    }
				                     
	                                    counterV++;
		                            }
		                            
	                                int counterH = 0;

		                            for(int h = i-1; h >= 0; --h)
					                {
	                                    if((board[j][h] & 5) == 0)
		                                {
	                                        board[j][h] = 8;

		    	                            if(counterH>0)
		                                    {
					    		                drawImageScaled(graphics,images[24],h*10+nOffsetX,j*10+nOffsetY);
						                        break;
		                                    }
		                                    else
		                                    {
		    	                               drawImageScaled(graphics,images[25],h*10+nOffsetX,j*10+nOffsetY);		                            
		                                    }		
	                                    }
	                                    else
	                                    if(board[j][h] == 9)
			                            {
			                                drawImageScaled(graphics,images[23],h*10+nOffsetX,j*10+nOffsetY);
		                                    board[j][h] = 7;
			                            }
	                                    else
	                                    if(board[j][h] != 8)
		                                {
		                                    break;
	                                    }            	

	                                    counterH++;
	                                }
                                
			                        int counterN = 0;
		                            
			                        for(int n = j+1; n < 12; ++n)
			                        {
	                                    if((board[n][i] & 5) == 0)
			                            {
	                                        board[n][i] = 9;

			                                if(counterN>0)
			                                {
	                                            drawImageScaled(graphics,images[29],i*10+nOffsetX,n*10+nOffsetY);
		                                        break;
			                                }    
			                                else
			                                {   
							                    drawImageScaled(graphics,images[28],i*10+nOffsetX,n*10+nOffsetY);
			                                }
			                            }
				                        else
			                            if(board[n][i] == 8)
				                        {
		                                    drawImageScaled(graphics,images[23],i*10+nOffsetX,n*10+nOffsetY);
				                            board[n][i] = 7;
			                            }					            	
		                                else
		                                if(board[n][i] != 9)
		                                {
		                                    break;
	                                    }            	
	 	                                counterN++;
                                    }
                                
		                            int counterN2 = 0;

				                        for(int n = j-1; n >= 0; --n)
		                                {
	                                        if((board[n][i] & 5) == 0)
	                                        {
		                                        board[n][i] = 9;

	                                            if(counterN2>0)
		                                        {
		                                            drawImageScaled(graphics,images[27],i*10+nOffsetX,n*10+nOffsetY);
			                                        break;
		                                        }
		                                        else
		                                        {
		                                            drawImageScaled(graphics,images[28],i*10+nOffsetX,n*10+nOffsetY);
		                                        }
	                                        }
		                                    else
	                                        if(board[n][i] == 8)
		                                    {
		                                        drawImageScaled(graphics,images[23],i*10+nOffsetX,n*10+nOffsetY);
			                                    board[n][i] = 7;
		                                    }
				                        else
				                        if(board[n][i] != 9)
				                        {
		                                    break;
			                            }            	
		 	                        counterN2++;
			                    }
                        } 
					}            
                }
                        // Leaves the switch so that the save and animation run on a later tick.
                        break;
				    }
				   
				    // Marks currentLevel solved in the Data store and in solvedLevels.
				    saveData(currentLevel);
				    
				    graphics.setColor( KeyCanvas.rgb(36, 182, 85) );
				    fillRectScaled(graphics,nPos*10+nOffsetX, nPosY*10+nOffsetY, 14, 14);
				    graphics.fillRect(nOffsetX+42, nOffsetY+43, 85, 73);
				    graphics.setColor( 0xFFFFFF );
				    repaint();
				    serviceRepaints();
				    
				    // solved animation
				    int[] anim = {34, 35, 36, 37, 36, 34};
				    // Plays images 34, 35, 36, 37, 36 and 34 at 200 ms each in a cleared area of
				    // the board.
				    for(int i = 0; i < anim.length; ++i )
				    {
				        graphics.setColor( KeyCanvas.rgb(36, 182, 85) );
				        graphics.fillRect(nOffsetX+42, nOffsetY+43, 84, 73);
				        graphics.setColor( 0xFFFFFF );
				        graphics.drawImage( images[anim[i]], getWidth()/2 - images[34].getWidth()/2, nOffsetY + images[anim[i]].getHeight()/2 + 8, Graphics.TOP|Graphics.LEFT );
				        repaint();
				        serviceRepaints();
				        Thread.sleep( 200 );
				    }
				    Thread.sleep( 300 );
				    
				    // reveal images[30] from left to right in eight steps
				    int slice = images[30].getWidth()/8;
				    // Each step clips images[30] to (i+1) eighths of its width, so a 96-pixel
				    // image shows 12, 24 and so on up to 96 pixels.
				    for(int i = 0; i < 8; ++i )
				    {
				        drawImageClipped(graphics, images[30], screenWidth/2 - images[30].getWidth()/2, screenHeight/2 - images[30].getHeight()/2, 0, 0, slice + slice*i, images[30].getHeight());
				        repaint();
				        serviceRepaints();
				        Thread.sleep( 80 );
				    }
				    repaint();
				    serviceRepaints();
				    Thread.sleep( 2000 );
				    
				    graphics.setColor( KeyCanvas.rgb(36, 182, 85) );
				    graphics.fillRect( 0, 0, screenWidth, screenHeight );
				    repaint();
				    serviceRepaints();
				    
				    // Back to the picker with the cursor on the solved level; ready is cleared for
				    // the next solve.
				    nFrame = -12;
				    state = 1;
				    force = true;
				    nPos = currentLevel%10;
				    nPosY = currentLevel/10;
				    ready = false;
				}
			    break;

				case 4:
				// Waits for select, then shows the picker.
				if(click)
				{
					state = 1;
				    force = true;
				}
			    break;

				
				case 5:
					// Cycles nFrame 0 to 3 every 250 ms for drawEnd until select returns to the
					// picker.
					nSpeed = 250;
					if(bLoop)
					{
						nFrame++;
    
						if(nFrame>3)
							nFrame = 0;
    
						force = true;
					}

				if(click)
				{
					state = 1;
					force = true;
				}
				break;
				
				case 6:
				    // Level-in animation: nFrame steps once per 10 ms tick from -5, and past 11
				    // the board is set up and play starts, seventeen frames in all.
				    if(bLoop)
	              	{
	                   nFrame++;
	                    
						if(nFrame>11)
	                    {
	                        nFrame = 0;
	                        initBoard();
	                        state = 2;
	                    }

							force = true;
						}
	            break;
	            
				default:
				break;
           }
		  
		} catch ( Exception e ) {
		  System.out.println( "Eror: GameMain():" );
		  e.printStackTrace( );
	      }	
	    }
	
    
/////////////////////////////////////////////////////////////////////////////////////////////DrawBar(int)
    public void DrawBar(Graphics g,String string,int perc)
    {
 	try
	{
		// perc is capped at 100; the bar is perc units wide inside a 101-unit outline, so 100
		// fills it.
		if(perc>100)
			perc = 100;

	  	g.setColor(KeyCanvas.rgb( 36, 182, 85) );
		      	
	  	fillRectScaled(g,0, 0, screenWidth, screenHeight);

		  if(imageBack != null)
		     g.drawImage( imageBack, screenWidth/2 - imageBack.getWidth()/2, 0, Graphics.TOP|Graphics.LEFT );

	  	int yO = 25;
                        
	  	g.setColor( KeyCanvas.rgb( 255, 255, 255 ) );
	  	drawRectScaled(g,9 + nOffsetX, 50 + nOffsetY + yO, 101, 8);

	  	g.setColor( 0xFFFFFF );
	  	fillRectScaled(g,10 + nOffsetX, 50 + nOffsetY + yO, perc, 8);

	  	g.setColor( KeyCanvas.rgb( 255, 255, 255 ) );
	      
	  	// The label is drawn centred 20 pixels above the bottom edge.
	  	g.drawString( string, (screenWidth - stringWidthScaled( font, string ) )/2, screenHeight-20, Graphics.BASELINE|Graphics.LEFT );
	      
		repaint();
		serviceRepaints();
  
	} catch ( Exception e ) {
	  System.out.println( "Error: DrawBar()" );
	  e.printStackTrace( );
        }
   }

    
/////////////////////////////////////////////////////////////////////////////////////////////checkkey(int,int,int)
/**
	Check if a key was pressed.
	@param nKeys
	@param n0
	@param n1
	@return Boolean for a pressed key.
**/
    public boolean checkKey( int nKeys, int n0, int n1 )
    {
    	// True if either mask is set; callers pass a game key and its number key, such as KEY_LEFT
    	// and KEY_NUM_4.
    	if( (nKeys & n0) != 0 || (nKeys & n1) != 0 )
		return true;
	else return false;
    }
    
/////////////////////////////////////////////////////////////////////////////////////////////load(String,int)
  
  public byte[] loadOwn( String Nstring, int size )
  {
    // Returns the first size bytes of record 1 of store Nstring, creating the store if needed. An
    // empty store gives size zero bytes; a record shorter than size makes readFully throw, and the
    // method then closes the store and returns null.
    RecordStore rs = null;
    try
    {  
      int nCount = 0;
      
      try{ rs = RecordStore.openRecordStore( Nstring, true );  }        
      catch( Exception e ){ }
      
      try{    nCount = rs.getNumRecords( ); } 
      catch( Exception e ){ }      
      
      byte[] data = null;
          
      DataInputStream dataInputStream;
        
      if (nCount == 0)
      {
         data = new byte[ size ];
         for(int i=0;i<size;i++) 
           data[i] = 0;
      }
      else
      { 
        try {       data = rs.getRecord( 1 );  }
        catch( Exception e1 ) { }
        dataInputStream = new DataInputStream( new ByteArrayInputStream( data ) );

        // A longer record is cut to size bytes.
        data = new byte[size];   
        dataInputStream.readFully( data, 0, data.length );
                                
        dataInputStream.close();
      }
      
      try{ rs.closeRecordStore();  }       catch( Exception e ) { }
      
      rs = null;
      
      return data;
      
    }
    catch (Exception e)
    {
        System.out.println("Error: load()");
        e.printStackTrace();
        try
        {
            if( rs != null )
            rs.closeRecordStore();
        }
        catch( Exception e2 )
        {
            System.out.println("Error: load()");
            e.printStackTrace();
        }
    }
    return null;
  }
    
/////////////////////////////////////////////////////////////////////////////////////////////save(String,byte[])
    public void saveOwn(String key, byte[] nData)
    {
      // Writes nData as record 1 of store key: setRecord replaces it, and if that fails, as on a
      // new store, addRecord creates it; a failure of both is ignored. finally closes the store if
      // an exception left it open.
      RecordStore rs = null;
        
      try
      {
        rs = RecordStore.openRecordStore( key, true );
        
        try
        {
            rs.setRecord( 1, nData, 0, nData.length );
        }
        catch( Exception e )
        {
          try
          {
            rs.addRecord( nData, 0, nData.length );           
          }
          catch (Exception e2) { }
        }
        
        rs.closeRecordStore();
        rs = null; 
        
        try {
	        System.gc();
	        Thread.sleep( 10 );
	    } catch ( Exception e ) { }
	        
	} catch( Exception e ) {
		e.printStackTrace();
	} finally {
		try {
			if( rs != null )
				rs.closeRecordStore();
		} catch( Exception e ) {
			System.out.println("Error: save()");
			e.printStackTrace();
		}
	}
   }
    
/////////////////////////////////////////////////////////////////////////////////////////////SaveDate()
    /**
    	* Marks the given level as solved in the RMS and in solvedLevels.
    **/
    public void saveData(short nLevel)
    {
	try
    	{
    	    // Starts from the stored bytes, not from solvedLevels, sets bit nLevel%8 of byte
    	    // nLevel/8 (level 42 is byte 5, bit 2) and writes all 13 bytes back.
    	    byte[] sReturn = {(byte)0};
            sReturn = loadOwn("Data",13);
			
			System.out.println("Data loaded");
            
            sReturn[nLevel/8] |= 1<<(nLevel%8);
            
    	    try
           {

            saveOwn("Data",sReturn);
            System.out.println("Data saved");
           }
            catch (Exception e)
           {
                         
           }               
	      
	      // Only the changed byte is copied into solvedLevels.
	      solvedLevels[nLevel/8] = sReturn[nLevel/8];

	      
	      // Recounts all set bits so that 100 solved levels set allDone.
	      int anzahl = 0;

	      for(int x=0; x<13; x++)
	      {
				for(int y=0; y<8; y++)
		      	{
				      
		         	if( ( (solvedLevels[x]>>y) & 0x1) == 1 )
				      {
				          anzahl++;
				      }
			   }
			}
			
	 		if(anzahl>=100)
	 		{
				allDone = true;
	       }
       
	      
    	} catch (Exception e) 
    	{
    		System.out.println("Error: SaveDate()");
    		e.printStackTrace();
    	}
    }

////////////////////////////////////////////////////////////////////////////////////////////Game()
	/**
		* Constructor
		* @param m MIDlet which executed this midlet
	**/
	public PuzzleGame( MIDlet m ) 
	{
		
        // Stores the MIDlet and the screen size; the offsets centre a 120-pixel area here and
        // mainLoop recomputes them for 168.
        midlet = m;
        
        screenWidth = getWidth();
	screenHeight = getHeight();
	  
        nOffsetX = (screenWidth-120) / 2;
        nOffsetY = (screenHeight-120) / 2;
        
	} 

	
	
/////////////////////////////////////////////////////////////////////////////////////////////paint(Graphics)
	/**
	* Draw method from Canvas/KeyCanvas.
	*/
	public void paint( Graphics g )
	{	
       boolean debug = false;
       
       try
       {
          super.paint( g );

          if( debug )
          {
             draw( g );
          }

          // The test holds only for state 4, since state == 4 already excludes 2 and 3, so a paint
          // in state 4 moves to the level picker. Setting force makes the main loop redraw on its
          // next pass after any paint.
          if( state != 2 && state != 3 && state == 4 ) 
             state = 1;
          force = true;
		  } 
		  catch( Exception e ) 
		  {
		      e.printStackTrace( );
		  }
	}
/////////////////////////////////////////////////////////////////////////////////////////////draw(Graphics)
	/**
	* Draws the timing values.
	*/
    public void draw( Graphics g ) {
        // Prints each aTime value on its own line in red from the top-left corner.
        int height = font.getHeight( );
        for( int n = 0; n < aTime.length; ++n ) {
            g.setColor( 0xFF0000 );
            g.drawString( Long.toString( aTime[n] ), 0, n*height, Graphics.TOP|Graphics.LEFT );
        }
    }

/////////////////////////////////////////////////////////////////////////////////////////////drawImage(Image,int,int,int,int,int,int)
    	public void drawImageClipped( Graphics g, Image img, int x, int y,int clipX,int clipY,int clipW,int clipH )
	{
  	        try 
		{
	          // Saves the clip, narrows it to the clipW by clipH rectangle at x,y, draws the image
	          // shifted left by clipX and up by clipY so that part of it lands in the rectangle,
	          // then restores the saved clip.
	          int cX = g.getClipX();
  	        int cY = g.getClipY();
	        int cW = g.getClipWidth();
	        int cH = g.getClipHeight();
		  
	        g.clipRect(x,y,clipW,clipH);
	        g.drawImage(img,x-clipX,y-clipY,Graphics.TOP|Graphics.LEFT);
		  
	        g.setClip(cX,cY,cW,cH);
			
		} catch (Exception e) {
			System.out.println("Error: drawImage()");
			e.printStackTrace();
	            }
	
        }
         
  	    public static void fillRectScaled( Graphics g, int x, int y, int w, int h )
  	    {
  	    	// Scales layout units to pixels by 168/120, multiplying before dividing so integer
  	    	// division loses less: 20 becomes 28 and a 10-unit cell 14 pixels, so the 120-unit
  	    	// board spans 168 pixels.
  	    	g.fillRect( x*168/120, y*168/120, w*168/120, h*168/120 );
  	    }
  	    
  	    public static void drawRectScaled( Graphics g, int x, int y, int w, int h )
        {
            g.drawRect( x*168/120, y*168/120, w*168/120, h*168/120 );
        }
  	    
  	    public static void drawImageScaled( Graphics g, Image i, int x, int y )
  	    {
          // A null image is reported and skipped instead of drawn.
          if(i!=null)
             g.drawImage( i, x*168/120, y*168/120, Graphics.TOP|Graphics.LEFT );
              	else 
          System.out.println( "Error draw Image: (Iamge == null)" );  	    
  	    } 
  	    
  	    public static void drawTextScaled(Graphics g,String string,int x1,int y1)
  	    {
          int x2=x1*168/120;
          int y2=y1*168/120;
  	      g.drawString(string,x1,y1,Graphics.TOP|Graphics.LEFT);
  	    }
  	    
  	    public static int stringWidthScaled(Font f,String str)
  	    {
  	    	// Converts a pixel width back into layout units: 140 pixels give 100 units.
  	    	return f.stringWidth( str ) * 120/168;
  	    }
  	    
   
    public String[] wrapText(String s,int width)
    {
    
	    // A string shorter than width/20+1 characters, 6 for a width of 103, is returned whole.
	    if(s.length()<width/20+1){
	        return new String[]{s};
	    }
    	
	    int textBegin = 0;
	    int textEnd = s.length()-1;


            Vector v = new Vector(10);
	    
	    while( textBegin <= textEnd )
	    {
	        StringBuffer buffer = new StringBuffer();

	        int fontSize = 0;
	        int lastSpace = 0;//trenner
        
	        char ch;
	        do
	        {
			ch = s.charAt( textBegin );

			// Width is summed with the buffer's font, which mainLoop sets to font; the character
			// that crosses width is not taken and begins the next line.
			fontSize += graphics.getFont( ).charWidth( ch );

        		// A backslash followed by n in the text ends the line; both characters are
        		// skipped.
        		if( ch == '\\' && s.charAt( textBegin+1 ) == 'n' ) {
				ch = ' '; 
				textBegin+=2;
				break;
			}

        		if( fontSize >= width ) break;

                    // Position in the buffer of the last space, where a line can be cut.
                    if( ch == ' ' ) { lastSpace = buffer.length( ); }

        		buffer.append(ch);

        	 textBegin++;
		
	        }
	   
	        while( textBegin <= textEnd );
        
	        String line = buffer.toString();

	        // If the line stopped inside a word, it is cut after the last space and textBegin
	        // moves back over the cut part: buffer "ab cd" stopped before "e" has lastSpace 2, so
	        // the line becomes "ab " and textBegin goes back 5 - 2 - 1 = 2, to the c.
	        if( textBegin <= textEnd && ch != ' ' && s.charAt( textBegin-1 ) != ' ')
	        {
		    if( lastSpace > 0 ) 
		    {
			line = line.substring( 0, lastSpace + 1 );

			textBegin -= (buffer.length() - lastSpace) -1;
		    }
	        }  

	        // A leading space left over from the previous cut is dropped.
	        if(line.length()>0 && line.charAt(0) == ' ')
			v.addElement(line.substring( 1, line.length() ));
	        else 
	            v.addElement(line);
	    }
        
	    String text[] = new String[v.size()];
	    v.copyInto( text );
            return text;
	}
 
    public void hideNotify() {
        // When the canvas is hidden, sounds stop, an active game (state above 1) gets its in-game
        // menu opened, and inpauses halts the main loop's work.
        super.hideNotify();
        if(sound!=null)
            sound.stopAllSounds();
        
        if(state>1)
        {
            nDialog = 1;
        }
        
        inpauses = true;
    }

	public void showNotify() {        
        // Resumes: the in-game menu starts on row 1, a negative state is reset to 0 and inpauses
        // is cleared.
        super.showNotify();
        
        if(state<0)
           state = 0;
        
        nMenuePoint=1;
        inpauses = false;
	}
    
}

/////////////////////////////////////////////////////////////////////////////////////////////END
