/*
 * Stand-in for org.linphone.core.Address (the Linphone SIP engine can't be had here): a SIP
 * address "sip:user@host[:port]", parsed by the core.
 */
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;
    private final int port;

    Address(String username, String domain, int port) {
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** Parses "[sip:]user@host[:port][;params]"; null when there is no user or host. */
    static Address parse(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        }
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) {
            s = s.substring(0, semicolon);
        }
        int at = s.lastIndexOf('@');
        if (at <= 0 || at == s.length() - 1) {
            return null;
        }
        String user = s.substring(0, at);
        String host = s.substring(at + 1);
        int port = 0;
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            host = host.substring(0, colon);
        }
        return host.isEmpty() ? null : new Address(user, host, port);
    }

    /** The host and, when there is one, ":port", as a domain is written to the account creator. */
    String hostAndPort() {
        return port > 0 ? domain + ":" + port : domain;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return "sip:" + username + "@" + hostAndPort();
    }
}
