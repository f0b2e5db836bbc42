package elletra.taxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;

/**
 * The app as a driver meets it, for the job tests: a fresh install launched, the onboarding answered,
 * the stand-in's driver code typed at the login panel; Robolectric's part of the host (creating the
 * service that the app starts, answering permission requests) is done here.
 */
public final class AppSession {

    public static final String CODE = "123456789";
    public static DispatchServer server;
    public static ActivityMain main;
    public static ServiceController<NotificationService> service;
    private static ActivityController<ActivityMain> screen;
    // A new process's value, read before any test changed it.
    private static final boolean GPS_LOST_AT_START = NotificationService.gpsLastLocation_lost;

    private AppSession() {
    }

    /** A fresh install launched: statics of an earlier test cleared, ActivityMain up. */
    public static ActivityMain launch() throws Exception {
        // Statics outlive a test; a new process has no context, timer, order or meter state yet.
        VarApplication.context = null;
        if (VarApplication.main_timer != null) VarApplication.main_timer.cancel();
        VarApplication.main_timer = null;
        VarApplication.lastOrder = null;
        VarApplication.selectedOrder = null;
        VarApplication.current_track = null;
        VarApplication.summary_track = null;
        VarApplication.gps_park_id = 0;
        NotificationService.TAXO_STATE = 0;
        NotificationService.gpsLastLocation = null;
        NotificationService.gpsLastLocation_lost = GPS_LOST_AT_START;
        service = null;
        server = DispatchServer.start();
        screen = Robolectric.buildActivity(ActivityMain.class).setup();
        main = screen.get();
        // Robolectric's networks have no type names; a device's say WIFI or MOBILE.
        for (NetworkInfo ni : ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen turned: Android builds the activity anew. */
    public static ActivityMain recreate() {
        main = screen.recreate().get();
        return main;
    }

    /** The terms agreed and steps 1-3 granted: the login panel at code entry. */
    public static void onboard() throws Exception {
        waitFor(() -> main.findViewById(R.id.btn_begin).isShown());
        ((CheckBox) main.findViewById(R.id.agree)).setChecked(true);
        main.findViewById(R.id.btn_begin).performClick();
        for (int step = 1; step <= 3; step++) {
            main.findViewById(R.id.btn_next).performClick();
            answer(true);
        }
        assertEquals(4, VarApplication.ds_main_settings.getConf("login_step", 0));
    }

    /** A fresh install onboarded and logged in with the driver code; returns once the live link is up. */
    public static ActivityMain login() throws Exception {
        launch();
        onboard();
        enterCode(CODE);
        waitFor(() -> VarApplication.MENU == 1);
        return main;
    }

    public static void enterCode(String code) {
        ((EditText) main.findViewById(R.id.editElletraCode)).setText(code);
        main.findViewById(R.id.btn_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's answer to the app's last permission request, given as the platform sends it: the
     * permission screen's result. Returns the permissions asked.
     */
    public static String[] answer(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        return request.requestedPermissions;
    }

    /** The host's part: the service that the app asked to start is created and started. */
    private static void host() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!started.getComponent().getClassName().equals(NotificationService.class.getName())) continue;
            if (service == null) service = Robolectric.buildService(NotificationService.class, started).create();
            service.startCommand(0, 1);
        }
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        host();
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
            // A task at a time: a service that the app starts is up before its next task, as on a device.
            while (!looper.isIdle()) {
                looper.runOneTask();
                host();
            }
            host();
        }
        assertTrue(condition.call());
    }

    /** A finger's tap at the centre of the view with that id, handed to the window as the screen hands it. */
    public static void tap(int id) {
        View v = main.findViewById(id);
        int[] p = new int[2];
        v.getLocationInWindow(p);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The offers panel, which opens by itself over the work screen while no other panel shows, closed by its button. */
    public static void closeOffers() {
        if (main.findViewById(R.id.close_orders_online).isShown()) tap(R.id.close_orders_online);
    }

    /** One second later, a GPS fix moving at speed m/s, through the location shadow. */
    public static void fix(double la, double lo, float speed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(la);
        l.setLongitude(lo);
        l.setSpeed(speed);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the offers panel's tab (online or scheduled): the order's row, its accept, then the 5-minute ETA. */
    public static void acceptOffered(int tab, int id) {
        main.findViewById(R.id.btn_online1).performClick();
        main.findViewById(tab).performClick();
        ListView list = main.findViewById(R.id.orders_online_list);
        int row = 0;
        while (((ObjectModel) list.getItemAtPosition(row)).get_data("id", 0) != id) row++;
        list.getAdapter().getView(row, null, list).findViewById(R.id.b_accept).performClick();
        main.findViewById(R.id.btn_order_accept_2).performClick();
    }

    /** Opens the chat from the menu and taps the row of the group with that id. */
    public static void openGroup(int id) throws Exception {
        waitFor(() -> VarApplication.chatGroups.size() > 0);
        main.findViewById(R.id.btn_chat_message).performClick();
        ListView groups = main.findViewById(R.id.chat_groups);
        for (int i = 0; i < groups.getCount(); i++) {
            if (((ObjectModel) groups.getItemAtPosition(i)).get_data("id", 0) == id) {
                groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
            }
        }
        assertTrue(ActivityMain.holderChat.isShow());
    }

    /** A fix in the middle of the parking's area, where the app finds the car in that parking. */
    public static void fixIn(ObjectPark park) throws Exception {
        JSONArray ring = new JSONArray(park.getArea()).getJSONArray(0);
        double la = 0, lo = 0;
        for (int i = 0; i < ring.length(); i++) {
            la += ring.getJSONArray(i).getDouble(0) / ring.length();
            lo += ring.getJSONArray(i).getDouble(1) / ring.length();
        }
        fix(la, lo, 0);
    }

    /** For @After, and as the process ends: its timer, then the service with its link, then the screen. */
    public static void close() throws Exception {
        // The timer's connection watch would bring the link back.
        if (VarApplication.main_timer != null) VarApplication.main_timer.cancel();
        VarApplication.main_timer = null;
        if (service != null) {
            // Commands still unanswered would be sent again, under this login's key, by the next test's link.
            waitFor(() -> ((Map<?, ?>) ReflectionHelpers.getStaticField(NotificationService.class, "commands")).isEmpty());
            service.destroy();
            service = null;
            waitFor(() -> VarApplication.MENU == 0);
            // The stand-in lives on for the next test: it forgets the orders given to cars here.
            synchronized (server.state) {
                JSONArray orders = server.state.getJSONArray("orders");
                for (int i = orders.length() - 1; i >= 0; i--) {
                    if (orders.getJSONObject(i).optInt("car_id") > 0) orders.remove(i);
                }
            }
        }
        if (screen != null) screen.destroy();
        screen = null;
    }
}
