/*
 * Runs a match-three tile game on a phone canvas, drawing every frame into an off-screen image
 * that paint copies to the screen. The constructor starts a thread whose run method loads
 * resources, starts a second thread on the same object and enters the game loop. The second thread
 * wakes the game thread with notify every few milliseconds, which paces the loop. Key handlers set
 * boolean flags that the loop reads and clears. The board stores symbols 1 to 5 with 0 for empty
 * and adds 32 to mark cells of a selected group. High scores and settings go to one record store
 * record as a 69-byte buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Both the game thread and the tick thread run this object's run method; they share all fields
 * below without locking except around wait and notify.
 */
public class BubbleTroubleGame
  extends Canvas
  implements Runnable
{
  /**
   * Every frame is drawn here through offg; the screen only sees it when paint copies it.
   */
  private Image offimg;
  private Graphics offg;
  private int w, h;
  
  RecordStore  recordStore = null;  
  Font font;
  Random rand = new Random(System.currentTimeMillis());
  /**
   * Set by the pound key; while true the game loop spins at the end of each in-game frame.
   */
  volatile boolean isMenuDisplayed = false; 
  boolean loadedRes = false;
  /**
   * Counts loading steps 0 to 9, one resource per pass of the loading loop.
   */
  int loadedImage = 0;
  
  Image imgTitle, imgGameOver;
  Image imgCursor, imgTopLine, imgNormal, imgTimed;
  /**
   * Big and small tiles are the two blink frames for symbols 1 to 5; index is symbol minus 1.
   */
  Image imgSymbolsBig[] = new Image[5];
  Image imgSymbolsSmall[] = new Image[5];
  /**
   * Index 5 is the empty-cell tile; indexes 0 to 4 are drawn over a group as it is removed.
   */
  Image imgSymbolsBlank[] = new Image[6];
  Image imgNums[] = new Image[10];
  
  Thread gameThread;
  Thread tickThread;

  /**
   * 1 while the game loop runs; 2 makes MainLoop return.
   */
  int mode;

  /**
   * Milliseconds the tick thread waits between notifies, set to speed*2 by setSpeed.
   */
  int pause = 10;
  
  boolean kLeft = false;
  boolean kRight = false;
  boolean kUp = false;
  boolean kDown = false;
  boolean kFire = false;

  /**
   * 1 is the title screen, 2 is play, 3 is game over.
   */
  int gameStatus;
  /**
   * 1 is normal play, 2 is timed play with a countdown bar.
   */
  byte gameType = 1;

  int tileWidth = 14;
  int tileHeight = 14;
  /**
   * 9 columns by 8 rows of 14-pixel tiles make a board 126 pixels wide, drawn from y 16 below the
   * top bar.
   */
  int X_BOARDSIZE = 9;
  int Y_BOARDSIZE = 8;
  /**
   * Indexed [column][row] with row 0 at the top; cell value 0 is empty, 1 to 5 a symbol, and a
   * symbol plus 32 a cell in the selected group.
   */
  int board[][] = new int[X_BOARDSIZE][Y_BOARDSIZE];
  /**
   * Scratch grid that UpdatePlayfield fills with the new symbols for empty cells.
   */
  int newSymbols[][] = new int[X_BOARDSIZE][Y_BOARDSIZE];

  /**
   * combo counts the cells marked by LookAround and is turned into points on removal; anim is 1
   * while a marked group blinks; anim_counter toggles the blink frame.
   */
  int selected_x, selected_y, combo, level, selected, anim_counter, anim;
  /**
   * repeat stops a held fire key from calling Selected on every frame.
   */
  int score, gameover, selectedSymbol, repeat, exitgame;
  
  int scores[] = new int[5];
  String topName[] = new String[5];
  int topScore[] = new int[5];
  String playerName = "ss";
  /**
   * Five entries of 13 bytes (9 name bytes, 4 score bytes) at offsets 0 to 64, then speed, sound,
   * vibra and backlight at 65 to 68.
   */
  byte saveTopBuffer[];
  boolean loadedTopData = false;  
  byte speed = 1;
  byte sound = 0;
  byte vibra = 1;
  byte backlight = 1;  
  
  private static final int REFRESH_PAUSE = 2;
  
  /**
   * Start time in milliseconds of the current timed level.
   */
  long timer;
  int secsPerLevel, currentSecs;
  
  BubbleTrouble mainClass;

  public BubbleTroubleGame(BubbleTrouble parent) 
  {
    mainClass = parent;
    // 69 bytes hold exactly the layout written by saveRMSData.
    saveTopBuffer = new byte[69];
    w = getWidth();
    h = getHeight();
    setSpeed(speed);
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    offimg = Image.createImage(w,h);
    offg = offimg.getGraphics();
    // The clip is reset to the full image after each clipped draw elsewhere, so later draws are
    // not cut off.
    offg.setClip(0, 0, w, h);
    // The tick thread is not started here; run starts it once loading ends.
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Loads one resource per pass and redraws the gauge after each, so the loading screen advances
   * from 10% to 100%. Step 0 loads nothing and step 2 reads the saved record. The loop stops once
   * the title image exists at step 9 or any exception leaves it; loadedRes is set either way.
   */
  private void loadResources() 
  {
    if (!loadedRes)
    {
      try {
      // The tick thread is not running yet, so each pass pauses with Thread.sleep instead of the
      // class's sleep.
      while (imgTitle == null)
      {
        if (loadedImage == 1)
        {
          //Cut the symbol sheet into single tiles.
          Image sprite = Image.createImage( "/pics/symbols.png" );
          
          //Big 0-4 
          for (int i=0;i<5;i++)
          {
              imgSymbolsBig[i] = Image.createImage(tileWidth, tileHeight);
              // Drawing the sheet at a negative y into a 14x14 mutable image keeps only tile i;
              // rows 0 to 4 are big tiles, 5 to 9 small, 10 to 15 blank.
              imgSymbolsBig[i].getGraphics().drawImage(sprite, 0, -i*tileHeight, Graphics.LEFT | Graphics.TOP);
          }
          
          //Small 5-9 
          for (int i=0;i<5;i++)
          {
              imgSymbolsSmall[i] = Image.createImage(tileWidth, tileHeight);
              imgSymbolsSmall[i].getGraphics().drawImage(sprite, 0, -(i+5)*tileHeight, Graphics.LEFT | Graphics.TOP);
          }
          
          //Blank 10-15
          for (int i=0;i<6;i++)
          {
              imgSymbolsBlank[i] = Image.createImage(tileWidth, tileHeight);
              imgSymbolsBlank[i].getGraphics().drawImage(sprite, 0, -(i+10)*tileHeight, Graphics.LEFT | Graphics.TOP);
          }
          sprite = null;
        }
        if (loadedImage == 2) loadRMSData();
        if (loadedImage == 3) imgCursor = Image.createImage( "/pics/cursor.png" );
        if (loadedImage == 4) imgTopLine = Image.createImage( "/pics/topline.png" );
        if (loadedImage == 5) imgGameOver = Image.createImage( "/pics/gameover.png" );       
        if (loadedImage == 6) 
        {
          //Cut the digit strip into 7x7 glyphs.
          Image sprite = Image.createImage( "/pics/digits.png" );
          
          for (int i=0;i<10;i++)
          {
              imgNums[i] = Image.createImage(7, 7);
              imgNums[i].getGraphics().drawImage(sprite, 0, -i*7, Graphics.LEFT | Graphics.TOP);
          }
          sprite = null;
        }  
        if (loadedImage == 7) imgNormal = Image.createImage( "/pics/normal.png" );       
        if (loadedImage == 8) imgTimed = Image.createImage( "/pics/timed.png" );       
        if (loadedImage == 9) imgTitle = Image.createImage( "/pics/title.png" );
         
        loadedImage++;
        // Ten steps map to 10% per step; for example loadedImage 4 gives 40%.
        drawLoadingGauge(loadedImage*100/10);
        repaint();
        serviceRepaints();
        try 
        {
          Thread.sleep(16);
        } 
        catch(Exception localException) 
        {}
      }
      }
      catch (IOException ioe) { System.out.println("Failed open resource files."); }
      catch (Exception ex) { System.out.println(ex); ex.printStackTrace(); }  
      loadedRes = true;
   }
  }
  void drawStringCenter(String s, int w1) 
  {
    offg.drawString(s, w/2, w1, Graphics.HCENTER | Graphics.TOP);
  }

  private void drawLoadingGauge(int percent)
  {
    offg.setColor(0xFFFFFF);
    offg.fillRect(0, 0, w, h);
    offg.setColor(0);
    drawStringCenter("Loading... "+percent+"%",(h-9)/2 - font.getHeight()-6);
    drawStringCenter("Please wait!",(h-9)/2 + font.getHeight()+6);
    return;
  }
  /**
   * Draws n with one digit glyph per character; subtracting 48 turns '0' to '9' into glyph
   * indexes. The first digit sits at x+2 and each next one 6 pixels further right.
   */
  private void drawNumber(int n,int x, int y) 
  {
      String s = String.valueOf(n);
      
      for (int c=0;c<s.length();c++)
    	  offg.drawImage(imgNums[s.charAt(c)-48], x + (c+1)*6-4, y, Graphics.LEFT | Graphics.TOP);
  }
  /**
   * Blocks the game thread until the tick thread calls notify, so one call lasts about one tick of
   * pause milliseconds. It returns at once when tickThread is null, as it is before loading ends
   * and after destroy.
   */
  private void sleep() 
  {
    try 
    {
      synchronized(this) 
      {
        if (tickThread != null) 
        {
          wait();
        }
      }
    } 
    catch(Exception localException) { }
  }

  /**
   * Waits w1 ticks, for example 5 ticks at speed 1 wait about 10 milliseconds.
   */
  private void sleep(int w1) 
  {
    for (int i = 0; i < w1; i++) 
      {
        sleep();
      }
  }
  private void MainLoop() 
  {
    do 
      {
        playGame();
      }
      while (mode != 2); 
  }

  /**
   * Runs frames until mode leaves 1: each frame handles the current gameStatus, copies the
   * off-screen image to the screen and waits one tick.
   */
  private void playGame() 
  {    
    offg.setColor(0xFFFFFF);
    offg.fillRect(0, 0, w, h);  

    mode = 1;
    gameStatus = 1; //Splash Screen
    
    while (mode == 1) 
      { 
        if (gameStatus == 1) //Splash screen
          {
            if (kLeft) //Normal
              {
                gameType = 1; 
                kLeft = false;
              }
            if (kRight) //Timed
              {
                gameType = 2; 
                kRight = false;
              }
            
            if (kFire) //Start game.
            {
              // InitBoard sets level to 1, but level is set to 0 below, so DrawBoard shows level+1
              // as 1.
              InitBoard();
              
              selected_x = 0;
              selected_y = 0;
              selected   = 0;
              anim   = 0;
              score = 0;
              level = 0;
              repeat = 0;
              gameover = 0;
              if (gameType == 2)
              {
                timer = Calendar.getInstance().getTime().getTime();
                // The first timed level gives 200 seconds; later levels use the formula in the
                // level-up step.
                secsPerLevel = 200;
              }
              // Clearing the keys here keeps the fire press that started the game from also
              // selecting a tile.
              resetKeys();
              gameStatus = 2;
            }
            offg.drawImage(imgTitle, 0, 0, Graphics.LEFT | Graphics.TOP);
            
            if (gameType == 1)
              offg.drawImage(imgTimed, 77, 93, Graphics.LEFT | Graphics.TOP);
            else 
              offg.drawImage(imgNormal, 10, 93, Graphics.LEFT | Graphics.TOP);
            
            
            // Redraws over the title in the same frame so the board appears as soon as play
            // starts.
            if (gameStatus == 2) DrawBoard(); //Start game
          }
          else if (gameStatus == 2) 
          { 
        	// Movement keys are cleared only when the move is taken, so each press moves the
        	// cursor one cell and presses at an edge stay pending.
        	int updateBoard = 0;
            int updateBar = 0;
            //-------------------------///
            //--- GAME MOVEMENTS... ---///
            //-------------------------///
            
            if ((kLeft) && (selected_x > 0)) 
            {
              selected_x = selected_x - 1; //Left
              updateBoard = 1;
              kLeft = false;
            }
            if ((kRight) && (selected_x < X_BOARDSIZE-1)) 
            {
              selected_x = selected_x + 1; 
              updateBoard = 1;
              kRight = false;
            }
            if ((kUp) && (selected_y > 0)) 
            {
              selected_y = selected_y - 1;
              updateBoard = 1;
              kUp = false;
            }
            
            if ((kDown) && (selected_y < Y_BOARDSIZE-1)) 
            {
              selected_y = selected_y + 1; 
              updateBoard = 1;
              kDown = false;
            }
            // The cell value includes the +32 mark, which is how Selected tells a marked cell from
            // an unmarked one.
            selectedSymbol = board[selected_x][selected_y];
            // repeat is cleared only once fire is released, so a held key acts once.
            if ((kFire) && (repeat == 0)) 
              Selected();
              else if (!kFire) repeat = 0; //Repeat...

            if (updateBoard == 1) DrawBoard();
            if (anim == 1) AnimateDestroy();
            
            if (gameType == 2)
            {
              // Elapsed whole seconds since the level began, for example 50 after 50.4 seconds.
              currentSecs = (int)((Calendar.getInstance().getTime().getTime() - timer)/1000);
              if (secsPerLevel-currentSecs < 0)
                gameStatus = 3;
              else
              {
                // Redraws only the 4-pixel strip of the top bar image to erase the previous bar
                // before the shorter one is drawn.
                offg.setClip(3, 11, 122, 4);
                offg.drawImage(imgTopLine, 0, 0, Graphics.LEFT | Graphics.TOP);
                offg.setClip(0, 0, w, h);
                offg.setColor(0xFF0000);
                // Bar width is remaining seconds scaled to 122 pixels, for example 150 of 200
                // seconds gives 91; Math.max keeps the divisor at least 1.
                offg.fillRect(3, 11, (secsPerLevel-currentSecs)*122/Math.max(secsPerLevel, 1) , 4);
              }
            }
            // CheckPairs returning 0 means no group of three is left; with no blink running the
            // level ends, either as game over on a full board or by refilling the empty cells.
            if ((CheckPairs() == 0) && (anim == 0))
            {
        	    if (BoardFull() == 1)
        		    gameStatus = 3;
        	    else
        	    {
  	            UpdatePlayfield();
  	            level += 1;
  	            if (gameType == 2)
  	            {
                  timer = Calendar.getInstance().getTime().getTime();
                  // Level 5 gets 80 seconds; from level 25 the allowance is 0 or less and the
                  // level runs out within a second.
                  secsPerLevel = 100-level*4;
  	            }
        		    gameStatus = 2;	        		    
        	    }
            }
            // The cursor is drawn every frame on top of the board without redrawing it, so
            // DrawBoard calls above also erase old cursor images.
            MoveCursor(); //Paint
            while (isMenuDisplayed);
          }
          else if (gameStatus == 3) //GAME OVER.
          {
            // The game over steps run in one frame and block: the banner animation, then any high
            // score entry, before the title returns.
            DrawBoard(); //Paint Game Over over board.
            ShowGameOver();
            isTopScore();
            offg.drawImage(imgTitle, 0, 0, Graphics.LEFT | Graphics.TOP);
            resetKeys();
            gameStatus = 1; //back to start screen
          }
        repaint();
        serviceRepaints();
        sleep();
      }
  }

  /**
   * Handles one fire press in three cases: an unmarked symbol starts a group and its blink if at
   * least three cells connect; fire on a marked cell scores and removes the group; fire elsewhere
   * while blinking cancels the selection.
   */
  private void Selected()
  {
    if ((selectedSymbol != 32) && (selectedSymbol  > 0) && (anim == 0))
    {
      combo = 0;
      // LookAround adds 32 to each matched cell, including the starting one once a neighbour leads
      // back to it.
      if (LookAround(selected_x, selected_y, selectedSymbol) == 1) //if more than 2 symbols of the same type touch each other.
      {
        playSound(0);
        anim_counter = 0;
        anim=1;
      }
      else 
      {
        playSound(1);
        Deselect(); 
      }
    } 
    else    if ((anim == 1) & (selectedSymbol > 32)) //'1' Destroyed when Fire is hit.
    {
      playSound(2);
      anim = 0;
      // Shift binds looser than plus, so this is ((combo-2)^2 + 2*level) / 2; for example 3 cells
      // on level 1 score (1+2)>>1 = 1 and 5 cells on level 2 score (9+4)>>1 = 6.
      combo = (combo-2)*(combo-2)+level*2>>1;

      score += combo; //Add combo to score.
      // The order matters: Splash draws the marked cells before ClearSelected empties them and
      // Remove drops the cells above into the gaps.
      Splash();      
      ClearSelected();
      Remove();
      DrawBoard();
      combo = 0;  
    } 
    else if ((anim == 1) && (selectedSymbol < 33)) //'2' Pressed when not selected any.
    {
      anim = 0;
      playSound(1);
      Deselect();  
      DrawBoard();
    }
    // Set on every call so the next call needs a release of fire first.
    repeat = 1; //Repeat selection. 
  }
  
  private int abs(int i1)  
  {
    if (i1 < 0) i1 = -i1;
    return i1;
  }

  /**
   * Flood fill: marks each orthogonal neighbour equal to symbol by adding 32, counts it in combo
   * and recurses from it. A marked cell no longer equals symbol, so each cell is counted once.
   * Three cells in a row give combo 3 and return 1; an isolated pair gives 2 and returns 0.
   */
  private int LookAround(int x1, int y1, int symbol)
  {
    // With y starting at -1+|x| and stepping by 2, the pairs visited are (-1,0), (0,-1), (0,1) and
    // (1,0), the four orthogonal neighbours.
    for (int x=-1; x < 2; x++)
      for (int y=-1+abs(x); y < 2; y+=2)
        if ((x1+x < X_BOARDSIZE) && (y1+y < Y_BOARDSIZE) && (x1+x >= 0) && (y1+y >= 0))
          if ((board[x1+x][y1+y] == symbol) && ((board[x1+x][y1+y] & 32) == 0))
          { 
            board[x1+x][y1+y] = board[x1+x][y1+y] | 32;
            combo += 1;
            LookAround(x1+x, y1+y, symbol);
          }
    // combo is not reset here, so the total across the whole recursion decides the result.
    if (combo >= 3)
    {
      return 1;
    }
    else 
    {
      return 0;
    }
  }

  /**
   * Undoes LookAround's marks by subtracting 32 from every marked cell.
   */
  private void Deselect()
  {
    int x;
    int y;
    selected = 0;
    for (x=0; x < X_BOARDSIZE; x++)
      for (y=0; y < Y_BOARDSIZE; y++)
        if (board[x][y] > 32)
          board[x][y] = board[x][y] - 32;
  }
  
  /**
   * Counts places in column x where a filled cell sits directly above an empty one; 0 means the
   * column has all its gaps at the top.
   */
  private int FindSpaces(int x1)
  {
    int temp = 0;
    
    for (int i1 = 0; i1 < Y_BOARDSIZE-1; i1++) 
      if ( (board[x1][i1] > 0) && (board[x1][i1+1] == 0))
        temp = temp+1;
    return temp;  
  }

  /**
   * Drops the filled cells of each column down into empty cells below them, repeating passes until
   * FindSpaces finds no filled cell over a gap.
   */
  private void Remove() 
  {
    int b1 = 0;
    for (int x1=0; x1 < X_BOARDSIZE; x1++)
      do{
        b1 = 0;
        
        // A bottom-up pass moves each cell one row down into an empty cell below it; for column
        // rows 0 to 2 holding A, B, 0 it gives 0, A, B.
        for (int y1=Y_BOARDSIZE-2; y1 > -1; y1--)

          if (board[x1][y1+1] == 0)
          {
            int temp = board[x1][y1];
            board[x1][y1+1] = temp;
            board[x1][y1] = 0;
            b1 = 1;
          }

          
        }while (FindSpaces(x1) > 0);
  }

  /**
   * Empties every marked cell; every value above 31 is a symbol plus the 32 mark.
   */
  private void ClearSelected()
  {
    int x;
    int y;
    for (x=0; x < X_BOARDSIZE; x++)
        for (y=0; y < Y_BOARDSIZE; y++)
          {
            if (board[x][y] > 31)
              board[x][y] = 0;
          }
  }

  /**
   * Returns 1 if any unmarked symbol has two orthogonal neighbours equal to it. A connected group
   * of three or more always holds such a cell, so 0 means no removable group is left.
   */
  private int CheckPairs() 
  {
     int ret = 0;
     int x;
     int y;
     int sym;
     int left;
     int right;
     int up;
     int down;
     for (x=0; x < X_BOARDSIZE; x++)
       for (y=0; y < Y_BOARDSIZE; y++)
       {

         sym = board[x][y];
         
         // Marked cells are skipped; a marked neighbour also never equals an unmarked sym.
         if (sym < 32 && sym > 0 )
         {
          // 255 stands for off-board and never equals a symbol 1 to 5.
          if (x < X_BOARDSIZE-1) 
         right = board[x+1][y]; 
          else 
         right = 255;
          if (y < Y_BOARDSIZE-1) 
         down = board[x][y+1]; 
          else 
         down = 255; 
          if (y > 0) 
         up = board[x][y-1]; 
          else 
         up = 255;
          if (x > 0) 
         left = board[x-1][y]; 
          else 
         left = 255;
          if (   (sym == up && sym == down) 
              || (sym == up && sym == right) 
              || (sym == down && sym == right) 
              || (sym == left && sym == right) 
              || (sym == left && sym == down) 
              || (sym == up && sym == left))
          ret = 1;
        }
       }
     return ret;
   
  }
  

  /**
   * Fills every empty cell with a new random symbol; the number of symbol kinds grows from 3 to 4
   * after level 3 and to 5 after level 15.
   */
  private void UpdatePlayfield() 
  {
    int r;
    int r1;
    int r2;

    if (level>15) r = 5;
       else 
         if (level>3) r = 4;
            else r = 3;

    for (r1=0; r1 < X_BOARDSIZE; r1++)
      for (r2=0; r2 < Y_BOARDSIZE; r2++)
        newSymbols[r1][r2] = 0;

    // Unsigned shift clears the sign bit so the modulo gives 0 to r-1, then +1 gives a symbol 1 to
    // r.
    for (r1=0; r1 < X_BOARDSIZE; r1++)
      for (r2=0; r2 < Y_BOARDSIZE; r2++)
        if (board[r1][r2] == 0)
          newSymbols[r1][r2] = (rand.nextInt() >>> 1)%r+1;

    // Each new symbol is pushed in at row 0; scanning from row Y_BOARDSIZE-(y+1) upward, cells
    // above the first empty cell found move down one row to make room. A column with k empty cells
    // receives k new symbols.
    for (int y=Y_BOARDSIZE-1;y>=0;y--)
      for (int x=0;x<X_BOARDSIZE;x++)
        if (newSymbols[x][y] != 0)
        {
            boolean ok = false;
            for (int yy=Y_BOARDSIZE-(y+1);yy>=0;yy--)
            {
              if (board[x][yy] != 0)
              {
                if (ok) board[x][yy+1] = board[x][yy];
              }
              else ok = true;
            }
            board[x][0] = newSymbols[x][y];
        }
  }
  
  /**
   * Returns 1 only when no cell is 0; checked after no group is left, so a full board ends the
   * game.
   */
  private int BoardFull()
  {
      int ok = 1;
      for (int x=0; x < X_BOARDSIZE; x++)
        for (int y=0; y < Y_BOARDSIZE; y++)
          if (board[x][y] == 0)
          ok = 0;
      return ok;
  }
  
  /**
   * Fills every cell with symbol 1, 2 or 3.
   */
  private void InitBoard() 
  {
    for (int x=0; x < X_BOARDSIZE; x++)
        for (int y=0; y < Y_BOARDSIZE; y++)
            board[x][y] = ((rand.nextInt() >>> 1)%3)+1;
    level = 1;
    anim_counter = 0;
    combo = 0;
    selected_x = 0;
    selected_y = 0;
  }
  
  /**
   * Redraws the whole frame: top bar with level and score, then each cell as its big tile or the
   * empty tile. Marked cells above 32 draw as the empty tile.
   */
  private void DrawBoard() 
  {
    offg.setColor(0xFFFFFF);
    offg.fillRect(0, 0, w, h);  
 
    offg.drawImage(imgTopLine, 0, 0, Graphics.LEFT | Graphics.TOP);    
    drawNumber(level+1,30, 2);
    drawNumber(score,29+28+29, 2);
    // Cells start at x 1 and y 16, for example cell (2,3) at 29,58.
    for (int x=0; x < X_BOARDSIZE; x++)
      for (int y=0; y < Y_BOARDSIZE; y++) 
        if ((board[x][y] > 0) && (board[x][y] < 6))
          offg.drawImage(imgSymbolsBig[board[x][y]-1], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
        else 
          offg.drawImage(imgSymbolsBlank[5], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Blinks the selected group by drawing its marked cells with the big tile on one frame and the
   * small tile on the next; unmarked cells are not redrawn.
   */
  private void AnimateDestroy() 
  {
    int signal=0;

    // XOR with 1 flips between 0 and 1 each call.
    anim_counter = (anim_counter^1);

    for (int x=0; x < X_BOARDSIZE; x++)
      for (int y=0; y < Y_BOARDSIZE; y++)
      {
        signal=0;
        signal = (board[x][y]);
        // Plus binds tighter than &, so this masks with 7 and strips the 32 mark, leaving the
        // symbol number.
        signal = signal & 3+4; //7
        if ( (board[x][y] > 32) && (anim_counter == 1))

        if ((signal > 0) && (signal < 6))
          offg.drawImage(imgSymbolsBig[signal-1], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
        else 
          offg.drawImage(imgSymbolsBlank[5], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);

          else
        if ( (board[x][y] > 32) && (anim_counter == 0))

        if ((signal > 0) && (signal < 6))
          offg.drawImage(imgSymbolsSmall[signal-1], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
        else 
          offg.drawImage(imgSymbolsBlank[5], x*tileWidth+1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
      }
  }

  /**
   * Draws the removal frame: board, the timer bar in timed mode, and each marked cell as the blank
   * tile for its symbol. It then holds the image on screen for 2 ticks in timed play or 5 in
   * normal play.
   */
  private void Splash() 
  {

    DrawBoard();
    if (gameType == 2)
    {
      offg.setColor(0xFF0000);
      offg.fillRect(3, 11, (secsPerLevel-currentSecs)*122/Math.max(secsPerLevel, 1) , 4);
    }
    for (int x=0; x < X_BOARDSIZE; x++)
      for (int y=0; y < Y_BOARDSIZE; y++) 
        if (board[x][y] > 31)
        {
         // Removing the 32 mark gives the symbol, which picks blank tile symbol-1; a marked value
         // of exactly 32 uses the empty tile.
         int temp = board[x][y]-32;
        if ((temp > 0) && (temp < 6))
          offg.drawImage(imgSymbolsBlank[temp-1], x*tileWidth + 1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
        else 
          offg.drawImage(imgSymbolsBlank[5], x*tileWidth + 1, 16+y*tileHeight, Graphics.LEFT | Graphics.TOP);
      }  
  repaint();serviceRepaints();
  if (gameType == 2)
    sleep(2);
  else 
    sleep(5);  

  }

  private void MoveCursor() {
    // Offsets the cursor 6 pixels into the selected tile, below the 16-pixel top bar.
    offg.drawImage(imgCursor, 6+selected_x*tileWidth+1, (16+6)+selected_y*tileHeight, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Shows the game over image as eight 14-pixel slices stacked vertically in the source. Slice c
   * is drawn shifted up by c*14 inside a 14x14 clip, so only that slice shows, and each slice is
   * presented and held 5 ticks.
   */
  private void ShowGameOver(){
    int left = 0;
    
    //Reveal the game over text one tile at a time, leaving a gap after the fourth.
    for (int c = 0; c < 8; c++)
      {
      offg.setClip(left+1, 70, tileWidth, tileHeight);
      offg.drawImage(imgGameOver, left+1, 70-c*tileHeight, Graphics.LEFT | Graphics.TOP);
      offg.setClip(0, 0, w, h);
      left = left + tileWidth;
      // One extra tile of space after the fourth slice splits the text into two groups of four.
      if (c == 3) left = left + tileWidth;
      repaint();
      serviceRepaints();    
    
      sleep(5);
      }
  
  // Holds the finished banner 15 ticks before high score handling.
  sleep(15);
}

  /**
   * Finds the first rank whose score is not above the new score; ties place the new score above
   * the old one. For scores 1000, 800, 600, 400, 200 and a new 700, c is 2, ranks 2 and 3 move to
   * 3 and 4 and 200 is dropped.
   */
  private void isTopScore()
    {
    boolean isTopScore = false;
    int c=0;
    
    //Is it top score?
    for(c=0;c<5;c++)
      if (score >= topScore[c])
      {
        isTopScore = true;
        break;
      }

      // When no rank qualifies c ends at 5 and nothing is entered.
      if (isTopScore)
      {
        for(int d=4;d>c;d--)
        {
          topName[d] = topName[d-1];
          topScore[d] = topScore[d-1];
        }

        topScore[c] = score;
        
        // Blocks the game thread until isScoreScreen goes false, while the form collects
        // playerName.
        mainClass.isScoreScreen = true;
        mainClass.displayScoreForm(c+1);
        
        playerName = "";
        
        while (mainClass.isScoreScreen)
        {
        }
	      // Nine characters is the space each name has in the saved buffer.
	      if (playerName.length() > 9) playerName = playerName.substring(0,9);
	      topName[c] = playerName;
        saveRMSData();
        mainClass.displayHighScoresList();
        mainClass.isScoreScreen = true;
        while (mainClass.isScoreScreen)
        {
        }        
      }
}  
  /**
   * Packs the top five names and scores and the four settings into saveTopBuffer and writes it as
   * the store's only record. Names are padded with spaces to 9 bytes, each char cast to a byte,
   * and scores stored low byte first.
   */
  public void saveRMSData() 
  {
    for (int c=0;c<5;c++)
    {
      int base = c*13;
      for (int p=0;p<9;p++)
      {
          if (p >= topName[c].length())
              saveTopBuffer[p+base] = (byte)32;
          else saveTopBuffer[p+base] = (byte)topName[c].charAt(p);
      }
      // Little-endian: a score of 1000 is stored as 0xE8, 0x03, 0, 0.
      saveTopBuffer[9+base]  = (byte)(topScore[c] & 0xFF);
      saveTopBuffer[10+base] = (byte)(topScore[c] >> 8);
      saveTopBuffer[11+base] = (byte)(topScore[c] >> 16);
      saveTopBuffer[12+base] = (byte)(topScore[c] >> 24);
    }

    saveTopBuffer[65]      = (byte)(speed);  
    saveTopBuffer[66]      = (byte)(sound);  
    saveTopBuffer[67]      = (byte)(vibra);  
    saveTopBuffer[68]      = (byte)(backlight);    

    // Offset 0 makes setRecord store the whole 69-byte buffer.
    setRecord("Bubble", saveTopBuffer,0);
}

  /**
   * Fills saveTopBuffer from the store or, when no record is read, with default entries, then
   * decodes it into topName, topScore and the settings. On later calls the store is not read again
   * but the buffer is decoded again.
   */
  private void loadRMSData() 
  {
    if (!loadedTopData)
      if (!getRecord("Bubble", saveTopBuffer))
      {
        //Default data.
        String aaa = "Anonymous";
        // Defaults are five "Anonymous" entries, which fill the 9 name bytes exactly, scoring
        // 1000, 800, 600, 400 and 200.
        for (int c=0;c<5;c++)
        {
          int base = c*13;
          for (int p=0;p<9;p++)
          {
              saveTopBuffer[p+base] = (byte)aaa.charAt(p);
          }
          int score = 1000-c*200;
          saveTopBuffer[9+base]  = (byte)(score & 0xFF);
          saveTopBuffer[10+base] = (byte)(score >> 8);
          saveTopBuffer[11+base] = (byte)(score >> 16);
          saveTopBuffer[12+base] = (byte)(score >> 24);
        }
        saveTopBuffer[65]      = (byte)(speed);  
        saveTopBuffer[66]      = (byte)(sound);  
        saveTopBuffer[67]      = (byte)(vibra);  
        saveTopBuffer[68]      = (byte)(backlight);    
      }

    //Process it.
    for (int c=0;c<5;c++)
    {
      int base = c*13;
      topName[c] = "";
      for (int p=0;p<9;p++)
      {
          // All 9 bytes are kept, so a name read back carries the padding spaces written by
          // saveRMSData.
          topName[c] = topName[c] + (String.valueOf((char)saveTopBuffer[p+base]));
      }
      // Masking with 0xFF undoes sign extension of each byte before the bytes are reassembled low
      // byte first.
      int temp1  = (saveTopBuffer[9+base] & 0xFF);
      int temp2  = (saveTopBuffer[10+base] & 0xFF) << 8;
      int temp3  = (saveTopBuffer[11+base] & 0xFF) << 16;
      int temp4  = (saveTopBuffer[12+base] & 0xFF)<< 24;
     
      topScore[c] = (temp1 | temp2 | temp3 | temp4);
    }
    
    speed      = (byte)(saveTopBuffer[65]);  
    sound      = (byte)(saveTopBuffer[66]);  
    vibra      = (byte)(saveTopBuffer[67]);  
    backlight  = (byte)(saveTopBuffer[68]);        

    // Applies the loaded speed to the tick pause.
    setSpeed(speed);    
    loadedTopData = true;
      
  }
  // Save the data to the Record store
  private void setRecord(String rms, byte[] rmsData, int rmsID) {

    // Delete the current Record store if it exists.
    try
    {
        // deleteRecordStore is static, so it runs on the store name; the exception when no store
        // exists is ignored.
        recordStore.deleteRecordStore(rms);
    }
    catch (RecordStoreException rse)
    {

    }

    // Create the Record store.
    try
    {

      recordStore = RecordStore.openRecordStore (rms, true);

    }
    catch (RecordStoreException rse)
    {

    }

    // Save the RMS in the Record store
    try
    {
      // Add the new record
      recordStore.addRecord(rmsData, rmsID, rmsData.length-rmsID);
      // Deleting and re-creating the store before each add keeps one record in it, which getRecord
      // reads as the first record.
      recordStore.closeRecordStore();
    }
    catch(RecordStoreException rse) {

    }
  }

  // Read the data from the Record store
  private boolean getRecord(String rms, byte outputBuf[]) {

    // Opening with create true makes a missing store exist but empty, so the first run returns
    // false and defaults are used.
    boolean isDataRecovered = false;

    // Create the Record store.
    try
    {

      recordStore = RecordStore.openRecordStore (rms, true);

    }
    catch (RecordStoreException rse)
    {

    }

    try
    {
        // Enumerate the records
        RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
        if(re.hasNextElement())
        {
          int recId = re.nextRecordId();
          ByteArrayInputStream bais = new
          ByteArrayInputStream(recordStore.getRecord(recId));
          // Copies at most outputBuf.length bytes of the first enumerated record into the buffer.
          bais.read(outputBuf, 0, outputBuf.length);
          isDataRecovered = true;
        }
        re.destroy();
    }
    catch (RecordStoreException rse)
    {

    }
    catch (Exception e)
    {

    }
    finally
    {
      // Closing in finally runs on both the success and the failure path.
      try { recordStore.closeRecordStore (); } catch (Exception e) { }
    }
    return isDataRecovered;
  }
    

  public void destroy() {
  // topName entries stay null until loadRMSData decodes the buffer, and saveRMSData reads each
  // name's length.
  if (loadedRes)
    saveRMSData();
    
  // Clearing tickThread ends the tick thread's loop and makes sleep return without waiting; mode 2
  // ends MainLoop.
  gameThread = null;
  tickThread = null;
  mode = 2;
  }

  public void resetKeys() {
        kLeft = false;
        kRight = false;
        kUp = false;
        kDown = false;
        kFire = false;
  }

  /**
   * Maps the directional game actions and keypad keys 2, 4, 5, 6 and 8 to the move and fire flags.
   * Star exits the app on the title screen or returns from play to the title; pound opens the menu
   * outside game over.
   */
  protected void keyPressed(int i) {
      int gameAction = getGameAction(i);

        if ((gameAction == Canvas.LEFT) || (i == Canvas.KEY_NUM4)) {
            kLeft = true;
        }

        if ((gameAction == Canvas.RIGHT) || (i == Canvas.KEY_NUM6)) {
            kRight = true;
        }

        if ((gameAction == Canvas.UP) || (i == Canvas.KEY_NUM2)) {
            kUp = true;
        }

        if ((gameAction == Canvas.DOWN) || (i == Canvas.KEY_NUM8)) {
            kDown = true;
        }

        if ((gameAction == Canvas.FIRE) || (i == Canvas.KEY_NUM5)) {
            kFire = true;
        }
        
        if (i == Canvas.KEY_STAR)
        {
          if (gameStatus == 1)    
            try 
            {
              mainClass.destroyApp(false);
            }
            catch (Exception ex) { }
          else if (gameStatus == 2)    
          {
            resetKeys();
            gameStatus = 1;
          }
        }
        if (i == Canvas.KEY_POUND)   
        {
          resetKeys();
          // Game over blocks in its own screens, so pound does nothing during it.
          if (gameStatus != 3)
          {
            isMenuDisplayed = true;
            mainClass.pauseApp();
          }
        }
  }

   protected void keyReleased(int i) {
        int gameAction = getGameAction(i);

        // Flags are cleared on release only during play; on the title screen they stay set until
        // the loop consumes them.
        if (gameStatus == 2) {
            if ((gameAction == Canvas.LEFT) || (i == Canvas.KEY_NUM4)) {
                kLeft = false;
            }
            if ((gameAction == Canvas.RIGHT) || (i == Canvas.KEY_NUM6)) {
                kRight = false;
            }

            if ((gameAction == Canvas.UP) || (i == Canvas.KEY_NUM2)) {
                kUp = false;
            }
            if ((gameAction == Canvas.DOWN) || (i == Canvas.KEY_NUM8)) {
                kDown = false;
            }

            if ((gameAction == Canvas.FIRE) || (i == Canvas.KEY_NUM5)) {
                kFire = false;
            }
        }

    }
   
   public void setSpeed(int i) 
   {
     speed = (byte)i;
     // Speed 1 gives a 2 ms tick and speed 3 a 6 ms tick.
     pause = speed*2;
   }  
  
  private void playSound(int i) 
  {
  }

  /**
   * The first thread to enter finds tickThread null, starts the tick thread and runs the game. The
   * tick thread, seeing tickThread already set, loops notifying the waiting game thread and
   * waiting pause ms.
   */
  public void run() 
  {
    loadResources();

    if (tickThread == null)
    {
        // tickThread is assigned before start, so the new thread takes the else branch.
        tickThread = new Thread(this);
        tickThread.start();
        MainLoop();
    }
    else
    {
        Thread localThread = Thread.currentThread();
        while (localThread == tickThread)
        {
            try
            {
                synchronized (this)
                {
                    notify();
                    // wait releases the lock, letting the game thread return from its own wait
                    // once notified.
                    wait(pause);
                }
            } catch (InterruptedException ex){}
        }
    }
  }

  public void paint(Graphics g) 
  {
    // The screen is always a copy of the off-screen image built by the game thread.
    g.drawImage(offimg,0,0, Graphics.TOP | Graphics.LEFT );
  }
  
  
}
