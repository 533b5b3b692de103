/*
 * Drives the Bluetooth cycle as a TimerTask that ticks every 50 ms. The cycle checks the adapter,
 * turns it on and adds the GATT service when needed, scans, connects tags that want a connection,
 * sends queued data, optionally reads the RSSI of connected tags, then waits out a scan interval
 * and starts again. Each run call handles one tick of the current State, and time in a state is
 * derived from tick counts rather than the clock. Ticks only start once init schedules the task
 * with a BTClass. Other threads steer the cycle through forceScanNow and setTimeLengthToScan.
 */
package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.util.PermissionHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class BTThread extends TimerTask
{
    /**
     * Tick length. Every time below is tick count times this, so the 3000 ms scan window is 60
     * ticks.
     */
    final long TIMER_INTERVAL_MS = 50;
    long m_scanWindow_ms = 3000;
    long m_scanInterval_ms = 3000;

    BTClass _bt;
    Timer _timer;

    /**
     * Ticks spent in the current state, reset by setState. _timerCountOfAppRunning counts ticks
     * since start and serves as the clock for spacing RSSI reads.
     */
    long _timerCountOfState = 0;
    long _timerCountOfAppRunning=0;

    static enum State {
        CheckBluetoothStatus,
        TurnOnBluetooth,
        AddServiceToMobileGatt,
        Scan,
        Connect,
        SendData,
        ReadConnectedTagRssi,
        ScanInterval
    };
    State _state;

    BTThread()
    {
        _isTimerPaused = false;
    }

    /**
     * Zeroes the state's tick count when the state actually changes, or always when resetClock is
     * true, so a caller can restart the timing of the state it is already in.
     */
    void setState(State newState, boolean resetClock)
    {
        if (_state != newState) {
            _state = newState;
            _timerCountOfState = 0;
        }

        if (resetClock) {
            _timerCountOfState = 0;
        }
    }

    /**
     * Restarts a full scan window from zero, even when the thread is already scanning.
     */
    public void forceScanNow()
    {
        setState(State.Scan, true);
    }

    /**
     * Remaining scan time in ms, counted down by the Scan state once per tick. A value of -1 is
     * never counted down.
     */
    long _timeRemainedForScanning = 0;
    // X      = 0    : 立即停止扫描（混合模式：有连接状态同时参与扫描）
    // X      = -1   : 一直扫描
    // X    != 0 && != -1 :  扫描剩余时间 X MS
    public void setTimeLengthToScan(long X)
    {
        //设置用户需要扫描的时长
        _timeRemainedForScanning = X;

        // Only zero acts at once; other values are picked up by the Scan state on later ticks. A
        // zero during ScanInterval skips the rest of the wait.
        if (_timeRemainedForScanning == 0) {
            if (_state == State.Scan) {
                _bt.stopScan();
                Log.d("DalbenorLib", "======设置不需要扫描，立即跳转状态到“连接TAG状态”======");
                setState(State.Connect, false);
            }
            else if (_state == State.ScanInterval) {
                Log.d("DalbenorLib", "======设置不需要扫描，立即跳转状态到“检查蓝牙开关状态”======");
                setState(State.CheckBluetoothStatus, false);
            }
        }
    }

    int _timeIntervalForReadingTagRssi_byMS = -1; //单位：毫秒，-1表示不主动读取
    long _timeInAppOfLastReadingTagRssi = -1; //上次读取RSSI的时刻，-1表示还没读过

    /**
     * While set, each tick returns without doing or counting anything.
     */
    boolean _isTimerPaused = false;
    @Override
    public void run()
    {
        if (_isTimerPaused == true) {
            return;
        }
        
        // Example: 12 ticks in a state give a time_inState of 600 ms.
        long time_inState = _timerCountOfState * TIMER_INTERVAL_MS;
        long time_inApp = _timerCountOfAppRunning*TIMER_INTERVAL_MS;

        if (_state == State.CheckBluetoothStatus) {
            // Entering this state starts time_inState at 0, so the check runs on the first tick,
            // and both outcomes leave the state. With a null adapter no counter advances, so the
            // next tick checks again.
            if (time_inState % 20000 == 0L) {
                if (_bt._adapter == null) {
                    Log.d("DalbenorLib", "【异常】_bt._adapter是NULL");
                    return;
                }

                if (_bt._adapter.isEnabled()) {
                    setState(State.Scan, false);
                    _timerCountOfAppRunning++;
                    return;
                }
                else {
                    setState(State.TurnOnBluetooth, false);
                    _timerCountOfAppRunning++;
                    return;
                }
            }
        }
        else if (_state == State.TurnOnBluetooth) {
            // enable is requested once, on the state's first tick. After that the adapter is
            // polled every 500 ms, which is every 10th tick, until it reports enabled.
            if (time_inState == 0L) {
                if (_bt._adapter != null) {
                    _bt._adapter.enable();
                    Log.d("DalbenorLib", "蓝牙没开，现在打开它。。。\n");
                }
            }
            if (time_inState % 500 == 0L) {
                if (_bt._adapter != null && _bt._adapter.isEnabled()) {
                    Log.d("DalbenorLib", "蓝牙已打开，即将添加服务到手机Gatt");
                    setState(State.AddServiceToMobileGatt, false);
                    _timerCountOfAppRunning++;
                    return;
                }
            }
        }
        else if (_state == State.AddServiceToMobileGatt) {
            if (time_inState == 0L) {
                if (_bt.addServiceToMobileGatt()) {
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。成功。。。");
                } else {
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。失败 ！！！");
                }
                setState(State.Scan, false);
                _timerCountOfAppRunning++;
                return;
            }
        }
        else if (_state == State.Scan) {
            // When the requested time is used up but tags are still waiting to connect, BT is
            // asked to append one more scan window.
            if (_timeRemainedForScanning == 0) {
                //判断是否有需要连接来又没有连接上的TAG，有则Lib主动增加扫描时长
                ArrayList<Tag> tagsNeedConnectButNotConnectedYet = _bt._tagMgr.getTagsWhoNeedConnectButDisconnectedOrConnectingNow();
                if (tagsNeedConnectButNotConnectedYet.size() > 0) {
                    Log.w("DalbenorLib", "上层要求的扫描时间已经用完了，还有Tag没有连接上，因此Lib主动添加一个扫描窗口的时间长度来扫描");
                    BT.appendScanTimeLength(BT.getScanWindow_ms());
                }
            }


            //如果上层没有要求扫描了，或者，要求的扫描时间已经完成了，那么跳转到“连接”状态
            if (_timeRemainedForScanning <= 0 && _timeRemainedForScanning != -1) {

                // Reached for any remaining time at or below zero except -1, so -2 behaves like 0.
                if (_bt.isScanning()) {
                    _bt.stopScan();
                    Log.d("DalbenorLib", "停止扫描 - 上层应用没要求扫描，或者要求的扫描时间已经完成了");
                }

                setState(State.Connect, false);
                _timerCountOfAppRunning++;
                return;
            } else {
                if (_bt.isScanning() == false) {
                    _bt.startScan();
                    Log.d("DalbenorLib", "启动扫描=====>");
                }

                // Counts down one tick and clamps at zero. For example, 120 ms becomes 70, 20,
                // then 0 on the third tick, and scanning ends on the tick after that.
                if (_timeRemainedForScanning > 0  ) {
                    _timeRemainedForScanning -= TIMER_INTERVAL_MS;
                    if (_timeRemainedForScanning < 0) {
                        _timeRemainedForScanning = 0;
                    }
                }

                // In scan-only mode the window never ends the scan, so scanning continues while
                // time remains or while the value is -1. Otherwise scanning stops after
                // m_scanWindow_ms in this state, even if requested time remains.
                if (_bt._doOnlyScan_noConnect_noSendData_noReadTagRssi_noScanInterval) {
                    _timerCountOfAppRunning++;
                } else if (time_inState >= m_scanWindow_ms) {

                    if (_bt.isScanning()) {
                        _bt.stopScan();
                        Log.d("DalbenorLib", "<======停止扫描");
                    }
                    setState(State.Connect, false);

                    _timerCountOfAppRunning++;
                    return;
                }
            }
        }
        else if (_state == State.Connect) {

            // Each connect attempt is followed by a 200 ms sleep that blocks the timer thread.
            // java.util.Timer then runs the missed fixed-rate ticks in quick succession, so three
            // tags hold the thread for about 600 ms and about 12 ticks run back to back
            // afterwards.
            _isTimerPaused = true;
            //连接还没有连接上的TAG
            ArrayList<Tag> tagsNeedConnectButNotConnectedYet = _bt._tagMgr.getTagsWhoNeedConnectButDisconnectedOrDisconnectingNow();
            for (Tag tag:tagsNeedConnectButNotConnectedYet) {
                //调用函数去连接
                _bt.doConnectTagOnce(tag._mac);
                Log.d("DalbenorLib", "连接Tag：" + tag._mac);

                try {
                    Log.d("DalbenorLib", "连接Tag时休眠200ms，再连接下一个");
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            _isTimerPaused = false;

            //连接完成后，跳转状态。
            setState(State.SendData, false);

            _timerCountOfAppRunning++;
            return;
        }
        else if (_state == State.SendData) {
            // getTaskCount is read again on each pass because successful sends shrink the queue.
            for (int i=0; i<   BTSendingTaskMgr.sharedInstance().getTaskCount();i++) {
                BTSendingTask task = BTSendingTaskMgr.sharedInstance().getTask(i);
                if (task != null) {
                     // Tasks for tags that are not connected stay queued, with no send attempt and
                     // no sleep.
                     if (BT.isTagConnected(task._tagMac) ) {
                         //发送数据给Tag
                         boolean succ = _bt.sendBytesToTag(task._tagMac, task._data);
                         if (succ) {
                             // i is stepped back so the same index is read again after the
                             // removal.
                             BTSendingTaskMgr.sharedInstance().removeTask(i);
                             i--;
                             Log.d("DalbenorLib", "发送数据（成功）：" + task._tagMac + ConvertEx.bytes_to_hexString(task._data, false, null));
                         }
                         else{
                             //发送失败的任务留在队列里，下一轮再发
                             Log.d("DalbenorLib", "发送数据（失败）：" + task._tagMac + ConvertEx.bytes_to_hexString(task._data, false, null));
                         }

                         try {
                             Thread.sleep(100);
                         } catch (InterruptedException e) {
                             throw new RuntimeException(e);
                         }
                     }
                }
            }

            setState(State.ReadConnectedTagRssi, false);

            _timerCountOfAppRunning++;
            return;
        }
        else if (_state == State.ReadConnectedTagRssi) {
            // A non-positive interval skips RSSI reads entirely and goes straight to ScanInterval.
            if ( _timeIntervalForReadingTagRssi_byMS > 0) {
                _isTimerPaused = true;
                // Reads on the first pass, or once the tick clock has moved on by the interval.
                // For example, with 1000 ms and a last read at 5000, a pass at 5600 skips and a
                // pass at 6000 reads.
                if (_timeInAppOfLastReadingTagRssi < 0 || time_inApp - _timeInAppOfLastReadingTagRssi >= _timeIntervalForReadingTagRssi_byMS) {
                    _timeInAppOfLastReadingTagRssi = time_inApp;
                    //获取需要读取RR的TAG
                    ArrayList<Tag> needReadTags = _bt._tagMgr.getTagsWhoNeedReadRssi();
                    //不断循环去爬取RR。
                    for (Tag tag : needReadTags) {
                        if (tag != null && tag._gatt != null ) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Without the permission on Android 12 and later, the permission
                                // is requested and the tick ends in this state. The read time is
                                // already stamped, so the next tick skips reading and moves on.
                                if (ActivityCompat.checkSelfPermission(_bt._mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                                    _isTimerPaused = false;
                                    return;
                                }
                            }
                            tag._gatt.readRemoteRssi();// 读出来的结果会回调到 onReadRemoteRssi
                            // Each read waits 200 ms before the next one, blocking the timer
                            // thread as the connect loop does.
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
                _isTimerPaused = false;
            }

            setState(State.ScanInterval, false);

            _timerCountOfAppRunning++;
            return;
        }
        else if (_state == State.ScanInterval) {
            // Waits m_scanInterval_ms, which is 60 ticks at the defaults, before checking the
            // adapter again.
            if (time_inState >= m_scanInterval_ms) {
                setState(State.CheckBluetoothStatus, false);

                _timerCountOfAppRunning++;
                return;
            }
        }

        // Only ticks that stay in their state reach this point. Transitions return after advancing
        // only the app counter, so the new state begins at a time_inState of 0.
        _timerCountOfState++;
        _timerCountOfAppRunning++;
    }

    /**
     * Starts in TurnOnBluetooth, so the first tick calls enable on the adapter. The timer is
     * created only once because a TimerTask can be scheduled a single time, and the first tick
     * runs immediately.
     */
    public void init(BTClass bt) {
        this._bt = bt;
        _state = State.TurnOnBluetooth;
        if (_timer == null) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(this, 0, TIMER_INTERVAL_MS);
        }
    }
}
