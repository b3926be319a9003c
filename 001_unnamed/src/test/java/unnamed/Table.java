package unnamed;

import harness.Phone;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/** Boots BlackDeal and reaches into its table for the tests. */
class Table {
    static final String MIDLET = "com.sonyericsson.app.game.blackdeal.BlackDealMidlet";

    GameCanvas canvas;
    BlackjackTable logic;

    /** Starts BlackDeal on empty record stores, as on a new phone. */
    static Table start(String... jad) throws Exception {
        // These statics survive from one test to the next in the same JVM, so they are reset here
        // to look like a first start.
        ResourceStore.languageIndex = 0;
        HttpSubmitter.serialValue = null;
        // The two fixed JAD lines come first; the callers' attributes, such as "UploadURL: ...",
        // follow them.
        String[] lines = new String[jad.length + 2];
        lines[0] = "MIDlet-1: BlackDeal, , " + MIDLET;
        lines[1] = "MIDlet-Version: 1.0";
        System.arraycopy(jad, 0, lines, 2, jad.length);
        return boot(Phone.start(MIDLET, lines));
    }

    static Table restart() throws Exception {
        return boot(Phone.restart());
    }

    private static Table boot(Object midlet) throws Exception {
        Table table = new Table();
        table.canvas = (GameCanvas) Phone.get(midlet, "gameCanvas");
        table.logic = (BlackjackTable) Phone.get(table.canvas, "logic");
        // The score screen exists only once startup has finished and the menu is up.
        Phone.waitFor("the menu", () -> table.canvas.highScoreScreen != null);
        return table;
    }

    Object screen() throws Exception {
        return Phone.get(canvas, "screen");
    }

    Object part(String name) throws Exception {
        return Phone.get(logic, name);
    }

    SlotStacks bank() throws Exception {
        return (SlotStacks) part("bank");
    }

    /** Chooses English on the first start's language page. */
    void chooseEnglish() throws Exception {
        Phone.press(Phone.FIRE);
    }

    /** From the menu: New game, then the bet screen. */
    void newGame() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the bet screen", () -> screen() == part("chipPanel"));
    }

    /** The next cards to come from the deck, by value (1 ace ... 10). */
    void stack(int... values) throws Exception {
        Object deck = part("deck");
        int[] order = (int[]) Phone.get(deck, "order");
        for (int i = 0; i < values.length; i++) {
            // The deck holds values 1 to 10 as 0 to 9. Only the first values.length entries are
            // replaced, and the rest of the shoe stays as shuffled.
            order[i] = values[i] - 1;
        }
        // Rewinding to 0 makes values[0] the next card dealt.
        Phone.set(deck, "position", 0);
    }

    /** Waits until the table offers Hit, Stand, Double and Split. */
    void waitForChoice() throws Exception {
        Object view = part("tableView");
        // A choice can be taken only when no animation runs and the menu shows.
        Phone.waitFor("the choice", () -> screen() == view && (Integer) Phone.get(view, "animation") == 0
                && (Boolean) Phone.get(view, "menuVisible"));
    }

    /** Picks menu item i (0 Hit, 1 Stand, 2 Double, 3 Split) with the keys and takes it. */
    void take(int item) throws Exception {
        Object view = part("tableView");
        while ((Integer) Phone.get(view, "selectedItem") != item) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** Waits for the end of the round, where fire goes on. */
    void waitForRoundEnd() throws Exception {
        Object view = part("tableView");
        Phone.waitFor("the end of the round", () -> (Boolean) Phone.get(view, "roundOver") || (Boolean) Phone.get(view, "outOfChips"));
    }

    static String title() {
        Displayable current = Phone.current();
        // Non-form screens return their toString(), so comparing a title against the canvas simply
        // fails instead of throwing on a cast.
        return current instanceof Form ? current.getTitle() : String.valueOf(current);
    }

    static void waitForTitle(String title) throws Exception {
        Phone.waitFor("the form " + title, () -> title.equals(title()));
    }
}
