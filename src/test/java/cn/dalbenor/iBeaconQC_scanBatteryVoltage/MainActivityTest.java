/*
 * Robolectric tests of the QC screen. Each test builds a fresh MainActivity after resetting the
 * shared Beacons state and answers the location prompt. It then enters a UUID, a major and a minor
 * range, injects beacon records through Beacons.scan, and checks rows, buttons, toasts, the
 * clipboard or the export file. The helpers work as a small script: startBatch types the four
 * fields and clicks start, and beacon feeds one record and drains the main looper. nextRefresh
 * waits for the activity's own refresh timer, and rows reads the laid-out list back as text.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacons;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The UUID that every injected beacon carries; startBatch calls pass it in several spellings
     * to show that case and dashes are ignored.
     */
    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";

    MainActivity activity;

    @Before
    public void setUp()
    {
        // Beacons state is static and shared across tests, so it is reset first; the hide flag is
        // also static, and an earlier test may have left it set.
        Beacons.resetBT();
        MainActivity._bHideQCPassItems = false;
        // The user allows the Bluetooth prompts that BT raises on Android 12 and later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // setup() carries the activity through to resumed, and by then it has raised the location
        // prompt that the tests answer.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void answerLocationPrompt(int grantResult)
    {
        // Replies to the most recent prompt with the same result twice, matching a two-permission
        // prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult, grantResult});
    }

    <T extends View> T view(int id)
    {
        return activity.findViewById(id);
    }

    void type(int id, String text)
    {
        ((EditText) view(id)).setText(text);
    }

    void startBatch(String uuid, String major, String minorFrom, String minorTo)
    {
        type(R.id.et_uuid, uuid);
        type(R.id.et_major, major);
        type(R.id.et_minor_from, minorFrom);
        type(R.id.et_minor_to, minorTo);
        view(R.id.bn_start).performClick();
    }

    void beacon(int major, int minor, int voltage, int rssi)
    {
        // The MAC holds the minor in its last two bytes, so minor 258 becomes C0:00:00:00:01:02;
        // repeat calls for one minor hit the same device, and different minors never collide.
        String mac = String.format("C0:00:00:00:%02X:%02X", minor >> 8, minor & 0xFF);
        Beacons.scan(Beacons.device(mac, null), rssi, Beacons.iBeaconRecord(UUID, major, minor, -59, voltage));
        // Draining the main looper runs whatever the scan posted there, so the activity's listener
        // has seen the beacon before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity's own timer to refresh the list, then lays the list out. */
    void nextRefresh() throws InterruptedException
    {
        AtomicBoolean changed = new AtomicBoolean();
        ListView list = view(R.id.lv_beacon_list);
        DataSetObserver observer = new DataSetObserver()
        {
            @Override
            public void onChanged() { changed.set(true); }
        };
        list.getAdapter().registerDataSetObserver(observer);
        // Polls up to 200 × 25 ms, about five seconds, draining the looper each time so the
        // timer's posted refresh can fire.
        for (int i = 0; i < 200 && !changed.get(); i++)
        {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.getAdapter().unregisterDataSetObserver(observer);
        assertTrue("list refreshed", changed.get());
        // A ListView only creates child rows during layout, so it is measured and laid out at 1000
        // by 5000 px, tall enough for every row in these tests, before rows reads getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
    }

    /** Each row as "minor|voltage|rssi|maxRssi", with " (hidden)" for a row that is gone. */
    List<String> rows()
    {
        ListView list = view(R.id.lv_beacon_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_minor)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_battery_voltage)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.tv_rssi)).getText() + "|" + ((TextView) row.findViewById(R.id.tv_max_rssi)).getText()
                    + (row.getVisibility() == View.GONE ? " (hidden)" : ""));
        }
        return rows;
    }

    @Test
    public void opensWithHeaderAsksLocationAndSetsUpBluetoothOnAnswer() throws InterruptedException
    {
        // Before any batch starts, the list holds only the header row.
        nextRefresh();
        assertEquals(Arrays.asList("Minor|Vol(mV)|Rssi(dbm)|Max Rssi(dbm)"), rows());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.locationRequestCode, request.requestCode);
        assertEquals(Arrays.asList(activity.locationPermissions), Arrays.asList(request.requestedPermissions));
        // Empty arrays mimic a prompt the system cancelled; the activity keeps waiting, and the
        // scan window reads -1 until BT is set up.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);   // an interrupted prompt
        assertEquals("BT waits for the answer", -1, BT.getScanWindow_ms());

        // A denial still sets Bluetooth up: scanning runs in only-scan mode with a 1000 ms window
        // and no gap, the activity listens to Beacons, and the library's trial-version toast
        // appears.
        answerLocationPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals(1000, BT.getScanWindow_ms());
        assertEquals(0, BT.getScanInterval_ms());
        assertTrue(Beacons.isOnlyScanMode());
        assertTrue(Beacons.listeners().contains(activity));
        assertEquals("DalbenorLib Trail Version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startChecksFieldsThenListsOneBlankRowPerMinorAndScans() throws InterruptedException
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        // Each bad input shows its own toast and leaves start enabled: a 30-digit UUID, an empty
        // major, an empty lower or upper minor bound, and a lower bound greater than the upper.
        String[][] wrong = {
                {"E2C56DB5DFFB48D2B060D0F5A71096", "100", "1", "2", "UUID is not correct."},
                {UUID, "", "1", "2", "Major is not correct."},
                {UUID, "100", "", "2", "Minor From is not correct."},
                {UUID, "100", "1", "", "Minor To is not correct."},
                {UUID, "100", "3", "2", "Minor From should be smaller than To"}};
        for (String[] input : wrong)
        {
            startBatch(input[0], input[1], input[2], input[3]);
            assertEquals(input[4], ShadowToast.getTextOfLatestToast());
            assertTrue(view(R.id.bn_start).isEnabled());
        }
        assertFalse(Beacons.isScanning());

        // Lower case with dashes and leading zeros is accepted; the fields are rewritten without
        // dashes but with case kept, and numbers lose their leading zeros.
        startBatch("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "0100", "07", "9");
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", ((TextView) view(R.id.et_uuid)).getText().toString());
        assertEquals("100", ((TextView) view(R.id.et_major)).getText().toString());
        assertEquals("7", ((TextView) view(R.id.et_minor_from)).getText().toString());
        // While a batch runs, start and both batch-shift buttons are disabled and only stop is
        // enabled.
        assertFalse(view(R.id.bn_start).isEnabled());
        assertTrue(view(R.id.bn_stop).isEnabled());
        assertFalse(view(R.id.bn_prev_minor_batch).isEnabled());
        assertFalse(view(R.id.bn_next_minor_batch).isEnabled());
        nextRefresh();
        // Every minor in the inclusive range 7..9 gets a blank row even before any beacon is seen.
        assertEquals(Arrays.asList("Minor|Vol(mV)|Rssi(dbm)|Max Rssi(dbm)", "7|||", "8|||", "9|||"), rows());
        // Scanning starts asynchronously, so this polls for up to about two seconds.
        for (int i = 0; i < 100 && !Beacons.isScanning(); i++)
            Thread.sleep(20);
        assertTrue("scanning with no end", Beacons.isScanning());
    }

    @Test
    public void beaconsFillTheirRowsSortedWithHighestVoltageAndMaxRssi() throws InterruptedException
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        startBatch(UUID.toLowerCase(), "100", "101", "103");

        // Minor 103 arrives before 101, yet the rows come out sorted by minor.
        beacon(100, 103, 2800, -75);
        beacon(100, 101, 3012, -58);
        beacon(100, 101, 2990, -66);   // voltage keeps its highest, RSSI takes the latest
        beacon(100, 104, 3100, -50);   // outside the minor range
        beacon(200, 102, 3100, -50);   // another major
        // The scanning label shows the last in-range minor, 101; the out-of-range minor and the
        // other major leave it unchanged.
        assertEquals("101", ((TextView) view(R.id.tv_device_scanning)).getText().toString());

        nextRefresh();
        // For minor 101, voltage keeps the higher of 3012 and 2990, RSSI shows the latest -66, and
        // max RSSI keeps -58; minor 102 was never seen and stays blank.
        assertEquals(Arrays.asList("Minor|Vol(mV)|Rssi(dbm)|Max Rssi(dbm)", "101|3012|-66|-58", "102|||", "103|2800|-75|-75"), rows());
        ListView list = view(R.id.lv_beacon_list);
        // Adapter positions include the header, so item 3 is the third minor, 103.
        assertEquals(103, ((BeaconInfo) list.getAdapter().getItem(3))._minor);
        // Voltage cells are tinted by value: 3012 mV gets rgb(150,255,150) and 2800 mV gets
        // rgb(200,255,200).
        assertEquals(android.graphics.Color.rgb(150, 255, 150), ((android.graphics.drawable.ColorDrawable) list.getChildAt(1).findViewById(R.id.tv_battery_voltage).getBackground()).getColor());
        assertEquals(android.graphics.Color.rgb(200, 255, 200), ((android.graphics.drawable.ColorDrawable) list.getChildAt(3).findViewById(R.id.tv_battery_voltage).getBackground()).getColor());
    }

    @Test
    public void stopSwapsButtonsAndSavesTheResultFile() throws Exception
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        startBatch(UUID, "100", "1", "2");
        beacon(100, 2, 3050, -61);

        // Stopping re-enables start and the batch buttons, disables stop, and writes the export
        // file at once.
        view(R.id.bn_stop).performClick();
        assertTrue(view(R.id.bn_start).isEnabled());
        assertFalse(view(R.id.bn_stop).isEnabled());
        assertTrue(view(R.id.bn_next_minor_batch).isEnabled());
        assertEquals("Result Saved!", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Utils.getFilePath("ExportFile")).listFiles();
        assertEquals(1, saved.length);
        // The file has one line per minor as minor, voltage, rssi, maxRssi, with zeros for a minor
        // never seen; the count of one assumes the ExportFile folder started empty.
        assertEquals("1, 0, 0, 0\n2, 3050, -61, -61\n", new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8));
        // Scanning stops asynchronously, so this polls for up to about two seconds.
        for (int i = 0; i < 100 && Beacons.isScanning(); i++)
            Thread.sleep(20);
        assertFalse(Beacons.isScanning());
    }

    @Test
    public void batchButtonsShiftTheRangeByItsWidth()
    {
        // The range 100..149 is 50 minors wide, so next moves both ends up by 50 and two prevs
        // move them back 100, giving 50..99; these buttons need no permission answer.
        type(R.id.et_minor_from, "100");
        type(R.id.et_minor_to, "149");
        view(R.id.bn_next_minor_batch).performClick();
        assertEquals("150", ((TextView) view(R.id.et_minor_from)).getText().toString());
        assertEquals("199", ((TextView) view(R.id.et_minor_to)).getText().toString());
        view(R.id.bn_prev_minor_batch).performClick();
        view(R.id.bn_prev_minor_batch).performClick();
        assertEquals("50", ((TextView) view(R.id.et_minor_from)).getText().toString());
        assertEquals("99", ((TextView) view(R.id.et_minor_to)).getText().toString());
    }

    @Test
    public void rssiFilterIgnoresWeakerTags() throws InterruptedException
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        ((SeekBar) view(R.id.sb_rssi_filter)).setProgress(75);
        assertEquals("Rssi Filter: -75dbm", ((TextView) view(R.id.tv_rssiFilter)).getText().toString());
        startBatch(UUID, "100", "1", "2");

        beacon(100, 1, 3000, -76);
        beacon(100, 2, 3000, -75);
        nextRefresh();
        assertEquals(Arrays.asList("Minor|Vol(mV)|Rssi(dbm)|Max Rssi(dbm)", "1|||", "2|3000|-75|-75"), rows());
    }

    @Test
    public void hidingQcPassedRowsTakesEffectAtTheNextRefresh() throws InterruptedException
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        startBatch(UUID, "100", "1", "3");
        // The three beacons straddle the pass line: 3000 mV at -60 is hidden as passed, while 2999
        // mV or -61 dBm alone keeps a row visible.
        beacon(100, 1, 3000, -60);   // passes
        beacon(100, 2, 2999, -40);   // voltage too low
        beacon(100, 3, 3300, -61);   // too weak
        ((CheckBox) view(R.id.cb_hide_qc_pass_items)).setChecked(true);

        // The box was ticked after the beacons arrived, and hiding shows up at the following timer
        // refresh; the hidden row stays a child with visibility GONE.
        nextRefresh();
        assertEquals(Arrays.asList("Minor|Vol(mV)|Rssi(dbm)|Max Rssi(dbm)", "1|3000|-60|-60 (hidden)", "2|2999|-40|-40", "3|3300|-61|-61"), rows());
        ListView list = view(R.id.lv_beacon_list);
        // Passing the hidden row as convertView checks that getView resets visibility, so a
        // recycled row never hides the header.
        assertEquals("the header in a recycled hidden row", View.VISIBLE, list.getAdapter().getView(0, list.getChildAt(1), list).getVisibility());
        ((CheckBox) view(R.id.cb_hide_qc_pass_items)).setChecked(false);
        // Unticking the box brings the passed row back at the next refresh.
        nextRefresh();
        assertEquals("1|3000|-60|-60", rows().get(1));
    }

    @Test
    public void copyResultPutsOneLinePerRowOnTheClipboard()
    {
        answerLocationPrompt(PackageManager.PERMISSION_GRANTED);
        startBatch(UUID, "100", "12", "13");
        beacon(100, 13, 3012, -58);
        // Minor 13 is read twice: voltage keeps the higher 3012, RSSI takes the latest -55, and
        // max RSSI becomes -55 because it beats -58.
        beacon(100, 13, 3000, -55);

        // No refresh is awaited before copying; the text uses the same line format as the export
        // file.
        view(R.id.bn_copy_result).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12, 0, 0, 0\n13, 3012, -55, -55\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Result copied!", ShadowToast.getTextOfLatestToast());
    }

    /** Android takes makeText(context, null, duration), as Utils.showToast calls it; Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class ShadowToastTakingNullText extends ShadowToast
    {
        /**
         * Builds a bare Toast with only its duration set, so a null text does not throw here.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration)
        {
            Toast toast = new Toast(context);
            toast.setDuration(duration);
            return toast;
        }
    }

    @Test
    @Config(shadows = ShadowToastTakingNullText.class)
    public void utilsReplaceFontShowToastAndFilePath()
    {
        View content = activity.findViewById(android.R.id.content);
        Button start = view(R.id.bn_start);
        Typeface before = start.getTypeface();
        // replaceFont walks the content view: the start button's typeface changes, and the filter
        // label ends up with the same one.
        Utils.replaceFont(content);
        assertNotEquals(before, start.getTypeface());
        assertEquals(start.getTypeface(), ((TextView) view(R.id.tv_rssiFilter)).getTypeface());

        Utils.showToast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // getFilePath gives a path whose last part is the given name, and that folder exists by
        // this point.
        File folder = new File(Utils.getFilePath("ExportFile"));
        assertTrue(folder.isDirectory());
        assertEquals("ExportFile", folder.getName());
    }
}
