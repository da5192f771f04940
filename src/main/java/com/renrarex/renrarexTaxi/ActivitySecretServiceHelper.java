/*
 * Shows three checkboxes that mirror the string flags secret_fake_gps, secret_zone_driver_on_route
 * and secret_log_http in the DbAdapterSetting store. onCreate finds the boxes, fetches the store,
 * calls init to load each box, and only then attaches listeners that write "1" when a box is
 * checked and "0" when it is cleared. The up arrow in the action bar closes the screen.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ActivitySecretServiceHelper extends ActivityBase {
	
	private CheckBox fakeGpsChb;
	private CheckBox areaTripChb;
	private CheckBox logHttpChb;
	
	/**
	 * Assigned in onCreate before init runs; init and all three listeners read or write through
	 * it, so it must be set first.
	 */
	private DbAdapterSetting pref_db;
	
	/**
	 * Any stored value other than "0" checks the box. A missing key reads as on, except fake GPS,
	 * which reads as off as AlertMockPosition reads it.
	 */
	private void init() {
		if (pref_db.getString("secret_fake_gps", "0").equals("0")) {
			fakeGpsChb.setChecked(false);
		} else {
			fakeGpsChb.setChecked(true);
		}
		
		if (pref_db.getString("secret_zone_driver_on_route", "1").equals("0")) {
			areaTripChb.setChecked(false);
		} else {
			areaTripChb.setChecked(true);
		}
		
		if (pref_db.getString("secret_log_http", "1").equals("0")) {
			logHttpChb.setChecked(false);
		} else {
			logHttpChb.setChecked(true);
		}
	}
	
	private void testCamera() {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_secret_service_helper);
		
		fakeGpsChb = (CheckBox)findViewById(R.id.fakeGpsChb);
		areaTripChb = (CheckBox)findViewById(R.id.areaTripChb);
		logHttpChb = (CheckBox)findViewById(R.id.logHttpChb);
		
		testCamera();
		
		pref_db = DbAdapterSetting.getInstance(this);
		
		init();
		
		// Listeners are attached after init on purpose: setChecked fires an attached listener, so
		// loading earlier would write each box's default back and turn a missing key into a stored
		// value.
		fakeGpsChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					pref_db.put("secret_fake_gps", "1");
				} else {
					pref_db.put("secret_fake_gps", "0");
				}
			}
		});
		
		areaTripChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					pref_db.put("secret_zone_driver_on_route", "1");
				} else {
					pref_db.put("secret_zone_driver_on_route", "0");
				}
			}
		});
		
		logHttpChb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					pref_db.put("secret_log_http", "1");
				} else {
					pref_db.put("secret_log_http", "0");
				}
			}
		});
	}
	
	/**
	 * Only the home (up) item is handled, by finishing; every other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ok = true;
			break;
		}

		return ok;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		intent.getExtras();
		super.onNewIntent(intent);
	}
}
