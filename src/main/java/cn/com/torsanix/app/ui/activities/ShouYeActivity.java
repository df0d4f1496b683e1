/*
 * Home screen that enables seven feature buttons from a stored permission string and opens a
 * feature screen when one is tapped. It also manages the application's shared Bluetooth printer.
 * On create it binds views, starts the push service and registers on the event bus. A background
 * task then checks that Bluetooth exists and is on before reconnecting to the address saved under
 * "btmac". The settings popup lets the user pick a printer, whose address comes back through
 * onActivityResult, or run a two-step list download in which refresh chains into refreshSaoMiao,
 * sharing count, stringBuilder and mpDialog. Bus events report connection outcomes and persist the
 * address on success.
 */
package cn.com.torsanix.app.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.torsanix.app.MyApplication;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.CityItem;
import cn.com.torsanix.app.object.HuanJieSaoMiao;
import cn.com.torsanix.app.printer.M30_YT_CPCL;
import cn.com.torsanix.app.utils.HomeButton;
import cn.com.torsanix.app.utils.HomeClickListener;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.BluetoothChangedEvent;
import cn.com.torsanix.app.widgets.BusProvider;
import cn.com.torsanix.app.widgets.ContactItemInterface;
import cn.com.torsanix.app.widgets.IconizedMenu;
import cn.com.torsanix.app.widgets.pinyin.PinYin;

import com.baidu.android.pushservice.PushManager;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShouYeActivity extends BaseActivity implements View.OnClickListener {
    @Bind(R.id.yundan_Bt)
    HomeButton luRu;
    @Bind(R.id.yundan_Bt2)
    HomeButton tiHuo;
    @Bind(R.id.yundan_Bt3)
    HomeButton paiSong;
    @Bind(R.id.yundan_Bt4)
    HomeButton qianShou;
    @Bind(R.id.yundan_Bt5)
    HomeButton saoMiao;
    @Bind(R.id.yundan_Bt6)
    HomeButton genZong;
    @Bind(R.id.geng_duo_ying_yong)
    HomeButton gengDuo;
    @Bind(R.id.title_textView)
    TextView title;

    /**
     * Width in milliseconds of the window in which a second back press exits.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press
     * always only shows the hint.
     */
    private long mBackPressed;
    /**
     * The printer instance held by MyApplication, shared rather than owned here; onDestroy still
     * disconnects it.
     */
    private M30_YT_CPCL iPrinter;
    /**
     * Set by the background task in onCreate, so it stays null until that task runs, and also on
     * devices without Bluetooth. The settings popup checks it for null before use.
     */
    private BluetoothAdapter btAdapter;
    /**
     * Address of the most recent connection attempt. It is written to "btmac" only when the bus
     * reports state 1, so a failed attempt does not replace the saved address.
     */
    private String printerMac;
    @Bind(R.id.new_message)
    View newMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_shouye);
        ButterKnife.bind(this);
        // BASE_URL, username and password used below are not declared in this class and come from
        // BaseActivity.
        title.setText(PreferencesUtils.getString(this, "NodeAbbName"));
        String mAuthority = PreferencesUtils.getString(this, "Authority");
        iPrinter = MyApplication.getInstance().getiPrinter();
        // Each of the first seven characters gates one button, and only '1' enables it. For
        // example, "1011001" enables luRu, genZong, paiSong and gengDuo and disables qianShou,
        // tiHuo and saoMiao. A null, empty or shorter string skips the block and leaves every
        // button in its layout state.
        if (!TextUtils.isEmpty(mAuthority) && mAuthority.length() >= 7) {
            luRu.setEnabled(mAuthority.charAt(0) == '1');
            qianShou.setEnabled(mAuthority.charAt(1) == '1');
            genZong.setEnabled(mAuthority.charAt(2) == '1');
            paiSong.setEnabled(mAuthority.charAt(3) == '1');
            tiHuo.setEnabled(mAuthority.charAt(4) == '1');
            saoMiao.setEnabled(mAuthority.charAt(5) == '1');
            gengDuo.setEnabled(mAuthority.charAt(6) == '1');
        }

        // Each HomeButton takes its own HomeClickListener rather than a View listener. Every
        // listener below simply starts one feature screen and keeps this activity on the back
        // stack.
        luRu.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, YunDanLuRuActivity.class);
                startActivity(intent);
            }
        });
        tiHuo.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, TiHuoLieBiaoActivity.class);
                startActivity(intent);
            }
        });
        paiSong.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, PaiSongLieBiaoActivity.class);
                startActivity(intent);
            }
        });
        qianShou.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, QianShouActivity.class);
                startActivity(intent);
            }
        });
        saoMiao.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, HuanJieSaoMiaoActivity.class);
                startActivity(intent);
            }
        });
        genZong.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, YunDanGenZongActivity.class);
                startActivity(intent);
            }
        });
        gengDuo.setOnHomeClick(new HomeClickListener() {
            @Override
            public void onclick() {
                Intent intent = new Intent(ShouYeActivity.this, GengDuoYingYongActivity.class);
                startActivity(intent);
            }
        });
        // The push service starts with the "api_key" meta-data value. No-disturb mode is then set
        // with all four time arguments at 0.
        PushManager.startWork(getApplicationContext(),
                0,
                Utils.getMetaValue(this, "api_key"));
        PushManager.setNoDisturbMode(this, 0, 0, 0, 0);
        // Registers so that onBluetoothChangeEvent receives connection events; onDestroy
        // unregisters to match.
        BusProvider.getInstance().register(this);

        // Reads the default adapter off the main thread and yields true only when an adapter
        // exists and is enabled.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter == null)
                    return false;
                else if (!btAdapter.isEnabled())
                    return false;
                else return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // Runs on the main thread, so initBt can show a toast; when Bluetooth is missing
                // or off, no automatic reconnect happens.
                if (aBoolean) initBt();
            }
        }.execute();
    }

    /**
     * Reconnects only when an address was saved and the printer is not already connected. connect
     * does not return the outcome; it arrives later as a BluetoothChangedEvent.
     */
    private void initBt() {
        printerMac = PreferencesUtils.getString(this, "btmac");
        if (!TextUtils.isEmpty(printerMac) && !iPrinter.isConnected()) {
            Toast.makeText(this, "连接蓝牙打印机中...", Toast.LENGTH_SHORT).show();
            iPrinter.connect(printerMac);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Runs on every resume, so the unread badge is refreshed each time the user returns to the
        // home screen.
        Ion.with(this).load(BASE_URL + "/WebService/Public/EdiAppService.asmx/AppGetPushMessageLookList?UserName=" + username)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // On a network error, or on JSON that cannot be parsed, the badge keeps
                        // whatever visibility it had before.
                        if (e == null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result).getJSONObject("AppExchange");
                                // Boolean.parseBoolean is true only for "true", in any case, so
                                // "True" shows the badge while "1", "yes" or a missing value hides
                                // it.
                                newMessage.setVisibility(Boolean.parseBoolean(jsonObject.getString("ReturnMsg")) ? View.VISIBLE : View.GONE);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms records the time and shows the hint. A second press at
        // 11500 exits because 10000 + 2000 > 11500. A press at 12500 instead shows the hint again
        // and restarts the window.
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        } else {
            Toast.makeText(getBaseContext(), "再按一次返回键退出程序", Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    @Override
    @OnClick({R.id.xiaoxi, R.id.shezhi_imbt})
    public void onClick(View v) {
        // Only the message icon and the settings button are bound to this handler; any other id
        // falls through and does nothing.
        switch (v.getId()) {
            case R.id.xiaoxi:
                Intent intent = new Intent(ShouYeActivity.this, XiaoXiActivity.class);
                startActivity(intent);
                break;
            case R.id.shezhi_imbt:
                // Builds the settings popup anchored to the tapped button from the she_zhi_menu
                // resource.
                IconizedMenu popup = new IconizedMenu(this, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.she_zhi_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new IconizedMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_bluetooth:
                                // Without an adapter, printer selection is impossible, so the item
                                // is consumed after a toast.
                                if (btAdapter == null) {
                                    Toast.makeText(ShouYeActivity.this, "没有蓝牙模块",
                                            Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                                // enable() only starts turning the radio on and does not wait for
                                // it, so the device list may open while Bluetooth is still
                                // switching on.
                                if (!btAdapter.isEnabled()) {
                                    btAdapter.enable();
                                }

                                // Both branches launch DeviceListActivity with request code 1,
                                // which onActivityResult handles. When a printer is already
                                // connected, the user must confirm the swap first, and choosing
                                // the negative button does nothing.
                                if (!iPrinter.isConnected()) {
                                    Intent intent = new Intent(ShouYeActivity.this,
                                            DeviceListActivity.class);
                                    startActivityForResult(intent, 1);
                                } else {
                                    new AlertDialog.Builder(ShouYeActivity.this)
                                            .setTitle("提示")
                                            .setMessage("蓝牙打印机已经连接,是否更换打印机?")
                                            .setPositiveButton("是",
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            Intent intent = new Intent(
                                                                    ShouYeActivity.this,
                                                                    DeviceListActivity.class);
                                                            startActivityForResult(intent, 1);
                                                        }
                                                    }).setNegativeButton("否", null).show();
                                }

                                break;
                            case R.id.action_refresh:
                                refresh();
                                break;
                            // Switching account opens the login screen and finishes this one, so
                            // back does not return here; exit only finishes this activity.
                            case R.id.action_switch:
                                startActivity(new Intent(ShouYeActivity.this, LoginActivity.class));
                                finish();
                                break;
                            case R.id.action_exit:
                                finish();
                                break;
                        }
                        // Every item is reported as handled, including ids with no matching case.
                        return true;

                    }
                });
                popup.show();
                break;
        }
    }

    /**
     * Future of the region request only; its completion is what allows a new refresh to start.
     */
    private Future loading;
    /**
     * Number of failed steps in the current refresh, from 0 to 2; it is reset at the start of
     * refresh.
     */
    private int count;
    /**
     * Accumulates the progress text across both steps, so the dialog shows each step's result line
     * by line.
     */
    private StringBuilder stringBuilder;
    private ProgressDialog mpDialog;

    /**
     * 更新城市列表
     */
    private void refresh() {
        // While the previous region request is still running, a new tap does nothing. This
        // prevents overlapping refreshes from sharing count and the dialog.
        if (loading == null || loading.isDone()) {
            count = 0;
            stringBuilder = new StringBuilder();
            stringBuilder.append("更新城市列表中...");
            mpDialog = new ProgressDialog(this);
            mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mpDialog.setIndeterminate(false);
            // There are two steps, and progress is set to 1 after the region step and to 2 after
            // the scan step.
            mpDialog.setMax(2);
            mpDialog.setCancelable(true);
            mpDialog.setMessage(stringBuilder.toString());
            mpDialog.show();
            String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetRegionListJson";
            loading = Ion
                    .with(this)
                    .load(url)
                    .setBodyParameter("UserName", username)
                    .setBodyParameter("Pwd", password)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // A null list marks this step as failed, whatever the cause.
                            List<ContactItemInterface> list;
                            if (e != null) {
                                stringBuilder.append(" (失败)\n");
                                count++;
                                list = null;
                            } else {
                                try {
                                    JSONObject appExchange = new JSONObject(result)
                                            .getJSONObject("AppExchange");
                                    String message = appExchange.optString("ReturnMsg");
                                    // The step succeeds only when ReturnMsg equals the expected
                                    // success text. Each RegionEntity entry must then have a
                                    // RegionName, which is paired with its PinYin form in a
                                    // CityItem.
                                    if ("成功".equals(message)) {
                                        JSONArray jsonArray = appExchange
                                                .getJSONArray("RegionEntity");
                                        list = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String cityName = jsonArray.getJSONObject(i).getString(
                                                    "RegionName");
                                            list.add(new CityItem(cityName, PinYin
                                                    .getPinYin(cityName)));
                                        }
                                    } else {
                                        list = null;
                                    }
                                } catch (Exception e1) {
                                    list = null;
                                    e1.printStackTrace();
                                }
                                // The list serves only to prove that the response parses. The raw
                                // result string is what gets stored under "CityJson".
                                if (list != null) {
                                    PreferencesUtils.putString(ShouYeActivity.this, "CityJson",
                                            result);
                                    stringBuilder.append(" (成功)\n");
                                } else {
                                    stringBuilder.append(" (失败)\n");
                                    count++;
                                }
                            }

                            // The scan step always runs next, even when the region step failed, so
                            // one refresh always makes both requests.
                            stringBuilder.append("更新扫描列表中...");
                            mpDialog.setProgress(1);
                            mpDialog.setMessage(stringBuilder.toString());
                            refreshSaoMiao();
                        }
                    });
        }
    }

    /**
     * 更新扫描列表
     */
    private void refreshSaoMiao() {
        // Called only from refresh's callback, and it depends on the stringBuilder, count and
        // mpDialog set up there. Its pattern matches the region step: a request with UserName and
        // Pwd, a check of ReturnMsg, and the raw response saved only when parsing succeeds.
        String url = BASE_URL + "webservice/public/ediappservice.asmx/AppGetScanStateJson";
        Ion
                .with(this)
                .load(url)
                .setBodyParameter("UserName", username)
                .setBodyParameter("Pwd", password)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        ArrayList<HuanJieSaoMiao> huanjieList;
                        if (e != null) {
                            stringBuilder.append(" (失败)");
                            count++;
                        } else {
                            try {
                                JSONObject appExchange = new JSONObject(result)
                                        .getJSONObject("AppExchange");
                                String message = appExchange
                                        .optString("ReturnMsg");
                                if ("成功".equals(message)) {
                                    huanjieList = new ArrayList<>();
                                    JSONArray jsonArray = appExchange
                                            .getJSONArray("ScanStateEntity");
                                    // Each ScanStateEntity entry needs string DataCode and
                                    // DataName values and an integer SeqNo; if one is missing, the
                                    // whole step fails.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject item = jsonArray
                                                .getJSONObject(i);
                                        HuanJieSaoMiao saoMiao = new HuanJieSaoMiao();
                                        saoMiao.setDataCode(item
                                                .getString("DataCode"));
                                        saoMiao.setDataName(item
                                                .getString("DataName"));
                                        saoMiao.setSeqNo(item
                                                .getInt("SeqNo"));
                                        huanjieList.add(saoMiao);
                                    }
                                } else {
                                    huanjieList = null;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                huanjieList = null;
                            }
                            // As in the region step, the parsed list only validates the response,
                            // and the raw string is stored under "SaoMiaoJson".
                            if (huanjieList != null) {
                                PreferencesUtils.putString(ShouYeActivity.this, "SaoMiaoJson", result);
                                stringBuilder.append(" (成功)");
                            } else {
                                stringBuilder.append(" (失败)");
                                count++;
                            }
                        }
                        mpDialog.setProgress(2);
                        mpDialog.setMessage(stringBuilder.toString());
                        // The final progress stays visible for 1000 ms before the dialog closes
                        // and the summary toast appears. For example, a failed region step and a
                        // successful scan step leave count at 1, and the toast reports one
                        // failure.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mpDialog.dismiss();
                                if (count > 0)
                                    Toast.makeText(ShouYeActivity.this, "更新完成," + count + "个失败。", Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(ShouYeActivity.this, "更新完成,全部成功", Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus and disconnects the printer held by MyApplication, so the
        // connection does not outlive the home screen.
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        MyApplication.getInstance().getiPrinter().disconnect();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return with request code 1 from DeviceListActivity is handled. The
        // chosen address is kept in printerMac so that a state 1 event can save it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Toast.makeText(ShouYeActivity.this, "连接蓝牙中...", Toast.LENGTH_SHORT).show();
                    printerMac = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    iPrinter.connect(printerMac);
                    break;
            }
        }
    }

    /**
     * Receives connection results posted on the bus after connect. State 1 saves printerMac as the
     * address initBt reconnects to on the next start. States 2 and 3 only show a toast, and any
     * other state is ignored.
     */
    @Subscribe
    public void onBluetoothChangeEvent(BluetoothChangedEvent event) {
        switch (event.state) {
            case 1://连接成功
                Toast.makeText(ShouYeActivity.this, "蓝牙连接成功", Toast.LENGTH_SHORT).show();
                PreferencesUtils.putString(this, "btmac", printerMac);
                break;
            case 2:
                Toast.makeText(this, "蓝牙连接失败", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(this, "蓝牙连接超时", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
