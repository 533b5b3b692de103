/*
 * Static conversions from big-endian 16-bit raw readings.
 */
package cn.dalbenor.lib.tsensor_sdk;

/**
 * GXHT30（SHT3x 类）温湿度芯片：16 位原始值高字节在前，按数据手册换算。
 */
public class TemperatureSensorMgr
{
    /**
     * T(°C) = -45 + 175 * raw / 65535
     */
    public static float calculateTemperature_HT(byte high, byte low)
    {
        int raw = ((high & 0xFF) << 8) | (low & 0xFF);
        // Both bytes are masked to unsigned before joining; for example 0x66, 0x66 gives raw
        // 26214, and -45 + 175·0.4 = 25.0 °C.
        return -45f + 175f * raw / 65535f;
    }

    /**
     * RH(%) = 100 * raw / 65535
     */
    public static float calculateHumidity_HT(byte high, byte low)
    {
        int raw = ((high & 0xFF) << 8) | (low & 0xFF);
        return 100f * raw / 65535f;
    }
}
