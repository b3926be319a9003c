package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shown by Back while betting: keep the game for later and go back to the
 * menu, or end it and take the balance into the high scores.
 */
public class ChoiceMenu implements Screen
{
    private GameCanvas canvas;
    private String[] lines;
    private int selected;

    public ChoiceMenu(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /** Takes the question and the two answers from the current language. */
    public void layoutText()
    {
        lines = new String[] {ResourceStore.strings[11], ResourceStore.strings[12], ResourceStore.strings[13]};
        selected = 0;
    }

    public void release()
    {
        canvas = null;
        lines = null;
    }

    public void handleKey(int action)
    {
        if (action == Canvas.UP || action == Canvas.DOWN)
        {
            selected = 1 - selected;
            canvas.repaint();
        }
        else if (action == Canvas.FIRE)
        {
            if (selected == 0)
            {
                canvas.showMenu();
            }
            else
            {
                canvas.showEndScreen();
            }
        }
    }

    public void keyReleased(int action)
    {
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 180);
        g.setColor(0);
        g.fillRect(0, 0, 176, 180);
        g.setFont(ResourceStore.largeFont);
        for (int i = 0; i < lines.length; i++)
        {
            g.setColor(i == 0 ? 0xffffff : i == selected + 1 ? 0xff00ff : 0xffff00);
            g.drawString(lines[i], 88, 40 + i * 30, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
