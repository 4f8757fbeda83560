package com.client.sdk.client.connection;

import com.client.sdk.client.ConnectionInfo;
import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.action.SocketActionAdapter;
import com.core.interfaces.IPulseSendable;
import com.core.interfaces.ISendable;
import com.core.pojo.OriginalData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for OkSocket's connection manager: a real TCP socket carrying frames of a 4-byte body
 * length (in the options' byte order) followed by the body. A reader thread hands each frame to
 * the receivers.
 */
public class ConnectionManager implements IConnectionManager {
    private final ConnectionInfo info;
    private OkSocketOptions options = new OkSocketOptions();
    private final List<SocketActionAdapter> receivers = new CopyOnWriteArrayList<>();
    private final PulseManager pulseManager = new PulseManager(this);
    private volatile Socket socket;

    public ConnectionManager(ConnectionInfo info) {
        this.info = info;
    }

    @Override
    public OkSocketOptions getOption() {
        return options;
    }

    @Override
    public void option(OkSocketOptions options) {
        this.options = options;
    }

    @Override
    public void registerReceiver(SocketActionAdapter receiver) {
        receivers.add(receiver);
    }

    @Override
    public void connect() {
        new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(info.getIp(), info.getPort()), options.connectTimeoutSecond * 1000);
            } catch (IOException e) {
                close(s);
                disconnected(e);
                return;
            }
            socket = s;
            if (options.reconnectionManager != null) {
                options.reconnectionManager.onConnected();
            }
            for (SocketActionAdapter r : receivers) {
                r.onSocketConnectionSuccess(info, SocketActionAdapter.ACTION_CONNECTION_SUCCESS);
            }
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    // The frame length is read in writeByteOrder, since this stub has no read
                    // order of its own; OkSocket itself reads the header through its reader
                    // protocol and a separate read byte order, so here both directions must use
                    // one order.
                    byte[] body = new byte[ByteBuffer.wrap(head).order(options.writeByteOrder).getInt()];
                    in.readFully(body);
                    for (SocketActionAdapter r : receivers) {
                        r.onSocketReadResponse(info, SocketActionAdapter.ACTION_READ_RESPONSE, new OriginalData(body));
                    }
                }
            } catch (IOException e) {
                drop(s, e);
            }
        }, "OkSocket-" + info.getIp()).start();
    }

    @Override
    public boolean isConnect() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    @Override
    public void disconnect() {
        dropCurrent(null);
    }

    void dropCurrent(Exception e) {
        Socket s = socket;
        if (s != null) {
            drop(s, e);
        }
    }

    /** Closes s if it is still the current socket; e is null when the caller asked for it. */
    void drop(Socket s, Exception e) {
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        pulseManager.dead();
        close(s);
        disconnected(e);
    }

    private void disconnected(Exception e) {
        for (SocketActionAdapter r : receivers) {
            r.onSocketDisconnection(info, SocketActionAdapter.ACTION_DISCONNECTION, e);
        }
        if (e != null && options.reconnectionManager != null) {
            options.reconnectionManager.onDisconnected(this);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void send(ISendable sendable) {
        Socket s = socket;
        if (s == null) {
            return;
        }
        // OkSocket itself writes the bytes of parse() as they are, so there the sendable builds
        // its own length header; this stub adds the 4-byte length itself, so parse() here must
        // give the body only.
        byte[] body = sendable.parse();
        byte[] frame = ByteBuffer.allocate(4 + body.length).order(options.writeByteOrder)
                .putInt(body.length).put(body).array();
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                for (int i = 0; i < frame.length; i += options.writePackageBytes) {
                    out.write(frame, i, Math.min(options.writePackageBytes, frame.length - i));
                }
                out.flush();
            }
        } catch (IOException e) {
            drop(s, e);
        }
    }

    @Override
    public PulseManager getPulseManager() {
        return pulseManager;
    }

    void pulseSent(IPulseSendable pulse) {
        for (SocketActionAdapter r : receivers) {
            r.onPulseSend(info, pulse);
        }
    }
}
