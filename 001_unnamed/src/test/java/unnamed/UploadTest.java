/*
 * Checks high score uploads against a HighscoreServer on a free local port, whose URL reaches the
 * MIDlet as the UploadURL line of the descriptor that Table.start builds. Each test scores a
 * finished game and fills the upload form with a name and password. It then checks the reply form
 * and the values HttpSubmitter keeps: serial, login and help texts, and the response code. The
 * last test runs without a server: first against a closed port, then against a socket that accepts
 * and never answers, so the request can be cancelled while it waits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import harness.Phone;
import highscore.HighscoreServer;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

public class UploadTest {
    private HttpServer server;
    private Table table;

    @After
    public void stopTheServer() {
        // The server exists only in tests that called bootWithServer.
        if (server != null) {
            server.stop(0);
        }
    }

    private void bootAgainst(String url) throws Exception {
        table = Table.start("UploadURL: " + url);
        table.chooseEnglish();
        // Confirms the descriptor line reached HttpSubmitter before anything is sent.
        assertEquals(url, HttpSubmitter.serverUrl);
    }

    private void bootWithServer() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        server = HighscoreServer.start(0);
        bootAgainst("http://localhost:" + server.getAddress().getPort() + "/highscore");
    }

    /** Ends a new game at once: its 1000 go into the high scores under the given initials. */
    private void scoreAGame(String initials) throws Exception {
        table.newGame();
        Phone.command("Back");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Table.waitForTitle("Initials");
        ((TextField) ((Form) Phone.current()).get(2)).setString(initials);
        Phone.command("OK");
    }

    private void upload(String name, String password) throws Exception {
        Phone.command("Upload");
        // Item 1 of the upload form is the name and item 2 the password.
        Form form = (Form) Phone.current();
        ((TextField) form.get(1)).setString(name);
        ((TextField) form.get(2)).setString(password);
        Phone.command("OK");
    }

    private static String answer() {
        Form form = (Form) Phone.current();
        // Joins the two texts of the reply; for example, "Your place:" and "1" give "Your place:
        // 1".
        return ((StringItem) form.get(0)).getText() + " " + ((StringItem) form.get(1)).getText();
    }

    @Test
    public void theServerPlacesTheUploadAndKnowsThePlayerAgain() throws Exception {
        bootWithServer();
        scoreAGame("ANN");
        upload("ann", "secret");
        Table.waitForTitle("Accepted");
        assertEquals("Your place: 1", answer());
        // The first player the server sees gets serial S1, and the second gets S2.
        assertEquals("S1", HttpSubmitter.serialValue);
        assertEquals("Signed in as ann", HttpSubmitter.loginInfo);
        Phone.command("OK");
        assertSame(table.canvas, Phone.current());
        Phone.command("Back");

        scoreAGame("BOB");
        upload("bob", "pw");
        Table.waitForTitle("Accepted");
        // Both scores are 1000, so the second upload also ranks first.
        assertEquals("a second player with the same best shares no better place", "Your place: 1", answer());
        assertEquals("S2", HttpSubmitter.serialValue);
        assertEquals("2 players hold high scores here.", HttpSubmitter.helpInfo);
        Phone.command("OK");
        Phone.command("Back");

        scoreAGame("ANN");
        upload("ann", "secret");
        Table.waitForTitle("Accepted");
        // Uploading again as ann returns ann's serial, which the high score screen keeps.
        assertEquals("the serial comes back", "S1", HttpSubmitter.serialValue);
        assertEquals("S1", Phone.get(table.canvas.highScoreScreen, "serial"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndYesReturnsToTheForm() throws Exception {
        bootWithServer();
        scoreAGame("ANN");
        upload("ann", "secret");
        Table.waitForTitle("Accepted");
        Phone.command("OK");
        Phone.command("Back");
        scoreAGame("ANN");
        upload("ann", "guess");
        Table.waitForTitle("Wrong password");
        // The refused password shows as HTTP 401 and the "Wrong password" form.
        assertEquals(401, HttpSubmitter.responseCode);
        // Yes returns to the upload form, and Cancel there leaves for the canvas.
        Phone.command("Yes");
        assertEquals("Upload", Table.title());
        Phone.command("Cancel");
        assertSame(table.canvas, Phone.current());
    }

    @Test
    public void noServerGivesTheErrorAndCancelStopsTheWait() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port where nothing listens, so the upload
        // fails with the error form.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        bootAgainst("http://localhost:" + port + "/highscore");
        scoreAGame("ANN");
        upload("ann", "secret");
        Table.waitForTitle("Error");
        Phone.command("OK");
        assertSame(table.canvas, Phone.current());

        // Now the port accepts connections but never answers, so the upload stays on "Sending".
        try (ServerSocket silent = new ServerSocket(port)) {
            upload("ann", "secret");
            assertEquals("Sending", Table.title());
            // Accepting holds the connection open while Cancel is pressed.
            try (Socket waiting = silent.accept()) {
                Phone.command("Cancel");
                Table.waitForTitle("Cancelled");
            }
        }
        Phone.command("OK");
        assertSame(table.canvas, Phone.current());
    }
}
