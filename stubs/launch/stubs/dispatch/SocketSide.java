/*
 * The dispatch stand-in's Socket.IO side (see DispatchServer): a stand-in for the dispatch server's
 * mobile port, the live link of the drivers' devices (NotificationService). Socket.IO server
 * (io.socket:socket.io-server on Jetty) bound to 127.0.0.1. Written from the app's own calls.
 *
 * The device sends one event, "cmd", whose text is a network/Command frame
 * "ck:<client_key>|cmdid:<n>|<command>|<json>"; every frame is answered by "ack" {cmdid, cmd}
 * after what it changed has been pushed. Pushed events: authorized, my_tariff, need_car, denied, orders,
 * queue, order, order_cancel, park, cars, chat, sos, poi, tech, history, statistics, heartbeat.
 * Its state lives in DispatchServer.state: orders, history, queues, car_state, markers, chat.
 */
package stubs.dispatch;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketSide {
    private final DispatchServer server;
    private final JSONObject state;
    /** Each device's session: ck, car_id, client_id (empty until it is authorized). */
    private final Map<SocketIoSocket, JSONObject> sessions = new ConcurrentHashMap<>();
    private ServerConnector connector;
    private final Set<String> done = new HashSet<>();
    private final SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** How often every device hears from the server when nothing else happens. */
    public static long heartbeat_sec = 60;
    private static SocketSide running;

    /** The Socket.IO side that DispatchServer started. */
    public static SocketSide get() {
        return running;
    }

    public SocketSide(DispatchServer server) {
        this.server = server;
        this.state = server.state;
        JSONArray orders = list("orders");
        for (int i = 0; i < orders.length(); i++) withEmptyFields(orders.optJSONObject(i));
    }

    /** The order fields that the app reads, with the empty values that its parsing takes, where the order has none. */
    private static void withEmptyFields(JSONObject order) {
        try {
            for (int n = 2; n <= 5; n++) {
                if (!order.has("adres" + n)) order.put("adres" + n, "");
                if (!order.has("la" + n)) order.put("la" + n, "0");
                if (!order.has("lo" + n)) order.put("lo" + n, "0");
            }
            for (String key : new String[]{"parkid", "parkid_fin", "podacha", "j_uslugi", "cost_bn", "bn", "action_id"}) {
                if (!order.has(key)) order.put(key, "0");
            }
            for (String key : new String[]{"jtariff", "comm", "phone", "before_geometry", "route_geometry", "robo_event"}) {
                if (!order.has(key)) order.put(key, "");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void start(int port) {
        try {
            EngineIoServer engine = new EngineIoServer();
            new SocketIoServer(engine).namespace("/").on("connection", args -> {
                SocketIoSocket socket = (SocketIoSocket) args[0];
                sessions.put(socket, new JSONObject());
                socket.on("cmd", a -> onCommand(socket, String.valueOf(a[0])));
                socket.on("disconnect", a -> sessions.remove(socket));
            });

            QueuedThreadPool pool = new QueuedThreadPool();
            pool.setDaemon(true);
            Server jetty = new Server(pool);
            connector = new ServerConnector(jetty);
            connector.setHost("127.0.0.1");
            connector.setPort(port);
            jetty.addConnector(connector);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            context.addServlet(new ServletHolder(new HttpServlet() {
                @Override
                protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    engine.handleRequest(request, response);
                }
            }), "/socket.io/*");
            NativeWebSocketServletContainerInitializer.configure(context, (servletContext, config) ->
                    config.addMapping(new ServletPathSpec("/socket.io/*"), (request, response) -> new JettyWebSocketHandler(engine)));
            WebSocketUpgradeFilter.configure(context);
            jetty.setHandler(context);
            jetty.start();
            running = this;

            ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "socket-side-heartbeat");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleAtFixedRate(() -> {
                for (SocketIoSocket socket : sessions.keySet()) send(socket, "heartbeat", json("time", System.currentTimeMillis()));
            }, heartbeat_sec, heartbeat_sec, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts an order on offer (status 1), or offers it to one car when it names car_id (status 2). */
    public void offerOrder(JSONObject order) {
        synchronized (state) {
            try {
                JSONArray orders = list("orders");
                withEmptyFields(order);
                if (!order.has("id")) {
                    int id = 1000;
                    for (JSONArray known : new JSONArray[]{orders, list("history")}) {
                        for (int i = 0; i < known.length(); i++) id = Math.max(id, known.getJSONObject(i).optInt("id"));
                    }
                    order.put("id", id + 1);
                }
                int car = order.optInt("car_id");
                order.put("status", car > 0 ? "wait" : "search").put("status_id", car > 0 ? 2 : 1)
                        .put("createtime", datetime.format(new Date())).put("changedate", datetime.format(new Date()));
                if (!order.has("pr")) order.put("pr", 0);
                orders.put(order);
                pushOrders();
                if (car > 0) pushToCar(car, "order", order);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A chat message (from a device, or from the office) kept in its group and sent to every device. */
    public void sendChat(JSONObject message) {
        JSONObject stored = server.addChatMessage(message);
        if (stored == null) return;
        for (SocketIoSocket socket : sessions.keySet()) send(socket, "chat", stored);
    }

    /** Sends an event to every authorized device (dispatcher text, banners, tariffs, reload ...). */
    public void push(String event, JSONObject data) {
        for (SocketIoSocket socket : sessions.keySet()) {
            if (sessions.get(socket).has("car_id")) send(socket, event, data);
        }
    }

    /** Cuts every device's connection, as a lost network would; the devices reconnect. */
    public void dropLinks() {
        for (EndPoint link : connector.getConnectedEndPoints()) link.close();
    }

    private void onCommand(SocketIoSocket socket, String frame) {
        String[] part = frame.split("\\|", 4);
        String ck = part[0].substring("ck:".length());
        String cmdid = part[1].substring("cmdid:".length());
        JSONObject session = sessions.get(socket);
        synchronized (state) {
            try {
                if (server.driverByClientKey(ck) == null) {
                    send(socket, "denied", json("msg", "Ключ не принят, войдите снова"));
                    socket.disconnect(true);
                    return;
                }
                // A command sent again after a reconnect is acknowledged again, not done twice.
                if (done.add(ck + ":" + cmdid)) {
                    JSONObject data = new JSONObject(part[3]);
                    if (part[2].equals("auth") || part[2].equals("set_car")) {
                        session.put("ck", ck).put("client_id", data.optInt("client_id", session.optInt("client_id")));
                        authorize(socket, session, data.optInt("car_id"), part[2].equals("set_car"));
                    } else if (session.has("car_id")) {
                        command(socket, session.getInt("car_id"), session.optInt("client_id"), part[2], data);
                    }
                }
                send(socket, "ack", json("cmdid", Integer.parseInt(cmdid), "cmd", part[2]));
                if (part[2].equals("bye")) socket.disconnect(true);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // picked: the driver's pick from the car list (set_car), which brings the car on line from home as from 0.
    private void authorize(SocketIoSocket socket, JSONObject session, int car_id, boolean picked) throws JSONException {
        JSONObject car = car(car_id);
        if (car == null) {
            session.remove("car_id");
            send(socket, "need_car", new JSONObject());
            return;
        }
        session.put("car_id", car_id);
        // The car that authorizes is the driver's last car, which the next driver_get names.
        state.getJSONObject("driver").put("last_car_id", String.valueOf(car_id));
        JSONObject cs = carState(car_id);
        cs.put("ch", car.optString("ch")).put("poz", car.optString("poz"));
        if (cs.optInt("status") == 0 || picked && cs.optInt("status") == 3) cs.put("status", 10);
        send(socket, "authorized", parkState(car_id));
        send(socket, "my_tariff", json("jtarif", car.optString("jtarif"), "tariff", car.optString("tariff")));
        pushOrders();
        send(socket, "queue", json("orders", queue(car_id)));
        JSONArray orders = list("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("car_id") == car_id && order.optInt("pr") == 0) send(socket, "order", order);
        }
        pushPark();
    }

    private void command(SocketIoSocket socket, int car_id, int client_id, String name, JSONObject data) throws JSONException {
        JSONObject cs = carState(car_id);
        JSONObject order = name.startsWith("order_") || name.startsWith("call_") || name.equals("sms_check") ? order(data.optInt("id")) : null;
        switch (name) {
            case "radius":
                cs.put("radius_on", data.optInt("on")).put("distance", data.optInt("distance"));
                pushOrders();
                break;
            case "gps":
                cs.put("la", data.optString("la")).put("lo", data.optString("lo")).put("ang", data.optString("bearing"));
                pushCars();
                break;
            case "park_ready":
                leaveQueues(car_id, 0);
                if (!queues().has(data.getString("park_id"))) queues().put(data.getString("park_id"), new JSONArray());
                queues().getJSONArray(data.getString("park_id"))
                        .put(json("i", car_id, "c", cs.optString("ch"), "p", cs.optString("poz"), "since", System.currentTimeMillis()));
                cs.put("status", 1);
                pushPark();
                break;
            case "park_busy":
                leaveQueues(car_id, data.optInt("park_id"));
                if (data.optInt("park_id") == 0) cs.put("status", 5);
                pushPark();
                break;
            case "park_home":
                leaveQueues(car_id, 0);
                cs.put("status", 3);
                pushPark();
                break;
            case "park_coffe":
            case "park_uncoffe":
                cs.put("status", name.equals("park_coffe") ? 2 : 1);
                pushPark();
                break;
            case "bye":
                leaveQueues(car_id, 0);
                cs.put("status", 0);
                pushPark();
                break;
            case "order_accept":
                if (order == null || order.optInt("status_id") >= 4 || (order.optInt("car_id") > 0 && order.optInt("car_id") != car_id)) {
                    send(socket, "order_cancel", json("id", data.optInt("id"), "msg", "Заказ уже взят"));
                    break;
                }
                step(order, "accept", 4).put("car_id", car_id).put("before_time_sec", data.optInt("min") * 60)
                        .put("ch", cs.optString("ch")).put("poz", cs.optString("poz"));
                if (order.optInt("pr") == 0) {
                    leaveQueues(car_id, 0);
                    cs.put("status", 4);
                    send(socket, "order", order);
                } else {
                    send(socket, "queue", json("orders", queue(car_id)));
                }
                pushOrders();
                pushPark();
                break;
            case "order_refuse":
                if (order != null && order.optInt("car_id") == car_id) {
                    step(order, "search", 1).put("car_id", 0);
                    send(socket, "order_cancel", json("id", order.getInt("id"), "msg", "Вы отказались от заказа"));
                    cs.put("status", 10);
                    pushOrders();
                    pushPark();
                }
                break;
            case "order_arrive":
            case "order_ride":
                // The changed order goes back to the car, as after a robocall.
                if (order != null) send(socket, "order", step(order, name.substring(6), name.equals("order_arrive") ? 5 : 11));
                if (name.equals("order_ride")) cs.put("status", 11);
                break;
            case "order_complete":
            case "call_no_client":
                if (order != null) {
                    boolean complete = name.equals("order_complete");
                    step(order, complete ? "complite" : "cancel", complete ? 7 : 8);
                    if (complete) server.bookOrder(order.put("cost", data.optString("cost")).put("distance", data.optString("distance")));
                    order.put("history", true).put("client_id", client_id).put("finish_time", System.currentTimeMillis());
                    remove(list("orders"), order);
                    list("history").put(order);
                    if (!complete) send(socket, "order_cancel", json("id", order.getInt("id"), "msg", "Клиент не вышел"));
                }
                cs.put("status", 10);
                pushPark();
                break;
            case "call_robo":
            case "call_robo2":
                if (order != null) {
                    order.put("robo_event", "Робот позвонил клиенту (" + (name.equals("call_robo") ? 1 : 2) + ")");
                    send(socket, "order", order);
                }
                break;
            case "sms_check":
                for (int i = 0; i < list("history").length(); i++) {
                    if (list("history").getJSONObject(i).optInt("id") == data.optInt("id")) list("history").getJSONObject(i).put("sms_check", 1);
                }
                break;
            case "chat_send":
                sendChat(data.put("ch", cs.optString("ch")).put("poz", cs.optString("poz")));
                break;
            case "sos":
            case "new_poi":
                JSONObject marker = new JSONObject(data.toString()).put("car_id", car_id).put("time", System.currentTimeMillis());
                if (name.equals("sos")) marker.put("title", "SOS " + cs.optString("ch") + "-" + cs.optString("poz"));
                list("markers").put(marker);
                for (SocketIoSocket other : sessions.keySet()) {
                    if (other != socket && sessions.get(other).has("car_id")) send(other, name.equals("sos") ? "sos" : "poi", marker);
                }
                break;
            case "gps_mock":
                cs.put("gps_mock", 1);
                break;
            case "tech_state":
                cs.put("tech_state", "check");
                send(socket, "tech", json("tech_state", "check", "tech_id", data.optString("tech_id")));
                break;
            case "history":
                send(socket, "history", json("period", data.optString("period"), "orders", history(client_id, data.optString("period"))));
                break;
            case "statistics":
                JSONArray rows = new JSONArray();
                for (String period : new String[]{"day", "current_month", "previous_month"}) rows.put(statistics(client_id, period));
                send(socket, "statistics", json("rows", rows));
                break;
        }
    }

    private JSONObject step(JSONObject order, String status, int status_id) throws JSONException {
        return order.put("status", status).put("status_id", status_id).put("changedate", datetime.format(new Date()));
    }

    // ---- state ----

    private JSONArray list(String key) {
        if (!state.has(key)) {
            try {
                state.put(key, new JSONArray());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return state.optJSONArray(key);
    }

    private JSONObject object(JSONObject parent, String key) throws JSONException {
        if (!parent.has(key)) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    private JSONObject carState(int car_id) throws JSONException {
        return object(object(state, "car_state"), String.valueOf(car_id));
    }

    /** Each park's queue: park id → [{i: car id, c: callsign, p: position, since: ms}]. */
    private JSONObject queues() throws JSONException {
        JSONObject queues = object(state, "queues");
        JSONArray parks = state.optJSONArray("parkings");
        for (int i = 0; parks != null && i < parks.length(); i++) {
            String id = parks.getJSONObject(i).optString("id", parks.getJSONObject(i).optString("park_id"));
            if (!queues.has(id)) queues.put(id, new JSONArray());
        }
        return queues;
    }

    private void leaveQueues(int car_id, int park_id) throws JSONException {
        JSONObject queues = queues();
        for (String park : names(queues)) {
            if (park_id != 0 && !park.equals(String.valueOf(park_id))) continue;
            JSONArray queue = queues.getJSONArray(park);
            for (int i = queue.length() - 1; i >= 0; i--) {
                if (queue.getJSONObject(i).getInt("i") == car_id) queue.remove(i);
            }
        }
    }

    private JSONObject car(int car_id) throws JSONException {
        JSONArray cars = state.optJSONObject("driver") == null ? null : state.getJSONObject("driver").optJSONArray("cars");
        for (int i = 0; cars != null && i < cars.length(); i++) {
            if (cars.getJSONObject(i).optInt("id") == car_id) return cars.getJSONObject(i);
        }
        return null;
    }

    private JSONObject order(int id) throws JSONException {
        JSONArray orders = list("orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optInt("id") == id) return orders.getJSONObject(i);
        }
        return null;
    }

    private void remove(JSONArray array, JSONObject item) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == item) array.remove(i);
        }
    }

    private static Iterable<String> names(JSONObject object) {
        Set<String> names = new HashSet<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    // ---- what each device is told ----

    private JSONObject parkState(int car_id) throws JSONException {
        JSONObject queues = queues();
        JSONArray parks = new JSONArray();
        int in_queue = 0;
        int park_id = 0;
        for (String park : names(queues)) {
            JSONArray queue = queues.getJSONArray(park);
            JSONArray stock = new JSONArray();
            for (int i = 0; i < queue.length(); i++) {
                JSONObject place = queue.getJSONObject(i);
                stock.put(json("i", place.getInt("i"), "c", place.optString("c"), "p", place.optString("p"),
                        "t", (System.currentTimeMillis() - place.getLong("since")) / 60000));
                if (place.getInt("i") == car_id) {
                    in_queue = i + 1;
                    park_id = Integer.parseInt(park);
                }
            }
            parks.put(json("park_id", Integer.parseInt(park), "counter", queue.length(), "stock", stock.toString(), "flag", 0));
        }
        int online = 0;
        for (JSONObject session : sessions.values()) if (session.has("car_id")) online++;
        return json("inQueueID", in_queue, "inStatus", carState(car_id).optInt("status"), "whoonline", String.valueOf(online),
                "park_id", park_id, "parks", parks);
    }

    private void pushPark() throws JSONException {
        for (SocketIoSocket socket : sessions.keySet()) {
            if (sessions.get(socket).has("car_id")) send(socket, "park", parkState(sessions.get(socket).getInt("car_id")));
        }
    }

    private void pushOrders() throws JSONException {
        for (SocketIoSocket socket : sessions.keySet()) {
            if (!sessions.get(socket).has("car_id")) continue;
            JSONObject cs = carState(sessions.get(socket).getInt("car_id"));
            JSONArray online = new JSONArray(), ontime = new JSONArray();
            JSONArray orders = list("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                if (order.optInt("status_id") != 1 || !inRadius(cs, order)) continue;
                (order.optInt("pr") > 0 ? ontime : online).put(order);
            }
            send(socket, "orders", json("online", online, "ontime", ontime));
        }
    }

    // With the radius on and both positions known, only orders within distance metres are sent.
    private boolean inRadius(JSONObject cs, JSONObject order) {
        if (cs.optInt("radius_on") == 0 || cs.optInt("distance") <= 0 || !cs.has("la") || !order.has("la")) return true;
        double la1 = Math.toRadians(cs.optDouble("la")), la2 = Math.toRadians(order.optDouble("la"));
        double dla = la2 - la1, dlo = Math.toRadians(order.optDouble("lo") - cs.optDouble("lo"));
        double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a)) <= cs.optInt("distance");
    }

    private JSONArray queue(int car_id) throws JSONException {
        JSONArray mine = new JSONArray();
        JSONArray orders = list("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("car_id") == car_id && order.optInt("pr") > 0) mine.put(order);
        }
        return mine;
    }

    private void pushCars() throws JSONException {
        JSONArray cars = new JSONArray();
        JSONObject all = object(state, "car_state");
        for (String id : names(all)) {
            JSONObject cs = all.getJSONObject(id);
            if (cs.has("la") && cs.optInt("status") != 0 && cs.optInt("status") != 4 && cs.optInt("status") != 11) {
                cars.put(json("id", id, "la", cs.optString("la"), "lo", cs.optString("lo"), "ch", cs.optString("ch"),
                        "poz", cs.optString("poz"), "ang", cs.optString("ang", "0")));
            }
        }
        push("cars", json("cars", cars));
    }

    private void pushToCar(int car_id, String event, JSONObject data) {
        for (SocketIoSocket socket : sessions.keySet()) {
            if (sessions.get(socket).optInt("car_id") == car_id) send(socket, event, data);
        }
    }

    // ---- history and statistics from the finished orders ----

    private boolean inPeriod(long time, String period) {
        Calendar now = Calendar.getInstance(), at = Calendar.getInstance();
        at.setTimeInMillis(time);
        switch (period) {
            case "day":
                return now.get(Calendar.YEAR) == at.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR);
            case "current_month":
                return now.get(Calendar.YEAR) == at.get(Calendar.YEAR) && now.get(Calendar.MONTH) == at.get(Calendar.MONTH);
            case "previous_month":
                now.add(Calendar.MONTH, -1);
                return now.get(Calendar.YEAR) == at.get(Calendar.YEAR) && now.get(Calendar.MONTH) == at.get(Calendar.MONTH);
            default:
                return true;
        }
    }

    private JSONArray history(int client_id, String period) throws JSONException {
        JSONArray orders = new JSONArray();
        JSONArray history = list("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject order = history.getJSONObject(i);
            if (order.optInt("client_id") == client_id && inPeriod(order.optLong("finish_time"), period)) orders.put(order);
        }
        return orders;
    }

    private JSONObject statistics(int client_id, String period) throws JSONException {
        int complete = 0, cancel = 0;
        double cost = 0, distance = 0;
        JSONArray orders = history(client_id, period);
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("status_id") == 7) {
                complete++;
                cost += order.optDouble("cost", 0);
                distance += order.optDouble("distance", 0);
            } else {
                cancel++;
            }
        }
        // The tracks the device sent: free runs (track_status 0), runs to an order and waits there (3, 4),
        // and each metered trip's summary (its own system_track_id), a private ride when it has no order.
        double free = 0, accept = 0, ride = 0, ride_cost = 0;
        JSONArray tracks = list("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            if (track.optInt("driver_id") != client_id || !inPeriod(track.optLong("start_time") * 1000, period)) continue;
            int status = track.optInt("track_status");
            if (track.optString("track_id").equals(track.optString("system_track_id"))) {
                if (track.optInt("order_id") == 0) {
                    ride += track.optDouble("distance", 0);
                    ride_cost += track.optDouble("cost", 0);
                }
            } else if (status == 0) {
                free += track.optDouble("distance", 0);
            } else if (status == 3 || status == 4) {
                accept += track.optDouble("distance", 0);
            }
        }
        Calendar start = Calendar.getInstance();
        if (period.equals("previous_month")) start.add(Calendar.MONTH, -1);
        Calendar end = (Calendar) start.clone();
        if (!period.equals("day")) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        return json("period", period, "date_start", day.format(start.getTime()) + " 00:00:00", "date_end", day.format(end.getTime()) + " 23:59:59",
                "complete", complete, "cancel", cancel, "cost", two(cost + ride_cost), "cost_orders", two(cost),
                "distance_all", two(free + accept + distance + ride), "distance_order", two(distance), "distance_free", two(free),
                "distance_accept", two(accept), "distance_private", two(ride), "distance_private_cost", two(ride_cost));
    }

    private static String two(double value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }

    // ---- sending ----

    private void send(SocketIoSocket socket, String event, JSONObject data) {
        try {
            socket.send(event, new JSONObject(data.toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject data = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) data.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return data;
    }
}
