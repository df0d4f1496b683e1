/*
 * Stand-in for the zxing barcode scanner: the camera is a device, so the code it would read
 * is typed into a field instead. "确定" returns it as extra "result" with RESULT_OK; back
 * leaves with RESULT_CANCELED (the default result). The views are built in code.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    private EditText codeEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫描");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        codeEditText = new EditText(this);
        codeEditText.setId(View.generateViewId());
        codeEditText.setHint("输入条码");
        codeEditText.setSingleLine(true);
        layout.addView(codeEditText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setId(View.generateViewId());
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    codeEditText.setError("请输入条码");
                    return;
                }
                Intent data = new Intent();
                data.putExtra("result", code);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(okButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
