/*
 * Turns one beacon's settings into the command frames sent to the tag. getBytes_all packs every
 * setting into the 32-byte layout documented below. Each getBytes_ method prefixes one slice of
 * that block with the slice's ASCII flag, so every frame rebuilds the whole block from the current
 * field values. getBytesDataListToSend collects all seven frames for iBeaconConfig to queue.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import cn.dalbenor.lib.ConvertEx;

import java.util.ArrayList;

/**
 * bytes[32]
 * 0-15   uuid
 * 16-17 major
 * 18-19 minor
 * 20 txpower sign
 * 21 txpower
 * 22-23 interval
 * 24 Misc bits
 * 25-31 name
 * <p>
 * Interval = (xx big word) ms
 * Misc bit
 * -- bit6 LED
 * -- bit7 Buzzer
 */

public class iBeaconConfigParam
{
    static String FLAG_UUID1 = "UUID1+";  // UUID[0-7]
    static String FLAG_UUID2 = "UUID2+";  // UUID[8-f]
    static String FLAG_MAJOR_MINOR = "MAJORMINOR+"; // [0-3]
    static String FLAG_INTERVAL = "INTERVAL+"; // [6-7]
    static String FLAG_MISC_BITS = "MISCBITS+";  // [8]
    static String FLAG_TAG_NAME = "NAME+"; // [9-f]
    static String FLAG_TXPOWER = "TXPOWER+"; // [4-5]

    public static String FLAG_PARAMS_SAVED = "PARAMS_SAVED";

    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    public long _major = 0;
    public long _minor = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;
    public boolean _useLed = true;
    public String _tagName = "DALBENOR";

    private ArrayList<Byte> getFlagBytes(String flag)
    {
        ArrayList<Byte> bytes = new ArrayList<>();
        byte[] utfBytes = flag.getBytes();
        for (int i = 0; i < utfBytes.length; i++)
        {
            bytes.add(utfBytes[i]);
        }
        return bytes;
    }

    private ArrayList<Byte> getBytes_all()
    {
        ArrayList<Byte> bytes = new ArrayList<>();
        // Dashes, commas and spaces are dropped, then each pair of hex digits becomes one byte.
        // The fixed offsets used by the slice methods hold only when this yields exactly 16 bytes,
        // that is 32 hex digits.
        String uuidString = _uuid.replace("-", "").replace(",", "").replace(" ", "");

        for (int i = 0; i < uuidString.length() / 2; i++)
        {
            String s = uuidString.substring(i * 2, i * 2 + 2);
            byte b = (byte) (Character.digit(s.charAt(0), 16) * 16 + Character.digit(s.charAt(1), 16));
            bytes.add(b);
        }

        // Big-endian split, so major 258 gives 1 then 2; the casts keep only the low 8 bits, so
        // values above 65535 do not fit in the two bytes.
        bytes.add((byte) (_major / 256));
        bytes.add((byte) (_major % 256));
        bytes.add((byte) (_minor / 256));
        bytes.add((byte) (_minor % 256));

        // Sign byte 0 for zero or positive and 1 for negative, followed by the magnitude, so -8 is
        // sent as 1, 8.
        if (_txPower >= 0)
        {
            bytes.add((byte) 0);
        }
        else
        {
            bytes.add((byte) 1);
        }

        bytes.add((byte) (Math.abs(_txPower)));
        // The same big-endian split applies, so an interval of 1000 is sent as 3, 232.
        bytes.add((byte) (_interval / 256));
        bytes.add((byte) (_interval % 256));
        // Buzzer sets 0x80 and LED sets 0x40, so both on gives 0xC0.
        byte b1 = 0;
        if (_useBuzzer)
        {
            b1 = (byte) (b1 | 0x80);
        }
        if (_useLed)
        {
            b1 = (byte) (b1 | 0x40);
        }
        bytes.add(b1);

        // The name takes whatever room remains. The loops below cut the block to 32 bytes or pad
        // it with zeros, so after a 16-byte UUID only the first 7 name bytes are kept, and a
        // shorter name is zero-filled.
        byte[] utfBytes = _tagName.getBytes();
        for (int i = 0; i < utfBytes.length; i++)
        {
            bytes.add(utfBytes[i]);
        }

        while (bytes.size() > 32)
        {
            bytes.remove(bytes.size() - 1);
        }
        while (bytes.size() < 32)
        {
            bytes.add((byte) 0);
        }
        return bytes;
    }

    /**
     * The frame is the flag bytes followed by block bytes 0-7; the other getBytes_ methods follow
     * the same pattern with their own ranges.
     */
    public byte[] getBytes_UUID1()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_UUID1);

        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 0; i < 8; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_UUID2()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_UUID2);

        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 8; i < 16; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_MajorMinor()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_MAJOR_MINOR);

        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 16; i < 20; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_TxPower()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_TXPOWER);

        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 20; i < 22; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_Interval()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_INTERVAL);
        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 22; i < 24; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_MiscBits()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_MISC_BITS);
        ArrayList<Byte> allBytes = getBytes_all();

        bytes.add(allBytes.get(24));

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    public byte[] getBytes_Name()
    {
        ArrayList<Byte> bytes = getFlagBytes(FLAG_TAG_NAME);
        ArrayList<Byte> allBytes = getBytes_all();

        for (int i = 25; i < 32; i++)
        {
            bytes.add(allBytes.get(i));
        }

        return ConvertEx.ByteList_to_byteArray(bytes);
    }

    /**
     * The name frame goes first and TX power last; iBeaconConfig sends the frames in this order.
     */
    public ArrayList<byte[]> getBytesDataListToSend()
    {
        ArrayList<byte[]> datas = new ArrayList<>();
        datas.add(getBytes_Name());
        datas.add(getBytes_UUID1());
        datas.add(getBytes_UUID2());
        datas.add(getBytes_MajorMinor());
        datas.add(getBytes_Interval());
        datas.add(getBytes_MiscBits());
        datas.add(getBytes_TxPower());
        return datas;
    }
}
