/*
 * Holds what a test run needs: the JMeter, extras and plugins archives, the master settings, and
 * the agent hosts keyed by a string, where the agents driver treats the empty key as this machine.
 * Subclasses fill the protected fields, and readers get the hosts only as a read-only view.
 */
package com.epam.performance.jmeter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class JMConfiguration {

    //<editor-fold defaultstate="collapsed" desc="Protected class level variables">
    protected JMTestFile jmApp;
    protected JMTestFile plugins;
    protected JMTestFile extras;
    protected JMMaster master;
    protected final Map<String, JMHost> _hosts = new HashMap<String, JMHost>();
    // </editor-fold>

    public JMConfiguration() throws JMConfigurationException {
    }

    //<editor-fold defaultstate="collapsed" desc="GETTERS">
    public JMTestFile getJmApp() {
        return jmApp;
    }

    public JMTestFile getPlugins() {
        return plugins;
    }

    public JMTestFile getExtras() {
        return extras;
    }

    public JMMaster getMaster() {
        return master;
    }

    public final Map<String, JMHost> getHosts() {
        return Collections.unmodifiableMap(_hosts);
    }
    // </editor-fold>
}
