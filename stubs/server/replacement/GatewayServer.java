// Stands in for the card payment gateway and its certificate server that the payment SDK
// (tech.velreto.tpdirect: TPDUrls, devicemanager.SdkConfig) posts to: a billing service, so a plain
// HTTP server on 127.0.0.1 that answers every request "unpaid" unless a test plugs in other answers.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

/**
 * Every request gets HTTP 200 and the JSON that {@link #answer} makes of its path and body. The
 * answer it starts with is "unpaid": a non-zero status, which the SDK reports as the failure of its
 * call (a prime, a device id).
 */
public class GatewayServer {
    /** The status of the unpaid answer: neither the SDK's success of a prime (0) nor of a device id (1). */
    public static final int UNPAID_STATUS = 403;
    static final String UNPAID_MESSAGE = "No merchant account: the payment gateway is not paid for";

    /** The JSON text answered to (path, request body). */
    public volatile BiFunction<String, String, String> answer = GatewayServer::unpaid;

    final HttpServer server;

    GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GatewayServer start(int port) throws IOException {
        return new GatewayServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL that the app's PayApiURL setting names. */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void close() {
        server.stop(0);
    }

    static String unpaid(String path, String body) {
        return "{\"status\":" + UNPAID_STATUS + ",\"msg\":\"" + UNPAID_MESSAGE + "\",\"message\":\"" + UNPAID_MESSAGE + "\"}";
    }

    void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        byte[] reply = answer.apply(exchange.getRequestURI().getPath(), body.toString(StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
