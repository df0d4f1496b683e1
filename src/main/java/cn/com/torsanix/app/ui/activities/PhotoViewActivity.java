/*
 * Ion loads the address from the starting intent into the single ImageView in the background, so
 * onCreate returns at once. onResume and onPause pair the MobclickAgent calls with the lifecycle
 * for Umeng usage statistics.
 */
package cn.com.torsanix.app.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

/**
 * 查看图片: shows the image at extra "IMAGE_URL" full screen; a tap closes it.
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        ImageView imageView = findViewById(R.id.photo_imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Ion.with(imageView).load(getIntent().getStringExtra("IMAGE_URL"));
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
