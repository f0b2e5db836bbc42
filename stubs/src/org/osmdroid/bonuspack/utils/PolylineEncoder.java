/*
 * Stand-in for osmbonuspack's PolylineEncoder (osmbonuspack is not on Maven Central): decodes the
 * encoded polyline (Google's format) that the dispatch server sends as an order's route.
 */
package org.osmdroid.bonuspack.utils;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class PolylineEncoder {

    /**
     * precision: 10 for 5 decimal digits (Google's format), 1 for 6 digits; a value v stands for
     * v * precision / 1E6 degrees. The callers pass hasAltitude false: two values a point.
     */
    public static ArrayList<GeoPoint> decode(String encodedPath, int precision, boolean hasAltitude) {
        double scale = precision / 1E6;
        ArrayList<GeoPoint> points = new ArrayList<>();
        int[] index = {0};
        long lat = 0, lng = 0;
        while (index[0] < encodedPath.length()) {
            lat += next(encodedPath, index);
            lng += next(encodedPath, index);
            points.add(new GeoPoint(lat * scale, lng * scale));
        }
        return points;
    }

    private static long next(String s, int[] index) {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = s.charAt(index[0]++) - 63;
            result |= (long) (b & 0x1f) << shift;
            shift += 5;
        } while (b >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
    }
}
