package app.taxi.net;

import android.os.Message;

import app.util.AesCipher;
import app.util.MessageCodes;

import com.zalvenor.calltaxi.activity.MapsActivity;
import com.zalvenor.calltaxi.service.NetworkService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * NetworkService's lasting connection to the dispatch server (hosts NetworkService.ipList2, port
 * port2): sends HeartBeat every period seconds so the server knows where to push, hands every frame
 * that arrives to MapsActivity.handler, sends the commands that screens give it, and reconnects
 * after a loss.
 */
public class SocketClientThread extends Thread {
    public static final char STX = '\u0002';
    public static final char EOT = '\u0004';
    static final int CONNECT_TIMEOUT = 5000;
    static final int RETRY_MILLIS = 3000;

    final NetworkService service;
    final int periodSeconds;
    volatile boolean running = true;
    volatile boolean reading = false;
    Socket socket;

    public SocketClientThread(NetworkService service, int period) {
        this.service = service;
        this.periodSeconds = period > 0 ? period : (NetworkService.heartBeat > 0 ? NetworkService.heartBeat : 30);
    }

    public boolean isReading() {
        return reading;
    }

    /** Frames a command %Act=…$ as STX + cipher + EOT. */
    public static byte[] frame(String command) {
        String body = command;
        if (body.startsWith("%")) body = body.substring(1);
        if (body.endsWith("$")) body = body.substring(0, body.length() - 1);
        return (STX + AesCipher.encrypt(body, null) + EOT).getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a command on this connection; false when it is not connected. */
    public synchronized boolean send(String command) {
        try {
            if (socket == null || !reading) {
                return false;
            }
            OutputStream out = socket.getOutputStream();
            out.write(frame(command));
            out.flush();
            return true;
        } catch (IOException e) {
            NetworkService.log("Socket send", e.getMessage());
            return false;
        }
    }

    public void stopConnection() {
        running = false;
        close();
        interrupt();
    }

    synchronized void close() {
        reading = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        NetworkService.socket = null;
    }

    Socket connect() {
        for (String host : NetworkService.ipList2.split(";")) {
            if (host.trim().equals("")) continue;
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host.trim(), NetworkService.port2), CONNECT_TIMEOUT);
                return s;
            } catch (IOException e) {
                NetworkService.log("Socket connect " + host, e.getMessage());
            }
        }
        return null;
    }

    String heartBeat() {
        return "%Act=HeartBeat^PnrID=" + NetworkService.passengerId + "^PnrPhone=" + NetworkService.phoneNumber + "$";
    }

    @Override
    public void run() {
        while (running) {
            Socket s = connect();
            if (s == null) {
                pause(RETRY_MILLIS);
                continue;
            }
            synchronized (this) {
                socket = s;
                NetworkService.socket = s;
                reading = true;
            }
            try {
                s.setSoTimeout(periodSeconds * 1000);
                send(heartBeat());
                read(s.getInputStream());
            } catch (IOException e) {
                NetworkService.log("Socket", e.getMessage());
            }
            close();
            if (running) pause(RETRY_MILLIS);
        }
    }

    void read(InputStream in) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (running) {
            int len;
            try {
                len = in.read(buf);
            } catch (SocketTimeoutException e) {
                send(heartBeat());
                continue;
            }
            if (len < 0) {
                return;
            }
            for (int i = 0; i < len; i++) {
                if (buf[i] == EOT) {
                    deliver(new String(pending.toByteArray(), StandardCharsets.UTF_8));
                    pending.reset();
                } else if (buf[i] != STX) {
                    pending.write(buf[i]);
                }
            }
        }
    }

    void deliver(String cipher) {
        String text = AesCipher.decrypt(cipher, null);
        NetworkService.log("Socket read", text);
        if (text.equals("") || MapsActivity.handler == null) {
            return;
        }
        Message msg = Message.obtain(MapsActivity.handler, MessageCodes.SERVER_MESSAGE, text);
        MapsActivity.handler.sendMessage(msg);
    }

    void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }
}
