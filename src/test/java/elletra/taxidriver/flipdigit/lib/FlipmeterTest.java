package elletra.taxidriver.flipdigit.lib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * The taxometer's counter (job 21): a value in hundredths is spread over the seven digit cells.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipmeterTest {

    private static final int[] IMAGES = {R.id.image0, R.id.image1, R.id.image2, R.id.image3, R.id.image4,
            R.id.image5, R.id.image6, R.id.image7, R.id.image8, R.id.image9};

    @Test
    public void meterShowsTheValueAsDigits() {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

        ActivityMain.holderTaxometer.cost.setValue(12345, false);

        // 123.45: millions and hundred-thousands 0, then 1 2 3, then the kopecks 4 5.
        int[] cells = {R.id.widget_flipmeter_spinner_1000k, R.id.widget_flipmeter_spinner_100k,
                R.id.widget_flipmeter_spinner_10k, R.id.widget_flipmeter_spinner_1k,
                R.id.widget_flipmeter_spinner_100, R.id.widget_flipmeter_spinner_10,
                R.id.widget_flipmeter_spinner_1};
        int[] digits = {0, 0, 1, 2, 3, 4, 5};
        View odometer = activity.findViewById(R.id.odometer);
        for (int i = 0; i < cells.length; i++) {
            assertEquals(digits[i], shownDigit(odometer.findViewById(cells[i])));
        }
    }

    private static int shownDigit(View cell) {
        int shown = -1;
        for (int d = 0; d < IMAGES.length; d++) {
            if (cell.findViewById(IMAGES[d]).getVisibility() == View.VISIBLE) {
                assertEquals("one image only", -1, shown);
                shown = d;
            }
        }
        return shown;
    }
}
