/*
 * Holds one beacon's minor and latest readings; zero means no reading yet.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

public class BeaconInfo {
    int _minor;
    int _voltage;
    int _rssi;
    int _maxRssi;

    public BeaconInfo(int minor) {
        _minor = minor;
        _voltage = 0;
        _rssi = 0;
        _maxRssi = 0;
    }
}
