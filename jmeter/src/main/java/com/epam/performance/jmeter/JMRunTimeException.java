/*
 * Checked exception that the drivers' start and getResults throw when a run step fails.
 */
package com.epam.performance.jmeter;

public class JMRunTimeException extends Exception {

    public JMRunTimeException(String message) {
        super(message);
    }

}
