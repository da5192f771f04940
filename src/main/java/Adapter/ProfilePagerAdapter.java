/*
 * Builds the three tabs of the driver profile pager from a single Bundle. Position 0 gets the
 * options string, position 1 gets the profile, status and news strings, and every other position
 * gets a reports fragment with no arguments. Tab titles come from string resources in the same
 * position order, so getItem and getPageTitle must be changed together. A null Bundle is replaced
 * by an empty one, so every lookup falls back to an empty string.
 */
package Adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renrarex.renrarexTaxi.R;

import fragments.FragmentProfileDriver;
import fragments.FragmentProfileOptions;
import fragments.FragmentProfileReports;

/**
 * Вкладки профиля водителя: опции, профиль, отчёты.
 * Данные вкладок берутся из Bundle (ключи options, profile, status, news), недостающие - "".
 * Фрагменты создаются заново с каждым адаптером, так что обновление профиля их перерисовывает.
 */
public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

	private Context ctx;
	private Bundle data;

	public ProfilePagerAdapter(FragmentManager fm, Context ctx, Bundle data) {
		super(fm);
		this.ctx = ctx;
		this.data = data != null ? data : new Bundle();
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
			case 0:
				return FragmentProfileOptions.newInstance(data.getString("options", ""));
			case 1:
				return FragmentProfileDriver.newInstance(data.getString("profile", ""),
						data.getString("status", ""), data.getString("news", ""));
			default:
				return FragmentProfileReports.newInstance();
		}
	}

	@Override
	public int getCount() {
		// With a count of 3, only position 2 reaches the default branches. A larger count would
		// send the extra positions to the reports fragment and the reports title as well.
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return ctx.getString(R.string.profile_tab_options);
			case 1:
				return ctx.getString(R.string.profile_tab_profile);
			default:
				return ctx.getString(R.string.profile_tab_reports);
		}
	}
}
