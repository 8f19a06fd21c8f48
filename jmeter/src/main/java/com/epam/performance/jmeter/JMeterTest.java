/*
 * Runs one distributed JMeter test: it starts the agents, unless the master configuration asks to
 * leave them running, then starts the master, then collects results from both at the same time. A
 * failure in any step is printed to the error stream and recorded in a shared flag instead of
 * stopping later steps. start throws once at the end if any step failed.
 */
package com.epam.performance.jmeter;

import java.io.PrintStream;

public class JMeterTest {

    private final JMMasterDriver master;
    private final JMAgentsDriver agents;
    private PrintStream outputStream;
    private PrintStream errorStream;
    /**
     * Written by both the calling thread and the master result thread, and read only after the
     * join.
     */
    private boolean error = false;

    public JMeterTest(JMMasterDriver master, JMAgentsDriver agents) {
        this(master, agents, System.out, System.err);
    }

    public JMeterTest(JMMasterDriver master, JMAgentsDriver agents, PrintStream out) {
        this(master, agents, out, out);
    }

    public JMeterTest(JMMasterDriver master, JMAgentsDriver agents, PrintStream out, PrintStream err) {
        this.master = master;
        this.agents = agents;
        this.outputStream = out;
        this.errorStream = err;
    }

    public void start() throws JMRunTimeException {
        try {
            if (!this.master.getConfiguration().getMaster().getLeaveAgentsRunning()) {
                this.outputStream.println("Starting JMeter Agents.");
                this.agents.start();
            }
            this.outputStream.println("Starting JMeter Master.");
            this.master.start();
        } catch (JMRunTimeException ex) {
            error = true;
            ex.printStackTrace(errorStream);
        }
        // Result collection runs even when startup failed, so any outputs that exist are still
        // gathered.
        try {
            Thread masterGetRes = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                master.getResults();
                            } catch (JMRunTimeException ex) {
                                error = true;
                                ex.printStackTrace(errorStream);
                            }
                        }
                    },
                    "Getting JMeter Master result files");
            // Master results are fetched on a separate thread while agent results are fetched on
            // this one.
            masterGetRes.start();
            try {
                agents.getResults();
            } finally {
                // Joining in finally waits for the master fetch even when the agent fetch throws,
                // so the check below sees both outcomes.
                masterGetRes.join();
            }
        } catch (JMRunTimeException ex) {
            error = true;
            ex.printStackTrace(errorStream);
        } catch (InterruptedException ex) {
            error = true;
            ex.printStackTrace(errorStream);
        }
        if (error) {
            throw new JMRunTimeException("Failed!");
        }
    }
}
