/*
 * Lazily created singleton that, once init gets a context, tries to switch the GPS provider on,
 * picks a location provider and asks for updates every second. Each fix is stored as WGS-84,
 * converted by GPSConvert into a GCJ-02 copy, and passed to every handler registered through
 * ListenEvent in a static copy-on-write list. The getters return the latest fixes and stay null
 * until the first one arrives. If neither location permission is granted, init shows a toast,
 * schedules a permission request 3 seconds later and returns; no updates are requested in that
 * call.
 */
package cn.dalbenor.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.util.PermissionHelper;

import java.util.concurrent.CopyOnWriteArrayList;

public class GPS {
    static GPS _instance;
    public static GPS getInstance(){
        if (_instance == null)
            _instance = new GPS();
        return _instance;
    }

    /**
     * Both fields are null until the first fix and are replaced on every update.
     */
    Location _locationWgs84 = null;
    Location _locationGcj02 = null;
    static CopyOnWriteArrayList<OnGPSEventHandler> _evtHandler =new CopyOnWriteArrayList<OnGPSEventHandler>();
    public void init(Context context){
        _context = context;

        // LocationManager comes from the application context, while _context keeps the passed
        // context for toasts and the permission request.
        _locationMgr = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // turnOnOff reads _context, so it has to run after the assignment above.
        turnOnOff(true);

        //查找到服务信息
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Null when no enabled provider matches the criteria, e.g. with location off; GPS then
        // gives the updates once it is turned on.
        _bestProvider = _locationMgr.getBestProvider(criteria, true);
        if (_bestProvider == null)
            _bestProvider = LocationManager.GPS_PROVIDER;
        final LocationListener locationListener = new LocationListener() {

            // 位置发生改变后调用
            public void onLocationChanged(Location location) {
                // The toast shows only when there is no previous fix; a null update resets
                // _locationWgs84, so the next fix shows it again.
                if (_locationWgs84 == null && location != null)
                    Toast.makeText(_context, "GPS ", Toast.LENGTH_SHORT).show();

                _locationWgs84 = location;
                _locationGcj02 = GPSConvert.wgs84ToGcj02(location);

                // The list is copied on write, so a handler may call ListenEvent from here.
                for(OnGPSEventHandler e : _evtHandler)
                    e.onLocationChanged(_locationWgs84, _locationGcj02);
            }

            // provider 被用户关闭后调用
            public void onProviderDisabled(String provider) {
            }

            // provider 被用户开启后调用
            public void onProviderEnabled(String provider) {
            }

            // provider 状态变化时调用
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }

        };

        // init returns early only when both fine and coarse location are denied; either one alone
        // lets the update request go ahead.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 先给出提示，3秒后再请求定位权限
            Toast.makeText(_context, "Pleaese turn on bluetooth and location (GPS) function, and accept permission request, then restart app.", Toast.LENGTH_LONG).show();
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {public void run() {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                PermissionHelper.requestMorePermissions(_context, permissions, PERMISSION_REQUEST_CODE_CoarseAndFineLocation);
            }}, 3000);

            return;
        }
        //设置状态刷新时间：每1秒，不限最小距离
        _locationMgr.requestLocationUpdates(_bestProvider, 1000, 0,
                locationListener);

    }
    public void showActivity_selectLocationMode(Activity activity){
        Intent intent=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 0 is passed; the result comes back to the activity's onActivityResult.
        activity.startActivityForResult(intent,0); //此为设置完成后返回到获取界面
    }

    boolean isTurnedOn(){
        // Checks only the GPS provider, not network location.
        return Settings.Secure.isLocationProviderEnabled(_context.getContentResolver(), LocationManager.GPS_PROVIDER);
    }
    public void turnOnOff(boolean turnOn){
        // Writes only when the requested state differs from the current one. Only system apps may
        // write it; for others the setting stays as the user left it.
        boolean srcTurnedOn = isTurnedOn();
        try {
            if(!turnOn && srcTurnedOn)
                Settings.Secure.setLocationProviderEnabled(_context.getContentResolver(), LocationManager.GPS_PROVIDER, false);
            else if(turnOn && !srcTurnedOn)
                Settings.Secure.setLocationProviderEnabled(_context.getContentResolver(), LocationManager.GPS_PROVIDER, true);
        } catch (SecurityException e) {
        }
    }

    public Location GetLocationWgs84(){
        return _locationWgs84;
    }
    public Location GetLocationGcj02(){
        return _locationGcj02;
    }

    /**
     * Null or already registered listeners are ignored when adding; passing false removes the
     * listener, and removing one that is absent does nothing.
     */
    public void ListenEvent(OnGPSEventHandler objListener, boolean isListening) {
        if(isListening && objListener != null && !_evtHandler.contains(objListener))
            _evtHandler.add(objListener);
        else if (!isListening)
            _evtHandler.remove(objListener);
    }

    LocationManager _locationMgr = null;
    String _bestProvider = null;
    Context _context = null;
    /**
     * init sends this code with the permission request, so a permission result can be matched
     * against it.
     */
    public static int PERMISSION_REQUEST_CODE_CoarseAndFineLocation = 100;
}
