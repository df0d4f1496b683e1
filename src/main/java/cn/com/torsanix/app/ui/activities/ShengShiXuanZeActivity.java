/*
 * A three-level address picker that lets the user choose a province, then a city, then a county
 * from grid views filled from a local SQLite database. It starts from an id and depth passed in
 * the launching intent and rebuilds the chain above that id by walking parent ids. Button labels
 * record what has been chosen: a placeholder label means that level is still open. addressId and
 * deep always describe the most recent pick. Confirming returns the id, depth and three names as
 * the result.
 */
package cn.com.torsanix.app.ui.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import cn.com.torsanix.app.R;
import cn.com.torsanix.app.adapters.AddressInfoAdapter;
import cn.com.torsanix.app.object.AddressInfo;
import cn.com.torsanix.app.utils.AddressUtil;
import cn.com.torsanix.app.utils.DBManager;
import cn.com.torsanix.app.widgets.BaseActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ShengShiXuanZeActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * The adapters hold these same list instances, so refreshes clear and refill them in place and
	 * then notify; assigning a new list would leave an adapter showing stale data.
	 */
	private List<AddressInfo> provinceData;
	private List<AddressInfo> countryData;
	private List<AddressInfo> cityData;
	private Button okButton;
	
	private GridView provinceGridView;
	private GridView cityGridView;
	private GridView countryGridView;
	private AddressInfoAdapter provinceAdapter;
	private AddressInfoAdapter cityAdapter;
	private AddressInfoAdapter countryAdapter;
	/**
	 * Id of the most recently picked node. With deep (0 or 1 for province, 2 for city, 3 for
	 * county) it tells updateGridViews where to start rebuilding the chain, and both are returned
	 * to the caller.
	 */
	private int addressId;
	private SQLiteDatabase db;
	/**
	 * These start from intent extras and can be null when the caller passed none; click handlers
	 * overwrite them.
	 */
	private String provinceName;
	private String cityName;
	private String countryName;
	private int deep;
	private Button provinceBtn;
	private Button cityBtn;
	private Button countryBtn;
	

	/**
	 * The handlers compare button text with these placeholder labels to tell whether a level has
	 * been chosen yet.
	 */
	public static final String PROVINCE = "省份";
	public static final String CITY = "城市";
	public static final String COUNTRY = "区县";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provinces_cities);
		findViewById(R.id.fanhui).setOnClickListener(this);
		// When the extras are absent, the id and the depth both default to 0, which puts
		// updateGridViews in its province branch.
		addressId = getIntent().getIntExtra("id", 0);
		this.deep = getIntent().getIntExtra("deep", 0);
		this.provinceName = getIntent().getStringExtra("province");
		this.cityName = getIntent().getStringExtra("city");
		this.countryName = getIntent().getStringExtra("country");
		okButton = findViewById(R.id.button);
		okButton.setOnClickListener(this);

		this.provinceBtn = findViewById(R.id.btn_province);
		this.cityBtn = findViewById(R.id.btn_city);
		this.countryBtn = findViewById(R.id.btn_country);
		// 三个gridview
		this.provinceGridView = findViewById(R.id.gridview_province);
		this.cityGridView = findViewById(R.id.gridview_city);
		this.countryGridView = findViewById(R.id.gridview_country);
		// This database is shared by every lookup below and is closed in onDestroy.
		db =  new DBManager(this).getDatabase();

		// loadGridView must run first because it creates the lists and adapters that
		// updateGridViews refreshes.
		loadGridView();
		updateGridViews();

	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fanhui:
			finish();
			break;
		case R.id.btn_province:
			handleProvince();
			break;

		case R.id.btn_city:
			handleCity();

			break;

		case R.id.btn_country:
			handleCountry();
			break;

		case R.id.button:
			// The result is only set when all three names are non-null. Otherwise the activity
			// finishes without setting a result, so the caller receives RESULT_CANCELED.
			if (provinceName != null && cityName != null && countryName != null) {
				Intent intent = new Intent();
				intent.putExtra("id", this.addressId);
				intent.putExtra("deep", this.deep);
				intent.putExtra("province", this.provinceName);
				intent.putExtra("city", this.cityName);
				intent.putExtra("country", this.countryName);
				setResult(RESULT_OK, intent);
			}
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
	/**
	 * Before opening the county grid, this redirects to the city grid when a province is chosen
	 * but no city is. It redirects to the province grid when neither is chosen.
	 */
	private void handleCountry() {
		// 已选择省份但未选择城市时,点击区县,提示选择城市
		if (!this.provinceBtn.getText().equals(PROVINCE)
				&& this.cityBtn.getText().equals(CITY)) {
			Toast.makeText(this, "您还没有选择城市", Toast.LENGTH_SHORT).show();
			this.hideAllGridViews();
			this.cityBtn.setSelected(true);
			this.cityGridView.setVisibility(View.VISIBLE);
			return;
		}
		if (this.provinceBtn.getText().equals(PROVINCE)
				&& this.cityBtn.getText().equals(CITY)) {
			Toast.makeText(this, "您还没有选择省份", Toast.LENGTH_SHORT).show();
			this.hideAllGridViews();
			this.provinceBtn.setSelected(true);
			this.provinceGridView.setVisibility(View.VISIBLE);
			return;
		}

		// Tapping the same level button twice closes its grid. hideAllGridViews runs in both
		// branches so that at most one grid is open.
		if (this.countryGridView.isShown()) {
			this.hideAllGridViews();
		} else {
			this.hideAllGridViews();
			this.countryBtn.setSelected(true);
			this.countryGridView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The city grid is only reachable after a province label has replaced its placeholder.
	 * Otherwise the province grid opens with a hint.
	 */
	private void handleCity() {
		if (this.provinceBtn.getText().equals(PROVINCE)) {
			Toast.makeText(this, "您还没有选择省份", Toast.LENGTH_SHORT).show();
			this.hideAllGridViews();
			this.provinceBtn.setSelected(true);
			this.provinceGridView.setVisibility(View.VISIBLE);
			return;
		}

		if (this.cityGridView.isShown()) {
			this.hideAllGridViews();
		} else {
			this.hideAllGridViews();
			this.cityBtn.setSelected(true);
			this.cityGridView.setVisibility(View.VISIBLE);
		}


	}

	/**
	 * Province has no prerequisite, so this only toggles the province grid.
	 */
	private void handleProvince() {
		if (this.provinceGridView.isShown()) {
			this.hideAllGridViews();
		} else {
			this.hideAllGridViews();
			this.provinceBtn.setSelected(true);
			this.provinceGridView.setVisibility(View.VISIBLE);
		}
	}

	private void loadGridView() {
		this.provinceBtn.setOnClickListener(this);
		this.cityBtn.setOnClickListener(this);
		this.countryBtn.setOnClickListener(this);


		this.provinceData = new ArrayList<AddressInfo>();
		this.provinceAdapter = new AddressInfoAdapter(this, provinceData);

		this.cityData = new ArrayList<AddressInfo>();
		this.cityAdapter = new AddressInfoAdapter(this, cityData);

		this.countryData = new ArrayList<AddressInfo>();
		this.countryAdapter = new AddressInfoAdapter(this, countryData);

		// Provinces are loaded once here. City and county lists stay empty until refreshCityData
		// or refreshCountryData fills them.
		this.provinceData.addAll(AddressUtil.getProvince(db));
		this.provinceAdapter.notifyDataSetChanged();
		
		this.provinceGridView.setAdapter(provinceAdapter);
		this.provinceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AddressInfo address = (AddressInfo) parent
						.getItemAtPosition(position);
				ShengShiXuanZeActivity.this.provinceName = address.getName();
				ShengShiXuanZeActivity.this.cityName = CITY;
				ShengShiXuanZeActivity.this.countryName = COUNTRY;

				ShengShiXuanZeActivity.this.provinceBtn.setText(ShengShiXuanZeActivity.this.provinceName);
				ShengShiXuanZeActivity.this.cityBtn.setText(ShengShiXuanZeActivity.this.cityName);
				ShengShiXuanZeActivity.this.countryBtn.setText(ShengShiXuanZeActivity.this.countryName);

				ShengShiXuanZeActivity.this.addressId = address.getId();
				// For example, picking a province with id 0 gives deep 0, and any other id gives
				// deep 1. Either value sends updateGridViews to its province branch.
				ShengShiXuanZeActivity.this.deep = (addressId == 0) ? 0 : 1;
				ShengShiXuanZeActivity.this.hideAllGridViews();
				// The city list must be refilled before handleCity runs. The province label is
				// already set, so handleCity passes its guard and opens the city grid with the new
				// cities.
				ShengShiXuanZeActivity.this.refreshCityData(ShengShiXuanZeActivity.this.addressId);
				handleCity();
			}
		});

		this.cityGridView.setAdapter(cityAdapter);
		this.cityGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AddressInfo address = (AddressInfo) parent.getItemAtPosition(position);
				ShengShiXuanZeActivity.this.cityName = address.getName();
				ShengShiXuanZeActivity.this.countryName = COUNTRY;
				ShengShiXuanZeActivity.this.cityBtn.setText(ShengShiXuanZeActivity.this.cityName);
				ShengShiXuanZeActivity.this.countryBtn.setText(ShengShiXuanZeActivity.this.countryName);
				ShengShiXuanZeActivity.this.hideAllGridViews();
				// 设置addressId, deep
				ShengShiXuanZeActivity.this.addressId = address.getId();
				// A city pick resets the county label to its placeholder, so handleCountry below
				// opens the county grid instead of redirecting.
				ShengShiXuanZeActivity.this.deep = 2;

				// 刷新县区form
				ShengShiXuanZeActivity.this.refreshCountryData(ShengShiXuanZeActivity.this.addressId);

				// 显示区县
				handleCountry();

			}// Item Click
		});

		this.countryGridView.setAdapter(countryAdapter);
		this.countryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AddressInfo address = (AddressInfo) parent
						.getItemAtPosition(position);
				ShengShiXuanZeActivity.this.countryName = address.getName();
				ShengShiXuanZeActivity.this.countryBtn.setText(ShengShiXuanZeActivity.this.countryName);
				hideAllGridViews();

				ShengShiXuanZeActivity.this.addressId = address.getId();
				// This is the deepest level, so no further grid opens; the user confirms with the
				// OK button.
				ShengShiXuanZeActivity.this.deep = 3;

			}// Item Click
		});

	}
	/**
	 * The county list is replaced in place with the children of the given city id.
	 */
	private void refreshCountryData(int cityId) {
        countryData.clear();
        countryData.addAll(AddressUtil.getCountryByCid(cityId,db));
        this.countryAdapter.notifyDataSetChanged();


    }

    /**
     * The city list is replaced in place with the children of the given province id.
     */
    private void refreshCityData(int provinceId) {
        cityData.clear();
        cityData.addAll(AddressUtil.getCityByPid(provinceId,db));
        this.cityAdapter.notifyDataSetChanged();
    }
	
	/**
	 * This clears the selected state as well as visibility, so the caller's next setSelected marks
	 * exactly one button.
	 */
	private void hideAllGridViews() {
		this.provinceGridView.setVisibility(View.GONE);
		this.cityGridView.setVisibility(View.GONE);
		this.countryGridView.setVisibility(View.GONE);

		this.provinceBtn.setSelected(false);
		this.cityBtn.setSelected(false);
		this.countryBtn.setSelected(false);
	}

	/**
	 * The screen is rebuilt from addressId and deep. For example, with deep 3, the county id's
	 * parent gives the city id and that parent gives the province id. All three labels get real
	 * names and both lists are loaded, so any level can be re-picked. handleCountry then opens the
	 * county grid. A deep outside 0 to 3 leaves every grid hidden.
	 */
	public void updateGridViews() {
		this.hideAllGridViews();

		switch (this.deep) {
		case 0:
		case 1:
			int provinceId = addressId;

			// At depth 0 or 1 only the province is known, so the city and county labels go back to
			// placeholders. The city list is still preloaded for that province.
			this.provinceBtn.setText(AddressUtil.getNameByCid(provinceId, db));
			this.cityBtn.setText(CITY);
			this.countryBtn.setText(COUNTRY);

			this.refreshCityData(provinceId);
			handleProvince();
			break;

		case 2:
			int cityId = addressId;
			// At depth 2 the province is found as the city's parent. No county name is known, so
			// the county label stays a placeholder and handleCity opens the city grid.
			provinceId = AddressUtil.getParentId(cityId,db);

			
			this.provinceBtn.setText(AddressUtil.getNameByCid(provinceId, db));
			this.cityBtn.setText(AddressUtil.getNameByCid(cityId, db));
			this.refreshCityData(provinceId);
			
			this.countryBtn.setText(COUNTRY);
			this.refreshCountryData(cityId);
			handleCity();
			break;

		case 3:
			int countryId = addressId;
			cityId = AddressUtil.getParentId(countryId, db);
			provinceId = AddressUtil.getParentId(cityId, db);
			
			this.provinceBtn.setText(AddressUtil.getNameByCid(provinceId, db));
			this.cityBtn.setText(AddressUtil.getNameByCid(cityId, db));
			this.refreshCityData(provinceId);
			
			this.countryBtn.setText(AddressUtil.getNameByCid(countryId, db));
			this.refreshCountryData(cityId);
			handleCountry();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		// The database opened in onCreate is closed here, before the superclass teardown.
		if(db != null){
			db.close();
		}
		super.onDestroy();
	}
}
