package com.epam.performance.jmeter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class JMAgentsDriver extends JMDriver {

    protected abstract class StartAgentsRunnable implements Runnable {

        @Override
        public void run() {
            try {
                checkPorts();
                sync.await();

                if (errorCounter.get() != 0) {
                    return;
                }

                int ec = checkMD5();
                sendModifiedFiles(ec);
                unpackFiles();

                sync.await();
                if (errorCounter.get() != 0) {
                    return;
                }

                checkPorts();
                sync.await();
                if (errorCounter.get() != 0) {
                    return;
                }

                startAgents();

            } catch (InterruptedException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } catch (BrokenBarrierException ex) {
                errorCounter.getAndIncrement();
                ex.printStackTrace(getErrorStream());
            } finally {
                postActions();
            }
        }

        protected abstract int checkPorts();

        protected abstract int checkMD5();

        protected abstract int sendModifiedFiles(final int md5Result);

        protected abstract int unpackFiles();

        protected abstract int startAgents();

        protected void postActions() {
        }
    }
    //<editor-fold defaultstate="collapsed" desc="Finals & Fields">
    protected AtomicInteger errorCounter;
    protected CyclicBarrier sync;
    // </editor-fold>

    public JMAgentsDriver(JMConfiguration configuration) {
        super(configuration);

        //<editor-fold defaultstate="collapsed" desc="Field Init">
        errorCounter = new AtomicInteger(0);
        sync = new CyclicBarrier(configuration.getHosts().size());
        //</editor-fold>
    }

    @Override
    public void start() throws JMRunTimeException {

        final List<Future> treadList = new ArrayList<Future>();
        final ExecutorService es = Executors.newFixedThreadPool(configuration.getHosts().size());
        for (final Map.Entry<String, JMHost> item : configuration.getHosts().entrySet()) {
            final Thread thread;
            if (item.getKey().equals("")) {
                thread = new Thread(startLocal(item.getValue()), "Starting JMAgent(s) locally");
            } else {
                thread = new Thread(startRemote(item.getValue()), "Starting JMAgent(s) on " + item.getValue().getAlias());
            }
            treadList.add(es.submit(thread));
        }
        for (final Future f : treadList) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                ex.printStackTrace(getErrorStream());
            } catch (ExecutionException ex) {
                ex.printStackTrace(getErrorStream());
            }
        }
        es.shutdown();

        if (errorCounter.intValue() != 0) {
            throw new JMRunTimeException("Failed to execute JMeter Agents.");
        }
    }

    protected StartAgentsRunnable startLocal(final JMHost host) throws JMRunTimeException {
        return new StartAgentsRunnable() {

            @Override
            protected int checkPorts() {
                return 0;
            }

            @Override
            protected int checkMD5() {
                return 0;
            }

            @Override
            protected int sendModifiedFiles(final int md5Result) {
                return 0;
            }

            @Override
            protected int unpackFiles() {
                return 0;
            }

            @Override
            protected int startAgents() {
                return 0;
            }
        };
    }

    protected abstract StartAgentsRunnable startRemote(final JMHost host) throws JMRunTimeException;

    @Override
    public void getResults() throws JMRunTimeException {
        final List<Future> treadList = new ArrayList<Future>();
        final ExecutorService es = Executors.newFixedThreadPool(configuration.getHosts().size());
        for (final Map.Entry<String, JMHost> item : configuration.getHosts().entrySet()) {
            final Thread thread;
            if (item.getKey().equals("")) {
                thread = getResultsLocal(item.getValue());
            } else {
                thread = getResultsRemote(item.getValue());
            }
            treadList.add(es.submit(thread));
        }
        for (final Future f : treadList) {
            try {
                f.get();
            } catch (InterruptedException ex) {
                ex.printStackTrace(getErrorStream());
            } catch (ExecutionException ex) {
                ex.printStackTrace(getErrorStream());
            }
        }
        es.shutdown();

        if (errorCounter.intValue() != 0) {
            throw new JMRunTimeException("Failed to get JMeter Agent result files.");
        }
    }

    protected Thread getResultsLocal(final JMHost host)  throws JMRunTimeException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected abstract Thread getResultsRemote(final JMHost host)  throws JMRunTimeException;
}
