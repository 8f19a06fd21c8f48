/*
 * Holds one JMeter agent's settings: the alias of the host it belongs to, its port, its JVM
 * arguments and its extra start parameters. Only the alias has a public setter, so subclasses fill
 * in the rest.
 */
package com.epam.performance.jmeter;

public abstract class JMAgent {

    //<editor-fold defaultstate="collapsed" desc="Agent Properties">
    private String alias;
    private String hostAlias;
    private String jvmArgs;
    private String startParams;
    /**
     * The port is kept as a string. JMHost keys its agents by it, and the agents driver parses it
     * with Integer.parseInt and appends it to directory names.
     */
    private String port;
    // </editor-fold>

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    //<editor-fold defaultstate="collapsed" desc="Getters/Setters">
    public String getHostAlias() {
        return hostAlias;
    }

    protected void setHostAlias(String hostAlias) {
        this.hostAlias = hostAlias;
    }

    public String getPort() {
        return port;
    }

    protected void setPort(String port) {
        this.port = port;
    }

    public String getJVMArgs() {
        return jvmArgs;
    }

    protected void setJVMArgs(String jvmArgs) {
        this.jvmArgs = jvmArgs;
    }

    public String getStartParams() {
        return startParams;
    }

    protected void setStartParams(String startParams) {
        this.startParams = startParams;
    }
    //</editor-fold>
}
