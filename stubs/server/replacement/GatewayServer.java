// Stands in for the card payment gateway and its certificate server that the payment SDK
// (tech.velreto.tpdirect: TPDUrls, devicemanager.SdkConfig) posts to: a billing service, so a plain
// HTTP server on 127.0.0.1 that answers every request "unpaid" unless a test plugs in other answers.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

/**
 * Every request gets HTTP 200 and the JSON that {@link #answer} makes of its path and body. The
 * answer it starts with is "unpaid": a non-zero status, which the SDK reports as the failure of its
 * call (a prime, a device id).
 */
public class GatewayServer extends LoopbackHttpServer {
    /** The status of the unpaid answer: neither the SDK's success of a prime (0) nor of a device id (1). */
    public static final int UNPAID_STATUS = 403;
    static final String UNPAID_MESSAGE = "No merchant account: the payment gateway is not paid for";

    /** The JSON text answered to (path, request body). */
    public volatile BiFunction<String, String, String> answer = GatewayServer::unpaid;

    GatewayServer(int port) throws IOException {
        listen(port);
    }

    public static GatewayServer start(int port) throws IOException {
        return new GatewayServer(port);
    }

    /** The base URL that the app's PayApiURL setting names. */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    static String unpaid(String path, String body) {
        return "{\"status\":" + UNPAID_STATUS + ",\"msg\":\"" + UNPAID_MESSAGE + "\",\"message\":\"" + UNPAID_MESSAGE + "\"}";
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        reply(exchange, "application/json; charset=utf-8",
                answer.apply(exchange.getRequestURI().getPath(), body.toString(StandardCharsets.UTF_8)));
    }
}
