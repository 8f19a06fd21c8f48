package com.epam.performance.jmeter;

import java.io.PrintStream;

public abstract class JMDriver {

    //<editor-fold defaultstate="collapsed" desc="Constants">
    public static final String INSTALLIATION_DIR = "inst";
    public static final String JMETER_DIR = "JMeter";
    public static final String EXTRAS_DIR = "ScriptExtra";
    public static final String PLUGINS_DIR = "Plugins";
    public static final String RESULTS_DIR = "Results";
    public static final String JMMASTER_DIR = "JMMaster";
    public static final String JMMASTERLOG_DIR = "JMMasterLogs";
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
