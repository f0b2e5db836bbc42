/*
 * Binds the taximeter panel's widgets inside an already inflated view tree and keeps them in step
 * with ride state held in static fields of NotificationService and VarApplication. Construction
 * finds each widget and wires click handlers that drive the meter through NotificationService
 * (start, pause, stop, reset, surcharge, return percent). It then hides the panel. Afterwards
 * show()/hide() toggle the panel, update() redraws the buttons for TAXO_STATE and the counters
 * from the summary or current track, and update_order() and update_tariff() refresh the order
 * badges and tariff label. show_change() and config_change() apply the display settings, so those
 * static fields must be populated before update() runs.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.R;
import elletra.taxidriver.flipdigit.lib.Flipmeter;
import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

/**
 * Inflates nothing itself, so the root view passed in must contain every id looked up in init(),
 * or the later setVisibility and setText calls will throw.
 */
public class HolderTaxometer {

    /**
     * Panel container whose visibility show() and hide() switch, together with cost.
     */
    private LinearLayout view;

    private View rootView;

    public TextView btn_tarifs;
    public TextView btn_city;

    /**
     * First bound to R.id.cost, then rebound to R.id.odometer later in init(); the second binding
     * is the one used from then on, including as the parent for the button and badge lookups.
     */
    public Flipmeter cost;
    public ImageView btn_taxo_plus;
    public ImageView btn_taxo_back;
    public ImageView btn_taxo_start;
    public ImageView btn_taxo_pause;
    public ImageView btn_taxo_stop;
    public ImageView btn_taxo_reset;

    public TextView textTicker;
    public TextView kmh;
    public TextView distance;
    public TextView wait;
    public TextView road;
    public TextView time_all;

    private TextView default_title;

    private TextView text_add;
    private TextView text_thecity;
    private TextView text_zagorod;
    private TextView text_gorod;
    private TextView text_paid;
    private TextView text_prepay;
    private TextView text_cash;
    private TextView text_bn;

    private TextView text_currency;

    public TextView textNoGPS;

    /**
     * Two texts that update_tariff() alternates on btn_tarifs: the tariff name and a summary of
     * its price terms.
     */
    public  String text_tarif_name = "";
    public  String text_tarif_cost = "";

    /**
     * show_tarif counts update_tariff() calls within one rotation cycle; show_tarif_sec sets the
     * cycle length, and the cycle is traced where the counter is used.
     */
    public int show_tarif_sec = 5;
    public int show_tarif = 0;

    /**
     * Seven digit wheels of the money counter, from the highest place (1000k) to the lowest (1).
     * config_change() gives the two lowest places a smaller size than the other five.
     */
    private FlipmeterSpinner widget_flipmeter_spinner_1;
    private FlipmeterSpinner widget_flipmeter_spinner_10;
    private FlipmeterSpinner widget_flipmeter_spinner_100;
    private FlipmeterSpinner widget_flipmeter_spinner_1k;
    private FlipmeterSpinner widget_flipmeter_spinner_10k;
    private FlipmeterSpinner widget_flipmeter_spinner_100k;
    private FlipmeterSpinner widget_flipmeter_spinner_1000k;

    private LinearLayout view_kmh;
    private LinearLayout view_distance;
    private LinearLayout view_time_wait;
    private LinearLayout view_time_road;
    private LinearLayout view_time_all;


    /**
     * show() sets this to true even when it ends up calling hide(), which sets it back to false,
     * so isShow() reports the final state.
     */
    private boolean is_show = false;

    public HolderTaxometer(View rootView) {
        init(rootView);
    }

    /**
     * Views must be bound before listeners are attached, and cost must be rebound before its
     * children are searched, so the order of steps here matters.
     */
    private void init(View rootView) {
        this.rootView = rootView;

        view = (LinearLayout) rootView.findViewById(R.id.view_taxometer);


        btn_tarifs = (TextView) this.rootView.findViewById(R.id.btn_tarifs);
        btn_city = (TextView) this.rootView.findViewById(R.id.btn_city);


        kmh = (TextView) this.rootView.findViewById(R.id.kmh);
        distance = (TextView) this.rootView.findViewById(R.id.distance);
        wait = (TextView) this.rootView.findViewById(R.id.wait);
        road = (TextView) this.rootView.findViewById(R.id.road);
        time_all = (TextView) this.rootView.findViewById(R.id.time_all);
        cost = (Flipmeter) this.rootView.findViewById(R.id.cost);

        textTicker = (TextView) this.rootView.findViewById(R.id.textTicker);
        textNoGPS = (TextView) this.rootView.findViewById(R.id.textNoGPS);

        // large digits of the money counter
        widget_flipmeter_spinner_1000k = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_1000k);
        widget_flipmeter_spinner_100k = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_100k);
        widget_flipmeter_spinner_10k = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_10k);
        widget_flipmeter_spinner_1k = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_1k);
        widget_flipmeter_spinner_100 = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_100);

        widget_flipmeter_spinner_10 = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_10);
        widget_flipmeter_spinner_1 = (FlipmeterSpinner) this.rootView.findViewById(R.id.widget_flipmeter_spinner_1);

        view_kmh = (LinearLayout) this.rootView.findViewById(R.id.view_kmh);
        view_distance = (LinearLayout) this.rootView.findViewById(R.id.view_distance);
        view_time_wait = (LinearLayout) this.rootView.findViewById(R.id.view_time_wait);
        view_time_road = (LinearLayout) this.rootView.findViewById(R.id.view_time_road);
        view_time_all = (LinearLayout) this.rootView.findViewById(R.id.view_time_all);

        // Relies on ActivityMain.holderTarifs being assigned by the time of the click.
        btn_tarifs.setOnClickListener(view -> {
            ActivityMain.holderTarifs.show();
        });

        // The city button opens the track screen only when the debug_screen setting is above 0;
        // otherwise a click does nothing.
        btn_city.setOnClickListener(view -> {
            if (VarApplication.ds_main_settings.getConf("debug_screen",0) > 0) {
                ActivityMain.holderTrack.show();
            }

        });

        // Replaces the cost binding made above; every button and badge below is searched under
        // this view, so they must be its descendants.
        cost = (Flipmeter) this.rootView.findViewById(R.id.odometer);
        btn_taxo_plus = (ImageView) cost.findViewById(R.id.btn_taxo_plus);
        btn_taxo_back = (ImageView) cost.findViewById(R.id.btn_taxo_back);
        btn_taxo_start = (ImageView) cost.findViewById(R.id.btn_taxo_start);
        btn_taxo_pause = (ImageView) cost.findViewById(R.id.btn_taxo_pause);
        btn_taxo_stop = (ImageView) cost.findViewById(R.id.btn_taxo_stop);
        btn_taxo_reset = (ImageView) cost.findViewById(R.id.btn_taxo_reset);

        // Resets the surcharge timer and adds 1 to the stored press count, then redraws. update()
        // hides this button again until the timer reaches add_cost_sec, and for good once the
        // count reaches max_add_cost. With max_add_cost 3, the third press leaves the count at 3,
        // and 3 < 3 is false.
        btn_taxo_plus.setOnClickListener(view -> {
            NotificationService.timer_add_btn = 0;
            VarApplication.ds_main_settings.saveStr("add_btn_count",VarApplication.ds_main_settings.getConf("add_btn_count",0) + 1);
            NotificationService.addBtnCost(VarApplication.ds_main_settings.getConf("add_cost_sum",0.0));
            update();
        });

        // Applies the add_zagorod_percent setting (default 0) through NotificationService, then
        // redraws the counters.
        btn_taxo_back.setOnClickListener(view -> {
            NotificationService.addBackPercent(VarApplication.ds_main_settings.getConf("add_zagorod_percent",0));
            update();
        });

        // Clears check_order and check_track before starting. show_change() runs afterwards
        // because the counter visibility depends on TAXO_STATE, which the start changes.
        btn_taxo_start.setOnClickListener(view -> {
            VarApplication.check_order = null;
            VarApplication.check_track = null;
            NotificationService.TAXO_Start();
            show_change();
        });

        // After stopping, the ticker shows the tiket_taxo_stop text (default empty).
        btn_taxo_stop.setOnClickListener(view -> {
            NotificationService.TAXO_Stop();
            updateTicker(VarApplication.ds_main_settings.getConf("tiket_taxo_stop",""));
            show_change();
        });

        btn_taxo_pause.setOnClickListener(view -> {
            NotificationService.TAXO_Pause();
            show_change();
        });

        btn_taxo_reset.setOnClickListener(view -> {
            NotificationService.TAXO_Reset();
            show_change();
        });

        // update_order() looks these badges up again from rootView rather than from cost.
        text_thecity = (TextView) cost.findViewById(R.id.text_thecity);
        text_zagorod = (TextView) cost.findViewById(R.id.text_zagorod);
        text_gorod = (TextView) cost.findViewById(R.id.text_gorod);
        text_prepay = (TextView) cost.findViewById(R.id.text_prepay);
        text_paid = (TextView) cost.findViewById(R.id.text_paid);
        text_cash = (TextView) cost.findViewById(R.id.text_cash);
        text_bn = (TextView) cost.findViewById(R.id.text_bn);
        text_add = (TextView) cost.findViewById(R.id.text_add);

        text_currency = (TextView) cost.findViewById(R.id.text_currency);

        // The panel starts hidden, so nothing appears until show() is called; update_order() and
        // update() later re-enable individual badges.
        this.view.setVisibility(View.GONE);

        text_thecity.setVisibility(View.GONE);
        text_paid.setVisibility(View.GONE);
        text_prepay.setVisibility(View.GONE);
        text_cash.setVisibility(View.GONE);
        text_bn.setVisibility(View.GONE);

        update_currency();
    }

    /**
     * Reads the currency setting (default empty), so call this again after that setting changes.
     */
    public void update_currency() {
        text_currency.setText(VarApplication.ds_main_settings.getConf("currency",""));
    }

    public boolean isShow() {
        return is_show;
    }

    /**
     * When tax_hide is set, the panel stays hidden if there is no lastOrder or TAXO_STATE is 0.
     * For example, tax_hide true and lastOrder null hide it whatever the state. Otherwise update()
     * runs before the views become visible, so the first frame shows fresh values.
     */
    public void show() {
        is_show = true;

        if (VarApplication.ds_main_settings.getConf("tax_hide",false) && (VarApplication.lastOrder == null || NotificationService.TAXO_STATE == 0)) {
            hide();
        } else {
            update();

            this.view.setVisibility(View.VISIBLE);
            cost.setVisibility(View.VISIBLE);
        }
    }

    public void hide(boolean anim) {
        hide();
    }

    public void hide() {
        is_show = false;

        this.view.setVisibility(View.GONE);
        cost.setVisibility(View.GONE);
    }

    /**
     * Looks text_add up from rootView on each call, then shows the description of
     * current_tariff_add, or hides the label when no add-on tariff is set.
     */
    public void update_add() {
        text_add = (TextView) this.rootView.findViewById(R.id.text_add);
        if (VarApplication.current_tariff_add != null) {
            text_add.setText(VarApplication.current_tariff_add.getDescritption());
            text_add.setVisibility(View.VISIBLE);
        } else {
            text_add.setVisibility(View.GONE);
        }
    }

    /**
     * Sets all seven badges to GONE first, so each group below shows at most one badge. The
     * lastOrder branch runs only when selectedOrder is null.
     */
    public void update_order() {
        text_thecity = (TextView) this.rootView.findViewById(R.id.text_thecity);
        text_gorod = (TextView) this.rootView.findViewById(R.id.text_gorod);
        text_zagorod = (TextView) this.rootView.findViewById(R.id.text_zagorod);
        text_prepay = (TextView) this.rootView.findViewById(R.id.text_prepay);
        text_paid = (TextView) this.rootView.findViewById(R.id.text_paid);
        text_cash = (TextView) this.rootView.findViewById(R.id.text_cash);
        text_bn = (TextView) this.rootView.findViewById(R.id.text_bn);

        text_thecity.setVisibility(View.GONE);
        text_gorod.setVisibility(View.GONE);
        text_zagorod.setVisibility(View.GONE);
        text_prepay.setVisibility(View.GONE);
        text_paid.setVisibility(View.GONE);
        text_cash.setVisibility(View.GONE);
        text_bn.setVisibility(View.GONE);

        if (VarApplication.selectedOrder != null) {
            int status_id = VarApplication.selectedOrder.get_data("status_id",0);
        } else if (VarApplication.lastOrder != null) {
            // A thecity value of "0" shows the prepay badge and copies the order's own distance
            // and cost into the counters; any other value shows the thecity badge and leaves the
            // counters alone.
            if (VarApplication.lastOrder.get_data("thecity").equals("0")) {
                text_prepay.setVisibility(View.VISIBLE);

                try {
                    // A distance that does not parse throws, and the catch then sets the distance
                    // to "0" and the meter to 0.
                    distance.setText(VarApplication.context.getString(R.string.main_km, Utils.formatdist_short.format(Double.parseDouble(VarApplication.lastOrder.get_data("distance","0")))));
                    // The ×100 comes first, as in update(), so 123.45 becomes 12345. Both pass the
                    // meter a value in hundredths.
                    cost.setValue((int) Math.round(VarApplication.lastOrder.get_data("cost",0.0) * 100), false);
                } catch (Exception ex) {
                    distance.setText("0");
                    cost.setValue(0,  false);

                    ex.printStackTrace();
                }
            } else {
                text_thecity.setVisibility(View.VISIBLE);
            }

            // A bn value of 0 shows cash, 1 shows bn and 2 shows paid. Any other value leaves all
            // three payment badges hidden.
            switch (VarApplication.lastOrder.get_data("bn",0)) {
                case 0:
                    text_cash.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    text_bn.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    text_paid.setVisibility(View.VISIBLE);
                    break;
            }

            // The default of 1 means an order without a zagorod value shows the zagorod badge.
            if (VarApplication.lastOrder.get_data("zagorod", 1) == 1) {
                text_zagorod.setVisibility(View.VISIBLE);
            } else {
                text_gorod.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The city button shows the GPS city name in upper case, or the fixed out-of-town text when
     * gps_city_id is 0 or below. The tariff block needs both current_tariff_cost and
     * current_tariff to be non-null.
     */
    public void update_tariff() {
        if (VarApplication.gps_city_id > 0) {
            btn_city.setText(VarApplication.getCityName(VarApplication.gps_city_id).toUpperCase());
        } else {
            btn_city.setText("ЗА ГОРОДОМ");
        }

        if (VarApplication.current_tariff_cost != null && VarApplication.current_tariff != null) {
            // Takes the in-park branch only when a park id comes from GPS and ignore_gorod is
            // false; text_gorod then carries the city name instead of its layout text.
            if (VarApplication.gps_park_id > 0 && !VarApplication.ignore_gorod) {
                text_gorod.setVisibility(View.VISIBLE);
                text_gorod.setText(VarApplication.getCityName(VarApplication.gps_city_id).toUpperCase());
                text_zagorod.setVisibility(View.GONE);

                if (VarApplication.last_park != null) {
                    text_tarif_name = VarApplication.last_park.getName() + " " + VarApplication.current_tariff.getName();

                    // The in-park summary rounds the free km with Math.round and appends the
                    // per-km price. The out-of-town summary below formats the free km with
                    // formatshortmoney and has no per-km part. Free wait time is divided by 60 in
                    // both, so 300 shows as 5.
                    text_tarif_cost = "" +
                            Math.round(VarApplication.current_tariff_cost.getFree_km()) + " км" +
                            " + " + Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getFree_wait_time() / 60) + " мин" +
                            " - " + Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getPosadka_cost()) + " " + VarApplication.ds_main_settings.getConf("currency","") +
                            "+ 1 км - " + Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getKm_cost()) + " " + VarApplication.ds_main_settings.getConf("currency","");

                    btn_tarifs.setText(text_tarif_name);
                } else {
                    btn_tarifs.setText(VarApplication.current_tariff.getName());
                    text_tarif_name = VarApplication.current_tariff.getName();
                    text_tarif_cost = "Определение сектора по GPS";
                }
            } else {
                text_zagorod.setVisibility(View.VISIBLE);
                text_gorod.setVisibility(View.GONE);

                text_tarif_name = VarApplication.current_tariff.getName();

                text_tarif_cost = "" +
                        Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getFree_km()) + " км" +
                        " + " + Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getFree_wait_time() / 60) + " мин" +
                        " - " + Utils.formatshortmoney.format(VarApplication.current_tariff_cost.getPosadka_cost()) + " " + VarApplication.ds_main_settings.getConf("currency","");

                btn_tarifs.setText(text_tarif_name);
            }

            // With switch_sound_change_tarif on (default true), the completion sound plays each
            // time this block runs, whatever switch_sound holds.
            if (VarApplication.ds_main_settings.getConf("switch_sound_change_tarif", true)) {
                if (VarApplication.ds_main_settings.getConf("switch_sound", true)) {
                    VarApplication.PlaySound(R.raw.complete, false, "update_tariff");
                } else {
                    VarApplication.PlaySound(R.raw.complete, false, "update_tariff");
                }
            }

            VarApplication.debug_tax("" + btn_tarifs.getText());
        }

        // Cycle with show_tarif_sec 5: call 1 shows the name, call 9 (2·5−1) shows the price
        // summary, and call 11 exceeds 10 and resets the counter to 0. The next call is 1 again,
        // so one cycle is 11 calls. With show_tarif_sec 0 the counter resets on every call and
        // neither text is set here.
        if (VarApplication.show_tarif) {
            show_tarif++;

            if (show_tarif > show_tarif_sec) {
                if (show_tarif > show_tarif_sec * 2) {
                    show_tarif = 0;
                }

                if (show_tarif == (show_tarif_sec * 2) - 1) {
                    btn_tarifs.setText(text_tarif_cost);
                }
            } else if (show_tarif == 1) {
                btn_tarifs.setText(text_tarif_name);
            }
        }
    }

    public void updateTicker(String text) {
        textTicker.setText(text);
    }

    /**
     * All six meter buttons are hidden first. The switch then enables only those that fit
     * TAXO_STATE, so a state outside 0–5 leaves them all hidden.
     */
    public void update() {
        btn_taxo_plus.setVisibility(View.GONE);
        btn_taxo_back.setVisibility(View.GONE);

        btn_taxo_start.setVisibility(View.GONE);
        btn_taxo_stop.setVisibility(View.GONE);
        btn_taxo_pause.setVisibility(View.GONE);
        btn_taxo_reset.setVisibility(View.GONE);

        // buttons depend on the taximeter state
        switch (NotificationService.TAXO_STATE) {
            case 0:
            case 5:
                // In states 0 and 5 the start button appears only with no lastOrder and
                // open_taxometer set to 1.
                if (VarApplication.lastOrder == null && VarApplication.ds_main_settings.getConf("open_taxometer",0) == 1) {
                    btn_taxo_start.setVisibility(View.VISIBLE);

                }
                break;
            case 1:
                btn_taxo_pause.setVisibility(View.VISIBLE);
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                    updateTicker(VarApplication.ds_main_settings.getConf("tiket_taxo_start_no_ord",""));
                } else {
                    // With an order, stop appears only if summary_track exists and belongs to a
                    // different order. A summary order_id of 42 and a lastOrder id of 42 keep it
                    // hidden.
                    if (VarApplication.summary_track != null && (VarApplication.summary_track.getOrder_id() != VarApplication.lastOrder.get_data("id", 0))) {
                        btn_taxo_stop.setVisibility(View.VISIBLE);
                    }
                    updateTicker(VarApplication.ds_main_settings.getConf("tiket_taxo_start_ord",""));
                }

                if (VarApplication.ds_main_settings.getConf("enable_add_cost",0) == 1) {
                    // The surcharge button needs both a press count below max_add_cost and a timer
                    // at or past add_cost_sec. With max 3, count 2 and add_cost_sec 60, a timer of
                    // 45 keeps it hidden until it reaches 60.
                    if ((VarApplication.ds_main_settings.getConf("add_btn_count",0) < (VarApplication.ds_main_settings.getConf("max_add_cost", 0))) && (NotificationService.timer_add_btn >= VarApplication.ds_main_settings.getConf("add_cost_sec",0))) {
                        btn_taxo_plus.setVisibility(View.VISIBLE);
                    }
                }

                if (VarApplication.ds_main_settings.getConf("enable_btn_zagorod",0) == 1) {
                    // The return button appears only with no GPS park (id 0) and taxo_back false.
                    if (VarApplication.gps_park_id == 0 && VarApplication.ds_main_settings.getConf("taxo_back",false) == false) {
                        btn_taxo_back.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 2:
                // In state 2, start is offered again, and stop is offered only when there is no
                // order.
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                }
                btn_taxo_start.setVisibility(View.VISIBLE);
                break;
            case 3:
            case 4:
                if (VarApplication.lastOrder == null) {
                    btn_taxo_stop.setVisibility(View.VISIBLE);
                    updateTicker(VarApplication.ds_main_settings.getConf("tiket_taxo_start_no_ord",""));
                } else {
                    if (VarApplication.summary_track != null) {
                        btn_taxo_stop.setVisibility(View.VISIBLE);
                    }
                    updateTicker(VarApplication.ds_main_settings.getConf("tiket_taxo_start_ord",""));
                }
                break;
        }

        // Without an order the payment badges are forced to cash, overriding whatever
        // update_order() left.
        if (VarApplication.lastOrder == null) {
            text_cash.setVisibility(View.VISIBLE);
            text_bn.setVisibility(View.GONE);
            text_paid.setVisibility(View.GONE);
        }

        // Prefers summary_track and falls back to current_track. An exception partway through is
        // printed, and the counters after that point keep their old text.
        try {
            kmh.setText(VarApplication.context.getString(R.string.main_kmh, String.valueOf(NotificationService.gpsSpeed)));

            if (VarApplication.summary_track != null) {
                distance.setText(VarApplication.context.getString(R.string.main_km, Utils.formatdist_short.format(VarApplication.summary_track.getDistance())));

                // The meter takes hundredths: 12.34 becomes 1234.
                cost.setValue((int) Math.round(VarApplication.summary_track.getSumTax() * 100), false);

                road.setText(Utils.formatSeconds(VarApplication.summary_track.getRoad_time()));
                wait.setText(Utils.formatSeconds(VarApplication.summary_track.getWait_time()));

                time_all.setText(Utils.formatSeconds(VarApplication.summary_track.getAll_time()));
            } else {
                distance.setText(VarApplication.context.getString(R.string.main_km, Utils.formatdist_short.format(VarApplication.current_track.getDistance())));

                cost.setValue((int) Math.round(VarApplication.current_track.getSumTax() * 100),  false);

                road.setText(Utils.formatSeconds(VarApplication.current_track.getRoad_time()));
                wait.setText(Utils.formatSeconds(VarApplication.current_track.getWait_time()));

                time_all.setText(Utils.formatSeconds(VarApplication.current_track.getAll_time()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last, so a pending update message replaces any ticker text set earlier in this
        // call.
        if (VarApplication.update_now) {
            updateTicker(VarApplication.update_msg);
        }
    }

    /**
     * Hides all five counter rows, then shows each enabled row (each defaults to true). It does so
     * unless tax_hide_counters is set while there is no order and TAXO_STATE is 0.
     */
    public void show_change() {
        view_kmh.setVisibility(View.GONE);
        view_distance.setVisibility(View.GONE);
        view_time_wait.setVisibility(View.GONE);
        view_time_road.setVisibility(View.GONE);
        view_time_all.setVisibility(View.GONE);

        if (!VarApplication.ds_main_settings.getConf("tax_hide_counters", false) || VarApplication.lastOrder != null || NotificationService.TAXO_STATE != 0) {
            if (VarApplication.ds_main_settings.getConf("tax_show_speed", true)) {
                view_kmh.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("tax_show_distance", true)) {
                view_distance.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("tax_show_time_wait", true)) {
                view_time_wait.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("tax_show_time_road", true)) {
                view_time_road.setVisibility(View.VISIBLE);
            }
            if (VarApplication.ds_main_settings.getConf("tax_show_time_all", true)) {
                view_time_all.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reapplies the digit theme and counter visibility, then sizes the wheels from tax_size
     * (default 30). Utils.map maps it from 0–100 onto each width and height range, and
     * LayoutParams takes the results as pixels.
     */
    public void config_change() {
        setDigitTheme();

        show_change();

        float tax_size = (float) VarApplication.ds_main_settings.getConf("tax_size", 30);

        int big_x = Math.round(Utils.map(tax_size, 0, 100, 75, 300));
        int big_y = Math.round(Utils.map(tax_size, 0, 100, 125, 500));
        int small_x = Math.round(Utils.map(tax_size, 0, 100, 40, 160));
        int small_y = Math.round(Utils.map(tax_size, 0, 100, 60, 240));

        // The five higher-place wheels share the big size; the two lowest places get the small
        // size.
        widget_flipmeter_spinner_1000k.setLayoutParams(new LinearLayout.LayoutParams(big_x, big_y));
        widget_flipmeter_spinner_100k.setLayoutParams(new LinearLayout.LayoutParams(big_x, big_y));
        widget_flipmeter_spinner_10k.setLayoutParams(new LinearLayout.LayoutParams(big_x, big_y));
        widget_flipmeter_spinner_1k.setLayoutParams(new LinearLayout.LayoutParams(big_x, big_y));
        widget_flipmeter_spinner_100.setLayoutParams(new LinearLayout.LayoutParams(big_x, big_y));
        widget_flipmeter_spinner_10.setLayoutParams(new LinearLayout.LayoutParams(small_x, small_y));
        widget_flipmeter_spinner_1.setLayoutParams(new LinearLayout.LayoutParams(small_x, small_y));
    }

    /**
     * Applies setDigitTheme() to each of the seven wheels so that all of them follow the current
     * theme.
     */
    private void setDigitTheme() {
        widget_flipmeter_spinner_1000k.setDigitTheme();
        widget_flipmeter_spinner_100k.setDigitTheme();
        widget_flipmeter_spinner_10k.setDigitTheme();
        widget_flipmeter_spinner_1k.setDigitTheme();
        widget_flipmeter_spinner_100.setDigitTheme();
        widget_flipmeter_spinner_10.setDigitTheme();
        widget_flipmeter_spinner_1.setDigitTheme();
    }
}
