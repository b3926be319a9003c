/*
 * Contract for a screen that takes key presses, key releases and paint calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Screen
{
  public abstract void handleKey(int keyCode);

  public abstract void keyReleased(int keyCode);

  public abstract void paint(Graphics graphics);
}
