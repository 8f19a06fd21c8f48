/*
 * Starts the JMeter master and collects its results: on this machine when the master has no host
 * alias, and otherwise through the subclass's remote methods. The constructor turns every host's
 * agents into the remote list passed to JMeter's -R option. The local start unpacks the archives,
 * then runs one bash script that copies the test script, runs JMeter in non-GUI mode and
 * post-processes the result file.
 */
package com.epam.performance.jmeter;

import java.io.File;
import java.io.IOException;

public abstract class JMMasterDriver extends JMDriver {

    //<editor-fold defaultstate="collapsed" desc="Finals">
    protected final String jmMasterAgents;
    //</editor-fold>

    public JMMasterDriver(final JMConfiguration configuration) {
        super(configuration);

        // Builds ",a:1099,b:1099" and turns the first comma into a space, giving " a:1099,b:1099",
        // which is appended right after -R. With no agents the field is null and -R is left out.
        final StringBuilder jma = new StringBuilder();
        for (final JMHost host : configuration.getHosts().values()) {
            for (final String agentPort : host.getAgents().keySet()) {
                jma.append(",").append(host.getHostname()).append(":").append(agentPort);
            }
        }

        if (jma.length() > 0) {
            jma.setCharAt(0, ' ');
            jmMasterAgents = jma.toString();
        } else {
            jmMasterAgents = null;
        }
    }

    public JMConfiguration getConfiguration() {
        return configuration;
    }

    public String getJmMasterAgents() {
        return jmMasterAgents;
    }

    @Override
    public void start() throws JMRunTimeException {
        if (configuration.getMaster().getHostAlias() == null) {
            startLocal();
        } else {
            startRemote();
        }
    }

    protected void startLocal() throws JMRunTimeException {
        // The start command runs with /bin/bash, so Windows is refused up front.
        if (System.getProperty("os.name").startsWith("Windows")) {
            throw new UnsupportedOperationException("APT does not support starting JMeter Master locally.");
        }

        final File engineDir = new File(configuration.getMaster().getLocalDirectory());
        final File script = new File(configuration.getMaster().getScriptFilename());
        engineDir.mkdirs();

        try {
            // Unlike the agent layout, extras go to engineDir/ScriptExtra beside JMeter rather
            // than inside it, while plugins go to JMeter/Plugins.
            extactFile(new File(engineDir, JMETER_DIR), configuration.getJmApp());
            extactFile(new File(engineDir, EXTRAS_DIR), configuration.getExtras());
            extactFile(new File(new File(engineDir, JMETER_DIR), PLUGINS_DIR), configuration.getPlugins());

            // -Dsearch_paths is added to JVM_ARGS only when a plugins archive exists, and -X,
            // JMeter's option to stop remote servers when the test ends, is added unless
            // leaveAgentsRunning is true. If JMeter fails, the inner group echoes a message and
            // returns 1, so E is not set and the step after the outer && is skipped.
            final StringBuilder jmStart = new StringBuilder();
            // JMMaster is emptied each run and gets a copy of the script, and each run writes to a
            // new Results/<date_time> directory, so earlier results stay. Example with prefix P_,
            // file res.jtl and a non-empty filter: res.jtl is renamed P_Full_res.jtl, and lines
            // not matching the filter go to P_Filtered_res.jtl. With both prefix and filter empty,
            // the file keeps its name.
            jmStart.append("ENGINE_DIR=$(cd \"").append(engineDir.getCanonicalPath()).append("\" ; pwd) ; ")
                    .append("JMETER_DIR=\"${ENGINE_DIR}/").append(JMETER_DIR).append("\" ; ")
                    .append("JMETER_RESFILE_NAME=").append(configuration.getMaster().getResultFilename())
                    .append(" ; ")
                    .append("JMETER_MASTER_DIR=\"${ENGINE_DIR}/").append(JMMASTER_DIR).append("\" ; ")
                    .append("mkdir -p \"${JMETER_MASTER_DIR}\" ; rm -rf \"${JMETER_MASTER_DIR}\"/* ; ")
                    .append("JMETER_SCRIPT=\"").append(script.getCanonicalPath()).append("\" ; ")
                    .append("cp \"${JMETER_SCRIPT}\" \"${JMETER_MASTER_DIR}/\" ; ")
                    .append("{ ")
                    .append("JMETER_BIN=$(find \"${JMETER_DIR}\" -name jmeter.properties -execdir pwd \\; 2>/dev/null) ; ")
                    .append("RESULT_DIR=\"${JMETER_MASTER_DIR}/").append(RESULTS_DIR)
                    .append("/$(date +%Y-%m-%d_%H-%M-%S)\" ; ")
                    .append("mkdir -p \"${RESULT_DIR}\" ; ")
                    .append("JMETER_SCRIPT_DIR=$(cd $(dirname \"${JMETER_SCRIPT}\") ; pwd) ; ")
                    .append("chmod +x \"${JMETER_BIN}/jmeter\" ; sleep 2 ; ")
                    .append("S=$(date +%s) ; ")
                    .append("export JVM_ARGS=\"").append(configuration.getMaster().getJVMArgs())
                    .append(configuration.getPlugins().getStream() != null
                    ? " -Dsearch_paths=${JMETER_DIR}/" + PLUGINS_DIR : "")
                    .append("\" ; ").append("{ ")
                    .append("\"${JMETER_BIN}/jmeter\" -j \"${RESULT_DIR}/${S}_jmeter.log\" ")
                    .append(configuration.getMaster().getMasterStartParams())
                    .append(" -l \"${RESULT_DIR}/${JMETER_RESFILE_NAME}\" -n -t \"${JMETER_MASTER_DIR}/")
                    .append(script.getName()).append("\"")
                    .append(jmMasterAgents == null || jmMasterAgents.isEmpty() ? ""
                    : " -R" + jmMasterAgents + (configuration.getMaster().getLeaveAgentsRunning() ? "" : " -X"))
                    .append(" || (echo \"Failed. Testrun execution failure.\" && exit 1) ; ")
                    .append("} && ")
                    .append("E=$(date +%s) ; } ")
                    .append("&& ")
                    .append("{ ")
                    .append("JMETER_RESFILE_PREFIX=\"").append(configuration.getMaster().getResultFilenamePrefix()).append("\" ; ")
                    .append("JMETER_RESFILE_FILTER=\"").append(configuration.getMaster().getFilter().isEmpty() ? "" : "Full_").append("\" ; ")
                    .append("JMETER_FULLRESFILE_NAME=\"${RESULT_DIR}/${JMETER_RESFILE_PREFIX}${JMETER_RESFILE_FILTER}${JMETER_RESFILE_NAME}\" ; ")
                    .append("( test -z ${JMETER_RESFILE_PREFIX} && test -z ${JMETER_RESFILE_FILTER} ) || mv \"${RESULT_DIR}/${JMETER_RESFILE_NAME}\" \"${JMETER_FULLRESFILE_NAME}\" ; ")
                    .append("test -n \"${JMETER_RESFILE_FILTER}\" && grep -v -E \"").append(configuration.getMaster().getFilter()).append("\" \"${JMETER_FULLRESFILE_NAME}\" > \"${RESULT_DIR}/${JMETER_RESFILE_PREFIX}Filtered_${JMETER_RESFILE_NAME}\" ; ")
                    .append("}");

            // The whole script is echoed to the output stream before it runs.
            getOutputStream().println("CMD:\n" + jmStart.toString());
            runBash(jmStart.toString(), engineDir, "");
        } catch (IOException ex) {
            ex.printStackTrace(getErrorStream());
            throw new JMRunTimeException(ex.getMessage());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            ex.printStackTrace(getErrorStream());
            throw new JMRunTimeException(ex.getMessage());
        }
    }

    protected abstract void startRemote() throws JMRunTimeException;

    @Override
    public void getResults() throws JMRunTimeException {
        if (configuration.getMaster().getHostAlias() == null) {
            getResultsLocal();
        } else {
            getResultsRemote();
        }
    }

    protected void getResultsLocal() {
        // With result dir /r, the JMMaster/Results tree under the local directory lands in
        // /r/JMMasterLogs/Results, since copyFile nests a directory under its own name. Copy
        // errors are only printed.
        final File logDir = new File(new File(configuration.getMaster().getResultDir()), JMMASTERLOG_DIR);
        final File locRes = new File(new File(configuration.getMaster().getLocalDirectory(), JMMASTER_DIR), RESULTS_DIR);
        try {
            copyFile(locRes, logDir);
        } catch (IOException ex) {
            ex.printStackTrace(getErrorStream());
        }
    }

    protected abstract void getResultsRemote();
}
