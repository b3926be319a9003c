/*
 * Keeps the state that the screens share in static fields: the texts of one language read from a
 * classpath file, fonts, score table coordinates, one Timer, a short tone and vibration, and a
 * small serializer for the record store. Record input and output each go through a single static
 * stream, so calls must come in order. readRecord loads one record, and then readInt, readString
 * and readIntArray consume it field by field. beginWrite starts a buffer that the write methods
 * fill and that writeRecord stores. Starting a new read or write sequence drops whatever the
 * previous one left.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds everything the screens share: the texts of the current language,
 * fonts, the score table layout, the timer, sound and vibration, the
 * application properties and the record store helpers.
 */
public class ResourceStore
{
    /** Number of indexed texts at the top of each /strings<language>.txt file. */
    private static final int STRING_COUNT = 58;

    /**
     * Picks the file loadStrings reads: 1 reads /strings1.txt, so set it before calling
     * loadStrings.
     */
    public static int languageIndex = 0;
    public static String[] strings;
    public static String[] helpLines;
    /**
     * Taken from the line right after the 58 indexed texts; menuFooter and menuHelp take the two
     * lines after it.
     */
    public static String menuTitle;
    public static String menuFooter;
    public static String menuHelp;

    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font tinyBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Score table: where the headings stand, and where the number, name and score columns start. */
    public static final int[][] lockPositions = {{8, 26}, {30, 26}, {120, 26}};
    /**
     * Same {x, y} layout as the row above, 22 pixels lower, with the last column at 166 instead of
     * 120.
     */
    public static final int[][] choicePositions = {{10, 48}, {30, 48}, {166, 48}};

    /**
     * Built when the class loads; startTimer only replaces it after the field has been set to
     * null.
     */
    public static Timer timer = new Timer();

    public static String gameName;
    public static String gameVersion;
    public static String model;

    /**
     * Needed by vibrate, which does nothing until setMidlet has run.
     */
    private static MIDlet midlet;
    /**
     * Cursor over the record last loaded by readRecord; each read method moves it forward.
     */
    private static DataInputStream input;
    /**
     * Set by beginWrite; writeRecord stores its bytes.
     */
    private static ByteArrayOutputStream output;
    private static DataOutputStream outputData;

    public static void setMidlet(MIDlet m)
    {
        midlet = m;
    }

    public static void startTimer()
    {
        if (timer == null)
        {
            timer = new Timer();
        }
    }

    /**
     * Reads /strings<languageIndex>.txt: the indexed texts, one a line,
     * then the titles of the upload answer (accepted, wrong password, error),
     * then the help lines.
     */
    public static void loadStrings()
    {
        // The file needs at least 61 lines (58 texts and three titles); with fewer, the copies
        // below throw ArrayIndexOutOfBoundsException.
        String[] lines = split(readText("/strings" + languageIndex + ".txt"), "\n");
        strings = new String[STRING_COUNT];
        System.arraycopy(lines, 0, strings, 0, STRING_COUNT);
        menuTitle = lines[STRING_COUNT];
        menuFooter = lines[STRING_COUNT + 1];
        menuHelp = lines[STRING_COUNT + 2];
        // Every line after the three titles is help, so a 70-line file gives 70 - 58 - 3 = 9 help
        // lines; a trailing newline adds no empty line because split drops it.
        helpLines = new String[lines.length - STRING_COUNT - 3];
        System.arraycopy(lines, STRING_COUNT + 3, helpLines, 0, helpLines.length);
    }

    private static String readText(String name)
    {
        StringBuffer text = new StringBuffer();
        try
        {
            // A missing resource gives null here, and the reader constructor then throws, so the
            // method returns an empty text.
            InputStream in = ResourceStore.class.getResourceAsStream(name);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1)
            {
                // Dropping carriage returns lets files with \r\n line ends split on \n alone.
                if (c != '\r')
                {
                    text.append((char) c);
                }
            }
            reader.close();
        }
        catch (Exception e)
        {
            // On any failure, the characters read so far are still returned.
            e.printStackTrace();
        }
        return text.toString();
    }

    /** Splits the text at each separator; a separator at the very end gives no empty piece. */
    public static String[] split(String text, String separator)
    {
        Vector pieces = new Vector();
        int start = 0;
        int end;
        // Traced for "a\n\nb": end 1 gives "a", end 2 gives the empty piece between the
        // separators, and the tail "b" is added below, so inner empty pieces are kept.
        while ((end = text.indexOf(separator, start)) != -1)
        {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        // Only text after the last separator is added here, which is why a trailing separator
        // yields no empty piece.
        if (start < text.length())
        {
            pieces.addElement(text.substring(start));
        }
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    public static void playBeep()
    {
        try
        {
            // The MMAPI arguments are a MIDI note number, a duration of 150 ms and a volume of 80
            // on the 0 to 100 scale; playTone throws MediaException where tones can't be played.
            Manager.playTone(76, 150, 80);
        }
        catch (Exception e)
        {
            // no sound on this phone
        }
    }

    public static void vibrate()
    {
        if (midlet != null)
        {
            // Vibrates for 200 ms; on a phone without a vibrator the call returns false and
            // nothing happens.
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    /** Opens the record store, creating it with empty records 1 to 3 where they are missing. */
    public static void ensureRecordStore(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // getNextRecordID is the id the next addRecord will receive, so on a new store this
            // adds records 1, 2 and 3; writeRecord relies on those ids existing.
            while (store.getNextRecordID() <= 3)
            {
                // This adds an empty record, which readRecord reports as holding nothing.
                store.addRecord(null, 0, 0);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Opens record id for readInt, readString and readIntArray; false when it holds nothing. */
    public static boolean readRecord(String name, int id)
    {
        try
        {
            // With true, a missing store is created, so a first read finds no record and returns
            // false rather than failing on the open.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data;
            try
            {
                // Returns null for a record with no data; an unknown id throws and ends in the
                // outer catch.
                data = store.getRecord(id);
            }
            finally
            {
                // Closing in finally keeps the store from staying open when getRecord throws.
                store.closeRecordStore();
            }
            if (data == null || data.length == 0)
            {
                return false;
            }
            // Replaces the shared cursor, so anything unread from the previous record is dropped.
            input = new DataInputStream(new ByteArrayInputStream(data));
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static int readInt()
    {
        try
        {
            // Gives 0 past the end of the data, or before any readRecord, since the null stream
            // throws and is caught here.
            return input.readInt();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String readString()
    {
        try
        {
            return input.readUTF();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static int[] readIntArray()
    {
        // This is the length prefix written by writeIntArray; a failed read gives 0 and an empty
        // array.
        int[] values = new int[readInt()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = readInt();
        }
        return values;
    }

    public static void beginWrite()
    {
        // Each call starts an empty buffer, so values written but never stored are lost.
        output = new ByteArrayOutputStream();
        outputData = new DataOutputStream(output);
    }

    public static void writeInt(int value)
    {
        try
        {
            outputData.writeInt(value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeString(String value)
    {
        try
        {
            outputData.writeUTF(value);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void writeIntArray(int[] values)
    {
        // The count goes first, as readIntArray expects: {1, 5, 5} is stored as the ints 3, 1, 5,
        // 5, 16 bytes in all.
        writeInt(values.length);
        for (int i = 0; i < values.length; i++)
        {
            writeInt(values[i]);
        }
    }

    /** Stores what was written since beginWrite() as record id. */
    public static void writeRecord(String name, int id)
    {
        try
        {
            // Makes sure ids 1 to 3 exist, since setRecord only overwrites an existing record; ids
            // above 3 are never created here.
            ensureRecordStore(name);
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Holds everything written since the last beginWrite; if beginWrite never ran, output
            // is null and the exception is printed.
            byte[] data = output.toByteArray();
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
