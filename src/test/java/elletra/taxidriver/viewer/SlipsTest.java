/*
 * Robolectric tests for several small behaviours of ActivityMain: the debug_screen setting
 * toggling the tariffs button, an SOS push from another car adding a map marker, the percent
 * discount shown on the receipt, and the radius bar taking its minimum from the server config.
 * Each test logs in through AppSession, reads results from views and VarApplication statics, and
 * closeLink ends the session afterwards.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.SocketSide;

/** The slips of issue 14: debug buttons, other drivers' SOS markers, the percent discount on the receipt. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    /**
     * Set by login(); null until then.
     */
    private ActivityMain main;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void debugScreenOneShowsTariffsButton() throws Exception {
        login();
        // Looked up once, so both checks below read the same view after each re-show.
        View tariffs = main.findViewById(R.id.btn_tariffs);

        // The car's config stores debug_screen as "1"/"0".
        VarApplication.ds_main_settings.saveStr("debug_screen", "1");
        // show(false) re-applies the buttons' visibility from the setting saved just before, so
        // the save must come first.
        ActivityMain.holderButtons.show(false);
        assertEquals(View.VISIBLE, tariffs.getVisibility());

        VarApplication.ds_main_settings.saveStr("debug_screen", "0");
        ActivityMain.holderButtons.show(false);
        // With "0" the button is removed (GONE), not merely hidden.
        assertEquals(View.GONE, tariffs.getVisibility());
    }

    @Test
    public void sosFromAnotherDriverShowsOnMap() throws Exception {
        login();
        // The SOS comes from car 12, another car than the driver's own.
        SocketSide.get().push("sos", new JSONObject("{\"la\":\"55.75\",\"lo\":\"37.61\",\"title\":\"SOS 1-8\",\"car_id\":\"12\"}"));

        // The overlay stays null until the map builds it; exactly one item proves that the SOS
        // added one marker.
        waitFor(() -> ActivityMain.holderMap.mCarsOverlay != null && ActivityMain.holderMap.mCarsOverlay.size() == 1);
        assertEquals("SOS 1-8", ActivityMain.holderMap.mCarsOverlay.getItem(0).getTitle());
    }

    @Test
    public void percentDiscountIsTheAmountTheReceiptShows() throws Exception {
        login();
        // Action 1 of the driver's actions_list (driver_get): 10 percent, no cashback.
        waitFor(() -> VarApplication.getAction(1) != null);
        int car = VarApplication.ds_main_settings.getConf("car_id", 0);
        // A calculated order (thecity 0) given to this car, with the discount.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":801,\"car_id\":" + car
                + ",\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"500\",\"thecity\":\"0\",\"action_id\":\"1\"}"));
        // Waits until order 801 is the active order before the meter is run.
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 801);

        // Starting and stopping at once ends the trip and fills check_track and check_order for
        // the receipt.
        ActivityMain.holderTaxometer.btn_taxo_start.performClick();
        ActivityMain.holderTaxometer.btn_taxo_stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The receipt's discount is the first space-separated word of check_action, parsed as a
        // whole number.
        long shown = Long.parseLong(((TextView) main.findViewById(R.id.check_action)).getText().toString().split(" ")[0]);
        // Ten percent of the rounded trip sum, rounded again: a sum of 505.3 rounds to 505, and 10
        // * 505 / 100.0 = 50.5 rounds to 51.
        long percent = Math.round(10 * Math.round(VarApplication.check_track.getSumTax()) / 100.0);
        // A zero discount would let the equality below pass even if no discount were applied.
        assertTrue(percent > 0);
        assertEquals(percent, shown);
        // The saved cost_action must equal the discount the receipt shows.
        assertEquals(shown, VarApplication.check_order.get_data("cost_action", 0));
        // The amount due is the order's cost less that discount.
        assertEquals(String.valueOf(500 - shown), ((TextView) main.findViewById(R.id.check_cost)).getText().toString().split(" ")[0]);
        // The receipt is dated with the order's createtime.
        assertEquals(VarApplication.check_order.get_data("createtime"), ((TextView) main.findViewById(R.id.check_date)).getText().toString());
    }

    @Test
    public void radiusBarStopsAtTheServersMinimum() throws Exception {
        login();
        main.findViewById(R.id.btn_settings).performClick();
        // Read under the server's lock; the bar's minimum must equal radius_min_distance from the
        // config.
        synchronized (AppSession.server.state) {
            assertEquals(AppSession.server.state.getJSONObject("config").getInt("radius_min_distance"),
                    ((SeekBar) main.findViewById(R.id.radius_distance)).getMin());
        }
    }
}
