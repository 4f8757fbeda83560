package com.draronex.model;

/**
 * The reply sent to the page: code 0 for success, msg, data, and total for lists.
 */
public class BaseModel<T> {

    public int code;
    public String msg;
    public T data;
    public int total;
}
