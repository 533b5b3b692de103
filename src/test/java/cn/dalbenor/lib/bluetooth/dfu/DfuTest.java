/*
 * Tests Dfu against a local FirmwareWebService that serves a temporary folder holding firmware 6
 * and 7 plus notes for 7, with a Robolectric activity as context. Each test starts Dfu from a
 * chosen current publish ID and waits with Beacons.waitUntil for the first callback. It then
 * drives the flow by sending DfuBaseService broadcasts through LocalBroadcastManager and idling
 * the main looper so the receivers run. Progress callbacks are recorded in order as "mac status
 * percent" strings, and started services are read back one by one from the application shadow.
 * After each test the server is stopped and the proxy properties are cleared.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.lib.bluetooth.Beacons;
import firmware_webservice.FirmwareWebService;
import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuTest
{
    /**
     * The device address handed to Dfu; the restart tests expect addresses one above it in the
     * last byte, first ...02 and then ...03.
     */
    static final String MAC = "DF:00:00:00:00:01";
    /**
     * Contents of 7.zip: the file path given to the started service must hold exactly these bytes,
     * which proves Dfu fetched the newest zip.
     */
    static final byte[] FIRMWARE = {0x50, 0x4B, 0x03, 0x04, 1, 2, 3};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FirmwareWebService service;
    Activity activity;
    /**
     * Every progress callback as "mac status percent", in arrival order; tests compare whole
     * lists, so both the order and the count matter.
     */
    final List<String> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // 6.zip holds a single byte unlike FIRMWARE, so downloading the wrong file would fail the
        // byte comparison.
        Files.write(folder.newFile("6.zip").toPath(), new byte[]{9});
        Files.write(folder.newFile("7.zip").toPath(), FIRMWARE);
        // The first line is the English notes and the second the Chinese, as the first test's
        // checks on whatsNew_EN and whatsNew_CN show.
        Files.write(folder.newFile("7.txt").toPath(), "Faster scans\n扫描更快".getBytes(StandardCharsets.UTF_8));
        // The port is not fixed here; start and the proxy settings read it back through port().
        service = new FirmwareWebService(folder.getRoot(), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        service.stop();
        // System properties outlive the test, so the proxy set by the first test is removed before
        // the next test's HTTP calls run in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Gives Dfu an explicit URL on the local service, MAC, the given current ID, 7 and a model
     * name, and records each progress callback into progress.
     */
    void start(int currentPublishID)
    {
        Dfu.start(activity, activity, "http://127.0.0.1:" + service.port() + "/default.asmx", MAC, currentPublishID, 7, "JW-ALARM",
                (mac, status, percent) -> progress.add(mac + " " + status + " " + percent));
    }

    /** What DfuService broadcasts for the device: an action and its EXTRA_DATA. */
    void broadcast(String action, int data)
    {
        Intent intent = new Intent(action);
        intent.putExtra(DfuBaseService.EXTRA_DATA, data);
        intent.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // LocalBroadcastManager delivers on the main looper, so idling it runs Dfu's receivers
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void broadcast(int progressValue)
    {
        // Plain percentages and the PROGRESS_ state constants both travel under the
        // BROADCAST_PROGRESS action.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, progressValue);
    }

    @Test
    public void publishInfoComesFromTheServerThroughTheProxySetting() throws Exception
    {
        // The publish-info request is given no URL, so these JVM proxy settings route its plain
        // HTTP to the local service.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port()));
        List<FirmwarePublishInfo> infos = new ArrayList<>();
        // Current ID 5 against a folder whose newest firmware is 7 yields publishIDs "5;7": the
        // current ID, then the latest.
        Dfu.requestFirmwarePublishInfoFromServer(activity, 5, infos::add);
        Beacons.waitUntil("publish info", () -> !infos.isEmpty());
        assertEquals("5;7", infos.get(0).publishIDs);
        assertEquals(7, infos.get(0).latestPublishID);
        assertEquals("Faster scans", infos.get(0).whatsNew_EN);
        assertEquals("扫描更快", infos.get(0).whatsNew_CN);

        // Leaving the second line empty checks the fallback: whatsNew_CN then carries the English
        // text.
        Files.write(new File(folder.getRoot(), "7.txt").toPath(), "Faster scans\n".getBytes(StandardCharsets.UTF_8));
        infos.clear();
        Dfu.requestFirmwarePublishInfoFromServer(activity, 5, infos::add);
        Beacons.waitUntil("publish info", () -> !infos.isEmpty());
        assertEquals("English notes where there are no Chinese ones", "Faster scans", infos.get(0).whatsNew_CN);
    }

    @Test
    public void startDownloadsTheNewerFirmwareStartsTheDfuServiceAndReportsItsProgress() throws Exception
    {
        // Current ID 5 is older than 7, so Dfu downloads 7.zip and reports FileDownloaded 100
        // before it starts DfuService.
        start(5);
        Beacons.waitUntil("downloaded", () -> !progress.isEmpty());
        assertEquals(MAC + " FileDownloaded 100", progress.get(0));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String file = started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(file).toPath()));

        // Each broadcast maps to one status: 42 arrives as UploadingProgressChanged 42, the other
        // states report 0, and completion reports 100.
        broadcast(DfuBaseService.PROGRESS_CONNECTING);
        broadcast(DfuBaseService.PROGRESS_STARTING);
        broadcast(42);
        broadcast(DfuBaseService.PROGRESS_VALIDATING);
        broadcast(DfuBaseService.PROGRESS_DISCONNECTING);
        broadcast(DfuBaseService.PROGRESS_COMPLETED);
        assertEquals(List.of(MAC + " FileDownloaded 100", MAC + " Connecting 0", MAC + " ProcessStarting 0", MAC + " UploadingProgressChanged 42",
                MAC + " ValidatingFirmware 0", MAC + " Disconnecting 0", MAC + " DfuCompleted 100"), progress);
    }

    @Test
    public void noNewerFirmwareStopsAndAnUnfinishedDfuIsRestartedAfterThreeMinutes()
    {
        // Current ID 7 matches the newest firmware on the server, so Dfu stops with
        // Stopped_NoNewVersion and starts no service.
        start(7);
        Beacons.waitUntil("answer", () -> !progress.isEmpty());
        assertEquals(List.of(MAC + " Stopped_NoNewVersion 0"), progress);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        progress.clear();
        start(5);
        Beacons.waitUntil("downloaded", () -> !progress.isEmpty());
        // Takes the first DfuService start off the queue so the next read sees only the restart.
        shadowOf(activity.getApplication()).getNextStartedService();
        // Three minutes pass without a COMPLETED broadcast, which starts DfuService again on the
        // bootloader DfuTarg at MAC plus one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Intent restarted = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DfuService.class.getName(), restarted.getComponent().getClassName());
        assertEquals("the bootloader's address, one above", "DF:00:00:00:00:02", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
    }

    @Test
    public void anErrorRestartsTheDfuOnTheBootloadersAddress()
    {
        start(5);
        Beacons.waitUntil("downloaded", () -> !progress.isEmpty());
        shadowOf(activity.getApplication()).getNextStartedService();
        // A disconnect error restarts the DFU at once on the bootloader address, with no wait for
        // the timer.
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        Intent restarted = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("DF:00:00:00:00:02", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("DfuTarg", restarted.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Had the first run's timer also fired, a start on ...02 would be queued first; getting
        // ...03 shows that only the restarted run's timer is live.
        assertEquals("only the restarted Dfu checks again", "DF:00:00:00:00:03", shadowOf(activity.getApplication()).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void firmwareThatCannotBeWrittenStopsTheDfu() throws Exception
    {
        File cache = activity.getCacheDir();
        // Putting a plain file where the cache folder was makes the downloaded firmware
        // unwritable, which Dfu reports as DfuAborted 0, with no service started.
        Files.delete(cache.toPath());
        assertTrue("a file where the cache folder should be", cache.createNewFile());
        start(5);
        Beacons.waitUntil("answer", () -> !progress.isEmpty());
        assertEquals(List.of(MAC + " DfuAborted 0"), progress);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void tappingTheDfuNotificationBringsTheMainActivityBack()
    {
        // init gives Dfu the activity whose class the DfuService notification returns to.
        new Dfu().init(activity, activity);
        Class<? extends Activity> target = Robolectric.buildService(DfuService.class).get().getNotificationTarget();
        // Launching the notification's target the way a tap would must start the init activity's
        // class and then finish the target itself.
        Activity tapped = Robolectric.buildActivity(target, new Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        assertEquals(activity.getClass().getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tapped.isFinishing());
    }
}
