/*
 * Lets the user pick a point on a map and hands back its coordinates and address. The map backend
 * and layer come from a saved preference. On start the view zooms to a box around the coordinates
 * passed in the intent, or, if none are given, to the stored country and city found by forward
 * geocoding. Each finger release reverse-geocodes the map centre on a worker thread, and the
 * shared fGeocoding flag lets only one lookup run at a time. The OK button broadcasts the current
 * position and address, returns them as the activity result, and closes the screen.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Models.GeocodingGoogle;

import Tools.ApiRenrarex;
import Tools.MapBase;
import Tools.MapListener;
import Tools.MapOSM;
import Tools.MapPoint;
import Tools.MapYandex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class ActivityImhereMap extends ActivityBase {

	/**
	 * Keys used both for the incoming intent extras and for the bundle built by getData.
	 */
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_MAPTYPE = "maptype";
	public static final String KEY_CURRENT_LAT = "current_lat";
	public static final String KEY_CURRENT_LON = "current_lon";
	private Context ctx;
	private MapBase mMap;
	private ApiRenrarex renrarex;
	private String sCountryCity = "";
	private DbAdapterSetting pref_db;
	private TextView textAddress;
	private Button buttonOk;
	/**
	 * Set by tryStartGeocoding and cleared when a lookup ends; while it is set, new lookup
	 * requests are dropped rather than queued.
	 */
	private volatile boolean fGeocoding = false;
	/**
	 * Most recent address found by either geocoding path; getData sends it with whatever position
	 * the map shows at that moment.
	 */
	private String sAddress = "";

	private Menu mainMenu;
	public static final String ACTION_SEND_POSITION = "ru.renrarex.renrarexTaxi.ActivityImhereMap.SendPosition";
	public double current_lat = 0;
	public double current_lon = 0;

	/**
	 * Passes 0 for the current position, so the activity starts without it.
	 */
	public static Intent getIntent(Context ctx, String address, double lat,
			double lon) {

		return getIntent(ctx, address, lat, lon, 0, 0);
	}

	public static Intent getIntent(Context ctx, String address, double lat,
			double lon, double current_lat, double current_lon) {

		Intent intent = new Intent();
		intent.setClass(ctx, ActivityImhereMap.class);
		intent.putExtra(KEY_ADDRESS, address);
		intent.putExtra(KEY_LAT, lat);
		intent.putExtra(KEY_LON, lon);
		intent.putExtra(KEY_CURRENT_LAT, current_lat);
		intent.putExtra(KEY_CURRENT_LON, current_lon);
		// REORDER_TO_FRONT with SINGLE_TOP brings an existing instance forward instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imheremap);
		ctx = this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// One preference value picks both the map class and the layer id below.
		final String layer_name = settings.getString("MultiMapLayerName", "");

		pref_db = DbAdapterSetting.getInstance(ctx);

		Locale.getDefault().getCountry();

		double lon = 0;
		double lat = 0;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(KEY_ADDRESS))
				bundle.getString(KEY_ADDRESS);
			if (bundle.containsKey(KEY_LAT))
				lat = bundle.getDouble(KEY_LAT);
			if (bundle.containsKey(KEY_LON))
				lon = bundle.getDouble(KEY_LON);
			if (bundle.containsKey(KEY_CURRENT_LAT))
				current_lat = bundle.getDouble(KEY_CURRENT_LAT);
			if (bundle.containsKey(KEY_CURRENT_LON))
				current_lon = bundle.getDouble(KEY_CURRENT_LON);
		}

		// Only these three OSM names select MapOSM; any other value, including the empty default,
		// uses MapYandex.
		if (layer_name.equals("osmmap_scheme1")
				|| layer_name.equals("osmmap_scheme2")
				|| layer_name.equals("osmmap_satelite")) {
			mMap = new MapOSM(ctx, null);
		} else {
			mMap = new MapYandex(ctx, null);
		}

		// The map is initialised into its container before a layer or listener is set on it.
		mMap.init((ViewGroup) this.findViewById(R.id.mapcontainer));

		if (layer_name.equals("osmmap_scheme1"))
			mMap.setLayerId(33);
		if (layer_name.equals("osmmap_scheme2"))
			mMap.setLayerId(34);
		if (layer_name.equals("osmmap_satelite"))
			mMap.setLayerId(35);
		if (layer_name.equals("yandex_scheme"))
			mMap.setLayerId(17);
		if (layer_name.equals("yandex_narod"))
			mMap.setLayerId(19);
		if (layer_name.equals("yandex_gibrid"))
			mMap.setLayerId(18);

		// Touch down and move clear the address, a move shows the centre coordinates in the title,
		// and release starts a reverse lookup of the centre.
		mMap.setOnTouchMapListener(new MapListener.OnTouchMapListener() {
			@Override
			public void onTouchUp() {
				MapPoint mPos = mMap.getPosition();
				runRGeocoding(mPos.getLat(), mPos.getLon());
			}

			@Override
			public void onTouchMove() {
				showResult("");
				MapPoint mPos = mMap.getPosition();
				setTitle(String.format("%.5f; %.5f", mPos.getLat(),
						mPos.getLon()));
			}

			@Override
			public void onTouchDown() {
				showResult("");
			}
		});

		textAddress = (TextView) findViewById(R.id.textAddress);
		ImageView imageImHere = (ImageView) findViewById(R.id.imageImHere);
		Drawable image = imageImHere.getDrawable();
		// The bottom margin equals the drawable's intrinsic height.
		int height = image.getIntrinsicHeight();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, height);
		imageImHere.setLayoutParams(lp);
		buttonOk = (Button) findViewById(R.id.buttonOk);
		// getData is called separately for the broadcast and the result, and each call reads the
		// live map position.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendpositionactivity = new Intent(ACTION_SEND_POSITION);
				sendpositionactivity.putExtras(getData());
				ctx.sendBroadcast(sendpositionactivity);

				Intent intent = new Intent();
				intent.putExtras(getData());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Gives "country,city" from the settings db, used as both title and geocoding query; with
		// nothing stored it is just ",".
		sCountryCity = pref_db.getString("country", "") + ","
				+ pref_db.getString("city", "");

		// A zero in either coordinate counts as "no position" and falls back to the city lookup.
		if (lon != 0 & lat != 0) {
			// A 5000 m offset each way gives a box about 10 km across centred on the point.
			runSetPosition(lat, lon, 5000);
			setTitle(String.format("%.5f; %.5f", lat, lon));

			runRGeocoding(lat, lon);
		} else {
			setTitle(sCountryCity);
			runGeocoding(sCountryCity);
		}
	}

	/**
	 * The geometry runs off the UI thread; zoomToSpan moves the actual map call back onto it.
	 */
	private void runSetPosition(final double lat, final double lon,
			final double Roff) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				setPosition(lat, lon, Roff);
			}
		}).start();
	}

	/**
	 * Converts a metre offset to degrees. Example at lat 55: dLat = 5000/6378137 ≈ 0.000784 rad ≈
	 * 0.0449°, and dLon = 5000/(6378137·cos55°) ≈ 0.001367 rad ≈ 0.0783°, so the box spans lat
	 * ±0.0449° and lon ±0.0783°.
	 */
	private void setPosition(double lat, double lon, double Roff) {
		// растояние, смещение по широте, долготе (в метрах)
		double dn = Roff;
		double de = Roff;
		// радиус Земли в метрах
		double R = 6378137;

		// координаты другой точки
		double lat1;
		double lon1;
		double lat2;
		double lon2;
		try {
			// смещение в радианах
			double dLat = dn / R;
			// Dividing by cos(lat) widens the longitude offset away from the equator, where a
			// degree of longitude covers fewer metres.
			double dLon = de / (R * Math.cos(Math.PI * lat / 180));

			// смещению соответствуют новые координаты в градусах
			lat1 = lat + (dLat * 180) / Math.PI;
			lon1 = lon + (dLon * 180) / Math.PI;

			// смещению соответствуют новые координаты в градусах
			lat2 = lat - (dLat * 180) / Math.PI;
			lon2 = lon - (dLon * 180) / Math.PI;

			zoomToSpan(new MapPoint(lat2, lon2), new MapPoint(lat1, lon1));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_imheremap, menu);
		mainMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * On release of the hardware menu key, opens the overflow item when it exists and consumes the
	 * event; other keys pass through.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event == null)
			return super.onKeyUp(keyCode, event);

		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				MenuItem item = mainMenu.findItem(R.id.menu_overflow);
				if (item != null)
					mainMenu.performIdentifierAction(item.getItemId(), 0);
				return true;
			} else
				return super.onKeyUp(keyCode, event);
		} else
			return super.onKeyUp(keyCode, event);
	}

	/**
	 * Home closes the screen, the country/city item re-centres on the stored city, and any other
	 * item returns false so it falls through.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
		}
			break;
		case R.id.menu_show_countrycity: {
			setTitle(sCountryCity);
			runGeocoding(sCountryCity);
			res = true;
		}
			break;
		default:
			res = false;
		}

		return res;
	}

	/**
	 * Runs on a worker thread; the query blocks, and only the first result's address and viewport
	 * are used. If another lookup holds the flag, it returns without doing anything.
	 */
	private void Geocoding(String name) {
		if (tryStartGeocoding()) {
			showResult(getString(R.string.geocoding));

			GeocodingGoogle gc = new GeocodingGoogle();
			gc.query(name);
			if (gc.getCount() > 0) {
				sAddress = gc.getFormattedAddress(0);
				showResult(sAddress);
				GeocodingGoogle.Geometry gometry = gc.getGeometry(0);
				zoomToSpan(gometry.viewport_southwest,
						gometry.viewport_northeast);
			} else
				showResult(getString(R.string.not_determined));

			fGeocoding = false;
		}
	}

	private void runGeocoding(final String name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoding(name);
			}
		}).start();
	}

	/**
	 * Synchronized test-and-set, so two threads cannot both see the flag clear and start.
	 */
	private synchronized boolean tryStartGeocoding() {
		if (fGeocoding)
			return false;
		fGeocoding = true;
		return true;
	}

	private void zoomToSpan(MapPoint minpt, MapPoint maxpt) {
		zoomToSpan(minpt.getLat(), maxpt.getLat(), minpt.getLon(),
				maxpt.getLon());
	}

	private void zoomToSpan(final double minLat, final double maxLat,
			final double minLon, final double maxLon) {
		// Skipped while finishing; otherwise it moves to the UI thread and calls the map after a
		// 10 ms Handler delay.
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMap.setZoomToSpan(minLat, maxLat, minLon, maxLon);
						}
					}, 10);
				}
			});
		}
	}

	/**
	 * Reverse lookup only updates the address text; unlike Geocoding it leaves the map where it
	 * is.
	 */
	private void RGeocoding(double lat, double lon) {
		if (tryStartGeocoding()) {
			showResult(getString(R.string.geocoding));

			GeocodingGoogle gc = new GeocodingGoogle();
			gc.query(lat, lon);
			if (gc.getCount() > 0) {
				sAddress = gc.getFormattedAddress(0);
				showResult(sAddress);
			} else
				showResult(getString(R.string.not_determined));

			fGeocoding = false;
		}
	}

	private void runRGeocoding(final double lat, final double lon) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RGeocoding(lat, lon);
			}
		}).start();
	}

	/**
	 * Callers are mostly worker threads, so the TextView update is dispatched to the UI thread.
	 */
	private void showResult(final String address) {
		if (!isFinishing()) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textAddress.setText(address);
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Position is read from the map at call time, not from the last geocoded point.
	 */
	private Bundle getData() {
		MapPoint pos = mMap.getPosition();
		Bundle data = new Bundle();
		data.putDouble(KEY_LAT, pos.getLat());
		data.putDouble(KEY_LON, pos.getLon());
		data.putString(KEY_ADDRESS, sAddress);

		return data;
	}

}
