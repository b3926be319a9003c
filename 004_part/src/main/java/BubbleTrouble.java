/*
 * Runs the MIDlet shell around the game canvas. The constructor builds the menu, help, about and
 * name-entry screens once, and the shared Display then switches among them. startApp shows the
 * canvas with its two soft-key commands. pauseApp falls back to the menu unless the name-entry
 * form is up, as tracked by isScoreScreen. commandAction routes the screens' commands: Back
 * commands return to the menu or the canvas, OK copies the typed name into the canvas, and menu
 * picks open high scores, help or about, or exit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BubbleTrouble extends MIDlet implements CommandListener {
    
    BubbleTroubleGame theCanvas;
    /**
     * Static and assigned in the constructor, so the static displayScoreForm works only after an
     * instance exists.
     */
    private static Display display;
    List menuScreen;
    Command returnCommand;
    Command backKeyCommand;
    Command menuKeyCommand;
    Command backCommand;
    Form highScoresForm;
    Form aboutScreen;
    Form helpScreen;
    private static Form scoreScreen;
    private static TextField nameTextField;
    private Command scoreOKCommand;
    /**
     * Every command path here clears this flag; while it is true, pauseApp leaves the current
     * screen alone so the name form is not replaced by the menu.
     */
    public static volatile boolean isScoreScreen = false;
    int placeTop;
    
    public BubbleTrouble() {
	placeTop = -1;
	
        display = Display.getDisplay(this);
        theCanvas = new BubbleTroubleGame(this);
        
        // backCommand and returnCommand share a label but are separate objects, and commandAction
        // tells them apart by identity: backCommand resumes the canvas, and returnCommand goes to
        // the menu.
        backCommand = new Command("Back",Command.BACK, 1);
        returnCommand = new Command("Back",Command.BACK, 1);
        menuKeyCommand = new Command("# Menu",Command.BACK, 1);
        backKeyCommand = new Command("* Back",Command.BACK, 1);

	scoreScreen = new Form("New High Score!");
	// Names are capped at 9 characters.
	nameTextField = new TextField("Enter your name:", "", 9, TextField.ANY);
	scoreScreen.append(nameTextField);
	scoreOKCommand = new Command("OK", Command.OK, 1);
	scoreScreen.addCommand(scoreOKCommand);
        scoreScreen.setCommandListener(this);

        // An IMPLICIT list reports a pick as List.SELECT_COMMAND, which commandAction handles.
        menuScreen = new List("Bubble Trouble",List.IMPLICIT);
        menuScreen.append("High scores",null);
        menuScreen.append("Help",null);
        menuScreen.append("About",null);
        menuScreen.append("Exit",null);
        menuScreen.addCommand(backCommand);
        menuScreen.setCommandListener(this);
        
        aboutScreen = new Form("About");
        aboutScreen.append("Bubble Trouble v1.25\n\nCopyright(c) 2002, 2003\n"+
        "Acme Games\nwww.acmegames.example\n");
        aboutScreen.addCommand(returnCommand);
        aboutScreen.setCommandListener(this);

        helpScreen = new Form("Help");
        helpScreen.append("Your goal is to destroy bubbles by selecting chains " +
        	"of 3 or more of the same shape. ");
        helpScreen.append("Once selected, tap them again to destroy them and make " +
        	"bubbles above them to fall down into their place. ");
        helpScreen.append("Once there is no more bubbles to match and there is " +
        	"still free space on the board, new set will fall down. ");
        helpScreen.append("Game is over when the board is full and there is no " +
        	"more space on the board for the new ones. ");
        helpScreen.append("In timed game, there is also a time limit for each level. ");

        helpScreen.addCommand(returnCommand);
        helpScreen.setCommandListener(this);
    }
    
    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(theCanvas);
        theCanvas.addCommand(backKeyCommand);
        theCanvas.addCommand(menuKeyCommand);
    }
    
    public void pauseApp() {
    	// Also serves as the show-menu routine for returnCommand.
    	if(!isScoreScreen) {
    		try {
			display.setCurrent(menuScreen);
	}
				catch (Exception e) {}	
    	}
    }
    
    public void destroyApp(boolean unconditional) {
        // Clears the screen and releases the canvas before notifying the platform.
        display.setCurrent(null);
        theCanvas.destroy();
        theCanvas = null;
        display = null;
        notifyDestroyed();
        System.gc();
    }
    
    public void commandAction(Command command, Displayable displayable) {
    	// The identity checks come before the menuScreen check, so the Back command on the menu
    	// resumes play instead of being read as a list pick.
    	if(command == returnCommand) {
	    	isScoreScreen = false;
    		this.pauseApp();
	}
        else if(command == backCommand) {
        	isScoreScreen = false;
        	// The canvas's menu flag and keys are reset before it becomes current again.
        	theCanvas.isMenuDisplayed = false;
        	theCanvas.resetKeys();
        	display.setCurrent(theCanvas);
        }
        else if(command == scoreOKCommand) {
        	// Stores the name without changing screens.
        	theCanvas.playerName = nameTextField.getString();
        	isScoreScreen = false;
        }
        else if(displayable == menuScreen) {
            if(command == List.SELECT_COMMAND) {
                // Picks are matched by label text, so renaming an entry at append time needs the
                // same string here.
                if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("High scores"))
                	this.displayHighScoresList();
                if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Help"))
                	display.setCurrent(helpScreen);
                if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("About"))
                	display.setCurrent(aboutScreen);
                if(menuScreen.getString(menuScreen.getSelectedIndex()).equals("Exit"))
                	try {
				destroyApp(false);
			}
			catch(Exception ex) {};
            }
        }
    }

    /**
     * Empties the field so an earlier name is not prefilled.
     */
    public static void displayScoreForm(int finalscore) {
	nameTextField.setString("");
	display.setCurrent(scoreScreen);
    }
    
    public void displayHighScoresList() {
    
        // The form is rebuilt on each call, so it shows the current top lists.
        highScoresForm = new Form("High scores");
        // Reads five entries from topName and topScore, which must hold at least five items; entry
        // one reads as "1. name", then the score on an indented line.
        for(int i=0;i<5;i++) {
            highScoresForm.append((String.valueOf(i+1))+". "+theCanvas.topName[i] +"\n" +
            "    "+theCanvas.topScore[i]+"\n\n");
        }
        // When gameStatus is 3, Back resumes the canvas; otherwise it returns to the menu.
        if(theCanvas.gameStatus == 3)
        		highScoresForm.addCommand(backCommand);
        else
        		highScoresForm.addCommand(returnCommand);
                
        highScoresForm.setCommandListener(this);
        display.setCurrent(highScoresForm);
        
    }
    
}
