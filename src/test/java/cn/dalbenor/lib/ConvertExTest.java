/*
 * Unit tests that fix ConvertEx's byte, hex, string, number and date conversions, plus CRC8's hex
 * parser, through round trips and edge cases.
 */
package cn.dalbenor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import cn.dalbenor.lib.util.CRC8;

public class ConvertExTest
{
    @Test
    public void hexStringsBothWays()
    {
        byte[] bytes = {0x01, (byte) 0xAB, (byte) 0xFF};
        // Hex is lower case, with an optional 0x prefix per byte and a separator between bytes;
        // the offset form reads 2 bytes from index 1, and an empty array gives null.
        assertEquals("01abff", ConvertEx.bytes_to_hexString(bytes, false, null));
        assertEquals("0x01:0xab:0xff", ConvertEx.bytes_to_hexString(bytes, true, ":"));
        assertEquals("abff", ConvertEx.bytes_to_hexString(bytes, 1, 2, false, null));
        assertNull(ConvertEx.bytes_to_hexString(new byte[0], false, null));
        // The parser accepts mixed-case hex.
        assertArrayEquals(bytes, CRC8.hexStringToByteArray("01abFF"));
    }

    @Test
    public void byteListsAndCharStrings()
    {
        ArrayList<Byte> list = new ArrayList<>(Arrays.asList((byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, ConvertEx.ByteList_To_byteArray(list));
        // Index 2 onward gives {3, 4, 5}, arguments (1, 2) give {2, 3}, and a start of 5, equal to
        // the list size, gives null.
        assertArrayEquals(new byte[]{3, 4, 5}, ConvertEx.ByteList_To_byteArray(list, 2));
        assertArrayEquals(new byte[]{2, 3}, ConvertEx.ByteList_To_byteArray(list, 1, 2));
        assertNull(ConvertEx.ByteList_To_byteArray(list, 5, 1));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, ConvertEx.ByteList_to_byteArray(list));
        // Zero bytes are dropped unless the flag is false, in which case they stay as NUL
        // characters.
        assertEquals("AB", ConvertEx.byteArray_to_charString_1byte1Char(new byte[]{'A', 0, 'B'}));
        assertEquals("A\0B", ConvertEx.byteArray_to_charString_1byte1Char(new byte[]{'A', 0, 'B'}, false));
        assertEquals("05200", ConvertEx.byteArray_to_String(new byte[]{5, (byte) 200}));
        // é comes out as the single byte 0xE9, so each char maps to one byte rather than to the
        // two bytes UTF-8 would use.
        assertArrayEquals(new byte[]{'O', 'K', (byte) 0xE9}, ConvertEx.String_to_bytes("OK\u00e9"));
        assertEquals("a;b", ConvertEx.StringListToString(Arrays.asList("a", "b"), ";"));
    }

    @Test
    public void bigEndianIntsAndLongs()
    {
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, ConvertEx.int_to_byteArray_4bytes(0x12345678));
        assertEquals(0x12345678, ConvertEx.byteArray_to_int(new byte[]{0x12, 0x34, 0x56, 0x78}, 0, 4));
        assertEquals(0x3456, ConvertEx.byteArray_to_int(new byte[]{0x12, 0x34, 0x56}, 1, 2));
        // Byte order is big-endian throughout; asking for an int from more than 4 bytes gives 0
        // instead of throwing.
        assertEquals(0, ConvertEx.byteArray_to_int(new byte[]{1, 2, 3, 4, 5}, 0, 5));
        byte[] eight = ConvertEx.long_to_byteArray_8bytes(0x0102030405060708L);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, eight);
        assertEquals(-2L, ConvertEx.byteArray_to_long(ConvertEx.long_to_byteArray_8bytes(-2L), 0));
        assertEquals(0x1234, ConvertEx.byteArray_to_Char_2byteTo1Char(new byte[]{0x12, 0x34}));
        assertArrayEquals(new byte[]{0x12, 0x34}, ConvertEx.char_to_byteArray_1charTo2bytes((char) 0x1234));
        // Only the low 8 bits of 300 are kept: 300 - 256 = 44.
        assertEquals(44, ConvertEx.String_to_byte("300"));
    }

    @Test
    public void tsensorDatePackingBothWays()
    {
        Calendar when = Calendar.getInstance();
        when.set(2024, Calendar.NOVEMBER, 30, 23, 59, 58);
        byte[] packed = ConvertEx.calendar_to_byteArray_for_tsensor_exflash(when);
        assertEquals(31, packed[4]);
        Calendar back = ConvertEx.byteArray_to_calendar_for_tsensor_exflash(packed);
        // Calendar.set leaves the millisecond field from getInstance's current time, so the round
        // trip is compared in whole seconds.
        assertEquals(when.getTimeInMillis() / 1000, back.getTimeInMillis() / 1000);
    }

    @Test
    public void feetMetresAndNumbers()
    {
        assertEquals(32.808, ConvertEx.MeterToFeet(10), 1e-3);
        // Ten metres is about 32.808 feet, and converting back returns 10 within 1e-9.
        assertEquals(10, ConvertEx.FeetToMeter(ConvertEx.MeterToFeet(10)), 1e-9);
        assertEquals(Integer.valueOf(-12), ConvertEx.String_to_int("-12"));
        // String_to_int returns null, rather than throwing, for non-numeric or null input.
        assertNull(ConvertEx.String_to_int("12a"));
        assertNull(ConvertEx.String_to_int(null));
    }
}
