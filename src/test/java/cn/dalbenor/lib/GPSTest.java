/*
 * Drives GPS through Robolectric's shadow LocationManager and main looper to check how it handles
 * fixes, permissions and the location setting. Each test builds an activity, grants or withholds
 * fine location, and calls init. It then feeds fixes with simulateLocation and idles the main
 * looper, so the callbacks have run before anything is asserted. Fixes come from at(), which
 * stamps them with the current elapsed-realtime clock. The last test calls GPSConvert directly,
 * with no activity.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTest
{
    /**
     * Builds a GPS-provider fix at the given coordinates, with its elapsed-realtime stamp set to
     * now rather than left at zero.
     */
    static Location at(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void fixesReachListenersAsWgs84AndGcj02()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> fixes = new ArrayList<>();
        // Records the WGS-84 and GCJ-02 latitude of each delivery as one string, so every delivery
        // shows as one entry in the list.
        OnGPSEventHandler listener = (wgs84, gcj02) -> fixes.add(wgs84.getLatitude() + "," + gcj02.getLatitude());
        GPS gps = new GPS();
        // The same listener is registered twice, and only one entry is asserted after the first
        // fix, so the second call does not add a second delivery.
        gps.ListenEvent(listener, true);
        gps.ListenEvent(listener, true);
        // This listener removes itself from inside its own callback while the first fix is being
        // dispatched; the assertions that follow show the other listener still gets that fix.
        gps.ListenEvent(new OnGPSEventHandler() { public void onLocationChanged(Location wgs84, Location gcj02) { gps.ListenEvent(this, false); } }, true);
        gps.init(activity);

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS holds one LocationManager update listener, whatever number of its own listeners it
        // has.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        shadowOf(manager).simulateLocation(at(39.9087, 116.3975));
        // Fixes are handed on through the main looper, so the looper must be idled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, fixes.size());
        assertEquals(39.9087, gps.GetLocationWgs84().getLatitude(), 1e-9);
        // For this Beijing point the GCJ-02 latitude is moved north, so it is strictly larger than
        // the raw one.
        assertTrue(gps.GetLocationGcj02().getLatitude() > 39.9087);

        // After the listener is removed, GPS still keeps its own latest fix, as the WGS-84 check
        // shows, while the list stays at one entry.
        gps.ListenEvent(listener, false);
        // LocationManager drops a fix that comes less than a second after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(manager).simulateLocation(at(39.95, 116.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.95, gps.GetLocationWgs84().getLatitude(), 1e-9);
        assertEquals(1, fixes.size());

        // Opens the system location-source settings screen; Robolectric records the started intent
        // instead of showing it.
        gps.showActivity_selectLocationMode(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }

    @Test
    public void withoutPermissionItSaysSoAndAsksThreeSecondsLater()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GPS().init(activity);
        // The toast comes at once inside init, but the permission request waits, so no permission
        // has been requested yet.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pleaese turn on bluetooth and location"));
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // Three seconds of looper time let the delayed request run, and it carries GPS's own
        // request code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(GPS.PERMISSION_REQUEST_CODE_CoarseAndFineLocation, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void withLocationOffInitListensToGpsForWhenItIsTurnedOn()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Location is off at init and turned on afterwards with no further call to GPS, yet the
        // fix still arrives, so init registered for GPS updates even while location was off.
        shadowOf(manager).setLocationEnabled(false);
        GPS gps = new GPS();
        gps.init(activity);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).simulateLocation(at(39.9087, 116.3975));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.9087, gps.GetLocationWgs84().getLatitude(), 1e-9);
    }

    @Test
    public void gcj02MovesPointsInChinaByHundredsOfMetresAndLeavesOthers()
    {
        // Beijing's shift is checked two ways: as a distance between 400 and 700 metres, and
        // against expected coordinates within 2e-4 degrees.
        Location beijing = GPSConvert.wgs84ToGcj02(at(39.9087, 116.3975));
        float[] metres = new float[1];
        Location.distanceBetween(39.9087, 116.3975, beijing.getLatitude(), beijing.getLongitude(), metres);
        assertTrue(metres[0] > 400 && metres[0] < 700);
        assertEquals(39.91011, beijing.getLatitude(), 2e-4);
        assertEquals(116.40374, beijing.getLongitude(), 2e-4);

        // A Paris point lies outside the area that GCJ-02 shifts, so both coordinates must come
        // back exactly equal, with a delta of 0.
        Location paris = GPSConvert.wgs84ToGcj02(at(48.8584, 2.2945));
        assertEquals(48.8584, paris.getLatitude(), 0);
        assertEquals(2.2945, paris.getLongitude(), 0);
    }
}
