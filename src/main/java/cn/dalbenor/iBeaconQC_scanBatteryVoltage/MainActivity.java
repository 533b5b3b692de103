/*
 * Runs a battery and signal check over a block of iBeacon minors. Start takes a UUID, major and
 * minor range and fills _beaconInfos with one zeroed entry per minor. Each matching scan event
 * updates that entry's voltage, RSSI and best RSSI, then re-sorts the list by minor. A timer
 * started on resume posts a list refresh to the UI thread every three seconds, so the table can
 * lag scans by up to that long. Stop saves the results to a timestamped text file, Copy puts the
 * same text on the clipboard, and Bluetooth setup waits until location permission has been asked
 * for.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;
import cn.dalbenor.lib.bluetooth.UUIDHelper;
import cn.dalbenor.lib.util.PermissionHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also receives BT tag events as the OnTagEventHandler registered in setupBluetooth; only scan
 * events are acted on.
 */
public class MainActivity extends Activity implements OnTagEventHandler {
    ListView _beaconListView;   // tag list 控件
    BeaconListAdapter _beaconListAdapter;   // tag list controller

    TextView _tvRssiFilter;
    TextView _tvDeviceScanning;
    TextView _etUUID;           // uuid filter
    TextView _etMajor;          // major filter
    TextView _etMinorFrom;      // minor 起
    TextView _etMinorTo;        // minor 至
    Button _bnPrevMinorBatch;        // 前一区间
    Button _bnNextMinorBatch;        // 后一区间
    Button _bnStart;            // 开始按钮
    Button _bnStop;             // 停止按钮
    Button _bnCopyResult;       // 复制结果
    CheckBox _cbHideQCPassItems;  // 是否隐藏通过QC的Item，勾选后不显示已经电压与Max Rssi已经合格的Item。
    SeekBar _sbRssiFilter;


    // beacon 过滤参数
    String _uuid;
    /**
     * Filter values copied from the text fields on Start; scan events are matched against these,
     * not against the live fields.
     */
    int _major;
    int _minorFrom;
    int _minorTo;
    /**
     * Weakest RSSI in dBm a scan must reach to count; it starts at -120 and afterwards follows the
     * seek bar as its negated progress.
     */
    int _rssiFilter = -120;

    ArrayList<Integer> _minorsToScan = new ArrayList<>();   // 待扫描的minor列表，扫到后移除该 minor。
    /**
     * Holds one entry for every minor in the range from Start, scanned or not, and is replaced by
     * a sorted copy on each matching scan.
     */
    ArrayList<BeaconInfo> _beaconInfos = new ArrayList<>();    // 已扫描到的设备列表
    /**
     * Created on each resume and cancelled on pause; a cancelled Timer cannot schedule again, so a
     * new one is made each time.
     */
    Timer _timerInvalidateList;
    /**
     * Created with the activity on the main thread, so work posted from the timer thread runs
     * where the adapter may be notified.
     */
    Handler _handlerInvalidateList = new Handler();

    /**
     * Static so the adapter can read it directly; set by the checkbox and applied at the next list
     * refresh.
     */
    static boolean _bHideQCPassItems;
    /**
     * Stays true until setupBluetooth runs, so each resume asks for location permission again
     * until Bluetooth is set up.
     */
    boolean _needCheckPermission = true;

    /**
     * Passed with the permission request and matched in onRequestPermissionsResult to pick out its
     * answer.
     */
    final static int locationRequestCode = 53;

    String[] locationPermissions = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConvertEx.KEY = "YOUR_CONVERTEX_KEY";

        super.onCreate(savedInstanceState);
        Utils.init(this);
        setContentView(R.layout.activity_main);


        _beaconListAdapter = new BeaconListAdapter(this);
        _beaconListView = (ListView) findViewById(R.id.lv_beacon_list);
        _beaconListView.setAdapter(_beaconListAdapter);


        _tvRssiFilter = (TextView) findViewById(R.id.tv_rssiFilter);
        _tvDeviceScanning = (TextView) findViewById(R.id.tv_device_scanning);
        _etUUID = (EditText) findViewById(R.id.et_uuid);
        _etMajor = (EditText) findViewById(R.id.et_major);
        _etMinorFrom = (EditText) findViewById(R.id.et_minor_from);
        _etMinorTo = (EditText) findViewById(R.id.et_minor_to);
        _bnPrevMinorBatch = (Button) findViewById(R.id.bn_prev_minor_batch);
        _bnNextMinorBatch = (Button) findViewById(R.id.bn_next_minor_batch);
        _bnStart = (Button) findViewById(R.id.bn_start);
        _bnStop = (Button) findViewById(R.id.bn_stop);
        _bnCopyResult = (Button) findViewById(R.id.bn_copy_result);
        _cbHideQCPassItems = (CheckBox) findViewById(R.id.cb_hide_qc_pass_items);
        _sbRssiFilter = (SeekBar) findViewById(R.id.sb_rssi_filter);

        _bnPrevMinorBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minorFrom = ConvertEx.String_to_int(_etMinorFrom.getText().toString());
                int minorTo = ConvertEx.String_to_int(_etMinorTo.getText().toString());
                // Batch size comes from the inclusive range, e.g. 100 to 109 gives 10, so Prev
                // moves to 90 to 99. Only the text fields change; scanning uses the values copied
                // at the next Start.
                int minorCount = minorTo - minorFrom + 1;

                _etMinorFrom.setText(String.valueOf(minorFrom - minorCount));
                _etMinorTo.setText(String.valueOf(minorTo - minorCount));
            }
        });
        _bnNextMinorBatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minorFrom = ConvertEx.String_to_int(_etMinorFrom.getText().toString());
                int minorTo = ConvertEx.String_to_int(_etMinorTo.getText().toString());
                // Same batch size as Prev, added instead of subtracted, e.g. 100 to 109 becomes
                // 110 to 119.
                int minorCount = minorTo - minorFrom + 1;

                _etMinorFrom.setText(String.valueOf(minorFrom + minorCount));
                _etMinorTo.setText(String.valueOf(minorTo + minorCount));
            }
        });


        /* 开始扫描 */
        _bnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 进行参数检查 */
                if (UUIDHelper.isValidUUID(_etUUID.getText().toString()) == false) {
                    Toast.makeText(MainActivity.this, "UUID is not correct.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (_etMajor.getText().toString().isEmpty()) {
                    Toast.makeText(MainActivity.this, "Major is not correct.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (_etMinorFrom.getText().toString().isEmpty()) {
                    Toast.makeText(MainActivity.this, "Minor From is not correct.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (_etMinorTo.getText().toString().isEmpty()) {
                    Toast.makeText(MainActivity.this, "Minor To is not correct.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Runs only after both minor fields were found non-empty; a reversed range is
                // rejected, so the fill loop below gets at least one minor.
                if (Integer.valueOf(_etMinorFrom.getText().toString()) > Integer.valueOf(_etMinorTo.getText().toString())) {
                    Toast.makeText(MainActivity.this, "Minor From should be smaller than To", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Batch buttons stay disabled until Stop, so the range shown keeps matching the
                // range being scanned.
                _bnPrevMinorBatch.setEnabled(false);
                _bnNextMinorBatch.setEnabled(false);

                /* 取出参数 */
                _uuid = UUIDHelper.formatShort(_etUUID.getText().toString());
                // The UUID is kept in UUIDHelper's short form, the form scan events are also
                // converted to before the case-insensitive comparison.
                _major = Integer.valueOf(_etMajor.getText().toString());
                _minorFrom = Integer.valueOf(_etMinorFrom.getText().toString());
                _minorTo = Integer.valueOf(_etMinorTo.getText().toString());

                /* 构造待扫描的minor列表 */
                _minorsToScan.clear();
                // Discards the previous run, then gives every minor in the range a zeroed entry up
                // front, e.g. 1 to 3 gives three entries, so minors never heard stay listed as
                // blank red cells.
                _beaconInfos.clear();
                for (int curMinor = _minorFrom; curMinor <= _minorTo; ++curMinor) {
                    _minorsToScan.add(curMinor);
                    BeaconInfo aBeaconInfo = new BeaconInfo(curMinor);
                    _beaconInfos.add(aBeaconInfo);
                }

                /* 刷新UI */
                _etUUID.setText(_uuid);
                // Writes back the parsed values, so a major typed as 007 is shown as 7.
                _etMajor.setText(String.valueOf(_major));
                _etMinorFrom.setText(String.valueOf(_minorFrom));
                _etMinorTo.setText(String.valueOf(_minorTo));
                Toast.makeText(MainActivity.this, getString(R.string.restart_scan_now), Toast.LENGTH_SHORT).show();
                _etMinorTo.clearFocus();    // 否则光标在 ET 框上，最后一个 Minor 容易与 "minor_to" 数字混淆。

                /* 开始扫描 */
                BT.setScanTimeLength(-1);

                // Start and Stop are toggled so only one of them is enabled at a time.
                _bnStart.setEnabled(false);
                _bnStop.setEnabled(true);
            }
        });
        /* 停止扫描 */
        _bnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 where Start passed -1 to the same BT length setting, then saves the
                // list as it stands, zeros included for minors never heard.
                BT.setScanTimeLength(0);
                saveResult();

                _bnStart.setEnabled(true);
                _bnStop.setEnabled(false);

                _bnPrevMinorBatch.setEnabled(true);
                _bnNextMinorBatch.setEnabled(true);
            }
        });

        _sbRssiFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p gives a filter of -p dBm, e.g. 75 gives -75, so moving the bar
                // further tightens the filter for the next scan event.
                _rssiFilter = progress * -1;    // 反向
                _tvRssiFilter.setText("Rssi Filter: " + String.valueOf(_rssiFilter) + "dbm");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        _bnCopyResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the same text that saveResult writes to file.
                String aResultString = getResultString();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", aResultString);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(MainActivity.this, "Result copied!" , Toast.LENGTH_SHORT).show();
            }
        });

        /* 隐藏合格的 Items */
        _cbHideQCPassItems.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the static flag changes here; rows are shown or hidden at the next timer
                // refresh.
                _bHideQCPassItems = isChecked;
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        /* 启动 Timer 刷新 ListView 数据 */
        _timerInvalidateList = new Timer();
        // First refresh after 1 s, then every 3 s; the TimerTask runs on the Timer's own thread,
        // so it posts notifyDataSetChanged to the main-thread Handler instead of calling it
        // directly.
        _timerInvalidateList.schedule(new TimerTask() {
            @Override
            public void run() {
                _handlerInvalidateList.post(new Runnable() {
                    @Override
                    public void run() {
                        _beaconListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }, 1000, 3000);

        if (_needCheckPermission) {
            // setupBluetooth is reached either through this success callback or through
            // onRequestPermissionsResult.
            PermissionHelper.init(this);
            // 判断是否具备 更多/特殊权限 ，如果具备则进行成功回调。
            PermissionHelper.checkAndRequestMorePermissions(MainActivity.this, locationPermissions, locationRequestCode,
                    new PermissionHelper.PermissionRequestSuccessCallBack() {
                        @Override
                        public void onHasPermission() {
                            setupBluetooth();
                        }
                    });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops refreshes while paused; onPostResume schedules a fresh timer.
        _timerInvalidateList.cancel();
    }


    /**
     * Builds one line per entry in list order as minor, voltage, RSSI, max RSSI, e.g. "101, 3012,
     * -58, -55"; a minor never heard prints as its number followed by three zeros.
     */
    String getResultString() {
        /* 生成扫描结果字符串 */
        StringBuilder scanResultSb = new StringBuilder();
        for (int nIndex = 0; nIndex < _beaconInfos.size(); ++nIndex) {
            BeaconInfo aBeaconInfo = _beaconInfos.get(nIndex);
            scanResultSb.append(String.format("%d, %d, %d, %d\n", aBeaconInfo._minor, aBeaconInfo._voltage, aBeaconInfo._rssi, aBeaconInfo._maxRssi));
        }
        String resultString = scanResultSb.toString();

        return resultString;
    }

    void saveResult() {
        /* 文件名 */
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);  //格式化当前系统日期
        Date date = new Date(System.currentTimeMillis());   //获取当前系统时间
        // The name carries the time to the second, and the file is opened in append mode, so two
        // saves in the same second end up in one file.
        String fileName = "扫描结果-" + formatter.format(date);

        /* 文件路径 */
        String filePath = Utils.getFilePath("ExportFile");
        File dir = new File(filePath);
        // Creates the export folder on the first save.
        if (!dir.exists())
            dir.mkdirs();

        /* 生成扫描结果字符串 */
        String datas = getResultString();

        // 写入文件，追加模式
        try {
            File file = new File(filePath + "/" + fileName + ".txt");
            FileOutputStream fos = new FileOutputStream(file, true);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter out = new BufferedWriter(osw);
            out.write(datas);
            // Closing the BufferedWriter flushes the buffered text before the underlying streams
            // are closed.
            out.close();
            osw.close();
            fos.close();

            // Shown only when every write and close completed without an IOException.
            Toast.makeText(this, "Result Saved!", Toast.LENGTH_SHORT).show();
        } catch (IOException ioe) {
        }
    }


    /**
     * Registers this activity for BT tag events in scan-only mode, then clears
     * _needCheckPermission so later resumes skip the permission step.
     */
    void setupBluetooth() {
        /* 注册 BT 库 */
        BT.init(this, 1000, 60000);

        /* 设置为仅扫描模式 */
        BT.setOnlyScanMode(true);

        /* 侦听 BT 事件 */
        BT.listenTagEvent(this, true);

        /* 设置扫描窗口时间和间隔 */
        BT.setScanWindowAndInterval(1000, 0);

        _needCheckPermission = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case locationRequestCode:
                // Bluetooth is set up whether the permission was granted or denied. An interrupted
                // request gives no result, and onPostResume asks again.
                if (grantResults.length == 0)
                    break;
                switch (grantResults[0]) {
                    case PackageManager.PERMISSION_GRANTED:
                    case PackageManager.PERMISSION_DENIED:
                        setupBluetooth();
                        break;
                }
                break;
        }
    }

    /* events */

    /* 扫描到 tag 事件 */
    @Override
    public void onTagScanEvent(TagScanEvent aEvent) {
        // Events for tags that were not scanned, and tags without iBeacon data, are ignored.
        if (aEvent.isScanned) {       // 扫描到
            Tag aTag = aEvent.tag;
            if (aTag._hasIBeaconData) {
                String tagUUID = UUIDHelper.formatShort(aTag._uuid);


                // A tag counts only if it is strong enough and matches the UUID, major and minor
                // range fixed at Start; before the first Start _uuid is null, and
                // equalsIgnoreCase(null) is false, so nothing matches.
                if (aTag._rssiNew >= _rssiFilter
                        &&  tagUUID.equalsIgnoreCase(_uuid) && aTag._major == _major && aTag._minor >= _minorFrom && aTag._minor <= _minorTo) {
                    // Shows the minor most recently accepted.
                    _tvDeviceScanning.setText("" + aTag._minor);

                    /* 已扫描到的 device 去掉当前minor */
                    _minorsToScan.remove((Integer)aTag._minor);

                    // 加入已扫描的 minor 列表中
                    boolean isNewTag = true;

                    // Keeps the largest _companyID seen as the voltage and always the latest RSSI,
                    // e.g. readings of 2980 then 2950 leave 2980.
                    for (BeaconInfo aBeaconInfo : _beaconInfos) {
                        if (aBeaconInfo._minor == aTag._minor) {
                            // Voltage 取最新广播数据中的较大值
                            if (aTag._companyID > aBeaconInfo._voltage)
                                aBeaconInfo._voltage = aTag._companyID;

                            // Rssi 总是使用最新广播数据
                            aBeaconInfo._rssi = aTag._rssiNew;
                            isNewTag = false;
                            break;
                        }
                    }

                    // Adds an entry only when none has this minor; its max RSSI is filled in by
                    // the loop below.
                    if (isNewTag) {
                        BeaconInfo aBeaconInfo = new BeaconInfo(aTag._minor);
                        aBeaconInfo._voltage = aTag._companyID;
                        aBeaconInfo._rssi = aTag._rssiNew;
                        _beaconInfos.add(aBeaconInfo);
                    }

                    // 记录Max Rssi
                    for (int nIndex = 0; nIndex < _beaconInfos.size(); ++nIndex) {
                        // Runs over every entry, not only this tag's: a zero max counts as unset
                        // and takes the current RSSI, otherwise the higher value wins, e.g. max
                        // -70 with RSSI -65 becomes -65; entries never heard stay at 0.
                        BeaconInfo aBeaconInfo = _beaconInfos.get(nIndex);

                        if (aBeaconInfo._maxRssi == 0 || aBeaconInfo._rssi > aBeaconInfo._maxRssi)
                            aBeaconInfo._maxRssi = aBeaconInfo._rssi;
                    }

                    /* 排序 */

                    /* create a temporary Arraylist */
                    ArrayList<BeaconInfo> temp = new ArrayList<BeaconInfo>(_beaconInfos);

                    /* Remove & insert elements */
                    for (int i = 0; i < temp.size() - 1; i++) {
                        // Each step swaps out-of-order neighbours by removing the right one and
                        // reinserting it on the left. size - 1 passes fully sort the list, e.g.
                        // 3,1,2 becomes 1,3,2 and then 1,2,3, and equal minors keep their order.
                        for (int j = 0; j < temp.size() - 1; j++) {
                            if (temp.get(j)._minor > temp.get(j + 1)._minor) {
                                BeaconInfo temp2 = temp.remove(j + 1);
                                temp.add(j, temp2);
                            }
                        }
                    }
                    // The sorted copy replaces the field, and the adapter reads the field on every
                    // call, so the new order shows at the next refresh.
                    _beaconInfos = temp;
                }
            }
        }
    }


    /**
     * Raw advertisement data, sent data, RSSI changes and connection changes are not used; results
     * come only from onTagScanEvent.
     */
    @Override
    public void onTagData(String macAddress, byte[] rawAdvertisementData, String uuid) {

    }


    @Override
    public void onDataSentToTag(String macAddress, byte[] data, String errorMsg) {

    }

    @Override
    public void onTagRssiChanged(String macAddress, int rssiNew, int rssiOld) {
    }

    @Override
    public void onTagConnectStatusChanged(String macAddress, TagConnectStatus statusOld, TagConnectStatus statusNew) {
    }


}
