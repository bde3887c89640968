// Stand-in for the product's plugin API: the lock that lets one job at a time build VMs through a transporter, kept in memory.
package com.company.product.api.plugin.misc.lock;

/**
 * Not reentrant and not bound to a thread; unlocking a lock that is not held does nothing.
 */
public class TransporterLock {

    private boolean held;

    /**
     * Waits until the lock is free and takes it.
     */
    public synchronized void lock() throws LockException {
        try {
            while (held) {
                wait();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new LockException("Interrupted while waiting for the transporter lock", ex);
        }
        held = true;
    }

    public synchronized void unlock() {
        held = false;
        notifyAll();
    }
}
