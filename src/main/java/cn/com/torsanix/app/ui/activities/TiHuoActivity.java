/*
 * Shows one vehicle pickup task, fetched by the WBMid passed as the "id" extra, and lets the
 * driver report its start, arrival and finish together with the current position. LoadDataTask
 * fetches the task, fills the views and enables only the button whose name matches the server's
 * Operation field, so the server decides which step comes next. A Baidu LocationClient keeps lat,
 * lnt and address up to date in the background. The step buttons submit only after a GPS or
 * network fix has set isLocationValid. Each successful submit reloads the task so the next step's
 * button appears, except finish, which closes the screen.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.CheLiangRenWu;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class TiHuoActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton      backButton;
    private Button           startButton;
    private Button           arriveButton;
    private Button           finishButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView           codeTextView;
    private TextView           addressTextView;
    private TextView           dateTextView;
    private TextView           linkmanTextView;
    private TextView           phoneTextView;
    private TextView           sijiTextView;
    private Chronometer chronometer;
    private ProgressDialog     mpDialog;
    /**
     * Task id from the launching intent's "id" extra; it is sent with both the task query and
     * every step report.
     */
    private String WBMid;
    /**
     * Pending step-report request. action starts a new one only when this is null or done, so taps
     * while a report is in flight are ignored.
     */
    private Future           actionTask;
    private AsyncTask        loadDataTask;
    private LocationClient mLocationClient;
    /**
     * Position from the latest accepted fix. These are kept as strings because they are sent as
     * form body parameters, and all three stay null until the first GPS or network fix.
     */
    private String lnt;
    private String lat;
    private String address;
    /**
     * Set true on the first GPS or network fix and never reset, so after a later failed fix the
     * buttons still submit the last good position.
     */
    private boolean isLocationValid = false;
    private TextView chehaoTexView;
    private TextView yundanpiaoshuTextView;
    private TextView tihuomingTextView;
    private TextView jianshuTextView;
    private TextView zhongliangTextView;
    private TextView tijiTextView;
    private TextView fahuorenTextView;
    private TextView currentLocationTextView;
    private ProgressBar progressBar;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tihuo);
        Intent intent = getIntent();
        WBMid = intent.getStringExtra("id");
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // 设置下拉刷新部分的颜色
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // 关闭下拉刷新和上拉加载
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
        chronometer= findViewById(R.id.chronometer);
        startButton = findViewById(R.id.start_button);
        arriveButton = findViewById(R.id.arrive_button);
        finishButton = findViewById(R.id.finish_button);
        backButton = findViewById(R.id.back_button);
        codeTextView = findViewById(R.id.code_textView);
        addressTextView = findViewById(R.id.address_textView);
        dateTextView = findViewById(R.id.date_textView);
        linkmanTextView = findViewById(R.id.linkman_textView);
        phoneTextView = findViewById(R.id.phone_textView);
        currentLocationTextView = findViewById(R.id.current_address_textView);
        progressBar= findViewById(R.id.progressBar);
        sijiTextView = findViewById(R.id.tihuo_textView);
        chehaoTexView = findViewById(R.id.chehao_textView);
        yundanpiaoshuTextView = findViewById(R.id.yundanpiaosu_textView);
        tihuomingTextView = findViewById(R.id.tihuomingchen_textView);
        jianshuTextView = findViewById(R.id.jianshu);
        zhongliangTextView = findViewById(R.id.zhongliang);
        tijiTextView = findViewById(R.id.tiji);
        fahuorenTextView = findViewById(R.id.fahuorens_textView);

        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        arriveButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        // One shared blocking spinner for step reports. It can't be cancelled and is dismissed
        // only in the request callback.
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("提交中,请稍后...");
        mpDialog.setIndeterminate(true);
        mpDialog.setCancelable(false);

        // 加载提货信息数据
        loadDataTask = new LoadDataTask().execute();

        //初始化定位
        mLocationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // Requests a fix every 5000 ms, so the stored position keeps following the device while
        // the screen is open.
        option.setScanSpan(5000);
        // Address lookup is needed because getAddrStr feeds both the on-screen text and the
        // Position parameter of a report.
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(false);
        option.setProdName("fillaway");
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                int locType=bdLocation.getLocType();
                // Only GPS and network fixes count. Any other location type leaves the previous
                // position and flag untouched and just shows the failure text.
                if (locType==BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation){
                    lat = String.valueOf(bdLocation.getLatitude());
                    lnt = String.valueOf(bdLocation.getLongitude());
                    address = bdLocation.getAddrStr();
                    isLocationValid=true;
                    // The progress bar is hidden by the first callback whichever way it goes, so
                    // it only marks the wait for the first result.
                    if (progressBar!=null){
                        progressBar.setVisibility(View.GONE);
                        currentLocationTextView.setText(address);
                    }
                } else {
                    if (progressBar!=null) {
                        progressBar.setVisibility(View.GONE);
                        currentLocationTextView.setText("位置获取失败");
                    }
                }
            }
        });
        mLocationClient.start();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;
            // This view becomes clickable only after a successful load sets its listener and its
            // tag, which holds the address string to show on the map.
            case R.id.address_textView:
                Utils.showInBaiDuMap(TiHuoActivity.this,view.getTag().toString());
                break;
            case R.id.start_button:
                // Each step button refuses to submit until a fix exists, because the report always
                // carries latitude, longitude and address.
                if(isLocationValid){
                    action("start");
                }else {
                    Toast.makeText(this, "正在定位中，请稍后",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.finish_button:
                if(isLocationValid){
                    action("finish");
                }else {
                    Toast.makeText(this, "正在定位中，请稍后",Toast.LENGTH_LONG).show();
                }
                break;
            // The listener and the tag, which holds the driver's phone number, are set in
            // onPostExecute, so dialing works only after a task has loaded.
            case R.id.driver_phone:
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+view.getTag()));
                startActivity(intent);
                break;
            case R.id.arrive_button:
                if(isLocationValid){
                    action("arrive");
                }else {
                    Toast.makeText(this, "正在定位中，请稍后",Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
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

    /**
     * 提交操作结果
     */
    private void action(final String trackType) {
        // Prevents overlapping submits: while a report is pending, a new tap does nothing and no
        // dialog is shown.
        if (actionTask == null || actionTask.isDone()) {
            mpDialog.show();
            // Posts trackType with the credentials, WBMid and last position. The callback reads
            // the "state" field of the JSON reply, and only "成功" counts as success.
            actionTask = Ion.with(this)
                    .load(BASE_URL + "webservice/public/ediappservice.asmx/AppReceiveVehTaskTrackJson?")
                    .setBodyParameter("UserName", username)
                    .setBodyParameter("Pwd", password)
                    .setBodyParameter("WBMid", this.WBMid)
                    .setBodyParameter("TrackType", trackType)
                    .setBodyParameter("Position", this.address)
                    .setBodyParameter("Longitude", this.lnt)
                    .setBodyParameter("Latitude", this.lat)
                    .asString()
                    .setCallback(new FutureCallback<String>() {

                        @Override
                        public void onCompleted(Exception e, String s) {
                            // The callback can arrive after the screen is gone; returning first
                            // keeps it from touching the dialog or the views.
                            if (isDestroyed()) {
                                return;
                            }
                            mpDialog.dismiss();

                            if (e != null) {
                                Toast.makeText(TiHuoActivity.this, "失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            } else {
                                // Stays empty if the reply isn't JSON or has no "state"; the
                                // failure branch turns an empty state into the generic retry
                                // message.
                                String state = "";
                                try {
                                    state = new JSONObject(s).getString("state");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                                if ("成功".equals(state)) {
                                    Toast.makeText(TiHuoActivity.this, "成功", Toast.LENGTH_SHORT).show();
                                    // finish is the last step, so it stops the timer and closes
                                    // the screen. Other steps reload the task so the server's next
                                    // Operation enables the following button.
                                    if (trackType.equals("finish")) {
                                        chronometer.stop();
                                        TiHuoActivity.this.finish();
                                    } else {
                                        loadDataTask= new LoadDataTask().execute();
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                } else {
                                    if (TextUtils.isEmpty(state)) {
                                        state = "失败，请稍后再试";
                                    }
                                    // Any other state text from the server is shown to the driver
                                    // unchanged.
                                    Toast.makeText(TiHuoActivity.this, state, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the load so onPostExecute does not touch views after destroy. The in-flight
        // actionTask is not cancelled here; its callback returns at once after destroy.
        Utils.cancelTask(loadDataTask);
        // 停止定位
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }

        super.onDestroy();
    }

    /**
     * Loads the task details for WBMid. onPreExecute disables all three step buttons,
     * doInBackground blocks on the Ion request on a worker thread, and onPostExecute fills the
     * views and re-enables at most one button.
     */
    class LoadDataTask extends AsyncTask<Void, Void, CheLiangRenWu> {
        /**
         * ReturnMsg from the server, or empty after an exception; it is shown when no task came
         * back.
         */
        String message;

        @Override
        protected void onPreExecute() {
            startButton.setEnabled(false);
            arriveButton.setEnabled(false);
            finishButton.setEnabled(false);
            swipeRefreshLayout.setRefreshing(true);

        }

        @Override
        protected CheLiangRenWu doInBackground(Void... params) {
            String url=BASE_URL+"webservice/public/ediappservice.asmx/AppGetVehTaskJson";
            CheLiangRenWu cheLiangRenWu = null;
            try {
                // get() blocks until the reply arrives. That is allowed here because
                // doInBackground runs off the main thread.
                String response = Ion.with(TiHuoActivity.this).load(url)
                        .setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password)
                        .setBodyParameter("WBMid", WBMid)
                        .asString().get();
                JSONObject root=new JSONObject(response);
                JSONObject appExchange=root.getJSONObject("AppExchange");
                message=appExchange.optString("ReturnMsg");
                // Only "成功" yields a task. Any other ReturnMsg leaves the result null, and
                // onPostExecute later shows it as the message.
                if ("成功".equals(message)){
                    // getString and getInt throw on a missing field. The catch then drops the
                    // whole task and clears message, so a single absent field shows the generic
                    // error.
                    JSONObject item=appExchange.getJSONObject("AppVehicleTask");
                    cheLiangRenWu = new CheLiangRenWu();
                    cheLiangRenWu.setCltccusoaddress(item.getString("Cltccusoaddress"));
                    cheLiangRenWu.setCltccusperson(item.getString("Cltccusperson"));
                    cheLiangRenWu.setCltccusphone(item.getString("Cltccusphone"));
                    cheLiangRenWu.setPickupdate(item.getString("Pickupdate"));
                    cheLiangRenWu.setWBMCode(item.getString("WBMCode"));
                    cheLiangRenWu.setWBMid(item.getString("WBMid"));
                    cheLiangRenWu.setWBMState(item.getString("WBMState"));
                    cheLiangRenWu.setOperation(item.getString("Operation"));
                    cheLiangRenWu.setTaskTime(item.getInt("TaskTime"));
                    cheLiangRenWu.setDrivers(item.getString("Drivers"));
                    cheLiangRenWu.setDriversPhone(item.getString("DriversPhone"));
                    cheLiangRenWu.setPlateNumber(item.getString("PlateNumber"));
                    cheLiangRenWu.setPoll(item.getString("Poll"));
                    cheLiangRenWu.setTaskName(item.getString("TaskName"));
                    cheLiangRenWu.setCusName(item.getString("CusName"));
                    cheLiangRenWu.setCasscount(item.getString("Casscount"));
                    cheLiangRenWu.setWeight(item.getString("Weight"));
                    cheLiangRenWu.setVolume(item.getString("Volume"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                cheLiangRenWu = null;
                message = "";
            }

            return cheLiangRenWu;
        }

        @Override
        protected void onPostExecute(CheLiangRenWu cheLiangRenWu) {
            swipeRefreshLayout.setRefreshing(false);
            if (cheLiangRenWu!= null) {
                //把需要的数据填充到相应控件中
                codeTextView.setText(cheLiangRenWu.getWBMCode());
                addressTextView.setText(cheLiangRenWu.getCltccusoaddress());
                addressTextView.setTag(cheLiangRenWu.getCltccusoaddress());
                addressTextView.setOnClickListener(TiHuoActivity.this);
                dateTextView.setText(cheLiangRenWu.getPickupdate());
                linkmanTextView.setText(cheLiangRenWu.getCltccusperson());
                phoneTextView.setText(cheLiangRenWu.getCltccusphone());
                sijiTextView.setText(cheLiangRenWu.getDrivers());
                chehaoTexView.setText(cheLiangRenWu.getPlateNumber());
                yundanpiaoshuTextView.setText(cheLiangRenWu.getPoll());
                View driverPhoneView = findViewById(R.id.driver_phone);
                driverPhoneView.setTag(cheLiangRenWu.getDriversPhone());
                driverPhoneView.setOnClickListener(TiHuoActivity.this);
                tihuomingTextView.setText(cheLiangRenWu.getTaskName());
                jianshuTextView.setText(cheLiangRenWu.getCasscount());
                zhongliangTextView.setText(cheLiangRenWu.getWeight());
                tijiTextView.setText(cheLiangRenWu.getVolume());
                fahuorenTextView.setText(cheLiangRenWu.getCusName());
                // At most one button is enabled per Operation value. For arrive and finish the
                // chronometer runs from the elapsed task time, start leaves it untouched, and any
                // other value only sets its base without starting it.
                if (cheLiangRenWu.getOperation().equals("start")){
                    startButton.setEnabled(true);
                }else if (cheLiangRenWu.getOperation().equals("arrive")){
                    // TaskTime is used as milliseconds already spent. With TaskTime 90000 the base
                    // is 90 s before now, so the timer reads 01:30 and counts up from there.
                    chronometer.setBase(SystemClock.elapsedRealtime() - cheLiangRenWu.getTaskTime());
                    chronometer.start();
                    arriveButton.setEnabled(true);
                }else if (cheLiangRenWu.getOperation().equals("finish")) {
                    chronometer.setBase(SystemClock.elapsedRealtime() - cheLiangRenWu.getTaskTime());
                    chronometer.start();
                    finishButton.setEnabled(true);
                }else {
                    chronometer.setBase(SystemClock.elapsedRealtime() - cheLiangRenWu.getTaskTime());
                }
            } else {
                // An empty message here comes from an exception or a reply with no ReturnMsg.
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(TiHuoActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
