/*
 * Walks one key finder through scan, connect, commands, incoming data and disconnect, recording
 * each OnKeyFinderSDKEventHandler callback as a string. Beacons feeds the BT layer scan results,
 * connection changes, data and RSSI, and Beacons.queued shows the writes KeyFinderClass makes. The
 * final list fixes both which events fire and their order.
 */
package cn.dalbenor.lib.keyfinder_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacons;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

@RunWith(RobolectricTestRunner.class)
public class KeyFinderClassTest
{
    static final String MAC = "AB:00:00:00:00:01";

    final List<String> events = new ArrayList<>();
    final OnKeyFinderSDKEventHandler handler = new OnKeyFinderSDKEventHandler()
    {
        public void onDeviceScanStatusChanged(TagScanEvent e) { events.add("scan " + e.tagMac + " " + e.isScanned); }
        public void onDeviceConnectionStatusChanged(String mac, TagConnectStatus o, TagConnectStatus n) { events.add(o + " > " + n); }
        public void onDeviceButtonDoubleClicked(String mac) { events.add("double click"); }
        public void onDeviceButtonLongPressed(String mac) { events.add("long press"); }
        public void onDeviceBatteryLevelChanged(String mac, int percent) { events.add("battery " + percent); }
        public void onDeviceSignalStrengthChanged(String mac, int grid, int rssi) { events.add("signal " + grid + " " + rssi); }
    };

    @Test
    public void keyFinderEventsCommandsAndBatteryQueryOnConnect()
    {
        KeyFinderClass keyFinder = new KeyFinderClass();
        keyFinder.init(Beacons.activity());
        keyFinder.listenEvent(handler, true);
        // Registering the same handler twice still yields one copy of each event, as the count of
        // ten below shows.
        keyFinder.listenEvent(handler, true);
        Beacons.scan(Beacons.device(MAC, "JW-ALARM"), -55, new byte[]{0x02, 0x01, 0x06});
        // A device named Other produces no event; only the JW-ALARM device is reported.
        Beacons.scan(Beacons.device("AB:00:00:00:00:02", "Other"), -55, new byte[]{0x02, 0x01, 0x06});

        keyFinder.keepConnectionWith(MAC);
        assertTrue(Beacons.needsConnection(MAC));
        // On connect a battery query goes out first, ahead of the alert and turn-off commands.
        Beacons.connected(MAC);
        keyFinder.sendCmd_alert(MAC);
        keyFinder.sendCmd_turnOff(MAC);
        assertEquals(Arrays.asList(MAC + ": 4261743f", MAC + ": 416c6572743d54727565", MAC + ": 536c656570"), Beacons.queued());

        // alert=true is reported as a double click and SOS=True as a long press.
        Beacons.data(MAC, "alert=true".getBytes());
        Beacons.data(MAC, "SOS=True".getBytes());
        // The byte after Bat= is the percentage; 120 is reported as 100, and the tag stores 100.
        Beacons.data(MAC, new byte[]{'B', 'a', 't', '=', 80});
        Beacons.data(MAC, new byte[]{'B', 'a', 't', '=', 120});
        // RSSI -70 maps to grid 2, while the scan at -55 gave grid 4.
        Beacons.rssi(MAC, -70);
        keyFinder.disconnect(MAC);
        assertFalse(Beacons.needsConnection(MAC));
        // The step from Disconnecting to Disconnected arrives later, so the test waits for it.
        Beacons.waitUntil("disconnected", () -> events.contains("Disconnecting > Disconnected"));
        assertEquals(Arrays.asList("signal 4 -55", "scan " + MAC + " true", "Disconnected > Connected", "double click", "long press", "battery 80", "battery 100",
                "signal 2 -70", "Connected > Disconnecting", "Disconnecting > Disconnected"), events);
        assertEquals(100, BT.getTag(MAC)._batteryPercent);

        // After unlistening, later data adds no events and the count stays at ten.
        keyFinder.listenEvent(handler, false);
        Beacons.data(MAC, "SOS=True".getBytes());
        assertEquals(10, events.size());
    }
}
