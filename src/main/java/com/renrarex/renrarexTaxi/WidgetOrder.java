/*
 * Shows a draggable floating view above other apps with two text fields, and opens the start
 * activity when it is tapped. The constructor builds the window parameters and inflates the
 * layout. It also wires a touch listener and a click listener that share the drag state (press
 * time, release time, moving flag), then restores the last saved position. Callers use show and
 * dismiss to attach and detach the view, and setText to fill it. Each finished drag saves the
 * position through the settings adapter, so the next instance starts where the last drag ended.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.Logs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

public class WidgetOrder {
	private Context ctx;
	private DbAdapterSetting db_pref;
	private WindowManager.LayoutParams widget_params;
	private WindowManager wm;
	private LayoutInflater inflater;
	private View widget_view;
	private TextView widget_text_1;
	private TextView widget_text_2;
	
	private boolean widget_enable=false;
	/**
	 * Both hold SystemClock.elapsedRealtime values; widgetTouchAtTicks is 0 while no finger is
	 * down, and the move handler relies on that to ignore stray moves.
	 */
	private long widgetTouchAtTicks, widgetUntouchAtTicks;	// system clock
	private boolean isWidgetMoving = false;
	private static final long
		MOVE_WIDGET_AFTER_MS = 250,
		CLICKABLE_WIDGET_AFTER_MS = 250;
	private final static String
		LAST_WIDGET_POS_TOP = "LAST_WIDGET_POS_TOP",
		LAST_WIDGET_POS_LEFT = "LAST_WIDGET_POS_LEFT";

	@SuppressWarnings("ResourceType")
	public WidgetOrder(Context _ctx){
		this.ctx=_ctx;
		this.db_pref = DbAdapterSetting.getInstance(_ctx);

		wm = (WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// TYPE_SYSTEM_ALERT draws above other apps; the not-focusable and not-touch-modal flags
		// let key input and touches outside the view reach the windows beneath.
		widget_params = new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT
				);
		// Top-left gravity makes x and y plain offsets from the screen corner, matching the raw
		// screen coordinates the drag code writes into them.
		widget_params.gravity = Gravity.LEFT|Gravity.TOP;

		widget_view = inflater.inflate(R.layout.view_order_top, null);
		widget_text_1=(TextView) widget_view.findViewById(R.id.textViewCost);
		widget_text_2=(TextView) widget_view.findViewById(R.id.textViewFeed);
		widget_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long currClockMs = SystemClock.elapsedRealtime();
				// Android runs this click after the touch listener has handled ACTION_UP, which
				// already cleared isWidgetMoving and stamped widgetUntouchAtTicks. So the 250 ms
				// window is what stops the release of a drag from also opening the app.
				// widgetUntouchAtTicks starts at 0, so the first tap always passes.
				if(!isWidgetMoving && (currClockMs - widgetUntouchAtTicks >= CLICKABLE_WIDGET_AFTER_MS)) {
					Intent intent = new Intent(ctx, ActivityStart.class);
					intent.setAction("android.intent.action.MAIN");
					intent.addCategory("android.intent.category.LAUNCHER");
					PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
					try {
						pendingIntent.send(ctx, 0, intent);
					} catch (PendingIntent.CanceledException e) {
						System.out.println("Sending contentIntent failed: ");
					}
				}
			}
		});

		widget_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				long currClockMs = SystemClock.elapsedRealtime();
				switch (event.getAction() & MotionEvent.ACTION_MASK)
				{
				case MotionEvent.ACTION_DOWN:
					widgetTouchAtTicks = currClockMs;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					widgetTouchAtTicks = 0;
					if(isWidgetMoving) {
						saveCurrentWidgetPosition();
						widgetUntouchAtTicks = currClockMs;
					}
					isWidgetMoving = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// A press must last MOVE_WIDGET_AFTER_MS before moves drag the view; with a
					// finger down at 1000 ms, a move at 1100 ms does nothing, while one at 1260 ms
					// drags.
					if(widgetTouchAtTicks > 0 && currClockMs - widgetTouchAtTicks >= MOVE_WIDGET_AFTER_MS) {
	        			isWidgetMoving = true;
	        			updateWidgetPosition((int) event.getRawX(), (int) event.getRawY());
	        		}
					break;
				}
				return false;	//return false to let MotionEvent pass to the ACTION_UP
			}
		});

		setLastWidgetPositionToWidgetParams();
	}

	/**
	 * Stores x under the TOP key and y under the LEFT key as strings;
	 * setLastWidgetPositionToWidgetParams reads them back with the same pairing.
	 */
	private void saveCurrentWidgetPosition() {
		if(widget_params != null) {
			db_pref._put(LAST_WIDGET_POS_TOP, String.valueOf(widget_params.x));
			db_pref._put(LAST_WIDGET_POS_LEFT, String.valueOf(widget_params.y));
		}
	}

	private void setLastWidgetPositionToWidgetParams() {
		final int emptyValue = 0;
		int top = db_pref.getInt(LAST_WIDGET_POS_TOP, emptyValue);
		int left = db_pref.getInt(LAST_WIDGET_POS_LEFT, emptyValue);
		// 0 doubles as "nothing saved", so a stored position with either coordinate at 0 is
		// ignored and the view stays at the corner.
		if(top != emptyValue && left != emptyValue && widget_params != null) {
			widget_params.x = top;
			widget_params.y = left;
		}
	}

	private void updateWidgetPosition(int positionX, int positionY) {
		// Centres the view on the finger; raw (300, 500) with a 200×100 view gives x=200, y=450.
		widget_params.x = positionX - widget_view.getWidth() / 2;
		widget_params.y = positionY - widget_view.getHeight() / 2;
		// updateViewLayout throws IllegalArgumentException when the view is not added, such as a
		// drag after dismiss; the new x and y stay in the params and apply on the next show.
		try {
			wm.updateViewLayout(widget_view, widget_params);
		} catch (IllegalArgumentException e) {
			Logs.d(ApplicationRenrarex.TAG_ERR, "updateWidgetPosition: it's seems that View is not attached right now");
			e.printStackTrace();
		}
	}

	public void show(){
		if (!widget_enable){
			try {
				// Without overlay permission addView throws SecurityException; the flag then stays
				// false, so a later show tries again.
				wm.addView(widget_view, widget_params);
				widget_enable=true;
			} catch (SecurityException e) {
				Toast.makeText(ctx, R.string.err_permission_req_windows, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void dismiss(){
		// removeView throws for a view the window manager doesn't hold, so removal happens only
		// after a successful show.
		if (widget_enable){
			wm.removeView(widget_view);
			widget_enable=false;
		}
	}
	
	public void setText(String text1, String text2){
		
		// The first string goes to the cost view and the second to the feed view.
		widget_text_1.setText(text1);
		widget_text_2.setText(text2);

	}

}
