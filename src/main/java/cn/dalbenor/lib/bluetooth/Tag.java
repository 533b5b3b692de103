/*
 * Keeps the state of one BLE tag, keyed by MAC. This covers raw advertising bytes split into
 * length-prefixed items and parsed as iBeacon or Eddystone fields, RSSI with optional smoothing
 * through the shared RssiSmoother, scan timing, and the connect status with its GATT handle.
 * setScanDataAndSplitToItems runs the splitter and both parsers on each new advertisement. The
 * iBeacon parser only refreshes the address and name when _device is already set. RSSI and
 * connect-status changes are posted to the main looper and delivered to each handler from
 * BT.getTagEventHandlers.
 */
package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.util.PermissionHelper;

import java.util.ArrayList;

public class Tag  implements Comparable<Tag>
{
    private byte[] _scannedData = null;//全部广播数据
    private ArrayList<ArrayList<Byte> > _scannedData_items = new ArrayList<ArrayList<Byte> >();//按长度字节拆分后的子数据
    public String _mac = null;
    public String _name = null;
    public int _companyID;
    public int _batteryPercent = 0;
    public byte _rssiAtOneMeter = 60; //该TAG，在1M距离时的信号强度
    public String _uuid;
    public int _major;
    public int _minor;
    private int _txPower;
    /**
     * -255 marks that no reading has arrived yet; isScannedNow tests _rssiNew against it.
     */
    public int _rssiOld = -255;
    public int _rssiNew = -255;
    public int _rssiRawValueNow = -255;
    public volatile boolean _needConnect = false;//标记：是否在扫描时试图去连接TAG
    public long _timeOfCurrentConnectStatus = 0L;
    public long _timeTickWhenUpdateRssi = 0;
    public boolean _isTagInScanningRange = false;//标志该TAG是否在最近的扫描中扫描到了，以便后续处理
    BluetoothDevice _device = null;
    BluetoothGatt _gatt = null;
    private volatile TagConnectStatus _currentConnectStatus = TagConnectStatus.Disconnected;
    private volatile TagConnectStatus _oldConnectStatus = TagConnectStatus.Disconnected;
    /**
     * Starts at construction time, so the first interval measures the time since the Tag was
     * created.
     */
    private long _lastScannedTime_ms = System.currentTimeMillis();
    private long _interval_ms = 0;
    public boolean _hasIBeaconData = false;
    public boolean _hasEddystoneData = false;
    /**
     * The Eddystone parser stores "https" or "http" here rather than the scheme byte; other scheme
     * bytes leave it unchanged.
     */
    public String _urlType;// Uri type,0x00:Http://www.,0x01:Https://www.,0x02:Http://,0x03:Https://
    public String _url;//Eddystone
    public String _uidNamespace;//Eddystone
    public String _uidInstance;//Eddystone
    public int _appMeasuredRssi = -255;//Eddystone
    public float _temperatureOfIC = -255;

    public Tag(String mac)
    {
        _mac = mac;
    }
    public boolean isTagInScanningRange() //标志该TAG是否在最近的扫描中扫描到了，以便后续处理
    {
        return _isTagInScanningRange;
    }

    void setScanDataAndSplitToItems(byte[] data)
    {
        _scannedData = data;
        splitScannedDataToItems();
        // Both parsers run on every advertisement, so each flag reflects only the latest data.
        _hasIBeaconData = tryParseData_asIBeacon();
        _hasEddystoneData = tryParseData_asEddystone();
    }
    public int getAverageRssi()
    {
        // Integer division truncates toward zero, so -61 and -64 give -62.
        return (_rssiNew + _rssiOld)/2;
    }
    /*
     *   说明：Tag 扫描时更新最近一次扫描时刻（不是时间长度）
     *   输入：当前时刻
     */
    public void updateLatestScannedTime(long now_ms)
    {
        // Example: a last scan at 1000 ms and a current time of 1800 ms give an interval of 800
        // ms.
        _interval_ms = now_ms - _lastScannedTime_ms;
        _lastScannedTime_ms = now_ms;
    }
    //返回Tag 未被扫描的时间长度
    public long getNotScannedTimeLength_ms()
    {
        return System.currentTimeMillis() - _lastScannedTime_ms;
    }
    //返回Tag 两次被扫描的时间长度
    public long getInterval_ms()
    {
        return _interval_ms;
    }

    public void updateRssi_raiseEventIfChanged(final int rssi)
    {
        _rssiRawValueNow = rssi;
        //统计最后一次成功更新RSSI的时间
        _timeTickWhenUpdateRssi = System.currentTimeMillis();
        // The raw value is kept separately; _rssiNew holds the smoothed value when smoothing is
        // on.
        int newRssi = rssi;
        if (BT.isRssiSmootherEnabled()) {
            newRssi = BT._bt._rssiSmoother.smooth(_mac, rssi);
        }

        _rssiOld = _rssiNew;
        _rssiNew = newRssi;

        // The event fires only when the new value differs from the previous one. The pair is
        // copied into finals so the main-thread callback reports this update even if later updates
        // change the fields first.
        if (newRssi != _rssiOld ) {
            final int rssiOld = _rssiOld, rssiNew = _rssiNew;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (OnTagEventHandler handler : BT.getTagEventHandlers()) {
                    handler.onTagRssiChanged(_mac, rssiOld, rssiNew);
                }
            });
        }
    }
    boolean tryParseData_asIBeacon()
    {
        // Needs at least 30 bytes, because the marker search starts at index 5 at most and the tx
        // power sits 24 past it, making index 29 the highest byte read.
        if (_scannedData.length < 30) {
            return false;
        }

        int iBeaconHeadIndex = -1;
        // Looks for a two-byte marker two bytes past each start from 2 to 5. The first match fixes
        // where the UUID, major, minor and tx power are read.
        for (int i=2; i<=5; i++) {
            if (_scannedData[i+2] ==  0x02 && _scannedData[i+3] == 0x15 ) {
                iBeaconHeadIndex = i;
                break;
            }
        }
        if (iBeaconHeadIndex < 0) {
            return false;
        }

        // The company ID comes from fixed bytes 5 and 6, low byte first, whatever start was found.
        // Major and minor are high byte first, so bytes 0x12 0x34 give 4660. The tx power byte is
        // kept signed.
        _companyID = 256 * (_scannedData[6] & 0xFF) + (_scannedData[5] & 0xFF);
        _major = 256 * (_scannedData[iBeaconHeadIndex + 20] & 0xFF) + (_scannedData[iBeaconHeadIndex + 21] & 0xFF);
        _minor = 256 * (_scannedData[iBeaconHeadIndex + 22] & 0xFF) + (_scannedData[iBeaconHeadIndex + 23] & 0xFF);
        _txPower = _scannedData[iBeaconHeadIndex + 24];
        byte[] uuid = new byte[16];
        System.arraycopy(_scannedData, iBeaconHeadIndex + 4, uuid, 0, 16);
        String uuidHex = ConvertEx.bytes_to_hexString(uuid, false, null);
        // The hex of the 16 UUID bytes is split into 8-4-4-4-12 groups.
        _uuid = uuidHex.substring(0, 8) + "-" + uuidHex.substring(8, 12) + "-" + uuidHex.substring(12, 16) + "-" + uuidHex.substring(16, 20) + "-" + uuidHex.substring(20, 32);
        // The MAC is refreshed from the device, which is only available once _device has been set.
        if (this._device != null) {
            _mac = _device.getAddress();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(BT._bt._mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    // Still an iBeacon; only its name can't be read.
                    return true;
                }
            }

            _name = _device.getName();
        }

        return true;
    }
    /**
     * Matches a fixed header in bytes 0 to 6 and a service data header in bytes 8 to 10; byte 7 is
     * not checked. Byte 11 then selects either a URL frame (0x10) or a UID frame (0x00). A URL
     * frame is read from byte 14, with Tx at byte 12 and the scheme at byte 13. A UID frame has a
     * 10-byte namespace from byte 13 and a 6-byte instance from byte 23. Any other frame byte
     * still returns true once the headers match.
     */
    boolean tryParseData_asEddystone()
    {
        //2   01    06     03  03   AA FE   16       AA FE                                                           06 09
        //lenth,type,flags,[s1 ID: 0xFEAA],service data length, [Eddystone-UID: 0x00],calibrated Tx value at 0m,[SCHEME 00],[data],[s1 ID: 0xFEAA], SERVICE DATA, END
        if (_scannedData[0] == (byte)0x02 &&
                _scannedData[1] == (byte)0x01 &&
                _scannedData[2] == (byte)0x06 &&
                _scannedData[3] == (byte)0x03 &&
                _scannedData[4] == (byte)0x03 &&
                (_scannedData[5] & 0xFF) == 0xAA &&
                (_scannedData[6] & 0xFF) == 0xFE ) {

            //Service data:16, 0xFEAA
            if (_scannedData[8] == (byte)0x16 &&
                    (_scannedData[9] & 0xFF) == 0xAA &&
                    (_scannedData[10] & 0XFF) == 0xFE ){
                if ( _scannedData[11] == (byte)0x10) {
                    _url =  ConvertEx.byteArray_to_charString_1byte1Char(_scannedData, 14).trim();
                    _appMeasuredRssi = _scannedData[12];
                    if (_scannedData[13] == (byte)0x01 || _scannedData[13] == (byte)0x03) {
                        _urlType = "https";
                    } else if (_scannedData[13] == (byte)0x02 || _scannedData[13] == (byte)0x00) {
                        _urlType = "http";
                    }
                }else if (_scannedData[11] == 0x00) {
                    _uidNamespace = "";
                    _uidInstance = "";
                    _uidNamespace = ConvertEx.bytes_to_hexString(_scannedData, 13, 10, false, null);
                    _uidInstance = ConvertEx.bytes_to_hexString(_scannedData, 23, 6, false, null);
                }
                return true;
            }
        }

        return false;
    }

    public long getTime_ofCurrentConnectStatus(){ return _timeOfCurrentConnectStatus; }
    public long getTimeLength_ofCurrentConnectStatus_ms(){
        long now = System.currentTimeMillis();
        // Before the first status change the stored time is 0, so this returns the current epoch
        // milliseconds.
        return now-_timeOfCurrentConnectStatus;
    }
    public boolean isScannedNow(){ return _rssiNew != -255; }
    public int getRssiOld(){ return _rssiOld;}
    public int getRssiNew(){ return _rssiNew;}

    // 未经平滑的原始RSSI强度
    public int getRssiRawValueNow(){ return _rssiRawValueNow;}

    /**
     * The status becomes Disconnected at once, while closing the GATT waits 100 ms on the main
     * looper. The close is skipped if a new connection is already under way by then, and the GATT
     * stays open if the permission is missing.
     */
    public void OnDisconnected()
    {
        _timeTickWhenUpdateRssi = 0;
        //延时关闭GATT
        new Handler(Looper.getMainLooper()).postDelayed(()-> {
            if (_gatt != null && Tag.this.getConnectStatus() != TagConnectStatus.Connecting) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(BT._bt._mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return;
                    }
                }
                if (_gatt != null) {
                    _gatt.close();
                    _gatt = null;
                }
            }
        }, 100);

        updateConnectStatus_raiseEventIfChanged(TagConnectStatus.Disconnected);
    }
    /*
     *   说明：Tag连接状态更新时，触发Tag对应的事件
     *   输入：新的连接状态
     */
    public TagConnectStatus updateConnectStatus_raiseEventIfChanged(TagConnectStatus connectStatus)
    {
        // Returns the current status when nothing changed, otherwise the status it replaced. The
        // old status is copied so that a later change does not affect the posted callback.
        if (connectStatus == _currentConnectStatus) {
            return _currentConnectStatus;
        }

        _oldConnectStatus = _currentConnectStatus;
        _currentConnectStatus = connectStatus;
        _timeOfCurrentConnectStatus = System.currentTimeMillis();

        final TagConnectStatus oldStatus = _oldConnectStatus;
        new Handler(Looper.getMainLooper()).post(()-> {
            for (OnTagEventHandler handler : BT.getTagEventHandlers()) {
                handler.onTagConnectStatusChanged(_mac, oldStatus, connectStatus);
            }
        });
        return _oldConnectStatus;
    }


    public TagConnectStatus getConnectStatus() { return _currentConnectStatus; }
    public TagConnectStatus getConnectStatusOld() { return  _oldConnectStatus; }

    @Override
    public int compareTo(Tag g) {
        // Orders ascending by _rssiNew, so the strongest tag sorts last; -50 against -70 gives 20.
        return this.getRssiNew() - g.getRssiNew();
    }

    /**
     * Prefers the live device name and caches it in _name, then falls back to the cached name,
     * then to an empty string. If the permission is missing on Android 12 and later, it returns an
     * empty string without using the cache.
     */
    public String getDeviceAdvertisingName()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(BT._bt._mainActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return "";
            }
        }
        if (_device != null) {
            String nameFromTAG = _device.getName();
            if (nameFromTAG != null) {
                if (nameFromTAG != _name) {
                    _name = nameFromTAG;
                }
            }
        }

        if (_name != null) {
            return _name;
        }

        return "";
    }

    public byte[] getManufactureData()
    {
        // Delegates to ParseLeAdvData to fetch the item of the given type from the raw data.
        return ParseLeAdvData.adv_report_parse((short)0x00FF, _scannedData);
    }

    /**
     * Each item is a length byte plus that many bytes, so 02 01 06 03 03 AA FE gives items of 3
     * and 4 bytes. Splitting stops at a zero length or at an item that would run past the end,
     * which drops the tail. It locks the list that getServiceData reads under the same lock.
     */
    void splitScannedDataToItems()
    {
        synchronized (_scannedData_items) {
            _scannedData_items.clear();

            for (int i = 0; i < _scannedData.length; ) {
                int len = _scannedData[i] & 0xFF;
                if (len == 0 || i + len >= _scannedData.length) {
                    break;
                }
                ArrayList<Byte> item = new ArrayList<Byte>();
                for (int n = 0; n < len + 1; n++, i++) {
                    item.add(_scannedData[i]);
                }
                _scannedData_items.add(item);
            }
        }
    }

    /**
     * Returns the first item whose type byte is 0x16, with its length byte included. findItem
     * stays null when no item matches and is passed on as is.
     */
    public byte[] getServiceData()
    {
        synchronized (_scannedData_items) {
            ArrayList<Byte> findItem = null;
            for (ArrayList<Byte> item : _scannedData_items) {
                if (item.size() >= 2) {
                    if (item.get(1) == 0x16) {
                        findItem = item;
                        break;
                    }
                }
            }

            return ConvertEx.ByteList_To_byteArray(findItem);
        }
    }
}
