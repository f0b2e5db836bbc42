/*
 * Loads all chat groups of the current client in one GET, with each group's members and messages
 * included, from the host on the udp_port setting. parse_json first calls
 * VarApplication.initChatGroups. It then flattens each group's clients and messages into the
 * shared chatClients and chatMessages lists and adds the group itself, without those arrays, to
 * chatGroups. After the last group it makes one sendUpdateChat call. Connection and read failures
 * go to sendConnectionErrorAction, while failures inside parse_json are only printed.
 */
package elletra.taxidriver.api;

import android.os.AsyncTask;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskChatGroupsClient extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        VarApplication.log("AsyncTaskChatGroupsClient onPreExecute");
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            // client_id comes from settings, with "0" as the fallback. include_clients=1 and
            // include_messages=1 request the nested arrays that parse_json reads.
            String url = "https://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "9096") + "/api/chat/groups/client?client_id=" + VarApplication.ds_main_settings.getConf("client_id", "0") + "&include_clients=1&include_messages=1";
            HttpGet httpGet = new HttpGet(url);
            VarApplication.log(url);

            HttpResponse response;
            try {
                VarApplication.log("Pre HttpResponse AsyncTaskChatGroupsClient");
                response = httpclient.execute(httpGet);
            } catch (Exception e) {
                // no connection
                BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
                // The task ends here without reading anything, so the shared chat lists stay as
                // they were.
                return null;
            }

            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line = rd.readLine();
                rd.close();
                httpclient.getConnectionManager().shutdown();

                // An empty body is only logged with its status code and leaves the shared lists
                // untouched.
                if (line != null)
                    parse_json(line);
                else {
                    VarApplication.log("Ошибка StatusCode " + response.getStatusLine().getStatusCode());
                }

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    BaseActivity.sendConnectionErrorAction(VarApplication.context, "Ошибка сервера! Сообщение не обработано!");

                } catch (Exception e2) {
                    BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
                }

            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        System.out.println("AsyncTaskChatGroupsClient onPostExecute");
    }

    private static void parse_json(String line) {
        try {

            VarApplication.log("--- parse_json: " + line);
            JSONObject json = new JSONObject(line);

            VarApplication.log("GET REMOTE CODE: " + json.getInt("error"));

            if (json.getInt("error") == 0) {

                // This runs only when the error code is zero, and before anything is added to the
                // shared lists.
                VarApplication.initChatGroups();

                JSONArray groups = json.getJSONArray("response");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);

                    // Each group must carry both a clients and a messages array, because
                    // getJSONArray throws otherwise. That ends the whole parse: groups already
                    // added stay in the lists and no update is sent.
                    JSONArray clients = group.getJSONArray("clients");
                    for (int ii = 0; ii < clients.length(); ii++) {
                        ObjectModel client = new ObjectModel();
                        client.add_json(clients.getJSONObject(ii));
                        VarApplication.chatClients.add(client);
                    }

                    JSONArray messages = group.getJSONArray("messages");
                    for (int ii = 0; ii < messages.length(); ii++) {
                        ObjectModel message = new ObjectModel();
                        message.add_json(messages.getJSONObject(ii));
                        // Messages from every group go into the one shared list, in the order the
                        // groups and messages arrive.
                        VarApplication.chatMessages.add(message);
                    }

                    // The nested arrays are removed before the group model is built, so it holds
                    // only the group's own fields. This changes the parsed JSON object, not the
                    // lists filled above.
                    group.remove("clients");
                    group.remove("messages");

                    ObjectModel group_model = new ObjectModel();
                    group_model.add_json(group);

                    // A base group created by this same client gets the fixed dispatcher name and
                    // fixed set to 1. All other groups keep the name the server sent.
                    if (group_model.get_data("type", "").equals("base")) {
                        // base

                        if (group_model.get_data("who_id_create", "").equals(VarApplication.ds_main_settings.getConf("client_id", ""))) {
                            // group to client id == this client
                            group_model.set_data("name", "Диспетчерская");
                            group_model.set_data("fixed", 1);
                        }
                    }

                    VarApplication.chatGroups.add(group_model);
                    VarApplication.log(group_model.get_data("name", "-"));
                }

                // Sent once, after every group has been added, with false as its flag, the same as
                // in the fixed-message task.
                BaseActivity.sendUpdateChat(VarApplication.context, false);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
