/*
 * Stand-in for the Baidu map SDK: its one-time start-up. The stand-in map service needs no
 * set-up, so there is nothing to start.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        // Nothing to set up: no map engine or key check behind the stand-in.
    }
}
