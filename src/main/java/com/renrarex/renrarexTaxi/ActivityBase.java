/*
 * Base for the app's activities. Before the framework's own onCreate runs, it picks the theme from
 * the default shared preferences and records whether the app is debuggable. It logs creation and
 * destruction and keeps its own destroyed flag.
 */
package com.renrarex.renrarexTaxi;

import Tools.Logs;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;

public class ActivityBase extends ActionBarActivity {

    protected int mThemeId;

    protected boolean alwaysThemeDefault = false;

    public boolean isDebuggable = false;

    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logs.d(ApplicationRenrarex.TAG_DBG, String.format("ACTIVITY CREATED: %s", this.getClass().getSimpleName()));

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
        String theme_string = SP.getString("Theme", "AppThemeDark");

        try {
            // Bit test against FLAG_DEBUGGABLE: the result is true only when the application is
            // marked debuggable.
            isDebuggable = ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        // Only "AppThemeLight" and "AppThemeDark" map to styles; any other saved value leaves
        // mThemeId at 0, setTheme is not called, and the manifest theme stays. With
        // alwaysThemeDefault true, the preference is ignored and mThemeId records the dark style.
        // The theme is chosen before super.onCreate so it is in place before any views are made.
        mThemeId = 0;
        if (alwaysThemeDefault){
            mThemeId = R.style.AppThemeDark;
        }else {
            if (theme_string.equals("AppThemeLight")) mThemeId = R.style.AppThemeLight;
            if (theme_string.equals("AppThemeDark")) mThemeId = R.style.AppThemeDark;

            if (mThemeId > 0) setTheme(mThemeId);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Set first, so isDestroyed reports true during the rest of onDestroy and afterwards.
        isDestroyed = true;
        Logs.d(ApplicationRenrarex.TAG_DBG, String.format("ACTIVITY DESTROYED: %s", this.getClass().getSimpleName()));
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed(){
        return this.isDestroyed;
    }

}
