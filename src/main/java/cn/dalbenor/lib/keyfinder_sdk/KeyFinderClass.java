/*
 * Configures BT for tags advertising "JW-ALARM" and passes every tag callback to each handler
 * registered through listenEvent, in registration order. init must run before any events arrive:
 * it sets the scan filter and timings and registers this object. Outgoing commands are text
 * strings queued with BT.appendDataToSend: "Alert=True", "Sleep", and "Bat?", which is sent
 * automatically on each Connected status. Incoming text is matched for alert, SOS and battery
 * replies; a battery reply updates the Tag's _batteryPercent before handlers are told. RSSI
 * changes are turned into a signal grade from fixed reference values and forwarded with the raw
 * reading.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import android.app.Activity;
import android.content.Context;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Iterator;

final class KeyFinderClass implements OnTagEventHandler {
    Context _context;
    /**
     * Holds no duplicates; listenEvent checks membership before adding.
     */
    ArrayList<OnKeyFinderSDKEventHandler> _handlers = new ArrayList<>();

    void init(Activity context) {
        _context = context;
        BT.init(context, 500, 5000);
        BT.addScanFilter_tagNameEqual("JW-ALARM");
        BT.setScanTimeLength(1039228928L);
        BT.listenTagEvent(this, true);
        BT.setScanWindowAndInterval(10000, 10000);
    }

    /**
     * Registering a handler twice or removing one that is not registered does nothing.
     */
    void listenEvent(OnKeyFinderSDKEventHandler eventHandler, boolean startOrStop) {
        if (_handlers.contains(eventHandler) == false && startOrStop == true) {
            _handlers.add(eventHandler);
        } else if (_handlers.contains(eventHandler) == true && startOrStop == false) {
            _handlers.remove(eventHandler);
        }
    }

    void keepConnectionWith(String mac) {
        BT.setNeedConnect(mac, true);
    }

    void disconnect(String mac) {
        BT.setNeedConnect(mac, false);
    }

    void sendCmd_alert(String slaveMac) {
        BT.appendDataToSend(slaveMac, "Alert=True");
    }

    void sendCmd_turnOff(String slaveMac) {
        BT.appendDataToSend(slaveMac, "Sleep");
    }


    @Override
    public void onTagScanEvent(TagScanEvent e) {
        // The handler list is walked with an iterator, so a handler must not call listenEvent from
        // inside a callback, or the ArrayList iterator throws ConcurrentModificationException.
        Iterator<OnKeyFinderSDKEventHandler> iterator = _handlers.iterator();
        while (iterator.hasNext()) {
            OnKeyFinderSDKEventHandler eventHandler = iterator.next();
            eventHandler.onDeviceScanStatusChanged(e);
        }
    }

    @Override
    public void onTagConnectStatusChanged(String deviceMac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
        for (OnKeyFinderSDKEventHandler eventHandler : _handlers) {
            eventHandler.onDeviceConnectionStatusChanged(deviceMac, oldStatus, newStatus);
        }
        // Handlers hear about the connection first; the battery query is queued afterwards, and
        // its reply comes back through onTagData.
        if(newStatus == TagConnectStatus.Connected){
            BT.appendDataToSend(deviceMac, "Bat?");
        }
    }

    @Override
    public void onTagData(String deviceMac, byte[] data, String dataStr) {
        // Matching ignores case; the device's "Alert=True" is reported as a double click and
        // "SOS=True" as a long press.
        if (dataStr.equalsIgnoreCase("Alert=True")) {
            Iterator<OnKeyFinderSDKEventHandler> iterator = _handlers.iterator();
            while (iterator.hasNext()) {
                OnKeyFinderSDKEventHandler eventHandler = iterator.next();
                eventHandler.onDeviceButtonDoubleClicked(deviceMac);
            }
        } else if (dataStr.equalsIgnoreCase("SOS=True")) {
            Iterator<OnKeyFinderSDKEventHandler> iterator = _handlers.iterator();
            while (iterator.hasNext()) {
                OnKeyFinderSDKEventHandler eventHandler = iterator.next();
                eventHandler.onDeviceButtonLongPressed(deviceMac);
            }
        } else if (dataStr.indexOf("Bat=") == 0 && dataStr.length() == 5) {
            char chBat = dataStr.charAt(4);
            if(chBat > 100)chBat = 100;
            else if(chBat < 0)chBat = 0;
            Tag tag = BT.getTag(deviceMac);
            // Handlers are still told the level when BT has no Tag for this MAC.
            if(tag != null) tag._batteryPercent = chBat;
            Iterator<OnKeyFinderSDKEventHandler> iterator = _handlers.iterator();
            while (iterator.hasNext()) {
                OnKeyFinderSDKEventHandler eventHandler = iterator.next();
                eventHandler.onDeviceBatteryLevelChanged(deviceMac, chBat);
            }
        }
    }

    @Override
    public void onDataSentToTag(String deviceMac, byte[] byteData, String strData) {
    }

    @Override
    public void onTagRssiChanged(String deviceMac, int rssiOld, int rssiNew) {
        // Fixed reference levels, -40 at 1 m and -97 at 100 m, are passed to
        // BT.calculateSignalGrid with the new reading; handlers get both that grade and the raw
        // rssiNew.
        int rssi1m = -40;
        float rssi100m = -97.0f;
        int SignalQuality = BT.calculateSignalGrid(rssi1m, rssi100m, rssiNew);

        Iterator<OnKeyFinderSDKEventHandler> iterator = _handlers.iterator();
        while (iterator.hasNext()) {
            OnKeyFinderSDKEventHandler eventHandler = iterator.next();
            eventHandler.onDeviceSignalStrengthChanged(deviceMac, SignalQuality, rssiNew);
        }
    }
}
