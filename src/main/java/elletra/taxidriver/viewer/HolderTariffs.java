/*
 * Drives a slide-up tariff diagnostics panel. It shows tariff counts, a text list of the driver's
 * tariffs with the current one marked, the city and park found from GPS, and the current tariff
 * and its cost. The constructor finds the views, sizes the panel and hides it, and show() and
 * hide() toggle it the same way as the other holders. update() reads everything from
 * VarApplication when it is called. Any field whose source is null keeps its previous text, except
 * the my-tariffs list, which falls back to a string resource.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

public class HolderTariffs {

    private View rootView;
    private FrameLayout view;
    private TextView default_title;
    public TextView tariffs_all, tariffs_my, tariffs_my_empty, tariffs_gps_city_id, tariffs_gps_park_id, tariffs_current, tariffs_current_cost;
    private boolean is_show = false;

    public HolderTariffs(View rootView){
        super();
        init(rootView);
    }

    private void init(View rootView){
        this.rootView = rootView;
        // Looks up the R.id.view_tariffs container. The width and starting visibility follow the
        // same rules as the other panels.
        view = (FrameLayout) this.rootView.findViewById(R.id.view_tariffs);
        tariffs_all = (TextView) this.rootView.findViewById(R.id.tariffs_all);
        tariffs_my = (TextView) this.rootView.findViewById(R.id.tariffs_my);
        tariffs_my_empty = (TextView) this.rootView.findViewById(R.id.tariffs_my_empty);

        tariffs_gps_city_id = (TextView) this.rootView.findViewById(R.id.tariffs_gps_city_id);
        tariffs_gps_park_id = (TextView) this.rootView.findViewById(R.id.tariffs_gps_park_id);

        tariffs_current = (TextView) this.rootView.findViewById(R.id.tariffs_current);
        tariffs_current_cost = (TextView) this.rootView.findViewById(R.id.tariffs_current_cost);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x",0);
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);
    }
    public boolean isShow(){
        return is_show;
    }
    /**
     * A call while open closes the panel without animation. A call while closed only slides the
     * panel up, so its text is whatever the last update() wrote.
     */
    public void show(){
        if(is_show) {
            hide(false);
        }else {
            ActivityMain.hideViews();
            is_show = true;

            Animation slideUp = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slideUp);
        }
    }
    public void hide(){
        hide(true);
    }
    public void hide(boolean animation){
        is_show = false;
        if(animation) {
            Animation slideDown = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slideDown);
        }
        view.setVisibility(View.GONE);
    }
    public void update(){

        // When all_tariffs is null the count keeps its previous text.
        if(VarApplication.all_tariffs!=null){
            tariffs_all.setText(String.valueOf(VarApplication.all_tariffs.size()));
        }

        if(VarApplication.my_tariffs!=null){
            tariffs_my.setText(String.valueOf(VarApplication.my_tariffs.size()));
            String data = "";
            // Builds one line per tariff from toDebugString(). The tariff whose id equals
            // my_tariff's id gets the " [Ваш тариф]" suffix. For example, with ids 3 and 5 and
            // my_tariff id 5, only the second line is marked. my_tariff must be non-null whenever
            // my_tariffs has entries.
            for (int i=0; i<VarApplication.my_tariffs.size(); i++){
                String is_current = "";
                if(VarApplication.my_tariffs.get(i).getId()==VarApplication.my_tariff.getId()){
                    is_current = " [Ваш тариф]";
                }
                data = data + VarApplication.my_tariffs.get(i).toDebugString()+is_current+"\n";
            }
            // trim() removes the trailing newline added after the last line.
            tariffs_my_empty.setText(data.trim());
        }else{
            tariffs_my_empty.setText(R.string.tariffs_my_empty);
        }
        tariffs_gps_city_id.setText(VarApplication.ds_main_settings.getConf("city_name",""));

        // Shows the park name when a current park object exists. Otherwise it shows the numeric
        // gps_park_id.
        if (VarApplication.current_park!=null) {
            tariffs_gps_park_id.setText(VarApplication.current_park.getName());
        }else{
            tariffs_gps_park_id.setText(String.valueOf(VarApplication.gps_park_id));
        }

        // The name-and-park line needs both current_tariff and current_tariff_cost. If either is
        // null, the previous text stays.
        if (VarApplication.current_tariff!=null && VarApplication.current_tariff_cost!=null){
            tariffs_current.setText(VarApplication.current_tariff.getName()+" "+VarApplication.current_tariff_cost.getPark());
        }

        if (VarApplication.current_tariff_cost!=null){
            tariffs_current_cost.setText(VarApplication.current_tariff_cost.toDebugString());
        }
    }

}
