/*
 * Tests the fare the meter computes from GPS fixes fed through AppSession.fix. It covers distance
 * and zone charges, waiting time, the parking and tariff cost found from a position, and the
 * receipt after stop. It also checks that a running meter survives an order's arrival and that a
 * finished track is uploaded to the DispatchServer. Before each test, start logs in and works out
 * a point inside the first parking of the first city, and the fare checks compare the track's
 * totals with formulas built from the current ObjectTarifCost.
 */
package elletra.taxidriver.network;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/**
 * The taxi meter (jobs 21, 24, 51) with fixes fed through the location shadow after a login at
 * the stand-in: fare by road and by waiting, the parking that GPS finds, the receipt, sending.
 */
@RunWith(RobolectricTestRunner.class)
// Conscrypt as the first provider breaks the stand-in's JDK TLS server in this JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MeterTest {

    private DispatchServer server;
    private ActivityMain activity;
    private ObjectPark park;
    /**
     * Both start at zero and are summed up to the mean of the park ring's points in start.
     */
    private double la, lo; // a point inside park

    @Before
    public void start() throws Exception {
        activity = AppSession.login();
        server = AppSession.server;
        // Takes the first parking of the first city; the tests need its area to be non-empty.
        park = VarApplication.getCityParks(VarApplication.cities.get(0).get_data("id", 0)).get(0);
        // The area parses as a JSON array of rings; only the first ring is averaged, each point
        // read as [latitude, longitude].
        JSONArray ring = new JSONArray(park.getArea()).getJSONArray(0);
        for (int i = 0; i < ring.length(); i++) {
            // Dividing each coordinate by the ring length before adding yields the mean: points
            // (1,2) and (3,4) give (2,3).
            la += ring.getJSONArray(i).getDouble(0) / ring.length();
            lo += ring.getJSONArray(i).getDouble(1) / ring.length();
        }
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    /** A ride at 60 km/h, back and forth 100 m inside the park, over 2.4 km. */
    private void ride() {
        // Odd i adds 0.0009 degrees of latitude, about 100 m, and even i returns, at a speed of
        // 16.7 m/s, which is about 60 km/h.
        for (int i = 1; i <= 25; i++) AppSession.fix(la + (i % 2) * 0.0009, lo, 16.7f);
    }

    @Test
    public void rideCostsBoardingPlusKmBeyondFreePlusZone() throws Exception {
        AppSession.fix(la, lo, 0);
        // Offers are closed and start is tapped through AppSession before the ride.
        AppSession.closeOffers();
        AppSession.tap(R.id.btn_taxo_start);
        ride();
        ObjectGPSTrack s = VarApplication.summary_track;
        ObjectTarifCost tc = VarApplication.current_tariff_cost;
        // The distance must fall between 2.3 and 2.5 km, all of it counted as city distance.
        assertTrue(s.getDistance() > 2.3 && s.getDistance() < 2.5);
        assertEquals(s.getDistance(), s.getDistance_gorod(), 0.0001);
        // The park lies in a zone with a surcharge, which the trip picks up.
        double zone = Double.parseDouble(VarApplication.current_zone.getAdd_summ());
        // Boarding plus the km past the free km at the km price, plus the zone surcharge: boarding
        // 100, free 2, 2.4 km at 20 and surcharge 50 give 100 + 0.4 * 20 + 50 = 158.
        assertEquals(tc.getPosadka_cost() + (s.getDistance() - tc.getFree_km()) * tc.getKm_cost() + zone, s.getSumTax(), 0.01);
    }

    @Test
    public void waitingPastFreeWaitCostsPerMinute() throws Exception {
        AppSession.fix(la, lo, 0);
        activity.findViewById(R.id.btn_taxo_start).performClick();
        ObjectTarifCost tc = VarApplication.current_tariff_cost;
        // Advances the main looper's clock by the free wait plus 120 seconds with no fixes, so the
        // car stands still.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(tc.getFree_wait_time() + 120));
        ObjectGPSTrack s = VarApplication.summary_track;
        assertEquals(tc.getFree_wait_time() + 120, s.getWait_time());
        // The 120 seconds past the free time bill as two minutes at the wait price, added only to
        // boarding since nothing was driven.
        assertEquals(2 * tc.getWait_time_cost(), s.getWait_cost(), 0.01);
        assertEquals(tc.getPosadka_cost() + 2 * tc.getWait_time_cost(), s.getSumTax(), 0.01);
    }

    @Test
    public void fixInParkingSetsParkAndTariffCost() throws Exception {
        // A point one degree away in each direction lies outside the park, so gps_park_id is 0,
        // and the cost found there is kept for comparison.
        AppSession.fix(la + 1, lo + 1, 0);
        assertEquals(0, VarApplication.gps_park_id);
        ObjectTarifCost outside = VarApplication.current_tariff_cost;
        AppSession.fix(la, lo, 0);
        assertEquals(park.getPark_id(), VarApplication.gps_park_id);
        assertEquals(park.getCity_id(), VarApplication.gps_city_id);
        // Inside the park a different tariff cost must be chosen.
        assertNotEquals(outside.getId(), VarApplication.current_tariff_cost.getId());
    }

    @Test
    public void stopShowsReceiptWithFare() throws Exception {
        AppSession.fix(la, lo, 0);
        activity.findViewById(R.id.btn_taxo_start).performClick();
        ride();
        activity.findViewById(R.id.btn_taxo_stop).performClick();
        // Idles the main looper so the UI work posted by stop, including the receipt and speech,
        // has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ObjectGPSTrack c = VarApplication.check_track;
        // The receipt shows the sum rounded to whole units, and the spoken text must contain the
        // same number.
        String fare = "" + Math.round(c.getSumCost());
        assertEquals(0, NotificationService.TAXO_STATE);
        // A sent flag of 0 means the track has not been uploaded yet.
        assertEquals(0, c.getSended());
        assertTrue(ActivityMain.holderCheck.isShow());
        assertEquals(fare, ((TextView) activity.findViewById(R.id.check_cost)).getText().toString());
        assertTrue(shadowOf(NotificationService.mTTS).getLastSpokenText().contains(fare));
    }

    @Test
    public void arriveWithAutoMeterKeepsRunningMeter() throws Exception {
        AppSession.fix(la, lo, 0);
        activity.findViewById(R.id.btn_taxo_start).performClick();
        ObjectGPSTrack s = VarApplication.summary_track;
        SocketSide.get().offerOrder(new JSONObject("{\"id\":77,\"car_id\":" + VarApplication.ds_main_settings.getConf("car_id", 0) + ",\"adres\":\"Ленина 1\",\"la\":\"55.75\",\"lo\":\"37.61\",\"cost\":\"300\"}"));
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 77);
        activity.findViewById(R.id.btn_order_accept_2).performClick();
        waitFor(() -> VarApplication.lastOrder.get_data("status_id", 0) == 4);
        activity.findViewById(R.id.btn_order_on_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // TAXO_STATE stays 1 and the summary track keeps its id, so arriving did not restart the
        // meter.
        assertEquals(1, NotificationService.TAXO_STATE);
        assertEquals(s.getId(), VarApplication.summary_track.getId());
    }

    @Test
    public void finishedTrackReachesStandIn() throws Exception {
        AppSession.fix(la, lo, 0);
        activity.findViewById(R.id.btn_taxo_start).performClick();
        ride();
        activity.findViewById(R.id.btn_taxo_stop).performClick();
        ObjectGPSTrack c = VarApplication.check_track;
        // The main timer's next upload; the answer comes on the sending thread, then the local track goes.
        activity.send_track = activity.send_track_sec;
        waitFor(() -> VarApplication.ds_track.getTrack("" + c.getId()) == null);
        assertNull(VarApplication.ds_track.getTrack("" + c.getId()));
        JSONObject sent = null;
        synchronized (server.state) {
            JSONArray tracks = server.state.getJSONArray("tracks");
            for (int k = 0; k < tracks.length(); k++) {
                // Matches the uploaded track by track_id; the reads below need a match to exist.
                if (tracks.getJSONObject(k).optInt("track_id") == c.getId()) sent = tracks.getJSONObject(k);
            }
        }
        assertEquals(c.getDistance(), sent.getDouble("distance"), 0.001);
        // More than 20 points shows the ride's fixes were sent, not just the ends.
        assertTrue(sent.getJSONArray("points").length() > 20);
    }

    @Test
    public void streetFareRunsOnWhenOrderIsOfferedAndStopsWithItsCompletion() throws Exception {
        activity.findViewById(R.id.btn_taxo_start).performClick();
        ObjectGPSTrack s = VarApplication.summary_track;
        // A cash order: its cashless part comes empty, and the receipt counts it as none.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":821,\"car_id\":" + VarApplication.ds_main_settings.getConf("car_id", 0) + ",\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"300\",\"cost_bn\":\"\"}"));
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 821);
        ObjectModel order = VarApplication.lastOrder;
        // Wait time before idling; five idle seconds later it must have grown by at least five,
        // with the same track object still in place.
        long waited = s.getWait_time();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, NotificationService.TAXO_STATE);
        assertSame(s, VarApplication.summary_track);
        assertTrue(s.getWait_time() >= waited + 5);

        // Only the accept is awaited; the later buttons are clicked back to back on the same
        // order.
        activity.findViewById(R.id.btn_order_accept_1).performClick();
        waitFor(() -> order.get_data("rx_accept", 0) == 1);
        activity.findViewById(R.id.btn_order_on_place).performClick();
        activity.findViewById(R.id.btn_order_ride).performClick();
        activity.findViewById(R.id.btn_order_ok).performClick();
        // Completing the order stops the meter, moves the same track to check_track, and sets the
        // order as check_order.
        assertEquals(0, NotificationService.TAXO_STATE);
        assertEquals(s.getId(), VarApplication.check_track.getId());
        assertSame(order, VarApplication.check_order);
        assertTrue(ActivityMain.holderCheck.isShow());
    }
}
