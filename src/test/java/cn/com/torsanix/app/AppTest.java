package cn.com.torsanix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.com.torsanix.app.utils.PreferencesUtils;

import com.koushikdutta.ion.Ion;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        server = EdiServer.start(0);
        Ion.getDefault(app).configure().proxy("127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves what LoginActivity saves after a successful login. */
    protected void loggedInAs(String user, String pwd, String vid, String authority) {
        String[][] prefs = {{"UserName", user}, {"Pwd", pwd}, {"NodeAbbName", "示例物流"},
                {"PlatFormCode", "SL01"}, {"DOMAIN", "http://edi.example/"}, {"Vid", vid},
                {"Authority", authority}, {"MoreApply", "http://edi.example/more.html"}};
        for (String[] pref : prefs) {
            PreferencesUtils.putString(app, pref[0], pref[1]);
        }
    }

    protected void loggedIn() {
        loggedInAs("zhangsan", "123456", "V001", "1111111");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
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
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The first view of the given type under the root, depth first. */
    protected static <T extends View> T find(View root, Class<T> type) {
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

    /**
     * Runs what the test left on the main looper, among it ButterKnife's reset of its click
     * debounce (a static flag); else every later test's ButterKnife clicks are dropped.
     */
    @After
    public void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
