import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* This class represents the canvas on which the game is drawn. It is an extension
 * to the normal Canvas class with added features for quicker and easier access
 * to the keys of the device.
 *
 * Summary of features:
 *   - Support for normal Canvas methods
 *	 - Handles buffering of painted graphics in an off-screen image automatically
 *   - Handling of MIDP command objects in two ways. Either internally as indications in the
 *     pollKeyState() method's return value, or sent as events to the onGameEvent()
 *     method.
 *   - All supported keys are treated equally in the onGameEvent() handler. No handlers
 *     like keyPressed() must be implemented.
 *   - Keys are organized in bit fields in an int. 1 Bit is 1 key.
 *   - Two modes: 
 *     MODE_POLL:    Game can request to check status of all keys with method pollKeyState()
 *     MODE_RELEASE: Each key press is queued in an event buffer and returned
 *                   by the next calls to pollKeyState().
 */
public abstract class KeyCanvas extends Canvas implements CommandListener
{	
	/**
	 * Each key owns one bit, and the bit index is also the keyCode passed to onGameEvent: KEY_UP
	 * is 1 << 17 and is reported as 17. Bits 12 to 15 are unused.
	 */
	public final static int			KEY_NUM_0  				= (1 << 0);
	public final static int			KEY_NUM_1  				= (1 << 1);
	public final static int			KEY_NUM_2  				= (1 << 2);
	public final static int			KEY_NUM_3  				= (1 << 3);
	public final static int			KEY_NUM_4  				= (1 << 4);
	public final static int			KEY_NUM_5  				= (1 << 5);
	public final static int			KEY_NUM_6  				= (1 << 6);
	public final static int			KEY_NUM_7  				= (1 << 7);
	public final static int			KEY_NUM_8  				= (1 << 8);
	public final static int			KEY_NUM_9  				= (1 << 9);
	public final static int			KEY_NUM_STAR			= (1 << 10);
	public final static int			KEY_NUM_POUND			= (1 << 11);
	public final static int			KEY_UP  				= (1 << 17);
	public final static int			KEY_DOWN 				= (1 << 19);
	public final static int			KEY_LEFT  				= (1 << 16);
	public final static int			KEY_RIGHT  				= (1 << 18);
	public final static int			KEY_FIRE				= (1 << 20);
	public final static int			KEY_GAME_A				= (1 << 21);
	public final static int			KEY_GAME_B				= (1 << 22);

	// modes in which this class may work (defines how key-releases are processed)
	public final static int			MODE_POLL					= 0;
	/**
	 * Release mode queues one flag set per press and ignores releases, while poll mode keeps live
	 * flags.
	 */
	public final static int			MODE_RELEASE				= 1;

	// input event buffer (events are allocated as ints)
	private static int[]			events				= { 0, 0, 0 };				// buffer
	private static int				mode				= MODE_POLL;
	/**
	 * The event buffer is a ring in which readPos == writePos means empty, so with 3 slots at most
	 * 2 events can wait. These fields are static and shared by all canvases.
	 */
	private static int				writePos			= 0, 
									readPos				= 0;
	public final int		 		padX				= 0, 
									padY				= 1;
	private boolean					commandsBound;
	private Command 				leftCommand, 
									rightCommand;
	private int						keyFlags;			// current key state
	/**
	 * This image is static, so every KeyCanvas draws into the same image, sized from the first
	 * canvas created.
	 */
	public static Image						buffer				= null;

	public KeyCanvas()
	{
		if (buffer == null)
		{
			buffer = Image.createImage(getWidth(), getHeight());
		}
	}
	
	public int getWidth()
	{
		return super.getWidth();
	}
		
	public int getHeight()
	{
		return super.getHeight();
	}
	
	/* This method is used to bind MIDP-Command objects to soft keys. It should be
	 * used instead of the normal MIDP-Screen.addCommand() method, because it also
	 * includes keys typed using the command object in the return value of pollKeyState(),
	 * even when the application is in polling mode.
	 */
	public final void setSoftKey(int sk, String cmd)
	{	
		if (!commandsBound) 
			setCommandListener(this);
		
		// Soft key 0 is the left command and reports KEY_GAME_A, and 1 is the right one and
		// reports KEY_GAME_B. A null or empty label removes the command, and an unchanged label
		// keeps the existing one.
		if (sk == 0)
		{		
			if ((cmd == null) || cmd.equals(""))
			{
				if (leftCommand != null)
					removeCommand(leftCommand);
				leftCommand = null;
			}
			else
			{
				if (leftCommand == null)
				{
					leftCommand = new Command(cmd, Command.SCREEN, 1);
					addCommand(leftCommand);
				}
				else
				{		
					if (!leftCommand.getLabel().equals(cmd))
					{	
						removeCommand(leftCommand);
						leftCommand = new Command(cmd, Command.SCREEN, 1);
						addCommand(leftCommand);
					}
				}
			}
		}

		if (sk == 1)
		{		
			if ((cmd == null) || cmd.equals(""))
			{
				if (rightCommand != null)
					removeCommand(rightCommand);
				rightCommand = null;
			}
			else
			{
				if (rightCommand == null)
				{
					rightCommand = new Command(cmd, Command.SCREEN, 2);
					addCommand(rightCommand);
				}
				else
				{		
					if (!rightCommand.getLabel().equals(cmd))
					{	
						removeCommand(rightCommand);
						rightCommand = new Command(cmd, Command.SCREEN, 2);
						addCommand(rightCommand);
					}
				}
			}
		}
	}
	
	/* This method must be called by the game to tell the system that new events are
	 * to be expected. If called in polling mode, the method returns the current
	 * key flag set and also checks for pressed key events on the MIDP-Command
	 * objects, that may have occured since the last call.
	 * If called in press-release mode, this method returns the next key flag set
	 * from the event buffer, or 0 if the buffer is empty.
	 */
	public final int pollKeyState()
	{
		int v = 0;

		if (mode == MODE_POLL)
		{
			// The value is taken before the soft-key bits are cleared, so a command shows up in
			// exactly one poll and is then followed by a synthetic release event, since commands
			// have no release of their own.
			v = keyFlags;

			// check state of Command-objects (key could have been pressed between two calls:

			if ((keyFlags & KEY_GAME_A) != 0)
			{
				keyFlags &= ~KEY_GAME_A;
				onGameEvent(1, 21);
			}

			if ((keyFlags & KEY_GAME_B) != 0)
			{
				keyFlags &= ~KEY_GAME_B;
				onGameEvent(1, 22);
			}
		}
		else if (mode == MODE_RELEASE)
		{
			// This returns 0 once the buffer is empty.
			v = popEvent();
		}

		return v;
	}

	// This method makes the KeyCanvas forget all key states. Only to be used in press-release mode.
	public final void clearKeyState()
	{
		keyFlags = 0;
	}
	
	// returns a single buffering Graphics object to draw on to make double buffering work
	private Graphics	bufferGraphics = null;
	public final Graphics getBufferGraphics()
	{
		if (buffer == null)
		{
			buffer = Image.createImage(getWidth(), getHeight());
		}
		// One Graphics object is reused, so clip, color and translation set by one drawing step
		// carry over to the next.
		if (bufferGraphics == null)
		{		
			bufferGraphics = buffer.getGraphics();
		}
		return bufferGraphics;
	}
	
	// draws the off-screen buffer onto the screen
	public void paint(Graphics g)
	{
		try
		{
			// The clip is reset so the whole buffer is copied, whatever clip the system passed in.
			g.setClip(0, 0, getWidth(), getHeight());
			if (buffer != null)
				g.drawImage(buffer, 0, 0, Graphics.TOP|Graphics.LEFT);
			g.setColor(0xff0000);
		}
		catch (Exception e)
		{
			System.out.println("Error: paint()"); e.printStackTrace();
		}
	}
	
	// calls handleKey() with pressed parameter = true
	public void keyPressed(int keyCode)
	{		
		if (mode == MODE_POLL)
		{
			handleKey(keyCode, true);
		}
		else if (mode == MODE_RELEASE)
		{
			// Flags are cleared first so the queued value holds only this key, not keys still held
			// from earlier presses.
			clearKeyState();
			handleKey(keyCode, true);
			pushEvent(keyFlags);
		}
	}
	
	// calls handleKey() with pressed parameter = false
	public final void keyReleased(int keyCode)
	{
		// In release mode releases are dropped, because the queued press is the whole event.
		if (mode == MODE_POLL)
		{
			handleKey(keyCode, false);
		}
	}

	/* Sets or clears the flag of the given key and reports the press or release
	 * to onGameEvent(). Number keys, '*' and '#' are handled directly; other keys
	 * (and '#' as well) are mapped through their game action.
	 */
	private void handleKey(int keyCode, boolean pressed)
	{
		try
		{
			switch (keyCode)
			{
				// Number keys and '*' return here, but '#' breaks instead, so it is also mapped
				// through its game action and may set a direction or FIRE bit as well.
				case KEY_NUM0: //'0':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_0;
						onGameEvent(0, 0);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_0;
						onGameEvent(1, 0);
					}
					return;
				case KEY_NUM1: //'1':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_1;
						onGameEvent(0, 1);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_1;
						onGameEvent(1, 1);
					}
					return;
				case KEY_NUM2: //'2':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_2;
						onGameEvent(0, 2);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_2;
						onGameEvent(1, 2);
					}
					return;
				case KEY_NUM3: //'3':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_3;
						onGameEvent(0, 3);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_3;
						onGameEvent(1, 3);
					}
					return;
				case KEY_NUM4: //'4':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_4;
						onGameEvent(0, 4);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_4;
						onGameEvent(1, 4);
					}
					return;
				case KEY_NUM5: //'5':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_5;
						onGameEvent(0, 5);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_5;
						onGameEvent(1, 5);
					}
					return;
				case KEY_NUM6: //'6':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_6;
						onGameEvent(0, 6);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_6;
						onGameEvent(1, 6);
					}
					return;
				case KEY_NUM7: //'7':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_7;
						onGameEvent(0, 7);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_7;
						onGameEvent(1, 7);
					}
					return;
				case KEY_NUM8: //'8':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_8;
						onGameEvent(0, 8);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_8;
						onGameEvent(1, 8);
					}
					return;
				case KEY_NUM9: //'9':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_9;
						onGameEvent(0, 9);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_9;
						onGameEvent(1, 9);
					}
					return;
				case KEY_STAR: //'*':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_STAR;
						onGameEvent(0, 10);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_STAR;
						onGameEvent(1, 10);
					}
					return;
				case KEY_POUND: //'#':
					if (pressed)
					{
						keyFlags |= KeyCanvas.KEY_NUM_POUND;
						onGameEvent(0, 11);
					}
					else
					{
						keyFlags &= ~KeyCanvas.KEY_NUM_POUND;
						onGameEvent(1, 11);
					}
					break;
			}
		}
		catch (Exception e)
		{
		}
		
		// other keys are mapped through their game action
		
		int ga;
		try
		{
			ga = getGameAction(keyCode);
		}
		catch (Exception e)
		{
			// A key with no game action, or one that getGameAction rejects, ends up as 0 and sets
			// no bit.
			ga = 0;
		}
		
		switch (ga)
		{
			case UP: 		
				if (pressed)
				{
					keyFlags |= KeyCanvas.KEY_UP;
					onGameEvent(0, 17);
				}
				else
				{
					keyFlags &= ~KeyCanvas.KEY_UP;
					onGameEvent(1, 17);
				}
				return;
			case DOWN:		
				if (pressed)
				{
					keyFlags |= KeyCanvas.KEY_DOWN;
					onGameEvent(0, 19);
				}
				else
				{
					keyFlags &= ~KeyCanvas.KEY_DOWN;
					onGameEvent(1, 19);
				}
				return;
			case LEFT:		
				if (pressed)
				{
					keyFlags |= KeyCanvas.KEY_LEFT;
					onGameEvent(0, 16);
				}	
				else
				{
					keyFlags &= ~KeyCanvas.KEY_LEFT;
					onGameEvent(1, 16);
				}	
				return;
			case RIGHT:		
				if (pressed)
				{
					keyFlags |= KeyCanvas.KEY_RIGHT;
					onGameEvent(0, 18);
				}	
				else
				{
					keyFlags &= ~KeyCanvas.KEY_RIGHT;
					onGameEvent(1, 18);
				}	
				return;
			case FIRE:		
				if (pressed)
				{
					keyFlags |= KeyCanvas.KEY_FIRE;
					onGameEvent(0, 20);
				}	
				else
				{
					keyFlags &= ~KeyCanvas.KEY_FIRE;
					onGameEvent(1, 20);
				}	
				return;
		}
	}
	
	/* This method can be overridden by the game to receive events of pressings
	 * or releases of keys (also including "SoftKey" Command events from MIDP).
	 * The type is 0 for a press and 1 for a release; the keyCode is the bit
	 * index of the key in the flag set returned by pollKeyState().
	 */
	public void onGameEvent(int type, int keyCode)
	{
	}

	// If a MIDP-Command object is used to send a command, this method will be called
	public final void commandAction(Command cmd, Displayable s)
	{
		// Commands from other displayables are ignored.
		if (s == this)
		{
			if (mode == MODE_POLL)
			{
				if (cmd == leftCommand)
				{
					keyFlags |= KeyCanvas.KEY_GAME_A;
					onGameEvent(0, 21);
				}
				else if (cmd == rightCommand)
				{
					keyFlags |= KeyCanvas.KEY_GAME_B;
					onGameEvent(0, 22);
				}
			}
			else if (mode == MODE_RELEASE)
			{
				// As in keyPressed, the queued value holds only this soft key.
				clearKeyState();
				if (cmd == leftCommand)
				{
					keyFlags |= KeyCanvas.KEY_GAME_A;
					onGameEvent(0, 21);
				}
				else if (cmd == rightCommand)
				{
					keyFlags |= KeyCanvas.KEY_GAME_B;
					onGameEvent(0, 22);
				}
				pushEvent(keyFlags);
			}
		}
	}

    public static int rgb(int r, int g, int b)
    {
        // Each channel is masked to 0..255 before shifting: rgb(255, 128, 0) gives 0xFF8000, and
        // rgb(256, 0, 0) gives 0.
        return ((r & 0xff) << 16) + ((g & 0xff) << 8) + ((b & 0xff) << 0);
    }

    // adds an event to the input event buffer
    private synchronized static void pushEvent(int v)
    {
        int pos = writePos;

        writePos++;
        if (writePos == events.length)
            writePos = 0;
        // Advancing onto readPos would make a full buffer look empty, so the new event is dropped
        // and writePos is restored. With readPos 0 and writePos 2, a push moves writePos to 0 and
        // is dropped.
        if (writePos != readPos)
            events[pos] = v;
        else
            writePos = pos;		// buffer full: drop the event
    }
    
    // removes an event from the outgoing list and returns it
    private synchronized static int popEvent()
    {
    	// The slot is read before the empty check, and when the buffer is empty that value is
    	// discarded and 0 returned.
    	int v = events[readPos];

        if (readPos != writePos)
        {    
	        readPos++;
	        if (readPos == events.length)
	            readPos = 0;
	        return v;
    	}
        
        return 0;
    }
    
    public static void setMode(int m)
    {
    	// Switching mode discards any queued events, but keyFlags keeps its bits.
    	mode = m;
    	for (int i=0; i<events.length; i++)
    		events[i] = 0;
    	readPos = writePos = 0;
    }
}
