/*
 * Parses BLE advertising packets for one record type.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.Arrays;

class ParseLeAdvData
{
    /**
     * 广播包由若干 [长度][类型][数据] 结构组成；返回第一个该类型结构的数据部分，没有则返回 null。
     */
    static byte[] adv_report_parse(short type, byte[] advData)
    {
        if (advData == null)
            return null;

        for (int i = 0; i + 1 < advData.length; )
        {
            int len = advData[i] & 0xFF;
            // A zero length ends the data, and a record that would run past the array stops the
            // search, so a truncated packet yields null; for example {2, 0x01, 0x06} searched for
            // type 1 gives {0x06}.
            if (len == 0 || i + len >= advData.length)
                break;
            if ((advData[i + 1] & 0xFF) == type)
                return Arrays.copyOfRange(advData, i + 2, i + 1 + len);
            i += len + 1;
        }
        return null;
    }
}
