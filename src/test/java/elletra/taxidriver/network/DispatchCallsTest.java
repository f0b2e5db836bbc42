/*
 * Exercises driver-code login and the resume of a saved session against the DispatchServer that
 * AppSession runs. The first test compares the settings stored at login with the server's driver
 * record. The second logs in, closes, and relaunches to see the saved session come back unaided.
 * The third enters codes the server does not know and checks the error panel; AppSession.close in
 * @After ends each session.
 */
package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/** Job 4 (log in with a driver code) and job 5 (resume the saved session) against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispatchCallsTest {

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void driverCodeLogsInAndStoresDriver() throws Exception {
        ActivityMain main = AppSession.login();
        DispatchServer server = AppSession.server;

        JSONObject driver;
        // Reads the server's state under its lock and copies it through a string, so server
        // threads cannot change the values the assertions compare.
        synchronized (server.state) {
            driver = new JSONObject(server.state.getJSONObject("driver").toString());
        }
        assertEquals("1", VarApplication.ds_main_settings.getConf("authorized", ""));
        assertEquals(driver.getString("client_key"), VarApplication.ds_main_settings.getConf("client_key", ""));
        assertEquals(driver.getString("nickname"), VarApplication.ds_main_settings.getConf("nickname", ""));
        assertEquals(driver.getString("last_car_id"), VarApplication.ds_main_settings.getConf("car_id", ""));
        // The UDP port is compared with a fixed value, not with the driver record.
        assertEquals("9096", VarApplication.ds_main_settings.getConf("udp_port", ""));
        // Only the number of cars is compared, not their contents.
        assertEquals(driver.getJSONArray("cars").length(), VarApplication.carList.size());
        // ABR_DriverGet shows the menu button and the meter.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_menu).getVisibility());
        assertTrue(ActivityMain.holderTaxometer.isShow());
    }

    @Test
    public void savedSessionResumesAtLaunchWithLinkAndGps() throws Exception {
        AppSession.login();
        // The relaunch below relies on the settings written by login outliving close, since no
        // code is entered on it.
        AppSession.close();
        // The next launch of the saved session starts the service, the link and GPS by itself.
        ActivityMain main = AppSession.launch();
        // MENU turning to 1 is the sign the test takes that the link is up again.
        AppSession.waitFor(() -> VarApplication.MENU == 1);
        assertFalse(main.findViewById(R.id.login).isShown());
        // A single GPS fix; its latitude reaches NotificationService only if the resume started
        // GPS.
        AppSession.fix(55.7558, 37.6173, 0);
        assertEquals(55.7558, NotificationService.gpsLastLocation.getLatitude(), 1e-6);
    }

    @Test
    public void unknownCodeShowsServerError() throws Exception {
        ActivityMain main = AppSession.launch();
        // onboard and enterCode drive the login screen as a new driver would, here with an unknown
        // code.
        AppSession.onboard();
        AppSession.enterCode("987654321");

        // The host setting stays empty, so nothing from the failed login was stored.
        assertEquals("", VarApplication.ds_main_settings.getConf("host", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
        assertEquals("Ошибка 2 Водитель с таким кодом не найден", ((TextView) main.findViewById(R.id.error_msg)).getText().toString());
        // A second wrong code while the message shows: the message stays in sight.
        AppSession.enterCode("987654320");
        assertEquals(View.VISIBLE, main.findViewById(R.id.error).getVisibility());
    }

}
