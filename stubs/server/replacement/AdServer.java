// Stands in for the app's ad service (NetworkService.AdThread, plain TCP `PlayFile`):
// it answers every request with "no ad".
package replacement;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads `%Act=PlayFile^PackageName=..^PnrPhone=..^Lon=^Lat=^FileSN=..$` and answers
 * `PnrID=..^PnrPhone=..^Act=PlayFile^Result=1^FileURL=^DetailFileURL=^FileSN=..^Time=..^MessageTxt=$`:
 * a non-zero Result and an empty FileURL mean there is no file to play. The connection stays open.
 */
public class AdServer extends LoopbackServer<AdServer.Client> {
    /** Seconds the app is told to wait before it asks again (it waits 30 s after "no ad" anyway). */
    static final String RETRY_SECONDS = "30";

    final Function<String, String> pnrIdOfPhone;

    AdServer(int port, Function<String, String> pnrIdOfPhone) throws IOException {
        this.pnrIdOfPhone = pnrIdOfPhone;
        listen(port, "ad");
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

    @Override
    Client connect(Socket socket) {
        return new Client(socket);
    }

    /** A request ends at its $; each one is answered at once. */
    class Client extends LoopbackServer.Peer {
        Client(Socket socket) {
            super(socket);
        }

        @Override
        boolean ends(byte b) {
            return b == '$';
        }

        @Override
        void frame(String text) {
            if (!write(answer(text))) close();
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
