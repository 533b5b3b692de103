/*
 * Plain public-field holder for the parsed server firmware reply.
 */
package cn.dalbenor.lib.bluetooth.dfu;

/**
 * 服务器返回的 "当前publishID;最新publishID|英文说明|中文说明"。
 */
public class FirmwarePublishInfo
{
    public String publishIDs;
    public int latestPublishID;
    public String whatsNew_EN;
    public String whatsNew_CN;
}
