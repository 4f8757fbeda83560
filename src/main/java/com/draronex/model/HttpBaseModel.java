package com.draronex.model;

/**
 * A server reply: code 0 for success, data and message.
 */
public class HttpBaseModel<T> {

    public int code;
    public T data;
    public String message;
}
