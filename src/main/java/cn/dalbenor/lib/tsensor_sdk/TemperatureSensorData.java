/*
 * Mutable record of one reading; -9999 marks fields the format lacks, so check for it before using
 * a value.
 */
package cn.dalbenor.lib.tsensor_sdk;

import java.util.Date;

/**
 * 一次传感器读数；本格式不带的值为 -9999。
 */
public class TemperatureSensorData
{
    public String sensorVersion;
    public String mac;
    public String name;
    public float temperature;
    public float pressure;
    public float altitude;
    public float humidity;
    public int battery;
    public int rssi;
    public Date date;
}
