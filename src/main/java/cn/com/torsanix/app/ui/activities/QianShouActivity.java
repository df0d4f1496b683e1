/*
 * Collects a waybill sign-for record and posts it as JSON to a web service. The record holds a
 * waybill number (passed in or scanned), the signer, a memo, one or two photos, the current
 * location and an optional abnormal type. onCreate binds the views, prepares the two temp photo
 * files and starts location updates. The location listener fills lat, lnt and address and sets
 * isLocationValid, which the submit button requires. A photo goes through takePicture, which
 * records its slot in currentPic, then through onActivityResult and savePicture, which write the
 * processed image to that slot's temp file. Checking the abnormal box loads the type list through
 * LeiXingTask; its sorted result fills the spinner behind a placeholder at position 0.
 */
package cn.com.torsanix.app.ui.activities;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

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

public class QianShouActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton fanHuiImgBtn,huiDanImgBtn1,huiDanImgBtn2,saoMiaoImgBtn;
	private Button qianShouBtn;
	private EditText yunDanHaoEditText,qianShouRenEditText;
	private TextView mAddressTextView;
	private LocationClient mLocationClient;
	private ProgressBar progressBar;	
	/**
	 * Coordinates of the last accepted fix, in the bd09ll type set on the location option; they
	 * stay zero until a fix arrives.
	 */
	private double lat,lnt;
	/**
	 * Set true at the first GPS or network fix and never reset, so a later failed fix leaves the
	 * older coordinates in use.
	 */
	private boolean isLocationValid=false;
	private String address="",wbCode;
	/**
	 * Photo slot, 0 or 1, that a pending camera or gallery result belongs to; it is saved across
	 * recreation because the result arrives after the chooser closes.
	 */
	private int currentPic;
	/**
	 * The upload in flight; submit starts no new one while this is not done.
	 */
	private Future submitting;
	private ProgressDialog mpDialog;
	private static final String TEMP0="temp0.jpg";
	private static final String TEMP1="temp1.jpg";
	private File tempFile0,tempFile1; 
	private CheckBox yiChangCheckBox;
	private Spinner yiChangSpinner;
	/**
	 * Abnormal types sorted by SeqNo; null until a load succeeds, which both the checkbox and the
	 * submit check test.
	 */
	private ArrayList<LeiXing> leiXingList;
	private AsyncTask leiXingTask;
	@Bind(R.id.memo) EditText memo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_qianshou);
		// Must follow setContentView, so that the memo view exists when it is looked up.
		ButterKnife.bind(this);
		
		//绑定控件
		yunDanHaoEditText=findViewById(R.id.editTextCompanyName);		
		qianShouRenEditText=findViewById(R.id.editTextCompanyName2);
		qianShouBtn=findViewById(R.id.qianshou_bt);
		fanHuiImgBtn=findViewById(R.id.fanhui);
		huiDanImgBtn1=findViewById(R.id.huidan1_imgBt);
		huiDanImgBtn2=findViewById(R.id.huidan2_imgBt);
		saoMiaoImgBtn=findViewById(R.id.saomiao);
		mAddressTextView = findViewById(R.id.current_address_textView);
		progressBar = findViewById(R.id.progressBar);
		yiChangCheckBox=findViewById(R.id.yi_chang_checkBox);
		// Checking shows the spinner and starts a load only while no list has arrived, so a failed
		// load is retried on the next check. Any earlier load is cancelled first.
		yiChangCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					Utils.showView(yiChangSpinner);
					if(leiXingList==null){
						Utils.cancelTask(leiXingTask);
						leiXingTask=new LeiXingTask().execute();
					}
				}else{
					Utils.hideView(yiChangSpinner);
				}				
			}
		});
		yiChangSpinner=findViewById(R.id.yi_chang_spinner);
		
		// The temp photos live in the app's external files folder, or a fixed path when that
		// folder is missing or not writable. Both files are deleted at start, so
		// tempFile0.exists() later means a photo was taken or picked on this screen. A screen
		// recreated meanwhile (e.g. while the camera app was open) keeps its photos, shows them
		// again and keeps the slot a photo is being taken for.
		File folder=this.getExternalFilesDir(null);
		if(folder==null || !folder.canWrite()){
			folder=new File("/storage/sdcard1");
		}
		tempFile0=new File(folder+File.separator+TEMP0);
		tempFile1=new File(folder+File.separator+TEMP1);
		if(savedInstanceState==null){
			tempFile0.delete();
			tempFile1.delete();
		}else{
			currentPic=savedInstanceState.getInt("currentPic");
			if(tempFile0.exists()){
				huiDanImgBtn1.setImageBitmap(ImageDispose.resizeImage(tempFile0.getPath()));
			}
			if(tempFile1.exists()){
				huiDanImgBtn2.setImageBitmap(ImageDispose.resizeImage(tempFile1.getPath()));
			}
		}
		// Checked again because the fallback path may not be writable either.
		if(!folder.canWrite()){
			Toast.makeText(this, "未检测到外部存储，图片功能不可用。", Toast.LENGTH_SHORT).show();
		}
		
		Intent intent=getIntent();
		wbCode=intent.getStringExtra("wbcode");
		String person=intent.getStringExtra("person");
		// With no waybill number passed in, the number is typed or scanned; otherwise the field is
		// locked and the signer is prefilled when given.
		if (TextUtils.isEmpty(wbCode)) {
			saoMiaoImgBtn.setVisibility(View.VISIBLE);
			saoMiaoImgBtn.setOnClickListener(this);
			yunDanHaoEditText.setEnabled(true);
		} else {
			saoMiaoImgBtn.setVisibility(View.GONE);
			yunDanHaoEditText.setText(wbCode);
			yunDanHaoEditText.setEnabled(false);
			if(!TextUtils.isEmpty(person)){
				qianShouRenEditText.setText(person);
			}
		}
		
			
		
		//绑定事件
		fanHuiImgBtn.setOnClickListener(this);
		huiDanImgBtn1.setOnClickListener(this);
		huiDanImgBtn2.setOnClickListener(this);
		qianShouBtn.setOnClickListener(this);
		
		// The second photo slot opens only once the first photo exists, here for a recreated
		// screen or later in savePicture.
		huiDanImgBtn2.setEnabled(tempFile0.exists());
		
		//定位
		mLocationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// Asks for a fix every 5000 ms, so the listener below keeps updating the shown address
		// while the screen is open.
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setProdName("fillaway"); // 设置产品线名称。
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new BDLocationListener(){

			@Override
			public void onReceiveLocation(BDLocation loc) {
				// Only GPS and network fixes are accepted; any other type hides the progress bar
				// and shows the failure text.
				int errorCode=loc.getLocType();
				if(errorCode==BDLocation.TypeGpsLocation || errorCode==BDLocation.TypeNetWorkLocation){
					lat=loc.getLatitude();
					lnt=loc.getLongitude();
					address=loc.getAddrStr();
					isLocationValid=true;
					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);
					    mAddressTextView.setText(address);
					}
				}else{
					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);
						mAddressTextView.setText("位置获取失败");
					}
				}
			}
			
		});
		mLocationClient.start();
		
		// One dialog is shared by the type load and the upload, each setting its own message
		// before showing it.
		mpDialog=new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(true);
		mpDialog.setCancelable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fanhui:			
			finish();
			break;
		case R.id.saomiao:
			Intent openCameraIntent = new Intent(this,CaptureActivity.class);
			// Request code 100 is read back in onActivityResult from the "result" extra.
			startActivityForResult(openCameraIntent, 100);
			break;
		case R.id.huidan1_imgBt:
			takePicture(0);
			break;
		case R.id.huidan2_imgBt:
			takePicture(1);
			break;
		case R.id.qianshou_bt:
			// When the abnormal box is checked, a real type must be chosen: position 0 is the
			// placeholder, so position 0 or an unloaded list blocks submit.
			boolean yiChangFlag=true;
			if(yiChangCheckBox.isChecked()){
				if(leiXingList==null || yiChangSpinner.getSelectedItemPosition()<=0){
					yiChangFlag=false;
				}
			}
			// Location is tested first, so without a fix the missing-fields message never shows.
			// The first photo, signer and waybill number are required; the second photo and the
			// memo are optional.
			if(isLocationValid){
				if(tempFile0.exists() && !TextUtils.isEmpty(qianShouRenEditText.getText().toString())
						       && !TextUtils.isEmpty(yunDanHaoEditText.getText().toString()) && yiChangFlag){
					submit();
				}else{				
					Toast.makeText(this, "还有信息未完善", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "正在定位中，请稍后", Toast.LENGTH_SHORT).show();
			}
			
			break;
		}

	}

	

	/**
	 * Stores the slot before showing the chooser, because onActivityResult reads it again. Choice
	 * 0 captures into the slot's temp file with request 10; choice 1 picks from the gallery with
	 * request 20.
	 */
	private void takePicture(int pic) {
		currentPic=pic;
		AlertDialog dialogChooser = new AlertDialog.Builder(this).setItems(R.array.take_picture,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent imageCaptureIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);							
							Uri uri;
							if(currentPic==0){
								uri=Uri.fromFile(tempFile0);
							}
							else{
								uri=Uri.fromFile(tempFile1);
							}		
							// With EXTRA_OUTPUT the camera writes the image to the given file,
							// which is why request 10 reads the temp file and not the returned
							// intent.
							imageCaptureIntent.putExtra(
									MediaStore.EXTRA_OUTPUT, uri);
							imageCaptureIntent
									.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(imageCaptureIntent, 10);
							break;
						case 1:
							Intent intent = new Intent(Intent.ACTION_PICK,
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
		// A cancelled or failed result changes nothing, so any earlier photo in that slot stays.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {//拍照后获得返回图片	
						
				if(currentPic==0){					
					// Camera output is processed in place: read from and written back to the same
					// temp file.
					savePicture(tempFile0.getPath(), tempFile0.getPath());	
				}
				else{					
					savePicture(tempFile1.getPath(), tempFile1.getPath());							
				}	
									
			}
			else if (requestCode == 20) {//从相册后获得返回的图片
				// The gallery URI is resolved to a file path through the DATA column. The copy
				// then goes into the slot's temp file, so submit only ever reads temp files. A
				// provider that gives no row or no path is refused.
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				String readPicturePath = null;
				if(cursor != null){
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if(cursor.moveToFirst() && columnIndex >= 0){
						readPicturePath = cursor.getString(columnIndex);
					}
					cursor.close();
				}
				
				if(readPicturePath == null){
					Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
				}else if(currentPic==0){
					savePicture(readPicturePath, tempFile0.getPath());
				}else{
					savePicture(readPicturePath, tempFile1.getPath());
				}
				
			}
			/*返回扫描结果*/
			else if(requestCode==100){
				String scanResult=data.getExtras().getString("result");
				yunDanHaoEditText.setText(scanResult);
			}
			
		}
	}
	
	/**
	 * 将读取的指定路径的图片进行旋转、缩放、保存至指定路径、显示在ImageButton上等处理
	 * 
	 * @param readPicturePath
	 *            要读取的图片的路径
	 * @param savePicturePath
	 *            读取的图片将要保存的路径
	 */
	private void savePicture(String readPicturePath, String savePicturePath) {
		// The angle is read before anything is saved, because in the camera case saveBitmap
		// overwrites this same file.
		int degree = ImageDispose.readPictureDegree(readPicturePath);	//旋转角度
		
		Bitmap bitmap = ImageDispose.resizeImage(readPicturePath);	//等比压缩
		// A file that is no readable picture is refused.
		if (bitmap == null) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		bitmap = ImageDispose.rotatingImageView(degree, bitmap);	//旋转
		
		ImageDispose.saveBitmap(savePicturePath, bitmap);	//保存
		
		// Only a first-slot photo unlocks the second slot.
		if (currentPic == 0) {
			huiDanImgBtn1.setImageBitmap(bitmap);	//显示在按钮上
			huiDanImgBtn2.setEnabled(true);
		} else if (currentPic == 1) {			
			huiDanImgBtn2.setImageBitmap(bitmap);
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored in onCreate, so a result that comes back after recreation still lands in the
		// right slot.
		outState.putInt("currentPic", currentPic);
	}

	@Override
	protected void onDestroy() {
		// A screen destroyed to be recreated keeps its photos.
		if(isFinishing()){
			tempFile0.delete();
			tempFile1.delete();
		}
		// Stopping ends the periodic updates; the client is then dropped so this check cannot stop
		// it twice.
		if(mLocationClient != null && mLocationClient.isStarted()){
		    mLocationClient.stop();
		    mLocationClient=null;
		}
		Utils.cancelTask(leiXingTask);
		super.onDestroy();		
	}
	
	private void submit(){
		// A new upload starts only when none has started yet or the last one has finished, so
		// repeated taps send at most one request at a time.
		if (submitting == null || submitting.isDone()) {
			mpDialog.setMessage("提交中,请稍后...");
			mpDialog.show();
			// Read again from the field so that a typed or scanned number is what gets sent.
			wbCode = yunDanHaoEditText.getText().toString();
			String person = qianShouRenEditText.getText().toString();
			String date=Utils.getTime();
			// The body is {"AppExchange": {...}}. AppExchange is put into the outer object first
			// and filled afterwards, which works because the outer object holds that same
			// instance.
			JSONObject object = new JSONObject();
			JSONObject AppExchange = new JSONObject();									
								
			JSONArray ImgBase64Code=new JSONArray();
			try{
				object.put("AppExchange", AppExchange);
				AppExchange.put("WbCode", wbCode);
				AppExchange.put("UserName", username);
				AppExchange.put("SignForPer", person);
				AppExchange.put("SignForDate", date);
				AppExchange.put("Position", address);
				AppExchange.put("Latitude", lat);
				
				AppExchange.put("Longitude", lnt);
				AppExchange.put("Memo", memo.getText().toString());
				AppExchange.put("IsAbnomal", yiChangCheckBox.isChecked()?"是":"否");
				if(yiChangCheckBox.isChecked()){
					// Position minus one skips the placeholder: position 2 picks list index 1.
					// onClick has already made sure the list is loaded and the position is above
					// 0.
					AppExchange.put("AbnomalType", leiXingList.get(yiChangSpinner.getSelectedItemPosition()-1).getDataCode());
				}else{
					AppExchange.put("AbnomalType", "");
				}
				
				JSONObject picItem0=new JSONObject();
				// The first photo is always sent and the second only when its file exists, so the
				// array holds one or two items.
				picItem0.put("Item", Utils.picToString(tempFile0.getPath()));
				ImgBase64Code.put(picItem0);					
				if(tempFile1.exists()){
					JSONObject picItem1=new JSONObject();
					picItem1.put("Item", Utils.picToString(tempFile1.getPath()));
					ImgBase64Code.put(picItem1);
				}
				AppExchange.put("ImgBase64Code", ImgBase64Code);
								
			}catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The JSON goes in the form field SignJson, with the credentials as separate fields,
			// and the reply is read as plain text.
			submitting = Ion.with(this).load(BASE_URL + "webservice/public/ediappservice.asmx/AppReceiveWaybillSignJson?")
					.setBodyParameter("SignJson", object.toString())
					.setBodyParameter("UserName", username)
					.setBodyParameter("Pwd", password)
					.asString().setCallback(new FutureCallback<String>() {

						@Override
						public void onCompleted(Exception e, String result) {
							mpDialog.dismiss();
							if (e != null) {
								Toast.makeText(QianShouActivity.this,"失败，请稍后再试", Toast.LENGTH_SHORT).show();
							} else {						
								// Only the exact reply 成功 counts as success; finishing then lets
								// onDestroy delete the temp photos. Any other reply is shown as
								// the error, or a default text when it is empty.
								if("成功".equals(result)){
									Toast.makeText(QianShouActivity.this, "成功", Toast.LENGTH_SHORT).show();
									finish();
								}else{
									if(TextUtils.isEmpty(result)){
										result="失败，请稍后再试";
									}
									Toast.makeText(QianShouActivity.this, result, Toast.LENGTH_SHORT).show();
								}																	
							}
						}
					});
		}
	}
	
	/**
	 * Fetches the abnormal types; doInBackground blocks on the Ion future with get(), off the main
	 * thread.
	 */
	class LeiXingTask extends AsyncTask<Void, Void, ArrayList<LeiXing>> {	
		
		/**
		 * The server's ReturnMsg, kept so onPostExecute can show it when no list comes back.
		 */
		String message;
		
		@Override
		protected void onPreExecute() {			
			mpDialog.setMessage("加载类型中,请稍后...");
			mpDialog.show();
		}

		@Override
		protected ArrayList<LeiXing> doInBackground(Void... params) {
			String url = BASE_URL 	+ "webservice/public/ediappservice.asmx/AppGetSignErrorTypeJson?";
			ArrayList<LeiXing> list_leixing=null;
			try {
				String res_leixing = Ion.with(QianShouActivity.this).load(url)
						.setBodyParameter("UserName", username)
						.setBodyParameter("Pwd", password)
						.asString().get();
				JSONObject json_leixing = new JSONObject(res_leixing).getJSONObject("AppExchange");

				message=json_leixing.optString("ReturnMsg");				
				// A list is built only when ReturnMsg is 成功. Otherwise the result is null with
				// message set, and any exception also yields null.
				if("成功".equals(message)){
					list_leixing = new ArrayList<LeiXing>();
					JSONArray json_leixingList = json_leixing.getJSONArray("TrackStateEntity");
					for (int i = 0; i < json_leixingList.length(); i++) {
						JSONObject json_leixing2 = json_leixingList.getJSONObject(i);
						LeiXing leixing = new LeiXing();
						leixing.setDataCode(json_leixing2.getString("DataCode"));
						leixing.setDataName(json_leixing2.getString("DataName"));
						leixing.setSeqNo(json_leixing2.getInt("SeqNo"));						
						list_leixing.add(leixing);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				list_leixing=null;
			}
			return list_leixing;
		}

		@Override
		protected void onPostExecute(final ArrayList<LeiXing> list) {
			mpDialog.dismiss();
			if (list != null) {
				// Sorts ascending by SeqNo: for SeqNo 3 and 1 the difference is 2, so the type
				// with 1 comes first.
				Collections.sort(list, new Comparator<LeiXing>() {

					@Override
					public int compare(LeiXing lhs, LeiXing rhs) {
						return lhs.getSeqNo() - rhs.getSeqNo();
					}
				});
				leiXingList = list;
				// One slot longer than the list so that index 0 holds the placeholder; three types
				// give four items.
				String[] items = new String[list.size()+1];
				items[0]="选择异常类型";
				for (int i = 0; i < list.size(); i++) {
					items[i+1]=list.get(i).getDataName();
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(QianShouActivity.this,
						android.R.layout.simple_spinner_dropdown_item,items);
				yiChangSpinner.setAdapter(adapter);
			} else {
				// An empty ReturnMsg, or an exception before one was read, falls back to a generic
				// load-error text.
				if(TextUtils.isEmpty(message)){
					message="加载数据出错";
				}
				Toast.makeText(QianShouActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}

	}
	
}
