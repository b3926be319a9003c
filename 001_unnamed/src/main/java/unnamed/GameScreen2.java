package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class GameScreen2 implements Screen, CommandListener {

    private static final int MAX_SCORES = 5;
    private static final int[] COLORS = new int[] {
            0x00ffffff, 0xffff00, 0xff0000
    };

    private static final int STATE_PLAYING = 1;
    private static final int STATE_RULES = 2;
    private static final int STATE_FORM = 3;
    private static final int STATE_RENAME = 4;
    private static final int STATE_ENTRY = 6;
    private static final int STATE_RESULT = 7;
    private static final int STATE_LOAD_WAIT = 8;
    private static final int STATE_LOAD_ERR = 9;
    private static final int STATE_DEMO = 10;

    private Command startCommand;
    private Command settingsCommand;
    private Command infoCommand;
    private Command saveCommand;
    private Command renameCommand;
    private Command resetCommand;
    private Command noCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command confirmCommand;
    private Command submitCommand;

    private Form menuForm;
    private Form rulesForm;
    private Form roundForm;
    private Form resultForm;
    private Form helpForm;
    private Form confirmForm;

    private TextField nameField;
    private TextField secretField;
    private TextField numberField;

    private int state;
    private GameCanvas display;
    private TickTask refreshTask;

    private Vector seats;
    private ScoreRecord draft;
    private int selectedIndex;

    private String playerName;
    private String secretText;
    private String profileName;
    private String[] labels;
    private String[] notes;
    private int languageIndex;
    private int colorIndex;
    private int canContinue;
    private boolean dirty;

    private HttpSubmitter connection;

    public GameScreen2(GameCanvas display) {
        this.display = display;
        seats = new Vector(MAX_SCORES);
        for (int i = 0; i < MAX_SCORES; i++) {
            seats.addElement(new ScoreRecord());
        }
        draft = new ScoreRecord();
        dirty = false;
        selectedIndex = -1;
        labels = new String[2];
        notes = new String[2];
        initForms();
        profileName = null;
    }

    private void initForms() {
        languageIndex = ResourceStore.languageIndex;
        if (menuForm == null) {
            menuForm = new Form("");
            rulesForm = new Form("");
            roundForm = new Form("");
            resultForm = new Form("");
            helpForm = new Form("");
            confirmForm = new Form("");
            nameField = new TextField("", "", 40, 0);
            secretField = new TextField("", "", 40, 65536);
            numberField = new TextField("", "", 3, 0);
        }
        createCommands();
        updateLabels();
        addAllCommands();
    }

    private void updateLabels() {
        languageIndex = ResourceStore.languageIndex;
        roundForm.setTitle(ResourceStore.strings[34]);
        menuForm.setTitle(ResourceStore.strings[31]);
        rulesForm.setTitle(ResourceStore.strings[4]);
        helpForm.setTitle(ResourceStore.strings[42]);
        nameField.setLabel(ResourceStore.strings[32]);
        secretField.setLabel(ResourceStore.strings[33]);
        numberField.setLabel(ResourceStore.strings[34]);
        refreshMainForm();
        refreshRulesForm();
    }

    private void createCommands() {
        startCommand = new Command(ResourceStore.strings[27], Command.BACK, 1);
        settingsCommand = new Command(ResourceStore.strings[36], 5, 4);
        infoCommand = new Command(ResourceStore.strings[37], 5, 6);
        resetCommand = new Command(ResourceStore.strings[44], Command.SCREEN, 2);
        noCommand = new Command(ResourceStore.strings[45], Command.SCREEN, 2);
        saveCommand = new Command(ResourceStore.strings[41], Command.SCREEN, 2);
        renameCommand = new Command(ResourceStore.strings[4], Command.SCREEN, 2);
        cancelCommand = new Command(ResourceStore.strings[38], Command.SCREEN, 2);
        confirmCommand = new Command(ResourceStore.strings[39], Command.SCREEN, 2);
        submitCommand = new Command(ResourceStore.strings[40], Command.SCREEN, 2);
        okCommand = new Command(ResourceStore.strings[41], Command.SCREEN, 2);
    }

    public void insertEntry(int score) {
        state = STATE_ENTRY;
        draft.set(null, score);
        refreshTask = null;
        int count = seats.size();
        for (int i = 0; i < count; i++) {
            ScoreRecord current = (ScoreRecord)seats.elementAt(i);
            if (current.compareTo(draft) == 2) {
                selectedIndex = i;
                colorIndex = 0;
                seats.insertElementAt(draft, i);
                draft = (ScoreRecord)seats.lastElement();
                seats.removeElementAt(seats.size() - 1);
                dirty = true;
                canContinue = 1;
            }
        }
    }

    public void showRound() {
        if (languageIndex != ResourceStore.languageIndex) {
            removeAllCommands();
            languageIndex = ResourceStore.languageIndex;
            createCommands();
            updateLabels();
            addAllCommands();
        }
        if (selectedIndex != -1) {
            state = STATE_ENTRY;
            display.setDisplayable(roundForm);
            ScoreRecord current = (ScoreRecord)seats.elementAt(selectedIndex);
            clearForm(roundForm);
            roundForm.append(ResourceStore.strings[30]);
            roundForm.append(current.scoreText);
            roundForm.append(numberField);
            refreshTask = new TickTask(this);
            ResourceStore.timer.schedule(refreshTask, 0L, 300L);
        } else {
            showMainMenu();
        }
    }

    private boolean isBankrupt() {
        ScoreRecord leader = (ScoreRecord)seats.firstElement();
        if (leader.score <= 0) {
            return true;
        }
        return false;
    }

    private void setState(int newState) {
        state = newState;
        display.removeCommand(startCommand);
        display.removeCommand(settingsCommand);
        display.removeCommand(infoCommand);
        if (state == STATE_LOAD_WAIT) {
            clearForm(confirmForm);
            confirmForm.removeCommand(okCommand);
            confirmForm.removeCommand(startCommand);
            confirmForm.addCommand(confirmCommand);
            confirmForm.setTitle(ResourceStore.strings[54]);
            confirmForm.append(ResourceStore.strings[55]);
            display.setDisplayable(confirmForm);
        } else if (state == STATE_LOAD_ERR) {
            confirmForm.removeCommand(confirmCommand);
            confirmForm.removeCommand(startCommand);
            clearForm(confirmForm);
            confirmForm.addCommand(okCommand);
            confirmForm.addCommand(startCommand);
            confirmForm.setTitle(ResourceStore.strings[56]);
            confirmForm.append(ResourceStore.strings[57]);
            display.setDisplayable(confirmForm);
        } else if (state == STATE_DEMO) {
            display.addCommand(startCommand);
            display.setDisplayable(display);
        }
    }

    private void showMainMenu() {
        state = STATE_PLAYING;
        display.removeCommand(startCommand);
        display.removeCommand(settingsCommand);
        display.removeCommand(infoCommand);
        display.addCommand(startCommand);
        display.setCommandListener(this);
        if (canContinue == 1) {
            display.addCommand(settingsCommand);
        }
        if (!isBankrupt()) {
            display.addCommand(infoCommand);
        }
        display.setDisplayable(display);
    }

    public void commandAction(Command command, Displayable form) {
        if (command == startCommand) {
            if (state == STATE_PLAYING) {
                display.removeCommand(startCommand);
                display.removeCommand(settingsCommand);
                display.removeCommand(infoCommand);
                cancelTimer();
                display.setCommandVisible(true);
                display.setCommandListener(display);
                display.switchScreen(0);
            } else if (state == STATE_RENAME) {
                state = STATE_FORM;
                display.setDisplayable(menuForm);
            } else if (state == STATE_LOAD_WAIT) {
                connection.cancel();
            } else if (state == STATE_LOAD_ERR) {
                showMainMenu();
            }
        } else if (command == infoCommand) {
            state = STATE_RULES;
            display.setDisplayable(helpForm);
        } else if (command == resetCommand || command == noCommand) {
            if (state == STATE_RULES) {
                if (command == resetCommand) {
                    resetScores();
                    cancelTimer();
                }
                showMainMenu();
            } else if (state == STATE_RESULT) {
                if (command == resetCommand) {
                    display.setDisplayable(menuForm);
                } else {
                    showMainMenu();
                }
            }
        } else if (command == settingsCommand) {
            state = STATE_FORM;
            display.setDisplayable(menuForm);
        } else if (command == saveCommand) {
            setState(STATE_LOAD_WAIT);
            playerName = nameField.getString();
            if (playerName.indexOf('\f') >= 0) {
                playerName = stripFormFeeds(playerName);
            }
            secretText = secretField.getString();
            if (secretText.indexOf('\f') >= 0) {
                secretText = stripFormFeeds(secretText);
            }
            secretField.setString("");
            if (connection == null) {
                connection = new HttpSubmitter(this);
            }
            connection.submitAsync(seats, playerName, secretText, ResourceStore.strings[52]);
        } else if (command == renameCommand) {
            state = STATE_RENAME;
            display.setDisplayable(rulesForm);
        } else if (command == confirmCommand || command == okCommand) {
            if (state == STATE_LOAD_WAIT) {
                connection.cancel();
            } else if (state == STATE_LOAD_ERR) {
                showMainMenu();
            } else {
                showMainMenu();
            }
        } else if (command == submitCommand) {
            String input = numberField.getString();
            if (input.indexOf('\f') >= 0) {
                input = stripFormFeeds(input);
            }
            ((ScoreRecord)seats.elementAt(selectedIndex)).name = input;
            showMainMenu();
        }
        display.repaint();
    }

    public void showResult(int result) {
        if (result == 2) {
            setState(STATE_LOAD_ERR);
            return;
        }
        state = STATE_RESULT;
        resetResultForm();
        if (result == 0) {
            if (HttpSubmitter.responseCode == 200) {
                resultForm.setTitle(ResourceStore.menuTitle);
                resultForm.append(ResourceStore.strings[47]);
                resultForm.append(HttpSubmitter.positionValue);
                resultForm.addCommand(okCommand);
                canContinue = 0;
            } else if (HttpSubmitter.responseCode == 401) {
                resultForm.setTitle(ResourceStore.menuFooter);
                resultForm.append(ResourceStore.strings[46]);
                resultForm.addCommand(resetCommand);
                resultForm.addCommand(noCommand);
            } else {
                resultForm.setTitle(ResourceStore.menuHelp);
                resultForm.append(ResourceStore.strings[48]);
                resultForm.addCommand(okCommand);
            }
            notes[ResourceStore.languageIndex] = HttpSubmitter.helpInfo;
            labels[ResourceStore.languageIndex] = HttpSubmitter.loginInfo;
            if (HttpSubmitter.serialValue != null) {
                profileName = HttpSubmitter.serialValue;
            } else {
                HttpSubmitter.serialValue = profileName;
            }
            refreshMainForm();
            refreshRulesForm();
            dirty = true;
        } else {
            resultForm.setTitle(ResourceStore.menuHelp);
            resultForm.append(ResourceStore.strings[48]);
            resultForm.addCommand(okCommand);
        }
        display.setDisplayable(resultForm);
    }

    private void clearForm(Form form) {
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    private void resetResultForm() {
        clearForm(resultForm);
        resultForm.removeCommand(okCommand);
        resultForm.removeCommand(resetCommand);
        resultForm.removeCommand(noCommand);
    }

    private void refreshMainForm() {
        String label;
        if (labels[ResourceStore.languageIndex] == null) {
            label = ResourceStore.strings[50];
        } else {
            label = labels[ResourceStore.languageIndex];
        }
        clearForm(menuForm);
        menuForm.append(label);
        menuForm.append(nameField);
        menuForm.append(secretField);
        if (playerName != null) {
            nameField.setString(playerName);
        }
    }

    private void refreshRulesForm() {
        String note;
        if (notes[ResourceStore.languageIndex] == null) {
            note = ResourceStore.strings[49];
        } else {
            note = notes[ResourceStore.languageIndex];
        }
        clearForm(rulesForm);
        rulesForm.append(note);
    }

    public void resetScores() {
        for (int i = 0; i < MAX_SCORES; i++) {
            ((ScoreRecord)seats.elementAt(i)).reset();
        }
        dirty = true;
        canContinue = 0;
    }

    public void handleKey(int code) {
    }

    public void keyReleased(int code) {
    }

    public void paint(Graphics g) {
        if (state != STATE_PLAYING) {
            return;
        }
        g.setClip(0, 0, 176, 180);
        g.setColor(173);
        g.fillRect(0, 0, 176, 180);
        g.setColor(173);
        g.fillRect(0, 0, 176, 180);
        g.drawImage(CardAssets.tableImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawScores(g);
    }

    private void drawScores(Graphics g) {
        g.setColor(0x000f5700);
        g.setFont(ResourceStore.largeFont);
        g.drawString(ResourceStore.strings[3], 86, 6, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x00ffffff);
        g.drawString(ResourceStore.strings[3], 87, 7, Graphics.HCENTER | Graphics.TOP);
        int lockCount = 3;
        g.setColor(0x00ffff00);
        for (int i = 0; i < lockCount; i++) {
            g.setColor(0x000f5700);
            g.drawString(
                    ResourceStore.strings[28 + i],
                    ResourceStore.lockPositions[i][0],
                    ResourceStore.lockPositions[i][1],
                    Graphics.LEFT | Graphics.TOP);
            g.setColor(0x00ffffff);
            g.drawString(
                    ResourceStore.strings[28 + i],
                    ResourceStore.lockPositions[i][0] + 1,
                    ResourceStore.lockPositions[i][1] + 1,
                    Graphics.LEFT | Graphics.TOP);
        }
        int y = 21;
        int count = seats.size();
        int numberX = ResourceStore.choicePositions[0][0];
        int numberY = ResourceStore.choicePositions[0][1];
        int nameX = ResourceStore.choicePositions[1][0];
        int nameY = ResourceStore.choicePositions[1][1];
        int scoreX = ResourceStore.choicePositions[2][0];
        int scoreY = ResourceStore.choicePositions[2][1];
        g.setFont(ResourceStore.tinyBoldFont);
        for (int i = 0; i < count; i++) {
            ScoreRecord current = (ScoreRecord)seats.elementAt(i);
            g.setColor(0x00ffffff);
            if (i == selectedIndex) {
                g.setColor(COLORS[colorIndex]);
                colorIndex++;
                if (colorIndex >= COLORS.length) {
                    colorIndex = 0;
                }
            }
            g.drawChar((char)(49 + i), numberX, numberY, Graphics.LEFT | Graphics.TOP);
            g.drawString(current.name, nameX, nameY, Graphics.LEFT | Graphics.TOP);
            g.drawString(current.scoreText, scoreX, scoreY, Graphics.RIGHT | Graphics.TOP);
            if (i == selectedIndex) {
                g.setColor(0x00ffff00);
            }
            numberY += y;
            nameY += y;
            scoreY += y;
        }
    }

    public void save() {
        if (!dirty) {
            return;
        }
        ResourceStore.beginWrite();
        ResourceStore.writeInt(canContinue);
        for (int i = 0; i < MAX_SCORES; i++) {
            ScoreRecord current = (ScoreRecord)seats.elementAt(i);
            ResourceStore.writeInt(current.score);
            ResourceStore.writeInt(current.rank);
            ResourceStore.writeString(nonNull(current.name));
        }
        ResourceStore.writeString(nonNull(profileName));
        if (labels[0] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(labels[0]));
        }
        if (labels[1] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(labels[1]));
        }
        if (notes[0] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(notes[0]));
        }
        if (notes[1] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(notes[1]));
        }
        ResourceStore.writeString(nonNull(playerName));
        ResourceStore.writeRecord("blackdeal.dat", 3);
    }

    public void load() {
        if (!ResourceStore.readRecord("blackdeal.dat", 3)) {
            return;
        }
        canContinue = ResourceStore.readInt();
        for (int i = 0; i < MAX_SCORES; i++) {
            ScoreRecord current = (ScoreRecord)seats.elementAt(i);
            int score = ResourceStore.readInt();
            // the stored rank is read and discarded
            ResourceStore.readInt();
            current.set(ResourceStore.readString(), score);
        }
        String profile = ResourceStore.readString();
        if (profile != null && profile.length() != 0) {
            profileName = profile;
            HttpSubmitter.serialValue = profileName;
        }
        String english = ResourceStore.readString();
        if (english != null && english.length() != 0 && english.length() > 2) {
            labels[0] = english;
        }
        String other = ResourceStore.readString();
        if (other != null && other.length() != 0 && other.length() > 2) {
            labels[1] = other;
        }
        String rule1 = ResourceStore.readString();
        if (rule1 != null && rule1.length() != 0 && rule1.length() > 2) {
            notes[0] = rule1;
        }
        String rule2 = ResourceStore.readString();
        if (rule2 != null && rule2.length() != 0 && rule2.length() > 2) {
            notes[1] = rule2;
        }
        String saved = ResourceStore.readString();
        if (saved != null && saved.length() != 0) {
            playerName = saved;
        }
        if (labels[ResourceStore.languageIndex] != null) {
            refreshMainForm();
        }
        if (notes[ResourceStore.languageIndex] != null) {
            refreshRulesForm();
        }
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    private void removeAllCommands() {
        if (roundForm != null) {
            roundForm.removeCommand(submitCommand);
            clearForm(roundForm);
        }
        if (menuForm != null) {
            menuForm.removeCommand(saveCommand);
            menuForm.removeCommand(renameCommand);
            menuForm.removeCommand(confirmCommand);
            clearForm(menuForm);
        }
        if (rulesForm != null) {
            rulesForm.removeCommand(startCommand);
            clearForm(rulesForm);
        }
        if (helpForm != null) {
            helpForm.removeCommand(resetCommand);
            helpForm.removeCommand(noCommand);
            clearForm(helpForm);
        }
        if (resultForm != null) {
            resetResultForm();
        }
        if (confirmForm != null) {
            confirmForm.removeCommand(okCommand);
            confirmForm.removeCommand(confirmCommand);
            confirmForm.removeCommand(startCommand);
            clearForm(confirmForm);
        }
    }

    private void addAllCommands() {
        roundForm.addCommand(submitCommand);
        roundForm.setCommandListener(this);
        menuForm.addCommand(saveCommand);
        menuForm.addCommand(renameCommand);
        menuForm.addCommand(confirmCommand);
        menuForm.setCommandListener(this);
        rulesForm.addCommand(startCommand);
        rulesForm.setCommandListener(this);
        resultForm.setCommandListener(this);
        confirmForm.setCommandListener(this);
        helpForm.addCommand(resetCommand);
        helpForm.addCommand(noCommand);
        helpForm.setCommandListener(this);
        helpForm.append(ResourceStore.strings[43]);
    }

    public void onUpdate() {
        if (state == STATE_PLAYING) {
            display.repaint();
        }
    }

    private String stripFormFeeds(String value) {
        StringBuffer cleaned = new StringBuffer(value.length());
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch != '\f') {
                cleaned.append(ch);
            }
        }
        return cleaned.toString();
    }

    private void cancelTimer() {
        selectedIndex = -1;
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }
}
