/*
 * Trampoline activity for the DFU notification.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.content.Intent;
import android.os.Bundle;

//点击升级通知时由DfuService打开：把应用的主界面带回前台，然后关闭自己
public class DfuNotificationActivity extends NotificationActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // REORDER_TO_FRONT reuses an existing main activity instead of stacking a new one;
        // _mainActivity must be non-null when this runs.
        startActivity(new Intent(this, _mainActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }
}
