/*
 * Logs in, opens the settings panel from the menu and taps switches. It checks both the value
 * stored in ds_main_settings and the effect on the main screen. Turning speed off must hide
 * view_kmh after the panel closes. On a second visit, one tap on the sound switch must add exactly
 * one matching line to VarApplication.array_logs.
 */
package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings (job 48): a switch the driver taps in the settings panel is stored, and the meter follows
 * it once the panel closes.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderSettingsTest {

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void speedSwitchedOffLeavesTheMeter() throws Exception {
        ActivityMain main = AppSession.login();
        // The speed view shows before the change, so the later GONE proves the tap switched it
        // off.
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_kmh).getVisibility());
        AppSession.closeOffers();
        AppSession.tap(R.id.btn_menu);
        AppSession.tap(R.id.btn_settings);
        main.findViewById(R.id.tax_show_speed).performClick();
        AppSession.tap(R.id.close_settings);

        // The switch is stored as text, so the check compares the string false. The empty default
        // fails it if nothing was saved.
        assertEquals("false", VarApplication.ds_main_settings.getConf("tax_show_speed", ""));
        // The view may change after the panel closes rather than at once, so it is polled instead
        // of asserted.
        AppSession.waitFor(() -> main.findViewById(R.id.view_kmh).getVisibility() == View.GONE);

        // Opened a second time, the sound switch saves and sounds once per toggle.
        AppSession.closeOffers();
        AppSession.tap(R.id.btn_menu);
        AppSession.tap(R.id.btn_settings);
        assertTrue(ActivityMain.holderSettings.isShow());
        String played = "PlaySound " + R.raw.complete + " from Settings.show";
        // array_logs keeps lines from earlier calls, so matching lines are counted before the tap
        // and the check wants exactly one more. The expected line holds R.raw.complete's resource
        // id and the caller's name.
        long before = VarApplication.array_logs.stream().filter(l -> l.endsWith(played)).count();
        main.findViewById(R.id.switch_sound).performClick();
        // Runs the main looper's pending tasks so the sound and its log line happen before the
        // second count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, VarApplication.array_logs.stream().filter(l -> l.endsWith(played)).count());
    }
}
