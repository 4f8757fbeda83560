package com.client.sdk.client;

import com.client.sdk.client.connection.DefaultReconnectManager;

import java.nio.ByteOrder;

/**
 * Stand-in for OkSocket's OkSocketOptions: the settings a connection uses, made with the Builder.
 */
public class OkSocketOptions {
    /** Seconds a connect may take. */
    public int connectTimeoutSecond = 3;
    /** Seconds between two heartbeats. */
    public int delayTime = 5;
    /** Largest piece written to the socket at once. */
    public int writePackageBytes = 100;
    public boolean isFilter = true;
    /** Byte order of the 4-byte length before each frame, written and read. */
    public ByteOrder writeByteOrder = ByteOrder.BIG_ENDIAN;
    /** Tries again after a dropped connection; null for none. */
    public DefaultReconnectManager reconnectionManager;

    public static class Builder {
        private final OkSocketOptions options = new OkSocketOptions();

        public Builder(OkSocketOptions from) {
            options.connectTimeoutSecond = from.connectTimeoutSecond;
            options.delayTime = from.delayTime;
            options.writePackageBytes = from.writePackageBytes;
            options.isFilter = from.isFilter;
            options.writeByteOrder = from.writeByteOrder;
            options.reconnectionManager = from.reconnectionManager;
        }

        public Builder setConnectTimeoutSecond(int seconds) {
            options.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setDelayTime(int seconds) {
            options.delayTime = seconds;
            return this;
        }

        public Builder setWritePackageBytes(int bytes) {
            options.writePackageBytes = bytes;
            return this;
        }

        public Builder setIsFilter(boolean isFilter) {
            options.isFilter = isFilter;
            return this;
        }

        public Builder setWriteByteOrder(ByteOrder order) {
            options.writeByteOrder = order;
            return this;
        }

        public Builder setReconnectionManager(DefaultReconnectManager manager) {
            options.reconnectionManager = manager;
            return this;
        }

        public OkSocketOptions build() {
            return options;
        }
    }
}
