package com.draronex.model;

/**
 * One sampling tick of a trip, for the trip's charts. drivingTime is in seconds.
 */
public class ChartInfo {

    public float totalfuelCons;
    public float totalDistance;
    public float speed;
    public long drivingTime;
    public float avefuelCons;
    public float rev;
    public float currFuelCons;
}
