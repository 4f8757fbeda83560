package com.client.sdk.client.action;

import com.client.sdk.client.ConnectionInfo;
import com.core.interfaces.IPulseSendable;
import com.core.pojo.OriginalData;

/**
 * Stand-in for OkSocket's SocketActionAdapter: the connection's events, each empty here; callers
 * override those they want. They run on the connection's own threads.
 */
public abstract class SocketActionAdapter {
    public static final String ACTION_CONNECTION_SUCCESS = "action_connection_success";
    public static final String ACTION_DISCONNECTION = "action_disconnection";
    public static final String ACTION_READ_RESPONSE = "action_read_response";
    public static final String ACTION_PULSE_REQUEST = "action_pulse_request";

    public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
    }

    /** e is null when the caller disconnected, else what broke or refused the connection. */
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
    }

    public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
    }

    public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
    }
}
