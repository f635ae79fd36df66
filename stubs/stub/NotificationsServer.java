// Stand-in for the notifications API, which can't be had here: "Bearer TOKEN" gets
// {"data": DIR/TOKEN.json}, else 401.
package stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NotificationsServer {
    public static HttpServer start(int port, Path dir) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/notifications", exchange -> {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Path items = dir.resolve(auth.replaceFirst("^Bearer ", "") + ".json");
            byte[] body = auth.startsWith("Bearer ") && Files.isRegularFile(items)
                    ? ("{\"data\":" + Files.readString(items) + "}").getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 401, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
