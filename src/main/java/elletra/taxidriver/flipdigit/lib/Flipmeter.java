package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import elletra.economk.viewer.R;

/**
 * The meter's counter, made from XML: it keeps its XML children (the seven FlipmeterSpinner cells
 * and the meter's buttons and labels) and spreads a value over the cells.
 */
public class Flipmeter extends LinearLayout {

    // Lowest place first: the two kopeck cells, then the roubles up to millions.
    private static final int[] SPINNERS = {
            R.id.widget_flipmeter_spinner_1,
            R.id.widget_flipmeter_spinner_10,
            R.id.widget_flipmeter_spinner_100,
            R.id.widget_flipmeter_spinner_1k,
            R.id.widget_flipmeter_spinner_10k,
            R.id.widget_flipmeter_spinner_100k,
            R.id.widget_flipmeter_spinner_1000k
    };

    public Flipmeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * value is in hundredths (cost*100). The digits change at once; FlipDigit has no animation, so
     * animate is not used.
     */
    public void setValue(int value, boolean animate) {
        for (int id : SPINNERS) {
            FlipmeterSpinner spinner = (FlipmeterSpinner) findViewById(id);
            if (spinner != null) {
                spinner.setDigit(value % 10);
            }
            value /= 10;
        }
    }
}
