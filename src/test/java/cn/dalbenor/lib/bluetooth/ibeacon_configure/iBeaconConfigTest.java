/*
 * Checks iBeaconConfig's scan, connect and write flow, plus the parameter helpers, through the
 * Beacons harness. A config task names one tag and its parameters. run scans for that tag, asks BT
 * to connect to it alone, queues the frames in FRAMES once connected, and passes true to the
 * callback when the tag replies params_saved. The other tests cover how iBeaconConfigParamList
 * expands major and minor ranges into a list walked by a cursor, and how iBeaconConfigParamSetting
 * round-trips through shared preferences.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacons;

@RunWith(RobolectricTestRunner.class)
public class iBeaconConfigTest
{
    static final String MAC = "BE:AC:00:00:00:01";

    /**
     * Each result passed to run's completion callback.
     */
    final List<Boolean> done = new ArrayList<>();

    /**
     * Fixed values of major 1, minor 2, tx power -12 and name BEACON01; FRAMES is what these
     * values produce, so changing one here changes the expected frames.
     */
    static iBeaconConfigTask task(String mac)
    {
        iBeaconConfigTask task = new iBeaconConfigTask();
        task._iBeaconMac = mac;
        task._params._major = 1;
        task._params._minor = 2;
        task._params._txPower = -12;
        task._params._tagName = "BEACON01";
        return task;
    }

    /**
     * Queued writes as "mac: hex" in the order run sends them; the list is compared whole, so
     * order and count both matter.
     */
    static final List<String> FRAMES = Arrays.asList(
            MAC + ": 4e414d452b424541434f4e30",
            MAC + ": 55554944312be2c56db5dffb48d2",
            MAC + ": 55554944322bb060d0f5a71096e0",
            MAC + ": 4d414a4f524d494e4f522b00010002",
            MAC + ": 494e54455256414c2b03e8",
            MAC + ": 4d495343424954532bc0",
            MAC + ": 5458504f5745522b010c");

    @Test
    public void runScansConnectsSendsTheSevenFramesAndReportsSaved()
    {
        Beacons.startBT();
        // The task uses the lower-case address, yet it still matches the upper-case scan result
        // and connection flag.
        new iBeaconConfig().run(task(MAC.toLowerCase()), done::add);
        Beacons.waitUntil("scanning for the tag", Beacons::isScanning);

        // A second tag is scanned first to show that only the task's address is asked to connect.
        Beacons.scan(Beacons.device("BE:AC:00:00:00:02", null), -60, new byte[]{0x02, 0x01, 0x06});
        Beacons.scan(Beacons.device(MAC, null), -60, new byte[]{0x02, 0x01, 0x06});
        Beacons.waitUntil("asked to connect", () -> Beacons.needsConnection(MAC));
        assertFalse(Beacons.needsConnection("BE:AC:00:00:00:02"));
        // Nothing is written before the connection is up.
        assertTrue(Beacons.queued().isEmpty());

        Beacons.connected(MAC);
        assertEquals(FRAMES, Beacons.queued());
        // A reply other than params_saved leaves the callback unfired.
        Beacons.data(MAC, "OTHER".getBytes());
        assertTrue(done.isEmpty());
        Beacons.data(MAC, "params_saved".getBytes());
        assertEquals(Arrays.asList(true), done);
    }

    @Test
    public void runOnAConnectedTagSendsAtOnce()
    {
        Beacons.startBT();
        // Here the tag is flagged and connected before run, so the frames go out at once, without
        // a scan.
        BT.setNeedConnect(MAC, true);
        Beacons.connected(MAC);
        new iBeaconConfig().run(task(MAC), done::add);
        assertEquals(FRAMES, Beacons.queued());
    }

    @Test
    public void paramListExpandsRangesAndMovesItsCursor()
    {
        iBeaconConfigParamSetting setting = new iBeaconConfigParamSetting();
        setting._majorMin = 1;
        setting._majorMax = 2;
        setting._minorMin = 5;
        setting._minorMax = 6;
        setting._tagName = "T";
        iBeaconConfigParamList list = new iBeaconConfigParamList();
        // update expands majors 1..2 by minors 5..6 into four entries, with major as the outer
        // loop and minor as the inner one, each carrying the name.
        list.update(setting);

        List<String> pairs = new ArrayList<>();
        // A do-while reads the first entry before moving, since the cursor starts on that entry.
        do
            pairs.add(list.getCurrentParam()._major + "," + list.getCurrentParam()._minor + "," + list.getCurrentParam()._tagName);
        while (list.moveCursorToNext());
        assertEquals(Arrays.asList("1,5,T", "1,6,T", "2,5,T", "2,6,T"), pairs);
        assertFalse(list.haveNext());
        // From the last entry, 2,6, one step back lands on 2,5.
        assertTrue(list.moveCursorToPrev());
        assertEquals(5, list.getCurrentParam()._minor);
        list.resetCursor();
        assertFalse(list.havePrev());

        // A min above its max (7 > 6) gives an empty list: the current param is null and the
        // cursor cannot move.
        setting._minorMin = 7;
        list.update(setting);
        assertNull(list.getCurrentParam());
        assertFalse(list.moveCursorToNext());
    }

    @Test
    public void paramSettingSavesAndLoads()
    {
        Activity activity = Beacons.activity();
        iBeaconConfigParamSetting saved = new iBeaconConfigParamSetting();
        saved._uuid = "FDA50693A4E24FB1AFCFC6EB07647825";
        saved._majorMax = 9;
        saved._minorMin = 3;
        saved._txPower = -4;
        saved._interval = 500;
        saved._useLed = false;
        saved.saveToCache(activity);

        // Fields left unset on saved come back as the class defaults, here the name JWTAG and the
        // buzzer on.
        iBeaconConfigParamSetting loaded = iBeaconConfigParamSetting.sharedInstance();
        loaded.loadFromCache(activity);
        assertEquals("FDA50693A4E24FB1AFCFC6EB07647825", loaded._uuid);
        assertEquals("JWTAG", loaded._tagName);
        assertEquals(9, loaded._majorMax);
        assertEquals(3, loaded._minorMin);
        assertEquals(-4, loaded._txPower);
        assertEquals(500, loaded._interval);
        assertFalse(loaded._useLed);
        assertTrue(loaded._useBuzzer);

        // A setting stored under the wrong type is cleared, so the next load takes the defaults.
        activity.getSharedPreferences("BEACON_PARAM_SETTING", 0).edit().putString("_majorMax", "9").commit();
        loaded.loadFromCache(activity);
        // getAll being empty shows that every key was removed, not only the mistyped one.
        assertTrue(activity.getSharedPreferences("BEACON_PARAM_SETTING", 0).getAll().isEmpty());
    }
}
