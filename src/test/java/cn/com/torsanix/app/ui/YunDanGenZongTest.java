/*
 * Tests the waybill tracking screen with its three pager tabs (sign, track, receipt). One test
 * starts with a number and checks every tab, then checks that a recreated screen refills them.
 * Another starts with no number, which routes the search button to the number picker; it then
 * checks that an unknown number is refused and that the add button passes the typed number on. A
 * third walks through the add screen: validation, two photos (one arriving after the screen is
 * recreated and rotated by EXIF), a successful submit, and a refreshed track row whose photo opens
 * the viewer. The private helpers locate tab lists, build rows, read photo sizes and submit with a
 * fresh toast state.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.PhotoViewActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongActivity;
import cn.com.torsanix.app.ui.activities.YunDanGenZongTianJiaActivity;
import cn.com.torsanix.app.ui.activities.YunDanHaoActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class YunDanGenZongTest extends AppTest {

    @Test
    public void givenNumberFillsSignTrackAndReceiptTabs() {
        loggedIn();
        ActivityController<YunDanGenZongActivity> screen = Robolectric.buildActivity(YunDanGenZongActivity.class,
                new Intent(app, YunDanGenZongActivity.class).putExtra("wbcode", "SL10000030")).setup();
        YunDanGenZongActivity track = screen.get();
        AdapterView<?> tracks = tab(track, 1);
        idleUntil(() -> tracks.getCount() == 2);
        // A search started from an extra leaves the pager on the track tab, index 1.
        assertEquals(1, ((ViewPager) track.findViewById(R.id.pager)).getCurrentItem());
        // Row 1 is the second of the two track entries; the sign tab's only row names the signer.
        assertEquals("签收", text(row(tracks, 1), R.id.yundan_leixi));
        assertEquals("签收人：吴倩", text(row(tab(track, 0), 0), R.id.sign_person));

        AdapterView<?> receipts = tab(track, 2);
        assertEquals(1, receipts.getCount());
        // Clicking the single receipt row has to start the photo viewer with that receipt's URL.
        receipts.performItemClick(null, 0, 0);
        showsPhoto(track, "http://edi.example/upload/receipt/receipt0001.jpg");

        // turned: the new screen's search fills the tabs it shows
        YunDanGenZongActivity turned = screen.recreate().get();
        idleUntil(() -> tab(turned, 1).getCount() == 2);
        assertEquals(1, tab(turned, 2).getCount());
        assertNoPasswordInAddress();
    }

    @Test
    public void emptyNumberPicksOneUnknownIsRefusedAddCarriesIt() {
        loggedIn();
        // A bare intent carries no wbcode, so the number field starts empty.
        YunDanGenZongActivity track = start(YunDanGenZongActivity.class, new Intent());
        track.findViewById(R.id.search_button).performClick();
        Intent pick = nextStarted(track);
        assertEquals(YunDanHaoActivity.class.getName(), pick.getComponent().getClassName());
        // The picker returns its number under "Wbcode" with a capital W, unlike the "wbcode" start
        // extra.
        shadowOf(track).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("Wbcode", "SL10000002"));
        idleUntil(() -> tab(track, 1).getCount() == 1);
        // The picked number is written back into the search field and searched, giving one track
        // row.
        assertEquals("SL10000002", text(track, R.id.gengzongET));

        ((EditText) track.findViewById(R.id.gengzongET)).setText("SL404");
        track.findViewById(R.id.search_button).performClick();
        // The search is refused with a toast that names the number.
        waitToast("运单号SL404不存在!");
        track.findViewById(R.id.add_button).performClick();
        Intent add = nextStarted(track);
        assertEquals(YunDanGenZongTianJiaActivity.class.getName(), add.getComponent().getClassName());
        // The add screen receives whatever is in the number field, even an unknown number, under
        // "YunDanHao".
        assertEquals("SL404", add.getStringExtra("YunDanHao"));
    }

    @Test
    public void addedTrackWithPhotoIsListed() throws Exception {
        loggedIn();
        YunDanGenZongActivity track = start(YunDanGenZongActivity.class,
                new Intent().putExtra("wbcode", "SL10000003"));
        idleUntil(() -> tab(track, 1).getCount() == 1);
        track.findViewById(R.id.add_button).performClick();
        ActivityController<YunDanGenZongTianJiaActivity> screen = Robolectric.buildActivity(
                YunDanGenZongTianJiaActivity.class, nextStarted(track)).setup();
        YunDanGenZongTianJiaActivity add = screen.get();
        assertEquals("SL10000003", text(add, R.id.yundanhao_editText));
        Spinner types = add.findViewById(R.id.lei_xing_spinner);
        // The type choices load asynchronously; the adapter being set and the progress bar being
        // hidden together mark the end of loading.
        idleUntil(() -> types.getAdapter() != null
                && add.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The list holds six entries; position 3, chosen below, later shows on the track row as
        // its type.
        assertEquals(6, types.getCount());
        assertEquals("在途", types.getItemAtPosition(1));
        gpsFix(false); // after a failed first fix
        // The condition is true at once, and that serves only to let already-queued work run
        // before submitting.
        idleUntil(() -> true);
        submit(add, "还有信息未完善"); // no type

        types.setSelection(3);
        ((EditText) add.findViewById(R.id.beizhu_edittext)).setText("暴雨封路");
        // The first photo is 640×480 with normal orientation, so its bitmap stays 480 high.
        takePhoto(add, R.id.imageButton1, 640, 480, ExifInterface.ORIENTATION_NORMAL);
        // an album picture that gives no file is refused
        shadowOf(add).receiveResult(choosePhoto(add, R.id.imageButton2, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.example/images/1")));
        // The refusal happens inside the result handling, so the latest toast is checked without
        // waiting.
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
        // the screen is recreated while the camera takes the second photo (turned by 90 degrees)
        Intent capture = choosePhoto(add, R.id.imageButton2, 0);
        writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 640, 480,
                ExifInterface.ORIENTATION_ROTATE_90);
        // The screen is recreated between the capture request and its result, so the new instance
        // must keep the output path and the first photo.
        YunDanGenZongTianJiaActivity turned = screen.recreate().get();
        shadowOf(turned).receiveResult(capture, Activity.RESULT_OK, null);
        // The first photo keeps 640×480, so its height is 480; the second was marked ROTATE_90, so
        // 640×480 turns into 480×640 and its height is 640.
        assertEquals(480, photoHeight(turned, R.id.imageButton1));
        assertEquals(640, photoHeight(turned, R.id.imageButton2));
        Spinner typesAgain = turned.findViewById(R.id.lei_xing_spinner);
        idleUntil(() -> typesAgain.getAdapter() != null
                && turned.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        typesAgain.setSelection(3);
        ((EditText) turned.findViewById(R.id.yundanhao_editText)).setText("");
        submit(turned, "还有信息未完善"); // no number
        ((EditText) turned.findViewById(R.id.yundanhao_editText)).setText("SL10000003");
        submit(turned, "成功");
        assertTrue(turned.isFinishing());
        // After submit, the server's second track entry for this number holds two image URLs, one
        // for each photo.
        assertEquals(2, serverTracking("SL10000003").getJSONArray("AppWaybillTrackEntity").getJSONObject(1)
                .getJSONArray("ImgUrlEntity").length());

        // The original tracking screen is still alive underneath and has to search again to show
        // the new entry.
        track.findViewById(R.id.search_button).performClick();
        AdapterView<?> tracks = tab(track, 1);
        idleUntil(() -> tracks.getCount() == 2);
        View added = row(tracks, 1);
        assertEquals("延误", text(added, R.id.yundan_leixi));
        assertEquals("暴雨封路", text(added, R.id.yundan_beizu));
        ImageView photo = added.findViewById(R.id.imageButton1);
        idleUntil(() -> photo.getDrawable() != null);
        // The photo reacts to a touch ACTION_UP rather than a click; all times and coordinates are
        // 0.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        showsPhoto(track, "http://edi.example/upload/track/track0002.jpg");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass retargets any intent, so callers can pass a blank Intent or one carrying only
        // extras.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    /** The list or grid of the tracking screen's tab (0 sign, 1 track, 2 receipt). */
    private static AdapterView<?> tab(YunDanGenZongActivity track, int index) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<index>". A page the
        // pager has not created gives null here, and getView() then throws.
        View view = track.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
        return find(view, AdapterView.class);
    }

    private static int photoHeight(Activity add, int id) {
        // The cast assumes that the button's drawable was set from a bitmap.
        return ((BitmapDrawable) ((ImageButton) add.findViewById(id)).getDrawable()).getBitmap().getHeight();
    }

    private static View row(AdapterView<?> list, int position) {
        // The row is inflated fresh by the adapter and is not attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The photo the activity opened is shown by PhotoViewActivity, loaded from the server. */
    private static void showsPhoto(Activity from, String url) {
        // It takes whatever from started last, checks its IMAGE_URL extra, and opens the viewer
        // from that same intent, waiting until the image has loaded.
        Intent intent = nextStarted(from);
        assertEquals(url, intent.getStringExtra("IMAGE_URL"));
        PhotoViewActivity view = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        ImageView image = view.findViewById(R.id.photo_imageView);
        idleUntil(() -> image.getDrawable() != null);
    }

    private static void submit(Activity add, String toast) {
        // Two submits in a row can show the same text, so the toast state is cleared to stop
        // waitToast from matching the earlier one.
        ShadowToast.reset();
        add.findViewById(R.id.submit_button).performClick();
        waitToast(toast);
    }
}
