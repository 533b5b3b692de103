/*
 * Runs one configuration pass for a single beacon, driven by BT's tag callbacks. run stores the
 * task and handler, registers this object as a tag listener, and then either sends at once if the
 * tag is already connected or opens a long scan. A scan hit on the task's MAC stops the scan and
 * requests a connection. The Connected status then queues the seven parameter frames, and a
 * PARAMS_SAVED reply from that tag reports success to the handler. releaseResource undoes the
 * connect request, the listener and the scan.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import java.util.ArrayList;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public class iBeaconConfig implements OnTagEventHandler
{
    iBeaconConfigEventHandler _eventHandler;
    iBeaconConfigTask _task;

    public iBeaconConfig()
    {

    }

    /**
     * Returns without registering anything when the task or its MAC is null, so no callback
     * follows such a call; otherwise the task and handler replace any earlier ones.
     */
    public void run(iBeaconConfigTask task, iBeaconConfigEventHandler eventHandler) {
        if (task == null) {
            return;
        }
        if (task._iBeaconMac == null) {
            return;
        }
        _task = task;
        _eventHandler = eventHandler;
        BT.listenTagEvent(this, true);

        if (BT.isTagConnected(task._iBeaconMac))
        {
            sendTaskAllDatas();
        }
        else
        {
            // The scan time is 1000 * 60 * 10 = 600000; onTagScanEvent sets it back to 0 once the
            // target tag is seen.
            BT.setScanTimeLength(1000 * 60 * 10);
        }

    }

    void releaseResource() {
        // disconnect iBeacon
        if (_task != null) {
            if (_task._iBeaconMac != null) {
                BT.setNeedConnect(_task._iBeaconMac, false);
            }
        }
        BT.listenTagEvent(this, false);
        BT.setScanTimeLength(0);
    }

    @Override
    public void onTagScanEvent(TagScanEvent tagScanEvent)
    {
        if (tagScanEvent.isScanned)
        {
            if (_task != null)
            {
                if (tagScanEvent.tagMac != null)
                {
                    if (tagScanEvent.tagMac.equalsIgnoreCase(_task._iBeaconMac))
                    {
                        // The scan is stopped before the connection is requested, with a 200 ms
                        // pause between the two that blocks whichever thread delivered this event.
                        BT.setScanTimeLength(0);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BT.setNeedConnect(tagScanEvent.tagMac, true);
                    }
                }
            }
        }
    }

    /**
     * Queues the frames in the order getBytesDataListToSend builds them, and needs _task to have
     * been set by run.
     */
    void sendTaskAllDatas()
    {
        // send params
        ArrayList<byte[]> datas = _task._params.getBytesDataListToSend();
        for (byte[] data : datas) {
            BT.appendDataToSend(_task._iBeaconMac, data);
        }
    }

    @Override
    public void onTagRssiChanged(String tagMac, int rssiOld, int rssiNew) {

    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        if (newStatus == TagConnectStatus.Connected)
        {
            if (tagMac.equalsIgnoreCase(_task._iBeaconMac))
            {
                // BT's send queue matches MACs exactly, so the frames go under BT's own form of it.
                _task._iBeaconMac = tagMac;
                sendTaskAllDatas();
            }
        }
    }

    @Override
    public void onTagData(String tagMac, byte[] data, String dataFlag) {
        // Only PARAMS_SAVED from the task's tag is acted on, so onConfigDone is only ever called
        // with true here.
        if (tagMac.equalsIgnoreCase(_task._iBeaconMac) && dataFlag.equalsIgnoreCase(iBeaconConfigParam.FLAG_PARAMS_SAVED))
        {
            if (_eventHandler != null) {
                _eventHandler.onConfigDone(true);
            }
        }
    }

    @Override
    public void onDataSentToTag(String tagMac, byte[] data, String dataFlag) {

    }
}
