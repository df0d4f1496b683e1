/*
 * Binds goods barcodes to one waybill and submits them with the device's position. A Baidu
 * LocationClient updates lat, lnt and address on every GPS or network fix, and the first such fix
 * unblocks submitting. Codes come from the typed field or the scanner (request 100), and both go
 * through add. add skips duplicates found by YunDanHao.equals. A long press removes a code. submit
 * packs the waybill, the position and the codes into BarCodeBindParams, sends them as Gson JSON,
 * and finishes when the answer's "state" is "成功".
 */
package cn.com.torsanix.app.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.YunDanSaoMiaoAdapter;
import cn.com.torsanix.app.object.BarCodeBindParams;
import cn.com.torsanix.app.object.BarCodeBindParams.AppExchangeEntity.AppBarCodeBindEntity.HeadEntity;
import cn.com.torsanix.app.object.BarCodeBindParams.AppExchangeEntity.AppBarCodeBindEntity.HeadEntity.BarCodeEntity;
import cn.com.torsanix.app.object.YunDanHao;
import cn.com.torsanix.app.utils.Const;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 货单关联: binds goods barcodes to the waybill in extra "wbcode". Codes are scanned or typed (each
 * once; a long press removes one), then posted with the current position as a BarCodeBindParams
 * in the form field "BarCodeJson".
 */
public class HuoDanGuanLianActicity extends BaseActivity implements View.OnClickListener {

    /**
     * The waybill number from the intent. It is shown in the title and sent as the head's WBCode.
     */
    private String wbcode;
    /** The goods codes, each held in a YunDanHao's Wbcode so the scan list adapter shows them. */
    private ArrayList<YunDanHao> data;
    private YunDanSaoMiaoAdapter adapter;
    private ListView listView;
    private EditText barCodeEditText;
    /**
     * Not cancelable, so the user cannot leave it while a submit is waiting for its answer.
     */
    private ProgressDialog mpDialog;
    /**
     * The running submit request. submit starts a new one only when this is null or done, so
     * repeated taps post once.
     */
    private Future loading;
    /**
     * Taken from the latest valid fix and overwritten on every later one, so a submit sends the
     * most recent position.
     */
    private double lat, lnt;
    private String address;
    private ProgressBar progressBar;
    private TextView mAddressTextView;
    /**
     * Set true on the first GPS or network fix and never reset, so a later failed fix does not
     * block submitting.
     */
    private boolean isLocationValid = false;
    private LocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huo_wu_sao_miao);
        // The extra is read as given; a null extra goes into the title and the request unchanged.
        wbcode = getIntent().getStringExtra("wbcode");

        findViewById(R.id.fanhui).setOnClickListener(this);
        findViewById(R.id.saomiao).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);
        findViewById(R.id.submit_button).setOnClickListener(this);

        ((TextView) findViewById(R.id.title_textView)).setText(wbcode + "->货单关联");
        ((TextView) findViewById(R.id.yundanhao_textView)).setText("货物条码列表");
        // A code is bound once, so the count of the scan screen has no use here.
        findViewById(R.id.count_textView).setVisibility(View.GONE);
        findViewById(R.id.count_editText).setVisibility(View.GONE);

        barCodeEditText = findViewById(R.id.yundanhao_editText);
        barCodeEditText.setHint("货物条码");
        // Makes the keyboard show a Done action, which the listener below turns into add.
        barCodeEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        barCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Adds the typed code the same way the add button does.
                    add();
                    return true;
                }
                return false;
            }
        });
        progressBar = findViewById(R.id.progressBar);
        mAddressTextView = findViewById(R.id.current_address_textView);

        listView = findViewById(R.id.listView);
        data = new ArrayList<YunDanHao>();
        adapter = new YunDanSaoMiaoAdapter(this, data, true);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the YunDanHao of that row, so the dialog names and removes
                // that code.
                final YunDanHao barCode = (YunDanHao) parent.getItemAtPosition(position);
                if (barCode == null) return false;
                new AlertDialog.Builder(HuoDanGuanLianActicity.this)
                        .setTitle("提示")
                        .setMessage("是否删除条码:" + barCode.getWbcode())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // remove(Object) takes out the first element that is equal to this
                                // one, which is this code because add keeps codes unique.
                                data.remove(barCode);
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show().setCanceledOnTouchOutside(true);
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A short tap does nothing but hint that a long press deletes.
                Toast.makeText(HuoDanGuanLianActicity.this, "长按可删除", Toast.LENGTH_SHORT).show();
            }
        });

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("提交中,请稍后...");
        mpDialog.setIndeterminate(true);
        mpDialog.setCancelable(false);

        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Asks for a fix every 5000 ms, so the position keeps updating while the screen is open.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setProdName("fillaway");
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Only GPS and network fixes count; without one, submit stays blocked.
                int errorCode = location.getLocType();
                // The spinner goes away on the first answer, whatever its type.
                progressBar.setVisibility(View.GONE);
                if (errorCode == BDLocation.TypeNetWorkLocation
                        || errorCode == BDLocation.TypeGpsLocation) {
                    lat = location.getLatitude();
                    lnt = location.getLongitude();
                    address = location.getAddrStr();
                    isLocationValid = true;
                    // A null address from the fix shows as empty text and is sent as a null
                    // Position.
                    mAddressTextView.setText(address);
                } else {
                    // lat, lnt and address keep any earlier valid fix, and isLocationValid stays
                    // as it was.
                    mAddressTextView.setText("位置获取失败");
                }
            }
        });
        mLocationClient.start();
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

    @Override
    protected void onDestroy() {
        // The client is stopped here, so it sends no fixes to this screen once it is gone.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fanhui:
                finish();
                break;
            case R.id.saomiao:
                Intent openCameraIntent = new Intent(this, CaptureActivity.class);
                // Request code 100 is what onActivityResult checks to know the answer came from
                // the scanner.
                startActivityForResult(openCameraIntent, 100);
                break;
            case R.id.add_button:
                add();
                break;
            case R.id.submit_button:
                hideKeyboard();
                // Submitting needs a valid fix first and then at least one code; each missing one
                // gets its own message.
                if (!isLocationValid) {
                    Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_SHORT).show();
                } else if (data.size() == 0) {
                    Toast.makeText(this, "您还未添加条码", Toast.LENGTH_SHORT).show();
                } else {
                    submit();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scanned code is added at once, as if typed and added.
        if (resultCode == RESULT_OK && requestCode == 100) {
            // Here data is the result Intent, not the code list. The scanner's "result" extra goes
            // into the field so that add reads it from there.
            barCodeEditText.setText(data.getExtras().getString("result"));
            add();
        }
    }

    /**
     * Adds the code in the field to the list, unless it is empty or already there.
     */
    private void add() {
        // Trimmed, so a code of only spaces counts as empty and is ignored.
        String code = barCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            return;
        }
        YunDanHao barCode = new YunDanHao();
        barCode.setWbcode(code);
        // contains uses YunDanHao.equals, so what counts as the same code is decided there.
        if (data.contains(barCode)) {
            Toast.makeText(this, "不能添加相同的条码！", Toast.LENGTH_SHORT).show();
        } else {
            data.add(barCode);
            adapter.notifyDataSetChanged();
            // The field is cleared only after a successful add. A duplicate stays in the field so
            // the user can see it.
            barCodeEditText.setText("");
            // Scrolls to the last row, where the new code was appended.
            listView.smoothScrollToPosition(data.size() - 1);
        }
        // Keeps focus on the field for the next code, but without the keyboard, so it does not
        // cover the list.
        barCodeEditText.requestFocus();
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Only hides the keyboard while some view has focus and is attached to a window.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Posts the codes with the waybill number and the position; "成功" closes the screen, any
     * other answer is shown.
     */
    private void submit() {
        // Skips the call while an earlier request is still running.
        if (loading == null || loading.isDone()) {
            mpDialog.show();
            BarCodeBindParams params = new BarCodeBindParams();
            // The head is filled in place on the params' own objects, so Gson serialises these
            // values.
            HeadEntity head = params.getAppExchange().getAppBarCodeBind().getHead();
            head.setWBCode(wbcode);
            head.setPosition(address);
            head.setLongitude(String.valueOf(lnt));
            head.setLatitude(String.valueOf(lat));
            // Each code becomes one BarCodeEntity, in the order the codes were added.
            List<BarCodeEntity> barCodes = new ArrayList<BarCodeEntity>();
            for (YunDanHao barCode : data) {
                barCodes.add(new BarCodeEntity(barCode.getWbcode()));
            }
            head.setBarCode(barCodes);

            // Form fields: the inherited username and password, plus the whole bind request as
            // JSON in "BarCodeJson".
            loading = Ion.with(this)
                    .load(BASE_URL + Const.URL_BARCODE_BIND)
                    .setBodyParameter("UserName", username)
                    .setBodyParameter("Pwd", password)
                    .setBodyParameter("BarCodeJson", new Gson().toJson(params))
                    .asString().setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Dismissed before anything else, so the dialog closes on failure as
                            // well as on success.
                            mpDialog.dismiss();
                            // A network error shows a generic failure and keeps the list, so the
                            // user can submit again.
                            if (e != null) {
                                Toast.makeText(HuoDanGuanLianActicity.this, "失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // An answer that is not JSON, or has no "state", leaves this empty and
                            // then becomes the failure text.
                            String state = "";
                            try {
                                state = new JSONObject(result).getString("state");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (TextUtils.isEmpty(state)) {
                                state = "失败，请稍后再试";
                            }
                            Toast.makeText(HuoDanGuanLianActicity.this, state, Toast.LENGTH_SHORT).show();
                            // Only an exact "成功" closes the screen; any other state stays shown
                            // with the list kept.
                            if ("成功".equals(state)) {
                                finish();
                            }
                        }
                    });
        }
    }
}
