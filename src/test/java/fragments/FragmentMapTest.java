/*
 * Checks that tapping an order's marker on the map opens that order's card, once on the default
 * Yandex map and once on osmdroid. The osmdroid map is chosen through the MultiMapLayerName
 * preference before sign-in. Each test waits until the overlay at index 2 holds four markers,
 * shows the orders, and converts the airport order's coordinates (55.9726, 37.4146) to view
 * pixels. It then taps that point with touch and accepts the order from the card. The
 * ZoomButtonsWithoutLayout shadow is applied only to the osmdroid test.
 */
package fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.R;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedOverlay;

import host.AppHost;
import host.ParkingSteps;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/** Заказы на карте: значки заказов, нажатие на значок открывает карточку заказа. */
@RunWith(RobolectricTestRunner.class)
public class FragmentMapTest {
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * A tap is a DOWN and an UP at the same point sharing one downTime, with the UP event 50 ms
	 * later. The 300 ms settle lets the map's touch handling and any dialog it opens run before
	 * the caller asserts.
	 */
	private void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.settle(300);
	}

	@Test
	public void orderMarkerOpensOrderCard() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Заказы на карте");
		MapView map = ParkingSteps.find(host.current().findViewById(R.id.mapcontainer), MapView.class);
		// свободные и биржевые заказы с координатами: 1001, 1002, 1007, 1005
		assertTrue(host.until(() -> map.getMapController().getOverlayManager().getOverlays().get(2).getOverlayItems().size() == 4, 10000));
		ParkingSteps.menu(host, R.id.menu_show_orders);
		// значок заказа 1007 из аэропорта: остальные в центре города
		ScreenPoint p = map.getMapController().getScreenPoint(new GeoPoint(55.9726, 37.4146));
		touch(map, p.getX(), p.getY());
		// The screen text is the failure message, so a miss shows what was on screen instead of
		// the card.
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Принять заказ"), 5000));
		ParkingSteps.row(host, "Принять заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 5000));
		assertTrue(host.screen().contains("Заказ №1007"));
	}

	/** Кнопки масштаба Android (их берёт osmdroid) под Robolectric без своей разметки: включение кнопок пропускаем. */
	@Implements(ZoomButtonsController.class)
	public static class ZoomButtonsWithoutLayout {
		/**
		 * Both setters do nothing, so osmdroid can enable its zoom buttons even though the buttons
		 * have no layout under Robolectric.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	@Test
	@Config(shadows = ZoomButtonsWithoutLayout.class)
	public void osmOrderMarkerOpensOrderCard() {
		// commit writes synchronously, so the preference is in place before sign-in builds the map
		// container with the osmdroid view.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("MultiMapLayerName", "osmmap_scheme1").commit();
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Заказы на карте");
		org.osmdroid.views.MapView map = ParkingSteps.find(host.current().findViewById(R.id.mapcontainer), org.osmdroid.views.MapView.class);
		// The overlay is cast to ItemizedOverlay so that its marker count can be polled.
		ItemizedOverlay<?> orders = (ItemizedOverlay<?>) map.getOverlays().get(2);
		assertTrue(host.until(() -> orders.size() == 4, 10000));
		ParkingSteps.menu(host, R.id.menu_show_orders);
		// переход карты к заказам
		ParkingSteps.frames(host);
		Projection pj = map.getProjection();
		Point pt = pj.toPixels(new org.osmdroid.util.GeoPoint(55.9726, 37.4146), null);
		Rect r = pj.getIntrinsicScreenRect();
		// Guards the tap below: the airport order must be inside the visible area.
		assertTrue(r.contains(pt.x, pt.y));
		// значок стоит над своей точкой
		touch(map, pt.x - r.left, pt.y - r.top - 4);
		// Advances the main looper 400 ms past the tap, so delayed tap handling runs before the
		// card is awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Принять заказ"), 5000));
		ParkingSteps.row(host, "Принять заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 5000));
		assertTrue(host.screen().contains("Заказ №1007"));
	}
}
