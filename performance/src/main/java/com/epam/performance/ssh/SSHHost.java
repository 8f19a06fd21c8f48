/*
 * Holds the connection settings for one SSH host: address, port, login name, password, key file
 * and its passphrase. Values are read publicly but assigned only through protected setters, so a
 * subclass or code in this package fills them in; nothing is validated.
 */
package com.epam.performance.ssh;

public class SSHHost {

    protected String hostname;
    /**
     * Boxed, so a port that was never set is null and auto-unboxing it throws
     * NullPointerException.
     */
    protected Integer sshPort;
    protected String username;
    protected String password;
    protected String keyFilename;
    protected String keyPassphrase;

    public String getHostname() {
        return hostname;
    }

    protected void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getSSHPort() {
        return sshPort;
    }

    protected void setSSHPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    public String getUsername() {
        return username;
    }

    protected void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    public String getKeyFilename() {
        return keyFilename;
    }

    protected void setKeyFilename(String keyFilename) {
        this.keyFilename = keyFilename;
    }

    public String getKeyPassphrase() {
        return keyPassphrase;
    }

    protected void setKeyPassphrase(String keyPassphrase) {
        this.keyPassphrase = keyPassphrase;
    }
}
