package cn.com.torsanix.app.utils;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class ScreenUtils {

    /** dp to whole pixels, rounded. */
    public static int dpToPxInt(Context context, float dp) {
        // The + 0.5f rounds half up: 3 dp at density 1.5 is 4.5, giving 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
