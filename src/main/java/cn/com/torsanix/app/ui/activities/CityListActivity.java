/*
 * Lets the user pick a destination city and returns its name to the caller. On create,
 * LoadCityTask parses the saved region JSON in the background, or fetches it and saves it when
 * none is saved. It builds CityItems sorted by pinyin into allCities. filter copies the matching
 * cities into data, which the adapter shows, and runs after loading and on every edit of the
 * search field. A tap sets the result and finishes.
 */
package cn.com.torsanix.app.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.TextAdapter;
import cn.com.torsanix.app.object.CityItem;
import cn.com.torsanix.app.utils.Const;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.pinyin.PinYin;

import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择目的地: the cities of the region list, sorted by pinyin and filtered by the typed name or
 * pinyin; a tap returns the city name as "dest". The region list is the one saved as "CityJson"
 * (by the home screen's refresh, or here on first use).
 */
public class CityListActivity extends BaseActivity {

    private EditText editText;
    private View progressBar;
    /** Every city, sorted by pinyin. */
    private ArrayList<CityItem> allCities;
    /** The cities shown: those matching the typed text. */
    private ArrayList<CityItem> data;
    /**
     * Reads from data, so filter refreshes the list by changing that list in place and notifying.
     */
    private TextAdapter<CityItem> adapter;
    /**
     * Kept so onDestroy can cancel a load still running.
     */
    private AsyncTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_list);
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressBar = findViewById(R.id.progressBar);
        editText = findViewById(R.id.search_edittext);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter();
            }
        });
        ListView listView = findViewById(R.id.listView);
        allCities = new ArrayList<CityItem>();
        data = new ArrayList<CityItem>();
        // Built over data itself, so data must never be replaced by a new list, only cleared and
        // refilled.
        adapter = new TextAdapter<CityItem>(this, data, R.layout.item_list_text) {
            @Override
            protected String text(CityItem item) {
                return item.getDisplayInfo();
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the CityItem at that row of data, the filtered list, so the
                // row number matches what is on screen.
                CityItem city = (CityItem) parent.getItemAtPosition(position);
                if (city != null) {
                    Intent intent = new Intent();
                    intent.putExtra("dest", city.getDisplayInfo());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // With nothing saved, the default "" makes the task fetch the list from the server.
        loadTask = new LoadCityTask().execute(PreferencesUtils.getString(this, "CityJson", ""));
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
        // Cancels the load, so that onPostExecute does not run after the screen is gone.
        Utils.cancelTask(loadTask);
        super.onDestroy();
    }

    /**
     * Shows the cities whose name or pinyin holds the typed text (case ignored); all of them when
     * nothing is typed.
     */
    private void filter() {
        // The key and the pinyin are both lowercased with Locale.ROOT, so for example typing
        // "JING" matches a city whose pinyin is "BeiJing". The name is compared as typed.
        String key = editText.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Refilled from allCities each time, so deleting characters widens the list again.
        data.clear();
        for (CityItem city : allCities) {
            if (TextUtils.isEmpty(key) || city.getDisplayInfo().contains(key)
                    || city.getItemForIndex().toLowerCase(Locale.ROOT).contains(key)) {
                data.add(city);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the region list given (the saved "CityJson"), or fetches it when none was saved and
     * saves it; the result is the cities sorted by pinyin.
     */
    class LoadCityTask extends AsyncTask<String, Void, ArrayList<CityItem>> {

        /**
         * The server's ReturnMsg. It is set to "" on any exception, so onPostExecute then shows
         * its own error text.
         */
        String message;
        /**
         * The JSON text that was parsed. onPostExecute saves it only when it came from the
         * network.
         */
        String str;
        /**
         * True only when the JSON was fetched here. A list read from "CityJson" is never written
         * back.
         */
        boolean fetched;

        @Override
        protected void onPreExecute() {
            Utils.showView(progressBar);
        }

        @Override
        protected ArrayList<CityItem> doInBackground(String... params) {
            ArrayList<CityItem> list = null;
            try {
                str = params[0];
                // The fetch blocks on get(). This is allowed because doInBackground runs off the
                // main thread. It posts the inherited BASE_URL, username and password.
                if (TextUtils.isEmpty(str)) {
                    String url = BASE_URL + Const.URL_CITYLIST;
                    str = Ion.with(CityListActivity.this).load(url).setBodyParameter("UserName", username)
                            .setBodyParameter("Pwd", password).asString().get();
                    fetched = true;
                }
                JSONObject appExchange = new JSONObject(str).getJSONObject("AppExchange");
                message = appExchange.optString("ReturnMsg");
                // Any other ReturnMsg leaves list null, and that message is shown. A success with
                // an empty RegionEntity array gives an empty, non-null list.
                if ("成功".equals(message)) {
                    list = new ArrayList<CityItem>();
                    JSONArray array = appExchange.getJSONArray("RegionEntity");
                    for (int i = 0; i < array.length(); i++) {
                        String cityName = array.getJSONObject(i).getString("RegionName");
                        list.add(new CityItem(cityName, PinYin.getPinYin(cityName)));
                    }
                    // Orders the cities by String.compareTo on their pinyin. This is
                    // case-sensitive, so an uppercase letter sorts before every lowercase one.
                    Collections.sort(list, new Comparator<CityItem>() {
                        @Override
                        public int compare(CityItem lhs, CityItem rhs) {
                            return lhs.getItemForIndex().compareTo(rhs.getItemForIndex());
                        }
                    });
                }
            } catch (Exception e) {
                // A network error, malformed JSON or a missing key all end here and give no list.
                e.printStackTrace();
                list = null;
                message = "";
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<CityItem> result) {
            Utils.hideView(progressBar);
            if (result != null) {
                // Saving happens only after a successful parse, so a failed answer is never cached
                // as "CityJson".
                if (fetched) {
                    PreferencesUtils.putString(CityListActivity.this, "CityJson", str);
                }
                allCities.clear();
                allCities.addAll(result);
                // Applies whatever is already typed to the fresh list, rather than showing every
                // city.
                filter();
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(CityListActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
