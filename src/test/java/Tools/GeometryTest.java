/*
 * Checks Geometry.findParkingByGeo against two parkings with closed contours, the first having an
 * inner cut-out. A hit returns the parking id, and a miss returns "0".
 */
package Tools;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Автовстановка в очередь: стоянка по координатам водителя (ServiceUpdates). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeometryTest {

	// Квадрат 0..10 с вырезанным внутренним квадратом 4..6; замкнутые контуры.
	private static final String PARKINGS = "[{\"id\":\"7\",\"g\":\"[[\\\"[0,0]\\\",\\\"[10,0]\\\",\\\"[10,10]\\\",\\\"[0,10]\\\",\\\"[0,0]\\\"],"
			+ "[\\\"[4,4]\\\",\\\"[6,4]\\\",\\\"[6,6]\\\",\\\"[4,6]\\\",\\\"[4,4]\\\"]]\"},"
			+ "{\"id\":\"9\",\"g\":\"[[\\\"[20,20]\\\",\\\"[30,20]\\\",\\\"[30,30]\\\",\\\"[20,30]\\\",\\\"[20,20]\\\"]]\"}]";

	@Test
	public void findParkingByGeo_pointInOuterButNotInnerPolygon() throws Exception {
		JSONArray parkings = new JSONArray(PARKINGS);
		// [2,3] lies in the outer square of parking 7 and outside its inner square.
		assertEquals("7", Geometry.findParkingByGeo("[2,3]", parkings));
		// [5,5] falls in the cut-out 4..6, so no parking matches.
		assertEquals("0", Geometry.findParkingByGeo("[5,5]", parkings));
		// [25,21] lies inside the square 20..30 of parking 9.
		assertEquals("9", Geometry.findParkingByGeo("[25,21]", parkings));
		// [15,15] lies between the two parkings.
		assertEquals("0", Geometry.findParkingByGeo("[15,15]", parkings));
	}
}
