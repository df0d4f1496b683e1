/*
 * Stand-in for the Baidu map SDK: the geocoding search. The app only creates it and releases
 * it (addresses come with the location results), so it holds nothing.
 */
package com.baidu.mapapi.search.geocode;

public class GeoCoder {

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void destroy() {
        // Nothing held, nothing to release.
    }
}
