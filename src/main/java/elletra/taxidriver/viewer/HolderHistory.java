/*
 * Shows a full-width order history list whose rows come from VarApplication.showHistory through
 * ArrayAdapterListHistory. show() only opens or closes the panel. update() rebuilds the adapter,
 * sets a title naming the period chosen by VarApplication.showHistoryText along with the order
 * count, and scrolls toward the end of the list. The close bar hides the panel with the roll-down
 * animation.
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

public class HolderHistory {
    private View rootView;
    private FrameLayout view;
    private TextView history_title;
    private LinearLayout close_history;
    private boolean is_show = false;
    private ListView history_list;

    public HolderHistory(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.view_history);
        history_list = (ListView) rootView.findViewById(R.id.history_list);
        close_history = (LinearLayout) rootView.findViewById(R.id.close_history);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The panel width is the stored screen_x setting, or 0 when the setting is missing.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        history_title = (TextView) rootView.findViewById(R.id.history_title);
        view.setVisibility(View.GONE);

        close_history.setOnClickListener(new View.OnClickListener(){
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
        // A repeat show() while the panel is open closes it at once, with no animation.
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
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }

    public void update() {
        // A new adapter is built on each call, so the list reflects showHistory as it is at that
        // moment.
        ArrayAdapterListHistory arrayAdapterListHistory = new ArrayAdapterListHistory(
                VarApplication.context,
                R.layout.fragment_order,
                VarApplication.showHistory
        );

        history_list.setAdapter(arrayAdapterListHistory);

        // A switch on a String throws NullPointerException when showHistoryText is null, so it
        // must be set before update(). Example: "day" with 12 orders gives the day title ending in
        // - 12, and any unmatched key falls to the archive title.
        switch (VarApplication.showHistoryText) {
            case "day":
                history_title.setText("Заказы за день - " + VarApplication.showHistory.size());
                break;
            case "current_month":
                history_title.setText("Заказы с начала месяца - " + VarApplication.showHistory.size());
                break;
            case "previous_month":
                history_title.setText("Прошлый месяц - " + VarApplication.showHistory.size());
                break;
            default:
                history_title.setText("Архив заказов - " + VarApplication.showHistory.size());
                break;
        }

        // Passes the item count as the selection position to bring the end of the list into view.
        history_list.setSelection(history_list.getCount());
    }
}
