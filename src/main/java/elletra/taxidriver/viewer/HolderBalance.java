/*
 * Drives a full-width balance panel inside a given root view. The constructor finds its views,
 * sizes the panel to the stored screen width and starts it hidden. show() and hide() toggle
 * visibility with slide animations and keep is_show in step. update() fills the balance labels and
 * the list from the main settings and the balance store. show() itself only issues the
 * balance_list API call, so the labels and list change only when update() is called.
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

import elletra.taxidriver.array_adapters.ArrayAdapterBalance;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCC;
import elletra.taxidriver.objects.ObjectBalance;

import java.util.List;

public class HolderBalance {
    private View rootView;
    private FrameLayout view;
    private ListView balance_list;
    private LinearLayout close_balance;
    public TextView t_my_balance;
    private TextView balance_title;

    /**
     * Tracks whether the panel is logically open; isShow() reports it and show() reads it to act
     * as a toggle.
     */
    private boolean is_show = false;

    public HolderBalance(View pane) {
        init(pane);
    }

    private void init(View pane) {
        rootView = pane;
        view = (FrameLayout) pane.findViewById(R.id.view_balance);
        balance_list = (ListView) rootView.findViewById(R.id.balance_list);
        close_balance = (LinearLayout) rootView.findViewById(R.id.close_balance);
        t_my_balance = (TextView) rootView.findViewById(R.id.t_my_balance);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Width comes from the stored screen_x setting so the panel spans that width; when the key
        // is absent the default 0 is used.
        layoutParams.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(layoutParams);

        balance_title = (TextView) rootView.findViewById(R.id.balance_title);

        view.setVisibility(View.GONE);

        close_balance.setOnClickListener(new View.OnClickListener() {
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
        // A second show() while open closes the panel without animation and returns instead of
        // reopening it, so repeated taps toggle.
        if (is_show) {
            hide(false);
            return;
        }

        ActivityMain.hideViews();

        is_show = true;
        NetworkDCC.api("balance_list", null);

        Animation slide_show = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide_show);
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animation) {
        is_show = false;

        // The close button goes through hide(), which passes true and plays the slide-down;
        // visibility is set to GONE whether or not the animation runs.
        if (animation) {
            Animation slide_hide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slide_hide);
        }

        view.setVisibility(View.GONE);
    }

    public void update() {
        // Both labels show the same formatted balance followed by the currency, falling back to 0
        // and an empty currency when the settings hold no values.
        t_my_balance.setText(Utils.formatmoney.format(VarApplication.ds_main_settings.getConf("balance", 0D))+" "+VarApplication.ds_main_settings.getConf("currency", ""));
        balance_title.setText("Баланс: "+Utils.formatmoney.format(VarApplication.ds_main_settings.getConf("balance", 0D))+" "+VarApplication.ds_main_settings.getConf("currency", ""));

        // A new adapter is built on every call from the full list returned by the store, replacing
        // the previous one.
        List<ObjectBalance> objs=VarApplication.ds_balance.getAllbalance();
        ArrayAdapterBalance adapter = new ArrayAdapterBalance(VarApplication.context, android.R.layout.simple_list_item_1, objs);
        balance_list.setAdapter(adapter);
    }
}
