package com.draronex.model;

/**
 * The log upload reply: code 0 and the uploaded file's url as data.
 */
public class UpdateModel {

    private int code;
    private Object data;

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
