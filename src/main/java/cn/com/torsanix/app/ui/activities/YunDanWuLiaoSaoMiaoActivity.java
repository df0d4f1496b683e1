/*
 * Collects waybill or goods barcodes into a list and posts them with the device's location as one
 * JSON scan record. The caller must pass ScanType "M" (waybill) or "B" (goods), which picks the
 * layout and labels; any other value closes the screen at once. Entries are typed, or filled in by
 * the camera scanner and then added. Each entry goes into the list field that the adapter
 * displays, the saved state keeps and submit serialises. A Baidu location client updates the
 * shared position fields in the background. Submitting needs at least one successful fix and a
 * non-empty list, and it closes the screen only when the server's state is "成功".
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
import cn.com.torsanix.app.object.YunDanHao;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运单/货物 扫描
 * M :运单扫描 B:货物扫描
 */
public class YunDanWuLiaoSaoMiaoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same list instance is handed to the adapter, so each change here must be followed by
     * adapter.notifyDataSetChanged(); it is also saved on recreation and serialised by submit().
     */
    private ArrayList<YunDanHao> data;
    private ListView listView;
    private TextView yunDanHaoTextView ;
    private EditText yunDanHaoEditText;
    private EditText countEditText;
    private YunDanSaoMiaoAdapter adapter;
    private ProgressDialog mpDialog;
    /**
     * Holds the last Ion request; submit() starts a new one only when this is null or done, so
     * taps while a request is in flight do nothing.
     */
    private Future loading;
    /**
     * Written only by the location listener on a good fix; they stay 0.0 and null until then,
     * which is why submit is gated on isLocationValid.
     */
    private double lat, lnt;
    private String address;
    private ProgressBar progressBar;
    private TextView mAddressTextView,titleTextView;
    /**
     * Set true on the first network or GPS fix and never reset, so a later failed fix keeps the
     * earlier coordinates and address.
     */
    private boolean isLocationValid = false;
    private LocationClient mLocationClient;
    private String Vid;
    private String State;
    private String ScanType; //M :运单扫描 B:货物扫描
    /**
     * True for ScanType "B" and false for "M"; it selects the layout, the labels and whether the
     * count field can be edited.
     */
    private boolean isHuoWuSaoMiao;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra (null) also fails both equals checks and takes the finish path, before
        // any layout is set.
        ScanType = getIntent().getStringExtra("ScanType");
        if ("M".equals(ScanType)) {
            isHuoWuSaoMiao = false;
        } else if ("B".equals(ScanType)) {
            isHuoWuSaoMiao = true;
        } else {
            Toast.makeText(this, "未知扫描类型", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (isHuoWuSaoMiao) {
            setContentView(R.layout.activity_huo_wu_sao_miao);
        } else {
            setContentView(R.layout.activity_yun_dan_sao_miao);
        }

        Vid = PreferencesUtils.getString(this,"Vid");
        State = getIntent().getStringExtra("State");

        findViewById(R.id.fanhui).setOnClickListener(this);
        findViewById(R.id.saomiao).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);
        findViewById(R.id.submit_button).setOnClickListener(this);

        yunDanHaoEditText = findViewById(R.id.yundanhao_editText);
        countEditText = findViewById(R.id.count_editText);
        // With this action, pressing Done on the count field does the same as the add button.
        countEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        countEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    add();
                    return true;
                }
                return false;
            }
        });

        progressBar = findViewById(R.id.progressBar);
        mAddressTextView = findViewById(R.id.current_address_textView);

        titleTextView = findViewById(R.id.title_textView);
        yunDanHaoTextView = findViewById(R.id.yundanhao_textView);
        if(isHuoWuSaoMiao) {
            yunDanHaoTextView.setText("货物条码列表");
            yunDanHaoEditText.setHint("货物条码");
            titleTextView.setText(State + "->货物扫描");
            // In goods mode the count can't be typed; it is only set to "1" in code, after a scan
            // or a successful add, so add() still finds a count.
            countEditText.setEnabled(false);
            findViewById(R.id.count_textView).setVisibility(View.GONE);
        } else {
            yunDanHaoTextView.setText("运单号列表");
            titleTextView.setText(State + "->运单扫描");
        }

        listView = findViewById(R.id.listView);
        data = new ArrayList<>();
        // A screen recreated (e.g. turned) keeps the entries added so far.
        if (savedInstanceState != null) {
            data.addAll((ArrayList<YunDanHao>) savedInstanceState.getSerializable("data"));
        }
        adapter = new YunDanSaoMiaoAdapter(this, data,isHuoWuSaoMiao);

        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removal goes through ArrayList.remove(Object) and so uses YunDanHao's equality,
                // not the position.
                final YunDanHao yunDanHao = (YunDanHao) parent.getItemAtPosition(position);
                if (yunDanHao == null) return false;
                new AlertDialog.Builder(YunDanWuLiaoSaoMiaoActivity.this)
                        .setTitle("提示")
                        .setMessage("是否删除订单号:" + yunDanHao.getWbcode())
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                data.remove(yunDanHao);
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
                Toast.makeText(YunDanWuLiaoSaoMiaoActivity.this, "长按可删除", Toast.LENGTH_SHORT).show();
            }
        });

        // Shown by submit() and dismissed in the request callback; being non-cancelable, it blocks
        // input until the request finishes.
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("提交中,请稍后...");
        mpDialog.setIndeterminate(true);
        mpDialog.setCancelable(false);

        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setProdName("fillaway");
        // Locates every 5 s rather than once, so a first fix that fails is tried again.
        option.setScanSpan(5000);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Only network and GPS fix types count as success; any other type leaves the
                // earlier coordinates as they are and only changes the text. Because the client
                // repeats, the text can switch between an address and the failure message.
                int errorCode = location.getLocType();
                if (errorCode == BDLocation.TypeNetWorkLocation
                        || errorCode == BDLocation.TypeGpsLocation) {
                    lat = location.getLatitude();
                    lnt = location.getLongitude();
                    address = location.getAddrStr();
                    isLocationValid = true;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        mAddressTextView.setText(address);
                    }
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        mAddressTextView.setText("位置获取失败");
                    }
                }
            }
        });
        // The client keeps running until onDestroy stops it.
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "data", the same key onCreate reads back.
        outState.putSerializable("data", data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fanhui:
                finish();
                break;
            case R.id.saomiao: {
                Intent openCameraIntent = new Intent(this, CaptureActivity.class);
                // Request code 100 is the one onActivityResult checks for.
                startActivityForResult(openCameraIntent, 100);
                break;
            }
            case R.id.add_button:
                add();
                break;
            case R.id.submit_button:
                // The keyboard is hidden first so it does not cover the toasts or the progress
                // dialog.
                if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                // Location is checked before the list, so with no fix and an empty list only the
                // locating message appears.
                if (isLocationValid) {
                    if (data.size() > 0) {
                        submit();
                    } else {
                        Toast.makeText(this, "您还未添加订单", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void add() {
        String count = countEditText.getText().toString().trim();
        String code = yunDanHaoEditText.getText().toString().trim();
        // An entry is added only when both fields are non-empty and the count parses to at least
        // 1. A count that is not a number of at most nine digits (so that it fits an int) is
        // refused with a message.
        if (!TextUtils.isEmpty(count) && !count.matches("\\d{1,9}")) {
            Toast.makeText(this, "件数不正确！", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty code or count returns here with no message.
        if (!TextUtils.isEmpty(count) && !TextUtils.isEmpty(code) && Integer.parseInt(count) >= 1) {
            YunDanHao yunDanHao = new YunDanHao();
            yunDanHao.setWbcode(code);
            yunDanHao.setCasscount(count);
            // ArrayList.contains compares with YunDanHao's equality, and the new object has both
            // code and count set.
            if(data.contains(yunDanHao)) {
                Toast.makeText(YunDanWuLiaoSaoMiaoActivity.this, "不能添加相同的运单号！", Toast.LENGTH_SHORT).show();
                yunDanHaoEditText.requestFocus();
                // The keyboard request is posted 200 ms later, so it also runs after the keyboard
                // hiding at the end of this method.
                yunDanHaoEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(yunDanHaoEditText, 0);
                    }
                }, 200);
            } else {
                data.add(yunDanHao);
                adapter.notifyDataSetChanged();
                // After an add, the count goes back to "1" and the code field is cleared and
                // focused, ready for the next entry.
                countEditText.setText("1");
                yunDanHaoEditText.setText("");
                listView.smoothScrollToPosition(data.size() - 1);
                yunDanHaoEditText.requestFocus();
            }
            // This also runs in the duplicate branch, where the show posted above fires afterwards
            // and reopens the keyboard.
            if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The client is stopped only if it was started, and the field is cleared so it is not
        // stopped twice.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Inside this method, data is the result Intent parameter, which hides the list field.
        if (resultCode == RESULT_OK && requestCode == 100) {
            // The scanned text fills the code field with a count of "1", but it is not added until
            // add() runs.
            String scanResult = data.getExtras().getString("result");
            yunDanHaoEditText.setText(scanResult);
            countEditText.setText("1");
            // In waybill mode focus moves to the count so it can be edited and then confirmed with
            // Done; goods mode skips this because the count is disabled.
            if (!isHuoWuSaoMiao) {
                countEditText.requestFocus();
                countEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(countEditText, 0);
                    }
                }, 200);
            }
        }
    }

    /**
     * 提交
     */
    private void submit() {
        if (loading == null || loading.isDone()) {
            mpDialog.show();
            // Builds {"AppExchange":{"Head":{...},"Body":{"ScanDtlEntity":[...]}}}; the inner
            // objects are attached before they are filled, which works because org.json keeps
            // references and serialises only at toString().
            JSONObject json = new JSONObject();
            JSONObject AppExchange = new JSONObject();
            JSONObject Head = new JSONObject();
            JSONObject Body = new JSONObject();
            try {
                json.put("AppExchange", AppExchange);
                AppExchange.put("Head", Head);
                Head.put("Vid", Vid);
                Head.put("State",State);
                Head.put("ScanType", ScanType); //M :运单扫描 B:货物扫描
                Head.put("Position", address);
                // These are the values from the last good fix, not a fresh reading taken at submit
                // time.
                Head.put("Latitude", lat);
                Head.put("Longitude", lnt);
                Head.put("Memo","");
                Head.put("CreateUser", username);
                Head.put("CreateDate", Utils.getTime());

                // ImgBase64Code is always a one-element array whose Item is an empty string.
                JSONArray ImgBase64Code = new JSONArray();
                JSONObject Item = new JSONObject();
                Item.put("Item","");
                ImgBase64Code.put(Item);
                Head.put("ImgBase64Code", ImgBase64Code);

                AppExchange.put("Body", Body);
                JSONArray ScanDtlEntity = new JSONArray();
                // One element per entry in list order, where CassCount is the count string as it
                // was typed or set.
                for (YunDanHao yunDanHao : data) {
                    JSONObject object = new JSONObject();
                    object.put("BarCode", yunDanHao.getWbcode());
                    object.put("CassCount", yunDanHao.getCasscount());
                    ScanDtlEntity.put(object);
                }
                Body.put("ScanDtlEntity", ScanDtlEntity);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Posted as form fields; username, password and BASE_URL come from the base class.
            loading = Ion.with(this)
                    .load(BASE_URL + "webservice/public/ediappservice.asmx/AppReceiveNodeScanJson?")
                    .setBodyParameter("UserName", username)
                    .setBodyParameter("Pwd", password)
                    .setBodyParameter("ScanJson", json.toString())
                    .asString().setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The dialog is dismissed on every completion path, success or
                            // failure.
                            mpDialog.dismiss();
                            if (e != null) {
                                Toast.makeText(YunDanWuLiaoSaoMiaoActivity.this, "失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            } else {
                                // state stays empty when the reply is not JSON or has no "state"
                                // key, and then the generic failure text is shown.
                                String state = "";
                                try {
                                    state = new JSONObject(result).getString("state");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Only an exact "成功" closes the screen; any other state text from
                                // the server is shown as it is, and the list is kept for another
                                // try.
                                if ("成功".equals(state)) {
                                    Toast.makeText(YunDanWuLiaoSaoMiaoActivity.this, "成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    if (TextUtils.isEmpty(state)) {
                                        state = "失败，请稍后再试";
                                    }
                                    Toast.makeText(YunDanWuLiaoSaoMiaoActivity.this, state, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }
}
