/*
 * SSLSocketFactory wrapper that hands every socket request to a delegate factory and then limits
 * the enabled protocols of the resulting SSL socket. Each createSocket overload goes through
 * enableTls, which changes the protocols only when the socket reports support for TLSv1.1 or
 * TLSv1.2. Cipher suite queries are passed straight to the delegate.
 */
package tech.velreto.tpdirect.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Every socket and cipher-suite call is forwarded to this factory, the platform's default.
     */
    private SSLSocketFactory delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * Sockets that are null or not SSLSocket come back untouched; an SSL socket that supports
     * neither listed version keeps the protocols the delegate gave it.
     */
    protected static Socket enableTls(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            if (supportsTls(sslSocket)) {
                List<String> enabled = new ArrayList<String>();
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                        enabled.add(protocol);
                    }
                }
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }

    /**
     * True as soon as one supported protocol is exactly "TLSv1.1" or "TLSv1.2"; the string match
     * is case-sensitive.
     */
    protected static boolean supportsTls(SSLSocket socket) {

        System.out.println("__prova__ :: " + socket.getSupportedProtocols().toString());

        String[] supported = socket.getSupportedProtocols();
        for (String protocol : supported) {
            if (protocol.equals("TLSv1.1") || protocol.equals("TLSv1.2")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered overload wraps an already connected socket, and the result passes through
        // the same protocol restriction as newly opened sockets.
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
