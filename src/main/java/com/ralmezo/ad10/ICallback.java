/*
 * Receives BluetoothHelper's results: a found AD10 device, or the request code of a refused
 * request.
 */
package com.ralmezo.ad10;

public interface ICallback {

    void onFound(AD10Device ad10);

    void notFind();

    void finish();

    /**
     * requestCode is REQUEST_ENABLE_BLUETOOTH or ACTION_LOCATION_SOURCE_SETTINGS.
     */
    void rejectPermission(int requestCode);
}
