/*
 * Wraps a Yandex MapKit map for an Android taxi app. init binds the view, sets the zoom and the
 * layer saved in preferences, and installs a touch-tracking overlay. Later calls follow a moving
 * position, draw an order's route points as markers with address balloons, and fit the zoom to
 * them. The inner overlay writes the touch time and flag that setPosition reads, so following
 * pauses while the user handles the map. init must run before any instance method that uses the
 * controller or overlay manager.
 */
package Tools;

import Models.OrderRoute;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.renrarex.renrarexTaxi.R;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapTool {
	
	/**
	 * Values read from the "YandexMapLayerName" preference; init maps each to a layer id, and any
	 * other stored value leaves the layer unchanged.
	 */
	public static String MAP_LAYER_SCHEME_NAME="scheme";
	public static String MAP_LAYER_GIBRID_NAME="gibrid";
	public static String MAP_LAYER_NAROD_NAME="narod";
	public static int MAP_LAYER_SCHEME_ID=1;
	public static int MAP_LAYER_GIBRID_ID=2;
	public static int MAP_LAYER_NAROD_ID=3;
	private Context ctx;
	private MapView mMapView;
	private MapController mMapController;
	private OverlayManager mOverlayManager;
	
	/**
	 * naviType values that startNavigator accepts; any other value starts nothing.
	 */
	public final static int NAVI_TYPE_YANDEX=10;
	public final static int NAVI_TYPE_GOOGLE=20;
	public final static int NAVI_TYPE_WAZE=30;
	/**
	 * Milliseconds after the last touch during which setPosition leaves the map where the user put
	 * it.
	 */
	private static long TIME_WAIT_CHANGE_POSITION=Long.valueOf(10000);
	/**
	 * Starts one full wait in the past, so the first setPosition can move the map at once.
	 */
	private long timeTouch=Long.valueOf(SystemClock.elapsedRealtime())-TIME_WAIT_CHANGE_POSITION;
	/**
	 * True from a down or move event until the next up or cancel, as set by MyOverlay.
	 */
	private boolean fTouch=false;
    /**
     * Last position given to setPosition; while it stays (0,0) no angle is computed.
     */
    private MapPoint lPoint=new MapPoint(0,0);
    private static double ROTATEMAP_AZIMUT_MORE=1;
    /**
     * Last angle applied by setPosition; a new angle must differ from it by more than
     * ROTATEMAP_AZIMUT_MORE to rotate again.
     */
    private double lAzimut=500;
	public MapTool(Context ctx) {
		super();
		this.ctx = ctx;
	}

	/**
	 * The view must contain a MapView with id map. MyOverlay is added here so touches are tracked
	 * from the start.
	 */
	public void init(View view) {
		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences(ctx);
		mMapView = (MapView)view.findViewById(R.id.map);
		mMapView.showBuiltInScreenButtons(true);
		mMapController = mMapView.getMapController();
		mMapController.showScaleView(true);
		mMapController.showZoomButtons(true);
		mMapController.addMapListener(new OnMapListener() {

			@Override
			public void onMapActionEvent(MapEvent ev) {
			}
		});
		mOverlayManager = mMapController.getOverlayManager();

		MyOverlay myovirlay = new MyOverlay(mMapController);
		mOverlayManager.addOverlay(myovirlay);
		mMapController.setZoomCurrent(14);
		
		// An unset preference falls back to the scheme layer.
		String layer_name=pref.getString("YandexMapLayerName", MAP_LAYER_SCHEME_NAME);
		if (layer_name.equals(MAP_LAYER_SCHEME_NAME)) {
			setLayer(MAP_LAYER_SCHEME_ID);
		} else if (layer_name.equals(MAP_LAYER_GIBRID_NAME)) {
			setLayer(MAP_LAYER_GIBRID_ID);
		} else if (layer_name.equals(MAP_LAYER_NAROD_NAME)) {
			setLayer(MAP_LAYER_NAROD_ID);
		}
		
		mMapController.getMapRotator().a(true);
	}
	
	/**
	 * Builds an OverlayItem only to obtain a point for the map rotator, which receives the angle
	 * first and the point second.
	 */
	public void rotateMap(float angle, double lat, double lon) {
		GeoPoint geoPoint=new GeoPoint(lat, lon);
		OverlayItem overlayItem=new OverlayItem(geoPoint, null);
		mMapController.getMapRotator().a(angle);
		mMapController.getMapRotator().a(overlayItem.getPoint());
	}
	
	public void setLayer(int layer_id) {
		mMapController.setCurrentMapLayer(mMapController.getMapLayerByLayerId(layer_id));
	}
	
	/**
	 * Toggles rather than sets: each call flips HD mode.
	 */
	public void setHDMode() {
		mMapController.setHDMode(!mMapController.isHDMode());
	}

	/**
	 * Each call flips night mode.
	 */
	public void setNightMode() {
		mMapController.setNightMode(!mMapController.isNightMode());
	}

	public void setPosition(double lat, double lon) {
		// карту двигаем только если её давно не трогали пальцем
		if (Math.abs(SystemClock.elapsedRealtime()-timeTouch)>TIME_WAIT_CHANGE_POSITION & !fTouch) {
			mMapController.setPositionNoAnimationTo(new GeoPoint(lat,lon));
			
			// An angle needs a stored previous point with positive lat and lon, and a new point
			// that differs in both coordinates. Example: previous (55.75, 37.61), new (55.76,
			// 37.62) gives an angle, which is applied only if it is more than 1 away from lAzimut.
			if (lPoint.getLat()>0 & lPoint.getLon()>0 & lPoint.getLat()!=lat & lPoint.getLon()!=lon) {
				double[] azimut = MapMath.getBearingAndDistance(lPoint, new MapPoint(lat, lon));
				// A NaN angle, for example from an unusable pair of points, is ignored and the map
				// keeps its rotation.
				if (!Double.isNaN(azimut[0])) {
					if (Math.abs(azimut[0]-lAzimut)>ROTATEMAP_AZIMUT_MORE) {
						rotateMap((float)azimut[0],lat,lon);
						lAzimut=azimut[0];
					}
				}
			}
		}
			
		// Stored even when the map was not moved, so the next angle is measured from the latest
		// fix.
		lPoint.setLat(lat);
		lPoint.setLon(lon);
		
	}
	/**
	 * The first route point gets a red marker with no number; later points get blue markers with
	 * their index drawn on them. Points with a zero lat or lon are skipped, but numbering still
	 * follows the index, so a skipped point leaves a gap in the numbers.
	 */
	public void addOrderRoute(OrderRoute or) {
		Bitmap bmp = null;
		Resources res = ctx.getResources();
		Overlay overlay= new Overlay(mMapController);
		overlay.clearOverlayItems();
		MapPoint[] pOrderRoutes = or.getRoutePoints();
		String[] strRouteAddress=or.toStringArray();
		
		// getRoutePoints and toStringArray must each hold at least getLength entries.
		for (int i=0; i<or.getLength();i++) {
			if (pOrderRoutes[i].getLat()!=0 & pOrderRoutes[i].getLon()!=0) {
				Drawable mDraw;
				if (i==0) {
					bmp = BitmapFactory.decodeResource(res, R.drawable.route_point_red);
				} else {
					bmp = BitmapFactory.decodeResource(res, R.drawable.route_point_blue);
				}

		    	float density = res.getDisplayMetrics().density;
		    	Bitmap.Config bitmapConfig = bmp.getConfig();
		    
		    	// set default bitmap config if none
		    	if(bitmapConfig == null) {
		    		bitmapConfig = Bitmap.Config.ARGB_8888;
		    	}
		    	// resource bitmaps are imutable, 
		    	// so we need to convert it to mutable one
		    	bmp = bmp.copy(bitmapConfig, true);
		    	Canvas canvas = new Canvas(bmp);
		    	// new antialised Paint
		    	float mTextSize=16.0f*density;
		    	Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		    	if (i==0) {
		    		paint1.setColor(Color.RED);
		    	} else {
		    		paint1.setColor(Color.BLUE);
		    		// text size in pixels
		    		paint1.setTextSize(mTextSize);
		    		// text shadow
		    		paint1.setShadowLayer(1f, 0f, 1f, Color.WHITE);
		    		// draw text to the Canvas center
		    		Rect bounds = new Rect();
		    		// Measuring "0" centres one digit; wider numbers start at the same x and so
		    		// sit right of centre. Example: bitmap width 41 and digit width 10 give
		    		// (41-10)/2 = 15 in integer division, so xPos is 15.0.
		    		paint1.getTextBounds("0", 0, 1, bounds);
		    		float xPos=(bmp.getWidth() - bounds.width()) / 2;
		    		float yPos=(bmp.getHeight() + bounds.height()) / 2;
		    		// Index 1, the second point, shows "1", because the unnumbered red marker
		    		// takes index 0.
		    		int number=i;
		    		// The baseline is 2*density + yPos - 1.
		    		canvas.drawText(String.valueOf(number),
		    		                xPos,
		    		                2f*density+yPos-1f,
		    		                paint1);
		    	}
		    	
		    	mDraw = new BitmapDrawable(ctx.getResources(), bmp);

				
				// Each marker's balloon shows the address string at the same index as its point.
				OverlayItem oi1 = new OverlayItem(new GeoPoint(  pOrderRoutes[i].getLat(),
						pOrderRoutes[i].getLon()
					      ) , mDraw);
				BalloonItem bi1 = new BalloonItem(ctx, oi1.getGeoPoint());
				bi1.setText(strRouteAddress[i]);
				oi1.setBalloonItem(bi1);
				overlay.addOverlayItem(oi1);
			}
		}
		
		
		// Every overlay on the map is removed, then the touch-tracking overlay and the route overlay are added.
		mOverlayManager.getOverlays().clear();
		mOverlayManager.addOverlay(new MyOverlay(mMapController));
		mOverlayManager.addOverlay(overlay);
		// A count of 0 makes setZoomSpan fit every marker just added.
		setZoomSpan(overlay,0);
	}
	
	/**
	 * Each call adds a new overlay and keeps earlier ones. addOrderRoute clears all of them.
	 */
	public Overlay addBaloon(GeoPoint geoPoint, Drawable drawable, String text) {
		Overlay overlay = new Overlay(mMapController);
		OverlayItem overlayItem = new OverlayItem(geoPoint, drawable);
		BalloonItem balloonItem = new BalloonItem(ctx, overlayItem.getGeoPoint());

		balloonItem.setText(text);
		overlayItem.setBalloonItem(balloonItem);
		overlay.addOverlayItem(overlayItem);
		mOverlayManager.addOverlay(overlay);
		
		return overlay;
	}
	
	/**
	 * cntPoint 0 takes every item; a count above the item count makes list.get throw. With no
	 * items the map is left as it is.
	 */
	public void setZoomSpan(Overlay ov, int cntPoint) {
		
		// latSpan and lonSpan end as the largest values and latMin and lonMin as the smallest. The
		// starting extremes make the first point set all four. Example: (55.70, 37.50) and (55.80,
		// 37.70) give spans 0.10 and 0.20 and centre (55.75, 37.60).
		List<OverlayItem> list = ov.getOverlayItems();

		double latSpan = -Double.MAX_VALUE;
		double lonSpan = -Double.MAX_VALUE;
		double latMin = Double.MAX_VALUE;
		double lonMin = Double.MAX_VALUE;
		if (cntPoint==0) {
			cntPoint=ov.getOverlayItems().size();
		}
		if (cntPoint==0) {
			return;
		}
		for (int i=0;i<cntPoint; i++) {
			GeoPoint geoPoint = list.get(i).getGeoPoint();
			double lat=geoPoint.getLat();
			double lon=geoPoint.getLon();
			latSpan = Math.max(lat, latSpan);
			latMin = Math.min(lat, latMin);
			lonSpan = Math.max(lon, lonSpan);
			lonMin = Math.min(lon, lonMin);
		}
		
		mMapController.setZoomToSpan(latSpan - latMin, lonSpan - lonMin);
		mMapController.setPositionAnimationTo(new GeoPoint((latSpan + latMin) / 2, (lonSpan + lonMin) / 2));

	}

	/**
	 * If no activity answers the build-route action, a store page opens instead. Route extras are
	 * added only when the destination has a nonzero lat and lon. The start is added when it is
	 * non-null and either of its coordinates is nonzero. If no activity can open the intent, the
	 * exception is printed and nothing opens.
	 */
	public static void startYandexNavigator(Context ctx, MapPoint fPoint, MapPoint tPoint) {
		try {
			Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
			intent.setPackage("ru.yandex.yandexnavi");
			List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent, 0);
			if( activities == null || activities.size() == 0 ) {
				// Yandex.Navigator не инсталлирован (нет intent'ов
				// предназначенных для него),
				// открываем его страницу в маркете
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
			} else {
				if (tPoint.getLat()!=0 & tPoint.getLon()!=0) {
					if (fPoint!=null && (fPoint.getLat()!=0 | fPoint.getLon()!=0)) {
						intent.putExtra("lat_from", fPoint.getLat());
						intent.putExtra("lon_from", fPoint.getLon());
					}
					intent.putExtra("lat_to", tPoint.getLat());
					intent.putExtra("lon_to", tPoint.getLon());
					intent.putExtra("zoom", 14);
				}
			}
			ctx.startActivity(intent);
		} catch(ActivityNotFoundException  e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any app that handles the URL may open it. A missing handler is printed, not thrown.
	 */
	public static void startWazeNavigator(Context ctx, String url) {
		try {
			final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			ctx.startActivity(intent);
		} catch ( ActivityNotFoundException ex  ) {
			ex.printStackTrace();
		}
		
		
	}

	/**
	 * Without a destination, the z=10 URL opens Waze with no route.
	 */
	public static void startWazeNavigator(Context ctx, MapPoint tPoint) {
		String url="";
		if (tPoint.getLat()!=0 & tPoint.getLon()!=0) {
			String dlat=String.valueOf(tPoint.getLat());
			String dlon=String.valueOf(tPoint.getLon());
			url = "waze://?ll="+dlat+","+dlon+"&navigate=yes";
			startWazeNavigator(ctx, url);
		} else {
			url = "waze://?z=10";
			startWazeNavigator(ctx, url);
		}
		
	}

	/**
	 * The explicit class means only that maps activity is tried; if it is absent, the exception is
	 * printed.
	 */
	public static void startGoogleNavigator(Context ctx, String url) {
		try {
			final Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			intent.setClassName( "com.google.android.apps.maps", "com.google.android.maps.MapsActivity" );
			ctx.startActivity(intent);
		} catch ( ActivityNotFoundException e ) {
			e.printStackTrace();
		} 
		
		
	}
	
	/**
	 * Three cases: start and destination both set, only destination set, or neither, which opens
	 * the bare maps page. fPoint is dereferenced, so callers must pass a non-null start;
	 * startNavigator does this.
	 */
	public static void startGoogleNavigator(Context ctx, MapPoint fPoint, MapPoint tPoint) {
		String url="";
		if (fPoint.getLat()!=0 & fPoint.getLon()!=0 & tPoint.getLat()!=0 & tPoint.getLon()!=0) {
			String slat=String.valueOf(fPoint.getLat());
			String slon=String.valueOf(fPoint.getLon());
			String dlat=String.valueOf(tPoint.getLat());
			String dlon=String.valueOf(tPoint.getLon());
			url = "http://maps.google.com/maps?saddr="+slat+","+slon+"&daddr="+dlat+","+dlon;
			startGoogleNavigator(ctx, url);
		} else if (tPoint.getLat()!=0 & tPoint.getLon()!=0) {
			String dlat=String.valueOf(tPoint.getLat());
			String dlon=String.valueOf(tPoint.getLon());
			url = "http://maps.google.com/maps?daddr="+dlat+","+dlon;
			startGoogleNavigator(ctx, url);
		} else {
			url = "http://maps.google.com/maps";
			startGoogleNavigator(ctx, url);
		}
		
		
		
	}
	
	/**
	 * Null points become (0,0), which every helper treats as absent. Waze receives only the
	 * destination.
	 */
	public static void startNavigator(Context ctx, int naviType, MapPoint fPoint, MapPoint tPoint) {
		if (fPoint==null) {
			fPoint=new MapPoint(0,0);
		}
		if (tPoint==null) {
			tPoint=new MapPoint(0,0);
		}
		switch (naviType) {
			case NAVI_TYPE_YANDEX:
				startYandexNavigator(ctx,fPoint, tPoint);
				break;
	
			case NAVI_TYPE_GOOGLE:
				startGoogleNavigator(ctx,fPoint, tPoint);
				break;
				
			case NAVI_TYPE_WAZE:
				startWazeNavigator(ctx, tPoint);
				break;
		}
	}

	/**
	 * Handles every touch only to record it, then returns the superclass result so the map still
	 * pans and zooms.
	 */
	public class MyOverlay extends  Overlay {
		
		 public MyOverlay(MapController mc) {
			super(mc);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every event, up included, refreshes the time, so the 10000 ms wait counts from the
			// end of the gesture.
			timeTouch=Long.valueOf(SystemClock.elapsedRealtime());
			final int action = event.getAction();
			final int actionCode = action & MotionEvent.ACTION_MASK;
			final int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>
			    MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointerCount = event.getPointerCount();
			
			 // Other pointer actions, such as a second finger going down or up, leave fTouch
			 // unchanged.
			 switch (actionCode) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_MOVE:
		            fTouch=true;
		            break;
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		            
		            fTouch=false;
		            
		            break;
			 }
			
			return super.onTouchEvent(event);
		}
		
		

	}

}
