package com.client.sdk.client.connection;

import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.action.SocketActionAdapter;
import com.core.interfaces.ISendable;

/**
 * Stand-in for OkSocket's IConnectionManager: one TCP connection, its options, listeners and
 * heartbeat.
 */
public interface IConnectionManager {
    OkSocketOptions getOption();

    void option(OkSocketOptions options);

    void registerReceiver(SocketActionAdapter receiver);

    /** Connects in the background; the result reaches the receivers. */
    void connect();

    boolean isConnect();

    void disconnect();

    void send(ISendable sendable);

    PulseManager getPulseManager();
}
