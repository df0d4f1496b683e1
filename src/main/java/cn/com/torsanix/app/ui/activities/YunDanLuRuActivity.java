/*
 * Lets the user enter a new waybill or load an existing one, save it to the web service, and print
 * its barcode labels on a Bluetooth printer. onCreate binds the form and restores the last chosen
 * customer from preferences. Child screens (scanner, customer list, city list, waybill search,
 * device list) are opened with startActivityForResult, and their results come back through
 * onActivityResult keyed by request codes 1000, 100, 300, 200 and 1. The form moves between an
 * editable entry state and a locked read-only state: a search result or a successful submit locks
 * it and enables print and goods link, while the clear dialog returns it to entry. The string
 * fields such as wbcode and cid are shared state that submit, print and the goods link read, and
 * the event-bus registration made in onCreate is undone in onDestroy.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.MyApplication;
import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.PrintResult;
import cn.com.torsanix.app.printer.M30_YT_CPCL;
import cn.com.torsanix.app.utils.PreferencesUtils;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;
import cn.com.torsanix.app.widgets.BluetoothChangedEvent;
import cn.com.torsanix.app.widgets.BusProvider;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运单录入
 */
public class YunDanLuRuActivity extends BaseActivity implements View.OnClickListener {

	private ScrollView scrollView;
	
	/**
	 * Rows toggled as groups: the customer and destination rows are disabled while a waybill is
	 * locked, and the creator and time rows are shown only for a waybill loaded by search.
	 */
	private View keHuItem,muDiDiItem,chuanJianRenItem,chuanJianShiJianItem,saoMiao;
	private EditText yunDanHaoEditText;
	private EditText jianShuEditText;
	private EditText zhongLiangEditText;
	private EditText tiJiEditText;
	private EditText chuangJianRenEditText;
	private EditText shiJianEditText;
	private ImageButton yunDanChaXunBtn;
	private Button huoDanGuanLianBtn,baoCunBtn,daYinBtn,clearBtn;
	private ProgressDialog mpDialog;
	/**
	 * Values of the current waybill, filled from a search result, from the form on save, or from
	 * child screen results; submit sends them and print and the goods link use wbcode.
	 */
	private String wbcode,cid,cusName,destinationName,casscount,weight,volume,createUser,createDate;
	/**
	 * Printer instance held by the application object; whether it reports a connection decides if
	 * print fetches labels or opens the device list.
	 */
	private M30_YT_CPCL iPrinter;
	private String printerMac;
	private TextView keHuTextView,muDiDiTextView;
	/**
	 * Pending submit request; submit starts a new one only when this is null or finished, so
	 * repeated save taps while a request runs send nothing more.
	 */
	private Future loading;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yundanluru);
		scrollView = findViewById(R.id.scrollView);
		yunDanHaoEditText = findViewById(R.id.login_edt1);
		keHuTextView = findViewById(R.id.login_edt6);
		muDiDiTextView = findViewById(R.id.login_edt2);
		jianShuEditText = findViewById(R.id.login_edt3);
		zhongLiangEditText = findViewById(R.id.login_edt4);
		tiJiEditText = findViewById(R.id.login_edt5);
		chuangJianRenEditText = findViewById(R.id.login_edt7);
		shiJianEditText = findViewById(R.id.login_edt8);
		clearBtn = findViewById(R.id.clear_button);
		// The form starts in entry state, so clear stays hidden until a waybill is locked.
		clearBtn.setVisibility(View.GONE);
		
		findViewById(R.id.fanhui).setOnClickListener(this);
		saoMiao = findViewById(R.id.saomiao);
		saoMiao.setOnClickListener(this);
		muDiDiItem = findViewById(R.id.mudidi_item);
		muDiDiItem.setOnClickListener(this);
		keHuItem = findViewById(R.id.kehu_item);
		keHuItem.setOnClickListener(this);
		
		chuanJianRenItem = findViewById(R.id.chuan_jian_ren_item);
		chuanJianShiJianItem = findViewById(R.id.chuan_jian_shi_jian_item);
		
		yunDanChaXunBtn = findViewById(R.id.yundan_cha_xun);
		huoDanGuanLianBtn = findViewById(R.id.huodan);
		baoCunBtn = findViewById(R.id.baocun);
		daYinBtn = findViewById(R.id.dayin);
		
		huoDanGuanLianBtn.setOnClickListener(this);
		daYinBtn.setOnClickListener(this);
		baoCunBtn.setOnClickListener(this);
		yunDanChaXunBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);

		// The last picked customer (request 100) is stored under these keys, so a new entry starts
		// with it; the name is shown only when a cid was stored.
		cid = PreferencesUtils.getString(this, "LuRuCid", "");
		cusName = PreferencesUtils.getString(this, "LuRuCusName", "");
		if (!TextUtils.isEmpty(cid)) {
			keHuTextView.setText(cusName);
		}

		iPrinter = MyApplication.getInstance().getiPrinter();
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage("提交中,请稍后...");
		mpDialog.setIndeterminate(true);// 设置进度条是否不明确
		mpDialog.setCancelable(false);

		// Needed for onBluetoothChangeEvent to receive events; paired with unregister in
		// onDestroy.
		BusProvider.getInstance().register(this);

		// A search extra passed in opens the waybill search at once with that text prefilled.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("search"))) {
			search(getIntent().getStringExtra("search"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session timing, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled child screen leaves the form unchanged.
		if (resultCode == Activity.RESULT_OK) { // 响应返回结果
			switch (requestCode) {
			case 1:// 连接结果，由DeviceListActivity设置返回
				Toast.makeText(this, "连接蓝牙中...", Toast.LENGTH_SHORT).show();
				// Get the device MAC address，设置的蓝牙mac地址
				printerMac = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// printerMac is kept so the bus handler can store it when the connection event
				// arrives.
				iPrinter.connect(printerMac);
				break;
			case 100:
				// The pick is written to the same preference keys onCreate reads, so it survives
				// into the next visit.
				cid = data.getStringExtra("Cid");
				cusName = data.getStringExtra("AbbName");
				PreferencesUtils.putString(this, "LuRuCid", cid);
				PreferencesUtils.putString(this, "LuRuCusName", cusName);
				keHuTextView.setText(cusName);
				break;
			case 200:
				// A waybill found by search fills every field and locks the form; save is disabled
				// because the waybill already exists, while print and goods link are enabled for
				// its wbcode.
				wbcode = data.getStringExtra("Wbcode");
				cid = data.getStringExtra("Cid");
				cusName = data.getStringExtra("CusName");
				destinationName = data.getStringExtra("DestinationName");
				casscount = data.getStringExtra("Casscount");
				weight = data.getStringExtra("Weight");
				volume = data.getStringExtra("Volume");
				createUser = data.getStringExtra("CreateUser");
				createDate = data.getStringExtra("CreateDate");
				saoMiao.setVisibility(View.GONE);
				clearBtn.setVisibility(View.VISIBLE);
				yunDanHaoEditText.setText(wbcode);
				yunDanHaoEditText.setEnabled(false);
				keHuTextView.setText(cusName);
				keHuItem.setEnabled(false);
				muDiDiTextView.setText(destinationName);
				muDiDiItem.setEnabled(false);
				jianShuEditText.setText(casscount);
				jianShuEditText.setEnabled(false);
				zhongLiangEditText.setText(weight);
				zhongLiangEditText.setEnabled(false);
				tiJiEditText.setText(volume);
				tiJiEditText.setEnabled(false);
				chuanJianRenItem.setVisibility(View.VISIBLE);
				chuangJianRenEditText.setText(createUser);
				chuanJianShiJianItem.setVisibility(View.VISIBLE);
				shiJianEditText.setText(createDate);
				baoCunBtn.setEnabled(false);
				daYinBtn.setEnabled(true);
				huoDanGuanLianBtn.setEnabled(true);
				break;
			case 300:
				destinationName = data.getStringExtra("dest");
				muDiDiTextView.setText(destinationName);
				break;
			case 1000:
				// The scan fills only the number field; the other fields and the form state are
				// unchanged.
				String scanResult = data.getExtras().getString("result");
				yunDanHaoEditText.setText(scanResult);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fanhui:
			finish();
			break;
		case R.id.saomiao:
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, 1000);
			break;
		case R.id.yundan_cha_xun:
			search("");
			break;
		case R.id.kehu_item:
			Intent intent1 = new Intent(this, KeHuActivity.class);
			startActivityForResult(intent1, 100);
			break;
		case R.id.mudidi_item:
			Intent intent3 = new Intent(this, CityListActivity.class);
			startActivityForResult(intent3, 300);
			break;
		case R.id.baocun:
			// Save rereads every field from the screen. cid comes from the last customer pick
			// rather than the shown text, so it is checked on its own below. createUser and
			// createDate come from the username field and the current time.
			wbcode = yunDanHaoEditText.getText().toString().trim();
			cusName = keHuTextView.getText().toString().trim();
			destinationName = muDiDiTextView.getText().toString().trim();
			casscount = jianShuEditText.getText().toString().trim();
			weight = zhongLiangEditText.getText().toString().trim();
			volume = tiJiEditText.getText().toString().trim();
			createUser = username;
			createDate = Utils.getTime();
			if (TextUtils.isEmpty(cusName) || TextUtils.isEmpty(cid) || TextUtils.isEmpty(destinationName)
					|| TextUtils.isEmpty(casscount) || TextUtils.isEmpty(weight) || TextUtils.isEmpty(volume)) {
				Toast.makeText(this, "您还有信息未完善", Toast.LENGTH_SHORT).show();
			} else {
				// 隐藏软键盘
				if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
					// The keyboard is hidden only when some view has focus with a window token,
					// before the progress dialog covers the screen.
					InputMethodManager manager = ((InputMethodManager) this
							.getSystemService(Activity.INPUT_METHOD_SERVICE));
					manager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
				}
				submit();
			}
			break;
		case R.id.clear_button:
			new AlertDialog.Builder(this).setTitle("提示").setMessage("确定清空当前页面以添加新的运单？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Returns to entry state. The customer text and cid are left as they
							// are, so the last customer stays selected for the next waybill.
							clearBtn.setVisibility(View.GONE);
							baoCunBtn.setEnabled(true);
							baoCunBtn.setVisibility(View.VISIBLE);
							daYinBtn.setEnabled(false);
							huoDanGuanLianBtn.setEnabled(false);
							saoMiao.setVisibility(View.VISIBLE);
							yunDanHaoEditText.setEnabled(true);
							yunDanHaoEditText.setText("");
							keHuItem.setEnabled(true);
							muDiDiItem.setEnabled(true);
							muDiDiTextView.setText("");
							jianShuEditText.setEnabled(true);
							jianShuEditText.setText("");
							zhongLiangEditText.setEnabled(true);
							zhongLiangEditText.setText("");
							tiJiEditText.setEnabled(true);
							tiJiEditText.setText("");
							chuanJianRenItem.setVisibility(View.GONE);
							chuanJianShiJianItem.setVisibility(View.GONE);
							yunDanHaoEditText.requestFocus();
						}
					}).setNegativeButton("取消", null).show().setCanceledOnTouchOutside(true);
			break;
		case R.id.dayin:
			print();
			break;
		case R.id.huodan:
			// Sends the current wbcode, which after a successful save is the code the server
			// returned.
			Intent intent = new Intent(this, HuoDanGuanLianActicity.class);
			intent.putExtra("wbcode", wbcode);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Opens the waybill search with request 200; an empty content, as from the search button, adds
	 * no extra.
	 */
	private void search(String content) {
		Intent intent2 = new Intent(this, YunDanHaoActivity.class);
		if (!TextUtils.isEmpty(content)) {
			intent2.putExtra("content", content);
		}
		startActivityForResult(intent2, 200);
	}

	/**
	 * With no Bluetooth adapter the screen closes. If the printer is not connected, the device
	 * list opens (request 1) and nothing is printed; the user taps print again once connected.
	 * When connected, the label list for wbcode is requested with the user's credentials.
	 */
	private void print() {
		// 获取蓝牙适配器接口
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Toast.makeText(this, "没有蓝牙模块", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (!btAdapter.isEnabled()) {
				btAdapter.enable(); // 打开蓝牙
			}
			if (!iPrinter.isConnected()) {
				Toast.makeText(this, "请先连接蓝牙打印机", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(intent, 1);
			} else {
				Ion.with(this).load(BASE_URL + "/webservice/public/ediappservice.asmx/AppGetBarCodeListByCodeJson?")
						.setBodyParameter("UserName", username).setBodyParameter("Pwd", password)
						.setBodyParameter("WBCode", wbcode).as(PrintResult.class)
						.setCallback(new FutureCallback<PrintResult>() {
							@Override
							public void onCompleted(Exception e, PrintResult result) {
								if (e != null) {
									Toast.makeText(YunDanLuRuActivity.this, "失败，稍后请重试！", Toast.LENGTH_SHORT).show();
									return;
								}
								// Only the exact success message sends data to the printer. Any
								// other message is shown as a toast, with a generic failure text
								// when it is empty.
								String state = result.getAppExchange().getReturnMsg();
								if ("成功".equals(state)) {
									List<String> codeList = result.getAppExchange().getAppBarCodeEntity();
									byte[] decode;
									// 逐条解码后直接写入打印机端口
									for (String code : codeList) {
										// Each entry is base64-decoded and written at once, so
										// label data reaches the port in the order the server
										// listed it.
										decode = Utils.base64Decode(code);
										iPrinter.getPort().write(decode, 0, decode.length);
									}
								} else {
									if (TextUtils.isEmpty(state)) {
										state = "失败，稍后请重试！";
									}
									Toast.makeText(YunDanLuRuActivity.this, state, Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		}
	}

	/**
	 * Builds nested JSON AppExchange → AppWaybill → Head holding the eight waybill values, for
	 * example {"AppExchange":{"AppWaybill":{"Head":{"Wbcode":…,"Cid":…}}}}, and posts it as the
	 * WaybillJson form parameter with the credentials. The progress dialog cannot be cancelled, so
	 * it stays up until the callback dismisses it.
	 */
	private void submit() {
		if (loading == null || loading.isDone()) {
			mpDialog.show();
			JSONObject object = new JSONObject();
			JSONObject AppExchange = new JSONObject();
			JSONObject AppWaybill = new JSONObject();
			JSONObject Head = new JSONObject();
			try {
				object.put("AppExchange", AppExchange);
				AppExchange.put("AppWaybill", AppWaybill);
				AppWaybill.put("Head", Head);
				Head.put("Wbcode", wbcode);
				Head.put("Cid", cid);
				Head.put("DestinationName", destinationName);
				Head.put("Casscount", casscount);
				Head.put("Weight", weight);
				Head.put("Volume", volume);
				Head.put("CreateUser", createUser);
				Head.put("CreateDate", createDate);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			loading = Ion.with(this)
					.load(BASE_URL + "webservice/public/ediappservice.asmx/AppReceiveWaybillJson?")
					.setBodyParameter("WaybillJson", object.toString()).setBodyParameter("UserName", username)
					.setBodyParameter("Pwd", password).asString().setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							// Dismissed before any branch, so every outcome, including a network
							// error, releases the dialog.
							mpDialog.dismiss();
							if (e != null) {
								Toast.makeText(YunDanLuRuActivity.this, "失败，稍后请重试！", Toast.LENGTH_SHORT).show();
								return;
							}
							// Empty defaults mean a reply that can't be parsed falls through to
							// the generic failure toast.
							String state = "";
							String WBCode = "";
							try {
								JSONObject appExchange = new JSONObject(result).getJSONObject("AppExchange");
								state = appExchange.getString("ReturnMsg");
								WBCode = appExchange.getString("WBCode");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							// On success the server-assigned WBCode replaces what was typed, in
							// the field and in wbcode (which print and goods link use), and the
							// form is locked into the same read-only state a search result
							// produces, with print and link enabled.
							if ("成功".equals(state)) {
								wbcode = WBCode;
								baoCunBtn.setEnabled(false);
								baoCunBtn.setVisibility(View.GONE);
								clearBtn.setVisibility(View.VISIBLE);
								daYinBtn.setEnabled(true);
								huoDanGuanLianBtn.setEnabled(true);
								saoMiao.setVisibility(View.GONE);
								yunDanHaoEditText.setText(WBCode);
								yunDanHaoEditText.setEnabled(false);
								keHuItem.setEnabled(false);
								muDiDiItem.setEnabled(false);
								jianShuEditText.setEnabled(false);
								zhongLiangEditText.setEnabled(false);
								tiJiEditText.setEnabled(false);
							} else if ("单号已存在!".equals(state)) {
								yunDanHaoEditText.requestFocus();
								yunDanHaoEditText.postDelayed(new Runnable() {

									@Override
									public void run() {
										InputMethodManager keyboard = (InputMethodManager) YunDanLuRuActivity.this
												.getSystemService(Context.INPUT_METHOD_SERVICE);
										keyboard.showSoftInput(yunDanHaoEditText, 0);
									}
								}, 200);
								scrollView.smoothScrollTo(0, 0);
							} else {
								if (TextUtils.isEmpty(state)) {
									state = "失败，稍后请重试！";
								}
							}
							// One toast for every non-error outcome, showing the server message,
							// including the success text.
							Toast.makeText(YunDanLuRuActivity.this, state, Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	/**
	 * State 1 stores printerMac under the btmac preference key; other states are ignored.
	 */
	@Subscribe
	public void onBluetoothChangeEvent(BluetoothChangedEvent event) {
		switch (event.state) {
		case 1:
			PreferencesUtils.putString(this, "btmac", printerMac);
			break;
		}
	}
}
