/*
 * Shows a slide-up panel listing the orders in VarApplication.orders_queue with the history row
 * adapter. The constructor binds the views, sets the width from screen_x and starts the panel
 * hidden. show() and hide() toggle it with roll animations and track is_show. show() does not fill
 * the list, so update must be called to rebuild it from the map.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterListHistory;
import elletra.taxidriver.main.VarApplication;

import java.util.ArrayList;

/**
 *
 * Класс для отображения вкладки с заказами в очереди
 *
 */

public class HolderOrdersQueue {

    private View rootView;
    private FrameLayout view;
    private TextView orders_queue_title;
    private LinearLayout close_orders_queue;
    private ListView orders_queue_list;
    /**
     * Read by show() to turn a second call into a hide.
     */
    private boolean is_show = false;

    public HolderOrdersQueue(View v){
        init(v);
    }

    private void init(View v){
        rootView = v;
        view = rootView.findViewById(R.id.view_orders_queue);
        orders_queue_list = rootView.findViewById(R.id.orders_queue_list);
        close_orders_queue = rootView.findViewById(R.id.close_orders_queue);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        orders_queue_title = rootView.findViewById(R.id.orders_queue_title);

        view.setVisibility(View.GONE);

        close_orders_queue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * If the panel is already visible, this hides it without animation; otherwise it closes other
     * panels first and rolls this one up.
     */
    public void show(){
        if(is_show){
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(myAnimation);
    }

    public void hide(){
        hide(true);
    }

    /**
     * Clears the flag, optionally starts the roll-down animation, and always ends with the view
     * GONE.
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
     * Copies the queue map's values into a new list on each call, so later changes to the map do
     * not reach the list until update runs again.
     */
    public void update(){
        ArrayAdapterListHistory adapter = new ArrayAdapterListHistory(VarApplication.context, R.layout.fragment_order, new ArrayList<>(
                VarApplication.orders_queue.values()));

        orders_queue_list.setAdapter(adapter);

        orders_queue_title.setText("Очередь заказов");
    }
}
