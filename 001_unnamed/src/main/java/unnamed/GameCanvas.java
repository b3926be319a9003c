/*
 * Hosts every screen on one canvas, forwarding paint and key events to whichever Screen is
 * current. One back-type command is added, removed or relabelled depending on that screen. The
 * constructor creates the BlackjackTable and loads its save, and init must run next to load
 * resources, strings and the menus. State is saved in showMenu, showEndScreen and pauseGame, which
 * write the table, the menu progress and the high scores. releaseResources then drops these
 * objects.
 */
package unnamed;

import com.sonyericsson.app.game.blackdeal.BlackDealMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * This class is the main container for all the screens in
 * the game. This class manages all commands and the menus
 * and the game is shown inside this container. Also, low level API
 * events are processed in this class before they are routed to
 * the current screen.
 */
public class GameCanvas extends Canvas implements CommandListener {
    private BlackjackTable logic;
    private Screen screen;
    private BlackDealMidlet midlet;
    private ListForm helpForm;
    private MainMenu mainMenu;
    private ChoiceMenu endGameMenu;
    private Command actionCommand;
    private Display display;
    private boolean firstStart;
    public HighScoreScreen highScoreScreen;
    
    public GameCanvas(BlackDealMidlet midlet, Display display) 
    {
        this.midlet = midlet;
        logic = new BlackjackTable(this);
        this.display = display;
        logic.loadSave();
    }
    
    public void init() 
    {
	    try 
        {
	        // Load all the resources.
	        ResourceStore.ensureRecordStore("blackdeal.dat");
	        CardAssets.loadTableImages();
	        mainMenu = new MainMenu(this);
	        // loadProgress reports whether this is the first start, and the back command is added
	        // only when it is not.
	        firstStart = mainMenu.loadProgress();
	        mainMenu.setCanContinue(logic.hasSavedGame());
	        ResourceStore.loadStrings();
	        // Strings must already be loaded because the command label is entry 27. Any exception
	        // in init is printed and skips the remaining steps, which leaves the later fields
	        // null.
	        actionCommand = new Command(ResourceStore.strings[27], Command.BACK, 1);
	        if (!firstStart)
	        {
	        	addCommand(actionCommand);
	        }
	        helpForm = new ListForm(this);
	        endGameMenu = new ChoiceMenu(this);
	        setScreen(mainMenu);
	        setCommandListener(this);
            highScoreScreen = new HighScoreScreen(this);
            highScoreScreen.load();
		}
	    catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
    
    public void refreshCommand() 
    {
        int currentLanguage = ResourceStore.languageIndex;
        if (actionCommand!=null) {
            removeCommand(actionCommand);
        }
        // Reloads the strings so the label follows the current language. The command is replaced
        // rather than relabelled because a Command's label is fixed once it is created.
        ResourceStore.loadStrings();
        actionCommand = new Command(ResourceStore.strings[27], Command.BACK, 1);
        addCommand(actionCommand);
    }
    
    public void paint(Graphics g) 
    {
        if (screen!=null) {
	        screen.paint(g);
        }
    }
    
    public void keyPressed (int keyCode) 
    {
        // Key codes are mapped to game actions such as LEFT or FIRE before the current screen sees
        // them.
        screen.handleKey(getGameAction(keyCode));
    }
    
    public void keyReleased(int keyCode) 
    {
        screen.keyReleased(getGameAction(keyCode));
    }
    
    public void setDisplayable(Displayable displayable) 
    {
		display.setCurrent(displayable);
	}
    
    /**
     * 0 shows the main menu, 1 shows the high score screen with the command hidden, and 2 asks the
     * help form to show itself. Any other value only repaints.
     */
    public void switchScreen(int destination) {
        switch(destination) {
        case 0:
            setScreen(mainMenu);
            break;
        case 1:
            setCommandVisible(false);
            setScreen(highScoreScreen);
            highScoreScreen.show();
            break;
        case 2:
            helpForm.show();
            break;
        }
        repaint();
    }
   
    public void setScreen(Screen screen) {
	    this.screen = screen;
	}
    
    public void showEndScreen() 
    {
        setCommandVisible(true);
        // Saves with false and turns off Continue so the finished game cannot be resumed, then
        // records the final balance as a high score.
        logic.saveGame(false);
        mainMenu.setCanContinue(false);
        highScoreScreen.insertEntry(logic.getBalance());
        switchScreen(1);
    }
    
    public void showMenu() {
        mainMenu.setCanContinue(true);
        // Saving with true keeps the game resumable through the menu's Continue entry.
        logic.saveGame(true);
        switchScreen(0);
        setCommandVisible(true);
    }
    
    public void pauseGame() {
        // The table state is saved only while a table screen is active; menu progress and high
        // scores are saved in every case.
        if (screen instanceof GameScreen || screen instanceof BetSelector) {
            logic.saveGame(true);
        }
        mainMenu.saveProgress();
        highScoreScreen.save();
    }
    
    public void exitApp() 
    {
    	try 
        {
			// If destroyApp throws, notifyDestroyed is skipped and the exception is ignored.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} 
        catch (Exception e) 
        {
		}
    }

    public void commandAction(Command c, Displayable s) 
    {
        // Only the canvas's own command is handled. From the bet selector it opens the end-game
        // menu with the command hidden. From the main menu it exits unless handleBack consumes the
        // key, and from help it returns to the main menu.
        if (c==actionCommand) {
            if (screen instanceof BetSelector) {
                setCommandVisible(false);
                endGameMenu.layoutText();
                setScreen(endGameMenu);
                repaint();
            }
            else if (screen==mainMenu) {
	            if(!mainMenu.handleBack()) 
                {
	        		exitApp();
	        	}
            }
            else if (screen==helpForm)
            {
            	switchScreen(0);
            }
        }
    }
    
    public void startNewGame(boolean newGame) 
    {
        mainMenu.setCanContinue(false);
        ResourceStore.startTimer();
        CardAssets.loadCardSheet();
        logic.beginSession(newGame);
    }

    public void setCommandVisible(boolean visible)
    {
        if (visible) 
            addCommand(actionCommand);
        else
            removeCommand(actionCommand);
    }
    
    public void showNotify() 
    {
        // The table view hears about visibility changes only while the game table is the current
        // screen.
        if (screen instanceof GameScreen) {
            logic.showView();
        }
    };
    
    public void hideNotify() 
    {
        if (screen instanceof GameScreen) 
        {
            logic.hideView();
        }
    };
    
    public void releaseResources() 
    {
    	// This must run after pauseGame, which still uses mainMenu. The end-game menu is released
    	// before its reference is dropped.
    	mainMenu = null;
        helpForm = null;
        actionCommand = null;
        endGameMenu.release();
        endGameMenu = null;
        screen = null;
        logic.release();
    }
    
}
