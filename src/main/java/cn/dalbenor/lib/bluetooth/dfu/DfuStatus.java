/*
 * Steps of a firmware update passed to DfuEventHandler. DfuStartedJustNow is only the initial
 * value, and the next two come from the download. The following seven come from DFU service
 * callbacks, and DfuAborted from a failed write or an aborted run.
 */
package cn.dalbenor.lib.bluetooth.dfu;

public enum DfuStatus
{
    DfuStartedJustNow,              //刚启动了升级流程，现在什么都没干
    Stopped_NoNewVersion,           //服务器没新版本回来，终止了升级流程
    FileDownloaded,                 //已经从服务器下载好了升级文件

    Connecting,                     //正在与设备连接
    ProcessStarting,                //刚连上，正准备升级
    EnablingDfuMode,                //设备正在启动Dfu升级模式
    UploadingProgressChanged,       //上传文件进度发生改变
    ValidatingFirmware,             //设备正在验证固件包
    Disconnecting,                  //设备正在断开连接
    DfuCompleted,                   //Dfu固件上传升级完毕

    DfuAborted,                     //Dfu中断
}
