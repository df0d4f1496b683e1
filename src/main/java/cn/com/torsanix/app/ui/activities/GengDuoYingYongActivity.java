package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.umeng.analytics.MobclickAgent;

/**
 * 更多应用: the company's page whose address login saved as "MoreApply", shown in a WebView.
 * Back goes back in the page history first and closes the screen when there is none.
 */
public class GengDuoYingYongActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geng_duo_ying_yong);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView, not in the browser, so back can return to the previous page.
        webView.setWebViewClient(new WebViewClient());
        String url = PreferencesUtils.getString(this, "MoreApply");
        // When no "MoreApply" address was saved, the page stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /**
     * The system back key follows the same rule as the back button in the title bar.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    private void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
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
}
