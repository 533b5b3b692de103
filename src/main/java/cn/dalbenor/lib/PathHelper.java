/*
 * Keeps a Context set by init and creates folders on demand.
 */
package cn.dalbenor.lib;

import android.content.Context;

import java.io.File;

/**
 * 文件路径工具。使用静态方法前先调用 init(context)。
 */
public class PathHelper
{
    static Context _context;

    public static void init(Context context)
    {
        _context = context;
    }

    /**
     * 文件夹不存在时创建（含上级文件夹），返回它是否存在。
     */
    public static boolean ensureFolderExist(String folderPath)
    {
        File folder = new File(folderPath);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        return folder.isDirectory() || folder.mkdirs();
    }
}
