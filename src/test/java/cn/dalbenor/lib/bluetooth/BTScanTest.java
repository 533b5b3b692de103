/*
 * Checks BT's scanning side: how an advertisement becomes a Tag and a scan event, how the scan is
 * turned on and off over time, and how the filters and the not-scanned timeout act. Scan results
 * enter through Beacons.scan the way the radio callback would pass them, and events reach the
 * recorder only when the main looper runs. Tests that depend on BT's own thread poll with
 * Beacons.waitUntil, and Beacons restarts the BT singleton for each test.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BTScanTest
{
    /**
     * Written in upper case with dashes; the parsed tag holds it lower-cased, with the dashes
     * kept.
     */
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void iBeaconAdvertisementReachesListenerAsTag()
    {
        Beacons.startBT();
        Beacons.Recorder recorder = new Beacons.Recorder();
        BT.listenTagEvent(recorder, true);

        // Major 100, minor 205, tx power -59 and company ID 3012, each checked back on the tag
        // below.
        Beacons.scan(Beacons.device("11:22:33:44:55:66", null), -58, Beacons.iBeaconRecord(UUID, 100, 205, -59, 3012));
        // Scan events are posted to the main looper, so none arrive until it is idled.
        assertTrue("delivered on the main thread, not at once", recorder.scans.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.scans.size());
        TagScanEvent event = recorder.scans.get(0);
        assertTrue(event.isScanned);
        assertEquals("11:22:33:44:55:66", event.tagMac);
        Tag tag = event.tag;
        assertTrue(tag._hasIBeaconData);
        assertEquals(UUID.toLowerCase(), tag._uuid);
        assertEquals(100, tag._major);
        assertEquals(205, tag._minor);
        assertEquals(-58, tag._rssiNew);
        assertEquals(3012, tag._companyID);
        // The manufacturer data runs from index 5 of the record, where the company ID begins, to
        // its end at index 29; the zero padding added by Beacons.scan is not part of it.
        assertArrayEquals(Arrays.copyOfRange(Beacons.iBeaconRecord(UUID, 100, 205, -59, 3012), 5, 30), tag.getManufactureData());

        // Without BLUETOOTH_CONNECT the device name can't be read, so the tag manager is called
        // directly and the iBeacon fields must still be parsed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BT._bt._tagMgr.onTagScanned("11:22:33:44:55:67", Beacons.device("11:22:33:44:55:67", null), -58, Beacons.iBeaconRecord(UUID, 100, 206, -59, 3012));
        assertTrue("an iBeacon, though its name can't be read", BT.getTag("11:22:33:44:55:67")._hasIBeaconData);
    }

    @Test
    public void initFailingWithoutAnAdapterCanBeRetried()
    {
        Activity activity = Beacons.activity();
        // With no adapter init fails, and the next assertion shows that a failed init leaves
        // nothing behind that blocks a second call.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(BT.init(activity, 1000, 60000));
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        assertTrue(BT.init(activity, 1000, 60000));
        // A scan time of -1 starts scanning; a time of 0 stops it later on.
        BT.setScanTimeLength(-1);
        Beacons.waitUntil("scanning", Beacons::isScanning);
    }

    @Test
    public void threadTurnsBluetoothOnAddsUartServiceAndScansForTheSetTime()
    {
        // Bluetooth starts off, so the BT thread has to turn it on before it sets up the GATT
        // server and scans.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Beacons.startBT();
        BT.setScanWindowAndInterval(200, 200);
        Beacons.waitUntil("Bluetooth on", BT::isBluetoothEnabled);
        Beacons.waitUntil("UART service on the phone's GATT server", () -> BT._bt._gattMobile != null && BT._bt._gattMobile.getService(UUIDs.SVC_UART()) != null);
        assertTrue(BT._bt._gattMobile.getService(UUIDs.SVC_UART()).getCharacteristic(UUIDs.CHAR_RX()) != null);
        // The scan time starts at 0, so no scan runs until a length is set.
        assertFalse("scan time starts at 0", Beacons.isScanning());

        BT.setScanTimeLength(-1);
        Beacons.waitUntil("scanning", Beacons::isScanning);
        // A 200 ms window with a 60 s interval ends the scan after the window and keeps it off for
        // the interval.
        BT.setScanWindowAndInterval(200, 60000);
        Beacons.waitUntil("window over, resting for the interval", () -> !Beacons.isScanning());
        // forceScanNow starts a scan even inside that long rest.
        BT.forceScanNow();
        Beacons.waitUntil("forced scan", Beacons::isScanning);
        BT.setScanWindowAndInterval(60000, 0);
        // Setting the length to 0 stops the scan at once, so no wait is needed before the check.
        BT.setScanTimeLength(0);
        assertFalse(Beacons.isScanning());

        // A positive length scans for that many milliseconds and then stops.
        BT.setScanTimeLength(300);
        Beacons.waitUntil("scanning 300 ms", Beacons::isScanning);
        Beacons.waitUntil("stopped after 300 ms", () -> !Beacons.isScanning());
        // Appending time after the scan has stopped starts a new scan for that length.
        BT.appendScanTimeLength(300);
        Beacons.waitUntil("scanning the appended time", Beacons::isScanning);
        Beacons.waitUntil("stopped again", () -> !Beacons.isScanning());
    }

    @Test
    public void nameAndRssiFiltersDropOtherTags()
    {
        Beacons.startBT();
        Beacons.Recorder recorder = new Beacons.Recorder();
        BT.listenTagEvent(recorder, true);
        BT.addScanFilter_tagNameEqual("ASnore-W");
        // The RSSI limit is inclusive: -70 passes and -71 is dropped.
        BT.setScanFilter_rssi(-70);
        byte[] record = Beacons.iBeaconRecord(UUID, 1, 1, -59, 0);

        Beacons.scan(Beacons.device("00:00:00:00:00:01", "ASnore-W"), -70, record);
        Beacons.scan(Beacons.device("00:00:00:00:00:02", "ASnore-W"), -71, record);
        Beacons.scan(Beacons.device("00:00:00:00:00:03", "JW-ALARM"), -40, record);
        // While a name filter is set, a device with no name is dropped; after the filter is
        // removed, the same kind of device at -40 passes.
        Beacons.scan(Beacons.device("00:00:00:00:00:04", null), -40, record);
        BT.removeScanFilter_tagNameEqual("ASnore-W");
        Beacons.scan(Beacons.device("00:00:00:00:00:05", null), -40, record);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:05"), recorder.scans.stream().map(e -> e.tagMac).toList());
        // The name read from the device is kept on the tag as its advertising name.
        assertEquals("ASnore-W", recorder.scans.get(0).tag.getDeviceAdvertisingName());
    }

    @Test
    public void eddystoneUrlAndUidRecordsAndServiceData()
    {
        Beacons.startBT();
        byte[] url = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x0E, 0x16, (byte) 0xAA, (byte) 0xFE, 0x10, (byte) 0xEB, 0x01,
                'e', 'x', 'a', 'm', 'p', 'l', 'e', 0, 0, 0};
        // The record ends in readable text, which the tag holds as its URL.
        Beacons.scan(Beacons.device("00:00:00:00:00:0A", null), -60, url);
        Tag tag = BT.getTag("00:00:00:00:00:0A");
        assertTrue(tag._hasEddystoneData);
        assertFalse(tag._hasIBeaconData);
        assertEquals("example", tag._url);
        assertEquals("https", tag._urlType);
        url[13] = 0x00;   // http://www.
        // Scanning the same device again updates the same Tag object, so tag is read without being
        // fetched anew.
        Beacons.scan(Beacons.device("00:00:00:00:00:0A", null), -60, url);
        assertEquals("http", tag._urlType);
        assertEquals(-21, tag._appMeasuredRssi);
        // The service data is taken from index 7 to 22 of the record, and with no manufacturer
        // field the manufacturer data is null.
        assertArrayEquals(Arrays.copyOfRange(url, 7, 22), tag.getServiceData());
        assertNull(tag.getManufactureData());

        byte[] uid = new byte[31];
        System.arraycopy(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEB}, 0, uid, 0, 13);
        // Bytes 13 to 28 hold their own index, so the expected namespace is the hex of 13 to 22
        // and the instance is the hex of 23 to 28.
        for (int i = 13; i < 29; i++)
            uid[i] = (byte) i;
        Beacons.scan(Beacons.device("00:00:00:00:00:0B", null), -60, uid);
        tag = BT.getTag("00:00:00:00:00:0B");
        assertEquals("0d0e0f10111213141516", tag._uidNamespace);
        assertEquals("1718191a1b1c", tag._uidInstance);
    }

    @Test
    public void tagNotScannedForTheTimeoutGivesNotScannedEvent()
    {
        Beacons.startBT();
        Beacons.Recorder recorder = new Beacons.Recorder();
        BT.listenTagEvent(recorder, true);
        // A 200 ms timeout, so a tag that is scanned once is reported lost soon after.
        BT.setTagBeaconNotScannedTimeoutTimeLength(200);
        Beacons.scan(Beacons.device("00:00:00:00:00:0C", null), -60, Beacons.iBeaconRecord(UUID, 1, 1, -59, 0));

        Beacons.waitUntil("not-scanned event", () -> recorder.scans.stream().anyMatch(e -> !e.isScanned));
        TagScanEvent lost = recorder.scans.stream().filter(e -> !e.isScanned).findFirst().get();
        assertEquals("00:00:00:00:00:0C", lost.tagMac);
        // Once reported lost, the tag is out of scanning range, yet BT.getTag still returns it.
        assertFalse(BT.getTag("00:00:00:00:00:0C").isTagInScanningRange());
    }
}
