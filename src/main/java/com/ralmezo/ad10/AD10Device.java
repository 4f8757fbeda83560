/*
 * Holds one device found by a Bluetooth scan: name, MAC, RSSI and advertisement bytes. It sorts
 * strongest signal first and can be put in Bundles or Intents as a Parcelable.
 */
package com.ralmezo.ad10;

import android.os.Parcel;
import android.os.Parcelable;

public class AD10Device implements Comparable<AD10Device>, Parcelable {

    private String name;
    private String mac;
    private int rssi;
    private byte[] scanRecord;

    public AD10Device(String name, String mac, int rssi, byte[] scanRecord) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: name, mac, rssi,
     * scanRecord.
     */
    protected AD10Device(Parcel in) {
        name = in.readString();
        mac = in.readString();
        rssi = in.readInt();
        // scanRecord can be null, because BluetoothHelper creates devices without one;
        // createByteArray gives back null for an array written as null.
        scanRecord = in.createByteArray();
    }

    public static final Creator<AD10Device> CREATOR = new Creator<AD10Device>() {
        @Override
        public AD10Device createFromParcel(Parcel in) {
            return new AD10Device(in);
        }

        @Override
        public AD10Device[] newArray(int size) {
            return new AD10Device[size];
        }
    };

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return this.mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    /**
     * Orders by descending RSSI, so a sort puts the strongest signal first. For -40 and -70, -40 >
     * -70 returns -1 and -40 comes first. Equal RSSI gives 0 regardless of name or MAC.
     */
    public int compareTo(AD10Device o) {
        if (this.rssi > o.rssi) {
            return -1;
        } else if (this.rssi < o.rssi) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
    }
}
