/*
 * Builds and shows the end-of-ride receipt panel from the shared VarApplication state. The
 * constructor finds every child view once, sizes the check frame to the configured screen_x width
 * and wires the close and SMS buttons. Each show() call reads check_track (required) and
 * check_order (optional) and works out the amount still owed. It then fills the rows, speaks a
 * summary through NotificationService.mTTS, optionally draws a QR code and slides the frame up.
 * Along the way show() writes back into shared state: cost_action into check_order and the bn cost
 * into check_track.
 */
package elletra.taxidriver.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectTarif;

import net.glxn.qrgen.android.QRCode;

public class HolderCheck {

    /**
     * The check frame itself; visibility and animations are applied to it, while the child views
     * are looked up from rootView.
     */
    private FrameLayout view;
    private View rootView;

    public ImageView check_qr;
    public TextView check_cur;
    public TextView check_carnr;
    public Button  btn_close_check;
    public Button  btn_sms_check;
    public TextView check_date;
    public TextView check_tarif;
    public TextView check_time_wait;
    public TextView check_distance;
    public TextView check_distance_zagorod;
    public TextView check_time_all;
    public TextView check_result_text;
    public TextView check_cost;
    public TextView check_options;
    public LinearLayout check_action_view;
    public TextView check_action;
    public TextView check_zones;
    public TextView check_back;
    public TextView check_add_btn;
    public TextView check_cost_bn;
    public LinearLayout check_distance_gorod_layout;
    public LinearLayout check_distance_zagorod_layout;
    public LinearLayout check_zones_layout;
    public LinearLayout check_back_layout;
    public LinearLayout check_add_btn_layout;
    public LinearLayout check_uslugi_view;
    public LinearLayout check_cost_bn_view;
    public TextView check_type;
    public TextView text_action;
    public TextView text_sms_status;

    /**
     * Set to true only by a show() that found a check_track, and back to false by hide(); read
     * through isShow().
     */
    private boolean is_show = false;

    public boolean isShow() { return is_show; }


    public HolderCheck(View rootView) {
        init(rootView);
    }



    /**
     * Must run before show() or hide(), since both use the views found here; every lookup searches
     * rootView, so the layout must already contain R.id.check and its children.
     */
    private void init(View rootView) {
        this.rootView = rootView;
        view = rootView.findViewById(R.id.check);


        check_qr = this.rootView.findViewById(R.id.check_qr);
        check_cur = this.rootView.findViewById(R.id.check_cur);
        check_carnr = this.rootView.findViewById(R.id.check_carnr);
        btn_close_check = this.rootView.findViewById(R.id.btn_close_check);
        btn_sms_check = this.rootView.findViewById(R.id.btn_sms_check);
        check_date = this.rootView.findViewById(R.id.check_date);
        check_tarif = this.rootView.findViewById(R.id.check_tarif);
        check_time_wait = this.rootView.findViewById(R.id.check_time_wait);
        check_distance = this.rootView.findViewById(R.id.check_distance);
        check_distance_zagorod = this.rootView.findViewById(R.id.check_distance_zagorod);
        check_time_all = this.rootView.findViewById(R.id.check_time_all);
        check_result_text = this.rootView.findViewById(R.id.check_result_text);
        check_cost = this.rootView.findViewById(R.id.check_cost);
        check_options = this.rootView.findViewById(R.id.check_options);
        check_action_view = this.rootView.findViewById(R.id.check_action_view);
        check_zones_layout = this.rootView.findViewById(R.id.check_zones_layout);
        check_distance_gorod_layout = this.rootView.findViewById(R.id.check_distance_gorod_layout);
        check_distance_zagorod_layout = this.rootView.findViewById(R.id.check_distance_zagorod_layout);
        check_add_btn_layout = this.rootView.findViewById(R.id.check_add_btn_layout);
        check_back_layout = this.rootView.findViewById(R.id.check_back_layout);
        check_cost_bn = this.rootView.findViewById(R.id.check_cost_bn);
        check_uslugi_view = this.rootView.findViewById(R.id.check_uslugi_view);
        check_cost_bn_view = this.rootView.findViewById(R.id.check_cost_bn_view);
        check_action = this.rootView.findViewById(R.id.check_action);
        check_type = this.rootView.findViewById(R.id.check_type);
        text_action = this.rootView.findViewById(R.id.text_action);
        check_back = this.rootView.findViewById(R.id.check_back);
        check_add_btn = this.rootView.findViewById(R.id.check_add_btn);
        check_zones = this.rootView.findViewById(R.id.check_zones);
        text_sms_status = this.rootView.findViewById(R.id.text_sms_status);

        // The frame takes the full configured screen_x width; when that setting is absent the
        // default 0 is used.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);




        btn_close_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // The currency text is set only here; show() just toggles check_cur and reads the same
        // setting again for the amounts it formats.
        check_cur
                .setText(VarApplication.ds_main_settings.getConf("currency", "") );

        // The handler reads VarApplication.check_track when tapped, not when the panel was shown.
        // It then swaps the button for the status text, so the button stays hidden until show()
        // decides again.
        btn_sms_check.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationService.emit_sms_check(VarApplication.check_track.getOrder_id());
                btn_sms_check.setVisibility(View.GONE);
                text_sms_status.setVisibility(View.VISIBLE);
            }
        });

        // The panel and the SMS status start hidden; only show() makes the panel appear.
        view.setVisibility(View.GONE);
        text_sms_status.setVisibility(View.GONE);
    }


    /**
     * Other panels are hidden first, even when there is no track. The owed amount l_cost starts as
     * the rounded track tax sum, gets any promotion applied, and is then recomputed by a formula
     * chosen by order type. The result drives the big figure, the paid label and the spoken
     * sentence.
     */
    public void show() {
        VarApplication.log("SHOW CHECK -$$$-");
        if(ActivityMain.isVisible)
            ActivityMain.hideViews();
        // Without a check_track the method returns before any field is filled or the panel is made
        // visible or marked open.
        if(VarApplication.check_track == null)
            return;
        is_show = true;

        VarApplication.PlaySound(R.raw.cash_register, false, "Check.show");

        String cur = VarApplication.ds_main_settings.getConf("currency", "");


        // The same views are reused between receipts, so every optional row is hidden first and
        // the code below turns back on only what applies to this one.
        check_action_view.setVisibility(View.GONE);
        check_uslugi_view.setVisibility(View.GONE);
        check_cost_bn_view.setVisibility(View.GONE);
        text_sms_status.setVisibility(View.GONE);
        btn_sms_check.setVisibility(View.GONE);
        check_result_text.setVisibility(View.GONE);
        check_cur.setVisibility(View.GONE);
        check_qr.setVisibility(View.GONE);

        // SMS sending is offered only for an order id above 0 with sms_check enabled.
        if( VarApplication.check_track.getOrder_id() > 0
                && VarApplication.ds_main_settings.getConf("sms_check", 0) > 0)
            btn_sms_check.setVisibility(View.VISIBLE);


        // Base amount is the track's tax sum rounded to whole units, e.g. 449.6 becomes 450;
        // add_cost is used only by the no-order branch further down.
        double d_cost = VarApplication.check_track.getSumTax();
        long l_cost = Math.round(d_cost);
        double del = VarApplication.check_track.getAdd_cost();
        long add_cost = Math.round(del);
        ObjectModel obj_action = null;
        if(VarApplication.check_order != null) {
            // A promotion applies only when the order carries an action_id above 0 and
            // VarApplication.getAction finds it.
            if(VarApplication.check_order.get_data("action_id",0) > 0) {
                obj_action = VarApplication.getAction(VarApplication.check_order.get_data("action_id", 0));
                if(obj_action != null) {
                    // Cashback only shows an amount. Unlike the discount branch it writes nothing
                    // into the order, so it does not lower the Просчёт amount computed below.
                    if(obj_action.get_data("cashback",0) > 0) {
                        text_action.setText("Кэшбэк");
                        if( obj_action.get_data("cost",0) > 0) {
                            check_action.setText(obj_action.get_data("cost", "0"));
                        }
                        // percent is checked after cost, so when both are above 0 the percent
                        // figure wins, e.g. 10 percent of 450 gives 10 * 4.5 = 45.
                        if( obj_action.get_data("percent",0) > 0) {
                            check_action.setText("" + Math.round(obj_action.get_data("percent", 0) * (l_cost / 100.0)));
                        }
                    } else {
                        text_action.setText("Скидка");
                        // A discount is stored as cost_action in check_order; the Просчёт formula
                        // and the order rows further down read it back, so this must run before
                        // them.
                        if( obj_action.get_data("cost",0) > 0) {
                            VarApplication.check_order.set_data("cost_action", obj_action.get_data("cost", 0));
                            check_action.setText(obj_action.get_data("cost", "0"));
                        }
                        if( obj_action.get_data("percent",0) > 0) {
                            VarApplication.check_order.set_data("cost_action", (int) Math.round(obj_action.get_data("percent", 0) * (l_cost / 100.0)));
                            check_action.setText("" + Math.round(obj_action.get_data("percent", 0) * (l_cost / 100.0)));
                        }
                    }
                    check_action_view.setVisibility(View.VISIBLE);

                }
            }

            // A missing thecity counts as 1, the Таксометр case, where the amount comes from the
            // track.
            if( VarApplication.check_order.get_data("thecity", 1) == 1) { // Таксометр
                check_type.setText("Таксометр");
                check_type.setTextColor( VarApplication.context.getResources().getColor (R.color.green2) );

                // With bn not equal to 1, the order's cost_bn is subtracted from the rounded tax
                // sum, e.g. 450 - 200 = 250. There is no clamping here, so a larger cost_bn gives
                // a negative amount that later shows as paid.
                if( VarApplication.check_order.get_data("bn", 1) != 1) {
                    l_cost = Math.round(l_cost - VarApplication.check_order.get_data("cost_bn", 0.0d));
                } else {
                    // With bn equal to 1, the code first settles how much of the tax sum goes to
                    // bn on the track, then takes the owed amount from getSumCost.
                    long l_cost_bn = Math.round(VarApplication.check_order.get_data("cost_bn", 0.0d));
                    double client_balance = VarApplication.check_order.get_data("client_balance", 0.0d) + VarApplication.check_order.get_data("client_credit", 0.0d);
                    long l_client_balance = Math.round(client_balance);

                    // A cost_bn above the tax sum is capped at the tax sum.
                    if(l_cost_bn > VarApplication.check_track.getSumTax())
                        VarApplication.check_track.setBn_cost(VarApplication.check_track.getSumTax());

                    // With no cost_bn, the client's balance plus credit is used. If that total
                    // does not exceed the tax sum, all of it goes to bn (balance 300 against a sum
                    // of 450 gives 300); otherwise the whole tax sum does.
                    if(l_cost_bn == 0 && VarApplication.check_track.getSumTax() >= (double)l_client_balance)
                        VarApplication.check_track.setBn_cost((double)l_client_balance);
                    else if(l_cost_bn == 0)
                        VarApplication.check_track.setBn_cost( VarApplication.check_track.getSumTax() );

                    // getSumCost is read only after the setBn_cost calls above, and a negative
                    // result is clamped to 0.
                    l_cost = Math.round( VarApplication.check_track.getSumCost() );
                    if(l_cost < 0)
                        l_cost = 0;
                }
            } else { // Просчёт
                check_type.setText("Просчёт");
                check_type.setTextColor( VarApplication.context.getResources().getColor (R.color.orange) );

                // For Просчёт the owed amount is the order's own cost minus cost_bn minus
                // cost_action, e.g. 500 - 200 - 50 = 250; both bn branches use the same formula.
                if( VarApplication.check_order.get_data("bn", 1) != 1) {
                    l_cost = Math.round(VarApplication.check_order.get_data("cost", 0.0d) - VarApplication.check_order.get_data("cost_bn", 0.0d) - VarApplication.check_order.get_data("cost_action", 0.0d));
                } else {
                    l_cost = Math.round(VarApplication.check_order.get_data("cost", 0.0d) - VarApplication.check_order.get_data("cost_bn", 0.0d) - VarApplication.check_order.get_data("cost_action", 0.0d));
                    // Only with bn equal to 1 is a negative result clamped to 0, e.g. 500 - 400 -
                    // 150 = -50 becomes 0; the track's bn cost is then capped at its sum cost.
                    if (l_cost < 0) {
                        if (VarApplication.check_track.getBn_cost() > VarApplication.check_track.getSumCost())
                            VarApplication.check_track.setBn_cost(VarApplication.check_track.getSumCost());
                        l_cost = 0;
                    }
                }
            }
        } else {
            // Without an order, l_cost stays the rounded track tax sum.
            check_type.setText("Без заказа");
            check_type.setTextColor( VarApplication.context.getResources().getColor (R.color.red) );
        }
        // l_cost2 is the final owed amount used for the big figure and for the spoken sentence.
        long l_cost2 = Math.round(l_cost);
        // getStart_time is scaled by 1000 to milliseconds before formatting; the long literal
        // keeps the product in long arithmetic.
        long date = (VarApplication.check_track.getStart_time() * 1000L);


        check_date.setText( Utils.formatDateTime(date));
        // With an order, its createtime string replaces the formatted track start.
        if( VarApplication.check_order != null){
            check_date.setText(VarApplication.check_order.get_data("createtime", "") );
        }

        check_carnr.setText(VarApplication.ds_main_settings.getConf("carnr", ""));

        check_tarif
                .setText("-");
        // The tariff line stays "-" unless the track has a tariff id above 0 that ds_tarif
        // resolves.
        if(VarApplication.check_track.getTarif_id() > 0) {
            ObjectTarif tarif = VarApplication.ds_tarif.getTarif(VarApplication.check_track.getTarif_id());
            if (tarif != null) {
                check_tarif
                        .setText(tarif.getName() + " Посадка: " + VarApplication.check_track.getStart_cost() + " " + cur);
            }
        }
        // Each breakdown row below appears only for a value above 0 and is hidden otherwise, so no
        // stale row is left from an earlier receipt.
        if(VarApplication.check_track.getDistance_gorod() > 0 ) {
            check_distance
                    .setText(Utils.formatdist_short.format(VarApplication.check_track.getDistance_gorod()) + " км");
            check_distance_gorod_layout.setVisibility(View.VISIBLE);
        } else
            check_distance_gorod_layout.setVisibility(View.GONE);

        if(VarApplication.check_track.getDistance_zagorod() > 0) {
            check_distance_zagorod
                    .setText(Utils.formatdist_short.format(VarApplication.check_track.getDistance_zagorod()) + " км");
            check_distance_zagorod_layout.setVisibility(View.VISIBLE);
        } else
            check_distance_zagorod_layout.setVisibility(View.GONE);

        if(VarApplication.check_track.getBack_cost() > 0) {
            check_back
                    .setText(Utils.formatmoney.format( VarApplication.check_track.getBack_cost()) + ' ' + cur  );
            check_back_layout.setVisibility(View.VISIBLE);
        } else
            check_back_layout.setVisibility(View.GONE);

        if(VarApplication.check_track.getAdd_btn_cost() > 0) {
            check_add_btn
                    .setText( Utils.formatmoney.format( VarApplication.check_track.getAdd_btn_cost()) + ' ' + cur  );
            check_add_btn_layout.setVisibility(View.VISIBLE);
        } else
            check_add_btn_layout.setVisibility(View.GONE);

        if( VarApplication.check_track.getZones_cost() > 0) {
            check_zones
                    .setText( Utils.formatmoney.format( VarApplication.check_track.getZones_cost()) + ' ' + cur  );
            check_zones_layout.setVisibility(View.VISIBLE);
        } else
            check_zones_layout.setVisibility(View.GONE);




        // The wait row pairs the wait time with its cost. The total row shows overall distance,
        // overall time and road plus wait plus start cost, e.g. 200 + 30 + 50 = 280 before
        // formatting.
        String str = Utils.formatSeconds(VarApplication.check_track.getWait_time()) + " / " + Utils.formatmoney.format(VarApplication.check_track.getWait_cost()) + ' ' + cur;
        String str2 = Utils.formatdist_short.format(VarApplication.check_track.getDistance()) + " км" + " / " + Utils.formatSeconds(VarApplication.check_track.getAll_time())
                + " / " + Utils.formatmoney.format( VarApplication.check_track.getRoad_cost() + VarApplication.check_track.getWait_cost() + VarApplication.check_track.getStart_cost())  + ' ' + cur;


        check_time_wait
                .setText(str);
        check_time_all
                .setText(str2);

        String textT = "";

        // A positive amount shows as a large figure with the currency and result text. Zero or a
        // negative amount shows the paid label in a smaller size, and those two views stay hidden
        // from the reset above.
        if(l_cost2 > 0){
            check_cost
                    .setText("" + l_cost2);
            check_cost.setTextSize(70.0f);
            check_cur.setVisibility(View.VISIBLE);
            check_result_text.setVisibility(View.VISIBLE);
        }
        else{
            check_cost
                    .setText("оплачено");
            check_cost
                    .setTextSize(32.0f);
        }
        // With an order, its cost_action, podacha and cost_bn fields fill the rows. These branches
        // only switch rows on and rely on the reset at the top to hide them. cost_action may be
        // the discount written earlier in this call, and this line's text replaces the promotion
        // text set there.
        if(VarApplication.check_order != null) {
            double d_action = VarApplication.check_order.get_data("cost_action", 0.0d);
            if (d_action > 0){
                check_action_view.setVisibility(View.VISIBLE);
                check_action
                        .setText("" + Math.round(d_action) + " " + cur);
            }
            long d_podacha = Math.round(VarApplication.check_order.get_data("podacha", 0.0d));
            if (d_podacha > 0) {
                check_options
                        .setText("" + Math.round(d_podacha) + " " + cur);
                check_uslugi_view.setVisibility(View.VISIBLE);
            }
            double d_bn_cost = VarApplication.check_order.get_data("cost_bn", 0.0d);
            if (d_bn_cost > 0){
                check_cost_bn_view.setVisibility(View.VISIBLE);
                check_cost_bn
                        .setText("" + Math.round(d_bn_cost) + " " + cur);
            }
        } else {
            // Without an order, the track supplies the promotion, the extra options (add_cost) and
            // the bn rows; each row is hidden explicitly when its value is 0.
            double d_action = VarApplication.check_track.getAction_cost();
            if (d_action > 0){
                check_action_view.setVisibility(View.VISIBLE);
                check_action
                        .setText("" + Math.round(d_action) + " " + cur);
            } else
                check_action_view.setVisibility(View.GONE);

            if (add_cost > 0) {
                check_options
                        .setText(add_cost + " " + cur);
                check_uslugi_view.setVisibility(View.VISIBLE);
            } else
                check_uslugi_view.setVisibility(View.GONE);

            double d_bn_cost = VarApplication.check_track.getBn_cost();
            if (d_bn_cost > 0){
                check_cost_bn_view.setVisibility(View.VISIBLE);
                check_cost_bn
                        .setText("" + Math.round(d_bn_cost) + " " + cur);
            }else
                check_cost_bn_view.setVisibility(View.GONE);
        }

        // The spoken sentence needs the currency word in the right form, chosen from the last
        // digit of the amount.
        if( l_cost2 > 0) {
            String str_rub = "";
            String str_sum = String.valueOf(l_cost2);

            // last digit selects the plural form of the currency name
            String p = str_sum.substring(str_sum.length() - 1);

            // term_valuta picks the word set; an unknown or empty value gives empty words, so the
            // amount is spoken without a currency name.
            String term_valuta = VarApplication.ds_main_settings.getConf("term_valuta", "");

            String str_rub1 = "рубль";
            String str_rub2 = "рубля";
            String str_rub3 = "рублей";

            switch (term_valuta) {
                case "RUR":
                    str_rub1 = "рубль";
                    str_rub2 = "рубля";
                    str_rub3 = "рублей";
                    break;
                case "KZT":
                    str_rub1 = "тенге";
                    str_rub2 = "тенге";
                    str_rub3 = "тенге";
                    break;
                case "UAH":
                    str_rub1 = "гривна";
                    str_rub2 = "гривны";
                    str_rub3 = "гривен";
                    break;
                default:
                    str_rub1 = "";
                    str_rub2 = "";
                    str_rub3 = "";
                    break;
            }


            // Last digit 1 takes the first form, 2 to 4 the second and anything else the third: 21
            // gives рубль, 23 gives рубля and 40 gives рублей.
            switch (p) {
                case "1":
                    str_rub = str_rub1;
                    break;
                case "2":
                case "3":
                case "4":
                    str_rub = str_rub2;
                    break;
                default:
                    str_rub = str_rub3;
                    break;
            }

            // With an order and bn equal to 1, a cost_bn below the tax sum announces a partial
            // payment with the owed amount; otherwise the ride is announced as paid. Every other
            // positive case speaks the plain sum.
            if (VarApplication.check_order != null) {

                if (VarApplication.check_order.get_data("bn", 0) == 1) {
                    if (VarApplication.check_order.get_data("cost_bn", 0.0d) < VarApplication.check_track.getSumTax()) {

                        textT = "Поездка частично оплачена. Требуется доплата " + str_sum + " " + str_rub + "!";

                        VarApplication.log("SAY: " + textT);

                        // QUEUE_ADD appends the sentence after anything TextToSpeech is already
                        // saying instead of cutting it off.
                        NotificationService.mTTS.speak(textT, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        textT = "Поездка оплачена. Спасибо!";

                        VarApplication.log("SAY: " + textT);

                        NotificationService.mTTS.speak(textT, TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    textT = "Сумма поездки " + str_sum + " " + str_rub + "!";

                    VarApplication.log("SAY: " + textT);

                    NotificationService.mTTS.speak(textT, TextToSpeech.QUEUE_ADD, null);
                }
            } else {
                textT = "Сумма поездки " + str_sum + " " + str_rub + "!";

                VarApplication.log("SAY: " + textT);

                NotificationService.mTTS.speak(textT, TextToSpeech.QUEUE_ADD, null);
            }

        } else if(VarApplication.check_order != null) {
            // A zero amount is announced as paid only when there is an order; without an order
            // nothing is spoken.
            textT = "Поездка оплачена. Спасибо!";

            VarApplication.log("SAY: " + textT);

            NotificationService.mTTS.speak(textT, TextToSpeech.QUEUE_ADD, null);
        }

        // The QR code is optional; any exception while building it is printed and swallowed, so
        // the panel still opens below.
        try {
            if( VarApplication.ds_main_settings.getConf("qr_check", 0) == 1 ) {
                Bitmap myBitmap = null;
                // Encodes qr_text, or account_title when qr_text is unset, as a square one third
                // of screen_x wide (1080 gives 360 px), black on transparent.
                myBitmap = QRCode.from(VarApplication.ds_main_settings.getConf("qr_text", VarApplication.ds_main_settings.getConf("account_title", ""))).withCharset("UTF-8")
                        .withSize(VarApplication.ds_main_settings.getConf("screen_x", 0) / 3, VarApplication.ds_main_settings.getConf("screen_x", 0) / 3)
                        .withColor(Color.BLACK, Color.TRANSPARENT)
                        .bitmap();
                if (myBitmap != null) {
                    check_qr.setImageBitmap(myBitmap);
                    check_qr.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Animation animationShow = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        // Visibility is set before the roll-up animation starts; a GONE view would not show the
        // animation.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animationShow);
    }

    public void hide(){
        hide( true );
    }

    /**
     * Clears the open flag first. With animated true the roll-down animation is started, and in
     * both cases the frame is set GONE in the same call.
     */
    public void hide(boolean animated) {
        is_show = false;
        if(animated) {
            Animation animationHide = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animationHide);
        }
        view.setVisibility(View.GONE);
    }
}
