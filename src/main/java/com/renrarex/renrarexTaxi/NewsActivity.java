/*
 * Shows the news list passed in the intent and, on request, asks the adapter to show or hide
 * deleted items using the per-driver deleted list from settings. The taxi code and driver login
 * read in onCreate form that settings key. When the screen is destroyed, it broadcasts the
 * adapter's item count so other components can update the unread counter.
 */
package com.renrarex.renrarexTaxi;

import Adapter.NewsAdapter;

import Db.DbAdapterSetting;

import Models.News;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class NewsActivity extends ActivityBase {
	public static final String UNREAD_COUNT_ACTION = "сom.renrarexTaxi.NewsActivity";
	public static final String NEW_NEWS_ACTION = "NEW_NEWS_ACTION";
	private DbAdapterSetting pref_db;
	private String code_taxi;
	private String login_driver;

	private ListView lvNews;
	private NewsAdapter newsAdapter;
	private String deleted_news = "[]";
	private String news = "[]";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_activity_layout);

		lvNews = (ListView) findViewById(R.id.lvNews);
		pref_db = DbAdapterSetting.getInstance(this);

		code_taxi = pref_db._getString("code", "");
		login_driver = pref_db._getString("login", "");
		// The news JSON comes only from the intent; the intent's deleted list is replaced from
		// settings when showHideNews runs.
		news = getIntent().getStringExtra("news");
		deleted_news = getIntent().getStringExtra("news_deleted");
		newsAdapter = new NewsAdapter(this, News.initNews(news));
		lvNews.setAdapter(newsAdapter);
		lvNews.setEmptyView(findViewById(android.R.id.empty));
	}

	@Override
	protected void onDestroy() {
		Intent i = new Intent();

		// The count sent is the adapter's current item count, after any show or hide.
		i.putExtra("count", newsAdapter.getCount());

		i.setAction(UNREAD_COUNT_ACTION);

		// Only receivers holding the C2D_MESSAGE permission get the count.
		sendBroadcast(i, Manifest.permission.C2D_MESSAGE);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_news, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.show_hide_news:
			showHideNews();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retValue = false;
		}
		return retValue;
	}

	public void showHideNews() {
		// The key joins code and login, for example code "12" and login "d7" give
		// "deleted_news_12_d7"; missing data reads as "[]".
		deleted_news = pref_db.getString("deleted_news_"
				+ code_taxi + "_" + login_driver, "[]");
		try {
			JSONArray old_news = new JSONArray(deleted_news);
			JSONArray all_news = new JSONArray(news);

			newsAdapter.showNews(old_news, all_news);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
