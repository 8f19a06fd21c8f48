/*
 * Drives JMeter agent hosts over SSH with JSch. For each host it returns a runnable whose hooks
 * run shell commands on the remote side: they check agent ports, compare the installed archives
 * against configured checksums, upload changed archives through the SCP sink protocol, unpack them
 * and start the agents. A separate thread pulls each agent's result directory back with SCP. The
 * runnable's hooks share one lazily opened session that postActions closes, while the result
 * thread opens and closes its own. The checksum script's exit status is a bit mask in the same
 * order the upload step reads it, and failures bump errorCounter and print to the error stream
 * instead of propagating.
 */
package com.epam.performance.jmeter.jsch;

import com.epam.performance.io.SCPInputStreamReader;
import com.epam.performance.jmeter.JMAgent;
import com.epam.performance.jmeter.JMAgentsDriver;
import com.epam.performance.jmeter.JMConfiguration;
import com.epam.performance.jmeter.JMHost;
import com.epam.performance.jmeter.JMRunTimeException;
import com.epam.performance.jmeter.JMTestFile;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Supplies the SSH-based remote steps that the base driver obtains through startRemote and
 * getResultsRemote, using the configuration handed to the base constructor.
 */
public class JMAgentsDriverImpl extends JMAgentsDriver {

    public JMAgentsDriverImpl(JMConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected StartAgentsRunnable startRemote(final JMHost host) throws JMRunTimeException {
        return new StartAgentsRunnable() {

            // Created on the first getSession call and then kept for the runnable's lifetime, so
            // the known-hosts file and the key identity are loaded once per host.
            private JSch jsch = null;
            private Session session = null;

            // Returns the shared session, opening a new one when none exists yet or the previous
            // one has dropped, so each hook can call it first without tracking connection state.
            private Session getSession() throws JSchException {
                if (jsch == null) {
                    jsch = new JSch();
                    // Host keys are checked against the user's OpenSSH known_hosts file.
                    jsch.setKnownHosts(System.getProperty("user.home") +"/.ssh/known_hosts");
                    jsch.addIdentity(host.getKeyFilename(), host.getKeyPassphrase());
                }
                if (session == null || !(session.isConnected())) {
                    session = jsch.getSession(host.getUsername(), host.getHostname(), host.getSSHPort());
                    session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
                    session.connect();
                }
                return session;
            }

            @Override
            protected int checkPorts() {
                try {
                    Session session = getSession();

                    StringBuilder cmd = new StringBuilder();
                    cmd.append("( test -x \"/bin/bash\" || (echo \"/bin/bash is not found or is not executable\" ; exit 1 ) ) ");
                    cmd.append("&& ( EC=0 ; ");
                    for (JMAgent agent : host.getAgents().values()) {
                        // bash's /dev/tcp redirection succeeds only when something listens on the
                        // port, and only then does the chain echo the message and increment EC.
                        cmd.append("( bash -c 'cat < /dev/null > /dev/tcp/127.0.0.1/")
                                .append(agent.getPort())
                                .append("' &> /dev/null ) ")
                                .append("&& echo \"Port ")
                                .append(agent.getPort())
                                .append(" is occupied\" ")
                                .append("&& EC=$(( ${EC} + 1 )) ; ");
                    }
                    cmd.append("exit ${EC} )");

                    ChannelExec channel = (ChannelExec) session.openChannel("exec");
                    channel.setCommand(cmd.toString());

                    // The stream is taken before connect so JSch captures the command's output
                    // from the start.
                    InputStream channelin = channel.getInputStream();

                    channel.connect();
                    // Polls every half second until the remote command ends, since the exit status
                    // is only available after that.
                    while (!channel.isClosed()) {
                        ssleep(500);
                    }

                    // Output is relayed, prefixed with the host alias, only when the check fails,
                    // so it holds the missing-bash or occupied-port messages.
                    if (channel.getExitStatus() != 0) {
                        errorCounter.getAndIncrement();
                        BufferedReader br = new BufferedReader(new InputStreamReader(channelin));
                        String line;
                        while ((line = br.readLine()) != null) {
                            getOutputStream().println(host.getAlias() + ": " + line);
                        }
                    }
                    channelin.close();

                    return channel.getExitStatus();
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            @Override
            protected int checkMD5() {
                try {
                    Session session = getSession();

                    StringBuilder cmd = new StringBuilder();
                    // The inst directory is created first so the later uploads have a target.
                    cmd.append("EC=0; mkdir -p \"");
                    cmd.append(host.getEngineDir()).append("/inst/\" ; ");
                    // An archive without a stream is skipped and leaves its bit at zero.
                    if (configuration.getExtras().getStream() != null) {
                        cmd.append("echo \"").append(configuration.getExtras().getMD5sum())
                                .append("  ").append(host.getEngineDir()).append("/inst/").append(configuration.getExtras().getFilename())
                                .append("\" | md5sum -c --status; EC=$((${EC} + $? )); ");
                    }
                    // Each doubling shifts the earlier results one bit left. With extras
                    // mismatched and the others matching, EC goes 1, then 2, then 4, and the
                    // script exits with 4.
                    cmd.append("EC=$((${EC} * 2 )); ");
                    if (configuration.getPlugins().getStream() != null) {
                        cmd.append("echo \"").append(configuration.getPlugins().getMD5sum())
                                .append("  ").append(host.getEngineDir()).append("/inst/").append(configuration.getPlugins().getFilename())
                                .append("\" | md5sum -c --status; EC=$((${EC} + $? )); ");
                    }
                    cmd.append("EC=$((${EC} * 2 )); ");
                    // md5sum -c --status reads the sum and path from the echo and reports the
                    // result only through its exit status.
                    cmd.append("echo \"").append(configuration.getJmApp().getMD5sum())
                            .append("  ").append(host.getEngineDir()).append("/inst/").append(configuration.getJmApp().getFilename())
                            .append("\" | md5sum -c --status; EC=$((${EC} + $? )); exit ${EC}");

                    ChannelExec channel = (ChannelExec) session.openChannel("exec");
                    channel.setCommand(cmd.toString());

                    channel.connect();
                    while (!channel.isClosed()) {
                        ssleep(500);
                    }

                    return channel.getExitStatus();
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            @Override
            protected int sendModifiedFiles(int modifiedMask) {
                try {
                    Session session = getSession();

                    // scp -t runs the remote scp in sink mode, waiting for file records on its
                    // standard input.
                    final String scp = new StringBuilder()
                            .append("scp -t ")
                            .append(host.getEngineDir())
                            .append("/")
                            .append(INSTALLIATION_DIR)
                            .toString();

                    // The array order must match the bit layout of checkMD5's exit status: jmApp
                    // at bit 0, plugins at bit 1, extras at bit 2.
                    final JMTestFile[] jmFiles = { configuration.getJmApp(), configuration.getPlugins(), configuration.getExtras() };

                    for (JMTestFile jm : jmFiles) {
                        if ((modifiedMask & 1) != 0) {
                            ChannelExec channel = (ChannelExec) session.openChannel("exec");
                            channel.setCommand(scp);
                            OutputStream out = channel.getOutputStream();
                            getOutputStream().println(host.getAlias() + ": Uploading " + jm.getFilename());
                            channel.connect();
                            // The SCP file record gives mode, byte count and name, ended by a
                            // newline; the content follows, then a single zero byte.
                            String command = "C0644 " + jm.getStream().size() + " " + jm.getFilename() + "\n";
                            out.write(command.getBytes());
                            out.flush();
                            out.write(jm.getStream().toByteArray(), 0, jm.getStream().size());
                            out.write(0);
                            out.flush();
                            out.close();
                            // The file is whole on the remote side once scp has exited.
                            while (!channel.isClosed()) {
                                ssleep(500);
                            }
                            channel.disconnect();
                        }
                        // The unsigned shift brings the next archive's bit into position 0. For a
                        // mask of 5, jmApp and extras are sent and plugins is skipped.
                        modifiedMask = modifiedMask >>> 1;
                    }
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            @Override
            protected int unpackFiles() {
                try {
                    Session session = getSession();

                    StringBuilder cmd = new StringBuilder();
                    cmd.append("ENGINE_DIR=\"").append(host.getEngineDir()).append("\" ; ")
                        .append("INST_DIR=\"${ENGINE_DIR}/").append(INSTALLIATION_DIR).append("\" ; ")
                        .append("mkdir -p \"${ENGINE_DIR}/").append(JMETER_DIR).append("\" ; ")
                            .append("JMETER_DIR=$(cd \"${ENGINE_DIR}/").append(JMETER_DIR).append("\" ; pwd) || exit 1 ; ")
                        .append("rm -rf ${JMETER_DIR}/* ; ")
                        .append("unzip -q \"${INST_DIR}/").append(configuration.getJmApp().getFilename()).append("\" -d \"${JMETER_DIR}\" ; ")
                            .append("JMETER_BIN=$(find \"${JMETER_DIR}\" -name jmeter.properties -execdir pwd \\; 2>/dev/null) && chmod +x \"${JMETER_BIN}\"/jmeter ")
                        .append("&& JMETER_EXTRAS=\"${JMETER_DIR}/").append(EXTRAS_DIR)
                            .append("\" && mkdir -p \"${JMETER_EXTRAS}\" ");

                    // Extras and plugins are unpacked only when the configuration holds their
                    // streams.
                    if (configuration.getExtras().getStream() != null) {
                        cmd.append("&& unzip -q \"${INST_DIR}/\"").append(configuration.getExtras().getFilename()).append(" -d \"${JMETER_EXTRAS}\" ");
                    }

                    if (configuration.getPlugins().getStream() != null) {
                            cmd.append("&& JMETER_PLUGINS=\"${JMETER_DIR}/").append(PLUGINS_DIR)
                                .append("\" && mkdir -p \"${JMETER_PLUGINS}\" ")
                                .append("&& unzip -q \"${INST_DIR}/\"").append(configuration.getPlugins().getFilename()).append(" -d \"${JMETER_PLUGINS}\" ");
                    }

                    ChannelExec channel = (ChannelExec) session.openChannel("exec");
                    channel.setCommand(cmd.toString());

                    channel.connect();
                    while (!channel.isClosed()) {
                        ssleep(500);
                    }

                    return channel.getExitStatus();
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            @Override
            protected int startAgents() {
                if (host.getAgents().size() > 0) {
                    getOutputStream().println(host.getAlias() + ": Starting JMeter Agent instance(s)");
                } else {
                    return -1;
                }
                try {
                    Session session = getSession();

                    ChannelExec channel = (ChannelExec) session.openChannel("exec");
                    channel.setCommand(startAgentsCommand(host));

                    channel.connect();
                    while (!channel.isClosed()) {
                        ssleep(500);
                    }

                    if (channel.getExitStatus() != 0) {
                        errorCounter.getAndIncrement();
                    }
                    return channel.getExitStatus();
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                }
                return -1;
            }

            // An interruption is printed and swallowed, so the polling loops keep waiting for the
            // channel to close.
            private void ssleep(long millis) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace(getErrorStream());
                }
            }

            @Override
            protected void postActions() {
                super.postActions();
                if (session != null) {
                    session.disconnect();
                }
            }
        };
    }

    @Override
    protected Thread getResultsRemote(final JMHost host) throws JMRunTimeException {
        return new Thread(new Runnable() {

            @Override
            public void run() {
                if (host.getAgents().size() == 0) {
                    return;
                }
                // The session setup repeats getSession's settings because that session belongs to
                // a separate runnable.
                JSch jsch = new JSch();
                Session session = null;
                try {
                    jsch.setKnownHosts(System.getProperty("user.home")+"/.ssh/known_hosts");
                    jsch.addIdentity(host.getKeyFilename(), host.getKeyPassphrase());
                    session = jsch.getSession(host.getUsername(), host.getHostname(), host.getSSHPort());
                    session.setConfig("PreferredAuthentications", "publickey,keyboard-interactive,password");
                    session.connect();

                    for (JMAgent agent : host.getAgents().values()) {
                        ChannelExec channel = (ChannelExec) session.openChannel("exec");
                        // scp -r -f runs the remote scp in source mode, sending the contents of
                        // engineDir/JMAGENT_DIR followed by the agent port, and the cd/pwd
                        // substitution makes that path absolute.
                        channel.setCommand(new StringBuilder()
                                .append("scp -rf \"")
                                .append("$(cd \"").append(host.getEngineDir()).append("\" ; pwd)")
                                .append("/").append(JMAGENT_DIR).append(agent.getPort())
                                .append("/.\"")
                                .toString());
                        InputStream instr = channel.getInputStream();
                        OutputStream outstr = channel.getOutputStream();
                        channel.connect();

                        // processF answers the SCP records over outstr and writes the received
                        // files below the local target directory.
                        SCPInputStreamReader.processF(instr, outstr, new File(
                                new File(configuration.getMaster().getResultDir()), JMAGENTLOG_DIR));
                        while (!channel.isClosed()) {
                        }
                    }
                } catch (JSchException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                } catch (IOException ex) {
                    errorCounter.getAndIncrement();
                    ex.printStackTrace(getErrorStream());
                } finally {
                    // The session is closed on every path, including a failure part way through
                    // the agents.
                    if (session != null) {
                        session.disconnect();
                    }
                }
            }
        }, "Getting JMAgent(s) result files from " + host.getAlias());
    }
}
