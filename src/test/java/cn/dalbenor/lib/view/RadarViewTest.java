/*
 * Checks RadarView under Robolectric at hdpi density. It covers the measured size and a sweep that
 * turns once started, reverses direction, holds still when stopped and leaves no thread behind
 * once the view leaves its window. It also checks the colour of the drawn sweep. angle reads the
 * turn back out of the view's private _matrix by reflection, and runFor lets wall-clock time pass
 * while running whatever has been queued on the main looper.
 */
package cn.dalbenor.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class RadarViewTest
{
    /** The sweep's current turn, in degrees, read from the matrix the view draws with. */
    static double angle(RadarView radar) throws ReflectiveOperationException
    {
        Field field = RadarView.class.getDeclaredField("_matrix");
        field.setAccessible(true);
        float[] values = new float[9];
        ((Matrix) field.get(radar)).getValues(values);
        // In a rotation matrix MSCALE_X is cos θ and MSKEW_Y is sin θ, so atan2 returns θ in
        // (-180°, 180°]; for example, a 30° turn gives sin 0.5 and cos 0.866, and atan2 gives back
        // 30.
        return Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    static void runFor(long millis) throws InterruptedException
    {
        // Sleeps in 10 ms steps so other threads can make progress, then runs what they posted to
        // the main looper.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; )
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void squareOfItsSizeTurningOneDegreeAStepOnTheUiThread() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RadarView radar = new RadarView(activity);
        activity.setContentView(radar);
        // An exact 50 px width with at most 900 px of height is still expected to give the 317 px
        // square.
        radar.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.AT_MOST));
        assertEquals(317, radar.getMeasuredWidth());
        assertEquals(317, radar.getMeasuredHeight());
        // setViewSize(100) then gives 150 px, which is 100 dp × 1.5 at hdpi density.
        radar.setViewSize(100);
        radar.measure(0, 0);
        assertEquals(150, radar.getMeasuredWidth());
        assertEquals(150, radar.getMeasuredHeight());

        radar.layout(0, 0, 150, 150);
        radar.draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        radar.start();
        runFor(150);
        radar.draw(new Canvas(Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        double turned = angle(radar);
        // On Android's y-down canvas a positive angle is a clockwise turn, and at one degree a
        // step 150 ms stays well under 90°.
        assertTrue("clockwise, a degree a step: " + turned, turned > 0 && turned < 90);
        radar.setDirection(RadarView.RADAR_DIRECTION.ANTI_CLOCK_WISE);
        runFor(50);
        // After the switch, the angle is expected to have gone below zero within 50 ms.
        assertTrue(angle(radar) < 0);
        radar.stop();
        runFor(50);
        double stopped = angle(radar);
        runFor(100);
        // Once stopped, the matrix must not change at all, hence the zero tolerance.
        assertEquals(stopped, angle(radar), 0);

        radar.start();
        // Replacing the content view detaches the radar from its window, after which no thread
        // named "radar" may remain.
        activity.setContentView(new View(activity));
        runFor(50);
        assertTrue("no sweep thread once the view has left its window", Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("radar")));
    }

    /**
     * Native graphics mode makes Robolectric really rasterise the draw, so the pixels can be read
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sweepRunsFromLightToDarkRoundTheCentre()
    {
        RadarView radar = new RadarView(Robolectric.buildActivity(Activity.class).setup().get());
        radar.setViewSize(100);
        radar.measure(0, 0);
        radar.layout(0, 0, 150, 150);
        Bitmap bitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(bitmap));
        // 256 is above any red channel value, so the first sample always passes.
        int previous = 256;
        for (int degrees = 10; degrees < 360; degrees += 60)
        {
            // Samples at radius 50 around the centre (75, 75) every 60° starting from 10°; red
            // must fall at each step, from light to dark round the circle.
            int pixel = bitmap.getPixel(75 + (int) (50 * Math.cos(Math.toRadians(degrees))), 75 + (int) (50 * Math.sin(Math.toRadians(degrees))));
            assertTrue("red at " + degrees + "°: " + Color.red(pixel), Color.red(pixel) < previous);
            previous = Color.red(pixel);
        }
    }
}
