/*
 * Shows a single alarm on a map. The "object" extra string is handed to Alarm, and a balloon
 * labelled with its name and car is added at its coordinates and zoomed to. Without the extra the
 * map stays empty, and an alarm with latitude or longitude equal to 0 closes the screen.
 */
package com.renrarex.renrarexTaxi;

import Models.Alarm;

import Tools.MapTool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ActivityMap extends ActivityBase
{
	private MapTool mMap;
	private Context ctx;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ctx = this;
		mMap = new MapTool(this);
		View viewMap = findViewById(R.id.map);
		mMap.init(viewMap);
		Bundle extras = getIntent().getExtras(); String object = ""; if(extras != null && extras.containsKey("object")){ object = extras.getString("object"); }
		
		if(!object.equals(""))
		{
			Alarm alarm = new Alarm(object);
			// A coordinate of exactly 0 on either axis is treated as having no position.
			if(alarm.lat != 0 && alarm.lon != 0)
			{
				String text = alarm.name + " " + alarm.car;
				Overlay overlay = mMap.addBaloon(new GeoPoint(alarm.lat, alarm.lon), getResources().getDrawable(R.drawable.ic_sos), text.trim());
				mMap.setZoomSpan(overlay, 0);
				
			}
			else { finish(); }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean res;
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
	            res=true;
	            break;

	        default:
	        	res=false;
	    }
	    return res;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Builds the launch intent for this screen. REORDER_TO_FRONT together with SINGLE_TOP brings
	 * an existing instance forward instead of stacking a new one.
	 */
	public static Intent getIntent(Context ctx, String object )
	{
		Intent intent = new Intent();
			intent.setClass(ctx, ActivityMap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("object", object);
		return intent;
	}

}
