package elletra.taxidriver.network;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
        waitFor(() -> VarApplication.orders_online.size() > 0);

        assertEquals(1, VarApplication.SERVER);
        assertTrue(VarApplication.cmd_count_rx > 0 && VarApplication.cmd_count_tx > 0 && VarApplication.cmd_last_rx > 0);
        assertTrue(VarApplication.sock_rx > 0 && VarApplication.sock_connect_count > 0);
        ActivityMain.holderMenu.update();
        assertEquals(VarApplication.orders_online.size() + "", ((TextView) main.findViewById(R.id.t_online_count)).getText().toString());
        assertEquals(VarApplication.whoonline_count, ((TextView) main.findViewById(R.id.t_park_all_count)).getText().toString());
        assertTrue(Integer.parseInt(VarApplication.whoonline_count) > 0);
        NotificationService.sendUpdateNotify(main);
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("На связи", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void offeredOrderIsAcceptedArrivedRiddenCompleted() throws Exception {
        login();
        offer(702);
        waitFor(() -> findOnline(702) != null);

        ObjectModel order = findOnline(702);
        ActivityMain.holderButtons.order_accept(order, 5);
        waitFor(() -> order.get_data("rx_accept", 0) == 1 && order.get_data("status_id", 0) == 4);
        assertTrue(VarApplication.lastOrder == order);

        main.findViewById(R.id.btn_order_on_place).performClick();
        waitFor(() -> order.get_data("rx_arrive", 0) == 1);
        main.findViewById(R.id.btn_order_ride).performClick();
        waitFor(() -> order.get_data("rx_ride", 0) == 1);
        main.findViewById(R.id.btn_order_ok).performClick();
        waitFor(() -> order.get_data("rx_complite", 0) == 1);

        JSONObject done = null;
        synchronized (server.state) {
            JSONArray history = server.state.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                if (history.getJSONObject(i).getInt("id") == 702) done = history.getJSONObject(i);
            }
        }
        assertNotNull(done);
        assertEquals(7, done.getInt("status_id"));
        assertEquals(order.get_data("check_cost", -1.0), done.getDouble("cost"), 0.001);
    }

    @Test
    public void joiningParkingPutsDriverInItsQueue() throws Exception {
        login();
        ObjectPark park = VarApplication.ds_parks.getPark("1");
        VarApplication.temp_park = park;
        ActivityMain.holderPark.show();
        main.findViewById(R.id.set_sector).performClick();

        waitFor(() -> VarApplication.inQueueID == 1);
        String car = VarApplication.ds_main_settings.getConf("car_id", "");
        synchronized (server.state) {
            JSONArray queue = server.state.getJSONObject("queues").getJSONArray(String.valueOf(park.getPark_id()));
            assertEquals(car, queue.getJSONObject(0).getString("i"));
        }
        assertTrue(VarApplication.temp_park.getStock().contains("\"i\":" + car));
    }

    @Test
    public void chatMessagesGoBothWays() throws Exception {
        login();
        NotificationService.emit_chat_send("{\"client_id\":\"" + VarApplication.ds_main_settings.getConf("client_id", "")
                + "\",\"group_id\":1,\"message\":\"Еду\",\"payload\":\"\",\"payload_type\":\"text\",\"rnd\":\"5\"}");
        waitFor(() -> {
            synchronized (server.state) {
                return server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONArray("messages").toString().contains("Еду");
            }
        });

        SocketSide.get().sendChat(new JSONObject("{\"client_id\":\"1\",\"group_id\":1,\"message\":\"Принято\",\"payload\":\"\",\"payload_type\":\"text\",\"datetime\":\""
                + System.currentTimeMillis() + "\"}"));
        waitFor(() -> VarApplication.new_message_count == 1);
        assertEquals("Принято", VarApplication.chatMessages.get(VarApplication.chatMessages.size() - 1).get_data("message"));
        assertTrue(ActivityMain.holderChatMsg.isShow());
    }

    @Test
    public void lostLinkShowsDisconnectAndReconnects() throws Exception {
        login();
        int attempts = VarApplication.sock_connect_count;
        SocketSide.get().dropLinks();

        waitFor(() -> VarApplication.MENU == 0);
        assertEquals(0, VarApplication.SERVER);
        assertEquals("Нет соединения!", VarApplication.ds_main_settings.getConf("error_msg", ""));

        waitFor(() -> VarApplication.MENU == 1);
        assertEquals(1, VarApplication.SERVER);
        assertTrue(VarApplication.sock_connect_count > attempts);
    }

    private static ObjectModel findOnline(int id) {
        for (ObjectModel order : VarApplication.orders_online.values()) {
            if (order.get_data("id", 0) == id) return order;
        }
        return null;
    }
}
