package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import cn.dalbenor.lib.ConvertEx;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test helper: builds advertisement records and enters scan results behind the trial check,
 * the way BTClass's scan callback hands them on.
 */
public class Beacons
{
    /** Flags, then the 0x4C 0x00 0x02 0x15 manufacturer data: UUID, major, minor, tx power. */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int txPower, int companyID)
    {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, (byte) (companyID & 0xFF), (byte) (companyID >> 8), 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            record[9 + i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    public static BluetoothDevice device(String mac, String name)
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        if (name != null)
            Shadows.shadowOf(device).setName(name);
        return device;
    }

    /** Gives a scan result to BT as the radio would (a 62-byte record, zero-padded), past the trial check. */
    public static void scan(BluetoothDevice device, int rssi, byte[] record)
    {
        BT._bt.onTagScanned(device, rssi, Arrays.copyOf(record, Math.max(62, record.length)));
    }

    /** An activity on which the user has allowed Bluetooth, with BT not yet started (BT is a static singleton). */
    public static Activity activity()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        resetBT();
        return activity;
    }

    public static Activity startBT()
    {
        Activity activity = activity();
        BT.init(activity, 1000, 60000);
        return activity;
    }

    /** What the GATT callbacks hand on behind the trial check, delivered on the main thread. */
    public static void connected(String mac)
    {
        BT._bt._tagMgr.onTagConnected(mac, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void disconnected(String mac)
    {
        BT._bt._tagMgr.onTagDisconnected(mac);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void data(String mac, byte[] data)
    {
        BT._bt.raiseRXEvent(mac, data);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void rssi(String mac, int rssi)
    {
        BT.getTag(mac).updateRssi_raiseEventIfChanged(rssi);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The send queue, one "mac: hex" a task. */
    public static List<String> queued()
    {
        List<String> tasks = new ArrayList<>();
        for (int i = 0; i < BTSendingTaskMgr.sharedInstance().getTaskCount(); i++)
            tasks.add(BTSendingTaskMgr.sharedInstance().getTask(i)._tagMac + ": " + ConvertEx.bytes_to_hexString(BTSendingTaskMgr.sharedInstance().getTask(i)._data, false, null));
        return tasks;
    }

    public static boolean needsConnection(String mac)
    {
        return BT.getTag(mac) != null && BT.getTag(mac)._needConnect;
    }

    /** Runs the main looper until the condition holds; BT's own threads work meanwhile. */
    public static void waitUntil(String what, BooleanSupplier condition)
    {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
        {
            try
            {
                Thread.sleep(25);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out waiting for: " + what);
    }

    /** Forgets the BT singleton, so that the next BT.init builds it anew. */
    public static void resetBT()
    {
        BT.clearSendingBuffer();
        if (BT._bt != null)
        {
            // The old instance's timers would go on posting its events into the next test.
            BT._bt._timer.cancel();
            BT._bt._tagMgr._timerDetectTagNotScannedAnyMore_and_decreaseRssiIfRssiNotUpdate.cancel();
            if (thread() != null)
                thread()._timer.cancel();
        }
        BT._bt = null;
    }

    /** Stops BT's state-machine thread between two of its ticks (on its own timer), so that the test may run the ticks itself. */
    static BTThread stopThread()
    {
        CountDownLatch stopped = new CountDownLatch(1);
        thread()._timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                thread()._timer.cancel();
                stopped.countDown();
            }
        }, 0);
        waitUntil("BT's ticks stopped", () -> stopped.getCount() == 0);
        return thread();
    }

    static BTThread thread()
    {
        try
        {
            Field thread = BTClass.class.getDeclaredField("_btThread");
            thread.setAccessible(true);
            return (BTThread) thread.get(BT._bt);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    public static boolean isScanning()
    {
        return BT._bt.isScanning();
    }

    public static boolean isOnlyScanMode()
    {
        return BT._bt._doOnlyScan_noConnect_noSendData_noReadTagRssi_noScanInterval;
    }

    public static List<OnTagEventHandler> listeners()
    {
        return BT.getTagEventHandlers();
    }

    /** Records every event it gets. */
    public static class Recorder implements OnTagEventHandler
    {
        public final List<TagScanEvent> scans = new ArrayList<>();
        public final List<String> events = new ArrayList<>();

        @Override
        public void onTagScanEvent(TagScanEvent event) { scans.add(event); }

        @Override
        public void onTagData(String tagMac, byte[] data, String dataText) { events.add("data " + tagMac + " " + dataText); }

        @Override
        public void onDataSentToTag(String tagMac, byte[] data, String dataText) { events.add("sent " + tagMac + " " + dataText); }

        @Override
        public void onTagRssiChanged(String tagMac, int rssiOld, int rssiNew) { events.add("rssi " + tagMac + " " + rssiOld + " " + rssiNew); }

        @Override
        public void onTagConnectStatusChanged(String tagMac, TagConnectStatus statusOld, TagConnectStatus statusNew) { events.add("status " + tagMac + " " + statusOld + " " + statusNew); }
    }
}
