/*
 * Holds the SSH settings for one host and turns them into unconnected JSch Sessions. Both public
 * constructors go through the private one, which records the host, port and user and loads known
 * hosts. One then stores a password, and the other adds a key identity to the JSch instance.
 * getSession builds a new Session on each call; the caller connects and disconnects it.
 */
package com.epam.performance.apt.jsch;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class HostSession {

    private final JSch jsch = new JSch();
    private final String hostName;
    private final int sshPort;
    private final String userName;
    /**
     * Stays null unless the password constructor is used; getSession passes it in either way.
     */
    private String password = null;

    private HostSession(final String hostName, final int sshPort, final String userName) throws JSchException {

        this.hostName = hostName;
        this.sshPort = sshPort;
        this.userName = userName;

        // Server host keys are looked up in the current user's known_hosts file.
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
    }

    public HostSession(final String hostName, final int sshPort, final String userName,
            final String password) throws JSchException {
        this(hostName, sshPort, userName);
        this.password = password;
    }

    public HostSession(final String hostName, final int sshPort, final String userName,
            final String keyFilename, final String keyPassphrase) throws JSchException {

        this(hostName, sshPort, userName);
        // The key is added to this JSch instance, so every Session that getSession creates can
        // authenticate with it.
        jsch.addIdentity(keyFilename, keyPassphrase);
    }

    public Session getSession() throws JSchException {

        Session session = jsch.getSession(userName, hostName, sshPort);
        session.setPassword(password);
        // Public key is tried first, then keyboard-interactive, then password.
        session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
        return session;

    }
}
