package com.client.sdk.client.connection;

import com.core.interfaces.IPulseSendable;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for OkSocket's PulseManager: pulse() sends the heartbeat now and then every delayTime
 * seconds of the options. Each heartbeat not fed before the next counts as lost; after
 * LOSE_TIMES lost in a row the connection is dropped.
 */
public class PulseManager {
    private static final int LOSE_TIMES = 5;
    private final ConnectionManager manager;
    private IPulseSendable sendable;
    private Timer timer;
    private volatile int lost;

    PulseManager(ConnectionManager manager) {
        this.manager = manager;
    }

    public PulseManager setPulseSendable(IPulseSendable sendable) {
        this.sendable = sendable;
        return this;
    }

    public synchronized void pulse() {
        dead();
        lost = 0;
        timer = new Timer("OkSocket-pulse", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (lost >= LOSE_TIMES) {
                    manager.dropCurrent(new IOException("heartbeat not fed " + lost + " times"));
                    return;
                }
                lost++;
                manager.send(sendable);
                if (manager.isConnect()) {
                    manager.pulseSent(sendable);
                }
            }
        }, 0, manager.getOption().delayTime * 1000L);
    }

    /** The peer is alive: starts the lost count again. */
    public void feed() {
        lost = 0;
    }

    synchronized void dead() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
