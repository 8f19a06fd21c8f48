/*
 * Starts an in-process SSH server for tests and writes the files a JSch client needs to reach it:
 * a new RSA client key pair and a known_hosts entry for the server's host key. The constructor
 * works in a fixed order, because the port is known only after start and the known_hosts line
 * needs it. close only stops the server. The commands counter lets tests count the exec requests
 * that arrive within a time window.
 */
package com.epam.performance.apt.jsch;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InvertedShellWrapper;
import org.apache.sshd.server.shell.ProcessShell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tests' SSH server: Apache MINA SSHD on 127.0.0.1 and a free port, running each exec command
 * with the machine's bash. It takes a client key made here (keyFile) or PASSWORD, and points
 * user.home at home, whose .ssh/known_hosts trusts it.
 */
public class TestSSHServer implements AutoCloseable {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public final int port;
    public final String keyFile;
    /** How many exec commands the server has run. */
    public final AtomicInteger commands = new AtomicInteger();
    private final SshServer server = SshServer.setUpDefaultServer();

    public TestSSHServer(Path home) throws Exception {
        Path ssh = Files.createDirectories(home.resolve(".ssh"));
        keyFile = ssh.resolve("id_rsa").toString();
        // A 2048-bit RSA pair made with JSch and written as id_rsa and id_rsa.pub; the public file
        // also serves as the server's authorized keys.
        KeyPair client = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        client.writePrivateKey(keyFile);
        client.writePublicKey(keyFile + ".pub", USER);
        // The host key is generated on first use and kept in host_key; it is loaded again below to
        // write the matching known_hosts line.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(ssh.resolve("host_key"));
        server.setHost("127.0.0.1");
        // Port 0 lets the OS pick a free port; the real port is read back after start.
        server.setPort(0);
        server.setKeyPairProvider(hostKey);
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(keyFile + ".pub")));
        server.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
        server.setCommandFactory((channel, command) -> {
            commands.incrementAndGet();
            // Each exec is counted first, then run as bash -c with the command, its process
            // streams wired to the channel.
            return new InvertedShellWrapper(new ProcessShell("/bin/bash", "-c", command));
        });
        server.start();
        port = server.getPort();
        String key = PublicKeyEntry.toString(hostKey.loadKeys(null).iterator().next().getPublic());
        Files.write(ssh.resolve("known_hosts"), ("[127.0.0.1]:" + port + " " + key + "\n").getBytes());
        // Changes user.home for the whole JVM, so JSch clients made later find this known_hosts;
        // close does not restore it.
        System.setProperty("user.home", home.toString());
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}
