/*
 * Stand-in for org.linphone.core.AccountCreator (the Linphone SIP engine can't be had here): keeps
 * an account's fields and turns them into a ProxyConfig that the core adds and registers.
 */
package org.linphone.core;

public class AccountCreator {
    private final Core core;
    private String username;
    private String domain;
    private String password;
    private TransportType transport = TransportType.Udp;

    AccountCreator(Core core) {
        this.core = core;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    /**
     * Builds "sip:username@domain", adds the config to the core, which starts registering it
     * (Progress, then Ok), and returns it; null when the username or the domain doesn't make an
     * address.
     */
    public ProxyConfig createProxyConfig() {
        Address identity = Address.parse("sip:" + username + "@" + domain);
        if (username == null || domain == null || identity == null) {
            return null;
        }
        ProxyConfig config = new ProxyConfig(identity, password, transport);
        core.addProxyConfig(config);
        return config;
    }
}
