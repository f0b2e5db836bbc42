/*
 * Shows a full-width debug panel that lists the selected and current orders, queue sizes and all
 * main settings, and offers a button that wipes the stored account data. show() works as a toggle:
 * a call while the panel is open closes it without animation. A call while it is closed hides the
 * other screens, attaches the delete handler, refreshes the text through update() and slides the
 * panel up. update() only rewrites the text and can also be called on its own.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;

public class HolderDebug {

    private FrameLayout view;
    private View rootView;
    private TextView btn_delete;
    private TextView default_title;
    private TextView textDebug;

    private boolean is_show = false;

    public boolean isShow() { return is_show; }

    public HolderDebug(View rootView) {
        init(rootView);
    }

    /**
     * Sizes the frame to the configured screen_x width and starts it hidden, so the first show()
     * opens it.
     */
    private void init(View rootView) {
        this.rootView = rootView;
        view = rootView.findViewById(R.id.view_debug);
        btn_delete = this.rootView.findViewById(R.id.btn_delete);
        textDebug = this.rootView.findViewById(R.id.textDebug);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        view.setVisibility(View.GONE);
    }



    public void show() {
        if( is_show ){
            hide(false);
        } else {
            ActivityMain.hideViews();
            is_show = true;

            // The handler is set again on every opening. It clears the balance, list, parks,
            // tariff, tariff cost, track and tracker stores, the orders_queue and last_order
            // objects and the main settings, then broadcasts the finish action through
            // BaseActivity.
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VarApplication.toast_long("Аккаунт удален!");
                    VarApplication.ds_balance.deleteAllbalance();
                    VarApplication.ds_list.deleteAll();
                    VarApplication.ds_parks.deleteParks();
                    VarApplication.ds_tarif.deleteAllTarifs();
                    VarApplication.ds_tarif_cost.deleteAllTarifs();
                    VarApplication.ds_track.deleteAllTracks();
                    VarApplication.ds_tracker.deleteAllTracker();
                    VarApplication.ds_objects.deleteAll("orders_queue");
                    VarApplication.ds_objects.deleteAll("last_order");
                    VarApplication.ds_main_settings.deleteAll();
                    BaseActivity.sendFinishAction(VarApplication.context);
                }
            });
            update();
            Animation animationShow = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animationShow);
        }
    }

    public void hide(){
        hide( true );
    }

    public void hide(boolean animated) {
        is_show = false;
        if(animated) {
            Animation animationHide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animationHide);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Builds the text from the shared VarApplication state with CR LF breaks. The order counts and
     * the current order's data appear only when lastOrder is set, and the settings dump from
     * loadAll always ends the text.
     */
    public void update() {
        String str = "";

        if(VarApplication.selectedOrder != null) {
            str += "Selected Order: " + VarApplication.selectedOrder.get_data("id", "-") + "\r\n";
        } else{
            str += "Selected Order: NULL" + "\r\n";
        }

        if(VarApplication.lastOrder != null) {
            str += "Online Orders: " + VarApplication.orders_online.size() + "\r\n";
            str += "Queue Orders: " + VarApplication.orders_queue.size() + "\r\n";
            str += "Current Order: " + VarApplication.lastOrder.get_data("id", "-") + "\r\n";
            str += VarApplication.lastOrder.get_list() + "\r\n";
        } else{
            str += "Current Order: NULL" + "\r\n";
        }
        str += "\r\n";
        str += VarApplication.ds_main_settings.loadAll() + "\r\n";
        textDebug
                .setText(str);
    }
}
