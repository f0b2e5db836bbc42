/*
 * Robolectric tests of session and order flows in ActivityMain against DispatchServer: the policy
 * page from the terms screen, exit and account deletion, refusing an order during a street fare,
 * routing to pickup, calling the client, robocalls and no-show, preorders and the ETA buttons.
 * Orders arrive through SocketSide.offerOrder; offered() waits until the order is active with its
 * accept button shown, and accepted() builds on it by clicking and waiting for status 4. Results
 * are read from VarApplication statics, from view visibility and from the server's JSON state
 * under its lock. login() fills main, server and car, and closeLink ends the session after each
 * test.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/** Session and order jobs 2, 7, 8, 12, 13, 15, 16 and 19, from their buttons through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionOrderJobsTest {

    /**
     * All three fields are set by login(); car is put into each offered order so the order targets
     * this device's car.
     */
    private DispatchServer server;
    private ActivityMain main;
    private int car;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
        server = AppSession.server;
        // Falls back to 0 when no car_id is stored.
        car = VarApplication.ds_main_settings.getConf("car_id", 0);
    }

    /** The dispatcher gives this car an order (status 2); it becomes the active order. */
    private ObjectModel offered(int id, String phone) throws Exception {
        // The JSON is built by concatenation, so the phone must not contain quotes; the
        // coordinates 55.75 and 37.61 are the ones the map test expects back.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":" + id + ",\"car_id\":" + car + ",\"adres\":\"Ленина 1\",\"la\":\"55.75\",\"lo\":\"37.61\",\"cost\":\"300\",\"phone\":\"" + phone + "\"}"));
        // Waits for both the order id and the visible accept button, since the order can be stored
        // before the panel is shown.
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == id
                && main.findViewById(R.id.btn_order_accept_2).getVisibility() == View.VISIBLE);
        return VarApplication.lastOrder;
    }

    /** The offered order accepted with the 5-minute button; the stand-in confirms status 4. */
    private ObjectModel accepted(int id, String phone) throws Exception {
        ObjectModel order = offered(id, phone);
        main.findViewById(R.id.btn_order_accept_2).performClick();
        // Polls the same ObjectModel that was returned, so it sees status 4 only if the app
        // updates that object rather than replacing it.
        waitFor(() -> order.get_data("status_id", 0) == 4);
        return order;
    }

    /**
     * Scoped to view_order, so an id that also appears in other layouts resolves to the order
     * panel's copy.
     */
    private View inOrderPanel(int id) {
        return main.findViewById(R.id.view_order).findViewById(id);
    }

    /**
     * Pops the application's started activities until one has the given action and returns it, or
     * null if none does; any non-matching intents popped along the way are lost.
     */
    private static Intent started(String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && !action.equals(intent.getAction())) ;
        return intent;
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void policyOpensInWebPanelAndClosingReturnsToTerms() throws Exception {
        // A fresh install opens at the terms (step 0).
        main = AppSession.launch();
        // The terms screen appears asynchronously after launch, so the policy link is clicked only
        // once it is shown.
        waitFor(() -> main.findViewById(R.id.policy).isShown());
        main.findViewById(R.id.policy).performClick();

        assertTrue(ActivityMain.holderWeb.isShow());
        assertEquals("НАЗАД", ((TextView) main.findViewById(R.id.web_title)).getText().toString());
        // The web panel must have loaded the driver policy page.
        assertEquals("https://taxi-app.example/index/policy_driver", shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());

        main.findViewById(R.id.close_web).performClick();
        // Closing hides the web view entirely (GONE) and brings back the login holder at the terms
        // step.
        assertEquals(View.GONE, main.findViewById(R.id.view_web).getVisibility());
        assertTrue(ActivityMain.holderLogin.isShow());
        assertTrue(main.findViewById(R.id.btn_begin).isShown());
    }

    @Test
    public void exitIsRefusedDuringAnOrderThenSaysByeAndEnds() throws Exception {
        login();
        // Offered but not accepted: an active order is enough for the exit to be refused.
        offered(907, "+79990000007");
        // The server's config (android_exit_order 0) keeps the driver in during an order.
        main.findViewById(R.id.image_exit).performClick();
        // Runs pending main-thread work so that the toast is posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Сначала завершите заказ!", ShadowToast.getTextOfLatestToast());
        // MENU keeps the value 1, showing that the refused exit changed nothing.
        assertEquals(1, VarApplication.MENU);

        // With the order refused, the menu's exit ends the app.
        main.findViewById(R.id.btn_order_reject).performClick();
        waitFor(() -> VarApplication.lastOrder == null);
        main.findViewById(R.id.btn_exit).performClick();
        // The server stores each car's status under car_state, keyed by the car id as a string; 0
        // is reached after the exit.
        waitFor(() -> {
            synchronized (server.state) {
                return server.state.getJSONObject("car_state").getJSONObject(String.valueOf(car)).getInt("status") == 0;
            }
        });
        // The process is not killed at once; only after three seconds of main-looper time, so the
        // kill is posted with a delay.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // A deliberate exit is recorded as normal_exit 1.
        assertEquals(1, VarApplication.ds_main_settings.getConf("normal_exit", 0));
    }

    @Test
    public void deleteInDebugPanelWipesAccountAndEnds() throws Exception {
        login();
        // Waits for the parks to load, so the later empty check proves the delete cleared them.
        waitFor(() -> !VarApplication.ds_parks.getAllParks().isEmpty());
        main.findViewById(R.id.btn_debug).performClick();
        main.findViewById(R.id.btn_delete).performClick();
        // Runs the delete's posted work so that the toast and the cleared tables can be checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Аккаунт удален!", ShadowToast.getTextOfLatestToast());
        assertTrue(VarApplication.ds_parks.getAllParks().isEmpty());
        // The settings table is emptied; the next start reads it back.
        VarApplication.ds_main_settings.loadAll();
        assertEquals("", VarApplication.ds_main_settings.getConf("client_key", ""));
        assertEquals(0, VarApplication.ds_main_settings.getConf("authorized", 0));
        // As with exit, the process ends only after the delayed kill runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void refusedOrderGoesBackOnOfferAndStreetFareRunsOn() throws Exception {
        login();
        // Starts the street fare; the summary object is captured so it can be checked for identity
        // after the refusal.
        main.findViewById(R.id.btn_taxo_start).performClick();
        Object fare = VarApplication.summary_track;
        offered(912, "+79990000012");
        waitFor(() -> main.findViewById(R.id.btn_order_reject).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_order_reject).performClick();

        waitFor(() -> VarApplication.lastOrder == null);
        assertEquals("Вы отказались от заказа", VarApplication.ds_main_settings.getConf("error_msg", ""));
        // TAXO_STATE remains 1: refusing the order does not stop the running meter.
        assertEquals(1, NotificationService.TAXO_STATE);
        // assertSame requires the same track object, so a fare that was restarted with a fresh
        // track fails.
        assertSame(fare, VarApplication.summary_track);
        waitFor(() -> {
            // The refused order must come back to the open-orders list under its own id.
            for (ObjectModel order : VarApplication.orders_online.values()) if (order.get_data("id", 0) == 912) return true;
            return false;
        });
    }

    @Test
    public void onMapButtonRoutesToPickupInNavigator() throws Exception {
        login();
        accepted(913, "+79990000013");
        // Registering a ResolveInfo for this action and package makes the package manager report
        // the navigator as installed, so the button sends the route there.
        Intent navi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "ru.yandex.yandexnavi";
        installed.activityInfo.name = "ru.yandex.yandexnavi.Main";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(navi, installed);

        waitFor(() -> main.findViewById(R.id.btn_order_onmap).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_order_onmap).performClick();

        // The route's destination must be the order's pickup, la 55.75 and lo 37.61.
        Intent route = started("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        assertEquals("55.75", route.getStringExtra("lat_to"));
        assertEquals("37.61", route.getStringExtra("lon_to"));
    }

    @Test
    public void callDeniedOnceThenGrantedFromStepThreeDialsTheClient() throws Exception {
        login();
        accepted(915, "+79990000015");
        // Marks arrival; the call button in the order panel appears only after that.
        main.findViewById(R.id.btn_order_on_place).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> inOrderPanel(R.id.b_call).getVisibility() == View.VISIBLE);
        // The driver has taken the call permission back in the system settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // With CALL_PHONE denied, the click asks for the permission instead of dialling.
        inOrderPanel(R.id.b_call).performClick();
        // 1017 is the request code the call button uses for that request.
        assertEquals(1017, shadowOf(main).getLastRequestedPermission().requestCode);
        // After answer(false) the settings hold login_step 3 and the login screen's Next button is
        // shown.
        AppSession.answer(false);
        assertEquals(3, VarApplication.ds_main_settings.getConf("login_step", 0));
        assertTrue(main.findViewById(R.id.btn_next).isShown());

        // Next from step 3 asks again; this time answer(true) lets the pending call go through.
        main.findViewById(R.id.btn_next).performClick();
        AppSession.answer(true);
        // The dial intent carries the order's full number as a tel: URI.
        assertEquals("tel:+79990000015", started(Intent.ACTION_CALL).getDataString());
        assertFalse(ActivityMain.holderLogin.isShow());
        assertTrue(inOrderPanel(R.id.b_call).isShown());
    }

    @Test
    public void robocallsAndNoShowReachStandInAndItsAnswerShows() throws Exception {
        login();
        // The phone is masked with asterisks, so the client cannot be called directly.
        accepted(916, "+7999***0016");
        // A drive of 11 s to the client; robocalls count from the arrival.
        for (int i = 1; i <= 11; i++) AppSession.fix(55.76 - i * 0.0009, 37.61, 10);
        AppSession.tap(R.id.btn_order_on_place);
        // After arrival the meter state is 1, and the no-show below resets it to 0.
        assertEquals(1, NotificationService.TAXO_STATE);
        TextView event = (TextView) inOrderPanel(R.id.text_event);

        // The stand-in's config shows robo at once, robo2 5 s and no_client 10 s after arrival.
        waitFor(() -> main.findViewById(R.id.btn_order_robo).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_order_robo).performClick();
        // The event line counts robocalls, so the first shows (1) and the second (2).
        waitFor(() -> event.getText().toString().equals("Робот позвонил клиенту (1)"));

        waitFor(() -> main.findViewById(R.id.btn_order_robo2).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_order_robo2).performClick();
        waitFor(() -> event.getText().toString().equals("Робот позвонил клиенту (2)"));

        waitFor(() -> main.findViewById(R.id.btn_order_no_client).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_order_no_client).performClick();
        // The no-show clears the active order and stores the message in error_msg.
        waitFor(() -> VarApplication.lastOrder == null);
        assertEquals("Клиент не вышел", VarApplication.ds_main_settings.getConf("error_msg", ""));
        // The no-show ends the order's trip.
        assertEquals(0, NotificationService.TAXO_STATE);
        // The server's last history entry must be this order with status 8.
        synchronized (server.state) {
            JSONArray history = server.state.getJSONArray("history");
            assertEquals(916, history.getJSONObject(history.length() - 1).getInt("id"));
            assertEquals(8, history.getJSONObject(history.length() - 1).getInt("status_id"));
        }
    }

    @Test
    public void acceptedPreorderShowsInMyOrderQueue() throws Exception {
        login();
        // A preorder (pr 1) with no car_id goes to the scheduled list, not to the active order.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":919,\"pr\":1,\"prdatetime\":\"2026-12-18 09:00:00\",\"adres\":\"Ленина 19\",\"la\":\"55.75\",\"lo\":\"37.61\",\"cost\":\"900\"}"));
        waitFor(() -> VarApplication.orders_ontime.values().stream().anyMatch(o -> o.get_data("id", 0) == 919));
        // Its row on the online panel's scheduled tab; the row's accept asks for the ETA.
        AppSession.acceptOffered(R.id.orders_ontime_title, 919);
        // Accepting puts the preorder into orders_queue as its only entry.
        waitFor(() -> VarApplication.orders_queue.size() == 1);

        // The my-orders button opens the queue panel, whose list must show exactly that one order.
        main.findViewById(R.id.btn_myorders).performClick();
        ListView list = (ListView) main.findViewById(R.id.orders_queue_list);
        assertTrue(ActivityMain.holderOrdersQueue.isShow());
        assertEquals("Очередь заказов", ((TextView) main.findViewById(R.id.orders_queue_title)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(919, ((ObjectModel) list.getAdapter().getItem(0)).get_data("id", 0));
    }

    @Test
    public void etaButtonsAroundTheEstimateSendWhatTheyShowAndAFullPhoneCanBeCalled() throws Exception {
        // The office's config: accept buttons around the order's estimate, 5 minutes apart.
        server = DispatchServer.start();
        // A deep copy made by round-tripping through text, so the finally block can put back the
        // original config after the edits below.
        JSONObject config;
        synchronized (server.state) {
            config = new JSONObject(server.state.getJSONObject("config").toString());
            // btn_accept turns on the accept buttons around the estimate; accept_plus_minus sets
            // their 5-minute spacing.
            server.state.getJSONObject("config").put("btn_accept", "1").put("accept_plus_minus", "5");
        }
        // The finally restores the server's config even when an assertion fails, so later tests
        // see the original values.
        try {
            login();
            // before_time_sec 180 is the order's 3-minute estimate from which the buttons are
            // derived.
            SocketSide.get().offerOrder(new JSONObject("{\"id\":931,\"car_id\":" + car + ",\"adres\":\"Ленина 1\",\"la\":\"55.75\",\"lo\":\"37.61\","
                    + "\"cost\":\"300\",\"phone\":\"+79990000031\",\"before_time_sec\":\"180\"}"));
            waitFor(() -> main.findViewById(R.id.btn_order_accept_1).getVisibility() == View.VISIBLE);
            // 3 minutes less 5 shows as 1 minute, and 1 minute is what goes.
            assertEquals("1 мин", ((TextView) main.findViewById(R.id.btn_order_accept_1)).getText().toString());
            // Accepting with this button sends the minute it shows to the server.
            main.findViewById(R.id.btn_order_accept_1).performClick();
            waitFor(() -> VarApplication.lastOrder.get_data("status_id", 0) == 4);
            // 1 minute is sent as 60 in before_time_sec.
            assertEquals(60, VarApplication.lastOrder.get_data("before_time_sec", 0));

            // The office moves the order on to status 21 with the client's full number: the call button shows.
            JSONObject order = new JSONObject(VarApplication.lastOrder.get_json()).put("status_id", 21);
            // Pushed as an "order" event, so the app replaces the active order's status with 21.
            SocketSide.get().push("order", order);
            waitFor(() -> VarApplication.lastOrder.get_data("status_id", 0) == 21);
            assertEquals(View.VISIBLE, main.findViewById(R.id.btn_order_call).getVisibility());
        } finally {
            synchronized (server.state) {
                // Puts back the copy taken before the test changed btn_accept and
                // accept_plus_minus.
                server.state.put("config", config);
            }
        }
    }
}
