/*
 * Shows the queue of the park held in VarApplication.temp_park and offers to join or leave it.
 * show() parses the park's stock JSON into numbered text rows and marks the row whose "i" equals
 * this car's car_id. That match decides which of three buttons are visible. The buttons send
 * park-ready or park-busy events through NotificationService. The close control and every button
 * hide this panel and reopen the parks list through ActivityMain.holderParks.show().
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterListStock;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Класс для отображения вкладки с паркованием
 *
 */

public class HolderPark {


    private View rootView;
    private FrameLayout view;
    private TextView park_title;
    private LinearLayout close_park;
    private ListView park_queue_list;
    /**
     * Reused across calls to show: cleared at the start of each one and handed to the adapter as
     * the row source.
     */
    final ArrayList<String> stock_list = new ArrayList<>();
    private boolean is_show = false;

    public HolderPark(View v){
        init(v);
    }

    private void init(View v){
        rootView = v;
        view = rootView.findViewById(R.id.view_park);
        park_queue_list = rootView.findViewById(R.id.park_queue_list);
        close_park = rootView.findViewById(R.id.close_park);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        park_title = rootView.findViewById(R.id.park_title);

        view.setVisibility(View.GONE);

        close_park.setOnClickListener(v1 -> {
            hide();
            ActivityMain.holderParks.show();
        });
    }

    public boolean isShow(){
        return is_show;
    }

    public void show() {
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        // Without this clear, rows from the previous park would stay above the new ones.
        stock_list.clear();
        // добавляем элементы в список

        boolean is_your_park = false;
        // Three nested catches at different levels: the outer one covers reading temp_park, the
        // middle one a bad JSON array, and the inner one a single bad item. Each only prints the
        // trace, so the panel still opens with whatever rows were built.
        try {
            String stock = VarApplication.temp_park.getStock();
            if (!stock.equals("")) {
                try {
                    JSONArray arr = new JSONArray(stock);
                    for(int i=0; i<arr.length(); i++) {
                        JSONObject json_item = arr.getJSONObject(i);
                        try {

                            // An entry missing any of i, c, p or t is skipped, but numbering uses
                            // the array index, so if index 2 is skipped the rows read 1, 2, 4.
                            if (json_item.has("i") && json_item.has("c") && json_item.has("p") && json_item.has("t"))
                            {
                                // Compared as strings: the "i" value's text against the car_id
                                // setting, which defaults to "0".
                                if (json_item.get("i").toString().equals(VarApplication.ds_main_settings.getConf("car_id", "0"))) {
                                    // For index 0 with c "A", p "12" and t 5, the row is "1: A-12
                                    // (" followed by minToStr(5), then ") - Вы".
                                    stock_list.add(i+1 + ": " + json_item.getString("c") + "-" + json_item.getString("p") + " (" + Utils.minToStr(json_item.getInt("t")) + ")" + " - Вы");
                                    is_your_park = true;
                                }
                                else
                                {
                                    stock_list.add(i+1 + ": " + json_item.getString("c") + "-" + json_item.getString("p") + " (" + Utils.minToStr( json_item.getInt("t")) + ")");
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        ArrayAdapterListStock adapter = new ArrayAdapterListStock(VarApplication.context, R.layout.park_layout, stock_list);
        park_queue_list.setAdapter(adapter);

        // Listeners are reassigned on every show and read temp_park when clicked, so they act on
        // the park current at that moment.
        final Button button = rootView.findViewById(R.id.set_sector);

        button.setOnClickListener(v -> {

            NotificationService.emit_park_ready(VarApplication.temp_park.getPark_id());

            hide();
            ActivityMain.holderParks.show();
        });


        final Button unset_button = rootView.findViewById(R.id.unset_sector);
        unset_button.setOnClickListener(v -> {

            // Sends 0 as the park id, whereas the unset_parking button below sends the current
            // park's id.
            NotificationService.emit_park_busy(0);

            hide();
            ActivityMain.holderParks.show();
        });

        final Button unset_button_queue = rootView.findViewById(R.id.unset_parking);
        unset_button_queue.setOnClickListener(v -> {
            NotificationService.emit_park_busy(VarApplication.temp_park.getPark_id());
            hide();
            ActivityMain.holderParks.show();

        });

        // When the car is in this park, the join button is hidden and the leave button shown. The
        // extra leave button appears only when park_queue_multi is above 0; otherwise its
        // visibility is left as it was.
        if (is_your_park)
        {
            button.setVisibility(View.GONE);
            unset_button.setVisibility(View.VISIBLE);

            if(VarApplication.ds_main_settings.getConf("park_queue_multi", 0) > 0)
                unset_button_queue.setVisibility(View.VISIBLE);

        }
        else
        {
            //Если это не ваш парк
            if(VarApplication.ds_main_settings.getConf("open_if_gps_parking", "0").equals("1") && VarApplication.temp_park.getGpscheck() == 1) {
                // Runs only when open_if_gps_parking is "1" and the park has gpscheck 1. Joining
                // is then offered only if the GPS-detected park id equals this park's id; in every
                // other case the join button is shown.
                if (VarApplication.gps_park_id == VarApplication.temp_park.getPark_id()){
                    button.setVisibility(View.VISIBLE);
                }
                else
                {
                    button.setVisibility(View.GONE);
                }
            }
            else{
                button.setVisibility(View.VISIBLE);
            }

            // Both leave buttons are hidden when the car is not in this park.
            unset_button.setVisibility(View.GONE);
            unset_button_queue.setVisibility(View.GONE);
        }



        // The title shows VarApplication.getYourPosition() rather than the park name.
        park_title.setText(VarApplication.getYourPosition());
        Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(myAnimation);

    }

    public void hide(){
        hide(true);
    }

    /**
     * Clears the flag, optionally animates the roll-down, and always ends with the view GONE.
     */
    public void hide(boolean is_roll){
        is_show = false;

        if(is_roll) {
            Animation myAnimation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(myAnimation);
        }
        view.setVisibility(View.GONE);
    }
}
