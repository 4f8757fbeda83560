/*
 * Plain holder of one location as two doubles, la and lo.
 */
package com.draronex.model;

public class LocationModel {

    public double la; //纬度
    public double lo; //经度
}
