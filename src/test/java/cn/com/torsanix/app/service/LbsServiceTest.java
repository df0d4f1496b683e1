package cn.com.torsanix.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class LbsServiceTest extends AppTest {

    @Test
    public void reportsTheCurrentFixEveryLocInterval() {
        loggedIn();
        PreferencesUtils.putString(app, "LocInterval", "20");
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        // Ion logs each request it sends, with its address.
        Ion.getDefault(app).configure().setLogging("Ion", Log.VERBOSE);
        ServiceController<LbsService> service =
                Robolectric.buildService(LbsService.class, new Intent(app, LbsService.class)).create();
        service.startCommand(0, 1);
        waitSeconds(19);
        assertEquals(0, reports().size());
        waitSeconds(1);
        idleUntil(() -> reports().size() == 1);
        assertTrue(reports().get(0).contains("?UserName=zhangsan&Pwd=123456&Longitude=121.47&Latitude=31.23&Position="));

        shadowOf(locations).simulateLocation(fix(32.04, 118.78));
        waitSeconds(20);
        idleUntil(() -> reports().size() == 2);
        assertTrue(reports().get(1).contains("&Longitude=118.78&Latitude=32.04&"));

        // Started again by a login whose company gave no interval: every 30 seconds.
        PreferencesUtils.putString(app, "LocInterval", null);
        service.startCommand(0, 2);
        waitSeconds(29);
        assertEquals(2, reports().size());
        waitSeconds(1);
        idleUntil(() -> reports().size() == 3);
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

    /** The position reports sent to the server so far, as Ion logged them. */
    private static List<String> reports() {
        return ShadowLog.getLogsForTag("Ion").stream().map(log -> log.msg)
                .filter(msg -> msg.contains("Executing request") && msg.contains("AppReceivePositionMessageJson?"))
                .collect(Collectors.toList());
    }
}
