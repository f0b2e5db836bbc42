/*
 * Shows a full-width panel that lists the app's log entries from VarApplication.array_logs. show()
 * works as a toggle: a second call hides the panel without animation. Each opening builds a fresh
 * adapter, so the list shows the entries as they stand at that moment. The close control hides the
 * panel with the roll-down animation.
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

import elletra.taxidriver.array_adapters.ArrayAdapterLogs;
import elletra.taxidriver.main.VarApplication;

public class HolderLogs {
    private View rootView;
    private FrameLayout view;
    private boolean is_show = false;
    private LinearLayout close_logs;
    private ListView logs_list;
    private TextView logs_title;

    public HolderLogs(View rootView) {
        this.init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        this.view = (FrameLayout)rootView.findViewById(R.id.view_logs);
        this.logs_list = (ListView)this.rootView.findViewById(R.id.logs_list);
        this.close_logs = (LinearLayout)this.rootView.findViewById(R.id.close_logs);

        // The panel width comes from the "screen_x" setting. It is 0 if that setting is missing.
        ViewGroup.LayoutParams params = this.view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        this.view.setLayoutParams(params);
        this.logs_title = (TextView)this.rootView.findViewById(R.id.logs_title);

        this.view.setVisibility(View.GONE);

        this.close_logs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public boolean isShow() {
        return this.is_show;
    }

    /**
     * If the panel is already shown, this call closes it at once, with no animation, instead of
     * opening it again.
     */
    public void show() {
        if (this.is_show) {
            this.hide(false);
            return;
        }

        // Other views are hidden before the list is rebuilt and the panel slides up.
        ActivityMain.hideViews();
        this.is_show = true;

        this.update();

        Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        this.view.setVisibility(View.VISIBLE);
        this.view.startAnimation(anim);
    }

    public void hide() {
        this.hide(true);
    }

    public void hide(boolean animation) {
        this.is_show = false;

        if (animation) {
            Animation anim = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            this.view.startAnimation(anim);
        }

        this.view.setVisibility(View.GONE);
    }

    /**
     * Makes a new adapter over the shared log list on each call. Entries added later appear only
     * after the next update().
     */
    public void update() {
        ArrayAdapterLogs adapter = new ArrayAdapterLogs(VarApplication.context, android.R.layout.simple_list_item_1, VarApplication.array_logs);
        this.logs_list.setAdapter(adapter);
    }

}
