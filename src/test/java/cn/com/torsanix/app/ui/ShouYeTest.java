/*
 * Covers the home screen. It checks the seven tiles enabled by the authority string, the
 * back-twice and menu exits, and the refresh of region and scan-state lists with a progress
 * dialog. It also checks connecting a Bluetooth printer chosen in the device list, reconnecting on
 * the next start, connect failures and timeouts, and the more-applications web page. menu()
 * reaches each setting by clicking the settings button and calling the popup's item listener
 * directly. Tests that pick a printer call afterBackgroundTasks after home starts, so the screen's
 * own background tasks are done before the menu is used.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.DeviceListActivity;
import cn.com.torsanix.app.ui.activities.GengDuoYingYongActivity;
import cn.com.torsanix.app.ui.activities.HuanJieSaoMiaoActivity;
import cn.com.torsanix.app.ui.activities.LoginActivity;
import cn.com.torsanix.app.ui.activities.PaiSongLieBiaoActivity;
import cn.com.torsanix.app.ui.activities.QianShouActivity;
import cn.com.torsanix.app.ui.activities.ShouYeActivity;
import cn.com.torsanix.app.ui.activities.TiHuoLieBiaoActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongActivity;
import cn.com.torsanix.app.ui.activities.YunDanLuRuActivity;
import cn.com.torsanix.app.utils.PreferencesUtils;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class ShouYeTest extends AppTest {
    /**
     * Address of the paired printer, and also the value expected in the btmac preference after a
     * connect.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tilesOpenTheirScreensPerAuthority() {
        loggedInAs("lisi", "654321", "V002", "1010100");
        ShouYeActivity home = startHome();
        // The push service's log under the PushManager tag must show the configured key once home
        // starts.
        assertTrue(ShadowLog.getLogsForTag("PushManager").stream()
                .anyMatch(log -> log.msg.contains("apiKey=standin-push-key")));
        // In Authority's order: entry, sign, tracking, delivery, pickup, scan, more.
        int[] tiles = {R.id.yundan_Bt, R.id.yundan_Bt4, R.id.yundan_Bt6, R.id.yundan_Bt3, R.id.yundan_Bt2,
                R.id.yundan_Bt5, R.id.geng_duo_ying_yong};
        Class<?>[] screens = {YunDanLuRuActivity.class, QianShouActivity.class, YunDanGenZongActivity.class,
                PaiSongLieBiaoActivity.class, TiHuoLieBiaoActivity.class, HuanJieSaoMiaoActivity.class,
                GengDuoYingYongActivity.class};
        // A disabled tile must draw this grey at pixel (2, 2), and an enabled one must not.
        int grey = app.getColor(android.R.color.darker_gray);
        for (int i = 0; i < tiles.length; i++) {
            View tile = home.findViewById(tiles[i]);
            // Tile i is enabled when character i of the authority is '1', so 1010100 enables
            // entry, tracking and pickup only.
            boolean enabled = "1010100".charAt(i) == '1';
            // A touch down followed by up makes a tap, and a disabled tile must start nothing.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
            }
            Intent next = nextStarted(home);
            assertEquals(enabled ? screens[i].getName() : null, next == null ? null : next.getComponent().getClassName());
            Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
            tile.draw(new Canvas(drawn));
            assertEquals(!enabled, drawn.getPixel(2, 2) == grey);
        }
    }

    @Test
    public void backTwiceExitAndSwitchLeaveHome() {
        loggedIn();
        ShouYeActivity home = startHome();
        // The first back press only shows the exit hint, and the second one finishes.
        home.onBackPressed();
        assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = startHome();
        // Exit finishes with no next screen, while switch finishes and opens the login screen.
        menu(home, R.id.action_exit);
        assertTrue(home.isFinishing());
        assertNull(nextStarted(home));

        home = startHome();
        menu(home, R.id.action_switch);
        assertTrue(home.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void refreshSavesRegionsAndScanStates() {
        loggedIn();
        ShouYeActivity home = startHome();
        // Each list adds a line with its outcome, and both succeeding gives the all-success toast.
        assertEquals("更新城市列表中... (成功)\n更新扫描列表中... (成功)", refresh(home));
        assertEquals("更新完成,全部成功", ShadowToast.getTextOfLatestToast());
        assertTrue(PreferencesUtils.getString(app, "CityJson").contains("\"RegionName\":\"北京\""));
        assertTrue(PreferencesUtils.getString(app, "SaoMiaoJson").contains("\"DataName\":\"揽收\""));
        assertNoPasswordInAddress();

        // With the server stopped both requests fail, and the toast counts the two failures.
        server.stop();
        assertEquals("更新城市列表中... (失败)\n更新扫描列表中... (失败)", refresh(home));
        assertEquals("更新完成,2个失败。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printerConnectsFromSettingsAndAgainOnNextStart() throws Exception {
        bluetoothOn();
        loggedIn();
        // The controller is kept so the screen can be destroyed later, which must disconnect the
        // printer.
        ActivityController<ShouYeActivity> controller = Robolectric.buildActivity(ShouYeActivity.class).setup();
        ShouYeActivity home = controller.get();
        afterBackgroundTasks();
        menu(home, R.id.action_bluetooth);
        Intent pick = nextStarted(home);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView paired = devices.findViewById(R.id.paired_devices);
        // Paired devices are listed as the name, a newline, then the address.
        assertEquals("M30\n" + MAC, paired.getItemAtPosition(0));
        paired.performItemClick(null, 0, 0);
        // The device list's result is handed back by hand. On success the address is saved and the
        // printer reports connected.
        shadowOf(home).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        waitToast("蓝牙连接成功");
        assertEquals(MAC, PreferencesUtils.getString(app, "btmac"));
        assertTrue(app.getiPrinter().isConnected());

        // With a printer connected, the menu asks before replacing it, and confirming opens the
        // device list again.
        menu(home, R.id.action_bluetooth);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("蓝牙打印机已经连接,是否更换打印机?", shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's click handling before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DeviceListActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Destroying home disconnects the printer.
        controller.pause().stop().destroy();
        assertFalse(app.getiPrinter().isConnected());
        // Robolectric gives every device one socket, closed now; a real device opens a new one.
        ShadowBluetoothDevice.reset();
        ShadowToast.reset();
        // A new home screen reconnects to the saved address without any menu action.
        startHome();
        waitToast("蓝牙连接成功");
        assertTrue(app.getiPrinter().isConnected());
    }

    @Test
    public void printerConnectFailsOrTimesOut() throws Exception {
        // Without Bluetooth support the menu item only shows a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        loggedIn();
        menu(startHome(), R.id.action_bluetooth);
        assertEquals("没有蓝牙模块", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Holding the device's socket lets the test block its connect.
        BluetoothSocket socket = bluetoothOn().createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShouYeActivity home = startHome();
        afterBackgroundTasks();
        menu(home, R.id.action_bluetooth);
        Intent pick = nextStarted(home);
        Intent chosen = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC);
        // blockConnect holds connect() so that only the screen's timeout can end the attempt.
        shadowOf(socket).blockConnect();
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, chosen);
        idleUntil(socket::isConnected); // connect() has begun and waits
        // Ten seconds of main-looper time reach the connect timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("蓝牙连接超时", ShadowToast.getTextOfLatestToast());
        // The timeout closed the socket, so the next attempt fails.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, chosen);
        waitToast("蓝牙连接失败");
        // Neither the timed-out nor the failed attempt saved an address.
        assertNull(PreferencesUtils.getString(app, "btmac"));
    }

    @Test
    public void moreApplicationsShowsTheSavedPageWithAWayBack() {
        loggedIn();
        GengDuoYingYongActivity more = Robolectric.buildActivity(GengDuoYingYongActivity.class).setup().get();
        WebView web = more.findViewById(R.id.webView);
        // The page loaded is the MoreApply URL saved at login.
        assertEquals("http://edi.example/more.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).setCanGoBack(true);
        // The back button goes back in the page history while history exists. Without history,
        // back finishes the screen.
        more.findViewById(R.id.fanhui).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(more.isFinishing());
        shadowOf(web).setCanGoBack(false);
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    private static ShouYeActivity startHome() {
        return Robolectric.buildActivity(ShouYeActivity.class).setup().get();
    }

    /** Opens the settings menu and picks an item. */
    private static void menu(ShouYeActivity home, int item) {
        shadowOf(Looper.getMainLooper()).idle(); // lets ButterKnife take the next click
        home.findViewById(R.id.shezhi_imbt).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item listener directly with the menu item, the same path a tap on that item
        // takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Refreshes the lists from the settings menu; returns the progress text at the end. */
    private static String refresh(ShouYeActivity home) {
        menu(home, R.id.action_refresh);
        // The refresh shows a progress dialog, whose progress reaches 2 when both lists are done.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> progress.getProgress() == 2);
        String text = shadowOf(progress).getMessage().toString();
        assertTrue(progress.isShowing());
        // The dialog stays open one more second after finishing, then closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
        return text;
    }

    /** Bluetooth on, with the printer paired. */
    private static BluetoothDevice bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("M30");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        return printer;
    }

    /** Waits for the AsyncTasks started so far (they run one after another) and their results. */
    private static void afterBackgroundTasks() throws Exception {
        // AsyncTask's serial executor runs tasks in order, so a marker queued last completes only
        // after every earlier task. Idling the looper then delivers their results.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // The ten-second limit makes a stuck task fail the test instead of hanging it.
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
