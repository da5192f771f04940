/*
 * Extends MapBase with a Yandex MapKit map view. init builds the view inside a container, sets up
 * on-screen controls, adds the route, optional cursor, orders and touch-tracking overlays in that
 * order, then centres and zooms to a fixed start point. init must run before any other method,
 * since they all use the controller or overlays it creates. Cursor, route and orders each live as
 * items in their own overlay that callers clear and refill, and the two zoom-span methods fit the
 * view to the bounding box of one overlay's items.
 */
package Tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapYandex extends MapBase {

  public static final String KEY = "YOUR_YANDEX_MAPKIT_KEY";
  /**
   * Layer ids used by callers of setLayerId and getLayerId; they map to MapKit layer ids 1, 2 and
   * 3 respectively.
   */
  public static final int LAYER_SCHEME_ID  = 17;
  public static final int LAYER_GIBRID_ID  = 18;
  public static final int LAYER_NAROD_ID   = 19;
  public static final String LAYER_SCHEME_NAME  = "yandex_scheme";
  public static final String LAYER_GIBRID_NAME  = "yandex_gibrid";
  public static final String LAYER_NAROD_NAME   = "yandex_narod";

  private MapView mMapView;
  private MapController mMapController;

  /**
   * Holds the single cursor item; stays null when no cursor drawable was given, which setCursor
   * and clearCursor check before touching it.
   */
  private Overlay mCursorOverlay;
  private Overlay mRouteOverlay;
  private Overlay mOrdersOverlay;

  /**
   * A null cursor drawable disables the cursor: init creates no cursor overlay and setCursor
   * returns at once.
   */
  public MapYandex(Context ctx, Drawable drawable_cursor) {
    super(ctx, 16);
    this.mCursorDrawable = drawable_cursor;

  }

  /**
   * Call once before anything else. The container receives the new map view, and controls are
   * switched on or off here. Zoom buttons stay hidden until setZoomControls(true) shows them.
   */
  @Override
  public void init(ViewGroup _yandex_container) {
    mMapView = new YandexMapContainer(ctx, KEY);
    addView(_yandex_container, mMapView);

    mMapView.showBuiltInScreenButtons(true);

    mMapController = mMapView.getMapController();

    // показывать масштаб
    mMapController.showScaleView(true);
    // показывать кнопки увеличения и уменьшения зума
    mMapController.showZoomButtons(false);
    // показывать кнопку перехода к текущему местоположению
    mMapController.showFindMeButton(false);
    // показывать кнопку пробок
    mMapController.showJamsButton(true);

    mMapController.setZoomCurrent(DEFAULT_ZOOM);

    // поворот карты
    mMapController.getMapRotator().a(true);

    // The built-in my-location marker is turned off, so the position is shown only through the
    // cursor overlay.
    mMapController.getOverlayManager().getMyLocation().setEnabled(false);

    mRouteOverlay = new Overlay(mMapController);
    mMapController.getOverlayManager().addOverlay(mRouteOverlay);

    if(mCursorDrawable != null) {
      mCursorOverlay = new Overlay(mMapController);
      mMapController.getOverlayManager().addOverlay(mCursorOverlay);
    }


    mOrdersOverlay = new Overlay(mMapController);
    mMapController.getOverlayManager().addOverlay(mOrdersOverlay);

    // The touch-tracking overlay is kept only by the overlay manager, with no field here.
    mMapController.getOverlayManager().addOverlay(new MyOverlay(mMapController));

    // Centres on a fixed start point, puts the cursor there and sets zoom 5, replacing the default
    // zoom set above; setCursor relies on the cursor overlay already existing at this point.
    setPosition(66.788888898889, 93.775277787778);
    setCursor(66.788888898889, 93.775277787778, 0f);
    mMapController.setZoomCurrent(5f);

  }

  ///////////////////////////////////////////////////////////////////
  // Zoom Buttons
  ///////////////////////////////////////////////////////////////////
  @Override
  public void setZoomControls(boolean _show) {
    mMapController.showZoomButtons(_show);
  }

  ///////////////////////////////////////////////////////////////////
  // Refresh
  ///////////////////////////////////////////////////////////////////
  public void refresh() {
    // Reads the geo point under the view's centre pixel and sets it again without animation, so
    // the map redraws where it already is; a 400x600 view is probed at pixel (200, 300).
    GeoPoint c = mMapView.getMapController().getGeoPoint(new ScreenPoint(mMapView.getWidth() / 2, mMapView.getHeight() / 2));
    mMapController.setPositionNoAnimationTo(c);
  }


  ///////////////////////////////////////////////////////////////////
  // Cursor
  ///////////////////////////////////////////////////////////////////
  public void setCursor(double lat, double lon, float rotation) {
    // Without a cursor drawable the cursor overlay was never created, so nothing can be drawn.
    if(mCursorDrawable == null)
      return;
    Drawable d = rotateCursor(rotation);
    // The old cursor item is removed before the coordinate check, so a call with a non-positive
    // coordinate leaves the map with no cursor at all.
    mCursorOverlay.clearOverlayItems();
    if((lat > 0) & (lon > 0)) {
      OverlayItem item = new OverlayItem(new GeoPoint(lat,lon), d);
      BalloonItem balloon = new BalloonItem(ctx, item.getGeoPoint());
      item.setBalloonItem(balloon);
      mCursorOverlay.addOverlayItem(item);
    }
  }
  /**
   * Checks the overlay itself rather than the drawable, so the call also returns quietly before
   * init has run.
   */
  @Override
  public void clearCursor() {
    if(mCursorOverlay == null)
      return;
    mCursorOverlay.clearOverlayItems();

  }

  ///////////////////////////////////////////////////////////////////
  // Position
  ///////////////////////////////////////////////////////////////////
  public void setPosition(double lat, double lon) {
    // Both coordinates must be positive; otherwise the call is ignored and the map keeps its
    // centre. The single & evaluates both comparisons, with the same result as && here.
    if((lat > 0) & (lon > 0))
      mMapController.setPositionNoAnimationTo(new GeoPoint(lat, lon));
  }

  public void setPositionAnimate(double lat, double lon) {
    if((lat > 0) & (lon > 0))
      mMapController.setPositionAnimationTo(new GeoPoint(lat, lon));
  }

  /**
   * Rotation is applied only when both coordinates are positive; afterwards setPosition centres
   * the map on the same point, under the same rule.
   */
  @Override
  public void setRotation(float rotation, double lat, double lon) {
    if((lat > 0) & (lon > 0)) {
      GeoPoint geoPoint = new GeoPoint(lat, lon);
      OverlayItem item = new OverlayItem(geoPoint,null);
      mMapController.getMapRotator().a(item.getPoint());
      mMapController.getMapRotator().a(rotation);
    }
    setPosition(lat, lon);
  }


  ///////////////////////////////////////////////////////////////////
  // Zoom
  ///////////////////////////////////////////////////////////////////
  public int getZoomCurrent() {
    // The controller's zoom is truncated to int, so 12.7 is reported as 12.
    return (int)mMapController.getZoomCurrent();
  }
  public void setZoomCurrent(int _zoom) {
    mMapController.setZoomCurrent(_zoom);
  }

  public void zoomIn() {
    mMapController.zoomIn();
  }

  public void zoomOut() {
    mMapController.zoomOut();
  }

  /**
   * Translates this class's layer ids to MapKit layer ids 1 to 3; any other value falls back to
   * the scheme layer, so 42 selects layer 1.
   */
  public void setLayerId(int _layer) {
    switch (_layer) {
      case LAYER_SCHEME_ID:
        mMapController.setCurrentMapLayer(mMapController.getMapLayerByLayerId(1));
        break;
      case LAYER_GIBRID_ID:
        mMapController.setCurrentMapLayer(mMapController.getMapLayerByLayerId(2));
        break;
      case LAYER_NAROD_ID:
        mMapController.setCurrentMapLayer(mMapController.getMapLayerByLayerId(3));
        break;
      default:
        mMapController.setCurrentMapLayer(mMapController.getMapLayerByLayerId(1));
        break;
    }
  }

  /**
   * Inverse of setLayerId. It compares the current layer with MapKit layers 1 to 3 and reports
   * LAYER_SCHEME_ID when the current layer matches none of them.
   */
  public int getLayerId() {
    int result = LAYER_SCHEME_ID;
    if(!mMapController.getCurrentMapLayer().equals(mMapController.getMapLayerByLayerId(1))) {
      if(mMapController.getCurrentMapLayer().equals(mMapController.getMapLayerByLayerId(2))) {
        result = LAYER_GIBRID_ID;
      } else
      if(mMapController.getCurrentMapLayer().equals(mMapController.getMapLayerByLayerId(3))) {
        result = LAYER_NAROD_ID;
      }
    }
    return result;
  }


  ///////////////////////////////////////////////////////////////////
  // Route Path
  ///////////////////////////////////////////////////////////////////
  public void addRouteItem(double lat, double lon, Drawable value, String balloon_text) {
    // Each call appends one marker with its own balloon text; markers pile up until clearRoute
    // empties the overlay.
    OverlayItem add_item = new OverlayItem(new GeoPoint(lat, lon), value);
    BalloonItem balloon = new BalloonItem(ctx, add_item.getGeoPoint());
    balloon.setText(balloon_text);
    add_item.setBalloonItem(balloon);
    mRouteOverlay.addOverlayItem(add_item);
  }


  /**
   * Fits the view to the bounding box of all route markers. The loop tracks minimum and maximum
   * latitude and longitude, then the spans become the zoom target and the box centre the animated
   * new position. Points (10, 20) and (14, 30) give spans of 4 and 10 and the centre (12, 25).
   */
  public void setRouteZoomSpan() {
    List<OverlayItem> list = mRouteOverlay.getOverlayItems();
    int cnt = mRouteOverlay.getOverlayItems().size();
    double max_lat=Double.MIN_VALUE;
    double max_lon=Double.MIN_VALUE;
    double min_lat=Double.MAX_VALUE;
    double min_lon=Double.MAX_VALUE;
    boolean fTrack = false;

    for(int i=0; i<cnt; i++) {
      GeoPoint geo = list.get(i).getGeoPoint();
      double lat = geo.getLat();
      double lon = geo.getLon();
      // fTrack turns true once any marker has both coordinates positive; with no markers, or none
      // like that, the view stays unchanged. Markers with non-positive coordinates still widen the
      // box.
      if((lat > 0) & (lon > 0) & !fTrack) {
        fTrack = true;
      }
      max_lat = Math.max(lat, max_lat);
      min_lat = Math.min(lat,min_lat);
      max_lon = Math.max(lon,max_lon);
      min_lon = Math.min(lon,min_lon);
    }
    if(fTrack) {
      mMapController.setZoomToSpan(max_lat-min_lat, max_lon-min_lon);
      // setPositionAnimate applies the positive-coordinate rule once more, this time to the
      // computed centre.
      setPositionAnimate((max_lat+min_lat)/2, (max_lon+min_lon)/2);
    }
  }

  @Override
  public void clearRoute() {
    mRouteOverlay.clearOverlayItems();
  }

  ///////////////////////////////////////////////////////////////////
  // Get
  ///////////////////////////////////////////////////////////////////
  public MapPoint getPosition() {
    // Uses the same centre-pixel probe as refresh and returns the result as a MapPoint.
    GeoPoint c = mMapController.getGeoPoint(new ScreenPoint(mMapView.getWidth() / 2, mMapView.getHeight() / 2));
    return new MapPoint(c.getLat(), c.getLon());
  }
  /**
   * Toggles rather than sets: each call flips HD mode, so two calls restore the starting state.
   */
  public void setHDMode() {
    mMapController.setHDMode(!mMapController.isHDMode());
  }

  /**
   * Also a toggle: each call flips night mode.
   */
  public void setNightMode() {
    mMapController.setNightMode(!mMapController.isNightMode());
  }

  ///////////////////////////////////////////////////////////////////
  // Orders
  ///////////////////////////////////////////////////////////////////
  public void addOrdersItem(double lat, double lon, Drawable value, String balloon_text) {
    OverlayItem add_item = new OverlayItem(new GeoPoint(lat, lon), value);
    BalloonItem balloon = new BalloonItem(ctx, add_item.getGeoPoint());
    balloon.setText(balloon_text);
    // The balloon works as a click trigger. When MapKit shows it, it is hidden at once and its
    // text is parsed as an order id for the listener, so balloon_text must be a decimal integer
    // string or Integer.valueOf throws NumberFormatException.
    balloon.setOnBalloonListener(new OnBalloonListener() {
      @Override
      public void onBalloonViewClick(BalloonItem balloonItem, View view) {
      }
      @Override
      public void onBalloonShow(BalloonItem balloonItem) {
        balloonItem.setVisible(false);
        if (onOrderItemListener != null) {
          onOrderItemListener.onClick(Integer.valueOf(balloonItem.getText().toString()));
        }
      }
      @Override
      public void onBalloonHide(BalloonItem balloonItem) {
      }
      @Override
      public void onBalloonAnimationStart(BalloonItem balloonItem) {
      }
      @Override
      public void onBalloonAnimationEnd(BalloonItem balloonItem) {
      }
    });
    add_item.setBalloonItem(balloon);
    mOrdersOverlay.addOverlayItem(add_item);
  }
  /**
   * The same bounding-box fit as setRouteZoomSpan, applied to the order markers instead of the
   * route.
   */
  public void setOrdersZoomSpan() {
    List<OverlayItem> list = mOrdersOverlay.getOverlayItems();
    int cnt = mOrdersOverlay.getOverlayItems().size();
    double max_lat=Double.MIN_VALUE;
    double max_lon=Double.MIN_VALUE;
    double min_lat=Double.MAX_VALUE;
    double min_lon=Double.MAX_VALUE;
    boolean fTrack = false;

    for(int i=0; i<cnt; i++) {
      GeoPoint geo = list.get(i).getGeoPoint();
      double lat = geo.getLat();
      double lon = geo.getLon();
      if((lat > 0) & (lon > 0) & !fTrack) {
        fTrack = true;
      }
      max_lat = Math.max(lat, max_lat);
      min_lat = Math.min(lat,min_lat);
      max_lon = Math.max(lon,max_lon);
      min_lon = Math.min(lon,min_lon);
    }
    if(fTrack) {
      mMapController.setZoomToSpan(max_lat-min_lat, max_lon-min_lon);
      setPositionAnimate((max_lat+min_lat)/2, (max_lon+min_lon)/2);
    }
  }
  @Override
  public void clearOrders() {
    mOrdersOverlay.clearOverlayItems();
  }

  ///////////////////////////////////////////////////////////////////
  // Set Zoom and center
  @Override
  public void setZoomToSpan(double minLat, double maxLat, double minLon, double maxLon) {
    if(mMapView.isShown()) {
      mMapController.setZoomToSpan((maxLat-minLat), (maxLon-minLon));
    }
    setPosition((maxLat+minLat)/2,(maxLon+minLon)/2);
  }

  /**
   * Watches touches without drawing anything. It stamps the touch time, keeps the
   * touch-in-progress flag, forwards down, move and up events to the touch listener, then passes
   * every event to the base overlay so map gestures keep working.
   */
  public class MyOverlay extends Overlay {
    public MyOverlay(MapController mapController) {
      super(mapController);
    }
    @Override
    public boolean onTouchEvent (MotionEvent event) {
      // The timestamp updates on every event, including pointer events that otherwise do nothing.
      timeTouch = SystemClock.elapsedRealtime();
      // Получаем действие
      int action = event.getAction() & MotionEvent.ACTION_MASK;
      int pointer_id = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
      int pointerCount = event.getPointerCount();
      switch (action){
        case MotionEvent.ACTION_DOWN:
          if(onTouchMapListener!=null) onTouchMapListener.onTouchDown();
          fTouch = true;
          break;
        case MotionEvent.ACTION_POINTER_DOWN:
          break;
        case MotionEvent.ACTION_MOVE:
          if(onTouchMapListener!=null) onTouchMapListener.onTouchMove();
          fTouch = true;
          break;
        case MotionEvent.ACTION_UP:
        // Cancel is handled like up, so the flag is cleared when a gesture is aborted too.
        case MotionEvent.ACTION_CANCEL:
          if(onTouchMapListener!=null) onTouchMapListener.onTouchUp();
          fTouch = false;
          break;
        case MotionEvent.ACTION_POINTER_UP:
          break;
      }

      return super.onTouchEvent(event);
    }
  }

}
