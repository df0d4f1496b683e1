/*
 * Shows a list of waybills fetched from a web service and lets the user search it, then returns
 * the tapped waybill to the caller as intent extras. onCreate binds the views and sets up the
 * list. It then either searches with the "content" extra or loads the recent list. Every keyword
 * search goes through search(), which cancels the previous YunDanSearchTask and starts a new one.
 * The task posts the credentials, and the keyword if there is one, then parses each waybill on a
 * background thread. On the UI thread it either refills the shared data list behind the adapter or
 * shows a toast.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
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

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.YunDanHaoAdapter;
import cn.com.torsanix.app.object.YunDanHao;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YunDanHaoActivity extends BaseActivity implements View.OnClickListener {

    @Bind(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;

    @Bind(R.id.listView)
    ListView listView;
    @Bind(R.id.search_edittext)
    EditText editText;
    @Bind(R.id.cancel_imageButton)
    ImageButton cancelButton;
    @Bind(R.id.sup_huoyuansousuo_textview)
    TextView title;

    /**
     * The adapter was given this same list object, and the task clears and refills it in place, so
     * the field must never point to a new list.
     */
    private ArrayList<YunDanHao> data;
    private YunDanHaoAdapter adapter;

    /**
     * Holds the last task started, whether a search or the recent-list load, so that a later
     * search or onDestroy can cancel it.
     */
    private AsyncTask searchTask;


    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gongsi);
        ButterKnife.bind(this);

        title.setText("搜索运单号");

        // onEditorAction returns true only for the search action, so other editor actions keep
        // their default handling.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                return handled;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is hidden while the box is empty and is shown once it holds any
                // text, even if that text is only spaces.
                cancelButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
            }
        });


        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_orange_light, R.color.holo_red_light);
        // Pull gestures are turned off, so the layout serves only as the loading indicator that
        // the task turns on and off.
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);

        data = new ArrayList<YunDanHao>();
        adapter = new YunDanHaoAdapter(this,data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, and a null item leaves the screen open with no
                // result.
                YunDanHao item = (YunDanHao) parent.getItemAtPosition(position);
                if (item != null) {
                    // This local Intent hides the data field. setResult must run before finish so
                    // that the caller receives these extras with RESULT_OK.
                    Intent data = new Intent();
                    data.putExtra("Wbcode",item.getWbcode());
                    data.putExtra("Cid",item.getCid());
                    data.putExtra("CusName",item.getCusName());
                    data.putExtra("DestinationName",item.getDestinationName());
                    data.putExtra("Casscount",item.getCasscount());
                    data.putExtra("Weight",item.getWeight());
                    data.putExtra("Volume",item.getVolume());
                    data.putExtra("CreateUser",item.getCreateUser());
                    data.putExtra("CreateDate",item.getCreateDate());
                    setResult(RESULT_OK,data);
                    finish();
                }
            }
        });

        //如果搜索传过来值则搜索，否则加载最近
        String content = getIntent().getStringExtra("content");
        // A "content" extra of spaces only is not empty here, so it goes into the box. search()
        // then trims it to empty and shows the empty-search toast, and nothing is loaded.
        if (!TextUtils.isEmpty(content)) {
            editText.setText(content);
            search();
        } else {
            // With no argument, the task calls the recent-waybill endpoint and sends no
            // ContextKey.
            searchTask = new YunDanSearchTask().execute();
        }
    }

    @OnClick({R.id.back_button, R.id.cancel_imageButton, R.id.search_button})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_button:
                search();
                break;
            case R.id.cancel_imageButton:
                // Clearing the text also hides this button, because the TextWatcher runs.
                editText.setText("");
                break;
            case R.id.back_button:
                finish();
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

    private void search() {

        // The keyboard is hidden only when a focused view is attached to a window. The hide call
        // uses the decor view's token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        String key = editText.getText().toString().trim();
        // Input that is blank or only spaces leaves the running task alone and only shows a toast.
        if (!TextUtils.isEmpty(key)) {
            // The previous task is cancelled before this field is overwritten, so it is not left
            // running without a reference.
            Utils.cancelTask(searchTask);
            searchTask = new YunDanSearchTask().execute(key);
        } else {
            Toast.makeText(this, "搜索不能为空！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs one request per execution. No parameter loads the recent waybills, and one string
     * parameter searches with that key.
     */
    class YunDanSearchTask extends AsyncTask<String,Void,ArrayList<YunDanHao>> {

        /**
         * Set in doInBackground and read in onPostExecute. It is set to empty after an exception
         * so that the generic error text is shown.
         */
        String message;

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected ArrayList<YunDanHao> doInBackground(String... params) {

            String url;
            // This check on the parameter count chooses the endpoint, and the same check below
            // decides whether ContextKey is sent.
            if (params.length > 0) {
                url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetWaybillListJson?";
            } else {
                url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetWaybillListRecentlyJson?";
            }

            ArrayList<YunDanHao> list;
            try {
                Builders.Any.U request = Ion.with(YunDanHaoActivity.this).load(url)
                        .setBodyParameter("UserName", username).setBodyParameter("Pwd", password);
                if (params.length > 0) {
                    request.setBodyParameter("ContextKey", params[0]);
                }
                // get() blocks this background thread until Ion returns. Network and JSON failures
                // both end up in the catch below.
                String result = request.asString().get();
                JSONObject object = new JSONObject(result);
                JSONObject appExchange = object.getJSONObject("AppExchange");
                message = appExchange.optString("ReturnMsg");
                // A list is built only when ReturnMsg matches the success text exactly. Any other
                // message is kept for the toast.
                if ("成功".equals(message)) {
                    list = new ArrayList<YunDanHao>();
                    JSONArray entity = appExchange.getJSONArray("AppWaybillEntity");
                    for (int i = 0; i < entity.length(); i++) {
                        JSONObject item = entity.getJSONObject(i);
                        // The fields of each entry are read from its "Head" object. A missing key
                        // throws and discards the whole result, not just that entry.
                        JSONObject head = item.getJSONObject("Head");
                        YunDanHao yunDanHao = new YunDanHao();
                        yunDanHao.setWbcode(head.getString("Wbcode"));
                        yunDanHao.setCid(head.getString("Cid"));
                        yunDanHao.setCusName(head.getString("CusName"));
                        yunDanHao.setDestinationName(head.getString("DestinationName"));
                        yunDanHao.setCasscount(head.getString("Casscount"));
                        yunDanHao.setWeight(head.getString("Weight"));
                        yunDanHao.setVolume(head.getString("Volume"));
                        yunDanHao.setCreateUser(head.getString("CreateUser"));
                        yunDanHao.setCreateDate(head.getString("CreateDate"));
                        list.add(yunDanHao);
                    }
                } else {
                    list = null;
                }
            } catch (Exception e) {
                list = null;
                message = "";
                e.printStackTrace();
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<YunDanHao> result) {
            swipeRefreshLayout.setRefreshing(false);
            // Both refresh states are cleared whatever the outcome, so the indicator never keeps
            // spinning after a failure.
            swipeRefreshLayout.setLoading(false);
            // A successful empty response still clears the old rows. A null result means failure
            // and keeps the previous rows on screen.
            if (result != null) {
                data.clear();
                data.addAll(result);
                adapter.notifyDataSetChanged();
            } else {
                // For example, after an exception message is "", and optString also gives "" when
                // ReturnMsg is absent, so the toast shows the generic retry text. A non-success
                // ReturnMsg is shown as the server sent it.
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(YunDanHaoActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passes the last task started to Utils.cancelTask before the base class tears the
        // activity down.
        Utils.cancelTask(searchTask);
        super.onDestroy();
    }
}
