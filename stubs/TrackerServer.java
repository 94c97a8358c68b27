/*
 * A stand-in for the tracker server, which can't be reached here. It listens on 127.0.0.1 on the
 * port given as its argument (8080 when none), keeps the JSON body of each POST to
 * /api/client/event, prints it on a line of its own and answers 200.
 * Started by hand as: java stubs/TrackerServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TrackerServer {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/client/event", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                events.add(body);
                System.out.println(body);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/client/event";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new TrackerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
