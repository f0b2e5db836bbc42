/*
 * Shows the order detail panel for the order the driver selected, or else for their last order.
 * Drawing is delegated to HolderOrderItem. Each show or hide also refreshes the taxometer, map and
 * button holders on ActivityMain so they follow the panel. The public tarif and timer fields are
 * plain shared state that other classes read and write.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

public class HolderOrder {
    private FrameLayout view;
    /**
     * Starts as true although init() hides the view, so the first hide() call still runs its map
     * and taxometer updates.
     */
    private boolean is_show = true;
    private LinearLayout default_title;
    private View rootView;
    /**
     * Renders the order fields inside the same root view.
     */
    private HolderOrderItem holder; // информация заказе

    public int tarif_id = 0;

    //таймеры
    public int timer_all = 0;
    public int timer_current = 0;

    public long timer_accept = 0;
    public long timer_arrive = 0;
    public long timer_ride = 0;

    public HolderOrder(View view){
        init(view);
    }

    public boolean isShow(){
        return is_show;
    }
    public void init(View view){
        rootView = view;
        this.view = rootView.findViewById(R.id.view_order);
        holder = new HolderOrderItem(rootView);

        // Sets the panel width to the stored screen_x value, defaulting to 0. Any failure here,
        // such as missing layout params, is printed and the layout's own width stays.
        try {ViewGroup.LayoutParams params = this.view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x",0);
        this.view.setLayoutParams(params);} catch (Exception e) {e.printStackTrace();}

        default_title = rootView.findViewById(R.id.nextOrderTitle);

        this.view.setVisibility(View.GONE);
        // Tapping the title bar closes the panel with animation.
        default_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   hide();
                }
            });
    }

    // SHOW
    public void show(String from, boolean use_with_animation){
        // Set before the branch so that the hide() call in the no-order case does not return
        // early.
        is_show = true;
        VarApplication.log(from + " --> holderOrder show()");

        // ****** ЗАПОЛНЯЕМ ДАННЫМИ ****** ПОКАЗЫВАЕМ
        try {
            //Заказ на выбор
            if (VarApplication.selectedOrder != null) {
                //draw
                draw_order(VarApplication.selectedOrder);
                //updates
                ActivityMain.holderTaxometer.update_order();
                ActivityMain.holderMap.update_order(VarApplication.selectedOrder);
                ActivityMain.holderButtons.update_order();
            //Последний заказ
            } else if (VarApplication.lastOrder != null) {
                draw_order(VarApplication.lastOrder);
                //updates
                ActivityMain.holderTaxometer.update_order();
                ActivityMain.holderMap.update_order(VarApplication.lastOrder);
                ActivityMain.holderButtons.update_order();
            } else {
                hide();
                return;
            }

        } catch ( Exception e){
            // A drawing or update error is only printed, and the panel is still made visible
            // below.
            e.printStackTrace();
        }
        // ***** данные загружены *****

        this.view.setVisibility(View.VISIBLE);
        // ************** ANIM SHOW ****************
        if(use_with_animation) {
            Animation inAnimation = null;
            inAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_left);
            this.view.startAnimation(inAnimation);

        }

    }

    // HIDE
    public void hide(){
        hide(true);
    }

    public void hide(boolean use_with_animation){
        // Returns at once when already hidden, so repeated calls do not refresh the taxometer and
        // map again.
        if(!is_show) return;
        is_show = false;

        // update buttons
        ActivityMain.holderTaxometer.update_order();

        // Removes the order's display from the map together with the panel.
        ActivityMain.holderMap.hide_order();

        if(use_with_animation) {
            Animation inAnimation = null;
            inAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            this.view.startAnimation(inAnimation);
        }
        this.view.setVisibility(View.GONE);
    }


    public void draw_order_changes(ObjectModel order){
         holder.draw_order_changes(order);
    }

    public void draw_order(ObjectModel order){
        holder.draw_order(order);
    }

    /**
     * Marks the accept timer with -1. The class itself never reads the field back.
     */
    void stopTimer() {
        timer_accept = -1;
    }
}
