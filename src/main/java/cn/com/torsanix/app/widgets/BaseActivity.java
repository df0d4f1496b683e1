package cn.com.torsanix.app.widgets;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.torsanix.app.utils.PreferencesUtils;

/**
 * Base of the app's screens. Loads the service address and the login saved by LoginActivity
 * before a subclass's onCreate body runs; each field is null until a login has been saved.
 */
public class BaseActivity extends FragmentActivity {
    /** The company's service address (DoMainUrl, ends in "/"). */
    protected String BASE_URL;
    protected String username;
    protected String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so the fields are filled by the time a subclass's onCreate continues
        // after its own super call.
        super.onCreate(savedInstanceState);
        // Keys must match those LoginActivity saves. They are read once per onCreate, so a screen
        // created before a new login keeps the old values.
        BASE_URL = PreferencesUtils.getString(this, "DOMAIN");
        username = PreferencesUtils.getString(this, "UserName");
        password = PreferencesUtils.getString(this, "Pwd");
    }
}
