/*
 * Drives CheckoutCounterButton through the Beacons harness, feeding it scans with device names,
 * connection changes and data, and records each handler callback as a string in events. The paired
 * list lives in the default shared preferences under KEY_BUTTON_MAC_LIST as addresses joined by
 * ";", so tests seed it before init and read it back after unpair. The working mode decides what a
 * scan does. In pair mode a JWCCB-P button is paired once, search mode sorts JWCCB-P and JWCCB-W
 * buttons into two lists, and keep-connection mode flags every paired button for connection.
 */
package cn.dalbenor.lib.checkout_counter_button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacons;

@RunWith(RobolectricTestRunner.class)
public class CheckoutCounterButtonTest
{
    /**
     * A minimal advertising record, passed with every scan.
     */
    static final byte[] RECORD = {0x02, 0x01, 0x06};
    static final String SAVED = "CC:00:00:00:00:01";
    static final String NEW = "CC:00:00:00:00:02";

    final List<String> events = new ArrayList<>();
    /**
     * Each callback appends a short tag and the address, so a test can compare the whole sequence.
     */
    final CheckoutCounterButtonEventHandler handler = new CheckoutCounterButtonEventHandler()
    {
        public void onDevicePaired(String mac) { events.add("paired " + mac); }
        public void onDeviceUnpaired(String mac) { events.add("unpaired " + mac); }
        public void onButtonListUpdated_WhichAreWaitingForPairingOrConnecting() { events.add("lists updated"); }
        public void onDeviceConnected(String mac) { events.add("connected " + mac); }
        public void onDeviceDisconnected(String mac) { events.add("disconnected " + mac); }
        public void onLeftButtonClieked(String mac) { events.add("left " + mac); }
        public void onRightButtonClicked(String mac) { events.add("right " + mac); }
    };

    CheckoutCounterButton start(Activity activity)
    {
        CheckoutCounterButton button = new CheckoutCounterButton();
        button.init(activity, handler);
        return button;
    }

    @Test
    public void pairsNearPairingButtonsOnceAndKeepsPairedButtonsConnected()
    {
        Activity activity = Beacons.activity();
        // Seeds SAVED twice with an empty entry between; the list written back after unpair holds
        // only NEW, with the empty entry gone.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_BUTTON_MAC_LIST", SAVED + ";;" + SAVED).commit();
        CheckoutCounterButton button = start(activity);
        button.setWorkingMode_pair();
        Beacons.scan(Beacons.device(NEW, "JWCCB-P"), -60, RECORD);
        // A JWCCB-W button is not paired in pair mode, even though its signal is stronger.
        Beacons.scan(Beacons.device("CC:00:00:00:00:03", "JWCCB-W"), -40, RECORD);
        Beacons.scan(Beacons.device(NEW, "JWCCB-P"), -59, RECORD);
        // NEW is scanned three times yet reported paired only once.
        Beacons.scan(Beacons.device(NEW, "JWCCB-P"), -50, RECORD);
        Beacons.waitUntil("paired", () -> !events.isEmpty());
        assertEquals(Arrays.asList("paired " + NEW), events);

        // A fresh instance loads the saved list, which now holds SAVED and NEW, and flags both for
        // connection.
        CheckoutCounterButton again = start(activity);
        again.setWorkingMode_keepConnection_listenButtonEvent();
        assertTrue(Beacons.needsConnection(SAVED));
        assertTrue(Beacons.needsConnection(NEW));

        // unpair clears the connection flag, rewrites the list without SAVED and reports
        // onDeviceUnpaired after the earlier paired event.
        again.unpair(SAVED);
        assertFalse(Beacons.needsConnection(SAVED));
        assertEquals(NEW, PreferenceManager.getDefaultSharedPreferences(activity).getString("KEY_BUTTON_MAC_LIST", null));
        assertEquals("unpaired " + SAVED, events.get(1));
    }

    @Test
    public void searchModeListsWaitingButtonsAndDropsThoseNoLongerScanned()
    {
        CheckoutCounterButton button = start(Beacons.activity());
        button.setWorkingMode_searchButtonsWhichAreWaitingForPairingOrWaitingForConnection();
        Beacons.scan(Beacons.device(NEW, "JWCCB-P"), -70, RECORD);
        Beacons.scan(Beacons.device(SAVED, "JWCCB-W"), -70, RECORD);
        Beacons.scan(Beacons.device(SAVED, "JWCCB-W"), -71, RECORD);
        // One list update for each newly seen button: NEW in the pairing list, SAVED in the
        // connection list.
        Beacons.waitUntil("two updates", () -> events.size() == 2);
        assertEquals(Arrays.asList(NEW), button.get_scannedButtonsMacs_waitingForPairing());
        assertEquals(Arrays.asList(SAVED), button.get_scannedButtonsMacs_waitingForConnection());

        // Shortening the not-scanned timeout to 100 lets both buttons expire, which empties both
        // lists and sends one more update.
        BT.setTagBeaconNotScannedTimeoutTimeLength(100);
        Beacons.waitUntil("both lost", () -> button.get_scannedButtonsMacs_waitingForPairing().isEmpty() && button.get_scannedButtonsMacs_waitingForConnection().isEmpty());
        assertEquals("lists updated", events.get(2));
    }

    @Test
    public void pairedButtonsClicksAndConnectionsReachTheHandlerAndCallsAreQueued()
    {
        Activity activity = Beacons.activity();
        // Only SAVED is paired, so NEW's connection and click produce no events.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("KEY_BUTTON_MAC_LIST", SAVED).commit();
        CheckoutCounterButton button = start(activity);
        BT.setNeedConnect(NEW, true);
        BT.setNeedConnect(SAVED, true);
        Beacons.connected(NEW);
        Beacons.connected(SAVED);
        Beacons.data(NEW, "LBC".getBytes(StandardCharsets.UTF_8));
        // The lower-case lbc still counts as a left click, while XYZ produces nothing.
        Beacons.data(SAVED, "lbc".getBytes(StandardCharsets.UTF_8));
        Beacons.data(SAVED, "RBC".getBytes(StandardCharsets.UTF_8));
        Beacons.data(SAVED, "XYZ".getBytes(StandardCharsets.UTF_8));
        Beacons.disconnected(SAVED);
        assertEquals(Arrays.asList("connected " + SAVED, "left " + SAVED, "right " + SAVED, "disconnected " + SAVED), events);

        // callButton and callButton_cancel each queue one write to SAVED, shown as hex in the
        // expected list.
        button.callButton(SAVED, 255, 0, 0, 100, 2, 10, 50);
        button.callButton_cancel(SAVED);
        assertEquals(Arrays.asList(SAVED + ": 416c6572743dc3bf000064020a32", SAVED + ": 416c6572743d00"), Beacons.queued());
    }
}
