package cn.com.torsanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.torsanix.app.utils.PreferencesUtils;

import com.koushikdutta.ion.Ion;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import butterknife.internal.DebouncingOnClickListener;

import standin.EdiServer;

/**
 * Base of the app's tests: starts the stand-in web service and points Ion's proxy at it, so the
 * app's own addresses reach this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MyApplication app;
    protected EdiServer server;

    @Before
    public void startServer() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The port is read back from the server rather than fixed.
        server = EdiServer.start(0);
        // Every Ion request goes through this server as proxy, so the app's own host names reach
        // it unchanged.
        Ion.getDefault(app).configure().proxy("127.0.0.1", server.getPort());
        // ButterKnife's click debounce is a static flag, reset only by a post that a test may
        // have left on the main looper: without this, later tests' clicks would be dropped.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves what LoginActivity saves after a successful login. */
    protected void loggedInAs(String user, String pwd, String vid, String authority) {
        // The same keys BaseActivity reads; DOMAIN ends in "/" like BASE_URL. Call before the
        // activity is built, as BaseActivity reads them only in onCreate.
        String[][] prefs = {{"UserName", user}, {"Pwd", pwd}, {"NodeAbbName", "示例物流"},
                {"PlatFormCode", "SL01"}, {"DOMAIN", "http://edi.example/"}, {"Vid", vid},
                {"Authority", authority}, {"MoreApply", "http://edi.example/more.html"}};
        for (String[] pref : prefs) {
            PreferencesUtils.putString(app, pref[0], pref[1]);
        }
    }

    protected void loggedIn() {
        // The same user and password that call() sends, so both ways act as one account.
        loggedInAs("zhangsan", "123456", "V001", "1111111");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Real time passes between idles, so work on other threads can post its results; idle runs
        // only what is already posted.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected static void waitToast(String text) {
        // Only the latest toast counts; equals on the expected text also copes with no toast at
        // all (null).
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes one intent off the queue; null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first view of the given type under the root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Gives the location stand-in a GPS fix: as the last known one, or as a new fix. */
    protected void gpsFix(boolean lastKnown) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (lastKnown) {
            // Last known: what getLastKnownLocation returns. Otherwise delivered to registered
            // listeners, so the screen must have asked for updates first.
            shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        } else {
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** A plain form POST to the service through the proxy, as zhangsan; the answer's text. */
    protected String call(String name, String... params) throws IOException {
        StringBuilder form = new StringBuilder("UserName=zhangsan&Pwd=123456");
        // Name and value pairs, not URL-encoded: an odd count throws
        // ArrayIndexOutOfBoundsException, and values holding & or = must come encoded.
        for (int i = 0; i < params.length; i += 2) {
            form.append('&').append(params[i]).append('=').append(params[i + 1]);
        }
        URL url = new URL("http://edi.example/webservice/public/ediappservice.asmx/" + name);
        // Through an HTTP proxy the full address is sent to it, so the host name needs no DNS
        // lookup.
        HttpURLConnection http = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort())));
        // Writing a body turns the request into a POST.
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so a 4xx or 5xx answer fails the
        // test.
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the tracking query (AppExchange) answers for the waybill now. */
    protected JSONObject serverTracking(String wbcode) throws IOException, JSONException {
        // Throws JSONException when the answer is not JSON or holds no AppExchange object.
        return new JSONObject(call("AppGetWaybillTrackJson", "WBCode", wbcode)).getJSONObject("AppExchange");
    }

    /** Fails when a call served so far carried the password in its address. */
    protected void assertNoPasswordInAddress() {
        for (EdiServer.Served call : server.served()) {
            // The address is the failure message, naming the call that carried it.
            assertFalse(call.address, call.address.contains("Pwd="));
        }
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // ClassCastException when the id is not a TextView; NullPointerException when it is not
        // found.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the photo button and item of its chooser dialog (0 camera, 1 album); gives the
     *  intent the screen started. */
    protected static Intent choosePhoto(Activity activity, int buttonId, int item) {
        activity.findViewById(buttonId).performClick();
        // The item index within the chooser's list; the click must open the dialog at once, as the
        // latest one is taken.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextStarted(activity);
    }

    /** Takes a photo as the camera app would: writes a JPEG of that size and EXIF orientation to
     *  the file the capture intent names, then feeds RESULT_OK back. */
    protected static void takePhoto(Activity activity, int buttonId, int width, int height, int orientation)
            throws IOException {
        Intent capture = choosePhoto(activity, buttonId, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent must carry EXTRA_OUTPUT as a file Uri whose path is the photo file.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), width, height, orientation);
        // No data intent: with EXTRA_OUTPUT the photo comes back only in the file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** A plain JPEG of that size, with that EXIF orientation. */
    protected static void writeJpeg(File file, int width, int height, int orientation) throws IOException {
        // An all-black image; TYPE_INT_RGB has no alpha, which the JPEG writer needs.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The orientation tag is added after writing; EXIF values run 1 to 8, 6 meaning turned 90°
        // clockwise.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }
}
