package elletra.taxidriver.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Tiles overlay for Yandex tiles. Yandex draws its tiles in elliptical Mercator (EPSG:3395) while
 * the map is spherical Mercator, so each tile is moved north/south to where its places belong.
 */
public class YandexTilesOverlay extends TilesOverlay {

    // first eccentricity of the WGS84 ellipsoid
    private static final double E = 0.0818191908426;

    public YandexTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
        super(aTileProvider, aContext);
    }

    @Override
    protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
        Projection pj = getProjection();
        int dy = 0;
        if (pj != null) {
            IGeoPoint center = pj.fromPixels(tileRect.centerX(), tileRect.centerY());
            // The Yandex picture at this spot shows the place whose elliptical y is this spot's y.
            double lat = ellipticalLatitude(sphericalY(center.getLatitude()));
            Point p = pj.toPixels(new GeoPoint(lat, center.getLongitude()), null);
            dy = p.y - tileRect.centerY();
        }
        tileRect.offset(0, dy);
        super.onTileReadyToDraw(c, currentMapTile, tileRect);
        tileRect.offset(0, -dy);
    }

    private static double sphericalY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    /** The latitude whose elliptical Mercator y is y. */
    private static double ellipticalLatitude(double y) {
        double phi = 2 * Math.atan(Math.exp(y)) - Math.PI / 2;
        for (int i = 0; i < 8; i++) {
            double es = E * Math.sin(phi);
            phi = 2 * Math.atan(Math.exp(y) * Math.pow((1 + es) / (1 - es), E / 2)) - Math.PI / 2;
        }
        return Math.toDegrees(phi);
    }
}
