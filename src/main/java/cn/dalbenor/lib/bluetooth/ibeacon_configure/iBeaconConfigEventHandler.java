/*
 * Callback through which iBeaconConfig reports that the tag saved its parameters.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

public interface iBeaconConfigEventHandler {
    void onConfigDone(boolean isOK);
}
