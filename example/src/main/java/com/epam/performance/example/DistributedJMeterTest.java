/*
 * A command-line entry point that builds a JMeter configuration in code and runs one distributed
 * test: one SSH host, one agent per listed port on it, and the master on the same host. main
 * parses an optional -o option string and then positional arguments. Host, Agent, Master and
 * Configuration are thin subclasses whose constructors only call setters or fill fields.
 * JMeterTest gets a master driver and an agents driver, both built from the same configuration.
 */
package com.epam.performance.example;

import com.epam.performance.jmeter.JMAgent;
import com.epam.performance.jmeter.JMConfiguration;
import com.epam.performance.jmeter.JMHost;
import com.epam.performance.jmeter.JMMaster;
import com.epam.performance.jmeter.JMTestFile;
import com.epam.performance.jmeter.JMeterTest;
import com.epam.performance.jmeter.jsch.JMAgentsDriverImpl;
import com.epam.performance.jmeter.jsch.JMMasterDriverImpl;

import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs one distributed JMeter test: agents on the given ports of one SSH host, and the master on
 * the same host.
 */
public class DistributedJMeterTest {

    static class Host extends JMHost {

        Host(String hostname, int port, String user, String keyFile, String engineDir) {
            // The hostname doubles as the host alias, which Agent and Master use to refer back to
            // this host.
            setAlias(hostname);
            setHostname(hostname);
            setSSHPort(port);
            setUsername(user);
            setKeyFilename(keyFile);
            setEngineDir(engineDir);
        }
    }

    static class Agent extends JMAgent {

        Agent(String hostAlias, String port, String jmeterOptions) {
            // The alias is the host alias plus the port, e.g. "load1-1099", which keeps agents on
            // one host apart.
            setAlias(hostAlias + "-" + port);
            setHostAlias(hostAlias);
            setPort(port);
            setJVMArgs("");
            setStartParams(jmeterOptions);
        }
    }

    static class Master extends JMMaster {

        Master(String hostAlias, String script, String resultDir, String jmeterOptions) {
            setHostAlias(hostAlias);
            setScriptFilename(script);
            setResultDir(resultDir);
            // A fixed result file name, with no prefix and an empty filter.
            setResultFilename("results.jtl");
            setResultFilenamePrefix("");
            setFilter("");
            setLeaveAgentsRunning(false);
            setJVMArgs("");
            setMasterStartParams(jmeterOptions);
        }
    }

    static class Configuration extends JMConfiguration {

        Configuration(Host host, Master master, String jmeterZip, String extrasDir) throws Exception {
            // A new empty temporary folder, used for plugins always and for extras when no extras
            // folder is given.
            String empty = Files.createTempDirectory("jm-empty").toString();
            // JMeter comes from a zip path, while extras and plugins come from folders.
            jmApp = new JMTestFile(null, jmeterZip);
            extras = new JMTestFile(extrasDir == null ? empty : extrasDir, null);
            plugins = new JMTestFile(empty, null);
            this.master = master;
            _hosts.put(host.getAlias(), host);
        }
    }

    public static void main(String[] args) throws Exception {
        String options = "";
        // -o must come first and have a value; both are dropped, so the positional arguments start
        // at index 0 again. For example, -o "-Jx=1" h 22 … shifts h to args[0].
        if (args.length > 1 && args[0].equals("-o")) {
            options = args[1];
            args = Arrays.copyOfRange(args, 2, args.length);
        }
        // Nine positional arguments are needed and a tenth, the extras folder, is optional; bad
        // usage exits with status 2.
        if (args.length < 9) {
            System.err.println("Arguments: [-o \"<JMeter options>\"] <host> <SSH port> <user> <private key file>"
                    + " <remote engine dir> <JMeter zip> <script.jmx> <local result dir> <agent port>[,<agent port>...] [extras dir]");
            System.exit(2);
        }
        Host host = new Host(args[0], Integer.parseInt(args[1]), args[2], args[3], args[4]);
        // For example, "1099,1100" adds agents h-1099 and h-1100, each started with the same
        // JMeter options as the master.
        for (String port : args[8].split(",")) {
            host.addAgent(new Agent(host.getAlias(), port, options));
        }
        Configuration configuration = new Configuration(host, new Master(host.getAlias(), args[6], args[7], options),
                args[5], args.length > 9 ? args[9] : null);
        new JMeterTest(new JMMasterDriverImpl(configuration), new JMAgentsDriverImpl(configuration)).start();
    }
}
