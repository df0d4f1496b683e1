/*
 * Looks up one waybill and shows its sign-off records, tracking events and receipt image links on
 * three swipeable tabs. The activity owns the three lists and hands each one to its fragment when
 * the fragment is created. ChaXunTask parses the server reply into fresh lists off the UI thread,
 * then on the UI thread copies them into the owned lists and calls notifyData on each fragment. A
 * search starts from the keyboard's search action, the search button, a waybill number passed in
 * with the launching intent, or a number picked in YunDanHaoActivity. An empty field opens that
 * picker instead of querying, and a scanned code only fills the field.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.QianShou;
import cn.com.torsanix.app.object.YunDanGenZong;
import cn.com.torsanix.app.ui.fragments.GenZongFragment;
import cn.com.torsanix.app.ui.fragments.HuiDanFragment;
import cn.com.torsanix.app.ui.fragments.QianShouFragment;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.SwipeRefreshLayout;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 运单跟踪
 *
 */
public class YunDanGenZongActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built once in onCreate in tab order (sign-off, tracking, receipt); the pager adapter returns
     * these exact instances.
     */
    private ArrayList<Fragment> mFragments;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private GenZongFragmentAdapter mAdapter;
    private EditText yunDanHaoEditText;
    private ImageButton cancelButton;
    /**
     * Backing lists shared with the fragments; ChaXunTask.onPostExecute refills them in place and
     * never reassigns them.
     */
    private ArrayList<YunDanGenZong> genZongData;
    private ArrayList<QianShou> qianShouData;
    private ArrayList<String> huiDanData;
    /**
     * The current query, cancelled before each new search and on destroy.
     */
    private AsyncTask chaXunTask;
    private ProgressDialog mpDialog;
    /**
     * Serves only as a busy indicator: pulling is disabled below, and ChaXunTask turns refreshing
     * on and off.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are made anew below around this screen's own lists, which the search fills and
        // notifies; the former screen's tabs (which hold no lists) are not restored in their place.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yundangenzong);
        findViewById(R.id.fanhui).setOnClickListener(this);
        findViewById(R.id.search_button).setOnClickListener(this);
        findViewById(R.id.add_button).setOnClickListener(this);
        findViewById(R.id.saomiao).setOnClickListener(this);
        cancelButton = findViewById(R.id.cancel_imageButton);
        cancelButton.setOnClickListener(this);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColor(R.color.holo_blue_bright, R.color.holo_green_light, R.color.holo_orange_light, R.color.holo_red_light);
        swipeRefreshLayout.setMode(SwipeRefreshLayout.Mode.DISABLED);
        yunDanHaoEditText = findViewById(R.id.gengzongET);
        // Puts a search key on the soft keyboard; the listener below reports the action as handled
        // only for that key, so other actions keep their default behaviour.
        yunDanHaoEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        yunDanHaoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    flag = true;
                }
                return flag;
            }
        });
        yunDanHaoEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // The clear button appears only while the field holds text, including text set by
                // code such as a scan result.
                cancelButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE : View.VISIBLE);
            }
        });
        genZongData = new ArrayList<YunDanGenZong>();
        qianShouData = new ArrayList<QianShou>();
        huiDanData = new ArrayList<String>();

        mFragments = new ArrayList<Fragment>();
        mFragments.add(QianShouFragment.newInstance(qianShouData));
        mFragments.add(GenZongFragment.newInstance(genZongData, BASE_URL));
        mFragments.add(HuiDanFragment.newInstance(huiDanData, BASE_URL));

        mAdapter = new GenZongFragmentAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // Opens on the tracking tab, the middle one of the three.
        mIndicator.setCurrentItem(1);
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage("查询中,请稍后...");
        mpDialog.setIndeterminate(true);
        mpDialog.setCancelable(false);

        // XiaoXiActivity passes a waybill number under this key so that it is searched at once.
        String wbcode = getIntent().getStringExtra("wbcode");
        if (!TextUtils.isEmpty(wbcode)) {
            yunDanHaoEditText.setText(wbcode);
            search();
        }
    }

    /**
     * One handler serves the five buttons wired in onCreate, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // 返回
            case R.id.fanhui:
                finish();
                break;
            // 清空运单号
            case R.id.cancel_imageButton:
                yunDanHaoEditText.setText("");
                break;
            case R.id.saomiao:
                Intent openCameraIntent = new Intent(this, CaptureActivity.class);
                // Request code 1000: onActivityResult puts the scanned text in the field without
                // searching.
                startActivityForResult(openCameraIntent, 1000);
                break;
            case R.id.add_button:
                Intent intent = new Intent(this, YunDanGenZongTianJiaActivity.class);
                // The trimmed number is forwarded only when it is non-empty, so the add screen
                // receives no extra when the field is empty.
                String yunDan = yunDanHaoEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(yunDan)) {
                    intent.putExtra("YunDanHao", yunDan);
                }
                startActivity(intent);
                break;
            case R.id.search_button:
                search();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed returns are ignored and leave the field unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 200 comes from the picker that search() opens for an empty field; the chosen
                // Wbcode is searched right away.
                case 200:
                    yunDanHaoEditText.setText(data.getStringExtra("Wbcode"));
                    search();
                    break;
                case 1000:
                    yunDanHaoEditText.setText(data.getStringExtra("result"));
                    break;
                default:
                    break;
            }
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
     * Shared by the search button, the keyboard action, the launching intent and the picker
     * result.
     */
    private void search() {
        // Hides the keyboard only when some view has focus and is attached, using the decor view's
        // token.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        // Runs before the empty check, so an empty field still drops a search that is in progress.
        Utils.cancelTask(chaXunTask);
        String key = yunDanHaoEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(key)) {
            chaXunTask = new ChaXunTask().execute(key);
        } else {
            // With nothing to search, the user picks a waybill; the choice arrives in
            // onActivityResult as request 200.
            Intent intent = new Intent(this, YunDanHaoActivity.class);
            startActivityForResult(intent, 200);
        }
    }

    @Override
    protected void onDestroy() {
        Utils.cancelTask(chaXunTask);
        super.onDestroy();
    }

    class GenZongFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        protected final String[] CONTENT = new String[]{"签收信息", "跟踪信息", "回单信息"};
        /**
         * Three pages, one for each title and each entry of mFragments.
         */
        private int mCount = CONTENT.length;

        public GenZongFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragments instead of creating new ones, so each page keeps the
            // list it was given.
            return mFragments.get(position);
        }

        @Override
        public int getIconResId(int index) {
            // No icon is shown; a transparent colour fills the icon slot.
            return R.color.transparent;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the title array; with three pages it is the index
            // itself, so 2 gives the receipt title.
            return CONTENT[position % CONTENT.length];
        }
    }

    /**
     * Queries the single waybill given as its parameter and reports success as a Boolean; the
     * parsed lists travel in the task's own fields.
     */
    class ChaXunTask extends AsyncTask<String, Void, Boolean> {
        String message;
        /**
         * Filled in the background and copied into the shown lists only on the UI thread, so the
         * fragments' lists never change partway through a parse.
         */
        ArrayList<YunDanGenZong> tempGenZong;
        ArrayList<QianShou> tempQianShou;
        ArrayList<String> tempHuiDan;

        @Override
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetWaybillTrackJson?";
            // Set true before parsing, so the catch must reset it: a reply that says success but
            // then fails to parse is still reported as an error.
            boolean result = false;
            try {
                String str = Ion.with(YunDanGenZongActivity.this).load(url).setBodyParameter("UserName", username)
                        .setBodyParameter("Pwd", password).setBodyParameter("WBCode", params[0]).asString().get();
                JSONObject AppExchange = new JSONObject(str).getJSONObject("AppExchange");
                message = AppExchange.optString("ReturnMsg");

                if ("成功".equals(message)) {
                    result = true;
                    tempGenZong = new ArrayList<YunDanGenZong>();
                    tempQianShou = new ArrayList<QianShou>();
                    tempHuiDan = new ArrayList<String>();

                    // The tracking array is required, because getJSONArray throws without it and
                    // that fails the whole search.
                    JSONArray jsonArray = AppExchange.getJSONArray("AppWaybillTrackEntity");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        YunDanGenZong chaxun = new YunDanGenZong();
                        chaxun.setTrackType(item.getString("TrackType"));
                        chaxun.setTrackMemo(item.getString("TrackMemo"));
                        chaxun.setTrackUser(item.getString("TrackUser"));
                        chaxun.setTrackTime(item.getString("TrackTime"));
                        chaxun.setPosition(item.getString("Position"));
                        chaxun.setLongitude(item.getString("Longitude"));
                        chaxun.setLatitude(item.getString("Latitude"));
                        // An entry without ImgUrlEntity gets a null image list, while an entry
                        // whose array is empty gets an empty list.
                        ArrayList<String> imageList = null;
                        if (item.has("ImgUrlEntity")) {
                            imageList = new ArrayList<String>();
                            JSONArray images = item.getJSONArray("ImgUrlEntity");
                            for (int j = 0; j < images.length(); j++) {
                                imageList.add(images.getString(j));
                            }
                        }
                        chaxun.setImgUrlList(imageList);
                        tempGenZong.add(chaxun);
                    }
                    // The sign-off and receipt sections are optional; when absent they leave their
                    // temp list empty, which clears that tab after a successful search.
                    if (AppExchange.has("AppWaybillSignEntity")) {
                        JSONArray jsonArray2 = AppExchange.getJSONArray("AppWaybillSignEntity");
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            JSONObject jsonObject = jsonArray2.getJSONObject(i);
                            QianShou qianShou = new QianShou();
                            qianShou.setAbnormalTypeName(jsonObject.getString("AbnormalTypeName"));
                            qianShou.setIsAbnormal(jsonObject.getString("IsAbnormal"));
                            qianShou.setSignForDate(jsonObject.getString("SignForDate"));
                            qianShou.setSignForPer(jsonObject.getString("SignForPer"));
                            qianShou.setSignLatitude(jsonObject.getString("SignLatitude"));
                            qianShou.setSignLongitude(jsonObject.getString("SignLongitude"));
                            qianShou.setSignPosition(jsonObject.getString("SignPosition"));
                            tempQianShou.add(qianShou);
                        }
                    }

                    if (AppExchange.has("AppReceiptUrlEntity")) {
                        JSONArray jsonArray3 = AppExchange.getJSONArray("AppReceiptUrlEntity");
                        for (int i = 0; i < jsonArray3.length(); i++) {
                            tempHuiDan.add(jsonArray3.getString(i));
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                // Blanking message makes onPostExecute show the generic retry text rather than a
                // success word that was read before the failure.
                message = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            swipeRefreshLayout.setRefreshing(false);
            if (result) {
                // Each successful search jumps back to the tracking tab.
                mIndicator.setCurrentItem(1);
                // Clear followed by addAll keeps the list objects that were passed to newInstance;
                // a failed search leaves the previous results in place.
                genZongData.clear();
                qianShouData.clear();
                huiDanData.clear();
                genZongData.addAll(tempGenZong);
                qianShouData.addAll(tempQianShou);
                huiDanData.addAll(tempHuiDan);
                // Each fragment is matched by its type and told to redraw from its list.
                for (Fragment mFragment : mFragments) {
                    if (mFragment instanceof GenZongFragment) {
                        GenZongFragment genZongFragment = (GenZongFragment) mFragment;
                        genZongFragment.notifyData();
                    } else if (mFragment instanceof QianShouFragment) {
                        QianShouFragment qianShouFragment = (QianShouFragment) mFragment;
                        qianShouFragment.notifyData();
                    } else if (mFragment instanceof HuiDanFragment) {
                        HuiDanFragment huiDanFragment = (HuiDanFragment) mFragment;
                        huiDanFragment.notifyData();
                    }
                }
            } else {
                if (TextUtils.isEmpty(message)) {
                    message = "加载数据出错,请重试";
                }
                Toast.makeText(YunDanGenZongActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
