/*
 * Holds the JMeter master's settings. Most setters come in pairs: the one-argument form passes a
 * null default, and the two-argument form stores the default only when the given value is null, so
 * an empty string is kept as it is. The script filename and the leave-agents-running flag are
 * stored directly with no default form, and only subclasses can set any field.
 */
package com.epam.performance.jmeter;

public abstract class JMMaster {

    //<editor-fold defaultstate="collapsed" desc="Helpers">
    private String setOrDefault(final String value, final String defaultValue) {
        return value == null ? defaultValue : value;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Master Properties">
    private String hostAlias;
    private String localDirectory;
    private String resultFilename;
    private String resultFilenamePrefix;
    /**
     * JMMasterDriver's local start calls isEmpty on this, so it must be non-null there. An empty
     * filter skips the Full_ and Filtered_ result files; any other value is the grep -E pattern
     * for lines to drop.
     */
    private String filter;
    /**
     * JMMasterDriver unboxes this whenever agents exist, so it must then be non-null; true leaves
     * out the -X option.
     */
    private Boolean leaveAgentsRunning;
    private String jvmArgs;
    private String masterStartParams;
    private String scriptFilename;
    /**
     * Directory under which the local getResults paths of both drivers create JMMasterLogs and
     * JMAgentsLogs.
     */
    private String resultDir;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="JMMaster Getters/Setters">
    public String getHostAlias() {
        return hostAlias;
    }

    protected void setHostAlias(String hostAlias) {
        setHostAlias(hostAlias, null);
    }

    protected void setHostAlias(String hostAlias, final String defaultValue) {
        this.hostAlias = setOrDefault(hostAlias, defaultValue);
    }

    public String getLocalDirectory() {
        return localDirectory;
    }

    protected void setLocalDirectory(String localDirectory) {
        setLocalDirectory(localDirectory, null);
    }

    protected void setLocalDirectory(String localDirectory, final String defaultValue) {
        this.localDirectory = setOrDefault(localDirectory, defaultValue);
    }

    public String getResultFilename() {
        return resultFilename;
    }

    protected void setResultFilename(String resultFilename) {
        setResultFilename(resultFilename, null);
    }

    protected void setResultFilename(String resultFilename, final String defaultValue) {
        this.resultFilename = setOrDefault(resultFilename, defaultValue);
    }

    public String getResultFilenamePrefix() {
        return resultFilenamePrefix;
    }

    protected void setResultFilenamePrefix(String resultFilenamePrefix) {
        setResultFilenamePrefix(resultFilenamePrefix, null);
    }

    protected void setResultFilenamePrefix(String resultFilenamePrefix, final String defaultValue) {
        this.resultFilenamePrefix = setOrDefault(resultFilenamePrefix, defaultValue);
    }

    public String getFilter() {
        return filter;
    }

    protected void setFilter(String filter) {
        setFilter(filter, null);
    }

    protected void setFilter(String filter, final String defaultValue) {
        this.filter = setOrDefault(filter, defaultValue);
    }

    public Boolean getLeaveAgentsRunning() {
        return leaveAgentsRunning;
    }

    protected void setLeaveAgentsRunning(Boolean leaveAgentsRunning) {
        this.leaveAgentsRunning = leaveAgentsRunning;
    }

    public String getJVMArgs() {
        return jvmArgs;
    }

    protected void setJVMArgs(String jvmArgs) {
        setJVMArgs(jvmArgs, null);
    }

    protected void setJVMArgs(String jvmArgs, final String defaultValue) {
        this.jvmArgs = setOrDefault(jvmArgs, defaultValue);
    }

    public String getMasterStartParams() {
        return masterStartParams;
    }

    protected void setMasterStartParams(String masterStartParams) {
        setMasterStartParams(masterStartParams, null);
    }

    protected void setMasterStartParams(String masterStartParams, final String defaultValue) {
        this.masterStartParams = setOrDefault(masterStartParams, defaultValue);
    }

    public String getScriptFilename() {
        return scriptFilename;
    }

    protected void setScriptFilename(String scriptFilename) {
        this.scriptFilename = scriptFilename;
    }

    public String getResultDir() {
        return resultDir;
    }

    protected void setResultDir(String resultDir) {
        setResultDir(resultDir, null);
    }

    protected void setResultDir(String resultDir, final String defaultValue) {
        this.resultDir = setOrDefault(resultDir, defaultValue);
    }
    //</editor-fold>
}
