package com.renrarex.renrarexTaxi;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Настройки приложения (пункт меню стоянки): ключи, которые код читает из настроек по умолчанию.
 */
public class ActivityPreferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
