/*
 * Drives the position-report service under Robolectric's paused main looper. It sets the interval
 * preference, gives the shadow location manager a fix, starts the service and advances the looper
 * clock to pin down when each report reaches the test server and what it carries. A second start
 * with the interval cleared checks the fallback period.
 */
package cn.com.torsanix.app.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.utils.PreferencesUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class LbsServiceTest extends AppTest {

    @Test
    public void reportsTheCurrentFixEveryLocInterval() {
        loggedIn();
        // The interval is in seconds, stored as a string. With 20, no report may exist at 19 s and
        // one must exist at 20 s.
        PreferencesUtils.putString(app, "LocInterval", "20");
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The last-known GPS fix is set before the service starts, so the first report can carry
        // it without any location update.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
        ServiceController<LbsService> service =
                Robolectric.buildService(LbsService.class, new Intent(app, LbsService.class)).create();
        service.startCommand(0, 1);
        waitSeconds(19);
        assertEquals(0, reports().size());
        waitSeconds(1);
        idleUntil(() -> reports().size() == 1);
        // The report carries the password among its parameters, an empty Position, and the
        // coordinates as decimal strings.
        assertEquals(Map.of("UserName", "zhangsan", "Pwd", "123456", "Longitude", "121.47", "Latitude", "31.23",
                "Position", ""), reports().get(0));
        assertNoPasswordInAddress();

        // A new fix replaces the last-known one, and the second report, 20 s later, must carry it.
        shadowOf(locations).simulateLocation(fix(32.04, 118.78));
        waitSeconds(20);
        idleUntil(() -> reports().size() == 2);
        assertEquals("118.78", reports().get(1).get("Longitude"));
        assertEquals("32.04", reports().get(1).get("Latitude"));

        // Started again by a login whose company gave no interval: every 30 seconds.
        PreferencesUtils.putString(app, "LocInterval", null);
        // A new start id on the same service must reschedule with the default period: no new
        // report by 29 s, the third at 30 s.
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

    /** The parameters of the position reports that the server got so far. */
    private List<Map<String, String>> reports() {
        // Keeps only calls to the position endpoint, in the order they were served, so index 0, 1
        // and 2 are the first, second and third reports.
        return server.served().stream().filter(call -> call.address.contains("AppReceivePositionMessageJson"))
                .map(call -> call.params).collect(Collectors.toList());
    }
}
