/*
 * Converts hex text into bytes; the two CRC8 overloads only throw, so no checksum is computed
 * here.
 */
package cn.dalbenor.lib.util;

public class CRC8
{

    /**
     * 将hex字符串转换成字节数组
     *
     * @param hexString
     * @return byte[]
     */
    public static byte[] hexStringToByteArray(String hexString) {
        // Expects an even length with two hex digits per byte: "0A1F" gives {0x0A, 0x1F}, and "ff"
        // gives (15<<4)+15 = 255, stored as byte -1.
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) +
                    (Character.digit(hexString.charAt(i + 1), 16)));
        }
        return bytes;
    }

    // 已弃用，调用时总是抛出异常
    public static int CRC8(String hexStr, int offset, final int poly) throws Exception
    {
        throw new Exception("本算法有错误，GXHT已经提供了官方算法用在了固件里了。");
    }


    // 已弃用，调用时总是抛出异常
    public static int CRC8(byte[] inputByte, int offset, int length, int inCrc, int poly) throws Exception{
        throw new Exception("本算法有错误，GXHT已经提供了官方算法用在了固件里了。");
    }

}
