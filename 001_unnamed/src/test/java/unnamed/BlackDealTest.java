/*
 * Plays the blackjack MIDlet end to end through the Phone harness. Each test starts on empty
 * record stores, presses keys and soft-key commands, then reads the game's private fields by
 * reflection through Table. Table.stack rewrites the front of the shoe, so every deal is fixed; in
 * the traces below, the first four cards go player, dealer, player, dealer, and later cards follow
 * as drawn. The store blackdeal.dat is checked directly through ResourceStore: record 1 keeps the
 * language, record 2 the saved game as an int array of flag, balance and bet, and record 3 the
 * high scores. The last three tests call the table's rules directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class BlackDealTest {
    /**
     * Rebuilt before every test by boot, so no screen or deck state carries over.
     */
    private Table table;

    @Before
    public void boot() throws Exception {
        table = Table.start();
    }

    /**
     * Reads record 2 as the saved game; its first value is 1 while a game can be continued and 0
     * after it has ended.
     */
    private int[] savedGame() {
        assertTrue(ResourceStore.readRecord("blackdeal.dat", 2));
        return ResourceStore.readIntArray();
    }

    @Test
    public void theFirstStartAsksForTheLanguageAndKeepsIt() throws Exception {
        assertTrue(table.screen() instanceof MainMenu);
        assertFalse("no record 1 yet", ResourceStore.readRecord("blackdeal.dat", 1));
        // DOWN then FIRE picks the second language on the first-start page, which loads the German
        // texts.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, ResourceStore.languageIndex);
        assertEquals("Neues Spiel", ResourceStore.strings[5]);
        Phone.command("Zur\u00fcck");

        // restart keeps the record stores, so the language comes back from record 1 without
        // asking.
        table = Table.restart();
        assertEquals("kept in record 1", 1, ResourceStore.languageIndex);
        assertEquals("Neues Spiel", ResourceStore.strings[5]);
        // From the main menu, two UP presses reach the entry that opens the language page, where
        // UP and FIRE pick English again.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("changed from the menu", 0, ResourceStore.languageIndex);
        assertEquals("New game", ResourceStore.strings[5]);
        Phone.command("Back");
    }

    @Test
    public void aRoundIsBetDealtPlayedAndPaid() throws Exception {
        table.chooseEnglish();
        table.newGame();
        int[] copies = new int[52];
        // The shoe is an array of card indices 0 to 51; six copies of each index means six full
        // decks were shuffled together.
        for (int card : (int[]) Phone.get(table.part("deck"), "order")) {
            copies[card]++;
        }
        for (int count : copies) {
            assertEquals("a shoe of six decks", 6, count);
        }
        BetSelector bets = (BetSelector) table.part("chipPanel");
        // One RIGHT press raises the bet to 10.
        Phone.press(Phone.RIGHT);
        assertEquals(10, bets.getBet());
        // The player gets 5 and 4 and the dealer 10 and 6; the next 10 goes to the doubled hand
        // and the last 10 to the dealer.
        table.stack(5, 10, 4, 6, 10, 10);
        Phone.press(Phone.FIRE);
        table.waitForChoice();
        // The 10 bet is taken from 1000 when the cards are dealt.
        assertEquals(990, table.logic.getBalance());
        assertEquals(9, ((int[][]) table.part("handScores"))[0][0]);
        // Index 2 of the table menu is Double, enabled here for a total of 9.
        assertTrue("8 to 12 offers the double", ((boolean[]) Phone.get(table.part("tableView"), "enabled"))[2]);
        table.take(2);
        table.waitForRoundEnd();
        // Doubling takes 10 more (980), and the win pays the 20 stake back twice: 980 + 40 = 1020.
        // The player ends on 19 and the dealer on 16 + 10 = 26.
        assertEquals("doubled to 20, dealer 16 draws and busts: 1:1", 1020, table.logic.getBalance());
        assertEquals(26, ((int[]) table.part("dealerScores"))[0]);
        Phone.press(Phone.FIRE);

        Phone.waitFor("the bet screen", () -> table.screen() == bets);
        // The player gets 8 and 8 and the dealer 10 and 7; the split deals 3 to the first hand and
        // 10 to the second.
        table.stack(8, 10, 8, 7, 3, 10);
        Phone.press(Phone.FIRE);
        table.waitForChoice();
        assertTrue("a pair offers the split", ((boolean[]) Phone.get(table.part("tableView"), "enabled"))[3]);
        table.take(3);
        table.waitForChoice();
        assertEquals("8 and 3; the split 8 waits for its turn", 2, table.bank().cardCount(0));
        assertEquals(1, table.bank().cardCount(1));
        // 1020 less the 10 bet and the 10 for the split hand.
        assertEquals(1000, table.logic.getBalance());
        table.take(1);
        table.waitForChoice();
        table.take(1);
        table.waitForRoundEnd();
        // The 11 loses to 17, and the 18 wins 20 back: 1000 + 20 = 1020.
        assertEquals("8+3 loses, 8+10 beats 17: back to 1020", 1020, table.logic.getBalance());
        Phone.press(Phone.FIRE);

        // setMaxBet caps later raises; three UP presses would pass 12, so the bet stops there.
        bets.setMaxBet(12);
        Phone.press(Phone.UP, 3);
        assertEquals("never above the balance", 12, bets.getBet());
    }

    @Test
    public void anAceUpOffersInsurance() throws Exception {
        table.chooseEnglish();
        table.newGame();
        Phone.press(Phone.RIGHT);
        // The player gets 10 and 9; the dealer shows an ace over a 10, a blackjack.
        table.stack(10, 1, 9, 10);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the insurance screen", () -> table.screen() instanceof InsuranceScreen);
        // UP then FIRE takes the insurance; FIRE alone, as in the second round, declines it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        table.waitForRoundEnd();
        // Worked through: 1000 - 10 bet - 5 insurance = 985; the bet is lost and the insurance
        // returns 5 + 10, giving 1000.
        assertEquals("the insurance pays 2:1 against a blackjack, so the lost bet is made good", 1000, table.logic.getBalance());
        Phone.press(Phone.FIRE);

        // The dealer has an ace and a 5, no blackjack, so the round goes on to the player's
        // choice.
        table.stack(10, 1, 9, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the insurance screen", () -> table.screen() instanceof InsuranceScreen);
        Phone.press(Phone.FIRE);
        table.waitForChoice();
        assertEquals("no insurance taken", 990, table.logic.getBalance());
    }

    @Test
    public void noChipsLeftEndsTheGame() throws Exception {
        table.chooseEnglish();
        ResourceStore.beginWrite();
        // Writes a saved game straight into record 2: flag 1, balance 5, bet 5.
        ResourceStore.writeIntArray(new int[] {1, 5, 5});
        ResourceStore.writeRecord("blackdeal.dat", 2);
        table = Table.restart();
        // With a saved game, the second menu entry continues it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the bet screen", () -> table.screen() == table.part("chipPanel"));
        assertEquals(5, table.logic.getBalance());
        // The player stands on 10 and 7 against the dealer's 20 and loses the last 5 chips.
        table.stack(10, 10, 7, 10);
        Phone.press(Phone.FIRE);
        table.waitForChoice();
        table.take(1);
        table.waitForRoundEnd();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the out of chips message", () -> (Boolean) table.part("outOfChips"));
        Phone.press(Phone.FIRE);
        assertTrue(table.screen() instanceof MainMenu);
        table = Table.restart();
        // canContinue is false once record 2 holds flag 0, as the next line checks.
        assertFalse("no Continue", (Boolean) Phone.get(table.screen(), "canContinue"));
        assertEquals("record 2 holds no game", 0, savedGame()[0]);
    }

    @Test
    public void backWhileBettingKeepsTheGameOrEndsIt() throws Exception {
        table.chooseEnglish();
        table.newGame();
        // Three RIGHT presses set the bet to 20, which record 2 keeps below.
        Phone.press(Phone.RIGHT, 3);
        // Back on the bet screen opens a ChoiceMenu; its first entry keeps the game and returns to
        // the main menu.
        Phone.command("Back");
        assertTrue(table.screen() instanceof ChoiceMenu);
        Phone.press(Phone.FIRE);
        assertTrue(table.screen() instanceof MainMenu);
        int[] saved = savedGame();
        assertEquals(1, saved[0]);
        assertEquals(1000, saved[1]);
        assertEquals(20, saved[2]);

        table = Table.restart();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the bet screen", () -> table.screen() == table.part("chipPanel"));
        assertEquals("continued", 20, ((BetSelector) table.part("chipPanel")).getBet());
        Phone.command("Back");
        // In the ChoiceMenu, the second entry ends the game, and its balance goes to the initials
        // form.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Table.waitForTitle("Initials");
        // Item 1 of the initials form shows the balance right-aligned in six characters.
        assertEquals("  1000", ((StringItem) ((Form) Phone.current()).get(1)).getText());
        assertEquals("no game to continue", 0, savedGame()[0]);
    }

    @Test
    public void aTopScoreTakesInitialsThatStayUntilTheTableIsReset() throws Exception {
        table.chooseEnglish();
        table.newGame();
        Phone.command("Back");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Table.waitForTitle("Initials");
        ((TextField) ((Form) Phone.current()).get(2)).setString("ANN");
        Phone.command("OK");
        assertSame(table.canvas, Phone.current());
        // scores is the high score table in memory: a Vector of ScoreRecord, best first.
        Vector<?> seats = (Vector<?>) Phone.get(table.canvas.highScoreScreen, "scores");
        assertEquals("ANN", ((ScoreRecord) seats.elementAt(0)).name);
        Phone.command("Back");
        Phone.command("Back");

        // After restart, the table is read back from record 3.
        table = Table.restart();
        seats = (Vector<?>) Phone.get(table.canvas.highScoreScreen, "scores");
        assertEquals("record 3 kept it", "ANN", ((ScoreRecord) seats.elementAt(0)).name);
        assertEquals(1000, ((ScoreRecord) seats.elementAt(0)).score);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.command("Reset");
        assertEquals("Reset scores", Table.title());
        Phone.command("Yes");
        // The Vector fetched before the reset shows the blank entry, so Reset changes that same
        // Vector's contents.
        assertEquals(" -", ((ScoreRecord) seats.elementAt(0)).name);
        assertEquals(0, ((ScoreRecord) seats.elementAt(0)).score);
    }

    @Test
    public void helpShowsItsLinesAndBackReturns() throws Exception {
        table.chooseEnglish();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals("Help", Table.title());
        Form help = (Form) Phone.current();
        // Each help line becomes one item of the form.
        assertEquals(ResourceStore.helpLines.length, help.size());
        assertEquals("The dealer draws to 17.\n", ((StringItem) help.get(4)).getText());
        Phone.command("Back");
        assertSame(table.canvas, Phone.current());
        assertTrue(table.screen() instanceof MainMenu);
    }

    @Test
    public void hidingStopsTheTableAndShowingGoesOn() throws Exception {
        table.chooseEnglish();
        table.newGame();
        table.stack(10, 9, 7, 8);
        Phone.press(Phone.FIRE);
        // Showing another Form hides the canvas, which pauses the deal.
        Phone.display().setCurrent(new Form("call"));
        Thread.sleep(300);
        // The number of cards dealt so far must not grow during the next 600 ms while the canvas
        // is hidden.
        int dealt = table.bank().cardCount(0);
        Thread.sleep(600);
        assertEquals("the deal waits while hidden", dealt, table.bank().cardCount(0));
        Phone.display().setCurrent(table.canvas);
        table.waitForChoice();
        assertEquals(2, table.bank().cardCount(0));

        // Ending the app as the platform does writes the round in progress to record 2.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals("destroyApp saved the game", 1, savedGame()[0]);
    }

    @Test
    public void handTotalsCountAcesSoftThenHard() throws Exception {
        // scores[0] is the best total and scores[1] the total with aces as 1 while an ace counts
        // 11, and 0 once none does; the method returns true on a bust.
        int[] scores = new int[2];
        assertFalse(table.logic.addToHandScore(0, scores, new Card(0, 1, 1)));
        assertEquals(11, scores[0]);
        assertEquals(1, scores[1]);
        // Ace and 6: the best total is 17, and 7 with aces low.
        table.logic.addToHandScore(0, scores, new Card(0, 6, 6));
        assertEquals("soft 17", 17, scores[0]);
        assertEquals(7, scores[1]);
        // 17 + 9 = 26 would bust, so the ace drops to 1: 1 + 6 + 9 = 16.
        table.logic.addToHandScore(0, scores, new Card(0, 9, 9));
        assertEquals("the ace turns hard", 16, scores[0]);
        assertEquals(0, scores[1]);
        assertTrue("bust", table.logic.addToHandScore(0, scores, new Card(0, 10, 13)));
        int[] aces = new int[2];
        table.logic.addToHandScore(0, aces, new Card(0, 1, 1));
        // The second ace counts 1, so 11 + 1 = 12.
        table.logic.addToHandScore(0, aces, new Card(1, 1, 1));
        assertEquals("two aces are 12", 12, aces[0]);
    }

    @Test
    public void blackjackPaysThreeToTwoAndTiesPush() throws Exception {
        table.chooseEnglish();
        table.newGame();
        Phone.press(Phone.RIGHT);
        // The player gets an ace and a 10, a blackjack; the dealer gets 9 and 7.
        table.stack(1, 9, 10, 7);
        Phone.press(Phone.FIRE);
        table.waitForRoundEnd();
        // Blackjack pays 3:2: the 10 bet comes back with 15 more.
        assertEquals("blackjack: 10 + 15", 1015, table.logic.getBalance());
        // handResult 3 marks a blackjack, and 2 below marks a push.
        assertEquals(3, ((int[]) table.part("handResult"))[0]);
        Phone.press(Phone.FIRE);

        // Both sides get 10 and 8, for 18 each.
        table.stack(10, 10, 8, 8);
        Phone.press(Phone.FIRE);
        table.waitForChoice();
        table.take(1);
        table.waitForRoundEnd();
        assertEquals("a push returns the bet", 1015, table.logic.getBalance());
        assertEquals(2, ((int[]) table.part("handResult"))[0]);
    }

    @Test
    public void chipsAndScoreOrder() throws Exception {
        int[] chips = new int[3];
        // 237 splits into two chips of the first kind, one of the second and three 5s for what
        // remains.
        table.logic.splitIntoChips(237, chips);
        assertEquals(2, chips[0]);
        assertEquals(1, chips[1]);
        assertEquals("the rest rounds up to a chip of 5", 3, chips[2]);
        ScoreRecord low = new ScoreRecord();
        ScoreRecord high = new ScoreRecord();
        high.set("BOB", 50);
        // compareTo gives 2 when this score is lower, 1 when it is higher and 0 when equal, not
        // the usual negative and positive values.
        assertEquals(2, low.compareTo(high));
        assertEquals(1, high.compareTo(low));
        assertEquals(0, low.compareTo(new ScoreRecord()));
    }
}
