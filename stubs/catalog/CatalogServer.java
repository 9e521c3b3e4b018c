package catalog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the vendor's model catalog server, which can't be had here. A loopback-only HTTP
 * server that answers a GET, whatever the path, with the catalog bytes it was handed. The app's own
 * catalog URL reaches it through the JVM's proxy settings: http.proxyHost=127.0.0.1 and
 * http.proxyPort=getPort().
 */
public class CatalogServer implements AutoCloseable {
    private final HttpServer server;

    public CatalogServer(final byte[] catalog) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, catalog.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(catalog);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
