/*
 * Exercises main-screen features that hang on settings held in VarApplication.ds_main_settings.
 * These are the profile screen's meter and logout buttons, the debug panels and their one-second
 * refresh, map following, night mode, and the GPS-off and mock-location dialogs. freshProcess
 * resets those cached settings before each test, because statics survive between tests. closeLink
 * clears NotificationService's queued commands when there is no service, then closes AppSession.
 * Tests use start() for a plain launch or login() for a logged-in session, and read private fields
 * through ReflectionHelpers.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;

/** Jobs 62, 61 (registration screen), 56 (debug and info panels), 44 (follow), 43 (night mode), 53 (GPS off / fake GPS). */
@RunWith(RobolectricTestRunner.class)
// Conscrypt as the first provider breaks the stand-in's JDK TLS server in this JVM.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PanelsModesJobsTest {

    /**
     * Set only by login(); tests that only call start() leave it unset.
     */
    private DispatchServer server;
    /**
     * Every start, login and recreate in this class replaces it, so it refers to the most recently
     * built screen.
     */
    private ActivityMain main;

    @Before
    public void freshProcess() {
        // Statics outlive a test: so do the cached settings that these tests change.
        for (String key : new String[]{"gps_is_mock", "open_taxometer", "debug_screen", "night_mode", "autotestgps"}) VarApplication.ds_main_settings.saveStr(key, "0");
        VarApplication.ds_main_settings.saveStr("switch_map_move", "false");
    }

    @After
    public void closeLink() throws Exception {
        // A command sent with no link (the mock check's gps_mock) stays unanswered; a new process has none.
        if (AppSession.service == null) ((Map<?, ?>) ReflectionHelpers.getStaticField(NotificationService.class, "commands")).clear();
        AppSession.close();
    }

    private void start() throws Exception {
        main = AppSession.launch();
    }

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
        server = AppSession.server;
    }

    private ActivityController<ActivityProfile> profile() {
        return Robolectric.buildActivity(ActivityProfile.class, new Intent(main, ActivityProfile.class)).setup();
    }

    @Test
    public void registrationScreenOpensMeterAndLogsOut() throws Exception {
        login();
        // Waits until authorized is 1; the logout later must bring it back to 0.
        waitFor(() -> VarApplication.ds_main_settings.getConf("authorized", 0) == 1);

        // Job 62: the meter button; the main screen built next opens with the meter and the zones.
        ActivityController<ActivityProfile> controller = profile();
        controller.get().findViewById(R.id.btn_taxometer).performClick();
        // The tap stores open_taxometer as 1 and finishes the profile. Its controller is taken
        // down before a new main screen is launched.
        assertEquals(1, VarApplication.ds_main_settings.getConf("open_taxometer", 0));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // start() builds a new main screen, which must open with the meter and zones panels
        // because of the stored flag.
        start();
        assertTrue(ActivityMain.holderTaxometer.isShow());
        assertTrue(ActivityMain.holderZones.isShow());

        // Job 61: log out drops the authorization and leaves the screen.
        controller = profile();
        controller.get().findViewById(R.id.btn_logout).performClick();
        assertEquals(0, VarApplication.ds_main_settings.getConf("authorized", 0));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void debugPanelsOpenFromTheirButtonsAndShowLiveValues() throws Exception {
        // debug_screen is saved before launch and no current track is set, so the track panel
        // later settles on OFF.
        VarApplication.ds_main_settings.saveStr("debug_screen", "1");
        VarApplication.current_track = null;
        start();

        main.findViewById(R.id.btn_sock).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sock).getVisibility());
        // The one-second timer refreshes the open panel.
        VarApplication.cmd_count_rx = 7;
        waitFor(() -> "Отключен".equals(((TextView) main.findViewById(R.id.sock_status)).getText().toString())
                && String.valueOf(VarApplication.cmd_count_rx).equals(((TextView) main.findViewById(R.id.sock_cmd_rx_count)).getText().toString()));

        main.findViewById(R.id.btn_queue).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_debug_queue).getVisibility());
        // Opening the queue panel hides the socket panel.
        assertEquals(View.GONE, main.findViewById(R.id.sock).getVisibility());
        // The queue text must include ds_track's track count at this moment.
        assertTrue(((TextView) main.findViewById(R.id.text_debug_queue)).getText().toString().contains("Треки: " + VarApplication.ds_track.count()));

        main.findViewById(R.id.btn_sock).performClick();
        main.findViewById(R.id.btn_logs).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_logs).getVisibility());
        assertTrue(ActivityMain.holderLogs.isShow());

        main.findViewById(R.id.btn_gps).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.gps).getVisibility());

        main.findViewById(R.id.btn_track).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.track).getVisibility());
        // The timer fills the track line, so it is polled until it reads OFF.
        waitFor(() -> "OFF".equals(ActivityMain.holderTrack.track_current.getText().toString()));

        main.findViewById(R.id.btn_tariffs).performClick();
        assertTrue(ActivityMain.holderTariffs.isShow());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_tariffs).getVisibility());
        // The tariffs panel shows while the profile view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.view_profile).getVisibility());
        // A second press of the button closes it.
        main.findViewById(R.id.btn_tariffs).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.view_tariffs).getVisibility());
    }

    @Test
    public void mapDragStopsFollowingAndNaviBringsItBack() throws Exception {
        VarApplication.ds_main_settings.saveStr("switch_map_move", "true");
        start();
        HolderMap holderMap = ActivityMain.holderMap;
        long t = SystemClock.uptimeMillis();
        // A down at (100,100) then a move to (160,120) 50 ms later is a drag of 60 by 20 pixels,
        // which must count as a scroll.
        holderMap.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        holderMap.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 120, 0));
        assertEquals(View.VISIBLE, holderMap.btn_navi_on.getVisibility());
        // map_scroll is private, so it is read through ReflectionHelpers; it must be true after
        // the drag.
        assertEquals(true, ReflectionHelpers.getField(holderMap, "map_scroll"));

        holderMap.btn_navi_on.performClick();
        assertEquals(View.GONE, holderMap.btn_navi_on.getVisibility());
        assertEquals(false, ReflectionHelpers.getField(holderMap, "map_scroll"));

        // With no queued orders the navi button opens the map menu.
        main.findViewById(R.id.btn_navi).performClick();
        assertTrue(ActivityMain.holderMapMenu.isShow());
    }

    @Test
    public void nightButtonSwitchesSettingTilesAndTheme() throws Exception {
        // Day is the starting value, saved before the screen is built.
        VarApplication.ds_main_settings.saveStr("night_mode", "0");
        start();
        main.btn_night_mode.performClick();
        assertEquals("1", VarApplication.ds_main_settings.getConf("night_mode", "0"));
        assertEquals("День", main.t_night_mode.getText().toString());
        // Night mode must set the tiles overlay's private currentColorFilter to INVERT_COLORS.
        // assertSame demands that very shared instance.
        assertSame(TilesOverlay.INVERT_COLORS, ReflectionHelpers.getField(ActivityMain.holderMap.tilesOverlayMapnik, "currentColorFilter"));

        // The next screen takes the night theme; a second tap goes back to day.
        start();
        assertEquals(R.style.Theme_Night, main.getThemeResId());
        main.btn_night_mode.performClick();
        assertEquals("0", VarApplication.ds_main_settings.getConf("night_mode", "0"));
        assertEquals("Ночь", main.t_night_mode.getText().toString());
        // Back in day mode the filter must be removed, leaving null.
        assertNull(ReflectionHelpers.getField(ActivityMain.holderMap.tilesOverlayMapnik, "currentColorFilter"));
    }

    @Test
    public void gpsOffAsksToEnableIt() throws Exception {
        // The launch runs with autotestgps at 1 and the GPS provider disabled in the shadow
        // LocationManager.
        VarApplication.ds_main_settings.saveStr("autotestgps", "1");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog's message must be the main_gps_require string.
        assertEquals(main.getString(R.string.main_gps_require), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fakeGpsShowsBlockingMockDialog() throws Exception {
        VarApplication.ds_main_settings.saveStr("gps_is_mock", "1");
        // Both the stored gps_is_mock and the system ALLOW_MOCK_LOCATION setting are 1 before the
        // launch.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A dialog_exit view must be in the latest dialog's layout.
        assertTrue(dialog.findViewById(R.id.dialog_exit) != null);
        // Turned, the new screen shows the dialog again, on itself.
        main = AppSession.recreate();
        // After the recreate a new dialog must be the latest, not the old one.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        // The dialog's context must wrap the new main activity, so it shows on the recreated
        // screen.
        assertSame(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void turnedScreenTakesTheTimersTicks() throws Exception {
        login();
        // main now refers to the new activity instance that recreate returns.
        main = AppSession.recreate();
        // The one-second timer counts toward the next track flush on the screen that shows.
        waitFor(() -> main.send_track > 0);
    }
}
