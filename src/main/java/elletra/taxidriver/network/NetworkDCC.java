/*
 * Calls a signed HTTPS API on a host configured in the settings store and turns each single-line
 * JSON reply into local state. api builds the signed URL from settings, posts optional form pairs,
 * reads the first line of the reply and hands it to parse_json. parse_json dispatches on the
 * method name echoed back in the response and replaces tables, in-memory lists and settings held
 * in VarApplication, then broadcasts through BaseActivity so screens can refresh. Failures are
 * never thrown to the caller; they are reported through BaseActivity.sendInfoMsg and debug logging
 * instead.
 */
package elletra.taxidriver.network;

import android.content.Context;
import android.os.StrictMode;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectBalance;
import elletra.taxidriver.objects.ObjectCar;
import elletra.taxidriver.objects.ObjectChannel;
import elletra.taxidriver.objects.ObjectModel;
import elletra.taxidriver.objects.ObjectOption;
import elletra.taxidriver.objects.ObjectPark;
import elletra.taxidriver.objects.ObjectTarif;
import elletra.taxidriver.objects.ObjectTarifAdd;
import elletra.taxidriver.objects.ObjectTarifCost;
import elletra.taxidriver.objects.ObjectZone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own; every method is static, and all state it reads or writes lives in
 * VarApplication.
 */
public class NetworkDCC {
    /**
     * Any failure inside is only printed, so callers cannot tell whether a socket factory was
     * installed.
     */
    public static void initializeSSLContext(Context mContext) {
        try {
            useDefaultTrust();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a TLS context from the platform defaults and makes it the default for
     * HttpsURLConnection; exceptions are printed and swallowed.
     */
    private static void useDefaultTrust() {
        try {
            // Uses the platform's default trust managers and hostname verification
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
            // This is a process-wide static setting: it applies to HttpsURLConnection instances
            // created after this call, not to ones already open.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void trustOne() {
    }
    /**
     * Performs one synchronous call on the calling thread and returns nothing; the result arrives
     * only as the side effects of parse_json. A null pair list sends a POST with no body.
     */
    public static void api(String method, List<NameValuePair> nameValuePairs) {
        // permitAll lifts StrictMode checks for the calling thread, so network I/O here does not
        // raise NetworkOnMainThreadException when called from the UI thread. The policy stays in
        // force for that thread after this method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // A decimal string from 0 to 999999 with no padding; for example, 42 becomes "42". It is
        // placed both in the signature and in the URL, so the server can rebuild the signature.
        String random = "" + (new Random().nextInt(1000000));
        // Read fresh on every call, so after a login reply stores a new client_key, later calls
        // sign with that key.
        String client_key = VarApplication.ds_main_settings.getConf("client_key", "");
        // The signed text joins the pairs with no separators and appends the shared "key" setting
        // at the end. With client_key "abc", method "login", random "42" and key "k", the hashed
        // text is "client_key=abcmethod=loginrandom=42k". The server must concatenate in exactly
        // this order.
        String sig = Utils.md5("client_key=" + client_key + "method=" + method + "random=" + random + VarApplication.ds_main_settings.getConf("key", ""));
        String url = "https://" + VarApplication.ds_main_settings.getConf("host", "")+":"+ VarApplication.ds_main_settings.getConf("port", "443")+"/api/client_key/" + client_key + "/method/" + method + "/random/" + random + "/sig/" + sig;
        VarApplication.log("DCC API: " + url);
        VarApplication.debug_sio("CALL DCC API: " + method);
        if(nameValuePairs!=null) VarApplication.log(nameValuePairs.toString());
        try {
            // Incremented before the request is sent, so it counts attempts, including ones that
            // later fail.
            VarApplication.url_count++;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            if(nameValuePairs!=null) {
                // Form fields are sent as application/x-www-form-urlencoded in UTF-8, so non-ASCII
                // values survive.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            }
            HttpResponse response = httpclient.execute(httppost);
            // Only the first line of the body is read, so the server is expected to send the whole
            // JSON reply on one line. Any further lines are discarded before parsing.
            BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String read_line = in.readLine();
            in.close();
            // A new client is created per call, so shutting down its connection manager here
            // releases its sockets.
            httpclient.getConnectionManager().shutdown();
            // readLine returns null only when the body is empty. In that case the HTTP status code
            // is shown instead, with the API method name passed as the second argument.
            if(read_line!=null) {
                parse_json(read_line);
            } else {
                BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка StatusCode "+String.valueOf(response.getStatusLine().getStatusCode()), method);
            }
        } catch (SSLException essl) {
            VarApplication.debug_sio("Ошибка SSL: "+essl.getMessage());
            BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка SSL", "");
        } catch (Exception e) {
            VarApplication.debug_sio("Ошибка JSON: " +e.getMessage());
            BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка связи с сервером", "");
        }
    }
    /**
     * Expects an object with an integer "error" field. Zero means success; in that case "response"
     * must hold a "method" string that selects the branch below. method_name starts empty, so a
     * failure before it is read reports no method.
     */
    private static void parse_json(String read_line) {
        String method_name = "";
        try {
            VarApplication.log("--- parse_json: " + read_line);
            JSONObject json_content = new JSONObject(read_line);
            VarApplication.debug_sio("GET REMOTE CODE: " + json_content.getInt("error"));
            if (json_content.getInt("error") == 0) {
                JSONObject response_object = json_content.getJSONObject("response");
                method_name = response_object.getString("method");
                // A method name not listed here matches no case and is ignored silently: no state
                // changes and no message.
                switch (method_name) {
                    // The three tariff tables are cleared before anything is parsed. If any field
                    // is missing or not numeric partway through, the catch below leaves only the
                    // rows inserted before the failure; nothing is restored.
                    case "tarifs_get":
                        JSONArray tariff_list_array,tariff_cost_list_array, tariff_add_cost_list_array;
                        VarApplication.ds_tarif.deleteAllTarifs();
                        VarApplication.ds_tarif_cost.deleteAllTarifs();
                        VarApplication.ds_tarif_add.deleteAllTarifs();
                        // Numeric fields arrive as JSON strings and go through Integer.parseInt or
                        // Float.parseFloat. A value such as "1.5" in an integer field throws
                        // NumberFormatException, which ends the whole branch.
                        tariff_cost_list_array = response_object.getJSONArray("tariff_cost");
                        for (int i = 0; i < tariff_cost_list_array.length(); i++) {
                            JSONObject json_object = tariff_cost_list_array.getJSONObject(i);
                            ObjectTarifCost tarif_object = new ObjectTarifCost();
                            tarif_object.setId(Integer.parseInt(json_object.getString("id")));
                            tarif_object.setTariff_id(Integer.parseInt(json_object.getString("tid")));
                            tarif_object.setPark_id(Integer.parseInt(json_object.getString("pid")));
                            tarif_object.setDef(Integer.parseInt(json_object.getString("def")));
                            tarif_object.setFree_wait_time(Integer.parseInt(json_object.getString("fwt")));
                            tarif_object.setFree_km(Float.parseFloat(json_object.getString("fk")));
                            tarif_object.setPosadka_cost(Float.parseFloat(json_object.getString("pc")));
                            tarif_object.setKm_cost(Float.parseFloat(json_object.getString("kc")));
                            tarif_object.setWait_time_cost(Float.parseFloat(json_object.getString("wtc")));
                            tarif_object.setWait_timeout(Integer.parseInt(json_object.getString("wto")));
                            tarif_object.setMin_speed(Integer.parseInt(json_object.getString("ms")));
                            VarApplication.ds_tarif_cost.createTarif(tarif_object);
                        }
                        // Add-on rows are stored before the tariff list loop. Both the cost rows
                        // and the add-on rows are therefore already in their tables when
                        // setTariffCost runs inside that loop.
                        tariff_add_cost_list_array = response_object.getJSONArray("tariff_add_cost");
                        for (int i = 0; i < tariff_add_cost_list_array.length(); i++) {
                            JSONObject json_object = tariff_add_cost_list_array.getJSONObject(i);
                            ObjectTarifAdd object_tarif_add = new ObjectTarifAdd();
                            object_tarif_add.set_id(Integer.parseInt(json_object.getString("id")));
                            object_tarif_add.setDescritption(json_object.getString("d"));
                            object_tarif_add.setTariff_id(Integer.parseInt(json_object.getString("tid")));
                            object_tarif_add.setStart_time(json_object.getString("st"));
                            object_tarif_add.setEnd_time(json_object.getString("et"));
                            object_tarif_add.setCost(Float.parseFloat(json_object.getString("c")));
                            object_tarif_add.setPercent(Integer.parseInt(json_object.getString("p")));
                            VarApplication.ds_tarif_add.create(object_tarif_add);
                        }
                        {
                            // Reloads the in-memory add-on list from the table just filled, rather
                            // than from the parsed objects.
                            VarApplication.add_tariffs = VarApplication.ds_tarif_add.getAllAddTarif();
                        }
                        tariff_list_array = response_object.getJSONArray("tariff_list");
                        for (int i = 0; i < tariff_list_array.length(); i++) {
                            JSONObject json_object = tariff_list_array.getJSONObject(i);
                            ObjectTarif tarif_object = new ObjectTarif();
                            // The server id is written to both id fields of the tariff object.
                            tarif_object.setId(Integer.parseInt(json_object.getString("id")));
                            tarif_object.setTarif_id(Integer.parseInt(json_object.getString("id")));
                            tarif_object.setName(json_object.getString("n"));
                            tarif_object.setCity_id(Integer.parseInt(json_object.getString("cid")));
                            tarif_object.setGroup_id(Integer.parseInt(json_object.getString("gid")));
                            tarif_object.setDef(Integer.parseInt(json_object.getString("d")));
                            tarif_object.setType_id(Integer.parseInt(json_object.getString("tid")));
                            tarif_object.setPosition(Integer.parseInt(json_object.getString("p")));
                            VarApplication.ds_tarif.createTarif(tarif_object);
                            // Picks a default only while there is no current tariff or it has id
                            // 0. With ids 0, 5, 7 in that order, the tariff with id 0 is set
                            // first, then replaced by 5 because its id is 0, and 7 is skipped. If
                            // a tariff with a non-zero id was already current, none of these rows
                            // replaces it.
                            if (VarApplication.current_tariff == null || VarApplication.current_tariff.getId() == 0) {
                                VarApplication.current_tariff = tarif_object;
                                VarApplication.ds_main_settings.saveStr("current_tariff", String.valueOf(tarif_object.getId()));
                                VarApplication.log_tar("*** Тариф по умолчанию установлен с сервера!");
                                VarApplication.setTariffCost("DCC parse_json");
                            }
                        }
                        // Sent once, after all three tables are filled, so listeners see a
                        // complete tariff set.
                        BaseActivity.sendTarifLoadAction(VarApplication.context);
                        break;
                    // Zones use getInt directly instead of parsing strings; org.json also accepts
                    // numeric strings here. The zone's "id" goes into the park id field.
                    case "zones_get":
                        VarApplication.ds_zones.deleteZones();
                        JSONArray zones_list_array = response_object.getJSONArray("zones");
                        for (int i = 0; i < zones_list_array.length(); i++) {
                            JSONObject json_object = zones_list_array.getJSONObject(i);
                            ObjectZone zone_object = new ObjectZone();
                            zone_object.setPark_id(json_object.getInt("id"));
                            zone_object.setOwner_id(json_object.getInt("owner"));
                            zone_object.setPosition(json_object.getInt("position"));
                            zone_object.setName(json_object.getString("name"));
                            zone_object.setGpscheck(json_object.getInt("gpscheck"));
                            zone_object.setArea(json_object.getString("area_sektor"));
                            zone_object.setCity_id(json_object.getInt("city_id"));
                            zone_object.setColor(json_object.getString("color"));
                            zone_object.setAdd_summ(json_object.getString("add_summ"));
                            VarApplication.ds_zones.createZone(zone_object);
                        }
                        // The cached zone list is reloaded from the table after all inserts, so it
                        // matches what was stored.
                        VarApplication.all_zones = VarApplication.ds_zones.getAllZones();
                        break;
                    // Same shape as zones but without add_summ; the table is cleared before
                    // parsing, as in the other branches.
                    case "parkings_get":
                        VarApplication.ds_parks.deleteParks();
                        JSONArray parkings_list_array = response_object.getJSONArray("parkings");
                        for(int i=0;i<parkings_list_array.length();i++){
                            JSONObject json_object = parkings_list_array.getJSONObject(i);
                            ObjectPark park_object = new ObjectPark();
                            park_object.setPark_id(json_object.getInt("id"));
                            park_object.setOwner_id(json_object.getInt("owner"));
                            park_object.setPosition(json_object.getInt("position"));
                            park_object.setName(json_object.getString("name"));
                            park_object.setGpscheck(json_object.getInt("gpscheck"));
                            park_object.setArea(json_object.getString("area_sektor"));
                            park_object.setCity_id(json_object.getInt("city_id"));
                            park_object.setColor(json_object.getString("color"));
                            VarApplication.ds_parks.createPark(park_object);
                        }
                        // Both cached park fields are reloaded from the table after the inserts.
                        VarApplication.current_parks = VarApplication.ds_parks.getAllParks();
                        VarApplication.all_parks = VarApplication.ds_parks.getAllParks();
                        break;
                    // Marks the device as registered and authorized and stores the id and key the
                    // server assigned. The next api call signs with this new client_key.
                    case "login":
                        JSONObject login_object = response_object.getJSONObject("login");
                        VarApplication.ds_main_settings.saveStr("registered", "1");
                        VarApplication.ds_main_settings.saveStr("authorized", "1");
                        VarApplication.ds_main_settings.saveStr("client_id", login_object.getString("id"));
                        VarApplication.ds_main_settings.saveStr("client_key", login_object.getString("client_key"));
                        BaseActivity.sendNeedLogin(VarApplication.context);
                        break;
                    // The server echoes the id of the track it accepted. The local track row is
                    // deleted only after this confirmation, so tracks without one stay stored.
                    case "gps_tracker":
                        VarApplication.toast_short("Трек отправлен");
                        long track_id = response_object.getLong("track_id");
                        VarApplication.ds_track.deleteTrack(track_id);
                        break;
                    // Balance history is replaced, not merged. Apart from the integer id, amounts
                    // and dates are kept as strings exactly as sent.
                    case "balance_list":
                        VarApplication.ds_balance.deleteAllbalance();
                        JSONArray balance_list_array = response_object.getJSONArray("balance");
                        for (int i = 0; i < balance_list_array.length(); i++) {
                            JSONObject json_object = balance_list_array.getJSONObject(i);
                            VarApplication.log(i+": "+json_object.getString("after"));
                            ObjectBalance object_balance = new ObjectBalance();
                            object_balance.setId(json_object.getInt("id"));
                            object_balance.setOrder_id(json_object.getString("order_id"));
                            object_balance.setCar_id(json_object.getString("car_id"));
                            object_balance.setPlus(json_object.getString("plus"));
                            object_balance.setMinus(json_object.getString("minus"));
                            object_balance.setBefore(json_object.getString("before"));
                            object_balance.setAfter(json_object.getString("after"));
                            object_balance.setDatetime(json_object.getString("datetime"));
                            object_balance.setComment(json_object.getString("comment"));
                            VarApplication.ds_balance.createbalance(object_balance);
                        }
                        BaseActivity.sendBalanceChange(VarApplication.context);
                        break;
                    // Channels live only in memory; there is no table, so they exist only after
                    // this reply has been handled.
                    case "channels_get":
                        VarApplication.chList.clear();
                        JSONArray json_array = response_object.getJSONArray("channels");
                        for(int i=0; i < json_array.length(); i++){
                            JSONObject json_obj = json_array.getJSONObject(i);
                            ObjectChannel chobj = new ObjectChannel();
                            chobj.setCh(json_obj.getString("ch"));
                            chobj.setName(json_obj.getString("name"));
                            chobj.setColor(json_obj.getString("color"));
                            VarApplication.chList.add(chobj);
                        }
                        break;
                    // Each profile field is saved as a string; getString throws if a key is
                    // absent. In that case the fields saved before it are kept and the rest of the
                    // branch is skipped.
                    case "driver_get":
                        JSONObject driver_object = response_object.getJSONObject("driver");
                        VarApplication.ds_main_settings.saveStr("name",driver_object.getString("name"));
                        VarApplication.ds_main_settings.saveStr("nickname",driver_object.getString("nickname"));
                        VarApplication.ds_main_settings.saveStr("email",driver_object.getString("email"));
                        VarApplication.ds_main_settings.saveStr("balance",driver_object.getString("balance"));
                        VarApplication.ds_main_settings.saveStr("driver_id",driver_object.getString("driverID"));
                        VarApplication.ds_main_settings.saveStr("rate",driver_object.getString("rate"));
                        VarApplication.ds_main_settings.saveStr("city_id",driver_object.getString("city_id"));
                        VarApplication.ds_main_settings.saveStr("last_car_id",driver_object.getString("last_car_id"));
                        VarApplication.ds_main_settings.saveStr("last_order_date",driver_object.getString("last_order_date"));
                        VarApplication.ds_main_settings.saveStr("last_order_id",driver_object.getString("last_order_id"));
                        VarApplication.ds_main_settings.saveStr("birthday",driver_object.getString("birthday"));
                        VarApplication.ds_main_settings.saveStr("card",driver_object.getString("card"));
                        VarApplication.ds_main_settings.saveStr("version_tarifs",driver_object.getString("version_tarifs"));
                        VarApplication.ds_main_settings.saveStr("email_confirmed",driver_object.getString("email_confirmed"));
                        VarApplication.ds_main_settings.saveStr("vip",driver_object.getString("vip"));
                        VarApplication.ds_main_settings.saveStr("nosms",driver_object.getString("nosms"));
                        VarApplication.ds_main_settings.saveStr("blacklist",driver_object.getString("blacklist"));
                        // ActionsList
                        JSONArray actions_list_obj = driver_object.getJSONArray("actions_list");
                        // Each of the three lists is cleared just before its own loop. A failure
                        // in a later array leaves the earlier lists already refreshed.
                        VarApplication.actionsList.clear();
                        for(int i=0;i<actions_list_obj.length();i++) {
                            JSONObject json_object = actions_list_obj.getJSONObject(i);
                            if(json_object!=null) {
                                ObjectModel model = new ObjectModel();
                                model.add_json(json_object);
                                VarApplication.actionsList.add(model);
                            }
                        }
                        JSONArray penalty_list_obj = driver_object.getJSONArray("penalty_list");
                        VarApplication.penaltyList.clear();
                        for(int i=0;i<penalty_list_obj.length();i++) {
                            JSONObject json_object = penalty_list_obj.getJSONObject(i);
                            if(json_object!=null) {
                                ObjectModel model = new ObjectModel();
                                model.add_json(json_object);
                                VarApplication.penaltyList.add(model);
                            }
                        }
                        JSONArray cause_list_obj = driver_object.getJSONArray("cause_list");
                        VarApplication.causeList.clear();
                        for(int i=0;i<cause_list_obj.length();i++) {
                            JSONObject json_object = cause_list_obj.getJSONObject(i);
                            if(json_object!=null) {
                                ObjectModel model = new ObjectModel();
                                model.add_json(json_object);
                                VarApplication.causeList.add(model);
                            }
                        }
                        // Cars array
                        JSONArray cars_list_obj = driver_object.getJSONArray("cars");
                        // Cities and config are fetched before carList is cleared. If either is
                        // missing, the exception fires while the old car list is still intact.
                        JSONArray cities_list_obj = driver_object.getJSONArray("cities");
                        JSONObject config_list_obj = driver_object.getJSONObject("config");
                        VarApplication.carList.clear();
                        for(int i=0;i<cars_list_obj.length();i++) {
                            JSONObject json_object = cars_list_obj.getJSONObject(i);
                            ObjectCar object_car = new ObjectCar(
                                    json_object.getString("id"), json_object.getString("ch"),json_object.getString("poz"),
                                    json_object.getString("carnr"), json_object.getString("mark"), json_object.getString("model"),
                                    json_object.getString("color"), json_object.getString("status"), json_object.getString("cause"),
                                    json_object.getString("tariff"), json_object.getString("jtarif"), json_object.getString("options"),
                                    json_object.getJSONObject("config"));
                            VarApplication.carList.add(object_car);
                            // Store the settings of the last used car
                            if(VarApplication.ds_main_settings.getConf("last_car_id","0").equals(object_car.getId())) {
                                VarApplication.ds_main_settings.saveStr("car_id",object_car.getId());
                                VarApplication.ds_main_settings.saveStr("ch",object_car.getCh());
                                VarApplication.ds_main_settings.saveStr("poz",object_car.getPoz());
                                VarApplication.ds_main_settings.saveStr("carnr",object_car.getCarnr());
                                VarApplication.ds_main_settings.saveStr("mark",object_car.getMark());
                                VarApplication.ds_main_settings.saveStr("model",object_car.getModel());
                                VarApplication.ds_main_settings.saveStr("color",object_car.getColor());
                                VarApplication.ds_main_settings.saveStr("chat",object_car.getChat());
                                VarApplication.ds_main_settings.saveStr("autotax",object_car.getAutotax());
                                VarApplication.ds_main_settings.saveStr("autotestgps",object_car.getAutotestgps());
                                VarApplication.ds_main_settings.saveStr("onlineorders",object_car.getOnlineorders());
                                VarApplication.ds_main_settings.saveStr("brigadir",object_car.getBrigadir());
                                VarApplication.ds_main_settings.saveStr("debug_screen",object_car.getDebug_screen());
                            }
                        }
                        // Cities array
                        VarApplication.cities.clear();
                        // City ids are read as integers, while la and lo stay strings as the
                        // server sent them.
                        for(int i=0;i<cities_list_obj.length();i++ ){
                            JSONObject json_object = cities_list_obj.getJSONObject(i);
                            ObjectModel object_city = new ObjectModel();
                            object_city.set_data("id",json_object.getInt("id"));
                            object_city.set_data("name",json_object.getString("name"));
                            object_city.set_data("la",json_object.getString("la"));
                            object_city.set_data("lo",json_object.getString("lo"));
                            VarApplication.cities.add(object_city);
                        }
                        // Config array
                        for(int i=0;i<config_list_obj.length();i++) {
                            String name = config_list_obj.names().getString(i);
                            String value = config_list_obj.getString(name);
                            VarApplication.ds_main_settings.saveStr(name, value);
                        }
                        // Sent only after the profile, lists, cars, cities and config have all
                        // been stored.
                        BaseActivity.sendDriverGetAction(VarApplication.context);
                        break;
                    case "chat_send":
                        VarApplication.toast_short("Сообщение отправлено");
                        break;
                    case "option_list":
                        // The option list is rebuilt in memory from scratch; set_my_options runs
                        // only after all entries have been added.
                        VarApplication.options.clear();
                        JSONArray options_arr = response_object.getJSONArray("options");
                        for(int j=0;j<options_arr.length();j++){
                            ObjectOption optionObj = new ObjectOption();
                            JSONObject opt_obj = options_arr.getJSONObject(j);
                            optionObj.setId(opt_obj.getString("id"));
                            optionObj.setName(opt_obj.getString("name"));
                            optionObj.setCost(opt_obj.getString("cost"));
                            optionObj.setType(opt_obj.getString("type"));
                            VarApplication.options.add(optionObj);
                        }
                        // Подчищу опции согласно моему списку полученному ранее
                        VarApplication.set_my_options();
                        break;
                }
            } else {
                // Counts only errors the server reports in its JSON, not transport failures, which
                // are handled in api. If error_msg is missing, getString throws and the JSON
                // packet message below is shown instead.
                VarApplication.url_errors++;
                VarApplication.debug_sio("Ошибка сервера "+json_content.getInt("error")+" "+json_content.getString("error_msg"));
                BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка сервера "+json_content.getInt("error")+" "+json_content.getString("error_msg"), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            VarApplication.debug_sio("Ошибка разбора JSON: " + read_line);
            BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка пакета JSON", method_name);
        }
    }
}
