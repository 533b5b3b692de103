/*
 * Runs a firmware update over Bluetooth for one device per Dfu object, and separately asks a web
 * service for the latest firmware publish info. start puts the new object in a static map keyed by
 * device MAC, registers the progress listener, then uses a cached firmware file named by publish
 * ID or downloads a Base64 body into the cache before handing the file to the DFU service.
 * Progress callbacks record each step in _dfuStatus and forward it to the caller's handler. A
 * three-minute watchdog and the error callback both abort the run and start a fresh Dfu aimed at
 * the MAC plus one under the name "DfuTarg".
 */
package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import cn.dalbenor.lib.PathHelper;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import cn.dalbenor.lib.network.WebServiceResultReceiver;
import cn.dalbenor.lib.network.Webservice;
import cn.dalbenor.lib.util.MacAddressHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class Dfu
{
    Context _context;
    Activity _mainActivity;
    DfuEventHandler _dfuEventHandler;
    DfuServiceInitiator _dfuServiceStarter;
    DfuServiceController _dfuServiceController;
    /**
     * Main-looper handler whose only posted task is the three-minute watchdog, so
     * removeCallbacksAndMessages(null) on it cancels just that check.
     */
    Handler _checkHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept, with the MAC, name and publish IDs, so a restart can repeat the update with the same
     * parameters.
     */
    String _webServiceUrl;
    String _deviceMac;
    String _deviceName;

    //这个publishID是调用人传递下来的，没有任何意义，就是一个参数
    int _publishID;

    //这个latestPublishIDOnServer是决定需要升级的版本，下载哪个版本文件是根据这个文件下载的
    int _latestPublishIDOnServer;

    /**
     * Cache path of the firmware file, set in updateFirmwareIfNewVersionAvaible and passed to the
     * DFU service.
     */
    String _filePath;

    /**
     * Shared by every Dfu; onError finds the object to restart by the reporting address, and each
     * restart adds an entry under the incremented MAC.
     */
    static HashMap<String, Dfu> _dfuObjects = new HashMap<String, Dfu>();

    static final String EXTRA_OPEN_DFU = "cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu";

    //当前固件升级的状态
    DfuStatus _dfuStatus = DfuStatus.DfuStartedJustNow;

    /**
     * Calls the callback only for a well-formed reply; a null reply or one with fewer than two
     * parts separated by '|' ends without any callback.
     */
    public static void requestFirmwarePublishInfoFromServer(Context context, int deviceCurrentPublishID,
                                                            RequestFirmwareVersionInfoFromServerCallback callback)
    {
        String url = "http://webservice.example/default.asmx?wsdl";

        //用于处理webService请求到的结果
        WebServiceResultReceiver resultReceiver = new WebServiceResultReceiver()
        {
            @Override
            public void onResult(String result)
            {
                if (result == null)
                {
                    return;
                }

                //用"|"分割字符串

                String[] resultParts = result.split("\\|");  //必须有2个字符串，一个是publishIDs，另一个是whatsNew字符串
                if (resultParts.length < 2)
                {
                    return;
                }

                FirmwarePublishInfo firmwarePublishInfo = new FirmwarePublishInfo();
                firmwarePublishInfo.publishIDs = resultParts[0];
                // Example: "3;5|A|B" gives publishIDs "3;5", English text "A", Chinese text "B"
                // and latestPublishID 5; for "3;5|A" the Chinese text falls back to "A".
                firmwarePublishInfo.whatsNew_EN = resultParts[1];

                //如果传回来的字符串中还包含了中文那个介绍，那就使用它
                if (resultParts.length >= 3)
                {
                    firmwarePublishInfo.whatsNew_CN = resultParts[2];
                } else
                {
                    firmwarePublishInfo.whatsNew_CN = resultParts[1];
                }

                //有了publishIDs之后，还需要将latestPublishID给提取出来，就是publishIDs的第二项
                //先根据；进行拆分
                String[] publishIDs = resultParts[0].split(";");
                if (publishIDs.length > 0)
                {
                    //添加进传回来的ID
                    try
                    {
                        // Takes the second item separated by ';'. For "5" alone the index is out
                        // of range, and as with a non-numeric item the exception is caught and
                        // deviceCurrentPublishID is used.
                        firmwarePublishInfo.latestPublishID = Integer.parseInt(publishIDs[1]);
                    } catch (Exception ex)
                    {
                        //如果没法正常转换，就默认这个取到的ID和当前一样
                        firmwarePublishInfo.latestPublishID = deviceCurrentPublishID;
                    }
                }

                if (callback != null)
                {
                    callback.onFirmwareVersionInfoRequestResult(firmwarePublishInfo);
                }
            }
        };

        // The current publish ID is sent as a string, and the request goes to the fixed URL above.
        Webservice.Call(context, url, "GetFirmwareLatestPublishInfo", resultReceiver,
                "uid", "EXAMPLE_USER", "pwd", "YOUR_PASSWORD",
                "publishID", "" + deviceCurrentPublishID);
    }

    //创建新的Dfu对象并启动固件升级流程
    public static void start(Context context, Activity mainActivity,
                             String webServiceUrl, String deviceMac, int deviceCurrentPublishID,
                             int latestPublishIDOnServer, String deviceName,
                             DfuEventHandler dfuEventHandler)
    {
        //创建对象
        Dfu newDfu = new Dfu();
        //先把它添加进集合中
        _dfuObjects.put(deviceMac, newDfu);
        //初始化
        newDfu.init(context, mainActivity);
        //启动
        newDfu.updateFirmwareIfNewVersionAvaible(webServiceUrl, deviceMac,
                deviceCurrentPublishID, latestPublishIDOnServer, deviceName, dfuEventHandler);
    }

    /**
     * Must run before updateFirmwareIfNewVersionAvaible, which reads _context for the cache
     * directory.
     */
    void init(Context context, Activity mainActivity)
    {
        //保存Context 、以及 mainActivity
        _context = context;
        _mainActivity = mainActivity;
        // Static, so each new Dfu replaces the activity held by NotificationActivity.
        NotificationActivity._mainActivity = _mainActivity;

        //注册固件升级进度监听器
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
    }

    void release()
    {
        //注销固件升级进度监听器
        DfuServiceListenerHelper.unregisterProgressListener(_context, mDfuProgressListener);

        // Cleared only after unregistering, because unregistering needs the same context the
        // listener was registered with.
        _context = null;
    }

    void updateFirmwareIfNewVersionAvaible(String webServiceUrl, String deviceMac, int deviceCurrentPublishID,
                                           int latestPublishIDOnServer, String deviceName,
                                           DfuEventHandler dfuEventHandler)
    {
        //先确保PathHelper被初始化完毕，然后才能调用PathHelper中的静态方法
        PathHelper.init(_context);

        _webServiceUrl = webServiceUrl;
        _deviceMac = deviceMac;
        _publishID = deviceCurrentPublishID;
        _latestPublishIDOnServer = latestPublishIDOnServer;
        _deviceName = deviceName;
        _dfuEventHandler = dfuEventHandler;
        String dir = _context.getCacheDir().getAbsolutePath();

        //下载的固件文件路径，按版本命名
        _filePath = dir + File.separator + "FWPID=" + latestPublishIDOnServer + ".dat";

        //这个文件存在就不下载了，直接用这个文件
        if ((new File(_filePath)).exists())
        {
            // Example: latestPublishIDOnServer 12 gives "<cache>/FWPID=12.dat"; if that file is
            // left from an earlier run, no web call is made and the DFU starts at once.
            doDfuWithFirmwareFile(deviceMac, deviceName, _filePath);
        } else
        {

            //请求后台接口
            Webservice.Call(_context, webServiceUrl, "GetFirmwareIfNewVersionAvaible",
                    new WebServiceResultReceiver()
                    {
                        @Override
                        public void onResult(String result)
                        {
                            if (result == null)
                            {
                                // A null reply means no new version; the status is reported with 0
                                // and no DFU starts.
                                _dfuStatus = DfuStatus.Stopped_NoNewVersion;
                                dfuEventHandler.onDfuProgress(deviceMac, _dfuStatus, 0);
                                return;
                            }

                            //确保文件夹存在
                            PathHelper.ensureFolderExist(dir);
                            File binfile = new File(_filePath);

                            try
                            {
                                //先删除旧文件
                                binfile.delete();

                                //再创建新文件
                                binfile.createNewFile();
                            } catch (IOException e)
                            {
                                // A failed delete or create is only logged; the write below still
                                // runs and reports its own failure.
                                e.printStackTrace();
                            }

                            try
                            {
                                // A decode or write exception lands in the catch below.
                                byte[] bytes = Base64.decode(result, Base64.DEFAULT);
                                // try-with-resources closes the stream even if the write throws.
                                try (FileOutputStream out = new FileOutputStream(binfile))
                                {
                                    out.write(bytes);
                                }

                                //这里已经下载好了文件
                                _dfuStatus = DfuStatus.FileDownloaded;
                                // Reported with 100 before the DFU starts; the listener reports
                                // the steps from Connecting onward.
                                dfuEventHandler.onDfuProgress(deviceMac, _dfuStatus, 100);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                                //文件没写好就删掉，免得下次直接拿来用；并告知升级已中断
                                binfile.delete();
                                // Reported with 0, and the return keeps the DFU from starting on a
                                // partial file.
                                _dfuStatus = DfuStatus.DfuAborted;
                                dfuEventHandler.onDfuProgress(deviceMac, _dfuStatus, 0);
                                return;
                            }

                            //开始固件升级功能
                            doDfuWithFirmwareFile(deviceMac, deviceName, _filePath);
                        }
                    },
                    "uid", "EXAMPLE_USER", "pwd", "YOUR_PASSWORD",
                    "publishID", deviceCurrentPublishID);
        }
    }

    void doDfuWithFirmwareFile(final String deviceMac, String deviceName, String path)
    {
        //启动Dfu服务
        _dfuServiceStarter = new DfuServiceInitiator(deviceMac).setDeviceName(deviceName).setKeepBond(false);

        _dfuServiceStarter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The path is passed as a zip package whatever its file extension.
        _dfuServiceStarter.setZip(path);
        // The returned controller is kept so the watchdog and onError can abort this run.
        _dfuServiceController = _dfuServiceStarter.start(_context, DfuService.class);

        //3分钟后在主线程检查Dfu是否已完成
        _checkHandler
                .postDelayed(new Runnable()
                             {
                                 // Fires 1000*60*3 = 180000 ms after start; it checks the status
                                 // instead of being cancelled on success, so after DfuCompleted it
                                 // does nothing, while any other status, including DfuAborted,
                                 // leads to a restart.
                                 @Override
                                 public void run()
                                 {
                                     //3分钟后Dfu还未完成，说明Dfu已经失败，就自动重启Dfu任务
                                     if (_dfuStatus != DfuStatus.DfuCompleted)
                                     {
                                         //先停掉旧的，然后启动新的
                                         Context context = _context;
                                         // The context was copied into a local just above because
                                         // release, called next, clears _context, and Dfu.start
                                         // still needs it.
                                         _dfuServiceController.abort();
                                         release();
                                         // The new run targets the MAC plus one under the name
                                         // "DfuTarg" and keeps the publish IDs and event handler
                                         // of this run.
                                         Dfu.start(context, _mainActivity, _webServiceUrl, MacAddressHelper.add(deviceMac, 1),
                                                 _publishID, _latestPublishIDOnServer,
                                                 "DfuTarg", _dfuEventHandler);
                                     }
                                 }
                             }
                        , 1000 * 60 * 3);

    }

    //Dfu回调对象,其中发生状态都会产生回调通知
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter()
    {
        // Each callback stores the new status before forwarding it, so the watchdog reads the last
        // step reported.
        @Override
        public void onDeviceConnecting(String deviceAddress)
        {
            _dfuStatus = DfuStatus.Connecting;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress)
        {
            _dfuStatus = DfuStatus.ProcessStarting;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress)
        {
            _dfuStatus = DfuStatus.EnablingDfuMode;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal)
        {
            _dfuStatus = DfuStatus.UploadingProgressChanged;
            // Only percent is forwarded; speed, average speed and part counts are dropped.
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress)
        {
            _dfuStatus = DfuStatus.ValidatingFirmware;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress)
        {
            _dfuStatus = DfuStatus.Disconnecting;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);
        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            // Setting DfuCompleted here makes the pending watchdog do nothing when it fires.
            _dfuStatus = DfuStatus.DfuCompleted;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 100);

            //升级成功后，菜单栏处的进度通知不会自动取消掉，所以需要自己手动取消一下。
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Runs 200 ms later on the looper of the thread that delivered this
                            // callback, since new Handler() binds to the current thread.
                            NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(DfuService.NOTIFICATION_ID);
                        }
                    }
                    , 200);
        }

        @Override
        public void onDfuAborted(String deviceAddress)
        {
            // The watchdog stays armed, so it will still restart the update when it fires.
            _dfuStatus = DfuStatus.DfuAborted;
            _dfuEventHandler.onDfuProgress(deviceAddress, _dfuStatus, 0);

            //取消掉后，菜单栏处的进度通知也不会自动取消掉，所以需要自己手动取消一下。
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(DfuService.NOTIFICATION_ID);
                        }
                    }
                    , 200);
        }

        // Leaves _dfuStatus unchanged and restarts at once instead of waiting for the watchdog.
        @Override
        public void onError(final String deviceAddress, int error, int errorType, String message)
        {
            Toast.makeText(_context, deviceAddress + " " + message, Toast.LENGTH_LONG).show();

            //取消掉后，菜单栏处的进度通知也不会自动取消掉，所以需要自己手动取消一下。
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancel(DfuService.NOTIFICATION_ID);
                        }
                    }
                    , 200);

            // Looked up by the address the DFU library reports; for an address not in the map,
            // only the toast and the notification cancel happen.
            Dfu theDfuObject = _dfuObjects.get(deviceAddress);
            if (theDfuObject != null)
            {
                //停掉当前Dfu任务，它3分钟后的检查也不再需要
                theDfuObject._dfuServiceController.abort();
                // Removes every pending task on that object's handler, which is only its watchdog,
                // so the watchdog cannot start a second restart.
                theDfuObject._checkHandler.removeCallbacksAndMessages(null);

                //将地址加1
                //用当前Dfu对象的参数重新启动Dfu
                Dfu.start(theDfuObject._context, theDfuObject._mainActivity, theDfuObject._webServiceUrl, MacAddressHelper.add(deviceAddress, 1),
                        theDfuObject._publishID, theDfuObject._latestPublishIDOnServer,
                        "DfuTarg", theDfuObject._dfuEventHandler);
            }
        }
    };
}
