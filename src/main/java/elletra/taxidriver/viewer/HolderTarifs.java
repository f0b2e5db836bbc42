/*
 * Drives a slide-in tariff panel. The constructor finds the panel's views, sizes the panel to the
 * configured screen width and hides it. show() fills the list from the application's shared tariff
 * list and wires item taps that change the current tariff only when no order is active. Two
 * mutually exclusive labels toggle the shared ignore_gorod flag under config switches, and
 * update() re-derives which label is visible. Apart from the visibility flag, all state lives in
 * static VarApplication fields, so other code can change what update() shows.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.R;
import elletra.taxidriver.array_adapters.ArrayAdapterTarif;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectTarif;

public class HolderTarifs {

    private View rootView;
    private FrameLayout view;
    /**
     * Tracks whether the panel is open; show() reads it to act as a toggle.
     */
    private boolean is_show = false;
    private ListView tariff_list;
    /**
     * Stays null until the first show(), which is why update() checks it before refreshing.
     */
    ArrayAdapter<ObjectTarif> adapter;
    private TextView tarif_title;
    private TextView tarif_gorod;
    private TextView tarif_zagorod;
    private LinearLayout close_tarifs;

    public HolderTarifs(View rootView) {
        init(rootView);
    }

    private void init(View rootView) {
        this.rootView = rootView;
        view = (FrameLayout) rootView.findViewById(R.id.view_tarifs);
        close_tarifs = (LinearLayout) rootView.findViewById(R.id.close_tarifs);
        tarif_gorod = (TextView) rootView.findViewById(R.id.tarif_gorod);
        tarif_zagorod = (TextView) rootView.findViewById(R.id.tarif_zagorod);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Width comes from the "screen_x" setting; if that setting is absent the default 0 gives
        // the panel zero width.
        lp.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(lp);
        tariff_list = (ListView) rootView.findViewById(R.id.tariff_list);
        tarif_title = (TextView) rootView.findViewById(R.id.tarif_title);
        // The panel and both labels start hidden until show() and update() run.
        view.setVisibility(View.GONE);
        tarif_gorod.setVisibility(View.GONE);
        tarif_zagorod.setVisibility(View.GONE);

        close_tarifs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        tarif_gorod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three checks can only set the flag to true. If none matches, the
                // flag keeps its old value, yet update() and the cost recalculation still run. For
                // example, allow_change_tarif=1 with an order present sets it, while with no order
                // only the first two checks can apply.
                if (VarApplication.ds_main_settings.getConf("ignore_gorod", 0) == 1
                        && VarApplication.lastOrder == null) {
                    VarApplication.ignore_gorod = true;
                }
                if (VarApplication.ds_main_settings.getConf("allow_change_tarif_no_ord", 0) == 1
                        && VarApplication.lastOrder == null) {
                    VarApplication.ignore_gorod = true;
                }
                if (VarApplication.ds_main_settings.getConf("allow_change_tarif", 0) == 1
                        && VarApplication.lastOrder != null) {
                    VarApplication.ignore_gorod = true;
                }
                update();
                VarApplication.setTariffCost("setOnItemClickListener");
            }
        });

        tarif_zagorod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the tarif_gorod handler but clears the flag, so update() can show
                // tarif_gorod again when a park id is known.
                if (VarApplication.ds_main_settings.getConf("ignore_gorod", 0) == 1
                        && VarApplication.lastOrder == null) {
                    VarApplication.ignore_gorod = false;
                }
                if (VarApplication.ds_main_settings.getConf("allow_change_tarif_no_ord", 0) == 1
                        && VarApplication.lastOrder == null) {
                    VarApplication.ignore_gorod = false;
                }
                if (VarApplication.ds_main_settings.getConf("allow_change_tarif", 0) == 1
                        && VarApplication.lastOrder != null) {
                    VarApplication.ignore_gorod = false;
                }
                update();
                VarApplication.setTariffCost("setOnItemClickListener");
            }
        });
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // Calling show() while the panel is open closes it without animation instead of reopening
        // it.
        if (is_show) {
            hide(false);
            return;
        }
        // Other panels are hidden first so that only this one is on screen.
        ActivityMain.hideViews();
        is_show = true;
        Animation slideDown = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slideDown);
        // A fresh adapter wraps the shared list on each show. onItemClick positions index that
        // same list, so it must not change between drawing the rows and a tap.
        adapter = new ArrayAdapterTarif(VarApplication.context, R.layout.list_item_tarif, VarApplication.my_tariffs);
        tariff_list.setAdapter(adapter);
        tariff_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tariff can be picked only with no lastOrder and TAXO_STATE 0, and then only if
                // allow_change_tarif_no_ord is 1. Otherwise a toast is shown and nothing changes.
                if (VarApplication.lastOrder == null && NotificationService.TAXO_STATE == 0) {
                    if (VarApplication.ds_main_settings.getConf("allow_change_tarif_no_ord", 0) == 1) {
                        VarApplication.current_tariff = VarApplication.my_tariffs.get(position);
                        // The id is stored as a string so the choice persists in settings.
                        VarApplication.ds_main_settings.saveStr("current_tariff", "" + VarApplication.current_tariff.getId());
                        VarApplication.checkAddTariff();
                        VarApplication.setTariffCost("setOnItemClickListener");
                    } else {
                        VarApplication.toast_long("Запрещено менять тариф");
                    }
                } else {
                    VarApplication.toast_long("Для смены тарифа нужно завершить заказ");
                }
            }
        });
        update();
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        // Visibility is set to GONE right after the exit animation starts.
        is_show = false;
        if (animated) {
            Animation slideDown = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slideDown);
        }
        view.setVisibility(View.GONE);
    }

    public void update() {
        tarif_gorod.setVisibility(View.GONE);
        tarif_zagorod.setVisibility(View.GONE);
        // Exactly one label is visible after this: tarif_gorod when the park id is positive and
        // the flag is unset, otherwise tarif_zagorod. For example, gps_park_id 0 always shows
        // tarif_zagorod.
        if (VarApplication.gps_park_id > 0 && !VarApplication.ignore_gorod) {
            tarif_gorod.setVisibility(View.VISIBLE);
        } else {
            tarif_zagorod.setVisibility(View.VISIBLE);
        }
        // Redraws the rows so a newly chosen current tariff is reflected.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
