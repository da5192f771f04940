/*
 * Finds which parking zone, if any, contains a point given as "[x,y]" text. Each zone is a JSON
 * object whose "id" names it and whose "g" holds JSON text for an array of an outer polygon and an
 * optional inner polygon; a point counts only if it lies in the outer one and not in the inner
 * one. findParkingByGeo and findParkingByGeoExcept walk the zones in order and call
 * isPointInPolygon. That method parses vertices with the coordinate helpers, checks vertices and
 * horizontal edges for boundary hits, then counts ray crossings.
 */
package Tools;

import org.json.JSONArray;
import org.json.JSONException;

public class Geometry {
	
	 /**
	  * Returns true for points inside or on the boundary by casting a ray toward larger x and
	  * counting edge crossings; an odd count means inside.
	  */
	 static Boolean isPointInPolygon(String _point, JSONArray _polygon) {
			Integer poligon_length = _polygon.length();
			// An empty polygon contains nothing.
			if (poligon_length < 1) {return false;}
		    Double xIntersection = 0d;
		    
		    Double[] point = pointStringToCoordinates(_point);
		    Double[][] poligon = new Double[poligon_length][2];
		    
		    if (point == null) {return false;}
		    
		    for (int j = 0; j < poligon_length; j++) {
		    	try {
					// Each vertex is the string form of one array element, parsed per coordinate;
					// a missing or non-numeric coordinate gives null and the whole test returns
					// false.
					poligon[j][0] = pointStringToCoordinates2(_polygon.getString(j), 0);
			    	poligon[j][1] = pointStringToCoordinates2(_polygon.getString(j), 1);
				} catch (JSONException e) {}
		    	if (poligon[j][0] == null || poligon[j][1] == null) {return false;}
		    }

		    
		    Double x = point[0];
		    Double y = point[1];
		    
		    // An exact vertex match counts as inside before any crossing is counted.
		    if (pointOnVertex(point, poligon)) return true;
		    
		    Integer intersections = 0;
		    Integer poligon_lenght = poligon.length;

		    // Only consecutive vertices form edges, so the edge from the last vertex back to the
		    // first is tested only when the array repeats the first vertex at its end.
		    for (int i = 1; i < poligon_lenght; i++) {
		    	
		        Double[] vertex1 = poligon[i - 1];
		        Double[] vertex2 = poligon[i];        

		        // A point strictly inside a horizontal edge at its own height lies on the
		        // boundary.
		        if (vertex1[1].doubleValue() == vertex2[1].doubleValue() && vertex1[1].doubleValue() == y.doubleValue() && x > Math.min(vertex1[0], vertex2[0]) && x < Math.max(vertex1[0], vertex2[0])) {
		                return true;
		        }

		        // The y range includes each edge's upper end and excludes its lower end;
		        // horizontal edges are left out because they would divide by zero below.
		        if (y > Math.min(vertex1[1], vertex2[1]) && y <= Math.max(vertex1[1], vertex2[1]) && x <= Math.max(vertex1[0], vertex2[0]) && vertex1[1].doubleValue() != vertex2[1].doubleValue()) { 
		            
		        	// Linear interpolation of the edge's x at height y. For vertices
		        	// (0,0),(10,0),(10,10),(0,10),(0,0) and point (5,5), only edge (10,0)-(10,10)
		        	// passes, with xIntersection 10 not below 5, giving one crossing, so the
		        	// result is true.
		        	xIntersection = (y - vertex1[1]) * (vertex2[0] - vertex1[0]) / (vertex2[1] - vertex1[1]) + vertex1[0];

		            if (xIntersection.doubleValue() == x.doubleValue()) {
		                    return true;
		            }

		            // A vertical edge is counted whenever the range test above passes, since its
		            // intersection is its own x.
		            if (vertex1[0].doubleValue() == vertex2[0].doubleValue() || x <= xIntersection) {
		                intersections++;
		            }
		        }
		    } 

		    return (0 != intersections % 2) ? true : false;
		}
		


	 /**
	  * Compares through Double.toString, so coordinates parsed from "1" and "1.0" both read "1.0"
	  * and match, while any numeric difference fails.
	  */
	 static boolean pointOnVertex(Double[] point1,Double[][] vertices){
		 boolean onVertex  = true;
				 
			 for (Double[] doubles : vertices) {
					String x1 = point1[0].toString();
					String y1 = point1[1].toString();
					String x2 = doubles[0].toString();
					String y2 = doubles[1].toString();
				    if (x1.equals(x2) && y1.equals(y2)) {
				    	return onVertex;
				    }
				}
			 	onVertex  = false;
		    return onVertex;
		}

	 	/**
	 	 * Strips brackets and splits on commas. Fewer than two parts, a non-number or null input
	 	 * throws rather than returning null, and parts past the second are left null.
	 	 */
	 	static Double[] pointStringToCoordinates(String pointString) {
            pointString = pointString.replace("[", "").replace("]", "");
            String[] pp = pointString.split(",");
            Double[] tt = new Double[pp.length];
            
            tt[0] = Double.valueOf(pp[0]);
            tt[1] = Double.valueOf(pp[1]);
            
            return tt;
		}
		
	 	/**
	 	 * Lenient variant that returns null instead of throwing when the coordinate at coordNum is
	 	 * missing or not a number.
	 	 */
	 	static Double pointStringToCoordinates2(String pointString, Integer coordNum) {
            Double tt = null;
            String[] pp;
            pointString = pointString.replace("[", "").replace("]", "");
            try {
                pp = pointString.split(",");
            	tt = Double.valueOf(pp[coordNum]);
			} catch (Exception e) {}
            return tt;
		}
		
		/**
		 * Returns the id of the first zone in array order whose outer polygon contains the point
		 * and whose inner polygon does not; otherwise "0". Zones whose g is empty or "null", or
		 * that raise JSON errors, are skipped, and a polygon of fewer than two vertices is never
		 * tested, so such an outer one never matches and such an inner one never excludes.
		 */
		public static String findParkingByGeo(String _point,JSONArray parkings) {
			String parking_id = "0";
			if (parkings == null || _point == null) return parking_id;
			
			JSONArray parking_item = new JSONArray();
			Integer parking_lenght = parkings.length();
			
			if (parking_lenght < 1) return parking_id;
			JSONArray poligon_gauge = new JSONArray();
			JSONArray poligon_nogauge = new JSONArray();
			
			for (int i = 0; i < parking_lenght; i++) {
				 parking_item = new JSONArray();
				 poligon_gauge = new JSONArray();
				 poligon_nogauge = new JSONArray();
				try {
	                String tt = parkings.getJSONObject(i).getString("id");
	                parking_id = tt;
			           		tt = parkings.getJSONObject(i).getString("g");
			           		
			           		if (tt != null && !tt.equals("") && !tt.equals("null")) {
			           			parking_item = new JSONArray(tt);
				           		poligon_gauge = parking_item.getJSONArray(0);
				           		if (parking_item.length() > 1) {
				           		poligon_nogauge = parking_item.getJSONArray(1); 
				           		}
				           	}
				           	else continue;
				} catch (JSONException e) {e.printStackTrace();continue;}
			          			if (poligon_gauge.length() > 1 && isPointInPolygon(_point, poligon_gauge)) {
			          				if (poligon_nogauge.length() > 1 && isPointInPolygon(_point, poligon_nogauge)) {
			          					// point lies in the excluded inner polygon
			          				} else {
			          					return parking_id;
			          				}
			          			}
			   
			}
			// parking_id still holds the last id read, so it is reset to signal no match.
			parking_id = "0";
			return parking_id;
		}
		
	
	/**
	 * Same walk as findParkingByGeo, but a containing zone is returned only if its id equals the
	 * "zone" value of some entry in except_parkings; other containing zones are passed over and
	 * the search continues. except_parkings must be non-null once the point falls in a zone.
	 */
	public static String findParkingByGeoExcept(String _point,JSONArray parkings, JSONArray except_parkings) {
		String parking_id = "0";
		if (parkings == null || _point == null) return parking_id;
		
		JSONArray parking_item = new JSONArray();
		Integer parking_lenght = parkings.length();
		
		if (parking_lenght < 1) return parking_id;
		JSONArray poligon_gauge = new JSONArray();
		JSONArray poligon_nogauge = new JSONArray();
		
		for (int i = 0; i < parking_lenght; i++) {
			 parking_item = new JSONArray();
			 poligon_gauge = new JSONArray();
			 poligon_nogauge = new JSONArray();
			Boolean is_except = false;
			try {
                String tt = parkings.getJSONObject(i).getString("id");
                parking_id = tt;
		           		tt = parkings.getJSONObject(i).getString("g");
		           		
		           		if (tt != null && !tt.equals("") && !tt.equals("null")) {
		           			parking_item = new JSONArray(tt);
		           			if (parking_item != null) {
			           		poligon_gauge = parking_item.getJSONArray(0);
			           		if (parking_item.length() > 1) {
			           		poligon_nogauge = parking_item.getJSONArray(1); 
			           		}
			           		}
			           	}
			           	else continue;
			} catch (JSONException e) {e.printStackTrace();continue;}
		          			if (poligon_gauge.length() > 1 && isPointInPolygon(_point, poligon_gauge)) {
		          				if (poligon_nogauge.length() > 1 && isPointInPolygon(_point, poligon_nogauge)) {
		          					// point lies in the excluded inner polygon
		          				} else {
		          					for (int x = 0; x < except_parkings.length(); x++){
		          						try {
				          				// An entry without a zone key is printed and skipped; the
				          				// remaining entries are still checked.
				          				if (parking_id.equals(except_parkings.getJSONObject(x).getString("zone"))) {
				          					is_except = true;
				          				}
		          						} catch (JSONException e) {e.printStackTrace();};
				          			}
		          					
		          					if (is_except == true)
		          						return parking_id;
		          					else continue;
		          				}
		          			}
		   
		}
		parking_id = "0";
		return parking_id;
	}
}
