/*
 * Stand-in for BlackDeal's high score server, so that the upload can be tried on this machine.
 * It is not the real server: it keeps its players in memory while it runs.
 * Start it with:  java stubs/highscore/HighscoreServer.java [port]   (port 8080 unless given; BlackDeal's UploadURL points there)
 *
 * It takes the "key=value" lines that unnamed.HttpSubmitter posts. The first upload of a name registers
 * its password and gives it a serial; a wrong password gets 401. It keeps each player's best score and
 * answers with the place of that score among all players, the serial, and short help and login texts.
 */
package highscore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HighscoreServer {
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> serials = new HashMap<>();
    private final Map<String, Integer> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("high score stand-in on http://localhost:" + server.getAddress().getPort() + "/highscore");
    }

    /** Serves /highscore on this machine; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HighscoreServer scores = new HighscoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/highscore", exchange -> scores.handle(exchange));
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String line : read(exchange.getRequestBody()).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                request.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        String name = request.getOrDefault("name", "").trim();
        String password = request.getOrDefault("password", "");
        boolean german = "de".equals(request.get("extra"));
        if (name.isEmpty()) {
            answer(exchange, 400, "");
            return;
        }
        if (passwords.containsKey(name) && !passwords.get(name).equals(password)) {
            answer(exchange, 401, "");
            return;
        }
        passwords.putIfAbsent(name, password);
        serials.putIfAbsent(name, "S" + (serials.size() + 1));
        int sent = 0;
        for (int i = 1; request.containsKey("score" + i); i++) {
            sent = Math.max(sent, Integer.parseInt(request.get("score" + i).trim()));
        }
        best.merge(name, sent, Math::max);
        int mine = best.get(name);
        long place = 1 + best.values().stream().filter(score -> score > mine).count();
        answer(exchange, 200, "position=" + place + "\nserial=" + serials.get(name)
                + "\nhelp=" + (german ? best.size() + " Spieler haben hier Bestwerte." : best.size() + " players hold high scores here.")
                + "\nlogin=" + (german ? "Angemeldet als " : "Signed in as ") + name + "\n");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
