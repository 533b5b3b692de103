/*
 * Tag listener covering scans, data received and sent as bytes plus text, and RSSI and connection
 * changes reported as old and new values.
 */
package cn.dalbenor.lib.bluetooth;

/**
 * Tag 事件的监听器，由 BT.listenTagEvent 注册；所有回调都在主线程执行。
 */
public interface OnTagEventHandler
{
    void onTagScanEvent(TagScanEvent event);

    void onTagData(String tagMac, byte[] data, String dataText);

    void onDataSentToTag(String tagMac, byte[] data, String dataText);

    void onTagRssiChanged(String tagMac, int rssiOld, int rssiNew);

    void onTagConnectStatusChanged(String tagMac, TagConnectStatus statusOld, TagConnectStatus statusNew);
}
