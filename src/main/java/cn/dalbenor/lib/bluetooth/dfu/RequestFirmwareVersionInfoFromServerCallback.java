/*
 * Callback that receives the firmware publish info fetched from the server.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public interface RequestFirmwareVersionInfoFromServerCallback
{
    void onFirmwareVersionInfoRequestResult(FirmwarePublishInfo firmwarePublishInfo);
}
