package com.client.sdk.client.connection;

/**
 * Stand-in for OkSocket's DefaultReconnectManager: after a connection drops or fails with an
 * error, connects again after a pause, up to MAX_TRIES times in a row.
 */
public class DefaultReconnectManager {
    private static final int MAX_TRIES = 3;
    private static final long PAUSE_MS = 3000;
    private int tries;

    void onDisconnected(final ConnectionManager manager) {
        if (tries >= MAX_TRIES) {
            return;
        }
        tries++;
        new Thread(() -> {
            try {
                Thread.sleep(PAUSE_MS);
                manager.connect();
            } catch (InterruptedException ignored) {
            }
        }, "OkSocket-reconnect").start();
    }

    void onConnected() {
        tries = 0;
    }
}
