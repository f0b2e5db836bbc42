/*
 * Stand-in for the taxi dispatch server, which can't be had here (it commands the drivers' devices):
 * the directory API, the city API, chat REST and files, on loopback, with its starting data from
 * stubs/data/dispatch.json. Written from the app's own calls.
 */
package stubs.dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {
    private static DispatchServer instance;

    /** The stand-in's state: the data file as loaded, changed by the calls. Lock on it to change it. */
    public final JSONObject state = new JSONObject();

    /** Uploaded files by their path under /images/. */
    private final Map<String, byte[]> files = new HashMap<>();

    /** Starts the stand-in once per JVM and answers the running one. */
    public static synchronized DispatchServer start() {
        if (instance == null) {
            DispatchServer server = new DispatchServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    private void listen() {
        File root = new File(System.getProperty("user.dir"));
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(root, "stubs/data/dispatch.json").toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                state.put(k, data.get(k));
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(root, "target/stand-in.p12"))) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            // The first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own
            // TLS engine can't start in the same JVM.
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            System.setProperty("java.awt.headless", "true");
            serve(HttpsServer.create(), ssl, 443);
            serve(HttpsServer.create(), ssl, 9096);
            new SocketSide(this).start(8081);
        } catch (IOException | JSONException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("dispatch stand-in: cannot load its data or key: " + e, e);
        } catch (RuntimeException e) {
            // A half-started stand-in frees its ports, so that a later start() can bind them.
            for (HttpServer http : servers) http.stop(0);
            throw e;
        }
    }

    private final java.util.List<HttpServer> servers = new java.util.ArrayList<>();

    private void serve(HttpServer http, SSLContext ssl, int port) {
        try {
            http.bind(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("dispatch stand-in: cannot bind 127.0.0.1:" + port + ": " + e, e);
        }
        if (ssl != null) ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dispatch-" + port);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
        servers.add(http);
    }

    // ------------------------------------------------------------------ routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/images/")) {
                sendFile(ex, image(path.substring(8), query(ex.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/files/") && path.endsWith(".apk")) {
                sendFile(ex, updateFile(path.substring(7)));
            } else {
                String reply;
                synchronized (state) {
                    reply = api(ex, path, body).toString();
                }
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", error(99, "Ошибка сервера: " + e).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject api(HttpExchange ex, String path, byte[] body) throws JSONException {
        String[] p = path.split("/", -1);
        if (path.startsWith("/api/chat/groups/client")) {
            return chatGroups(query(ex.getRequestURI().getRawQuery()));
        }
        if (path.startsWith("/api/chat/groups/get_fixed_message/")) {
            return fixedMessage(p[p.length - 1]);
        }
        // /api/method/<m>/api_id/<id>/random/<r>/sig/<sig>
        if (p.length == 10 && p[2].equals("method") && p[4].equals("api_id")) {
            return directory(p[3], p[5], p[7], p[9], query(new String(body, StandardCharsets.UTF_8)));
        }
        // /api/client_key/<ck>/method/<m>/random/<r>/sig/<sig>
        if (p.length == 10 && p[2].equals("client_key") && p[4].equals("method")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("multipart/form-data")
                    ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : query(new String(body, StandardCharsets.UTF_8));
            return city(p[3], p[5], p[7], p[9], form);
        }
        return error(404, "Нет такого адреса: " + path);
    }

    // ------------------------------------------------------------------ directory API (NetworkDCU)

    private JSONObject directory(String method, String apiId, String random, String sig, Map<String, String> form) throws JSONException {
        if (!apiId.equals(state.getString("api_id"))
                || !sig.equals(md5("api_id=" + apiId + "method=" + method + "random=" + random + state.getString("api_key")))) {
            return error(1, "Неверная подпись запроса");
        }
        JSONObject r = new JSONObject().put("method", method);
        switch (method) {
            case "ping":
                return ok(r.put("pong", System.currentTimeMillis() / 1000));
            case "detect_server_by_driver_code":
                String clientId = state.getJSONObject("driver_codes").optString(form.getOrDefault("driver_code", ""), "");
                JSONObject driver = state.getJSONObject("driver");
                if (clientId.isEmpty() || !clientId.equals(driver.getString("client_id"))) {
                    return error(2, "Водитель с таким кодом не найден");
                }
                JSONObject entry = serverEntry(cityById(state.getJSONObject("server").getString("city_id")));
                entry.put("driver_client_key", driver.getString("driver_client_key"));
                return ok(r.put("server", new JSONArray().put(entry)));
        }
        return error(3, "Неизвестный метод " + method);
    }

    private JSONObject serverEntry(JSONObject city) throws JSONException {
        JSONObject s = state.getJSONObject("server");
        return new JSONObject().put("city_id", String.valueOf(city.getInt("id"))).put("city_name", city.getString("name"))
                .put("currency", city.getString("currency")).put("host", s.getString("host")).put("port", s.getString("port"))
                .put("mob_port", s.getString("mob_port")).put("key", s.getString("key")).put("la", city.getString("la"))
                .put("lo", city.getString("lo")).put("zoom", city.getString("zoom")).put("taxi_name", s.getString("taxi_name"))
                .put("phone_prefix", s.getString("phone_prefix")).put("tile_server", s.getString("tile_server"));
    }

    // ------------------------------------------------------------------ city API (NetworkDCC, api/, uploads)

    private JSONObject city(String ck, String method, String random, String sig, Map<String, String> form) throws JSONException {
        if (!sig.equals(md5("client_key=" + ck + "method=" + method + "random=" + random + state.getJSONObject("server").getString("key")))) {
            return error(1, "Неверная подпись запроса");
        }
        JSONObject driver = state.getJSONObject("driver");
        JSONObject r = new JSONObject().put("method", method);
        if (method.equals("login")) {
            String dck = driver.getString("driver_client_key");
            if (!(ck.isEmpty() || ck.equals(dck)) || !dck.equals(form.get("client_key"))) {
                return error(4, "Неверный ключ водителя");
            }
            String key = UUID.randomUUID().toString().replace("-", "");
            driver.put("client_key", key);
            if (form.containsKey("token")) driver.put("token", form.get("token"));
            return ok(r.put("login", new JSONObject().put("id", driver.getString("client_id")).put("client_key", key)));
        }
        if (driverByClientKey(ck) == null) {
            return error(5, "Неизвестный client_key, войдите заново");
        }
        switch (method) {
            case "channels_get":
                return ok(r.put("channels", state.getJSONArray("channels")));
            case "parkings_get":
            case "zones_get":
                String name = method.equals("zones_get") ? "zones" : "parkings";
                JSONArray areas = new JSONArray(state.getJSONArray(name).toString());
                for (int i = 0; i < areas.length(); i++) {
                    JSONObject a = areas.getJSONObject(i);
                    a.put("area_sektor", a.get("area_sektor").toString());
                }
                return ok(r.put(name, areas));
            case "tarifs_get":
                return ok(r.put("tariff_cost", state.getJSONArray("tariff_cost")).put("tariff_add_cost", state.getJSONArray("tariff_add_cost"))
                        .put("tariff_list", state.getJSONArray("tariff_list")));
            case "option_list":
                return ok(r.put("options", state.getJSONArray("options")));
            case "driver_get":
                JSONObject d = new JSONObject(driver.toString());
                d.remove("driver_client_key");
                d.remove("client_key");
                d.remove("token");
                JSONArray cities = new JSONArray();
                JSONArray all = state.getJSONArray("cities");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject c = all.getJSONObject(i);
                    cities.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("la", c.getString("la")).put("lo", c.getString("lo")));
                }
                return ok(r.put("driver", d.put("cities", cities).put("config", state.getJSONObject("config"))));
            case "balance_list":
                return ok(r.put("balance", state.getJSONArray("balance")));
            case "gps_tracker":
                if (!form.containsKey("track_id")) return error(6, "Нет track_id");
                JSONObject track = new JSONObject(form);
                try {
                    track.put("points", new JSONArray(form.getOrDefault("points", "[]")));
                } catch (JSONException e) {
                    return error(7, "Точки трека не читаются");
                }
                JSONArray tracks = state.optJSONArray("tracks");
                if (tracks == null) state.put("tracks", tracks = new JSONArray());
                track.put("id", tracks.length() + 1).put("received", now());
                tracks.put(track);
                return ok(r.put("track_id", Long.parseLong(form.get("track_id"))));
            case "add_car":
                JSONArray cars = driver.getJSONArray("cars");
                int id = 0;
                for (int i = 0; i < cars.length(); i++) id = Math.max(id, Integer.parseInt(cars.getJSONObject(i).getString("id")));
                JSONObject car = new JSONObject().put("id", String.valueOf(id + 1)).put("ch", cars.getJSONObject(0).getString("ch"))
                        .put("poz", form.getOrDefault("poz", "0")).put("carnr", form.getOrDefault("carnr", "")).put("mark", form.getOrDefault("mark", "Новый"))
                        .put("model", form.getOrDefault("model", "автомобиль")).put("color", form.getOrDefault("color", "")).put("status", "0")
                        .put("cause", "").put("tariff", "1").put("jtarif", "1").put("options", "")
                        .put("config", new JSONObject(cars.getJSONObject(0).getJSONObject("config").toString()));
                cars.put(car);
                return ok(r.put("car", car));
            case "upload":
                String file = form.getOrDefault("description", "") + form.getOrDefault("title", "");
                if (!form.containsKey("uploaded_file") || form.getOrDefault("title", "").isEmpty()) return error(9, "Нет файла");
                byte[] data = form.get("uploaded_file").getBytes(StandardCharsets.ISO_8859_1);
                files.put(file, data);
                JSONArray uploads = state.optJSONArray("uploads");
                if (uploads == null) state.put("uploads", uploads = new JSONArray());
                uploads.put(new JSONObject().put("path", file).put("size", data.length).put("type", form.getOrDefault("type", "photo")).put("time", now()));
                return ok(r.put("url", "/images/" + file));
        }
        return error(3, "Неизвестный метод " + method);
    }

    // ------------------------------------------------------------------ chat REST (:9096)

    private JSONObject chatGroups(Map<String, String> q) throws JSONException {
        String clientId = q.get("client_id");
        if (clientId == null) return error(1, "Нет client_id");
        JSONArray result = new JSONArray();
        JSONArray groups = state.getJSONArray("chat_groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = new JSONObject(groups.getJSONObject(i).toString());
            JSONArray clients = g.getJSONArray("clients");
            boolean member = false;
            for (int j = 0; j < clients.length(); j++) member |= clients.getJSONObject(j).getString("client_id").equals(clientId);
            if (!member) continue;
            g.remove("fixed_message");
            if (!"1".equals(q.get("include_clients"))) g.put("clients", new JSONArray());
            if (!"1".equals(q.get("include_messages"))) g.put("messages", new JSONArray());
            result.put(g);
        }
        return new JSONObject().put("error", 0).put("response", result);
    }

    private JSONObject fixedMessage(String groupId) throws JSONException {
        JSONObject g = group(groupId);
        if (g == null) return error(2, "Нет такой группы");
        JSONObject fixed = g.optJSONObject("fixed_message");
        return ok(fixed != null ? fixed : new JSONObject().put("id", 0).put("group_id", g.getInt("id")));
    }

    private JSONObject group(String groupId) throws JSONException {
        JSONArray groups = state.getJSONArray("chat_groups");
        for (int i = 0; i < groups.length(); i++) {
            if (String.valueOf(groups.getJSONObject(i).getInt("id")).equals(groupId)) return groups.getJSONObject(i);
        }
        return null;
    }

    // ------------------------------------------------------------------ state read and changed by the Socket.IO side and tests

    /** The driver signed in with this client_key, or null. */
    public JSONObject driverByClientKey(String clientKey) {
        synchronized (state) {
            JSONObject driver = state.optJSONObject("driver");
            return driver != null && clientKey != null && !clientKey.isEmpty() && clientKey.equals(driver.optString("client_key")) ? driver : null;
        }
    }

    /** Stores a chat message in its group (group_id), giving it an id and a time; null when no such group. */
    public JSONObject addChatMessage(JSONObject message) {
        synchronized (state) {
            try {
                JSONObject g = group(message.optString("group_id"));
                if (g == null) return null;
                int id = 0;
                JSONArray groups = state.getJSONArray("chat_groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONArray m = groups.getJSONObject(i).getJSONArray("messages");
                    for (int j = 0; j < m.length(); j++) id = Math.max(id, m.getJSONObject(j).getInt("id"));
                    id = Math.max(id, groups.getJSONObject(i).has("fixed_message") ? groups.getJSONObject(i).getJSONObject("fixed_message").getInt("id") : 0);
                }
                JSONObject msg = new JSONObject(message.toString()).put("id", id + 1).put("group_id", g.getInt("id"));
                if (!msg.has("datetime")) msg.put("datetime", String.valueOf(System.currentTimeMillis()));
                if (!msg.has("payload_type")) msg.put("payload_type", "text");
                if (!msg.has("payload")) msg.put("payload", "");
                g.getJSONArray("messages").put(msg);
                g.put("last_message_time", now());
                return msg;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Books the fee (order_fee_percent of its cost) of a completed order {id, car_id, cost} on the driver's balance; answers the row. */
    public JSONObject bookOrder(JSONObject order) {
        synchronized (state) {
            try {
                JSONObject driver = state.getJSONObject("driver");
                JSONArray rows = state.getJSONArray("balance");
                double before = Double.parseDouble(driver.getString("balance"));
                double fee = Math.round(Double.parseDouble(order.optString("cost", "0")) * state.getDouble("order_fee_percent")) / 100.0;
                int id = 0;
                for (int i = 0; i < rows.length(); i++) id = Math.max(id, rows.getJSONObject(i).getInt("id"));
                JSONObject row = new JSONObject().put("id", id + 1).put("order_id", order.optString("id")).put("car_id", order.optString("car_id"))
                        .put("plus", "0").put("minus", money(fee)).put("before", money(before)).put("after", money(before - fee))
                        .put("datetime", now()).put("comment", "Комиссия за заказ " + order.optString("id"));
                rows.put(row);
                driver.put("balance", money(before - fee));
                return row;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ------------------------------------------------------------------ files

    /** An uploaded file, else a picture made here: car (blue), driver (green), client (orange). */
    private byte[] image(String path, Map<String, String> q) throws IOException {
        synchronized (state) {
            if (files.containsKey(path)) return files.get(path);
        }
        Matcher car = Pattern.compile("cars/(\\d+)/auto_min\\.jpg").matcher(path);
        if (car.matches()) {
            synchronized (state) {
                if (files.containsKey("cars/" + car.group(1) + "/auto.jpg")) return files.get("cars/" + car.group(1) + "/auto.jpg");
            }
            return picture(0x3366FF, car.group(1));
        }
        if (path.equals("driver.php") || path.equals("client.php")) {
            String id = q.getOrDefault("id", "0");
            synchronized (state) {
                if (files.containsKey("drivers/" + id + "/photo.jpg")) return files.get("drivers/" + id + "/photo.jpg");
            }
            return picture(path.startsWith("driver") ? 0x33AA33 : 0xFF8800, id);
        }
        return null;
    }

    private static byte[] picture(int rgb, String text) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 96, 96);
        g.setColor(new java.awt.Color(rgb));
        g.fillOval(8, 8, 80, 80);
        g.setColor(java.awt.Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 20));
        g.drawString(text, 48 - g.getFontMetrics().stringWidth(text) / 2, 55);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The update file that the app_driver_and setting names: a small archive made here. */
    private static byte[] updateFile(String name) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry("stand-in.txt");
            entry.setTime(0); // the same file on every request, as a server's stored file is
            zip.putNextEntry(entry);
            zip.write(("Обновление " + name + " от заглушки диспетчерского сервера\n").getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> form = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            int end = Math.max(head + 4, next - 2);
            // ISO-8859-1 keeps each byte as one char, so a file part comes back whole with getBytes.
            if (m.find()) form.put(m.group(1), new String(body, head + 4, end - head - 4, StandardCharsets.ISO_8859_1));
            pos = next;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private JSONObject cityById(String cityId) throws JSONException {
        JSONArray cities = state.getJSONArray("cities");
        for (int i = 0; i < cities.length(); i++) {
            if (String.valueOf(cities.getJSONObject(i).getInt("id")).equals(cityId)) return cities.getJSONObject(i);
        }
        return cities.getJSONObject(0);
    }

    private static JSONObject ok(JSONObject response) throws JSONException {
        return new JSONObject().put("error", 0).put("response", response);
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("error", code).put("error_msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String money(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(java.util.Locale.US, "%.2f", v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String path = ex.getRequestURI().getPath();
            send(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg", data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
