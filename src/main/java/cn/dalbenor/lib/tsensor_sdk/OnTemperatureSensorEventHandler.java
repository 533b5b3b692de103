/*
 * Receives each sensor reading, and a notice when a sensor is no longer seen.
 */
package cn.dalbenor.lib.tsensor_sdk;

public interface OnTemperatureSensorEventHandler
{
    void onSensorData(TemperatureSensorData data);

    void onSensorNotScannedAnymore(String sensorMac);
}
