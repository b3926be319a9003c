/*
 * Runs the main menu on the game canvas with two pages: the list of entries, and a language page
 * whose two entries are the language indices themselves. entries gives the string indices of the
 * page shown; handleKey moves the selection with wraparound, and choose hands the picked entry to
 * the canvas. The chosen language is saved to and loaded from record 1 of the score store, and
 * loadProgress decides whether the first start opens on the language page.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu, drawn on the GameCanvas: the page of entries, and the
 * language page that the first start begins with. Record 1 keeps the
 * chosen language.
 */
public class MainMenu implements Screen
{
    /**
     * Each constant is both the string index of an entry's label and the value choose switches on.
     */
    private static final int NEW_GAME = 5, CONTINUE = 6, HIGH_SCORES = 7, HELP = 8, LANGUAGE = 9, EXIT = 10;

    private GameCanvas canvas;
    private boolean languagePage;
    private boolean canContinue;
    private int selected;

    public MainMenu(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    /** Reads record 1; true on the first start, when nothing is stored yet and the language is to be chosen. */
    public boolean loadProgress()
    {
        // A failed read means nothing is stored yet, so the language page opens.
        languagePage = !ResourceStore.readRecord("blackdeal.dat", 1);
        if (!languagePage)
        {
            ResourceStore.languageIndex = ResourceStore.readInt();
        }
        return languagePage;
    }

    public void saveProgress()
    {
        ResourceStore.beginWrite();
        ResourceStore.writeInt(ResourceStore.languageIndex);
        ResourceStore.writeRecord("blackdeal.dat", 1);
    }

    /** Whether the menu offers to continue a saved game. */
    public void setCanContinue(boolean canContinue)
    {
        this.canContinue = canContinue;
        // The list has five or six entries depending on this flag, so the selection starts again
        // at 0 rather than keeping an index past the end.
        selected = 0;
    }

    /** Back leaves the language page; on the entries it is not handled, and the game exits. */
    public boolean handleBack()
    {
        if (languagePage)
        {
            languagePage = false;
            selected = 0;
            canvas.repaint();
            return true;
        }
        return false;
    }

    /** The string indices of the entries shown now. */
    private int[] entries()
    {
        if (languagePage)
        {
            return new int[] {0, 1};
        }
        if (canContinue)
        {
            return new int[] {NEW_GAME, CONTINUE, HIGH_SCORES, HELP, LANGUAGE, EXIT};
        }
        return new int[] {NEW_GAME, HIGH_SCORES, HELP, LANGUAGE, EXIT};
    }

    public void handleKey(int action)
    {
        int count = entries().length;
        if (action == Canvas.UP || action == Canvas.LEFT)
        {
            // Adding count - 1 before the modulo keeps the index non-negative: with 5 entries, up
            // from 0 gives 4.
            selected = (selected + count - 1) % count;
        }
        else if (action == Canvas.DOWN || action == Canvas.RIGHT)
        {
            selected = (selected + 1) % count;
        }
        else if (action == Canvas.FIRE)
        {
            choose(entries()[selected]);
        }
        canvas.repaint();
    }

    private void choose(int entry)
    {
        switch (entry)
        {
            case 0:
            case 1:
                // On the language page the entry is the language index, so it is stored and saved
                // at once, and the canvas's command is refreshed.
                ResourceStore.languageIndex = entry;
                languagePage = false;
                selected = 0;
                saveProgress();
                canvas.refreshCommand();
                break;
            case NEW_GAME:
                canvas.startNewGame(false);
                break;
            case CONTINUE:
                canvas.startNewGame(true);
                break;
            case HIGH_SCORES:
                canvas.switchScreen(1);
                break;
            case HELP:
                canvas.switchScreen(2);
                break;
            case LANGUAGE:
                languagePage = true;
                // The language page opens with the current language selected, since each entry's
                // position equals its language index.
                selected = ResourceStore.languageIndex;
                break;
            case EXIT:
                canvas.exitApp();
                break;
        }
    }

    public void keyReleased(int action)
    {
    }

    public void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 180);
        g.setColor(0x000f5700);
        g.fillRect(0, 0, 176, 180);
        if (CardAssets.headlineImage != null)
        {
            g.drawImage(CardAssets.headlineImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
        }
        g.setFont(ResourceStore.largeFont);
        if (languagePage)
        {
            g.setColor(0x00ffffff);
            g.drawString(ResourceStore.strings[2], 88, 40, Graphics.HCENTER | Graphics.TOP);
        }
        int[] entries = entries();
        for (int i = 0; i < entries.length; i++)
        {
            g.setColor(i == selected ? 0xff00ff : 0xffff00);
            // Entries are drawn 18 pixels apart from y 64; on the language page its heading sits
            // above them at y 40.
            g.drawString(ResourceStore.strings[entries[i]], 88, 64 + i * 18, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
