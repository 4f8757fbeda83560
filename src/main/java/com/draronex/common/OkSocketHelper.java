/*
 * Holds one shared socket connection to a server whose host and port come from system properties,
 * with defaults when unset. Connect() closes any open connection, opens a new one with fixed
 * options and a reconnect manager, and registers callbacks that log events and start a heartbeat
 * once connected. send() writes text only while connected. The same PulseData object serves as the
 * heartbeat for every connection.
 */
package com.draronex.common;

import android.text.TextUtils;
import android.widget.Toast;

import com.client.sdk.OkSocket;
import com.client.sdk.client.ConnectionInfo;
import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.action.SocketActionAdapter;
import com.client.sdk.client.connection.DefaultReconnectManager;
import com.client.sdk.client.connection.IConnectionManager;
import com.core.interfaces.IPulseSendable;
import com.core.pojo.OriginalData;
import com.draronex.ad10.MainApplication;
import com.draronex.model.PulseData;
import com.draronex.model.UserSendData;
import com.draronex.utils.LogUtil;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class OkSocketHelper extends AspHelper {

    /**
     * Created lazily on first getInstance() call and kept for the process.
     */
    private static OkSocketHelper helper;
    /**
     * Null until Connect() first runs; each Connect() replaces it.
     */
    private IConnectionManager manager = null;
    PulseData pulseData = null;

    private OkSocketHelper() {
        pulseData = new PulseData();
    }

    public static OkSocketHelper getInstance() {
        if (helper == null) {
            helper = new OkSocketHelper();
        }
        return helper;
    }

    public void close() {
        if (manager != null && manager.isConnect()) {
            manager.disconnect();
        }
    }

    public boolean IsConnect() {
        return manager != null && manager.isConnect();
    }

    public void Connect() {

        // Shows a toast and gives up when host or port is empty; a port that is not a number makes
        // Integer.parseInt throw instead.
        if (TextUtils.isEmpty(System.getProperty("ad10.socketHost", "203.0.113.10")) || TextUtils.isEmpty(System.getProperty("ad10.socketPort", "7879"))) {
            Toast.makeText(MainApplication.getInstance(), "ip或端口不完整,连接失败", Toast.LENGTH_LONG).show();
            return;
        }
        // Disconnects the previous manager first so only one connection is open at a time.
        close();

        manager = OkSocket.open(new ConnectionInfo(System.getProperty("ad10.socketHost", "203.0.113.10"), Integer.parseInt(System.getProperty("ad10.socketPort", "7879"))));
        OkSocketOptions okSocketOptions = manager.getOption();
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder(okSocketOptions);
        // Connect timeout of 3 seconds, 1000-byte write packets, big-endian byte order, and the
        // library's default reconnect manager.
        builder.setConnectTimeoutSecond(3);
        builder.setDelayTime(15);
        builder.setWritePackageBytes(1000);
        builder.setIsFilter(false);
        builder.setWriteByteOrder(ByteOrder.BIG_ENDIAN);
        builder.setReconnectionManager(new DefaultReconnectManager());
        manager.option(builder.build());
        manager.registerReceiver(new SocketActionAdapter() {
            @Override
            public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
                LogUtil.d("--ok--", "连接成功");
                // The heartbeat starts only after a successful connection, using the shared
                // pulseData.
                manager.getPulseManager().setPulseSendable(pulseData).pulse();
            }

            @Override
            public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
                super.onSocketDisconnection(info, action, e);
                LogUtil.d("--ok--", "连接断开");
            }

            @Override
            public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
                super.onSocketReadResponse(info, action, data);
                LogUtil.d("--ok--", "收到消息:" + new String(data.getBodyBytes(), Charset.forName("utf-8")));
            }

            @Override
            public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
                super.onPulseSend(info, data);
                LogUtil.d("--ok--", "发送心跳:");
                // Feeds the pulse manager on every heartbeat sent, not on a reply from the server.
                manager.getPulseManager().feed();
            }
        });
        manager.connect();
    }

    /**
     * Drops data silently when not connected or when it is null or empty; nothing is queued for
     * later.
     */
    public void send(String data) {
       if(manager!=null&&manager.isConnect()){
           if(!TextUtils.isEmpty(data)){
               manager.send(new UserSendData.XUserSendData(data));
           }
       }
    }

    /**
     * Cuts text into pieces of size characters, the last holding what remains: "abcdefg" with size
     * 3 gives "abc", "def" and "g", and the capacity is (7+2)/3 = 3. Empty text gives an empty
     * list; size must be positive, since zero throws ArithmeticException.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }
}
