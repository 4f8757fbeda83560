package com.draronex.model;

/**
 * A vehicle as the page and the server send it. The vehicle cache keys it by myuuid; _id is the
 * server's key and stays empty until the server has the car.
 */
public class Car {

    private String _id;
    private String myuuid;
    private String userid;
    private String user;
    private String region;
    private String standard;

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
