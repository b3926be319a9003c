/*
 * Lets the player set the bet for a round: up or right raises it by STEP, down or left lowers it,
 * and fire passes it to BlackjackTable.deal. setMaxBet sets the ceiling from the balance, so it is
 * called before keys are handled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The betting screen: the table with the bet and the balance. The keys
 * change the bet in steps of the smallest chip, never above the balance;
 * fire deals the round.
 */
public class BetSelector implements Screen
{
    private static final int STEP = 5;

    private BlackjackTable table;
    private Canvas canvas;
    private int bet;
    private int maxBet;

    public BetSelector(BlackjackTable table, Canvas canvas)
    {
        this.table = table;
        this.canvas = canvas;
    }

    public void setBet(int bet)
    {
        this.bet = bet;
    }

    public int getBet()
    {
        return bet;
    }

    public void setMaxBet(int balance)
    {
        maxBet = balance;
        // A bet above the balance, or not positive, resets to one step, or to the whole balance if
        // smaller: balance 3 gives bet 3.
        if (bet > maxBet || bet <= 0)
        {
            bet = Math.min(STEP, maxBet);
        }
    }

    public void handleKey(int action)
    {
        if (action == Canvas.UP || action == Canvas.RIGHT)
        {
            bet = Math.min(bet + STEP, maxBet);
        }
        else if (action == Canvas.DOWN || action == Canvas.LEFT)
        {
            // The floor is one step unless the balance is smaller: with bet 5 and balance 100, 5 -
            // 5 = 0 is lifted back to 5.
            bet = Math.max(bet - STEP, Math.min(STEP, maxBet));
        }
        else if (action == Canvas.FIRE)
        {
            table.deal(bet);
            return;
        }
        canvas.repaint();
    }

    public void keyReleased(int action)
    {
    }

    public void paint(Graphics g)
    {
        table.paint(g);
        g.setClip(0, 0, 176, 180);
        g.setFont(ResourceStore.boldFont);
        g.setColor(0xffff00);
        // The bet is drawn from the left edge and the balance right-aligned at x 166, on the same
        // row.
        g.drawString(ResourceStore.strings[35] + " " + bet, 10, 150, Graphics.LEFT | Graphics.TOP);
        g.drawString(ResourceStore.strings[51] + " " + table.getBalance(), 166, 150, Graphics.RIGHT | Graphics.TOP);
    }
}
