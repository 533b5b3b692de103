/*
 * Drives BLE scanning and per-tag GATT client connections for an Android activity. init obtains
 * the adapter and creates a BTThread, and the scan window, interval and remaining scan time
 * setters forward to that thread. Advertisements pass an RSSI and name filter before TagMgr
 * receives them. A connection goes through service discovery and notification enabling before
 * TagMgr is told the tag is connected. Disconnects and failed statuses lengthen the scan time.
 * Received and written characteristic data is posted to the main looper and fanned out to the
 * registered OnTagEventHandler list.
 */
package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.util.PermissionHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

class BTClass {
    Activity _mainActivity;
    /**
     * Copy-on-write so a handler added or removed while a posted event is iterating does not
     * throw; the running loop keeps its snapshot.
     */
    protected List<OnTagEventHandler> _tagEvtHandlers = new CopyOnWriteArrayList<>();
    /**
     * Holds the Tag objects looked up by MAC address; it is used both from GATT callbacks on
     * Bluetooth binder threads and from public calls.
     */
    volatile TagMgr _tagMgr = new TagMgr(this);
    BluetoothAdapter _adapter;
    BluetoothManager _bluetoothManager;
    public boolean _doOnlyScan_noConnect_noSendData_noReadTagRssi_noScanInterval = false;


    // BLE扫描过滤
    int _scanFilter_rssi = -99;
    String _tagDefaultDisplayName = "JW-ALARM";
    /**
     * volatile covers only the reference, not the list contents. An empty list means no name
     * filter, and onTagScanned then accepts every name.
     */
    volatile ArrayList<String> _scanFilter_tagNameEqual = new ArrayList<>();
    /**
     * Names here are dropped before the include list is checked, so exclusion wins when a name is
     * in both lists.
     */
    volatile ArrayList<String> _scanFilter_tagNameNotEqual = new ArrayList<>();
    volatile ArrayList<iBeaconFilter> _scanFilter_iBeaconFilter = new ArrayList<>();
    // 设置扫描过滤条件的函数
    public void addScanFilter_tagNameEqual(String tagName) {
        // Null is ignored and duplicates are skipped, so one removeScanFilter_tagNameEqual call is
        // enough to drop a name, since ArrayList.remove removes only the first match.
        if (tagName == null) return;
        if (!_scanFilter_tagNameEqual.contains(tagName))
            _scanFilter_tagNameEqual.add(tagName);
    }

    public void addScanFilter_iBeaconFilter(iBeaconFilter beaconFilter) {
        if (beaconFilter == null) return;
        // Duplicates are detected with iBeaconFilter.equals.
        if (!_scanFilter_iBeaconFilter.contains(beaconFilter))
            _scanFilter_iBeaconFilter.add(beaconFilter);
    }

    public void clearIBeaconScanFilter() {
        _scanFilter_iBeaconFilter.clear();
    }

    public void removeScanFilter_tagNameEqual(String tagName) {
        _scanFilter_tagNameEqual.remove(tagName);
    }

    public void removeScanFilter_beaconFilter(iBeaconFilter beaconFilter) {
        _scanFilter_iBeaconFilter.remove(beaconFilter);
    }

    public void setScanFilter_rssi(int rssi) {
        this._scanFilter_rssi = rssi;
    }

    /**
     * Each thread-backed setter and getter here does nothing before init has created the thread;
     * the getters then return -1.
     */
    public void forceScanNow() {
        if (_btThread == null) return;
        _btThread.forceScanNow();
    }

    public void setTimeLengthToScan(long newTimeLength_ms) {
        if (_btThread == null) return;
        _btThread.setTimeLengthToScan(newTimeLength_ms);
    }

    public void appendTimeLengthToScan(long timeLen_ms) {
        if (_btThread == null) return;
        if (timeLen_ms <= 0) return;
        // Adds only while the remaining time is zero or positive; a negative value is left
        // unchanged. For example, 2000 ms remaining plus 500 gives 2500.
        if (_btThread._timeRemainedForScanning >= 0)
            _btThread._timeRemainedForScanning += timeLen_ms;
    }

    /**
     * Both values are stored as given, with no check that the window fits inside the interval.
     */
    public void setScanWindowAndInterval(long scanWindow_ms, long scanInterval_ms) {
        if (_btThread == null) return;
        this._btThread.m_scanWindow_ms = scanWindow_ms;
        this._btThread.m_scanInterval_ms = scanInterval_ms;
    }

    public long getScanWindow_ms() {
        if (_btThread == null) return -1;
        return this._btThread.m_scanWindow_ms;
    }

    public long getScanInterval_ms() {
        if (_btThread == null) return -1;
        return this._btThread.m_scanInterval_ms;
    }

    public void setTagDefaultDisplayName(String tagNameForDisplay) {
        _tagDefaultDisplayName = tagNameForDisplay;
    }

    public String getTagDefaultDisplayName() {
        return _tagDefaultDisplayName;
    }

    /**
     * Despite the method name, the result also includes tags that are currently disconnecting.
     */
    public ArrayList<Tag> getTagsWhoNeedConnectButDisconnectedNow() {
        return _tagMgr.getTagsWhoNeedConnectButDisconnectedOrDisconnectingNow();
    }

    /**
     * Legacy LeScan callback; once the trial flag is set, every advertisement is ignored.
     */
    BluetoothAdapter.LeScanCallback OnLeScanCallback =
            (device, rssi, scanRecord) -> {
                if (BTClass.this._trailVersionTimeout) return;
                BTClass.this.onTagScanned(device, rssi, scanRecord);
            };

    BluetoothGattCallback OnGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();

            // Reaching STATE_CONNECTED does not make the tag connected in TagMgr. That happens
            // only after discovery and the notification setup in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return;
                    }
                }
                boolean ret = gatt.discoverServices();
                if (ret == false)
                    Log.d("DalbenorLib", "调用gatt.discoverServices()返回失败");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                _tagMgr.onTagDisconnected(mac);

                Log.d("DalbenorLib", "tag断开了，BTClass.onConnectionStateChange");
            }

            // Any non-success status, whatever newState is, extends scanning by two full cycles.
            // For example, a 1000 ms window and a 4000 ms interval add (1000+4000)*2 = 10000 ms.
            if (status != BluetoothGatt.GATT_SUCCESS)
                BT.appendScanTimeLength((_btThread.m_scanWindow_ms + _btThread.m_scanInterval_ms) * 2);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String mac = gatt.getDevice().getAddress();

            // The gatt is stored on the tag first because enableTagTXNotification reads tag._gatt.
            // A callback for an unknown MAC is dropped.
            Tag tag = _tagMgr.getTag(gatt.getDevice().getAddress());
            if (tag == null) return;
            tag._gatt = gatt;

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // true only means the CCCD write was queued, yet the tag is reported connected at
                // that point; false marks it disconnected.
                boolean ret = enableTagTXNotification(mac);
                if (ret == true) {
                    _tagMgr.onTagConnected(mac, gatt);
                } else {
                    _tagMgr.onTagDisconnected(mac);
                    Log.d("DalbenorLib", "Tag断开了，enableTagTXNotification 失败");
                }
            } else {
                Log.d("DalbenorLib", "Tag断开了，onServicesDiscovered返回失败");
                _tagMgr.onTagDisconnected(mac);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (_trailVersionTimeout) {
                return;
            }

            String mac = gatt.getDevice().getAddress();

            // Notifications from the tag's CHAR_TX are what this class raises as RX (received)
            // events.
            if (characteristic.getUuid().equals(UUIDs.CHAR_TX()))
                raiseRXEvent(mac, characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (_trailVersionTimeout) {
                return;
            }

            String mac = gatt.getDevice().getAddress();

            // A successful read of CHAR_TX goes out as the same RX event as a notification.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(UUIDs.CHAR_TX()))
                    raiseRXEvent(gatt.getDevice().getAddress(), characteristic.getValue());
            } else
                Log.d("DalbenorLib", "失败：手机主动读取Tag数据失败：Tag(" + mac + ")");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (_trailVersionTimeout) {
                return;
            }

            // An authentication failure is only logged; no TX event and no retry follow.
            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                Log.d("DalbenorLib", "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                // The UUIDs are compared by their string form. The value raised is the
                // characteristic's current value, which sendBytesToTag set before the write.
                if (characteristic.getUuid().toString().equals(UUIDs.CHAR_RX().toString())) {
                    String mac = gatt.getDevice().getAddress();
                    raiseTXEvent(mac, characteristic.getValue());
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (_trailVersionTimeout) {
                return;
            }

            String mac = gatt.getDevice().getAddress();

            // The raw RSSI from readRemoteRssi goes to the tag's update method; RSSI reads for
            // MACs that TagMgr does not know are ignored.
            Tag tag = _tagMgr.getTag(mac);

            if (tag != null)
                tag.updateRssi_raiseEventIfChanged(rssi);
        }
    };

    /**
     * Phone-side GATT server, opened lazily by addServiceToMobileGatt and kept open afterwards.
     */
    BluetoothGattServer _gattMobile;
    /**
     * Each server callback returns at once without acting on the request.
     */
    BluetoothGattServerCallback OnGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            return;
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            return;
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            return;
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            return;
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            return;
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            return;
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            return;
        }
    };


    /**
     * Returns false, after a toast, when the manager or adapter is missing or anything throws. On
     * true, a BTThread has been created and initialised with this instance.
     */
    public boolean init(Activity activity, int timeIntervalForReadingTagRssi_byMS) {
        // Calls after a successful one return true without touching the adapter or the thread, so
        // the activity and RSSI interval from that call stay in force. A failed call can be retried.
        if (_btThread != null) return true;

        try {
            _mainActivity = activity;

            // When ConvertEx.KEY differs from this literal, a repeating task goes on _timer with
            // an initial delay of 0 and a 3600000 ms (one hour) period. Its run sets
            // _trailVersionTimeout, which the scan and GATT data callbacks check so they can
            // return early.
            if (!ConvertEx.KEY.equals("<LICENSE_KEY>")) {
                int hourOnce = 3600000;
                _timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        _trailVersionTimeout = true;
                    }
                }, 0, hourOnce);
                Log.v("DalbenorLib", "---------DalbenorLib Trail Version-------");
                Toast.makeText(_mainActivity, "DalbenorLib Trail Version.", Toast.LENGTH_LONG).show();
            }

            // Uses the application context so the system service lookup does not depend on the
            // activity's lifetime.
            _bluetoothManager = (BluetoothManager) _mainActivity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (_bluetoothManager == null) {
                Toast.makeText(_mainActivity, "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
                return false;
            }

            _adapter = _bluetoothManager.getAdapter();
            if (_adapter == null) {
                Toast.makeText(_mainActivity, "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
                return false;
            }

            _btThread = new BTThread();
            // The RSSI read interval is stored on the thread before its init(this) call runs.
            _btThread._timeIntervalForReadingTagRssi_byMS = timeIntervalForReadingTagRssi_byMS;
            _btThread.init(this);

            return true;
        } catch (Exception ex) {
            // getMessage can be null, so an empty string is logged instead.
            String msg = ex.getMessage();
            Log.d("DalbenorLib", msg != null ? msg : "");
            Toast.makeText(_mainActivity, "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Registering the same handler twice has no effect, and removing one that was never added is a
     * no-op.
     */
    public void listenTagEvent(OnTagEventHandler handler, boolean listen) {
        if (listen) {
            if (!_tagEvtHandlers.contains(handler))
                _tagEvtHandlers.add(handler);
        } else
            _tagEvtHandlers.remove(handler);
    }

    List<OnTagEventHandler> getTagEventHandlers() {
        return _tagEvtHandlers;
    }


    /**
     * Filters run in this order: null device or record, RSSI floor, Android 12+ connect
     * permission, empty MAC, name exclusion, then name inclusion.
     */
    void onTagScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) return;
        if (scanRecord == null) return;

        // With the default floor of -99, a -100 dBm advertisement is dropped and a -99 dBm one is
        // kept.
        if (rssi < _scanFilter_rssi) return;


        // Without BLUETOOTH_CONNECT, each advertisement triggers a permission request and is
        // dropped, because getName needs that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return;
            }
        }

        // getName may return null. addScanFilter_tagNameEqual rejects null, so an unnamed device
        // passes only while the include list is empty.
        String name = device.getName();
        String macAddr = device.getAddress();
        if (macAddr == null || macAddr.isEmpty())
            return;

        boolean includeName = _scanFilter_tagNameEqual.size() > 0
                && _scanFilter_tagNameEqual.contains(name);

        boolean excludeName = (_scanFilter_tagNameNotEqual.size() > 0) &&
                (_scanFilter_tagNameNotEqual.contains(name));

        if (excludeName)
            return;

        // Example: with include ["A"], name "A" reaches TagMgr and "B" is dropped. With an empty
        // include list, every name not excluded reaches TagMgr.
        if (includeName || _scanFilter_tagNameEqual.size() == 0) {
            _tagMgr.onTagScanned(macAddr, device, rssi, scanRecord);
        }
    }

    /**
     * Set only by startScan and stopScan; it records what this class asked for, not what the
     * adapter reports.
     */
    boolean _isScanning;
    public void startScan() {
        if (_isScanning || _adapter == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_SCAN, 0);
                return;
            }
        }
        // The flag is set only when startLeScan returns true, so a failed start can be retried by
        // the next call.
        boolean ret = _adapter.startLeScan(OnLeScanCallback);
        if (ret) {
            _isScanning = true;
            Log.d("DalbenorLib", "启动BLE扫描成功！");
        } else
            Log.d("DalbenorLib", "启动BLE扫描失败！");
    }

    public void stopScan() {
        if (!_isScanning || _adapter == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_SCAN, 0);
                return;
            }
        }
        // The flag is cleared after stopLeScan without checking a result, because that API returns
        // nothing.
        _adapter.stopLeScan(OnLeScanCallback);
        _isScanning = false;
    }

    public boolean isBluetoothEnabled() {
        if (_adapter == null)
            return false;
        return _adapter.isEnabled();
    }

    public boolean isScanning() {
        return _isScanning;
    }

    private BTThread _btThread;
    /**
     * Once set by the licence timer task, it makes the scan callback and the characteristic and
     * RSSI callbacks return early; nothing in this class clears it.
     */
    boolean _trailVersionTimeout = false;
    public int _tag_beacon_notScanned_timeout_ms = 3000;
    Timer _timer = new Timer();

    /**
     * Enabled and configured through enableRssiSmoother; it is not read elsewhere in this class.
     */
    RssiSmoother _rssiSmoother = new RssiSmoother();

    /**
     * The bytes are decoded on the calling binder thread, and the handlers then run on the main
     * thread. The same array is passed on without copying, so a handler that changes it also
     * changes the data other handlers see.
     */
    void raiseRXEvent(String tagId, byte[] bytes) {
        if (bytes == null)
            return;
        try {
            // UTF-8 is a charset every JVM must support, so the catch is not reached. Malformed
            // bytes become replacement characters instead of throwing.
            String dataString = new String(bytes, "UTF-8");

            // A new main-looper Handler is built per event, so events keep their posting order on
            // the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                for (OnTagEventHandler lst : _tagEvtHandlers) {
                    lst.onTagData(tagId, bytes, dataString);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // 启用或停用RSSI平滑器，并设置其系数
    void enableRssiSmoother(boolean enable, float[] coefficients) {
        // Passes both arguments straight to RssiSmoother.enable; the coefficients are not
        // validated here.
        if (_rssiSmoother == null)
            return;
        _rssiSmoother.enable(enable, coefficients);
    }


    /**
     * Same decode-and-post path as raiseRXEvent, but it calls onDataSentToTag once the stack
     * reports a successful CHAR_RX write.
     */
    void raiseTXEvent(String tagId, byte[] bytes) {
        if (bytes == null) return;

        try {
            String dataString = new String(bytes, "UTF-8");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                for (OnTagEventHandler lst : _tagEvtHandlers)
                    lst.onDataSentToTag(tagId, bytes, dataString);
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown MAC gets a fresh Tag in TagMgr, so a connection can be requested before the tag
     * has been scanned. true only sets the flag and starts no connection here. false marks the tag
     * Disconnecting and then calls disconnectTag, which repeats that status update.
     */
    public void setNeedConnect(String macAddr, boolean needConnect) {
        Tag tag;
        if (_tagMgr.getTag(macAddr) != null)
            tag = _tagMgr.getTag(macAddr);
        else {
            tag = new Tag(macAddr);
            _tagMgr.setTag(tag);
        }

        tag._needConnect = needConnect;

        if (!needConnect) { // 需要断开连接
            tag.updateConnectStatus_raiseEventIfChanged(TagConnectStatus.Disconnecting);
            disconnectTag(macAddr);
        }
    }

    public Tag removeTag(String macAddr) {
        return _tagMgr.removeTag(macAddr);
    }

    /**
     * Makes one connection attempt. It uses the scanned device if there is one, otherwise it
     * builds one from the stored MAC. Any previous gatt is closed first so a tag never holds two
     * client objects. autoConnect is false, which makes it a direct connection attempt.
     */
    void doConnectTagOnce(String macAddress) {
        if (_adapter == null) return;

        Tag tag = _tagMgr.getTag(macAddress);
        if (tag == null) return;

        try {
            BluetoothDevice device = tag._device;
            // getRemoteDevice throws IllegalArgumentException for a malformed MAC; the catch below
            // logs it.
            if (device == null)
                device = _adapter.getRemoteDevice(tag._mac);

            if (device != null) {
                if (tag._gatt != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                            return;
                        }
                    }
                    // Without BLUETOOTH_CONNECT on Android 12+, the method returns before closing
                    // the old gatt, and no new attempt is made.
                    tag._gatt.close();
                    tag._gatt = null;
                }
                BluetoothGatt gatt = device.connectGatt(_mainActivity, false, OnGattCallback);

                // TagMgr is told the tag is connecting before the new gatt and device are stored
                // on it. A null gatt means connectGatt failed, and a scan cycle is requested
                // instead.
                if (gatt != null) {
                    _tagMgr.onTagConnecting(macAddress, gatt);
                    tag._gatt = gatt;
                    tag._device = device;
                } else {
                    appendTimeLengthToScanBecauseConnectFailed(tag._mac);
                }
            }
        } catch (Exception ex) {
            String msg = ex.getMessage();
            Log.d("DalbenorLib", msg != null ? msg : "");
        }
    }

    void appendTimeLengthToScanBecauseConnectFailed(String macAddr) {
        Log.w("DalbenorLib", "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt，SDK里自动申请一个扫描周期 => " + macAddr);
        if (_btThread == null) return;

        // Requests two window+interval cycles of scanning and forces a scan at once, so the device
        // can be found again before the next attempt.
        BT.appendScanTimeLength((_btThread.m_scanWindow_ms + _btThread.m_scanInterval_ms) * 2);
        BT.forceScanNow();
    }

    /**
     * Clears needConnect and disconnects without closing the gatt; the old gatt is closed on the
     * next doConnectTagOnce. tag.OnDisconnected runs at once, without waiting for the
     * STATE_DISCONNECTED callback, which later also reaches TagMgr.
     */
    public void disconnectTag(String macAddress) {
        Tag tag = _tagMgr.getTag(macAddress);
        if (tag == null) return;

        tag._needConnect = false;
        tag.updateConnectStatus_raiseEventIfChanged(TagConnectStatus.Disconnecting);

        if (tag._gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    // Without BLUETOOTH_CONNECT on Android 12+, the tag is left in the
                    // Disconnecting state with needConnect false.
                    return;
                }
            }
            tag._gatt.disconnect();
        }

        tag.OnDisconnected();

        Log.d("DalbenorLib", "tag断开了，BTClass.disconnectTag");
    }

    boolean addServiceToMobileGatt() {
        try
        {
            // The server is opened only once; later calls return true at once while it is open.
            if (_gattMobile == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return false;
                    }
                }
                _gattMobile = _bluetoothManager.openGattServer(_mainActivity, OnGattServerCallback);
                if (_gattMobile == null) {
                    Log.d("DalbenorLib", "open Gatt Server failed! XXX");
                    return false;
                }

                // Waits 100 ms after opening the server before building and adding the service.
                Thread.sleep(100);

                {
                    BluetoothGattService mobileUartSvc = new BluetoothGattService(UUIDs.SVC_UART(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                    int properties, permissions;

                    // CHAR_RX is exposed as a write-without-response and notify characteristic
                    // with read and write permissions.
                    properties = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                    permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
                    BluetoothGattCharacteristic mobileUartChar = new BluetoothGattCharacteristic(UUIDs.CHAR_RX(), properties, permissions);

                    boolean ret = mobileUartSvc.addCharacteristic(mobileUartChar);
                    if (ret == false) {
                        Log.d("DalbenorLib", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                        // On each failure the server is closed and nulled, so a later call starts
                        // over from opening it.
                        _gattMobile.close();
                        _gattMobile = null;
                        return false;
                    }

                    ret = _gattMobile.addService(mobileUartSvc);
                    if (ret == false) {
                        Log.d("DalbenorLib", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                        _gattMobile.close();
                        _gattMobile = null;
                        return false;
                    }
                }

                Log.d("DalbenorLib", "成功 ==> 给手机Gatt添加Uart服务");
            }

            return true;
        }catch (Exception ex) {
            Log.d("DalbenorLib", "出现异常：给手机Gatt添加Uart服务时");
        }

        return false;
    }


    /**
     * Both steps are needed. setCharacteristicNotification only enables local delivery, while the
     * CCCD write asks the tag to send notifications. A null tag._gatt, or a missing CCCD
     * descriptor, throws, and the catch turns that into false.
     */
    boolean enableTagTXNotification(String tagMac) {
        try {
            Tag tag = _tagMgr.getTag(tagMac);
            if (tag == null) {
                Log.d("DalbenorLib", "tag 对象为空！！！");
                return false;
            }

            BluetoothGattService tagUartService = tag._gatt.getService(UUIDs.SVC_UART());
            if (tagUartService == null) {
                Log.d("DalbenorLib", "tagUartService 为空！！！");
                return false;
            }

            BluetoothGattCharacteristic tagUartTXChar = tagUartService.getCharacteristic(UUIDs.CHAR_TX());
            if (tagUartTXChar == null) {
                Log.d("DalbenorLib", "TxChar 为空！！！");
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return false;
                }
            }
            tag._gatt.setCharacteristicNotification(tagUartTXChar, true);
            BluetoothGattDescriptor desc = tagUartTXChar.getDescriptor(UUIDs.CCCD());
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // true means the descriptor write was accepted for sending; its outcome arrives in a
            // callback this class does not override.
            boolean ret = tag._gatt.writeDescriptor(desc);
            if(ret == false)
            {
                Log.d("DalbenorLib", "tag._gatt.writeDescriptor(desc); 初始化写失败");
            }
            return ret;
        } catch (Exception e) {
            return false;
        }
    }


    public Tag getTag(String macAddr) {
        return _tagMgr.getTag(macAddr);
    }

    boolean sendStringToTag(String tagMac, String s) {
        try {
            // A null string throws inside the try and yields false.
            return sendBytesToTag(tagMac, s.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The data goes to the tag's CHAR_RX. Android allows one outstanding GATT operation per
     * connection, so a second write issued before onCharacteristicWrite may return false.
     */
    boolean sendBytesToTag(String tagMac, byte[] bytes) {
        try {
            Tag tag = _tagMgr.getTag(tagMac);

            if (tag == null) {
                Log.d("DalbenorLib", "找不到Tag，所以发送数据失败！");
                return false;
            }

            // A null tag._gatt, for a tag that was never connected, throws here and is turned into
            // false by the catch.
            BluetoothGattService uartService = tag._gatt.getService(UUIDs.SVC_UART());
            if (uartService == null) {
                Log.d("DalbenorLib", "Tag不支持Uart服务，发送数据失败");
                return false;
            }

            BluetoothGattCharacteristic rxChar = uartService.getCharacteristic(UUIDs.CHAR_RX());
            if (rxChar == null) {
                Log.d("DalbenorLib", "Tag不支持CHAR_RX，发送数据失败");
                return false;
            }

            // The value is set before the permission check, so a denied call still leaves the new
            // bytes on the characteristic.
            rxChar.setValue(bytes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(_mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return false;
                }
            }
            boolean hr = tag._gatt.writeCharacteristic(rxChar);

            if (hr) {
                Log.d("DalbenorLib", "写Chara--成功");
            } else {
                Log.d("DalbenorLib", "写Chara--失败");
            }

            return hr; // 只是向BLE栈发送了write命令，这个函数返回true，onCharacteristicWrite不一定就返回true
        } catch (Exception ex) {
            String msg = ex.getMessage();
            Log.d("DalbenorLib", "sendBytesToTag: 异常 ==> " + msg);
            return false;
        }
    }

    /**
     * Ignored until init has created the thread; after that, the thread's read interval field is
     * replaced directly.
     */
    public void setTimeIntervalForReadingAllConnectedTagRssi(int timeIntervalInMS) {
        if (_btThread == null)
            return;
        _btThread._timeIntervalForReadingTagRssi_byMS = timeIntervalInMS;
    }
}
