/*
 * Compares and validates UUID strings after formatShort strips dashes and spaces.
 */
package cn.dalbenor.lib.bluetooth;

public class UUIDHelper
{
    /**
     * 32 位十六进制数字，可带 "-" 或空格分隔。
     */
    public static boolean isValidUUID(String uuid)
    {
        // Any separator other than a dash or a space, such as braces, makes this check fail.
        return formatShort(uuid).matches("[0-9a-fA-F]{32}");
    }

    /**
     * 去掉 "-" 和空格；null 返回 ""。
     */
    public static String formatShort(String uuid)
    {
        if (uuid == null)
            return "";
        return uuid.replace("-", "").replace(" ", "");
    }

    /**
     * 忽略分隔符和大小写比较两个 UUID。
     */
    public static boolean equalUUID(String uuid1, String uuid2)
    {
        return formatShort(uuid1).equalsIgnoreCase(formatShort(uuid2));
    }
}
