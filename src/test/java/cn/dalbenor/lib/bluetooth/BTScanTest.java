package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTScanTest
{
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    @Test
    public void iBeaconAdvertisementReachesListenerAsTag()
    {
        Beacons.startBT();
        Beacons.Recorder recorder = new Beacons.Recorder();
        BT.listenTagEvent(recorder, true);

        Beacons.scan(Beacons.device("11:22:33:44:55:66", null), -58, Beacons.iBeaconRecord(UUID, 100, 205, -59, 3012));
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
    }
}
