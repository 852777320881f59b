package update;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the game's update server that Worker.getNewInfo asks for a game's ad settings.
 * GET /patch_apkstate.php/?game=PKG answers {"pkg_name":"PKG","inter_time":N,"more_ad":M} from the
 * data file (one line a package: name, inter_time, more_ad), or {} for a package it does not hold.
 * Start: java stubs/update/UpdateServer.java PORT [DATA_FILE], by default stubs/update/patch_apkstate.txt.
 */
public final class UpdateServer {
    public static HttpServer start(int port, final Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/patch_apkstate.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String game = query != null && query.startsWith("game=") ? query.substring(5) : "";
            byte[] body = answer(game, data).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String answer(String game, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && fields[0].equals(game)) {
                return "{\"pkg_name\":\"" + game + "\",\"inter_time\":" + fields[1] + ",\"more_ad\":" + fields[2] + "}";
            }
        }
        return "{}";
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/update/patch_apkstate.txt");
        start(Integer.parseInt(args[0]), data);
        System.out.println("update server on port " + args[0] + ", data " + data);
    }
}
