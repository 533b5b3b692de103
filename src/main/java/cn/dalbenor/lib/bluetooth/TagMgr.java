/*
 * Keeps the set of known tags and moves them between states. Scan results create or refresh a tag
 * and report it on the main thread. Connection callbacks look up an existing tag by MAC and update
 * its GATT handle and connect status. A fixed-rate timer marks disconnected tags that stopped
 * being scanned as out of range. The query methods build new lists from all current tags, so
 * callers can poll which tags need RSSI reads or reconnection. The tag collection is shared
 * between the timer thread and whichever threads deliver the scan and connection callbacks.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

//用于管理Tag. 外部任何时候都不应直接去修改Tag对象中的内容. 所有修改都应通过本类提供的方法完成.
//本类将处理好和tag及事件相关的内部机制，并且建议提供的接口使用方式，从而避免线程同步和异步问题.
//本类因为处理的是内部工作，建议仅内部使用
class TagMgr
{
    /**
     * Owner that supplies the scan timeout and the registered tag event handlers; the constructor
     * assigns it before starting the timer, whose first tick runs at once and reads it.
     */
    BTClass _bt;

    TagMgr(BTClass btClass)
    {
        _bt = btClass;

        startTimer_removeNotScannedTags();
    }

    /**
     * Volatile so the timer thread and the callback threads read the same collection reference.
     */
    volatile Tags _tags = new Tags();
    /**
     * Null until the first call of startTimer_removeNotScannedTags; the null check there stops
     * later calls from starting a second timer.
     */
    Timer _timerDetectTagNotScannedAnyMore_and_decreaseRssiIfRssiNotUpdate;
    //获取所有需要读RSSI的tag
    ArrayList<Tag> getTagsWhoNeedReadRssi()
    {
        // A tag qualifies only if it has a device and a GATT handle and has stayed Connected for
        // more than 3000 ms, so a tag connected 2500 ms ago is left out until a later poll.
        ArrayList<Tag> results = new ArrayList<Tag>();

        for (Tag tag : _tags.getAll())
        {
            if (tag._device != null && tag._gatt != null &&
                tag.getConnectStatus() == TagConnectStatus.Connected &&
                tag.getTimeLength_ofCurrentConnectStatus_ms() > 3000)
            {
                results.add(tag);
            }
        }

        return results;
    }

    //获取所有需要自动连接但未连接成功，或连接却即将被自动断开的Tag.
    ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedOrDisconnectingNow()
    {
        ArrayList<Tag> results = new ArrayList<Tag>();

        for (Tag tag : _tags.getAll())
        {
            TagConnectStatus connectStatus = tag.getConnectStatus();

            // Disconnecting counts as needing a connection here, while the sibling method takes
            // Connecting instead; tags whose _needConnect is false are never returned.
            if (tag._needConnect && (connectStatus == TagConnectStatus.Disconnected || connectStatus == TagConnectStatus.Disconnecting))
            {
                results.add(tag);
            }
        }

        return results;
    }

    //获取所有需要自动连接但未连接成功，或正在连接的Tag。
    ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedOrConnectingNow()
    {
        ArrayList<Tag> results = new ArrayList<Tag>();

        for (Tag tag : _tags.getAll())
        {
            TagConnectStatus connectStatus = tag.getConnectStatus();

            // Same filter as the method above but with Connecting in place of Disconnecting, so a
            // tag in the middle of connecting is included and one being torn down is not.
            if (tag._needConnect && (connectStatus == TagConnectStatus.Disconnected || connectStatus == TagConnectStatus.Connecting))
            {
                results.add(tag);
            }
        }

        return results;
    }

    //因为Android中缺乏Tag超出扫描范围的事件通知，所以需要由我们自己来检测
    //本机制用以检测Tag收到的扫描广播包是否超时，如果超时，就判断为Tag已经脱离扫描范围。
    void startTimer_removeNotScannedTags()
    {
        if (_timerDetectTagNotScannedAnyMore_and_decreaseRssiIfRssiNotUpdate == null)
        {
            _timerDetectTagNotScannedAnyMore_and_decreaseRssiIfRssiNotUpdate = new Timer();
            // Runs on the Timer's own background thread, first immediately and then every 3000 ms,
            // so with a 10000 ms timeout a tag can be reported up to about 3 s after the timeout
            // has passed.
            _timerDetectTagNotScannedAnyMore_and_decreaseRssiIfRssiNotUpdate.scheduleAtFixedRate(
                    new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            //标记那些tag已脱离扫描范围.
                            for (Tag tag : _tags.getAll())
                            {
                                //只有未连接的Tag，才检测是否扫描超时。
                                if (TagConnectStatus.Disconnected == tag.getConnectStatus())
                                {
                                    //如果没有扫描超时，就不用处理了
                                    //如果已经扫描超时，将事件推到主线程执行
                                    //已标记为脱离范围的Tag不再重复通知
                                    if (tag._isTagInScanningRange && tag.getNotScannedTimeLength_ms() >= _bt._tag_beacon_notScanned_timeout_ms)
                                    {
                                        // Copied into a local so the posted lambda uses the MAC
                                        // seen when the timeout was detected.
                                        String mac = tag._mac;
                                        // Cleared on the timer thread before the post, so later
                                        // ticks skip this tag and only one out-of-range event is
                                        // raised until onTagScanned sets the flag true again.
                                        tag._isTagInScanningRange = false;
                                        new Handler(Looper.getMainLooper())
                                                .post(
                                                        () ->
                                                        {
                                                            // Built on the main thread with isScanned false;
                                                            // every handler registered when the post runs gets
                                                            // the same event object.
                                                            TagScanEvent scanEvent = new TagScanEvent();
                                                            scanEvent.isScanned = false;
                                                            scanEvent.tagMac = mac;
                                                            scanEvent.tag = tag;

                                                            for (OnTagEventHandler eventHandler : _bt.getTagEventHandlers())
                                                            {
                                                                eventHandler.onTagScanEvent(scanEvent);
                                                            }//end for eventHandlers
                                                        });
                                    }
                                }
                            }//end for tags
                        }
                    },
                    0, 3000);
        }
    }

    //当有tag被成功扫描到的时候
    public void onTagScanned(String mac, BluetoothDevice device, int rssi, byte[] scanDataPackage)
    {
        //如果之前没有这个Tag就创建它
        Tag tag = _tags.get_createNewInstanceIfNotExist(mac);

        //更新Tag中的信息
        tag._mac = mac;
        tag._device = device;
        tag.setScanDataAndSplitToItems(scanDataPackage);
        // getNotScannedTimeLength_ms in the timer measures from this time, so each scan restarts
        // the out-of-range countdown.
        tag.updateLatestScannedTime(System.currentTimeMillis());
        tag.updateRssi_raiseEventIfChanged(rssi);
        // Setting this true re-arms the timer check, so a later drop-out is reported again.
        tag._isTagInScanningRange = true;

        //将事件推到主线程执行
        new Handler(Looper.getMainLooper())
                .post(
                        () ->
                        {
                            // Posted on every call, not only for a newly created tag, so handlers
                            // get a scan event for each scan received.
                            TagScanEvent scanEvent = new TagScanEvent();
                            scanEvent.isScanned = true;
                            scanEvent.tagMac = mac;
                            scanEvent.tag = tag;

                            for (OnTagEventHandler eventHandler : _bt.getTagEventHandlers())
                            {
                                eventHandler.onTagScanEvent(scanEvent);
                            }//end for eventHandlers
                        });
    }

    //当有tag正在连接的时候
    public void onTagConnecting(String mac, BluetoothGatt gatt)
    {
        //如果没有这个Tag就直接退出，因为连接是用户的行为，如果没有这个tag说明是异常情况
        Tag tag = _tags.get(mac);
        // Unlike onTagScanned, an unknown MAC is ignored rather than created, so connection
        // callbacks never add tags.
        if (tag == null)
        {
            return;
        }

        //更新Tag中的信息
        tag._gatt = gatt;
        // The GATT handle is stored before the status update that may raise the connect event.
        tag.updateConnectStatus_raiseEventIfChanged(TagConnectStatus.Connecting);
    }

    //当有tag被成功连上的时候
    public void onTagConnected(String mac, BluetoothGatt gatt)
    {
        //如果没有这个Tag就直接退出，因为连接是用户的行为，如果没有这个tag说明是异常情况
        Tag tag = _tags.get(mac);
        if (tag == null)
        {
            return;
        }

        //更新Tag中的信息
        tag._gatt = gatt;
        tag.updateConnectStatus_raiseEventIfChanged(TagConnectStatus.Connected);
    }

    //当有tag被断开的时候
    public void onTagDisconnected(String mac)
    {
        //如果没有这个Tag就直接退出，因为连接是用户的行为，如果没有这个tag说明是异常情况
        Tag tag = _tags.get(mac);
        // A disconnect for an unknown MAC is likewise dropped.
        if (tag == null)
        {
            return;
        }

        //更新Tag中的信息
        tag.OnDisconnected();
    }

    //设置指定MAC的Tag
    //会根据Tag的Mac，判断该Tag是否已经存在于当前已知的Tag列表中。
    //如果存在，就使用新的tag覆盖之前的tag，如果不存在，就将新tag加入列表中。add or update
    public boolean setTag(Tag newTag)
    {
        // Returns false for a null tag, a null MAC or an empty MAC; otherwise the tag is stored
        // under its MAC and true is returned.
        if (newTag == null || newTag._mac == null || newTag._mac.isEmpty())
        {
            return false;
        }

        _tags.add_or_update(newTag);
        return true;
    }

    //移除指定Mac的Tag
    //如果有，则返回该Tag对象，如果没有，则返回null
    public Tag removeTag(String tagMac)
    {
        return _tags.remove(tagMac);
    }

    //获取指定Mac的Tag
    //如果有，则返回该Tag，如果没有，则返回null
    public Tag getTag(String tagMac)
    {
        return _tags.get(tagMac);
    }
}
