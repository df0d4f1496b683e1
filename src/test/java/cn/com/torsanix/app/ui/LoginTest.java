/*
 * Walks the login screen through Robolectric: the launcher entry, the empty-field check, a company
 * search in a separate activity whose result is fed back by hand, and a login that first fails on
 * a wrong password and then succeeds. After success it checks the preferences the login saved,
 * that the position service was started and that the home screen shows the chosen company.
 * openCompanySearch must run before pickCompany, because pickCompany reuses the intent it stored
 * as the request when delivering the result.
 */
package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.MyApplication;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.service.LbsService;
import cn.com.torsanix.app.ui.activities.GongSiActivity;
import cn.com.torsanix.app.ui.activities.LoginActivity;
import cn.com.torsanix.app.ui.activities.ShouYeActivity;
import cn.com.torsanix.app.utils.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void emptyUserNameIsRefusedWithoutRequest() {
        // The launcher intent must resolve to the login activity, so this also checks the manifest
        // entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.getApplication() instanceof MyApplication);

        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        // Only the password is filled in. The missing user name and company must stop the request
        // at once, leaving the loading view hidden and the button enabled.
        login.findViewById(R.id.denglu_button).performClick();

        assertEquals("请填写用户名、密码，以及选择公司", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.loadingView).getVisibility());
        assertTrue(login.findViewById(R.id.denglu_button).isEnabled());
    }

    @Test
    public void companySearchReturnsTheCompanyToLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GongSiActivity gongSi = openCompanySearch(login);
        // A single space counts as empty and is refused at once with a toast.
        search(gongSi, " ");
        assertEquals("搜索不能为空！", ShadowToast.getTextOfLatestToast());
        // A key with no match ends in the no-data toast once the request returns.
        search(gongSi, "快递");
        waitToast("未能查询到相关数据!");

        pickCompany(login, gongSi);
        assertEquals("示例物流", ((TextView) login.findViewById(R.id.login_edt3)).getText().toString());
        // Picking a company also stores its location interval, the preference the position service
        // schedules by.
        assertEquals("20", PreferencesUtils.getString(app, "LocInterval"));
        assertNoPasswordInAddress();
        // The company's background (90 x 160) from its image host; Ion loads it when the view draws.
        ImageView background = login.findViewById(R.id.background);
        // The bitmap only needs the view's size; it is the draw call that starts the background
        // load.
        background.draw(new Canvas(Bitmap.createBitmap(background.getWidth(), background.getHeight(),
                Bitmap.Config.ARGB_8888)));
        idleUntil(() -> background.getDrawable().getIntrinsicHeight() == 160);
    }

    @Test
    public void loginOpensHomeAndStartsPositionReports() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pickCompany(login, openCompanySearch(login));
        ((EditText) login.findViewById(R.id.edt_username)).setText("lisi");
        EditText password = login.findViewById(R.id.edt_password);
        password.setText("123456");
        // Enter on the password field submits like the button. The wrong password yields the error
        // toast, and the screen neither finishes nor starts another.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertNull(nextStarted(login));

        password.setText("654321");
        login.findViewById(R.id.denglu_button).performClick();
        // Success shows as the login screen finishing; the saved preferences are checked after
        // that.
        idleUntil(login::isFinishing);
        // Pairs of preference key and expected value, checked one by one below. The password is
        // among them.
        String[][] saved = {{"UserName", "lisi"}, {"Pwd", "654321"}, {"NodeAbbName", "示例物流"},
                {"PlatFormCode", "SL01"}, {"DOMAIN", "http://edi.example/"}, {"Vid", "V002"},
                {"Authority", "1010100"}, {"MoreApply", "http://edi.example/more.html"},
                {"LoginBackground", "http://images.example/bg_login.png"}};
        for (String[] pref : saved) {
            assertEquals(pref[1], PreferencesUtils.getString(app, pref[0]));
        }
        // The position service must be the next service started.
        assertEquals(LbsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The home screen is built from the intent that the login screen started.
        ShouYeActivity home = Robolectric.buildActivity(ShouYeActivity.class, nextStarted(login)).setup().get();
        assertEquals("示例物流", ((TextView) home.findViewById(R.id.title_textView)).getText().toString());

    }

    /**
     * Holds the request intent from the last openCompanySearch. pickCompany passes it back with
     * the result, so a test must open the search before picking.
     */
    private Intent searchIntent;

    private GongSiActivity openCompanySearch(LoginActivity login) {
        login.findViewById(R.id.yundan_cha_xun).performClick();
        searchIntent = nextStarted(login);
        return Robolectric.buildActivity(GongSiActivity.class, searchIntent).setup().get();
    }

    private static void search(GongSiActivity gongSi, String key) {
        ((EditText) gongSi.findViewById(R.id.search_edittext)).setText(key);
        gongSi.findViewById(R.id.search_button).performClick();
    }

    /** Searches "物流", picks the one company found and hands it back to the login screen. */
    private void pickCompany(LoginActivity login, GongSiActivity gongSi) {
        search(gongSi, "物流");
        ListView list = gongSi.findViewById(R.id.listView);
        // The server holds exactly one company for this key, and the wait ends when the list shows
        // it.
        idleUntil(() -> list.getCount() == 1);
        // A fresh row view built from the adapter gives the displayed name without relying on
        // layout.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.name_textView);
        assertEquals("示例物流", row.getText().toString());
        // Clicking row 0 must finish the search screen with a result.
        list.performItemClick(null, 0, 0);
        assertTrue(gongSi.isFinishing());
        // Separately built activities are not linked, so the search screen's result code and
        // intent are handed to the login screen by hand.
        shadowOf(login).receiveResult(searchIntent, shadowOf(gongSi).getResultCode(),
                shadowOf(gongSi).getResultIntent());
    }
}
