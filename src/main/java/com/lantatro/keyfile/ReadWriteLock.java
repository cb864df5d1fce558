/*
 * Monitor-based read/write lock in which readers share access and a writer has it alone; waiting
 * writers block new readers only while writerPreferred is set.
 */
package com.lantatro.keyfile;

public final class ReadWriteLock {

    private int readers = 0;
    private int waitingWriters = 0;
    private int writers = 0;
    private boolean writerPreferred = true;

    public synchronized void acquireRead() throws InterruptedException {
        while(writers > 0 || (writerPreferred && waitingWriters > 0)) {
            wait();
        }
        readers++;
    }

    public synchronized void releaseRead() {
        readers--;
        // Releasing a read favours writers next; releasing a write clears the preference so that
        // waiting readers can go first.
        writerPreferred = true;
        notifyAll();
    }

    public synchronized void acquireWrite() throws InterruptedException {
        waitingWriters++;

        try {
            while(readers > 0 || writers > 0) {
                wait();
            }
        } finally {
            waitingWriters--;
        }
        writers++;
    }

    public synchronized void releaseWrite() {
        writers--;
        writerPreferred = false;
        notifyAll();
    }

}
