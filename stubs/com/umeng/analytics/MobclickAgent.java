/*
 * Stand-in for the Umeng analytics SDK: screen visits are counted nowhere, so the calls
 * record nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        // No analytics service behind the stand-in.
    }

    public static void onPause(Context context) {
        // No analytics service behind the stand-in.
    }
}
