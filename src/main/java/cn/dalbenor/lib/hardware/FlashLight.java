/*
 * Switches or blinks the camera torch through the android.hardware.Camera API, with all state held
 * in static fields. startFlash starts one Timer that toggles the light every second and counts
 * _flashCountMax down, calling stopFlash when the count reaches zero. stopFlash cancels the timer
 * and forces the light off. turnOnOff asks for CAMERA permission when given an Activity, opens
 * camera 0 when none is held, and keeps it in _camera only while the light is on. The timer task
 * and both flash methods lock FlashLight.class; turnOnOff does not lock on its own.
 */
package cn.dalbenor.lib.hardware;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

public class FlashLight{

    public static void startFlash(Context context){
        // 999999 one-second toggles last about 11.5 days, so this blinks until stopFlash is
        // called.
        startFlash(context,999999);
    }

    static int _flashCountMax = 3;
    static Timer _flashTimer;
    static boolean _isLightOn = false;
    // The torch stays lit only while its camera is open, so the camera is held until it is turned off.
    static Camera _camera;
    /**
     * If a timer is already running, only the remaining count is replaced. The count is in
     * toggles, and the first run fires at once: 3 from off gives on, off, on, and then stopFlash
     * turns the light off.
     */
    public static synchronized void startFlash(final Context context, int flashCount){
        _flashCountMax = flashCount;
        if(_flashTimer==null) {
            _flashTimer = new Timer();
            _flashTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    synchronized (FlashLight.class) {
                        turnOnOff(context, !_isLightOn);
                        _flashCountMax--;
                        if (_flashCountMax <= 0) {
                            // Calling stopFlash from inside the task is allowed: Timer.cancel lets
                            // the running task finish, and the class lock is reentrant.
                            stopFlash(context);
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    public static synchronized void stopFlash(final Context context){
        if(_flashTimer!=null) {
            _flashTimer.cancel();
        }
        _flashTimer = null;
        turnOnOff(context,false);
    }

    public static void turnOnOff(final Context context, boolean isOn) {
        // requestPermissions returns before the user answers, so on the first call the check below
        // usually fails and nothing happens until a later call after permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if(Camera.getNumberOfCameras() == 0){
                return;
            }
            Camera camera = _camera;
            try {
                if (camera == null)
                    camera =  Camera.open(0);
            } catch(Exception e) {
                Log.d("DalbenorLib", e.getMessage());
                return;
            }
            try {
                if(camera == null)
                    return;

                camera.lock();
                // Camera parameters change only when the requested state differs from _isLightOn,
                // so repeating the same request changes no camera settings.
                if(isOn && !_isLightOn){
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                    // autoFocus throws unless the preview is running.
                    camera.startPreview();
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                        }
                    });
                }
                else if(!isOn && _isLightOn){
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                }
                _isLightOn = isOn;
                camera.unlock();
                // The camera is kept only while lit; turning off releases it, so the next turn-on
                // opens camera 0 again.
                _camera = isOn ? camera : null;
                if (!isOn)
                    camera.release();
            }
            catch (Exception e){
                // On any failure the held reference is dropped and the camera released, so the
                // next call opens it afresh.
                _camera = null;
                camera.unlock();
                camera.release();
            }
        }
    }
}
