/*
 * Feeds TemperatureSensor built advertisements and notified data through Beacons and checks the
 * TemperatureSensorData its handler receives. scan delivers one advertisement for a fixed MAC and
 * name, then idles the main looper so callbacks run before the next one arrives. The tests cover
 * several record layouts decoded into version, temperature, pressure, altitude, humidity, battery
 * and RSSI. They also cover the cap of ten stored readings per sensor, the lost-sensor callback
 * after a timeout, and the limits of the GXHT30 conversion.
 */
package cn.dalbenor.lib.tsensor_sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacons;

@RunWith(RobolectricTestRunner.class)
public class TemperatureSensorTest
{
    static final String MAC = "75:00:00:00:00:01";

    final List<TemperatureSensorData> readings = new ArrayList<>();
    final List<String> lost = new ArrayList<>();
    final OnTemperatureSensorEventHandler handler = new OnTemperatureSensorEventHandler()
    {
        public void onSensorData(TemperatureSensorData data) { readings.add(data); }
        public void onSensorNotScannedAnymore(String mac) { lost.add(mac); }
    };

    /**
     * Builds a raw scan record: a flags structure (length 2, type 1, value 6) followed by the
     * given bytes. In these tests those bytes form a service data structure: a length byte
     * counting the rest, type 0x16, then the payload.
     */
    static byte[] advertisement(int... serviceData)
    {
        byte[] record = new byte[3 + serviceData.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        for (int i = 0; i < serviceData.length; i++)
            record[3 + i] = (byte) serviceData[i];
        return record;
    }

    /** One advertisement, and the main thread runs before the next, as on a phone. */
    static void scan(int rssi, byte[] record)
    {
        Beacons.scan(Beacons.device(MAC, "T-Sensor"), rssi, record);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts every decoded field on one line, so each assert checks a whole reading at once.
     */
    static String describe(TemperatureSensorData d)
    {
        return d.sensorVersion + " T=" + d.temperature + " P=" + d.pressure + " A=" + d.altitude + " H=" + d.humidity + " bat=" + d.battery + " rssi=" + d.rssi;
    }

    @Test
    public void scannedAndNotifiedSensorDataBecomeReadings()
    {
        TemperatureSensor sensor = new TemperatureSensor(Beacons.activity());
        sensor.ListenTSensorEvent(handler, true);
        // Expected as reading 0: 0x09C4 = 2500 gives T=25.0, 0x018A88 = 101000 gives P=1010.0,
        // 0xFFFE = -2 gives A=-0.02, and the last byte is the battery. This 13-byte payload is
        // reported as V104 and the 14-byte one below as V106.
        scan(-60, advertisement(0x0D, 0x16, 0x05, 0x18, 0x00, 0x09, 0xC4, 0x01, 0x8A, 0x88, 0x0F, 0xFF, 0xFE, 90));
        // 0xFED4 = -300 gives T=-3.0, and 0x0064 = 100 gives A=1.0.
        scan(-61, advertisement(0x0E, 0x16, 0x05, 0x18, 0x00, 0x0F, 0xFE, 0xD4, 0x01, 0x8A, 0x88, 0x00, 0x00, 0x64, 80));
        // With 0x01 after the two UUID bytes, the raw pairs go through the GXHT30 formulas. 0x6666
        // = 26214 gives -45 + 175 × 26214 / 65535 = 25.0 °C, and 0x8000 = 32768 gives 100 × 32768
        // / 65535 ≈ 50.000763 % humidity.
        scan(-62, advertisement(0x0B, 0x16, 0x05, 0x18, 0x01, 0x66, 0x66, 0xAA, 0x80, 0x00, 0xAA, 70));
        // Notified data comes without a scan and is expected with rssi -62, the last scanned
        // value; 0x07D0 = 2000 gives T=20.0.
        Beacons.data(MAC, new byte[]{'M', 'D', 0, 0x00, 0x07, (byte) 0xD0, 0x01, (byte) 0x8A, (byte) 0x88, 0x00, 0x00, 0x00, 60});
        Beacons.data(MAC, new byte[]{'M', 'D', 1, 0x66, 0x66, 0, (byte) 0x80, 0x00, 0, 50});
        // A packet that starts with 'X' instead of 'M' adds no reading, so five readings are
        // expected in all.
        Beacons.data(MAC, new byte[]{'X', 'D', 1, 0x66, 0x66, 0, (byte) 0x80, 0x00, 0, 50});

        assertEquals(5, readings.size());
        assertEquals("JW1407V015_TSensorV104 T=25.0 P=1010.0 A=-0.02 H=-9999.0 bat=90 rssi=-60", describe(readings.get(0)));
        assertEquals("JW1407V015_TSensorV106 T=-3.0 P=1010.0 A=1.0 H=-9999.0 bat=80 rssi=-61", describe(readings.get(1)));
        assertEquals("JW1407V016_TSensorV107 T=25.0 P=-9999.0 A=-9999.0 H=50.000763 bat=70 rssi=-62", describe(readings.get(2)));
        assertEquals("JW1407V015_TSensorV106 T=20.0 P=1010.0 A=0.0 H=-9999.0 bat=60 rssi=-62", describe(readings.get(3)));
        assertEquals("JW1407V016_TSensorV107 T=25.0 P=-9999.0 A=-9999.0 H=50.000763 bat=50 rssi=-62", describe(readings.get(4)));
        assertEquals(MAC, readings.get(4).mac);
        assertEquals("T-Sensor", readings.get(4).name);
    }

    @Test
    public void tenReadingsKeptPerSensorAndLostSensorsReported()
    {
        TemperatureSensor sensor = new TemperatureSensor(Beacons.activity());
        sensor.ListenTSensorEvent(handler, true);
        for (int i = 0; i < 12; i++)
            scan(-60 - i, advertisement(0x0D, 0x16, 0x05, 0x18, 0, 0, i, 0, 0, 0, 0, 0, 0, 90));
        // _datas is expected to hold at most ten readings per MAC and drop the oldest, so after
        // twelve scans the first one kept is the third reading handed to the handler.
        List<?> kept = (List<?>) sensor._datas.get(MAC);
        assertEquals(10, kept.size());
        assertEquals(readings.get(2), kept.get(0));

        // A 100 ms not-scanned timeout lets the sensor count as lost shortly after its last scan,
        // and the handler is expected to get its MAC.
        BT.setTagBeaconNotScannedTimeoutTimeLength(100);
        Beacons.waitUntil("lost", () -> !lost.isEmpty());
        assertEquals(MAC, lost.get(0));
    }

    @Test
    public void gxht30ConversionFollowsTheDatasheet()
    {
        // The limits of the GXHT30 conversions: raw 0 and 0xFFFF map to -45 and 130 °C, and to 0
        // and 100 % humidity.
        assertEquals(-45f, TemperatureSensorMgr.calculateTemperature_HT((byte) 0, (byte) 0), 1e-4);
        assertEquals(130f, TemperatureSensorMgr.calculateTemperature_HT((byte) 0xFF, (byte) 0xFF), 1e-4);
        assertEquals(0f, TemperatureSensorMgr.calculateHumidity_HT((byte) 0, (byte) 0), 1e-4);
        assertEquals(100f, TemperatureSensorMgr.calculateHumidity_HT((byte) 0xFF, (byte) 0xFF), 1e-4);
    }
}
