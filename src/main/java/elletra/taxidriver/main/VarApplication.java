package elletra.taxidriver.main;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONArray;
import org.osmdroid.util.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;

import elletra.economk.viewer.R;
import elletra.taxidriver.db.DataSourceBalance;
import elletra.taxidriver.db.DataSourceGPSPoints;
import elletra.taxidriver.db.DataSourceGPSTrack;
import elletra.taxidriver.db.DataSourceList;
import elletra.taxidriver.db.DataSourceMainSettings;
import elletra.taxidriver.db.DataSourceObject;
import elletra.taxidriver.db.DataSourceParks;
import elletra.taxidriver.db.DataSourceTariffAdd;
import elletra.taxidriver.db.DataSourceTariffCost;
import elletra.taxidriver.db.DataSourceTariffList;
import elletra.taxidriver.db.DataSourceZones;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;
import elletra.taxidriver.objects.ObjectChannel;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectOption;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.objects.ObjectTarifAdd;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.objects.ObjectZone;

/**
 * App-wide state and helpers. The process's Application: onCreate opens the settings and the other
 * stores before any activity or service starts. The static context is left for ActivityMain's
 * one-time setup, which runs only while it is still null.
 */
public class VarApplication extends Application {

	// ---- process ----
	public static Context context;
	public static String api_host;
	public static String api_id;
	public static String api_key;
	public static String appPackageName;
	public static String MainVer = "";
	public static String MainMANUFACTURER = Build.MANUFACTURER;
	public static String MainMODEL = Build.MODEL;
	public static boolean app_working = true;
	public static boolean first_connect = true;
	public static Timer main_timer;
	public static int MENU = 0;
	public static int NAVI = 0;
	public static int SERVER = 0;
	public static int new_message_count = 0;
	public static String whoonline_count = "0";
	public static boolean update_now = false;
	public static String update_msg = "";
	public static int perf_sound_taxo_gps_off = 1;
	public static boolean show_tarif = true;
	public static String call_to = "";
	public static int dialogOrderId = 0;
	public static boolean order_on_disconnect = false;
	public static Bitmap car_red;
	public static Bitmap car_blue;
	public static Bitmap car_yellow;
	public static Bitmap car_green;

	// ---- settings and stores ----
	public static Map<String, String> conf = Collections.synchronizedMap(new HashMap<String, String>());
	public static DataSourceMainSettings ds_main_settings;
	public static DataSourceObject ds_objects;
	public static DataSourceTariffList ds_tarif;
	public static DataSourceTariffCost ds_tarif_cost;
	public static DataSourceTariffAdd ds_tarif_add;
	public static DataSourceGPSTrack ds_track;
	public static DataSourceGPSPoints ds_tracker;
	public static DataSourceBalance ds_balance;
	public static DataSourceList ds_list;
	public static DataSourceParks ds_parks;
	public static DataSourceZones ds_zones;

	// ---- orders ----
	public static ObjectModel lastOrder;
	public static ObjectModel selectedOrder;
	public static Map<Integer, ObjectModel> orders_online = new ConcurrentSkipListMap<Integer, ObjectModel>();
	public static Map<Integer, ObjectModel> orders_ontime = new ConcurrentSkipListMap<Integer, ObjectModel>();
	public static Map<Integer, ObjectModel> orders_queue = new ConcurrentSkipListMap<Integer, ObjectModel>();
	public static int inQueueID = 0;
	public static int inStatus = 0;
	public static boolean show_btn_arrive = false;
	public static boolean show_btn_arrive_by_time = false;
	public static boolean show_btn_no_client = false;
	public static boolean show_btn_no_client_by_time = false;
	public static boolean show_btn_robo1 = false;
	public static boolean show_btn_robo1_by_time = false;
	public static boolean show_btn_robo2 = false;
	public static boolean show_btn_robo2_by_time = false;

	// ---- tracks and receipt ----
	public static ObjectGPSTrack current_track;
	public static ObjectGPSTrack summary_track;
	public static ObjectGPSTrack check_track;
	public static ObjectModel check_order;
	public static List<GeoPoint> location_points = new ArrayList<GeoPoint>();
	public static List<GeoPoint> location_track = new ArrayList<GeoPoint>();

	// ---- tariffs and options ----
	public static ArrayList<ObjectTarif> all_tariffs;
	public static ArrayList<ObjectTarif> my_tariffs = new ArrayList<ObjectTarif>();
	public static String[] my_tariffs_ids;
	public static ObjectTarif my_tariff;
	public static ObjectTarif current_tariff;
	public static ObjectTarifCost current_tariff_cost;
	public static ArrayList<ObjectTarifAdd> add_tariffs;
	public static ObjectTarifAdd current_tariff_add;
	public static boolean ignore_gorod = false;
	public static ArrayList<ObjectOption> options = new ArrayList<ObjectOption>();
	public static ArrayList<ObjectOption> my_options;
	public static String[] my_options_ids;

	// ---- parks, zones, cities ----
	public static ArrayList<ObjectPark> all_parks;
	public static ArrayList<ObjectPark> current_parks;
	public static ObjectPark current_park;
	public static ObjectPark last_park;
	public static ObjectPark temp_park;
	public static ArrayList<ObjectZone> all_zones;
	public static Vector<ObjectZone> order_zones = new Vector<ObjectZone>();
	public static ObjectZone current_zone;
	public static int gps_park_id = 0;
	public static int gps_city_id = 0;
	public static ArrayList<ObjectModel> cities = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> array_cars = new ArrayList<ObjectModel>();

	// ---- driver data ----
	public static ArrayList<ObjectModel> actionsList = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> penaltyList = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> causeList = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectCar> carList = new ArrayList<ObjectCar>();
	public static ArrayList<ObjectChannel> chList = new ArrayList<ObjectChannel>();
	public static ArrayList<ObjectModel> showHistory = new ArrayList<ObjectModel>();
	public static String showHistoryText = "";
	public static ArrayList<ObjectHistoryStatistics> showHistoryStatistics = new ArrayList<ObjectHistoryStatistics>();

	// ---- chat ----
	public static ArrayList<ObjectModel> chatGroups = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> chat_groups = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> chatMessages = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> chat_messages = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> chatClients = new ArrayList<ObjectModel>();
	public static ArrayList<ObjectModel> chatFixedMessages = new ArrayList<ObjectModel>();

	// ---- link counters and the in-app log ----
	public static ArrayList<String> array_logs = new ArrayList<String>();
	public static long sock_rx = 0;
	public static long sock_tx = 0;
	public static int cmd_count_rx = 0;
	public static int cmd_count_tx = 0;
	public static long cmd_last_rx = 0;
	public static int sock_connect_count = 0;
	public static int url_count = 0;
	public static int url_errors = 0;

	/** Lines kept in array_logs; older ones are dropped. */
	private static final int LOG_LINES = 500;
	private static boolean logs_update_pending = false;

	@Override
	public void onCreate() {
		super.onCreate();
		logs_update_pending = false;

		api_host = getString(R.string.api_host);
		api_id = getString(R.string.api_id);
		api_key = getString(R.string.api_key);
		MainVer = LibHelper.getAppVersion(this);

		ds_main_settings = new DataSourceMainSettings(this);
		ds_main_settings.open();
		ds_main_settings.loadAll();

		ds_objects = new DataSourceObject(this);
		ds_objects.open();
		ds_tarif = new DataSourceTariffList(this);
		ds_tarif.open();
		ds_tarif_cost = new DataSourceTariffCost(this);
		ds_tarif_cost.open();
		ds_tarif_add = new DataSourceTariffAdd(this);
		ds_tarif_add.open();
		ds_track = new DataSourceGPSTrack(this);
		ds_track.open();
		ds_tracker = new DataSourceGPSPoints(this);
		ds_tracker.open();
		ds_balance = new DataSourceBalance(this);
		ds_balance.open();
		ds_list = new DataSourceList(this);
		ds_list.open();
		ds_parks = new DataSourceParks(this);
		ds_parks.open();
		ds_zones = new DataSourceZones(this);
		ds_zones.open();

		log("VarApplication :: onCreate " + MainVer);
	}

	/************************** Logs ****************************/

	public static void log(String text) {
		addLog("Elletra", "", text);
	}

	public static void gps_log(String text) {
		addLog("Elletra GPS", "GPS: ", text);
	}

	public static void log_tar(String text) {
		addLog("Elletra TAR", "TAR: ", text);
	}

	public static void debug_sio(String text) {
		addLog("Elletra SIO", "SIO: ", text);
	}

	public static void debug_tax(String text) {
		addLog("Elletra TAX", "TAX: ", text);
	}

	public static void debug_gps(String text) {
		addLog("Elletra GPS", "GPS: ", text);
	}

	/**
	 * Writes to logcat and appends a timed line to array_logs. The list is bound to HolderLogs'
	 * adapter, so it is changed only on the main thread, after which the log panel is told.
	 */
	private static void addLog(String tag, String prefix, String text) {
		Log.d(tag, String.valueOf(text));
		final String line = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + " " + prefix + text;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				array_logs.add(line);
				while (array_logs.size() > LOG_LINES) {
					array_logs.remove(0);
				}
				// One refresh of the log panel for a burst of lines.
				if (context != null && !logs_update_pending) {
					logs_update_pending = true;
					mainHandler().post(new Runnable() {
						@Override
						public void run() {
							logs_update_pending = false;
							BaseActivity.sendUpdateLogs(context);
						}
					});
				}
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler().post(r);
	}

	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/************************** Toasts, sounds, speech ****************************/

	public static void toast_short(String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public static void toast_long(String text) {
		toast(text, Toast.LENGTH_LONG);
	}

	private static void toast(final String text, final int length) {
		log("TOAST: " + text);
		if (context == null) return;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, length).show();
			}
		});
	}

	/**
	 * Plays a raw sound once (or looped); the player is released when it completes. The tag names
	 * the caller in the log.
	 */
	public static void PlaySound(int resId, boolean loop, String tag) {
		log("PlaySound " + resId + " from " + tag);
		if (context == null) return;
		MediaPlayer mp = MediaPlayer.create(context, resId);
		if (mp == null) {
			log("PlaySound: the sound could not be opened");
			return;
		}
		mp.setLooping(loop);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}

	/**
	 * Plays the sound of a sound switch ("switch_sound_connect", "switch_sound_disconnect") when
	 * that switch is on.
	 */
	public static void Play(String settingKey) {
		if (!ds_main_settings.getConf(settingKey, true)) return;
		switch (settingKey) {
			case "switch_sound_connect":
				PlaySound(R.raw.g_47, false, settingKey);
				break;
			case "switch_sound_disconnect":
				PlaySound(R.raw.filter, false, settingKey);
				break;
			default:
				log("Play: no sound for " + settingKey);
				break;
		}
	}

	/**
	 * Speaks the text through the service's text-to-speech engine once it is there.
	 */
	public static void Say(String text) {
		log("SAY: " + text);
		if (NotificationService.mTTS != null) {
			NotificationService.mTTS.speak(text, TextToSpeech.QUEUE_ADD, null);
		}
	}

	/**
	 * The launcher icon of the app, shown as the logo on the login panel.
	 */
	public static int getIcon() {
		return context.getApplicationInfo().icon;
	}

	/************************** Tariffs ****************************/

	/**
	 * Picks the cost row of current_tariff for where the car is: inside a sector (gps_park_id > 0)
	 * and not switched to out of town, the sector's own row, else the city row (park 0); out of
	 * town, the intercity row (park -1). Without such a row the tariff's default row, or its first,
	 * is taken. The screens are told (ABR_TarifChange).
	 */
	public static void setTariffCost(String tag) {
		if (current_tariff == null) {
			log_tar("setTariffCost(" + tag + "): no tariff");
			return;
		}
		List<ObjectTarifCost> costs = ds_tarif_cost.getAllCostByTarif(current_tariff.getTarif_id());
		if (costs.isEmpty()) {
			log_tar("setTariffCost(" + tag + "): no costs for tariff " + current_tariff.getTarif_id());
			current_tariff_cost = null;
			return;
		}
		ObjectTarifCost found = null;
		if (gps_park_id > 0 && !ignore_gorod) {
			found = findCost(costs, gps_park_id);
			if (found == null) found = findCost(costs, 0);
		} else {
			found = findCost(costs, -1);
		}
		if (found == null) {
			for (ObjectTarifCost c : costs) {
				if (c.getDef() == 1) {
					found = c;
					break;
				}
			}
		}
		if (found == null) found = costs.get(0);
		current_tariff_cost = found;
		log_tar("setTariffCost(" + tag + "): tariff " + current_tariff.getTarif_id() + " park " + found.getPark_id() + " cost " + found.getId());
		// The screens learn of every change here: the meter's tariff, prices and surcharge.
		BaseActivity.sendTarifChange(context);
	}

	private static ObjectTarifCost findCost(List<ObjectTarifCost> costs, int park_id) {
		for (ObjectTarifCost c : costs) {
			if (c.getPark_id() == park_id) return c;
		}
		return null;
	}

	/**
	 * Switches each time-window surcharge on while the clock is inside its window (windows may run
	 * past midnight, e.g. 2200-0600) and keeps the active one of the current tariff in
	 * current_tariff_add. When anything changed, the tariff cost is picked again.
	 */
	public static void checkAddTariff() {
		if (add_tariffs == null) return;
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
		boolean changed = false;
		ObjectTarifAdd active = null;
		for (ObjectTarifAdd add : add_tariffs) {
			int start = hhmm(add.getStart_time());
			int end = hhmm(add.getEnd_time());
			boolean on = start <= end ? (now >= start && now < end) : (now >= start || now < end);
			if (on != add.get_active()) {
				add.set_active(on);
				changed = true;
			}
			if (on && active == null && current_tariff != null && add.getTariff_id() == current_tariff.getTarif_id()) {
				active = add;
			}
		}
		if (active != current_tariff_add) changed = true;
		current_tariff_add = active;
		if (changed) {
			log_tar("checkAddTariff: " + (active == null ? "нет" : active.getDescritption()));
			setTariffCost("checkAddTariff");
		}
	}

	/**
	 * Time text as a number HHMM: "08:30", "0830" and "830" give 830, "08:30:00" gives 830.
	 */
	private static int hhmm(String time) {
		if (time == null) return 0;
		String t = time.trim();
		if (t.indexOf(' ') >= 0) t = t.substring(t.lastIndexOf(' ') + 1);
		try {
			if (t.contains(":")) {
				String[] p = t.split(":");
				return Integer.parseInt(p[0]) * 100 + Integer.parseInt(p[1]);
			}
			return Integer.parseInt(t);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Builds my_tariffs from the stored "my_tariffs_ids" ("2-5-7") and my_tariff from "my_tariff",
	 * falling back to the first of mine; all_tariffs is the whole stored list.
	 */
	public static void initMyTariffs() {
		all_tariffs = ds_tarif.getAllTarif();
		my_tariffs_ids = ds_main_settings.getConf("my_tariffs_ids", "").split("-");
		my_tariffs.clear();
		for (String id : my_tariffs_ids) {
			try {
				ObjectTarif t = ds_tarif.getTarif(Integer.parseInt(id.trim()));
				if (t != null) my_tariffs.add(t);
			} catch (NumberFormatException e) {
				// not an id
			}
		}
		my_tariff = ds_tarif.getTarif(ds_main_settings.getConf("my_tariff", 0));
		if (my_tariff == null && my_tariffs.size() > 0) my_tariff = my_tariffs.get(0);
		log_tar("initMyTariffs: " + my_tariffs.size());
	}

	/**
	 * my_options = the options whose ids are in the stored "my_options_ids" ("1-4").
	 */
	public static void set_my_options() {
		my_options_ids = ds_main_settings.getConf("my_options_ids", "").split("-");
		ArrayList<ObjectOption> mine = new ArrayList<ObjectOption>();
		for (ObjectOption o : options) {
			for (String id : my_options_ids) {
				if (id.equals("" + o.getId())) {
					mine.add(o);
					break;
				}
			}
		}
		my_options = mine;
	}

	/************************** Cities, parks, driver data ****************************/

	/**
	 * Name of a city from the driver's cities, or "" when it is not known.
	 */
	public static String getCityName(int cityId) {
		for (ObjectModel city : cities) {
			if (city.get_data("id", 0) == cityId) return city.get_data("name", "");
		}
		if (String.valueOf(cityId).equals(ds_main_settings.getConf("city_id", ""))) {
			return ds_main_settings.getConf("city_name", "");
		}
		return "";
	}

	public static ArrayList<ObjectPark> getCityParks(int cityId) {
		return ds_parks.getCityParks(cityId);
	}

	/**
	 * Title of the open park: its name with the car's place in its queue, or the queue length.
	 */
	public static String getYourPosition() {
		if (temp_park == null) return "";
		String name = temp_park.getName();
		try {
			JSONArray arr = new JSONArray(temp_park.getStock());
			String car_id = ds_main_settings.getConf("car_id", "0");
			for (int i = 0; i < arr.length(); i++) {
				if (arr.getJSONObject(i).opt("i") != null && arr.getJSONObject(i).get("i").toString().equals(car_id)) {
					return name + " - Вы " + (i + 1) + " из " + arr.length();
				}
			}
			return name + " - в очереди " + arr.length();
		} catch (Exception e) {
			return name;
		}
	}

	/**
	 * Promotion of an order, from the driver's actions list; null when unknown.
	 */
	public static ObjectModel getAction(int actionId) {
		for (ObjectModel a : actionsList) {
			if (a.get_data("id", 0) == actionId) return a;
		}
		return null;
	}

	/************************** Orders and parks state ****************************/

	/**
	 * Removes an order from the online, on-time and queue lists (and its stored queue copy). Code
	 * 14 is the driver's own accept or refuse; code 15, the link lost, also drops it as the
	 * current order.
	 */
	public static void deleteOrder(int orderId, int code) {
		log("deleteOrder " + orderId + " code " + code);
		removeOrder(orders_online, orderId);
		removeOrder(orders_ontime, orderId);
		ObjectModel queued = removeOrder(orders_queue, orderId);
		if (queued != null) ds_objects.deleteObject("orders_queue", queued);
		if (code == 15 && lastOrder != null && lastOrder.get_data("id", 0) == orderId) {
			ds_objects.deleteObject("last_order", lastOrder);
			ds_main_settings.saveStr("last_order_id", 0);
			ds_main_settings.saveStr("last_order_status_id", 0);
			lastOrder = null;
		}
		if (selectedOrder != null && selectedOrder.get_data("id", 0) == orderId && code == 15) {
			selectedOrder = null;
		}
	}

	private static ObjectModel removeOrder(Map<Integer, ObjectModel> orders, int orderId) {
		ObjectModel removed = null;
		Iterator<Map.Entry<Integer, ObjectModel>> it = orders.entrySet().iterator();
		while (it.hasNext()) {
			ObjectModel o = it.next().getValue();
			if (o.get_data("id", 0) == orderId) {
				removed = o;
				it.remove();
			}
		}
		return removed;
	}

	/**
	 * Clears the per-order button state once a ride is over, so the next order starts fresh.
	 */
	public static void free_ride() {
		free_ride(true);
	}

	/**
	 * stop_meter false: the order ends while the meter runs another trip (a street fare), which runs on.
	 */
	public static void free_ride(boolean stop_meter) {
		// The end of the order stops the meter, whose receipt then carries the order.
		if (stop_meter) NotificationService.TAXO_Stop();
		show_btn_arrive = false;
		show_btn_arrive_by_time = false;
		show_btn_no_client = false;
		show_btn_no_client_by_time = false;
		show_btn_robo1 = false;
		show_btn_robo1_by_time = false;
		show_btn_robo2 = false;
		show_btn_robo2_by_time = false;
		ds_main_settings.saveStr("action_say", 0);
	}

	/**
	 * Empties the queues (stock) and counters of every park, in memory and in the parks table.
	 */
	public static void clearStock() {
		ArrayList<ObjectPark> stored = ds_parks.getAllParks();
		for (ObjectPark p : stored) {
			p.setStock("");
			p.setCounter(0);
			ds_parks.updatePark(p);
		}
		clearStock(all_parks);
		clearStock(current_parks);
		if (temp_park != null) {
			temp_park.setStock("");
			temp_park.setCounter(0);
		}
	}

	private static void clearStock(ArrayList<ObjectPark> parks) {
		if (parks == null) return;
		for (ObjectPark p : parks) {
			p.setStock("");
			p.setCounter(0);
		}
	}

	/************************** Chat ****************************/

	/**
	 * Empties the chat lists before the groups, their clients and messages are loaded again.
	 */
	public static void initChatGroups() {
		chatClients.clear();
		chatMessages.clear();
		chatGroups.clear();
	}

	/**
	 * Refills chat_messages, the list the chat adapter is bound to, with the messages of one group
	 * in the order they came; with newest_first the newest comes first.
	 */
	public static void refreshChatMessages(String groupId, boolean newest_first) {
		chat_messages.clear();
		for (ObjectModel m : chatMessages) {
			if (m.get_data("group_id", "").equals(groupId)) {
				if (newest_first) chat_messages.add(0, m);
				else chat_messages.add(m);
			}
		}
	}

	/**
	 * Keeps one pinned message per group: a new one replaces the group's old one.
	 */
	public static void addFixedMessage(ObjectModel model) {
		for (int i = 0; i < chatFixedMessages.size(); i++) {
			if (chatFixedMessages.get(i).get_data("group_id", 0) == model.get_data("group_id", 0)) {
				chatFixedMessages.set(i, model);
				return;
			}
		}
		chatFixedMessages.add(model);
	}

	/**
	 * First element whose key holds the value (compared without case with ignoreCase); null when
	 * none does.
	 */
	public static ObjectModel getModelBy(ArrayList<ObjectModel> list, String key, String value, boolean ignoreCase) {
		for (ObjectModel m : list) {
			String v = m.get_data(key, "");
			if (ignoreCase ? v.equalsIgnoreCase(value) : v.equals(value)) return m;
		}
		return null;
	}

	/**
	 * Replaces every element whose key holds the value with the model.
	 */
	public static void setModelBy(ArrayList<ObjectModel> list, String key, String value, ObjectModel model) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).get_data(key, "").equals(value)) {
				list.set(i, model);
			}
		}
	}
}
