/*
 * Binds one order's data to a reused row layout and keeps the row's live parts current. The
 * constructor looks up every child view once and sets the bundled font on the text views.
 * draw_order first hides every optional part, then shows again only what the order's fields, its
 * status and the stored settings call for, so one holder can be redrawn for another order without
 * leftovers. It also wires click handlers that act through ActivityMain's holders and the shared
 * VarApplication state. For orders not from history it ends by calling draw_order_changes, which
 * can also be called on its own to refresh the elapsed time and GPS distance and to set the shared
 * show_btn_* flags, calling holderButtons.update_order when it raises one.
 */
package elletra.taxidriver.viewer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectTarif;

/**
 * View references for one order row, filled by init and rewritten by every draw_order call;
 * nothing here holds the order itself beyond the click handlers that capture it.
 */
public class HolderOrderItem {
    /**
     * The four public views are the only ones callers can reach directly; draw_order sets their
     * text on every call, and the visibility of park and park_fin.
     */
    public TextView date;
    public TextView time;
    public TextView park;
    public TextView park_fin;
    private Button b_on_map, b_call, b_accept, b_robo,b_robo2, b_no_client;
    /**
     * Tariff ids taken from the order's jtariff field by splitting on '-'; replaced on each draw
     * whose order has a non-empty jtariff, otherwise left as before and unused.
     */
    private String[] jtariff;
    private TextView text_thecity, text_gorod, text_zagorod, text_prepay, text_paid, text_cash, text_bn, text_bn_cost, text_event, textPhone;
    /**
     * clock marks pr orders, ios and androidIcon follow who_create, and btn_complite and
     * btn_cancel appear only for history orders.
     */
    private ImageView btn_cancel, btn_complite, clock, delivery, ios, androidIcon;
    private LinearLayout panelA, panelB, panelC, panelD, panelE, panelComment, panelUslugi, panelPhone, panelOptions, actionOrder;
    private LinearLayout nextOrderTitle;
    /**
     * km_remain shows the live distance to the target point for current orders, or the status text
     * for history orders that are neither complete nor cancelled.
     */
    private TextView adresA, adresB, adresC, adresD, adresE, textComment, textUslugiCost, textDistance, textCost, km_remain, text_tariff_name;
    /**
     * Shows the elapsed time from draw_order_changes, or for pr orders the scheduled time or a
     * fixed label.
     */
    private TextView time_did;
    /**
     * Service ids split from j_uslugi on '-', matched against VarApplication.options when the row
     * is drawn.
     */
    private String[] juslugi;
    // Told after the row's accept or map action has run (ActivityDialog brings the main screen back).
    public View.OnClickListener after_action;

    public HolderOrderItem(View v) {
        init(v);
    }

    /**
     * Must run before any draw call. Each id must exist in the passed layout, since findViewById
     * returns null for a missing id and the first setter call on that field then throws.
     */
    public void init(View v) {
        nextOrderTitle = v.findViewById(R.id.nextOrderTitle);
        b_on_map = v.findViewById(R.id.b_on_map);
        b_accept = v.findViewById(R.id.b_accept);
        b_call = v.findViewById(R.id.b_call);
        b_robo = v.findViewById(R.id.b_robo);
        b_robo2 = v.findViewById(R.id.b_robo2);
        b_no_client = v.findViewById(R.id.b_no_client);
        text_thecity = v.findViewById(R.id.text_thecity2);
        text_gorod = v.findViewById(R.id.text_gorod2);
        text_zagorod = v.findViewById(R.id.text_zagorod2);
        text_prepay = v.findViewById(R.id.text_prepay2);
        text_paid = v.findViewById(R.id.text_paid2);
        text_cash = v.findViewById(R.id.text_cash2);
        text_bn = v.findViewById(R.id.text_bn2);
        text_bn_cost = v.findViewById(R.id.text_bn_cost);
        actionOrder = v.findViewById(R.id.actionOrder);

        adresA = (TextView) v.findViewById(R.id.adresA);
        adresB = (TextView) v.findViewById(R.id.adresB);
        adresC = (TextView) v.findViewById(R.id.adresC);
        adresD = (TextView) v.findViewById(R.id.adresD);
        adresE = (TextView) v.findViewById(R.id.adresE);
        panelA = v.findViewById(R.id.panelA);
        panelB = v.findViewById(R.id.panelB);
        panelC = v.findViewById(R.id.panelC);
        panelD = v.findViewById(R.id.panelD);
        panelE = v.findViewById(R.id.panelE);
        panelPhone = v.findViewById(R.id.panelPhone);

        text_event = v.findViewById(R.id.text_event);
        textPhone = v.findViewById(R.id.textPhone);

        panelComment = v.findViewById(R.id.panelComment);
        panelUslugi = v.findViewById(R.id.panelUslugi);
        panelOptions = v.findViewById(R.id.panelOptions);
        textComment = v.findViewById(R.id.textComment);
        textUslugiCost = v.findViewById(R.id.textUslugiCost);

        textCost = v.findViewById(R.id.textCost);
        textDistance = v.findViewById(R.id.textDistance);
        clock = v.findViewById(R.id.clock);
        ios = v.findViewById(R.id.ios);
        androidIcon = v.findViewById(R.id.android);
        delivery = v.findViewById(R.id.delivery);
        btn_complite = v.findViewById(R.id.btn_complite);
        btn_cancel = v.findViewById(R.id.btn_cancel);
        km_remain = v.findViewById(R.id.km_remain);
        text_tariff_name = v.findViewById(R.id.textTheCity);
        date = v.findViewById(R.id.date);
        time = v.findViewById(R.id.time);
        park = v.findViewById(R.id.park);
        park_fin = v.findViewById(R.id.park_fin);
        time_did = v.findViewById(R.id.time_did);
        // Cleared so a freshly built row shows no elapsed time before draw_order_changes first
        // runs.
        time_did.setText("");

        // The font is read from the application's assets each time a holder is built, and only the
        // date, time, address, comment, cost, distance and phone texts get it.
        Typeface myFont = Typeface.createFromAsset(VarApplication.context.getAssets(), "fonts/d2.otf");
        date.setTypeface(myFont);
        time.setTypeface(myFont);

        adresA.setTypeface(myFont);
        adresB.setTypeface(myFont);
        adresC.setTypeface(myFont);
        adresD.setTypeface(myFont);
        adresE.setTypeface(myFont);

        textComment.setTypeface(myFont);
        textCost.setTypeface(myFont);
        textDistance.setTypeface(myFont);
        textPhone.setTypeface(myFont);
    }

    public void draw_order(final ObjectModel order) {
        // Both log lines are written even when order is null, in which case the row is left
        // exactly as it was.
        VarApplication.log("draw_order");
        if (order != null) {

            // Reset pass: every optional part is hidden first, so the rest of the method only ever
            // turns parts on; a part it does not show again stays hidden for this order.
            panelPhone.setVisibility(View.GONE);
            nextOrderTitle.setVisibility(View.GONE);

            text_thecity.setVisibility(View.GONE);
            text_gorod.setVisibility(View.GONE);
            text_zagorod.setVisibility(View.GONE);
            text_prepay.setVisibility(View.GONE);
            text_paid.setVisibility(View.GONE);
            text_cash.setVisibility(View.GONE);
            text_bn.setVisibility(View.GONE);
            text_bn_cost.setVisibility(View.GONE);

            panelA.setVisibility(View.GONE);
            panelB.setVisibility(View.GONE);
            panelC.setVisibility(View.GONE);
            panelD.setVisibility(View.GONE);
            panelE.setVisibility(View.GONE);
            panelComment.setVisibility(View.GONE);
            textDistance.setVisibility(View.GONE);
            textCost.setVisibility(View.GONE);
            delivery.setVisibility(View.GONE);
            panelUslugi.setVisibility(View.GONE);
            panelOptions.setVisibility(View.GONE);
            b_on_map.setVisibility(View.GONE);
            b_accept.setVisibility(View.GONE);

            text_event.setVisibility(View.GONE);

            b_call.setVisibility(View.GONE);
            b_robo.setVisibility(View.GONE);
            b_robo2.setVisibility(View.GONE);
            b_no_client.setVisibility(View.GONE);

            btn_complite.setVisibility(View.GONE);
            btn_cancel.setVisibility(View.GONE);
            actionOrder.setVisibility(View.GONE);

            park.setVisibility(View.GONE);
            park_fin.setVisibility(View.GONE);

            text_tariff_name.setVisibility(View.GONE);


            // The "next order" header appears only while both a last order and a selected order
            // are set globally, whatever order this row draws.
            if (VarApplication.lastOrder != null && VarApplication.selectedOrder != null)
                nextOrderTitle.setVisibility(View.VISIBLE);

            // For a pr order the creation date and time are blanked, and time_did carries the
            // scheduled time from prdatetime, or a fixed label when that field is empty.
            // draw_order_changes leaves time_did alone for pr orders, so this text stays.
            if (order.get_data("pr", 0) == 1) {
                date.setText("");
                time.setText("");
                if (order.get_data("prdatetime", "").isEmpty()) {
                    time_did.setText("НА ВРЕМЯ");
                } else {
                    time_did.setText(Utils.getShortDateTime(order.get_data("prdatetime", "")));
                }
            } else {
                // Orders that are not pr show the creation date and time taken from createtime.
                date.setText(Utils.getShortDate(order.get_data("createtime")));
                time.setText(Utils.getShortTime(order.get_data("createtime")));
            }

            adresA.setText(order.get_data("adres"));
            // All five address lines and the comment take their size from the same
            // orders_font_size setting, read with a default of 30, so they always match one
            // another.
            adresA.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));
            adresB.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));
            adresC.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));
            adresD.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));
            adresE.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));
            textComment.setTextSize(Utils.map(VarApplication.ds_main_settings.getConf("orders_font_size", 30), 0, 100, 14, 30));

            // Counts how many of adres3, adres4 and adres5 are non-empty; only the count is used
            // below, not which fields are set.
            int dop_adres = 0;
            if (!order.get_data("adres3").equals("")) ++dop_adres;
            if (!order.get_data("adres4").equals("")) ++dop_adres;
            if (!order.get_data("adres5").equals("")) ++dop_adres;

            // Extra points are shown only when adres2 is present. The count decides how many
            // panels after A are filled, taking C, D and E from adres3, adres4 and adres5 in turn.
            // For example, two non-empty extras show panels B, C and D.
            if (order.get_data("adres2", "").length() > 0) {
                switch (dop_adres) {
                    case 0:
                        adresB.setText(order.get_data("adres2"));
                        panelB.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        adresB.setText(order.get_data("adres2"));
                        panelB.setVisibility(View.VISIBLE);
                        adresC.setText(order.get_data("adres3"));
                        panelC.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        adresB.setText(order.get_data("adres2"));
                        panelB.setVisibility(View.VISIBLE);
                        adresC.setText(order.get_data("adres3"));
                        panelC.setVisibility(View.VISIBLE);
                        adresD.setText(order.get_data("adres4"));
                        panelD.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        adresB.setText(order.get_data("adres2"));
                        panelB.setVisibility(View.VISIBLE);
                        adresC.setText(order.get_data("adres3"));
                        panelC.setVisibility(View.VISIBLE);
                        adresD.setText(order.get_data("adres4"));
                        panelD.setVisibility(View.VISIBLE);
                        adresE.setText(order.get_data("adres5"));
                        panelE.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // The default name comes from the driver's current_tariff setting; a zero setting or a
            // tariff that cannot be found gives the fixed fallback label instead.
            String thetariffName = "";
            int ctarif = VarApplication.ds_main_settings.getConf("current_tariff", 0);
            if (ctarif > 0) {
                ObjectTarif settarif = VarApplication.ds_tarif.getTarif(ctarif);
                if (settarif != null) {
                    thetariffName = settarif.getName();
                } else {
                    thetariffName = "Ваш тариф!";
                }
            } else {
                thetariffName = "Ваш тариф!";
            }

            // A non-empty jtariff replaces the default completely: the name is rebuilt from each
            // '-'-separated id.
            if (order.get_data("jtariff").length() > 0) {
                jtariff = order.get_data("jtariff").split("-");
                thetariffName = "";
                if (jtariff.length > 0) {
                    String separator = "";
                    for (int i = 0; i < jtariff.length; i++) {
                        separator = "";
                        // " / " goes between entries but not after the last one; for "3-7" the
                        // separator follows index 0 only.
                        if (jtariff.length - 1 > i) separator = " / ";
                        // Integer.parseInt throws NumberFormatException on a segment that is not a
                        // plain integer, which ends the whole draw at this point.
                        ObjectTarif tarif = VarApplication.ds_tarif.getTarif(Integer.parseInt(jtariff[i]));
                        thetariffName += tarif + separator;
                    }
                }
            } else {
                // With no jtariff, a positive single tariff id replaces the default, and an
                // unknown id gives an empty name. An id of 0 keeps the current-tariff name chosen
                // above.
                if (order.get_data("tariff", 0) > 0) {
                    ObjectTarif tarif = VarApplication.ds_tarif.getTarif(order.get_data("tariff", 0));
                    if (tarif != null) {
                        thetariffName = tarif.getName();
                    } else {
                        thetariffName = "";
                    }
                }
            }

            text_tariff_name.setVisibility(View.VISIBLE);
            // An empty name empties the label, so a reused row keeps no earlier order's name.
            text_tariff_name.setText(thetariffName.toUpperCase());
            // The cashless cost text is set for every order but shown only when bn is 1 and
            // cost_bn is positive.
            text_bn_cost.setText(order.get_data("cost_bn", "") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
            // bn values other than 0 and 1 show neither payment label.
            switch (order.get_data("bn", 0)) {
                case 0:
                    text_cash.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    text_bn.setVisibility(View.VISIBLE);
                    if (order.get_data("cost_bn", 0) > 0)
                        text_bn_cost.setVisibility(View.VISIBLE);
                    break;
            }
            // Both platform icons are hidden first because only these two who_create values show
            // any: 5 shows both icons, 6 shows only ios.
            ios.setVisibility(View.GONE);
            androidIcon.setVisibility(View.GONE);
            switch (order.get_data("who_create", 0)) {
                case 5:
                    androidIcon.setVisibility(View.VISIBLE);
                    ios.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    ios.setVisibility(View.VISIBLE);
                    break;
            }
            // clock is set in both branches here, so a redraw always gets the right state even
            // though the reset pass does not touch it.
            if (order.get_data("pr", 0) == 1) {
                clock.setVisibility(View.VISIBLE);
            } else {
                clock.setVisibility(View.GONE);
            }
            if (order.get_data("delivery", 0) == 1) {
                delivery.setVisibility(View.VISIBLE);
            }
            // The default of 1 means an order without a zagorod field gets the zagorod label
            // rather than the gorod one.
            if (order.get_data("zagorod", 1) == 1) {
                text_zagorod.setVisibility(View.VISIBLE);
            } else {
                text_gorod.setVisibility(View.VISIBLE);
            }
            // With thecity at 1 (also the default), distance and cost appear only for history
            // orders. Otherwise the prepay label shows and distance and cost appear whenever they
            // are positive.
            if (order.get_data("thecity", 1) == 1) {

                text_thecity.setVisibility(View.VISIBLE);
                if (order.get_data("history", false)) {
                    if (order.get_data("distance", 0.0) > 0) {
                        textDistance.setText(order.get_data("distance") + " км");
                        textDistance.setVisibility(View.VISIBLE);
                    }
                    if (order.get_data("cost", 0.0) > 0) {
                        textCost.setText(order.get_data("cost") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
                        textCost.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                text_prepay.setVisibility(View.VISIBLE);
                if (order.get_data("distance", 0.0) > 0) {
                    // Only this branch formats the distance with Utils.formatdist_short; the
                    // history branch above prints the raw stored value.
                    textDistance.setText(Utils.formatdist_short.format(order.get_data("distance", 0.0)) + " км");
                    textDistance.setVisibility(View.VISIBLE);
                }
                if (order.get_data("cost", 0.0) > 0) {
                    textCost.setText(order.get_data("cost") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
                    textCost.setVisibility(View.VISIBLE);
                }
            }
            // The services panel appears only when podacha is positive; a services list with no
            // podacha is never shown.
            if (order.get_data("podacha", 0.0) > 0) {
                panelUslugi.setVisibility(View.VISIBLE);

                String uslugis = "";

                // Both "0" and an empty string mean no services, and then only the podacha amount
                // is shown.
                if (!order.get_data("j_uslugi").equals("0") && !order.get_data("j_uslugi").equals("")) {

                    juslugi = order.get_data("j_uslugi").split("-");
                    if (juslugi.length > 0) {
                        for (int i = 0; i < juslugi.length; i++) {
                            for (int j = 0; j < VarApplication.options.size(); j++) {
                                // Ids are compared as strings, so an id piece must match the
                                // option's getId text exactly; a piece with no matching option
                                // adds nothing.
                                if (juslugi[i].equals("" + VarApplication.options.get(j).getId())) {
                                    uslugis = uslugis + VarApplication.options.get(j).getName() + ". ";
                                }
                            }
                        }
                    }
                }
                // For j_uslugi "2-5" where both ids are in VarApplication.options, the text reads
                // as the two names, each followed by ". ", then "+", the podacha value and the
                // currency.
                textUslugiCost.setText(uslugis + "+" + order.get_data("podacha") + " " + VarApplication.ds_main_settings.getConf("currency", ""));
            }
            // getName runs before setVisibility. If the park lookup or its name throws, the text
            // becomes "-" and is shown.
            if (order.get_data("parkid", 0) > 0) {
                try {
                    park.setText(VarApplication.ds_parks.getPark(order.get_data("parkid")).getName());
                    park.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    park.setText("-");
                    park.setVisibility(View.VISIBLE);
                }
            } else {
                // With no park id the text is emptied and the view stays hidden from the reset
                // pass; the same holds for park_fin below.
                park.setText("");
            }
            if (order.get_data("parkid_fin", 0) > 0) {
                try {
                    park_fin.setText(VarApplication.ds_parks.getPark(order.get_data("parkid_fin")).getName());
                    park_fin.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    park_fin.setText("-");
                    park_fin.setVisibility(View.VISIBLE);
                }
            } else {
                park_fin.setText("");
            }
            // The comment text is replaced only when the order has one, but panelComment is shown
            // below only in that same case, so any earlier text stays hidden.
            if (order.get_data("comm", "").length() > 0) {
                textComment.setText(order.get_data("comm"));
            }
            // Only the statuses listed here show panel A and the options. Any other status, and
            // "ride", leaves the address and options panels hidden.
            switch (order.get_data("status", "")) {
                case "complite":
                    panelA.setVisibility(View.VISIBLE);
                    panelOptions.setVisibility(View.VISIBLE);
                    if (order.get_data("comm", "").length() > 0) {
                        panelComment.setVisibility(View.VISIBLE);
                    }
                    break;
                case "cancel":
                    panelA.setVisibility(View.VISIBLE);
                    panelOptions.setVisibility(View.VISIBLE);
                    if (order.get_data("comm", "").length() > 0) {
                        panelComment.setVisibility(View.VISIBLE);
                    }
                    break;
                case "ride":

                    // Nothing is shown for "ride"; panel A also stays hidden from the reset pass.
                    panelPhone.setVisibility(View.GONE);

                    break;
                case "arrive":
                    panelA.setVisibility(View.VISIBLE);
                    panelOptions.setVisibility(View.VISIBLE);
                    if (order.get_data("comm", "").length() > 0) {
                        panelComment.setVisibility(View.VISIBLE);
                    }

                    // In the arriving state the row's robo and no-client buttons stand in for the
                    // matching buttons on ActivityMain.holderButtons. Each hides itself and then
                    // fires the other button's click handler, so the work runs in one place.
                    b_robo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            b_robo.setVisibility(View.GONE);
                            ActivityMain.holderButtons.btn_order_robo.callOnClick();
                        }
                    });

                    b_robo2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            b_robo2.setVisibility(View.GONE);
                            ActivityMain.holderButtons.btn_order_robo2.callOnClick();
                        }
                    });

                    b_no_client.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            b_no_client.setVisibility(View.GONE);
                            ActivityMain.holderButtons.btn_order_no_client.callOnClick();
                        }
                    });

                    // Here the call button does not dial: it stores the tel: URI in
                    // VarApplication.call_to and asks ActivityMain to request the call permission.
                    b_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VarApplication.call_to = "tel:" + order.get_data("phone", "");
                            ActivityMain.getInstance().requestCALLPermissions();
                        }
                    });
                    // The phone panel appears only for a live order (not history) with status_id
                    // 5, a non-empty phone and a positive mob_send_full_phone setting.
                    if (!order.get_data("phone", "").equals("") && !order.get_data("history", false) && order.get_data("status_id", 0) == 5 && VarApplication.ds_main_settings.getConf("mob_send_full_phone", 0) > 0) {
                        textPhone.setText(order.get_data("phone"));

                        panelPhone.setVisibility(View.VISIBLE);

                        // A phone containing '*' gets no call button. Instead, when MENU is 1, the
                        // row shows the robo_event text if the order has one, or else the robo and
                        // no-client buttons.
                        if (!order.get_data("phone", "").contains("*")) {
                            b_call.setVisibility(View.VISIBLE);
                        } else {
                            if (VarApplication.MENU == 1) {
                                if (order.get_data("robo_event", "").length() > 0) {
                                    text_event.setText(order.get_data("robo_event"));
                                    text_event.setVisibility(View.VISIBLE);
                                } else {
                                    // These three buttons copy the visibility of their
                                    // counterparts on holderButtons, so the row offers exactly
                                    // what the main panel currently offers.
                                    b_robo.setVisibility(ActivityMain.holderButtons.btn_order_robo.getVisibility());
                                    b_robo2.setVisibility(ActivityMain.holderButtons.btn_order_robo2.getVisibility());
                                    b_no_client.setVisibility(ActivityMain.holderButtons.btn_order_no_client.getVisibility());
                                }
                            }
                        }
                    }
                    break;
                case "accept":
                case "search":
                case "wait":
                    panelA.setVisibility(View.VISIBLE);
                    panelOptions.setVisibility(View.VISIBLE);
                    if (order.get_data("comm", "").length() > 0) {
                        panelComment.setVisibility(View.VISIBLE);
                    }
                    // The accept and map actions are wired only for status_id 1 or 3. For those
                    // the time shows the creation time and the date is blanked, overriding what
                    // was set near the top.
                    if (order.get_data("status_id", 0) == 3 || order.get_data("status_id", 0) == 1) {
                        time.setText(Utils.getShortTime(order.get_data("createtime")));
                        date.setText("");
                        b_accept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With btn_accept at 0 the order is accepted straight away through
                                // holderButtons.order_accept. Otherwise the order is only selected
                                // and the list is swapped for the buttons panel, where acceptance
                                // continues.
                                if (VarApplication.ds_main_settings.getConf("btn_accept", 0) == 0) {
                                    b_accept.setVisibility(View.GONE);
                                    ActivityMain.holderButtons.order_accept(order, 0);
                                } else {
                                    VarApplication.selectedOrder = order;
                                    ActivityMain.holderOrdersOnline.hide();
                                    ActivityMain.holderButtons.hide();
                                    ActivityMain.holderButtons.update_order();
                                }
                                // after_action runs after either branch, so the hosting screen is
                                // told even when the order was only selected.
                                if (after_action != null) after_action.onClick(view);
                            }
                        });
                        // The accept button stays hidden when tx_accept is non-zero.
                        if (order.get_data("tx_accept", 0) == 0) {
                            b_accept.setVisibility(View.VISIBLE);
                        }
                        b_on_map.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The map action clears the existing order markers before
                                        // adding this client's marker, so only this order is
                                        // drawn. The view then moves to the order's la,lo point,
                                        // and the order becomes the selected one before its status
                                        // is sent and the panels switch.
                                        ActivityMain.holderMap.drawPositionTimeout = 7;
                                        ActivityMain.holderMap.clearMapOrders();
                                        ActivityMain.holderMap.addMarkerClient(order.get_data("la", "0.0"), order.get_data("lo", "0.0"), order.get_data("adres", ""), 1);
                                        ActivityMain.holderMap.showPosition(order.get_data("la", "0.0") + "," + order.get_data("lo", "0.0"));
                                        VarApplication.selectedOrder = order;
                                        BaseActivity.sendOrderStatusAction(VarApplication.context);

                                        ActivityMain.holderOrdersOnline.hide();
                                        ActivityMain.holderButtons.hide();
                                        ActivityMain.holderButtons.update_order();
                                        if (after_action != null) after_action.onClick(view);

                                    }
                                });
                        // The map button appears only when la, read with an integer default, is
                        // positive; an order without coordinates gets no map button.
                        if (order.get_data("la", 0) > 0) {
                            b_on_map.setVisibility(View.VISIBLE);
                        }
                    }
                    // The spoken alert plays once: saving action_say as 1 makes this test fail on
                    // later draws, as long as that setting stays 1.
                    if (order.get_data("action_id", 0) > 0 && VarApplication.ds_main_settings.getConf("action_say", 0) == 0) {
                        VarApplication.Say("Внимание! Акционный заказ!");
                        VarApplication.ds_main_settings.saveStr("action_say", 1);
                    }
                    // When show_phone_on_accept is 1, the call button dials directly instead of
                    // going through VarApplication.call_to.
                    if (VarApplication.ds_main_settings.getConf("show_phone_on_accept", 0) == 1) {
                        b_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String uri = "tel:" + order.get_data("phone", "");
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse(uri));
                                // Without the CALL_PHONE grant the tap only requests permission,
                                // and the driver has to tap again once it is granted.
                                if (ActivityCompat.checkSelfPermission(VarApplication.context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityMain.getInstance().requestCALLPermissions();
                                } else {
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is
                                    // started from the application context, not from an Activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    VarApplication.context.startActivity(intent);
                                }
                            }
                        });
                        // Same rules as the arriving state, but for status_id 4; a '*' in the
                        // phone only hides the call button here.
                        if (!order.get_data("phone", "").equals("") && !order.get_data("history", false) && order.get_data("status_id", 0) == 4 && VarApplication.ds_main_settings.getConf("mob_send_full_phone", 0) > 0) {
                            textPhone.setText(order.get_data("phone"));

                            panelPhone.setVisibility(View.VISIBLE);

                            if (!order.get_data("phone", "").contains("*")) {
                                b_call.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                    break;
            }
            // History rows get a final mark instead of live data: the complete or cancel icon, or
            // the raw status text in a light blue for any other status.
            if (order.get_data("history", false)) {
                km_remain.setText("");
                if (order.get_data("status").equals("complite")) {
                    btn_complite.setVisibility(View.VISIBLE);
                } else {
                    if (order.get_data("status").equals("cancel")) {
                        btn_cancel.setVisibility(View.VISIBLE);
                    } else {
                        km_remain.setTextColor(Color.parseColor("#7777FF"));
                        km_remain.setText("" + order.get_data("status"));
                    }
                }
            } else {
                // Only live orders get the elapsed time and distance, so history rows never set
                // the shared show_btn_* flags.
                draw_order_changes(order);
            }

            // Because status_id below 4 and above 3 together cover every value, whether the banner
            // shows for an action order depends only on which of the two settings applies to its
            // stage.
            if (order.get_data("action_id", 0) > 0) {
                if ((order.get_data("status_id", 0) < 4) && VarApplication.ds_main_settings.getConf("recive_order_action", 0) == 1) {
                    actionOrder.setVisibility(View.VISIBLE);
                }
                if ((order.get_data("status_id", 0) > 3) && VarApplication.ds_main_settings.getConf("accept_order_action", 0) == 1) {
                    actionOrder.setVisibility(View.VISIBLE);
                }
            }
        }
        VarApplication.log("draw_order ok");
    }

    // Updates the elapsed time, the remaining distance and the visibility flags of the order buttons
    public void draw_order_changes(ObjectModel order) {
        // Does nothing for a null order. Safe to call repeatedly; each call recomputes the time
        // and distance from the current clock and GPS fix.
        if (order != null) {
            // With no car assigned, time_did is cleared for orders that are not pr; pr orders keep
            // the scheduled time that draw_order wrote.
            if (order.get_data("car_id", 0) == 0) {
                if (order.get_data("pr", 0) == 0) {
                    time_did.setText("");
                }
            } else {
                // Elapsed seconds are counted from createtime before status 4, from changedate for
                // statuses 4, 5 and 11, and from createtime for the other statuses above 5.
                if (order.get_data("pr", 0) == 0) {
                    long timeToDid = 0;
                    if (order.get_data("status_id", 0) >= 4) {
                        if (order.get_data("status_id", 0) == 4) {
                            // Both times are cut to whole seconds before subtracting. With
                            // changedate at 12:00:00 and now 12:02:05 the result is 125; a
                            // show_btn_arrive_s of 120 then satisfies 120 <= 125 and raises the
                            // arrive button. With the setting absent (0) it is raised at once.
                            timeToDid = (System.currentTimeMillis() / 1000) - (Utils.getMillisecond(order.get_data("changedate")) / 1000);
                            if (VarApplication.ds_main_settings.getConf("show_btn_arrive_s", 0) <= timeToDid) {
                                if (!VarApplication.show_btn_arrive) {
                                    // The by_time flag marks that time raised the arrive button,
                                    // which keeps the distance rule below from hiding it again.
                                    VarApplication.show_btn_arrive_by_time = true;
                                    VarApplication.show_btn_arrive = true;
                                    ActivityMain.holderButtons.update_order();
                                }
                            }
                        }
                        else {
                            if (order.get_data("status_id", 0) == 5) {
                                timeToDid = (System.currentTimeMillis() / 1000) - (Utils.getMillisecond(order.get_data("changedate")) / 1000);
                                // All robo and no-client flags are cleared on every refresh in
                                // status 5 before the timeouts are checked again.
                                VarApplication.show_btn_robo1_by_time = false;
                                VarApplication.show_btn_robo1 = false;
                                VarApplication.show_btn_robo2_by_time = false;
                                VarApplication.show_btn_robo2 = false;
                                VarApplication.show_btn_no_client_by_time = false;
                                VarApplication.show_btn_no_client = false;

                                // At most one of the three is raised per call, in the order
                                // no-client, robo2, robo. A later check is reached only when the
                                // earlier one's setting is off or its timeout has not yet passed.
                                if (VarApplication.ds_main_settings.getConf("btn_no_client", 0) == 1 && VarApplication.ds_main_settings.getConf("btn_no_client_timeout", 0) <= timeToDid) {
                                    if (!VarApplication.show_btn_no_client) {
                                        VarApplication.show_btn_no_client_by_time = true;
                                        VarApplication.show_btn_no_client = true;
                                        ActivityMain.holderButtons.update_order();
                                    }
                                }
                                else {
                                    if (VarApplication.ds_main_settings.getConf("btn_start_robo2", 0) == 1 && VarApplication.ds_main_settings.getConf("btn_start_robo2_timeout", 0) <= timeToDid) {
                                        if (!VarApplication.show_btn_robo1) {
                                            VarApplication.show_btn_robo2_by_time = true;
                                            VarApplication.show_btn_robo2 = true;
                                            ActivityMain.holderButtons.update_order();
                                        }
                                    }
                                    else {
                                        if (VarApplication.ds_main_settings.getConf("btn_start_robo", 0) == 1 && VarApplication.ds_main_settings.getConf("btn_start_robo_timeout", 0) <= timeToDid) {
                                            if (!VarApplication.show_btn_robo1) {
                                                VarApplication.show_btn_robo1_by_time = true;
                                                VarApplication.show_btn_robo1 = true;
                                                ActivityMain.holderButtons.update_order();
                                            }
                                        }
                                    }
                                }
                            } else {
                                if(order.get_data("status_id", 0) != 11) {
                                    timeToDid = (System.currentTimeMillis() / 1000) - (Utils.getMillisecond(order.get_data("createtime")) / 1000);
                                } else {
                                    timeToDid = (System.currentTimeMillis() / 1000) - (Utils.getMillisecond(order.get_data("changedate")) / 1000);
                                }
                            }
                        }
                    } else {
                        // Before status 4 the time counts from creation, covering the wait before
                        // a car takes the order.
                        timeToDid = (System.currentTimeMillis() / 1000) - (Utils.getMillisecond(order.get_data("createtime")) / 1000);
                    }
                    // Clamped to 0 so a changedate or createtime ahead of the device clock never
                    // shows a negative time.
                    if (timeToDid < 0) timeToDid = 0;
                    time_did.setText(Utils.secondsToString(timeToDid));
                }
            }

            // Without a GPS fix the remaining distance is simply cleared, and the arrive button is
            // not touched.
            if (NotificationService.gpsLastLocation != null) {
                double lap = 0;
                double lop = 0;

                // Before status 5 the target is the pickup point la/lo. From status 5 it is the
                // last filled destination: adres5 if set, else adres4, else adres3, else adres2,
                // read from the matching la and lo suffix.
                if (order.get_data("status_id", 0) < 5) {
                    lap = order.get_data("la", 0.0);
                    lop = order.get_data("lo", 0.0);
                } else {
                    String adres = "2";

                    if (order.get_data("adres3", "").length() > 0) adres = "3";

                    if (order.get_data("adres4", "").length() > 0) adres = "4";

                    if (order.get_data("adres5", "").length() > 0) adres = "5";

                    lap = order.get_data("la" + adres, 0.0);
                    lop = order.get_data("lo" + adres, 0.0);
                }
                // A target latitude of 0 or less counts as missing coordinates.
                if (lap > 0) {
                    try {
                        Location centerAtoB = new Location("A");
                        centerAtoB.setLatitude(lap);
                        centerAtoB.setLongitude(lop);
                        // Location.distanceTo gives metres along the earth's surface between the
                        // target and the last fix.
                        double distToClient = centerAtoB.distanceTo(NotificationService.gpsLastLocation);

                        if (order.get_data("status_id", 0) == 4) {
                            // In status 4, being within show_btn_arrive_m metres raises the arrive
                            // button. Leaving that range drops it only when hide_btn_arrive is 1
                            // and the button was not raised by time.
                            if (VarApplication.ds_main_settings.getConf("show_btn_arrive_m", 0) >= distToClient) {
                                if (!VarApplication.show_btn_arrive) {
                                    VarApplication.show_btn_arrive = true;
                                    ActivityMain.holderButtons.update_order();
                                }
                            } else {
                                if (VarApplication.ds_main_settings.getConf("hide_btn_arrive", 0) == 1 && VarApplication.show_btn_arrive && !VarApplication.show_btn_arrive_by_time) {
                                    VarApplication.show_btn_arrive = false;
                                    ActivityMain.holderButtons.update_order();
                                }
                            }
                        }
                        // Under 1000 m the value shows in metres; otherwise it is divided by 1000
                        // and shown in km, so 2350 m is passed to formatdist_short as 2.35.
                        if (distToClient < 1000) {
                            km_remain.setText("R " + Utils.formatshortmoney.format(distToClient) + " м");
                        } else {
                            km_remain.setText("R " + Utils.formatdist_short.format(distToClient / 1000) + " км");
                        }
                    } catch (Exception e) {
                        // Any failure in the distance step just blanks the label and leaves the
                        // arrive flags as they were.
                        km_remain.setText("");
                    }
                } else {
                    // With no usable target in status 4 the arrive flag is set directly, without
                    // calling update_order here.
                    km_remain.setText("");
                    if (order.get_data("status_id", 0) == 4) {
                        VarApplication.show_btn_arrive = true;
                    }
                }
            } else {
                // No GPS fix yet: the distance label is left empty.
                km_remain.setText("");
            }
        }
    }
}
