/*
 * Shows a slide-up panel listing the parks of one city. Tapping the city label switches the same
 * list to a list of cities. show() is a no-op while park_on is 0. It takes the city from
 * VarApplication.gps_city_id when that is positive, then calls update. update loads
 * VarApplication.current_parks for current_city_id and attaches the park adapter, but only when
 * park_on equals 1.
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

import elletra.taxidriver.array_adapters.ArrayAdapterListCities;
import elletra.taxidriver.array_adapters.ArrayAdapterListPark;
import elletra.taxidriver.main.VarApplication;

/**
 *
 * Класс для отображения вкладки со списком парков
 *
 */

public class HolderParks {

    private View rootView;
    private FrameLayout view;
    private TextView parks_title;
    private TextView parks_city;
    private LinearLayout close_parks;
    private ListView parks_list;

    private boolean is_show = false;

    /**
     * 0 means no city. show() overwrites it only when gps_city_id is positive, so an earlier value
     * survives a show without GPS and update then makes the label visible again.
     */
    public int current_city_id = 0;

    public HolderParks(View v){
        init(v);
    }

    private void init(View v){
        rootView = v;
        view = rootView.findViewById(R.id.view_parks);
        parks_list = rootView.findViewById(R.id.parks_list);
        parks_city = rootView.findViewById(R.id.parks_city);
        close_parks = rootView.findViewById(R.id.close_parks);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        parks_title = rootView.findViewById(R.id.parks_title);

        view.setVisibility(View.GONE);

        close_parks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });



        parks_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_cities();
            }
        });
    }

    /**
     * Replaces the park adapter on the same list with the city list. The guard checks
     * current_parks even though VarApplication.cities is what gets shown.
     */
    private void show_cities(){

        if (parks_list != null && VarApplication.current_parks != null){
            ArrayAdapterListCities adapter = new ArrayAdapterListCities(VarApplication.context, R.layout.city_layout, VarApplication.cities);
            parks_list.setAdapter(adapter);
        }

    }

    public boolean isShow(){
        return is_show;
    }

    /**
     * Checks park_on before the toggle, so while parks are off even a visible panel is not hidden
     * by this call.
     */
    public void show(){

        if(VarApplication.ds_main_settings.getConf("park_on", 0) == 0)
            return;

        if(is_show){
            hide(false);
            return;
        }

        if(VarApplication.gps_city_id>0){
            current_city_id = VarApplication.gps_city_id;
            // update runs right after and sets the label again without toUpperCase, so the name is
            // not left in upper case.
            parks_city.setText(VarApplication.getCityName(current_city_id).toUpperCase());
            parks_city.setVisibility(View.VISIBLE);
        }else{
            parks_city.setVisibility(View.GONE);
        }

        ActivityMain.hideViews();
        // update runs before is_show is set and before the view is made visible.
        update();
        is_show = true;
        ActivityMain.holderTaxometer.updateTicker(VarApplication.ds_main_settings.getConf("tiket_parks", ""));
        Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(myAnimation);
    }

    public void hide(){
        hide(true);
    }

    public void hide(boolean is_roll){
        is_show = false;

        if(is_roll) {
            Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(myAnimation);
        }
        view.setVisibility(View.GONE);
    }

    /**
     * When a city is set, this replaces the shared VarApplication.current_parks with that city's
     * parks before building the adapter.
     */
    public void update(){

        if (current_city_id > 0){
            VarApplication.current_parks = VarApplication.getCityParks(current_city_id);
            parks_city.setText(VarApplication.getCityName(current_city_id));
            parks_city.setVisibility(View.VISIBLE);
        }else{
            parks_city.setVisibility(View.GONE);
        }

        // A park_on value other than 0 or 1 lets show() open the panel but leaves the previous
        // adapter in the list.
        if(VarApplication.ds_main_settings.getConf("park_on", 0) == 1)
            if (parks_list != null && VarApplication.current_parks != null){
                ArrayAdapterListPark adapter = new ArrayAdapterListPark(VarApplication.context, R.layout.park_layout, VarApplication.current_parks);
                parks_list.setAdapter(adapter);
            }



    }
}
