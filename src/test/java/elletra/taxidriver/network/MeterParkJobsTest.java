/*
 * Covers the meter's extra charges and the shift status around parkings. It presses the driver's
 * buttons in ActivityMain and checks both VarApplication's static state and the DispatchServer's
 * JSON state. Most tests begin with login, which fills main and server; carState and historyRow
 * then read the server's records under a lock on its state. readyAtParking puts the car in queue 1
 * for the tests that then leave it, one test edits the server before login, and AppSession.close
 * in @After ends each session.
 */
package elletra.taxidriver.network;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectCar;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.HolderTaxometer;
import elletra.taxidriver.viewer.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/** Meter extras (jobs 22-24) and the shift status at the parking (jobs 28-31), from the driver's buttons to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeterParkJobsTest {

    private DispatchServer server;
    private ActivityMain main;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
        server = AppSession.server;
    }

    /** The stand-in's record of this car: status, radius. */
    private JSONObject carState() throws Exception {
        // Copies the car's record through a string while holding the lock, so callers read it
        // without racing server threads; the key is the stored car_id setting.
        synchronized (server.state) {
            return new JSONObject(server.state.getJSONObject("car_state").getJSONObject(VarApplication.ds_main_settings.getConf("car_id", "")).toString());
        }
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void surchargeAndReturnPercentRaiseRunningFare() throws Exception {
        login();
        main.findViewById(R.id.btn_taxo_start).performClick();
        ObjectGPSTrack s = VarApplication.summary_track;
        // The fare before any extras, used as the base of the expected values.
        double fare = s.getSumTax();

        main.findViewById(R.id.btn_taxo_plus).performClick();
        // The plus button adds a flat 10 to the fare.
        assertEquals(fare + 10, s.getSumTax(), 0.001);
        main.findViewById(R.id.btn_taxo_back).performClick();
        // The return button then scales the whole fare, surcharge included, by 1.2: a base of 100
        // gives (100 + 10) * 1.2 = 132.
        assertEquals((fare + 10) * 1.2, s.getSumTax(), 0.001);
        // The track stored under the summary's id must hold the same fare, so the extras also
        // reach ds_track.
        assertEquals(s.getSumTax(), VarApplication.ds_track.getTrack("" + s.getId()).getSumTax(), 0.001);
    }

    @Test
    public void chosenTariffAndOutOfTownSetTheCost() throws Exception {
        // The office sets a surcharge of Комфорт that runs now.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // The server is started and edited before login so the changed surcharge is in place when
        // the app first loads tariffs; login is expected to use this running server.
        server = DispatchServer.start();
        synchronized (server.state) {
            // Entry 2 of tariff_add_cost gets the label "Сейчас" and a window from one minute ago
            // to one hour ahead, so it applies at the time the test runs.
            server.state.getJSONArray("tariff_add_cost").getJSONObject(2)
                    .put("d", "Сейчас").put("st", hhmm.format(new Date(now - 60000))).put("et", hhmm.format(new Date(now + 3600000)));
        }
        login();
        // Places the car inside parking 1 so the tariff cost can be bound to a parking.
        AppSession.fixIn(VarApplication.ds_parks.getPark("1"));
        assertEquals(1, VarApplication.gps_park_id);
        // The server names the tariffs of the car it authorizes (the last car, kept at login).
        waitFor(() -> VarApplication.my_tariffs.size() == 2);
        ObjectTarif was = VarApplication.current_tariff;
        main.findViewById(R.id.btn_tarifs).performClick();
        ListView list = main.findViewById(R.id.tariff_list);
        // Picks the tariff that is not current: if entry 0 has the current id, row 1 is clicked,
        // otherwise row 0.
        int other = VarApplication.my_tariffs.get(0).getId() == was.getId() ? 1 : 0;
        list.performItemClick(null, other, 0);

        ObjectTarif chosen = VarApplication.my_tariffs.get(other);
        assertNotEquals(was.getId(), chosen.getId());
        // The choice is saved as the tariff's id, while the cost record is matched by getTarif_id.
        assertEquals(String.valueOf(chosen.getId()), VarApplication.ds_main_settings.getConf("current_tariff", ""));
        assertEquals(chosen.getTarif_id(), VarApplication.current_tariff_cost.getTariff_id());
        assertNotEquals(-1, VarApplication.current_tariff_cost.getPark_id());
        // The meter's label shows the chosen tariff's name and prices in turn, its surcharge beside them.
        HolderTaxometer meter = ActivityMain.holderTaxometer;
        // The label alternates between name and prices, so the wait is on the holder's stored
        // name, and the button text may equal either line.
        waitFor(() -> meter.text_tarif_name.endsWith(chosen.getName()));
        String label = ((TextView) main.findViewById(R.id.btn_tarifs)).getText().toString();
        assertTrue(label.equals(meter.text_tarif_name) || label.equals(meter.text_tarif_cost));
        assertEquals("Сейчас", ((TextView) main.findViewById(R.id.text_add)).getText().toString());
        // Out of town, then back to the city's price.
        main.findViewById(R.id.tarif_gorod).performClick();
        // After tarif_gorod the test expects ignore_gorod set and a cost with park id -1;
        // tarif_zagorod then brings back a cost with a real park id.
        assertTrue(VarApplication.ignore_gorod);
        assertEquals(-1, VarApplication.current_tariff_cost.getPark_id());
        main.findViewById(R.id.tarif_zagorod).performClick();
        assertNotEquals(-1, VarApplication.current_tariff_cost.getPark_id());
    }

    @Test
    public void zoneEnteredWithMeterRunningListsItsSurcharge() throws Exception {
        login();
        // Clears zones gathered earlier so the list below holds only the zone this fix enters.
        VarApplication.order_zones.clear();
        main.findViewById(R.id.btn_taxo_start).performClick();
        // A fix inside the stand-in's zone "Аэропорт" (surcharge 300).
        AppSession.fix(55.965, 37.41, 0);

        LinearLayout rows = main.findViewById(R.id.zones_list_auto);
        // Exactly one row, whose first child is the zone name and second the surcharge text with
        // its surrounding spaces.
        assertEquals(1, rows.getChildCount());
        assertEquals("Аэропорт", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(" +300 ", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void smsCheckFromReceiptMarksHistoryRow() throws Exception {
        login();
        int car = VarApplication.ds_main_settings.getConf("car_id", 0);
        // With this car's car_id in it, the order is awaited as lastOrder rather than in the
        // online list.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":811,\"car_id\":" + car + ",\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"300\"}"));
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 811);
        // Start, stop and complete produce the receipt; the history row appears only once the
        // server records the completion.
        main.findViewById(R.id.btn_taxo_start).performClick();
        main.findViewById(R.id.btn_taxo_stop).performClick();
        main.findViewById(R.id.btn_order_ok).performClick();
        waitFor(() -> historyRow(811) != null);

        // The SMS check is sent from the receipt and the row's flag is polled; optInt gives 0
        // while the field is absent.
        main.findViewById(R.id.btn_sms_check).performClick();
        waitFor(() -> historyRow(811).optInt("sms_check") == 1);
    }

    private JSONObject historyRow(int id) throws Exception {
        synchronized (server.state) {
            JSONArray history = server.state.optJSONArray("history");
            // A missing history array counts as no rows, so callers get null rather than an
            // exception.
            for (int i = 0; history != null && i < history.length(); i++) {
                if (history.getJSONObject(i).getInt("id") == id) return history.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void coffeeBreakAndBack() throws Exception {
        login();
        main.findViewById(R.id.btn_park_coffe).performClick();
        waitFor(() -> VarApplication.inStatus == 2);
        // Once the app's status is 2, the server's car record must hold the same value.
        assertEquals(2, carState().getInt("status"));
        main.findViewById(R.id.btn_park_uncoffe).performClick();
        waitFor(() -> VarApplication.inStatus == 1);
    }

    /** GPS places the car in parking 1, and the driver taps Ready there. */
    private void readyAtParking() throws Exception {
        AppSession.fixIn(VarApplication.ds_parks.getPark("1"));
        main.findViewById(R.id.btn_park_ready).performClick();
        waitFor(() -> VarApplication.inQueueID == 1);
    }

    @Test
    public void goingBusyAfterConfirmationLeavesQueue() throws Exception {
        login();
        readyAtParking();
        main.findViewById(R.id.btn_park_busy).performClick();
        // Busy first asks for confirmation, and the change is expected only after dialog_ok is
        // clicked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // Leaving the queue and the new status both come back from the server, so both are polled
        // together.
        waitFor(() -> VarApplication.inQueueID == 0 && VarApplication.inStatus == 5);
        assertEquals(5, carState().getInt("status"));
    }

    @Test
    public void goingHomeFromMenuLeavesQueue() throws Exception {
        login();
        readyAtParking();
        main.findViewById(R.id.btn_home).performClick();
        waitFor(() -> VarApplication.inQueueID == 0 && VarApplication.inStatus == 3);
        assertEquals(3, carState().getInt("status"));

        // At home the menu offers the car list; picking the car brings it back on line with its buttons.
        AppSession.closeOffers();
        AppSession.tap(R.id.btn_menu);
        ListView cars = main.findViewById(R.id.cars_list);
        int row = 0;
        while (!((ObjectCar) cars.getItemAtPosition(row)).getId().equals(VarApplication.ds_main_settings.getConf("car_id", ""))) row++;
        // Passes the row's own view so the list's item click handler runs for that car.
        cars.performItemClick(cars.getAdapter().getView(row, null, cars), row, row);
        // Status 10 on the server and a visible Ready button together are taken as the car being
        // back on line.
        waitFor(() -> carState().getInt("status") == 10 && main.findViewById(R.id.btn_park_ready).isShown());
    }

    @Test
    public void radiusButtonSendsSettingsDistance() throws Exception {
        login();
        main.findViewById(R.id.btn_settings).performClick();
        ((SeekBar) main.findViewById(R.id.radius_distance)).setProgress(1500);
        main.findViewById(R.id.btn_radius).performClick();
        // radius_on is read after the first press, and the second press must flip it to 1 - on: 1
        // becomes 0 and 0 becomes 1.
        int on = VarApplication.ds_main_settings.getConf("radius_on", 0);
        waitFor(() -> carState().getInt("distance") == 1500 && carState().getInt("radius_on") == on);
        main.findViewById(R.id.btn_radius).performClick();
        waitFor(() -> carState().getInt("radius_on") == 1 - on);
    }
}
