/*
 * Runs JMeterTest and its two drivers end to end, either over SSH to a TestSSHServer on this
 * machine or directly on this machine, using the JMeter under src/test/jmeter and a plan with two
 * samplers. start creates the server and the shared inputs once. master, conf and run assemble and
 * start a configuration as a caller would, while read and freePort help check the outcome. The
 * tests cover: upload skipped when the JMeter zip is unchanged; agent and master logs and full or
 * filtered results brought back; occupied ports; a failing host task; a master without agents;
 * resuming and retrying the follow of the master's output.
 */
package com.epam.performance.jmeter.jsch;

import com.epam.performance.apt.jsch.TestSSHServer;
import com.epam.performance.jmeter.JMAgent;
import com.epam.performance.jmeter.JMConfiguration;
import com.epam.performance.jmeter.JMHost;
import com.epam.performance.jmeter.JMMaster;
import com.epam.performance.jmeter.JMRunTimeException;
import com.epam.performance.jmeter.JMTestFile;
import com.epam.performance.jmeter.JMeterTest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the drivers against the test SSH server with the test JMeter stand-in of src/test/jmeter.
 */
class JMeterOverSSHTest {

    /**
     * One row per sampler of the plan; FILTERED is what the first test expects once the label
     * search is filtered out.
     */
    static final String FULL = "timeStamp,elapsed,label,success\n0,1,login,true\n0,1,search,true\n";
    static final String FILTERED = "timeStamp,elapsed,label,success\n0,1,login,true\n";
    @TempDir
    static Path tmp;
    static TestSSHServer server;
    static JMTestFile jmeter;
    /**
     * An empty folder, used where a test wants no extras or plugins; JMeterModelTest shows such a
     * folder gives a null stream and name.
     */
    static JMTestFile none;
    /**
     * Two DebugSampler elements labelled login and search, the labels that appear in FULL.
     */
    static Path script;

    @BeforeAll
    static void start() throws Exception {
        server = new TestSSHServer(tmp.resolve("home"));
        jmeter = new JMTestFile("src/test/jmeter", null);
        none = new JMTestFile(Files.createDirectory(tmp.resolve("none")).toString(), null);
        script = Files.write(tmp.resolve("plan.jmx"),
                "<DebugSampler testname=\"login\"/>\n<DebugSampler testname=\"search\"/>\n".getBytes());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** The master on hostAlias (null: locally, in results' sibling "local"). */
    static JMMaster master(String hostAlias, String prefix, String filter, Path results, String... startParams) {
        // The local folder is results' sibling "local", e.g. dir/results gives dir/local, where a
        // local master's extras end up.
        return new JMMaster() {
            {
                setHostAlias(hostAlias);
                setLocalDirectory(results.resolveSibling("local").toString());
                setScriptFilename(script.toString());
                setResultDir(results.toString());
                setResultFilename("results.csv");
                setResultFilenamePrefix(prefix);
                setFilter(filter);
                setLeaveAgentsRunning(false);
                setJVMArgs("");
                // Extra start parameters joined with spaces, e.g. "-Jdelay=1".
                setMasterStartParams(String.join(" ", startParams));
            }
        };
    }

    static JMConfiguration conf(JMMaster jmMaster, Path dir, JMTestFile extrasFile, JMTestFile pluginsFile, int... ports) throws Exception {
        // Uses host alias "h", an SSH host.
        return conf("h", jmMaster, dir, extrasFile, pluginsFile, ports);
    }

    /** The test server as host alias ("": this machine), its engine in dir, with an agent on each port. */
    static JMConfiguration conf(String alias, JMMaster jmMaster, Path dir, JMTestFile extrasFile, JMTestFile pluginsFile, int... ports) throws Exception {
        // Every host, even one with alias "", gets the test server's SSH details; the engine
        // folder is dir/engine.
        JMHost host = new JMHost() {
            {
                setAlias(alias);
                setHostname("127.0.0.1");
                setSSHPort(server.port);
                setUsername(TestSSHServer.USER);
                setKeyFilename(server.keyFile);
                setEngineDir(dir.resolve("engine").toString());
            }
        };
        for (int port : ports) {
            // Each agent carries only the host alias and its port; no agent alias is set.
            host.addAgent(new JMAgent() {
                {
                    setHostAlias(alias);
                    setPort(String.valueOf(port));
                    setJVMArgs("");
                    setStartParams("");
                }
            });
        }
        // JMConfiguration's fields are set directly in an instance initializer, with the host
        // keyed by its alias.
        return new JMConfiguration() {
            {
                jmApp = jmeter;
                extras = extrasFile;
                plugins = pluginsFile;
                master = jmMaster;
                _hosts.put(alias, host);
            }
        };
    }

    /** Runs JMeterTest as a caller does; both drivers print to out. */
    static void run(JMConfiguration conf, ByteArrayOutputStream out) throws JMRunTimeException {
        JMAgentsDriverImpl agents = new JMAgentsDriverImpl(conf);
        JMMasterDriverImpl master = new JMMasterDriverImpl(conf);
        // Autoflush sends each printed line into out at once, which the follow tests poll; the
        // master shares this stream, so one buffer holds what both drivers print.
        agents.setOutputStream(new PrintStream(out, true));
        master.setOutputStream(agents.getOutputStream());
        new JMeterTest(master, agents).start();
    }

    /** The content of the first file under dir whose name matches. */
    static Optional<String> read(Path dir, String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // name is a regular expression matched against the whole file name, e.g.
            // "\\d+_jmeter.log" for a log with a numeric prefix.
            Optional<Path> file = files.filter(f -> f.getFileName().toString().matches(name)).findFirst();
            // The bytes are decoded with the platform charset.
            return file.isPresent() ? Optional.of(new String(Files.readAllBytes(file.get()))) : Optional.empty();
        }
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for a free port; the socket closes on return, so the port is only
        // likely to still be free when used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void distributedRunBringsBackAgentLogsAndNamedResultsAndUploadsOnlyChanges() throws Exception {
        Path dir = tmp.resolve("dist");
        int p1 = freePort(), p2 = freePort();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Prefix run_ and filter search on dir/results, so both run_Full_results.csv and
        // run_Filtered_results.csv are expected.
        run(conf(master("h", "run_", "search", dir.resolve("results")), dir, none, none, p1, p2), out);
        assertTrue(out.toString().contains("Uploading jmeter.zip"), out.toString());
        for (int port : new int[]{p1, p2}) {
            // Each agent log is named digits, _jmeter-server_, then h- and the port, and shows
            // that port and the -s option.
            assertTrue(read(dir.resolve("results/JMAgentsLogs"), "\\d+_jmeter-server_h-" + port + "\\.log").get()
                    .contains("-Dserver_port=" + port + " -s "));
        }
        Path logs = dir.resolve("results/JMMasterLogs");
        assertEquals(FULL, read(logs, "run_Full_results.csv").get());
        assertEquals(FILTERED, read(logs, "run_Filtered_results.csv").get());
        String log = read(logs, "\\d+_jmeter.log").get();
        assertTrue(log.contains("127.0.0.1:" + p1) && log.contains("127.0.0.1:" + p2) && log.contains(" -X "), log);

        out.reset();
        // The second run reuses the same engine folder with an unchanged JMeter zip, so no upload
        // message should appear; with no prefix or filter, only a plain results.csv is written.
        run(conf(master("h", "", "", dir.resolve("results2")), dir, none, none, p1, p2), out);
        assertFalse(out.toString().contains("Uploading jmeter.zip"), out.toString());
        logs = dir.resolve("results2/JMMasterLogs");
        assertEquals(FULL, read(logs, "results.csv").get());
        assertFalse(read(logs, ".*Filtered_.*").isPresent());
    }

    @Test
    void anOccupiedAgentPortFailsTheStart() throws Exception {
        Path dir = tmp.resolve("busy");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int port = busy.getLocalPort();
            // The failure must surface as a JMRunTimeException from run, and the reason must be
            // printed to out.
            assertThrows(JMRunTimeException.class, () -> run(conf(master("h", "", "", dir.resolve("results")), dir, none, none, port), out));
            assertTrue(out.toString().contains("Port " + port + " is occupied"), out.toString());
        }
    }

    @Test
    void aHostTaskThatFailsFailsTheAgentsStartAndReleasesTheOtherHost() throws Exception {
        Path dir = tmp.resolve("nozip");
        // here has alias "" and a local master; there has alias "h" on the test server; each has
        // its own engine folder, a and b.
        JMConfiguration here = conf("", master(null, "", "", dir.resolve("results")), dir.resolve("a"), none, none, freePort());
        JMConfiguration there = conf(here.getMaster(), dir.resolve("b"), none, none, freePort());
        // both merges the two hosts, so one host task runs on this machine and one over SSH.
        JMConfiguration both = new JMConfiguration() {
            {
                // No JMeter zip there: the SSH host's task fails on uploading it.
                jmApp = new JMTestFile(null, dir.resolve("missing.zip").toString());
                extras = none;
                plugins = none;
                master = here.getMaster();
                _hosts.putAll(here.getHosts());
                _hosts.putAll(there.getHosts());
            }
        };
        // The preemptive 30 s limit turns a start that hangs on the other host's task into a
        // failure, instead of waiting forever.
        assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(JMRunTimeException.class, () -> new JMAgentsDriverImpl(both).start()));
    }

    @Test
    void masterOnlyRunCompletes() throws Exception {
        Path dir = tmp.resolve("alone");
        run(conf(master("h", "", "", dir.resolve("results")), dir, none, none), new ByteArrayOutputStream());
        assertEquals(FULL, read(dir.resolve("results/JMMasterLogs"), "results.csv").get());
    }

    @Test
    void followingTheMasterResumesAfterWhatItPrinted() throws Exception {
        Path dir = tmp.resolve("follow");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Once the first sampler is printed, the remote tail is ended, and the driver follows again.
        Thread stopTail = new Thread(() -> {
            try {
                // Polls the shared output until the first sampler's line has been printed.
                while (!out.toString().contains("sampled login")) {
                    Thread.sleep(50);
                }
                // Only the tail that this JVM's SSH server started.
                String jvm = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
                // pkill -P matches only direct children of this JVM whose command line contains
                // "tail -q -c".
                new ProcessBuilder("pkill", "-P", jvm, "-f", "tail -q -c").start().waitFor();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        stopTail.setDaemon(true);
        stopTail.start();
        // -Jdelay=1 is passed to the master's start parameters.
        run(conf(master("h", "", "", dir.resolve("results"), "-Jdelay=1"), dir, none, none), out);
        stopTail.join(30_000);
        String printed = out.toString();
        // The first and last index agree only if "sampled login" was printed exactly once, so the
        // resumed follow did not print it again.
        assertEquals(printed.indexOf("sampled login"), printed.lastIndexOf("sampled login"), printed);
        assertTrue(printed.contains("sampled search"), printed);
    }

    @Test
    void aFollowThatFailsIsTriedAgainAfterAPause() throws Exception {
        Path dir = tmp.resolve("nolog");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The run goes on a daemon thread so the test can delete and recreate the log meanwhile; a
        // hung run cannot keep the JVM alive.
        Thread test = new Thread(() -> {
            try {
                run(conf(master("h", "", "", dir.resolve("results"), "-Jdelay=1"), dir, none, none), out);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        test.setDaemon(true);
        test.start();
        while (!out.toString().contains("sampled login")) {
            Thread.sleep(50);
        }
        // Without its log, each new remote tail fails at once, until the log is back.
        Path log = dir.resolve("engine/JMMaster/out.log");
        Files.delete(log);
        // Only the tail that this JVM's SSH server started: bash -c hands its process to tail.
        String jvm = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        new ProcessBuilder("pkill", "-P", jvm, "-f", "tail -q -c").start().waitFor();
        // commands counts every exec the server runs, so the difference over three seconds bounds
        // the number of follow attempts.
        int before = server.commands.get();
        Thread.sleep(3000);
        int follows = server.commands.get() - before;
        Files.createFile(log);
        test.join(30_000);
        // At most 5 in 3 seconds means failed follows are spaced out by a pause, not repeated in a
        // tight loop.
        assertTrue(follows <= 5, follows + " follows in 3 s");
        // Once the log is recreated the follow succeeds again, and the run has to finish within 30
        // s.
        assertFalse(test.isAlive());
    }

    @Test
    void agentsOnThisMachineStartWithPluginsAndBringBackTheirLogs() throws Exception {
        Path dir = tmp.resolve("here");
        // A data file in extras and a plugin jar, to check that both reach the engine on this
        // machine.
        Files.write(Files.createDirectories(dir.resolve("extras/data")).resolve("users.csv"), "u1\n".getBytes());
        Files.write(Files.createDirectories(dir.resolve("plugins")).resolve("my-plugin.jar"), "p".getBytes());
        int port = freePort();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        run(conf("", master(null, "", "", dir.resolve("results")), dir, new JMTestFile(dir.resolve("extras").toString(), null),
                new JMTestFile(dir.resolve("plugins").toString(), null), port), out);
        // With alias "", the agent log name has nothing between "jmeter-server_" and "-port".
        String log = read(dir.resolve("results/JMAgentsLogs"), "\\d+_jmeter-server_-" + port + "\\.log").get();
        assertTrue(log.contains("-Dserver_port=" + port + " -s ") && log.contains("my-plugin.jar"), log);
        assertTrue(Files.exists(dir.resolve("engine/JMeter/ScriptExtra/data/users.csv")));
        assertTrue(read(dir.resolve("results/JMMasterLogs"), "\\d+_jmeter.log").get().contains(" -R 127.0.0.1:" + port + " -X "));

        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            int taken = busy.getLocalPort();
            assertThrows(JMRunTimeException.class, () -> run(conf("", master(null, "", "", dir.resolve("results2")), dir, none, none, taken), out));
            assertTrue(out.toString().contains(": Port " + taken + " is occupied"), out.toString());
        }
    }

    @Test
    void localMasterRunsTheScriptWithExtrasAndPluginsAndCopiesItsResults() throws Exception {
        Path dir = tmp.resolve("loc");
        Files.write(Files.createDirectories(dir.resolve("extras/data")).resolve("users.csv"), "u1\n".getBytes());
        Files.write(Files.createDirectories(dir.resolve("plugins")).resolve("my-plugin.jar"), "p".getBytes());
        // The master driver is used without JMeterTest: start runs the script, then getResults
        // copies the results into dir/results.
        JMMasterDriverImpl master = new JMMasterDriverImpl(conf(master(null, "run_", "search", dir.resolve("results")), dir,
                new JMTestFile(dir.resolve("extras").toString(), null), new JMTestFile(dir.resolve("plugins").toString(), null)));
        master.start();
        master.getResults();
        Path logs = dir.resolve("results/JMMasterLogs");
        assertEquals(FULL, read(logs, "run_Full_results.csv").get());
        assertEquals(FILTERED, read(logs, "run_Filtered_results.csv").get());
        assertTrue(read(logs, "\\d+_jmeter.log").get().contains("my-plugin.jar"));
        // A local master unpacks extras under its local folder, dir/local, not under the engine
        // folder.
        assertTrue(Files.exists(dir.resolve("local/ScriptExtra/data/users.csv")));

        // A second local run with no prefix or filter writes only results.csv.
        master = new JMMasterDriverImpl(conf(master(null, "", "", dir.resolve("results2")), dir, none, none));
        master.start();
        master.getResults();
        assertEquals(FULL, read(dir.resolve("results2/JMMasterLogs"), "results.csv").get());
        assertFalse(read(dir.resolve("results2/JMMasterLogs"), ".*Filtered_.*").isPresent());
    }
}
