/*
 * Checks under Robolectric that the odometer view spreads a kopeck amount over seven digit cells,
 * each a stack of ten images with exactly one visible. Each test logs in through AppSession and
 * produces a fare, either by starting the meter or by offering a fixed-cost order through
 * SocketSide. It then polls with AppSession.waitFor until shows reads back the expected
 * zero-padded seven-digit string, and the @After hook closes the session before the next test.
 */
package elletra.taxidriver.flipdigit.lib;

import static org.junit.Assert.assertEquals;

import android.view.View;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.SocketSide;

/**
 * The taxometer's counter (job 21): the running fare, or a fixed-fare order's cost, in kopecks, is
 * spread over the seven digit cells.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipmeterTest {

    /**
     * Index d holds the view id of the image for digit d, so the position of the visible image is
     * the digit that a cell shows.
     */
    private static final int[] IMAGES = {R.id.image0, R.id.image1, R.id.image2, R.id.image3, R.id.image4,
            R.id.image5, R.id.image6, R.id.image7, R.id.image8, R.id.image9};

    @After
    public void closeLink() throws Exception {
        // JUnit runs this after each test, failed or not, so one test's session does not carry
        // into the next.
        AppSession.close();
    }

    @Test
    public void runningMeterShowsTheFareAsDigits() throws Exception {
        ActivityMain main = AppSession.login();
        main.findViewById(R.id.btn_taxo_start).performClick();

        View odometer = main.findViewById(R.id.odometer);
        AppSession.waitFor(() -> {
            // Turns the fare in roubles into kopecks and pads it to seven characters, one per
            // cell: 12.3 becomes 1230 and then "0001230".
            String fare = String.format("%07d", Math.round(VarApplication.summary_track.getSumTax() * 100));
            // An all-zero string would match a meter that has not updated yet, so the wait holds
            // until the fare is above zero and the cells agree with it.
            return shows(odometer, fare) && !fare.equals("0000000");
        });
    }

    @Test
    public void fixedFareOrderShowsItsCostWithKopecks() throws Exception {
        ActivityMain main = AppSession.login();
        SocketSide.get().offerOrder(new JSONObject("{\"id\":941,\"car_id\":" + VarApplication.ds_main_settings.getConf("car_id", 0)
                + ",\"adres\":\"Ленина 1\",\"la\":\"55.75\",\"lo\":\"37.61\",\"cost\":\"123.45\",\"thecity\":\"0\"}"));
        View odometer = main.findViewById(R.id.odometer);
        // The order's cost "123.45" is 12345 kopecks, padded to seven digits.
        AppSession.waitFor(() -> shows(odometer, "0012345"));
    }

    /** Millions of kopecks first: 123.45 shows as 0 0 1 2 3 4 5. */
    private static boolean shows(View odometer, String digits) {
        // Cells run from the millions place down to units, in the same order as the characters of
        // digits, so digits must have exactly seven characters.
        int[] cells = {R.id.widget_flipmeter_spinner_1000k, R.id.widget_flipmeter_spinner_100k,
                R.id.widget_flipmeter_spinner_10k, R.id.widget_flipmeter_spinner_1k,
                R.id.widget_flipmeter_spinner_100, R.id.widget_flipmeter_spinner_10,
                R.id.widget_flipmeter_spinner_1};
        for (int i = 0; i < cells.length; i++) {
            // A cell with no visible image yields -1, which never equals a digit, so the check
            // returns false and waitFor polls again.
            if (digits.charAt(i) - '0' != shownDigit(odometer.findViewById(cells[i]))) return false;
        }
        return true;
    }

    private static int shownDigit(View cell) {
        int shown = -1;
        for (int d = 0; d < IMAGES.length; d++) {
            if (cell.findViewById(IMAGES[d]).getVisibility() == View.VISIBLE) {
                // A second visible image in one cell fails the test at once rather than just
                // returning false.
                assertEquals("one image only", -1, shown);
                shown = d;
            }
        }
        return shown;
    }
}
