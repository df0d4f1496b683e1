package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.QianShouActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

public class QianShouTest extends AppTest {

    @Test
    public void signsForWithCameraAndAlbumPhotos() throws Exception {
        loggedIn();
        gpsFix(true);
        // as the delivery screen starts it: number and signer given, number locked
        ActivityController<QianShouActivity> screen = Robolectric.buildActivity(QianShouActivity.class,
                new Intent(app, QianShouActivity.class).putExtra("wbcode", "SL10000005").putExtra("person", "陈静")).setup();
        QianShouActivity first = screen.get();
        // Given a waybill number, the number field is locked and the scan button hidden.
        assertFalse(first.findViewById(R.id.editTextCompanyName).isEnabled());
        assertEquals(View.GONE, first.findViewById(R.id.saomiao).getVisibility());
        assertEquals("陈静", text(first, R.id.editTextCompanyName2));
        // Photos are chosen only after the screen's first load has finished.
        idleUntil(() -> first.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // The second photo button stays disabled until the first photo exists.
        assertFalse(first.findViewById(R.id.huidan2_imgBt).isEnabled());

        // camera: a 2400x1600 photo turned by 90 degrees is kept turned and shrunk to 400x600,
        // also when the screen is recreated while the camera app takes it
        Intent capture = choosePhoto(first, R.id.huidan1_imgBt, 0);
        writeJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2400, 1600,
                ExifInterface.ORIENTATION_ROTATE_90);
        // Recreating before the result arrives checks that the output path survives the new
        // instance.
        QianShouActivity sign = screen.recreate().get();
        shadowOf(sign).receiveResult(capture, Activity.RESULT_OK, null);
        File receipt = new File(sign.getExternalFilesDir(null), "temp0.jpg");
        // 2400x1600 turned by 90 degrees stands as 1600x2400, and a quarter of that is 400x600.
        assertSize(receipt, 400, 600);
        assertTrue(sign.findViewById(R.id.huidan2_imgBt).isEnabled());
        // The taken photo enables the next button and shows in its own.
        assertTrue(((ImageButton) sign.findViewById(R.id.huidan1_imgBt)).getDrawable() != null);

        // album: a picture that gives no file is refused; the picked row's DATA column names the file
        shadowOf(sign).receiveResult(choosePhoto(sign, R.id.huidan2_imgBt, 1), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud.example/images/1")));
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
        File picked = new File(app.getCacheDir(), "album.jpg");
        writeJpeg(picked, 300, 200, ExifInterface.ORIENTATION_NORMAL);
        Uri row = Uri.parse("content://gallery.example/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{picked.getPath()}});
        // The gallery row's DATA column points at the file written just above.
        shadowOf(app.getContentResolver()).setCursor(row, cursor);
        Intent pick = choosePhoto(sign, R.id.huidan2_imgBt, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(sign).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        // A 300x200 picture is kept at its size, not enlarged, and stored as the second receipt.
        assertSize(new File(sign.getExternalFilesDir(null), "temp1.jpg"), 300, 200);

        // abnormal, with a type from the server's list
        sign.findViewById(R.id.yi_chang_checkBox).performClick();
        Spinner types = sign.findViewById(R.id.yi_chang_spinner);
        // The abnormal types come from the server, so the spinner has no adapter until they
        // arrive.
        idleUntil(() -> types.getAdapter() != null);
        assertEquals("少件", types.getAdapter().getItem(2));
        types.setSelection(2);
        ((EditText) sign.findViewById(R.id.memo)).setText("外箱受潮");
        sign.findViewById(R.id.qianshou_bt).performClick();
        waitToast("成功");
        assertTrue(sign.isFinishing());

        JSONObject kept = serverTracking("SL10000005");
        JSONObject signed = kept.getJSONArray("AppWaybillSignEntity").getJSONObject(0);
        assertEquals("陈静", signed.getString("SignForPer"));
        assertEquals("是", signed.getString("IsAbnormal"));
        assertEquals("少件", signed.getString("AbnormalTypeName"));
        // One receipt URL is stored per photo.
        assertEquals(2, kept.getJSONArray("AppReceiptUrlEntity").length());
    }

    @Test
    public void refusesUntilLocatedAndComplete() throws Exception {
        loggedIn();
        // as the home tile starts it: the number is typed
        QianShouActivity sign = start(new Intent(app, QianShouActivity.class));
        // Without a waybill extra the number must be typed.
        assertTrue(sign.findViewById(R.id.editTextCompanyName).isEnabled());
        // With no location the address shows the failure text, and submitting is refused first on
        // location.
        idleUntil(() -> "位置获取失败".equals(text(sign, R.id.current_address_textView)));
        submit(sign, "正在定位中，请稍后");

        gpsFix(false);
        // Once located the address is empty, and the completeness checks come next.
        idleUntil(() -> "".equals(text(sign, R.id.current_address_textView)));
        submit(sign, "还有信息未完善");
        ((EditText) sign.findViewById(R.id.editTextCompanyName)).setText("SL404");
        ((EditText) sign.findViewById(R.id.editTextCompanyName2)).setText("王五");
        submit(sign, "还有信息未完善"); // no photo
        takePhoto(sign, R.id.huidan1_imgBt, 80, 60, ExifInterface.ORIENTATION_NORMAL);
        sign.findViewById(R.id.yi_chang_checkBox).performClick();
        idleUntil(() -> ((Spinner) sign.findViewById(R.id.yi_chang_spinner)).getAdapter() != null);
        submit(sign, "还有信息未完善"); // abnormal without a type
        // Unticking abnormal drops the need for a type.
        sign.findViewById(R.id.yi_chang_checkBox).performClick();
        sign.findViewById(R.id.qianshou_bt).performClick();
        // The server refuses the unknown number, and the screen stays open.
        waitToast("运单号SL404不存在!");
        assertFalse(sign.isFinishing());
    }

    private static QianShouActivity start(Intent intent) {
        return Robolectric.buildActivity(QianShouActivity.class, intent).setup().get();
    }

    private static void submit(Activity sign, String toast) {
        // The same toast text repeats across submits, so earlier toasts are cleared first.
        ShadowToast.reset();
        sign.findViewById(R.id.qianshou_bt).performClick();
        waitToast(toast);
    }

    private static void assertSize(File jpeg, int width, int height) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size is read; no pixels are decoded.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
    }
}
