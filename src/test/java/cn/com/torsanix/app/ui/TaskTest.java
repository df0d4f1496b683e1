/*
 * Tests the pickup and delivery task screens against the test server. The paged lists load 20 rows
 * a page: pulling at the end loads more, pulling at the top reloads the first page, and returning
 * to a list reloads it. The task screens step through start, arrive and finish once a location fix
 * exists, open map and dialer intents, and refuse a step out of order. pull makes a real drag on
 * the swipe layout, and settle waits for earlier AsyncTasks, so counts checked after it are final.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.PaiSongActivity;
import cn.com.torsanix.app.ui.activities.PaiSongLieBiaoActivity;
import cn.com.torsanix.app.ui.activities.QianShouActivity;
import cn.com.torsanix.app.ui.activities.TiHuoActivity;
import cn.com.torsanix.app.ui.activities.TiHuoLieBiaoActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Pickup and delivery tasks: the paged lists, the task screens and their actions. */
public class TaskTest extends AppTest {

    @Test
    public void pickupListPagesRefreshesAndReloadsOnReturn() {
        loggedIn();
        ActivityController<TiHuoLieBiaoActivity> c = Robolectric.buildActivity(TiHuoLieBiaoActivity.class).setup();
        ListView list = c.get().findViewById(R.id.lisvt);
        // Pages hold 20 rows, so two more pulls give 40 and then 45 when the last page has 5.
        idleUntil(() -> list.getCount() == 20);
        assertEquals("提货单号：TH000001", rowText(list, 0, R.id.code_textView));
        pull(c.get(), list, -1);
        idleUntil(() -> list.getCount() == 40);
        pull(c.get(), list, -1);
        idleUntil(() -> list.getCount() == 45);
        assertEquals("提货单号：TH000045", rowText(list, 44, R.id.code_textView));
        // A pull past the last row shows the no-data toast, and a further pull must leave 45 rows.
        pull(c.get(), list, -1);
        waitToast("未能查询到相关数据!");
        pull(c.get(), list, -1);
        settle();
        assertEquals(45, list.getCount());
        // Pulling at the top reloads only the first page, dropping to 20, and paging then restarts
        // from page two.
        pull(c.get(), list, 1);
        idleUntil(() -> list.getCount() == 20);
        pull(c.get(), list, -1);
        idleUntil(() -> list.getCount() == 40);

        shadowOf(list).performItemClick(1);
        Intent open = nextStarted(c.get());
        assertEquals(TiHuoActivity.class.getName(), open.getComponent().getClassName());
        // The second row opens task P0002, so ids follow row order.
        assertEquals("P0002", open.getStringExtra("id"));
        // Coming back to the list on resume reloads the first page.
        c.pause().resume();
        idleUntil(() -> list.getCount() == 20);
        c.pause().resume();
        pull(c.get(), list, -1);
        settle();
        int n = list.getCount();
        // Rows stay in order with no gap or repeat: row n shows TH followed by n padded to six
        // digits, so 40 gives TH000040.
        assertEquals(String.format("提货单号：TH%06d", n), rowText(list, n - 1, R.id.code_textView));
    }

    @Test
    public void pickupTaskStepsWithFixAndOpensMapAndDialer() throws Exception {
        loggedIn();
        TiHuoActivity a = task(TiHuoActivity.class, "P0001");
        View start = a.findViewById(R.id.start_button), arrive = a.findViewById(R.id.arrive_button),
                finish = a.findViewById(R.id.finish_button);
        // Without a fix only start is enabled and the address view shows the failure text. Start
        // then asks the user to wait for a location.
        idleUntil(() -> start.isEnabled());
        assertEquals("TH000001", text(a, R.id.code_textView));
        assertFalse(arrive.isEnabled() || finish.isEnabled());
        assertEquals("位置获取失败", text(a, R.id.current_address_textView));
        start.performClick();
        assertEquals("正在定位中，请稍后", ShadowToast.getTextOfLatestToast());

        // Tapping the address opens a geo URI with the encoded address as the query, and tapping
        // the phone opens the dialer.
        a.findViewById(R.id.address_textView).performClick();
        assertEquals("geo:0,0?q=" + Uri.encode("上海市浦东新区张江路100号"),
                nextStarted(a).getDataString());
        a.findViewById(R.id.driver_phone).performClick();
        Intent dial = nextStarted(a);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());

        // A fix arriving after the failure lets start go through. Each step then disables itself
        // and enables the next.
        gpsFix(false);
        idleUntil(() -> true);
        start.performClick();
        idleUntil(() -> arrive.isEnabled());
        assertFalse(start.isEnabled());
        arrive.performClick();
        idleUntil(() -> finish.isEnabled());
        finish.performClick();
        idleUntil(a::isFinishing);
        // The task's state after finishing is read straight from the server.
        assertTrue(call("AppGetVehTaskJson", "WBMid", "P0001").contains("\"WBMState\":\"已完成\""));
    }

    @Test
    public void pickupTaskShowsTimeAndRefusedStep() throws Exception {
        loggedIn();
        gpsFix(true);
        TiHuoActivity a = task(TiHuoActivity.class, "P0002");
        View arrive = a.findViewById(R.id.arrive_button);
        idleUntil(() -> arrive.isEnabled());
        // Task P0002 is already running, and the timer must show one minute and 30 to 49 seconds.
        assertTrue(text(a, R.id.chronometer).matches("01:[34]\\d"));
        // Sending arrive to the server directly makes the screen's own arrive out of order, so it
        // is refused and the screen stays open.
        call("AppReceiveVehTaskTrackJson", "WBMid", "P0002", "TrackType", "arrive");
        arrive.performClick();
        waitToast("操作顺序有误，当前应完成!");
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickupStepSentBeforeTheScreenIsDestroyedStillCounts() throws Exception {
        loggedIn();
        gpsFix(true);
        ActivityController<TiHuoActivity> c = Robolectric.buildActivity(TiHuoActivity.class,
                new Intent(app, TiHuoActivity.class).putExtra("id", "P0001")).setup();
        View start = c.get().findViewById(R.id.start_button);
        idleUntil(() -> start.isEnabled());
        start.performClick();
        // The screen is destroyed while the start step is still in flight, and the request must
        // still reach the server.
        c.pause().stop().destroy();
        idleUntil(() -> server.served().stream().anyMatch(call -> call.address.contains("AppReceiveVehTaskTrackJson")));
        // Half a second of real time lets a late response arrive, and no toast may come from the
        // destroyed screen.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(0, ShadowToast.shownToastCount());
        // The server recorded the step, so arrive is now the operation it lists for the task.
        assertTrue(call("AppGetVehTaskJson", "WBMid", "P0001").contains("\"Operation\":\"arrive\""));
    }

    @Test
    public void deliveryListPagesAndOpensTask() throws Exception {
        loggedIn();
        ActivityController<PaiSongLieBiaoActivity> c = Robolectric.buildActivity(PaiSongLieBiaoActivity.class).setup();
        ListView list = c.get().findViewById(R.id.tvpa);
        // Three delivery tasks fit on one page, and a pull at the end finds no more.
        idleUntil(() -> list.getCount() == 3);
        assertEquals("未派送", rowText(list, 0, R.id.status_textView));
        assertEquals("派送中", rowText(list, 1, R.id.status_textView));
        pull(c.get(), list, -1);
        waitToast("未能查询到相关数据!");

        // Starting S0001 on the server and then pulling at the top must show it as in progress.
        call("AppReceiveVehTaskTrackJson", "WBMid", "S0001", "TrackType", "start");
        pull(c.get(), list, 1);
        idleUntil(() -> "派送中".equals(rowText(list, 0, R.id.status_textView)));
        shadowOf(list).performItemClick(2);
        Intent open = nextStarted(c.get());
        assertEquals(PaiSongActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("S0003", open.getStringExtra("id"));
        // Resume reloads, and a pull then finds no more, leaving three rows.
        c.pause().resume();
        pull(c.get(), list, -1);
        settle();
        assertEquals(3, list.getCount());
        assertNoPasswordInAddress();
    }

    @Test
    public void deliveryTaskListsWaybillsAndSteps() throws Exception {
        loggedIn();
        PaiSongActivity a = task(PaiSongActivity.class, "S0001");
        ListView list = a.findViewById(R.id.listView);
        // The first page shows 21 rows. One pull brings the list to 24, and another adds nothing.
        idleUntil(() -> list.getCount() == 21);
        assertEquals("PS000001", text(a, R.id.code_textViews));
        assertEquals("23", text(a, R.id.polls_textView));
        pull(a, list, -1);
        idleUntil(() -> list.getCount() == 24);
        pull(a, list, -1);
        settle();
        assertEquals(24, list.getCount());

        // Tapping a waybill offers a choice. Item 0 opens signing with the recipient, and item 1
        // opens tracking without one.
        for (int which = 0; which < 2; which++) {
            shadowOf(list).performItemClick(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
            Intent open = nextStarted(a);
            assertEquals((which == 0 ? QianShouActivity.class : YunDanGenZongActivity.class).getName(),
                    open.getComponent().getClassName());
            assertEquals("SL10000001", open.getStringExtra("wbcode"));
            assertEquals(which == 0 ? "李明" : null, open.getStringExtra("person"));
        }
        // The map button is tapped in a real child view, so the list scrolls until position 1 is
        // the first child, and child 0 is then row 1.
        list.setSelection(1);
        idleUntil(() -> list.getFirstVisiblePosition() == 1);
        list.getChildAt(0).findViewById(R.id.map_button).performClick();
        assertEquals("geo:0,0?q=" + Uri.encode("北京市2区建设路1号"), nextStarted(a).getDataString());

        // The screen keeps locating: a fix that comes after a failed first one still counts.
        gpsFix(false);
        idleUntil(() -> true);
        // Completing start must not change the waybill list.
        View start = a.findViewById(R.id.start_button), finish = a.findViewById(R.id.finish_button);
        start.performClick();
        idleUntil(() -> finish.isEnabled());
        settle();
        assertEquals(24, list.getCount());
        finish.performClick();
        idleUntil(a::isFinishing);
        assertTrue(call("AppGetVehTaskJson", "WBMid", "S0001").contains("\"WBMState\":\"已完成\""));
    }

    /**
     * Opens a task screen with the given id extra.
     */
    private <T extends Activity> T task(Class<T> type, String id) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra("id", id)).setup().get();
    }

    /**
     * Builds a fresh row from the adapter, so positions off screen can be read too.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its top (direction 1) or end (-1), then drags a finger down or up. */
    private static void pull(Activity a, ListView list, int direction) {
        // Scrolling first puts the list at the edge that the drag pulls from.
        list.setSelection(direction > 0 ? 0 : list.getCount() - 1);
        idleUntil(() -> true);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefreshLayout);
        // Starts 10 px inside the edge and moves 30 px in each of 10 steps, 300 px in all, over
        // 100 ms, then lifts at 120 ms.
        float y = direction > 0 ? 10 : swipe.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            y += direction * 30;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y, 0));
    }

    /** Returns once every AsyncTask started before has run and posted its result. */
    private static void settle() {
        // execute() uses the serial executor, so this empty task runs only after every task queued
        // before it. Its status turns FINISHED when its result is posted on the main looper.
        AsyncTask<Void, Void, Void> marker = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        idleUntil(() -> marker.getStatus() == AsyncTask.Status.FINISHED);
    }
}
