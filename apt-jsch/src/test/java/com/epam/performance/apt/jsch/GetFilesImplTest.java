/*
 * Tests downloading remote files over SSH with GetFilesImpl against a TestSSHServer on this
 * machine, whose home sits in a JUnit temporary folder. start creates the server and one SSHHost
 * that every test shares, so it must run before any download. remote writes seeded random content
 * under tmp/remote. download wraps each path in a RemoteToLocal and runs GetFilesImpl without
 * retries, collecting what each action returned. The tests check byte-for-byte copies, that no
 * JSch connect thread outlives a run, that a partial local file is resumed only when its prefix
 * matches, and that password login accepts the right password only.
 */
package com.epam.performance.apt.jsch;

import com.epam.performance.apt.RemoteToLocal;
import com.epam.performance.ssh.SSHHost;
import com.epam.performance.utils.trier.Args;
import com.epam.performance.utils.trier.Retrier;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GetFilesImplTest {

    @TempDir
    static Path tmp;
    static TestSSHServer server;
    static SSHHost host;

    @BeforeAll
    static void start() throws Exception {
        // The server's home is tmp/home, where its constructor writes the client key and the
        // known_hosts entry the client checks the server against.
        server = new TestSSHServer(tmp.resolve("home"));
        // An anonymous subclass whose instance initializer fills in the running server's chosen
        // port and its generated key file.
        host = new SSHHost() {
            {
                setHostname("127.0.0.1");
                setSSHPort(server.port);
                setUsername(TestSSHServer.USER);
                setKeyFilename(server.keyFile);
            }
        };
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** A remote file of size random bytes; returns its path. */
    static String remote(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: a given size gives the same bytes on
        // every run.
        new Random(size).nextBytes(data);
        // Creates tmp/remote on first use; the server runs on this machine, so the local path is
        // also the path the server sees.
        return Files.write(Files.createDirectories(tmp.resolve("remote")).resolve(name), data).toString();
    }

    /** Runs GetFilesImpl as a caller does, with no retry; returns what each action reported. */
    static List<Boolean> download(Path to, String... from) {
        // An anonymous Args named "get"; below, each path becomes one RemoteToLocal, all aimed at
        // the same local folder.
        Args<RemoteToLocal> args = new Args<RemoteToLocal>() {
            @Override
            public String getName() {
                return "get";
            }
        };
        for (String f : from) {
            args.getList().add(new RemoteToLocal(host, f, to.toString()));
        }
        // A CopyOnWriteArrayList keeps every add if actions report from several threads.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // Retrier.NORETRY means a failed download shows up as a false result rather than being
        // tried again.
        new GetFilesImpl(2, Retrier.NORETRY, 0, args) {
            @Override
            public Boolean action(RemoteToLocal arg) {
                // super.action does the download; the override only records its result and returns
                // it unchanged.
                Boolean ok = super.action(arg);
                results.add(ok);
                return ok;
            }
        }.run();
        return results;
    }

    @Test
    void downloadsFilesByteForByteAndEndsItsSessions() throws Exception {
        String big = remote("big.bin", 300_000), small = remote("small.txt", 100);
        Path to = tmp.resolve("to");
        assertEquals(Arrays.asList(true, true), download(to, big, small));
        assertArrayEquals(Files.readAllBytes(Paths.get(big)), Files.readAllBytes(to.resolve("big.bin")));
        assertArrayEquals(Files.readAllBytes(Paths.get(small)), Files.readAllBytes(to.resolve("small.txt")));
        // JSch's session threads are not daemons: one left connected keeps a caller's JVM alive.
        Thread.sleep(500);
        // JSch names its session threads "Connect thread ..."; the half-second sleep gives
        // disconnects time to end those threads before the check.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Connect thread")));
    }

    @Test
    void resumesAMatchingPrefixAndReplacesADifferentOne() throws Exception {
        String from = remote("resume.bin", 5000);
        byte[] data = Files.readAllBytes(Paths.get(from));
        Path to = Files.createDirectories(tmp.resolve("resume"));
        // A local 2000-byte prefix of the 5000-byte remote file, so the download has 3000 bytes
        // left to add.
        Path file = Files.write(to.resolve("resume.bin"), Arrays.copyOf(data, 2000));
        // The link shows the whole file only if the rest was appended to the same file.
        Path link = Files.createLink(tmp.resolve("link"), file);
        assertEquals(Arrays.asList(true), download(to, from));
        assertArrayEquals(data, Files.readAllBytes(link));

        // Same 2000-byte length, but byte 10 now differs, so the prefix no longer matches and the
        // whole file has to be fetched again.
        byte[] other = Arrays.copyOf(data, 2000);
        other[10]++;
        Files.write(file, other);
        download(to, from);
        // This read goes through file, not link, since a replaced file need not share the link's
        // inode.
        assertArrayEquals(data, Files.readAllBytes(file));

        // A prefix longer than one read can return (2 GiB); both files are sparse zeros up to it.
        try (RandomAccessFile huge = new RandomAccessFile(tmp.resolve("remote/huge.bin").toFile(), "rw")) {
            // Seeking past 2 GiB leaves 2 200 000 000 zero bytes before the 5000 data bytes: 2 200
            // 005 000 bytes in all.
            huge.seek(2_200_000_000L);
            huge.write(data);
        }
        try (RandomAccessFile part = new RandomAccessFile(to.resolve("huge.bin").toFile(), "rw")) {
            // The local part is the same 2 200 000 000 zero bytes, so its whole length is a
            // matching prefix.
            part.setLength(2_200_000_000L);
        }
        Path hugeLink = Files.createLink(tmp.resolve("hugeLink"), to.resolve("huge.bin"));
        assertEquals(Arrays.asList(true), download(to, tmp.resolve("remote/huge.bin").toString()));
        // Measured through the hard link: 2 200 000 000 + 5000 bytes shows the tail was appended
        // to the same file.
        assertEquals(2_200_005_000L, Files.size(hugeLink));
    }

    @Test
    void hostSessionLogsInWithTheRightPasswordOnly() throws Exception {
        // HostSession is given a password instead of a key; connecting and then disconnecting
        // shows that login succeeds.
        Session s = new HostSession("127.0.0.1", server.port, TestSSHServer.USER, TestSSHServer.PASSWORD).getSession();
        s.connect();
        s.disconnect();
        // The server's password authenticator accepts only TestSSHServer.PASSWORD, so this connect
        // fails with a JSchException.
        assertThrows(JSchException.class, () -> new HostSession("127.0.0.1", server.port, TestSSHServer.USER, "wrong").getSession().connect());
    }
}
