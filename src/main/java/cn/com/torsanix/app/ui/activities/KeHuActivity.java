/*
 * Lets the user pick one customer for the screen that started it. onCreate starts a SearchTask
 * with an empty key, and the search button or the keyboard's search action start a new one with
 * the typed text. Each new search cancels the running task before searchTask is replaced, and
 * onDestroy cancels the last one. SearchTask posts the username, password and key, turns the
 * AppExchange reply into KeHu objects off the main thread, then refills the shared data list on
 * the main thread or shows a toast.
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
import cn.com.torsanix.app.adapters.TextAdapter;
import cn.com.torsanix.app.object.KeHu;
import cn.com.torsanix.app.utils.Const;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择客户: lists the customers (all of them at first) and searches them by a typed key; a tap
 * returns the customer's "Cid" and "AbbName". An empty key lists all customers again, the same
 * list the screen opens with.
 */
public class KeHuActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;
    private ImageButton cancelButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<KeHu> data;
    private TextAdapter<KeHu> adapter;
    /**
     * The search running or last started, kept only so it can be cancelled.
     */
    private AsyncTask searchTask;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gongsi);
        ((TextView) findViewById(R.id.sup_huoyuansousuo_textview)).setText("选择客户");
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
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    handled = true;
                }
                // Returning false for any other action leaves it to the default handling.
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
                // Clearing through the cancel button also passes here and hides the button, but it
                // starts no search, so the last list stays shown.
                cancelButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_red_light);
        // With the mode DISABLED, the indicator is driven only by the setRefreshing calls in
        // SearchTask.
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
        ListView listView = findViewById(R.id.listView);
        // The adapter's backing list: SearchTask clears and refills this same instance, so it must
        // not be replaced by a new list.
        data = new ArrayList<KeHu>();
        adapter = new TextAdapter<KeHu>(this, data, R.layout.item_list_text) {
            @Override
            protected String text(KeHu item) {
                return item.getAbbName();
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KeHu keHu = (KeHu) parent.getItemAtPosition(position);
                // Stores the id and short name as intent extras; finish() sends them to the
                // caller's onActivityResult with RESULT_OK.
                if (keHu != null) {
                    Intent intent = new Intent();
                    intent.putExtra("Cid", keHu.getCid());
                    intent.putExtra("AbbName", keHu.getAbbName());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // An empty key loads every customer when the screen opens.
        searchTask = new SearchTask().execute("");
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

    @Override
    protected void onDestroy() {
        // Cancelling first keeps a late reply from updating the list or showing a toast after the
        // activity is gone.
        Utils.cancelTask(searchTask);
        super.onDestroy();
    }

    private void search() {
        // Hides the keyboard only when some view has focus and is attached to a window.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Trimming turns "  abc " into "abc", and a key of spaces only into the empty key, which
        // lists all customers.
        String key = editText.getText().toString().trim();
        // Without this, an older and slower reply could arrive last and overwrite the newer
        // results.
        Utils.cancelTask(searchTask);
        searchTask = new SearchTask().execute(key);
    }

    /**
     * Loads the customers whose name holds the (URL-encoded) key; an empty key gives all of them.
     */
    class SearchTask extends AsyncTask<String, Void, ArrayList<KeHu>> {

        /**
         * Written in doInBackground and read in onPostExecute, so it holds the server's ReturnMsg
         * or is empty after a failure.
         */
        String message;

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected ArrayList<KeHu> doInBackground(String... params) {
            String url = BASE_URL + Const.URL_YUNDANRULU_KEHU;
            ArrayList<KeHu> list = null;
            try {
                // get() blocks this background thread until the reply arrives or fails.
                String str = Ion.with(KeHuActivity.this).load(url).setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password).setBodyParameter("ContextKey", params[0]).asString().get();
                JSONObject appExchange = new JSONObject(str).getJSONObject("AppExchange");
                message = appExchange.optString("ReturnMsg");
                // Only the exact text "成功" yields a list; any other message leaves list null, and
                // onPostExecute shows that message as a toast.
                if ("成功".equals(message)) {
                    list = new ArrayList<KeHu>();
                    JSONArray array = appExchange.getJSONArray("AppCustomerEntity");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        KeHu keHu = new KeHu();
                        // getString throws when a field is missing, which drops the whole load
                        // into the catch block.
                        keHu.setCid(item.getString("Cid"));
                        keHu.setAbbName(item.getString("AbbName"));
                        list.add(keHu);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A network, parse or field error gives null and an empty message, so the generic
                // error text is shown.
                list = null;
                message = "";
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<KeHu> result) {
            swipeRefreshLayout.setRefreshing(false);
            // A successful reply with an empty array clears the screen and shows no toast.
            if (result != null) {
                data.clear();
                data.addAll(result);
                adapter.notifyDataSetChanged();
            } else {
                // Also covers a reply without ReturnMsg, since optString then returns an empty
                // string.
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(KeHuActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
