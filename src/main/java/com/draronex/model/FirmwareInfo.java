/*
 * Plain holder for the firmware file version and the connected box version that
 * AboutMessage.readBoxInfo fills and sends back.
 */
package com.draronex.model;

public class FirmwareInfo {

    private String binFileVersion;
    private String boxVersion;

    public String getBinFileVersion() {
        return binFileVersion;
    }

    public void setBinFileVersion(String binFileVersion) {
        this.binFileVersion = binFileVersion;
    }

    public String getBoxVersion() {
        return boxVersion;
    }

    public void setBoxVersion(String boxVersion) {
        this.boxVersion = boxVersion;
    }
}
