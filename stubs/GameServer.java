// A plain stand-in for the app's game server, which these machines do not have. JDK only.
// Start: java stubs/GameServer.java [port]  (127.0.0.1, port 8080 unless given)
// It answers any path: GET starts a game (no g or m) or plays m on game g; POST .../crashreport prints the report.
// The player is x; the stand-in answers with an o on the first empty cell.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
    static final Map<String, char[]> boards = new HashMap<>();
    static final Map<String, String> results = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String reply;
        if (path.endsWith("/crashreport")) {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = "report received";
        } else {
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            reply = play(params.get("g"), params.get("m"));
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String play(String g, String m) {
        if (g == null && m == null) {
            g = "G" + (boards.size() + 1);
            char[] board = new char[64];
            Arrays.fill(board, '_');
            boards.put(g, board);
            return json(g, board, null);
        }
        char[] board = boards.get(g);
        if (board == null) return json(g, null, "Unknown game");
        if (results.containsKey(g)) return json(g, board, results.get(g));
        int cell;
        try {
            cell = Integer.parseInt(m);
        } catch (NumberFormatException e) {
            cell = -1;
        }
        if (cell < 0 || cell > 63) return json(g, board, "No such cell");
        if (board[cell] != '_') return json(g, board, "Cell taken");
        board[cell] = 'x';
        if (five(board, 'x')) results.put(g, "You win");
        else {
            int o = new String(board).indexOf('_');
            if (o >= 0) board[o] = 'o';
            if (five(board, 'o')) results.put(g, "You lose");
        }
        return json(g, board, results.get(g));
    }

    /** True when c stands five times in a row: across, down or along either diagonal. */
    static boolean five(char[] board, char c) {
        int[][] steps = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        for (int i = 0; i < 64; i++) {
            for (int[] step : steps) {
                int n = 0;
                for (int x = i % 8, y = i / 8; x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == c; x += step[0], y += step[1]) n++;
                if (n >= 5) return true;
            }
        }
        return false;
    }

    static String json(String g, char[] board, String error) {
        StringBuilder s = new StringBuilder("{\"g\":\"" + g + "\"");
        if (board != null) {
            s.append(",\"f\":[");
            for (int i = 0; i < 64; i++) s.append(i == 0 ? "\"" : ",\"").append(board[i]).append('"');
            s.append(']');
        }
        if (error != null) s.append(",\"error\":\"").append(error).append('"');
        return s.append('}').toString();
    }
}
