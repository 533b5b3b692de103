/*
 * Checks ASW_SDK's registration and command flow from end to end without a radio. Scan results,
 * connection changes, incoming data and RSSI are fed through the Beacons helper into the shared BT
 * singleton, and each handler callback is logged as a string. Commands are checked by reading back
 * the BT send queue as "mac: hex" entries. Events are checked by comparing the whole log in order.
 */
package cn.dalbenor.lib.asw_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dalbenor.lib.bluetooth.Beacons;

@RunWith(RobolectricTestRunner.class)
public class ASW_SDKTest
{
    /**
     * One fixed advertisement record is given to every device, so the devices differ only by MAC,
     * name and RSSI.
     */
    static final byte[] RECORD = {0x02, 0x01, 0x06, 0x03, 0x02, 0x0F, 0x18};

    final List<String> events = new ArrayList<>();
    /**
     * Turns each callback into a line such as "rssi <mac> -70", so the order and count of events
     * can be compared as one list.
     */
    final OnASWSDKEventHandler handler = new OnASWSDKEventHandler()
    {
        public void onDeviceRegistered(String mac) { events.add("registered " + mac); }
        public void onDeviceConnected(String mac) { events.add("connected " + mac); }
        public void onDeviceDisconnected(String mac) { events.add("disconnected " + mac); }
        public void onDeviceVibrating(String mac) { events.add("vibrating " + mac); }
        public void onDeviceTurningOff(String mac) { events.add("turning off " + mac); }
        public void onDeviceFirmwareVersion(String mac, String version) { events.add("version " + mac + " " + version); }
        public void onDeviceRssiChanged(String mac, int rssi) { events.add("rssi " + mac + " " + rssi); }
    };

    @Test
    public void registersTheFirstNearDeviceThenWorksWithIt()
    {
        ASW_SDK sdk = new ASW_SDK();
        sdk.initModule(Beacons.activity());
        sdk.listenModuleEvent(handler, true);
        // The same handler is registered twice, yet the final list holds each event once, so it is
        // not delivered twice.
        sdk.listenModuleEvent(handler, true);
        // Before any device is registered, startWork has nothing to work with and returns false.
        assertFalse("no device registered yet", sdk.startWork());

        sdk.startRegisterDevice();
        // Of the four scans only 03 is registered: 01 at -51 is weaker, 02 has another name, and
        // 04 comes after 03 was taken even though it is stronger at -40.
        Beacons.scan(Beacons.device("A5:00:00:00:00:01", "ASnore-W"), -51, RECORD);
        Beacons.scan(Beacons.device("A5:00:00:00:00:02", "Other"), -30, RECORD);
        Beacons.scan(Beacons.device("A5:00:00:00:00:03", "ASnore-W"), -50, RECORD);
        Beacons.scan(Beacons.device("A5:00:00:00:00:04", "ASnore-W"), -40, RECORD);
        Beacons.waitUntil("registered", () -> !events.isEmpty());
        assertEquals(Arrays.asList("registered A5:00:00:00:00:03"), events);

        String mac = "A5:00:00:00:00:03";
        // Before startWork no connection has been asked for, so commands are refused and nothing
        // is queued.
        assertFalse("commands wait for the connection", sdk.startVibrate(300, 1000, 500));
        assertTrue(sdk.startWork());
        // startWork marks the registered tag as needing a connection, and Beacons.connected then
        // reports the connection the way the GATT callbacks would.
        assertTrue(Beacons.needsConnection(mac));
        Beacons.connected(mac);
        assertTrue(sdk.startVibrate(300, 1000, 500));
        assertTrue(sdk.stopVibrate());
        assertTrue(sdk.turnOffDeivce());
        assertTrue(sdk.getDeviceFirmwareVersion());
        // The queue holds one entry per command, in call order; the vibrate entry carries 300,
        // 1000 and 500 as two bytes each, high byte first (012c, 03e8, 01f4).
        assertEquals(Arrays.asList(mac + ": 012c03e801f4", mac + ": 000000000000", mac + ": 00", mac + ": 5665723d3f"), Beacons.queued());

        // A lone "V" and the data from the unregistered 04 raise no event; only "Ver=1.2" yields
        // the version "1.2".
        Beacons.data(mac, "V".getBytes(StandardCharsets.UTF_8));
        Beacons.data(mac, "Ver=1.2".getBytes(StandardCharsets.UTF_8));
        Beacons.data("A5:00:00:00:00:04", "V".getBytes(StandardCharsets.UTF_8));
        Beacons.rssi(mac, -70);
        // "O" raises the turning-off event and clears the tag's need for a connection before the
        // disconnect arrives.
        Beacons.data(mac, "O".getBytes(StandardCharsets.UTF_8));
        assertFalse("turning off ends the connection", Beacons.needsConnection(mac));
        Beacons.disconnected(mac);
        assertEquals(Arrays.asList("registered " + mac, "connected " + mac, "vibrating " + mac, "version " + mac + " 1.2",
                "rssi " + mac + " -70", "turning off " + mac, "disconnected " + mac), events);
    }
}
