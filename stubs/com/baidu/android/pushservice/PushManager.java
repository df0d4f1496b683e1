/*
 * Stand-in for the Baidu push service: no push server is behind it, so it only logs (tag
 * "PushManager") what it was started and set up with.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

    private static final String TAG = "PushManager";

    private PushManager() {
    }

    /** Starts the push service for the given login type and api key. */
    public static void startWork(Context context, int loginType, String apiKey) {
        // Only logs; Baidu's SDK starts its push service here.
        Log.i(TAG, "startWork loginType=" + loginType + " apiKey=" + apiKey);
    }

    /** Sets the quiet hours, from startHour:startMinute to endHour:endMinute. */
    public static void setNoDisturbMode(Context context, int startHour, int startMinute,
            int endHour, int endMinute) {
        Log.i(TAG, "setNoDisturbMode " + startHour + ":" + startMinute + "-" + endHour + ":"
                + endMinute);
    }
}
