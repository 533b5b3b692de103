/*
 * Key-finder listener. Scan status reuses TagScanEvent and connection changes reuse
 * TagConnectStatus. It also reports button gestures, battery percent, and signal strength as both
 * a grid count and raw RSSI.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public interface OnKeyFinderSDKEventHandler
{
    void onDeviceScanStatusChanged(TagScanEvent event);

    void onDeviceConnectionStatusChanged(String deviceMac, TagConnectStatus oldStatus, TagConnectStatus newStatus);

    void onDeviceButtonDoubleClicked(String deviceMac);

    void onDeviceButtonLongPressed(String deviceMac);

    void onDeviceBatteryLevelChanged(String deviceMac, int batteryPercent);

    void onDeviceSignalStrengthChanged(String deviceMac, int signalGrid, int rssi);
}
