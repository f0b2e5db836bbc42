package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import elletra.economk.viewer.R;

/**
 * One digit cell of the meter, made from XML. It inflates flipmeter_spinner (image0..image9) and
 * shows its digit through FlipDigit.
 */
public class FlipmeterSpinner extends FrameLayout {

    private final FlipDigit digit;

    public FlipmeterSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.flipmeter_spinner, this, true);
        digit = new FlipDigit(context, getId(), this);
    }

    public void setDigit(int value) {
        digit.setDigit(value);
    }

    public void setDigitTheme() {
        digit.setDigitTheme();
    }
}
