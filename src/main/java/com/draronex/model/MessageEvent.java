package com.draronex.model;

/**
 * An activity result posted on EventBus by MainActivity.
 */
public class MessageEvent {

    public int requestCode;
    public int resultCode;

    public MessageEvent(int requestCode, int resultCode) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }
}
