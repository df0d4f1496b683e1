/*
 * Tests the waybill entry form (YunDanLuRuActivity) and the screens it opens: customer and city
 * pickers, number search, scanner, Bluetooth device list and goods linking. Before each test it
 * logs in and builds a fresh form in luRu. Screens opened from a form are built with next(), which
 * stores the starting intent in request. back() then returns the closed screen's result against
 * that stored intent, so each next() must come before the back() for the same screen. Where no
 * picker needs to be driven, choose() feeds results directly, and click() runs the main looper
 * after each tap so that posted work finishes before the next check.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.CityListActivity;
import cn.com.torsanix.app.ui.activities.DeviceListActivity;
import cn.com.torsanix.app.ui.activities.HuoDanGuanLianActicity;
import cn.com.torsanix.app.ui.activities.KeHuActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongActivity;
import cn.com.torsanix.app.ui.activities.YunDanHaoActivity;
import cn.com.torsanix.app.ui.activities.YunDanLuRuActivity;
import cn.com.torsanix.app.utils.PreferencesUtils;

import com.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Waybill entry, waybill search, scanning a number, label printing and goods link. */
public class YunDanLuRuTest extends AppTest {

    /**
     * The printer address; it is used both for the bonded device and for the "btmac" preference
     * the form should store.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";

    /**
     * Rebuilt before every test, so no state carries over between tests.
     */
    private YunDanLuRuActivity luRu;
    /** The intent the last screen opened by next() was started with. */
    private Intent request;

    @Before
    public void openEntry() {
        // Login comes before the form is built, since the form reads the session when it is
        // created.
        loggedIn();
        luRu = Robolectric.buildActivity(YunDanLuRuActivity.class).setup().get();
    }

    @Test
    public void newWaybillIsSavedWithPickedCustomerAndDestination() {
        click(luRu, R.id.kehu_item);
        KeHuActivity keHu = next(luRu, KeHuActivity.class);
        // Waits for the six customers before searching; the search then leaves the single row that
        // pick() expects.
        list(keHu, 6);
        type(keHu, R.id.search_edittext, "南方");
        click(keHu, R.id.search_button);
        pick(keHu, list(keHu, 1), "南方食品");

        click(luRu, R.id.mudidi_item);
        CityListActivity city = next(luRu, CityListActivity.class);
        // Loading the cities also caches them under the "CityJson" preference, which is checked
        // just below.
        ListView cities = list(city, 12);
        assertEquals("北京", row(cities, 0));
        assertEquals("成都", row(cities, 1));
        assertNotNull(PreferencesUtils.getString(app, "CityJson"));
        // The filter also accepts letters: "SH" leaves 2 rows, while the character search below
        // leaves 1.
        type(city, R.id.search_edittext, "SH");
        assertEquals(2, cities.getCount());
        type(city, R.id.search_edittext, "上");
        pick(city, list(city, 1), "上海");

        assertEquals("南方食品", text(luRu, R.id.login_edt6));
        // An empty number lets the server assign one; here it hands out SL10000031.
        save("", "2");
        waitToast("成功");
        assertEquals("SL10000031", text(luRu, R.id.login_edt1));
        // A saved waybill locks its number and destination and hides save, while print and goods
        // link become available.
        assertFalse(luRu.findViewById(R.id.login_edt1).isEnabled());
        assertFalse(luRu.findViewById(R.id.mudidi_item).isEnabled());
        assertEquals(View.GONE, luRu.findViewById(R.id.baocun).getVisibility());
        assertTrue(luRu.findViewById(R.id.dayin).isEnabled());
        assertTrue(luRu.findViewById(R.id.huodan).isEnabled());

        // The server keeps it: the search lists it first; the next entry starts with its customer.
        click(luRu, R.id.yundan_cha_xun);
        // The search screen's default list holds 20 recent numbers, newest first.
        ListView recent = list(next(luRu, YunDanHaoActivity.class), 20);
        assertEquals("SL10000031", row(recent, 0));
        // A new form starts with the customer used in the last save.
        YunDanLuRuActivity again = Robolectric.buildActivity(YunDanLuRuActivity.class).setup().get();
        assertEquals("南方食品", text(again, R.id.login_edt6));
        assertNoPasswordInAddress();
    }

    @Test
    public void incompleteOrExistingWaybillIsRefused() {
        choose();
        // Empty pieces fail validation before any request, so the toast is read without waiting
        // and no dialog is shown.
        save("SL10000001", "");
        assertEquals("您还有信息未完善", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Focus is moved elsewhere first, so the later assert proves the duplicate refusal returns
        // focus to the number field.
        luRu.findViewById(R.id.login_edt5).requestFocus();
        save("SL10000001", "1");
        waitToast("单号已存在!");
        assertTrue(luRu.findViewById(R.id.login_edt1).hasFocus());
        assertTrue(luRu.findViewById(R.id.baocun).isEnabled());
    }

    @Test
    public void foundWaybillFillsTheFormUntilCleared() {
        click(luRu, R.id.yundan_cha_xun);
        YunDanHaoActivity hao = next(luRu, YunDanHaoActivity.class);
        assertEquals("SL10000030", row(list(hao, 20), 0));
        click(hao, R.id.search_button);
        // An empty search is refused at once with a toast and no request.
        assertEquals("搜索不能为空！", ShadowToast.getTextOfLatestToast());
        // The partial number matches 10 waybills, and SL10000029 is the first of them.
        type(hao, R.id.search_edittext, "SL1000002");
        click(hao, R.id.search_button);
        pick(hao, list(hao, 10), "SL10000029");

        // Each expected value is paired by index with the field in ids: number, customer,
        // destination, pieces, weight, volume, creator, creation time.
        String[] shown = {"SL10000029", "东方服饰", "杭州", "2", "82.5", "2.90", "zhangsan", "2025-06-01 12:50:00"};
        int[] ids = {R.id.login_edt1, R.id.login_edt6, R.id.login_edt2, R.id.login_edt3, R.id.login_edt4,
                R.id.login_edt5, R.id.login_edt7, R.id.login_edt8};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(luRu, ids[i]));
        }
        // A found waybill cannot be edited or saved again, and the creator row is shown.
        assertFalse(luRu.findViewById(R.id.login_edt3).isEnabled());
        assertFalse(luRu.findViewById(R.id.baocun).isEnabled());
        assertEquals(View.VISIBLE, luRu.findViewById(R.id.chuan_jian_ren_item).getVisibility());

        click(luRu, R.id.clear_button);
        // Clearing asks for confirmation; the positive button is pressed and the looper then run
        // so the clear takes effect.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(luRu, R.id.login_edt1));
        assertEquals("", text(luRu, R.id.login_edt2));
        // Clearing empties the waybill fields but keeps the customer, and print is disabled again.
        assertEquals("东方服饰", text(luRu, R.id.login_edt6));
        assertTrue(luRu.findViewById(R.id.login_edt3).isEnabled());
        assertTrue(luRu.findViewById(R.id.baocun).isEnabled());
        assertFalse(luRu.findViewById(R.id.dayin).isEnabled());

        // A message's "search" extra searches at once.
        Intent fromMessage = new Intent(app, YunDanLuRuActivity.class).putExtra("search", "SL10000007");
        // The "search" extra makes the new form open the search screen at once, which lists the
        // one match.
        YunDanLuRuActivity other = Robolectric.buildActivity(YunDanLuRuActivity.class, fromMessage).setup().get();
        assertEquals("SL10000007", row(list(next(other, YunDanHaoActivity.class), 1), 0));
        assertNoPasswordInAddress();
    }

    @Test
    public void scannedCodeFillsTheNumberField() {
        scan(luRu, "SL10000007");
        assertEquals("SL10000007", text(luRu, R.id.login_edt1));
        // The tracking screen uses the same scan button id, so the same helper works for it.
        YunDanGenZongActivity genZong = Robolectric.buildActivity(YunDanGenZongActivity.class).setup().get();
        scan(genZong, "SL10000008");
        assertEquals("SL10000008", text(genZong, R.id.gengzongET));
    }

    @Test
    public void labelsArePrintedOnTheChosenPrinter() throws IOException {
        choose();
        // Three pieces are saved, so three labels are expected.
        save("", "3");
        waitToast("成功");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice(MAC);
        // The single bonded device appears at position 0 in the device list.
        shadowOf(adapter).setBondedDevices(Set.of(printer));

        click(luRu, R.id.dayin);
        // With no saved printer, print shows a toast and opens the device list.
        assertEquals("请先连接蓝牙打印机", ShadowToast.getTextOfLatestToast());
        DeviceListActivity devices = next(luRu, DeviceListActivity.class);
        ((ListView) devices.findViewById(R.id.paired_devices)).performItemClick(null, 0, 0);
        back(luRu, devices);
        // Returning the chosen device makes the form store its address.
        idleUntil(() -> MAC.equals(PreferencesUtils.getString(app, "btmac")));

        // The reader has to be draining the socket before printing starts.
        ByteArrayOutputStream printed = listen(printer);
        click(luRu, R.id.dayin);
        // Splitting with limit -1 keeps the trailing empty part, so 3 print commands give 4 parts,
        // one label per piece.
        idleUntil(() -> printed.toString().split("PRINT\r\n", -1).length == 4); // a label per piece
        // The label bytes are decoded as GBK, which lets the Chinese captions be matched.
        String labels = new String(printed.toByteArray(), "GBK");
        assertTrue(labels.contains("运单号: SL10000031"));
        assertTrue(labels.contains("件数: 3/3"));

        // A waybill (as the search returns it) that the server does not hold: its reason is shown.
        click(luRu, R.id.yundan_cha_xun);
        // A search result naming a waybill the server does not hold replaces the saved one, and
        // printing it shows the server's reason.
        shadowOf(luRu).receiveResult(nextStarted(luRu), Activity.RESULT_OK,
                new Intent().putExtra("Wbcode", "SL99999999"));
        click(luRu, R.id.dayin);
        waitToast("运单号SL99999999不存在!");
    }

    @Test
    public void goodsCodesAreLinkedToTheSavedWaybill() {
        choose();
        save("", "1");
        waitToast("成功");

        click(luRu, R.id.huodan);
        HuoDanGuanLianActicity link = next(luRu, HuoDanGuanLianActicity.class);
        assertEquals("SL10000031->货单关联", text(link, R.id.title_textView));
        // HW001 is typed twice, so the second add is refused; the list then holds HW001 and HW002.
        for (String code : new String[] {"HW001", "HW001", "HW002"}) {
            type(link, R.id.yundanhao_editText, code);
            click(link, R.id.add_button);
        }
        assertEquals("不能添加相同的条码！", ShadowToast.getTextOfLatestToast());
        scan(link, "HW003");
        // The scanned code is appended, so it is third of three.
        ListView codes = list(link, 3);
        assertEquals("HW003", row(codes, 2));
        // getChildAt needs the row to be laid out; the long click asks to delete, and confirming
        // removes HW002 so HW003 moves to position 1.
        codes.getChildAt(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        list(link, 2);
        assertEquals("HW003", row(codes, 1));

        // Waits for loading to finish before the location result is delivered and the form
        // submitted.
        idleUntil(() -> link.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        gpsFix(false); // after a failed first fix
        idleUntil(() -> true);
        click(link, R.id.submit_button);
        waitToast("成功");
        assertTrue(link.isFinishing());
    }

    /** Feeds the customer and destination back as their pickers return them. */
    private void choose() {
        click(luRu, R.id.kehu_item);
        // The customer picker answers with "Cid" and "AbbName"; the city picker answers with
        // "dest".
        shadowOf(luRu).receiveResult(nextStarted(luRu), Activity.RESULT_OK,
                new Intent().putExtra("Cid", "C002").putExtra("AbbName", "南方食品"));
        click(luRu, R.id.mudidi_item);
        shadowOf(luRu).receiveResult(nextStarted(luRu), Activity.RESULT_OK, new Intent().putExtra("dest", "上海"));
    }

    private void save(String number, String pieces) {
        // Only number and pieces vary between tests; weight 12.5 and volume 0.3 are always filled
        // before save is clicked.
        type(luRu, R.id.login_edt1, number);
        type(luRu, R.id.login_edt3, pieces);
        type(luRu, R.id.login_edt4, "12.5");
        type(luRu, R.id.login_edt5, "0.3");
        click(luRu, R.id.baocun);
    }

    /** Scans a code with the scanner stand-in opened by the screen's scan button. */
    private void scan(Activity screen, String code) {
        click(screen, R.id.saomiao);
        // The scanner screen is driven through its EditText and Button, found in the window's
        // views.
        CaptureActivity capture = next(screen, CaptureActivity.class);
        View root = capture.getWindow().getDecorView();
        find(root, EditText.class).setText(code);
        find(root, Button.class).performClick();
        // The scanner must have finished, and its result goes back to the screen that opened it.
        back(screen, capture);
    }

    /** Starts the screen that caller started last, with the intent it used. */
    private <T extends Activity> T next(Activity caller, Class<T> type) {
        // The stored intent is what back() later replies to.
        request = nextStarted(caller);
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the closed screen's result to the screen that started it. */
    private void back(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        // The closed screen's own result code and data are delivered, whether OK or cancelled.
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps the only row, which shows text, and hands the result back to the entry form. */
    private void pick(Activity screen, ListView list, String text) {
        // Callers first wait for exactly one row, so row 0 is the only row.
        assertEquals(text, row(list, 0));
        list.performItemClick(null, 0, 0);
        back(luRu, screen);
    }

    /** The screen's list, once it shows the given number of rows. */
    private static ListView list(Activity screen, int rows) {
        // The first ListView found in the window; the count is polled because lists fill
        // asynchronously.
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);
        idleUntil(() -> list.getCount() == rows);
        return list;
    }

    /** The name or number a row shows. */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Different screens show the row text under different ids, so the three are tried in
        // order; a row with none of them gives null.
        for (int id : new int[] {R.id.name_textView, R.id.yundanhao_textView, R.id.yundan_textView}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    /** Reads what is written to the printer's socket (its pipe holds only 1024 bytes). */
    private static ByteArrayOutputStream listen(BluetoothDevice printer) throws IOException {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Reading on another thread keeps the printing code from blocking once the small pipe
        // fills with label data.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                // The loop ends when read returns -1 at end of stream (or 0).
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    printed.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // the test is over
            }
        });
        // A daemon thread cannot keep the JVM running after the test ends.
        reader.setDaemon(true);
        reader.start();
        return printed;
    }

    /** Clicks a view, then lets the main looper run (ButterKnife's clicks take one per pass). */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
