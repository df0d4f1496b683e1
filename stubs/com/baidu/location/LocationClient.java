/*
 * Stand-in for the Baidu location SDK: the location client. Finding the device is the
 * device's work, so this reports what the Android host's LocationManager knows: on start()
 * the last GPS fix, else the last network fix, else a failure (TypeServerError); then, when
 * the option's scan span is 1000 ms or more, every new fix of either provider until stop(), else
 * nothing more (one result per start, as the SDK's default span 0 gives). The address comes from the platform Geocoder
 * ("" when it has none; its asynchronous form, API 33 and up, as on the SDK 35 host).
 * Everything reaches the listeners on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    /** The providers asked, in order of preference. */
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final List<ProviderListener> providerListeners = new ArrayList<ProviderListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(app);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /** Reports the last known fix (or a failure) and, with a scan span, listens for new fixes. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        String lastProvider = null;
        Location last = null;
        try {
            for (String provider : PROVIDERS) {
                last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    lastProvider = provider;
                    break;
                }
            }
            List<String> known = locationManager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (option.scanSpan >= 1000 && known.contains(provider)) {
                    ProviderListener listener = new ProviderListener(provider);
                    providerListeners.add(listener);
                    // Updates come as often as the platform gives them, not every scanSpan ms as
                    // in Baidu's SDK.
                    locationManager.requestLocationUpdates(provider, 0, 0, listener,
                            Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // Location access not granted: the device knows nothing it may tell.
        }
        if (last != null) {
            report(lastProvider, last);
        } else {
            deliver(new BDLocation(BDLocation.TypeServerError, 0, 0, ""));
        }
    }

    /** Stops listening; results not yet handed over are dropped. */
    public void stop() {
        started = false;
        for (ProviderListener listener : providerListeners) {
            locationManager.removeUpdates(listener);
        }
        providerListeners.clear();
    }

    /** Turns a platform fix into a result, looking its address up when asked to. */
    private void report(String provider, Location location) {
        final int type = LocationManager.GPS_PROVIDER.equals(provider)
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        // These are the platform's WGS84 coordinates, not converted to the asked coorType (such as
        // bd09ll) as Baidu's SDK does.
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        if (!option.isNeedAddress || !Geocoder.isPresent()) {
            deliver(new BDLocation(type, latitude, longitude, ""));
            return;
        }
        geocoder.getFromLocation(latitude, longitude, 1, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                deliver(new BDLocation(type, latitude, longitude, addressText(addresses)));
            }

            @Override
            public void onError(String errorMessage) {
                deliver(new BDLocation(type, latitude, longitude, ""));
            }
        });
    }

    /** The first address as one line: its address lines, else its parts; "" when none. */
    private static String addressText(List<Address> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        if (address.getMaxAddressLineIndex() >= 0) {
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                append(text, address.getAddressLine(i));
            }
        } else {
            append(text, address.getAdminArea());
            append(text, address.getLocality());
            append(text, address.getSubLocality());
            append(text, address.getThoroughfare());
            append(text, address.getSubThoroughfare());
        }
        return text.toString();
    }

    private static void append(StringBuilder text, String part) {
        if (part != null) {
            text.append(part);
        }
    }

    /** Hands a result to the listeners on the main thread, unless stopped meanwhile. */
    private void deliver(final BDLocation location) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    /** Listens to one platform provider (called on the main looper). */
    private class ProviderListener implements LocationListener {
        private final String provider;

        ProviderListener(String provider) {
            this.provider = provider;
        }

        @Override
        public void onLocationChanged(Location location) {
            report(provider, location);
        }
    }
}
