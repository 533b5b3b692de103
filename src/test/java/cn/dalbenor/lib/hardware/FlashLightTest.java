/*
 * Tests FlashLight's torch control on top of Robolectric's camera shadow, which Torch extends to
 * log each flash mode set and keep the last camera touched. setUp clears that log and FlashLight's
 * static _isLightOn, registers camera 0 and builds an activity. Each test then grants or withholds
 * CAMERA and checks the sequence of modes, whether the camera was released, and the static
 * _flashTimer.
 */
package cn.dalbenor.lib.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashLightTest.Torch.class)
public class FlashLightTest
{
    /** Stands in for camera 0's torch: remembers every flash mode set and the camera it was set on, and focuses only while previewing. */
    @Implements(Camera.class)
    public static class Torch extends ShadowCamera
    {
        /**
         * Static, so the test can read what every Camera shadow saw; setUp clears it because it
         * outlives each test.
         */
        static final List<String> modes = new ArrayList<>();
        /**
         * The shadow that was last given parameters, used to check whether FlashLight released
         * that camera.
         */
        static Torch camera;

        @Implementation
        protected void setParameters(Camera.Parameters parameters)
        {
            modes.add(parameters.getFlashMode());
            camera = this;
            super.setParameters(parameters);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback)
        {
            // Focusing outside a preview throws, so these tests pass only if FlashLight focuses
            // after the preview starts or not at all.
            if (!isPreviewing())
                throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }
    }

    Activity activity;

    @Before
    public void setUp()
    {
        Torch.modes.clear();
        // FlashLight keeps its state in statics, so each test starts with the light off.
        FlashLight._isLightOn = false;
        // Without camera info for id 0 the shadow has no camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void turnsCameraZerosTorchOnAndOff()
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FlashLight.turnOnOff(activity, true);
        // A second turn-on while lit adds no second TORCH entry, as the two-entry log below shows.
        FlashLight.turnOnOff(activity, true);
        assertFalse("the lit torch's camera is held", Torch.camera.isReleased());
        FlashLight.turnOnOff(activity, false);
        assertEquals(List.of(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF), Torch.modes);
        assertTrue(Torch.camera.isReleased());
        assertFalse(FlashLight._isLightOn);
    }

    @Test
    public void flashesOnceASecondForCountTicksThenStops() throws InterruptedException
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Count 3 logs TORCH, OFF, TORCH, OFF and then clears the timer; the loop waits up to 100
        // × 50 ms, or five seconds.
        FlashLight.startFlash(activity, 3);
        for (int i = 0; i < 100 && FlashLight._flashTimer != null; i++)
            Thread.sleep(50);
        assertNull(FlashLight._flashTimer);
        assertEquals(List.of(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH,
                Camera.Parameters.FLASH_MODE_OFF), Torch.modes);

        // With no count, flashing runs until stopFlash, which clears the timer and leaves the
        // light off.
        FlashLight.startFlash(activity);
        for (int i = 0; i < 100 && Torch.modes.size() < 5; i++)
            Thread.sleep(20);
        FlashLight.stopFlash(activity);
        assertNull(FlashLight._flashTimer);
        assertFalse(FlashLight._isLightOn);
    }

    @Test
    public void withoutCameraPermissionItAsksAndDoesNothing()
    {
        // Without the permission, turnOnOff asks for CAMERA and sets no mode.
        FlashLight.turnOnOff(activity, true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(Torch.modes.isEmpty());
        assertFalse(FlashLight._isLightOn);
    }
}
