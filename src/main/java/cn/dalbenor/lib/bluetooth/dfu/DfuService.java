/*
 * Subclass of the Nordic DFU library's DfuBaseService that only supplies the activity its progress
 * notification opens.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Nordic DFU 服务；点击升级通知时打开 DfuNotificationActivity。
 */
public class DfuService extends DfuBaseService
{
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return DfuNotificationActivity.class;
    }
}
