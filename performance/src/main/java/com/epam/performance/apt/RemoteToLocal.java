package com.epam.performance.apt;

import com.epam.performance.ssh.SSHHost;

/**
 * One remote file, at path from on remoteHost, to be copied into the local directory to.
 */
public class RemoteToLocal {

    private final SSHHost remoteHost;
    private final String from;
    private final String to;

    public RemoteToLocal(SSHHost remoteHost, String from, String to) {
        this.remoteHost = remoteHost;
        this.from = from;
        this.to = to;
    }

    public SSHHost getRemoteHost() {
        return remoteHost;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
