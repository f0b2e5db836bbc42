/*
 * Holds a GPS panel and two warning lines. show() and hide() roll the panel up and down, with a
 * repeat show() closing it instantly. update() copies the latest satellite counts and location
 * from NotificationService statics into the panel fields. The no_* and gps_off methods put a
 * message into the GPS or connection line and make it visible, while gps_hide and sio_hide hide
 * those lines; update() also clears the GPS line once a fix arrives.
 */
package elletra.taxidriver.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

public class HolderGps {
    private View rootView;
    private FrameLayout view;
    private TextView default_title;
    public TextView gps_satelites, gps_status, gps_accuracy, gps_altitude, gps_bearing, gps_location;
    private TextView textNoGPS, textSIO;
    private boolean is_show = false;

    public HolderGps(View v) {
        init(v);
    }

    private void init(View v) {
        rootView = v;

        view = (FrameLayout) rootView.findViewById(R.id.gps);
        textNoGPS = (TextView) rootView.findViewById(R.id.textNoGPS);
        textSIO = (TextView) rootView.findViewById(R.id.textSIO);
        gps_satelites = (TextView) rootView.findViewById(R.id.gps_satelites);
        gps_status = (TextView) rootView.findViewById(R.id.gps_status);
        gps_accuracy = (TextView) rootView.findViewById(R.id.gps_accuracy);
        gps_altitude = (TextView) rootView.findViewById(R.id.gps_altitude);
        gps_bearing  = (TextView) rootView.findViewById(R.id.gps_bearing);
        gps_location = (TextView) rootView.findViewById(R.id.gps_location);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The width is taken from the stored screen_x setting, or 0 when unset.
        int screen_x = VarApplication.ds_main_settings.getConf("screen_x", 0);
        params.width = screen_x;
        view.setLayoutParams(params);
        view.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return is_show;
    }

    public void show() {
        if (is_show) {
            hide(false);
            return;
        }
        ActivityMain.hideViews();
        is_show = true;
        Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    public void hide() {
        hide(true);
    }
    public void hide(boolean animated) {
        is_show = false;
        if (animated) {
            Animation animation = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(animation);
        }
        view.setVisibility(View.GONE);
    }

    public void update(){
        /**
         * Обновляем данные меню
         */

        gps_satelites.setText(NotificationService.gpsSatellites + " / " + NotificationService.gpsSatellitesFix + " FIX");
        // Reads gpsLastLocation without a null check, so it must hold a location before update()
        // runs. Accuracy is rounded to whole metres; for example, 7.6 becomes 8.
        gps_accuracy.setText(Math.round(NotificationService.gpsLastLocation.getAccuracy())+" м");
        gps_location.setText(Utils.formatgpssend.format(NotificationService.gpsLastLocation.getLatitude()) +" / "+ Utils.formatgpssend.format(NotificationService.gpsLastLocation.getLongitude()));
        // Bearing and altitude are rounded to whole numbers. Math.round of a float gives an int
        // and of a double a long, and both print without decimals.
        gps_bearing.setText(String.valueOf(Math.round(NotificationService.gpsLastLocation.getBearing())));
        gps_altitude.setText(String.valueOf(Math.round(NotificationService.gpsLastLocation.getAltitude())));

        // A fix replaces the message only when a no-GPS message is showing: the line gets the fix
        // coordinates and is hidden, and gps_status switches to the fix text.
        if (textNoGPS.getVisibility() == View.VISIBLE) {
            textNoGPS.setText("GPS FIX " + Utils.formatgpssend.format(NotificationService.gpsLastLocation.getLatitude()) + ", " + Utils.formatgpssend.format(NotificationService.gpsLastLocation.getLongitude()));
            textNoGPS.setVisibility(View.GONE);
            gps_status.setText("GPS FIX");
        }
    }

    public void no_connection(int status, boolean force) {
        // Status 0 shows the warning with no time. Any other value is passed to
        // Utils.secondsToString, and force swaps the ⚠️ icon for ❌.
        if (status == 0) {
            textSIO.setText("НЕТ СОЕДИНЕНИЯ ⚠️");
        } else {
            if (force) {
                textSIO.setText("НЕТ СОЕДИНЕНИЯ ❌ "+ Utils.secondsToString(status));
            } else {
                textSIO.setText("НЕТ СОЕДИНЕНИЯ ⚠️ "+ Utils.secondsToString(status));
            }
        }
        // The line is made visible on every call; only sio_hide() hides it again.
        textSIO.setVisibility(View.VISIBLE);
    }
    public void no_gps() {
        // no_gps, no_gps_coordinate and gps_off all share textNoGPS, so each call overwrites the
        // previous message.
        textNoGPS.setText("GPS координаты не определены");
        textNoGPS.setVisibility(View.VISIBLE);
    }
    /**
     * wait_seconds is a duration in seconds shown after the icon. force switches the icon from ⚠️ to
     * 🛰.
     */
    public void no_gps_coordinate(int wait_seconds, boolean force) {
        if (force) {
            textNoGPS.setText("Нет сигнала GPS 🛰 "+ Utils.secondsToString(wait_seconds));
        } else {
            textNoGPS.setText("Нет сигнала GPS ⚠️ "+ Utils.secondsToString(wait_seconds));
        }
        textNoGPS.setVisibility(View.VISIBLE);
    }
    public void gps_off() {
        textNoGPS.setText(R.string.text_gps_disable);
        textNoGPS.setVisibility(View.VISIBLE);
    }
    public void gps_hide() {
        textNoGPS.setVisibility(View.GONE);
    }
    public void sio_hide() {
        textSIO.setVisibility(View.GONE);
    }
}
