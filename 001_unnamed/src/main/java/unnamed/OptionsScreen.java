package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionsScreen
  implements Screen
{
  private final int maxIndex = 2;
  private final int centerX = 88;
  private final int boxY = 40;
  private final int boxWidth = 76;
  private final int boxHeight = 60;
  private final int lineHeight = 20;
  private Canvas canvas;
  private BlackjackTable owner;
  private int selected;

  public OptionsScreen(BlackjackTable table, Canvas canvas)
  {
    this.owner = table;
    this.canvas = canvas;
  }

  public void resetSelection()
  {
    selected = 1;
  }

  public void handleKey(int keyCode)
  {
    switch (keyCode)
    {
    case 1:
      if (selected > 0)
      {
        selected -= 1;
      }
      else
      {
        selected = (2 - 1);
      }

      canvas.repaint();
      break;
    case 6:
      if (selected < 2 - 1)
      {
        selected += 1;
      }
      else
      {
        selected = 0;
      }

      canvas.repaint();
      break;
    case 8:
      if (selected == 0)
      {
        owner.insuranceChosen(true);
      }
      else {
        owner.insuranceChosen(false);
      }
      break;
    }
  }
  public void keyReleased(int keyCode) {  }

  public void paint(Graphics graphics) {
    int lines = 0;
    int y = 0;

    owner.paint(graphics);
    graphics.setColor(0);
    graphics.setClip(0, 0, 176, 180);
    graphics.fillRect(88, 40, 76, 60);
    lines = 3;
    y = 40;
    graphics.setColor(16776960);
    graphics.setFont(ResourceStore.largeFont);
    for (int i = 0; i < lines; i++)
    {
      graphics.drawString(ResourceStore.strings[(14 + i)], 88, y, 20);
      y += 20;
    }

    graphics.setColor(16711935);
    graphics.drawString(ResourceStore.strings[(selected + 1 + 14)], 88, 40 + (selected + 1) * 20, 20);
  }
}
