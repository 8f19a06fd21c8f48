/*
 * Checked exception for invalid configuration, such as a port assigned twice on one host.
 */
package com.epam.performance.jmeter;

public class JMConfigurationException extends Exception {

    public JMConfigurationException(String message) {
        super(message);
    }
}
