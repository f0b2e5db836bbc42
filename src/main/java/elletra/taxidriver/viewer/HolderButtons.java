/*
 * Drives the driver screen's button panel from shared application state. init looks up every
 * button in the given root view, sizes them and wires the click handlers, then leaves the panel
 * hidden. show() rebuilds the idle set of parking, online-orders, radius and update buttons from
 * the queue position, the parking id and the settings. update_order() rebuilds the order buttons
 * from selectedOrder, or from lastOrder and its status_id. Order handlers move an order forward by
 * setting status fields on lastOrder, saving it under "last_order", emitting the matching
 * NotificationService event and calling sendOrderStatusAction; accepting always goes through
 * order_accept with a minutes value.
 */
package elletra.taxidriver.viewer;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectTarif;

import java.util.List;

import static elletra.taxidriver.main.BaseActivity.sendCloseSelectedOrderAction;
import static elletra.taxidriver.main.BaseActivity.sendHideAll;
import static elletra.taxidriver.main.BaseActivity.sendOrderStatusAction;
import static elletra.taxidriver.main.BaseActivity.sendUpdate;
import static elletra.taxidriver.main.BaseActivity.sendUpdateOnlineOrders;
import static elletra.taxidriver.main.Utils.formatdist;
import static elletra.taxidriver.main.Utils.formatmoney;
import static elletra.taxidriver.main.Utils.map;
import static elletra.taxidriver.main.VarApplication.MENU;
import static elletra.taxidriver.main.VarApplication.context;
import static elletra.taxidriver.main.VarApplication.current_tariff;
import static elletra.taxidriver.main.VarApplication.current_track;
import static elletra.taxidriver.main.VarApplication.deleteOrder;
import static elletra.taxidriver.main.VarApplication.ds_main_settings;
import static elletra.taxidriver.main.VarApplication.ds_objects;
import static elletra.taxidriver.main.VarApplication.ds_tarif;
import static elletra.taxidriver.main.VarApplication.free_ride;
import static elletra.taxidriver.main.VarApplication.gps_park_id;
import static elletra.taxidriver.main.VarApplication.inQueueID;
import static elletra.taxidriver.main.VarApplication.inStatus;
import static elletra.taxidriver.main.VarApplication.lastOrder;
import static elletra.taxidriver.main.VarApplication.log;
import static elletra.taxidriver.main.VarApplication.orders_online;
import static elletra.taxidriver.main.VarApplication.orders_ontime;
import static elletra.taxidriver.main.VarApplication.orders_queue;
import static elletra.taxidriver.main.VarApplication.selectedOrder;
import static elletra.taxidriver.main.VarApplication.setTariffCost;
import static elletra.taxidriver.main.VarApplication.show_btn_arrive;
import static elletra.taxidriver.main.VarApplication.show_btn_no_client;
import static elletra.taxidriver.main.VarApplication.show_btn_robo1;
import static elletra.taxidriver.main.VarApplication.show_btn_robo2;
import static elletra.taxidriver.main.VarApplication.summary_track;
import static elletra.taxidriver.main.VarApplication.update_now;
import static elletra.taxidriver.network.NotificationService.TAXO_STATE;
import static elletra.taxidriver.network.NotificationService.gpsFirstFix;
import static elletra.taxidriver.network.NotificationService.gpsLastLocation;

/**
 * Besides the three press flags and is_show, the order data and settings it reads and writes
 * (lastOrder, selectedOrder, ds_main_settings, the order lists) are static fields imported from
 * VarApplication and NotificationService, so these handlers change state that other screens also
 * read.
 */
public class HolderButtons {

    private Button btn_chat;
    public Button btn_update;
    /**
     * The FrameLayout with id view_buttons that frames the panel. Its width is forced to screen_x,
     * and changing its visibility is how show, hide and update_order reveal or remove the whole
     * panel.
     */
    private FrameLayout view;

    public Button
            btn_order_accept,
            btn_order_accept_1,
            btn_order_accept_2,
            btn_order_accept_3,
            btn_order_accept_4,
            btn_order_accept_5,
            btn_order_cancel,
            btn_order_onmap,
            btn_order_arrive,
            btn_order_ride,
            btn_order_ok,
            btn_order_robo,
            btn_order_robo2,
            btn_order_no_client,
            btn_order_call,
            btn_order_reject,
            btn_park_list,
            btn_park_ready,
            btn_park_coffe,
            btn_park_uncoffe,
            btn_park_busy,
            btn_driver,
            btn_park_home,
            btn_online,
            btn_gps,
            btn_debug,
            btn_sock,
            btn_track,
            btn_tariffs,
            btn_order,
            btn_map,
            btn_radius;

    /**
     * The three pressed flags keep each robot-call or no-client button from reappearing in
     * update_order once the driver has tapped it; the arrive handler clears them, so each can be
     * used once per arrival. is_show records the last show or hide call rather than real
     * visibility, since show sets it before its early returns.
     */
    private boolean
            btn_order_robo1_pressed = false,
            btn_order_robo2_pressed = false,
            btn_order_no_client_pressed = false,
            is_show = false;

    public TextView
            t_online_count,
            t_ontime_count,
            t_queue_count;

    public LinearLayout lay_online;

    private View rootView;

    /**
     * init reads ds_main_settings and context during construction, so both must already be set
     * when the holder is created.
     */
    public HolderButtons(View view) {
        init(view);
    }
    private void init(View view) {

        this.rootView = view;

        this.view = (FrameLayout) rootView.findViewById(R.id.view_buttons);

        btn_map = (Button) rootView.findViewById(R.id.btn_ymap);

        btn_chat = (Button) rootView.findViewById(R.id.btn_chat);

        btn_driver = (Button) rootView.findViewById(R.id.btn_driver);

        btn_radius = (Button) rootView.findViewById(R.id.btn_radius);

        btn_order = (Button) rootView.findViewById(R.id.btn_order);
        btn_order_onmap = (Button) rootView.findViewById(R.id.btn_order_onmap);
        btn_order_accept = (Button) rootView.findViewById(R.id.btn_order_accept);

        btn_order_accept_1 = (Button) rootView.findViewById(R.id.btn_order_accept_1);
        btn_order_accept_2 = (Button) rootView.findViewById(R.id.btn_order_accept_2);
        btn_order_accept_3 = (Button) rootView.findViewById(R.id.btn_order_accept_3);
        btn_order_accept_4 = (Button) rootView.findViewById(R.id.btn_order_accept_4);
        btn_order_accept_5 = (Button) rootView.findViewById(R.id.btn_order_accept_5);

        btn_order_cancel = (Button) rootView.findViewById(R.id.btn_order_cancel);
        btn_order_arrive = (Button) rootView.findViewById(R.id.btn_order_on_place);
        btn_order_ride = (Button) rootView.findViewById(R.id.btn_order_ride);
        btn_order_ok = (Button) rootView.findViewById(R.id.btn_order_ok);
        btn_order_robo = (Button) rootView.findViewById(R.id.btn_order_robo);
        btn_order_robo2 = (Button) rootView.findViewById(R.id.btn_order_robo2);
        btn_order_no_client = (Button) rootView.findViewById(R.id.btn_order_no_client);
        btn_order_call = (Button) rootView.findViewById(R.id.btn_order_call);
        btn_order_reject = (Button) rootView.findViewById(R.id.btn_order_reject);

        btn_online = (Button) rootView.findViewById(R.id.btn_online1);

        lay_online = (LinearLayout) rootView.findViewById(R.id.lay_online1);
        t_online_count = (TextView) rootView.findViewById(R.id.t_online_count);
        t_ontime_count = (TextView) rootView.findViewById(R.id.t_ontime_count);
        t_queue_count = (TextView) rootView.findViewById(R.id.t_queue_count);

        btn_park_list = (Button) rootView.findViewById(R.id.btn_park_list);
        btn_park_ready = (Button) rootView.findViewById(R.id.btn_park_ready);
        btn_park_coffe = (Button) rootView.findViewById(R.id.btn_park_coffe);
        btn_park_uncoffe = (Button) rootView.findViewById(R.id.btn_park_uncoffe);
        btn_park_home = (Button) rootView.findViewById(R.id.btn_park_home);
        btn_park_busy = (Button) rootView.findViewById(R.id.btn_park_busy);

        btn_track = (Button) rootView.findViewById(R.id.btn_track);
        btn_tariffs = (Button) rootView.findViewById(R.id.btn_tariffs);
        btn_gps = (Button) rootView.findViewById(R.id.btn_gps);
        btn_debug = (Button) rootView.findViewById(R.id.btn_debug);
        btn_sock = (Button) rootView.findViewById(R.id.btn_sock);
        btn_update = (Button) rootView.findViewById(R.id.btn_update);
        // update_now works as a latch: the first tap sets it, calls sendUpdate and hides the
        // button, and any later tap is ignored while it stays true.
        btn_update.setOnClickListener(v -> {
            if (!update_now) {
                update_now = true;
                sendUpdate(context);
                btn_update.setVisibility(View.GONE);
            }
        });

        // Runs after every lookup above, because set_buttons_size touches most of these buttons
        // and would throw on a field still null.
        set_buttons_size();

        // The label joins the "ch" and "poz" settings with a dash, for example "12-3" when they
        // hold 12 and 3.
        btn_driver.setText(ds_main_settings.getConf("ch", "") + "-" + ds_main_settings.getConf("poz", ""));

        // The panel width is taken from the stored screen_x, so with the default 0 the frame gets
        // zero width.
        ViewGroup.LayoutParams vl = this.view.getLayoutParams();
        vl.width = ds_main_settings.getConf("screen_x", 0);
        this.view.setLayoutParams(vl);

        btn_tariffs.setOnClickListener(view1 -> ActivityMain.holderTariffs.show());

        btn_gps.setOnClickListener(view1 -> ActivityMain.holderGps.show());

        btn_debug.setOnClickListener(view1 -> ActivityMain.holderDebug.show());

        btn_sock.setOnClickListener(view1 -> ActivityMain.holderSock.show());

        btn_chat.setOnClickListener(view1 -> ActivityMain.holderChat.show());

        // Toggles radius_on between 1 and 0 and recolours the button: blue when on and silver when
        // off, the same colours show() uses. It then sends the new state with radius_distance,
        // falling back to radius_max_distance and then to 0.
        btn_radius.setOnClickListener(v -> {
            if (ds_main_settings.getConf("radius_on", 0) == 1) {
                ds_main_settings.saveStr("radius_on", 0);
                btn_radius.setTextColor(context.getResources().getColor(R.color.silver));
                NotificationService.emit_radius(0, ds_main_settings.getConf("radius_distance", ds_main_settings.getConf("radius_max_distance", 0)));
            } else {
                ds_main_settings.saveStr("radius_on", 1);
                btn_radius.setTextColor(context.getResources().getColor(R.color.d_blue));
                NotificationService.emit_radius(1, ds_main_settings.getConf("radius_distance", ds_main_settings.getConf("radius_max_distance", 0)));
            }
        });

        // btn_driver and btn_map swap places. Tapping the driver label reveals the map button;
        // tapping the map button hides it, restores the label and opens the map holder.
        btn_driver.setOnClickListener(v -> {
            btn_driver.setVisibility(View.GONE);
            btn_map.setVisibility(View.VISIBLE);
        });

        // The button hides itself at once, so one display cannot send the ready event twice;
        // show() makes it visible again only while gps_park_id is non-zero.
        btn_park_ready.setOnClickListener(v -> {
            btn_park_ready.setVisibility(View.GONE);
            NotificationService.emit_park_ready(gps_park_id);
        });

        btn_park_list.setOnClickListener(v -> {
            if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                ActivityMain.holderParks.show();
            } else {
                ActivityMain.getInstance().showMessage(R.string.toast_park_disable);
            }
        });

        btn_park_coffe.setOnClickListener(view1 -> {
            btn_park_coffe.setVisibility(View.GONE);
            NotificationService.emit_park_coffe();
        });

        btn_park_uncoffe.setOnClickListener(view1 -> {
            btn_park_uncoffe.setVisibility(View.GONE);
            NotificationService.emit_park_uncoffe();
        });

        btn_park_home.setOnClickListener(view1 -> {
            btn_park_home.setVisibility(View.GONE);
            NotificationService.emit_park_home();
            // Going home also calls ActivityMain.hideViews, unlike the pause and resume buttons,
            // which only hide themselves.
            ActivityMain.hideViews();
        });

        // Going busy first asks for confirmation in dialog_busy. Confirming emits
        // emit_park_busy(0), drops selectedOrder, empties orders_online and broadcasts the online
        // list as "0". If the dialog cannot be built or shown, the catch runs the same steps at
        // once, so the busy state is still sent.
        btn_park_busy.setOnClickListener(view1 -> {
            try {
                final Dialog dialog = new Dialog(ActivityMain.getInstance());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_busy);
                Button ok_button = (Button) dialog.findViewById(R.id.dialog_ok);
                Button cancel_button = (Button) dialog.findViewById(R.id.dialog_cancel);
                ok_button.setOnClickListener(v -> {
                    btn_park_busy.setVisibility(View.GONE);
                    NotificationService.emit_park_busy(0);
                    if (selectedOrder != null) selectedOrder = null;
                    orders_online.clear();
                    sendUpdateOnlineOrders(context, "0");
                    dialog.dismiss();
                });
                cancel_button.setOnClickListener(v -> dialog.dismiss());

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                btn_park_busy.setVisibility(View.GONE);
                NotificationService.emit_park_busy(0);
                if (selectedOrder != null) selectedOrder = null;
                orders_online.clear();
                sendUpdateOnlineOrders(context, "0");
            }
        });

        btn_map.setOnClickListener(view1 -> {
            btn_map.setVisibility(View.GONE);
            btn_driver.setVisibility(View.VISIBLE);
            ActivityMain.holderMap.show();
        });

        // Opens the track holder only when debug_screen is above 0, the same setting show() uses
        // for the debug buttons; otherwise it only logs.
        btn_track.setOnClickListener(view1 -> {
            if (ds_main_settings.getConf("debug_screen", 0) > 0) {
                ActivityMain.holderTrack.show();
            } else {
                log("debug_off");
            }
        });

        lay_online.setOnClickListener(view1 -> ActivityMain.holderOrdersOnline.show());

        btn_online.setOnClickListener(view1 -> ActivityMain.holderOrdersOnline.show());

        btn_order.setOnClickListener(view1 -> {

        });

        // Order buttons are hidden first so a second tap cannot accept twice, and 0 is passed as
        // the minutes value.
        btn_order_accept.setOnClickListener(view1 -> {
            hide_order_buttons();
            order_accept(selectedOrder, 0);
        });

        // Arrival at pickup. It hides the panel, moves the current track to status 4 via
        // newTrack(4) unless it is already there, and stops a meter still running for a different
        // order, where track status 1 or 2 counts as running. Exceptions from these track calls
        // are printed and ignored, so the status update below still goes out.
        btn_order_arrive.setOnClickListener(view1 -> {

            hide();

            try {
                if (current_track.getTrack_status() != 4)
                    NotificationService.newTrack(4);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (lastOrder != null) {
                    if (lastOrder.get_data("id", 0) != current_track.getOrder_id()) {
                        if (current_track.getTrack_status() == 1 || current_track.getTrack_status() == 2) {
                            log("Останавливаем предыдущую поездку!");
                            NotificationService.TAXO_Stop();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Стартуем таксометр
            if (ds_main_settings.getConf("autotax", 0) == 1) {
                // On arrival the meter starts only when autotax is 1 and main_autotax is 1; the
                // ride handler uses main_autotax 2 or 3 instead. If TAXO_STATE is already 1 or 2,
                // the meter is left alone and only the main activity is brought up when hidden.
                if (ds_main_settings.getConf("main_autotax", 0) == 1) {
                    if (TAXO_STATE == 1 || TAXO_STATE == 2) {
                        if (!ActivityMain.isVisible) {
                            Intent intent = new Intent(context, ActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        //Событие начата поездка
                        ObjectTarif objectTarif = ds_tarif.getTarif(lastOrder.get_data("tariff", 0));
                        // A tariff found for the order's tariff id becomes current_tariff and is
                        // saved before TAXO_Start; if none is found, the meter starts with
                        // whatever tariff was current.
                        if (objectTarif != null) {
                            current_tariff = objectTarif;
                            ds_main_settings.saveStr("current_tariff", "" + current_tariff.getId());
                            setTariffCost("setOnClickListener");
                        }
                        NotificationService.TAXO_Start();
                        if (!ActivityMain.isVisible) {
                            Intent intent = new Intent(context, ActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            }

            // Clearing the press flags lets update_order offer the robot-call and no-client
            // buttons again at status 5.
            btn_order_robo1_pressed = false;
            btn_order_robo2_pressed = false;
            btn_order_no_client_pressed = false;

            // Status 5 ("arrive") is what update_order's case 5 keys on to show the ride button.
            // The order is saved under last_order before the status broadcast and the server
            // event.
            lastOrder.set_data("tx_arrive", "1");
            lastOrder.set_data("status", "arrive");
            lastOrder.set_data("status_id", "5");

            ds_objects.updateObject("last_order", lastOrder);

            sendOrderStatusAction(context);

            gpsFirstFix = true;

            NotificationService.emit_order_arrive(lastOrder.get_data("id", 0));
        });

        // Start of the ride. It uses the same guard as arrival to stop a meter left running for
        // another order, but makes no newTrack call.
        btn_order_ride.setOnClickListener(view1 -> {

            gpsFirstFix = true;

            hide();

            try {
                if (lastOrder != null) {
                    if (lastOrder.get_data("id", 0) != current_track.getOrder_id()) {
                        if (current_track.getTrack_status() == 1 || current_track.getTrack_status() == 2) {
                            log("Останавливаем предыдущую поездку!");
                            NotificationService.TAXO_Stop();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Стартуем таксометр
            if (ds_main_settings.getConf("autotax", 0) == 1) {
                if (
                        ds_main_settings.getConf("main_autotax", 0) == 3 ||
                                ds_main_settings.getConf("main_autotax", 0) == 2
                ) {
                    // When TAXO_STATE is 1 or 2 the meter is already running, so only the activity
                    // is raised. Otherwise a tariff is chosen and the meter is started below.
                    if (TAXO_STATE == 1 || TAXO_STATE == 2) {
                        if (!ActivityMain.isVisible) {
                            Intent intent = new Intent(context, ActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        //Событие начата поездка
                        boolean found = false;
                        // When jtariff lists several ids joined by "-", the driver's my_tariff
                        // wins if it is among them: for "2-5-7" with my_tariff 5, tariff 5 is
                        // loaded. A single id or no match falls back to the order's tariff field.
                        // A part that is not a number makes parseInt throw.
                        String[] selected_tariffs = lastOrder.get_data("jtariff").split("-");
                        if (selected_tariffs.length > 1) {
                            for (int i = 0; i < selected_tariffs.length; i++) {
                                if (Integer.parseInt(selected_tariffs[i]) == ds_main_settings.getConf("my_tariff", 0)) {
                                    ObjectTarif objectTarif = ds_tarif.getTarif(Integer.parseInt(selected_tariffs[i]));
                                    if (objectTarif != null) {
                                        current_tariff = objectTarif;
                                        ds_main_settings.saveStr("current_tariff", "" + current_tariff.getId());
                                        setTariffCost("setOnClickListener def tarif");
                                    }
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            ObjectTarif objectTarif = ds_tarif.getTarif(lastOrder.get_data("tariff", 0));
                            if (objectTarif != null) {
                                current_tariff = objectTarif;
                                ds_main_settings.saveStr("current_tariff", "" + current_tariff.getId());
                                setTariffCost("setOnClickListener");
                            }
                        }
                        // Both wait-time adjustments change current_tariff itself, after the
                        // tariff is chosen. clear_time_wait 1 zeroes the free wait, then
                        // add_ride_wait_time adds its value, so with both set the result is only
                        // the added amount, for example 0 + 3 = 3.
                        if (ds_main_settings.getConf("clear_time_wait", 0) == 1) {
                            current_tariff.setFree_wait_time(0);
                        }
                        if (ds_main_settings.getConf("add_ride_wait_time", 0) > 0) {
                            current_tariff.setFree_wait_time(current_tariff.getFree_wait_time()+ds_main_settings.getConf("add_ride_wait_time", 0));
                        }
                        NotificationService.TAXO_Start();
                        if (!ActivityMain.isVisible) {
                            Intent intent = new Intent(context, ActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            }

            // Status 11 ("ride") drives update_order's case 11, which shows the complete button.
            lastOrder.set_data("tx_ride", "1");
            lastOrder.set_data("status", "ride");
            lastOrder.set_data("status_id", "11");

            ds_objects.updateObject("last_order", lastOrder);

            sendOrderStatusAction(context);

            NotificationService.emit_order_ride(lastOrder.get_data("id", 0));
        });

        // Completion. Cost and distance come from summary_track only when the track status is 1 to
        // 4; otherwise both stay 0 and "0", "0" is sent. Formatted values swap commas for dots, so
        // an output such as 150,50 goes out as 150.50.
        btn_order_ok.setOnClickListener(view1 -> {

            hide();

            double cost = 0;
            double distance = 0;

            if (current_track.getTrack_status() == 1 ||
                    current_track.getTrack_status() == 3 ||
                    current_track.getTrack_status() == 4 ||
                    current_track.getTrack_status() == 2) {
                if (summary_track != null) {
                    cost = summary_track.getSumCost();
                    distance = summary_track.getDistance();

                    NotificationService.emit_order_complete(lastOrder.get_data("id", 0),
                            formatmoney.format(cost).replaceAll(",", "."),
                            formatdist.format(distance).replaceAll(",", "."));

                } else {
                    NotificationService.emit_order_complete(lastOrder.get_data("id", 0), "0", "0");
                }

                gpsFirstFix = true;

            } else {
                if (lastOrder != null)
                    NotificationService.emit_order_complete(lastOrder.get_data("id", 0), "0", "0");
            }

            // The finished order is saved with status 7 and the check values, so the stored
            // last_order keeps the receipt while last_order_id and last_order_status_id are reset
            // to 0.
            if (lastOrder != null) {
                lastOrder.set_data("tx_complite", "1");
                lastOrder.set_data("status", "complite");
                lastOrder.set_data("status_id", "7");
                lastOrder.set_data("check_cost", formatmoney.format(cost).replaceAll(",", "."));
                lastOrder.set_data("check_distance", formatdist.format(distance).replaceAll(",", "."));

                ds_objects.updateObject("last_order", lastOrder);
            }

            free_ride();

            ds_main_settings.saveStr("last_order_id", 0);
            ds_main_settings.saveStr("last_order_status_id", 0);
            // lastOrder is cleared before sendOrderStatusAction, so the broadcast reflects the
            // idle state and show() no longer returns early because of a held order.
            lastOrder = null;
            sendOrderStatusAction(context);
        });

        // Each robot-call or no-client button works once per arrival. It hides itself, sets its
        // pressed flag so update_order will not show it again, emits the event for the held order
        // and refreshes the order holder with a tag naming the source button.
        btn_order_robo.setOnClickListener(view1 -> {
            btn_order_robo.setVisibility(View.GONE);
            btn_order_robo1_pressed = true;
            NotificationService.emit_call_robo(lastOrder.get_data("id", 0));
            ActivityMain.holderOrder.show("btn_order_robo", false);
        });

        btn_order_robo2.setOnClickListener(view1 -> {
            btn_order_robo2.setVisibility(View.GONE);
            btn_order_robo2_pressed = true;
            NotificationService.emit_call_robo2(lastOrder.get_data("id", 0));
            ActivityMain.holderOrder.show("btn_order_robo2", false);
        });

        btn_order_no_client.setOnClickListener(view1 -> {
            btn_order_no_client.setVisibility(View.GONE);
            btn_order_no_client_pressed = true;
            NotificationService.emit_call_no_client(lastOrder.get_data("id", 0));
            ActivityMain.holderOrder.show("btn_order_no_client", false);
        });

        // Dials the order's phone directly with ACTION_CALL. Without the CALL_PHONE permission the
        // tap does nothing, and no permission request is made here.
        btn_order_call.setOnClickListener(v -> {
            String uri = "tel:" + lastOrder.get_data("phone", "");
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(uri));
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });

        // The destination depends on the status. At 5 or 11 it is the last stop among la2 to la5
        // whose latitude is above 0, each later stop overriding the earlier one: with la2 and la4
        // set, la4/lo4 is used. If none is set, lat and lon stay empty. Any other status uses the
        // pickup point la/lo.
        btn_order_onmap.setOnClickListener(v -> {
            if (lastOrder == null) return;
            String lat = "", lon = "";
            switch (lastOrder.get_data("status_id", 0)) {
                case 5:
                case 11: {
                    if (lastOrder.get_data("la2", 0.0) > 0) {
                        lat = lastOrder.get_data("la2");
                        lon = lastOrder.get_data("lo2");
                    }
                    if (lastOrder.get_data("la3", 0.0) > 0) {
                        lat = lastOrder.get_data("la3");
                        lon = lastOrder.get_data("lo3");
                    }
                    if (lastOrder.get_data("la4", 0.0) > 0) {
                        lat = lastOrder.get_data("la4");
                        lon = lastOrder.get_data("lo4");
                    }
                    if (lastOrder.get_data("la5", 0.0) > 0) {
                        lat = lastOrder.get_data("la5");
                        lon = lastOrder.get_data("lo5");
                    }
                    break;
                }
                case 4:
                    lat = lastOrder.get_data("la");
                    lon = lastOrder.get_data("lo");
                    break;
                default:
                    lat = lastOrder.get_data("la");
                    lon = lastOrder.get_data("lo");
                    break;
            }
            // The navigator setting picks the app. 0 sends a route intent to one navigator
            // package, falling back to its store page when no activity resolves it. 1 opens a web
            // map route from the last GPS fix and does nothing without a fix. 2 opens a web
            // navigation link, using a store page if ActivityNotFoundException is thrown. Other
            // values do nothing.
            switch (ds_main_settings.getConf("navigator", 0)) {
                case 0: {
                    Intent navi = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                    navi.setPackage("ru.yandex.yandexnavi");
                    List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(navi, 0);
                    if (activities == null || activities.size() == 0) {
                        navi = new Intent(Intent.ACTION_VIEW);
                        navi.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                    } else {
                        navi.putExtra("lat_to", lat);
                        navi.putExtra("lon_to", lon);
                    }
                    navi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(navi);
                    break;
                }
                case 1: {
                    if (gpsLastLocation != null) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr="
                                        + gpsLastLocation.getLatitude() + "," + gpsLastLocation.getLongitude()
                                        + "&daddr=" + lat + "," + lon));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                }
                case 2: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll="
                                + lat + "," + lon + "&navigate=yes"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                    break;
                }
            }
        });

        // Refusal targets selectedOrder when one is shown, and then also calls deleteOrder with
        // 14. Otherwise it refuses the held lastOrder without calling deleteOrder.
        btn_order_reject.setOnClickListener(view1 -> {

            hide();

            if (selectedOrder != null) {
                NotificationService.emit_order_refuse(selectedOrder.get_data("id", 0));
                deleteOrder(selectedOrder.get_data("id", 0), 14);
            } else if (lastOrder != null) {
                NotificationService.emit_order_refuse(lastOrder.get_data("id", 0));
            }
        });

        // The panel starts hidden with every button gone; nothing appears until show() or
        // update_order() runs.
        this.view.setVisibility(View.GONE);

        hide_all_buttons();
    }
    /**
     * A shown selectedOrder takes priority over objectModel and does not become lastOrder. With no
     * held order, objectModel becomes lastOrder, and newTrack(3) runs if the track status is 0.
     * With an order already held, the acceptance is sent again for objectModel, or for lastOrder
     * when objectModel is null. In both of these cases tx_accept becomes "1", which stops
     * update_order from offering accept buttons at statuses 2 and 3. Afterwards the activity is
     * raised if hidden and both order lists are closed.
     */
    public void order_accept(ObjectModel objectModel, int min) {

        gpsFirstFix = true;

        if (selectedOrder != null) {
            int order_id = selectedOrder.get_data("id", 0);
            log("holderButtons :: order_accept SELECTED order = " + order_id);
            deleteOrder(order_id, 14);
            NotificationService.emit_order_accept(order_id, min);
            sendCloseSelectedOrderAction(context);
        } else {
            if (lastOrder == null) {
                int order_id = objectModel.get_data("id", 0);
                log("holderButtons :: order_accept NEW order = " + order_id);
                lastOrder = objectModel;
                gpsFirstFix = true;
                try {
                    if (current_track.getTrack_status() == 0)
                        NotificationService.newTrack(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                deleteOrder(order_id, 14);
                NotificationService.emit_order_accept(order_id, min);
                sendCloseSelectedOrderAction(context);
            } else {
                int order_id = objectModel == null ? lastOrder.get_data("id", 0) :
                        objectModel.get_data("id", 0);
                log("holderButtons :: order_accept AGAIN order = " + order_id);
                deleteOrder(order_id, 14);
                NotificationService.emit_order_accept(order_id, min);
            }
            lastOrder.set_data("tx_accept", "1");
        }

        if (!ActivityMain.isVisible) {
            Intent intent = new Intent(context, ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        ActivityMain.holderOrdersOnline.hide(false);
        ActivityMain.holderOrdersQueue.hide(false);
    }

    /**
     * All buttons listed here get one text size from buttons_size (default 30), passed to map with
     * the ranges 0–100 and 10–30. btn_map, btn_driver and the debug buttons keep their layout
     * size.
     */
    public void set_buttons_size() {
        float f = map(ds_main_settings.getConf("buttons_size", 30), 0.0F, 100.0F, 10.0F, 30.0F);
        btn_radius.setTextSize(f);
        btn_order.setTextSize(f);
        btn_order_onmap.setTextSize(f);
        btn_order_accept.setTextSize(f);
        btn_order_accept_1.setTextSize(f);
        btn_order_accept_2.setTextSize(f);
        btn_order_accept_3.setTextSize(f);
        btn_order_accept_4.setTextSize(f);
        btn_order_accept_5.setTextSize(f);
        btn_order_cancel.setTextSize(f);
        btn_order_arrive.setTextSize(f);
        btn_order_ride.setTextSize(f);
        btn_order_ok.setTextSize(f);
        btn_order_robo.setTextSize(f);
        btn_order_robo2.setTextSize(f);
        btn_order_no_client.setTextSize(f);
        btn_order_call.setTextSize(f);
        btn_order_reject.setTextSize(f);
        btn_online.setTextSize(f);
        btn_park_list.setTextSize(f);
        btn_park_ready.setTextSize(f);
        btn_park_coffe.setTextSize(f);
        btn_park_uncoffe.setTextSize(f);
        btn_park_home.setTextSize(f);
        btn_park_busy.setTextSize(f);
        btn_chat.setTextSize(f);
        btn_update.setTextSize(f);
    }

    public boolean isShow() {
        return is_show;
    }

    /**
     * Every idle button is hidden and is_show set first, even when a check below returns early.
     * With tax_hide_buttons on, an order held, or MENU not 1, the method returns before changing
     * the frame's visibility.
     */
    public void show(boolean animation) {

        hide_parks_buttons();

        is_show = true;

        if (ds_main_settings.getConf("tax_hide_buttons", false)) return;
        if (lastOrder != null) return;

        if (MENU != 1) return;

        if (ds_main_settings.getConf("chat", 0) == 1) {
            btn_chat.setVisibility(View.VISIBLE);
        }

        set_online_counters();

        // A negative inQueueID skips this block. At position 0, inStatus 3, 4 or 11 returns at
        // once, which also skips the debug, update and radius buttons and making the panel
        // visible. Positions 0 and 1 offer the parking list when park_on and show_parkings are
        // both 1, and offer ready only while gps_park_id is non-zero. Above 1 there is always
        // btn_park_busy, plus btn_park_uncoffe when inStatus is 2, or btn_park_coffe when
        // park_queue_coffe is 1.
        if (inQueueID >= 0) {

            if (inQueueID == 0) {
                if (inStatus == 3 || inStatus == 4 || inStatus == 11) {
                    return;
                } else {
                    if (ds_main_settings.getConf("show_online", 0) == 1) {
                        lay_online.setVisibility(View.VISIBLE);
                    }
                    if (gps_park_id == 0) {
                        if (ds_main_settings.getConf("park_on", 0) == 1) {
                            if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                                btn_park_list.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (ds_main_settings.getConf("park_on", 0) == 1) {
                            if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                                btn_park_list.setVisibility(View.VISIBLE);
                            }
                        }
                        btn_park_ready.setVisibility(View.VISIBLE);
                    }
                }
            } else if (inQueueID == 1) {
                if (lastOrder == null) {
                    if (ds_main_settings.getConf("show_online", 0) == 1) {
                        lay_online.setVisibility(View.VISIBLE);
                    }
                    if (gps_park_id == 0) {
                        if (ds_main_settings.getConf("park_on", 0) == 1) {
                            if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                                btn_park_list.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (ds_main_settings.getConf("park_on", 0) == 1) {
                            if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                                btn_park_list.setVisibility(View.VISIBLE);
                            }
                        }
                        btn_park_ready.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ds_main_settings.getConf("show_online", 0) == 1) {
                        lay_online.setVisibility(View.VISIBLE);
                    }
                    if (ds_main_settings.getConf("park_on", 0) == 1) {
                        if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                            btn_park_list.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (inQueueID > 1) {
                if (ds_main_settings.getConf("show_online", 0) == 1) {
                    lay_online.setVisibility(View.VISIBLE);
                }
                if (ds_main_settings.getConf("park_on", 0) == 1) {
                    if (ds_main_settings.getConf("show_parkings", 0) == 1) {
                        btn_park_list.setVisibility(View.VISIBLE);
                    }
                }
                if (inStatus == 2) {
                    btn_park_uncoffe.setVisibility(View.VISIBLE);
                    btn_park_busy.setVisibility(View.VISIBLE);
                } else {
                    if (ds_main_settings.getConf("park_queue_coffe", 0) == 1) {
                        btn_park_coffe.setVisibility(View.VISIBLE);
                    }
                    btn_park_busy.setVisibility(View.VISIBLE);
                }
            }
        }

        // A debug_screen above 0 shows only btn_tariffs here. The other debug buttons are hidden
        // when it is 0 but are not made visible by this method.
        if (ds_main_settings.getConf("debug_screen", 0) > 0) {
            btn_tariffs.setVisibility(View.VISIBLE);
        } else {
            btn_tariffs.setVisibility(View.GONE);
            btn_track.setVisibility(View.GONE);
            btn_gps.setVisibility(View.GONE);
            btn_debug.setVisibility(View.GONE);
            btn_sock.setVisibility(View.GONE);
        }

        // The update button is offered only with no held order and need_update equal to 1.
        if (lastOrder == null && ds_main_settings.getConf("need_update", 0) == 1) btn_update.setVisibility(View.VISIBLE);
        else btn_update.setVisibility(View.GONE);

        // The radius colour comes from the stored radius_on, so it matches the state the click
        // handler toggles.
        if (lastOrder == null) {
            if (ds_main_settings.getConf("select_driver_radius", 0) == 1) {
                btn_radius.setVisibility(View.VISIBLE);
                if (ds_main_settings.getConf("radius_on", 0) == 1) {
                    btn_radius.setTextColor(context.getResources().getColor(R.color.d_blue));
                } else {
                    btn_radius.setTextColor(context.getResources().getColor(R.color.silver));
                }
            } else {
                btn_radius.setVisibility(View.GONE);
            }
        }

        view.setVisibility(View.VISIBLE);
    }
    public void hide() {
        hide(true);
    }
    /**
     * Clears is_show, hides the frame and every order and idle button; show() or update_order()
     * must run again to bring any of them back.
     */
    public void hide(boolean animation) {

        is_show = false;

        view.setVisibility(View.GONE);

        hide_all_buttons();
    }

    private void hide_all_buttons() {
        hide_order_buttons();
        hide_parks_buttons();
    }
    /**
     * Hides every order button, including the five timed accept buttons; update_order calls it
     * first so each rebuild starts from nothing.
     */
    private void hide_order_buttons() {
        btn_order_onmap.setVisibility(View.GONE);
        btn_order_accept.setVisibility(View.GONE);
        btn_order_accept_1.setVisibility(View.GONE);
        btn_order_accept_2.setVisibility(View.GONE);
        btn_order_accept_3.setVisibility(View.GONE);
        btn_order_accept_4.setVisibility(View.GONE);
        btn_order_accept_5.setVisibility(View.GONE);
        btn_order_cancel.setVisibility(View.GONE);
        btn_order_arrive.setVisibility(View.GONE);
        btn_order_ride.setVisibility(View.GONE);
        btn_order_ok.setVisibility(View.GONE);
        btn_order_robo.setVisibility(View.GONE);
        btn_order_robo2.setVisibility(View.GONE);
        btn_order_no_client.setVisibility(View.GONE);
        btn_order_call.setVisibility(View.GONE);
        btn_order_reject.setVisibility(View.GONE);
    }
    /**
     * Hides the idle controls (update, radius, driver and map, chat, the online block and all
     * parking buttons) and leaves the order buttons as they are; show() calls it first.
     */
    private void hide_parks_buttons() {
        btn_update.setVisibility(View.GONE);
        btn_radius.setVisibility(View.GONE);
        btn_driver.setVisibility(View.GONE);
        btn_map.setVisibility(View.GONE);
        btn_chat.setVisibility(View.GONE);
        btn_order.setVisibility(View.GONE);
        lay_online.setVisibility(View.GONE);
        btn_park_coffe.setVisibility(View.GONE);
        btn_park_uncoffe.setVisibility(View.GONE);
        btn_park_busy.setVisibility(View.GONE);
        btn_park_ready.setVisibility(View.GONE);
        btn_park_home.setVisibility(View.GONE);
        btn_park_list.setVisibility(View.GONE);
    }

    /**
     * Counters are the sizes of orders_online, orders_ontime and orders_queue at call time and go
     * stale until this is called again.
     */
    public void set_online_counters() {
        btn_online.setText("ОНЛАЙН");
        t_online_count.setText("" + orders_online.size());
        t_ontime_count.setText("" + orders_ontime.size());
        t_queue_count.setText("" + orders_queue.size());
    }

    /**
     * The btn_accept mode decides the choices. 0 shows the single plain accept button. 1 derives
     * up to three minute choices from the lead time. Any other value, or a lead time that rounds
     * to 0 minutes, uses the fixed buttons btn_accept_1 to 5. Listeners are replaced on each call,
     * so the captured minutes match the current labels.
     */
    public void show_accept_buttons(int before_time_sec) {

        if (ds_main_settings.getConf("btn_accept", 0) == 0) {
            btn_order_accept.setVisibility(View.VISIBLE);
            return;
        } else if (ds_main_settings.getConf("btn_accept", 0) == 1) {

            // Adding 30 before integer division rounds to the nearest minute: 150 s gives 180/60 =
            // 3, and 89 s gives 119/60 = 1. Under 30 s the result is 0 and the fixed-button path
            // below is used. The value is saved as before_time_min.
            int before_time_min = Math.round((before_time_sec + 30) / 60);
            ds_main_settings.saveStr("before_time_min", before_time_min);
            if (before_time_min > 0) {

                // These are earlier, exact and later choices: with 5 minutes and accept_plus_minus
                // 2 the labels read 3, 5 and 7. The earlier choice needs more than 1 minute and is
                // clamped up to 1; the later needs more than 2 and is clamped up to 3. Each
                // listener recomputes with the same clamp, so the minutes sent equal the label.
                if (before_time_min > 1) {

                    int bmt = before_time_min - ds_main_settings.getConf("accept_plus_minus", 0);
                    if (bmt <= 0) bmt = 1;
                    btn_order_accept_1.setText(bmt + " мин");
                    btn_order_accept_1.setVisibility(View.VISIBLE);

                    btn_order_accept_1.setOnClickListener(view1 -> {
                        hide_order_buttons();
                        order_accept(selectedOrder, Math.max(1, before_time_min - ds_main_settings.getConf("accept_plus_minus", 0)));
                    });
                }

                btn_order_accept_2.setText(before_time_min + " мин");
                btn_order_accept_2.setVisibility(View.VISIBLE);
                btn_order_accept_2.setOnClickListener(view1 -> {
                    hide_order_buttons();
                    order_accept(selectedOrder, before_time_min);
                });

                if (before_time_min > 2) {
                    int later_min = before_time_min + ds_main_settings.getConf("accept_plus_minus", 0);
                    if (later_min <= 2) later_min = 3;
                    btn_order_accept_3.setText(later_min + " мин");
                    btn_order_accept_3.setVisibility(View.VISIBLE);

                    btn_order_accept_3.setOnClickListener(view1 -> {
                        hide_order_buttons();
                        order_accept(selectedOrder, Math.max(3, before_time_min + ds_main_settings.getConf("accept_plus_minus", 0)));
                    });
                }

                // Buttons 4 and 5 are hidden and the method returns before the cancel step, so in
                // this mode a selected order gets no cancel button.
                btn_order_accept_4.setVisibility(View.GONE);
                btn_order_accept_5.setVisibility(View.GONE);

                return;
            }
        }
        // Each fixed button appears when its btn_accept_N setting is above 0. The label reads the
        // setting as text, while the listener reads it as a number with N as fallback.
        if (ds_main_settings.getConf("btn_accept_1", 0) > 0) {
            btn_order_accept_1.setText(ds_main_settings.getConf("btn_accept_1", "1") + " мин");
            btn_order_accept_1.setVisibility(View.VISIBLE);

            btn_order_accept_1.setOnClickListener(view1 -> {
                hide_order_buttons();
                order_accept(selectedOrder, ds_main_settings.getConf("btn_accept_1", 1));
            });
        }
        if (ds_main_settings.getConf("btn_accept_2", 0) > 0) {
            btn_order_accept_2.setText(ds_main_settings.getConf("btn_accept_2", "2") + " мин");
            btn_order_accept_2.setVisibility(View.VISIBLE);

            btn_order_accept_2.setOnClickListener(view1 -> {
                hide_order_buttons();
                order_accept(selectedOrder, ds_main_settings.getConf("btn_accept_2", 2));
            });
        }
        if (ds_main_settings.getConf("btn_accept_3", 0) > 0) {
            btn_order_accept_3.setText(ds_main_settings.getConf("btn_accept_3", "3") + " мин");
            btn_order_accept_3.setVisibility(View.VISIBLE);

            btn_order_accept_3.setOnClickListener(view1 -> {
                hide_order_buttons();
                order_accept(selectedOrder, ds_main_settings.getConf("btn_accept_3", 3));
            });
        }
        if (ds_main_settings.getConf("btn_accept_4", 0) > 0) {
            btn_order_accept_4.setText(ds_main_settings.getConf("btn_accept_4", "4") + " мин");
            btn_order_accept_4.setVisibility(View.VISIBLE);

            btn_order_accept_4.setOnClickListener(view1 -> {
                hide_order_buttons();
                order_accept(selectedOrder, ds_main_settings.getConf("btn_accept_4", 4));
            });
        }
        if (ds_main_settings.getConf("btn_accept_5", 0) > 0) {
            btn_order_accept_5.setText(ds_main_settings.getConf("btn_accept_5", "5") + " мин");
            btn_order_accept_5.setVisibility(View.VISIBLE);

            btn_order_accept_5.setOnClickListener(view1 -> {
                hide_order_buttons();
                order_accept(selectedOrder, ds_main_settings.getConf("btn_accept_5", 5));
            });
        }

        // Cancel only drops the local selection and broadcasts the status; no server event is
        // emitted here.
        if (selectedOrder != null) {
            btn_order_cancel.setVisibility(View.VISIBLE);
            btn_order_cancel.setOnClickListener(view1 -> {
                selectedOrder = null;
                sendOrderStatusAction(context);
            });
        }
    }

    /**
     * Rebuilds the order buttons from scratch; with MENU not 1 and a held order below status 4 it
     * stops after hiding them. A selectedOrder takes precedence. Otherwise lastOrder's status_id
     * picks the step: 2 or 3 offer accept until tx_accept is set, 4 arrive and navigation, 5 ride
     * and the one-shot call buttons, 11 complete, and 21 ride and call.
     */
    public void update_order() {
        log("holderButtons --> update_order()");
        hide_order_buttons();

        if (MENU != 1 && lastOrder != null && lastOrder.get_data("status_id", 0) < 4) return;

        if (selectedOrder != null) {
            //Выбран заказ!
            show_accept_buttons((int) Math.round(selectedOrder.get_data("before_time_sec", 0.0)));
            // Reject for a selected order is offered only while its status_id is 2.
            if (selectedOrder != null) if (selectedOrder.get_data("status_id", 0) == 2) btn_order_reject.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        } else if (lastOrder != null) {
            //Есть заказ!

            if (ds_main_settings.getConf("hide_btn_arrive", 0) == 1) btn_order_arrive.setVisibility(View.GONE);

            switch (lastOrder.get_data("status_id", 0)) {
                case 11:
                    btn_order_ok.setVisibility(View.VISIBLE);
                    // Navigation during the ride is offered only when a second stop la2 exists and
                    // switch_navigator is true, which is its default.
                    if (lastOrder.get_data("la2", 0.0) > 0) if (ds_main_settings.getConf("switch_navigator", true)) btn_order_onmap.setVisibility(View.VISIBLE);
                    break;

                case 5:
                    if (show_btn_robo1) {
                        if (!btn_order_robo1_pressed) btn_order_robo.setVisibility(View.VISIBLE);
                    }
                    if (show_btn_robo2) {
                        if (!btn_order_robo2_pressed) btn_order_robo2.setVisibility(View.VISIBLE);
                    }
                    if (show_btn_no_client) {
                        if (!btn_order_no_client_pressed) btn_order_no_client.setVisibility(View.VISIBLE);
                    }
                    btn_order_ride.setVisibility(View.VISIBLE);
                    break;

                case 4:
                    if (show_btn_arrive) {
                        btn_order_arrive.setVisibility(View.VISIBLE);
                    }
                    // la is compared as text, so both "0" and an empty value count as no pickup
                    // point.
                    if (!lastOrder.get_data("la").equals("0") && !lastOrder.get_data("la").equals("")) {
                        if (ds_main_settings.getConf("switch_navigator", true)) btn_order_onmap.setVisibility(View.VISIBLE);
                    }
                    break;

                case 3:
                    // sendHideAll runs alongside the accept buttons. Reject is offered only when
                    // mob_disable_cancel_order is explicitly 0, since it defaults to 1.
                    if (lastOrder.get_data("tx_accept", 0) == 0) {
                        show_accept_buttons((int) Math.round(lastOrder.get_data("before_time_sec", 0.0)));
                        sendHideAll(context);
                        if (ds_main_settings.getConf("mob_disable_cancel_order", 1) == 0) btn_order_reject.setVisibility(View.VISIBLE);
                    }
                    break;

                case 2:
                    if (lastOrder.get_data("tx_accept", 0) == 0) {
                        show_accept_buttons((int) Math.round(lastOrder.get_data("before_time_sec", 0.0)));
                        sendHideAll(context);
                        if (ds_main_settings.getConf("mob_disable_cancel_order", 1) == 0) btn_order_reject.setVisibility(View.VISIBLE);
                    }
                    break;

                case 21:
                    btn_order_ride.setVisibility(View.VISIBLE);
                    // The call button needs a non-empty phone with no "*" in it and
                    // mob_send_full_phone equal to "1"; an empty or masked phone keeps it hidden.
                    if (!lastOrder.get_data("phone").equals("") && !lastOrder.get_data("phone").contains("*")) {
                        if (ds_main_settings.getConf("mob_send_full_phone", "0").equals("1")) btn_order_call.setVisibility(View.VISIBLE);
                    } else {
                        btn_order_call.setVisibility(View.GONE);
                    }
                    break;
            }

            // The frame is shown even when status_id matched none of the cases, in which case it
            // holds no order buttons.
            view.setVisibility(View.VISIBLE);
        }
    }
}
