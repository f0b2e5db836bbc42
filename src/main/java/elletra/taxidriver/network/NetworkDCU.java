/*
 * Sends signed POST requests to the remote API host and acts on the JSON reply. api builds a URL
 * carrying the method name, api_id, a random number and an MD5 signature, posts the optional form
 * fields, and hands the first line of the reply to parse_json. parse_json checks the error code.
 * For detect_server_by_driver_code it stores the server settings and starts a login through
 * NetworkDCC; for ping or pong it marks the API as answered; server errors and bad JSON are
 * reported to the UI through BaseActivity. VarApplication.url_count counts requests made and
 * url_errors counts errors reported by the server.
 */
package elletra.taxidriver.network;

import android.os.StrictMode;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDCU {

    //получение данных посредством API
    public static void api(String method, List<NameValuePair> data) {
        // Permits every operation, network access included, on the calling thread, so the blocking
        // request below does not trigger a StrictMode penalty on a thread whose policy forbids it.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The value lies in 0..999999 and goes into both the signature and the URL, so repeated
        // calls for the same method usually carry different signatures.
        int r = new Random().nextInt(1000000);
        String random = "" + r;
        // The parts are joined with no separators and the secret key is appended last. For
        // example, api_id 7, method ping and random 42 give "api_id=7method=pingrandom=42"
        // followed by the key.
        String md5dcu = Utils.md5("api_id=" + VarApplication.api_id + "method=" + method + "random=" + random + VarApplication.api_key);
        // The key itself never appears in the URL; only the sig derived from it is sent, alongside
        // the same api_id, method and random used to compute it.
        String url = "https://" + VarApplication.api_host + "/api/method/" + method + "/api_id/" + VarApplication.api_id + "/random/" + random + "/sig/" + md5dcu;
        VarApplication.log("DCU API: " + url);
        if (data != null) {
            VarApplication.log(data.toString());
        }
        try {
            // Incremented before the request is sent, so attempts that later throw are counted
            // too.
            VarApplication.url_count++;
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url);
            // add your data
            if (data != null) {
                // Without data the POST is sent with no body.
                post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            }
            HttpResponse response = client.execute(post);
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            // Only the first line of the body is read, so the reply must be single-line JSON; any
            // further lines are ignored.
            String line = rd.readLine();
            rd.close();
            // A new client is created on every call, and its connections are released here once
            // the line has been read.
            client.getConnectionManager().shutdown();
            // A null line means the body was empty, and the user then sees the HTTP status code
            // instead of a parsed result.
            if (line != null) {
                parse_json(line, method);
            } else {
                BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка StatusCode: " + response.getStatusLine().getStatusCode(), method);
            }
        } catch (Exception e) {
            // Network and I/O failures are only printed: the caller gets no signal and no UI
            // message is sent.
            e.printStackTrace();
        }
    }

    private static void parse_json(String json, String method) {
        try {
            VarApplication.log("---method: " + method + " parse_json: " + json);
            JSONObject jObj = new JSONObject(json);
            VarApplication.log("DCU GET REMOTE CODE: " + jObj.getInt("error"));
            // The request succeeded only when error is 0; any other value is counted and shown
            // together with error_msg.
            if (jObj.getInt("error") == 0) {
                JSONObject jObjResponse = jObj.getJSONObject("response");
                // A successful reply for any method not listed below causes no further action.
                switch (method) {
                    case "detect_server_by_driver_code":
                        // Each entry of the server array overwrites the same settings keys, so
                        // after the loop the last entry's values remain, and a login request is
                        // sent once for each entry.
                        JSONArray jArrChild = jObjResponse.getJSONArray("server");                // Convert all the children of "response", "response" is a child of [JSONObject]
                        for (int i = 0 ; i < jArrChild.length(); i++) {
                            JSONObject objChild = jArrChild.getJSONObject(i);

                            VarApplication.ds_main_settings.saveStr("city_id", objChild.getString("city_id"));
                            VarApplication.ds_main_settings.saveStr("city_name", objChild.getString("city_name"));
                            VarApplication.ds_main_settings.saveStr("currency", objChild.getString("currency"));
                            VarApplication.ds_main_settings.saveStr("host", objChild.getString("host"));
                            VarApplication.ds_main_settings.saveStr("port", objChild.getString("port"));
                            VarApplication.ds_main_settings.saveStr("mob_port", objChild.getString("mob_port"));
                            VarApplication.ds_main_settings.saveStr("key", objChild.getString("key"));
                            VarApplication.ds_main_settings.saveStr("driver_client_key", objChild.getString("driver_client_key"));
                            // client_key receives the same driver_client_key value from the reply.
                            VarApplication.ds_main_settings.saveStr("client_key", objChild.getString("driver_client_key"));
                            VarApplication.ds_main_settings.saveStr("city_la", objChild.getString("la"));
                            VarApplication.ds_main_settings.saveStr("city_lo", objChild.getString("lo"));
                            VarApplication.ds_main_settings.saveStr("city_zoom", objChild.getString("zoom"));
                            VarApplication.ds_main_settings.saveStr("taxi_name", objChild.getString("taxi_name"));
                            VarApplication.ds_main_settings.saveStr("prefix", objChild.getString("phone_prefix"));
                            VarApplication.ds_main_settings.saveStr("tile_server", objChild.getString("tile_server"));
                            // car is set to "1" here rather than read from the reply.
                            VarApplication.ds_main_settings.saveStr("car", "1");
                            VarApplication.ds_main_settings.saveStr("account_title", objChild.getString("taxi_name"));

                            // Login parameters are read back from the settings just saved. The
                            // token is not in the reply; it comes from whatever was stored earlier
                            // and defaults to an empty string.
                            List<NameValuePair> listVals= new ArrayList<>(2);
                            listVals.add(new BasicNameValuePair("client_key",VarApplication.ds_main_settings.getConf("driver_client_key", "")));
                            listVals.add(new BasicNameValuePair("city_id",VarApplication.ds_main_settings.getConf("city_id", "")));
                            listVals.add(new BasicNameValuePair("token",VarApplication.ds_main_settings.getConf("token", "")));

                            NetworkDCC.api("login", listVals);
                        }
                        break;
                    case "ping":
                    case "pong":
                        // ping and pong share this branch: api_ping is stored as "1" and the UI
                        // receives "OK".
                        VarApplication.ds_main_settings.saveStr("api_ping", "1");
                        BaseActivity.sendPingAction(VarApplication.context, "OK");
                        break;
                }
            } else {
                // Only errors reported by the server are counted here; JSON parse failures below
                // are not.
                VarApplication.url_errors++;
                VarApplication.debug_sio("Ошибка DCU " + jObj.getInt("error") + " " + jObj.getString("error_msg"));
                BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка " + jObj.getInt("error") + " " + jObj.getString("error_msg"), method);
            }
        } catch (Exception e) {
            // This is reached on malformed JSON or any missing key, including one inside the
            // server loop. Settings saved before the failing key stay saved, and the raw JSON is
            // shown to the user.
            e.printStackTrace();
            VarApplication.debug_sio("Ошибка DCU разбора JSON: " + json);
            BaseActivity.sendInfoMsg(VarApplication.context, "Ошибка JSON: " + json, method);
        }
    }
}
