package com.client.sdk;

import com.client.sdk.client.ConnectionInfo;
import com.client.sdk.client.connection.ConnectionManager;
import com.client.sdk.client.connection.IConnectionManager;

/**
 * Stand-in for OkSocket's entry point: open() gives a manager for one TCP connection (not yet
 * connected).
 */
public class OkSocket {
    public static IConnectionManager open(ConnectionInfo info) {
        return new ConnectionManager(info);
    }
}
