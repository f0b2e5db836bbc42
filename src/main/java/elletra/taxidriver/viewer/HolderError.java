/*
 * Drives a coloured status banner: startError() fills the title and message, picks a success or
 * danger background and rolls the banner up if it is down. Unlike the other panels here, show()
 * does not call ActivityMain.hideViews(), and hide() with no argument drops the banner instantly
 * instead of animating it. is_show records the banner state that show() toggles on.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

public class HolderError {
    private View rootView;
    private FrameLayout view;
    private LinearLayout error_color;
    private TextView error_title, error_msg;
    private TextView default_title;
    private boolean is_show = false;

    public HolderError(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.error);
        error_color = (LinearLayout) rootView.findViewById(R.id.error_color);
        error_title = (TextView) rootView.findViewById(R.id.error_title);
        error_msg = (TextView) rootView.findViewById(R.id.error_msg);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The width comes from the stored screen_x setting and defaults to 0 when unset.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // A call while the banner is up closes it without animation, so repeated calls alternate
        // between open and closed.
        if (is_show) {
            hide(false);
            return;
        }
        is_show = true;
        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void hide() {
        hide(false);
    }
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * The status only picks the colour: 1 is danger, while 0 and any other value give success.
     * show() toggles, so it is called only while the banner is down; a banner already up keeps
     * showing with the new text.
     */
    public void startError(String title, String msg, int status) {
        //status: 0 - ok, 1 - error
        error_title.setText(title);
        error_msg.setText(msg);
        switch (status) {
            case 0:
                error_color.setBackgroundResource(R.color.success);
                break;
            case 1:
                error_color.setBackgroundResource(R.color.danger);
                break;
            default:
                error_color.setBackgroundResource(R.color.success);
                break;
        }

        // Example: two startError calls in a row with status 1 then 0 leave the banner up, now
        // showing the success colour and the second title and message.
        if (!is_show) show();
    }
}
