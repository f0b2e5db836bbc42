/*
 * Shows and hides a full-width panel sized from the stored screen_x setting, and tapping its title
 * closes it with the roll-down animation. show() calls ActivityMain.hideViews() before rolling the
 * panel up, and a call while the panel is already open closes it instantly instead.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

public class HolderDefault {
    private View rootView;
    private FrameLayout view;
    private TextView default_title;
    private boolean is_show = false;

    public HolderDefault(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.view_profile);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // When the screen_x setting is missing, it falls back to 0, which sets the panel width to
        // 0.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        default_title = (TextView) rootView.findViewById(R.id.profile_title);
        view.setVisibility(View.GONE);

        // The title doubles as the close control and uses the animated hide().
        default_title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // Toggle: when the panel is already open, it is closed without animation and nothing else
        // runs.
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void hide() {
        hide(true);
    }
    /**
     * animated only chooses the roll-down animation. The panel always ends up GONE with is_show false.
     */
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }
}
