/*
 * Stand-in for the mobile-number lookup site that MobileUtil.getLocal() asks, for the tests:
 * GET /search.asp?action=mobile&mobile=N answers a page whose "tdc2" cells hold N and then its
 * region, from the first row of stubs/test/regions.txt ("prefix region") that N starts with.
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class NumberLookupServer {
    private final HttpServer http;

    public NumberLookupServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/search.asp", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String mobile = exchange.getRequestURI().getQuery().replaceAll(".*mobile=", "");
        String region = "";
        for (String row : Files.readAllLines(Path.of("stubs/test/regions.txt"), UTF_8)) {
            String[] cells = row.split(" ", 2);
            if (mobile.startsWith(cells[0])) {
                region = cells[1];
                break;
            }
        }
        byte[] body = ("<html><body><table><tr><td class=\"tdc2\">" + mobile + "</td></tr>"
                + "<tr><td class=\"tdc2\">" + region + "</td></tr></table></body></html>").getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
