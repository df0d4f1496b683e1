package cn.com.torsanix.app.service;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.utils.PreferencesUtils;

import com.koushikdutta.ion.Ion;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class LbsServiceTest extends AppTest {

    @Test
    public void reportsTheCurrentFixEveryLocInterval() {
        loggedIn();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        // Ion logs each request it sends, with its address.
        Ion.getDefault(app).configure().setLogging("Ion", Log.VERBOSE);
        ServiceController<LbsService> service =
                Robolectric.buildService(LbsService.class, new Intent(app, LbsService.class)).create();

        service.startCommand(0, 1); // LocInterval unset: every 30 seconds
        waitSeconds(29);
        String first = "UserName=zhangsan&Pwd=123456&Longitude=121.47&Latitude=31.23&Position=";
        assertFalse(sent(first));
        waitSeconds(1);
        idleUntil(() -> sent(first));

        PreferencesUtils.putString(app, "LocInterval", "20");
        shadowOf(locations).simulateLocation(fix(32.04, 118.78));
        service.startCommand(0, 2); // started again by the next login
        waitSeconds(20);
        idleUntil(() -> sent("Longitude=118.78&Latitude=32.04"));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Whether a position report holding this text went to the server. */
    private static boolean sent(String text) {
        return ShadowLog.getLogsForTag("Ion").stream().anyMatch(log -> log.msg.contains("Executing request")
                && log.msg.contains("AppReceivePositionMessageJson?") && log.msg.contains(text));
    }
}
