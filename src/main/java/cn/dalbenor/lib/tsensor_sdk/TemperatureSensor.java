/*
 * Turns Bluetooth tag events into temperature-sensor readings and passes them to registered
 * listeners. The constructor configures the shared BT layer and subscribes this object, so scan
 * results and data notifications arrive through the OnTagEventHandler callbacks. Both paths feed
 * dealWithSensorData. That method recognises the payload layout, decodes temperature, pressure,
 * altitude, humidity and battery, keeps the last ten readings per MAC in _datas and gives each
 * decoded reading to every handler. A tag that starts connecting or is connected sets the scan
 * time length to zero.
 */
package cn.dalbenor.lib.tsensor_sdk;

import android.app.Activity;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.Tag;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

class TemperatureSensor implements OnTagEventHandler
{
    enum SensorDataEventSource
    {
        OnTagScanned,
        OnTagData
    }


    /**
     * Listeners in registration order; ListenTSensorEvent keeps each handler here at most once.
     */
    ArrayList<OnTemperatureSensorEventHandler> _handlers = new ArrayList<>();
    /**
     * Reading history keyed by tag MAC, oldest first, each list capped at ten entries.
     */
    HashMap<String, ArrayList<TemperatureSensorData>> _datas = new HashMap<>();


    TemperatureSensor(Activity context)
    {
        BT.init(context, 5000, 5 * 60 * 1000);
        BT.listenTagEvent(this, true);
        BT.setScanWindowAndInterval(2000, 2000);
        // Only tags named "T-Sensor" pass the scan filter and reach onTagScanEvent.
        BT.addScanFilter_tagNameEqual("T-Sensor");
        BT.setScanTimeLength(1 * 60 * 1000);
    }


    void ListenTSensorEvent(OnTemperatureSensorEventHandler handler,
                            boolean listen)
    {
        if (listen && (!_handlers.contains(handler)))
            _handlers.add(handler);

        if (!listen && _handlers.contains(handler))
            _handlers.remove(handler);
    }



    @Override
    public void onTagScanEvent(TagScanEvent e)
    {
        // A tag that is no longer seen only notifies handlers; its history in _datas is kept.
        if (!e.isScanned)
        {
            for (OnTemperatureSensorEventHandler handler : _handlers)
                handler.onSensorNotScannedAnymore(e.tagMac);
        }
        else
        {
            dealWithSensorData(e.tagMac,
                    e.tag.getDeviceAdvertisingName(),
                    e.tag.getRssiNew(),
                    e.tag.getServiceData(),
                    SensorDataEventSource.OnTagScanned);
        }
    }

    @Override
    public void onTagConnectStatusChanged(String tagMac, TagConnectStatus oldStatus, TagConnectStatus newStatus)
    {
        if (newStatus == TagConnectStatus.Connecting ||
                newStatus== TagConnectStatus.Connected)
        {
            BT.setScanTimeLength(0);
        }
    }


    @Override
    public void onTagData(String tagMac, byte[] data, String dataText)
    {
        // Data from a tag that BT does not return is dropped, because name and RSSI are read from
        // the Tag object.
        Tag tag = BT.getTag(tagMac);

        if (tag != null)
        {
            dealWithSensorData(tag._mac,
                    tag.getDeviceAdvertisingName(),
                    tag.getRssiNew(),
                    data,
                    SensorDataEventSource.OnTagData);
        }
    }


    @Override
    public void onDataSentToTag(String tagMac, byte[] data, String dataText)
    {

    }


    @Override
    public void onTagRssiChanged(String tagMac, int oldRssi, int newRssi)
    {
    }



    /**
     * Decodes a 20-bit two's-complement value from three bytes, with the low nibble of b1 on top
     * and bit 3 of b1 as the sign. For 0x00, 0x09, 0xC4 it returns 0x009C4 = 2500, which callers
     * divide by 100 to get 25.00. A negative value has its low 20 bits inverted and incremented:
     * 0x0F, 0xFF, 0xFF inverts to 0, becomes 1 and returns -1.
     */
    static int CalculateYuanma_HP203B(byte b1, byte b2, byte b3)
    {
        if ((b1 & 0b1000) == 0)//正数
        {
            return (b1 & 0b1111) << 16 | (b2 & 0xff) << 8 | (b3 & 0xff);
        }
        else//负数
        {
            int x = (b1 << 16) | (b2 & 0xff) << 8 | (b3 & 0xff);

            ArrayList<Integer> bits = new ArrayList<>();

            for (int i = 0; i < 20; i++)
                bits.add((x >> i) & 1);


            //每一位取反

            for (int i = 0; i < 20; i++)
            {
                bits.set(i, bits.get(i) == 0 ? 1 : 0);
            }


            //反码加一

            int r = 0;

            for (int i = 0; i < 20; i++)
            {
                r += Math.pow(2, i) * bits.get(i);
            }

            r += 1;

            return 0 - r;
        }
    }

    void dealWithSensorData(String mac,
                            String name,
                            int rssi,
                            byte[] data,
                            SensorDataEventSource eventSource)
    {
        // A reading without payload or MAC is ignored before any history list is made.
        if (data == null || mac == null)
            return;

        
        if (!_datas.containsKey(mac))
        {
            // The history list is created on first sight of a MAC, even if the payload is then
            // rejected below.
            _datas.put(mac, new ArrayList<>());
        }


        ArrayList<TemperatureSensorData> thisMacSensorDatas = _datas.get(mac);



        int offset = 0;

        TemperatureSensorData sensorData = new TemperatureSensorData();


        //分析广播包里的数据

        if (eventSource == SensorDataEventSource.OnTagScanned)
        {
            // Scan payloads are recognised by length and header bytes, the first byte being the
            // length minus one, and offset skips the header; anything else returns before storing.
            if (data.length == 14 && data[0] == 13 && data[1] == 22 && data[2] == 5 && data[3] == 24)
            {
                // Total lengths equal header plus field bytes: 4+10 = 14 and 5+10 = 15 for the
                // three-field layouts, and 5+7 = 12 for the temperature-humidity layout.
                offset = 4;
                sensorData.sensorVersion = "JW1407V015_TSensorV104";
            }
            else if (data.length == 15 && data[0] == 14 && data[1] == 22 && data[2] == 5 && data[3] == 24 && data[4] == 0)
            {
                offset = 5;
                sensorData.sensorVersion = "JW1407V015_TSensorV106";
            }
            else if (data.length == 12 && data[0] == 11 && data[1] == 22 && data[2] == 5 && data[3] == 24 && data[4] == 1)
            {
                offset = 5;
                sensorData.sensorVersion = "JW1407V016_TSensorV107";
            }
            else
                return;
        }
        else if (eventSource == SensorDataEventSource.OnTagData)
        {
            // Data notifications start with 'M', 'D' and a layout byte: 0 for the three-field
            // layout (3+10 = 13 bytes) and 1 for the temperature-humidity layout (3+7 = 10 bytes).
            if (data.length == 13 && data[0] == 'M' && data[1] == 'D' && data[2] == 0)
            {
                offset = 3;
                sensorData.sensorVersion = "JW1407V015_TSensorV106";
            }
            else if (data.length == 10 && data[0] == 'M' && data[1] == 'D' && data[2] == 1)
            {
                offset = 3;
                sensorData.sensorVersion = "JW1407V016_TSensorV107";
            }
            else
                return;
        }


        // -9999 marks a quantity the detected layout does not carry, so V107 readings keep
        // pressure and altitude at -9999 and the others keep humidity at -9999.
        float temperature = -9999;
        float pressure = -9999;
        float altitude = -9999;
        float humidity = -9999;
        int battery = 0;



        if (Objects.equals(sensorData.sensorVersion, "JW1407V015_TSensorV104") ||
            Objects.equals(sensorData.sensorVersion, "JW1407V015_TSensorV106"))
        {
            temperature = CalculateYuanma_HP203B(data[offset], data[offset + 1], data[offset + 2]) / 100f;
            pressure = CalculateYuanma_HP203B(data[offset + 3], data[offset + 4], data[offset + 5]) / 100f;
            altitude = CalculateYuanma_HP203B(data[offset + 6], data[offset + 7], data[offset + 8]) / 100f;
            // The battery byte is read unsigned, giving 0 to 255.
            battery = data[offset + 9] & 0xff;
        }
        else if (Objects.equals(sensorData.sensorVersion, "JW1407V016_TSensorV107"))
        {
            // This layout does not read bytes offset+2 and offset+5.
            temperature = TemperatureSensorMgr.calculateTemperature_HT(data[offset], data[offset + 1]);
            humidity = TemperatureSensorMgr.calculateHumidity_HT(data[offset + 3], data[offset + 4]);
            battery = data[offset + 6] & 0xff;
        }


        sensorData.mac = mac;
        sensorData.name = name;
        sensorData.temperature = temperature;
        sensorData.pressure = pressure;
        sensorData.altitude = altitude;
        sensorData.humidity = humidity;
        sensorData.battery = battery;
        sensorData.rssi = rssi;
        sensorData.date = new Date(System.currentTimeMillis());


        if (thisMacSensorDatas != null)
        {
            thisMacSensorDatas.add(sensorData);

            // Caps history at ten readings, so the eleventh reading removes index 0, the oldest.
            if (thisMacSensorDatas.size() > 10)
                thisMacSensorDatas.remove(0);
        }


        // Handlers get every decoded reading, whatever happened to the history list.
        for (OnTemperatureSensorEventHandler handler : _handlers)
        {
            handler.onSensorData(sensorData);
        }
    }


}
