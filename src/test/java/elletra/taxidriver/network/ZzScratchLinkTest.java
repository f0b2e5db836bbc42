package elletra.taxidriver.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.viewer.ActivityMain;
import java.nio.file.*;
import java.util.concurrent.Callable;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.dispatch.*;

// TEMPORARY scratch (deleted before the report): drives the link without the HTTP stand-in.
@RunWith(RobolectricTestRunner.class)
public class ZzScratchLinkTest {
    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100 && !c.call(); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(c.call());
    }
    @Test
    public void scratch() throws Exception {
        DispatchServer server = DispatchServer.start();
        synchronized (server.state) { server.state.getJSONObject("driver").put("client_key", "K1"); }
        VarApplication.ds_main_settings.saveStr("registered", "1");
        VarApplication.ds_main_settings.saveStr("authorized", "1");
        VarApplication.ds_main_settings.saveStr("client_key", "K1");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        VarApplication.ds_main_settings.saveStr("host", "127.0.0.1");
        VarApplication.ds_main_settings.saveStr("mob_port", "8081");
        VarApplication.ds_main_settings.saveStr("client_key", "K1");
        VarApplication.ds_main_settings.saveStr("car_id", "11");
        VarApplication.ds_main_settings.saveStr("client_id", "101");
        NotificationService.StartSIO();
        waitFor(() -> VarApplication.MENU == 1);
        System.out.println("SCRATCH online=" + VarApplication.orders_online.size() + " ontime=" + VarApplication.orders_ontime.size() + " who=" + VarApplication.whoonline_count + " rx=" + VarApplication.cmd_count_rx + " tx=" + VarApplication.cmd_count_tx + " sockrx=" + VarApplication.sock_rx);
        SocketSide.get().offerOrder(new JSONObject("{\"id\":702,\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"200\"}"));
        waitFor(() -> VarApplication.orders_online.size() == 2);
        ObjectModel order = null;
        for (ObjectModel o : VarApplication.orders_online.values()) if (o.get_data("id", 0) == 702) order = o;
        final ObjectModel ord = order;
        ActivityMain.holderButtons.order_accept(order, 5);
        waitFor(() -> ord.get_data("rx_accept", 0) == 1 && ord.get_data("status_id", 0) == 4);
        System.out.println("SCRATCH accepted lastOrder==order " + (VarApplication.lastOrder == ord));
        main.findViewById(elletra.taxidriver.viewer.R.id.btn_order_on_place).performClick();
        waitFor(() -> ord.get_data("rx_arrive", 0) == 1);
        main.findViewById(elletra.taxidriver.viewer.R.id.btn_order_ride).performClick();
        waitFor(() -> ord.get_data("rx_ride", 0) == 1);
        main.findViewById(elletra.taxidriver.viewer.R.id.btn_order_ok).performClick();
        waitFor(() -> ord.get_data("rx_complite", 0) == 1);
        synchronized (server.state) { System.out.println("SCRATCH history " + server.state.getJSONArray("history") + " check_cost=" + ord.get_data("check_cost")); }
        SocketSide.get().dropLinks();
        waitFor(() -> VarApplication.MENU == 0);
        System.out.println("SCRATCH dropped err=" + VarApplication.ds_main_settings.getConf("error_msg", ""));
        waitFor(() -> VarApplication.MENU == 1);
        System.out.println("SCRATCH reconnected count=" + VarApplication.sock_connect_count);
    }
}
