/*
 * A finger-drawing surface: touch events build a smoothed Path that onDraw shows live. When the
 * finger lifts, the path is drawn for good into an offscreen bitmap sized in onSizeChanged.
 * getBitmap returns the view's drawing cache, white background included. initValues stores receipt
 * text, and drawText lays it out on the offscreen bitmap with sizes and baselines chosen by
 * whether the smaller screen side exceeds 600 dp.
 */
package Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrarex.renrarexTaxi.R;

public class DrawingView extends View {

	private static final String TAG = "DrawingView";
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;
	/**
	 * Set by any touch event and never cleared in this class, so isPressed reports whether the
	 * view has ever been touched.
	 */
	private boolean pressed = false;
	private Context ctx;

	// параметры записи в bmp
	private String sum;
	private String waiting;
	private String km;
	private String date;
	private String nameOrganization;
	private String client;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);
		ctx = context;

		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint();
		mPaint.setColor(0xFF0000FF);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3);
		// getBitmap reads this cache, so it must stay enabled.
		setDrawingCacheEnabled(true);
		setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

		// set the background color
		setBackgroundColor(0xFFFFFFFF);
	}
	@Override
	public boolean isPressed(){ return pressed; }
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recreated on every size change, which discards strokes committed before the resize.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Committed strokes are drawn first, with the stroke still in progress on top.
		canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath( mPath, mPaint);
	}



	private float mX, mY;
	/**
	 * Moves under 4 px on both axes are skipped, so the path does not fill with tiny segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}
	
	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curves toward the midpoint using the previous point as control, e.g. from (0,0) to
			// (10,0) the segment ends at (5,0), which smooths the line.
			mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
			mX = x;
			mY = y;
		}				
	}
	
	private void touch_up() {
		// Ends at the last accepted point, which may differ from where the finger lifted.
		mPath.lineTo(mX, mY);
		// commit the path to our offscreen
		mCanvas.drawPath(mPath, mPaint);
		// kill this so we don't double draw
		mPath.reset();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		pressed = true;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touch_start(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up();
				invalidate();
				break;
		}
		// Returning true claims the gesture, so MOVE and UP events keep arriving.
		return true;
	}


	public void clear() {
		// Clears committed strokes to transparent, letting the white background show through.
		mBitmap.eraseColor(0x00000000);
		invalidate();
	}


	public Bitmap getBitmap(){
		// Returns the rendered view, background and live path included, rather than mBitmap
		// itself.
		return getDrawingCache();
	}




	private void drawText( String sum, String waiting, String km, String date, String nameOrganization, String client) {
		Paint paintText = new Paint();
		paintText.setColor(0xFF000000);
		paintText.setStyle(Paint.Style.FILL);
		paintText.setAntiAlias(true);

		// Larger screens get bigger text and lower baselines, e.g. the header is size 70 at y=75
		// there, and size 45 at y=50 otherwise.
		if(highDpi()) {
			paintText.setTextSize(70);
		} else {
			paintText.setTextSize(45);
		}
		// The client is appended after a comma only when it is neither null nor empty.
		if(client != null && !client.equals("")) {
			if(!highDpi()) {
				mCanvas.drawText(nameOrganization + ", " + client, 20, 50, paintText);
			} else {
				mCanvas.drawText(nameOrganization + ", " + client, 20, 75, paintText);
			}
		} else {
			if(!highDpi()) {
				mCanvas.drawText(nameOrganization, 20, 50, paintText);
			} else {
				mCanvas.drawText(nameOrganization, 20, 75, paintText);
			}
		}
		if(highDpi()) {
			paintText.setTextSize(55);
		} else {
			paintText.setTextSize(30);
		}
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
		if(highDpi()) {
			mCanvas.drawText(sum, 20, 135, paintText); // y - базовая линия текста
		} else {
			mCanvas.drawText(sum, 20, 100, paintText); // y - базовая линия текста
		}
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.NORMAL));
		if(highDpi()) {
			mCanvas.drawText(waiting, 20, 195, paintText);
			mCanvas.drawText(km, 20, 250, paintText);
			mCanvas.drawText(date, 20, 305, paintText);
		} else {
			mCanvas.drawText(waiting, 20, 140, paintText);
			mCanvas.drawText(km, 20, 180, paintText);
			mCanvas.drawText(date, 20, 220, paintText);
		}
	}

	/**
	 * Only stores the strings; nothing is drawn here.
	 */
	public void initValues(String sum, String waiting, String km, String date, String nameOrganization
			, String client) {

		setSum(sum);
		setWaiting(waiting);
		setKm(km);
		setDate(date);
		setNameOrganization(nameOrganization);
		setClient(client);
	}

	/** @return True - if the smaller screen side is more than 600dp */
	private boolean highDpi() {
		// Divides pixels by density to get dp, e.g. 1200x1920 px at density 2 is 600x960 dp. The
		// smaller side, 600, is not above 600, so this returns false.
		float scaleFactor = getResources().getDisplayMetrics().density;
		float dpWidth = getResources().getDisplayMetrics().widthPixels / scaleFactor;
		float dpHeight = getResources().getDisplayMetrics().heightPixels / scaleFactor;

		float size_minimal_dp = dpWidth;
		if (dpWidth < dpHeight)
			size_minimal_dp = dpWidth;
		else
			size_minimal_dp = dpHeight;

		boolean planshet = (size_minimal_dp > 600);

		return planshet;
	}

	private String getSum() {
		return ctx.getString(R.string.qiwi_cost) + " " +sum;
	}

	private void setSum(String sum) {
		this.sum = sum;
	}

	private String getWaiting() {
		return ctx.getString(R.string.but_prostoi) +": "+ waiting;
	}

	private void setWaiting(String waiting) {
		this.waiting = waiting;
	}

	private String getKm() {
		return  ctx.getString(R.string.km_signature) +" "+ km +" " + ctx.getString(R.string.km);
	}

	private void setKm(String km) {
		this.km = km;
	}

	private String getDate() {
		return "Время: " + date;
	}

	private void setDate(String date) {
		this.date = date;
	}

	private String getNameOrganization() {
		return nameOrganization;
	}

	private void setNameOrganization(String nameOrganization) {
		this.nameOrganization = nameOrganization;
	}

	private String getClient() {
		return client;
	}

	private void setClient(String client) {
		this.client = client;
	}
}
