package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/** Job 4 (log in with a driver code) and job 51 (track upload) against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispatchCallsTest {

    private DispatchServer server;
    private ActivityMain main;

    @Before
    public void freshInstall() {
        // Statics outlive a test; a new process has no context and no main timer yet.
        VarApplication.context = null;
        if (VarApplication.main_timer != null) VarApplication.main_timer.cancel();
        VarApplication.main_timer = null;
        server = DispatchServer.start();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeLink() {
        Robolectric.buildService(NotificationService.class).destroy();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private void enterCode(String code) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        ((EditText) main.findViewById(R.id.editElletraCode)).setText(code);
        main.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driverCodeLogsInAndStoresDriver() throws Exception {
        enterCode("123456789");

        JSONObject driver;
        synchronized (server.state) {
            driver = new JSONObject(server.state.getJSONObject("driver").toString());
        }
        assertEquals("1", VarApplication.ds_main_settings.getConf("authorized", ""));
        assertEquals(driver.getString("client_key"), VarApplication.ds_main_settings.getConf("client_key", ""));
        assertEquals(driver.getString("nickname"), VarApplication.ds_main_settings.getConf("nickname", ""));
        assertEquals(driver.getString("last_car_id"), VarApplication.ds_main_settings.getConf("car_id", ""));
        assertEquals("9096", VarApplication.ds_main_settings.getConf("udp_port", ""));
        assertEquals(driver.getJSONArray("cars").length(), VarApplication.carList.size());
        // ABR_DriverGet shows the menu button and the meter.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_menu).getVisibility());
        assertTrue(ActivityMain.holderTaxometer.isShow());
    }

    @Test
    public void unknownCodeShowsServerError() {
        enterCode("987654321");

        assertEquals("", VarApplication.ds_main_settings.getConf("host", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
        assertEquals("Ошибка 2 Водитель с таким кодом не найден", ((TextView) main.findViewById(R.id.error_msg)).getText().toString());
    }

    @Test
    public void storedTrackIsSentByTimerAndDeleted() throws Exception {
        enterCode("123456789");
        ObjectGPSTrack track = new ObjectGPSTrack();
        track.setSystem_track_id("t-51");
        track.setCar_id(11);
        track.setDistance(2.5);
        long id = VarApplication.ds_track.createTrack(track).getId();
        for (double la : new double[]{55.7558, 55.7600}) {
            Location fix = new Location("gps");
            fix.setLatitude(la);
            fix.setLongitude(37.6173);
            VarApplication.ds_tracker.createPoint((int) id, "t-51", fix);
        }

        main.send_track = main.send_track_sec;
        waitFor(() -> VarApplication.ds_track.getTrack(String.valueOf(id)) == null);

        JSONObject got = null;
        synchronized (server.state) {
            JSONArray tracks = server.state.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                if (tracks.getJSONObject(i).getString("system_track_id").equals("t-51")) got = tracks.getJSONObject(i);
            }
        }
        assertNotNull(got);
        assertEquals(String.valueOf(id), got.getString("track_id"));
        assertEquals(2, got.getJSONArray("points").length());
        assertNull(VarApplication.ds_track.getTrack(String.valueOf(id)));
    }
}
