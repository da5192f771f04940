/*
 * Shows the driver's profile in a tabbed ViewPager, built either from a profile cached in settings
 * under a key formed from the taxi code and driver login or from a fresh copy fetched by the
 * getProfileInformation AsyncTask. onActivityCreated uses the cache when present and fetches
 * otherwise, and the menu's update item forces a fetch when online. Both paths turn the JSON into
 * a Bundle of "options", "profile", an optional "news" and the stored "switch" status, and pass it
 * to initUI, which builds the pager. A successful fetch rewrites the cache and trims the stored
 * ids of deleted news to those still present.
 */
package fragments;

import Adapter.ProfilePagerAdapter;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Connectivity;
import Tools.Dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityBase;
import com.renrarex.renrarexTaxi.ActivityLogin;
import com.renrarex.renrarexTaxi.R;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Фрагмент профиля водителя
 */
public class FragmentDisable extends Fragment {
    private ViewPager mViewPager;
    private Context ctx;
    /**
     * Public and set in onCreateView; it is the view the AsyncTask and initValuesFromCache build
     * the pager into.
     */
    public View view;
    private ApiRenrarex renrarex;
    private ProfilePagerAdapter adapter;
    private DbAdapterSetting pref_db;
    /**
     * temp_profile holds the cached profile JSON text, or "0" when nothing is cached.
     */
    private String temp_profile, code_taxi, login_driver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_driver_profile, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        ctx = getActivity();

        pref_db = DbAdapterSetting.getInstance(ctx);
        code_taxi = pref_db._getString("code", "");
        login_driver = pref_db._getString("login", "");
        // Example: code 7 and login d1 give the key "temp_profile_7_d1", so each taxi and login
        // pair keeps its own cache.
        temp_profile = pref_db.getString("temp_profile"+"_"+code_taxi+"_"+login_driver, "0");


        // "0" is the no-cache marker, which forces a network fetch on first open.
        if (temp_profile.equals("0")) {
            new getProfileInformation(ctx, view).execute();
        } else {
            initValuesFromCache(view, false);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_profile_card, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.update:
                // Without a connection the cached profile on screen is kept and only a toast
                // appears.
                if(Connectivity.isConnected(ctx)){
                    new getProfileInformation(ctx, view).execute();
                }else{
                    Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * Builds the pager only while the activity is alive; isDestroyed is checked only when the
     * activity is an ActivityBase. response may be null or empty and goes to the adapter as given.
     */
    private void initUI(View view, Bundle response) {
        Activity activity = getActivity();
        ActivityBase ab = null;
        if (activity instanceof ActivityBase) ab = (ActivityBase) activity;

        if ((activity != null && !activity.isFinishing())
                && (ab == null || !ab.isDestroyed())) {
            mViewPager = (ViewPager) view.findViewById(R.id.pager);
            adapter = new ProfilePagerAdapter(getChildFragmentManager(), ctx, response);
            mViewPager.setAdapter(adapter);

            TabPageIndicator tabs = (TabPageIndicator)view.findViewById(R.id.tabs);
            tabs.setVisibility(View.VISIBLE);
            tabs.setViewPager(mViewPager);
            // Opens on the second tab, index 1, rather than the first.
            mViewPager.setCurrentItem(1);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With from_switch true the cache is reread from settings first, otherwise the in-memory copy
     * is used; invalid JSON is only logged and no pager is built.
     */
    public void initValuesFromCache(View view, boolean from_switch) {
        try {
            if(from_switch){
                temp_profile = pref_db.getString("temp_profile"+"_"+code_taxi+"_"+login_driver, "0");
            }
            JSONObject temp_json = new JSONObject(temp_profile);
            JSONArray optionsArray = temp_json.getJSONArray("options");
            JSONObject profile = temp_json.getJSONObject("profile");
            Bundle args = new Bundle();
            if (temp_json.has("news")) {
                args.putString("news", temp_json.getJSONArray("news").toString());
            }
            args.putString("options", optionsArray.toString());
            args.putString("profile", profile.toString());
            String status = pref_db.getString("switch", "0");
            args.putString("status", status);
            initUI(view, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the deleted-news ids that still appear in the new news list. Example: stored [3,
     * 9] with news ids 9 and 11 saves [9]; an id repeated in the news list is kept once per match.
     */
    private void initNewsDeleted(JSONArray news_new){
        try {
            JSONArray news_deleted_old = new JSONArray(pref_db.getString("deleted_news_"+code_taxi+"_"+login_driver, "[]"));
            JSONArray news_deleted_new = new JSONArray();
            for(int x = 0; x < news_deleted_old.length(); x++){
                for(int y = 0; y < news_new.length(); y++){
                    if(news_deleted_old.getInt(x) == news_new.getJSONObject(y).getInt("id")){
                        news_deleted_new.put(news_deleted_old.getInt(x));
                    }
                }
            }
            pref_db.put("deleted_news_"+code_taxi+"_"+login_driver, news_deleted_new.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the profile off the main thread, then on the main thread either redirects to login,
     * builds and caches the profile, or falls back to the cache.
     */
    public class getProfileInformation extends AsyncTask<Void, Void, Void> {
        private Context context;
        private View view;
        private String str_response;
        private int result;
        private String type;

        public getProfileInformation(Context context, View view) {
            this.context = context;
            this.view = view;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The API client is recreated and initialised on the main thread before doInBackground
            // uses it.
            renrarex = new ApiRenrarex();
            renrarex.init(ctx);
            Dialogs.showProgressDialog(ctx, ctx.getString(R.string.wait), ctx.getString(R.string.getting_info_about_driver));
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception becomes a null response, which onPostExecute treats like an empty
                // one.
                str_response = renrarex.getProfile();
            } catch (Exception e) {
                e.printStackTrace();
                str_response = null;
            }
            return null;
        }

        protected void onPostExecute(final Void result) {
            // These three response strings send the user to the login screen; the activity is
            // finished only if the fragment is still added.
            if(str_response != null && (str_response.equals("-8") || str_response.equals("-4") || str_response.equals("-18"))){
                Dialogs.dismissProgressDialog(ctx);
                if(isAdded()){
                    ctx.startActivity(new Intent(ctx, ActivityLogin.class));
                    ((Activity) ctx).finish();
                }
            }else if (str_response != null && !str_response.equals("")) {
                try {
                    JSONObject data;
                    data = new JSONObject(str_response).getJSONObject("d");
                    JSONArray optionsArray = data.getJSONArray("options");
                    JSONObject profile = data.getJSONObject("profile");
                    Bundle args = new Bundle();
                    if (data.has("news")) {
                        JSONArray newsArray = data.getJSONArray("news");
                        // The deleted-news list is trimmed before the profile is shown and cached.
                        initNewsDeleted(newsArray);
                        args.putString("news", newsArray.toString());
                    }
                    args.putString("options", optionsArray.toString());
                    args.putString("profile", profile.toString());
                    String status = pref_db.getString("switch", "0");
                    args.putString("status", status);
                    initUI(view, args);
                    // The cache is written only after the whole response parsed, so a bad response
                    // never replaces a good cache.
                    pref_db.put("temp_profile"+"_"+code_taxi+"_"+login_driver, data.toString());
                    temp_profile = data.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response still builds the pager, with an empty Bundle.
                    initUI(view, new Bundle());
                }
                Dialogs.dismissProgressDialog(ctx);
                super.onPostExecute(result);
            } else {
                // A null or empty response falls back to the cached profile, or to a null Bundle
                // when nothing is cached.
                if (!temp_profile.equals("0")) {
                    initValuesFromCache(view, false);
                } else {
                    initUI(view, null);
                }
                Dialogs.dismissProgressDialog(ctx);
            }
        }
    }

    /**
     * Clears the support Fragment's private child fragment manager field by reflection after
     * detaching; a missing or inaccessible field ends in a RuntimeException.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
