package cn.dalbenor.lib.bluetooth;

/**
 * isScanned 为 false 时表示 Tag 超时未被扫描到；tag 仍是该 Tag，保留最后一次扫描的数据。
 */
public class TagScanEvent
{
    public boolean isScanned;
    public String tagMac;
    public Tag tag;
}
