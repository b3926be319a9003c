/*
 * Drives the BpMID box-pushing puzzle through the Phone harness, reading and sometimes setting
 * PuzzleGame's fields directly to build boards and check results. The tests follow its game loop
 * through state: 0 is the title menu, 1 the level selection, 2 a level in play and 99 the state
 * after the loop has ended. Each test starts from the first-start language choice with empty
 * record stores, and stored reads back the language, sound and Data stores. On the board, 4 is a
 * box and 2 a target, and a box on a target has both bits set.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class BpMIDTest {
    private PuzzleGame game;

    @Before
    public void bootToTheLanguageChoice() throws Exception {
        boot(Phone.start("BpMID"));
        // The language page is ready once the arrow images and the strings are loaded.
        Phone.waitFor("the language choice", new Phone.Condition() {
            public boolean holds() {
                return game.arrowImages != null && game.sStrings != null;
            }
        });
        // firsttime is true only while no language has been stored.
        assertTrue(game.firsttime);
    }

    private void boot(Object midlet) throws Exception {
        // getScreen gives the PuzzleGame behind the MIDlet, and graphics is set once its loop
        // runs.
        game = BpMID.getScreen((BpMID) midlet);
        Phone.waitFor("the game loop", new Phone.Condition() {
            public boolean holds() {
                return game.graphics != null;
            }
        });
    }

    private void waitFor(String what, Phone.Condition condition) throws Exception {
        Phone.waitFor(what, condition);
    }

    private void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Phone.Condition() {
            public boolean holds() {
                return game.state == state;
            }
        });
    }

    /**
     * FIRE confirms the language; the menu is ready when its images are loaded and the state is 0.
     */
    private void toTheMenu() throws Exception {
        Phone.press(Phone.FIRE);
        waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return !game.chooseLanguage && game.images != null && game.state == 0;
            }
        });
    }

    private static byte[] stored(String store) throws Exception {
        // With false, a missing store throws instead of being created, so a test fails when
        // nothing was stored.
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Fire on the level selection, held until the loop has read it: each of its rounds
     * tries the tune again, which can outlast a short press where no sound line opens.
     */
    private void chooseLevel() throws Exception {
        Phone.display().keyPressed(Phone.FIRE);
        waitFor("the level chosen", new Phone.Condition() {
            public boolean holds() {
                return game.state != 1;
            }
        });
        Phone.display().keyReleased(Phone.FIRE);
        waitForState(2);
    }

    /** From the menu into level n of the level selection. */
    private void playLevel(int n) throws Exception {
        Phone.press(Phone.FIRE);
        waitForState(1);
        // The selection is ten columns wide: level 12 is two RIGHT presses and one DOWN from level
        // 0.
        Phone.press(Phone.RIGHT, n % 10);
        Phone.press(Phone.DOWN, n / 10);
        chooseLevel();
        assertEquals(n, game.currentLevel);
    }

    private void exitThroughTheMenu() throws Exception {
        // Mode 4 is the Exit entry, set directly; the loop clears midlet when it ends.
        game.mode = 4;
        Phone.press(Phone.FIRE);
        waitFor("the end of the game loop", new Phone.Condition() {
            public boolean holds() {
                return game.midlet == null;
            }
        });
    }

    @Test
    public void theFirstStartAsksForTheLanguageAndRemembersIt() throws Exception {
        assertEquals("Play", game.menu[0]);
        // On the first-start page, RIGHT switches the language at once, before FIRE.
        Phone.press(Phone.RIGHT);
        assertEquals(1, PuzzleGame.language);
        toTheMenu();
        assertEquals("Spielen", game.menu[0]);
        assertEquals("Lade...", game.sStrings[15]);
        // Byte 3 of record 1 in the language store holds the chosen language.
        assertEquals(1, stored("language")[3]);
        exitThroughTheMenu();

        // restart keeps the stores, so the second boot skips the choice.
        boot(Phone.restart());
        waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return game.images != null && game.state == 0;
            }
        });
        assertFalse("no choice the second time", game.firsttime);
        assertEquals("Spielen", game.menu[0]);
    }

    @Test
    public void theMenuWalksItsEntriesAndItsPagesChangeLanguageSoundAndHelp() throws Exception {
        toTheMenu();
        // The five entries wrap: LEFT from 0 gives 4, and two RIGHT presses go 4, 0, 1.
        Phone.press(Phone.LEFT);
        assertEquals("wraps to Exit", 4, game.mode);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, game.mode);

        Phone.press(Phone.FIRE);
        assertEquals("the language page", 1, game.actPoint);
        // On the language page, RIGHT switches to German; FIRE returns to the menu with the choice
        // stored.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.actPoint);
        assertEquals("Spielen", game.menu[0]);
        assertEquals(1, stored("language")[3]);

        Phone.press(Phone.RIGHT, 2);
        Phone.press(Phone.FIRE);
        assertEquals("the sound page", 2, game.actPoint);
        assertTrue(game.soundOn);
        // Each sound change is written at once: 1 for off, 0 for on.
        Phone.press(Phone.RIGHT);
        assertFalse(game.soundOn);
        assertEquals("off is stored", 1, stored("sound")[3]);
        Phone.press(Phone.LEFT);
        assertTrue(game.soundOn);
        assertEquals(0, stored("sound")[3]);
        Phone.press(Phone.FIRE);

        Phone.press(Phone.RIGHT, 3);
        Phone.press(Phone.FIRE);
        assertEquals("the help page", 3, game.actPoint);
        assertTrue("the help needs scrolling", game.helpText.length > 6);
        int line = game.font.getHeight();
        // The offset is clamped at 0, so UP at the top stays there.
        Phone.press(Phone.UP);
        assertEquals(0, game.helpOffset);
        // Each DOWN scrolls by one font line, making the offset more negative.
        Phone.press(Phone.DOWN, 2);
        assertEquals(-2 * line, game.helpOffset);
        Phone.press(Phone.UP);
        assertEquals(-line, game.helpOffset);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.actPoint);

        // LEFT then FIRE reaches Exit here; the loop ends in state 99.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        waitFor("the end of the game loop", new Phone.Condition() {
            public boolean holds() {
                return game.midlet == null;
            }
        });
        assertEquals(99, game.state);
    }

    @Test
    public void theLevelSelectionIsATenByTenGridThatWraps() throws Exception {
        toTheMenu();
        Phone.press(Phone.FIRE);
        waitForState(1);
        // Column and row both wrap: LEFT from 0 goes to 9 and UP from 0 goes to 9, and RIGHT and
        // DOWN wrap back.
        Phone.press(Phone.LEFT);
        assertEquals(9, game.nPos);
        Phone.press(Phone.UP);
        assertEquals(9, game.nPosY);
        Phone.press(Phone.RIGHT);
        assertEquals(0, game.nPos);
        Phone.press(Phone.DOWN);
        assertEquals(0, game.nPosY);
        Phone.command("Title");
        waitForState(0);
    }

    @Test
    public void pushingTheBoxOntoTheTargetSolvesTheLevel() throws Exception {
        toTheMenu();
        playLevel(8);
        // board is indexed [row][column]; the player starts at column 2, row 2, with the box
        // beside it and the target two cells beyond.
        assertEquals("player", 2, game.nPos);
        assertEquals(2, game.nPosY);
        assertEquals("box", 4, game.board[2][3]);
        assertEquals("target", 2, game.board[2][5]);
        // A push moves the box one cell and the player into the box's old cell.
        Phone.press(Phone.RIGHT);
        assertEquals("pushed", 4, game.board[2][4]);
        assertEquals(3, game.nPos);
        Phone.command("Undo");
        assertEquals("undone", 4, game.board[2][3]);
        assertEquals(0, game.board[2][4]);
        assertEquals(2, game.nPos);
        Phone.press(Phone.RIGHT, 2);
        // Box (4) and target (2) together make the bits 6.
        assertEquals("box on target", 6, game.board[2][5] & 6);
        waitForState(1);
        // Solved levels are bits, eight levels to a byte: level 8 is byte 1 bit 0, and level 12 is
        // byte 1 bit 4.
        assertEquals("solved levels are marked", 1, stored("Data")[1] & 1);
        assertEquals(1, game.solvedLevels[1] & 1);
        // After a solve, the selection opens on the level just played.
        assertEquals("the selection returns to the level", 8, game.nPos);
    }

    @Test
    public void boxesStopAtWallsAndOtherBoxesAndUndoTakesBackThePush() throws Exception {
        toTheMenu();
        playLevel(0);
        // Two boxes are placed below the player in the same column.
        game.board[3][2] = 4;
        game.board[4][2] = 4;
        Phone.press(Phone.DOWN);
        assertEquals("two boxes in a row do not move", 2, game.nPosY);
        assertEquals(4, game.board[3][2]);
        game.board[4][2] = 0;
        // A box left of the player, with a wall in the next cell beyond it.
        game.board[2][1] = 4;
        Phone.press(Phone.LEFT);
        assertEquals("a box against the wall does not move", 2, game.nPos);
        Phone.press(Phone.DOWN);
        assertEquals(3, game.nPosY);
        assertEquals(4, game.board[4][2]);
        // Undo takes back both the player's step and the box push.
        Phone.command("Undo");
        assertEquals(2, game.nPosY);
        assertEquals(4, game.board[3][2]);
        // bUndo clears after one undo, so only the last move can be taken back.
        assertFalse("one undo only", game.bUndo);
        assertEquals(2, game.state);
    }

    @Test
    public void theInGameMenuRestartsGoesToTheSelectionOrTheTitle() throws Exception {
        toTheMenu();
        playLevel(8);
        Phone.press(Phone.RIGHT);
        Phone.command("Menu");
        // The Menu command opens dialog 1, and its first entry restarts the level.
        assertEquals(1, game.nDialog);
        Phone.press(Phone.FIRE);
        assertEquals("restarted", 4, game.board[2][3]);
        assertEquals(2, game.nPos);
        Phone.command("Menu");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitForState(1);
        assertEquals(8, game.nPos);
        chooseLevel();
        Phone.command("Menu");
        Phone.press(Phone.UP);
        // UP from the first entry wraps to entry 3, which leads to the title.
        assertEquals(3, game.nMenuePoint);
        Phone.press(Phone.FIRE);
        waitForState(0);
    }

    @Test
    public void theCodeSolvesTheCurrentLevel() throws Exception {
        toTheMenu();
        playLevel(12);
        // Typing # 5 6 * during play solves the current level.
        for (int key : new int[] {Canvas.KEY_POUND, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR}) {
            Phone.press(key);
        }
        waitForState(1);
        // Only level 12's bit is set: 12 / 8 = byte 1 and 12 % 8 = bit 4, so the byte is 16.
        assertEquals(1 << 4, stored("Data")[1] & 0xff);
    }

    @Test
    public void mapRunsAreDecodedIntoTheTwelveByTwelveLevel() throws Exception {
        toTheMenu();
        // readLevel decodes the stored runs for level 41 into the 12 by 12 levelMap and the start
        // position.
        game.readLevel((short) 41);
        assertEquals(2, game.nPlayerPosX);
        assertEquals(3, game.nPlayerPosY);
        assertEquals(1, game.nCount);
        byte[] wall = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        assertArrayEquals(wall, game.levelMap[0]);
        // Row 3 holds a box at column 3 and a target at column 9, between the walls.
        assertArrayEquals(new byte[] {1, 0, 0, 4, 0, 0, 0, 0, 0, 2, 0, 1}, game.levelMap[3]);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, game.levelMap[10]);
        assertArrayEquals(wall, game.levelMap[11]);
    }

    @Test
    public void iniFileLooksUpSectionsKeysAndIndices() throws Exception {
        // With null as the first argument, the classpath file /settings.ini is still read.
        IniFile ini = new IniFile(null, "/settings.ini");
        assertEquals("the character before each line end is cut", "on", ini.getValue("audio.sound"));
        assertEquals("3", ini.getValue("audio.volume"));
        // A missing key or section returns the text "null: " followed by the lookup, not null.
        assertEquals("null: audio.missing", ini.getValue("audio.missing"));
        assertEquals("null: video.sound", ini.getValue("video.sound"));
        // A section name alone returns its first value.
        assertEquals("first entry", "on", ini.getValue("audio"));
        assertEquals("plain line", ini.getValueAt("names", 1));
        // getValueAt past the end returns "out: " with the section and index.
        assertEquals("out: names[2]", ini.getValueAt("names", 2));
        assertEquals(2, ini.getValues("names").length);
        assertEquals("null: video", ini.getValues("video")[0]);
    }
}
