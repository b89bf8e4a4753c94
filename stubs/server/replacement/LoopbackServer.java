// What the replacement TCP servers (DispatchServer, ChatServer, AdServer) share: a server socket on
// 127.0.0.1 with an accept thread, and connections that read frames until the client closes them.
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
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server that listens on the loopback address; each accepted client gets a connection of type P
 * (made by {@link #connect}) on a daemon thread of its own.
 */
abstract class LoopbackServer<P extends LoopbackServer.Peer> {
    static final char STX = '\u0002', ETX = '\u0003', EOT = '\u0004';

    ServerSocket serverSocket;
    final List<P> connections = new CopyOnWriteArrayList<>();

    /** A connection for a client that was accepted. */
    abstract P connect(Socket socket);

    /** Opens the server socket and starts accepting (threads name-accept and name-conn-port). */
    void listen(int port, String name) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> acceptLoop(name), name + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    /** Closes every client's connection, as a server that goes down does. */
    public void dropConnections() {
        for (P c : connections) {
            c.close();
        }
    }

    void acceptLoop(String name) {
        while (!serverSocket.isClosed()) {
            try {
                P c = connect(serverSocket.accept());
                connections.add(c);
                Thread t = new Thread(() -> serve(c), name + "-conn-" + c.socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the client's frames until it closes its connection, then drops it. */
    void serve(P c) {
        try {
            c.read();
        } catch (IOException ignored) {
        } finally {
            c.ended();
            connections.remove(c);
            c.close();
        }
    }

    /** One client connection: its frames are the bytes before one that ends a frame, STX left out. */
    abstract static class Peer {
        final Socket socket;

        Peer(Socket socket) {
            this.socket = socket;
        }

        /** Whether b ends a frame. */
        abstract boolean ends(byte b);

        /** Answers the text of one frame. */
        abstract void frame(String text) throws IOException;

        /** The client is gone (called before its connection is dropped). */
        void ended() {
        }

        /** Writes frame as it is; false when the connection is gone. */
        synchronized boolean write(String frame) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        /** Hands each frame to frame() until the client closes the connection. */
        void read() throws IOException {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            try (InputStream in = socket.getInputStream()) {
                int len;
                while ((len = in.read(buf)) > 0) {
                    for (int i = 0; i < len; i++) {
                        if (ends(buf[i])) {
                            frame(new String(pending.toByteArray(), StandardCharsets.UTF_8));
                            pending.reset();
                        } else if (buf[i] != STX) {
                            pending.write(buf[i]);
                        }
                    }
                }
            }
        }
    }
}
