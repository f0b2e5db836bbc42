/*
 * Binds a settings panel to views found under a given root view. Each time the panel opens, every
 * stored option is loaded into its switch, seek bar, radio button or spinner, and each user change
 * is written straight back to VarApplication.ds_main_settings. The constructor only looks up views
 * and sizes the panel. All loading of values and wiring of listeners happens in show(), which runs
 * again on each open after clearing the RMSwitch observers left by the previous open. The is_show
 * flag is shared by show() and hide() and decides whether show() opens or closes the panel.
 * Several listeners also toggle dependent option blocks through the small show_hide_* helpers,
 * while the tax_size and digit_template controls resize or re-theme the seven FlipmeterSpinner
 * digits.
 */
package elletra.taxidriver.viewer;

import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.rm.rmswitch.RMSwitch;

import elletra.taxidriver.flipdigit.lib.FlipmeterSpinner;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.io.File;

/**
 * Holds a reference to every control of the panel. init assigns these fields once, and show() then
 * reassigns only the listeners and the displayed values.
 */
public class HolderSettings {
    /**
     * True from a show() that opened the panel until the next hide(); show() reads it to choose
     * between opening and closing.
     */
    private boolean is_show = false;
    /**
     * The FrameLayout with id view_settings. It is the node that gets resized, animated and made
     * visible or gone, and the root from which show() clears switch observers.
     */
    private FrameLayout view;
    /**
     * The view passed to the constructor; every control is looked up under it, either through this
     * field or through the same object passed to init.
     */
    private View rootView;
    private TextView settings_title;
    private LinearLayout close_settings;
    private LinearLayout brigadir_view;
    private RMSwitch switch_online;
    private RMSwitch switch_chat;
    private RMSwitch switch_say_chat;
    private RMSwitch switch_poz_on_map;
    private RMSwitch switch_map;
    private RMSwitch switch_map_rotate;
    private RMSwitch switch_radius;
    /**
     * Holds the radius seek bar and its three labels. Its visibility follows radius_on when the
     * panel opens, and show_hide_radius afterwards.
     */
    private LinearLayout radius_view;
    /**
     * Its range comes from radius_min_distance and radius_max_distance, and every progress change
     * is saved as radius_distance.
     */
    private AppCompatSeekBar radius_distance;
    private TextView radius_min;
    private TextView radius_cur;
    private TextView radius_max;
    private RMSwitch switch_map_move;

    private RMSwitch switch_navigator;
    private RadioGroup map_navigators;
    private RadioButton radio_navigator_yandex;
    private RadioButton radio_navigator_google;
    private RadioButton radio_navigator_waze;

    /**
     * Visible only while switch_widget is checked, through show_hide_widget.
     */
    private LinearLayout widget_options;

    /**
     * Group of map radio buttons, visible only while switch_map is checked. The chosen one is
     * saved under the map key as a number from 0 to 3.
     */
    private RadioGroup map_options;
    private RadioButton radio_map_yandex;
    private RadioButton radio_map_osm;
    private RadioButton radio_map_google;
    private RadioButton radio_map_offline;

    /**
     * tax_size drives the size of the digit spinners through setDigitSize, while widget_size is
     * only saved.
     */
    private AppCompatSeekBar widget_size;
    private AppCompatSeekBar tax_size;

    private RMSwitch switch_play_chat_messages;
    private RMSwitch switch_sound_online;
    private RMSwitch switch_show_online;
    private RMSwitch switch_say_online;
    private RMSwitch tax_show_speed;
    private RMSwitch tax_hide;
    private RMSwitch tax_hide_buttons;
    private RMSwitch tax_hide_counters;
    private RMSwitch tax_show_distance;
    private RMSwitch tax_show_time_wait;
    private RMSwitch tax_show_time_road;
    private RMSwitch tax_show_time_all;
    private RMSwitch tax_show_float;
    private RMSwitch switch_widget;
    private RMSwitch switch_show_speed;
    private RMSwitch switch_show_distance;
    private RMSwitch switch_show_time_wait;
    private RMSwitch switch_show_time_road;
    private RMSwitch switch_show_time_all;
    private RMSwitch switch_control_connect;
    private RMSwitch switch_control_gps;
    private RMSwitch switch_gps_last_points;
    private RMSwitch switch_gps_last_track;
    private RMSwitch switch_alerts;
    private RMSwitch switch_alert_connect;
    private RMSwitch switch_alert_online;
    private RMSwitch switch_sound;
    private RMSwitch switch_vibrate;
    private RMSwitch switch_sound_start;
    private RMSwitch switch_sound_connect;
    private RMSwitch switch_sound_disconnect;
    private RMSwitch switch_sound_gps;
    private RMSwitch switch_sound_change_tarif;
    private RMSwitch switch_sound_chat;

    /**
     * Visibility of lay_online and lay_chat is changed by show_hide_online and show_hide_chat,
     * which only the observers of switch_online and switch_chat call.
     */
    private LinearLayout lay_online;
    private LinearLayout lay_chat;

    private TextView text_login;
    private TextView text_taxi;
    private TextView text_name;
    private TextView text_phone;
    private TextView text_android;
    private TextView text_ver;
    private TextView label_offline_maps;
    private TextView text_poz;

    private RMSwitch switch_sound_first;
    private RMSwitch switch_sound_second;
    private RMSwitch switch_sound_repeat;
    /**
     * These three rows are shown or hidden together, depending on whether park_on is 1.
     */
    private LinearLayout lay_first;
    private LinearLayout lay_second;
    private LinearLayout lay_repeat;

    /**
     * Sample button whose text size previews the buttons_size setting.
     */
    private Button buttons_size_button;
    private AppCompatSeekBar orders_font_size;
    private TextView orders_font_size_text;
    private AppCompatSeekBar chat_font_size;
    private TextView chat_font_size_text;
    private AppCompatSeekBar buttons_size;
    private RMSwitch switch_show_chat_messages;
    private RMSwitch switch_buttons_bottom;
    /**
     * Spinner over data; its selection is stored one-based under digit_template.
     */
    private Spinner digit_template;

    /**
     * The seven digit spinners, from widget_1000k down to widget_1. They are public, resized by
     * setDigitSize (the first five large, the last two small) and re-themed by setDigitTheme.
     */
    public FlipmeterSpinner widget_1000k;
    public FlipmeterSpinner widget_100k;
    public FlipmeterSpinner widget_10k;
    public FlipmeterSpinner widget_1k;
    public FlipmeterSpinner widget_100;
    public FlipmeterSpinner widget_10;
    public FlipmeterSpinner widget_1;

    /**
     * Both follow tax_show_float. On open, show() sets only sets_summ_float, while the switch
     * observer changes both.
     */
    private LinearLayout sets_summ_float;
    private LinearLayout summ_float;

    /**
     * Labels of the digit_template spinner, in order. The stored template is one-based, so a
     * stored value n selects data[n - 1]; the default 1 selects the first label.
     */
    String[] data = {"По умолчанию", "Ночь", "Океан", "Казино", "Снег", "Игра", "Лёд"};

    /**
     * Asks each of the seven digit spinners to apply its digit theme. It runs once at the end of
     * init and again after each spinner choice, once the new template has been saved.
     */
    public void setDigitTheme() {
        widget_1000k.setDigitTheme();
        widget_100k.setDigitTheme();
        widget_10k.setDigitTheme();
        widget_1k.setDigitTheme();
        widget_100.setDigitTheme();
        widget_10.setDigitTheme();
        widget_1.setDigitTheme();
    }


    /**
     * Does all view lookup at once, so the layout behind v must already hold every id that init
     * uses. init itself reads only screen_x from settings; everything else waits for show().
     */
    public HolderSettings(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;
        view = v.findViewById(R.id.view_settings);
        // The panel width is set to the stored screen_x value; if screen_x was never stored, the
        // default 0 is used as the width.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x", 0);
        view.setLayoutParams(params);

        settings_title = rootView.findViewById(R.id.settings_title);
        close_settings = rootView.findViewById(R.id.close_settings);
        // The close control calls hide(), which closes the panel with the animation.
        close_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        brigadir_view = v.findViewById(R.id.brigadir_view);
        switch_poz_on_map = v.findViewById(R.id.switch_poz_on_map);

        switch_online = v.findViewById(R.id.switch_online);
        switch_chat = v.findViewById(R.id.switch_chat);
        lay_chat = v.findViewById(R.id.lay_chat);
        switch_say_chat = v.findViewById(R.id.switch_say_chat);
        switch_play_chat_messages = v.findViewById(R.id.switch_play_chat_messages);
        lay_online = v.findViewById(R.id.lay_online);
        switch_show_online = v.findViewById(R.id.switch_show_online);
        switch_say_online = v.findViewById(R.id.switch_say_online);

        text_login = v.findViewById(R.id.text_login);
        text_taxi = v.findViewById(R.id.text_taxi);
        text_name = v.findViewById(R.id.text_name);
        text_poz = v.findViewById(R.id.text_poz);
        text_phone = v.findViewById(R.id.text_phone);
        text_android = v.findViewById(R.id.text_android);
        text_ver = v.findViewById(R.id.text_ver);

        label_offline_maps = v.findViewById(R.id.label_offline_maps);

        switch_widget = v.findViewById(R.id.switch_widget);
        switch_map = v.findViewById(R.id.switch_map);
        switch_radius = v.findViewById(R.id.switch_radius);
        radius_view = v.findViewById(R.id.radius_view);
        radius_distance = v.findViewById(R.id.radius_distance);
        radius_min = v.findViewById(R.id.radius_min);
        radius_cur = v.findViewById(R.id.radius_cur);
        radius_max = v.findViewById(R.id.radius_max);
        switch_map_rotate = v.findViewById(R.id.switch_map_rotate);
        switch_map_move = v.findViewById(R.id.switch_map_move);

        switch_navigator = v.findViewById(R.id.switch_navigator);
        map_navigators = v.findViewById(R.id.map_navigators);
        radio_navigator_yandex = v.findViewById(R.id.radio_navigator_yandex);
        radio_navigator_google = v.findViewById(R.id.radio_navigator_google);
        radio_navigator_waze = v.findViewById(R.id.radio_navigator_waze);

        widget_options = v.findViewById(R.id.widget_options);

        map_options = v.findViewById(R.id.map_options);
        radio_map_osm = v.findViewById(R.id.radio_map_osm);
        radio_map_yandex = v.findViewById(R.id.radio_map_yandex);
        radio_map_google = v.findViewById(R.id.radio_map_google);
        radio_map_offline = v.findViewById(R.id.radio_map_offline);

        widget_size = v.findViewById(R.id.widget_size);
        tax_size = v.findViewById(R.id.tax_size);
        tax_show_speed = v.findViewById(R.id.tax_show_speed);
        tax_hide = v.findViewById(R.id.tax_hide);
        tax_hide_buttons = v.findViewById(R.id.tax_hide_buttons);
        tax_hide_counters = v.findViewById(R.id.tax_hide_counters);
        tax_show_distance = v.findViewById(R.id.tax_show_distance);
        tax_show_time_wait = v.findViewById(R.id.tax_show_time_wait);
        tax_show_time_road = v.findViewById(R.id.tax_show_time_road);
        tax_show_time_all = v.findViewById(R.id.tax_show_time_all);
        tax_show_float = v.findViewById(R.id.tax_show_float);

        switch_show_speed = v.findViewById(R.id.switch_show_speed);
        switch_show_distance = v.findViewById(R.id.switch_show_distance);
        switch_show_time_wait = v.findViewById(R.id.switch_show_time_wait);
        switch_show_time_road = v.findViewById(R.id.switch_show_time_road);
        switch_show_time_all = v.findViewById(R.id.switch_show_time_all);
        switch_control_connect = v.findViewById(R.id.switch_control_connect);
        switch_control_gps = v.findViewById(R.id.switch_control_gps);
        switch_gps_last_points = v.findViewById(R.id.switch_gps_last_points);
        switch_gps_last_track = v.findViewById(R.id.switch_gps_last_track);

        switch_alerts = v.findViewById(R.id.switch_alerts);
        switch_alert_connect = v.findViewById(R.id.switch_alert_connect);
        switch_alert_online = v.findViewById(R.id.switch_alert_online);
        switch_sound = v.findViewById(R.id.switch_sound);
        switch_sound_connect = v.findViewById(R.id.switch_sound_connect);
        switch_sound_disconnect = v.findViewById(R.id.switch_sound_disconnect);
        switch_sound_gps = v.findViewById(R.id.switch_sound_gps);
        switch_vibrate = v.findViewById(R.id.switch_vibrate);
        switch_sound_start = v.findViewById(R.id.switch_sound_start);
        switch_sound_change_tarif = v.findViewById(R.id.switch_sound_change_tarif);
        switch_sound_chat = v.findViewById(R.id.switch_sound_chat);
        switch_sound_online = v.findViewById(R.id.switch_sound_online);

        switch_sound_first = v.findViewById(R.id.switch_sound_first);
        switch_sound_second = v.findViewById(R.id.switch_sound_second);
        switch_sound_repeat = v.findViewById(R.id.switch_sound_repeat);
        lay_first = v.findViewById(R.id.lay_first);
        lay_second = v.findViewById(R.id.lay_second);
        lay_repeat = v.findViewById(R.id.lay_repeat);

        orders_font_size_text = v.findViewById(R.id.orders_font_size_text);
        orders_font_size = v.findViewById(R.id.orders_font_size);
        chat_font_size_text = v.findViewById(R.id.chat_font_size_text);
        chat_font_size = v.findViewById(R.id.chat_font_size);
        buttons_size_button = v.findViewById(R.id.buttons_size_button);
        buttons_size = v.findViewById(R.id.buttons_size);
        switch_show_chat_messages = v.findViewById(R.id.switch_show_chat_messages);
        switch_buttons_bottom = v.findViewById(R.id.switch_buttons_bottom);

        digit_template = v.findViewById(R.id.digit_template);
        widget_1000k = v.findViewById(R.id.widget_1000k);
        widget_100k = v.findViewById(R.id.widget_100k);
        widget_10k = v.findViewById(R.id.widget_10k);
        widget_1k = v.findViewById(R.id.widget_1k);
        widget_100 = v.findViewById(R.id.widget_100);
        widget_10 = v.findViewById(R.id.widget_10);
        widget_1 = v.findViewById(R.id.widget_1);

        sets_summ_float = v.findViewById(R.id.sets_summ_float);
        summ_float = v.findViewById(R.id.summ_float);
        // Themes the digits as soon as they are found, before the panel is first shown.
        setDigitTheme();
    }

    /**
     * True from an opening show() until the next hide().
     */
    public boolean isShow() {
        return is_show;
    }

    /**
     * Closes the panel with the animation.
     */
    public void hide() {
        hide(true);
    }

    /**
     * Clears is_show first, then starts the roll_menu_down animation if with_effect is set. Then
     * it hides the panel and calls BaseActivity.sendConfigurationChange, whether or not the effect
     * was used.
     */
    public void hide(boolean with_effect) {
        is_show = false;
        if (with_effect) {
            // Анимация
            Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        // Visibility is set to GONE right after the animation starts, in both branches.
        view.setVisibility(View.GONE);
        // Runs on every close, including the close without effect that a repeated show() triggers.
        BaseActivity.sendConfigurationChange(VarApplication.context);
    }

    /**
     * Works as a toggle: called while the panel is open, it closes it without animation and
     * returns. Otherwise it rebuilds the whole panel from settings and plays the opening
     * animation. Example: two calls in a row open the panel and then close it.
     */
    public void show() {
        if (is_show) {
            hide(false);
            return;
        }
        // ActivityMain.hideViews() runs first on every open, before the flag is set and before any
        // control is refreshed.
        ActivityMain.hideViews();
        is_show = true;
        // Each open adds the switches' observers below, so those of the last open go first.
        removeSwitchObservers(view);

        // The rows lay_first, lay_second and lay_repeat are visible only when park_on is exactly
        // 1; any other stored value, or none at all, hides all three.
        if (VarApplication.ds_main_settings.getConf("park_on", 0) == 1) {
            lay_first.setVisibility(View.VISIBLE);
            lay_second.setVisibility(View.VISIBLE);
            lay_repeat.setVisibility(View.VISIBLE);
        } else {
            lay_first.setVisibility(View.GONE);
            lay_second.setVisibility(View.GONE);
            lay_repeat.setVisibility(View.GONE);
        }

        // The radius controls can be used only when select_driver_radius is 1. Otherwise the
        // switch is disabled, the block is hidden, and this call sets neither the switch observer
        // nor the seek bar listener.
        if (VarApplication.ds_main_settings.getConf("select_driver_radius", 0) == 1) {

            switch_radius.setEnabled(true);
            // radius_on is stored as 0 or 1; any value other than 1 leaves the switch off.
            if (VarApplication.ds_main_settings.getConf("radius_on", 0) == 1) {
                switch_radius.setChecked(true);
            } else {
                switch_radius.setChecked(false);
            }

            // The observer is added after setChecked, so restoring the saved state never reaches
            // it. A user toggle saves 1 or 0 and then updates the block through show_hide_radius.
            switch_radius.addSwitchObserver(new RMSwitch.RMSwitchObserver() {
                @Override
                public void onCheckStateChange(RMSwitch switchView, boolean isChecked) {
                    if (!isChecked) {
                        VarApplication.ds_main_settings.saveStr("radius_on", 0);
                    } else {
                        VarApplication.ds_main_settings.saveStr("radius_on", 1);
                    }
                    show_hide_radius();
                }
            });
            // On open, visibility comes from radius_on alone. Later toggles go through
            // show_hide_radius, which also requires driver_radius_distance to be 1.
            if (VarApplication.ds_main_settings.getConf("radius_on", 0) == 1) {
                radius_view.setVisibility(View.VISIBLE);
            } else {
                radius_view.setVisibility(View.GONE);
            }
            // The labels show the stored strings with a metre suffix. Example: with nothing stored
            // they read "100 м" and "3000 м", and the current label falls back to the maximum,
            // "3000 м".
            radius_min.setText(VarApplication.ds_main_settings.getConf("radius_min_distance", "100") + " м");
            radius_max.setText(VarApplication.ds_main_settings.getConf("radius_max_distance", "3000") + " м");
            radius_cur.setText(VarApplication.ds_main_settings.getConf("radius_distance", VarApplication.ds_main_settings.getConf("radius_max_distance", "3000")) + " м");

            // Set the maximum before the minimum and the progress. Both are clamped to the current maximum,
            // so a minimum or a saved distance above the bar's old maximum would otherwise be cut down.
            radius_distance.setMax(VarApplication.ds_main_settings.getConf("radius_max_distance", 3000));
            // SeekBar.setMin exists only from API 26. On older versions the bar keeps its lower
            // bound of 0, while radius_min still shows the stored minimum.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                radius_distance.setMin(VarApplication.ds_main_settings.getConf("radius_min_distance", 100));
            }
            // With no radius_distance stored, the bar starts at the maximum, for example 3000.
            radius_distance.setProgress(VarApplication.ds_main_settings.getConf("radius_distance", VarApplication.ds_main_settings.getConf("radius_max_distance", 3000)));
            // setOnSeekBarChangeListener replaces any listener set by an earlier open, so one
            // listener stays attached.
            radius_distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is not checked, so every progress change is saved as a string,
                    // whether it comes from the user or from code. radius_cur is then refilled by
                    // reading the value back, so it shows exactly what was stored.
                    VarApplication.ds_main_settings.saveStr("radius_distance", String.valueOf(progress));
                    radius_cur.setText(VarApplication.ds_main_settings.getConf("radius_distance", VarApplication.ds_main_settings.getConf("radius_max_distance", "3000")) + " м");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            // The switch's checked state is left as it is; only its enabled state and the block's
            // visibility change.
            switch_radius.setEnabled(false);
            radius_view.setVisibility(View.GONE);
        }

        // The title comes from the settings_small string resource, fetched through ActivityMain's
        // instance.
        settings_title.setText(ActivityMain.getInstance().getResources().getText(R.string.settings_small));

        // These profile lines are rebuilt from stored values on each open. Example: ch "7" and poz
        // "12" give "7-12", and with neither stored the line is just "-". The screen size is
        // appended to the Android version text after a line break.
        text_login.setText("Логин: " + VarApplication.ds_main_settings.getConf("phone", ""));
        text_taxi.setText(VarApplication.ds_main_settings.getConf("taxi_name", "-"));
        text_name.setText(VarApplication.ds_main_settings.getConf("fio", "") + " " + VarApplication.ds_main_settings.getConf("name", ""));
        text_poz.setText(VarApplication.ds_main_settings.getConf("ch", "") + "-" + VarApplication.ds_main_settings.getConf("poz", ""));
        text_phone.setText("Устройство: " + VarApplication.MainMANUFACTURER + " / " + VarApplication.MainMODEL);
        String str_xy = "\nРазмер экрана: " + VarApplication.ds_main_settings.getConf("screen_x", "") + "x" + VarApplication.ds_main_settings.getConf("screen_y", "");
        text_android.setText("Версия Android: " + String.valueOf(Build.VERSION.RELEASE) + str_xy);
        text_ver.setText("ПО: Taxi Driver v" + VarApplication.MainVer);

        // The block is shown only when brigadir is stored as 1.
        if (VarApplication.ds_main_settings.getConf("brigadir", 0) == 1) {
            brigadir_view.setVisibility(View.VISIBLE);
        } else {
            brigadir_view.setVisibility(View.GONE);
        }

        // A new adapter over data is built on each open; the spinner's item view and its dropdown
        // items use different layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(VarApplication.context, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        digit_template.setAdapter(adapter);
        // Выделяем элемент
        digit_template.setSelection(VarApplication.ds_main_settings.getConf("digit_template", 1) - 1);
        // Устанавливаем обработчик выбора
        digit_template.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Saves position + 1 to keep the one-based storage that the setSelection call
                // above relies on; choosing the third label stores 3. The seven spinners are then
                // set to the digits 1 through 7, from widget_1000k to widget_1, so each shows a
                // different digit in the new theme.
                VarApplication.ds_main_settings.saveStr("digit_template", position + 1);
                setDigitTheme();
                widget_1000k.setDigit(1);
                widget_100k.setDigit(2);
                widget_10k.setDigit(3);
                widget_1k.setDigit(4);
                widget_100.setDigit(5);
                widget_10.setDigit(6);
                widget_1.setDigit(7);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Boolean switches are saved as "true" or "false" through Boolean.toString and read back
        // with a boolean default. The same pattern repeats for every switch below, each with its
        // own default in its getConf call.
        switch_map.setChecked(VarApplication.ds_main_settings.getConf("switch_map", true));
        // After saving, the map option group is shown or hidden to match the switch.
        switch_map.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_map", Boolean.toString(isChecked));
            show_hide_map();
        });

        // The value is saved at once, but the toast tells the user that the app must be restarted;
        // switch_map_rotate below does the same.
        switch_map_move.setChecked(VarApplication.ds_main_settings.getConf("switch_map_move", false));
        switch_map_move.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_map_move", Boolean.toString(isChecked));
            VarApplication.toast_short("Требуется перезапуск приложения!");
        });

        switch_map_rotate.setChecked(VarApplication.ds_main_settings.getConf("switch_map_rotate", false));
        switch_map_rotate.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_map_rotate", Boolean.toString(isChecked));
            VarApplication.toast_short("Требуется перезапуск приложения!");
        });

        // Toggling shows or hides the navigator radio group through show_hide_navigator.
        switch_navigator.setChecked(VarApplication.ds_main_settings.getConf("switch_navigator", true));
        switch_navigator.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_navigator", Boolean.toString(isChecked));
            show_hide_navigator();
        });

        // Each map radio saves its code as a string: radio_map_osm 0, radio_map_yandex 1,
        // radio_map_google 2, radio_map_offline 3. Only the offline choice also prepares the map
        // folder.
        radio_map_osm.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("map", "0");
        });
        radio_map_yandex.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("map", "1");
        });
        radio_map_google.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("map", "2");
        });
        radio_map_offline.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("map", "3");
            show_offline_maps();
        });

        // The label is hidden before the stored map is applied, so on open it becomes visible only
        // when the stored map is 3 and show_offline_maps runs.
        label_offline_maps.setVisibility(View.GONE);

        // A stored map value outside 0 to 3 matches no case, so this switch checks no radio
        // button.
        switch (VarApplication.ds_main_settings.getConf("map", 0)) {
            case 0:
                radio_map_osm.setChecked(true);
                break;
            case 1:
                radio_map_yandex.setChecked(true);
                break;
            case 2:
                radio_map_google.setChecked(true);
                break;
            case 3:
                radio_map_offline.setChecked(true);
                show_offline_maps();
                break;
        }
        // Navigator codes are radio_navigator_yandex 0, radio_navigator_google 1 and
        // radio_navigator_waze 2. The switch below restores them with the same numbering, and any
        // other value checks no button.
        radio_navigator_yandex.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("navigator", "0");
        });
        radio_navigator_google.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("navigator", "1");
        });
        radio_navigator_waze.setOnClickListener(view -> {
            VarApplication.ds_main_settings.saveStr("navigator", "2");
        });
        switch (VarApplication.ds_main_settings.getConf("navigator", 0)) {
            case 0:
                radio_navigator_yandex.setChecked(true);
                break;
            case 1:
                radio_navigator_google.setChecked(true);
                break;
            case 2:
                radio_navigator_waze.setChecked(true);
                break;
        }

        // These chat and online switches only save their own keys. switch_play_chat_messages,
        // switch_say_chat and switch_say_online default to false; switch_show_online and
        // switch_poz_on_map default to true.
        switch_play_chat_messages.setChecked(VarApplication.ds_main_settings.getConf("switch_play_chat_messages", false));
        switch_play_chat_messages.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_play_chat_messages", Boolean.toString(isChecked));
        });

        switch_say_chat.setChecked(VarApplication.ds_main_settings.getConf("switch_say_chat", false));
        switch_say_chat.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_say_chat", Boolean.toString(isChecked));
        });

        switch_say_online.setChecked(VarApplication.ds_main_settings.getConf("switch_say_online", false));
        switch_say_online.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_say_online", Boolean.toString(isChecked));
        });

        switch_show_online.setChecked(VarApplication.ds_main_settings.getConf("switch_show_online", true));
        switch_show_online.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_online", Boolean.toString(isChecked));
        });

        switch_poz_on_map.setChecked(VarApplication.ds_main_settings.getConf("switch_poz_on_map", true));
        switch_poz_on_map.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_poz_on_map", Boolean.toString(isChecked));
        });

        // tax_hide and tax_hide_buttons default to false. tax_hide_counters and the five
        // tax_show_* switches that follow default to true, and each only saves its own key.
        tax_hide.setChecked(VarApplication.ds_main_settings.getConf("tax_hide", false));
        tax_hide.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_hide", Boolean.toString(isChecked));
        });

        tax_hide_buttons.setChecked(VarApplication.ds_main_settings.getConf("tax_hide_buttons", false));
        tax_hide_buttons.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_hide_buttons", Boolean.toString(isChecked));
        });

        tax_hide_counters.setChecked(VarApplication.ds_main_settings.getConf("tax_hide_counters", true));
        tax_hide_counters.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_hide_counters", Boolean.toString(isChecked));
        });

        tax_show_speed.setChecked(VarApplication.ds_main_settings.getConf("tax_show_speed", true));
        tax_show_speed.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_speed", Boolean.toString(isChecked));
        });

        tax_show_distance.setChecked(VarApplication.ds_main_settings.getConf("tax_show_distance", true));
        tax_show_distance.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_distance", Boolean.toString(isChecked));
        });

        tax_show_time_wait.setChecked(VarApplication.ds_main_settings.getConf("tax_show_time_wait", true));
        tax_show_time_wait.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_time_wait", Boolean.toString(isChecked));
        });

        tax_show_time_road.setChecked(VarApplication.ds_main_settings.getConf("tax_show_time_road", true));
        tax_show_time_road.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_time_road", Boolean.toString(isChecked));
        });

        tax_show_time_all.setChecked(VarApplication.ds_main_settings.getConf("tax_show_time_all", true));
        tax_show_time_all.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_time_all", Boolean.toString(isChecked));
        });

        // Progress is restored before setDigitSize, which reads tax_size from settings rather than
        // from the bar, so the digit sizes match the stored value, or 30 if none is stored.
        tax_size.setProgress(VarApplication.ds_main_settings.getConf("tax_size", 30));
        setDigitSize();
        tax_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The save must come first, because setDigitSize reads the stored tax_size, not
                // the progress argument.
                VarApplication.ds_main_settings.saveStr("tax_size", String.valueOf(progress));
                setDigitSize();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The button's text size is derived from the progress through Utils.map, with input bounds
        // 0 and 100 and output bounds 10 and 30.
        buttons_size.setProgress(VarApplication.ds_main_settings.getConf("buttons_size", 30));
        buttons_size_button.setTextSize(Utils.map(buttons_size.getProgress(), 0, 100, 10, 30));
        buttons_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VarApplication.ds_main_settings.saveStr("buttons_size", String.valueOf(progress));
                buttons_size_button.setTextSize(Utils.map(progress, 0, 100, 10, 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggling shows or hides widget_options; its visibility on open is set by
        // show_hide_widget near the end of show().
        switch_widget.setChecked(VarApplication.ds_main_settings.getConf("switch_widget", false));
        switch_widget.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_widget", Boolean.toString(isChecked));
            show_hide_widget();
        });

        // On open, the visibility of sets_summ_float comes from the same stored flag as the
        // switch, which defaults to true; summ_float is not touched here.
        tax_show_float.setChecked(VarApplication.ds_main_settings.getConf("tax_show_float", true));
        if (VarApplication.ds_main_settings.getConf("tax_show_float", true)) {
            sets_summ_float.setVisibility(View.VISIBLE);
        } else {
            sets_summ_float.setVisibility(View.GONE);
        }
        // A toggle shows or hides sets_summ_float and summ_float together.
        tax_show_float.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("tax_show_float", Boolean.toString(isChecked));
            if (isChecked) {
                sets_summ_float.setVisibility(View.VISIBLE);
                summ_float.setVisibility(View.VISIBLE);
            } else {
                sets_summ_float.setVisibility(View.GONE);
                summ_float.setVisibility(View.GONE);
            }
        });

        // These display switches default to true, except switch_show_time_all, which defaults to
        // false.
        switch_show_speed.setChecked(VarApplication.ds_main_settings.getConf("switch_show_speed", true));
        switch_show_speed.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_speed", Boolean.toString(isChecked));
        });

        switch_show_distance.setChecked(VarApplication.ds_main_settings.getConf("switch_show_distance", true));
        switch_show_distance.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_distance", Boolean.toString(isChecked));
        });

        switch_show_time_wait.setChecked(VarApplication.ds_main_settings.getConf("switch_show_time_wait", true));
        switch_show_time_wait.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_time_wait", Boolean.toString(isChecked));
        });

        switch_show_time_road.setChecked(VarApplication.ds_main_settings.getConf("switch_show_time_road", true));
        switch_show_time_road.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_time_road", Boolean.toString(isChecked));
        });

        switch_show_time_all.setChecked(VarApplication.ds_main_settings.getConf("switch_show_time_all", false));
        switch_show_time_all.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_time_all", Boolean.toString(isChecked));
        });

        // switch_control_connect, switch_control_gps, switch_gps_last_points and
        // switch_gps_last_track all default to true and only save their keys.
        switch_control_connect.setChecked(VarApplication.ds_main_settings.getConf("switch_control_connect", true));
        switch_control_connect.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_control_connect", Boolean.toString(isChecked));
        });

        switch_control_gps.setChecked(VarApplication.ds_main_settings.getConf("switch_control_gps", true));
        switch_control_gps.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_control_gps", Boolean.toString(isChecked));
        });

        switch_gps_last_points.setChecked(VarApplication.ds_main_settings.getConf("switch_gps_last_points", true));
        switch_gps_last_points.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_gps_last_points", Boolean.toString(isChecked));
        });

        switch_gps_last_track.setChecked(VarApplication.ds_main_settings.getConf("switch_gps_last_track", true));
        switch_gps_last_track.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_gps_last_track", Boolean.toString(isChecked));
        });

        // Defaults to 2. Changes are only saved; nothing on the panel reacts to them.
        widget_size.setProgress(VarApplication.ds_main_settings.getConf("widget_size", 2));
        widget_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VarApplication.ds_main_settings.saveStr("widget_size", String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Toggling saves the value and then calls show_hide_online, so lay_online follows the
        // switch.
        switch_online.setChecked(VarApplication.ds_main_settings.getConf("switch_online", true));
        switch_online.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_online", Boolean.toString(isChecked));
            show_hide_online();
        });

        // Defaults to false; toggling saves the value and then shows or hides lay_chat through
        // show_hide_chat.
        switch_chat.setChecked(VarApplication.ds_main_settings.getConf("switch_chat", false));
        switch_chat.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_chat", Boolean.toString(isChecked));
            show_hide_chat();
        });

        // switch_alerts, switch_alert_online and switch_alert_connect all default to false.
        switch_alerts.setChecked(VarApplication.ds_main_settings.getConf("switch_alerts", false));
        switch_alerts.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_alerts", Boolean.toString(isChecked));
        });

        switch_alert_online.setChecked(VarApplication.ds_main_settings.getConf("switch_alert_online", false));
        switch_alert_online.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_alert_online", Boolean.toString(isChecked));
        });

        switch_alert_connect.setChecked(VarApplication.ds_main_settings.getConf("switch_alert_connect", false));
        switch_alert_connect.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_alert_connect", Boolean.toString(isChecked));
        });

        // Turning sound on plays g_47 and turning it off plays complete, both tagged
        // "Settings.show"; the new value is saved before the sound is requested.
        switch_sound.setChecked(VarApplication.ds_main_settings.getConf("switch_sound", true));
        switch_sound.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound", Boolean.toString(isChecked));
            if (isChecked) {
                VarApplication.PlaySound(R.raw.g_47, false, "Settings.show");
            } else {
                VarApplication.PlaySound(R.raw.complete, false, "Settings.show");
            }

        });

        switch_vibrate.setChecked(VarApplication.ds_main_settings.getConf("switch_vibrate", true));
        switch_vibrate.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_vibrate", Boolean.toString(isChecked));
        });

        // Every event sound switch from here to switch_sound_repeat defaults to true, like
        // switch_vibrate above.
        switch_sound_start.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_start", true));
        switch_sound_start.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_start", Boolean.toString(isChecked));
        });

        switch_sound_connect.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_connect", true));
        switch_sound_connect.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_connect", Boolean.toString(isChecked));
        });

        switch_sound_disconnect.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_disconnect", true));
        switch_sound_disconnect.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_disconnect", Boolean.toString(isChecked));
        });

        switch_sound_gps.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_gps", true));
        switch_sound_gps.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_gps", Boolean.toString(isChecked));
        });

        switch_sound_change_tarif.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_change_tarif", true));
        switch_sound_change_tarif.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_change_tarif", Boolean.toString(isChecked));
        });

        switch_sound_chat.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_chat", true));
        switch_sound_chat.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_chat", Boolean.toString(isChecked));
        });

        switch_sound_online.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_online", true));
        switch_sound_online.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_online", Boolean.toString(isChecked));
        });

        switch_sound_first.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_first", true));
        switch_sound_first.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_first", Boolean.toString(isChecked));
        });

        switch_sound_second.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_second", true));
        switch_sound_second.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_second", Boolean.toString(isChecked));
        });

        switch_sound_repeat.setChecked(VarApplication.ds_main_settings.getConf("switch_sound_repeat", true));
        switch_sound_repeat.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_sound_repeat", Boolean.toString(isChecked));
        });

        // The sample text size comes from Utils.map, with input bounds 0 and 100 and output bounds
        // 14 and 30. The same mapping is used on open and on each change, and chat_font_size below
        // uses the same bounds.
        orders_font_size.setProgress(VarApplication.ds_main_settings.getConf("orders_font_size", 30));
        orders_font_size_text.setTextSize(Utils.map(orders_font_size.getProgress(), 0, 100, 14, 30));
        orders_font_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VarApplication.ds_main_settings.saveStr("orders_font_size", String.valueOf(progress));
                orders_font_size_text.setTextSize(Utils.map(progress, 0, 100, 14, 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        chat_font_size.setProgress(VarApplication.ds_main_settings.getConf("chat_font_size", 30));
        chat_font_size_text.setTextSize(Utils.map(chat_font_size.getProgress(), 0, 100, 14, 30));
        chat_font_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VarApplication.ds_main_settings.saveStr("chat_font_size", String.valueOf(progress));
                chat_font_size_text.setTextSize(Utils.map(progress, 0, 100, 14, 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Restores buttons_size a second time in this method. The setOnSeekBarChangeListener call
        // below replaces the listener attached earlier, so one listener stays.
        buttons_size.setProgress(VarApplication.ds_main_settings.getConf("buttons_size", 30));
        buttons_size_button.setTextSize(Utils.map(buttons_size.getProgress(), 0, 100, 10, 30));
        buttons_size.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                VarApplication.ds_main_settings.saveStr("buttons_size", String.valueOf(progress));
                buttons_size_button.setTextSize(Utils.map(progress, 0, 100, 10, 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // switch_show_chat_messages and switch_buttons_bottom default to true and only save their
        // keys.
        switch_show_chat_messages.setChecked(VarApplication.ds_main_settings.getConf("switch_show_chat_messages", true));
        switch_show_chat_messages.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_show_chat_messages", Boolean.toString(isChecked));
        });

        switch_buttons_bottom.setChecked(VarApplication.ds_main_settings.getConf("switch_buttons_bottom", true));
        switch_buttons_bottom.addSwitchObserver((switchView, isChecked) -> {
            VarApplication.ds_main_settings.saveStr("switch_buttons_bottom", Boolean.toString(isChecked));
        });

        // Brings the widget and map option blocks into line with the switch states restored above,
        // because these helpers read the switches, not the stored keys.
        show_hide_widget();
        show_hide_map();

        // Анимация
        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        // The panel is made visible before the roll_menu_up animation starts.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /**
     * Prepares the my_osm folder under external storage and reports the result in
     * label_offline_maps. It is called when map 3 is restored and when the offline radio is
     * clicked.
     */
    private void show_offline_maps() {
        label_offline_maps.setText("Проверка карт...");
        label_offline_maps.setVisibility(View.VISIBLE);

        // The path is the external storage root with "/my_osm/" appended; mkdirs also creates any
        // missing parent folders.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/my_osm/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // This second exists() check decides the message. A failed mkdirs shows the error text,
        // while a folder that already existed or was just created shows the ready text.
        if (!dir.exists()) {
            label_offline_maps.setText("Не удаётся создать папку для карт. Возможно у Вас нет SD карты");
        } else {
            label_offline_maps.setText("Директория для карт готова");
        }
    }

    /**
     * Sizes the seven digit spinners from the stored tax_size, 30 by default. widget_1000k through
     * widget_100 get the large width and height, and widget_10 and widget_1 get the small pair.
     * Each dimension is Utils.map of the value from 0 to 100 onto its own bounds, then rounded:
     * large width 75 to 300, large height 125 to 500, small width 40 to 160, small height 60 to
     * 240.
     */
    private void setDigitSize() {
        VarApplication.log("setDigitSize() --->");
        float f = VarApplication.ds_main_settings.getConf("tax_size", 30);
        final int x_big = Math.round(Utils.map(f, 0f, 100f, 75f, 300f));
        final int y_big= Math.round(Utils.map(f, 0f, 100f, 125f, 500f));
        final int x_small = Math.round(Utils.map(f, 0f, 100f, 40f, 160f));
        final int y_small = Math.round(Utils.map(f, 0f, 100f, 60f, 240f));
        // Each spinner's params are replaced by new LinearLayout.LayoutParams that carry only a
        // width and a height.
        widget_1000k.setLayoutParams(new LinearLayout.LayoutParams(x_big, y_big));
        widget_100k.setLayoutParams(new LinearLayout.LayoutParams(x_big, y_big));
        widget_10k.setLayoutParams(new LinearLayout.LayoutParams(x_big, y_big));
        widget_1k.setLayoutParams(new LinearLayout.LayoutParams(x_big, y_big));
        widget_100.setLayoutParams(new LinearLayout.LayoutParams(x_big, y_big));
        widget_10.setLayoutParams(new LinearLayout.LayoutParams(x_small, y_small));
        widget_1.setLayoutParams(new LinearLayout.LayoutParams(x_small, y_small));
    }

    /**
     * Visibility follows the switch's current checked state, not the stored value; the other
     * show_hide_* helpers below work the same way.
     */
    private void show_hide_widget() {
        if (switch_widget.isChecked()) {
            widget_options.setVisibility(View.VISIBLE);
        } else {
            widget_options.setVisibility(View.GONE);
        }
    }

    private void show_hide_map() {
        if (switch_map.isChecked()) {
            map_options.setVisibility(View.VISIBLE);
        } else {
            map_options.setVisibility(View.GONE);
        }
    }

    private void show_hide_chat() {
        if (switch_chat.isChecked()) {
            lay_chat.setVisibility(View.VISIBLE);
        } else {
            lay_chat.setVisibility(View.GONE);
        }
    }

    private void show_hide_online() {
        if (switch_online.isChecked()) {
            lay_online.setVisibility(View.VISIBLE);
        } else {
            lay_online.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the view tree depth-first. Each RMSwitch has all its observers removed, each
     * ViewGroup's children are visited in turn, and any other view is skipped. Only switches under
     * the view passed in are reached.
     */
    private static void removeSwitchObservers(View v) {
        if (v instanceof RMSwitch) {
            ((RMSwitch) v).removeAllSwitchObservers();
        } else if (v instanceof ViewGroup) {
            // The child count is read on each pass; the walk never adds or removes views, so the
            // count stays fixed.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) removeSwitchObservers(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Showing the block needs the switch on and driver_radius_distance equal to 1, which it is
     * while never stored. Turning the switch off always hides it.
     */
    private void show_hide_radius() {
        if (switch_radius.isChecked()) {
            if (VarApplication.ds_main_settings.getConf("driver_radius_distance", 1) == 1) {
                radius_view.setVisibility(View.VISIBLE);
            }
        } else {
            radius_view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the navigator radio group only while switch_navigator is checked.
     */
    private void show_hide_navigator() {
        if (switch_navigator.isChecked()) {
            map_navigators.setVisibility(View.VISIBLE);
        } else {
            map_navigators.setVisibility(View.GONE);
        }
    }
}
