package com.draronex.model;

/**
 * One unit setting: id "01".."05", the name shown, the choices and the chosen value.
 */
public class UnitModel {

    public String id;
    public String showName;
    public String[] values;
    public String value;
}
