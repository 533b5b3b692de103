/*
 * Static helpers for Android UI and storage that share one Context stored by init. replaceFont
 * walks a view tree and applies a font from assets, showToast shows a short toast, and getFilePath
 * picks a storage directory and creates it. replaceFont and getFilePath read the stored context,
 * so init has to run before them; showToast takes its own context.
 */
package cn.dalbenor.iBeaconQC_scanBatteryVoltage;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 工具类。使用前需先调用 Utils.init(context)。
 */

public class Utils {

    /**
     * Null until init runs, so replaceFont and getFilePath would throw NullPointerException if
     * called first.
     */
    private  static Context _context;

    public static void init(Context context){
        _context = context;
    }

    // 把容器内所有 RadioButton、Button、TextView 的字体换成 assets 里的字体
    public static void replaceFont(View container){
        String ttf = "SF-Pro-Text-Medium.otf";

        // A new Typeface is loaded from assets on every call, not cached.
        Typeface typeface = Typeface.createFromAsset(_context.getAssets(), ttf);
        List<View> views = getAllChildViews(container);
        for(View v : views) {
            // RadioButton extends Button, which extends TextView, so the most specific type is
            // tested first; every branch makes the same setTypeface call.
            if (v instanceof RadioButton) {
                RadioButton tv = (RadioButton)v;
                tv.setTypeface(typeface);
            }else if(v instanceof Button) {
                Button b = (Button)v;
                b.setTypeface(typeface);
            }else if(v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTypeface(typeface);
            }
        }
    }

    // 递归取得所有子孙 View
    private static List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<View>();
        // A view that is not a ViewGroup yields an empty list, and the container itself is never
        // added, so replaceFont changes only its descendants.
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                // Pre-order: each child is added before its own descendants.
                allchildren.add(viewchild);
                allchildren.addAll(getAllChildViews(viewchild));
            }
        }
        return allchildren;
    }

    public static void showToast(final Context context, final CharSequence text) {
        Toast toast = Toast.makeText(context, null, Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }

    // 外部存储可用时用应用的外部文件目录，否则用内部文件目录；目录不存在则创建
    public static String getFilePath(String targetPath) {
        String rootPath;
        // The external branch is also taken when primary external storage is not removable, even
        // if its state is not MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            // Gives a subdirectory named targetPath under the app's external files directory; the
            // internal fallbacks ignore targetPath and return the files directory itself.
            File file = _context.getExternalFilesDir(targetPath);
            if (file != null)
                rootPath = file.getAbsolutePath();
            else
                rootPath = _context.getFilesDir().getAbsolutePath();
        } else {
            rootPath = _context.getFilesDir().getAbsolutePath();
        }

        File file = new File(rootPath);
        if (!file.exists()) {
            // mkdirs also creates any missing parent directories.
            file.mkdirs();
        }

        return rootPath;
    }

}
