// Stands in for the app's ad service (NetworkService.AdThread, plain TCP `PlayFile`):
// it answers every request with "no ad".
package replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Reads `%Act=PlayFile^PackageName=..^PnrPhone=..^Lon=^Lat=^FileSN=..$` and answers
 * `PnrID=..^PnrPhone=..^Act=PlayFile^Result=1^FileURL=^DetailFileURL=^FileSN=..^Time=..^MessageTxt=$`:
 * a non-zero Result and an empty FileURL mean there is no file to play. The connection stays open.
 */
public class AdServer {
    /** Seconds the app is told to wait before it asks again (it waits 30 s after "no ad" anyway). */
    static final String RETRY_SECONDS = "30";

    final ServerSocket serverSocket;
    final Function<String, String> pnrIdOfPhone;
    final List<Socket> sockets = new CopyOnWriteArrayList<>();

    AdServer(int port, Function<String, String> pnrIdOfPhone) throws IOException {
        this.pnrIdOfPhone = pnrIdOfPhone;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "ad-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static AdServer start(int port) throws IOException {
        return new AdServer(port, phone -> null);
    }

    /**
     * pnrIdOfPhone gives the PnrID to echo for a phone (null when unknown: the reply then leaves PnrID
     * out, since the app takes whatever PnrID it reads as its own), e.g. from DispatchServer.passenger.
     */
    public static AdServer start(int port, Function<String, String> pnrIdOfPhone) throws IOException {
        return new AdServer(port, pnrIdOfPhone);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                Thread t = new Thread(() -> serve(s), "ad-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int len;
            while ((len = in.read(buf)) > 0) {
                for (int i = 0; i < len; i++) {
                    if (buf[i] == '$') {
                        String request = new String(pending.toByteArray(), StandardCharsets.UTF_8).trim();
                        pending.reset();
                        out.write(answer(request).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } else {
                        pending.write(buf[i]);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    String answer(String request) {
        Map<String, String> in = DispatchServer.parse(DispatchServer.strip(request.trim()));
        String phone = in.getOrDefault("PnrPhone", "");
        String pnrId = phone.isEmpty() ? null : pnrIdOfPhone.apply(phone);
        StringBuilder sb = new StringBuilder();
        if (pnrId != null) sb.append("PnrID=").append(pnrId).append('^');
        sb.append("PnrPhone=").append(phone)
                .append("^Act=").append(in.getOrDefault("Act", ""))
                .append("^Result=1^FileURL=^DetailFileURL=")
                .append("^FileSN=").append(in.getOrDefault("FileSN", "0"))
                .append("^Time=").append(RETRY_SECONDS)
                .append("^MessageTxt=$");
        return sb.toString();
    }
}
