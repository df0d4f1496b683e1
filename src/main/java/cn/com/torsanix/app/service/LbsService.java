package cn.com.torsanix.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.torsanix.app.utils.Const;
import cn.com.torsanix.app.utils.PreferencesUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * 位置上报: started after login; every "LocInterval" seconds (30 when unset) sends the latest
 * GPS or network fix of the logged-in user to AppReceivePositionMessageJson, then asks for a
 * fresh fix for the next report.
 */
public class LbsService extends Service {

    private static final int DEFAULT_INTERVAL_SECONDS = 30;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationClient locationClient;
    /** The latest GPS or network fix; null until one arrives. */
    private BDLocation lastLocation;
    private long intervalMillis;
    /**
     * Only the latest request is kept, so onDestroy cancels that one alone.
     */
    private Future<String> reporting;

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // The report uses the fix kept from the previous interval, before the client is
            // restarted.
            report();
            // Restarting the client asks for a new fix before the next report.
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient.start();
            // The task posts itself again, so reports go on until onDestroy or a new start resets
            // the timer.
            handler.postDelayed(this, intervalMillis);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // While started, the client delivers a fix every 5000 ms; only the latest usable one is
        // kept.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                int type = location.getLocType();
                // Any other type is dropped and the previous fix stays in use.
                if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation) {
                    lastLocation = location;
                }
            }
        });
    }

    /** Each start (each login) reads the interval again and restarts the timer. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For example "LocInterval" "60" gives 60000 ms; the long factor keeps large values from
        // overflowing int.
        intervalMillis = readIntervalSeconds() * 1000L;
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        // Removing first keeps a repeated start from running two timers.
        handler.removeCallbacks(reportTask);
        handler.postDelayed(reportTask, intervalMillis);
        // START_STICKY makes the system start the service again after killing it; the intent is
        // not read, so a null one is fine.
        return START_STICKY;
    }

    private int readIntervalSeconds() {
        String value = PreferencesUtils.getString(this, "LocInterval");
        try {
            // A missing value (null throws here), text that is no number, zero or negative all
            // give 30.
            int seconds = Integer.parseInt(value.trim());
            return seconds > 0 ? seconds : DEFAULT_INTERVAL_SECONDS;
        } catch (Exception e) {
            return DEFAULT_INTERVAL_SECONDS;
        }
    }

    /** Sends the latest fix with the saved login; nothing while there is no fix or no login. */
    private void report() {
        String baseUrl = PreferencesUtils.getString(this, "DOMAIN");
        String username = PreferencesUtils.getString(this, "UserName");
        String password = PreferencesUtils.getString(this, "Pwd");
        BDLocation location = lastLocation;
        // An empty password is still sent; only a null one stops the report.
        if (location == null || TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(username)
                || password == null) {
            return;
        }
        // With no address in the fix, Position is sent empty.
        String address = location.getAddrStr() == null ? "" : location.getAddrStr();
        String url = baseUrl + Const.URL_RECEIVE_POSITION;
        // The application context: Ion drops callbacks for a service it cannot see running.
        reporting = Ion.with(getApplicationContext()).load(url)
                .setBodyParameter("UserName", username)
                .setBodyParameter("Pwd", password)
                .setBodyParameter("Longitude", String.valueOf(location.getLongitude()))
                .setBodyParameter("Latitude", String.valueOf(location.getLatitude()))
                .setBodyParameter("Position", address)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(reportTask);
        if (locationClient.isStarted()) {
            locationClient.stop();
        }
        // Null until the first report was sent.
        if (reporting != null) {
            reporting.cancel();
        }
        super.onDestroy();
    }
}
