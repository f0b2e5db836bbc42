/*
 * Gives each screen a custom title bar and a single in-app broadcast channel. onCreate requests
 * the title feature, stores the application context in the static appContext and registers one
 * receiver for every action in ACTIONS; onDestroy unregisters it. The static senders build an
 * intent for an action, restrict it to the app's package and broadcast it, using appContext when
 * no context is given. dispatch maps each action string to its ABR_ method. Subclasses override
 * the ABR_ methods they need; the base versions refresh the title, show a toast, finish the screen
 * or do nothing.
 */
package elletra.taxidriver.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import elletra.economk.viewer.R;
import elletra.taxidriver.network.NotificationService;

/**
 * Base of the app's screens: the custom title bar, and one broadcast receiver that hands each app
 * action to the ABR_&lt;Name&gt;(Context, Intent) handler of the same name. The receiver lives from
 * onCreate to onDestroy, so handlers also run while the screen is in the background. The static
 * send* methods broadcast those actions, with the extras the handlers read.
 */
public class BaseActivity extends Activity {
	/**
	 * The application context, not the activity; it is set in onCreate.
	 */
	protected Context context;
	/**
	 * Set to this in onCreate.
	 */
	protected BaseActivity activity;
	/**
	 * Created in startReceiver and unregistered in onDestroy; both calls use this same instance.
	 */
	private BroadcastReceiver receiver;
	/** Application context kept for the static helpers, in case VarApplication.context is not set yet. */
	private static Context appContext;

	/**
	 * Every action string starts with this prefix; for example, FINISH_ACTION is the prefix
	 * followed by Finish.
	 */
	private static final String PREFIX = "elletra.taxidriver.action.";
	public static final String FINISH_ACTION = PREFIX + "Finish";
	private static final String INFO_MSG_ACTION = PREFIX + "InfoMsg";
	private static final String ORDER_STATUS_ACTION = PREFIX + "OrderStatus";
	private static final String CLOSE_SELECTED_ORDER_ACTION = PREFIX + "CloseSelectedOrder";
	private static final String HIDE_ALL_ACTION = PREFIX + "HideAll";
	private static final String UPDATE_ACTION = PREFIX + "Update";
	private static final String UPDATE_ORDERS_ONLINE_ACTION = PREFIX + "Update_Orders_Online";
	private static final String UPDATE_ORDERS_QUEUE_ACTION = PREFIX + "Update_Orders_Queue";
	private static final String CONFIG_CHANGE_ACTION = PREFIX + "Config_Change";
	private static final String TECH_STATE_ACTION = PREFIX + "TechState";
	private static final String GEO_POSITION_ACTION = PREFIX + "GeoPosition";
	private static final String TARIF_LOAD_ACTION = PREFIX + "TarifLoad";
	private static final String TARIF_CHANGE_ACTION = PREFIX + "TarifChange";
	private static final String NEED_LOGIN_ACTION = PREFIX + "NeedLogin";
	private static final String BALANCE_CHANGE_ACTION = PREFIX + "BalanceChange";
	private static final String DRIVER_GET_ACTION = PREFIX + "DriverGet";
	private static final String PING_ACTION = PREFIX + "Ping";
	private static final String MESSAGE_ACTION = PREFIX + "Message";
	private static final String PARK_ACTION = PREFIX + "Park";
	private static final String START_VIEW_PARK_ACTION = PREFIX + "StartViewPark";
	private static final String UPDATE_CHAT_ACTION = PREFIX + "UpdateChat";
	private static final String AUTHORIZED_ACTION = PREFIX + "Authorized";
	private static final String CONNECTION_ERROR_ACTION = PREFIX + "ConnectionError";
	private static final String DETECT_ACTION = PREFIX + "Detect";
	private static final String DRIVER_CODE_ACTION = PREFIX + "DriverCode";
	private static final String ADD_CAR_ACTION = PREFIX + "AddCar";
	private static final String UPDATE_ZONES_ACTION = PREFIX + "UpdateZones";
	private static final String HISTORY_CHANGE_ACTION = PREFIX + "HistoryChange";
	private static final String HISTORY_STATISTICS_CHANGE_ACTION = PREFIX + "HistoryStatisticsChange";
	private static final String INFO_CHAT_DISPETCHER_ACTION = PREFIX + "InfoChatDispetcher";
	private static final String INFO_TAXOMETER_ACTION = PREFIX + "InfoTaxometer";
	private static final String INFO_MYTARIF_ACTION = PREFIX + "InfoMytarif";
	private static final String GPS_ENABLE_ACTION = PREFIX + "GpsEnable";
	private static final String GPS_DISABLE_ACTION = PREFIX + "GpsDisable";
	private static final String GPS_LOCATION_ACTION = PREFIX + "GpsLocation";
	private static final String ONLINE_ACTION = PREFIX + "Online";
	private static final String SERVICE_STARTED_ACTION = PREFIX + "ServiceStarted";
	private static final String TRY_CONNECT_ACTION = PREFIX + "TryConnect";
	private static final String CONNECT_ACTION = PREFIX + "Connect";
	private static final String DISCONNECT_ACTION = PREFIX + "Disconnect";
	private static final String NEED_CAR_SELECT_ACTION = PREFIX + "NeedCarSelect";
	private static final String UPDATE_LOGS_ACTION = PREFIX + "UpdateLogs";

	/**
	 * The receiver's filter is built from this array. An action left out here is never delivered,
	 * even if dispatch has a case for it.
	 */
	private static final String[] ACTIONS = {FINISH_ACTION, INFO_MSG_ACTION, ORDER_STATUS_ACTION,
			CLOSE_SELECTED_ORDER_ACTION, HIDE_ALL_ACTION, UPDATE_ACTION, UPDATE_ORDERS_ONLINE_ACTION,
			UPDATE_ORDERS_QUEUE_ACTION, CONFIG_CHANGE_ACTION, TECH_STATE_ACTION, GEO_POSITION_ACTION,
			TARIF_LOAD_ACTION, TARIF_CHANGE_ACTION, NEED_LOGIN_ACTION, BALANCE_CHANGE_ACTION,
			DRIVER_GET_ACTION, PING_ACTION, MESSAGE_ACTION, PARK_ACTION, START_VIEW_PARK_ACTION,
			UPDATE_CHAT_ACTION, AUTHORIZED_ACTION, CONNECTION_ERROR_ACTION, DETECT_ACTION,
			DRIVER_CODE_ACTION, ADD_CAR_ACTION, UPDATE_ZONES_ACTION, HISTORY_CHANGE_ACTION,
			HISTORY_STATISTICS_CHANGE_ACTION, INFO_CHAT_DISPETCHER_ACTION, INFO_TAXOMETER_ACTION,
			INFO_MYTARIF_ACTION, GPS_ENABLE_ACTION, GPS_DISABLE_ACTION, GPS_LOCATION_ACTION,
			ONLINE_ACTION, SERVICE_STARTED_ACTION, TRY_CONNECT_ACTION, CONNECT_ACTION,
			DISCONNECT_ACTION, NEED_CAR_SELECT_ACTION, UPDATE_LOGS_ACTION};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and before any content view is set, or the custom title
		// feature can no longer be requested.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// super.onCreate runs after the feature request. The receiver is registered after it, so
		// the screen gets broadcasts as soon as onCreate returns.
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Each screen's onCreate overwrites this with the same application context, so the static
		// helpers have a context once any screen has been created.
		appContext = context;
		activity = this;
		startReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title is refreshed on every resume, because GPS, link or unread state may have
		// changed while another screen was in front.
		updateTitle();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration in startReceiver. Each screen instance registers and
		// unregisters its own receiver.
		unregisterReceiver(receiver);
	}

	/**
	 * Reads the screen preferences kept in the default SharedPreferences. The tag names the caller
	 * in the log.
	 */
	public void getPrefs(String tag) {
		// The preference stores its value as a string, so it has to be parsed.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// A missing key yields "1". A value that does not parse makes the catch set 1 as well.
			VarApplication.perf_sound_taxo_gps_off = Integer.parseInt(sp.getString("perf_sound_taxo_gps_off", "1"));
		} catch (Exception e) {
			VarApplication.perf_sound_taxo_gps_off = 1;
		}
		// show_tarif is true when the key has never been written.
		VarApplication.show_tarif = sp.getBoolean("show_tarif", true);
		VarApplication.log("getPrefs " + tag);
	}

	/**
	 * The title bar: the account title, the server icon (offline/online), the GPS state and the
	 * mail icon while unread messages wait.
	 */
	public void updateTitle() {
		// While the settings are not loaded, the title is left as it was.
		if (VarApplication.ds_main_settings != null) {
			// When account_title is not set, the login prompt is shown as the title.
			setTitle(" " + VarApplication.ds_main_settings.getConf("account_title", "Войдите в систему..."));
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			// findViewById returns null when the current layout lacks the view, so each title part
			// is optional.
			if (textTitle != null)
				textTitle.setText(getTitle());
		}

		TextView textGPS = (TextView) findViewById(R.id.textGPS);
		ImageView imageGPS = (ImageView) findViewById(R.id.imageGPS);
		ImageView imageMail = (ImageView) findViewById(R.id.imageMail);
		ImageView titleServer = (ImageView) findViewById(R.id.imageTitle);

		if (titleServer != null) {
			// Only 0 and 1 change the icon; any other SERVER value leaves the current image.
			switch (VarApplication.SERVER) {
				case 0:
					titleServer.setImageResource(R.drawable.offline);
					break;
				case 1:
					titleServer.setImageResource(R.drawable.online);
					break;
			}
		}

		if (textGPS != null && imageGPS != null) {
			// State 2 shows the accuracy in metres, so a gpsAccuracy of 15 shows "15м". Any other
			// state leaves the text and icon unchanged.
			switch (NotificationService.GPS) {
				case 0:
					textGPS.setText("GPS выкл");
					imageGPS.setImageResource(R.drawable.gps_off);
					break;
				case 1:
					textGPS.setText("GPS вкл");
					imageGPS.setImageResource(R.drawable.gps_on);
					break;
				case 2:
					textGPS.setText(NotificationService.gpsAccuracy + "м");
					imageGPS.setImageResource(R.drawable.gps_fix);
					break;
			}
		}
		if (imageMail != null) {
			// The mail icon depends on new_message_count alone; any count above 0 shows it.
			if (VarApplication.new_message_count > 0)
				imageMail.setVisibility(View.VISIBLE);
			else
				imageMail.setVisibility(View.GONE);
		}
	}

	public static void showMessage(String text) {
		VarApplication.log("MESSAGE: " + text);
		// VarApplication.context is used when set, otherwise the context stored by the last
		// onCreate. With neither context, or with null text, only the log line is written, and it
		// reads "MESSAGE: null" for null text.
		Context c = VarApplication.context != null ? VarApplication.context : appContext;
		if (c != null && text != null)
			Toast.makeText(c, text, Toast.LENGTH_LONG).show();
	}

	public static void showMessage(int resId) {
		Context c = VarApplication.context != null ? VarApplication.context : appContext;
		// The string goes through the String overload, so it is logged too.
		if (c != null)
			showMessage(c.getString(resId));
	}

	/************************** BroadcastReceiver ****************************/

	private void startReceiver() {
		IntentFilter filter = new IntentFilter();
		// Every action in ACTIONS goes into the one filter, so a single receiver serves the whole
		// screen.
		for (String action : ACTIONS) {
			filter.addAction(action);
		}
		// An anonymous receiver, so that dispatch runs on this screen instance.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context _context, Intent intent) {
				// A receiver registered without a Handler runs onReceive on the main thread, so
				// the handlers can touch views directly.
				dispatch(_context, intent);
			}
		};
		// The actions are the app's own, so other apps may not send them (required from API 33).
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	private void dispatch(Context c, Intent intent) {
		String action = intent.getAction();
		// A null action is ignored. An action that matches no case also does nothing.
		if (action == null) return;
		switch (action) {
			case FINISH_ACTION: ABR_Finish(c, intent); break;
			case INFO_MSG_ACTION: ABR_InfoMsg(c, intent); break;
			case ORDER_STATUS_ACTION: ABR_OrderStatus(c, intent); break;
			case CLOSE_SELECTED_ORDER_ACTION: ABR_CloseSelectedOrder(c, intent); break;
			case HIDE_ALL_ACTION: ABR_HideAll(c, intent); break;
			case UPDATE_ACTION: ABR_Update(c, intent); break;
			case UPDATE_ORDERS_ONLINE_ACTION: ABR_Update_Orders_Online(c, intent); break;
			case UPDATE_ORDERS_QUEUE_ACTION: ABR_Update_Orders_Queue(c, intent); break;
			case CONFIG_CHANGE_ACTION: ABR_Config_Change(c, intent); break;
			case TECH_STATE_ACTION: ABR_TechState(c, intent); break;
			case GEO_POSITION_ACTION: ABR_GeoPosition(c, intent); break;
			case TARIF_LOAD_ACTION: ABR_TarifLoad(c, intent); break;
			case TARIF_CHANGE_ACTION: ABR_TarifChange(c, intent); break;
			case NEED_LOGIN_ACTION: ABR_NeedLogin(c, intent); break;
			case BALANCE_CHANGE_ACTION: ABR_BalanceChange(c, intent); break;
			case DRIVER_GET_ACTION: ABR_DriverGet(c, intent); break;
			case PING_ACTION: ABR_Ping(c, intent); break;
			case MESSAGE_ACTION: ABR_Message(c, intent); break;
			case PARK_ACTION: ABR_Park(c, intent); break;
			case START_VIEW_PARK_ACTION: ABR_StartViewPark(c, intent); break;
			case UPDATE_CHAT_ACTION: ABR_UpdateChat(c, intent); break;
			case AUTHORIZED_ACTION: ABR_Authorized(c, intent); break;
			case CONNECTION_ERROR_ACTION: ABR_ConnectionError(c, intent); break;
			case DETECT_ACTION: ABR_Detect(c, intent); break;
			case DRIVER_CODE_ACTION: ABR_DriverCode(c, intent); break;
			case ADD_CAR_ACTION: ABR_AddCar(c, intent); break;
			case UPDATE_ZONES_ACTION: ABR_UpdateZones(c, intent); break;
			case HISTORY_CHANGE_ACTION: ABR_HistoryChange(c, intent); break;
			case HISTORY_STATISTICS_CHANGE_ACTION: ABR_HistoryStatisticsChange(c, intent); break;
			case INFO_CHAT_DISPETCHER_ACTION: ABR_InfoChatDispetcher(c, intent); break;
			case INFO_TAXOMETER_ACTION: ABR_InfoTaxometer(c, intent); break;
			case INFO_MYTARIF_ACTION: ABR_InfoMytarif(c, intent); break;
			case GPS_ENABLE_ACTION: ABR_GpsEnable(c, intent); break;
			case GPS_DISABLE_ACTION: ABR_GpsDisable(c, intent); break;
			case GPS_LOCATION_ACTION: ABR_GpsLocation(c, intent); break;
			case ONLINE_ACTION: ABR_Online(c, intent); break;
			case SERVICE_STARTED_ACTION: ABR_ServiceStarted(c, intent); break;
			case TRY_CONNECT_ACTION: ABR_TryConnect(c, intent); break;
			case CONNECT_ACTION: ABR_Connect(c, intent); break;
			case DISCONNECT_ACTION: ABR_Disconnect(c, intent); break;
			case NEED_CAR_SELECT_ACTION: ABR_NeedCarSelect(c, intent); break;
			case UPDATE_LOGS_ACTION: ABR_UpdateLogs(c, intent); break;
		}
	}

	/************************** Senders ****************************/

	/**
	 * Broadcasts one of the actions above inside the app, without extras.
	 */
	private static void sendAction(Context c, String action) {
		// This goes through send, so the context fallback and the package restriction apply here
		// too.
		send(c, new Intent(action));
	}

	private static void send(Context c, Intent intent) {
		// A null context falls back to appContext. If no screen has been created yet, the
		// broadcast is logged and dropped.
		if (c == null) c = appContext;
		if (c == null) {
			VarApplication.log("BaseActivity: no context for " + intent.getAction());
			return;
		}
		// setPackage limits delivery to this app's own receivers.
		intent.setPackage(c.getPackageName());
		c.sendBroadcast(intent);
	}

	public static void sendFinishAction(Context c) {
		sendAction(c, FINISH_ACTION);
	}

	/**
	 * ABR_InfoMsg in this class reads only the message extra; method travels along for overriding
	 * screens.
	 */
	public static void sendInfoMsg(Context c, String message, String method) {
		send(c, new Intent(INFO_MSG_ACTION).putExtra("message", message).putExtra("method", method));
	}

	public static void sendOrderStatusAction(Context c) {
		sendAction(c, ORDER_STATUS_ACTION);
	}

	public static void sendCloseSelectedOrderAction(Context c) {
		sendAction(c, CLOSE_SELECTED_ORDER_ACTION);
	}

	public static void sendHideAll(Context c) {
		sendAction(c, HIDE_ALL_ACTION);
	}

	public static void sendUpdate(Context c) {
		sendAction(c, UPDATE_ACTION);
	}

	public static void sendUpdateOnlineOrders(Context c, String tab) {
		// ABR_Update_Orders_Online in this class is empty, so the tab extra is read only by an
		// overriding screen.
		send(c, new Intent(UPDATE_ORDERS_ONLINE_ACTION).putExtra("tab", tab));
	}

	public static void sendConfigurationChange(Context c) {
		sendAction(c, CONFIG_CHANGE_ACTION);
	}

	public static void sendTechState(Context c) {
		sendAction(c, TECH_STATE_ACTION);
	}

	public static void sendGeoPosition(Context c, String position) {
		// ArrayAdapterListChat sends the raw payload of a geoposition message here.
		send(c, new Intent(GEO_POSITION_ACTION).putExtra("position", position));
	}

	public static void sendTarifLoadAction(Context c) {
		sendAction(c, TARIF_LOAD_ACTION);
	}

	public static void sendNeedLogin(Context c) {
		sendAction(c, NEED_LOGIN_ACTION);
	}

	public static void sendBalanceChange(Context c) {
		sendAction(c, BALANCE_CHANGE_ACTION);
	}

	public static void sendDriverGetAction(Context c) {
		sendAction(c, DRIVER_GET_ACTION);
	}

	public static void sendPingAction(Context c, String status) {
		// The base ABR_Ping is empty, so the status extra matters only to an overriding screen.
		send(c, new Intent(PING_ACTION).putExtra("status", status));
	}

	public static void sendMessageAction(Context c) {
		sendAction(c, MESSAGE_ACTION);
	}

	public static void sendParkAction(Context c) {
		sendAction(c, PARK_ACTION);
	}

	public static void sendUpdateChat(Context c, boolean show_last_msg) {
		// show_last_msg is a boolean extra; the base ABR_UpdateChat ignores it.
		send(c, new Intent(UPDATE_CHAT_ACTION).putExtra("show_last_msg", show_last_msg));
	}

	public static void sendAutorizedAction(Context c, String json) {
		// The base ABR_Authorized only refreshes the title and does not read this json.
		send(c, new Intent(AUTHORIZED_ACTION).putExtra("json", json));
	}

	public static void sendConnectionErrorAction(Context c, String message) {
		send(c, new Intent(CONNECTION_ERROR_ACTION).putExtra("message", message));
	}

	public static void sendDetectAction(Context c, String json) {
		// ABR_Detect, ABR_DriverCode and ABR_AddCar read this json extra through replyMessage.
		send(c, new Intent(DETECT_ACTION).putExtra("json", json));
	}

	public static void sendDriverCodeAction(Context c, String json) {
		send(c, new Intent(DRIVER_CODE_ACTION).putExtra("json", json));
	}

	public static void sendAddCarAction(Context c, String json) {
		send(c, new Intent(ADD_CAR_ACTION).putExtra("json", json));
	}

	// Sent by NotificationService (the link, GPS and the meter) and by the in-app log.

	public static void sendServiceStarted(Context c) {
		sendAction(c, SERVICE_STARTED_ACTION);
	}

	public static void sendTryConnect(Context c) {
		sendAction(c, TRY_CONNECT_ACTION);
	}

	public static void sendConnect(Context c) {
		sendAction(c, CONNECT_ACTION);
	}

	public static void sendDisconnect(Context c) {
		sendAction(c, DISCONNECT_ACTION);
	}

	public static void sendNeedCarSelect(Context c) {
		sendAction(c, NEED_CAR_SELECT_ACTION);
	}

	public static void sendOnline(Context c, int order_id) {
		// order_id is carried as an int extra; the base ABR_Online does not read it.
		send(c, new Intent(ONLINE_ACTION).putExtra("order_id", order_id));
	}

	public static void sendUpdateOrdersQueue(Context c) {
		sendAction(c, UPDATE_ORDERS_QUEUE_ACTION);
	}

	public static void sendInfoChatDispetcher(Context c, String text) {
		send(c, new Intent(INFO_CHAT_DISPETCHER_ACTION).putExtra("text", text));
	}

	public static void sendHistoryChange(Context c) {
		sendAction(c, HISTORY_CHANGE_ACTION);
	}

	public static void sendHistoryStatisticsChange(Context c) {
		sendAction(c, HISTORY_STATISTICS_CHANGE_ACTION);
	}

	public static void sendInfoMytarif(Context c, String jtarif, String tariff) {
		// Two string extras; the base ABR_InfoMytarif ignores both.
		send(c, new Intent(INFO_MYTARIF_ACTION).putExtra("jtarif", jtarif).putExtra("tariff", tariff));
	}

	public static void sendStartViewPark(Context c) {
		sendAction(c, START_VIEW_PARK_ACTION);
	}

	public static void sendGpsEnable(Context c) {
		sendAction(c, GPS_ENABLE_ACTION);
	}

	public static void sendGpsDisable(Context c) {
		sendAction(c, GPS_DISABLE_ACTION);
	}

	public static void sendGpsLocation(Context c) {
		sendAction(c, GPS_LOCATION_ACTION);
	}

	public static void sendTarifChange(Context c) {
		sendAction(c, TARIF_CHANGE_ACTION);
	}

	public static void sendUpdateZones(Context c) {
		sendAction(c, UPDATE_ZONES_ACTION);
	}

	public static void sendInfoTaxometer(Context c) {
		sendAction(c, INFO_TAXOMETER_ACTION);
	}

	public static void sendUpdateLogs(Context c) {
		sendAction(c, UPDATE_LOGS_ACTION);
	}

	/************************** Handlers ****************************/

	/**
	 * A finish broadcast closes the screen; ActivityMain ends the whole app instead.
	 */
	public void ABR_Finish(Context _context, Intent intent) {
		// This closes only the screen that receives the broadcast; every open screen derived from
		// this class gets it.
		finish();
	}

	public void ABR_InfoMsg(Context _context, Intent intent) {
		// When the extra is missing, showMessage skips the toast and only logs.
		showMessage(intent.getStringExtra("message"));
	}

	public void ABR_ConnectionError(Context _context, Intent intent) {
		showMessage(intent.getStringExtra("message"));
	}

	public void ABR_Detect(Context _context, Intent intent) {
		// A reply of {"response":{"message":"X"}} shows X; a reply without a message shows the
		// fixed text.
		showMessage(replyMessage(intent, "Серверы получены"));
	}

	public void ABR_DriverCode(Context _context, Intent intent) {
		showMessage(replyMessage(intent, "Код принят"));
	}

	public void ABR_AddCar(Context _context, Intent intent) {
		showMessage(replyMessage(intent, "Автомобиль добавлен"));
	}

	/**
	 * The reply's own message (response.message or response.msg) when it has one, else the given
	 * text.
	 */
	private static String replyMessage(Intent intent, String otherwise) {
		// Any parse failure, including a missing or malformed json extra, is printed, and the
		// default text is returned.
		try {
			JSONObject response = new JSONObject(intent.getStringExtra("json")).optJSONObject("response");
			if (response != null) {
				// message takes precedence over msg. When both are missing or empty, the default
				// is used, so {"response":{"msg":"ok"}} gives "ok".
				String msg = response.optString("message", response.optString("msg", ""));
				if (msg.length() > 0) return msg;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return otherwise;
	}

	// The title shows the server, GPS and mail state, so the link and GPS handlers refresh it.
	public void ABR_GpsEnable(Context _context, Intent intent) { updateTitle(); }
	public void ABR_GpsDisable(Context _context, Intent intent) { updateTitle(); }
	public void ABR_GpsLocation(Context _context, Intent intent) { updateTitle(); }
	public void ABR_ServiceStarted(Context _context, Intent intent) { updateTitle(); }
	public void ABR_StartViewPark(Context _context, Intent intent) { updateTitle(); }
	public void ABR_BalanceChange(Context _context, Intent intent) { updateTitle(); }
	public void ABR_GeoPosition(Context _context, Intent intent) { updateTitle(); }
	public void ABR_TryConnect(Context _context, Intent intent) { updateTitle(); }
	/**
	 * The json extra is not read here; a screen that needs the reply overrides this handler.
	 */
	public void ABR_Authorized(Context _context, Intent intent) { updateTitle(); }
	public void ABR_Connect(Context _context, Intent intent) { updateTitle(); }
	public void ABR_Disconnect(Context _context, Intent intent) { updateTitle(); }

	// Actions only the main screen acts on.
	public void ABR_OrderStatus(Context _context, Intent intent) { }
	public void ABR_CloseSelectedOrder(Context _context, Intent intent) { }
	public void ABR_HideAll(Context _context, Intent intent) { }
	public void ABR_Update(Context _context, Intent intent) { }
	public void ABR_Update_Orders_Online(Context _context, Intent intent) { }
	public void ABR_Update_Orders_Queue(Context _context, Intent intent) { }
	public void ABR_Config_Change(Context _context, Intent intent) { }
	public void ABR_TechState(Context _context, Intent intent) { }
	public void ABR_TarifLoad(Context _context, Intent intent) { }
	public void ABR_TarifChange(Context _context, Intent intent) { }
	public void ABR_NeedLogin(Context _context, Intent intent) { }
	public void ABR_DriverGet(Context _context, Intent intent) { }
	public void ABR_Ping(Context _context, Intent intent) { }
	public void ABR_Message(Context _context, Intent intent) { }
	public void ABR_Park(Context _context, Intent intent) { }
	public void ABR_UpdateChat(Context _context, Intent intent) { }
	public void ABR_UpdateZones(Context _context, Intent intent) { }
	public void ABR_HistoryChange(Context _context, Intent intent) { }
	public void ABR_HistoryStatisticsChange(Context _context, Intent intent) { }
	public void ABR_InfoChatDispetcher(Context _context, Intent intent) { }
	public void ABR_InfoTaxometer(Context _context, Intent intent) { }
	public void ABR_InfoMytarif(Context _context, Intent intent) { }
	/**
	 * The order_id put in by sendOnline is not read at this level.
	 */
	public void ABR_Online(Context _context, Intent intent) { }
	public void ABR_NeedCarSelect(Context _context, Intent intent) { }
	public void ABR_UpdateLogs(Context _context, Intent intent) { }
}
