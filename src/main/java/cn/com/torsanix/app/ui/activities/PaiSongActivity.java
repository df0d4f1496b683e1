/*
 * Shows one vehicle delivery task with its header details, a paged waybill list and a running task
 * timer, and lets the driver report the task's start and finish with the current location.
 * onCreate sets up the views and starts PaiSongXiangXiTask, which fills the header and decides
 * which action button is enabled from the server's Operation field. That task also triggers the
 * first PaiSongYunDanTask, and later pages load on pull until totalSize rows are shown. A location
 * client refreshes lat, lnt and address every five seconds, and ActionTask sends them with "start"
 * or "finish". After a successful start the header is reloaded, and after a successful finish the
 * screen closes.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.PaiSongYunDanAdapter;
import cn.com.torsanix.app.object.CheLiangRenWu;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaiSongActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnLoadListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton fanhui;
    private Chronometer chronometer;
    private Button startButton, finishButton;

    private TextView sijiTextVew;
    private TextView dateTextView;
    private TextView taskNameTextView;
    private TextView addressTextView;
    private TextView linkmanTextView;
    private TextView phoneTextView;
    private TextView plateTextView;
    private TextView countTextView;
    private TextView weightTextView;
    private TextView volumeTextView;
    private TextView codeTextView;
    private TextView piaoshuTextView;

    private ProgressDialog mpDialog;

    private View header;
    private ListView listView;
    /**
     * Task id read from the "id" intent extra; every request sends it as WBMid.
     */
    private String WBMid;

    /**
     * The three running tasks are kept so onDestroy can cancel them and onLoad can check whether a
     * list load is still running.
     */
    private AsyncTask actionTask;
    private AsyncTask paiSongXiangXiTask;
    private AsyncTask paiSongYunDanTask;

    private PaiSongYunDanAdapter adapter;

    /**
     * Waybill count parsed from the header's Poll value; paging stops once dataList holds this
     * many rows.
     */
    private int totalSize;

    /**
     * Last accepted location fix, overwritten on each valid result; until the first fix these stay
     * 0 and null, which is why the action buttons wait for isLocationValid.
     */
    private double lat, lnt;
    private String address;

    private ArrayList<CheLiangRenWu> dataList;

    /**
     * One-based page number for the next list request; it only advances after a page arrives while
     * rows are still missing.
     */
    private int nextPage = 1;


    private TextView currentLocationTextView;
    private ProgressBar progressBar;
    /**
     * Becomes true on the first network or GPS fix and is never reset, so a later failed fix only
     * changes the label.
     */
    private boolean isLocationValid = false;

    private LocationClient mLocationClient;
    private GeoCoder mSearch;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paisong);
        WBMid = getIntent().getStringExtra("id");

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // Pull-to-load stays off until the header has loaded and totalSize is known.
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setLoadNoFull(true);

        // Inflated with no parent and attached only as a list header, so its child views are
        // looked up through header.findViewById rather than the activity.
        header = LayoutInflater.from(this).inflate(R.layout.header_paisong, null);

        fanhui = findViewById(R.id.fanhui);
        chronometer = findViewById(R.id.chronometer);

        startButton = findViewById(R.id.start_button);
        finishButton = findViewById(R.id.finish_button);

        startButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        fanhui.setOnClickListener(this);


        codeTextView = header.findViewById(R.id.code_textViews);
        dateTextView = header.findViewById(R.id.date_textViews);
        sijiTextVew = header.findViewById(R.id.driver_textView);
        taskNameTextView = header.findViewById(R.id.taskname_textView);
        addressTextView = header.findViewById(R.id.address_textView);
        linkmanTextView = header.findViewById(R.id.linkman_textView);
        phoneTextView = header.findViewById(R.id.phone_textView);
        plateTextView = header.findViewById(R.id.chehao_textView);

        countTextView = header.findViewById(R.id.jianshu);
        weightTextView = header.findViewById(R.id.zhongliang);
        volumeTextView = header.findViewById(R.id.tiji);

        piaoshuTextView = header.findViewById(R.id.polls_textView);

        progressBar = header.findViewById(R.id.progressBar);
        currentLocationTextView = header.findViewById(R.id.current_address_textView);

        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("提交中,请稍后...");
        mpDialog.setIndeterminate(true);
        mpDialog.setCancelable(true);

        listView = findViewById(R.id.listView);
        // The header is added before setAdapter, which older Android versions require for
        // addHeaderView.
        listView.addHeaderView(header);

        dataList = new ArrayList<CheLiangRenWu>();

        adapter = new PaiSongYunDanAdapter(this, dataList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row sits at position 0 and returns null here, so the null check keeps
                // a header tap from opening the action menu.
                final CheLiangRenWu cheLiangRenWu = (CheLiangRenWu) parent.getItemAtPosition(position);
                if (cheLiangRenWu != null) {
                    AlertDialog dialogChooser = new AlertDialog.Builder(PaiSongActivity.this)
                            .setItems(R.array.paisong_action, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Indices follow the entry order of R.array.paisong_action: 0
                                    // opens the sign-for screen with the consignee and waybill
                                    // code, and 1 opens the waybill tracking screen.
                                    switch (which) {
                                        case 0:
                                            Intent intent = new Intent(PaiSongActivity.this, QianShouActivity.class);
                                            intent.putExtra("person", cheLiangRenWu.getCltccusperson());
                                            intent.putExtra("wbcode", cheLiangRenWu.getWBMCode());
                                            startActivity(intent);
                                            break;
                                        case 1:
                                            Intent intent1 = new Intent(PaiSongActivity.this, YunDanGenZongActivity.class);
                                            intent1.putExtra("wbcode", cheLiangRenWu.getWBMCode());
                                            startActivity(intent1);
                                            break;
                                        default:
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            }).create();
                    dialogChooser.setCanceledOnTouchOutside(true);
                    dialogChooser.show();

                }
            }
        });

        // The header load runs first; its onPostExecute starts the first waybill page.
        paiSongXiangXiTask = new PaiSongXiangXiTask().execute();

        mSearch = GeoCoder.newInstance();
        //开启定位
        mLocationClient = new LocationClient(this);
        //配置定位SDK参数
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");//坐标类型
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        // 5000 ms between fixes, so the coordinates sent by ActionTask are at most a few seconds
        // old while results keep arriving.
        option.setScanSpan(5000);//每5秒定位一次
        option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
        option.setNeedDeviceDirect(false);// 返回的定位结果不包含手机机头的方向
        option.setProdName("fillaway");// 指定产品名称
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                int errorCode = location.getLocType();

                // Only network and GPS fix types are accepted; any other type keeps the previous
                // coordinates and validity and only shows the failure label.
                if (errorCode == BDLocation.TypeNetWorkLocation || errorCode == BDLocation.TypeGpsLocation) {
                    lat = location.getLatitude();
                    lnt = location.getLongitude();
                    address = location.getAddrStr();
                    isLocationValid = true;
                    // Both branches hide the spinner after the first result of either kind, so
                    // later results just update the label text.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        currentLocationTextView.setText(address);
                    }
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        currentLocationTextView.setText("位置获取失败");
                    }
                }

            }
        });
        // Fixes arrive through the listener above; onDestroy stops the client.
        mLocationClient.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fanhui:
                finish();
                break;
            case R.id.address_textView:
                // The tag holds the consignee address, set when the header loads; this listener is
                // only attached after that load succeeds.
                Utils.showInBaiDuMap(this,v.getTag().toString());
                break;
            case R.id.start_button:
                // Start and finish are refused until a valid fix exists, because the request sends
                // lat, lnt and address.
                if (isLocationValid) {
                    actionTask = new ActionTask().execute("start");
                } else {
                    Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.finish_button:
                if (isLocationValid) {
                    actionTask = new ActionTask().execute("finish");
                } else {
                    Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.driver_phone:
                // ACTION_DIAL only opens the dialer with the driver number from the tag, so no
                // call permission is needed.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + v.getTag()));
                startActivity(intent);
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


    @Override
    public void onLoad() {
        // Allows only one list load at a time, so repeated pulls cannot request the same page
        // twice or skip a page.
        if (paiSongYunDanTask == null || paiSongYunDanTask.getStatus() == AsyncTask.Status.FINISHED) {
            paiSongYunDanTask = new PaiSongYunDanTask().execute();
        }
    }

    /**
     * Posts a "start" or "finish" track event with the current position and reacts to the server's
     * state string.
     */
    class ActionTask extends AsyncTask<String, Void, String> {

        String trackType;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mpDialog.setMessage("提交中,请稍后...");
            mpDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Kept in a field because onPostExecute needs it to choose between closing and
            // reloading.
            trackType = params[0];
            // Stays empty when the request or JSON parsing fails, which onPostExecute turns into a
            // generic retry message.
            String state = "";
            try {
                String response = Ion.with(PaiSongActivity.this)
                        .load(BASE_URL + "webservice/public/ediappservice.asmx/AppReceiveVehTaskTrackJson?")
                        .setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password)
                        .setBodyParameter("WBMid", WBMid)
                        .setBodyParameter("TrackType", trackType)
                        .setBodyParameter("Position", address)
                        .setBodyParameter("Longitude", String.valueOf(lnt))
                        .setBodyParameter("Latitude", String.valueOf(lat))
                        .asString().get();

                JSONObject jsonObject = new JSONObject(response);
                // getString throws when "state" is missing, and the catch below then leaves state
                // empty.
                state = jsonObject.getString("state");

            } catch (Exception e) {
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPostExecute(String s) {
            mpDialog.dismiss();

            // Any state other than the success string is shown to the user as the failure reason.
            if ("成功".equals(s)) {
                Toast.makeText(PaiSongActivity.this, "成功", Toast.LENGTH_SHORT).show();

                // A finished task ends the screen. After a start, the header reload reads the new
                // Operation and enables the finish button.
                if (trackType.equals("finish")) {
                    chronometer.stop();
                    finish();
                } else {
                    paiSongXiangXiTask = new PaiSongXiangXiTask().execute();
                    swipeRefreshLayout.setRefreshing(true);
                }
            } else {
                s = TextUtils.isEmpty(s) ? "失败，请稍后再试" : s;
                Toast.makeText(PaiSongActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Loads the task header, fills the header views, sets the timer and button states, and starts
     * waybill paging the first time.
     */
    class PaiSongXiangXiTask extends AsyncTask<Void, Void, CheLiangRenWu> {

        String message;

        @Override
        protected void onPreExecute() {
            // Both buttons stay disabled during the load; onPostExecute re-enables at most one of
            // them, based on Operation.
            startButton.setEnabled(false);
            finishButton.setEnabled(false);
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected CheLiangRenWu doInBackground(Void... params) {
            String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetVehTaskJson";

            CheLiangRenWu cheLiangRenWu = null;
            try {

                String response = Ion.with(PaiSongActivity.this).load(url)
                        .setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password)
                        .setBodyParameter("WBMid", WBMid)
                        .asString().get();

                JSONObject jsonObject = new JSONObject(response);

                JSONObject AppExchange = jsonObject.getJSONObject("AppExchange");

                // optString gives an empty string when ReturnMsg is absent, so a missing message
                // falls through to the generic error text.
                message = AppExchange.optString("ReturnMsg");

                if ("成功".equals(message)) {
                    JSONObject item = AppExchange.getJSONObject("AppVehicleTask");

                    cheLiangRenWu = new CheLiangRenWu();

                    cheLiangRenWu.setCltccusoaddress(item.getString("Cltccusoaddress"));
                    cheLiangRenWu.setCltccusperson(item.getString("Cltccusperson"));
                    cheLiangRenWu.setCltccusphone(item.getString("Cltccusphone"));
                    cheLiangRenWu.setPickupdate(item.getString("Pickupdate"));
                    cheLiangRenWu.setWBMCode(item.getString("WBMCode"));
                    cheLiangRenWu.setWBMid(item.getString("WBMid"));

                    cheLiangRenWu.setDrivers(item.getString("Drivers"));
                    cheLiangRenWu.setPoll(item.getString("Poll"));
                    // TaskTime is used as milliseconds already elapsed on the task when the
                    // chronometer base is set.
                    cheLiangRenWu.setTaskTime(item.getInt("TaskTime"));
                    cheLiangRenWu.setOperation(item.getString("Operation"));
                    cheLiangRenWu.setWBMState(item.getString("WBMState"));
                    cheLiangRenWu.setCasscount(item.getString("Casscount"));
                    cheLiangRenWu.setCusName(item.getString("CusName"));
                    cheLiangRenWu.setDriversPhone(item.getString("DriversPhone"));
                    cheLiangRenWu.setPlateNumber(item.getString("PlateNumber"));
                    cheLiangRenWu.setTaskName(item.getString("TaskName"));
                    cheLiangRenWu.setVolume(item.getString("Volume"));
                    cheLiangRenWu.setWeight(item.getString("Weight"));

                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure, both the result and the message are cleared so onPostExecute
                // shows the generic load error.
                cheLiangRenWu = null;
                message = "";
            }
            return cheLiangRenWu;
        }

        @Override
        protected void onPostExecute(CheLiangRenWu cheLiangRenWu) {
            swipeRefreshLayout.setRefreshing(false);

            if (cheLiangRenWu != null) {

                codeTextView.setText(cheLiangRenWu.getWBMCode());
                dateTextView.setText(cheLiangRenWu.getPickupdate());
                sijiTextVew.setText(cheLiangRenWu.getDrivers());

                piaoshuTextView.setText(cheLiangRenWu.getPoll());

                // Poll is parsed as the total number of waybills that paging must reach.
                totalSize = Integer.parseInt(cheLiangRenWu.getPoll());

                taskNameTextView.setText(cheLiangRenWu.getTaskName());
                addressTextView.setText(cheLiangRenWu.getCltccusoaddress());
                addressTextView.setTag(cheLiangRenWu.getCltccusoaddress());
                addressTextView.setOnClickListener(PaiSongActivity.this);
                linkmanTextView.setText(cheLiangRenWu.getCltccusperson());
                phoneTextView.setText(cheLiangRenWu.getCltccusphone());
                // Looked up through the activity rather than the header reference; the tag carries
                // the driver number used by the ACTION_DIAL case in onClick.
                final View phone = findViewById(R.id.driver_phone);
                phone.setTag(cheLiangRenWu.getDriversPhone());
                phone.setOnClickListener(PaiSongActivity.this);
                plateTextView.setText(cheLiangRenWu.getPlateNumber());

                countTextView.setText(cheLiangRenWu.getCasscount());
                weightTextView.setText(cheLiangRenWu.getWeight());
                volumeTextView.setText(cheLiangRenWu.getVolume());

                // An Operation of "start" means the task can be started and "finish" means it is
                // running; any other value leaves both buttons disabled.
                if (cheLiangRenWu.getOperation().equals("start")) {
                    startButton.setEnabled(true);
                } else if (cheLiangRenWu.getOperation().equals("finish")) {
                    // With TaskTime 90000 the base lies 90 s in the past, so the chronometer shows
                    // 01:30 and keeps counting.
                    chronometer.setBase(SystemClock.elapsedRealtime() - cheLiangRenWu.getTaskTime());
                    chronometer.start();
                    finishButton.setEnabled(true);
                } else {
                    // The base is set without start(), so the timer shows the elapsed time but
                    // does not tick.
                    chronometer.setBase(SystemClock.elapsedRealtime() - cheLiangRenWu.getTaskTime());
                }

                // Loading waybills is allowed only after the task header has loaded, because
                // totalSize must be known first. The first page is then requested at once, without
                // waiting for a pull; a reload after "start" keeps the rows already shown.
                if (dataList.isEmpty()) {
                    swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_END);
                    onLoad();
                }

            } else {
                // The server's ReturnMsg is shown when present, otherwise the generic load error.
                message = TextUtils.isEmpty(message) ? "加载数据出错,请重试" : message;
                Toast.makeText(PaiSongActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Fetches one page of waybills for the task and appends it to dataList.
     */
    class PaiSongYunDanTask extends AsyncTask<Void, Void, ArrayList<CheLiangRenWu>> {
        String message;

        @Override
        protected ArrayList<CheLiangRenWu> doInBackground(Void... params) {
            // Requests page nextPage with 20 rows per page.
            String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetVehTaskDtlListJson";
            ArrayList<CheLiangRenWu> renWuList = null;
            try {
                String response = Ion.with(PaiSongActivity.this).load(url)
                        .setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password)
                        .setBodyParameter("WBMid", WBMid)
                        .setBodyParameter("PageSize", "20")
                        .setBodyParameter("CurrentPage", String.valueOf(nextPage))
                        .asString().get();
                JSONObject jsonObject = new JSONObject(response);
                JSONObject appExchange = jsonObject.getJSONObject("AppExchange");
                message = appExchange.optString("ReturnMsg");

                if ("成功".equals(message)) {
                    renWuList = new ArrayList<CheLiangRenWu>();
                    JSONArray jsonArray = appExchange.getJSONArray("AppWaybillEntity");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        CheLiangRenWu cheLiangRenWu = new CheLiangRenWu();
                        // List rows use the key "Wbcode" and fill only the waybill code and
                        // consignee fields, which are all the item menu needs.
                        cheLiangRenWu.setWBMCode(item.getString("Wbcode"));
                        cheLiangRenWu.setCltccusperson(item.getString("Cltccusperson"));
                        cheLiangRenWu.setCltccusphone(item.getString("Cltccusphone"));
                        cheLiangRenWu.setCltccusoaddress(item.getString("Cltccusoaddress"));
                        renWuList.add(cheLiangRenWu);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                renWuList = null;
                message = "";
            }
            return renWuList;
        }

        @Override
        protected void onPostExecute(ArrayList<CheLiangRenWu> cheLiangRenWus) {
            // Ends the pull-to-load indicator whether the page succeeded or not.
            swipeRefreshLayout.setLoading(false);
            if (cheLiangRenWus != null) {
                dataList.addAll(cheLiangRenWus);
                adapter.notifyDataSetChanged();

                // With totalSize 45, pages add 20, 40 and then 45 rows; nextPage moves to 2 and
                // then 3, and the third page turns loading off.
                if (dataList.size() < totalSize) {
                    nextPage++;
                } else {
                    // All waybills are shown, so further pulls are disabled.
                    swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
                }
            } else {
                // A failed page leaves nextPage unchanged, so the next pull asks for the same page
                // again.
                message = TextUtils.isEmpty(message) ? "加载数据出错,请重试" : message;
                Toast.makeText(PaiSongActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    protected void onDestroy() {

        // Stops pending work so that no onPostExecute runs after the activity is destroyed.
        Utils.cancelTask(paiSongXiangXiTask, paiSongYunDanTask, actionTask);

        // Stops the periodic location requests started in onCreate.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }

        mSearch.destroy();
        super.onDestroy();
    }


}
