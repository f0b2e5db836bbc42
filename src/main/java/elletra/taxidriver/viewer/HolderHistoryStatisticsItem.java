/*
 * Shows one history-statistics row: it binds the row's button and text views once, then fills them
 * from an ObjectHistoryStatistics on each draw_order call. Labels depend on the period string,
 * counts and money get the configured currency, and distances get a short number format with "км".
 * The row's button sends one history request for that period to NotificationService and then drops
 * its own listener until the row is drawn again.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectHistoryStatistics;

public class HolderHistoryStatisticsItem {
    public Button btn_more_history;
    public TextView date;
    public TextView period;
    public TextView orders;
    public TextView cost;
    public TextView cost_orders;
    public TextView cancel;
    public TextView complete;
    public TextView distance_all;
    public TextView distance_free;
    public TextView distance_accept;
    public TextView distance_private;
    public TextView distance_private_cost;
    public TextView distance_order;

    /**
     * All views are looked up here, so the holder must be built on an inflated row layout that
     * holds every id used in init.
     */
    public HolderHistoryStatisticsItem(View rootView) {
        this.init(rootView);
    }

    public void init(View rootView) {
        this.btn_more_history = (Button)rootView.findViewById(R.id.btn_more_history);
        this.date = (TextView)rootView.findViewById(R.id.date);
        this.period = (TextView)rootView.findViewById(R.id.period);
        this.orders = (TextView)rootView.findViewById(R.id.orders);
        this.cost = (TextView)rootView.findViewById(R.id.cost);
        this.cost_orders = (TextView)rootView.findViewById(R.id.cost_orders);
        this.cancel = (TextView)rootView.findViewById(R.id.cancel);
        this.complete = (TextView)rootView.findViewById(R.id.complete);
        this.distance_all = (TextView)rootView.findViewById(R.id.distance_all);
        this.distance_free = (TextView)rootView.findViewById(R.id.distance_free);
        this.distance_accept = (TextView)rootView.findViewById(R.id.distance_accept);
        this.distance_private = (TextView)rootView.findViewById(R.id.distance_private);
        this.distance_private_cost = (TextView)rootView.findViewById(R.id.distance_private_cost);
        this.distance_order = (TextView)rootView.findViewById(R.id.distance_order);
    }

    /**
     * A null record returns before any view is touched, so the row keeps whatever the previous
     * call drew.
     */
    public void draw_order(ObjectHistoryStatistics order) {
        if(order == null)
            return;

        String period = order.get_data("period","");
        String date_start = order.get_data("date_start","");
        String date_end = order.get_data("date_end","");
        // With a period that matches none of the checks below, the date stays empty and the raw
        // period string is shown as the label.
        String format_date = "";
        String format_period = period;

        // The three checks are separate ifs, so if one period string matched more than one, the
        // last match would set the labels.
        if (period.contains("day")) {
            format_date = Utils.getShortDate(date_start);
            format_period = "Сегодня";
        }

        if (period.contains("current_month")) {
            format_period = Utils.getMonth(date_start);
            format_date = "с " + Utils.getShortDate(date_start) + " по " + Utils.getShortDate(date_end);
        }

        if (period.contains("previous_month")) {
            format_period = Utils.getMonth(date_start);
            format_date = "с " + Utils.getShortDate(date_start) + " по " + Utils.getShortDate(date_end);
        }

        // The listener captures this record's period, and each draw_order call replaces it.
        // Clearing it after the first tap means repeated taps send no more requests until the row
        // is drawn again.
        this.btn_more_history.setOnClickListener(view -> {
            // берем историю и статистику заказов
            NotificationService.getHistory(VarApplication.ds_main_settings.getConf("client_id", 0), period);
            btn_more_history.setOnClickListener(null);
        });

        this.date.setText(format_date);
        this.period.setText(format_period);
        // The order count is complete plus cancel, rounded. For example, complete 12 and cancel 3
        // show "15".
        this.orders.setText("" + Math.round(order.get_data("complete", 0f) + order.get_data("cancel", 0f)));
        // cost and cost_orders are shown as stored strings, while distance_private_cost is read as
        // a float and rounded. For example, 149.6 shows "150" followed by the currency.
        this.cost.setText(order.get_data("cost","0") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        this.distance_private_cost.setText(Math.round(order.get_data("distance_private_cost", 0f)) + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        this.cost_orders.setText(order.get_data("cost_orders","0") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
        this.cancel.setText(order.get_data("cancel","0"));
        this.complete.setText(order.get_data("complete","0"));
        // Each distance is read as a float (0 if absent) and passed through the shared short
        // distance format before "км" is appended.
        this.distance_all.setText(Utils.formatdist_short.format(order.get_data("distance_all", 0f)) + " км");
        this.distance_free.setText(Utils.formatdist_short.format(order.get_data("distance_free", 0f)) + " км");
        this.distance_accept.setText(Utils.formatdist_short.format(order.get_data("distance_accept", 0f)) + " км");
        this.distance_private.setText(Utils.formatdist_short.format(order.get_data("distance_private", 0f)) + " км");
        this.distance_order.setText(Utils.formatdist_short.format(order.get_data("distance_order", 0f)) + " км");
    }

    public void draw_order_changes(ObjectHistoryStatistics order) {

    }

}
