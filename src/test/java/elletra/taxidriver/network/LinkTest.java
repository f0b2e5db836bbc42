/*
 * Drives the live Socket.IO link between ActivityMain and the DispatchServer. It covers login,
 * order offers pushed through SocketSide, the accept-arrive-ride-complete chain, joining a parking
 * queue, and reconnecting after a dropped link. Each test calls login first, which fills the main
 * and server fields that the later steps read. Values changed by server events are polled with
 * waitFor, the server's JSON state is read under a lock on that state, and @After closes the
 * session.
 */
package elletra.taxidriver.network;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/** The live link to the dispatch server, through ActivityMain and the stand-in's Socket.IO side. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private DispatchServer server;
    private ActivityMain main;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
        server = AppSession.server;
    }

    /**
     * The order carries no car_id; the tests that use it wait for it in orders_online.
     */
    private JSONObject offer(int id) throws Exception {
        JSONObject order = new JSONObject("{\"id\":" + id + ",\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"200\"}");
        SocketSide.get().offerOrder(order);
        return order;
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void loginConnectsAndMenuShowsServerCounters() throws Exception {
        login();
        offer(701);
        // Offering an order makes the online list nonempty, so the counter check below compares
        // more than zeros.
        waitFor(() -> VarApplication.orders_online.size() > 0);

        assertEquals(1, VarApplication.SERVER);
        // These counters only show that commands went both ways; their exact values depend on
        // timing.
        assertTrue(VarApplication.cmd_count_rx > 0 && VarApplication.cmd_count_tx > 0 && VarApplication.cmd_last_rx > 0);
        assertTrue(VarApplication.sock_rx > 0 && VarApplication.sock_connect_count > 0);
        // The count view can lag behind the map, so it is polled instead of asserted once.
        waitFor(() -> (VarApplication.orders_online.size() + "").equals(((TextView) main.findViewById(R.id.t_online_count)).getText().toString()));
        assertEquals(VarApplication.whoonline_count, ((TextView) main.findViewById(R.id.t_park_all_count)).getText().toString());
        assertTrue(Integer.parseInt(VarApplication.whoonline_count) > 0);
        // Takes the first notification posted and expects the connection status text in it.
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("На связи", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void offeredOrderIsAcceptedArrivedRiddenCompleted() throws Exception {
        login();
        offer(702);
        waitFor(() -> VarApplication.orders_online.values().stream().anyMatch(o -> o.get_data("id", 0) == 702));
        // The online list's row: its accept makes the order the selected one; the ETA button sends the accept.
        AppSession.acceptOffered(R.id.orders_online_title, 702);
        // status_id 4 on lastOrder is the condition the test uses for the accept having come back
        // from the server.
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 702 && VarApplication.lastOrder.get_data("status_id", 0) == 4);
        ObjectModel order = VarApplication.lastOrder;

        // Each button is followed by a wait on the matching rx_ flag of the same order object, so
        // the next step is sent only after the server answered the previous one.
        main.findViewById(R.id.btn_order_on_place).performClick();
        waitFor(() -> order.get_data("rx_arrive", 0) == 1);
        main.findViewById(R.id.btn_order_ride).performClick();
        waitFor(() -> order.get_data("rx_ride", 0) == 1);
        main.findViewById(R.id.btn_order_ok).performClick();
        waitFor(() -> order.get_data("rx_complite", 0) == 1);

        JSONObject done = null;
        // Scans the server's history for order 702; if several rows share the id, the last one is
        // kept.
        synchronized (server.state) {
            JSONArray history = server.state.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                if (history.getJSONObject(i).getInt("id") == 702) done = history.getJSONObject(i);
            }
        }
        assertNotNull(done);
        assertEquals(7, done.getInt("status_id"));
        // The cost the server recorded must match the receipt's check_cost within 0.001.
        assertEquals(order.get_data("check_cost", -1.0), done.getDouble("cost"), 0.001);
    }

    @Test
    public void joiningParkingFromTheListPutsDriverInItsQueue() throws Exception {
        login();
        main.findViewById(R.id.btn_park_list).performClick();
        ListView list = main.findViewById(R.id.parks_list);
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView builds a fresh row for parking 1, and clicking it is
            // expected to open the parking panel.
            if (((ObjectPark) list.getItemAtPosition(i)).getPark_id() == 1) list.getAdapter().getView(i, null, list).performClick();
        }
        assertTrue(ActivityMain.holderPark.isShow());
        // set_sector sends the join, and inQueueID is polled because the answer arrives from the
        // server.
        main.findViewById(R.id.set_sector).performClick();

        waitFor(() -> VarApplication.inQueueID == 1);
        String car = VarApplication.ds_main_settings.getConf("car_id", "");
        synchronized (server.state) {
            // The driver must be first in queue 1, with the car id under key i.
            assertEquals(car, server.state.getJSONObject("queues").getJSONArray("1").getJSONObject(0).getString("i"));
        }
        // The stored parking stock is checked as raw JSON text for the same car id.
        assertTrue(VarApplication.temp_park.getStock().contains("\"i\":" + car));
    }

    @Test
    public void lostLinkShowsDisconnectAndReconnects() throws Exception {
        login();
        // Remembers the connection count so the reconnect below has to raise it.
        int attempts = VarApplication.sock_connect_count;
        SocketSide.get().dropLinks();

        // MENU drops to 0 once the client notices the lost link and returns to 1 on reconnect, so
        // the two waits must run in this order.
        waitFor(() -> VarApplication.MENU == 0);
        assertEquals(0, VarApplication.SERVER);
        assertEquals("Нет соединения!", VarApplication.ds_main_settings.getConf("error_msg", ""));

        waitFor(() -> VarApplication.MENU == 1);
        assertEquals(1, VarApplication.SERVER);
        assertTrue(VarApplication.sock_connect_count > attempts);
    }
}
