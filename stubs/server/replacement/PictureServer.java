// Replaces the dispatch server's web side that holds the car pictures that the login reply's
// CarPictureList names: a small HTTP server on 127.0.0.1 serving the placeholders shipped in Car/.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

/** GET /Car/name.png: the picture of Car/ (DispatchServer.open); any other path is not found. */
class PictureServer extends LoopbackHttpServer {
    PictureServer(int port) throws IOException {
        listen(port);
    }

    /** The address of a picture of Car/. */
    String url(String name) {
        return "http://127.0.0.1:" + getPort() + "/Car/" + name;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] picture = null;
        if (path.matches("/Car/[\\w.-]+\\.png")) {
            try (InputStream in = DispatchServer.open(path.substring(1))) {
                picture = in.readAllBytes();
            } catch (IOException notFound) {
                // answered 404 below
            }
        }
        if (picture == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        reply(exchange, "image/png", picture);
    }
}
