/*
 * Runs as a smoke check rather than a test: start() drives the screen and prints what it finds,
 * with no assertions. printTexts walks the same view tree that start() then draws to a PNG.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import cn.dalbenor.lib.bluetooth.Beacons;

/**
 * The app's start on Robolectric (mvn test -Dtest=AppStart): opens MainActivity with the phone's
 * Bluetooth off, answers the prompts as a user who allows them, starts a batch, lets the app run a
 * few seconds, then prints what the screen shows and writes it to target/AppStart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // These two are already held when the activity starts, so the prompt read next is whatever
        // else the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // setup() runs create through resume, so any permission request made there is already
        // recorded as the last one.
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Asked for: " + String.join(", ", prompt.requestedPermissions));
        // The shadow grant must come before the callback, so that checks inside
        // onRequestPermissionsResult see the permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_uuid)).setText("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        ((EditText) activity.findViewById(R.id.et_major)).setText("100");
        ((EditText) activity.findViewById(R.id.et_minor_from)).setText("101");
        ((EditText) activity.findViewById(R.id.et_minor_to)).setText("105");
        activity.findViewById(R.id.bn_start).performClick();

        // Forty rounds of 100 ms give roughly four seconds of real time for background work, with
        // the main looper drained each round so that anything posted to it runs.
        for (int i = 0; i < 40; i++)
        {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Bluetooth on: " + BluetoothAdapter.getDefaultAdapter().isEnabled() + ", scanning: " + Beacons.isScanning());

        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp-mdpi qualifier
        // at one pixel per dp; NATIVE graphics mode makes draw produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the stream throws
        // FileNotFoundException if the target folder is missing.
        try (FileOutputStream out = new FileOutputStream("target/AppStart.png"))
        {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/AppStart.png");
    }

    static void printTexts(View view)
    {
        // Button and EditText are TextView subclasses, so they print too; isShown skips views
        // hidden by their own or any ancestor's visibility.
        if (view instanceof TextView && view.isShown())
        {
            TextView text = (TextView) view;
            // An empty field that has a hint prints the hint in parentheses instead, so a blank
            // input can be told apart from an empty label.
            String shown = text.getText().length() > 0 || text.getHint() == null ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " [off]") + ": " + shown);
        }
        // Each parent prints before its children, in child order, giving a depth-first listing in
        // layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
