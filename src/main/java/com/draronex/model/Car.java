package com.draronex.model;

/**
 * A vehicle as the page and the server send it: what the VIN lookup gives (vin, wmi, brand,
 * country, year) and the engine's displacement, e.g. "1.8T". The vehicle cache keys it by myuuid;
 * _id is the server's key and stays empty until the server has the car.
 */
public class Car {

    private String _id;
    private String myuuid;
    private String userid;
    private String user;
    private String region;
    private String standard;
    private String vin;
    private String wmi;
    private String brand;
    private String country;
    private String year;
    private String displace;

    public String get_id() {
        return _id;
    }

    public String getMyuuid() {
        return myuuid;
    }

    public void setMyuuid(String myuuid) {
        this.myuuid = myuuid;
    }

    public String getUserid() {
        return userid;
    }
}
