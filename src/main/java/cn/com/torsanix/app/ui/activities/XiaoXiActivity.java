/*
 * Shows the signed-in user's pushed messages in a pull-to-refresh list and opens the screen each
 * message points to when tapped. Each refresh, whether from resuming the screen or after a tap,
 * runs LoadDataTask, which fetches and parses the list on a background thread and then swaps it
 * into dataList on the UI thread. A tap first starts the matching screen by push type, then
 * reports the message to the server and reloads the list once that call succeeds. BASE_URL,
 * username and password come from BaseActivity and feed both requests.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.XiaoXiAdapter;
import cn.com.torsanix.app.object.XiaoXi;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class XiaoXiActivity extends BaseActivity implements SwipeRefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The same list instance the adapter was given; it is only cleared and refilled, never
     * replaced, so notifyDataSetChanged sees the new rows.
     */
    private ArrayList<XiaoXi> dataList;

    private ListView listView;

    private XiaoXiAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The latest load, kept so that a new refresh or onDestroy can hand it to Utils.cancelTask
     * before it is overwritten or the screen goes away.
     */
    private AsyncTask loadTask;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xiaoxi);
        listView = findViewById(R.id.tvpa);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setLoadNoFull(true);
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        dataList = new ArrayList<XiaoXi>();
        adapter = new XiaoXiAdapter(this, dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final XiaoXi xiaoXi = (XiaoXi) parent.getItemAtPosition(position);
                if (xiaoXi != null) {
                    Intent intent = new Intent();
                    // Types 1, 2, 5 and 6 need a non-empty ToDatilId and pass it under a different
                    // extra key for each target screen; type 4 needs none; any other type opens
                    // nothing but is still reported below.
                    switch (xiaoXi.getPushType()) {
                        case 1:
                            if (!TextUtils.isEmpty(xiaoXi.getToDatilId())) {
                                intent.setClass(XiaoXiActivity.this, TiHuoActivity.class);
                                intent.putExtra("id", xiaoXi.getToDatilId());
                                startActivity(intent);
                            }
                            break;
                        case 2:
                            if (!TextUtils.isEmpty(xiaoXi.getToDatilId())) {
                                intent.setClass(XiaoXiActivity.this, PaiSongActivity.class);
                                intent.putExtra("id", xiaoXi.getToDatilId());
                                startActivity(intent);
                            }
                            break;
                        case 4:
                            intent.setClass(XiaoXiActivity.this, GengDuoYingYongActivity.class);
                            startActivity(intent);
                            break;
                        case 5:
                            if (!TextUtils.isEmpty(xiaoXi.getToDatilId())) {
                                intent.setClass(XiaoXiActivity.this, YunDanGenZongActivity.class);
                                intent.putExtra("wbcode", xiaoXi.getToDatilId());
                                startActivity(intent);
                            }
                            break;
                        case 6:
                            if (!TextUtils.isEmpty(xiaoXi.getToDatilId())) {
                                intent.setClass(XiaoXiActivity.this, YunDanLuRuActivity.class);
                                intent.putExtra("search", xiaoXi.getToDatilId());
                                startActivity(intent);
                            }
                            break;
                    }

                    // Sent for every tapped message whatever its type, and identified by its BPid.
                    final Builders.Any.U ion = Ion.with(XiaoXiActivity.this).load(BASE_URL
                            + "WebService/Public/EdiAppService.asmx/AppUpdatePushMessageState").setBodyParameter("UserName", username)
                            .setBodyParameter("Pwd", password).setBodyParameter("MessID", xiaoXi.getBPid());

                    ion.asString().setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // Only a call that ends without an exception reloads; the reply body
                            // is not inspected, so a reply the server refused still triggers a
                            // refresh.
                            if (e == null) {
                                swipeRefreshLayout.setRefreshing(true);
                                onRefresh();
                            }
                        }
                    });
                }

            }
        });
        // Shows the spinner at once; the first load itself starts in onResume, and
        // LoadDataTask.onPostExecute hides the spinner.
        swipeRefreshLayout.setRefreshing(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads on every return to the screen, including the first showing right after onCreate.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Passes the earlier task, which is null on the first call, to Utils.cancelTask before
        // starting a new one.
        Utils.cancelTask(loadTask);

        loadTask = new LoadDataTask().execute();
    }

    @Override
    public void onLoad() {

    }

    @Override
    protected void onDestroy() {
        Utils.cancelTask(loadTask);
        super.onDestroy();
    }

    class LoadDataTask extends AsyncTask<Void, Void, ArrayList<XiaoXi>> {
        /**
         * The server's ReturnMsg, written in doInBackground and read in onPostExecute; AsyncTask
         * makes the background write visible there.
         */
        String message = "";

        @Override
        protected ArrayList<XiaoXi> doInBackground(Void... params) {
            String url = BASE_URL + "WebService/Public/EdiAppService.asmx/AppGetPushMessageListJson";
            // Stays null unless ReturnMsg is the success text "成功", so a non-success reply reaches
            // onPostExecute as an error that carries the server's own message.
            ArrayList<XiaoXi> list = null;
            try {
                // get() blocks until the reply arrives, which this worker thread can afford,
                // unlike the UI thread.
                final String str = Ion.with(XiaoXiActivity.this).load(url).setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password).asString().get();
                JSONObject AppExchange = new JSONObject(str).getJSONObject("AppExchange");
                message = AppExchange.optString("ReturnMsg");
                if ("成功".equals(message)) {
                    list = new ArrayList<XiaoXi>();
                    JSONArray jsonArray = AppExchange.getJSONArray("BaiduPushMessageEntity");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        XiaoXi xiaoxi = new XiaoXi();
                        // getString and getInt throw when a field is missing or has the wrong
                        // type, which sends the whole list into the catch below; only Message may
                        // be absent, and it then becomes an empty string through optString.
                        xiaoxi.setBPid(item.getString("BPid"));
                        xiaoxi.setCreateDate(item.getString("CreateDate"));
                        xiaoxi.setLoginUser(item.getString("LoginUser"));
                        xiaoxi.setMessage(item.optString("Message"));
                        xiaoxi.setPushType(item.getInt("PushType"));
                        xiaoxi.setToDatilId(item.getString("ToDatilId"));
                        list.add(xiaoxi);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Blanking message makes onPostExecute fall back to its generic retry text rather
                // than toast a success word that was read before the failure.
                list = null;
                message = "";
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<XiaoXi> result) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setLoading(false);
            // A successful reply with zero items gives an empty list, not null, so it clears the
            // screen instead of showing an error.
            if (result != null) {
                dataList.clear();
                dataList.addAll(result);
                adapter.notifyDataSetChanged();
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(XiaoXiActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
