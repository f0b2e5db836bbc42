/*
 * Runs the driver app's foreground service and the static machinery behind it: a socket.io link to
 * the dispatch server, a GPS listener and a taxi meter built from stored tracks. Socket callbacks
 * are posted to the main thread, where onEvent dispatches each incoming event by name into
 * VarApplication state and BaseActivity broadcasts. Outgoing commands go through emit; kept ones
 * wait in commands until an ack names their cmdid, and all of them are resent in insertion order
 * whenever the server sends authorized. Each GPS fix passes through onGpsLocation into park and
 * zone detection, the current track if there is one, a meter step and a throttled gps report,
 * while a one-second tick adds time. The meter keeps one summary track per trip (TAXO_Start to
 * TAXO_Stop) and a chain of segment tracks opened by newTrack; StartGPS calls initTaxo first, so a
 * track exists before the first fix.
 */
package elletra.taxidriver.network;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import elletra.taxidriver.R;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.objects.ObjectHistoryStatistics;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.objects.ObjectZone;
import elletra.taxidriver.viewer.ActivityMain;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

/**
 * Nothing binds to the service, since onBind returns null; it is only started. Its static members
 * work whether or not an instance exists, and instance is used only to post the notification.
 */
public class NotificationService extends Service {

    // The service keeps the app in the foreground with a notification. The live link to the
    // dispatch server is static, so StartSIO and every emit_* work without an instance.

    public static boolean ready = false;

    /**
     * One fixed id, so each notify() replaces the foreground notification instead of adding a
     * second one.
     */
    private static final int NOTIFY_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy; sendUpdateNotify does nothing while it is null.
     */
    private static NotificationService instance;
    /**
     * Null until StartSIO builds the client. onDestroy disconnects it and nulls it, so the next
     * StartSIO builds a fresh client with fresh handlers.
     */
    private static Socket socket;
    /**
     * True only between an "authorized" event and the next disconnect or "need_car"; while it is
     * false, kept commands are stored but not sent.
     */
    private static boolean authorized = false;
    // Socket callbacks arrive on the client's own thread; state and broadcasts go to the main one.
    private static final Handler main = new Handler(Looper.getMainLooper());
    // Seeded from the clock so a new run does not reuse the ids of the last one.
    private static int cmdid = (int) (System.currentTimeMillis() / 100 % 1000000000L);
    // Commands kept until the server's acknowledgement names their cmdid, with the order they touch.
    private static final LinkedHashMap<Integer, Command> commands = new LinkedHashMap<>();
    /**
     * Keyed by the same cmdid as commands. emitOrder fills it only when findOrder knows the order,
     * and onAck removes the entry together with its command.
     */
    private static final HashMap<Integer, ObjectModel> command_orders = new HashMap<>();

    @Override
    public void onCreate() {
        // The steps run in a fixed order: the channel must exist before startForeground posts on
        // API 26 and later, GPS and the meter start next, and ready is set before
        // sendServiceStarted so that receivers see it as true.
        super.onCreate();
        instance = this;
        String channelId = getString(R.string.default_notification_channel_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the permanent notification silent.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The first text comes from the current VarApplication.SERVER and lastOrder;
        // sendUpdateNotify rebuilds it later.
        startForeground(NOTIFY_ID, buildNotification(this));
        StartGPS();
        ready = true;
        BaseActivity.sendServiceStarted(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart the service after killing it, possibly with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ready = false;
        // Cleared first, so a late sendUpdateNotify no longer touches a dying service.
        instance = null;
        // The link closes with the service; its disconnect reaches the app as usual.
        if (socket != null) {
            // Only the link is closed here; the kept commands and the GPS listener stay as they
            // are.
            socket.disconnect();
            socket = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static Notification buildNotification(Context ctx) {
        // The text follows VarApplication.SERVER, which "authorized" and "need_car" set to 1 and a
        // disconnect sets to 0.
        String text = VarApplication.SERVER == 1 ? "На связи" : "Нет связи";
        if (VarApplication.lastOrder != null) {
            // The current order's id and status are appended, so the shade shows the order without
            // opening the app.
            text += " · Заказ " + VarApplication.lastOrder.get_data("id") + ": " + VarApplication.lastOrder.get_data("status");
        }
        Intent intent = new Intent(ctx, ActivityMain.class);
        // Tapping the notification opens ActivityMain. Request code 0 and FLAG_IMMUTABLE give one
        // fixed intent, and FLAG_IMMUTABLE is one of the mutability flags newer Android versions
        // require.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, ctx.getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.my_car_green)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    /** Refreshes the foreground notification's text: connection and order state. */
    public static void sendUpdateNotify(Context ctx) {
        // Before onCreate or after onDestroy there is no notification to refresh.
        if (instance == null) return;
        ((NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, buildNotification(instance));
    }

    /** Opens the link to host:mob_port from the detect reply; a second call only reconnects a closed link. */
    public static void StartSIO() {
        // An existing client is never rebuilt. It is reconnected only when it is down and the
        // driver has not disconnected by hand (manual_connect 1).
        if (socket != null) {
            if (!socket.connected() && VarApplication.ds_main_settings.getConf("manual_connect", 0) == 0) socket.connect();
            return;
        }
        // A new link is the app's own connect, as ABR_Connect records it.
        VarApplication.ds_main_settings.saveStr("manual_connect", "0");
        String url = "http://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("mob_port", "8081");
        IO.Options options = new IO.Options();
        // Retries start about one second apart and back off to at most five seconds between
        // attempts.
        options.reconnectionDelay = 1000;
        options.reconnectionDelayMax = 5000;
        socket = IO.socket(URI.create(url), options);
        // Connect and disconnect run on the main thread, like every other state change here.
        socket.on(Socket.EVENT_CONNECT, args -> main.post(NotificationService::onConnect));
        socket.on(Socket.EVENT_DISCONNECT, args -> main.post(NotificationService::onDisconnect));
        // Every retry counts in sock_connect_count. The first attempt is counted by the direct
        // onTryConnect call below, because this event fires only for reconnections.
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, args -> main.post(NotificationService::onTryConnect));
        // args[0] is the event name and args[1] its payload. A missing or non-object payload
        // becomes an empty JSONObject, so handlers can always use opt* reads. The name length plus
        // the JSON text length is counted as received size.
        socket.onAnyIncoming(args -> {
            final String event = (String) args[0];
            final JSONObject data = args.length > 1 && args[1] instanceof JSONObject ? (JSONObject) args[1] : new JSONObject();
            final int size = event.length() + data.toString().length();
            main.post(() -> onEvent(event, data, size));
        });
        onTryConnect();
        // Connecting only after every handler is attached means the first connect event cannot be
        // missed.
        socket.connect();
    }

    /**
     * The profile's Отключиться and Подключиться store manual_connect 1 and 0; the app's one-second tick
     * calls this. With 1 the car says bye and the link closes, not to open again; with 0 a closed link
     * opens again and authorizes the car now stored.
     */
    public static void checkManualConnect() {
        // Before StartSIO there is no link to open or close.
        if (socket == null) return;
        if (VarApplication.ds_main_settings.getConf("manual_connect", 0) == 1) {
            // isActive covers both a live link and one that is retrying, so disconnect also stops
            // the retries. Bye is not kept, so it goes out only if the link is connected at that
            // moment.
            if (socket.isActive()) {
                emit_bye();
                socket.disconnect();
            }
        } else if (!socket.isActive()) socket.connect();
    }

    private static void onTryConnect() {
        // Each attempt, the first included, raises sock_connect_count, and the screens are told a
        // connect is in progress.
        VarApplication.sock_connect_count++;
        BaseActivity.sendTryConnect(VarApplication.context);
    }

    private static void onConnect() {
        VarApplication.log("SIO connect");
        // auth is not kept, so it is sent at once even though authorized is still false. The
        // server answers with authorized, need_car or denied, which onEvent handles.
        emit("auth", json("car_id", VarApplication.ds_main_settings.getConf("car_id", 0),
                "client_id", VarApplication.ds_main_settings.getConf("client_id", 0)), false);
    }

    private static void onDisconnect() {
        VarApplication.log("SIO disconnect");
        // Kept commands stay in commands and wait for the next "authorized", which resends them.
        authorized = false;
        VarApplication.SERVER = 0;
        BaseActivity.sendDisconnect(VarApplication.context);
    }

    /**
     * Sends one command framed by Command. Kept commands wait, while the link is down or not yet
     * authorized, and until their acknowledgement; the others go only over a live link.
     */
    static void emit(String name, JSONObject data, boolean keep) {
        // Pre-increment gives each command a new cmdid, and that id is also its key in commands.
        // onAck reads the command name back as the third '|'-separated field of getCmd(), so the
        // name itself should not contain '|'.
        Command command = new Command(++cmdid, VarApplication.ds_main_settings.getConf("client_key", ""), name + "|" + data);
        // A kept command stays in commands after being sent and is removed only by its ack, so
        // every "authorized" sends it again until then.
        if (keep) commands.put(command.getCmdid(), command);
        // A command that is not kept and meets a down link is not stored, so it is never sent
        // later. A kept one goes now only after authorization, while an unkept one, auth for
        // example, may go before it.
        if (socket != null && socket.connected() && (authorized || !keep)) send(command);
    }

    private static void send(Command command) {
        // One "cmd" event per command; the counters track sent commands and characters.
        socket.emit("cmd", command.getCmd());
        VarApplication.cmd_count_tx++;
        VarApplication.sock_tx += command.getCmd().length();
    }

    /**
     * keyValues must alternate String keys and values, so an odd count fails on keyValues[i + 1].
     * A JSONException from put, such as a NaN double, is printed and the remaining pairs are
     * skipped.
     */
    private static JSONObject json(Object... keyValues) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void emit(String name, Object... keyValues) {
        // Shorthand for kept commands; a call with no pairs sends an empty object.
        emit(name, json(keyValues), true);
    }

    // An order command remembers the order it changes, so its acknowledgement sets the rx_ flag
    // there even after lastOrder has moved on.
    private static void emitOrder(String name, int order_id, Object... keyValues) {
        // The order id always comes first, so emitOrder("order_accept", 7, "min", 5) sends
        // {"id":7,"min":5}.
        Object[] kv = new Object[keyValues.length + 2];
        kv[0] = "id";
        kv[1] = order_id;
        System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
        emit(name, kv);
        // cmdid still holds the id emit just used, so the order is tied to that command. When no
        // list knows the order, its ack marks nothing.
        ObjectModel order = findOrder(order_id);
        if (order != null) command_orders.put(cmdid, order);
    }

    public static ObjectModel findOrder(int order_id) {
        // The search order is lastOrder, selectedOrder, then the online, ontime and queue maps;
        // the first object with a matching id wins, and null means none matched.
        if (VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == order_id) return VarApplication.lastOrder;
        if (VarApplication.selectedOrder != null && VarApplication.selectedOrder.get_data("id", 0) == order_id) return VarApplication.selectedOrder;
        for (Map<Integer, ObjectModel> list : Arrays.asList(VarApplication.orders_online, VarApplication.orders_ontime, VarApplication.orders_queue)) {
            for (ObjectModel order : list.values()) {
                if (order.get_data("id", 0) == order_id) return order;
            }
        }
        return null;
    }

    private static void onAck(int id) {
        // An unknown or repeated ack finds nothing and changes nothing.
        Command command = commands.remove(id);
        if (command == null) return;
        command.setSended();
        ObjectModel order = command_orders.remove(id);
        // The command name sits in the third '|' field of the framed command.
        String name = command.getCmd().split("\\|")[2];
        // Commands outside the order_ family, such as call_robo or sms_check, set no flag even
        // when an order is attached.
        if (order != null && name.startsWith("order_")) {
            // substring(6) strips "order_", so order_accept gives rx_accept and order_ride gives
            // rx_ride, while order_complete maps to rx_complite.
            String rx = name.equals("order_complete") ? "rx_complite" : "rx_" + name.substring(6);
            order.set_data(rx, "1");
            // When lastOrder is a different object with the same id, it gets the flag as well and
            // becomes the object that is saved.
            if (VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == order.get_data("id", 0)) {
                order = VarApplication.lastOrder;
                order.set_data(rx, "1");
            }
            // The stored order waits for its last acknowledgement, then leaves the database.
            if (name.equals("order_complete")) VarApplication.ds_objects.deleteObject("last_order", order);
            else VarApplication.ds_objects.updateObject("last_order", order);
        }
    }

    private static ArrayList<ObjectModel> models(JSONArray array) {
        ArrayList<ObjectModel> list = new ArrayList<>();
        // A null array gives an empty list, so events without the key clear their lists.
        for (int i = 0; array != null && i < array.length(); i++) {
            ObjectModel model = new ObjectModel();
            model.add_json(array.optJSONObject(i));
            list.add(model);
        }
        return list;
    }

    // Lists are keyed 0..n-1, the way HolderMenu walks them.
    private static void fill(Map<Integer, ObjectModel> map, JSONArray array) {
        map.clear();
        // map.size() as the key numbers the entries 0, 1, 2 in array order, because the map was
        // just cleared.
        for (ObjectModel model : models(array)) map.put(map.size(), model);
    }

    private static void onEvent(String event, JSONObject data, int size) {
        // Counters are raised before dispatch, so unknown events are counted too and then fall
        // through the switch.
        VarApplication.cmd_count_rx++;
        VarApplication.sock_rx += size;
        VarApplication.cmd_last_rx = new Date().getTime();
        Context ctx = VarApplication.context;
        try {
            switch (event) {
                case "ack":
                    // A missing cmdid throws JSONException, which the catch below prints.
                    onAck(data.getInt("cmdid"));
                    break;
                case "authorized":
                    // The authorized payload also carries park state, applied before the screens
                    // hear of the connect. Afterwards every waiting kept command is resent in the
                    // order it was created.
                    authorized = true;
                    VarApplication.SERVER = 1;
                    setPark(data);
                    BaseActivity.sendAutorizedAction(ctx, data.toString());
                    BaseActivity.sendConnect(ctx);
                    for (Command command : commands.values()) send(command);
                    break;
                case "need_car":
                    // The link is up (SERVER 1) but no car is chosen, so kept commands wait until
                    // a later "authorized".
                    authorized = false;
                    VarApplication.SERVER = 1;
                    BaseActivity.sendNeedCarSelect(ctx);
                    break;
                case "denied":
                    show_message("Внимание", data.optString("msg"), true);
                    break;
                case "orders": {
                    // The ids seen before the refresh decide what is new. With {5, 7} before and
                    // {7, 9} after, only order 9 gets sendOnline.
                    HashSet<Integer> known = new HashSet<>();
                    for (ObjectModel order : VarApplication.orders_online.values()) known.add(order.get_data("id", 0));
                    fill(VarApplication.orders_online, data.optJSONArray("online"));
                    fill(VarApplication.orders_ontime, data.optJSONArray("ontime"));
                    BaseActivity.sendUpdateOnlineOrders(ctx, VarApplication.orders_online.size() + "");
                    for (ObjectModel order : VarApplication.orders_online.values()) {
                        if (!known.contains(order.get_data("id", 0))) BaseActivity.sendOnline(ctx, order.get_data("id", 0));
                    }
                    break;
                }
                case "queue":
                    fill(VarApplication.orders_queue, data.optJSONArray("orders"));
                    // The stored queue table is replaced by the new list as a whole, never merged.
                    VarApplication.ds_objects.deleteAll("orders_queue");
                    for (ObjectModel order : VarApplication.orders_queue.values()) VarApplication.ds_objects.addObject("orders_queue", order);
                    BaseActivity.sendUpdateOrdersQueue(ctx);
                    break;
                case "order":
                    setOrder(data);
                    break;
                case "order_cancel":
                    // Cancels for an order other than lastOrder are ignored.
                    if (VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == data.optInt("id")) {
                        // A refused or cancelled order ends its own trip only.
                        VarApplication.free_ride(VarApplication.summary_track == null || VarApplication.summary_track.getOrder_id() == data.optInt("id"));
                        VarApplication.deleteOrder(data.optInt("id"), 15);
                        BaseActivity.sendOrderStatusAction(ctx);
                        show_message("Заказ отменён", data.optString("msg"), true);
                    }
                    break;
                case "park":
                    setPark(data);
                    break;
                case "cars":
                    // The car list is replaced, and the park screen is redrawn to show it.
                    VarApplication.array_cars.clear();
                    VarApplication.array_cars.addAll(models(data.optJSONArray("cars")));
                    BaseActivity.sendParkAction(ctx);
                    break;
                case "chat": {
                    ObjectModel message = new ObjectModel();
                    message.add_json(data);
                    VarApplication.chatMessages.add(message);
                    // Own messages are matched on client_id and do not raise the unread count.
                    boolean own = message.get_data("client_id").equals(VarApplication.ds_main_settings.getConf("client_id", ""));
                    if (!own) VarApplication.new_message_count++;
                    BaseActivity.sendUpdateChat(ctx, !own);
                    break;
                }
                case "dispatcher":
                    BaseActivity.sendInfoChatDispetcher(ctx, data.optString("text"));
                    break;
                case "message":
                    // type 1 shows the danger banner; any other value or a missing type shows a
                    // plain one.
                    show_message(data.optString("title"), data.optString("msg"), data.optInt("type") == 1);
                    break;
                case "tech":
                    // Both values are kept in settings, where emit_tech_state later reads tech_id.
                    VarApplication.ds_main_settings.saveStr("tech_state", data.optString("tech_state"));
                    VarApplication.ds_main_settings.saveStr("tech_id", data.optString("tech_id"));
                    BaseActivity.sendTechState(ctx);
                    break;
                case "history":
                    // The history list and its period text are replaced together, then the screen
                    // is told.
                    VarApplication.showHistory.clear();
                    VarApplication.showHistory.addAll(models(data.optJSONArray("orders")));
                    VarApplication.showHistoryText = data.optString("period");
                    BaseActivity.sendHistoryChange(ctx);
                    break;
                case "statistics": {
                    VarApplication.showHistoryStatistics.clear();
                    JSONArray rows = data.optJSONArray("rows");
                    // A row that is not an object throws; the rows already added stay, but the
                    // change broadcast is skipped.
                    for (int i = 0; rows != null && i < rows.length(); i++) {
                        ObjectHistoryStatistics row = new ObjectHistoryStatistics();
                        row.add_data(rows.getJSONObject(i));
                        VarApplication.showHistoryStatistics.add(row);
                    }
                    BaseActivity.sendHistoryStatisticsChange(ctx);
                    break;
                }
                case "sos":
                case "poi":
                    // Without a map screen the marker is dropped, and no copy is kept for later.
                    if (ActivityMain.holderMap != null) {
                        String la = data.optString("la"), lo = data.optString("lo"), title = data.optString("title");
                        // sos always gives an SOS marker; poi gives the DTP marker for type 1 and
                        // a star for anything else.
                        if (event.equals("sos")) ActivityMain.holderMap.addMarkerSOS(la, lo, title);
                        else if (data.optInt("type") == 1) ActivityMain.holderMap.addMarkerDTP(la, lo, title);
                        else ActivityMain.holderMap.addMarkerStar(la, lo, title);
                    }
                    break;
                case "my_tariff":
                    BaseActivity.sendInfoMytarif(ctx, data.optString("jtarif"), data.optString("tariff"));
                    break;
                case "reload":
                    // Only the keys present in the payload overwrite the stored flags.
                    if (data.has("need_reload")) VarApplication.ds_main_settings.saveStr("need_reload", data.optString("need_reload"));
                    if (data.has("need_update")) VarApplication.ds_main_settings.saveStr("need_update", data.optString("need_update"));
                    break;
            }
        } catch (JSONException e) {
            // A JSONException stops the current handler where it was thrown; changes made before
            // that point stay.
            e.printStackTrace();
        }
    }

    // The driver's order: an offer, the assignment or a change. Fields merge into the current
    // order, so its local tx_/rx_ marks stay.
    private static void setOrder(JSONObject data) throws JSONException {
        // An order payload without id throws here, and onEvent's catch drops the event.
        int id = data.getInt("id");
        // A different id starts a fresh ObjectModel, so the previous order's local marks do not
        // carry over.
        if (VarApplication.lastOrder == null || VarApplication.lastOrder.get_data("id", 0) != id) {
            VarApplication.lastOrder = new ObjectModel();
        }
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every key of the payload overwrites the same key of the current order; keys it lacks
            // stay as they were.
            VarApplication.lastOrder.set_data(key, data.getString(key));
        }
        // The order and its id and status also go to storage, where they can be read back after a
        // restart.
        VarApplication.ds_objects.addObject("last_order", VarApplication.lastOrder);
        VarApplication.ds_main_settings.saveStr("last_order_id", id);
        VarApplication.ds_main_settings.saveStr("last_order_status_id", VarApplication.lastOrder.get_data("status_id", 0));
        BaseActivity.sendOrderStatusAction(VarApplication.context);
    }

    // Park state: the driver's queue place and status, who is on line, and each park's queue.
    private static void setPark(JSONObject data) throws JSONException {
        // The old queue id is kept so the steps below can detect a change from not queued (<= 0)
        // to queued (> 0).
        int was_in_queue = VarApplication.inQueueID;
        // optInt and optString fall back to the current values, so keys the payload lacks leave
        // them unchanged.
        VarApplication.inQueueID = data.optInt("inQueueID", VarApplication.inQueueID);
        VarApplication.inStatus = data.optInt("inStatus", VarApplication.inStatus);
        VarApplication.whoonline_count = data.optString("whoonline", VarApplication.whoonline_count);
        JSONArray parks = data.optJSONArray("parks");
        for (int i = 0; parks != null && i < parks.length(); i++) {
            JSONObject state = parks.getJSONObject(i);
            // Index 0 is the stored copy of the park (which may be null), index 1 temp_park, then
            // every loaded park. Each object with a matching park_id is updated, since the same
            // park can exist as several objects.
            ArrayList<ObjectPark> known = new ArrayList<>(Arrays.asList(VarApplication.ds_parks.getPark(state.getString("park_id")), VarApplication.temp_park));
            if (VarApplication.all_parks != null) known.addAll(VarApplication.all_parks);
            if (VarApplication.current_parks != null) known.addAll(VarApplication.current_parks);
            for (ObjectPark park : known) {
                if (park != null && park.getPark_id() == state.getInt("park_id")) {
                    park.setCounter(state.optInt("counter"));
                    park.setStock(state.optString("stock"));
                    park.setFlag(state.optInt("flag"));
                }
            }
            // Only the stored copy at index 0 is written back to the database.
            if (known.get(0) != null) VarApplication.ds_parks.updatePark(known.get(0));
        }
        // Just placed in a queue: that park is the one the park panel shows.
        ObjectPark joined = VarApplication.ds_parks.getPark(data.optString("park_id"));
        // The panel park changes only on joining a queue, and only when the payload's park_id is
        // known locally.
        if (was_in_queue <= 0 && VarApplication.inQueueID > 0 && joined != null) VarApplication.temp_park = joined;
        BaseActivity.sendParkAction(VarApplication.context);
        if (was_in_queue <= 0 && VarApplication.inQueueID > 0) BaseActivity.sendStartViewPark(VarApplication.context);
    }

    /** Keeps a banner's title and text for ABR_Message and shows it (type 1 = danger). */
    public static void show_message(String title, String msg, boolean danger) {
        // Title, text and type go to settings, where the banner screen reads them; error_type is 1
        // for danger and 0 otherwise.
        VarApplication.ds_main_settings.saveStr("error_title", title);
        VarApplication.ds_main_settings.saveStr("error_msg", msg);
        VarApplication.ds_main_settings.saveStr("error_type", danger ? 1 : 0);
        BaseActivity.sendMessageAction(VarApplication.context);
    }

    public static void emit_set_car(int car_id) {
        // Not kept. When the link is down, StartSIO opens or reconnects it, and the connect then
        // runs onConnect's auth.
        emit("set_car", json("car_id", car_id), false);
        if (socket == null || !socket.connected()) StartSIO();
    }

    public static void emit_bye() {
        // An empty, unkept payload, so it goes out only over a live link.
        emit("bye", new JSONObject(), false);
    }

    public static void emit_radius(int on, int distance) {
        // This and the commands below without an order are kept until acknowledged and resent
        // after each "authorized".
        emit("radius", "on", on, "distance", distance);
    }

    public static void emit_park_ready(int park_id) {
        emit("park_ready", "park_id", park_id);
    }

    public static void emit_park_busy(int park_id) {
        emit("park_busy", "park_id", park_id);
    }

    public static void emit_park_coffe() {
        // No pairs, so the payload is an empty object.
        emit("park_coffe");
    }

    public static void emit_park_uncoffe() {
        emit("park_uncoffe");
    }

    public static void emit_park_home() {
        emit("park_home");
    }

    public static void emit_order_accept(int order_id, int min) {
        // The order commands below go through emitOrder, so each ack marks the order they name.
        emitOrder("order_accept", order_id, "min", min);
    }

    public static void emit_order_refuse(int order_id) {
        emitOrder("order_refuse", order_id);
    }

    public static void emit_order_arrive(int order_id) {
        emitOrder("order_arrive", order_id);
    }

    public static void emit_order_ride(int order_id) {
        emitOrder("order_ride", order_id);
    }

    public static void emit_order_complete(int order_id, String cost, String distance) {
        emitOrder("order_complete", order_id, "cost", cost, "distance", distance);
    }

    public static void emit_call_robo(int order_id) {
        // Carries the order id like an order command, but its name does not start with order_, so
        // its ack sets no rx_ flag.
        emitOrder("call_robo", order_id);
    }

    public static void emit_call_robo2(int order_id) {
        emitOrder("call_robo2", order_id);
    }

    public static void emit_call_no_client(int order_id) {
        emitOrder("call_no_client", order_id);
    }

    public static void emit_sms_check(int order_id) {
        emitOrder("sms_check", order_id);
    }

    public static void emit_chat_send(String json) {
        try {
            // Text that does not parse is printed and nothing is sent.
            emit("chat_send", new JSONObject(json), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The point's text comes with unquoted keys; the driver's position is added to it. */
    public static void emit_new_poi(String obj) {
        try {
            // The position strings are those of the last fix, or empty before the first one.
            emit("new_poi", new JSONObject(obj).put("la", gpsLastLocationLa).put("lo", gpsLastLocationLo), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void emit_sos(String la, String lo) {
        emit("sos", "la", la, "lo", lo);
    }

    public static void emit_gps_mock() {
        // onGpsLocation calls this at most once per process.
        emit("gps_mock");
    }

    public static void emit_tech_state() {
        // Sends the tech_id stored by the last "tech" event.
        emit("tech_state", "tech_id", VarApplication.ds_main_settings.getConf("tech_id", ""));
    }

    /**
     * The answer comes back as a "history" event; statistics below come back as "statistics".
     */
    public static void getHistory(int client_id, String period) {
        emit("history", "client_id", client_id, "period", period);
    }

    public static void getHistoryStatistics(int client_id) {
        emit("statistics", "client_id", client_id);
    }

    // GPS state, read by the screens (0 off, 1 on without a fix, 2 fix).
    public static int GPS = 0;
    /**
     * Accuracy in metres as the fix reports it.
     */
    public static float gpsAccuracy = 0;
    /**
     * Null until the first fix; the string and point copies below are set from the same fix.
     */
    public static Location gpsLastLocation = null;
    /**
     * Formatted by Utils.formatgpssend with any comma turned into a dot, so a decimal comma in the
     * locale cannot reach the server.
     */
    public static String gpsLastLocationLa = "";
    public static String gpsLastLocationLo = "";
    // No fix yet counts as a lost one, so the first fix hides the warning.
    public static boolean gpsLastLocation_lost = true;
    /**
     * km/h, rounded from the fix's m/s.
     */
    public static int gpsSpeed = 0;
    public static float gpsBearing = 0;
    public static GeoPoint currentLocation = null;
    /**
     * All satellites seen, and those used in the fix, from the last GNSS status.
     */
    public static int gpsSatellites = 0;
    public static int gpsSatellitesFix = 0;
    // Set at each order step: the next fix starts the distance anew, without a jump from the old point.
    public static boolean gpsFirstFix = false;
    /**
     * Reset to 0 by each fix; its counting happens outside this service.
     */
    public static int timer_wait_gps = 0;
    /**
     * Cleared when a new trip's summary is opened.
     */
    public static int timer_add_btn = 0;
    // 0 idle, 1 running, 2 paused, 3 run to order, 4 waiting for the client (as track_status).
    public static int TAXO_STATE = 0;
    /**
     * Created once by initTaxo; the language is set only after the engine reports success.
     */
    public static TextToSpeech mTTS;

    private static LocationManager locationManager;
    private static Handler taxoHandler;
    private static Location taxo_last_location = null;
    /**
     * elapsedRealtime base of the tick, so wall-clock changes do not affect the meter.
     */
    private static long taxo_last_time = 0;
    /**
     * Keeps the mock report to a single one per process.
     */
    private static boolean gps_mock_sent = false;
    /**
     * Starting at -10000 makes the first check pass, because elapsedRealtime is never negative, so
     * the first fix is reported at once.
     */
    private static long gps_sent_time = -10000;

    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Runs on the main looper given in StartGPS, like the rest of the meter.
            onGpsLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
            // GPS becomes 1 here; the next fix raises it to 2.
            GPS = 1;
            BaseActivity.sendGpsEnable(VarApplication.context);
        }

        @Override
        public void onProviderDisabled(String provider) {
            GPS = 0;
            BaseActivity.sendGpsDisable(VarApplication.context);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private static final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            // Counts the satellites used in the fix, next to the total seen.
            int fix = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) fix++;
            }
            gpsSatellites = status.getSatelliteCount();
            gpsSatellitesFix = fix;
        }
    };

    // The meter's one-second step, so that time counts without fixes.
    private static final Runnable taxoTick = new Runnable() {
        @Override
        public void run() {
            // The next tick is scheduled first. Delay drift loses no time, because taxoUpdate
            // measures the real elapsed seconds.
            taxoHandler.postDelayed(this, 1000);
            taxoUpdate(null);
        }
    };

    /**
     * Restores the current (sended=2) and summary (sended=3) tracks after a restart, or opens a
     * free-run track; starts the meter's tick and the speech engine. Safe to call again.
     */
    public static void initTaxo() {
        // Restoring happens once per process; later calls find current_track set and skip it.
        if (VarApplication.current_track == null) {
            VarApplication.summary_track = VarApplication.ds_track.getLastSumTrack();
            VarApplication.current_track = VarApplication.ds_track.getLastTrack();
            if (VarApplication.current_track == null) {
                // No stored track means a free run; newTrack sets TAXO_STATE to 0, because there
                // is no summary.
                newTrack(0);
            } else if (VarApplication.summary_track != null) {
                // During a metered trip a paused segment (status 2) restores as paused, and any
                // other segment restores as running. Without a summary the state is the segment's
                // own status.
                TAXO_STATE = VarApplication.current_track.getTrack_status() == 2 ? 2 : 1;
            } else {
                TAXO_STATE = VarApplication.current_track.getTrack_status();
            }
        }
        if (mTTS == null) {
            mTTS = new TextToSpeech(VarApplication.context, status -> {
                if (status == TextToSpeech.SUCCESS) mTTS.setLanguage(new Locale("ru"));
            });
        }
        if (taxoHandler == null) taxoHandler = new Handler(Looper.getMainLooper());
        // Removing before posting keeps a single tick chain however often this runs, and the time
        // base is reset so the first tick counts only from now.
        taxoHandler.removeCallbacks(taxoTick);
        taxo_last_time = SystemClock.elapsedRealtime();
        taxoHandler.postDelayed(taxoTick, 1000);
    }

    @SuppressLint("MissingPermission")
    public static void StartGPS() {
        // The meter is ready before any fix can reach taxoUpdate.
        initTaxo();
        try {
            locationManager = (LocationManager) VarApplication.context.getSystemService(Context.LOCATION_SERVICE);
            // Old registrations are removed first, so calling StartGPS again does not double the
            // callbacks.
            locationManager.removeUpdates(locationListener);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
            // At most one fix a second, with no minimum distance, delivered on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
            locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                GPS = 1;
                BaseActivity.sendGpsEnable(VarApplication.context);
            } else {
                GPS = 0;
                BaseActivity.sendGpsDisable(VarApplication.context);
            }
        } catch (SecurityException e) {
            // Without location permission the error is only logged, and GPS keeps its previous
            // value.
            VarApplication.log("StartGPS: " + e.getMessage());
        }
    }

    private static void onGpsLocation(Location loc) {
        gpsLastLocation = loc;
        gpsLastLocationLa = Utils.formatgpssend.format(loc.getLatitude()).replace(",", ".");
        gpsLastLocationLo = Utils.formatgpssend.format(loc.getLongitude()).replace(",", ".");
        currentLocation = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        // m/s to km/h: 10 m/s gives 36.
        gpsSpeed = (int) Math.round(loc.getSpeed() * 3.6);
        gpsBearing = loc.getBearing();
        gpsAccuracy = loc.getAccuracy();
        GPS = 2;
        timer_wait_gps = 0;

        // isMock is used from API 31 on; older versions use isFromMockProvider.
        boolean mock = Build.VERSION.SDK_INT >= 31 ? loc.isMock() : loc.isFromMockProvider();
        // The mock report is sent only when the gps_is_mock setting is "1", and then only once per
        // process.
        if (mock && !gps_mock_sent && VarApplication.ds_main_settings.getConf("gps_is_mock", "0").equals("1")) {
            gps_mock_sent = true;
            emit_gps_mock();
        }

        // Parks are checked first, so taxoUpdate reads current_tariff_cost after any tariff change
        // this fix caused.
        checkParks(loc);

        VarApplication.location_points.add(currentLocation);
        // Only the last 100 points are kept, the oldest dropped first.
        if (VarApplication.location_points.size() > 100) VarApplication.location_points.remove(0);

        if (VarApplication.current_track != null) {
            // Each point is stored under the segment's id and its trip's system_track_id, which
            // closeTrack and SendTrack later query.
            VarApplication.ds_tracker.createPoint(VarApplication.current_track.getId(), VarApplication.current_track.getSystem_track_id(), loc);
            taxoUpdate(loc);
        }

        // Position to the server, at most every 10 s, over a live link only.
        if (SystemClock.elapsedRealtime() - gps_sent_time >= 10000) {
            gps_sent_time = SystemClock.elapsedRealtime();
            // Not kept: a report missed while offline is not resent, and the next fix sends a
            // newer one.
            emit("gps", json("la", gpsLastLocationLa, "lo", gpsLastLocationLo, "speed", gpsSpeed, "bearing", Math.round(gpsBearing),
                    "accuracy", Math.round(gpsAccuracy), "sat", gpsSatellitesFix, "time", loc.getTime() / 1000, "taxo", TAXO_STATE), false);
        }

        BaseActivity.sendGpsLocation(VarApplication.context);
    }

    /**
     * Finds the parking and the zone whose area_sektor ring holds the car. A change of parking
     * switches the tariff cost; a zone with a surcharge entered while the meter runs joins
     * order_zones.
     */
    private static void checkParks(Location loc) {
        // Every park and zone of every city; a sector (owner_id > 0) wins over the park that holds it.
        ObjectPark park = null;
        ObjectZone zone = null;
        for (ObjectModel city : VarApplication.cities) {
            for (ObjectPark p : VarApplication.getCityParks(city.get_data("id", 0))) {
                // A match is taken while nothing is chosen or the choice is a top-level park. With
                // park A (owner 0) and its sector S both holding the car, S wins in either order,
                // because once a sector is chosen no later match replaces it.
                if (inArea(p.getArea(), loc) && (park == null || park.getOwner_id() == 0)) park = p;
            }
            for (ObjectZone z : VarApplication.ds_zones.getCityZones(city.get_data("id", 0))) {
                if (inArea(z.getArea(), loc) && (zone == null || zone.getOwner_id() == 0)) zone = z;
            }
        }
        VarApplication.current_park = park;
        if (park != null) VarApplication.last_park = park;
        int park_id = park == null ? 0 : park.getPark_id();
        // The tariff is switched only when the park changes; leaving every park gives park and
        // city 0.
        if (park_id != VarApplication.gps_park_id) {
            VarApplication.gps_park_id = park_id;
            VarApplication.gps_city_id = park == null ? 0 : park.getCity_id();
            VarApplication.setTariffCost("GPS");
        }

        VarApplication.current_zone = zone;
        // Zones are collected only while the meter runs. A zone whose park_id is already in
        // order_zones is skipped, so each one counts once per trip.
        if (zone != null && TAXO_STATE == 1) {
            for (ObjectZone z : VarApplication.order_zones) {
                if (z.getPark_id() == zone.getPark_id()) return;
            }
            VarApplication.order_zones.add(zone);
            BaseActivity.sendUpdateZones(VarApplication.context);
        }
    }

    // area_sektor is [[[lat,lon],...]], as HolderMap reads it; ray casting over the first ring.
    private static boolean inArea(String area, Location loc) {
        boolean in = false;
        try {
            // The first element of the area is the outer ring; an area that is empty or malformed
            // lands in the catch and counts as outside.
            JSONArray ring = new JSONArray(new JSONArray(area).get(0).toString());
            double la = loc.getLatitude(), lo = loc.getLongitude();
            // j trails i and starts at the last vertex, so the edge from last to first closes the
            // ring.
            for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
                double lai = ring.getJSONArray(i).getDouble(0), loi = ring.getJSONArray(i).getDouble(1);
                double laj = ring.getJSONArray(j).getDouble(0), loj = ring.getJSONArray(j).getDouble(1);
                // An edge counts when its ends lie on different sides of the car's longitude and
                // the car's latitude is below the edge's latitude at that longitude. An odd number
                // of such edges means inside.
                if ((loi > lo) != (loj > lo) && la < (laj - lai) * (lo - loi) / (loj - loi) + lai) in = !in;
            }
        } catch (Exception e) {
            return false;
        }
        return in;
    }

    /**
     * One meter step: a fix adds its distance, the tick adds the seconds since the last step.
     * Above the tariff's min_speed the step is road, below it waiting. The current segment keeps
     * distance and time; the summary of a running meter also the costs.
     */
    private static void taxoUpdate(Location loc) {
        // Without a segment neither fixes nor ticks count anything.
        if (VarApplication.current_track == null) return;
        double d = 0;
        long dt = 0;
        if (loc != null) {
            // Distance in km is skipped for the first fix of a new segment, so switching segments
            // adds no jump.
            if (!gpsFirstFix && taxo_last_location != null) d = taxo_last_location.distanceTo(loc) / 1000.0;
            gpsFirstFix = false;
            taxo_last_location = loc;
        } else {
            // Only whole seconds count and the remainder carries over: after 2.7 s, dt is 2, the
            // base moves 2000 ms and 0.7 s is left.
            dt = (SystemClock.elapsedRealtime() - taxo_last_time) / 1000;
            taxo_last_time += dt * 1000;
        }
        ObjectTarifCost tc = VarApplication.current_tariff_cost;
        // Speed comes from the last fix. Without a tariff cost the threshold is 1 km/h, so a
        // standstill counts as waiting.
        boolean moving = gpsSpeed >= (tc != null ? tc.getMin_speed() : 1);
        // The segment gets null for the tariff, so it accrues distance and time but no costs.
        taxoCount(VarApplication.current_track, null, d, dt, moving);
        // Only a running trip adds to the summary; while paused, only the segment counts.
        if (TAXO_STATE == 1 && VarApplication.summary_track != null) {
            taxoCount(VarApplication.summary_track, tc, d, dt, moving);
            BaseActivity.sendInfoTaxometer(VarApplication.context);
        }
    }

    private static void taxoCount(ObjectGPSTrack t, ObjectTarifCost tc, double d, long dt, boolean moving) {
        if (moving) {
            // Only the km beyond free_km are paid, each at the rate of where it was driven.
            if (tc != null)
                t.setRoad_cost(t.getRoad_cost() + (Math.max(0, t.getDistance() + d - tc.getFree_km()) - Math.max(0, t.getDistance() - tc.getFree_km())) * tc.getKm_cost());
            t.setDistance(t.getDistance() + d);
            // Distance counts as gorod inside a known park (gps_park_id > 0) and as zagorod
            // everywhere else.
            if (VarApplication.gps_park_id > 0)
                t.setDistance_gorod(t.getDistance_gorod() + d);
            else
                t.setDistance_zagorod(t.getDistance_zagorod() + d);
            // Only ticks carry dt, so road and wait time come from ticks, split by the last fix's
            // speed.
            t.setRoad_time(t.getRoad_time() + dt);
        } else {
            // free_wait_time is in seconds, wait_time_cost per minute.
            if (tc != null)
                t.setWait_cost(t.getWait_cost() + (Math.max(0, t.getWait_time() + dt - tc.getFree_wait_time()) - Math.max(0, t.getWait_time() - tc.getFree_wait_time())) / 60.0 * tc.getWait_time_cost());
            t.setWait_time(t.getWait_time() + dt);
        }
        // all_time is wall-clock seconds since the start, not the sum of road and wait time.
        t.setAll_time(System.currentTimeMillis() / 1000 - t.getStart_time());
        if (tc != null) {
            // Zone and tax totals are recomputed from the track's own sums at every step.
            t.setZones_cost(t.getZonesSumm());
            t.setCost_tax(t.getSumTax());
        }
        // Each step is stored, so a restart resumes from the last second counted.
        VarApplication.ds_track.updateTrack(t);
    }

    // Closes a track for sending (sended=0) with its end time and speeds.
    private static void closeTrack(ObjectGPSTrack t) {
        t.setEnd_time(System.currentTimeMillis() / 1000);
        t.setAll_time(t.getEnd_time() - t.getStart_time());
        // A summary (sended 3) takes its speeds from every point of the trip via system_track_id;
        // a segment from its own points.
        if (t.getSended() == 3) {
            t.setSpeed_avg(VarApplication.ds_tracker.getTrackSpeedAvg(t.getSystem_track_id()));
            t.setMax_speed(VarApplication.ds_tracker.getTrackMaxSpeed(t.getSystem_track_id()));
        } else {
            t.setSpeed_avg(VarApplication.ds_tracker.getSpeedAvg(t.getId()));
            t.setMax_speed(VarApplication.ds_tracker.getMaxSpeed(t.getId()));
        }
        // sended 0 marks the track closed and ready to send.
        t.setSended(0);
        VarApplication.ds_track.updateTrack(t);
    }

    /**
     * Closes the current segment and opens one with the given track_status (0 free run, 1 meter,
     * 2 pause, 3 run to order, 4 waiting). Segments of one metered trip share the summary's id
     * as system_track_id.
     */
    public static void newTrack(int status) {
        if (VarApplication.current_track != null) closeTrack(VarApplication.current_track);
        ObjectGPSTrack t = new ObjectGPSTrack();
        t.setTrack_status(status);
        // Only non-free segments are tied to the order.
        if (status > 0 && VarApplication.lastOrder != null) {
            t.setOrder_id(VarApplication.lastOrder.get_data("id", 0));
            t.setOrder_status(VarApplication.lastOrder.get_data("status_id", 0));
        }
        t.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
        t.setDriver_id(VarApplication.ds_main_settings.getConf("client_id", 0));
        if (VarApplication.current_tariff != null) t.setTarif_id((int) VarApplication.current_tariff.getId());
        if (VarApplication.current_tariff_cost != null) t.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
        t.setStart_time(System.currentTimeMillis() / 1000);
        // Linking segments to a running summary lets the trip's points be found by the summary's
        // id.
        if (VarApplication.summary_track != null) t.setSystem_track_id(String.valueOf(VarApplication.summary_track.getId()));
        // sended 2 marks the open segment that initTaxo restores after a restart.
        t.setSended(2);
        VarApplication.current_track = VarApplication.ds_track.createTrack(t);
        // During a trip, the caller (TAXO_Start or TAXO_Pause) sets TAXO_STATE itself.
        if (VarApplication.summary_track == null) TAXO_STATE = status;
        // The next fix starts distance anew.
        gpsFirstFix = true;
    }

    /**
     * Starts the meter with the current tariff (a summary track, sended=3, whose start_cost is the
     * boarding fee), or resumes it from pause.
     */
    public static void TAXO_Start() {
        initTaxo();
        // A fresh summary is opened unless the call resumes a paused trip.
        if (TAXO_STATE != 2 || VarApplication.summary_track == null) {
            ObjectGPSTrack s = new ObjectGPSTrack();
            s.setTrack_status(1);
            if (VarApplication.lastOrder != null) {
                s.setOrder_id(VarApplication.lastOrder.get_data("id", 0));
                s.setOrder_status(VarApplication.lastOrder.get_data("status_id", 0));
                // The order's cost is copied into the summary.
                s.setCost(VarApplication.lastOrder.get_data("cost", 0.0d));
            }
            s.setCar_id(VarApplication.ds_main_settings.getConf("car_id", 0));
            s.setDriver_id(VarApplication.ds_main_settings.getConf("client_id", 0));
            if (VarApplication.current_tariff != null) s.setTarif_id((int) VarApplication.current_tariff.getId());
            s.setTarif_cost(VarApplication.current_tariff_cost);
            if (VarApplication.current_tariff_cost != null) s.setTarif_cost_id(VarApplication.current_tariff_cost.getId());
            s.setStart_time(System.currentTimeMillis() / 1000);
            s.setSended(3);
            // The store assigns the id first; the summary then takes its own id as system_track_id
            // and is saved again.
            VarApplication.summary_track = VarApplication.ds_track.createTrack(s);
            VarApplication.summary_track.setSystem_track_id(String.valueOf(VarApplication.summary_track.getId()));
            VarApplication.ds_track.updateTrack(VarApplication.summary_track);
            // A new trip starts without zones, extra-button count or return surcharge.
            VarApplication.order_zones.clear();
            VarApplication.ds_main_settings.saveStr("add_btn_count", 0);
            VarApplication.ds_main_settings.saveStr("taxo_back", false);
            timer_add_btn = 0;
        }
        // Opened after the summary exists, so the running segment links to it.
        newTrack(1);
        TAXO_STATE = 1;
        BaseActivity.sendInfoTaxometer(VarApplication.context);
    }

    public static void TAXO_Pause() {
        // Only a running meter can pause.
        if (TAXO_STATE != 1) return;
        newTrack(2);
        TAXO_STATE = 2;
        BaseActivity.sendInfoTaxometer(VarApplication.context);
    }

    /**
     * Ends the trip: the segment and the summary are closed for sending, the meter goes back to
     * free run, and the receipt opens with the summary and the order.
     */
    public static void TAXO_Stop() {
        ObjectGPSTrack s = VarApplication.summary_track;
        // Cleared before newTrack, so the free-run segment is not linked to the trip and
        // TAXO_STATE returns to 0.
        VarApplication.summary_track = null;
        newTrack(0);
        if (s != null) {
            // The summary is closed for sending and kept as the receipt data, together with the
            // order.
            closeTrack(s);
            VarApplication.check_track = s;
            VarApplication.check_order = VarApplication.lastOrder;
        }
        VarApplication.order_zones.clear();
        VarApplication.ds_main_settings.saveStr("add_btn_count", 0);
        VarApplication.ds_main_settings.saveStr("taxo_back", false);
        BaseActivity.sendInfoTaxometer(VarApplication.context);
        // The receipt opens only when a trip was running and its screen exists.
        if (s != null && ActivityMain.holderCheck != null) ActivityMain.holderCheck.show();
    }

    // Counts the running trip afresh from this moment.
    public static void TAXO_Reset() {
        if (VarApplication.summary_track == null) return;
        // The old summary is deleted rather than closed, so it is never sent and no receipt opens;
        // TAXO_Start then opens a new one.
        VarApplication.ds_track.deleteTrack(VarApplication.summary_track.getId());
        VarApplication.summary_track = null;
        TAXO_Start();
    }

    public static void addBtnCost(double sum) {
        // The amount goes to the trip's summary when the meter runs, otherwise to the current
        // segment.
        ObjectGPSTrack t = VarApplication.summary_track != null ? VarApplication.summary_track : VarApplication.current_track;
        t.setAdd_btn_cost(t.getAdd_btn_cost() + sum);
        t.setCost_tax(t.getSumTax());
        VarApplication.ds_track.updateTrack(t);
    }

    // The return-trip surcharge: percent of the fare so far, once per trip.
    public static void addBackPercent(int percent) {
        ObjectGPSTrack t = VarApplication.summary_track != null ? VarApplication.summary_track : VarApplication.current_track;
        // back_cost is replaced, not added to: a 400 fare at 10 percent gives 40. taxo_back is
        // stored so the surcharge is offered once per trip.
        t.setBack_cost(t.getSumTax() * percent / 100.0);
        t.setCost_tax(t.getSumTax());
        VarApplication.ds_track.updateTrack(t);
        VarApplication.ds_main_settings.saveStr("taxo_back", true);
    }

    /**
     * Sends a finished track with its points to DCC gps_tracker on a background thread;
     * NetworkDCC deletes it when the server answers its track_id.
     */
    public static void SendTrack(ObjectGPSTrack t) {
        // A summary (system_track_id is its own id) carries the points of the whole trip.
        List<GeoPoint> trip = t.getSystem_track_id().equals("" + t.getId()) ? VarApplication.ds_tracker.getTrackPoints(t.getSystem_track_id()) : VarApplication.ds_tracker.getPoints(t.getId());
        JSONArray points = new JSONArray();
        for (GeoPoint p : trip) {
            // Points are sent as string pairs, [["lat","lon"],...].
            points.put(new JSONArray().put(String.valueOf(p.getLatitude())).put(String.valueOf(p.getLongitude())));
        }
        final List<NameValuePair> fields = new ArrayList<>();
        // The field names are the server's; cost_action and cost_bn carry the action and bn costs.
        fields.add(new BasicNameValuePair("track_id", "" + t.getId()));
        fields.add(new BasicNameValuePair("system_track_id", t.getSystem_track_id()));
        fields.add(new BasicNameValuePair("track_status", "" + t.getTrack_status()));
        fields.add(new BasicNameValuePair("order_id", "" + t.getOrder_id()));
        fields.add(new BasicNameValuePair("order_status", "" + t.getOrder_status()));
        fields.add(new BasicNameValuePair("car_id", "" + t.getCar_id()));
        fields.add(new BasicNameValuePair("driver_id", "" + t.getDriver_id()));
        fields.add(new BasicNameValuePair("tarif_id", "" + t.getTarif_id()));
        fields.add(new BasicNameValuePair("tarif_cost_id", "" + t.getTarif_cost_id()));
        fields.add(new BasicNameValuePair("start_time", "" + t.getStart_time()));
        fields.add(new BasicNameValuePair("end_time", "" + t.getEnd_time()));
        fields.add(new BasicNameValuePair("road_time", "" + t.getRoad_time()));
        fields.add(new BasicNameValuePair("wait_time", "" + t.getWait_time()));
        fields.add(new BasicNameValuePair("all_time", "" + t.getAll_time()));
        fields.add(new BasicNameValuePair("speed_avg", "" + t.getSpeed_avg()));
        fields.add(new BasicNameValuePair("max_speed", "" + t.getMax_speed()));
        fields.add(new BasicNameValuePair("distance", "" + t.getDistance()));
        fields.add(new BasicNameValuePair("distance_gorod", "" + t.getDistance_gorod()));
        fields.add(new BasicNameValuePair("distance_zagorod", "" + t.getDistance_zagorod()));
        fields.add(new BasicNameValuePair("start_cost", "" + t.getStart_cost()));
        fields.add(new BasicNameValuePair("road_cost", "" + t.getRoad_cost()));
        fields.add(new BasicNameValuePair("wait_cost", "" + t.getWait_cost()));
        fields.add(new BasicNameValuePair("add_cost", "" + t.getAdd_cost()));
        fields.add(new BasicNameValuePair("add_btn_cost", "" + t.getAdd_btn_cost()));
        fields.add(new BasicNameValuePair("back_cost", "" + t.getBack_cost()));
        fields.add(new BasicNameValuePair("zones_cost", "" + t.getZones_cost()));
        fields.add(new BasicNameValuePair("cost_action", "" + t.getAction_cost()));
        fields.add(new BasicNameValuePair("cost_bn", "" + t.getBn_cost()));
        fields.add(new BasicNameValuePair("cost_tax", "" + t.getCost_tax()));
        fields.add(new BasicNameValuePair("cost", "" + t.getSumCost()));
        fields.add(new BasicNameValuePair("geometry", t.getGeometry()));
        fields.add(new BasicNameValuePair("points", points.toString()));
        // The request runs off the main thread; fields is final and is not touched again after the
        // thread starts.
        new Thread(() -> NetworkDCC.api("gps_tracker", fields)).start();
    }
}
