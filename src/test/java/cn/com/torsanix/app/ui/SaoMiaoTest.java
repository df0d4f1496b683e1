/*
 * Exercises the stage-scan flow. The states screen fills a grid of scan states from the server or
 * from the saved JSON, remembers the type chosen in its spinner, and opens the scan screen with
 * the chosen state code and type. The scan screen collects codes with counts, rejects duplicates
 * and bad counts, keeps its entries across recreation and submits them. Afterwards the server must
 * hold one new track per submitted waybill. add and submit clear the toast record first, so each
 * toast check sees only what that action showed.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.HuanJieSaoMiao;
import cn.com.torsanix.app.ui.activities.HuanJieSaoMiaoActivity;
import cn.com.torsanix.app.ui.activities.YunDanWuLiaoSaoMiaoActivity;
import cn.com.torsanix.app.utils.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SaoMiaoTest extends AppTest {

    @Test
    public void statesGridOpensGoodsScanOfTheRememberedType() {
        loggedIn();
        // The first start fetches six states from the server and saves the response under
        // SaoMiaoJson.
        AdapterView<?> grid = start(new Intent()).findViewById(R.id.gridView);
        idleUntil(() -> grid.getCount() == 6);
        String saved = PreferencesUtils.getString(app, "SaoMiaoJson");
        assertTrue(saved.contains("揽收"));
        assertNoPasswordInAddress();

        // the saved states are used (not the server's six), sorted by SeqNo
        PreferencesUtils.putString(app, "SaoMiaoJson", "{\"AppExchange\":{\"ReturnMsg\":\"成功\",\"ScanStateEntity\":["
                + "{\"DataCode\":\"05\",\"DataName\":\"到站\",\"SeqNo\":5},{\"DataCode\":\"02\",\"DataName\":\"入库\",\"SeqNo\":2}]}}");
        // With two saved states, at SeqNo 5 and 2, the grid must show the SeqNo 2 entry first even
        // though it comes second in the JSON.
        HuanJieSaoMiaoActivity states = start(new Intent());
        ((Spinner) states.findViewById(R.id.spinner)).setSelection(1);
        // The spinner choice is saved as SaoMiaoPosition, and a new screen must restore position
        // 1.
        idleUntil(() -> PreferencesUtils.getInt(app, "SaoMiaoPosition", 0) == 1);
        states = start(new Intent());
        assertEquals(1, ((Spinner) states.findViewById(R.id.spinner)).getSelectedItemPosition());
        AdapterView<?> sorted = states.findViewById(R.id.gridView);
        idleUntil(() -> sorted.getCount() == 2);
        assertEquals("入库", ((HuanJieSaoMiao) sorted.getItemAtPosition(0)).getDataName());
        // Position 1 after sorting is the SeqNo 5 state, so the scan opens with State 05. Spinner
        // position 1 gives ScanType B.
        sorted.performItemClick(null, 1, 0);
        Intent opened = nextStarted(states);
        assertEquals("05", opened.getStringExtra("State"));
        assertEquals("B", opened.getStringExtra("ScanType"));

        // goods: the count stays 1 and is not shown
        gpsFix(true);
        YunDanWuLiaoSaoMiaoActivity scan = Robolectric.buildActivity(YunDanWuLiaoSaoMiaoActivity.class, opened)
                .setup().get();
        // For type B the count field is disabled, so add passes no count and the row's count text
        // stays empty.
        assertFalse(scan.findViewById(R.id.count_editText).isEnabled());
        add(scan, "GD0001", null);
        ListView list = scan.findViewById(R.id.listView);
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.count_textView));
        submit(scan, "成功");
    }

    @Test
    public void waybillScanAddsATrackPerWaybill() throws Exception {
        loggedIn();
        // An unknown ScanType makes the screen toast and finish during setup.
        Activity unknown = Robolectric.buildActivity(YunDanWuLiaoSaoMiaoActivity.class,
                new Intent().putExtra("State", "02").putExtra("ScanType", "X")).setup().get();
        assertEquals("未知扫描类型", ShadowToast.getTextOfLatestToast());
        assertTrue(unknown.isFinishing());

        ActivityController<YunDanWuLiaoSaoMiaoActivity> screen = Robolectric.buildActivity(
                YunDanWuLiaoSaoMiaoActivity.class, new Intent().putExtra("State", "02").putExtra("ScanType", "M")).setup();
        YunDanWuLiaoSaoMiaoActivity scan = screen.get();
        gpsFix(false); // after a failed first fix
        idleUntil(() -> "".equals(text(scan.getWindow().getDecorView(), R.id.current_address_textView)));
        // Submitting with no entries is refused with a toast.
        submit(scan, "您还未添加订单");
        add(scan, "SL10000004", "3");
        // After a successful add the count field is reset to 1, ready for the next code.
        assertEquals("1", text(scan.getWindow().getDecorView(), R.id.count_editText));
        // A repeated code is refused even with a different count, and the first entry keeps its
        // count of 3.
        add(scan, "SL10000004", "2");
        assertEquals("不能添加相同的运单号！", ShadowToast.getTextOfLatestToast());
        // An 11-digit count fails the count check.
        add(scan, "SL10000006", "12345678901");
        assertEquals("件数不正确！", ShadowToast.getTextOfLatestToast());
        add(scan, "SL10000006", "1");
        // Recreating the activity, as on rotation, must keep both entries and their counts.
        YunDanWuLiaoSaoMiaoActivity turned = screen.recreate().get(); // the entries stay
        ListView list = turned.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("3", text(list.getAdapter().getView(0, null, list), R.id.count_textView));
        // Long-pressing row 1 asks for confirmation, and the positive button deletes that entry,
        // leaving one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> list.getCount() == 1);
        submit(turned, "成功");
        assertTrue(turned.isFinishing());

        // Only SL10000004 was submitted. Its newest track holds the state's name, and its memo
        // holds the count; SL10000006 must have a single track.
        JSONArray tracks = serverTracking("SL10000004").getJSONArray("AppWaybillTrackEntity");
        JSONObject last = tracks.getJSONObject(tracks.length() - 1);
        assertEquals("入库", last.getString("TrackType"));
        assertEquals("环节扫描，件数3", last.getString("TrackMemo"));
        assertEquals(1, serverTracking("SL10000006").getJSONArray("AppWaybillTrackEntity").length());
    }

    private HuanJieSaoMiaoActivity start(Intent intent) {
        return Robolectric.buildActivity(HuanJieSaoMiaoActivity.class, intent.setClass(app, HuanJieSaoMiaoActivity.class))
                .setup().get();
    }

    /** Types a code (and a count, unless null) and presses add. */
    private static void add(Activity scan, String code, String count) {
        // Clears earlier toasts so that a check after add sees only toasts from this click.
        ShadowToast.reset();
        ((EditText) scan.findViewById(R.id.yundanhao_editText)).setText(code);
        if (count != null) {
            ((EditText) scan.findViewById(R.id.count_editText)).setText(count);
        }
        scan.findViewById(R.id.add_button).performClick();
    }

    /**
     * The toast is cleared first, so waitToast can only match a toast this submit produced.
     */
    private static void submit(Activity scan, String toast) {
        ShadowToast.reset();
        scan.findViewById(R.id.submit_button).performClick();
        waitToast(toast);
    }
}
