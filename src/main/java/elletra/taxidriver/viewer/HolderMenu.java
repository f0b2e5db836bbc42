/*
 * Drives the driver's bottom menu panel: it binds the menu's buttons and rows to the other screen
 * holders kept on ActivityMain and toggles the panel open and closed with roll animations. show()
 * fills the panel from VarApplication.ds_main_settings and refuses to open in some driver states.
 * update() refreshes the counters and button icons from the shared order maps and
 * VarApplication.inStatus. Every hide() ends in update(), so the icons match the new closed state.
 */
package elletra.taxidriver.viewer;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

/**
 * Holds view references found once in init(). show() and update() then read global state from
 * VarApplication to fill them.
 */
public class HolderMenu {
    public ImageView btn_menu,btn_chat_message,btn_my_balance,btn_menu_online,btn_myorders,btn_parkings,btn_home,btn_profile,btn_settings,btn_history_statistics,btn_exit;
    public TextView t_my_balance,t_currency,t_online_count,t_ontime_count,t_queue_count,
            t_active_count,t_park_free_count,t_park_all_count,t_profile,t_active_pr_count;
    private FrameLayout view;
    private View rootView;
    /**
     * Tracks whether the panel is open. show() and hide() flip it, and update() reads it through
     * ActivityMain.holderMenu.isShow().
     */
    private boolean is_show = false;

    private LinearLayout close_menu;
    public LinearLayout lay_menu_online,lay_myorders,lay_my_balance,lay_chat,lay_statistics,lay_profile;
    private TextView menu_title;
    public LinearLayout lay_parkings;
    public HolderMenu(View view){
        init(view);
    }
    /**
     * Every view must exist in the given root layout. A missing id gives null, and the
     * setOnClickListener calls below would then throw.
     */
    private void init(View v){
        rootView = v;
        this.view = rootView.findViewById(R.id.view_menu);
        btn_menu = rootView.findViewById(R.id.btn_menu);


            btn_history_statistics = rootView.findViewById(R.id.btn_history_statistics);

            btn_chat_message = rootView.findViewById(R.id.btn_chat_message);
            btn_my_balance = rootView.findViewById(R.id.btn_my_balance);
            t_my_balance = rootView.findViewById(R.id.t_my_balance);
            t_currency = rootView.findViewById(R.id.t_currency);
            t_online_count = rootView.findViewById(R.id.t_online_count);
            t_ontime_count = rootView.findViewById(R.id.t_ontime_count);
            t_queue_count = rootView.findViewById(R.id.t_queue_count);
            t_active_count = rootView.findViewById(R.id.t_active_count);
            t_active_pr_count = rootView.findViewById(R.id.t_active_pr_count);
            t_park_free_count = rootView.findViewById(R.id.t_park_free_count);
            t_park_all_count = rootView.findViewById(R.id.t_park_all_count);

            t_profile = rootView.findViewById(R.id.t_profile);
            btn_menu_online = rootView.findViewById(R.id.btn_menu_online);
        btn_myorders = rootView.findViewById(R.id.btn_myorders);

        btn_parkings = rootView.findViewById(R.id.btn_parkings);

            btn_profile = rootView.findViewById(R.id.btn_profile);

        btn_home= rootView.findViewById(R.id.btn_home);
        btn_settings= rootView.findViewById(R.id.btn_settings);
        btn_exit= rootView.findViewById(R.id.btn_exit);

            lay_parkings= rootView.findViewById(R.id.lay_parkings);
            // Each row opens a screen owned by ActivityMain. None of these listeners closes the
            // menu first, except the chat button further down.
            lay_parkings.setOnClickListener(view -> ActivityMain.holderParks.show());
            lay_menu_online= rootView.findViewById(R.id.lay_menu_online);
            lay_menu_online.setOnClickListener(view -> ActivityMain.holderOrdersOnline.show());
            lay_myorders= rootView.findViewById(R.id.lay_myorders);
            lay_myorders.setOnClickListener(view -> ActivityMain.holderOrdersQueue.show());
            lay_my_balance= rootView.findViewById(R.id.lay_my_balance);
            lay_my_balance.setOnClickListener(view -> ActivityMain.holderBalance.show());
            lay_chat= rootView.findViewById(R.id.lay_chat);
            lay_chat.setOnClickListener(view -> ActivityMain.holderChat.show());
        btn_menu_online.setOnClickListener(view -> ActivityMain.holderBalance.show());
            lay_statistics= rootView.findViewById(R.id.lay_statistics);
            lay_statistics.setOnClickListener(view -> ActivityMain.holderHistoryStatistics.show());
            lay_profile= rootView.findViewById(R.id.lay_profile);
            lay_profile.setOnClickListener(view -> ActivityMain.holderProfile.show());

            btn_history_statistics.setOnClickListener(view -> ActivityMain.holderHistoryStatistics.show());
            btn_profile.setOnClickListener(view -> ActivityMain.holderProfile.show());

            // Asks the notification service to send the driver back to their home parking, then
            // clears the open screens.
            btn_home.setOnClickListener(view -> {
                NotificationService.emit_park_home();
                ActivityMain.hideViews();
            });

        btn_myorders.setOnClickListener(view -> ActivityMain.holderOrdersQueue.show());
            btn_my_balance.setOnClickListener(view -> ActivityMain.holderBalance.show());
        t_my_balance.setOnClickListener(view -> ActivityMain.holderBalance.show());
        // This replaces the listener set on the same button a few lines above, because a view
        // keeps only one click listener. A tap therefore opens the online orders list.
        btn_menu_online.setOnClickListener(view -> ActivityMain.holderOrdersOnline.show());

            btn_parkings.setOnClickListener(view -> ActivityMain.holderParks.show());

            btn_settings.setOnClickListener(view -> ActivityMain.holderSettings.show());

            // Closes the menu without the roll animation before the chat opens, so the two panels
            // do not animate over each other.
            btn_chat_message.setOnClickListener(view -> {
                hide(false);
                ActivityMain.holderChat.show();
            });

        btn_exit.setOnClickListener(view -> ActivityMain.getInstance().exit());

        close_menu = rootView.findViewById(R.id.close_menu);
        menu_title = rootView.findViewById(R.id.menu_title);

        // The panel starts hidden. The first show() call makes it visible.
        view.setVisibility(View.GONE);
        close_menu.setOnClickListener(view -> hide());
    }

    public boolean isShow(){
        return is_show;
    }
    /**
     * Acts as a toggle, since calling it while open closes the menu. With MENU at 0 or inStatus 0,
     * 3, 4 or 7, it shows the cars screen instead and leaves is_show false.
     */
    public void show(){
        if(is_show) {hide();return;}
        if(VarApplication.MENU== 0 || VarApplication.inStatus==3 || VarApplication.inStatus==4 || VarApplication.inStatus==0 || VarApplication.inStatus==7) { ActivityMain.holderCars.show(); return;}
            is_show = true;
            ActivityMain.holderTaxometer.updateTicker(VarApplication.ds_main_settings.getConf("tiket_main",""));

            // The parking row is made INVISIBLE rather than GONE when park_on is not 1. It keeps
            // its space in the layout, so the other rows do not shift.
            if (VarApplication.ds_main_settings.getConf("park_on",0)==1) {
                lay_parkings.setVisibility(View.VISIBLE);
            }else {
                lay_parkings.setVisibility(View.INVISIBLE);
            }
        btn_menu.setImageResource(R.drawable.driver_menu_sel);
                // Shows the driver's nickname as the title, falling back to the fixed default
                // title when none is stored.
                menu_title.setText(VarApplication.ds_main_settings.getConf("nickname","МЕНЮ"));

                t_my_balance.setText(Utils.formatshortmoney.format(VarApplication.ds_main_settings.getConf("balance",0D)));
                String curr = VarApplication.ds_main_settings.getConf("currency", "");
                t_currency.setText(curr);


            // Joins the stored ch and poz values with a hyphen, for example ch 12 and poz 3 give
            // "12-3". Missing values leave just "-".
            t_profile.setText( VarApplication.ds_main_settings.getConf("ch","") + "-" + VarApplication.ds_main_settings.getConf("poz","")  );
            t_profile.setTextColor(Color.WHITE);

            // ************** ANIM SHOW ****************
            Animation inAnimation = null;
            inAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(inAnimation);
    }
    public void hide(){
        hide(true);
    }
    /**
     * Pass false when another panel is about to appear at once, as the chat button does.
     */
    public void hide(boolean use_with_animation){
        // Cleared before update() so the menu button icon that update() picks reflects the closed
        // state.
        is_show = false;

        if(use_with_animation) {
            Animation inAnimation = null;
            inAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(inAnimation);
        }
        view.setVisibility(View.GONE);
        update();
    }

    /**
     * Обновляем значания на каунтере, и цвета кнопок
     */
    public void update(){
        // SERVER at 0 always gives the off icon, whether or not the menu is open.
        if (VarApplication.SERVER==0){
            btn_menu.setImageResource(R.drawable.driver_menu_off);
        } else {
            if (ActivityMain.holderMenu.isShow()) { btn_menu.setImageResource(R.drawable.driver_menu_sel); }
            else {btn_menu.setImageResource(R.drawable.driver_menu); }
        }

        t_active_count.setText(VarApplication.orders_queue.size() + "");
        // Counts queued orders whose "pr" field is above 0. A failure while reading an order is
        // logged and leaves the counters as last set.
        try {
            if (VarApplication.orders_queue.size()>0) {
                int pr_orders = 0;
                for(int i=0;i<VarApplication.orders_queue.size();i++) {
                    // The queue is walked as a map with keys 0..size-1, and absent keys are
                    // skipped. For example, a queue of three orders with pr values 1, 0 and 2
                    // shows 3 and 2, and the button turns green.
                    if(VarApplication.orders_queue.containsKey(i)){
                        if(VarApplication.orders_queue.get(i).get_data("pr",0)>0){
                            pr_orders++;
                        }

                    }
                }

                t_active_count.setText(VarApplication.orders_queue.size() + "");
                t_active_pr_count.setText(pr_orders + "");

                if (pr_orders > 0) {
                    btn_myorders.setImageResource(R.drawable.btn_menu_online_g);
                } else {
                    btn_myorders.setImageResource(R.drawable.btn_menu_online_w);
                }
            } else {
                // An empty queue resets both counters to 0 and the white icon.
                t_active_count.setText(0 + "");
                t_active_pr_count.setText(0 + "");

                btn_myorders.setImageResource(R.drawable.btn_menu_online_w);
            }
        } catch ( Exception e){
            e.printStackTrace();
            VarApplication.log("ERROR очередь заказов в меню");
        }

        //ОНЛАЙНЫ /
        try {
            // The online button turns green as soon as any online order exists.
            if (VarApplication.orders_online.size()>0) {
                btn_menu_online.setImageResource(R.drawable.btn_menu_online_g);
                for(int i=0;i<VarApplication.orders_online.size();i++) {
                    if(VarApplication.orders_online.containsKey(i)){
                        ObjectModel order_online = VarApplication.orders_online.get(i);
                        int order_park = order_online.get_data("park_id",0);
                        if(order_park == VarApplication.gps_park_id){

                        }
                    }
                }
            } else {
                btn_menu_online.setImageResource(R.drawable.btn_menu_online_w);
            }
            // These three counters are set only if the online block above did not throw first.
            t_online_count.setText(VarApplication.orders_online.size()+"");
            t_ontime_count.setText(VarApplication.orders_ontime.size()+"");
            t_queue_count.setText(VarApplication.orders_queue.size()+"");
        } catch ( Exception e){
            e.printStackTrace();
            VarApplication.log("ERROR онлайны в меню");
        }
        t_park_all_count.setText(VarApplication.whoonline_count);
        t_park_free_count.setText(VarApplication.whoonline_count);
        //++++++++++++++++ПАРЕКИ+++++++++++++++++
        updateParkButtonIcon();
        //+++++++++++++++++++++++++++++++++++++++
    }

    /**
     * Colours the parking button by driver status. Statuses 1, 6 and 10 give green, 2 and 5
     * orange, 3 white, and 4, 7, 8, 9 and any other value red.
     */
    private void updateParkButtonIcon(){
        switch (VarApplication.inStatus) {
            case 9:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_r);
                break;
            case 10:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_g);
                break;
            case 6:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_g);
                break;
            case 1:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_g);
                break;
            case 5:
            case 2:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_o);
                break;
            case 8:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_r);
                break;
            case 7:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_r);
                break;
            case 3:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_w);
                break;
            case 4:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_r);
                break;
            default:
                btn_parkings.setImageResource(R.drawable.btn_menu_parking_r);
                break;
        }
    }
}
