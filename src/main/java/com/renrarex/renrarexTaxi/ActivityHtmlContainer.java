/*
 * Opens a WebView on the url passed in the extras, sending an Accept-Language header and, when the
 * auth extra is "1", a session cookie read from settings. With the html_container extra, the page
 * is instead fetched on a worker thread through HttpTransport and loaded as HTML against a base
 * URL built from the stored code. Downloads are handed to an external viewer, and finish and
 * onDestroy both call disableWebviewZoomControls while the WebView still exists.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.HttpTransport;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import java.util.HashMap;
import java.util.Map;

public class ActivityHtmlContainer extends ActivityBase{
	private WebView webView;
	private String url = "";
	private Map<String, String> headers;
	private String auth_key;
	/**
	 * "demo" applies until onCreate reads the stored code, which uses the same default.
	 */
	private String code = "demo";

	public static void startIntent(Context ctx){
		Intent intent = new Intent(ctx, ActivityHtmlContainer.class);
		// NEW_TASK allows the activity to be started from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	/**
	 * Keeps pinch zoom while hiding the on-screen zoom buttons. On API 11 and later it uses
	 * setDisplayZoomControls(false); on older versions it calls getZoomButtonsController through
	 * reflection and hides its container, and any failure there is only printed.
	 */
	public static void disableWebviewZoomControls(final WebView webview) {
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= 11)
		{
			class disable implements Runnable{
				@SuppressLint("NewApi")
				@Override
				public void run()
				{
					webview.getSettings().setDisplayZoomControls(false);
				}
			}
			(new disable()).run();
		}
		else
		{
			try {
				ZoomButtonsController zoom_control = null;
				zoom_control = (ZoomButtonsController)webview.getClass().getMethod("getZoomButtonsController").invoke(webview, null);
				zoom_control.getContainer().setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If inflating the layout throws, the screen shows a toast, finishes and returns before
		// any view lookups run.
		try{
			setContentView(R.layout.activity_html_container);
		}catch (RuntimeException e){
			Toast.makeText(this, getString(R.string.error_default), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		headers = new HashMap<String, String>();
		headers.put("Accept-Language", "en-us,en;q=0.5");
		DbAdapterSetting pref_db = DbAdapterSetting.getInstance(this);
		auth_key = pref_db.getString("PHPSESSID", null);
		code = pref_db.getString("code", "demo");
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			if (extras.containsKey("url")){
				url = extras.getString("url");
			}
			if (extras.containsKey("title")){
				setTitle(extras.getString("title"));
			}
			if (extras.containsKey("auth")){
				String auth = extras.getString("auth");
				if (auth.equals("1")){
					// The cookie is added only when the auth extra is exactly "1".
					headers.put("Cookie", "PHPSESSID=" + auth_key);
				}
			}
		}
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		webView = (WebView)findViewById(R.id.webView);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

				try{
					// The download URL is passed to whatever app handles ACTION_VIEW; if no app
					// can handle it, the exception is only printed.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);

				}
				catch (ActivityNotFoundException e)
				{
					e.printStackTrace();
				}

			}
		});
		String ua = "Mozilla/5.0 (Linux; Android 4.1.1; HTC One X Build/JRO03C) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31";
		webView.getSettings().setUserAgentString(ua);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// Wide viewport and overview mode apply only when meet_tab is present and true.
		if (extras != null && extras.containsKey("meet_tab") && extras.getBoolean("meet_tab")){
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
		}

		if (extras != null){
			if (extras.containsKey("html_container")){
				// The page is fetched on a worker thread and handed to the WebView on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The network request runs off the UI thread, and the WebView is touched
						// only inside runOnUiThread.
						final String data = HttpTransport.GetRequestSimple(url, auth_key);
						Uri.encode(data);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The base URL lets relative links in the fetched HTML resolve
								// against a host built from code.
								webView.loadDataWithBaseURL("http://" + code + ".taxi-service.example/", data, "text/html", "UTF-8", null);
							}
						});
					}
				}).start();
			}else{
				// The headers are sent with the initial page request.
				webView.loadUrl(url, headers);
			}
		}else{
			webView.loadUrl(url, headers);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button closes the screen through the overridden finish, so the zoom
				// controls are handled there too.
				finish();
				break;
			default:
				flag = super.onOptionsItemSelected(item);
				break;
		}
		return flag;
	}

	@Override
	public void finish() {
		if (webView != null)
			disableWebviewZoomControls(webView);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (webView != null)
			disableWebviewZoomControls(webView);
		super.onDestroy();
	}
}
