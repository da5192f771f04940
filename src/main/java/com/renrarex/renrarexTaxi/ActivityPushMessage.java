/*
 * Shows the text of a push message passed in the intent extra EK_MESSAGE; the home button closes
 * the screen.
 */
package com.renrarex.renrarexTaxi;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Текст push-сообщения (открывается из уведомления PushesHandler).
 */
public class ActivityPushMessage extends ActivityBase {
	/**
	 * Extra key the sender must use for the message text.
	 */
	public static final String EK_MESSAGE = "EK_MESSAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_message);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.textMessage)).setText(getIntent().getStringExtra(EK_MESSAGE));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (up) only finishes this screen and starts no other activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
