/*
 * MIDlet entry point whose constructor stores itself and a new GameWorld in static fields;
 * startApp and pauseApp forward to that game.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
	public static cMIDlet instance;
	public static GameWorld game;
	public static long serialVersion = 2306697437463511041L;

	public cMIDlet()
	{
		instance = this;
		game = new GameWorld();
	}

	public final void startApp()
	{
		game.start();
	}

	public final void pauseApp()
	{
		game.pause();
	}

	public final void destroyApp(boolean unconditional){}
}
