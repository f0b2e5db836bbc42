package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCU;
import elletra.taxidriver.network.NotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/** The slips of issue 14: debug buttons, other drivers' SOS markers, the percent discount on the receipt. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    private ActivityMain main;
    private ServiceController<NotificationService> service;

    /** Logs in with the stand-in's driver code and waits until the live link is up. */
    private void login() throws Exception {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        List<NameValuePair> code = new ArrayList<>();
        code.add(new BasicNameValuePair("driver_code", "123456789"));
        NetworkDCU.api("detect_server_by_driver_code", code);
        waitFor(() -> VarApplication.MENU == 1);
        // Robolectric's networks have no type names; a device's say WIFI or MOBILE.
        for (NetworkInfo ni : ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        service = Robolectric.buildService(NotificationService.class).create();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @After
    public void closeLink() throws Exception {
        (service != null ? service : Robolectric.buildService(NotificationService.class)).destroy();
        waitFor(() -> VarApplication.MENU == 0);
    }

    @Test
    public void debugScreenOneShowsTariffsButton() throws Exception {
        login();
        View tariffs = main.findViewById(R.id.btn_tariffs);

        // The car's config stores debug_screen as "1"/"0".
        VarApplication.ds_main_settings.saveStr("debug_screen", "1");
        ActivityMain.holderButtons.show(false);
        assertEquals(View.VISIBLE, tariffs.getVisibility());

        VarApplication.ds_main_settings.saveStr("debug_screen", "0");
        ActivityMain.holderButtons.show(false);
        assertEquals(View.GONE, tariffs.getVisibility());
    }

    @Test
    public void sosFromAnotherDriverShowsOnMap() throws Exception {
        login();
        SocketSide.get().push("sos", new JSONObject("{\"la\":\"55.75\",\"lo\":\"37.61\",\"title\":\"SOS 1-8\",\"car_id\":\"12\"}"));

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
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 801);

        ActivityMain.holderTaxometer.btn_taxo_start.performClick();
        ActivityMain.holderTaxometer.btn_taxo_stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        long shown = Long.parseLong(((TextView) main.findViewById(R.id.check_action)).getText().toString().split(" ")[0]);
        long percent = Math.round(10 * Math.round(VarApplication.check_track.getSumTax()) / 100.0);
        assertTrue(percent > 0);
        assertEquals(percent, shown);
        assertEquals(shown, VarApplication.check_order.get_data("cost_action", 0));
        // The amount due is the order's cost less that discount.
        assertEquals(String.valueOf(500 - shown), ((TextView) main.findViewById(R.id.check_cost)).getText().toString().split(" ")[0]);
    }
}
