/*
 * Stand-in for the site's mirror API, a server that can't be had here. A small HTTP server on
 * 127.0.0.1 that answers GET /api/v1/mirrors with {"origins":[...]}: the origins it is started
 * with, or its own address when none is given. Runs and tests save its address as the app's
 * last working mirror. Alone, after a build:
 * java -cp target/test-classes stubs.MirrorApi [origin ...]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class MirrorApi implements AutoCloseable {

    private final HttpServer server;
    /** This server's own address, such as http://127.0.0.1:PORT. */
    public final String origin;

    /** Serves its own address. */
    public MirrorApi() throws IOException {
        this(null);
    }

    /** Serves the given origins; null serves its own address. */
    public MirrorApi(List<String> origins) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        List<String> list = origins == null ? Collections.singletonList(origin) : origins;
        byte[] body = list.stream().map(o -> "\"" + o + "\"")
            .collect(Collectors.joining(",", "{\"origins\":[", "]}"))
            .getBytes(StandardCharsets.UTF_8);
        server.createContext("/api/v1/mirrors", exchange -> {
            boolean found = exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().equals("/api/v1/mirrors");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MirrorApi api = new MirrorApi(args.length == 0 ? null : Arrays.asList(args));
        System.out.println("Mirror API at " + api.origin + "/api/v1/mirrors");
    }
}
