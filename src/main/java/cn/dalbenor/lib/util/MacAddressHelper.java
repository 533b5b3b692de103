/*
 * Does arithmetic on colon-separated MAC strings.
 */
package cn.dalbenor.lib.util;

import java.util.Locale;

public class MacAddressHelper
{
    /**
     * 把 MAC 当作 48 位整数加上 n，例如 "AA:BB:CC:DD:EE:FF" 加 1 得 "AA:BB:CC:DD:EF:00"。
     */
    public static String add(String mac, int n)
    {
        long value = Long.parseLong(mac.replace(":", ""), 16);
        // The 48-bit mask wraps both ways: FF:FF:FF:FF:FF:FF plus 1 gives 00:00:00:00:00:00, and
        // all zeros minus 1 gives all FF; non-hex input makes parseLong throw
        // NumberFormatException.
        value = (value + n) & 0xFFFFFFFFFFFFL;

        StringBuilder sb = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8)
        {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format(Locale.ENGLISH, "%02X", (value >> shift) & 0xFF));
        }
        return sb.toString();
    }
}
