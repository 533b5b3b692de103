/*
 * Exercises Webservice.Call against a FirmwareWebService that runs on a free loopback port over a
 * temporary folder holding one firmware file, "3.zip". Every request in the tests goes through
 * call. It checks that the result has not arrived when Call returns, waits for it, and checks it
 * was delivered exactly once on the main looper. The tests then compare the result text, a missing
 * result, a fault reason and an error for an odd parameter count.
 */
package cn.dalbenor.lib.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.lib.bluetooth.Beacons;
import firmware_webservice.FirmwareWebService;

@RunWith(RobolectricTestRunner.class)
public class WebserviceTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FirmwareWebService service;
    Activity activity;
    String url;
    final List<String> results = new ArrayList<>();
    final List<Boolean> onMainThread = new ArrayList<>();
    /**
     * Records each result together with whether it arrived on the main looper, so call can check
     * both after the wait.
     */
    final WebServiceResultReceiver receiver = result -> {
        results.add(result);
        onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
    };

    @Before
    public void setUp() throws Exception
    {
        // Publish ID 3 becomes the newest firmware, so asking with publishID 2 returns the base64
        // of these bytes, "AQID", and asking with 3 returns no result.
        Files.write(folder.newFile("3.zip").toPath(), new byte[]{1, 2, 3});
        // Port 0 lets the service pick a free port, which port() reads back to build the URL.
        service = new FirmwareWebService(folder.getRoot(), 0);
        url = "http://127.0.0.1:" + service.port() + "/default.asmx";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // Stops the HTTP server so the port taken in setUp is released after each test.
        service.stop();
    }

    String call(String method, Object... params)
    {
        results.clear();
        Webservice.Call(activity, url, method, receiver, params);
        // An empty list right after Call shows the receiver did not run synchronously inside Call.
        assertTrue("the call runs off the main thread", results.isEmpty());
        // Blocks until the receiver has stored a result.
        Beacons.waitUntil(method, () -> !results.isEmpty());
        // Exactly one delivery, made on the main looper; the list is cleared so the next call
        // starts empty.
        assertEquals(List.of(true), onMainThread);
        onMainThread.clear();
        return results.get(0);
    }

    @Test
    public void resultTextReachesTheReceiverOnTheMainThread()
    {
        assertEquals("AQID", call("GetFirmwareIfNewVersionAvaible", "uid", "u", "pwd", "p", "publishID", 2));
    }

    @Test
    public void noResultNullFaultTextAndOddParams()
    {
        // Publish ID 3 is already the newest, so the service answers with a Response that has no
        // Result, and the receiver gets null.
        assertNull(call("GetFirmwareIfNewVersionAvaible", "uid", "u", "pwd", "p", "publishID", 3));
        // An unknown method makes the service answer with a SOAP fault, and the receiver gets its
        // reason text.
        assertEquals("No such method: GetNothing", call("GetNothing", "publishID", 3));
        // A lone name cannot form a name/value pair, so the receiver is expected to get this error
        // text instead.
        assertEquals("error: params.length not even number", call("GetFirmwareLatestPublishInfo", "publishID"));
    }
}
