package cn.dalbenor.lib.bluetooth;

/**
 * isScanned 为 false 时表示 Tag 超时未被扫描到，此时 tag 为 null。
 */
public class TagScanEvent
{
    public boolean isScanned;
    public String tagMac;
    public Tag tag;
}
