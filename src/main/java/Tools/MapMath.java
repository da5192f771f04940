/*
 * Geographic and planar helpers over MapPoint. getBearingAndDistance computes a rhumb-line
 * (constant-heading) course and length between two points using Mercator latitude, and MapBase
 * uses it for its heading. The remaining methods treat a MapPoint as a plain 2D vector of (lat,
 * lon) degrees.
 */
package Tools;

public class MapMath {

	private static final double PI = Math.PI;
    
    // Азимут (в градусах) и расстояние (в метрах) между двумя точками.
    public static double[] getBearingAndDistance(MapPoint g1, MapPoint g2) {
        double[] res = new double[2];

        double Lat1, Long1, Lat2, Long2;
        double dist, dphi, q, dlong_W, dlong_E, tc;

        Lat1 = g1.getLat() * PI / 180;
        Lat2 = g2.getLat() * PI / 180;
        // Longitudes are negated so west counts as positive; dlong_W and dlong_E below are the
        // westward and eastward differences reduced to [0, 2π).
        Long1 = -1 * g1.getLon() * PI / 180;
        Long2 = -1 * g2.getLon() * PI / 180;

        dlong_W = Long2 - Long1 - 2 * PI * Math.floor((Long2 - Long1) / (2 * PI));
        dlong_E = Long1 - Long2 - 2 * PI * Math.floor((Long1 - Long2) / (2 * PI));

        // Difference in Mercator-projected latitude; q is the ratio of true latitude change to it,
        // or cos(latitude) on an east-west course, where that ratio would be 0/0.
        dphi = Math.log(Math.tan((Lat2 / 2) + (PI / 4)) / Math.tan((Lat1 / 2) + (PI / 4)));

        if (Math.abs(Lat2 - Lat1) < 1.0E-8f) {
            //check for E-W along lat
            q = Math.cos(Lat1);
        } else {
            q = ((Lat2 - Lat1) / dphi);
        }

        if (dlong_W < dlong_E) {
            // route Long1 -> Long2 is shorter
            dlong_W *= -1;
            int mSign = (dlong_W >= 0) ? 1 : -1;
            if (Math.abs(dlong_W) >= Math.abs(dphi)) {
                tc = mSign * (PI / 2) - Math.atan(dphi / dlong_W);
            } else {
                if (dphi > 0) {
                    tc = Math.atan(dlong_W / dphi);
                } else {
                    if (-1 * dlong_W >= 0) tc = PI + Math.atan(dlong_W / dphi);
                    else tc = -1 * PI + Math.atan(dlong_W / dphi);
                }
            }
            dist = Math.sqrt((dlong_W) * (dlong_W) * (q * q) + ((Lat2 - Lat1) * (Lat2 - Lat1)));

        } else {
            // route Long2 -> Long1 is shorter
            int mSign = (dlong_W >= 0) ? 1 : -1;
            if (Math.abs(dlong_E) >= Math.abs(dphi)) {
                tc = mSign * (PI / 2) - Math.atan(dphi / dlong_E);
            } else {
                if (dphi > 0) {
                    tc = Math.atan(dlong_E / dphi);
                } else {
                    if (dlong_E >= 0) tc = PI + Math.atan(dlong_E / dphi);
                    else tc = -1 * PI + Math.atan(dlong_E / dphi);
                }
            }
            dist = Math.sqrt((dlong_E) * (dlong_E) * (q * q) + ((Lat2 - Lat1) * (Lat2 - Lat1)));
        }

        // The bearing is normalised to [0, 2π) and then converted to degrees, and the radian
        // length times 6372795 m gives meters. Example: (0,0) to (1,0) has zero longitude
        // difference and dphi ≈ 0.017454, so tc = atan(0) = 0, the bearing is 0 and the distance
        // is 0.017453 × 6372795 ≈ 111226 m.
        tc = tc - 2 * PI * Math.floor(tc / (2 * PI));
        double tcdeg = 180 * tc / PI;
        double distm = (dist * 6372795);

        res[0] = tcdeg;
        res[1] = distm;
        return res;
    }

    /**
     * Plain Euclidean distance in degrees, not meters.
     */
    public static double getDistance(MapPoint point1, MapPoint point2) {
        double x = point2.getLat() - point1.getLat();
        double y = point2.getLon() - point1.getLon();
        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public static double getLength(MapPoint point) {
        double lat = point.getLat();
        double lon = point.getLon();
        return Math.sqrt(Math.pow(lat, 2) +  Math.pow(lon, 2));
    }

    public static MapPoint getMult(MapPoint a, double b) {
        return new MapPoint(a.getLat() * b, a.getLon() * b);
    }

    /**
     * A zero-length point divides by zero here, giving NaN components.
     */
    public static MapPoint getNormalize(MapPoint a) {
        return getMult(a, (double)1/getLength(a));
    }

    public static double getDot(MapPoint a, MapPoint b) {
        return a.getLat() * b.getLat() + a.getLon() * b.getLon();
    }

    /**
     * Angle in radians between the two vectors; unlike the other helpers, this is an instance
     * method.
     */
    public double getAngle(MapPoint a, MapPoint b) {
       return Math.acos(getDot(getNormalize(a), getNormalize(b)));
    }
}
