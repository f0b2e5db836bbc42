package elletra.taxidriver.viewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * The main screen starts and every holder finds its panel in the one window (issue 4).
 */
@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {

    @Test
    public void everyHolderFindsItsPanel() throws Exception {
        DispatchServer.start();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        for (Field field : ActivityMain.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType().getSimpleName().startsWith("Holder")) {
                assertNotNull(field.getName(), field.get(null));
            }
        }
        assertTrue(activity.findViewById(R.id.map) instanceof MapView);
        // The meter's buttons and digits are found inside the odometer, as HolderTaxometer looks them up.
        View odometer = activity.findViewById(R.id.odometer);
        assertTrue(odometer instanceof Flipmeter);
        assertNotNull(odometer.findViewById(R.id.btn_taxo_start));
        assertTrue(odometer.findViewById(R.id.widget_flipmeter_spinner_1) instanceof FlipmeterSpinner);
        // The custom title is in the window: HolderChat's mail icon.
        assertNotNull(activity.findViewById(R.id.imageMail));
    }
}
