/*
 * Toggles a map menu panel between shown and hidden. show() slides it up, or hides it without
 * animation if it is already showing. hide() slides it down by default and always sets it GONE.
 * is_show records the state between calls.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

public class HolderMapMenu {
    private View rootView;
    private FrameLayout view;
    private boolean is_show = false;
    private TextView default_title;

    public HolderMapMenu(View rootView) {
        this.init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        this.view = (FrameLayout)rootView.findViewById(R.id.view_menu_map);

        this.view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return this.is_show;
    }

    /**
     * Unlike the logs panel, opening this menu does not hide other views first.
     */
    public void show() {
        if(this.is_show) {
            this.hide(false);
            return;
        }

        this.is_show = true;

        Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        this.view.setVisibility(View.VISIBLE);
        this.view.startAnimation(anim);
    }

    public void hide() {
        this.hide(true);
    }

    /**
     * Clears is_show before hiding, so the next show() opens the panel again.
     */
    public void hide(boolean animation) {
        this.is_show = false;

        if(animation) {
            Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            this.view.startAnimation(anim);
        }

        this.view.setVisibility(View.GONE);
    }

}
