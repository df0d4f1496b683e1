/*
 * Stand-in for the Umeng update SDK: there is no newer version to offer, so an update check
 * never offers one.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    private UmengUpdateAgent() {
    }

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
        // Any network would do; there is no update to fetch.
    }

    public static void update(Context context) {
        // Never offers an update.
    }
}
