package cn.com.torsanix.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具方法
 */
public class Utils {

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * The value of an application meta-data entry of the manifest, or null when there is none.
     */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data at all.
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(metaKey);
            // Numeric and boolean meta-data come back as their own types, so String.valueOf turns
            // them into text; a missing key gives null, not "null".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Cancels each task that is not finished yet; null tasks are skipped. */
    public static void cancelTask(AsyncTask<?, ?, ?>... tasks) {
        for (AsyncTask<?, ?, ?> task : tasks) {
            // cancel(true) may interrupt a doInBackground that is running; tasks already finished
            // are left as they are.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
        }
    }

    /** 当前时间, "yyyy-MM-dd HH:mm:ss" */
    public static String getTime() {
        // A new formatter on each call keeps this usable from any thread, as SimpleDateFormat is
        // not thread-safe. The time zone is the device's.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static byte[] base64Decode(String str) {
        // DEFAULT accepts input with line breaks; malformed input throws IllegalArgumentException.
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * The file's bytes as Base64 (one line), or null when it cannot be read.
     */
    public static String picToString(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // NO_WRAP gives one line with no trailing newline.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the address in a map app; says so in a toast when there is none.
     */
    public static void showInBaiDuMap(Activity activity, String address) {
        // geo:0,0?q= asks the map app to search for the text rather than show a point; encoding
        // keeps spaces, & and # inside the query.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未找到地图应用", Toast.LENGTH_SHORT).show();
        }
    }
}
