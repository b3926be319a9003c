/*
 * Draws an insurance prompt over the blackjack table and lets the player choose between two
 * options with the up and down keys. Fire reports the choice to the table as a boolean, where
 * option 0 means true.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class InsuranceScreen
  implements Screen
{
  private final int maxIndex = 2;
  private final int centerX = 88;
  private final int boxY = 40;
  private final int boxWidth = 76;
  private final int boxHeight = 60;
  private final int lineHeight = 20;
  private Canvas canvas;
  private BlackjackTable table;
  private int selected;

  public InsuranceScreen(BlackjackTable table, Canvas canvas)
  {
    this.table = table;
    this.canvas = canvas;
  }

  public void resetSelection()
  {
    // Starts on option 1, so pressing fire at once reports false.
    selected = 1;
  }

  public void handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case Canvas.UP:
      // Selection wraps within 0 to maxIndex - 1, so up from 0 goes to 1 and down from 1 goes back
      // to 0.
      if (selected > 0)
      {
        selected -= 1;
      }
      else
      {
        selected = maxIndex - 1;
      }

      canvas.repaint();
      break;
    case Canvas.DOWN:
      if (selected < maxIndex - 1)
      {
        selected += 1;
      }
      else
      {
        selected = 0;
      }

      canvas.repaint();
      break;
    case Canvas.FIRE:
      if (selected == 0)
      {
        table.insuranceChosen(true);
      }
      else {
        table.insuranceChosen(false);
      }
      break;
    }
  }
  public void keyReleased(int keyCode) {  }

  public void paint(Graphics graphics) {
    int lines = 0;
    int y = 0;

    table.paint(graphics);
    graphics.setColor(0);
    graphics.setClip(0, 0, 176, 180);
    graphics.fillRect(centerX, boxY, boxWidth, boxHeight);
    lines = 3;
    y = boxY;
    graphics.setColor(16776960);
    graphics.setFont(ResourceStore.largeFont);
    for (int i = 0; i < lines; i++)
    {
      // Draws strings 14, 15 and 16, each lineHeight (20) pixels below the one before.
      graphics.drawString(ResourceStore.strings[14 + i], centerX, y, Graphics.LEFT | Graphics.TOP);
      y += lineHeight;
    }

    graphics.setColor(16711935);
    // Redraws the chosen option in the highlight colour. With selected 1, this is string 16 at y =
    // 40 + 2 * 20 = 80.
    graphics.drawString(ResourceStore.strings[selected + 1 + 14], centerX, boxY + (selected + 1) * lineHeight, Graphics.LEFT | Graphics.TOP);
  }
}
