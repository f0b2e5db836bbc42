/*
 * Shows a full-width car picker and applies the driver's choice. show() toggles the panel. When
 * the shared car list is empty it requests driver_get instead of filling the list; otherwise it
 * binds a fresh adapter over VarApplication.carList together with the click listener, as update()
 * also does. Picking a car writes its fields into the main settings store, refreshes the shared
 * tariff and option id arrays and emits the chosen id through NotificationService. Cars in a
 * refused status are rejected with a message and a new driver_get request.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterListCars;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCC;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;

public class HolderCars {
    private View rootView;
    private FrameLayout view;
    private ListView cars_list;
    private ArrayAdapterListCars cars_adapter;
    private TextView default_title;

    private boolean is_show = false;
    /**
     * Public so the same listener can be attached elsewhere; it reads the tapped item from the
     * list's current adapter rather than from carList directly.
     */
    public AdapterView.OnItemClickListener OnSelectCarClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ArrayAdapter<?> adapter = (ArrayAdapter<?>)cars_list.getAdapter();
            if (cars_list.getAdapter().getCount() > 0) {
                ObjectCar objectcar = (ObjectCar)cars_list.getAdapter().getItem(position);
                // Cars whose status is "4", "7" or "8" are refused. show() is then called while
                // the panel is open, which closes it without animation because show() toggles.
                if (objectcar.getStatus().equals("4") || objectcar.getStatus().equals("7") || objectcar.getStatus().equals("8")) {
                    BaseActivity.showMessage("Нет доступа!");
                    NetworkDCC.api("driver_get", null);
                    show();
                    return;
                }
                // selected_car_id and car_id both receive the same id; every saved value is a
                // string taken straight from the car object.
                VarApplication.ds_main_settings.saveStr("selected_car_id", objectcar.getId());
                VarApplication.ds_main_settings.saveStr("car_id", objectcar.getId());
                VarApplication.ds_main_settings.saveStr("ch", objectcar.getCh());
                VarApplication.ds_main_settings.saveStr("poz", objectcar.getPoz());
                VarApplication.ds_main_settings.saveStr("autotax", objectcar.getAutotax());
                VarApplication.ds_main_settings.saveStr("autotestgps", objectcar.getAutotestgps());
                VarApplication.ds_main_settings.saveStr("carnr", objectcar.getCarnr());
                VarApplication.ds_main_settings.saveStr("mark", objectcar.getMark());
                VarApplication.ds_main_settings.saveStr("model", objectcar.getModel());
                VarApplication.ds_main_settings.saveStr("color", objectcar.getColor());
                VarApplication.ds_main_settings.saveStr("chat", objectcar.getChat());
                VarApplication.ds_main_settings.saveStr("onlineorders", objectcar.getOnlineorders());
                VarApplication.ds_main_settings.saveStr("brigadir", objectcar.getBrigadir());
                VarApplication.ds_main_settings.saveStr("debug_screen", objectcar.getDebug_screen());
                VarApplication.ds_main_settings.saveStr("park_status", objectcar.getStatus());
                VarApplication.ds_main_settings.saveStr("my_tariff", objectcar.getTariff());
                VarApplication.ds_main_settings.saveStr("my_tariffs_ids", objectcar.getJtariff());
                VarApplication.ds_main_settings.saveStr("my_options_ids", objectcar.getOptions());

                // Ids arrive joined by dashes, so "3-5-9" becomes {"3","5","9"}; both arrays are
                // assigned before set_my_options() is called.
                VarApplication.my_tariffs_ids = objectcar.getJtariff().split("-");
                VarApplication.my_options_ids = objectcar.getOptions().split("-");
                VarApplication.set_my_options();

                // The id must be a decimal integer string, or Integer.parseInt throws
                // NumberFormatException; by then all settings above have already been saved.
                NotificationService.emit_set_car(Integer.parseInt(objectcar.getId()));
            }
            // Reached after an accepted pick or when the adapter is empty, but not after a
            // refusal, which returns early.
            adapter.notifyDataSetChanged();
        }
    };

    public HolderCars(View pane) {
        init(pane);
    }

    private void init(View pane) {
        rootView = pane;
        view = (FrameLayout) pane.findViewById(R.id.cars);
        cars_list = (ListView) rootView.findViewById(R.id.cars_list);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(layoutParams);

        view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        // A call while the panel is open closes it without animation and returns.
        if (is_show) {
            hide(false);
            return;
        }

        ActivityMain.hideViews();

        is_show = true;
        // With no cars loaded the list keeps whatever adapter it had (none on first open) and only
        // driver_get is requested, yet the panel still slides up.
        if (VarApplication.carList.size() == 0) {
            VarApplication.log("carList.size() == 0");
            NetworkDCC.api("driver_get", null);
        } else {
            cars_adapter = new ArrayAdapterListCars(VarApplication.context, R.layout.row_car, VarApplication.carList);
            cars_list.setAdapter(cars_adapter);
            cars_list.setOnItemClickListener(OnSelectCarClickListener);
            cars_adapter.notifyDataSetChanged();
        }

        Animation slide_show = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);

        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide_show);
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animation) {
        is_show = false;

        if (animation) {
            Animation slide_hide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slide_hide);
        }

        view.setVisibility(View.GONE);
    }

    public void update() {
        // Rebinds the listener together with the adapter, so a list filled here after an
        // empty-list show() also reacts to taps.
        cars_adapter = new ArrayAdapterListCars(VarApplication.context, R.layout.row_car, VarApplication.carList);
        cars_list.setAdapter(cars_adapter);
        cars_list.setOnItemClickListener(OnSelectCarClickListener);
        cars_adapter.notifyDataSetChanged();
    }
}
