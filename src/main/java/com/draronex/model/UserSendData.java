package com.draronex.model;

import com.core.interfaces.ISendable;

import java.nio.charset.StandardCharsets;

/**
 * Data sent over the OkSocket connection.
 */
public class UserSendData {

    /**
     * Sends the given text as the frame body, UTF-8 encoded.
     */
    public static class XUserSendData implements ISendable {

        private final String str;

        public XUserSendData(String str) {
            this.str = str;
        }

        @Override
        public byte[] parse() {
            return str.getBytes(StandardCharsets.UTF_8);
        }
    }
}
