/*
 * Records a tracking event for a waybill number. The user types, scans or searches for the number,
 * picks a tracking type from a list loaded from the server, may attach two pictures, and submits
 * it with the current location. onCreate wires the views, clears or restores the two temp picture
 * files, starts periodic location updates and launches LeiXingTask, which fills the spinner and
 * leiXingList. takePicture records the target slot in currentPic, onActivityResult routes the
 * returned picture to savePicture, and submit posts nested JSON that embeds each existing temp
 * file as a base64 item. onDestroy cancels the type load, deletes the pictures when the screen is
 * really closing, and stops location.
 */
package cn.com.torsanix.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.object.LeiXing;
import cn.com.torsanix.app.utils.ImageDispose;
import cn.com.torsanix.app.utils.Utils;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all of its own button clicks in onClick, dispatching by view id.
 */
public class YunDanGenZongTianJiaActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Stopped and set to null in onDestroy, so it is not stopped twice.
	 */
	private LocationClient mLocationClient;
	private TextView mAddressTextView;
	/**
	 * Set true by the listener on the first network or GPS fix and never reset. A later failed fix
	 * leaves it true and keeps the last good lat, lnt and address for submit.
	 */
	private boolean isLocationValid = false;// 定位状态
	private double lat;// 纬度
	private double lnt;// 经度
	private String address = "";// 地址

	private Spinner spinner;
	/**
	 * The running upload. submit checks isDone on it to refuse a second submission while one is
	 * still pending.
	 */
	private Future submitting;
	private EditText beiZhuEditText;
	private EditText yunDanHaoEditText;
	private ProgressDialog mpDialog;

	/**
	 * imageButton2 starts disabled and is enabled only once slot 0 holds a picture, so the second
	 * picture always follows the first.
	 */
	private ImageButton imageButton1, imageButton2, cancelButton;
	private static final String TEMP0 = "temp0.jpg";
	private static final String TEMP1 = "temp1.jpg";
	/**
	 * Whether these files exist is the only record that a slot holds a picture. submit attaches
	 * whichever of them exist.
	 */
	private File tempFile0;
	private File tempFile1;

	private AsyncTask leiXingTask;
	/**
	 * Stays null until the type load succeeds. Once loaded it is sorted by SeqNo, and the spinner
	 * shows it shifted by one because position 0 is a prompt.
	 */
	private ArrayList<LeiXing> leiXingList;
	/**
	 * Either 0 or 1. It is set before the camera or gallery is opened and saved across recreation,
	 * so onActivityResult writes the returned picture to the right slot.
	 */
	private int currentPic;// 点击的是哪张图片

	private ProgressBar progressBar;
	private String yunDanHao;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yun_dan_gen_zong_tian_jia);

		findViewById(R.id.fanhui).setOnClickListener(this);
		findViewById(R.id.submit_button).setOnClickListener(this);
		findViewById(R.id.saomiao).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);

		cancelButton = findViewById(R.id.cancel_imageButton);
		cancelButton.setOnClickListener(this);

		spinner = findViewById(R.id.lei_xing_spinner);

		beiZhuEditText = findViewById(R.id.beizhu_edittext);
		yunDanHaoEditText = findViewById(R.id.yundanhao_editText);
		// A number passed in by the caller pre-fills the field.
		yunDanHao = getIntent().getStringExtra("YunDanHao");
		if (!TextUtils.isEmpty(yunDanHao)) {
			yunDanHaoEditText.setText(yunDanHao);
		}
		// Shows the clear button only while the field holds text. Clearing through
		// cancel_imageButton hides it again through this watcher.
		yunDanHaoEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				cancelButton
						.setVisibility(TextUtils.isEmpty(s.toString()) ? View.GONE
								: View.VISIBLE);
			}
		});

		mAddressTextView = findViewById(R.id.current_address_textView);
		progressBar = findViewById(R.id.progressBar);

		imageButton1 = findViewById(R.id.imageButton1);
		imageButton2 = findViewById(R.id.imageButton2);
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		// The second slot stays disabled until a first picture exists.
		imageButton2.setEnabled(false);

		// Uses the app's external files directory, or the fixed path when that directory is
		// missing or not writable.
		File folder = getExternalFilesDir(null);
		if (folder == null || !folder.canWrite()) {
			folder = new File("/storage/sdcard1");
		}
		tempFile0 = new File(folder + File.separator + TEMP0);
		tempFile1 = new File(folder + File.separator + TEMP1);

		// Clears pictures left by a previous visit, because submit() attaches whichever temp file
		// exists. A screen recreated meanwhile (e.g. while the camera app was open) keeps its
		// pictures, shows them again and keeps the slot a picture is being taken for.
		if (savedInstanceState == null) {
			tempFile0.delete();
			tempFile1.delete();
		} else {
			currentPic = savedInstanceState.getInt("currentPic");
			if (tempFile0.exists()) {
				imageButton1.setImageBitmap(ImageDispose.resizeImage(tempFile0.getPath()));
				imageButton2.setEnabled(true);
			}
			if (tempFile1.exists()) {
				imageButton2.setImageBitmap(ImageDispose.resizeImage(tempFile1.getPath()));
			}
		}

		// Checks the directory chosen above, which may still be the fallback.
		if (!folder.canWrite()) {
			Toast.makeText(YunDanGenZongTianJiaActivity.this,
					"未检测到外部存储，图片功能不可用。", Toast.LENGTH_SHORT).show();
		}

		// 进度框
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// 设置ProgressDialog 不明确的模式
		mpDialog.setIndeterminate(true);
		// 设置ProgressDialog 是否可以按退回按键取消
		mpDialog.setCancelable(true);

		// 定位
		mLocationClient = new LocationClient(this);
		// 定位的模式设置
		LocationClientOption option = new LocationClientOption();
		// 设置返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 设置是否需要返回地址信息
		option.setIsNeedAddress(true);
		// 设置是否需要设备的精确方向信息
		option.setNeedDeviceDirect(false);
		option.setProdName("fillaway");
		// Locates every 5 s rather than once, so a first fix that fails is tried again.
		option.setScanSpan(5000);
		// 把设置的option添加到定位对象中
		mLocationClient.setLocOption(option);
		// Runs once per scan. Network (161) and GPS (61) results update the position and hide the
		// progress bar. Any other result type shows a failure text but keeps earlier values.
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				int errorCode = location.getLocType();
				// 161：网络定位结果，61：GPS定位结果
				if (errorCode == BDLocation.TypeNetWorkLocation || errorCode == BDLocation.TypeGpsLocation) {
					// 纬度
					lat = location.getLatitude();
					// 经度
					lnt = location.getLongitude();
					// 地址
					address = location.getAddrStr();
					isLocationValid = true;
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
						mAddressTextView.setText(address);
					}
				} else {
					// 定位失败
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
						mAddressTextView.setText("位置获取失败");
					}
				}
			}
		});
		// 启动定位
		mLocationClient.start();

		// 跟踪类型列表
		leiXingTask = new LeiXingTask().execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume to the analytics agent, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the slot being filled, so a result arriving after recreation is stored correctly.
		outState.putInt("currentPic", currentPic);
	}

	@Override
	public void onClick(View v) {
		// Request codes used by onActivityResult: 200 for the number search screen, 100 for the
		// scanner, 10 for the camera and 20 for the gallery.
		switch (v.getId()) {
		case R.id.search_button:
			Intent intent = new Intent(this, YunDanHaoActivity.class);
			startActivityForResult(intent, 200);
			break;
		case R.id.fanhui:
			finish();
			break;
		case R.id.cancel_imageButton:
			yunDanHaoEditText.setText("");
			break;
		case R.id.saomiao:
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, 100);
			break;
		case R.id.submit_button:
			submit();
			break;
		case R.id.imageButton1:
			takePicture(0);
			break;
		case R.id.imageButton2:
			takePicture(1);
			break;
		}
	}

	/**
	 * Remembers the slot, then offers a choice from R.array.take_picture. Item 0 opens the camera
	 * and item 1 opens the gallery. Cancelling the chooser leaves currentPic set but changes
	 * nothing else.
	 */
	private void takePicture(int pic) {
		currentPic = pic;
		AlertDialog dialogChooser = new AlertDialog.Builder(this)
				.setItems(R.array.take_picture,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent imageCaptureIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									Uri uri;
									if (currentPic == 0) {
										uri = Uri.fromFile(tempFile0);
									} else {
										uri = Uri.fromFile(tempFile1);
									}
									// The camera writes the full-size picture straight into the
									// slot's temp file, which request 10 then rereads.
									imageCaptureIntent.putExtra(
											MediaStore.EXTRA_OUTPUT, uri);
									imageCaptureIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivityForResult(imageCaptureIntent,
											10);
									break;
								case 1:
									Intent intent = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									startActivityForResult(intent, 20);
									break;
								}
								dialog.dismiss();
							}
						}).create();
		dialogChooser.setCanceledOnTouchOutside(true);
		dialogChooser.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result leaves the number and both pictures unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {
				// 拍照
				if (currentPic == 0) {
					// Read and save paths are the same, so the camera output is overwritten in
					// place by the resized and rotated copy.
					savePicture(tempFile0.getPath(), tempFile0.getPath());
				} else {
					savePicture(tempFile1.getPath(), tempFile1.getPath());
				}
			} else if (requestCode == 20) {
				// 相册
				Uri selectedImage = data.getData();
				// Resolves the picked content URI to a file path through the DATA column so it can
				// be read as a file; a provider that gives no row or no path is refused.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String readPicturePath = null;
				if (cursor != null) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						readPicturePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				if (readPicturePath == null) {
					Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				} else if (currentPic == 0) {
					savePicture(readPicturePath, tempFile0.getPath());
				} else {
					savePicture(readPicturePath, tempFile1.getPath());
				}
			} else if (requestCode == 100) {
				// The scanner returns the number under "result"; the search screen returns it
				// under "Wbcode".
				yunDanHaoEditText.setText(data.getStringExtra("result"));
			} else if (requestCode == 200) {
				yunDanHaoEditText.setText(data.getStringExtra("Wbcode"));
			}
		}
	}

	/**
	 * Reads the rotation of the source, resizes it, rotates the bitmap by that angle, writes it to
	 * the slot's temp file and shows it on the slot's button. Filling slot 0 enables slot 1.
	 */
	private void savePicture(String readPicturePath, String savePicturePath) {
		// 读取图片旋转角度
		int degree = ImageDispose.readPictureDegree(readPicturePath);
		// 重新设置图片大小
		Bitmap bitmap = ImageDispose.resizeImage(readPicturePath);
		// A file that is no readable picture is refused.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// 根据旋转角度旋转图片
		bitmap = ImageDispose.rotatingImageView(degree, bitmap);
		// 保存picture
		ImageDispose.saveBitmap(savePicturePath, bitmap);
		if (currentPic == 0) {
			imageButton1.setImageBitmap(bitmap);
			imageButton2.setEnabled(true);
		} else if (currentPic == 1) {
			imageButton2.setImageBitmap(bitmap);
		}
	}

	/**
	 * Checks run in order: location fix, then number and type, then a pending upload. The progress
	 * dialog is shown only after all three pass.
	 */
	private void submit() {
		if (!isLocationValid) {
			Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_SHORT).show();
			return;
		}
		String yundanhao = yunDanHaoEditText.getText().toString().trim();
		// Position 0 is the prompt and a null leiXingList means the types failed to load, so both
		// count as incomplete.
		if (TextUtils.isEmpty(yundanhao) || leiXingList == null
				|| spinner.getSelectedItemPosition() <= 0) {
			Toast.makeText(this, "还有信息未完善", Toast.LENGTH_SHORT).show();
			return;
		}
		if (submitting != null && !submitting.isDone()) {
			Toast.makeText(YunDanGenZongTianJiaActivity.this, "正在提交中，请稍后",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mpDialog.setMessage("提交中,请稍后...");
		mpDialog.show();

		// Converts the spinner position to a list index. For example, position 3 selects
		// leiXingList.get(2).
		String type = leiXingList.get(spinner.getSelectedItemPosition() - 1)
				.getDataCode();
		String memo = beiZhuEditText.getText().toString().trim();
		String time = Utils.getTime();

		JSONObject jsonObject = new JSONObject();
		JSONObject LinkPointApp = new JSONObject();
		JSONObject AppWaybillTrack = new JSONObject();
		JSONArray ImgBase64Code = new JSONArray();
		// Builds {"LinkPointApp":{"AppWaybillTrack":{TrackCode, TrackType, TrackMemo, TrackUser,
		// TrackTime, Position, Latitude, Longitude, ImgBase64Code:[{"Item":...}]}}}. The image
		// array holds zero, one or two items, in slot order.
		try {
			AppWaybillTrack.put("TrackCode", yundanhao);
			AppWaybillTrack.put("TrackType", type);
			AppWaybillTrack.put("TrackMemo", memo);
			AppWaybillTrack.put("TrackUser", username);
			AppWaybillTrack.put("TrackTime", time);
			AppWaybillTrack.put("Position", address);
			AppWaybillTrack.put("Latitude", lat);
			AppWaybillTrack.put("Longitude", lnt);
			if (tempFile0.exists()) {
				JSONObject imgCode = new JSONObject();
				imgCode.put("Item", Utils.picToString(tempFile0.getPath()));
				ImgBase64Code.put(imgCode);
			}
			if (tempFile1.exists()) {
				JSONObject imgCode = new JSONObject();
				imgCode.put("Item", Utils.picToString(tempFile1.getPath()));
				ImgBase64Code.put(imgCode);
			}
			AppWaybillTrack.put("ImgBase64Code", ImgBase64Code);

			LinkPointApp.put("AppWaybillTrack", AppWaybillTrack);
			jsonObject.put("LinkPointApp", LinkPointApp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = BASE_URL
				+ "webservice/public/ediappservice.asmx/AppReceiveWaybillTrackJson?";

		// Posts the JSON as the TrackJson form field together with the user name and password. The
		// Future is kept in submitting for the duplicate check above.
		submitting = Ion.with(YunDanGenZongTianJiaActivity.this).load(url)
				.setBodyParameter("TrackJson", jsonObject.toString())
				.setBodyParameter("UserName", username)
				.setBodyParameter("Pwd", password).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						mpDialog.dismiss();
						if (e != null) {
							Toast.makeText(YunDanGenZongTianJiaActivity.this,
									"失败，请稍后再试", Toast.LENGTH_SHORT).show();
						} else {
							String msg = "";
							try {
								msg = new JSONObject(result).getString("state");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							if ("成功".equals(msg)) {
								Toast.makeText(YunDanGenZongTianJiaActivity.this,
										"成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								if (TextUtils.isEmpty(msg))
									msg = "失败，请稍后再试";
								Toast.makeText(YunDanGenZongTianJiaActivity.this,
										msg, Toast.LENGTH_SHORT).show();
							}

						}
					}
				});
	}

	/**
	 * Loads the tracking types off the main thread and fills the spinner on completion.
	 */
	class LeiXingTask extends AsyncTask<Void, Void, ArrayList<LeiXing>> {

		/**
		 * The server's ReturnMsg. onPostExecute shows it when no list is returned.
		 */
		String message;// 消息

		@Override
		protected void onPreExecute() {
			mpDialog.setMessage("加载类型中,请稍后...");
			mpDialog.show();
		}

		@Override
		protected ArrayList<LeiXing> doInBackground(Void... params) {
			String url = BASE_URL
					+ "webservice/public/ediappservice.asmx/AppGetTrackStateJson";
			try {
				// get() blocks this worker thread until the request completes.
				String str = Ion.with(YunDanGenZongTianJiaActivity.this).load(url)
						.setBodyParameter("UserName", username)
						.setBodyParameter("Pwd", password)
						.asString().get();
				// Expects {"AppExchange":{"ReturnMsg":...,"TrackStateEntity":[{DataCode, DataName,
				// SeqNo}, ...]}}.
				JSONObject appExchange = new JSONObject(str).getJSONObject("AppExchange");
				message = appExchange.optString("ReturnMsg");
				// Any message other than "成功" yields null, and that message is shown to the user.
				if ("成功".equals(message)) {
					ArrayList<LeiXing> genZongList = new ArrayList<LeiXing>();
					JSONArray jsonArray = appExchange
							.getJSONArray("TrackStateEntity");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						LeiXing genZongItem = new LeiXing();
						genZongItem.setDataCode(item.getString("DataCode"));
						genZongItem.setDataName(item.getString("DataName"));
						genZongItem.setSeqNo(item.getInt("SeqNo"));
						genZongList.add(genZongItem);
					}
					return genZongList;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		@Override
		protected void onPostExecute(ArrayList<LeiXing> list) {
			mpDialog.dismiss();
			if (list != null) {
				// Sorts ascending by SeqNo. For example, types with SeqNo 3, 1, 2 end up in the
				// order 1, 2, 3.
				Collections.sort(list, new Comparator<LeiXing>() {

					@Override
					public int compare(LeiXing lhs,
							LeiXing rhs) {
						return lhs.getSeqNo() - rhs.getSeqNo();
					}
				});
				leiXingList = list;

				// One extra slot for the prompt. For example, three types give four entries, with
				// the prompt at index 0.
				String[] items = new String[list.size() + 1];
				items[0] = "选择跟踪类型";
				for (int i = 0; i < list.size(); i++) {
					items[i + 1] = list.get(i).getDataName();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						YunDanGenZongTianJiaActivity.this,
						android.R.layout.simple_spinner_dropdown_item, items);
				spinner.setAdapter(adapter);
			} else {
				// Falls back to a generic text when the server gave no message.
				if (TextUtils.isEmpty(message))
					message = "加载数据出错,请重开本页面";
				Toast.makeText(YunDanGenZongTianJiaActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the type load so its result does not arrive after the screen is gone.
		Utils.cancelTask(leiXingTask);
		// Removes the temp pictures so they are not attached the next time this screen opens; a
		// screen destroyed to be recreated keeps them.
		if (isFinishing()) {
			tempFile0.delete();
			tempFile1.delete();
		}
		// A progress dialog still shown (types loading, upload running) goes with the window.
		mpDialog.dismiss();
		// Stops the periodic updates, so the listener is not called after the screen is gone.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
		super.onDestroy();
	}

}
