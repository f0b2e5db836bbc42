package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rm.rmswitch.RMSwitch;

import elletra.taxidriver.main.VarApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * Settings (job 48): a switch the driver taps changes its stored setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderSettingsTest {

    @Test
    public void tappedSwitchStoresItsSetting() {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityMain.holderSettings.show();

        RMSwitch speed = activity.findViewById(R.id.tax_show_speed);
        assertTrue(speed.isChecked());
        speed.performClick();

        assertFalse(speed.isChecked());
        assertEquals("false", VarApplication.ds_main_settings.getConf("tax_show_speed", ""));
    }
}
