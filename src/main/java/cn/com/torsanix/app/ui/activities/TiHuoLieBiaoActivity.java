/*
 * Lists pickup tasks (TaskType "P") from the server twenty per page and opens TiHuoActivity for a
 * tapped row, passing its WBMid as the "id" extra. A pull-down refresh and every onResume restart
 * from page 1 and replace the list, while a pull-up loads nextPage and appends it. nextPage is
 * shared between the listeners and LoadDataTask: it advances after each successful page and drops
 * to 0 when the server reports no data. Each new request cancels the previous LoadDataTask first,
 * so pages from an old request are dropped.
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
import cn.com.torsanix.app.adapters.TiHuoAdapter;
import cn.com.torsanix.app.object.CheLiangRenWu;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TiHuoLieBiaoActivity extends BaseActivity implements
        SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<CheLiangRenWu> dataList;
    private TiHuoAdapter adapter;
    private LoadDataTask loadDataTask;
    /**
     * Page number the next request asks for. A value of 1 makes the result replace the list
     * instead of appending to it.
     */
    private int nextPage = 1;

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_tihuo);
        listView = findViewById(R.id.lisvt);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // 设置下拉刷新和上拉加载的监听
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setLoadNoFull(true);
        // 设置为上拉加载和下拉刷新
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        // 设置下拉刷新部分的颜色
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // 实例化集合
        dataList = new ArrayList<>();
        // 实例化适配器
        adapter = new TiHuoAdapter(this,dataList);
        listView.setAdapter(adapter);
        // 返回按钮
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Because onResume refreshes, a task reported on the detail screen shows its new state
        // when the driver comes back.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheLiangRenWu cheLiangRenWu = (CheLiangRenWu) parent.getItemAtPosition(position);
                if (cheLiangRenWu != null) {
                    Intent intent = new Intent(TiHuoLieBiaoActivity.this, TiHuoActivity.class);
                    intent.putExtra("id", cheLiangRenWu.getWBMid());
                    startActivity(intent);
                }
            }
        });
        // 显示下拉刷新状态
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // 每次回到页面时刷新，重新加载数据
        onRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRefresh() {
        // Cancel the running load so a stale page cannot land after the reset.
        Utils.cancelTask(loadDataTask);
        nextPage = 1;
        loadDataTask = new LoadDataTask();
        loadDataTask.setRefresh(true);
        loadDataTask.execute();
    }

    @Override
    public void onLoad() {
        // Appends without resetting nextPage. Page 1 (a refresh cancelled here, or none has
        // succeeded yet) replaces the list as a refresh does.
        Utils.cancelTask(loadDataTask);
        loadDataTask = new LoadDataTask();
        loadDataTask.setRefresh(nextPage == 1);
        loadDataTask.execute();
    }

    @Override
    protected void onDestroy() {
        Utils.cancelTask(loadDataTask);
        super.onDestroy();
    }

    class LoadDataTask extends AsyncTask<Void, Void, ArrayList<CheLiangRenWu>> {
        String message;
        /**
         * When true, onPostExecute clears the list before adding this page, and also clears it on
         * a no-data reply.
         */
        boolean refresh = false;

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected ArrayList<CheLiangRenWu> doInBackground(Void... params) {
            String url = BASE_URL+"webservice/public/ediappservice.asmx/AppGetVehTaskListJson";
            ArrayList<CheLiangRenWu> arrayList = null;
            try {
                String response = Ion.with(TiHuoLieBiaoActivity.this)
                        .load(url)
                        .setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password)
                        .setBodyParameter("TaskType", "P")
                        .setBodyParameter("PageSize", "20")
                        .setBodyParameter("CurrentPage", String.valueOf(nextPage))
                        .asString().get();
                JSONObject root=new JSONObject(response);
                JSONObject appExchange=root.getJSONObject("AppExchange");
                message=appExchange.optString("ReturnMsg");
                // A page that parses but holds no items still counts as success, so nextPage
                // advances past it.
                if ("成功".equals(message)){
                    arrayList = new ArrayList<>();
                    JSONArray jsonArray=appExchange.getJSONArray("AppVehicleTaskEntity");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item=jsonArray.getJSONObject(i);
                        CheLiangRenWu cheLiangRenWu = new CheLiangRenWu();
                        cheLiangRenWu.setCltccusoaddress(item.getString("Cltccusoaddress"));
                        cheLiangRenWu.setCltccusperson(item.getString("Cltccusperson"));
                        cheLiangRenWu.setCltccusphone(item.getString("Cltccusphone"));
                        cheLiangRenWu.setPickupdate(item.getString("Pickupdate"));
                        cheLiangRenWu.setWBMCode(item.getString("WBMCode"));
                        cheLiangRenWu.setWBMid(item.getString("WBMid"));
                        cheLiangRenWu.setWBMState(item.getString("WBMState"));
                        cheLiangRenWu.setTaskName(item.getString("TaskName"));
                        arrayList.add(cheLiangRenWu);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                arrayList = null;
                message = "";
            }

            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<CheLiangRenWu> arrayList) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setLoading(false);
            if (arrayList != null) {
                // Clearing happens only on success or on a refresh that finds no data, so a
                // failed refresh keeps the old rows visible.
                if (refresh) {
                    dataList.clear();
                }
                dataList.addAll(arrayList);
                adapter.notifyDataSetChanged();
                // For example, a refresh loads page 1 and sets nextPage to 2, so the next pull-up
                // asks for page 2 and appends it.
                nextPage++;
                swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
            } else if ("未能查询到相关数据!".equals(message)) {// 没有更多数据
                if (refresh) {
                    dataList.clear();
                    adapter.notifyDataSetChanged();
                }
                // PULL_FROM_START turns off pull-up, so no further page is requested. Only a
                // refresh sets nextPage back to 1.
                swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
                nextPage = 0;
                Toast.makeText(TiHuoLieBiaoActivity.this, message, Toast.LENGTH_SHORT).show();
            } else {
                // Other failures leave the list and nextPage as they were, so the same page can be
                // requested again.
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(TiHuoLieBiaoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
