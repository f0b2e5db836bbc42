package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;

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
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_kmh).getVisibility());
        AppSession.closeOffers();
        AppSession.tap(R.id.btn_menu);
        AppSession.tap(R.id.btn_settings);
        main.findViewById(R.id.tax_show_speed).performClick();
        AppSession.tap(R.id.close_settings);

        assertEquals("false", VarApplication.ds_main_settings.getConf("tax_show_speed", ""));
        AppSession.waitFor(() -> main.findViewById(R.id.view_kmh).getVisibility() == View.GONE);
    }
}
