package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCU;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.dispatch.DispatchServer;

/**
 * Alerts in the background (job 20): a new online order while the main screen is hidden opens
 * ActivityDialog; its accept brings the main screen back, where the chosen ETA sends the accept.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDialogTest {

    @Test
    public void hiddenMainScreenOffersOrderAndAccepts() throws Exception {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer server = DispatchServer.start();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        List<NameValuePair> code = new ArrayList<>();
        code.add(new BasicNameValuePair("driver_code", "123456789"));
        NetworkDCU.api("detect_server_by_driver_code", code);
        shadowOf(Looper.getMainLooper()).idle();
        VarApplication.ds_main_settings.saveStr("switch_alerts", "true");
        VarApplication.ds_main_settings.saveStr("switch_alert_online", "true");

        // An order on offer, at the server and in the device's online list.
        JSONObject order = new JSONObject("{\"id\":501,\"status\":\"search\",\"status_id\":1,\"pr\":0,"
                + "\"adres\":\"Вокзальная 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"250\",\"createtime\":\"2026-01-01 10:00:00\"}");
        synchronized (server.state) {
            if (!server.state.has("orders")) server.state.put("orders", new JSONArray());
            server.state.getJSONArray("orders").put(order);
        }
        ObjectModel model = new ObjectModel();
        model.add_json_str(order.toString());
        VarApplication.orders_online.put(501, model);

        controller.pause().stop();
        main.ABR_Online(main, new Intent().putExtra("order_id", 501));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), started.getComponent().getClassName());
        ActivityDialog dialog = Robolectric.buildActivity(ActivityDialog.class, started).setup().get();
        View accept = dialog.findViewById(R.id.b_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();

        // The main screen comes back with the order; the server's btn_accept asks there for the ETA.
        assertEquals(ActivityMain.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        controller.restart().resume();
        assertEquals(View.VISIBLE, ActivityMain.holderButtons.btn_order_accept_1.getVisibility());
        ActivityMain.holderButtons.btn_order_accept_1.performClick();

        JSONObject taken = null;
        for (int i = 0; i < 100 && taken == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (server.state) {
                JSONArray orders = server.state.getJSONArray("orders");
                for (int j = 0; j < orders.length(); j++) {
                    JSONObject o = orders.getJSONObject(j);
                    if (o.getInt("id") == 501 && o.optInt("status_id") == 4) taken = o;
                }
            }
        }
        assertNotNull("the server got the accept", taken);
    }
}
