/*
 * Checks how BT connects to one tag, talks to it over its UART service and reads its RSSI, using
 * Robolectric's shadow GATT objects. setUp starts a fresh BT singleton, subscribes a Recorder and
 * enters one iBeacon scan for the tag, so BT knows the tag before any test asks to connect to it.
 * connect() asks for a connection, waits for BT's own thread to call connectGatt, and then reports
 * the connection. Waits go through Beacons.waitUntil because BT works on its own threads and posts
 * its events to the main looper.
 */
package cn.dalbenor.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BTConnectionTest
{
    /**
     * The one tag that every test here connects to.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    Beacons.Recorder recorder = new Beacons.Recorder();
    BluetoothDevice device;

    @Before
    public void setUp()
    {
        Beacons.startBT();
        // A short scan window and interval keep BT's cycle fast, so waits on thread work finish
        // well within waitUntil's 400 tries of 25 ms.
        BT.setScanWindowAndInterval(100, 100);
        BT.listenTagEvent(recorder, true);
        device = Beacons.device(MAC, "JW-ALARM");
        // This scan gives BT a Tag for MAC with RSSI -60, which later shows up as the old value in
        // the RSSI event.
        Beacons.scan(device, -60, Beacons.iBeaconRecord("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -59, 0));
    }

    /** The tag's own UART service: RX to write to, TX that notifies through its CCCD. */
    static BluetoothGattService uartService()
    {
        // Builds the tag side of the UART service: RX can only be written, and TX only notifies
        // and carries the CCCD that BT must write to get notifications.
        BluetoothGattService service = new BluetoothGattService(UUIDs.SVC_UART(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUIDs.CHAR_RX(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUIDs.CHAR_TX(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UUIDs.CCCD(), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        return service;
    }

    BluetoothGatt connect()
    {
        // BT's thread picks up the request on a later tick, so the status is polled rather than
        // read at once.
        BT.setNeedConnect(MAC, true);
        Beacons.waitUntil("connectGatt", () -> BT.getTagConnectStatus(MAC) == TagConnectStatus.Connecting);
        // This is the GATT that connectGatt created for the device; the test needs it to shape
        // what discovery finds.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so it is already there when BT
        // discovers services.
        shadowOf(gatt).addDiscoverableService(uartService());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Once isTagConnected is true, the TX CCCD already holds the enable value, as the first
        // test asserts.
        Beacons.waitUntil("Connected", () -> BT.isTagConnected(MAC));
        return gatt;
    }

    @Test
    public void connectsDiscoversEnablesNotificationThenDisconnects()
    {
        BluetoothGatt gatt = connect();
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getService(UUIDs.SVC_UART()).getCharacteristic(UUIDs.CHAR_TX()).getDescriptor(UUIDs.CCCD()).getValue());
        // Status events reach the recorder through the main looper, so they are awaited; the full
        // path is Disconnected, then Connecting, then Connected.
        Beacons.waitUntil("events", () -> recorder.events.contains("status " + MAC + " Connecting Connected"));
        assertTrue(recorder.events.contains("status " + MAC + " Disconnected Connecting"));

        // Clearing the need to connect leads through Disconnecting to Disconnected, after which
        // the GATT is closed or at least no longer connected.
        BT.setNeedConnect(MAC, false);
        Beacons.waitUntil("Disconnected", () -> recorder.events.contains("status " + MAC + " Disconnecting Disconnected"));
        assertTrue(recorder.events.contains("status " + MAC + " Connected Disconnecting"));
        assertTrue(shadowOf(gatt).isClosed() || !shadowOf(gatt).isConnected());
    }

    @Test
    public void queuedDataIsWrittenToRxThenSentAndReceivedEventsFollow()
    {
        BluetoothGatt gatt = connect();
        // The text goes into the shared send queue; once the queue is empty, its bytes must be the
        // last ones written on the GATT.
        BT.appendDataToSend(MAC, "Bat?");
        Beacons.waitUntil("queue emptied", () -> BTSendingTaskMgr.sharedInstance().getTaskCount() == 0);
        assertArrayEquals("Bat?".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes());

        // A second recorder removes itself while handling data, so a listener is removed during
        // dispatch, and the main recorder must still get the data event.
        BT.listenTagEvent(new Beacons.Recorder()
        {
            @Override
            public void onTagData(String tagMac, byte[] data, String dataText) { BT.listenTagEvent(this, false); }
        }, true);
        // The TX event reports what was sent to the tag and the RX event what came from it; they
        // become the "sent" and "data" events.
        BT._bt.raiseTXEvent(MAC, "Bat?".getBytes(StandardCharsets.UTF_8));
        BT._bt.raiseRXEvent(MAC, "Bat=9".getBytes(StandardCharsets.UTF_8));
        Beacons.waitUntil("data events", () -> recorder.events.contains("data " + MAC + " Bat=9"));
        assertTrue(recorder.events.contains("sent " + MAC + " Bat?"));
    }

    @Test
    public void connectedTagsHaveTheirRssiReadAtTheSetInterval()
    {
        BluetoothGatt gatt = connect();
        // Behind the trial check BTClass drops the answer, so the test's callback does what it does after that check.
        List<Integer> reads = new ArrayList<>();
        // Replaces BT's callback on the shadow GATT, so each remote-RSSI read lands here and is
        // handed on to the tag.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status)
            {
                reads.add(rssi);
                BT.getTag(MAC).updateRssi_raiseEventIfChanged(rssi);
            }
        });
        shadowOf(gatt).setRssi(-47);
        // A 50 ms interval makes the first read come quickly, and the event shows the tag's RSSI
        // going from the scanned -60 to the read -47.
        BT.setTimeIntervalForReadingAllConnectedTagRssi(50);
        Beacons.waitUntil("RSSI read", () -> recorder.events.contains("rssi " + MAC + " -60 -47"));
        assertEquals(-47, (int) reads.get(0));

        // With no scan asked for, a BT cycle is 11 ticks of 50 ms (6 of them the 250 ms scan
        // interval). That is longer than the 500 ms RSSI interval, so each of the 8 cycles in 88
        // ticks reads once.
        BTThread thread = Beacons.stopThread();
        // The BT thread's timer was stopped just before this, so each thread.run() below is one
        // tick and timing depends only on the number of calls.
        BT.setScanWindowAndInterval(150, 250);
        BT.setTimeIntervalForReadingAllConnectedTagRssi(500);
        reads.clear();
        // 88 ticks of 50 ms make up the 4.4 s named in the failure message.
        for (int tick = 0; tick < 88; tick++)
            thread.run();
        assertTrue("reads in 4.4 s: " + reads.size(), reads.size() >= 6 && reads.size() <= 8);

        // Without the connect permission it reads nothing and goes on with its cycle.
        shadowOf(BT._bt._mainActivity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // This is the tick counter before the 22 runs; at least 20 of those runs must advance it.
        long ticks = thread._timerCountOfAppRunning;
        for (int tick = 0; tick < 22; tick++)
            thread.run();
        assertTrue(thread._timerCountOfAppRunning - ticks >= 20);
    }

    @Test
    public void rssiSmootherWeighsTheLatestReadingsStrongestFirst()
    {
        // Three weights, so the last three readings are averaged.
        BT.enableRssiSmoother(true, new float[]{0.5f, 0.3f, 0.2f});
        Beacons.scan(device, -50, Beacons.iBeaconRecord("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -59, 0));
        // The first reading after enabling fills the whole history, because the next expected
        // value needs two older -50s; the -60 from setUp plays no part, and the raw value matches.
        assertEquals(-50, BT.getTag(MAC).getRssiNew());
        assertEquals(-50, BT.getTag(MAC).getRssiRawValueNow());
        Beacons.scan(device, -70, Beacons.iBeaconRecord("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -59, 0));
        assertEquals(-54, BT.getTag(MAC).getRssiNew());   // -50*0.5 + -50*0.3 + -70*0.2
        // With the smoother off, the next value is the raw reading again.
        BT.enableRssiSmoother(false, null);
        Beacons.scan(device, -70, Beacons.iBeaconRecord("E2C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -59, 0));
        assertEquals(-70, BT.getTag(MAC).getRssiNew());
    }

    @Test
    public void aFailedSendStaysQueuedUntilTheTagTakesItAndClearEmptiesTheQueue()
    {
        BluetoothGatt gatt = connect();
        // Every write now reports an error, so the send fails and its task stays queued.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        BT.appendDataToSend(MAC, new byte[]{1, 2});
        // This task is for a MAC that BT has never connected to, and it stays queued through the
        // whole test.
        BT.appendDataToSend("AA:BB:CC:DD:EE:09", "not connected");
        Beacons.waitUntil("a write tried", () -> shadowOf(gatt).getLatestWrittenBytes() != null);
        assertEquals(2, BTSendingTaskMgr.sharedInstance().getTaskCount());
        // The failed send does not hold up the BT thread: its cycle reaches ScanInterval while
        // both tasks are still queued.
        Beacons.waitUntil("the BT cycle going on past the failed send", () -> Beacons.thread()._state == BTThread.State.ScanInterval);

        // Once writes succeed, a retry takes the first task off the queue, leaving only the task
        // for the unconnected tag.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        Beacons.waitUntil("sent", () -> BTSendingTaskMgr.sharedInstance().getTaskCount() == 1);
        assertEquals("AA:BB:CC:DD:EE:09", BTSendingTaskMgr.sharedInstance().getTask(0)._tagMac);
        // clearSendingBuffer drops the tasks for every tag, including the one that could never be
        // sent.
        BT.clearSendingBuffer();
        assertEquals(0, BTSendingTaskMgr.sharedInstance().getTaskCount());
    }
}
