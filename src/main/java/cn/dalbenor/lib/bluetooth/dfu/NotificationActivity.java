/*
 * Abstract activity holding the main activity that Dfu.init stores.
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;

//当需要升级的时候，需要用一个Activity来接受（不接受的话需要另作设置，比较麻烦，干脆按官方要求的那么办）
abstract class NotificationActivity extends Activity
{
    static Activity _mainActivity;
}
