/*
 * Holds the process-wide application object. onCreate stores itself in a static field, initializes
 * the Baidu map SDK, and creates the one BluetoothPort and one M30_YT_CPCL that other code reaches
 * through getInstance and the two getters. getInstance returns null until onCreate has run.
 */
package cn.com.torsanix.app;

import android.app.Application;

import cn.com.torsanix.app.printer.BluetoothPort;
import cn.com.torsanix.app.printer.M30_YT_CPCL;

import com.baidu.mapapi.SDKInitializer;

public class MyApplication extends Application {
    private static MyApplication instance;

    private M30_YT_CPCL iPrinter;
    private BluetoothPort bluetoothPort;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SDKInitializer.initialize(this);
        bluetoothPort = new BluetoothPort();
        iPrinter = new M30_YT_CPCL();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public M30_YT_CPCL getiPrinter() {
        return iPrinter;
    }

    public BluetoothPort getBluetoothPort() {
        return bluetoothPort;
    }

}
