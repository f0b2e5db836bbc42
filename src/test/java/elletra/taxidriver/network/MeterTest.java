package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.dispatch.DispatchServer;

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
    private LocationManager lm;
    private ObjectPark park;
    private double la, lo; // a point inside park

    @Before
    public void start() throws Exception {
        server = DispatchServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The meter's state is static and would carry over from an earlier test.
        VarApplication.current_track = null;
        VarApplication.summary_track = null;
        VarApplication.gps_park_id = 0;
        VarApplication.lastOrder = null;
        NotificationService.TAXO_STATE = 0;
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        List<NameValuePair> code = new ArrayList<>();
        code.add(new BasicNameValuePair("driver_code", "123456789"));
        NetworkDCU.api("detect_server_by_driver_code", code);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationService.StartGPS();
        lm = (LocationManager) VarApplication.context.getSystemService(Context.LOCATION_SERVICE);
        park = VarApplication.getCityParks(VarApplication.cities.get(0).get_data("id", 0)).get(0);
        JSONArray ring = new JSONArray(park.getArea()).getJSONArray(0);
        for (int i = 0; i < ring.length(); i++) {
            la += ring.getJSONArray(i).getDouble(0) / ring.length();
            lo += ring.getJSONArray(i).getDouble(1) / ring.length();
        }
    }

    /** One second later, a fix at la, lo moving at speed m/s. */
    private void fix(double la, double lo, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(la);
        l.setLongitude(lo);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A ride at 60 km/h, back and forth 100 m inside the park, over 2.4 km. */
    private void ride() {
        for (int i = 1; i <= 25; i++) fix(la + (i % 2) * 0.0009, lo, 16.7f);
    }

    @Test
    public void rideCostsBoardingPlusKmBeyondFreePlusZone() {
        fix(la, lo, 0);
        NotificationService.TAXO_Start();
        ride();
        ObjectGPSTrack s = VarApplication.summary_track;
        ObjectTarifCost tc = VarApplication.current_tariff_cost;
        assertTrue(s.getDistance() > 2.3 && s.getDistance() < 2.5);
        assertEquals(s.getDistance(), s.getDistance_gorod(), 0.0001);
        // The park lies in a zone with a surcharge, which the trip picks up.
        double zone = Double.parseDouble(VarApplication.current_zone.getAdd_summ());
        assertEquals(tc.getPosadka_cost() + (s.getDistance() - tc.getFree_km()) * tc.getKm_cost() + zone, s.getSumTax(), 0.01);
    }

    @Test
    public void waitingPastFreeWaitCostsPerMinute() {
        fix(la, lo, 0);
        NotificationService.TAXO_Start();
        ObjectTarifCost tc = VarApplication.current_tariff_cost;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(tc.getFree_wait_time() + 120));
        ObjectGPSTrack s = VarApplication.summary_track;
        assertEquals(tc.getFree_wait_time() + 120, s.getWait_time());
        assertEquals(2 * tc.getWait_time_cost(), s.getWait_cost(), 0.01);
        assertEquals(tc.getPosadka_cost() + 2 * tc.getWait_time_cost(), s.getSumTax(), 0.01);
    }

    @Test
    public void fixInParkingSetsParkAndTariffCost() {
        fix(la + 1, lo + 1, 0);
        assertEquals(0, VarApplication.gps_park_id);
        ObjectTarifCost outside = VarApplication.current_tariff_cost;
        fix(la, lo, 0);
        assertEquals(park.getPark_id(), VarApplication.gps_park_id);
        assertEquals(park.getCity_id(), VarApplication.gps_city_id);
        assertNotEquals(outside.getId(), VarApplication.current_tariff_cost.getId());
    }

    @Test
    public void stopShowsReceiptWithFare() {
        fix(la, lo, 0);
        NotificationService.TAXO_Start();
        ride();
        activity.findViewById(R.id.btn_taxo_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ObjectGPSTrack c = VarApplication.check_track;
        String fare = "" + Math.round(c.getSumCost());
        assertEquals(0, NotificationService.TAXO_STATE);
        assertEquals(0, c.getSended());
        assertTrue(ActivityMain.holderCheck.isShow());
        assertEquals(fare, ((TextView) activity.findViewById(R.id.check_cost)).getText().toString());
        assertTrue(shadowOf(NotificationService.mTTS).getLastSpokenText().contains(fare));
    }

    @Test
    public void arriveWithAutoMeterKeepsRunningMeter() {
        fix(la, lo, 0);
        NotificationService.TAXO_Start();
        ObjectGPSTrack s = VarApplication.summary_track;
        VarApplication.ds_main_settings.saveStr("autotax", 1);
        VarApplication.ds_main_settings.saveStr("main_autotax", 1);
        VarApplication.lastOrder = new ObjectModel();
        VarApplication.lastOrder.set_data("id", 77);
        VarApplication.lastOrder.set_data("status_id", 4);
        activity.findViewById(R.id.btn_order_on_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, NotificationService.TAXO_STATE);
        assertEquals(s.getId(), VarApplication.summary_track.getId());
    }

    @Test
    public void finishedTrackReachesStandIn() throws Exception {
        fix(la, lo, 0);
        NotificationService.TAXO_Start();
        ride();
        NotificationService.TAXO_Stop();
        ObjectGPSTrack c = VarApplication.check_track;
        NotificationService.SendTrack(c);
        // The answer comes on the sending thread; NetworkDCC then deletes the local track.
        for (int i = 0; i < 100 && VarApplication.ds_track.getTrack("" + c.getId()) != null; i++) Thread.sleep(100);
        assertNull(VarApplication.ds_track.getTrack("" + c.getId()));
        JSONObject sent = null;
        synchronized (server.state) {
            JSONArray tracks = server.state.getJSONArray("tracks");
            for (int k = 0; k < tracks.length(); k++) {
                if (tracks.getJSONObject(k).optInt("track_id") == c.getId()) sent = tracks.getJSONObject(k);
            }
        }
        assertEquals(c.getDistance(), sent.getDouble("distance"), 0.001);
        assertTrue(sent.getJSONArray("points").length() > 20);
    }
}
