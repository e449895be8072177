/*
 * Runs a background loop that calls the owner's sendRegistration again and again. It waits 30 s
 * after a send when registration looks healthy and 2 s otherwise. Other threads steer it:
 * setDelayMillis pushes the next pass back, pause and resumeRegistration park and wake it on the
 * thread's own monitor, and stopRegistration ends the loop. run sets running to true itself, so a
 * stopRegistration call made before the thread starts does nothing. Each start also resets
 * expirySeconds to 60.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

public final class SipRegistrationThread extends Thread {
    private SipSignalling owner;
    private volatile int expirySeconds;
    private boolean running;
    private volatile boolean paused;
    private int delayMillis;

    public SipRegistrationThread(SipSignalling owner) {
        super("SIPRegistration");
        this.running = false;
        this.paused = false;
        this.delayMillis = 0;
        this.owner = owner;
    }

    public final synchronized void stopRegistration() {
        Log.i("SIPRegistration", "stopRegistration ++");
        if (this.running) {
            this.running = false;
            // The interrupt wakes a sleeping or waiting loop so that it sees running as false. The
            // join waits only 10 ms.
            interrupt();
            Log.i("SIPRegistration", "interrupt called");

            try {
                join(10L);
                Log.i("SIPRegistration", "join called");
                Log.d("MobileDialer", getName() + " exited successfully.");
            } catch (InterruptedException e) {
            }
        }
        Log.i("SIPRegistration", "stopRegistration --");
    }

    public final void setExpirySeconds(int expirySeconds) {
        this.expirySeconds = expirySeconds;
    }

    public final void pause() {
        this.paused = true;
    }

    /**
     * The interrupt cuts short the current 30 s or 2 s sleep, so the new delay applies before the
     * next send instead of after it.
     */
    public final synchronized void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
        if (this.running)
            interrupt();
    }

    public final void resumeRegistration() {
        this.paused = false;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Clears the flag without notify, so a loop already blocked in wait stays there until it is
     * notified or interrupted.
     */
    public final void clearPause() {
        this.paused = false;
    }

    @Override
    public final void run() {
        this.running = true;
        this.expirySeconds = 60;
        while (this.running) {
            long sleepMillis;
            // The delay is cleared only after a full sleep. An interrupt during it hits continue,
            // which starts the whole delay again.
            if (this.delayMillis > 0) {
                try {
                    sleep(this.delayMillis);
                    this.delayMillis = 0;
                } catch (InterruptedException e) {
                    continue;
                }
            }

            synchronized (this) {
                if (this.paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }

            try {
                // Healthy means registered, IM registered when IM is on, and no pending
                // transactions. For example, with IM enabled but imRegistered false, the loop
                // retries every 2 s.
                if ((SipSignalling.registered) && ((!SipSignalling.getSettings().IM) || (this.owner.imRegistered)) && (this.owner.pendingTransactions == 0)) {
                    sleepMillis = 30000L;
                } else {
                    sleepMillis = 2000L;
                }

                this.owner.sendRegistration();

                sleep(sleepMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
