/*
 * Drives the main screen of a taxi-driver client. It builds a set of view holders over one layout,
 * routes many ABR_ handler calls into those holders, and asks for Android permissions step by step
 * during login. onCreate picks the starting path from the stored registered, authorized and
 * sock_authorized flags: it either pings over NetworkDCU or starts NotificationService, and it
 * starts a one-second timer whose tick runs on the UI thread. The tick and the handlers share
 * state through static fields of VarApplication, NotificationService and the static holder fields
 * here, so initViews must run before anything touches a holder. Settings are read and written
 * through VarApplication.ds_main_settings, which also holds the login_step that permission results
 * move forward or reset.
 */
package elletra.taxidriver.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import elletra.taxidriver.api.AsyncTaskChatGroupsClient;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Exit;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadNewVersion;
import elletra.taxidriver.network.NetworkDCC;
import elletra.taxidriver.network.NetworkDCU;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectGPSTrack;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

public class ActivityMain extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes for permission and activity results. onRequestPermissionsResult and
     * onActivityResult switch on these, and also on literal codes such as 1011, 1013, 1223 and
     * 1224 further down. A new request must pick a code that matches none of them.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int PERMISSION_LOCATION_CODE = 1010;
    private static final int PERMISSION_BACKGROUND_LOCATION_CODE = 1021;
    private static final int PERMISSION_CAMERA_CODE = 1020;
    private static final int PERMISSION_CALL_CODE = 1017;
    private static final int PERMISSION_AUDIO_CODE = 1014;
    private static final int TAKE_PICTURE_REQUEST_B = 100;
 
    /**
     * The builder for the marker-time list is kept between calls. clickTimeMenu creates it once
     * and afterwards only resets its adapter and title.
     */
    protected AlertDialog.Builder subItemsDialogBuilder;
    protected AlertDialog subItemsAlertDialog;

    /**
     * Static slot read by getInstance. onCreate replaces it with the running activity, and
     * requestLocationPermissions2 and showGPSMockAlertToUser reach the package name or a dialog
     * context through it.
     */
    private static ActivityMain INSTANCE = new ActivityMain();

    public static ActivityMain getInstance() {
        return INSTANCE;
    }


    /**
     * Set to true in onResume and cleared in onPause, onStop and onDestroy. Handlers read it to
     * decide between redrawing here and launching a separate activity or dialog.
     */
    public static boolean isVisible = false;


    /**
     * The holders are static so that the static hideViews and other classes can reach them.
     * initViews replaces them on each changeView call, so a reference kept elsewhere may still
     * point at a holder for an older view tree.
     */
    public static HolderBalance holderBalance;
    public static HolderButtons holderButtons;
    public static HolderCars holderCars;
    public static HolderChat holderChat;
    public static HolderChatMsg holderChatMsg;
    public static HolderCheck holderCheck;
    public static HolderDebug holderDebug;
    public static HolderDebugQueue holderDebugQueue;

    /**
     * Accident-report and SOS buttons. changeView wires both, and both act only when
     * NotificationService has a last GPS location.
     */
    public ImageView btn_dtp;
    public ImageView btn_sos;

    public static HolderError holderError;
    public static HolderGps holderGps;
    public static HolderHistory holderHistory;
    public static HolderHistoryStatistics holderHistoryStatistics;
    public static HolderLogin holderLogin;
    public static HolderLogs holderLogs;
    public static HolderMap holderMap;
    public static HolderMapMenu holderMapMenu;
    public static HolderMenu holderMenu;
    public static HolderOrder holderOrder;
    public static HolderOrdersOnline holderOrdersOnline;
    public static HolderOrdersQueue holderOrdersQueue;
    public static HolderPark holderPark;
    public static HolderParks holderParks;
    public static HolderProfile holderProfile;
    public static HolderSettings holderSettings;
    public static HolderSock holderSock;
    public static HolderTariffs holderTariffs;
    public static HolderTarifs holderTarifs;
    public static HolderTaxometer holderTaxometer;
    public static HolderTechView holderTechView;
    public static HolderTrack holderTrack;
    public static HolderWeb holderWeb;
    public static HolderZones holderZones;

    private ImageView image_exit;

    /**
     * Map overlay controls. initViews sets the labels in btn_map_parkings_t and btn_map_zones_t
     * from the stored show flags, and the click handlers in changeView swap them.
     */
    public ImageView btn_map_message;
    public ImageView btn_map_parkings;
    public TextView btn_map_parkings_t;
    public ImageView btn_map_zones;
    public TextView btn_map_zones_t;
    public ImageView btn_night_mode;
    public TextView t_night_mode;

    public ImageView btn_menu;
    public ImageView btn_navi;
    /**
     * Made visible by the timer tick when a reload is pending and no order is active.
     * ABR_DriverGet hides it again.
     */
    public TextView textNeedUpdate;

    /**
     * Time in milliseconds of the last back press that showed the press-again hint. onKeyDown
     * checks it against a 2000 ms window, and ABR_Disconnect also stamps it.
     */
    private static long back_pressed;


    /**
     * Technical-inspection banner and its button. ABR_TechState fills them in from the tech_state
     * setting.
     */
    public RelativeLayout lay_tech;
    public TextView text_tech;
    public Button btn_tech;
    public Button btn_close_error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so that it applies to the views inflated during
        // this creation.
        setTheme(R.style.Theme_Night);

        super.onCreate(savedInstanceState);
 
        // Turns on SSL/TLS debug output of the Java secure socket layer for the whole process.
        System.setProperty("javax.net.debug", "ssl");

        // One-time process setup. It runs while no application context has been stored. The static
        // instance, set below the block, is this running activity, also after a recreation.
        if (INSTANCE == null || VarApplication.context == null) {
            VarApplication.context = getApplicationContext();

            VarApplication.appPackageName = getPackageName();

            // The start sound plays only on the first setup pass, and only when switch_sound_start
            // is enabled.
            if (VarApplication.ds_main_settings.getConf("switch_sound_start", false)) {
                VarApplication.PlaySound(R.raw.s_start, false, "onCreate");
            }

            // getToken and getScreenSize store their results in settings, so running them once per
            // process is enough.
            getToken();
            getScreenSize();
        }
        INSTANCE = this;

        // terminate writes normal_exit as 1. If it is not 1 here, the previous run ended some
        // other way and a crash restart is logged. Resetting it to 0 means the next start again
        // reports a crash unless terminate runs first.
        VarApplication.gps_log("\n" + "\n" + "--> START <--");

        if (VarApplication.ds_main_settings.getConf("normal_exit", 0) == 1) {
            VarApplication.ds_main_settings.saveStr("normal_exit", 0);
        } else {
            VarApplication.gps_log("--> ActivityMain :: Запуск после аварийного завершения программы");
            VarApplication.debug_tax("--> ActivityMain :: Запуск после аварийного завершения программы");
        }
        VarApplication.gps_log("--> ActivityMain :: onCreate");

        VarApplication.log("--> ActivityMain :: onCreate");

        // OSM DROID
        IConfigurationProvider configuration = Configuration.getInstance();
        // osmdroid keeps its files under the app cache directory: the base path is
        // cacheDir/osmdroid and tiles go to cacheDir/osmdroid/tile. Android may clear this
        // directory when storage runs low.
        File basePath = new File(getCacheDir().getAbsolutePath(), "osmdroid");
        configuration.setOsmdroidBasePath(basePath);

        File tileCache = new File(configuration.getOsmdroidBasePath().getAbsolutePath(), "tile");
        configuration.setOsmdroidTileCache(tileCache);

        // The layout is chosen by orientation before any findViewById. For an orientation other
        // than portrait or landscape, no content view is set here.
        changeViewLand();

        // show custom title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // changeView builds the holders and listeners, and may reopen the taxometer. hideAll then
        // closes the panels that hideViews covers and the order view.
        changeView();
        hideAll();

        // The pin bitmaps for map markers are decoded once per creation and kept in
        // VarApplication, where the map code can reuse them.
        VarApplication.car_red = BitmapFactory.decodeResource(context.getResources(), R.drawable.red_car_pin);
        VarApplication.car_blue = BitmapFactory.decodeResource(context.getResources(), R.drawable.blue_cap_pin);
        VarApplication.car_yellow = BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_cap_pin);
        VarApplication.car_green = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_cap_pin);


        // Start path: a driver who is not registered, or is registered but not authorized, gets a
        // DCU ping. An authorized driver goes to startService when the socket flag is 1 or a
        // client_key is stored. With no key, authorized is reset to "0" and login_step is set to
        // "4" before the ping.
        if (VarApplication.ds_main_settings.getConf("registered", 0) == 0) {
            VarApplication.log("--> ActivityMain :: нет регистрации -> DCU ping");
            VarApplication.gps_log("--> ActivityMain :: нет регистрации -> DCU ping");
            NetworkDCU.api("ping", null);

        } else if (VarApplication.ds_main_settings.getConf("authorized", 0) == 0) {
            VarApplication.log("--> ActivityMain :: нет авторизации -> DCU ping");
            VarApplication.gps_log("--> ActivityMain :: нет авторизации -> DCU ping");
            NetworkDCU.api("ping", null);
        } else {

            if (VarApplication.ds_main_settings.getConf("sock_authorized", 0) == 0) {
                if (VarApplication.ds_main_settings.getConf("client_key", "").equals("")) {
                    VarApplication.ds_main_settings.saveStr("authorized", "0");
                    VarApplication.ds_main_settings.saveStr("login_step", "4");
                    VarApplication.log("--> ActivityMain :: сокет = 0, ключа нет -> DCU ping");
                    VarApplication.gps_log("--> ActivityMain :: сокет = 0, ключа нет -> DCU ping");
                    NetworkDCU.api("ping", null);
                } else {
                    VarApplication.log("--> ActivityMain :: сокет = 0, ключ есть -> startService");
                    VarApplication.gps_log("--> ActivityMain :: сокет = 0, ключ есть -> startService");
                    startService();
                }
            } else {
                VarApplication.log("--> ActivityMain :: сокет = 1 -> startService");
                VarApplication.gps_log("--> ActivityMain :: сокет = 1 -> startService");
                startService();
            }
        }

        // The timer lives in VarApplication and is guarded by null, so only one one-second timer
        // runs. It starts immediately (delay 0), and terminate() and onDestroy cancel it; a
        // recreated activity starts its own.
        if (VarApplication.main_timer == null) {
            VarApplication.main_timer = new Timer();
            VarApplication.main_timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    TimerMethod();
                }
            }, 0, 1000);
        }
    }

    /**
     * Tick state. true_false flips every second, and send_track counts seconds toward
     * send_track_sec. With the value 15, the counter resets on its 16th tick, so unsent tracks are
     * retried every 16 seconds.
     */
    public boolean true_false = true;
    public int send_track_sec = 15;
    public int send_track = 0;


    /**
     * Body of the one-second timer, run on the UI thread through TimerMethod. It advances the GPS
     * wait counters, triggers tariff checks and track resends, shows connection and GPS warnings,
     * and refreshes whichever of four holders are open.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            // Both counters grow by one per tick. Nothing in this method resets them, so the
            // checks below read them as elapsed seconds.
            NotificationService.timer_wait_gps++;
            NotificationService.timer_add_btn++;

            // The flipped value goes to the GPS holder's warning calls, so they receive a value
            // that alternates each second.
            true_false = !true_false;

            // A new formatter reads the seconds field of the wall clock on each tick. At second
            // 00, checkAddTariff runs, about once a minute. If one tick lands on 59 and the next
            // on 01, that minute's check does not happen.
            SimpleDateFormat secondsFormat = new SimpleDateFormat("ss");
            int secondsx = Integer.parseInt(secondsFormat.format(new Date()));

            if (secondsx == 0) {
                VarApplication.checkAddTariff();
            }
            send_track++;
            if (send_track > send_track_sec) {
                send_track = 0;
                List<ObjectGPSTrack> l_tracks = VarApplication.ds_track.getUnsended();
                if (l_tracks.size() > 0) {
                    VarApplication.log("SEND UNSENDED " + l_tracks.size() + " TRACKS");
                    for (int i = 0; i < l_tracks.size(); i++) {
                        NotificationService.SendTrack(l_tracks.get(i));
                    }
                }

                // A pending reload is handled only on the resend cycle, and only when no order is
                // active. The flag is cleared first, so sendNeedLogin is called once for each time
                // the flag is set.
                if (VarApplication.ds_main_settings.getConf("need_reload", 0) == 1) {
                    if (VarApplication.lastOrder == null) {
                        VarApplication.ds_main_settings.saveStr("need_reload", 0);
                        textNeedUpdate.setVisibility(View.VISIBLE);
                        BaseActivity.sendNeedLogin(context);
                    }
                }
            }

            // While an order is active, its panel is redrawn every tick so that values that change
            // over time stay current.
            if (VarApplication.lastOrder != null) {
                holderOrder.draw_order_changes(VarApplication.lastOrder);
            }

            NotificationService.checkManualConnect();
            // sio_error is the time since VarApplication.cmd_last_rx: the current time in
            // milliseconds minus that value, divided by 1000. From 120 seconds on, the connection
            // warning shows. The sound and log fire when the value is a multiple of 20 (for
            // example 120, 140, 160), about once per 20 seconds. At 119 or below the warning is
            // hidden. A cmd_last_rx of 0 or less shows the warning with 0 seconds.
            if (VarApplication.cmd_last_rx > 0) {
                int sio_error = Math.round(new Date().getTime() - VarApplication.cmd_last_rx) / 1000;
                if (sio_error > 119) {
                    if (sio_error % 20 == 0) {
                        if (VarApplication.ds_main_settings.getConf("switch_control_connect", false)) {
                            VarApplication.PlaySound(R.raw.filter, false, "run");
                        }
                        VarApplication.log("SIO timeout " + sio_error);
                        VarApplication.gps_log("SIO timeout " + sio_error);
                    }

                    holderGps.no_connection(sio_error, true_false);
                } else {
                    holderGps.sio_hide();
                }
            } else {
                holderGps.no_connection(0, true_false);
            }

            if (NotificationService.gpsLastLocation != null) {
                try {
                    // On the tick where the counter equals exactly 5, the speed is zeroed and, if
                    // the map is shown, the position is redrawn once.
                    if (NotificationService.timer_wait_gps == 5) {
                        NotificationService.gpsSpeed = 0;

                        if (holderMap.isShow()) holderMap.drawPosition();
                    }

                    // Above 300 seconds (for example 301), the speed stays zeroed, the
                    // no-coordinate warning is refreshed every tick and the lost flag is raised.
                    // Once the counter is 300 or below again, the first such tick hides the GPS
                    // warning and clears the flag, so gps_hide runs once per recovery.
                    if (NotificationService.timer_wait_gps > 300) {
                        NotificationService.gpsSpeed = 0;
                        holderGps.no_gps_coordinate(NotificationService.timer_wait_gps, true_false);
                        if (NotificationService.gpsLastLocation_lost == false) {
                            NotificationService.gpsLastLocation_lost = true;
                        }
                    } else {
                        if (NotificationService.gpsLastLocation_lost == true) {
                            holderGps.gps_hide();
                            NotificationService.gpsLastLocation_lost = false;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no last location at all, the plain no-GPS state is shown instead of a timed
                // warning.
                holderGps.no_gps();
            }


            // Of the tariffs, socket, taxometer and track panels, the open ones are refreshed each
            // second and the closed ones are skipped.
            if (holderTariffs.isShow()) holderTariffs.update();

            if (holderSock.isShow()) holderSock.update();

            if (holderTaxometer.isShow()) holderTaxometer.update();

            if (holderTrack.isShow()) holderTrack.update();

        }
    };

    /**
     * Reads the display size, preferring getRealSize, which includes system bars, and falling back
     * to getSize if that method is missing. Width and height are stored as screen_x and screen_y.
     */
    public void getScreenSize() {

        Display mdisp = getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();

        try {
            mdisp.getRealSize(mdispSize);
        } catch (NoSuchMethodError err) {
            mdisp.getSize(mdispSize);
        }

        int maxX = mdispSize.x;
        int maxY = mdispSize.y;

        VarApplication.ds_main_settings.saveStr("screen_x", maxX);
        VarApplication.ds_main_settings.saveStr("screen_y", maxY);

    }

    /**
     * True when an active network exists and reports itself both connected and available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    /**
     * Scans the networks ConnectivityManager lists and returns true if one of type WIFI or MOBILE
     * is connected. Other types, such as ethernet, do not count.
     */
    public boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (android.net.NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Resolves the configured host, using google.com when host is unset. Any exception during the
     * lookup returns false. The DNS lookup blocks the calling thread, and ABR_ServiceStarted calls
     * this method.
     */
    public boolean isInternetAvailable() {

        try {
            InetAddress ipAddr = InetAddress.getByName(VarApplication.ds_main_settings.getConf("host", "google.com"));
            if (ipAddr.equals("")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refreshes the online-orders list on its last tab, and the main buttons, but only while the
     * screen is visible. With switch_show_online on and no active order, the list opens by itself
     * unless the menu, settings, debug, queue debug, history, statistics, balance, chat, logs,
     * order or queue panel, or the list itself, is already shown.
     */
    public void ABR_Update_Orders_Online(Context _context, Intent intent) {
        VarApplication.log("ABR_Update_Orders_Online ++++++++++++++");

        if (isVisible) {
            holderOrdersOnline.update(holderOrdersOnline.last_tab);
            updateView();

            if (VarApplication.ds_main_settings.getConf("switch_show_online", true)) {

                if (VarApplication.lastOrder == null) {
                    if (!holderMenu.isShow()) {
                        if (!holderSettings.isShow()) {
                            if (!holderDebug.isShow()) {
                                if (!holderDebugQueue.isShow()) {
                                    if (!holderHistory.isShow()) {
                                        if (!holderHistoryStatistics.isShow()) {
                                            if (!holderBalance.isShow()) {
                                                if (!holderChat.isShow()) {
                                                    if (!holderLogs.isShow()) {
                                                        if (!holderOrder.isShow()) {
                                                            if (!holderOrdersQueue.isShow()) {
                                                                if (!holderOrdersOnline.isShow()) {
                                                                    holderOrdersOnline.show();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Starts a DownloadNewVersion task.
     */
    public void ABR_Update(Context _context, Intent intent) {
        VarApplication.log("ABR_Update");
        new DownloadNewVersion().execute();
    }

    public void ABR_UpdateZones(Context _context, Intent intent) {
        VarApplication.log("ABR_UpdateZones");

        holderZones.update();
    }

    public void ABR_HideAll(Context _context, Intent intent) {
        VarApplication.log("ABR_HideAll");

        hideViews();
    }

    /**
     * The queue and online lists are refreshed even while hidden; only the button state waits for
     * visibility.
     */
    public void ABR_Update_Orders_Queue(Context _context, Intent intent) {

        holderOrdersQueue.update();
        holderOrdersOnline.update(holderOrdersOnline.last_tab);

        if (isVisible) updateView();
    }

    /**
     * Refreshes the history list and then opens it.
     */
    public void ABR_HistoryChange(Context _context, Intent intent) {
        holderHistory.update();
        holderHistory.show();
    }

    public void ABR_HistoryStatisticsChange(Context _context, Intent intent) {
        holderHistoryStatistics.update();
    }

    /**
     * Picks the portrait layout main or the landscape layout main_land. setContentView replaces
     * the whole view tree, so changeView must rebuild the holders afterwards.
     */
    public void changeViewLand() {
        switch (getResources().getConfiguration().orientation) {
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                setContentView(R.layout.main);
                break;
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                setContentView(R.layout.main_land);
                break;
        }
    }

    /**
     * Rebuilds the holders and wires the listeners. It first reads preferences and applies the
     * stored theme; then initViews creates the holders and hideViews closes the panels. If
     * open_taxometer is 1 and the taxometer is not open, the taxometer and the zones panel are
     * reopened.
     */
    public void changeView() {
        VarApplication.log("--> ActivityMain :: changeView");

        getPrefs("changeView()");
        Utils.onActivityCreateSetTheme(this);

        initViews();
        hideViews();

        if (!holderTaxometer.isShow()) {
            if (VarApplication.ds_main_settings.getConf("open_taxometer", 0) == 1) {
                holderTaxometer.show();
                holderZones.show();
            }
        }

        // Exit goes through exit(), which can refuse while an order is active.
        image_exit.setOnClickListener(v -> exit());


        // The marker menu needs a GPS fix, because the chosen marker is placed at the last GPS
        // position.
        btn_map_message.setOnClickListener(v -> {
            if (NotificationService.gpsLastLocation != null) {
                clickTimeMenu();
            } else {
                VarApplication.toast_long("GPS координаты не определены");
            }
        });


        // Flips show_map_parkings, starting from false when unset, and saves it. It then draws or
        // clears parkings to match and switches the label between the hide text and the parkings
        // text.
        btn_map_parkings.setOnClickListener(v -> {
            Boolean map_parkings = !VarApplication.ds_main_settings.getConf("show_map_parkings", false);
            VarApplication.ds_main_settings.saveStr("show_map_parkings", map_parkings);

            if (VarApplication.ds_main_settings.getConf("show_map_parkings", false)) {
                holderMap.drawMapParkings();
                btn_map_parkings_t.setText(R.string.hide2);
            } else {
                holderMap.clearMapParkings();
                btn_map_parkings_t.setText(R.string.parkings);
            }
        });

        // Flips show_map_zones starting from a default of true, so the first press on an unset
        // flag stores false. The zones are then drawn or cleared and the label follows the stored
        // value.
        btn_map_zones.setOnClickListener(v -> {
            Boolean map_zones = !VarApplication.ds_main_settings.getConf("show_map_zones", true);
            VarApplication.ds_main_settings.saveStr("show_map_zones", map_zones);

            if (VarApplication.ds_main_settings.getConf("show_map_zones", false)) {
                holderMap.drawMapZones();

                btn_map_zones_t.setText(R.string.hide2);
            } else {
                holderMap.clearMapZones();
                btn_map_zones_t.setText(R.string.zones);
            }
        });

        // Toggles night_mode between "0" and "1" and swaps the label and the moon or sun icon. It
        // then calls setup_tiles with the stored map index, so the tile setup is redone after the
        // change.
        btn_night_mode.setOnClickListener(v -> {

            if (VarApplication.ds_main_settings.getConf("night_mode", "0").equals("1")) {
                t_night_mode.setText("Ночь");
                btn_night_mode.setImageResource(R.drawable.btn_moon);
                VarApplication.ds_main_settings.saveStr("night_mode", "0");
            } else {
                t_night_mode.setText("День");
                btn_night_mode.setImageResource(R.drawable.btn_sun);
                VarApplication.ds_main_settings.saveStr("night_mode", "1");
            }

            holderMap.setup_tiles(VarApplication.ds_main_settings.getConf("map", 0));
        });

        // With a GPS fix, sends a fixed point of interest with type 1 and timeout 60. Without one,
        // it only shows a toast.
        btn_dtp.setOnClickListener(v -> {
            if (NotificationService.gpsLastLocation != null) {
                VarApplication.toast_long("GPS координаты отправлены");
                NotificationService.emit_new_poi("{title:\"Осторожно ДТП\",type:1,timeout:60}");
            } else {
                VarApplication.toast_long("GPS координаты не определены");
            }
        });

        // Asks for confirmation first. The Yes button passes the last latitude and longitude to
        // emit_sos; No closes the dialog and does nothing else.
        btn_sos.setOnClickListener(v -> {
            if (NotificationService.gpsLastLocation != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Внимание");
                alertDialog.setMessage("Вы уверены что хотите отправить сигнал SOS?");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Да", (di, i) -> NotificationService.emit_sos(NotificationService.gpsLastLocationLa, NotificationService.gpsLastLocationLo));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Нет", (di, i) -> {});
                alertDialog.show();
            } else {
                VarApplication.toast_long("GPS координаты не определены");
            }
        });


        // Starts the photo report: tech_step is set to 1, the tech view opens, and the banner
        // stays hidden until ABR_TechState shows it again.
        btn_tech.setOnClickListener(v -> {
                VarApplication.ds_main_settings.saveStr("tech_step", 1);
                holderTechView.show();
                lay_tech.setVisibility(View.GONE);
        });

        // Closing the error also clears error_type, so the next updateView does not reopen it.
        btn_close_error.setOnClickListener(v -> {
            holderError.hide();
            VarApplication.ds_main_settings.saveStr("error_type", 0);
        });

        // With no host configured, the login screen opens instead of the menu.
        btn_menu.setOnClickListener(v -> {
                if (VarApplication.ds_main_settings.getConf("host", "").equals("")) {
                    holderLogin.show("btn_menu");
                } else {
                    holderMenu.show();
                }
        });

        // An empty queue opens the map menu. With queued orders, it opens the online list if it is
        // not open and switches it to tab 2.
        btn_navi.setOnClickListener(v -> {

                if (VarApplication.orders_queue.isEmpty()) {
                    holderMapMenu.show();
                } else {
                    if (!holderOrdersOnline.isShow()) holderOrdersOnline.show();
                    holderOrdersOnline.update(2);
                }
        });

        // The title and GPS icons may be absent from a layout, so each is null-checked before its
        // listener is attached.
        ImageView titleIV = (ImageView) findViewById(R.id.imageTitle);
        if (titleIV != null) {
            titleIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holderSock.show();
                }
            });
        }

        ImageView btn_gps = (ImageView) findViewById(R.id.imageGPS);
        if (btn_gps != null) {
            btn_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holderGps.show();
                }
            });
        }
    }

    /**
     * Without an active order, the finish action is sent at once. With an order, it is sent only
     * when the stored android_exit_order is 1; otherwise a toast asks the driver to finish the
     * order first.
     */
    public void exit() {
        if (VarApplication.lastOrder == null) {
            BaseActivity.sendFinishAction(VarApplication.context);
        } else {
            if(VarApplication.ds_main_settings.getConf("android_exit_order", 0) == 1){
               BaseActivity.sendFinishAction(VarApplication.context);
            }else {
                VarApplication.toast_long("Сначала завершите заказ!");
            }
        }
    }

    /**
     * Creates every holder on the window decor view, then looks up the remaining controls.
     * load_settings and config_change come last because they use holderMap and holderTaxometer,
     * which are built above.
     */
    private void initViews() {
        View root = getWindow().getDecorView();

        holderZones = new HolderZones(root);
        holderTaxometer = new HolderTaxometer(root);
        holderMap = new HolderMap(root);
        holderOrder = new HolderOrder(root);
        holderCheck = new HolderCheck(root);
        holderButtons = new HolderButtons(root);
        holderSettings = new HolderSettings(root);
        holderProfile = new HolderProfile(root);
        holderTarifs = new HolderTarifs(root);
        holderSock = new HolderSock(root);
        holderChat = new HolderChat(root);
        holderDebug = new HolderDebug(root);
        holderDebugQueue = new HolderDebugQueue(root);
        holderBalance = new HolderBalance(root);
        holderCars = new HolderCars(root);
        holderError = new HolderError(root);
        holderLogs = new HolderLogs(root);
        holderWeb = new HolderWeb(root);
        holderChatMsg = new HolderChatMsg(root);
        holderTechView = new HolderTechView(root);
        holderGps = new HolderGps(root);
        holderHistory = new HolderHistory(root);
        holderHistoryStatistics = new HolderHistoryStatistics(root);
        holderLogin = new HolderLogin(root);
        holderMenu = new HolderMenu(root);
        holderMapMenu = new HolderMapMenu(root);
        holderOrdersOnline = new HolderOrdersOnline(root);
        holderOrdersQueue = new HolderOrdersQueue(root);
        holderPark = new HolderPark(root);
        holderParks = new HolderParks(root);
        holderTariffs = new HolderTariffs(root);
        holderTrack = new HolderTrack(root);

        image_exit = findViewById(R.id.image_exit);

        btn_map_message = findViewById(R.id.btn_map_message);

        btn_map_parkings = findViewById(R.id.btn_map_parkings);
        btn_map_parkings_t = findViewById(R.id.btn_map_parkings_t);

        // The parking label starts from the stored flag, so it matches what the map shows after a
        // rebuild.
        if (VarApplication.ds_main_settings.getConf("show_map_parkings", false)) {
            btn_map_parkings_t.setText(R.string.hide2);
        } else {
            btn_map_parkings_t.setText(R.string.parkings);
        }

        btn_map_zones = findViewById(R.id.btn_map_zones);
        btn_map_zones_t = findViewById(R.id.btn_map_zones_t);

        if (VarApplication.ds_main_settings.getConf("show_map_zones", false)) {
            btn_map_zones_t.setText(R.string.hide2);
        } else {
            btn_map_zones_t.setText(R.string.zones);
        }

        btn_night_mode = findViewById(R.id.btn_night_mode);
        t_night_mode = findViewById(R.id.t_night_mode);

        btn_dtp = findViewById(R.id.btn_dtp);

        btn_sos = findViewById(R.id.btn_sos);

        textNeedUpdate = findViewById(R.id.textNeedUpdate);

        lay_tech = (RelativeLayout) findViewById(R.id.lay_tech);
        text_tech = (TextView) findViewById(R.id.textTech);
        btn_tech = (Button) findViewById(R.id.btnTech);

        btn_close_error = (Button) findViewById(R.id.btn_close_error);

        btn_menu = findViewById(R.id.btn_menu);
        btn_navi = findViewById(R.id.btn_navi);

        load_settings();
        holderTaxometer.config_change();
    }

    /**
     * Sets the navigation icon for one of three states: empty queue with NAVI 0, empty queue with
     * navigation running, or orders queued. The speed display is shown only in the running state.
     * Then the menu and buttons are refreshed, and a stored error_type of 1 reopens the error
     * panel with the stored title and message.
     */
    public void updateView() {
        if (VarApplication.orders_queue.isEmpty()) {
            if (VarApplication.NAVI == 0) {
                btn_navi.setImageResource(R.drawable.driver_navi);
                holderMap.hideSpeed();
            } else {
                btn_navi.setImageResource(R.drawable.driver_navi_run);
                holderMap.showSpeed();
            }
        } else {
            holderMap.hideSpeed();
            btn_navi.setImageResource(R.drawable.driver_navi_queue);
        }

        holderMenu.update();
        holderButtons.show(false);
        holderButtons.set_online_counters();

        if (VarApplication.ds_main_settings.getConf("error_type", 0) == 1) {
            holderError.startError(VarApplication.ds_main_settings.getConf("error_title", "Ошибка"), VarApplication.ds_main_settings.getConf("error_msg", ""), 1);
        }
    }
    
    /**
     * Closes the panels first, then the order view.
     */
    public void hideAll() {
        hideViews();
        hideOrder();
    }

    public void hideOrder() {
        holderOrder.hide();
    }

    /**
     * btn_menu is checked for both buttons. If it has not been looked up yet, nothing is hidden.
     */
    public void hideMenuButtons() {
        if (btn_menu != null) {
            btn_menu.setVisibility(View.GONE);
            btn_navi.setVisibility(View.GONE);
            holderMap.hideSpeed();
        }
    }

    /**
     * When switch_map is on (the default), the map is set up, given the stored tile index and
     * shown. Otherwise it is hidden.
     */
    private void load_settings() {
        if (VarApplication.ds_main_settings.getConf("switch_map", true)) {
            holderMap.setup_map();
            holderMap.setup_tiles(VarApplication.ds_main_settings.getConf("map", 0));
            holderMap.show();
        } else {
            holderMap.hide(false);
        }
    }

    public void ABR_Ping(Context _context, Intent intent) {
        holderLogin.show("ABR_Ping");
    }

    private void showMenuButtons() {
        btn_menu.setVisibility(View.VISIBLE);
        btn_navi.setVisibility(View.VISIBLE);
    }

    /**
     * Shuts the app down in order: says goodbye on the socket, stops the timer, marks the app as
     * not working, clears sock_authorized and stops the service. Writing normal_exit and
     * normal_service_exit as 1 lets the next onCreate skip the crash log. killApp runs 3000 ms
     * later through a Handler.
     */
    public void terminate() {

        try {
            NotificationService.emit_bye();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (VarApplication.main_timer != null) {
            VarApplication.main_timer.cancel();
        }
        VarApplication.app_working = false;
        VarApplication.ds_main_settings.saveStr("sock_authorized", "0");
        stopService();

        VarApplication.log("terminate");

        VarApplication.ds_main_settings.saveStr("normal_exit", 1);
        VarApplication.ds_main_settings.saveStr("normal_service_exit", 1);

        new Handler().postDelayed(() -> {
            Exit.killApp(true);
        }, 3000);
    }


    /**
     * Marks GPS as off and shows a dialog the back key cannot cancel. One button finishes the app;
     * the other opens the system location settings.
     */
    public void showGPSDisabledAlertToUser() {
        holderGps.gps_off();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(getString(R.string.main_gps_require))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.main_gps_exit), (di, i) -> {
                        di.cancel();
                        sendFinishAction(context);
                })
                .setPositiveButton(getString(R.string.main_gps_settings), (di, i) -> {
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                        di.cancel();
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }

    /**
     * Does nothing when debug_screen is 1. Otherwise it reports the mock location, marks GPS as
     * off and shows a dialog whose single button finishes the app.
     */
    public void showGPSMockAlertToUser() {


        if (VarApplication.ds_main_settings.getConf("debug_screen", 0) == 1) return;

        NotificationService.emit_gps_mock();

        holderGps.gps_off();

        // The dialog is built on the instance returned by getInstance, which onCreate sets to the
        // running activity.
        Dialog dialog = new Dialog(ActivityMain.getInstance());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_mock);

        Button ok = (Button) dialog.findViewById(R.id.dialog_exit);

        ok.setOnClickListener(v -> {
                 dialog.dismiss();

                sendFinishAction(context);
        });
        dialog.show();


    }

    /**
     * Opens this app's details page. Its result code 1223 makes onActivityResult call
     * requestMultiplePermissions when the driver returns.
     */
    public void openApplicationSettings() {
        final int APP_SETTINGS_RC = 1223;

        Intent appSettingsIntent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, APP_SETTINGS_RC);
    }

    /**
     * Runs only when econom_settings is nonzero and on API 23 or later. If the app is still
     * subject to battery optimisation, it asks directly for an exemption; otherwise it opens the
     * general optimisation settings. Result 1224 then shows a toast with the current state.
     */
    public void check_battery() {
        if (VarApplication.ds_main_settings.getConf("econom_settings", 0) == 0) return;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final int APP_SETTINGS_RC = 1224;
                Intent intent = new Intent();
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                } else {
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                }
                startActivityForResult(intent, APP_SETTINGS_RC);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Location flow on API 28 and later. Without fine location, it asks for it, unless a rationale
     * is due, in which case the app details page opens instead. With fine location on API 29 or
     * later, a missing background permission is asked for when a rationale is due; otherwise the
     * details page opens. If background is already granted, login step 4 is shown. On API 28, or
     * below API 28, it falls back to requestLocationPermissions.
     */
    public void requestLocationPermissions2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // Background location exists from API 29 on, so this check decides whether a
                // second grant is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_BACKGROUND_LOCATION_CODE);
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", ActivityMain.getInstance().getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        }
                    } else {
                        VarApplication.ds_main_settings.saveStr("login_step", 4);
                        holderLogin.show("requestLocationPermissions2 OK");
                    }
                } else {
                    requestLocationPermissions();
                }
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_CODE);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", ActivityMain.getInstance().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        } else {
            requestLocationPermissions();
        }
    }


    /**
     * Requests fine and coarse location together under code 1010. The result handler reads index 0
     * as fine and index 1 as coarse, so the order of this array matters.
     */
    public void requestLocationPermissions() {
        VarApplication.log("!!! ----- requestLocationPermissions");

        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                PERMISSION_LOCATION_CODE);
    }

//FOREGROUND_SERVICE

    public void requestForegroundPermissions() {
        // On API 28 and later, asks for FOREGROUND_SERVICE under code 1011; a denial sends login
        // back to step 1. Below API 28, and only if the service is not ready: an authorized driver
        // who wants location updates is asked for fine location if it is missing, and an
        // unauthorized one is sent to login step 2.
        VarApplication.log("!!! ----- requestForegroundPermissions");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.FOREGROUND_SERVICE,
                    },
                    1011);
        } else {
            if (!NotificationService.ready) {
                VarApplication.log("!!! *** Запускаем сервис...");
                if (VarApplication.ds_main_settings.getConf("authorized", 0) == 1) {
                    if (Utils.requestingLocationUpdates(this)) {
                        if (!checkLocPermissions()) {
                            requestLocPermissions();
                        }
                    }
                } else {
                    VarApplication.ds_main_settings.saveStr("login_step", 2);
                    holderLogin.show("requestForegroundPermissions");
                }
            }
        }
    }

    /**
     * Asks for INSTALL_SHORTCUT under code 1012 on API 19 and later. The result switch has no case
     * for 1012.
     */
    public void requestShortcutPermissions() {
        VarApplication.log("!!! ----- requestShortcutPermissions");

        if (Build.VERSION.SDK_INT >= 19) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.INSTALL_SHORTCUT,
                    },
                    1012);
        }
    }

    /**
     * Code 1013. Its result handler reads the fourth entry, which is WRITE_SETTINGS in this array.
     */
    public void requestSystemPermissions() {

        VarApplication.log("!!! ----- requestSystemPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.WRITE_SETTINGS
                },
                1013);
    }

    public void requestAudioPermissions() {

        VarApplication.log("!!! ----- requestAudioPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.RECORD_AUDIO,
                },
                PERMISSION_AUDIO_CODE);
    }

    /**
     * Codes 1015, 1016, 1018 and 1019 used here and below have no case in the result switch, so
     * only the login-step block at its top reacts to them.
     */
    public void requestSMSPermissions() {

        VarApplication.log("!!! ----- requestSMSPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_SMS,
                },
                1015);
    }

    public void requestRXCALLPermissions() {

        VarApplication.log("!!! ----- requestRXCALLPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                },
                1016);
    }

    public void requestCALLPermissions() {

        VarApplication.log("!!! ----- requestCALLPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CALL_PHONE,
                },
                PERMISSION_CALL_CODE);
    }

    public void requestContactsPermissions() {

        VarApplication.log("!!! ----- requestContactsPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.GET_ACCOUNTS,
                },
                1018);
    }

    public void requestSDPermissions() {

        VarApplication.log("!!! ----- requestSDPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                },
                1019);
    }

    public void requestCameraPermissions() {

        VarApplication.log("!!! ----- requestCameraPermissions");

        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.CAMERA,
                },
                PERMISSION_CAMERA_CODE);
    }


    /**
     * Asks for a broad set of permissions at once under code 1, which has no case in the result
     * switch. onActivityResult calls this when the driver returns from the app details page.
     */
    public void requestMultiplePermissions() {
        VarApplication.log("!!! ----- request Multiple Permissions");
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.WAKE_LOCK,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.SYSTEM_ALERT_WINDOW,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_SETTINGS,
                },
                1
        );
    }

    /**
     * Registered in onStart and removed in onStop.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        key.equals("requesting_locaction_updates");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        VarApplication.log("!!! ----- onRequestPermissionsResult >>> requestCode = " + requestCode);

        // Onboarding steps 1-3 before login: a granted answer leads to the next step, after step 3 to code entry.
        int login_step = VarApplication.ds_main_settings.getConf("login_step", 0);
        if (VarApplication.ds_main_settings.getConf("authorized", 0) == 0 && login_step >= 1 && login_step <= 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            VarApplication.ds_main_settings.saveStr("login_step", login_step + 1);
            holderLogin.show("onRequestPermissionsResult");
            // During onboarding, a granted call permission returns here, so neither the switch
            // case that places the call nor super.onRequestPermissionsResult runs.
            if (requestCode == PERMISSION_CALL_CODE) return;
        }

        switch (requestCode) {

            // Code 34 comes from requestLocPermissions. An empty result means the request was
            // dismissed and is only logged; a denial sends login back to step 1.
            case REQUEST_PERMISSIONS_REQUEST_CODE:
                if (grantResults.length <= 0) {
                    Log.i("BASE", "User interaction was cancelled.");
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    VarApplication.ds_main_settings.saveStr("login_step", 1);
                    holderLogin.show("onRequestPermissionsResult 34");
                }
                break;
            case PERMISSION_LOCATION_CODE:
                // The indices follow the permission order in requestLocationPermissions: fine
                // location first, then coarse. GPS starts only when both are granted, or when fine
                // location was asked alone (requestLocationPermissions2) and granted.
                boolean fineLocationAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean coarseLocationAccepted = grantResults.length == 1 || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;


                if (grantResults.length > 0 && fineLocationAccepted && coarseLocationAccepted) {
                    NotificationService.StartGPS();
                } else if (!fineLocationAccepted) {
                    VarApplication.ds_main_settings.saveStr("login_step", 1);
                    holderLogin.show("onRequestPermissionsResult 1010");
                }
                break;
            // A camera grant opens ActivityCamera with request code 100; a denial is only logged.
            case PERMISSION_CAMERA_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    VarApplication.log("CAMERA NOT PERM!!!!");
                }
                break;
            // The audio result decides whether the chat starts recording or reports that it
            // cannot.
            case PERMISSION_AUDIO_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    holderChat.startRec();
                } else {
                    holderChat.notRec();
                }
                break;
            // Code 1011 is the foreground-service request. An empty or denied result restarts
            // login at step 1.
            case 1011:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    VarApplication.ds_main_settings.saveStr("login_step", 1);
                    holderLogin.show("onRequestPermissionsResult 34");
                }
               break;
            // A grant of WRITE_SETTINGS, the fourth entry from requestSystemPermissions, lets the
            // code write the system screen-off timeout from the pref_light preference. The default
            // is 300000 ms, which is five minutes.
            case 1013:
                if (grantResults.length > 0 && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.parseInt(sp.getString("pref_light", "300000")));
                }
                break;
            // The call is placed only after the grant. A denial sends the user to login step 3.
            case PERMISSION_CALL_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A driver sent to step 3 by a denial gets the work screen back with the call.
                    if (holderLogin.isShow()) {
                        holderLogin.hide();
                        holderTaxometer.show();
                    }
                    make_call();
                }else{
                    VarApplication.ds_main_settings.saveStr("login_step", 3);
                    holderLogin.show("onRequestPermissionsResult 34");
                }
                break;
            // Once background location is granted, fine and coarse location are requested as well.
            case PERMISSION_BACKGROUND_LOCATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermissions();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registration gate. An unregistered driver is sent to login step 0 instead of starting the
     * service; otherwise NotificationService is started through the framework's
     * startService(Intent).
     */
    public void startService() {
        if (VarApplication.ds_main_settings.getConf("registered", 0) == 0) {
            VarApplication.ds_main_settings.saveStr("login_step", 0);
            holderLogin.show("startService");
        } else {
            VarApplication.log("--> startService :: Запускаем сервис...");
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void stopService() {
        stopService(new Intent(this, NotificationService.class));
    }

    /**
     * Request code 100 is passed here; onActivityResult only logs it and passes it to super.
     */
    public void startCamera() {
        startActivityForResult(new Intent(context, ActivityCamera.class), TAKE_PICTURE_REQUEST_B);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VarApplication.log("--- onActivityResult >>> requestCode = " + requestCode);

        // Code 1223 returns before super, so the base class never sees this result.
        if (requestCode == 1223) {
            requestMultiplePermissions();
            return;
        }

        if (requestCode == 1224) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    VarApplication.toast_long("Игнорируем экономию энергии");
                } else {
                    VarApplication.toast_long(("Экономия энергии управляет приложением"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the GPS provider is enabled or debug_screen is 1. When GPS is off, it
     * returns false after one of two things. If android_exit_nogps is 1, the app finishes.
     * Otherwise it plays the sound chosen by perf_sound_taxo_gps_off (1 or 2; any other value
     * stays silent) and shows the enable-GPS dialog.
     */
    public boolean TestGPS() {

        if (VarApplication.ds_main_settings.getConf("debug_screen", 0) == 1) return true;

        VarApplication.log("--- TestGPS ---");

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
            if (VarApplication.ds_main_settings.getConf("android_exit_nogps", 0) == 1) {
                sendFinishAction(context);
            } else {
                if (VarApplication.perf_sound_taxo_gps_off == 1) {
                    VarApplication.PlaySound(R.raw.dialog_error, false, "TestGPS");
                } else if (VarApplication.perf_sound_taxo_gps_off == 2) {
                    VarApplication.PlaySound(R.raw.g_28, false, "TestGPS");
                }
                showGPSDisabledAlertToUser();
            }
            return false;
        }
        return true;
    }



    /**
     * Opens ActivityChatDialog only while this screen is hidden and switch_alerts is on, passing
     * the text extra on unchanged.
     */
    public void ABR_InfoChatDispetcher(Context _context, Intent intent) {

        if (!isVisible) {
            if (VarApplication.ds_main_settings.getConf("switch_alerts", false)) {
                Intent dispetcherIntent = new Intent(context, ActivityChatDialog.class);
                dispetcherIntent.setClass(getApplicationContext(), ActivityChatDialog.class);
                dispetcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dispetcherIntent.putExtra("text", intent.getStringExtra("text"));
                startActivity(dispetcherIntent);
            }
        }
    }

    public void ABR_InfoTaxometer(Context _context, Intent intent) {
        holderTaxometer.update();
    }

    /**
     * Runs in order: the tariff list is checked, costs are recalculated, then the taxometer
     * reloads tariff data before it redraws.
     */
    public void ABR_TarifLoad(Context _context, Intent intent) {
        VarApplication.checkAddTariff();
        VarApplication.setTariffCost("ABR_TarifLoad");
        holderTaxometer.update_tariff();
        holderTaxometer.update();
    }

    /**
     * After a tariff change, the taxometer and tariff list are refreshed, and parkings are redrawn
     * when they are shown.
     */
    public void ABR_TarifChange(Context _context, Intent intent) {
        holderTaxometer.update_tariff();
        holderTaxometer.update_add();
        holderTaxometer.update();
        holderTarifs.update();

        if (VarApplication.ds_main_settings.getConf("show_map_parkings", false)) {
            holderMap.drawMapParkings();
        }
    }

    /**
     * Refreshes the menu, title and buttons. Free cars are drawn only while visible and with the
     * map enabled; the parking list is refreshed in both cases.
     */
    public void ABR_Park(Context _context, Intent intent) {
        holderMenu.update();
        updateTitle();
        holderButtons.show(false);

        if (isVisible) {
            if (VarApplication.ds_main_settings.getConf("switch_map", true)) {
                holderMap.drawFreeCars();
            }
        }

        holderParks.update();
    }


    /**
     * The view toggled here is btn_navi, so the GPS state shows or hides the navigation button.
     */
    public void ABR_GpsEnable(Context _context, Intent intent) {
        super.ABR_GpsEnable(_context, intent);
        VarApplication.debug_gps("ABR_GpsEnable");
        VarApplication.log("MainActivity ABR_GpsEnable");
        ImageView btn_gps_icon = (ImageView) findViewById(R.id.btn_navi);
        if (btn_gps_icon != null) btn_gps_icon.setVisibility(View.VISIBLE);
    }

    public void ABR_GpsDisable(Context _context, Intent intent) {
        super.ABR_GpsDisable(_context, intent);
        VarApplication.debug_gps("ABR_GpsDisable");
        VarApplication.log("MainActivity ABR_GpsDisable");
        ImageView btn_gps_icon = (ImageView) findViewById(R.id.btn_navi);
        if (btn_gps_icon != null) btn_gps_icon.setVisibility(View.GONE);
    }

    public void ABR_GpsLocation(Context _context, Intent intent) {
        super.ABR_GpsLocation(_context, intent);
        if (holderMap.isShow()) holderMap.drawPosition();
        if (holderGps.isShow()) holderGps.update();
    }

    /**
     * An order status change brings this activity forward if it is hidden. It then closes the
     * online list and redraws the order, the buttons and any open debug panels before updating the
     * notification.
     */
    public void ABR_OrderStatus(Context _context, Intent intent) {
        VarApplication.log("ABR_OrderStatus");
        if (!isVisible) {
           Intent i = new Intent(context, ActivityMain.class);
           i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           startActivity(i);
        }

        if(holderOrdersOnline.isShow()) holderOrdersOnline.hide();

        holderOrder.show("ABR_OrderStatus", false);
        holderButtons.show(false);
        holderButtons.update_order();

        if(holderDebug.isShow()) holderDebug.update();
        if(holderDebugQueue.isShow()) holderDebugQueue.update();

        NotificationService.sendUpdateNotify(context);

    }

    /**
     * After selectedOrder is cleared, the order view is redrawn without a selection.
     */
    public void ABR_CloseSelectedOrder(Context _context, Intent intent) {

        VarApplication.log("ABR_CloseSelectedOrder Message");

        VarApplication.selectedOrder = null;

        holderOrder.show("ABR_CloseSelectedOrder", false);
    }

    /**
     * With alerts and online alerts on and the screen hidden, the order_id extra (0 when absent)
     * is stored in VarApplication.dialogOrderId before ActivityDialog starts. While visible, only
     * the buttons are refreshed.
     */
    public void ABR_Online(Context _context, Intent intent) {
        if (VarApplication.ds_main_settings.getConf("switch_alerts", false)) {
            if (VarApplication.ds_main_settings.getConf("switch_alert_online", false)) {
                if (!isVisible) {
                    VarApplication.log("----------------->>> ABR_Online ++++");

                    VarApplication.dialogOrderId = intent.getIntExtra("order_id", 0);

                    Intent dialog = new Intent(getBaseContext(), ActivityDialog.class);
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialog);
                }
            }
        }

        if (isVisible) {
            updateView();
        }
    }

    /**
     * Shows the stored error title, message and type, such as those ABR_Disconnect writes.
     */
    public void ABR_Message(Context _context, Intent intent) {
        holderError.startError(VarApplication.ds_main_settings.getConf("error_title", ""), VarApplication.ds_main_settings.getConf("error_msg", ""), VarApplication.ds_main_settings.getConf("error_type", 0));

        VarApplication.log("Show Message");
    }

    /**
     * Shows the message extra under the title API with type 1.
     */
    public void ABR_InfoMsg(Context _context, Intent intent) {
        holderError.startError("API", intent.getStringExtra("message"), 1);
    }

    /**
     * Builds a five-item list: four lifetimes and a close entry. timeClickListener maps positions
     * 0 to 3 to 10, 20, 30 and 60 minutes. Position 4 has no case, so picking it just dismisses
     * the list.
     */
    public void clickTimeMenu() {

        try {
            String[] items;
            items = new String[]{ "", "", "", "", ""};

            VarApplication.log("Taxo MAP MARKER TIME selected");

            items[0] = "10 мин";
            items[1] = "20 мин";
            items[2] = "30 мин";
            items[3] = "1 час";
            items[4] = getString(R.string.main_map_close);

            if (subItemsDialogBuilder == null) {
                subItemsDialogBuilder = new AlertDialog.Builder(this);
                subItemsDialogBuilder.setCancelable(true);
            }

            subItemsDialogBuilder.setAdapter(
                    new ArrayAdapter<>(this, android.R.layout.select_dialog_item, items),
                    timeClickListener
            );

            subItemsDialogBuilder.setTitle("Показывать на карте:");
            subItemsAlertDialog = subItemsDialogBuilder.create();
            subItemsAlertDialog.show();

        } catch (Exception e) {
            Log.e("Elletra", "Ooops Taxo Menu selection problem " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Each lifetime rechecks for a GPS fix, since the fix may be lost while the list is open,
     * before it opens the marker text dialog.
     */
    protected DialogInterface.OnClickListener timeClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            System.out.println("markerClickListener" + which);

            switch (which) {
                case 0:
                    if (NotificationService.gpsLastLocation != null) {
                        showMarkerDialog("10");
                    } else {
                        VarApplication.toast_long("GPS координаты не определены");
                    }
                    break;
                case 1:
                    if (NotificationService.gpsLastLocation != null) {
                        showMarkerDialog("20");
                    } else {
                        VarApplication.toast_long("GPS координаты не определены");
                    }
                    break;
                case 2:
                    if (NotificationService.gpsLastLocation != null) {
                        showMarkerDialog("30");
                    } else {
                        VarApplication.toast_long("GPS координаты не определены");
                    }
                    break;
                case 3:
                    if (NotificationService.gpsLastLocation != null) {
                        showMarkerDialog("60");
                    } else {
                        VarApplication.toast_long("GPS координаты не определены");
                    }
                    break;
            }
        }
    };

    /**
     * After the service starts, an unauthorized driver goes to login step 4. An authorized one
     * gets six DCC requests (channels, parkings, zones, tariffs, options and driver data) if a
     * WIFI or MOBILE network is connected and the host resolves; otherwise only the taxometer is
     * shown.
     */
    public void ABR_ServiceStarted(Context _context, Intent intent) {
        super.ABR_ServiceStarted(_context, intent);
        VarApplication.log("!!! Service started");

        if (VarApplication.ds_main_settings.getConf("authorized", 0) == 0) {
            VarApplication.ds_main_settings.saveStr("login_step", 4);
            holderLogin.show("ABR_ServiceStarted");
        } else {
            if (haveNetworkConnection() && isInternetAvailable()) {
                NetworkDCC.api("channels_get", null);
                NetworkDCC.api("parkings_get", null);
                NetworkDCC.api("zones_get", null);
                NetworkDCC.api("tarifs_get", null);
                NetworkDCC.api("option_list", null);
                NetworkDCC.api("driver_get", null);
            } else {
                holderTaxometer.show();
            }
        }

        NotificationService.sendUpdateNotify(context);
    }

    /**
     * The park panel opens only when park_on is 1.
     */
    public void ABR_StartViewPark(Context _context, Intent intent) {
        super.ABR_StartViewPark(_context, intent);

        if (VarApplication.ds_main_settings.getConf("park_on", 0) == 1) {
            holderPark.show();
        }
    }

    public void ABR_BalanceChange(Context _context, Intent intent) {
        super.ABR_BalanceChange(_context, intent);
        holderBalance.update();
    }

    /**
     * Closes the panels first, then passes the position extra to showPosition.
     */
    public void ABR_GeoPosition(Context _context, Intent intent) {
        super.ABR_GeoPosition(_context, intent);
        hideViews();

        holderMap.showPosition(intent.getStringExtra("position"));
    }

    /**
     * A reconnect attempt switches the menu icon to its off state. A toast shows while
     * switch_alert_connect is on, which is the default.
     */
    public void ABR_TryConnect(Context _context, Intent intent) {
        super.ABR_TryConnect(_context, intent);

        btn_menu.setImageResource(R.drawable.driver_menu_off);
        if (VarApplication.ds_main_settings.getConf("switch_alert_connect", true)) {
            VarApplication.toast_short(getString(R.string.connect));
        }
    }

    /**
     * After authorization, the taxometer, menu buttons and map are shown, manual_connect is
     * cleared and the normal menu icon comes back.
     */
    public void ABR_Authorized(Context _context, Intent intent) {
        super.ABR_Authorized(_context, intent);
        holderTaxometer.show();

        showMenuButtons();

        holderMap.show();

        VarApplication.ds_main_settings.saveStr("manual_connect", "0");
        btn_menu.setImageResource(R.drawable.driver_menu);

        VarApplication.log("ActivityMain - ABR_Authorized");
    }

    /**
     * On connect, errors and the socket warning are hidden, error_type is cleared, MENU is set to
     * 1 and sock_authorized is stored as "1"; the next onCreate reads that flag to go straight to
     * startService. The radius is resent using radius_distance, falling back to
     * radius_max_distance and then 0, and chat groups are loaded.
     */
    public void ABR_Connect(Context _context, Intent intent) {
        super.ABR_Connect(_context, intent);

        holderError.hide(false);

        holderGps.sio_hide();

        if (VarApplication.ds_main_settings.getConf("greetingon", 0) == 1) {
            holderTaxometer.updateTicker(VarApplication.ds_main_settings.getConf("greeting", ""));
        }

        VarApplication.log("ActivityMain - ABR_Connect");
        VarApplication.ds_main_settings.saveStr("error_type", 0);
        hideViews();
        VarApplication.MENU = 1;
        holderMenu.update();
        holderButtons.show(false);
        holderButtons.update_order();
        btn_menu.setImageResource(R.drawable.driver_menu);

        if (VarApplication.ds_main_settings.getConf("switch_alert_connect", true)) {
            VarApplication.toast_short(getString(R.string.connected));
        }

        VarApplication.ds_main_settings.saveStr("manual_connect", "0");
        VarApplication.ds_main_settings.saveStr("sock_authorized", "1");

        VarApplication.first_connect = false;

        VarApplication.Play("switch_sound_connect");

        // restore RADIUS
        NotificationService.emit_radius(VarApplication.ds_main_settings.getConf("radius_on", 1), VarApplication.ds_main_settings.getConf("radius_distance", VarApplication.ds_main_settings.getConf("radius_max_distance", 0)));

        NotificationService.sendUpdateNotify(context);
        new AsyncTaskChatGroupsClient().execute();
    }

    /**
     * On disconnect, MENU drops to 0 and sock_authorized to "0". An active order with status_id
     * below 4 is removed with code 15 after the order view is hidden. If an order is still set
     * after that, order_on_disconnect is raised.
     */
    public void ABR_Disconnect(Context _context, Intent intent) {
        super.ABR_Disconnect(_context, intent);
        holderGps.no_connection(0, true);
        VarApplication.log("ActivityMain - ABR_Disconnect");
        VarApplication.ds_main_settings.saveStr("sock_authorized", "0");
        VarApplication.MENU = 0;


        if (VarApplication.lastOrder != null) {
            if (VarApplication.lastOrder.get_data("status_id", 0) < 4) {
                hideAll();
                VarApplication.deleteOrder(VarApplication.lastOrder.get_data("id", 0), 15);
            }
        }
        if (VarApplication.lastOrder != null) {
            VarApplication.order_on_disconnect = true;
        }

        holderMenu.update();
        holderButtons.show(false);
        holderButtons.update_order();

        // If terminate has cleared app_working, the service is stopped and the activity finishes.
        // Otherwise a no-connection error is stored and announced when switch_alert_connect is on,
        // and the disconnect sound plays.
        if (!VarApplication.app_working) {
            stopService(new Intent(context, NotificationService.class));

            back_pressed = System.currentTimeMillis();

            ActivityMain.this.finish();
        } else {
            if (VarApplication.ds_main_settings.getConf("switch_alert_connect", true)) {
                VarApplication.ds_main_settings.saveStr("error_type", "1");
                VarApplication.ds_main_settings.saveStr("error_title", "Внимание");
                VarApplication.ds_main_settings.saveStr("error_msg", "Нет соединения!");
                BaseActivity.sendMessageAction(context);
            } else {
                holderError.hide();
            }

            VarApplication.Play("switch_sound_disconnect");
        }
        // On both paths, the online count, message count, online orders and stock are reset and a
        // park update is sent.
        VarApplication.whoonline_count = "0";
        VarApplication.new_message_count = 0;
        VarApplication.orders_online.clear();
        VarApplication.clearStock();
        BaseActivity.sendParkAction(context);

        NotificationService.sendUpdateNotify(context);
    }


    /**
     * tp is the lifetime in minutes as text, placed unquoted into the timeout field of the
     * payload. The marker is drawn locally at the last GPS position before the payload is sent.
     */
    public void showMarkerDialog(String tp) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon (android.R.drawable.btn_star_big_on);
        alert.setTitle("Добавте текстовую метку");

        final View linearlayout = getLayoutInflater().inflate(R.layout.devmsg, null);

        alert.setView(linearlayout);

        alert.setPositiveButton("Готово", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String markerText = ((EditText)linearlayout.findViewById(R.id.supportInput)).getText().toString();
                holderMap.addMarkerStar(NotificationService.gpsLastLocationLa, NotificationService.gpsLastLocationLo, markerText );

                // escape the text so it stays a single quoted value in the payload
                String escapedText = markerText.replace("\\", "\\\\").replace("\"", "\\\"");
                NotificationService.emit_new_poi("{title:\"" + escapedText + "\",type:0,timeout:" + tp +"}");

                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.create();
        alert.show();
    }

    /**
     * Back closes the first open panel, in this order: profile, tarifs, chat, check, socket,
     * debug, queue debug, online orders, queue, menu, map menu, settings, balance, parks, park,
     * statistics, history. If none is open, a selected order is cleared. Otherwise a first press
     * shows a hint, and a second press within 2000 ms moves the task to the background rather than
     * finishing it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {

            if (keyCode == KeyEvent.KEYCODE_BACK) {

                if (holderProfile != null) {
                    if (holderProfile.isShow()) {
                        holderProfile.hide();
                        return true;
                    }
                }

                if (holderTarifs != null) {
                    if (holderTarifs.isShow()) {
                        holderTarifs.hide();
                        return true;
                    }
                }

                if (holderChat != null) {
                    if (holderChat.isShow()) {
                        holderChat.hide();
                        return true;
                    }
                }

                if (holderCheck != null) {
                    if (holderCheck.isShow()) {
                        holderCheck.hide();
                        return true;
                    }
                }

                if (holderSock != null) {
                    if (holderSock.isShow()) {
                        holderSock.hide();
                        return true;
                    }
                }

                if (holderDebug != null) {
                    if (holderDebug.isShow()) {
                        holderDebug.hide();
                        return true;
                    }
                }

                if (holderDebugQueue != null) {
                    if (holderDebugQueue.isShow()) {
                        holderDebugQueue.hide();
                        return true;
                    }
                }

                if (holderOrdersOnline != null) {
                    if (holderOrdersOnline.isShow()) {
                        holderOrdersOnline.hide();
                        return true;
                    }
                }

                if (holderOrdersQueue != null) {
                    if (holderOrdersQueue.isShow()) {
                        holderOrdersQueue.hide();
                        return true;
                    }
                }

                if (holderMenu != null) {
                    if (holderMenu.isShow()) {
                        holderMenu.hide();
                        return true;
                    }
                }

                if (holderMapMenu != null) {
                    if (holderMapMenu.isShow()) {
                        holderMapMenu.hide();
                        return true;
                    }
                }

                if (holderSettings != null) {
                    if (holderSettings.isShow()) {
                        holderSettings.hide();
                        return true;
                    }
                }

                if (holderBalance != null) {
                    if (holderBalance.isShow()) {
                        holderBalance.hide();
                        return true;
                    }
                }

                if (holderParks != null) {
                    if (holderParks.isShow()) {
                        holderParks.hide();
                        return true;
                    }
                }

                if (holderPark != null) {
                    if (holderPark.isShow()) {
                        holderPark.hide();
                        return true;
                    }
                }

                if (holderHistoryStatistics != null) {
                    if (holderHistoryStatistics.isShow()) {
                        holderHistoryStatistics.hide();
                        return true;
                    }
                }

                if (holderHistory != null) {
                    if (holderHistory.isShow()) {
                        holderHistory.hide();
                        return true;
                    }
                }

                if (VarApplication.selectedOrder != null) {
                    VarApplication.selectedOrder = null;

                    if (isVisible) {
                        updateView();
                    }

                    return true;
                }

                // Example: a press at 10000 ms stores back_pressed. Another press at 11500 ms
                // gives 12000 > 11500, so the task moves back. A press at 12500 ms would show the
                // hint again.
                if (!(back_pressed + 2000 > System.currentTimeMillis())) {
                    showMessage(getString(R.string.main_touch_again));

                    back_pressed = System.currentTimeMillis();
                    return true;
                } else {
                    moveTaskToBack(true);

                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The menu key opens the menu and still falls through to super.onKeyDown.
                holderMenu.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty override with no super call, so no view or fragment state goes into the bundle. A
     * recreated activity rebuilds from settings instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * On each start, navigation is reset to off, preferences are reloaded, and the views, order
     * and online list are refreshed. Then the optional GPS, mock-location and battery checks run.
     */
    @Override
    protected void onStart() {
        super.onStart();
        VarApplication.log("--> ActivityMain :: onStart()");
        VarApplication.gps_log("--> ActivityMain :: onStart()");

        // Listen for changes to shared preferences.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // navi is stored as "0" and NAVI set to 0, so updateView below picks the idle navigation
        // icon.
        VarApplication.ds_main_settings.saveStr("navi", "0");
        VarApplication.NAVI = 0;

        btn_navi.setImageResource(R.drawable.driver_navi);

        getPrefs("onStart()");

        updateView();

        holderOrder.show("onStart()", false);

        holderOrdersOnline.update(holderOrdersOnline.last_tab);

        if (VarApplication.ds_main_settings.getConf("autotestgps", "0").equals("1")) {
            TestGPS();
        }

        // The mock dialog appears only when gps_is_mock is "1" and the device reports mock
        // settings as on.
        if (VarApplication.ds_main_settings.getConf("gps_is_mock", "0").equals("1")) {

            if (Utils.isMockSettingsON(context)) {
                VarApplication.debug_tax("GPS IS FAKE");

                showGPSMockAlertToUser();
            }
        }

        check_battery();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VarApplication.gps_log("--> ActivityMain :: onResume()");
        // isVisible is raised before the map resumes; a failure in the map holder is caught and
        // printed.
        isVisible = true;

        try {

            if (holderMap != null) {
                holderMap.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The timer is cancelled and its reference nulled, so a later onCreate can create a new one.
     * The map holder's view is released before super.
     */
    @Override
    protected void onDestroy() {
        VarApplication.gps_log("--> ActivityMain :: onDestroy()");
        isVisible = false;
        if (VarApplication.main_timer != null) {
            VarApplication.main_timer.cancel();
            VarApplication.main_timer = null;
        }

        try {
            if (holderMap != null) {
                holderMap.onDestroyView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        VarApplication.gps_log("--> ActivityMain :: onPause()");
        super.onPause();
        // Visibility is cleared after super.onPause, and the map holder is paused in a guarded
        // block.
        isVisible = false;

        try {
            if (holderMap != null) {
                holderMap .onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        VarApplication.gps_log("--> ActivityMain :: onStop()");
        // Matches the registration in onStart.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
        isVisible = false;
    }

    /**
     * TimerTask runs on the Timer's own thread. Posting to the UI thread lets Timer_Tick touch
     * views.
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Checks fine location only; coarse location is not checked here.
     */
    private boolean checkLocPermissions() {
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * If a rationale is due, the driver is sent to login step 1. Otherwise fine location is
     * requested under code 34.
     */
    private void requestLocPermissions() {

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            VarApplication.log("Displaying permission rationale to provide additional context.");

            VarApplication.ds_main_settings.saveStr("login_step", 1);
            holderLogin.show("requestLocPermissions");
        } else {
            VarApplication.log("Requesting permission");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * After a configuration change, button sizes are reset, cars are cleared, map settings are
     * reapplied and the taxometer is shown again. The radius is resent only while connected (MENU
     * 1), with the same fallbacks as in ABR_Connect.
     */
    @Override
    public void ABR_Config_Change(Context _context, Intent intent) {
        holderButtons.set_buttons_size();
        holderMap.ClearCars();
        load_settings();
        holderTaxometer.show();
        holderButtons.show(false);
        if (VarApplication.MENU == 1) {
            NotificationService.emit_radius(VarApplication.ds_main_settings.getConf("radius_on", 1), VarApplication.ds_main_settings.getConf("radius_distance", VarApplication.ds_main_settings.getConf("radius_max_distance", 0)));
        }
        holderTaxometer.config_change();
    }

    public void ABR_UpdateLogs(Context _context, Intent intent) {
        if (holderLogs.isShow()) {
            holderLogs.update();
        }
    }

    /**
     * The chat list is refreshed first. A popup with the last message appears only when the chat
     * is closed, the intent asks for it and switch_show_chat_messages is on (default true).
     */
    public void ABR_UpdateChat(Context _context, Intent intent) {
        try {
            holderChat.update();

            boolean show_last_msg = intent.getBooleanExtra("show_last_msg", false);

            if (!holderChat.isShow()) {
                if (show_last_msg) {
                    if (VarApplication.ds_main_settings.getConf("switch_show_chat_messages", true)) {
                        holderChatMsg.show();
                    }
                }
            }

            updateTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it acts on the holders from the most recent initViews and throws if initViews has
     * not run. The map, taxometer, zones, order, buttons, check, error, tech view, map menu and
     * settings holders are not touched here.
     */
    public static void hideViews() {
        holderMenu.hide(false);
        holderProfile.hide(false);
        holderChat.hide(false, true);
        holderSock.hide(false);
        holderDebug.hide(false);
        holderDebugQueue.hide(false);
        holderPark.hide(false);
        holderParks.hide(false);
        holderBalance.hide(false);
        holderOrdersQueue.hide(false);
        holderOrdersOnline.hide(false);
        holderHistory.hide(false);
        holderHistoryStatistics.hide(false);
        holderCars.hide(false);
        holderLogs.hide(false);
        holderWeb.hide(false);
        holderChatMsg.hide(false);
        holderLogin.hide(false);
        holderTrack.hide(false);
        holderTarifs.hide(false);
        holderTariffs.hide(false);
        holderGps.hide(false);

        VarApplication.ds_main_settings.getConf("error_type", 0);
    }

    /**
     * Sends the same six DCC requests as ABR_ServiceStarted, without its authorization and network
     * checks.
     */
    public void ABR_NeedLogin(Context _context, Intent intent) {

        NetworkDCC.api("channels_get", null);
        NetworkDCC.api("parkings_get", null);
        NetworkDCC.api("zones_get", null);
        NetworkDCC.api("tarifs_get", null);
        NetworkDCC.api("option_list", null);
        NetworkDCC.api("driver_get", null);
    }

    public void ABR_Finish(Context _context, Intent intent) {
        VarApplication.log("ABR_Finish");

        terminate();
    }

    /**
     * The button is hidden first, and only the wait and wait_photo states show it again. check
     * deletes the stored photo. no_answer and fail show the same failed text in red. ok hides the
     * banner and the tech view. Any other value leaves the banner text and visibility as they
     * were.
     */
    public void ABR_TechState(Context _context, Intent intent) {
        VarApplication.log("ABR_TechState");

        btn_tech.setVisibility(View.GONE);

        String tech_state = VarApplication.ds_main_settings.getConf("tech_state", "ok");

        switch (tech_state) {
            case "check":
                lay_tech.setVisibility(View.VISIBLE);
                holderTechView.deletePhoto();

                text_tech.setText("Ожидается проверка фото-отчёта");
                text_tech.setBackgroundColor(getResources().getColor(R.color.pink));
                break;
            case "wait":
                text_tech.setText("Требуется фото-отчёт");
                lay_tech.setVisibility(View.VISIBLE);
                text_tech.setBackgroundColor(getResources().getColor(R.color.green2));
                btn_tech.setVisibility(View.VISIBLE);

                break;
            case "no_answer":
                text_tech.setText("Фото-отчёт не пройден");
                lay_tech.setVisibility(View.VISIBLE);
                text_tech.setBackgroundColor(getResources().getColor(R.color.red));

                break;
            case "fail":
                text_tech.setText("Фото-отчёт не пройден");
                lay_tech.setVisibility(View.VISIBLE);
                text_tech.setBackgroundColor(getResources().getColor(R.color.red));

                break;
            case "wait_photo":
                lay_tech.setVisibility(View.VISIBLE);
                text_tech.setText("Требуется фото-отчёт");
                text_tech.setBackgroundColor(getResources().getColor(R.color.d_blue));
                btn_tech.setVisibility(View.VISIBLE);
                break;
            case "ok":
                lay_tech.setVisibility(View.GONE);
                holderTechView.hide();
                break;
            case "wait_office":
                lay_tech.setVisibility(View.VISIBLE);
                text_tech.setText("Ждём на офисе");
                text_tech.setBackgroundColor(getResources().getColor(R.color.orange));
                break;
        }
    }

    /**
     * Car selection: the queue id and MENU are reset, the menu icon switches off, online and
     * queued orders and stock are cleared, and then the car list opens.
     */
    public void ABR_NeedCarSelect(Context _context, Intent intent) {

        VarApplication.inQueueID = 0;
        VarApplication.MENU = 0;
        btn_menu.setImageResource(R.drawable.driver_menu_off);
        VarApplication.orders_online.clear();
        VarApplication.orders_queue.clear();
        VarApplication.clearStock();
        holderCars.show();
        BaseActivity.sendParkAction(context);

    }

    /**
     * When driver data arrives, the cars, currency, taxometer and menu buttons are refreshed and
     * the update notice is hidden. If not connected (MENU is not 1), the service and the socket
     * connection are started.
     */
    public void ABR_DriverGet(Context _context, Intent intent) {
        VarApplication.log("!!! ABR_DriverGet");

        holderCars.update();
        holderTaxometer.update_currency();
        holderTaxometer.show();
        showMenuButtons();
        textNeedUpdate.setVisibility(View.GONE);

        if (VarApplication.MENU != 1) {
            startService();
            NotificationService.StartSIO();
        }
    }

    /**
     * Stores the jtarif and tariff extras. my_tariffs is built only when it is empty.
     */
    public void ABR_InfoMytarif(Context _context, Intent intent) {
        VarApplication.ds_main_settings.saveStr("my_tariffs_ids", intent.getStringExtra("jtarif"));
        VarApplication.ds_main_settings.saveStr("my_tariff", intent.getStringExtra("tariff"));
        if (VarApplication.my_tariffs.size() == 0) VarApplication.initMyTariffs();
    }

    /**
     * Asks for an FCM token only when none is stored; the result arrives later in the listener. On
     * failure nothing is saved, so the next first-setup pass asks again.
     */
    public void getToken() {
        if (VarApplication.ds_main_settings.getConf("token", "").length() == 0) {

            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("BASE", "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();

                            VarApplication.ds_main_settings.saveStr("token", token);
                            VarApplication.log("TOKEN: " + token);
                        }
                    });
        }
    }


    /**
     * call_to is parsed as the whole URI, so it must already carry the tel: scheme that
     * ACTION_CALL expects. The call needs CALL_PHONE, and a grant of that permission in
     * onRequestPermissionsResult leads here.
     */
    public void make_call(){
        String phoneNumber = VarApplication.call_to;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
