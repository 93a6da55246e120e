/*
 * Stand-in for the game's payment server at Purchase.VERIFICATION_URL, for the tests: it answers the
 * form POSTs that Purchase sends. Prices come from stubs/test/prices.json; orders live in memory and
 * start unpaid. Payment itself comes from the payment provider: here only a test's pay(oid) makes it.
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentServer {
    private final HttpServer http;
    private final Map<String, String> states = new ConcurrentHashMap<>(); // oid -> "0" unpaid, "1" paid, "-2" verified
    private final Map<String, String> iapIds = new ConcurrentHashMap<>();

    public PaymentServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/sundaesmash-zh/server/platform/PaymentInfo.php", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public boolean pay(String oid) {
        return states.replace(oid, "0", "1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
        }
        String cmd = form.get("cmd") + "/" + form.get("_cmd");
        String answer;
        if (cmd.equals("public/isCharge")) {
            answer = "{\"data\": " + Files.readString(Path.of("stubs/test/prices.json")) + "}";
        } else if (cmd.equals("public/getPrepayId")) {
            String oid = String.valueOf(System.nanoTime());
            iapIds.put(oid, form.get("iap_id"));
            states.put(oid, "0");
            answer = "{\"data\": \"" + oid + "\"}";
        } else {
            String oid = form.get("oid");
            String state = form.get("iap_id").equals(iapIds.get(oid)) ? states.get(oid) : "-1";
            states.replace(oid, "1", "-2");
            answer = "{\"status\": \"" + state + "\"}";
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
