package cn.dalbenor.lib.bluetooth.ibeacon_configure;

/**
 * One target MAC and the params to write to it. run ignores a task whose MAC is null.
 */
public class iBeaconConfigTask
{
    // target ibeacon mac
    public String _iBeaconMac;
    // params to config
    public iBeaconConfigParam _params = new iBeaconConfigParam();
}
