/*
 * Starts JMeter agents on every configured host at once and later collects their log files. start
 * runs one task per host on a pool as large as the host map. Each task takes the same steps (port
 * check, archive check, send, unpack, second port check, launch) and meets the other tasks at a
 * shared barrier after each phase, so one counted error on any host stops every host before its
 * next phase. The empty host key selects the local steps here; other keys use the subclass's
 * remote ones.
 */
package com.epam.performance.jmeter;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class JMAgentsDriver extends JMDriver {

    /**
     * Template for one host's start sequence. The local steps count their failures in errorCounter
     * instead of throwing, since the checks after each barrier read only the counter.
     */
    protected abstract class StartAgentsRunnable implements Runnable {

        @Override
        public void run() {
            try {
                checkPorts();
                // Every host's task must reach each of the three awaits, or the others block here.
                // The counter is read after the barrier, so an occupied port on any host stops all
                // hosts.
                sync.await();

                if (errorCounter.get() != 0) {
                    return;
                }

                // The archive check result goes straight to sendModifiedFiles. Step return values
                // are not checked otherwise; only errorCounter decides whether to go on.
                int ec = checkMD5();
                sendModifiedFiles(ec);
                unpackFiles();

                sync.await();
                if (errorCounter.get() != 0) {
                    return;
                }

                // A port taken while files were sent or unpacked is caught here, before any agent
                // on any host starts.
                checkPorts();
                sync.await();
                if (errorCounter.get() != 0) {
                    return;
                }

                startAgents();

            } catch (InterruptedException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } catch (BrokenBarrierException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } catch (RuntimeException ex) {
                // The other hosts' tasks must not wait here for this one: with the error counted,
                // a wait that times out at once breaks the barrier for them, or passes it when
                // they all wait there already.
                errorCounter.getAndIncrement();
                try {
                    sync.await(0, TimeUnit.NANOSECONDS);
                } catch (Exception broken) {
                }
                throw ex;
            } finally {
                postActions();
            }
        }

        protected abstract int checkPorts();

        protected abstract int checkMD5();

        protected abstract int sendModifiedFiles(final int md5Result);

        protected abstract int unpackFiles();

        protected abstract int startAgents();

        protected void postActions() {
        }
    }
    //<editor-fold defaultstate="collapsed" desc="Finals & Fields">
    protected AtomicInteger errorCounter;
    /**
     * One party per host. An empty host map makes this constructor throw IllegalArgumentException.
     */
    protected CyclicBarrier sync;
    // </editor-fold>

    public JMAgentsDriver(JMConfiguration configuration) {
        super(configuration);

        //<editor-fold defaultstate="collapsed" desc="Field Init">
        errorCounter = new AtomicInteger(0);
        sync = new CyclicBarrier(configuration.getHosts().size());
        //</editor-fold>
    }

    @Override
    public void start() throws JMRunTimeException {

        final List<Future> treadList = new ArrayList<Future>();
        // The pool is as large as the host map so every task runs at once. With fewer threads,
        // tasks waiting at the barrier would hold every thread and the rest could never arrive.
        final ExecutorService es = Executors.newFixedThreadPool(configuration.getHosts().size());
        for (final Map.Entry<String, JMHost> item : configuration.getHosts().entrySet()) {
            final Thread thread;
            if (item.getKey().equals("")) {
                // The Thread is only a Runnable wrapper: the pool calls its run on a worker
                // thread, which runs the StartAgentsRunnable.
                thread = new Thread(startLocal(item.getValue()), "Starting JMAgent(s) locally");
            } else {
                thread = new Thread(startRemote(item.getValue()), "Starting JMAgent(s) on " + item.getValue().getAlias());
            }
            treadList.add(es.submit(thread));
        }
        for (final Future f : treadList) {
            try {
                // An ExecutionException here carries a RuntimeException that a task rethrew after
                // counting it, so it is counted a second time.
                f.get();
            } catch (InterruptedException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } catch (ExecutionException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            }
        }
        es.shutdown();

        if (errorCounter.intValue() != 0) {
            throw new JMRunTimeException("Failed to execute JMeter Agents.");
        }
    }

    protected StartAgentsRunnable startLocal(final JMHost host) throws JMRunTimeException {
        return new StartAgentsRunnable() {

            @Override
            protected int checkPorts() {
                int occupied = 0;
                for (JMAgent agent : host.getAgents().values()) {
                    try {
                        // A successful connection means something already listens on the port. A
                        // non-numeric port makes parseInt throw NumberFormatException, which run
                        // counts and passes on.
                        new Socket("127.0.0.1", Integer.parseInt(agent.getPort())).close();
                        getOutputStream().println(host.getAlias() + ": Port " + agent.getPort() + " is occupied");
                        errorCounter.getAndIncrement();
                        occupied++;
                    } catch (IOException ex) {
                        // Nothing accepts a connection there, so the port is free.
                    }
                }
                return occupied;
            }

            @Override
            protected int checkMD5() {
                // Local files need no comparison or transfer, so both steps report nothing to do.
                return 0;
            }

            @Override
            protected int sendModifiedFiles(final int md5Result) {
                return 0;
            }

            @Override
            protected int unpackFiles() {
                // Each archive replaces its target directory, and a missing extras or plugins
                // archive leaves its directory unmade. An IOException is counted and gives -1.
                final File jmeterDir = new File(host.getEngineDir(), JMETER_DIR);
                try {
                    extactFile(jmeterDir, configuration.getJmApp());
                    extactFile(new File(jmeterDir, EXTRAS_DIR), configuration.getExtras());
                    extactFile(new File(jmeterDir, PLUGINS_DIR), configuration.getPlugins());
                    return 0;
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            @Override
            protected int startAgents() {
                // With no agents this returns -1 without counting an error, so the run still
                // succeeds.
                if (host.getAgents().size() > 0) {
                    getOutputStream().println(host.getAlias() + ": Starting JMeter Agent instance(s)");
                } else {
                    return -1;
                }
                try {
                    // The script only launches detached agents, so a zero exit means they were
                    // spawned, not that they listen yet.
                    final int exitStatus = runBash(startAgentsCommand(host), null, host.getAlias() + ": ");
                    if (exitStatus != 0) {
                        errorCounter.getAndIncrement();
                    }
                    return exitStatus;
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                } catch (InterruptedException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }
        };
    }

    /** The bash command that starts the host's agents, over SSH or on this machine. */
    protected String startAgentsCommand(final JMHost host) {
        // JMETER_BIN becomes the directory in which find locates jmeter.properties. Example for
        // engine dir /opt/eng, alias h1 and port 1099: the agent runs with -Dserver_port=1099 -s
        // and logs to /opt/eng/JMRemote-1099/<epoch seconds>_jmeter-server_h1-1099.log, with
        // console output in the matching .out file.
        final StringBuilder cmd = new StringBuilder();
        // These variables repeat the layout that unpackFiles creates under the engine
        // directory.
        cmd.append("ENGINE_DIR=$(cd \"").append(host.getEngineDir()).append("\" ; pwd) ; ")
                .append("JMETER_DIR=\"${ENGINE_DIR}/").append(JMETER_DIR).append("\" ; ")
                .append("JMETER_BIN=$(find \"${JMETER_DIR}\" -name jmeter.properties -execdir pwd \\; 2>/dev/null) ; ")
                .append("chmod +x \"${JMETER_BIN}/jmeter\" ; ");
        // When extras are present, agents start with ScriptExtra as their working
        // directory, so relative paths in test scripts resolve there.
        if (configuration.getExtras().getStream() != null) {
            cmd.append("cd \"${JMETER_DIR}/").append(EXTRAS_DIR).append("\" ; ");
        }
        // When no plugins are configured, SEARCH_PLUGINS stays unset and expands to
        // nothing on the jmeter command line.
        if (configuration.getPlugins().getStream() != null) {
            cmd.append("SEARCH_PLUGINS=-Dsearch_paths=\"${JMETER_DIR}/").append(PLUGINS_DIR).append("\" ; ");
        }

        for (JMAgent agent : host.getAgents().values()) {

            // Each agent gets a fresh directory named after its port. getResults
            // later copies back that same JMRemote-<port> directory.
            cmd.append("AGENT_DIR=\"${ENGINE_DIR}/").append(JMAGENT_DIR).append(agent.getPort()).append("\" ; ")
                    .append("test -d \"${AGENT_DIR}\" && rm -rf \"${AGENT_DIR}\" ; ")
                    .append("mkdir -p \"${AGENT_DIR}\" ; ")
                    .append("AGENT_LOG=\"${AGENT_DIR}/$(date +%s)_jmeter-server_").append(host.getAlias()).append("-").append(agent.getPort()).append("\" ; ")
                    .append("( export JVM_ARGS=\"").append(agent.getJVMArgs()).append("\" ; ")
                        .append("nohup \"${JMETER_BIN}\"/jmeter ${SEARCH_PLUGINS} -Dserver_port=").append(agent.getPort()).append(" -s -j \"${AGENT_LOG}.log\" ").append(agent.getStartParams())
                        .append(" &> \"${AGENT_LOG}.out\" & ) ; ")
                    .append("");
        }
        // Values go in as they are: JVM args inside double quotes, and start parameters unquoted
        // so bash splits them into separate arguments. Each agent runs in a backgrounded subshell
        // under nohup, so the script ends without waiting for the agents.
        return cmd.toString();
    }

    protected abstract StartAgentsRunnable startRemote(final JMHost host) throws JMRunTimeException;

    @Override
    public void getResults() throws JMRunTimeException {
        final List<Future> treadList = new ArrayList<Future>();
        final ExecutorService es = Executors.newFixedThreadPool(configuration.getHosts().size());
        for (final Map.Entry<String, JMHost> item : configuration.getHosts().entrySet()) {
            final Thread thread;
            // Hosts split the same way as in start, but with no barrier: result copies run
            // independently, and each Thread is again only a Runnable for the pool.
            if (item.getKey().equals("")) {
                thread = getResultsLocal(item.getValue());
            } else {
                thread = getResultsRemote(item.getValue());
            }
            treadList.add(es.submit(thread));
        }
        for (final Future f : treadList) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } catch (ExecutionException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            }
        }
        es.shutdown();

        if (errorCounter.intValue() != 0) {
            throw new JMRunTimeException("Failed to get JMeter Agent result files.");
        }
    }

    protected Thread getResultsLocal(final JMHost host)  throws JMRunTimeException {
        return new Thread(new Runnable() {

            @Override
            public void run() {
                // All agents' files go flat into <resultDir>/JMAgentsLogs. Their names carry the
                // host alias and port, so one agent's files don't replace another's.
                final File logDir = new File(new File(configuration.getMaster().getResultDir()), JMAGENTLOG_DIR);
                try {
                    for (JMAgent agent : host.getAgents().values()) {
                        final File agentDir = new File(host.getEngineDir(), JMAGENT_DIR + agent.getPort());
                        // A missing agent directory counts one error and ends the loop, so later
                        // agents on this host are not copied.
                        if (!agentDir.isDirectory()) {
                            throw new IOException(agentDir + " is not found");
                        }
                        logDir.mkdirs();
                        // Copies the contents of JMRemote-<port>, not the directory itself.
                        for (File f : agentDir.listFiles()) {
                            copyFile(f, logDir);
                        }
                    }
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
            }
        }, "Getting JMAgent(s) result files locally");
    }

    protected abstract Thread getResultsRemote(final JMHost host)  throws JMRunTimeException;
}
