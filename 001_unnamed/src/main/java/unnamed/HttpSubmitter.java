package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Uploads the high score table to the high score server, on a thread of its
 * own, and reports to HighScoreScreen.showResult: 0 when an answer came, 1 when
 * the transfer failed, 2 when it was cancelled.
 * The request is a POST of "key=value" lines: game, version, model, serial,
 * name, password, extra, then score1/name1 to score5/name5. The answer is the
 * HTTP status and lines of the same kind: position, serial, help, login.
 */
public class HttpSubmitter implements Runnable
{
    public static String serverUrl;
    public static String userAgent;
    public static int responseCode;
    public static String positionValue = "";
    public static String helpInfo;
    public static String loginInfo;
    public static String serialValue;

    private HighScoreScreen screen;
    private String request;
    private HttpConnection connection;
    private boolean cancelled;

    public HttpSubmitter(HighScoreScreen screen)
    {
        this.screen = screen;
    }

    /**
     * The body is built on the calling thread from the scores as they are now, and then each call
     * sends it on a new thread.
     */
    public void submitAsync(Vector scores, String name, String password, String extra)
    {
        StringBuffer body = new StringBuffer();
        line(body, "game", ResourceStore.gameName);
        line(body, "version", ResourceStore.gameVersion);
        line(body, "model", ResourceStore.model);
        line(body, "serial", serialValue);
        line(body, "name", name);
        line(body, "password", password);
        line(body, "extra", extra);
        for (int i = 0; i < scores.size(); i++)
        {
            ScoreRecord record = (ScoreRecord) scores.elementAt(i);
            line(body, "score" + (i + 1), Integer.toString(record.score));
            line(body, "name" + (i + 1), record.name);
        }
        request = body.toString();
        // Clearing the flag lets one submitter be used again after a cancel.
        cancelled = false;
        new Thread(this).start();
    }

    /**
     * A null value writes no line at all. Newlines in a value become spaces, so a value cannot
     * split into two lines: "a\nb" is sent as "name=a b".
     */
    private static void line(StringBuffer body, String key, String value)
    {
        if (value != null)
        {
            body.append(key).append('=').append(value.replace('\n', ' ')).append('\n');
        }
    }

    public void run()
    {
        // The result stays 1 unless the whole exchange finished.
        int result = 1;
        try
        {
            connection = (HttpConnection) Connector.open(serverUrl);
            connection.setRequestMethod(HttpConnection.POST);
            if (userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(request.getBytes("UTF-8"));
            out.close();
            responseCode = connection.getResponseCode();
            readAnswer();
            result = 0;
        }
        catch (Exception e)
        {
            // the transfer failed, or cancel() closed the connection
        }
        close();
        // After a cancel nothing is reported here, because cancel() has already told the screen.
        // showResult runs while this submitter's lock is held.
        synchronized (this)
        {
            if (!cancelled)
            {
                screen.showResult(result);
            }
        }
    }

    private void readAnswer()
    {
        // The answer fields are cleared first, so nothing from an earlier answer carries over.
        // serialValue is not cleared.
        positionValue = "";
        helpInfo = null;
        loginInfo = null;
        String text;
        try
        {
            InputStream in = connection.openInputStream();
            StringBuffer buffer = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
            {
                // Each byte becomes one char. Re-encoding as ISO-8859-1 then gives the original
                // bytes back for the UTF-8 decode: bytes C3 A9 turn into "é".
                buffer.append((char) c);
            }
            in.close();
            text = new String(buffer.toString().getBytes("ISO-8859-1"), "UTF-8");
        }
        catch (Exception e)
        {
            // an answer without a body, as a refusal may be
            return;
        }
        String[] lines = ResourceStore.split(text, "\n");
        for (int i = 0; i < lines.length; i++)
        {
            // Lines without '=' are skipped, and the value is everything after the first '=', so
            // it may hold '=' itself. Unknown keys are ignored.
            int equals = lines[i].indexOf('=');
            if (equals < 0)
            {
                continue;
            }
            String key = lines[i].substring(0, equals);
            String value = lines[i].substring(equals + 1);
            if (key.equals("position"))
            {
                positionValue = value;
            }
            else if (key.equals("serial"))
            {
                serialValue = value;
            }
            else if (key.equals("help"))
            {
                helpInfo = value;
            }
            else if (key.equals("login"))
            {
                loginInfo = value;
            }
        }
    }

    /** Stops the transfer; the screen hears of it at once. */
    public void cancel()
    {
        synchronized (this)
        {
            cancelled = true;
        }
        close();
        // Reported on the caller's thread, after the connection is closed.
        screen.showResult(2);
    }

    private void close()
    {
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
            // already closed
        }
    }
}
