/*
 * Stand-in for the Baidu location SDK: the callback through which LocationClient hands
 * over each location result (on the main thread).
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
