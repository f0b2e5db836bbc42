/*
 * Shows a full-width statistics list. Opening it through show() also asks
 * NotificationService.getHistoryStatistics for data for the stored client_id. update() fills the
 * list from VarApplication.showHistoryStatistics through ArrayAdapterListHistoryStatistics and
 * sets a fixed title. The close bar hides the panel with the roll-down animation.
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

import elletra.taxidriver.array_adapters.ArrayAdapterListHistoryStatistics;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

public class HolderHistoryStatistics {
    private View rootView;
    private FrameLayout view;
    private TextView history_statistics_title;
    private LinearLayout close_history_statistics;
    private boolean is_show = false;
    private ListView history_statistics_list;

    public HolderHistoryStatistics(View v) {
        init(v);
    }

    /**
     * init is public here. Each call looks the views up again, resets the width, hides the panel
     * and registers a fresh close listener, without touching is_show.
     */
    public void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.view_history_statistics);
        history_statistics_list = (ListView) rootView.findViewById(R.id.history_statistics_list);
        close_history_statistics = (LinearLayout) rootView.findViewById(R.id.close_history_statistics);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The width is the stored screen_x setting, or 0 if absent.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        history_statistics_title = (TextView) rootView.findViewById(R.id.history_statistics_title);
        view.setVisibility(View.GONE);

        close_history_statistics.setOnClickListener(new View.OnClickListener(){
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
        // A repeat call closes the panel without animation and sends no new request.
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;

        // The request is made on every opening, with client_id falling back to 0 when no value is
        // stored. The list shows whatever showHistoryStatistics holds until update() runs.
        NotificationService.getHistoryStatistics(VarApplication.ds_main_settings.getConf("client_id", 0));

        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void hide() {
        hide(true);
    }
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {
            Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }

    public void update() {
        ArrayAdapterListHistoryStatistics arrayAdapterListHistoryStatistics;

        // A fresh adapter on each call picks up the current contents of showHistoryStatistics.
        arrayAdapterListHistoryStatistics = new ArrayAdapterListHistoryStatistics(
                VarApplication.context,
                R.layout.fragment_history_statistics,
                VarApplication.showHistoryStatistics
        );
        history_statistics_list.setAdapter(arrayAdapterListHistoryStatistics);

        history_statistics_title.setText("Статистика");
    }
}
