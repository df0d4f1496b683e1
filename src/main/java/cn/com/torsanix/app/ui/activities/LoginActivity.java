/*
 * Runs the login screen: the user picks a company in a second activity and submits credentials to
 * a web service. onCreate restores the saved company name, platform code and background URL from
 * preferences and fills the form. A company pick returned through onActivityResult replaces
 * BASE_URL, the platform code and the background. login() requires username, password and platform
 * code, posts them with Ion, and on a success reply persists the session values, starts LbsService
 * and opens ShouYeActivity. While a request is pending the loading view shows and the login button
 * is disabled; the callback restores both whatever the outcome.
 */
package cn.com.torsanix.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.service.LbsService;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These fields are filled by the generated binder during ButterKnife.bind and are null before
     * that call and after unbind.
     */
    @Bind(R.id.denglu_button)
    Button dengLuButton;
    @Bind(R.id.login_edt3)
    EditText gongSiEditText;
    @Bind(R.id.edt_username)
    EditText usernameEditText;
    @Bind(R.id.edt_password)
    EditText passwordEditText;
    @Bind(R.id.background)
    ImageView backgroundImageView;
    @Bind(R.id.loadingView)
    View loadingView;

    private String NodeAbbName;
    /**
     * Sent as EpCode; login() refuses to send a request while it is empty.
     */
    private String PlatFormCode;
    /**
     * An empty value means no remote background is loaded.
     */
    private String backgroundURL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //不只在wifi网络下检查更新
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        //在wifi 4G下都弹出自动更新提示框
        UmengUpdateAgent.update(this);

        setContentView(R.layout.activity_login);
        // Must follow setContentView because binding looks views up in the inflated layout; the
        // field accesses below depend on it.
        ButterKnife.bind(this);

        // The empty defaults mean a first launch has no platform code, so login() rejects attempts
        // until a company is picked.
        PlatFormCode = PreferencesUtils.getString(this, "PlatFormCode", "");
        NodeAbbName = PreferencesUtils.getString(this, "NodeAbbName", "");
        backgroundURL = PreferencesUtils.getString(this, "LoginBackground", "");
        if (!TextUtils.isEmpty(backgroundURL)) {
            setBackground();
        }

        gongSiEditText.setText(NodeAbbName);
        // username and password are not declared in this class; login() assigns them, and whatever
        // they hold at this point prefills the form.
        usernameEditText.setText(username);
        passwordEditText.setText(password);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter submits the form; checking ACTION_DOWN keeps the key's down and up events
                // from each starting a login, and returning false lets the EditText still handle
                // the key.
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        login();
                    }
                }
                return false;
            }
        });
    }

    private void setBackground() {
        // The bg drawable shows while the image loads and again if the download fails, so a bad
        // URL leaves the default background.
        Ion.with(backgroundImageView).placeholder(R.drawable.bg).error(R.drawable.bg).load(backgroundURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @OnClick({R.id.yundan_cha_xun, R.id.denglu_button})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.yundan_cha_xun://选取公司
                Intent intent = new Intent(this, GongSiActivity.class);
                // Request code 100 is what onActivityResult checks to recognise the company
                // picker's result.
                startActivityForResult(intent, 100);
                break;
            case R.id.denglu_button:
                login();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves every field unchanged.
        if (resultCode == RESULT_OK && requestCode == 100) {
            // This domain is prefixed to the login request path and is persisted as DOMAIN only
            // after a successful login.
            BASE_URL = data.getStringExtra("DoMainUrl");

            PlatFormCode = data.getStringExtra("PlatFormCode");
            NodeAbbName = data.getStringExtra("NodeAbbName");
            String IMGAppIndex = data.getStringExtra("IMGAppIndex");
            if (!TextUtils.isEmpty(IMGAppIndex)) {
                // The index is appended to a fixed image host prefix.
                backgroundURL = "http://images.example/" + IMGAppIndex;
                setBackground();
            } else {
                // Clearing it means a later successful login stores an empty LoginBackground, so
                // the next launch skips setBackground.
                backgroundURL = "";
            }

            //保存app GPS定位间隔时间
            PreferencesUtils.putString(this,"LocInterval",data.getStringExtra("LocInterval"));
            gongSiEditText.setText(NodeAbbName);
        }
    }

    private void login() {
        // Trimming means input made only of spaces counts as empty and is rejected below.
        username = usernameEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(PlatFormCode)) {
            Toast.makeText(this, "请填写用户名、密码，以及选择公司", Toast.LENGTH_SHORT).show();
        } else {
            Utils.showView(loadingView);
            // Disabling the button keeps a second request from starting while one is pending.
            dengLuButton.setEnabled(false);
            // Posts UserName, Pwd and EpCode as form parameters and reads the whole reply as a
            // string.
            Ion.with(this).load(BASE_URL + "webservice/public/ediappservice.asmx/AppLoginJson").setBodyParameter("UserName", username).setBodyParameter("Pwd", password).setBodyParameter("EpCode", PlatFormCode).asString().setCallback(new FutureCallback<String>() {
                @Override
                public void onCompleted(Exception e, String result) {
                    // The button and loading view are restored before the reply is inspected, so
                    // every path below leaves the form usable.
                    dengLuButton.setEnabled(true);
                    Utils.hideView(loadingView);
                    if (e != null) {
                        Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Expects the reply to be an object holding AppExchange with
                            // ReturnMsg; a missing key or malformed text throws JSONException,
                            // handled below.
                            JSONObject AppExchange = new JSONObject(result).getJSONObject("AppExchange");
                            String ReturnMsg = AppExchange.getString("ReturnMsg");
                            // Only the exact success text counts as a successful login; any other
                            // message is shown to the user as the failure reason.
                            boolean resultFlag = ReturnMsg.equals("成功");
                            if (resultFlag) {//登陆成功
                                String vid = AppExchange.getString("Vid");
                                String Authority = AppExchange.getString("Authority");
                                String MoreApply = AppExchange.getString("MoreApply");
                                PreferencesUtils.putString(LoginActivity.this, "UserName", username);
                                PreferencesUtils.putString(LoginActivity.this, "Pwd", password);
                                PreferencesUtils.putString(LoginActivity.this, "NodeAbbName", NodeAbbName);
                                PreferencesUtils.putString(LoginActivity.this, "PlatFormCode", PlatFormCode);
                                PreferencesUtils.putString(LoginActivity.this, "DOMAIN", BASE_URL);
                                PreferencesUtils.putString(LoginActivity.this, "Vid", vid);
                                PreferencesUtils.putString(LoginActivity.this, "Authority", Authority);
                                PreferencesUtils.putString(LoginActivity.this, "MoreApply", MoreApply);
                                PreferencesUtils.putString(LoginActivity.this, "LoginBackground", backgroundURL);

                                Intent locintent = new Intent(LoginActivity.this, LbsService.class);
                                startService(locintent);

                                Intent intent = new Intent(LoginActivity.this, ShouYeActivity.class);
                                startActivity(intent);
                                // Finishing removes the login screen from the back stack, so Back
                                // from the home screen does not return here.
                                finish();
                            } else {
                                // An empty server message is replaced with the generic failure
                                // text so the toast is never blank.
                                if (TextUtils.isEmpty(ReturnMsg)) {
                                    ReturnMsg = "登录失败";
                                }
                                Toast.makeText(LoginActivity.this, ReturnMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // A malformed reply gets the same toast as a network failure.
                            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    //点击edittext外的区域隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only the initial press is handled, not move or up events, and this method receives only
        // touches that no view consumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The keyboard is hidden only when some view currently holds focus.
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
        return super.onTouchEvent(event);
    }
}
