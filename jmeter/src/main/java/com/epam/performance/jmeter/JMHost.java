/*
 * Describes one machine that runs agents, adding an alias, an engine directory and a port-keyed
 * map of agents to what SSHHost provides.
 */
package com.epam.performance.jmeter;

import com.epam.performance.ssh.SSHHost;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class JMHost extends SSHHost {

    //<editor-fold defaultstate="collapsed" desc="Host Properties">
    private String alias;
    private String engineDir;
    /**
     * Keyed by the port string, so two agents on one host can't share a port. Being a HashMap, it
     * gives agents in no set order.
     */
    private final Map<String, JMAgent> agents = new HashMap<String, JMAgent>();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Getters/Setters">
    public String getAlias() {
        return alias;
    }

    public void setAlias(final String name) {
        this.alias = name;
    }

    public String getEngineDir() {
        return engineDir;
    }

    protected void setEngineDir(final String engineDir) {
        this.engineDir = engineDir;
    }

    public Map<String, JMAgent> getAgents() {
        return Collections.unmodifiableMap(agents);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Agent management">
    public void addAgent(final JMAgent jmAgent) throws JMConfigurationException {
        // A duplicate port is rejected with the agent's own host alias in the message; otherwise
        // the agent is stored under its port.
        if (getAgents().containsKey(jmAgent.getPort())) {
            throw new JMConfigurationException("Configuration mismatch. Port " + jmAgent.getPort() + " on "
                    + jmAgent.getHostAlias() + " is already assigned.");
        }
        agents.put(jmAgent.getPort(), jmAgent);
    }
    //</editor-fold>
}
