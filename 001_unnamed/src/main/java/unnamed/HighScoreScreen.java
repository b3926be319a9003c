/*
 * Keeps a five-entry high score table and runs the forms around it: entering initials for a new
 * score, confirming a reset, and uploading the table through HttpSubmitter. One state field
 * records which form or view is showing, and commandAction reads it to give the shared commands
 * their meaning; paint draws only while the table itself is shown on the game canvas. insertEntry
 * places a score and marks its row, after which show opens the initials form instead of the table.
 * Upload results come back through showResult. save and load write and read the table, upload
 * flag, serial, server texts and player name in one fixed order in record 3.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class HighScoreScreen implements Screen, CommandListener {

    /**
     * The vector is always held at exactly this many records; insertEntry removes one record for
     * each one it inserts.
     */
    private static final int MAX_SCORES = 5;
    /**
     * drawScores steps through these colours for the newly entered row, one step per paint.
     */
    private static final int[] COLORS = new int[] {
            0x00ffffff, 0xffff00, 0xff0000
    };

    /**
     * Values of state; commandAction, paint and onUpdate branch on them.
     */
    private static final int STATE_TABLE = 1;
    private static final int STATE_RESET = 2;
    private static final int STATE_UPLOAD = 3;
    private static final int STATE_UPLOAD_HELP = 4;
    private static final int STATE_INITIALS = 6;
    private static final int STATE_RESULT = 7;
    private static final int STATE_SENDING = 8;
    private static final int STATE_CANCELLED = 9;
    private static final int STATE_DEMO = 10;

    private Command backCommand;
    private Command uploadCommand;
    private Command resetCommand;
    private Command sendCommand;
    private Command helpCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command cancelUploadCommand;
    private Command submitCommand;

    private Form uploadForm;
    private Form uploadHelpForm;
    private Form initialsForm;
    private Form resultForm;
    private Form resetForm;
    private Form sendingForm;

    private TextField nameField;
    private TextField passwordField;
    private TextField initialsField;

    private int state;
    private GameCanvas display;
    /**
     * Scheduled by show while initials are being entered; cancelTimer stops it and drops it.
     */
    private TickTask blinkTask;

    private Vector scores;
    /**
     * A spare record: insertEntry fills it with the new score, and after inserting it takes over
     * the record pushed off the end, so no record is allocated per score.
     */
    private ScoreRecord newEntry;
    /**
     * Row of the newest score, or -1; while it is set, show opens the initials form and drawScores
     * highlights that row.
     */
    private int selectedIndex;

    private String playerName;
    private String password;
    /**
     * Kept in step with HttpSubmitter.serialValue by showResult and load.
     */
    private String serial;
    /**
     * loginTexts and helpTexts are indexed by language index 0 or 1; a text from the server there
     * replaces the default string on the upload and help forms.
     */
    private String[] loginTexts;
    private String[] helpTexts;
    private int languageIndex;
    private int colorIndex;
    /**
     * 1 once a new score has entered the table, 0 after an accepted upload or a reset; showTable
     * offers the upload command only on 1.
     */
    private int canUpload;
    /**
     * save writes nothing unless this is set.
     */
    private boolean dirty;

    private HttpSubmitter submitter;

    public HighScoreScreen(GameCanvas display) {
        this.display = display;
        // Five empty records are put in at once, so elementAt(0) to elementAt(4) always exist for
        // hasNoScores, drawScores and save.
        scores = new Vector(MAX_SCORES);
        for (int i = 0; i < MAX_SCORES; i++) {
            scores.addElement(new ScoreRecord());
        }
        newEntry = new ScoreRecord();
        dirty = false;
        selectedIndex = -1;
        loginTexts = new String[2];
        helpTexts = new String[2];
        // initForms reads the forms and fields, so those are created in it before commands and
        // labels are set.
        initForms();
        serial = null;
    }

    private void initForms() {
        languageIndex = ResourceStore.languageIndex;
        // The forms and fields are created only on the first call; later calls would keep the same
        // objects and only renew commands and labels.
        if (uploadForm == null) {
            uploadForm = new Form("");
            uploadHelpForm = new Form("");
            initialsForm = new Form("");
            resultForm = new Form("");
            resetForm = new Form("");
            sendingForm = new Form("");
            nameField = new TextField("", "", 40, 0);
            // 65536 is the MIDP TextField.PASSWORD flag, so the password is masked; the initials
            // field takes at most 3 characters.
            passwordField = new TextField("", "", 40, 65536);
            initialsField = new TextField("", "", 3, 0);
        }
        // Commands come first because addAllCommands attaches these very objects to the forms.
        createCommands();
        updateLabels();
        addAllCommands();
    }

    private void updateLabels() {
        languageIndex = ResourceStore.languageIndex;
        initialsForm.setTitle(ResourceStore.strings[34]);
        uploadForm.setTitle(ResourceStore.strings[31]);
        uploadHelpForm.setTitle(ResourceStore.strings[4]);
        resetForm.setTitle(ResourceStore.strings[42]);
        nameField.setLabel(ResourceStore.strings[32]);
        passwordField.setLabel(ResourceStore.strings[33]);
        initialsField.setLabel(ResourceStore.strings[34]);
        // The upload and help forms hold language-dependent text, so they are refilled whenever
        // the labels change.
        refreshUploadForm();
        refreshUploadHelpForm();
    }

    private void createCommands() {
        // Upload and reset use the raw type 5, which MIDP defines as Command.HELP; priorities 4
        // and 6 order them in the menu.
        backCommand = new Command(ResourceStore.strings[27], Command.BACK, 1);
        uploadCommand = new Command(ResourceStore.strings[36], 5, 4);
        resetCommand = new Command(ResourceStore.strings[37], 5, 6);
        yesCommand = new Command(ResourceStore.strings[44], Command.SCREEN, 2);
        noCommand = new Command(ResourceStore.strings[45], Command.SCREEN, 2);
        sendCommand = new Command(ResourceStore.strings[41], Command.SCREEN, 2);
        helpCommand = new Command(ResourceStore.strings[4], Command.SCREEN, 2);
        cancelCommand = new Command(ResourceStore.strings[38], Command.SCREEN, 2);
        cancelUploadCommand = new Command(ResourceStore.strings[39], Command.SCREEN, 2);
        submitCommand = new Command(ResourceStore.strings[40], Command.SCREEN, 2);
        // okCommand and sendCommand share the label at index 41 but are separate objects, and
        // commandAction tells them apart by identity.
        okCommand = new Command(ResourceStore.strings[41], Command.SCREEN, 2);
    }

    /**
     * Sets state and the new score, then scans every slot; where compareTo on the stored record
     * reports 2, the new record goes in at that index.
     */
    public void insertEntry(int score) {
        state = STATE_INITIALS;
        newEntry.set(null, score);
        blinkTask = null;
        int count = scores.size();
        for (int i = 0; i < count; i++) {
            ScoreRecord current = (ScoreRecord)scores.elementAt(i);
            if (current.compareTo(newEntry) == 2) {
                selectedIndex = i;
                colorIndex = 0;
                scores.insertElementAt(newEntry, i);
                // Inserting makes the vector six long; its last record, the one that drops out,
                // becomes the new spare and is removed, bringing the size back to five.
                newEntry = (ScoreRecord)scores.lastElement();
                scores.removeElementAt(scores.size() - 1);
                dirty = true;
                canUpload = 1;
            }
        }
    }

    public void show() {
        // A Command's label is fixed, so after a language change the old commands are detached
        // from every form before new ones are built; otherwise the forms would keep the
        // old-language commands next to the new.
        if (languageIndex != ResourceStore.languageIndex) {
            removeAllCommands();
            languageIndex = ResourceStore.languageIndex;
            createCommands();
            updateLabels();
            addAllCommands();
        }
        if (selectedIndex != -1) {
            state = STATE_INITIALS;
            // The initials form shows the text at index 30, the new row's score text and the
            // initials field.
            display.setDisplayable(initialsForm);
            ScoreRecord current = (ScoreRecord)scores.elementAt(selectedIndex);
            clearForm(initialsForm);
            initialsForm.append(ResourceStore.strings[30]);
            initialsForm.append(current.scoreText);
            initialsForm.append(initialsField);
            blinkTask = new TickTask(this);
            // Runs blinkTask every 300 ms, starting at once.
            ResourceStore.timer.schedule(blinkTask, 0L, 300L);
        } else {
            showTable();
        }
    }

    /**
     * Looks only at the first record: the table counts as empty when its score is 0 or less.
     */
    private boolean hasNoScores() {
        ScoreRecord leader = (ScoreRecord)scores.firstElement();
        if (leader.score <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Always strips the three table commands from the canvas; only the sending, cancelled and demo
     * states then set up a view, and any other value is only recorded.
     */
    private void setState(int newState) {
        state = newState;
        display.removeCommand(backCommand);
        display.removeCommand(uploadCommand);
        display.removeCommand(resetCommand);
        if (state == STATE_SENDING) {
            clearForm(sendingForm);
            sendingForm.removeCommand(okCommand);
            sendingForm.removeCommand(backCommand);
            // While sending, the form offers only cancelUploadCommand; the cancelled form offers
            // ok and back instead, both of which lead to showTable.
            sendingForm.addCommand(cancelUploadCommand);
            sendingForm.setTitle(ResourceStore.strings[54]);
            sendingForm.append(ResourceStore.strings[55]);
            display.setDisplayable(sendingForm);
        } else if (state == STATE_CANCELLED) {
            sendingForm.removeCommand(cancelUploadCommand);
            sendingForm.removeCommand(backCommand);
            clearForm(sendingForm);
            sendingForm.addCommand(okCommand);
            sendingForm.addCommand(backCommand);
            sendingForm.setTitle(ResourceStore.strings[56]);
            sendingForm.append(ResourceStore.strings[57]);
            display.setDisplayable(sendingForm);
        } else if (state == STATE_DEMO) {
            display.addCommand(backCommand);
            display.setDisplayable(display);
        }
    }

    /**
     * Removing before adding keeps each command on the canvas at most once, since showTable is
     * reached from many paths.
     */
    private void showTable() {
        state = STATE_TABLE;
        display.removeCommand(backCommand);
        display.removeCommand(uploadCommand);
        display.removeCommand(resetCommand);
        display.addCommand(backCommand);
        // The canvas's commands come here while the table is shown; back in table state hands the
        // listener back to the canvas.
        display.setCommandListener(this);
        if (canUpload == 1) {
            display.addCommand(uploadCommand);
        }
        if (!hasNoScores()) {
            display.addCommand(resetCommand);
        }
        display.setDisplayable(display);
    }

    /**
     * The same Command objects sit on several forms, so state decides what back, yes, no and ok
     * mean.
     */
    public void commandAction(Command command, Displayable form) {
        if (command == backCommand) {
            if (state == STATE_TABLE) {
                display.removeCommand(backCommand);
                display.removeCommand(uploadCommand);
                display.removeCommand(resetCommand);
                // Stops the blink and clears selectedIndex, so the next show opens the table
                // rather than the initials form.
                cancelTimer();
                display.setCommandVisible(true);
                display.setCommandListener(display);
                display.switchScreen(0);
            } else if (state == STATE_UPLOAD_HELP) {
                state = STATE_UPLOAD;
                display.setDisplayable(uploadForm);
            } else if (state == STATE_SENDING) {
                // cancel reports result 2 through showResult, which moves to the cancelled form.
                submitter.cancel();
            } else if (state == STATE_CANCELLED) {
                showTable();
            }
        } else if (command == resetCommand) {
            state = STATE_RESET;
            display.setDisplayable(resetForm);
        } else if (command == yesCommand || command == noCommand) {
            if (state == STATE_RESET) {
                if (command == yesCommand) {
                    resetScores();
                    cancelTimer();
                }
                showTable();
            } else if (state == STATE_RESULT) {
                // Yes and no reach this state only after a 401 answer; yes reopens the upload form
                // so name and password can be typed again.
                if (command == yesCommand) {
                    display.setDisplayable(uploadForm);
                } else {
                    showTable();
                }
            }
        } else if (command == uploadCommand) {
            state = STATE_UPLOAD;
            display.setDisplayable(uploadForm);
        } else if (command == sendCommand) {
            // The sending form is shown first, before the network thread starts.
            setState(STATE_SENDING);
            playerName = nameField.getString();
            if (playerName.indexOf('\f') >= 0) {
                playerName = stripFormFeeds(playerName);
            }
            password = passwordField.getString();
            if (password.indexOf('\f') >= 0) {
                password = stripFormFeeds(password);
            }
            // The password field is emptied once read, so the form shows it blank next time; the
            // name is kept in playerName and refilled by refreshUploadForm.
            passwordField.setString("");
            // One submitter is created on the first send and reused after that.
            if (submitter == null) {
                submitter = new HttpSubmitter(this);
            }
            submitter.submitAsync(scores, playerName, password, ResourceStore.strings[52]);
        } else if (command == helpCommand) {
            state = STATE_UPLOAD_HELP;
            display.setDisplayable(uploadHelpForm);
        } else if (command == cancelUploadCommand || command == okCommand) {
            // Ok and cancel-upload stop a running transfer; in every other state they return to
            // the table.
            if (state == STATE_SENDING) {
                submitter.cancel();
            } else if (state == STATE_CANCELLED) {
                showTable();
            } else {
                showTable();
            }
        } else if (command == submitCommand) {
            String input = initialsField.getString();
            if (input.indexOf('\f') >= 0) {
                input = stripFormFeeds(input);
            }
            ((ScoreRecord)scores.elementAt(selectedIndex)).name = input;
            showTable();
        }
        display.repaint();
    }

    /**
     * Result codes come from HttpSubmitter: 0 an answer arrived, 1 the transfer failed, 2 it was
     * cancelled; 0 and 1 arrive on the submitter's own thread.
     */
    public void showResult(int result) {
        if (result == 2) {
            setState(STATE_CANCELLED);
            return;
        }
        state = STATE_RESULT;
        resetResultForm();
        if (result == 0) {
            // Status 200 shows the position the server sent and clears canUpload, so the same
            // table is not offered for upload again.
            if (HttpSubmitter.responseCode == 200) {
                resultForm.setTitle(ResourceStore.menuTitle);
                resultForm.append(ResourceStore.strings[47]);
                resultForm.append(HttpSubmitter.positionValue);
                resultForm.addCommand(okCommand);
                canUpload = 0;
            } else if (HttpSubmitter.responseCode == 401) {
                resultForm.setTitle(ResourceStore.menuFooter);
                resultForm.append(ResourceStore.strings[46]);
                resultForm.addCommand(yesCommand);
                resultForm.addCommand(noCommand);
            } else {
                resultForm.setTitle(ResourceStore.menuHelp);
                resultForm.append(ResourceStore.strings[48]);
                resultForm.addCommand(okCommand);
            }
            // Server texts are stored for the current language only; they are null when the answer
            // had none, and the default strings then stay in use.
            helpTexts[ResourceStore.languageIndex] = HttpSubmitter.helpInfo;
            loginTexts[ResourceStore.languageIndex] = HttpSubmitter.loginInfo;
            // A serial sent by the server is adopted; without one, the stored serial is put back
            // into the static field so the next request carries it.
            if (HttpSubmitter.serialValue != null) {
                serial = HttpSubmitter.serialValue;
            } else {
                HttpSubmitter.serialValue = serial;
            }
            refreshUploadForm();
            refreshUploadHelpForm();
            dirty = true;
        } else {
            resultForm.setTitle(ResourceStore.menuHelp);
            resultForm.append(ResourceStore.strings[48]);
            resultForm.addCommand(okCommand);
        }
        display.setDisplayable(resultForm);
    }

    /**
     * Deleting from the end keeps the remaining indices valid: a form of size 3 deletes items 2,
     * 1, 0.
     */
    private void clearForm(Form form) {
        for (int i = form.size() - 1; i >= 0; i--) {
            form.delete(i);
        }
    }

    private void resetResultForm() {
        clearForm(resultForm);
        resultForm.removeCommand(okCommand);
        resultForm.removeCommand(yesCommand);
        resultForm.removeCommand(noCommand);
    }

    private void refreshUploadForm() {
        String label;
        if (loginTexts[ResourceStore.languageIndex] == null) {
            label = ResourceStore.strings[50];
        } else {
            label = loginTexts[ResourceStore.languageIndex];
        }
        clearForm(uploadForm);
        uploadForm.append(label);
        uploadForm.append(nameField);
        uploadForm.append(passwordField);
        // playerName, last sent or loaded, refills the name field so it need not be typed again.
        if (playerName != null) {
            nameField.setString(playerName);
        }
    }

    private void refreshUploadHelpForm() {
        String note;
        if (helpTexts[ResourceStore.languageIndex] == null) {
            note = ResourceStore.strings[49];
        } else {
            note = helpTexts[ResourceStore.languageIndex];
        }
        clearForm(uploadHelpForm);
        uploadHelpForm.append(note);
    }

    /**
     * Records are reset in place, so the vector keeps its five objects; canUpload drops to 0 as
     * there is nothing left to upload.
     */
    public void resetScores() {
        for (int i = 0; i < MAX_SCORES; i++) {
            ((ScoreRecord)scores.elementAt(i)).reset();
        }
        dirty = true;
        canUpload = 0;
    }

    public void handleKey(int code) {
    }

    public void keyReleased(int code) {
    }

    /**
     * Every other state shows a Form in place of the canvas, so only the table is drawn here.
     */
    public void paint(Graphics g) {
        if (state != STATE_TABLE) {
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

    /**
     * The title and the three headings are each drawn twice, dark at the position and white one
     * pixel right and down, giving a shadow.
     */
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
        // Rows are 21 pixels apart, starting from the positions in choicePositions.
        int y = 21;
        int count = scores.size();
        int numberX = ResourceStore.choicePositions[0][0];
        int numberY = ResourceStore.choicePositions[0][1];
        int nameX = ResourceStore.choicePositions[1][0];
        int nameY = ResourceStore.choicePositions[1][1];
        int scoreX = ResourceStore.choicePositions[2][0];
        int scoreY = ResourceStore.choicePositions[2][1];
        g.setFont(ResourceStore.tinyBoldFont);
        for (int i = 0; i < count; i++) {
            ScoreRecord current = (ScoreRecord)scores.elementAt(i);
            g.setColor(0x00ffffff);
            if (i == selectedIndex) {
                // Each paint moves the highlighted row to the next colour: colorIndex 2 draws red,
                // then 3 wraps to 0, so repaints cycle white, yellow, red.
                g.setColor(COLORS[colorIndex]);
                colorIndex++;
                if (colorIndex >= COLORS.length) {
                    colorIndex = 0;
                }
            }
            // 49 + i gives the characters '1' to '5' as row numbers.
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

    /**
     * Writes canUpload, then score, rank and name for each record, then serial, the two login
     * texts, the two help texts and the player name; load reads them back in this same order.
     */
    public void save() {
        if (!dirty) {
            return;
        }
        ResourceStore.beginWrite();
        ResourceStore.writeInt(canUpload);
        for (int i = 0; i < MAX_SCORES; i++) {
            ScoreRecord current = (ScoreRecord)scores.elementAt(i);
            ResourceStore.writeInt(current.score);
            ResourceStore.writeInt(current.rank);
            ResourceStore.writeString(nonNull(current.name));
        }
        ResourceStore.writeString(nonNull(serial));
        // A missing text is written as a single space, which load throws away because it keeps
        // only strings longer than two characters; a null serial or name becomes an empty string,
        // which load skips.
        if (loginTexts[0] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(loginTexts[0]));
        }
        if (loginTexts[1] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(loginTexts[1]));
        }
        if (helpTexts[0] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(helpTexts[0]));
        }
        if (helpTexts[1] == null) {
            ResourceStore.writeString(nonNull(" "));
        } else {
            ResourceStore.writeString(nonNull(helpTexts[1]));
        }
        ResourceStore.writeString(nonNull(playerName));
        // Record 3 of the same store whose record 1 MainMenu uses for the language.
        ResourceStore.writeRecord("blackdeal.dat", 3);
    }

    public void load() {
        // When the record cannot be read, the empty table built in the constructor stays.
        if (!ResourceStore.readRecord("blackdeal.dat", 3)) {
            return;
        }
        canUpload = ResourceStore.readInt();
        for (int i = 0; i < MAX_SCORES; i++) {
            ScoreRecord current = (ScoreRecord)scores.elementAt(i);
            int score = ResourceStore.readInt();
            // the stored rank is read and discarded
            ResourceStore.readInt();
            current.set(ResourceStore.readString(), score);
        }
        String profile = ResourceStore.readString();
        if (profile != null && profile.length() != 0) {
            serial = profile;
            HttpSubmitter.serialValue = serial;
        }
        String english = ResourceStore.readString();
        // The length test drops the one-space placeholder that save writes for a missing text:
        // length 1 is not above 2.
        if (english != null && english.length() != 0 && english.length() > 2) {
            loginTexts[0] = english;
        }
        String other = ResourceStore.readString();
        if (other != null && other.length() != 0 && other.length() > 2) {
            loginTexts[1] = other;
        }
        String rule1 = ResourceStore.readString();
        if (rule1 != null && rule1.length() != 0 && rule1.length() > 2) {
            helpTexts[0] = rule1;
        }
        String rule2 = ResourceStore.readString();
        if (rule2 != null && rule2.length() != 0 && rule2.length() > 2) {
            helpTexts[1] = rule2;
        }
        String saved = ResourceStore.readString();
        if (saved != null && saved.length() != 0) {
            playerName = saved;
        }
        // The forms are rebuilt only when a stored server text exists for the current language;
        // otherwise they keep the defaults that updateLabels put in.
        if (loginTexts[ResourceStore.languageIndex] != null) {
            refreshUploadForm();
        }
        if (helpTexts[ResourceStore.languageIndex] != null) {
            refreshUploadHelpForm();
        }
    }

    private String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Detaches each form's commands and empties it; emptying resetForm matters because
     * addAllCommands appends its prompt again.
     */
    private void removeAllCommands() {
        if (initialsForm != null) {
            initialsForm.removeCommand(submitCommand);
            clearForm(initialsForm);
        }
        if (uploadForm != null) {
            uploadForm.removeCommand(sendCommand);
            uploadForm.removeCommand(helpCommand);
            uploadForm.removeCommand(cancelUploadCommand);
            clearForm(uploadForm);
        }
        if (uploadHelpForm != null) {
            uploadHelpForm.removeCommand(backCommand);
            clearForm(uploadHelpForm);
        }
        if (resetForm != null) {
            resetForm.removeCommand(yesCommand);
            resetForm.removeCommand(noCommand);
            clearForm(resetForm);
        }
        if (resultForm != null) {
            resetResultForm();
        }
        if (sendingForm != null) {
            sendingForm.removeCommand(okCommand);
            sendingForm.removeCommand(cancelUploadCommand);
            sendingForm.removeCommand(backCommand);
            clearForm(sendingForm);
        }
    }

    private void addAllCommands() {
        initialsForm.addCommand(submitCommand);
        initialsForm.setCommandListener(this);
        uploadForm.addCommand(sendCommand);
        uploadForm.addCommand(helpCommand);
        uploadForm.addCommand(cancelUploadCommand);
        uploadForm.setCommandListener(this);
        uploadHelpForm.addCommand(backCommand);
        uploadHelpForm.setCommandListener(this);
        // The result and sending forms get only the listener here; their commands are added case
        // by case in showResult and setState.
        resultForm.setCommandListener(this);
        sendingForm.setCommandListener(this);
        resetForm.addCommand(yesCommand);
        resetForm.addCommand(noCommand);
        resetForm.setCommandListener(this);
        resetForm.append(ResourceStore.strings[43]);
    }

    /**
     * Repaints only while the table is shown.
     */
    public void onUpdate() {
        if (state == STATE_TABLE) {
            display.repaint();
        }
    }

    /**
     * Copies the string without its form-feed characters, keeping the order of the rest.
     */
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

    /**
     * Setting selectedIndex to -1 ends the highlight and makes the next show open the table
     * directly.
     */
    private void cancelTimer() {
        selectedIndex = -1;
        if (blinkTask != null) {
            blinkTask.cancel();
            blinkTask = null;
        }
    }
}
