/*
 * Shows the about fragment under an up arrow that simply finishes the activity. The fragment is
 * added only on first creation; after recreation the fragment manager restores the existing
 * fragment, so a second replace is not needed.
 */
package com.renrarex.renrarexTaxi;

import android.os.Bundle;
import android.view.MenuItem;

import fragments.FragmentAbout;

/**
 * О программе (меню стартового экрана): показывает FragmentAbout.
 */
public class ActivityAbout extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.drawername_about);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentAbout()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
