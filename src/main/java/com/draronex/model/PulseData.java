/*
 * Builds the heartbeat frame body: the fixed text heartbeat, encoded as UTF-8.
 */
package com.draronex.model;

import com.core.interfaces.IPulseSendable;

import java.nio.charset.StandardCharsets;

/**
 * The heartbeat OkSocketHelper sends while connected.
 */
public class PulseData implements IPulseSendable {

    private final String str = "heartbeat";

    @Override
    public byte[] parse() {
        // getBytes makes a new array on each call.
        return str.getBytes(StandardCharsets.UTF_8);
    }
}
