/*
 * Feeds orders, given as JSON strings through ObjectModel.add_json_str, into
 * ActivityMain.holderMap.update_order. It then walks the osmdroid MapView's overlays to see which
 * Polylines were drawn. The first test builds ActivityMain directly after starting a
 * DispatchServer and checks the points decoded from route_geometry. The second logs in and gives a
 * GPS fix first, then checks that before_geometry is drawn as its own line ahead of the ride.
 */
package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * An order's route (job 10): the encoded route_geometry the server sends is drawn on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderMapRouteTest {

    @After
    public void close() throws Exception {
        AppSession.close();
    }

    @Test
    public void orderRouteLandsOnTheMap() {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        // setup() drives the activity through create, start, resume and visible, so its views,
        // R.id.map among them, exist once it returns.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        // Google's encoded polyline of (38.5,-120.2), (40.7,-120.95), (43.252,-126.453).
        ObjectModel order = new ObjectModel();
        // This order has route_geometry but no before_geometry, so a single three-point line is
        // expected.
        order.add_json_str("{\"id\":\"7\",\"status_id\":\"3\",\"la\":\"38.5\",\"lo\":\"-120.2\","
                + "\"la2\":\"43.252\",\"lo2\":\"-126.453\",\"la3\":\"0\",\"la4\":\"0\",\"la5\":\"0\","
                + "\"route_geometry\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}");
        ActivityMain.holderMap.update_order(order);

        Polyline route = null;
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.map)).getOverlays()) {
            // Other overlays may sit on the map, so the route is taken to be a Polyline with
            // exactly three points, the number the encoded string holds. If several match, the
            // last one in overlay order wins.
            if (overlay instanceof Polyline && ((Polyline) overlay).getPoints().size() == 3) {
                route = (Polyline) overlay;
            }
        }
        assertNotNull(route);
        List<GeoPoint> points = route.getPoints();
        // The 1e-6 tolerance allows for double arithmetic in decoding. Google's encoding stores
        // coordinates at 1e-5 precision, so a value such as -120.95 comes back within it.
        assertEquals(38.5, points.get(0).getLatitude(), 1e-6);
        assertEquals(-120.95, points.get(1).getLongitude(), 1e-6);
        assertEquals(43.252, points.get(2).getLatitude(), 1e-6);
        assertEquals(-126.453, points.get(2).getLongitude(), 1e-6);
    }

    @Test
    public void routeToThePickupStaysBesideTheRide() throws Exception {
        ActivityMain activity = AppSession.login();
        // The fix is near the pickup, and the wait below makes sure the service has a last
        // location before the order arrives.
        AppSession.fix(38.4, -120.1, 0);
        AppSession.waitFor(() -> NotificationService.gpsLastLocation != null);

        // Before the pickup (status 3): the way to the client, two points, and the ride, three.
        ObjectModel order = new ObjectModel();
        order.add_json_str("{\"id\":\"8\",\"status_id\":\"3\",\"la\":\"38.5\",\"lo\":\"-120.2\","
                + "\"la2\":\"43.252\",\"lo2\":\"-126.453\",\"la3\":\"0\",\"la4\":\"0\",\"la5\":\"0\","
                + "\"before_geometry\":\"_p~iF~ps|U_ulLnnqC\",\"route_geometry\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}");
        ActivityMain.holderMap.update_order(order);

        // Gathers the point count of every Polyline in overlay order.
        List<Integer> drawn = new ArrayList<>();
        for (Overlay overlay : ((MapView) activity.findViewById(R.id.map)).getOverlays()) {
            if (overlay instanceof Polyline) drawn.add(((Polyline) overlay).getPoints().size());
        }
        // List.of(2, 3) demands exactly two lines, the two-point leg first and the three-point
        // ride second. An extra line or a swapped order fails.
        assertEquals(List.of(2, 3), drawn);
    }
}
