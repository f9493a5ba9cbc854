/*
 * Stand-in for the servers that the More games screen talks to and that can't be had here: the game
 * list server and its second server, the click server, the stat server and the icon host. It serves,
 * on 127.0.0.1, the catalogue file that it is given, read anew on each request: a JSON array of games,
 * or a {"gameurl": ...} object. The system properties in pom.xml and the manifest's pt_stat_url point
 * the app at it. It runs in the tests' class path, where org.json is Android's.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** Each request that reached the server, as its path, a space and its body. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static HttpServer start(String catalogue, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, Files.readString(Paths.get(catalogue)), port);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, String catalogue, int port) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        if (path.startsWith("/list/") || path.startsWith("/list2/")) {
            // A game list gets each game's downloadUrl pointed at this server's click address.
            if (catalogue.trim().startsWith("[")) {
                JSONArray games = new JSONArray(catalogue);
                for (int i = 0; i < games.length(); i++) {
                    JSONObject game = games.getJSONObject(i);
                    game.put("downloadUrl", "http://127.0.0.1:" + port + "/click/" + game.optString("game_id"));
                }
                catalogue = games.toString();
            }
            send(exchange, 200, catalogue.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/click/")) {
            JSONArray games = new JSONArray(catalogue);
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                if (path.equals("/click/" + game.optString("game_id"))) {
                    String storeUrl = "market://details?id=" + game.getString("packageName");
                    send(exchange, 200, storeUrl.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, new byte[0]);
        } else if (path.equals("/stat")) {
            System.out.println("stat: " + body);
            send(exchange, 200, new byte[0]);
        } else if (path.startsWith("/icon/")) {
            // One solid colour a game, told apart by the game id between "/icon/" and "_".
            int gameId = Integer.parseInt(path.substring(6, path.indexOf('_')));
            BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics graphics = icon.getGraphics();
            graphics.setColor(java.awt.Color.getHSBColor(gameId * 0.27f, 0.7f, 0.85f));
            graphics.fillRect(0, 0, 48, 48);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(icon, "png", png);
            send(exchange, 200, png.toByteArray());
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
