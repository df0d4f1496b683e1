/*
 * Lets the user search companies by keyword and hands the chosen company's connection settings
 * back to the activity that started this one. The search button and the keyboard's search action
 * both call search(), which cancels any running SearchTask and starts a new one with the trimmed
 * keyword. The task posts the keyword to a web service, parses the AppExchange reply into Company
 * objects off the main thread, and on the main thread replaces the contents of the list the
 * adapter shows. Tapping a row returns that company's fields in a RESULT_OK Intent and closes the
 * screen.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.CompanyAdapter;
import cn.com.torsanix.app.object.Company;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GongSiActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;
    private ImageButton cancelButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ArrayList<Company> data;
    private CompanyAdapter adapter;
    /**
     * Latest search task, kept so a new search or onDestroy can cancel it through
     * Utils.cancelTask.
     */
    private AsyncTask searchTask;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_gongsi);

	findViewById(R.id.back_button).setOnClickListener(this);
	findViewById(R.id.search_button).setOnClickListener(this);
	cancelButton = findViewById(R.id.cancel_imageButton);
	cancelButton.setOnClickListener(this);
	editText = findViewById(R.id.search_edittext);
	editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only the search action is consumed; returning false for other actions leaves them to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		    search();
		    handled = true;
		}
		return handled;
	    }
	});
	editText.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		// The clear button shows only while the field holds text, so clearing it through the
		// cancel button also hides the button again.
		cancelButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
	    }
	});
	swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
	swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
		R.color.holo_red_light);
	// Pulling is disabled, so the layout serves only as a progress indicator driven by
	// setRefreshing in SearchTask.
	swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
	listView = findViewById(R.id.listView);
	// The adapter keeps this same list, so SearchTask changes it in place and calls
	// notifyDataSetChanged instead of building a new adapter.
	data = new ArrayList<Company>();
	adapter = new CompanyAdapter(GongSiActivity.this, data);
	listView.setAdapter(adapter);
	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Company company = (Company) parent.getItemAtPosition(position);
		if (company != null) {
		    // These extra keys are what the caller reads from the result; the company's interval
		    // travels under the key "LocInterval".
		    Intent data = new Intent();
		    data.putExtra("DoMainUrl", company.getDoMainUrl());
		    data.putExtra("PlatFormCode", company.getPlatFormCode());
		    data.putExtra("NodeAbbName", company.getNodeAbbName());
		    data.putExtra("LocInterval", company.getInterval());
		    data.putExtra("IMGAppIndex", company.getIMGAppIndex());
		    setResult(RESULT_OK, data);
		    finish();
		}
	    }
	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.search_button:
	    search();
	    break;
	case R.id.cancel_imageButton:
	    editText.setText("");
	    break;
	case R.id.back_button:
	    finish();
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

    private void search() {
	// The keyboard is hidden only when some view has focus and a window token.
	if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
	    InputMethodManager manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
	    manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	String key = editText.getText().toString().trim();
	// Trimming first means input made only of spaces counts as empty and shows the toast instead
	// of sending a request.
	if (!TextUtils.isEmpty(key)) {
	    // Cancelling the previous task first means only the latest search can fill the list.
	    Utils.cancelTask(searchTask);
	    searchTask = new SearchTask().execute(key);
	} else {
	    Toast.makeText(GongSiActivity.this, "搜索不能为空！", Toast.LENGTH_LONG).show();
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// A cancelled AsyncTask skips onPostExecute, so no toast or list update runs after the
	// activity is gone.
	Utils.cancelTask(searchTask);
    }

    class SearchTask extends AsyncTask<String, Void, ArrayList<Company>> {

	/**
	 * Server ReturnMsg, written in doInBackground and read in onPostExecute to choose the toast
	 * text.
	 */
	String message;

	@Override
	protected void onPreExecute() {
	    swipeRefreshLayout.setRefreshing(true);
	};

	@Override
	protected ArrayList<Company> doInBackground(String... params) {
	    String url = "http://api.company-service.example/WebService/Public/EdiAppService.asmx/AppGetNodeFileListJson";
	    ArrayList<Company> companyArrayList = null;
	    try {
		// get() blocks until the reply arrives, which is allowed here because doInBackground runs
		// off the main thread.
		String str = Ion.with(GongSiActivity.this).load(url).setBodyParameter("UserName", "USERNAME_PLACEHOLDER")
			.setBodyParameter("Pwd", "PASSWORD_PLACEHOLDER").setBodyParameter("ContextKey", params[0]).asString().get();
		JSONObject appExchange = new JSONObject(str).getJSONObject("AppExchange");
		message = appExchange.optString("ReturnMsg");
		// The list is built only when ReturnMsg equals this fixed text; any other message leaves
		// the result null so onPostExecute shows that message.
		if ("成功".equals(message)) {
		    companyArrayList = new ArrayList<Company>();
		    JSONArray array = appExchange.getJSONArray("AppNodeEntity");
		    for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Company company = new Company();
			company.setDoMainUrl(item.getString("DoMainUrl"));
			company.setNodeAbbName(item.getString("NodeAbbName"));
			company.setPlatFormCode(item.getString("PlatFormCode"));
			// The fallback covers a missing key and the empty check covers an empty value, so both
			// {} and "PushFrequency":"" give "30".
			String interval = item.optString("PushFrequency","30");
			if (TextUtils.isEmpty(interval)) {
			    interval = "30";
			}
			company.setInterval(interval);
			// getString throws when a required field is missing, which sends control to the catch
			// and fails the whole search rather than returning a partial list.
			company.setIMGAppIndex(item.getString("IMGAppIndex"));
			companyArrayList.add(company);
		    }
		}
	    } catch (Exception e) {
		e.printStackTrace();
		companyArrayList = null;
		// Clearing the message makes onPostExecute fall back to the generic error text after any
		// exception.
		message = "";
	    }
	    return companyArrayList;
	}

	@Override
	protected void onPostExecute(ArrayList<Company> result) {
	    swipeRefreshLayout.setRefreshing(false);
	    swipeRefreshLayout.setLoading(false);
	    if (result != null) {
		// Results replace the previous ones, so a successful reply with an empty array empties the
		// list.
		data.clear();
		data.addAll(result);
		adapter.notifyDataSetChanged();
	    } else {
		// Also reached when the reply had no ReturnMsg, since optString then returns an empty
		// string.
		if (TextUtils.isEmpty(message)) {
		    message = "加载数据出错,请重试";
		}
		Toast.makeText(GongSiActivity.this, message, Toast.LENGTH_LONG).show();
	    }
	}
    }
}
