/*
 * Shows a single decimal digit by keeping ten stacked ImageViews, one per digit, and making
 * exactly one of them visible. The constructor finds the ten views by the ids image0 through
 * image9 inside the given view, then runs init(). setDigit clamps its input to 0 to 9, hides every
 * image and reveals the matching one. setDigitTheme independently swaps the drawables of all ten
 * images according to the "digit_template" setting read from VarApplication.ds_main_settings, so
 * it can be called before or after setDigit without changing which digit is visible. The class is
 * package-private, so only code in the same package can create it.
 */
package elletra.taxidriver.flipdigit.lib;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.VarApplication;

class FlipDigit {

    private final Context context;
    private final int id;

    /**
     * One image per digit, assigned once in the constructor; if the passed view lacks one of these
     * ids, findViewById returns null and later calls on that field fail.
     */
    private final ImageView image0;
    private final ImageView image1;
    private final ImageView image2;
    private final ImageView image3;
    private final ImageView image4;
    private final ImageView image5;
    private final ImageView image6;
    private final ImageView image7;
    private final ImageView image8;
    private final ImageView image9;


    /**
     * The view passed in must already be inflated and contain image0 to image9, since all lookups
     * happen here and are never repeated.
     */
    public FlipDigit(Context context, int id, View view) {
        this.context = context;
        this.id = id;

        image0 = (ImageView) view.findViewById(R.id.image0);
        image1 = (ImageView) view.findViewById(R.id.image1);
        image2 = (ImageView) view.findViewById(R.id.image2);
        image3 = (ImageView) view.findViewById(R.id.image3);
        image4 = (ImageView) view.findViewById(R.id.image4);
        image5 = (ImageView) view.findViewById(R.id.image5);
        image6 = (ImageView) view.findViewById(R.id.image6);
        image7 = (ImageView) view.findViewById(R.id.image7);
        image8 = (ImageView) view.findViewById(R.id.image8);
        image9 = (ImageView) view.findViewById(R.id.image9);

        // init() runs last because it touches image0, which must already be looked up.
        init();
    }

    /**
     * Displays a digit by visibility alone; the drawables themselves come from setDigitTheme or
     * from the layout.
     */
    public void setDigit(int digit) {
        // Out-of-range values are clamped rather than rejected: setDigit(-3) shows 0 and
        // setDigit(12) shows 9, so the switch below always finds a case.
        if (digit < 0) {
            digit = 0;
        }
        if (digit > 9) {
            digit = 9;
        }
        // Hiding all ten first clears whatever digit was shown before; GONE also removes the
        // hidden images from layout so the visible one takes the slot.
        image0.setVisibility(View.GONE);
        image1.setVisibility(View.GONE);
        image2.setVisibility(View.GONE);
        image3.setVisibility(View.GONE);
        image4.setVisibility(View.GONE);
        image5.setVisibility(View.GONE);
        image6.setVisibility(View.GONE);
        image7.setVisibility(View.GONE);
        image8.setVisibility(View.GONE);
        image9.setVisibility(View.GONE);

        // After clamping, exactly one case matches, so exactly one image ends up visible.
        switch (digit) {
            case 0:
                image0.setVisibility(View.VISIBLE);
                break;
            case 1:
                image1.setVisibility(View.VISIBLE);
                break;
            case 2:
                image2.setVisibility(View.VISIBLE);
                break;
            case 3:
                image3.setVisibility(View.VISIBLE);
                break;
            case 4:
                image4.setVisibility(View.VISIBLE);
                break;
            case 5:
                image5.setVisibility(View.VISIBLE);
                break;
            case 6:
                image6.setVisibility(View.VISIBLE);
                break;
            case 7:
                image7.setVisibility(View.VISIBLE);
                break;
            case 8:
                image8.setVisibility(View.VISIBLE);
                break;
            case 9:
                image9.setVisibility(View.VISIBLE);
                break;

        }

    }


    /**
     * Marks image0 with the Integer tag 0; nothing else in this class reads or sets tags.
     */
    private void init() {
        image0.setTag(0);
    }


    /**
     * The setting is read at call time with a default of 1, so a changed template only shows after
     * the next call; any value outside 1 to 7 matches no case and leaves the current drawables
     * untouched.
     */
    public void setDigitTheme() {
        // Template number selects the drawable set; 4 maps to c7 and 5..7 to c4..c6
        switch (VarApplication.ds_main_settings.getConf("digit_template", 1)) {
            // Each case assigns all ten images from one drawable set, so the digits never mix
            // styles; for example template 2 gives image5 digit_c2_5.
            case 1:
                image0.setImageResource(R.drawable.digit_c1_0);
                image1.setImageResource(R.drawable.digit_c1_1);
                image2.setImageResource(R.drawable.digit_c1_2);
                image3.setImageResource(R.drawable.digit_c1_3);
                image4.setImageResource(R.drawable.digit_c1_4);
                image5.setImageResource(R.drawable.digit_c1_5);
                image6.setImageResource(R.drawable.digit_c1_6);
                image7.setImageResource(R.drawable.digit_c1_7);
                image8.setImageResource(R.drawable.digit_c1_8);
                image9.setImageResource(R.drawable.digit_c1_9);
                break;
            case 2:
                image0.setImageResource(R.drawable.digit_c2_0);
                image1.setImageResource(R.drawable.digit_c2_1);
                image2.setImageResource(R.drawable.digit_c2_2);
                image3.setImageResource(R.drawable.digit_c2_3);
                image4.setImageResource(R.drawable.digit_c2_4);
                image5.setImageResource(R.drawable.digit_c2_5);
                image6.setImageResource(R.drawable.digit_c2_6);
                image7.setImageResource(R.drawable.digit_c2_7);
                image8.setImageResource(R.drawable.digit_c2_8);
                image9.setImageResource(R.drawable.digit_c2_9);
                break;
            case 3:
                image0.setImageResource(R.drawable.digit_c3_0);
                image1.setImageResource(R.drawable.digit_c3_1);
                image2.setImageResource(R.drawable.digit_c3_2);
                image3.setImageResource(R.drawable.digit_c3_3);
                image4.setImageResource(R.drawable.digit_c3_4);
                image5.setImageResource(R.drawable.digit_c3_5);
                image6.setImageResource(R.drawable.digit_c3_6);
                image7.setImageResource(R.drawable.digit_c3_7);
                image8.setImageResource(R.drawable.digit_c3_8);
                image9.setImageResource(R.drawable.digit_c3_9);
                break;
            case 4:
                image0.setImageResource(R.drawable.digit_c7_0);
                image1.setImageResource(R.drawable.digit_c7_1);
                image2.setImageResource(R.drawable.digit_c7_2);
                image3.setImageResource(R.drawable.digit_c7_3);
                image4.setImageResource(R.drawable.digit_c7_4);
                image5.setImageResource(R.drawable.digit_c7_5);
                image6.setImageResource(R.drawable.digit_c7_6);
                image7.setImageResource(R.drawable.digit_c7_7);
                image8.setImageResource(R.drawable.digit_c7_8);
                image9.setImageResource(R.drawable.digit_c7_9);
                break;
            case 5:
                image0.setImageResource(R.drawable.digit_c4_0);
                image1.setImageResource(R.drawable.digit_c4_1);
                image2.setImageResource(R.drawable.digit_c4_2);
                image3.setImageResource(R.drawable.digit_c4_3);
                image4.setImageResource(R.drawable.digit_c4_4);
                image5.setImageResource(R.drawable.digit_c4_5);
                image6.setImageResource(R.drawable.digit_c4_6);
                image7.setImageResource(R.drawable.digit_c4_7);
                image8.setImageResource(R.drawable.digit_c4_8);
                image9.setImageResource(R.drawable.digit_c4_9);
                break;
            case 6:
                image0.setImageResource(R.drawable.digit_c5_0);
                image1.setImageResource(R.drawable.digit_c5_1);
                image2.setImageResource(R.drawable.digit_c5_2);
                image3.setImageResource(R.drawable.digit_c5_3);
                image4.setImageResource(R.drawable.digit_c5_4);
                image5.setImageResource(R.drawable.digit_c5_5);
                image6.setImageResource(R.drawable.digit_c5_6);
                image7.setImageResource(R.drawable.digit_c5_7);
                image8.setImageResource(R.drawable.digit_c5_8);
                image9.setImageResource(R.drawable.digit_c5_9);
                break;
            case 7:
                image0.setImageResource(R.drawable.digit_c6_0);
                image1.setImageResource(R.drawable.digit_c6_1);
                image2.setImageResource(R.drawable.digit_c6_2);
                image3.setImageResource(R.drawable.digit_c6_3);
                image4.setImageResource(R.drawable.digit_c6_4);
                image5.setImageResource(R.drawable.digit_c6_5);
                image6.setImageResource(R.drawable.digit_c6_6);
                image7.setImageResource(R.drawable.digit_c6_7);
                image8.setImageResource(R.drawable.digit_c6_8);
                image9.setImageResource(R.drawable.digit_c6_9);
                break;

        }


    }


}
