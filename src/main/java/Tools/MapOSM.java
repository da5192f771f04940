/*
 * Wraps an osmdroid MapView behind the MapBase interface and keeps route, cursor and order markers
 * in separate itemized overlays, plus a marker-less overlay that only watches touches. init must
 * run before any other method, because it creates the view, the controller and the overlays that
 * every other method uses. The positioning methods ignore a point unless both latitude and
 * longitude are greater than zero. A tap on an order marker reports that marker's title, parsed as
 * an integer, to onOrderItemListener.
 */
package Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapOSM extends MapBase 
{
	private MapView mMapView;
	private MapController mMapController;
	private MyItemizedOverlay mRouteOverlay;
	/**
	 * Stays null when the constructor got no cursor drawable, so cursor methods must check it
	 * first.
	 */
	private MyItemizedOverlay mCursorOverlay;
	private MyOrdersItemizedOverlay mOrdersOverlay;

	/**
	 * The numeric ids are what setLayerId accepts and getLayerId returns; each one selects a fixed
	 * osmdroid tile source.
	 */
	public final static String LAYER_SCHEME1_NAME = "osmmap_scheme1";
	public final static String LAYER_SCHEME2_NAME = "osmmap_scheme2";
	public final static String LAYER_SATELITE_NAME = "osmmap_satelite";
	public final static int LAYER_SCHEME1_ID = 33;
	public final static int LAYER_SCHEME2_ID = 34;
	public final static int LAYER_SATELITE_ID = 35;

	/**
	 * A null cursor drawable means init creates no cursor overlay, and setCursor then does
	 * nothing.
	 */
	public MapOSM(Context context, Drawable cursorDrawable) {
		super(context, 32);
		this.mCursorDrawable = cursorDrawable;
	}

	@Override
	public void init(ViewGroup viewParent) 
	{
		mMapView = new MapView(ctx, null);
		addView(viewParent, mMapView);
		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(DEFAULT_ZOOM);

		mMapView.setBuiltInZoomControls(false);
		mMapView.setMultiTouchControls(true);		
		
		// A blank 48x48 bitmap serves as the default marker for both the route and orders
		// overlays; addRouteItem and addOrdersItem set their own drawable on each item.
		Bitmap bb = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		Drawable drawResource = new BitmapDrawable(ctx.getResources(), bb);

		ResourceProxy rpi = new DefaultResourceProxyImpl(ctx.getApplicationContext());
		
		// Overlays are drawn in list order, so order markers paint over route markers and the
		// cursor.
		mRouteOverlay = new MyItemizedOverlay(drawResource, rpi);
		mMapView.getOverlays().add(mRouteOverlay);

		if (mCursorDrawable!=null) {
			mCursorOverlay = new MyItemizedOverlay(mCursorDrawable, rpi);
			mMapView.getOverlays().add(mCursorOverlay);
		}

		mOrdersOverlay = new MyOrdersItemizedOverlay(drawResource, rpi);
		mMapView.getOverlays().add(mOrdersOverlay);
		
		
		mMapView.getOverlays().add(new MyOverlay());
		// The starting center and cursor are fixed values, and the zoom of 5 then replaces the
		// DEFAULT_ZOOM set above.
		setPosition(66.788888898889, 93.775277787778);
		setCursor(66.788888898889, 93.775277787778, 0.0f);
		mMapController.setZoom(5);
	}

	@Override
	public void setZoomControls(boolean state) {
		mMapView.setBuiltInZoomControls(state);
	}

	@Override
	public void zoomIn() {
		mMapController.zoomIn();
	}

	@Override
	public void zoomOut() {
		mMapController.zoomOut();
	}

	@Override
	public void refresh() {
		mMapView.invalidate();
	}	

	/**
	 * Draws nothing. It records the time of every touch event, keeps fTouch true while a finger is
	 * down or moving, and passes the event on through the base implementation instead of handling
	 * it here.
	 */
	public class MyOverlay extends Overlay {

		public MyOverlay() {
			super(ctx);
		}

		@Override
		protected void draw(Canvas c, MapView osmv, boolean shadow) {
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			timeTouch = SystemClock.elapsedRealtime();
			final int action = event.getAction();
			@SuppressWarnings("unused")
			int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
			>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			@SuppressWarnings("unused")
			final int pointerCount = event.getPointerCount();
			// Masking with ACTION_MASK turns secondary-pointer events into ACTION_POINTER_DOWN/UP.
			// No case matches those, so they leave fTouch as it was.
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (onTouchMapListener!=null)
					onTouchMapListener.onTouchDown();
				fTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (onTouchMapListener!=null)
					onTouchMapListener.onTouchMove();
				fTouch = true;
				break;		
			// A cancelled gesture ends the touch just like a normal release.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (onTouchMapListener!=null)
					onTouchMapListener.onTouchUp();
				fTouch = false;
				break;
			}			
			return super.onTouchEvent(event, mapView);
		}
	}


	@Override
	public void setCursor(double lat, double lon, float angleRotate) {
		if (mCursorDrawable!=null) {
			Drawable cur = mCursorDrawable;
			// The rotated copy is the one shown; the unrotated drawable assigned above is not
			// used.
			cur = rotateCursor(angleRotate);
			mCursorOverlay.clear();
			// The old cursor is cleared first, so a point with a non-positive coordinate, such as
			// (0, 0), leaves the cursor hidden.
			if (lat>0 && lon > 0)
				mCursorOverlay.addItem(new GeoPoint(lat, lon), "", "", cur);
		}
	}

	@Override
	public void clearCursor() {
		// The cursor overlay exists only when a cursor drawable was given
		if (mCursorOverlay != null)
			mCursorOverlay.clear();
	}
	
	@Override
	public void setPosition(double lat, double lon) {
		// The non-short-circuit & still requires both values to be positive. Any point with a zero
		// or negative coordinate leaves the center unchanged.
		if (lat > 0 & lon > 0)
			mMapController.setCenter(new GeoPoint(lat, lon));
	}
	
	@Override
	public void setPositionAnimate(double lat, double lon) {
		if (lat > 0 & lon > 0)
			mMapController.animateTo(new GeoPoint(lat, lon));
	}

	@Override
	public void setRotation(float angle, double lat, double lon) {
		// The map is turned by the negated angle, and only when the point passes the same positive
		// check; setPosition then recenters under that check as well.
		if (lat > 0 & lon > 0)
			mMapView.setMapOrientation(-angle);
		
		setPosition(lat, lon);
	}

	@Override
	public void setZoomCurrent(int zoom) {
		mMapController.setZoom(zoom);
	}


	@Override
	public int getZoomCurrent() {
		return mMapView.getZoomLevel();
	}

	@Override
	public MapPoint getPosition() {
		return new MapPoint(mMapView.getMapCenter().getLatitude(), mMapView.getMapCenter().getLongitude());
	}

	@Override
	public void setLayerId(int id) {
		// Any unknown id falls back to osmdroid's default tile source.
		switch (id) {
		case LAYER_SCHEME1_ID:
			mMapView.setTileSource(TileSourceFactory.MAPNIK);
			break;
		case LAYER_SCHEME2_ID:
			mMapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
			break;
		case LAYER_SATELITE_ID:
			mMapView.setTileSource(TileSourceFactory.MAPQUESTAERIAL);
			break;
		default:
			mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			break;
		}
	}

	@Override
	public int getLayerId() {
		if (mMapView.getTileProvider().getTileSource().equals(TileSourceFactory.MAPNIK)) {
			return LAYER_SCHEME1_ID;
		} else if (mMapView.getTileProvider().getTileSource().equals(TileSourceFactory.MAPQUESTOSM)) {
			return LAYER_SCHEME2_ID;
		} else if (mMapView.getTileProvider().getTileSource().equals(TileSourceFactory.MAPQUESTAERIAL)) {
			return LAYER_SATELITE_ID;
		}
		// Any other tile source, including the default one, is reported as the first scheme id.
		return LAYER_SCHEME1_ID;
	}

	/**
	 * Keeps its items in overlayItems. Every change calls populate() so ItemizedOverlay rebuilds
	 * its items through createItem and size. Taps are consumed without any action, and snapping to
	 * items is turned off.
	 */
	public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		protected ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
		}

		public void addItem(GeoPoint p, String title, String snippet) {
			OverlayItem newItem = new OverlayItem(title, snippet, p);
			overlayItems.add(newItem);
			populate();
		}

		public void addItem(GeoPoint p, String title, String snippet, Drawable drawable) {
			OverlayItem newItem = new OverlayItem(title, snippet, p);
			newItem.setMarker(drawable);
			overlayItems.add(newItem);
			populate();
		}

		public void clear() {
			overlayItems.clear();
			populate();
		}

		public void addOverlayItem(OverlayItem overlayItem) {
			overlayItems.add(overlayItem);
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return overlayItems.get(index);
		}

		@Override
		public int size() {
			return overlayItems.size();
		}

		@Override
		protected boolean onTap(int i) {
			return true;
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
			return false;
		}
		
	}
	
	public class MyOrdersItemizedOverlay extends MyItemizedOverlay {

		public MyOrdersItemizedOverlay(Drawable pDefaultMarker,
				ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
		}
		
		/**
		 * The title must be a decimal integer, because Integer.valueOf throws
		 * NumberFormatException otherwise. addOrdersItem uses its str argument as the title.
		 */
		@Override
		protected boolean onTap(int i) {
			OverlayItem item = overlayItems.get(i);
			if (onOrderItemListener!=null)
				onOrderItemListener.onClick(Integer.valueOf(item.getTitle()));
			return true;
		}
	
	}
	
	@Override
	public void addRouteItem(double lat, double lon, Drawable drawable, String str) {
		GeoPoint gp = new GeoPoint(lat, lon);
		mRouteOverlay.addItem(gp, str, str, drawable);
	}

	/**
	 * Builds the bounding box of all route items in E6 units, then zooms and centers on it.
	 * Example: items at (55.0, 37.0) and (56.0, 38.0) give a span of 1000000 by 1000000 and a
	 * center of (55500000, 37500000), so the map animates to (55.5, 37.5).
	 */
	@Override
	public void setRouteZoomSpan() {
		ArrayList<OverlayItem> items = mRouteOverlay.overlayItems;
		int count = items.size();
		boolean fFirst = false;
		int maxLat = Integer.MIN_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int minLat = Integer.MAX_VALUE;
		int minLon = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			GeoPoint pos = items.get(i).getPoint();
			int lat = pos.getLatitudeE6();
			int lon = pos.getLongitudeE6();
			// Items with a non-positive coordinate still widen the bounds. This check only decides
			// whether at least one usable point exists, so an empty list does nothing.
			if (lat > 0 & lon > 0 && !fFirst)
				fFirst = true;
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		if (fFirst) {
			// Zooming to the span happens only while the view is shown, but the map is still
			// recentered either way.
			if (mMapView.isShown())
				mMapController.zoomToSpan(maxLat - minLat, maxLon - minLon);
			// The integer average of two E6 values stays within int range, since latitudes are at
			// most 90000000 and longitudes at most 180000000 in magnitude.
			GeoPoint re = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
			setPositionAnimate(re.getLatitude(), re.getLongitude());
		}
	}
	
	@Override
	public void clearRoute() {
		mRouteOverlay.clear();
	}
	
	

	@Override
	public void addOrdersItem(double lat, double lon, Drawable drawable, String str) {
		GeoPoint gp = new GeoPoint(lat, lon);
		mOrdersOverlay.addItem(gp, str, str, drawable);
	}

	/**
	 * Same bounding-box zoom as setRouteZoomSpan, applied to the order markers.
	 */
	@Override
	public void setOrdersZoomSpan() {
		ArrayList<OverlayItem> items = mOrdersOverlay.overlayItems;
		int count = items.size();
		boolean fFirst = false;
		int maxLat = Integer.MIN_VALUE;
		int maxLon = Integer.MIN_VALUE;
		int minLat = Integer.MAX_VALUE;
		int minLon = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			GeoPoint pos = items.get(i).getPoint();
			int lat = pos.getLatitudeE6();
			int lon = pos.getLongitudeE6();
			if (lat > 0 & lon > 0 && !fFirst)
				fFirst = true;
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
		}

		if (fFirst) {
			if (mMapView.isShown())
				mMapController.zoomToSpan(maxLat - minLat, maxLon - minLon);
			GeoPoint re = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
			setPositionAnimate(re.getLatitude(), re.getLongitude());
		}
	}

	@Override
	public void clearOrders() {
		mOrdersOverlay.clear();
	}
	
	/**
	 * The bounds are converted to E6 so that zoomToSpan gets integer spans. The center is computed
	 * the same way as in setRouteZoomSpan, and setPositionAnimate still ignores it unless both
	 * coordinates are positive.
	 */
	@Override
	public void setZoomToSpan(double latMin, double latMax, double lonMin, double lonMax) {
		GeoPoint gpMin = new GeoPoint(latMin, lonMin);
		GeoPoint gpMax = new GeoPoint(latMax, lonMax);
		
		int iLatMin = gpMin.getLatitudeE6();
		int iLonMin = gpMin.getLongitudeE6();
		int iLatMax = gpMax.getLatitudeE6();
		int iLonMax = gpMax.getLongitudeE6();
		
		if (mMapView.isShown())
			mMapController.zoomToSpan(iLatMax - iLatMin, iLonMax - iLonMin);
		GeoPoint re = new GeoPoint((iLatMax + iLatMin) / 2, (iLonMax + iLonMin) / 2);
		setPositionAnimate(re.getLatitude(), re.getLongitude());
	}
	
}
