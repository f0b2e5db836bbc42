/*
 * Shows a slide-up panel with taximeter figures for the current trip and a running summary. init
 * binds the labels, sets the panel width from screen_x and hides the panel. update reads the
 * shared state in VarApplication: current_track, current_tariff, current_tariff_cost,
 * summary_track and the stored currency. It writes formatted distance, time and money text into
 * the labels, and uses "OFF" or "-" when a track object is null. show and hide toggle visibility
 * with roll animations and keep is_show in step.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

public class HolderTrack {

    /**
     * Set by show and cleared by hide(boolean); show uses it to toggle.
     */
    private boolean is_show = false;
    private View rootView;
    private FrameLayout view;
    public TextView track_order;
    public TextView track_order_status;

    public TextView track_current;
    public TextView track_current_cost_road;
    public TextView track_current_cost_wait;
    public TextView track_current_cost;
    public TextView track_current_tarif;
    public TextView track_current_order;

    public TextView track_summary, track_summary_order_summ, track_summary_podacha;
    public TextView track_summary_cost_road;
    public TextView track_summary_cost_wait;
    public TextView track_summary_cost;

    private LinearLayout auto_view;

    private TextView default_title;

    public HolderTrack(View rootView) {
        init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        view = (FrameLayout) rootView.findViewById(R.id.track);

        auto_view = (LinearLayout) this.rootView.findViewById(R.id.auto_view);

        track_current = (TextView) this.rootView.findViewById(R.id.track_current);
        track_current_tarif = (TextView) this.rootView.findViewById(R.id.track_current_tarif);
        track_current_order = (TextView) this.rootView.findViewById(R.id.track_current_order);

        track_current_cost_road = (TextView) this.rootView.findViewById(R.id.track_current_cost_road);
        track_current_cost_wait = (TextView) this.rootView.findViewById(R.id.track_current_cost_wait);
        track_current_cost = (TextView) this.rootView.findViewById(R.id.track_current_cost);

        track_summary = (TextView) this.rootView.findViewById(R.id.track_summary);
        track_summary_order_summ = (TextView) this.rootView.findViewById(R.id.track_summary_order_summ);
        track_summary_podacha = (TextView) this.rootView.findViewById(R.id.track_summary_podacha);

        track_summary_cost_road = (TextView) this.rootView.findViewById(R.id.track_summary_cost_road);
        track_summary_cost_wait = (TextView) this.rootView.findViewById(R.id.track_summary_cost_wait);
        track_summary_cost = (TextView) this.rootView.findViewById(R.id.track_summary_cost);

        track_order = (TextView) this.rootView.findViewById(R.id.track_order);
        track_order_status = (TextView) this.rootView.findViewById(R.id.track_order_status);


        // The width always comes from screen_x without a positivity check, so when the key is
        // absent the fallback 0 becomes the width.
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(p);
        view.setVisibility(View.GONE);

    }

    public boolean isShow() {
        return is_show;
    }

    /**
     * Calling show while the panel is shown closes it without animation; otherwise other views are
     * hidden through ActivityMain first.
     */
    public void show() {
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(an);
    }

    public void hide() {
        hide(true);
    }

    /**
     * is_show is cleared on every call; the view becomes GONE immediately after the optional
     * slide-down animation starts.
     */
    public void hide(boolean animation) {
        is_show = false;
        if (animation) {
            Animation an = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(an);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * The currency is read once and appended to every money string; if it is not set, the empty
     * default leaves only a trailing space.
     */
    public void update() {
        String cur = VarApplication.ds_main_settings.getConf("currency", "");
        // The current-trip block and the summary block are filled independently, so either can
        // show "OFF" while the other shows figures.
        if (VarApplication.current_track != null) {
            track_current.setText(VarApplication.current_track.getStatusText());
            // The tariff line needs both the tariff and its cost; if either is null it shows "-".
            if (VarApplication.current_tariff_cost != null && VarApplication.current_tariff != null)
                track_current_tarif.setText(VarApplication.current_tariff.getName() + " " + VarApplication.current_tariff_cost.toShortString());
            else track_current_tarif.setText("-");

            track_current_order.setText("" + VarApplication.current_track.getOrder_id());
            // The text has the form "<distance> км <road time> / <road cost> <currency>", using
            // the shared Utils formatters.
            track_current_cost_road.setText(Utils.formatdist_short.format(VarApplication.current_track.getDistance()) + " км " + Utils.formatSeconds(VarApplication.current_track.getRoad_time()) + " / " + Utils.formatmoney.format(VarApplication.current_track.getRoad_cost()) + " " + cur);
            track_current_cost_wait.setText(Utils.formatSeconds(VarApplication.current_track.getWait_time()) + " / " + Utils.formatmoney.format(VarApplication.current_track.getWait_cost()) + " " + cur);
            // The total line takes getAll_time and getCost_tax from the track directly rather than
            // adding up the road and wait lines shown above.
            track_current_cost.setText(Utils.formatSeconds(VarApplication.current_track.getAll_time()) + " / " + Utils.formatmoney.format(VarApplication.current_track.getCost_tax()) + " " + cur);
            track_order.setText("" + VarApplication.current_track.getOrder_id());
            track_order_status.setText("" + VarApplication.current_track.getOrder_status());
        } else {
            track_current.setText("OFF");
            track_order.setText("-");
            track_order_status.setText("-");
            track_current_cost_road.setText("-");
            track_current_cost_wait.setText("-");
            track_current_cost.setText("-");
            track_current_order.setText("-");
            track_current_tarif.setText("-");
        }
        if (VarApplication.summary_track != null) {
            track_summary.setText(VarApplication.summary_track.getStatusText());
            track_summary_order_summ.setText(Utils.formatmoney.format(VarApplication.summary_track.getCost()) + " " + cur);
            // The free allowance is appended only when the summary has tariff cost data, giving
            // "<start cost> <currency> <free km> км и <free wait time> мин".
            if (VarApplication.summary_track.getTarif_cost() != null)
                track_summary_podacha.setText(Utils.formatmoney.format(VarApplication.summary_track.getStart_cost()) + " " + cur + " " + VarApplication.summary_track.getTarif_cost().getFree_km() + " км и " + Utils.formatSeconds(VarApplication.summary_track.getTarif_cost().getFree_wait_time()) + " мин");
            else
                track_summary_podacha.setText(Utils.formatmoney.format(VarApplication.summary_track.getStart_cost()) + " " + cur);
            track_summary_cost_road.setText(Utils.formatdist_short.format(VarApplication.summary_track.getDistance()) + " км " + Utils.formatSeconds(VarApplication.summary_track.getRoad_time()) + " / " + Utils.formatmoney.format(VarApplication.summary_track.getRoad_cost()) + " " + cur);
            track_summary_cost_wait.setText(Utils.formatSeconds(VarApplication.summary_track.getWait_time()) + " / " + Utils.formatmoney.format(VarApplication.summary_track.getWait_cost()) + " " + cur);
            // The summary total uses getSumTax, while the current-trip total above uses
            // getCost_tax.
            track_summary_cost.setText(Utils.formatSeconds(VarApplication.summary_track.getAll_time()) + " / " + Utils.formatmoney.format(VarApplication.summary_track.getSumTax()) + " " + cur);
        } else {
            track_summary.setText("OFF");
            track_summary_order_summ.setText("-");
            track_summary_podacha.setText("-");
            track_summary_cost_road.setText("-");
            track_summary_cost_wait.setText("-");
            track_summary_cost.setText("-");
        }
    }

}
