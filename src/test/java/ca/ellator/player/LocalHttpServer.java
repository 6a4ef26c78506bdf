/*
 * Serves fixed byte bodies by path over loopback HTTP for download tests, and polls for work done
 * on other threads.
 */
package ca.ellator.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** A local HTTP server for the tests: serves the given bodies by path, 404 for the rest. */
final class LocalHttpServer implements AutoCloseable {

    private final HttpServer server;

    LocalHttpServer(Map<String, byte[]> bodies) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address;
        // backlog 0 leaves the queue size to the system.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(
                "/",
                exchange -> {
                    byte[] body = bodies.get(exchange.getRequestURI().getPath());
                    if (body == null) {
                        // A length of -1 sends the 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, body.length);
                        exchange.getResponseBody().write(body);
                    }
                    // Closing ends the exchange in both branches.
                    exchange.close();
                });
        server.start();
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Waits up to 10 s for work on another thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 tries of 20 ms give the 10 s limit. On timeout it returns quietly, so callers must
        // assert after it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }
}
