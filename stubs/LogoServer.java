// Stand-in for the company logo server (outside this app): a small HTTP server on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the logo server, which is outside this app: serves DIR/ID.png at /logo/ID over
 * HTTP on 127.0.0.1, and 404 for an id it has no image for.
 * Run alone: java stubs/LogoServer.java DIR [PORT]  (the port in res/values/strings.xml logo_url).
 */
public class LogoServer {
    public static final int PORT = 18086;
    private final HttpServer server;

    public LogoServer(final File dir, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/logo/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/logo/".length());
            File image = new File(dir, id + ".png");
            if (!image.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(image.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new LogoServer(new File(args[0]), port);
        System.out.println("logo server on http://127.0.0.1:" + port + "/logo/ID serving " + args[0]);
    }
}
