/*
 * Shows scan states in a grid and, when one is tapped, opens the scan screen with that state's
 * code and the scan type chosen in the spinner. The spinner position is saved in preferences on
 * each selection and restored in onCreate. GetSaoMiaoTask reads the states from a JSON reply
 * cached in preferences, or fetches it from the web service when no cache exists. It then sorts
 * them by SeqNo and appends them to the grid. A freshly fetched reply is written to the cache only
 * after it parsed into a list.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.HanJieSaoMiaoAdapter;
import cn.com.torsanix.app.object.HuanJieSaoMiao;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuanJieSaoMiaoActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private GridView gridView;
    private ArrayList<HuanJieSaoMiao> data;
    private HanJieSaoMiaoAdapter adapter;
    /**
     * Either "M" or "B", set by the spinner listener and passed on as the ScanType extra.
     */
    private String scanType;
    private AsyncTask task;
    private Spinner spinner;
    /**
     * Raw cached reply read in onCreate; an empty value makes the task fetch from the network.
     */
    private String saoMiaoJson;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_huanjiesaomiao);
	findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
	    
	    @Override
	    public void onClick(View v) {
		finish();
	    }
	});
	swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
	swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
		R.color.holo_red_light);
	swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
	spinner = findViewById(R.id.spinner);
	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Only positions 0 and 1 are mapped; any other position leaves scanType and the saved
		// preference unchanged.
		switch (position) {
		case 0:
		    scanType = "M";
		    PreferencesUtils.putInt(HuanJieSaoMiaoActivity.this, "SaoMiaoPosition", 0);
		    break;
		case 1:
		    scanType = "B";
		    PreferencesUtils.putInt(HuanJieSaoMiaoActivity.this, "SaoMiaoPosition", 1);
		    break;
		}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	});
	// The listener is registered before this call, so the restored position sets scanType through
	// it once the spinner reports the selection.
	spinner.setSelection(PreferencesUtils.getInt(HuanJieSaoMiaoActivity.this, "SaoMiaoPosition", 0));
	gridView = findViewById(R.id.gridView);
	data = new ArrayList<HuanJieSaoMiao>();
	adapter = new HanJieSaoMiaoAdapter(this, data);
	gridView.setAdapter(adapter);
	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HuanJieSaoMiao huanJieSaoMiao = (HuanJieSaoMiao) parent.getItemAtPosition(position);
		Intent intent = new Intent(HuanJieSaoMiaoActivity.this, YunDanWuLiaoSaoMiaoActivity.class);
		// The state's DataCode is sent under the "State" key.
		intent.putExtra("State", huanJieSaoMiao.getDataCode());
		intent.putExtra("ScanType", scanType);
		startActivity(intent);
	    }
	});
	// Read before the task starts because doInBackground decides between cache and network from
	// this field.
	saoMiaoJson = PreferencesUtils.getString(this, "SaoMiaoJson", "");
	task = new GetSaoMiaoTask().execute();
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

    class GetSaoMiaoTask extends AsyncTask<Void, Void, ArrayList<HuanJieSaoMiao>> {

	String message;
	/**
	 * Raw reply text, kept as a field so onPostExecute can store it in the cache.
	 */
	String str;

	@Override
	protected void onPreExecute() {
	    swipeRefreshLayout.setRefreshing(true);
	};

	@Override
	protected ArrayList<HuanJieSaoMiao> doInBackground(Void... params) {
	    ArrayList<HuanJieSaoMiao> huanjieList = null;
	    String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetScanStateJson?";
	    try {
		// Use the cached scan states when present, otherwise fetch them
		if(TextUtils.isEmpty(saoMiaoJson)){
		    str = Ion.with(HuanJieSaoMiaoActivity.this).load(url).setBodyParameter("UserName", username)
			    .setBodyParameter("Pwd", password).asString().get();
		}else{
		    str = saoMiaoJson;
		}
		// Cached and freshly fetched text go through the same parsing, so both must carry the
		// AppExchange object.
		JSONObject appExchange = new JSONObject(str).getJSONObject("AppExchange");
		message = appExchange.optString("ReturnMsg");
		if ("成功".equals(message)) {
		    huanjieList = new ArrayList<HuanJieSaoMiao>();
		    JSONArray jsonArray = appExchange.getJSONArray("ScanStateEntity");
		    for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			HuanJieSaoMiao saoMiao = new HuanJieSaoMiao();
			saoMiao.setDataCode(item.getString("DataCode"));
			saoMiao.setDataName(item.getString("DataName"));
			// getInt throws when SeqNo is missing or not numeric, failing the whole load through
			// the catch below.
			saoMiao.setSeqNo(item.getInt("SeqNo"));
			huanjieList.add(saoMiao);
		    }

		}
	    } catch (Exception e) {
		e.printStackTrace();
		huanjieList = null;
	    }

	    return huanjieList;
	}

	@Override
	protected void onPostExecute(ArrayList<HuanJieSaoMiao> result) {
	    swipeRefreshLayout.setRefreshing(false);
	    if (result != null) {
		Collections.sort(result, new Comparator<HuanJieSaoMiao>() {

		    @Override
		    public int compare(HuanJieSaoMiao lhs, HuanJieSaoMiao rhs) {
			// Ascending by SeqNo: for SeqNo 3 against 1 the result is 2, so the state with SeqNo 1
			// comes first.
			return lhs.getSeqNo() - rhs.getSeqNo();
		    }
		});
		// Appends rather than replaces; the task runs once per onCreate, so the list starts empty.
		data.addAll(result);
		adapter.notifyDataSetChanged();
		// Cache only a fresh network reply; result is non-null only after a successful parse, so
		// failed replies are never stored.
		if(TextUtils.isEmpty(saoMiaoJson)){
		    PreferencesUtils.putString(HuanJieSaoMiaoActivity.this, "SaoMiaoJson", str);
		}
	    } else {
		if (TextUtils.isEmpty(message)) {
		    message = "加载数据出错,请重试";
		}
		Toast.makeText(HuanJieSaoMiaoActivity.this, message, Toast.LENGTH_LONG).show();
	    }
	}
    }

    @Override
    protected void onDestroy() {
	// Cancelling stops onPostExecute from touching the views or showing a toast after the screen
	// closes.
	Utils.cancelTask(task);
	super.onDestroy();
    }
}
