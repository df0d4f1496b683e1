package cn.com.torsanix.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.com.torsanix.app.AppTest;
import cn.com.torsanix.app.MyApplication;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.ui.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    @Test
    public void emptyUserNameIsRefusedWithoutRequest() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.getApplication() instanceof MyApplication);

        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        login.findViewById(R.id.denglu_button).performClick();

        assertEquals("请填写用户名、密码，以及选择公司", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.loadingView).getVisibility());
        assertTrue(login.findViewById(R.id.denglu_button).isEnabled());
    }
}
