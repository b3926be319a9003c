import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/* Plays MIDI sounds from the resources. Only one sound plays at a time;
 * the play state of each sound is tracked per slot.
 */
public class SoundPlayer implements PlayerListener
{
	// create only a single instance of SoundPlayer
	static private SoundPlayer sound;
	public static SoundPlayer getInstance()
	{
		if (sound == null)
			sound = new SoundPlayer();
		return sound;
	}
	
	static final private int SLOT1 = 0;
	static final private int SLOT2 = 1;
	static private int activeSlot = SLOT1;
	static private int pendingSlot = SLOT2;
	private int[][] playFlags;
	
	private Player[] players;
	
	// constructor
	private SoundPlayer() 
	{
		// Field initializers run before this body, so resourcePaths is already set even though it
		// is declared further down.
		players = new Player[resourcePaths.length];
		playFlags = new int[resourcePaths.length][2];
	}
	
	private byte[][] soundData = null;              // array of bytes

	public void playerUpdate(Player player, String event, Object eventData)
	{
		// If the player is not found in the array, the event is applied to sound 0.
		int index = 0;
		for (int i=0; i<players.length; i++)
			if (players[i].equals(player))
				index = i;
			
		if(event == PlayerListener.STARTED)
		{	
			playFlags[index][activeSlot] = 1;
		}
		else if (event == PlayerListener.STOPPED)
		{		
			playFlags[index][activeSlot] = 0;
		}
		else if (event == PlayerListener.END_OF_MEDIA)
		{
			playFlags[index][activeSlot] = 0;  	// not neccessary, but...				
		}
		else if (event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			// try to play this sound again after a second
			try
			{
				// wait a second
				Thread.sleep(1000);
				// The flag is cleared first, otherwise playSound would see the sound as running
				// and return without retrying. A looping value of -1 loops indefinitely.
				playFlags[index][activeSlot] = 0;
				playSound(index, -1);
			}
			catch (Exception e) {}
		}		
	}
	
	// resource paths of the sounds; the id of a sound is its index in the array
	private String[] resourcePaths = { "/0.mid" };
	
	public void playSound(int id, int looping)
	{
		try
		{
			// no new sound is started, if another one is already running (is active or
			// has just been set)
			
			for (int i=0; i<players.length; i++)
				if (playFlags[i][activeSlot] == 1)
		            return;
		        
			// stop the active sound
			stopAllSounds();

			// The id indexes resourcePaths, and an out-of-range id throws and is only printed.
			InputStream is = getClass().getResourceAsStream(resourcePaths[id]);
			players[id] = Manager.createPlayer(is, "audio/midi");
			players[id].realize();
			players[id].prefetch();
			
			players[id].setLoopCount(looping);
			
			players[id].addPlayerListener(this);
			players[id].start();
			
			// no sound is playing yet, but is supposed to be playing AFTER
			// starting it ( (PlayerListener.STARTED)).
			playFlags[id][activeSlot] = 1;
		}
		catch (Exception e)
		{
			System.out.println("Error: playSound()"); e.printStackTrace();
		}
	}

	// stops and releases all players
	public void stopAllSounds()
	{
		try
		{
			for (int i=0; i<players.length; i++)
			{
				if (players[i] != null)
				{
					// The listener is removed first so this stop is not reported back to
					// playerUpdate.
					players[i].removePlayerListener(this);
					players[i].deallocate();
					players[i].stop();
					players[i].close();
					players[i] = null;
					playFlags[i][activeSlot] = 0;
				}
			}
		}
			catch (Exception e)
		{
			System.out.println("Error: stopAllSounds()"); e.printStackTrace();
		}
		
	}	
}
