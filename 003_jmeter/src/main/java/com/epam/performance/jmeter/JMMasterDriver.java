package com.epam.performance.jmeter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class JMMasterDriver extends JMDriver {

    //<editor-fold defaultstate="collapsed" desc="Finals">
    protected final String jmMasterAgents;
    //</editor-fold>

    public JMMasterDriver(final JMConfiguration configuration) {
        super(configuration);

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
        if (System.getProperty("os.name").startsWith("Windows")) {
            throw new UnsupportedOperationException("APT does not support starting JMeter Master locally.");
        }

        final File engineDir = new File(configuration.getMaster().getLocalDirectory());
        final File script = new File(configuration.getMaster().getScriptFilename());
        engineDir.mkdirs();

        try {
            extactFile(new File(engineDir, JMETER_DIR), configuration.getJmApp());
            extactFile(new File(engineDir, EXTRAS_DIR), configuration.getExtras());
            extactFile(new File(new File(engineDir, JMETER_DIR), PLUGINS_DIR), configuration.getPlugins());

            final StringBuilder jmStart = new StringBuilder();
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

            getOutputStream().println("CMD:\n" + jmStart.toString());
            final ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", jmStart.toString());
            pb.redirectErrorStream(true);
            pb.directory(engineDir);
            final Process p = pb.start();

            final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
                getOutputStream().println(line);
            }
            p.waitFor();
        } catch (IOException ex) {
            ex.printStackTrace(getErrorStream());
        } catch (InterruptedException ex) {
            ex.printStackTrace(getErrorStream());
        }
    }

    private void recursiveDelete(final File f) {
        if (f.isDirectory()) {
            for (File i : f.listFiles()) {
                recursiveDelete(i);
            }
        }
        f.delete();
    }

    private void extactFile(final File toDir, final JMTestFile jmFile) throws IOException {
        if (jmFile.getStream() == null) {
            return;
        }

        if (toDir.exists()) {
            recursiveDelete(toDir);
        }
        toDir.mkdirs();

        final String baseDir = toDir.getCanonicalPath();
        final String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;

        final byte[] buffer = new byte[8192];
        final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(jmFile.getStream().toByteArray()));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                final File f = new File(toDir, ze.getName());
                final String entryPath = f.getCanonicalPath();
                if (!entryPath.equals(baseDir) && !entryPath.startsWith(basePrefix)) {
                    throw new IOException("Archive entry is outside of the target directory: " + ze.getName());
                }
                f.setLastModified(ze.getTime());
                if (ze.isDirectory()) {
                    f.mkdirs();
                } else {
                    f.getParentFile().mkdirs();
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(f, false);
                        int len = 0;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
            }
        } finally {
            zis.close();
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

    private static void copyFile(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            final File dir = new File(dest, source.getName());
            dir.mkdirs();
            for (File f : source.listFiles()) {
                copyFile(f, dir);
            }
        } else {
            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            try {
                inputChannel = new FileInputStream(source).getChannel();
                // dest is the target directory; the copy keeps the source file name
                outputChannel = new FileOutputStream(new File(dest, source.getName())).getChannel();
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            } finally {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            }
        }
    }

    protected void getResultsLocal() {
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
