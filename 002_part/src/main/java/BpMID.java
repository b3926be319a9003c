/*
 * On the first startApp, builds the PuzzleGame screen, shows it and runs its mainLoop on a new
 * thread; when that loop returns, the MIDlet ends itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BpMID extends MIDlet
{
	private PuzzleGame		screen;
	public  boolean			started		= false;
	
	public BpMID()
	{
	}

	public void startApp()
	{
		// Stops repeated startApp calls after a pause from starting a second loop.
		if (!started)
		{
			started = true;
			screen = new PuzzleGame(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread() { public void run() { screen.mainLoop(); quit(); } }.start();
		}
	}
	
	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();	
	}
	
	public void quit()
	{
		notifyDestroyed();		
	}
	
	public static PuzzleGame getScreen(BpMID mid)
	{
		return mid.screen;
	}
}
