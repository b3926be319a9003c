/*
 * Plays the BubbleTrouble MIDlet through the phone harness. Each test boots to the title screen,
 * starts a game with FIRE, and then puts in hand-made boards, so that chains, scores and the end
 * of a game are known in advance. The canvas runs on its own, so the tests set fields such as
 * board and the selected cell, press keys, and wait for gameStatus or the shown screen to change.
 * Status 1 is the title and status 2 a running game, and cells above 32 are the ones marked as
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class BubbleTroubleTest {
    private BubbleTrouble midlet;
    private BubbleTroubleGame game;

    @Before
    public void bootToTheTitle() throws Exception {
        midlet = (BubbleTrouble) Phone.start("BubbleTrouble");
        game = midlet.theCanvas;
        assertSame(game, Phone.current());
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() {
                // The title counts as ready only when resources are loaded, the title image exists
                // and the status is 1.
                return game.loadedRes && game.imgTitle != null && game.gameStatus == 1;
            }
        });
    }

    private void waitForStatus(final int status) throws Exception {
        Phone.waitFor("game status " + status, new Phone.Condition() {
            public boolean holds() {
                return game.gameStatus == status;
            }
        });
    }

    private void startGame() throws Exception {
        Phone.press(Phone.FIRE);
        waitForStatus(2);
    }

    /** Symbols a and b in a checkerboard: no two neighbours alike, so no chain anywhere. */
    private static int[][] checkerboard(int a, int b) {
        // The board is indexed [x][y]: 9 columns of 8 rows.
        int[][] board = new int[9][8];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 8; y++) {
                board[x][y] = (x + y) % 2 == 0 ? a : b;
            }
        }
        return board;
    }

    /** Five symbols laid so that no two neighbours are alike. */
    private static int[][] noChains() {
        int[][] board = new int[9][8];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 8; y++) {
                // Across a row, neighbours differ by 1 mod 5, and down a column by 2 mod 5, so no
                // two neighbours are ever equal. For example, (0,0) is 1, (1,0) is 2 and (0,1) is
                // 3.
                board[x][y] = (x + 2 * y) % 5 + 1;
            }
        }
        return board;
    }

    private void fireAt(int x, int y) throws Exception {
        game.selected_x = x;
        game.selected_y = y;
        // The pause lets the game's loop pick up the new selection before FIRE is pressed.
        Thread.sleep(50);
        Phone.press(Phone.FIRE);
    }

    private int selectedCells() {
        int count = 0;
        for (int[] column : game.board) {
            for (int cell : column) {
                // Values above 32 mark cells in the current selection.
                if (cell > 32) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void leftAndRightChooseTheGameAndFireStartsIt() throws Exception {
        // RIGHT and LEFT on the title choose game type 2 or 1. Type 2 is the timed game.
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.gameType);
        Phone.press(Phone.LEFT);
        assertEquals(1, game.gameType);
        startGame();
        assertEquals(0, game.score);
        assertEquals(0, game.level);
        Phone.press(Phone.RIGHT);
        assertEquals("one press, one cell", 1, game.selected_x);
    }

    @Test
    public void aChainIsSelectedThenDestroyedAndTheBoardFallsAndRefills() throws Exception {
        startGame();
        int[][] board = noChains();
        for (int y = 4; y < 8; y++) {
            // Rows 4 to 7 of column 0 form a vertical chain of four 3s. The cells above them keep
            // their values from noChains.
            board[0][y] = 3;
        }
        game.board = board;
        fireAt(5, 5);
        assertEquals("a lone symbol is not selected", 0, selectedCells());
        fireAt(0, 7);
        assertEquals("the chain of four is selected", 4, selectedCells());
        fireAt(5, 5);
        assertEquals("fire elsewhere deselects", 0, selectedCells());
        assertEquals(0, game.anim);
        // The first FIRE selects the chain and the second FIRE on it destroys it. A lone symbol or
        // a cell outside the chain does not start a destroy.
        fireAt(0, 7);
        fireAt(0, 7);
        Phone.waitFor("the refill", new Phone.Condition() {
            public boolean holds() {
                return game.level == 1;
            }
        });
        assertEquals("combo rule: ((4-2)^2 + 0) / 2", 2, game.score);
        int[] column = game.board[0];
        // Column 0 above the chain held 1, 3, 5, 2, from (2y) % 5 + 1 for y = 0..3. These now sit
        // in rows 4 to 7.
        assertEquals("the symbols above fell by four", 1, column[4]);
        assertEquals(3, column[5]);
        assertEquals(5, column[6]);
        assertEquals(2, column[7]);
        for (int y = 0; y < 4; y++) {
            assertTrue("new symbols fill the gap", column[y] > 0 && column[y] < 6);
        }
        assertEquals("the rest stays", noChains()[1][0], game.board[1][0]);
    }

    @Test
    public void aBentChainCountsEachOfItsCellsOnce() throws Exception {
        startGame();
        int[][] board = checkerboard(1, 2);
        // Cells (0,7), (1,7) and (0,6) form an L. Five 4s around (5,5) form a cross, and both
        // shapes break the checkerboard.
        board[0][7] = board[1][7] = board[0][6] = 3;
        board[5][4] = board[4][5] = board[5][5] = board[6][5] = board[5][6] = 4;
        game.board = board;
        fireAt(1, 7);
        assertEquals("an L of three", 3, game.combo);
        assertEquals(3, selectedCells());
        // The first FIRE on the cross drops the L's selection, and the second FIRE selects the
        // cross.
        fireAt(6, 5);
        fireAt(6, 5);
        assertEquals("a cross of five", 5, game.combo);
        fireAt(6, 5);
        Phone.waitFor("the score", new Phone.Condition() {
            public boolean holds() {
                return game.score > 0;
            }
        });
        // Integer division: 3 squared is 9, and 9 / 2 gives 4.
        assertEquals("combo rule: ((5-2)^2 + 0) / 2", 4, game.score);
    }

    @Test
    public void theTimedGameEndsWhenTheTimeRunsOut() throws Exception {
        Phone.press(Phone.RIGHT);
        startGame();
        assertEquals(200, game.secsPerLevel);
        Thread.sleep(1100);
        assertTrue(game.currentSecs >= 1);
        // The timer holds the start time in milliseconds. Moving it back 100 seconds uses half of
        // the 200 seconds, so the time bar's pixel at (100, 12) is no longer red.
        game.timer -= 100 * 1000L;
        Thread.sleep(200);
        int[] pixel = new int[1];
        ((Image) Phone.get(game, "offimg")).getRGB(pixel, 0, 1, 100, 12, 1, 1);
        assertTrue("the time bar shrinks to half", (pixel[0] & 0xffffff) != 0xff0000);
        // A further 200 seconds puts the elapsed time past the limit, and the game returns to the
        // title.
        game.timer -= 200 * 1000L;
        waitForStatus(1);
        assertTrue(game.currentSecs > game.secsPerLevel);
        assertEquals("no top score, so no name form", game, Phone.current());

        startGame();
        // Clearing a chain on level 24 moves the game to level 25, which has no seconds at all, so
        // the game ends at once.
        game.level = 24;
        int[][] board = noChains();
        board[0][5] = board[0][6] = board[0][7] = 3;
        game.board = board;
        fireAt(0, 7);
        fireAt(0, 7);
        waitForStatus(1);
        assertEquals("level 25 has no time left", 0, game.secsPerLevel);
        Phone.press(Canvas.KEY_STAR);
        assertNull("star on the title exits", midlet.theCanvas);
    }

    @Test
    public void aTopScoreTakesANameThatIsStillThereAfterARestart() throws Exception {
        startGame();
        int[][] board = checkerboard(1, 2);
        // Rows 5 to 7 all hold 3, one chain of 27 cells: 25 squared is 625, and 625 / 2 gives 312.
        for (int x = 0; x < 9; x++) {
            for (int y = 5; y < 8; y++) {
                board[x][y] = 3;
            }
        }
        game.board = board;
        fireAt(4, 6);
        fireAt(4, 6);
        Phone.waitFor("the refill", new Phone.Condition() {
            public boolean holds() {
                return game.level == 1;
            }
        });
        assertEquals("combo rule: ((27-2)^2 + 0) / 2", 312, game.score);
        // A board with no chains ends the game. A score of 312 beats the fifth stored score, so
        // the name form opens.
        game.board = checkerboard(4, 5);
        Phone.waitFor("the name form", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form;
            }
        });
        Form form = (Form) Phone.current();
        assertEquals("New High Score!", form.getTitle());
        ((TextField) form.get(0)).setString("Ann");
        Phone.command("OK");
        Phone.waitFor("the high scores", new Phone.Condition() {
            public boolean holds() {
                return Phone.current() instanceof Form && "High scores".equals(((Form) Phone.current()).getTitle());
            }
        });
        String fifth = ((StringItem) ((Form) Phone.current()).get(4)).getText();
        assertTrue(fifth, fifth.startsWith("5. Ann") && fifth.contains("312"));
        Phone.command("Back");
        waitForStatus(1);
        assertSame(game, Phone.current());

        // The entered name and score survive a restart of the MIDlet.
        midlet = (BubbleTrouble) Phone.restart();
        game = midlet.theCanvas;
        Phone.waitFor("the stored scores", new Phone.Condition() {
            public boolean holds() {
                return game.loadedRes;
            }
        });
        // The name is stored padded with spaces. The entry at index 3 keeps its 400, so 312 went
        // in below it.
        assertEquals("Ann      ", game.topName[4]);
        assertEquals(312, game.topScore[4]);
        assertEquals(400, game.topScore[3]);
    }

    @Test
    public void aFullBoardWithNoChainEndsTheGame() throws Exception {
        startGame();
        // A full board with no chain ends the game without any key press.
        game.board = noChains();
        waitForStatus(1);
        assertEquals("a score of 0 is no top score", game, Phone.current());
    }

    @Test
    public void poundOpensTheMenuAndBackReturnsToTheGame() throws Exception {
        startGame();
        Phone.press(Canvas.KEY_POUND);
        assertSame(midlet.menuScreen, Phone.current());
        // Menu entries are, in order: high scores, help, about and exit. Back from each one
        // returns to the menu, and a second Back returns to the game.
        Phone.select(0);
        assertEquals("High scores", ((Form) Phone.current()).getTitle());
        String first = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        assertTrue(first, first.startsWith("1. Anonymous") && first.contains("1000"));
        Phone.command("Back");
        assertSame(midlet.menuScreen, Phone.current());
        Phone.select(1);
        assertSame(midlet.helpScreen, Phone.current());
        Phone.command("Back");
        Phone.select(2);
        assertSame(midlet.aboutScreen, Phone.current());
        Phone.command("Back");
        Phone.command("Back");
        assertSame(game, Phone.current());
        Phone.press(Phone.RIGHT);
        assertTrue("the game goes on", game.selected_x > 0);
        // During a game, star returns to the title. On the title, star ends the MIDlet.
        Phone.press(Canvas.KEY_STAR);
        assertEquals("star goes back to the title", 1, game.gameStatus);
        Phone.press(Canvas.KEY_POUND);
        Phone.select(3);
        assertNull("Exit ends the MIDlet", midlet.theCanvas);
    }
}
