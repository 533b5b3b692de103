/*
 * Static conversions between units, boxed byte lists, primitive byte arrays, hex, decimal and char
 * strings, big-endian integers and a packed 5-byte date. Most methods come in overload chains that
 * fill in defaults, such as start 0, length to the end or skipping zero bytes, before one full
 * form does the work. Multibyte integers are written and read most significant byte first. The
 * date format puts its highest byte at index 4 instead. There is no mutable state, only constants.
 */
package cn.dalbenor.lib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ConvertEx{
    // distances.
    static double FEET_PER_METER = 3.2808399200439453;
    public static String KEY = "123321";

    public static double MeterToFeet(double dbMeter){
        // For example, 1 meter gives about 3.28084 feet.
        return dbMeter * FEET_PER_METER;
    }
    public static double FeetToMeter(double dbFeet){
        return dbFeet / FEET_PER_METER;
    }


    /**
     * A null list gives null; otherwise the whole list is converted from index 0.
     */
    public static byte[] ByteList_To_byteArray(ArrayList<Byte> src){
        if(src == null)
            return null;

        return ByteList_To_byteArray(src,0);
    }
    public static byte[] ByteList_To_byteArray(ArrayList<Byte> src, int startIndex){
        if(src == null)
            return null;

        // The bytes from startIndex to the end: 5 items with startIndex 2 give 3 bytes.
        return ByteList_To_byteArray(src, startIndex, src.size() - startIndex);
    }

    /**
     * Returns null for a null list or a startIndex outside 0..size-1, which includes any empty
     * list. The array is sized by length even when fewer items remain, and the break leaves the
     * rest as zero. For example, 5 items with start 3 and length 4 give [b3, b4, 0, 0].
     */
    public static byte[] ByteList_To_byteArray(ArrayList<Byte> src, int startIndex, int length)
    {
        if(src == null || startIndex < 0 || startIndex >= src.size())
            return null;

        byte[] rtn = new byte[length];
        for(int i = 0; i < length;i++){
            if((startIndex + i) >= src.size())
                break;
            rtn[i] = src.get(startIndex + i).byteValue();
        }
        return rtn;
    }

    public static String byte_to_hexString(byte src, boolean adding0x_prefix) {
        StringBuilder sb = new StringBuilder("");
        if (adding0x_prefix)
            sb.append("0x");
        // Masking with 0xFF gives 0..255, so -1 becomes "ff" and not "ffffffff"; single digits are
        // padded, so 10 gives "0a", or "0x0a" with the prefix.
        String one = Integer.toHexString(src & 0xFF);

        if (one.length() < 2)
            sb.append('0');
        sb.append(one);
        return sb.toString();
    }

    /**
     * A null or empty array gives null and not "". The separator goes only between items, and each
     * byte gets its own prefix: {1, -1} over 0..2 with prefix and ":" gives "0x01:0xff".
     */
    public static String bytes_to_hexString(byte[] src, int startOffset, int length, boolean adding0x_prefix, String separator) {
        StringBuilder sb = new StringBuilder("");

        if (src != null && src.length > 0) {
            for (int i = startOffset; i < startOffset+length; i++) {
                sb.append(byte_to_hexString(src[i], adding0x_prefix));

                if(separator != null && i != (startOffset+length-1))
                    sb.append(separator);
            }
            return sb.toString();
        }
        return null;
    }

    public static String bytes_to_hexString(byte[] src, boolean adding0x_prefix, String separator) {
        // A null src throws NullPointerException when src.length is read here.
        return bytes_to_hexString(src, 0, src.length, adding0x_prefix, separator);
    }

    /**
     * Separators go only between items, an empty list gives "", and a null separator is appended
     * as the text "null".
     */
    public static String StringListToString(List<String> list, String separator){
        String rtn = "";
        for(int i = 0; i < list.size(); i++) {
            rtn += (list.get(i));
            if (i < (list.size() -1 ))   // avoid the last
                rtn += separator;
        }
        return rtn;
    }

    /**
     * Unlike ByteList_To_byteArray, this has no null check and always converts the whole list.
     */
    public static byte[] ByteList_to_byteArray(ArrayList<Byte> list)
    {
        byte[] rtn = new byte[list.size()];
        for(int i = 0; i < list.size();i++){
            rtn[i] = list.get(i).byteValue();
        }
        return rtn;
    }

    /**
     * These overloads default startIndex to 0, length to the rest of the array and skipEmpyChar to
     * true.
     */
    public static String byteArray_to_charString_1byte1Char(byte[] src){
        return byteArray_to_charString_1byte1Char(src, true);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] src, Boolean skipEmpyChar) {
        return byteArray_to_charString_1byte1Char(src, 0, skipEmpyChar);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] src, int startIndex) {
        return byteArray_to_charString_1byte1Char(src, startIndex, true);
    }
    public static String byteArray_to_charString_1byte1Char(byte[] src, int startIndex, Boolean skipEmpyChar) {
        return byteArray_to_charString_1byte1Char(src, startIndex, src.length - startIndex, skipEmpyChar);
    }

    public static String byteArray_to_charString_1byte1Char(byte[] src, int startIndex, int length) {
        return byteArray_to_charString_1byte1Char(src, startIndex, length, true);
    }
    public static String byteArray_to_charString_1byte1Char(byte[] src, int startIndex, int length, Boolean skipEmpyChar) {
        StringBuilder sb = new StringBuilder(10);

        // start to read from startIndex
        for (int i = startIndex; i < src.length && (i-startIndex) < length; i++) {
            // Zero bytes are dropped and do not end the string, so {'A', 0, 'B'} gives "AB".
            // Skipped bytes still count toward length.
            if (skipEmpyChar && src[i] == 0) continue;

            // Each byte maps to a char from 0 to 255, so 0xE9 (-23) gives U+00E9.
            sb.append((char) (src[i] & 0xFF));       // byte to int , then cast to char.
        }
        return sb.toString();
    }

    // 高字节在前
    public static char byteArray_to_Char_2byteTo1Char(byte[] src, int startIndex) {
        // Reads two bytes from startIndex, for example {0x12, 0x34} gives char 0x1234.
        int toRtn = (src[startIndex]&0xFF) << 8;
                toRtn |= (src[startIndex +1] & 0xFF);
        return (char)toRtn;
    }


    public static char byteArray_to_Char_2byteTo1Char(byte[] src) {
        return byteArray_to_Char_2byteTo1Char(src, 0);
    }

    public static String byteArray_to_String(byte[] src, int startIndex) {
        // src.length is read before the full form's null check, so a null src throws here.
        return byteArray_to_String(src, startIndex, src.length - startIndex);
    }

    // 每个字节转成十进制数字，不足两位前面补0
    public static String byteArray_to_String(byte[] src, int startIndex, int length) {
        // No separator is added and values of 100 or more take three digits, so {5, 200} gives
        // "05200".
        StringBuilder sb = new StringBuilder("");

        if (src != null && src.length > 0) {
            for (int i = startIndex; i < src.length && (i-startIndex) < length; i++) {
                String one = Integer.toString(src[i] & 0xFF);

                if (one.length() < 2)
                    sb.append('0');
                sb.append(one);

            }
            return sb.toString();
        }
        return null;
    }

    public static long byteArray_to_long(byte[] src, int startIndex) {
        // The cast to long must come before each shift: an int shifted by 56 only moves 24 places,
        // because the shift count is taken mod 32.
        long rtn = (long)(src[startIndex++]&0xFF) << 56;
        rtn |= (long)(src[startIndex++]&0xFF) << 48;
        rtn |= (long)(src[startIndex++]&0xFF) << 40;
        rtn |= (long)(src[startIndex++]&0xFF) << 32;
        rtn |= (long)(src[startIndex++]&0xFF) << 24;
        rtn |= (long)(src[startIndex++]&0xFF) << 16;
        rtn |= (long)(src[startIndex++]&0xFF) << 8;
        rtn |= (long)(src[startIndex++]&0xFF);
        return rtn;
    }



    // 5字节打包：从高到低依次为 年 | 月(4bit) | 日(5bit) | 时(5bit) | 分(6bit) | 秒(6bit)，rtn[4]为最高字节
    public static byte[] calendar_to_byteArray_for_tsensor_exflash(Calendar src)
    {
        // Compound |= on byte narrows each result, so only the low 8 bits of every part survive.
        byte[] rtn = new byte[5];

        int year = src.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0) and is stored that way; the decoder passes
        // it straight back to set, which expects the same base.
        int month = src.get(Calendar.MONTH);
        int day = src.get(Calendar.DAY_OF_MONTH);
        int hour = src.get(Calendar.HOUR_OF_DAY);
        int minute = src.get(Calendar.MINUTE);
        int seconds = src.get(Calendar.SECOND);

        // Year bits 6 and up go to this byte, so years up to 16383 fit. For 2024: 2024 >> 6 = 31
        // here, and (2024 & 0x3f) << 2 = 40 << 2 = 160 in rtn[3].
        rtn[4] |= (year >> 6);                  // 年的高位
        rtn[3] |= ((year & 0x3f) << 2);         // 年的低6bit
        rtn[3] |= (month >> 2);                 // 月的高2bit
        rtn[2] |= ((month & 0x3) << 6);         // 月的低2bit
        // Day takes bits 1 to 5 of rtn[2], between the low month bits 6 to 7 and the hour bit 0.
        rtn[2] |= (day << 1);                   // 日
        rtn[2] |= (hour >> 4);                  // 时的最高bit
        rtn[1] |= ((hour & 0xf) << 4);          // 时的低4bit
        rtn[1] |= (minute >> 2);                // 分的高4bit
        rtn[0] |= ((minute & 0x3) << 6);        // 分的低2bit
        rtn[0] |= seconds;                      // 秒

        return rtn;
    }

    public static Calendar byteArray_to_calendar_for_tsensor_exflash(byte[] src){
        // Starts from the current time. set() below leaves MILLISECOND alone, so the result keeps
        // the milliseconds of the moment of the call.
        Calendar toRtn = Calendar.getInstance();

        int year =    (src[4]&0xFF) << 6;
        // Shifting right by 2 drops the two month bits held in the low end of src[3].
        year |= (src[3]&0xFF) >> 2;

        int month =    (src[3]&0x03) << 2;
        month |= (src[2]&0xFF) >> 6;

        int day =    (src[2]&0x3F) >> 1;

        int hour =    (src[2]&0x01) << 4;
        hour |= (src[1]&0xFF) >> 4;

        int minute =    (src[1]&0x0F) << 2;
        minute |= (src[0]&0xFF) >> 6;

        int second =    src[0]&0x3F;

        toRtn.set(year, month, day, hour, minute, second);

        return toRtn;
    }

    public static String byteArray_to_String(byte[] src) {
        return byteArray_to_String(src,0);
    }


    /**
     * Any parse failure, including a null string, gives null instead of throwing.
     */
    public static Integer String_to_int(String src) {
        try{
            return Integer.parseInt(src);
        }catch(Exception e)
        {
            return null;
        }
    }

    public static Byte int_to_Byte(Integer src) {
        // Values from -128 to 127 parse, and 128 to 255 give their byte value (200 gives -56), so
        // char_to_Byte and String_to_bytes take chars up to 255; anything else throws
        // NumberFormatException.
        return src > 127 && src < 256 ? (byte)(int)src : Byte.parseByte(src.toString());
    }

    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}. The sign spread by >> is cut off by the byte
     * cast, so -1 gives four 0xFF bytes.
     */
    public static byte[] int_to_byteArray_4bytes(Integer src) {
        return new byte[] {
                (byte)((src&0xFF000000) >> 24),
                (byte)((src&0x00FF0000) >> 16),
                (byte)((src&0x0000FF00) >> 8),
                (byte)(src&0x000000FF)
        };
    }

    /**
     * Big-endian for len 1 to 4, and any other len gives 0. Only len 4 can give a negative result,
     * when the top bit of the first byte is set.
     */
    public static int byteArray_to_int(byte[] src, int offset, int len){
        if(len== 4)
            return ((src[offset]&0xff)<<24) | ((src[offset+1]&0xff)<<16) | ((src[offset+2]&0xff)<<8) | (src[offset+3]&0xff);
        else if(len == 3)
            return ((src[offset]&0xff)<<16) | ((src[offset+1]&0xff)<<8) | (src[offset+2]&0xff);
        else if(len == 2)
            return ((src[offset]&0xff)<<8) | (src[offset+1]&0xff);
        else if(len == 1)
            return src[offset]&0xff;

        return 0;
    }

    public static Byte char_to_Byte(char src) {
        return int_to_Byte((int)src);
    }
    /**
     * Each char goes through int_to_Byte, so "A" gives {65} and any char above 255 throws
     * NumberFormatException.
     */
    public static Byte[] String_to_ByteArray(String src) {
        ArrayList<Byte> rtn = new ArrayList<Byte>();

        for(char ch :src.toCharArray())
            rtn.add(char_to_Byte(ch));

        return rtn.toArray(new Byte[0]);
    }
    public static byte[] String_to_bytes(String src) {
        return ByteArray_to_byteArray(String_to_ByteArray(src));
    }

    /**
     * Parses decimal, then keeps the low 8 bits, so "300" gives 44 and "-1" gives -1; non-numeric
     * text throws NumberFormatException.
     */
    public static byte String_to_byte(String src) {
        return (byte)(Integer.parseInt(src)&0xFF);
    }

    /**
     * A null element throws NullPointerException when it is unboxed.
     */
    public static byte[] ByteArray_to_byteArray(Byte src[]) {
        byte[] rtn = new byte[src.length];
        for (int i = 0; i < src.length; i++)
            rtn[i] = src[i];
        return rtn;
    }

    public static Byte[] byteArray_to_ByteArray(byte[] src) {
        Byte[] rtn = new Byte[src.length];
        int index = 0;
        for (byte ch :src){
            rtn[index++] = ch;
        }
        return rtn;
    }

    /**
     * High byte first, the order byteArray_to_Char_2byteTo1Char reads back.
     */
    public static byte[] char_to_byteArray_1charTo2bytes(char src) {
        return new byte[] {
                (byte)((src&0xFF00) >> 8),
                (byte)(src&0x00FF)
        };
    }


    /**
     * Each left shift moves the wanted byte to the top, >> 56 brings it down, and & 0xFF clears
     * the sign extension. The output is big-endian, as byteArray_to_long reads.
     */
    public static byte[] long_to_byteArray_8bytes(long src) {
        return new byte[] {
                (byte)(( src << 0 ) >> 56 & 0xFF),
                (byte)(( src << 8 ) >> 56 & 0xFF),
                (byte)(( src << 16 ) >> 56 & 0xFF),
                (byte)(( src << 24 ) >> 56 & 0xFF),
                (byte)(( src << 32 ) >> 56 & 0xFF),
                (byte)(( src << 40 ) >> 56 & 0xFF),
                (byte)(( src << 48 ) >> 56 & 0xFF),
                (byte)(( src << 56 ) >> 56 & 0xFF),
        };
    }

}
