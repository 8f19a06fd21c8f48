/*
 * Shared base of the master and agents drivers. It holds the configuration and the directory-name
 * constants both drivers use, plus helpers that run bash commands, unpack zip archives held in
 * memory, and delete or copy directory trees. Subclasses implement start and then getResults. The
 * output and error streams fall back to System.out and System.err on first use, and setting null
 * brings that default back.
 */
package com.epam.performance.jmeter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class JMDriver {

    //<editor-fold defaultstate="collapsed" desc="Constants">
    public static final String INSTALLIATION_DIR = "inst";
    public static final String JMETER_DIR = "JMeter";
    public static final String EXTRAS_DIR = "ScriptExtra";
    public static final String PLUGINS_DIR = "Plugins";
    public static final String RESULTS_DIR = "Results";
    public static final String JMMASTER_DIR = "JMMaster";
    public static final String JMMASTERLOG_DIR = "JMMasterLogs";
    /**
     * This is a prefix: the agent's port is appended, giving for example JMRemote-1099.
     */
    public static final String JMAGENT_DIR = "JMRemote-";
    public static final String JMAGENTLOG_DIR = "JMAgentsLogs";
    // </editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Finals & Fields">
    protected final JMConfiguration configuration;
    protected PrintStream outputStream;
    protected PrintStream errorStream;
    // </editor-fold>

    public JMDriver(final JMConfiguration configuration) {
        this.configuration = configuration;
    }

    public abstract void start() throws JMRunTimeException;

    public abstract void getResults() throws JMRunTimeException;

    /** Runs cmd with /bin/bash -c in dir (null: the current one), prints each output line after prefix. */
    protected int runBash(final String cmd, final File dir, final String prefix) throws IOException, InterruptedException {
        final ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
        // Merging stderr into stdout lets one reader drain both, and reading to end of stream
        // before waitFor keeps the child from blocking on a full pipe. A null dir makes
        // ProcessBuilder use this process's working directory, and the bash exit status is
        // returned as is.
        pb.redirectErrorStream(true);
        pb.directory(dir);
        final Process p = pb.start();

        final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

        String line;
        while ((line = br.readLine()) != null) {
            getOutputStream().println(prefix + line);
        }
        return p.waitFor();
    }

    /**
     * Works depth first: children go before their directory, because File.delete fails on a
     * non-empty directory. Failed deletes are not reported.
     */
    protected void recursiveDelete(final File f) {
        if (f.isDirectory()) {
            for (File i : f.listFiles()) {
                recursiveDelete(i);
            }
        }
        f.delete();
    }

    /**
     * Unpacks the zip held by jmFile into toDir, replacing whatever toDir held, so no files from
     * an earlier unpack remain. A null stream leaves toDir untouched, and the whole archive is
     * read from a byte array in memory.
     */
    protected void extactFile(final File toDir, final JMTestFile jmFile) throws IOException {
        if (jmFile.getStream() == null) {
            return;
        }

        if (toDir.exists()) {
            recursiveDelete(toDir);
        }
        toDir.mkdirs();

        final String baseDir = toDir.getCanonicalPath();
        // The separator suffix makes the prefix test match whole path segments: with base
        // /e/JMeter, the path /e/JMeter2/x does not pass.
        final String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;

        final byte[] buffer = new byte[8192];
        final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(jmFile.getStream().toByteArray()));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                final File f = new File(toDir, ze.getName());
                final String entryPath = f.getCanonicalPath();
                // Rejects any entry whose canonical path leaves toDir; for example, ../x under
                // /e/JMeter resolves to /e/x. Files written before such an entry stay on disk.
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
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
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

    /**
     * Copies a directory, recursively, as a same-named subdirectory of dest, and copies a file
     * into dest under its own name, replacing any file already there. For example, copying
     * /a/Results into /r gives /r/Results.
     */
    protected static void copyFile(File source, File dest) throws IOException {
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

    //<editor-fold defaultstate="collapsed" desc="Output/Error Streams">
    public PrintStream getOutputStream() {
        if (outputStream == null) {
            outputStream = System.out;
        }
        return outputStream;
    }

    public void setOutputStream(PrintStream outputStream) {
        this.outputStream = outputStream;
    }

    public PrintStream getErrorStream() {
        if (errorStream == null) {
            errorStream = System.err;
        }
        return errorStream;
    }

    public void setErrorStream(PrintStream errorStream) {
        this.errorStream = errorStream;
    }
    // </editor-fold>
}
