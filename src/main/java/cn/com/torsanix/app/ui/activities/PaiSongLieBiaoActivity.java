/*
 * Shows a paged list of task records from a web service, with pull-down reloading page one and
 * pull-up fetching the next page. onRefresh and onLoad each replace the running PaiSongDataTask
 * and share the nextPage counter with it. The task posts the stored username, password and page
 * number, parses the JSON reply off the UI thread, then replaces or extends dataList, which the
 * adapter displays. Tapping a row opens PaiSongActivity with that row's WBMid.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.PaiSongAdapter;
import cn.com.torsanix.app.object.CheLiangRenWu;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaiSongLieBiaoActivity extends BaseActivity implements
		SwipeRefreshLayout.OnLoadListener, SwipeRefreshLayout.OnRefreshListener {
	private ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private PaiSongAdapter adapter;
	private ArrayList<CheLiangRenWu> dataList;
	/**
	 * Reset to 1 by onRefresh, advanced after each page that loads, and set to 0 when the server
	 * reports no data.
	 */
	private int nextPage=1;//下次加载的页面
	private PaiSongDataTask paisongDataTask;
	private ImageButton fanhui;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paisongliebiao);

		listView = findViewById(R.id.tvpa);
		fanhui=findViewById(R.id.fanhui);
		fanhui.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 finish();
			}
		});
		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setOnLoadListener(this);
		swipeRefreshLayout.setLoadNoFull(true);
		// BOTH allows both pull-down refresh and pull-up load until a "no data" reply switches
		// pull-up off.
		swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		swipeRefreshLayout.setColor(R.color.holo_blue_bright,
				R.color.holo_green_light, R.color.holo_orange_light,
				R.color.holo_red_light);

		
		dataList=new ArrayList<CheLiangRenWu>();
		adapter=new PaiSongAdapter(this, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheLiangRenWu order=(CheLiangRenWu) parent.getItemAtPosition(position);
				if(order!=null){
					Intent intent=new Intent(PaiSongLieBiaoActivity.this,PaiSongActivity.class);
					intent.putExtra("id", order.getWBMid());
					startActivity(intent);
				}
			}
		});

		// This only shows the spinner; the request itself is started by onResume, which runs right
		// after onCreate.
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
		// Page one is fetched again every time the screen returns to the foreground, for example
		// after coming back from PaiSongActivity.
		onRefresh();
	}

	@Override
	public void onLoad() {
		// The old task is handed to Utils.cancelTask before its reference is overwritten, so only
		// the newest task is tracked.
		Utils.cancelTask(paisongDataTask);
		paisongDataTask=new PaiSongDataTask();
		// If nextPage is still 1, no page has loaded yet, so the result replaces the list instead
		// of being appended.
		paisongDataTask.setRefresh(nextPage==1);//第1页替换列表
		paisongDataTask.execute();
	}

	@Override
	public void onRefresh() {
		Utils.cancelTask(paisongDataTask);

		// This must be reset before execute, because doInBackground reads nextPage when it builds
		// the request.
		nextPage=1;
		paisongDataTask=new PaiSongDataTask();
		paisongDataTask.setRefresh(true);
		paisongDataTask.execute();
	}
	
	@Override
	protected void onDestroy() {
		Utils.cancelTask(paisongDataTask);
		super.onDestroy();
	}
	
	class PaiSongDataTask extends AsyncTask<Void, Void, ArrayList<CheLiangRenWu>>{

		boolean refresh=false;
		/**
		 * Holds the server's ReturnMsg so onPostExecute can choose between the "no data" case and
		 * an error toast.
		 */
		String message="";
		
		public void setRefresh(boolean refresh) {
			this.refresh = refresh;
		}

		@Override
		protected ArrayList<CheLiangRenWu> doInBackground(Void... params) {
			ArrayList<CheLiangRenWu> renWuList=null;
			String url = BASE_URL
					+ "webservice/public/ediappservice.asmx/AppGetVehTaskListJson?";
			try {
				// get() blocks until the reply arrives, which is acceptable here because
				// doInBackground runs off the UI thread.
				String result=Ion.with(PaiSongLieBiaoActivity.this)
						.load(url)
						.setBodyParameter("UserName", username)
						.setBodyParameter("Pwd", password)
						.setBodyParameter("TaskType", "S")
						.setBodyParameter("PageSize", "20")
						.setBodyParameter("CurrentPage", String.valueOf(nextPage))
						.asString().get();
				
				JSONObject root=new JSONObject(result);
				JSONObject appExchange=root.getJSONObject("AppExchange");
				message=appExchange.optString("ReturnMsg");
				
				// Only this reply yields a list; any other ReturnMsg leaves renWuList null. A
				// missing field makes getString throw, and the catch then drops the whole page.
				if("成功".equals(message)){
					renWuList=new ArrayList<CheLiangRenWu>();
					JSONArray taskArray=appExchange.getJSONArray("AppVehicleTaskEntity");
					for(int i=0;i<taskArray.length();i++){
						JSONObject item=taskArray.getJSONObject(i);
						final CheLiangRenWu order=new CheLiangRenWu();
						order.setCltccusoaddress(item.getString("Cltccusoaddress"));
						order.setCltccusperson(item.getString("Cltccusperson"));
						order.setCltccusphone(item.getString("Cltccusphone"));
						order.setPickupdate(item.getString("Pickupdate"));
						order.setTaskName(item.getString("TaskName"));
						order.setWBMCode(item.getString("WBMCode"));
						order.setWBMid(item.getString("WBMid"));
						order.setWBMState(item.getString("WBMState"));
						
						renWuList.add(order);
					}
				}
				
			} catch (Exception e){
				e.printStackTrace();
				renWuList=null;
				// Clearing the message makes onPostExecute fall back to the generic retry toast.
				message="";
			}
			
			return renWuList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<CheLiangRenWu> result) {
			swipeRefreshLayout.setRefreshing(false);//取消下拉刷新动画
			swipeRefreshLayout.setLoading(false);//取消上拉加载动画

			if(result!=null) {
				if(refresh){
					dataList.clear();
				}
				
				dataList.addAll(result);
				adapter.notifyDataSetChanged();
				// The counter advances only on success, so a failed pull-up asks for the same page
				// again.
				nextPage++;
				swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
			}else{
				// On a "no data" reply during pull-up (say page 3), the rows already shown stay
				// and pull-up is disabled. On refresh, the list is emptied.
				if("未能查询到相关数据!".equals(message)){
					if(refresh){
						dataList.clear();
						adapter.notifyDataSetChanged();
					}
					swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
					nextPage=0;
					Toast.makeText(PaiSongLieBiaoActivity.this, message, Toast.LENGTH_SHORT).show();
				}else{
					if(TextUtils.isEmpty(message)){
						message="加载数据出错,请重试";
					}
					Toast.makeText(PaiSongLieBiaoActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
