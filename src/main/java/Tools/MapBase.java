/*
 * Provides the engine-independent part of a map display: subclasses supply drawing, positioning
 * and zoom through the abstract methods, and this class turns each location fix into calls to
 * them. location() derives a heading from the previous stored fix. While a recent touch holds the
 * view, it only moves and turns the cursor; otherwise it recentres, optionally rezooms by speed
 * and rotates the map. setOrders and setOrderRoute build marker drawables from resources and hand
 * them to addOrdersItem and addRouteItem. Subclasses share ctx, the cursor drawable, the touch
 * flag and time, and the azimuth fields with this class.
 */
package Tools;

import Models.Order;
import Models.OrderRoute;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

public abstract class MapBase {

	/**
	 * Identifiers a caller passes as the constructor's type; this class only stores the value and
	 * returns it from getType.
	 */
	public static final int MAP_TYPE_YANDEX = 0x10;
    public static final int MAP_TYPE_OSM = 0x20;
	private int mType = 0;
	protected static int DEFAULT_ZOOM = 15;
	
	/**
	 * Milliseconds after the last touch during which location() leaves the map where it is and
	 * only moves the cursor.
	 */
	private static long TIME_WAIT_CHANGE_POSITION = 10000;
	/**
	 * Minimum change, in degrees, between the new heading and lastAzimut before location() rotates
	 * the map; smaller changes are not applied, so lastAzimut keeps its old value.
	 */
	private static double ROTATEMAP_AZIMUT_MORE = 0.5; // Смена угла отрисовки если сильно поворачиваем.
	
	protected Context ctx;
	protected Drawable mCursorDrawable;
	/**
	 * Set 10000 ms in the past so the touch window has already run out when the first fix arrives.
	 */
	protected long timeTouch = SystemClock.elapsedRealtime() - TIME_WAIT_CHANGE_POSITION;
	protected boolean fTouch = false;
	
	/**
	 * A stored (0,0) marks that no fix has been taken yet; location() centres and zooms on the
	 * first positive fix when it sees this.
	 */
	private MapPoint lastPoint = new MapPoint(0,0);
	/**
	 * Heading the map was last rotated to; while touched, the cursor is drawn turned by mAzimut
	 * minus this value.
	 */
	protected double lastAzimut = 0;
	protected double mAzimut = 0;
    public boolean autozoom = false;

    protected ArrayList<Order> mListOrders = new ArrayList<Order>();

	public MapBase(Context ctx, int type) {
		this.ctx = ctx;
		mType = type;
	}

	public int getType() {
		return mType;
	}
	
	/**
	 * Replaces the parent's children with two full-size layers: the map view inside a vertical
	 * layout, then a right-centred column of zoom-in and zoom-out buttons that call the subclass's
	 * zoomIn and zoomOut. Because it is added second, the button column sits over the map when the
	 * parent stacks its children, as a FrameLayout does. A null parent does nothing.
	 */
	protected void addView(ViewGroup viewParent, View viewMap) {
		if (viewParent!=null) {
			viewParent.removeAllViews();
			LinearLayout layoutMap = new LinearLayout(ctx);
			layoutMap.setOrientation(LinearLayout.VERTICAL);
			layoutMap.setLayoutParams(new LinearLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			viewMap.setLayoutParams(new LinearLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			layoutMap.addView(viewMap);

			LinearLayout layoutControls = new LinearLayout(ctx);
			layoutControls.setOrientation(LinearLayout.VERTICAL);
			layoutControls.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			layoutControls.setLayoutParams(new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));

			LinearLayout.LayoutParams controlZoomParams = new LinearLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		
			controlZoomParams.setMargins(10, 10, 10, 10);
		
			ImageButton controlZoomIn = new ImageButton(ctx);
			controlZoomIn.setLayoutParams(controlZoomParams);
			controlZoomIn.setBackgroundResource(R.drawable.button_zoom_in);
			controlZoomIn.setFocusable(true);
			controlZoomIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zoomIn();
				}
			});
			layoutControls.addView(controlZoomIn);
	
			ImageButton controlZoomOut = new ImageButton(ctx);
			controlZoomOut.setLayoutParams(controlZoomParams);
			controlZoomOut.setBackgroundResource(R.drawable.button_zoom_out);
			controlZoomOut.setFocusable(true);
			controlZoomOut.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					zoomOut();
				}
			});
			layoutControls.addView(controlZoomOut);
	
			viewParent.addView(layoutMap);
			viewParent.addView(layoutControls);
		}
	}
	
	public abstract void init(ViewGroup parentView);
	public abstract void setPosition(double lat, double lon);
	
	// Set map params.
	public abstract void setPositionAnimate(double lat, double lon);
	public abstract void setCursor(double lat, double lon, float a);
	public abstract void setRotation(float angle, double lat, double lon);
    public abstract void setZoomControls(boolean flag);
	public abstract void setZoomToSpan(double latSpanMin, double latSpanMax, double lonSpanMin, double lonSpanMax);
	public abstract void setZoomCurrent(int zoom);
	public abstract int getZoomCurrent();
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract void clearCursor();
    public abstract void clearRoute();
	public abstract void refresh();
	public abstract int getLayerId();
	public abstract void setLayerId(int layer);
	public abstract void setRouteZoomSpan();
	public abstract void setOrdersZoomSpan();
	public abstract void addRouteItem(double lat, double lon, Drawable pointer, String text);
	public abstract void clearOrders();
	public abstract void addOrdersItem(double lat, double lon, Drawable pointer, String text);

	/**
	 * Clears the touch flag and sets the touch time to 0, so the window test compares against time
	 * since boot and fails once the device has been up over 10 s; the next fix then recentres the
	 * map.
	 */
	public void resetTouch() {
		fTouch = false;
		timeTouch = 0;
	}
	
	/**
	 * Returns a new MapPoint so callers can't alter the stored last fix.
	 */
	public MapPoint getPoint() {
		return new MapPoint(lastPoint.getLat(), lastPoint.getLon());
	}
	
	private void setPoint(double lat, double lon) {
		lastPoint.setLat(lat);
		lastPoint.setLon(lon);
	}
	
	public abstract MapPoint getPosition();
	
	/**
	 * Called for each location fix. Speed 0 zeroes both mAzimut and lastAzimut, so no rotation is
	 * applied and the cursor is drawn unturned.
	 */
	public void location(double lat, double lon, float speed) {
		// A heading is computed only when the stored fix has positive latitude and longitude and
		// both coordinates changed; otherwise it is 0, and a NaN result is also mapped to 0 below.
		if ( (lastPoint.getLat()>0) & (lastPoint.getLon()>0) & (lastPoint.getLat() != lat) & (lastPoint.getLon() != lon) ) {
			double[] r = MapMath.getBearingAndDistance(lastPoint, new MapPoint(lat, lon));
			mAzimut = r[0]; 
		} else {
			mAzimut = 0;
		}
		
		if (Double.isNaN(mAzimut)) {
			mAzimut = 0;		
		}
		if (speed==0.0) {
			mAzimut = 0;
			lastAzimut = 0;
		}
	
		// While a touch is active or less than 10 s old, only the cursor moves, turned relative to
		// the map's current rotation. Otherwise the map recentres with an unturned cursor, and a
		// heading change over 0.5 degrees rotates the map and records the new heading in
		// lastAzimut.
		if (fTouch || (Math.abs(SystemClock.elapsedRealtime() - timeTouch) <= TIME_WAIT_CHANGE_POSITION) ) {
			setCursor(lat, lon, (float)(mAzimut - lastAzimut));
		} else {
			setPosition(lat, lon);
			setCursor(lat, lon, 0);
			if (autozoom) {
				zoomToSpanOnSpeed(lat, lon, speed);
			}
			if (Math.abs(mAzimut - lastAzimut) > ROTATEMAP_AZIMUT_MORE) {
				setRotation((float) mAzimut, lat, lon);
				setCursor(lat, lon, 0);
				lastAzimut = mAzimut;
			}
		}

		// On the first positive fix after (0,0), the map centres and zooms to the minimum 250 m
		// span by passing speed 0, whether or not autozoom is set.
		if ( (lat>0) & (lon>0) & (lastPoint.getLat()==0) & (lastPoint.getLon()==0) ) {
			setPosition(lat, lon);
			setCursor(lat, lon, 0);
			zoomToSpanOnSpeed(lat, lon, 0);
		}
		
		// Stored only after the checks above, which compare against the previous fix.
		setPoint(lat, lon);
		
        refresh();
	}
	
	/**
	 * Sizes the view to about 25 seconds of travel around the point. Speed is clamped to 10..150
	 * and converted as km/h to m/s, the half-span is floored at 250 m, then turned into degrees,
	 * with longitude widened by 1/cos(latitude). Example: 36 gives 10 m/s × 25 = 250 m; 150 gives
	 * about 41.7 × 25 ≈ 1042 m, so at latitude 0 the span is ±0.0094 degrees.
	 */
	private void zoomToSpanOnSpeed(double lat, double lon, float speed) {
 		if (speed < 10) {
			speed = 10;
		}
		if (speed > 150) {
			speed = 150;
		}
        float dist = 25;// секунд
        double R = 6378137;  // радиус Земли

        double dn = (speed * 1000 / 3600) * dist;
        double de = (speed * 1000 / 3600) * dist;
        
        if (dn < 250) {
        	dn = 250;
        }
        if (de < 250) {
        	de = 250;
        }
        
        double dLat = dn / R;
        
        double r = (lat * Math.PI) / (double) 180;
        
        // Any exception from here, including one thrown by the subclass's setZoomToSpan, is
        // printed and ignored.
        try {
            double dLon = de / (R * Math.cos(r));
            
	        double latN = lat + dLat * 180 / Math.PI;
	        double lonE = lon + dLon * 180 / Math.PI;
	        
	        double latS = lat - dLat * 180 / Math.PI;
	        double lonW = lon - dLon * 180 / Math.PI;

            setZoomToSpan(latS, latN, lonW, lonE);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Returns the cursor drawable turned by angle degrees about its bitmap centre, drawn into a
	 * new bitmap of the same intrinsic size. Angle 0 returns the shared drawable itself, and a
	 * missing cursor gives null. Nonzero angles require mCursorDrawable to be a BitmapDrawable,
	 * since it is cast to one.
	 */
	protected Drawable rotateCursor (float angle) {
		Drawable resultDrawable;
		if (mCursorDrawable!=null) {			
			if (angle==0) {
				resultDrawable = mCursorDrawable;
			}  else {
		        Bitmap bmp = ((BitmapDrawable)mCursorDrawable).getBitmap();
		        Bitmap bmp1 = Bitmap.createBitmap(mCursorDrawable.getIntrinsicWidth(), mCursorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		        Canvas c = new Canvas(bmp1);
		        c.rotate(angle, bmp.getWidth()/2, bmp.getHeight()/2);
		        c.drawBitmap(bmp, 0,0, null);
		        resultDrawable = new BitmapDrawable(ctx.getResources(), bmp1);
			}
		} else {
			resultDrawable = null;
		}
	    return resultDrawable;
	}
	
	/**
	 * Clears existing order markers, keeps the given list object as mListOrders, and adds one
	 * launcher-icon marker per order at its first route point, labelled with the order id. An
	 * empty list just clears the markers.
	 */
	public void setOrders(ArrayList<Order> list) {
        clearOrders();
        mListOrders=list;
        for (int i=0; i<list.size(); i++) {
            Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
            Drawable marker = new BitmapDrawable(ctx.getResources(), bmp);
            Order order = list.get(i);
            MapPoint p = order.route.getRoutePoint(0);
            String s = order.route.toStringArray()[0];
            addOrdersItem(p.getLat(), p.getLon(), marker, String.valueOf(order.id));
        }
	}

    /**
     * Clears the route and adds a marker for each point whose latitude and longitude are both
     * nonzero: red for index 0, and blue with the index number drawn on it for the rest. Skipped
     * points still use up their index, so labels follow positions in the route. Ends by zooming to
     * the route.
     */
    public void setOrderRoute(OrderRoute route) {
        Drawable cursor;
        Resources res = ctx.getResources();

        clearRoute();

        MapPoint[] p = route.getRoutePoints();
        String[] t = route.toStringArray();
        for (int i=0; i<route.getLength(); i++) {
            if ((p[i].getLat()!=0) && (p[i].getLon()!=0)) {
                Bitmap bmp;
                if (i==0) {
                    bmp = BitmapFactory.decodeResource(res, R.drawable.route_point_red);
                } else {
                    bmp = BitmapFactory.decodeResource(res, R.drawable.route_point_blue);
                }
                float k = res.getDisplayMetrics().density;
                Bitmap.Config bitmapConfig = bmp.getConfig();
                if(bitmapConfig == null) {
                    bitmapConfig = Bitmap.Config.ARGB_8888;
                }
                int w = bmp.getWidth();
                int h = bmp.getHeight();
                // Decoded resources may be immutable and a Canvas needs a mutable bitmap, so
                // drawing happens on a copy.
                bmp = bmp.copy(bitmapConfig, true);
                Canvas canvas = new Canvas(bmp);
                float text_size = 16 * k;
                Paint paintText = new Paint (Paint.ANTI_ALIAS_FLAG);
                if (i==0) {
                    paintText.setColor(Color.RED);
                } else {
                    paintText.setColor(Color.BLUE);
                    paintText.setTextSize(text_size);
                    paintText.setShadowLayer(1f, 0f, 1f, Color.WHITE);
                    Rect bounds = new Rect();
                    paintText.getTextBounds("0", 0, 1, bounds);
                    // Text is 16 dp and is centred using the width and height of a single "0"; the
                    // baseline is then moved down by 2 dp minus 1 px.
                    float x = (w - bounds.width()) / 2;
                    float y = (h + bounds.height()) / 2;
                    canvas.drawText(String.valueOf(i), x, y-1 + (2 * k), paintText);
                }

                cursor = new BitmapDrawable(ctx.getResources(), bmp);
                addRouteItem(p[i].getLat(), p[i].getLon(), cursor, t[i]);
            }
        }
        setRouteZoomSpan();
    }


    // listener
    public MapListener.OnTouchMapListener onTouchMapListener = null;
    public void setOnTouchMapListener(MapListener.OnTouchMapListener listener) {
        this.onTouchMapListener = listener;
    }
    /**
     * Callback taking an int id; this class only stores it in a protected field for subclasses to
     * call.
     */
    protected OnOrderItemListener onOrderItemListener = null;
    public void setOrderItemListener(OnOrderItemListener listener) {
        this.onOrderItemListener = listener;
    }

    public static interface OnOrderItemListener {
        void onClick(int id);
    }
}
