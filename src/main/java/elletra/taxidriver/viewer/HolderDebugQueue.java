/*
 * Drives a full-width debug panel that lists local storage counts, the selected and active order
 * with their send and receive flags, and the id and status of each queued order. show() toggles: a
 * second call closes the panel without animation; otherwise it calls ActivityMain.hideViews(),
 * rebuilds the text and rolls the panel up. The clear button wipes the stored order queue and the
 * pending order, resets the saved id and the in-memory active order, then sends an order status
 * action. All data comes from static state on VarApplication.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

import java.util.List;

public class HolderDebugQueue {
    private View rootView;
    private FrameLayout view;
    private TextView text_debug_queue, btn_clear_queue;
    private LinearLayout close_debug_queue;
    private boolean is_show = false;

    public HolderDebugQueue(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.view_debug_queue);
        close_debug_queue = (LinearLayout) rootView.findViewById(R.id.close_debug_queue);
        btn_clear_queue = (TextView) rootView.findViewById(R.id.btn_clear_queue);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The panel takes the stored screen_x width; when no value is stored, the default 0 gives
        // a zero width.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        text_debug_queue = (TextView) rootView.findViewById(R.id.text_debug_queue);
        // Starts hidden so the first show() opens the panel rather than toggling it shut.
        view.setVisibility(View.GONE);

        close_debug_queue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        btn_clear_queue.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Both stored lists are emptied and last_order_id is reset to 0 before lastOrder
                // is nulled, so the status action is sent only after storage and memory both hold
                // no order.
                VarApplication.ds_objects.deleteAll("last_order");
                VarApplication.ds_objects.deleteAll("orders_queue");
                VarApplication.ds_main_settings.saveStr("last_order_id", 0);

                VarApplication.lastOrder = null;
                BaseActivity.sendOrderStatusAction(VarApplication.context);
            }
        });
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // A second show() while the panel is open acts as a close, with no roll-down animation.
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        // The text is rebuilt before the panel becomes visible, so it opens with current counts.
        update();
        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void update() {
        // Each line ends in \r\n, and blank lines separate the counters, the order block and the
        // queue listing.
        String text = "";
        text += "Треки: " + VarApplication.ds_track.count() + "\r\n";
        text += "Точки: " + VarApplication.ds_tracker.count() + "\r\n";
        text += "DB ALL: " + VarApplication.ds_objects.count() + "\r\n";
        text += "DB очередь заказов: " + VarApplication.ds_objects.countList("orders_queue") + "\r\n";
        text += "DB ожидает отправки: " + VarApplication.ds_objects.countList("last_order") + "\r\n";
        text += "\r\n";

        if (VarApplication.selectedOrder != null)
            text += "Выбранный заказ: " + VarApplication.selectedOrder.get_data("id", 0)  + "\r\n";
        // These four lines appear only while an active order exists. Each TX/RX pair uses get_data
        // with default 0, so an order never sent shows TX: 0 / RX: 0.
        if (VarApplication.lastOrder != null) {
            text += "Активный заказ: " + VarApplication.lastOrder.get_data("id", 0) + "\r\n";
            text += "ПРИБЫЛ TX: " + VarApplication.lastOrder.get_data("tx_arrive", 0) + " / RX: " + VarApplication.lastOrder.get_data("rx_arrive", 0) + "\r\n";
            text += "С КЛИЕНТОМ TX: " + VarApplication.lastOrder.get_data("tx_ride", 0) + " / RX: " + VarApplication.lastOrder.get_data("rx_ride", 0) + "\r\n";
            text += "ВЫПОЛНИЛ TX: " + VarApplication.lastOrder.get_data("tx_complite", 0) + " / RX: " + VarApplication.lastOrder.get_data("rx_complite", 0) + "\r\n";
        }
        text += "\r\n";

        // Queue entries are listed as id: status, one per line; an empty queue leaves only the
        // count line showing 0.
        List<ObjectModel> objectModelList = VarApplication.ds_objects.getAllObjects("orders_queue");

        text += "Заказы в очереди: " + objectModelList.size() + "\r\n";
        for (int i = 0; i < objectModelList.size(); i++) {
            text += objectModelList.get(i).get_data("id") + ": " + objectModelList.get(i).get_data("status") + "\r\n";
        }
        text += "\r\n";

        text_debug_queue.setText(text);
    }

    public void hide() {
        hide(true);
    }
    /**
     * animated only chooses whether to play the roll-down animation. The flag and visibility are reset
     * either way.
     */
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {
            Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }
}
