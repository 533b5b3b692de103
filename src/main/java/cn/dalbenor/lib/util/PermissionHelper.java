/*
 * Checks and requests Android runtime permissions through ActivityCompat.
 * checkAndRequestMorePermissions works on the activity it is given, requestPermission uses the
 * Activity stored by init, and requestMorePermissions accepts any Context but acts only if it is
 * an Activity. Grant results always return to that activity's onRequestPermissionsResult, not to
 * this class.
 */
package cn.dalbenor.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * 运行时权限的检查与申请。使用前需先调用 init(activity)，requestPermission 通过它申请。
 */
public class PermissionHelper
{
    public interface PermissionRequestSuccessCallBack
    {
        void onHasPermission();
    }

    /**
     * Static, so it keeps holding the Activity passed to init until init is called again.
     */
    static Activity _activity;

    public static void init(Activity activity)
    {
        _activity = activity;
    }

    /**
     * 全部权限都已具备时立即回调 onHasPermission，否则只申请缺少的权限，结果回到
     * activity.onRequestPermissionsResult。
     */
    public static void checkAndRequestMorePermissions(Activity activity, String[] permissions, int requestCode,
                                                      PermissionRequestSuccessCallBack callBack)
    {
        ArrayList<String> missing = new ArrayList<>();
        // Only the permissions not yet granted are collected, so a second call after a partial
        // grant asks just for the rest.
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }

        if (missing.isEmpty())
            callBack.onHasPermission();
        else
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    public static void requestPermission(String permission, int requestCode)
    {
        // Before init this does nothing and raises no error.
        if (_activity != null)
            ActivityCompat.requestPermissions(_activity, new String[]{permission}, requestCode);
    }

    /**
     * 只有 Activity 能弹出申请框，其他 Context 不做任何事。
     */
    public static void requestMorePermissions(Context context, String[] permissions, int requestCode)
    {
        if (context instanceof Activity)
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }
}
