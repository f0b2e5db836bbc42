/*
 * Shows a slide-up panel, as wide as the stored screen_x setting, that lists orders in three tabs,
 * plus a dialog for accepting one order with a chosen number of minutes. The tabs are filled from
 * VarApplication.orders_online, orders_ontime and orders_queue. The constructor binds the views
 * and wires each tab title to update(tb). update rebuilds the list adapter from a copy of the
 * chosen map, records last_tab, dismisses the last accept dialog and refreshes the counters in the
 * titles. show() and hide() toggle visibility with roll animations and keep is_show in step.
 * show_accept_dialog reads its button setup from ds_main_settings and passes the picked minutes to
 * ActivityMain.holderButtons.order_accept.
 */
package elletra.taxidriver.viewer;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterListOrder;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

import java.util.ArrayList;

/**
 *
 * Класс для отображения первой вкладки (онлайн-заказы)
 *
 */

public class HolderOrdersOnline {

    private View rootView;
    private FrameLayout view;
    private TextView orders_online_title;
    private TextView orders_ontime_title;
    private TextView orders_queue_title;
    private LinearLayout close_orders_online;
    private ListView list;
    /**
     * Replaced by a new ArrayAdapterListOrder on each update call for tabs 0 to 2; for any other
     * tab value the previous adapter is attached again.
     */
    ArrayAdapter<ObjectModel> adapter;
    /**
     * Mirrors whether the panel is visible; show() reads it so that a second call hides the panel
     * instead of showing it again.
     */
    private boolean is_show = false;
    /**
     * Holds the last value passed to update: 0 online, 1 on-time, 2 own queue. Any other number is
     * stored as given.
     */
    public int last_tab = 0;
    /**
     * Most recent accept dialog. update dismisses it, so a list refresh also closes a dialog that
     * is still open.
     */
    private Dialog dialog;

    public HolderOrdersOnline(View v){
        init(v);

    }

    /**
     * All lookups happen here, so the layout passed in must hold these ids; findViewById returns
     * null for a missing one, and the first use of that field then throws.
     */
    private void init(View v) {
        rootView = v;
        view = rootView.findViewById(R.id.view_orders_online);
        list = rootView.findViewById(R.id.orders_online_list);
        close_orders_online = rootView.findViewById(R.id.close_orders_online);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Width comes from the stored screen_x setting; if it was never saved, the default 0 is
        // applied.
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        orders_online_title = rootView.findViewById(R.id.orders_online_title);
        // Only update(0) is called here, because update itself clears all three selected states
        // and selects the matching title; the other two listeners set the same states before
        // calling update.
        orders_online_title.setOnClickListener(v1 -> update(0));
        orders_ontime_title = rootView.findViewById(R.id.orders_ontime_title);
        orders_ontime_title.setOnClickListener(v12 -> {
            orders_online_title.setSelected(false);
            orders_ontime_title.setSelected(true);
            orders_queue_title.setSelected(false);
            update(1);
        });
        orders_queue_title = rootView.findViewById(R.id.orders_online_queue_title);
        orders_queue_title.setOnClickListener(v13 -> {
            orders_online_title.setSelected(false);
            orders_ontime_title.setSelected(false);
            orders_queue_title.setSelected(true);
            update(2);
        });

        close_orders_online.setOnClickListener(v12 -> hide());

        // Starts hidden, which matches the initial is_show of false.
        view.setVisibility(View.GONE);
    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * Acts as a toggle: if the panel is already shown, it hides without the roll animation and
     * returns. Otherwise it closes other panels, sets the ticker from tiket_online (empty by
     * default) and rolls the panel up. The list is not rebuilt here, so it shows whatever the last
     * update set.
     */
    public void show(){
        if(is_show){
            hide(false);
            return;
        }

        ActivityMain.hideViews();
        is_show = true;
        ActivityMain.holderTaxometer.updateTicker(VarApplication.ds_main_settings.getConf("tiket_online", ""));
        Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(myAnimation);
    }

    public void hide(){
        hide(true);
    }

    /**
     * Clears the flag first. The roll-down animation starts on the view before it is set to GONE.
     */
    public void hide(boolean is_roll){
        is_show = false;
        if(is_roll) {
            Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(myAnimation);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * Each title shows the size of its map, so three online orders give "Онлайн: 3".
     */
    private void set_online_counters(){
        orders_online_title.setText("Онлайн: " + VarApplication.orders_online.size());
        orders_ontime_title.setText("На время: " + VarApplication.orders_ontime.size());
        orders_queue_title.setText("Мои: " + VarApplication.orders_queue.size());
    }

    /**
     * Clears all selections, then selects one tab and copies that map's values into a new list,
     * using an empty list when the map is empty. After the adapter is set, the method closes the
     * dialog, stores the tab and updates the counters.
     */
    public void update(int tb){
        orders_online_title.setSelected(false);
        orders_ontime_title.setSelected(false);
        orders_queue_title.setSelected(false);
        if(tb==0) {
            orders_online_title.setSelected(true);
            if (VarApplication.orders_online.size() > 0) {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>(VarApplication.orders_online.values()));
            }
            else {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>());
            }
        }


        if(tb==1) {
            orders_ontime_title.setSelected(true);
            if (VarApplication.orders_ontime.size() > 0) {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>(VarApplication.orders_ontime.values()));
            }
            else {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>());
            }
        }

        if(tb==2) {
            orders_queue_title.setSelected(true);
            if (VarApplication.orders_queue.size() > 0) {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>(VarApplication.orders_queue.values()));
            }
            else {
                adapter = new ArrayAdapterListOrder(VarApplication.context, new ArrayList<>());
            }
        }

        list.setAdapter(adapter);
        // Asks the list to select the position equal to its row count, which scrolls toward the
        // last row.
        list.setSelection(list.getCount());

        // dialog is never set back to null, so this runs after every accept dialog has been shown
        // once.
        if (dialog != null){
            VarApplication.log("dialog finalize");
            dialog.dismiss();
        }

        last_tab = tb;

        set_online_counters();
    }

    /**
     * Builds the dialog in one of two modes chosen by the btn_accept setting. In mode 1 the
     * buttons are derived from the order's before_time_sec. Otherwise they come from the fixed
     * btn_accept_1 to btn_accept_5 settings. A button's visibility is changed only when its case
     * applies; otherwise it keeps what the dialog_accept layout gives.
     */
    public void show_accept_dialog(ObjectModel one){
        dialog = new Dialog(ActivityMain.getInstance());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_accept);
        Button btnOk1 = dialog.findViewById(R.id.dialog_btn_1);
        Button btnOk2 = dialog.findViewById(R.id.dialog_btn_2);
        Button btnOk3 = dialog.findViewById(R.id.dialog_btn_3);
        Button btnOk4 = dialog.findViewById(R.id.dialog_btn_4);
        Button btnOk5 = dialog.findViewById(R.id.dialog_btn_5);
        Button btnCancel = dialog.findViewById(R.id.dialog_cancel1);

        // Stays true unless mode 1 gives a positive minute count, so the fixed buttons serve as
        // the fallback.
        boolean is_old_accept = true;
        // A missing before_time_sec counts as 0.0 and is rounded to whole seconds.
        int time = (int) Math.round(one.get_data("before_time_sec", 0.0));
        if (VarApplication.ds_main_settings.getConf("btn_accept", 0) == 1){
            // Adding 30 seconds before the integer division by 60 rounds to the nearest minute:
            // 149 s gives 179 / 60 = 2, and 150 s gives 180 / 60 = 3.
            time += 30;
            int mtime = Math.round(time / 60);
            // Stored in settings because the click handlers read the minutes back from
            // before_time_min instead of using this local.
            VarApplication.ds_main_settings.saveStr("before_time_min", mtime);

            if (mtime>0){

                // The lower choice appears only when mtime is above 1. It is mtime minus
                // accept_plus_minus, floored at 1: with mtime 5 and a step of 2 the labels read 3,
                // 5 and 7.
                if (mtime>1) {
                    int mtime1 = mtime - VarApplication.ds_main_settings.getConf("accept_plus_minus", 0);
                    if(mtime1 <=0)
                        mtime1=1;

                    btnOk1.setText(mtime1 + " мин");
                    btnOk1.setVisibility(View.VISIBLE);

                }
                btnOk2.setText(mtime + " мин");
                btnOk2.setVisibility(View.VISIBLE);
                // The higher choice appears only when mtime is above 2. It is mtime plus the step,
                // and any result of 2 or less becomes 3.
                if (mtime>2) {
                    int mtime3 = mtime + VarApplication.ds_main_settings.getConf("accept_plus_minus", 0);
                    if (mtime3 <= 2)
                        mtime3 = 3;
                    btnOk3.setText(mtime3 + " мин");
                    btnOk3.setVisibility(View.VISIBLE);
                }

                // This listener is set even when the button stayed hidden. It repeats the label's
                // arithmetic from the stored minutes, so the value sent matches the label.
                btnOk1.setOnClickListener(view -> {
                    int mtime1 = VarApplication.ds_main_settings.getConf("before_time_min", 0);
                    mtime1 = mtime1 - VarApplication.ds_main_settings.getConf("accept_plus_minus", 0);
                    if (mtime1 <=0)
                        mtime1 = 1;
                    ActivityMain.holderButtons.order_accept(one, mtime1);
                    dialog.dismiss();
                });

                // The middle choice sends the stored minutes, raised to 1 if they are 0 or less.
                btnOk2.setOnClickListener(view -> {
                    int mtime2 = VarApplication.ds_main_settings.getConf("before_time_min", 0);
                    if (mtime2 <=0)
                        mtime2 = 1;
                    ActivityMain.holderButtons.order_accept(one, mtime2);
                    dialog.dismiss();
                });

                // On click the sent value is floored at 3, as the label is.
                btnOk3.setOnClickListener(view -> {
                    int mtime3 = VarApplication.ds_main_settings.getConf("before_time_min", 0);
                    mtime3 = mtime3 + VarApplication.ds_main_settings.getConf("accept_plus_minus", 0);
                    if (mtime3 <=2)
                        mtime3 = 3;
                    ActivityMain.holderButtons.order_accept(one, mtime3);
                    dialog.dismiss();
                });


                // Mode 1 uses at most three buttons. Clearing is_old_accept skips the fixed block,
                // since btn_accept cannot also be 2 here.
                btnOk4.setVisibility(View.GONE);
                btnOk5.setVisibility(View.GONE);
                is_old_accept=false;
            }
        }
        // Also runs when btn_accept is 1 but the rounded minutes are 0, and for any btn_accept
        // value other than 1 or 2. A button is shown only when its setting is above 0. The label
        // reads the setting as text, while the click sends it as an int with default 0.
        if (VarApplication.ds_main_settings.getConf("btn_accept", 0) == 2 || is_old_accept) {
            if (VarApplication.ds_main_settings.getConf("btn_accept_1", 0) > 0) {
                btnOk1.setText(VarApplication.ds_main_settings.getConf("btn_accept_1", "1") + " мин");
                btnOk1.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("btn_accept_2", 0) > 0) {
                btnOk2.setText(VarApplication.ds_main_settings.getConf("btn_accept_2", "2") + " мин");
                btnOk2.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("btn_accept_3", 0) > 0) {
                btnOk3.setText(VarApplication.ds_main_settings.getConf("btn_accept_3", "3") + " мин");
                btnOk3.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("btn_accept_4", 0) > 0) {
                btnOk4.setText(VarApplication.ds_main_settings.getConf("btn_accept_4", "4") + " мин");
                btnOk4.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("btn_accept_5", 0) > 0) {
                btnOk5.setText(VarApplication.ds_main_settings.getConf("btn_accept_5", "5") + " мин");
                btnOk5.setVisibility(View.VISIBLE);
            }


            // All five listeners are attached whatever the visibility; each re-reads its setting
            // at click time.
            btnOk1.setOnClickListener(view ->
            {
                ActivityMain.holderButtons.order_accept(one,  VarApplication.ds_main_settings.getConf("btn_accept_1", 0));
                dialog.dismiss();
            });

            btnOk2.setOnClickListener(view ->
            {
                ActivityMain.holderButtons.order_accept(one,  VarApplication.ds_main_settings.getConf("btn_accept_2", 0));
                dialog.dismiss();
            });

            btnOk3.setOnClickListener(view ->
            {
                ActivityMain.holderButtons.order_accept(one,  VarApplication.ds_main_settings.getConf("btn_accept_3", 0));
                dialog.dismiss();
            });

            btnOk4.setOnClickListener(view ->
            {
                ActivityMain.holderButtons.order_accept(one,  VarApplication.ds_main_settings.getConf("btn_accept_4", 0));
                dialog.dismiss();
            });

            btnOk5.setOnClickListener(view ->
            {
                ActivityMain.holderButtons.order_accept(one,  VarApplication.ds_main_settings.getConf("btn_accept_5", 0));
                dialog.dismiss();
            });
        }

        // Cancel only closes the dialog; order_accept is not called.
        btnCancel.setOnClickListener(view -> dialog.dismiss());

        // The dialog stays referenced in the field after showing, so a later update dismisses it.
        dialog.show();

    }


}
