/*
 * Reports DFU progress for a device as a status and a percentage.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public interface DfuEventHandler
{
    void onDfuProgress(String deviceMac, DfuStatus status, int percent);
}
