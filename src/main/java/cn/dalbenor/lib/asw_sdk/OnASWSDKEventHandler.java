/*
 * Listener for device events keyed by MAC address: registration, connection changes, vibration,
 * turning off, firmware version and RSSI readings.
 */
package cn.dalbenor.lib.asw_sdk;

public interface OnASWSDKEventHandler
{
    void onDeviceRegistered(String deviceMac);

    void onDeviceConnected(String deviceMac);

    void onDeviceDisconnected(String deviceMac);

    void onDeviceVibrating(String deviceMac);

    void onDeviceTurningOff(String deviceMac);

    void onDeviceFirmwareVersion(String deviceMac, String version);

    void onDeviceRssiChanged(String deviceMac, int rssi);
}
