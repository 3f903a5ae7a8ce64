/*
 * Stand-in for the bemetrics service, which can't be had here: it answers each POST with 200 and
 * prints each event of the JSON array it receives on a line of its own. JDK alone:
 *
 *     java stubs/server/EventsServer.java 8080
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class EventsServer {

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                printEvents(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("bemetrics stand-in service on port " + port);
    }

    /**
     * Prints each top-level object of the array, skipping braces inside strings.
     */
    private static void printEvents(String array) {
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            final char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                System.out.println(array.substring(start, i + 1));
            }
        }
    }
}
