/*
 * Fetches the fixed message of one chat group with a GET to the host, on the udp_port setting or
 * 9096 when that is unset. On a zero error code with a positive id, it stores the message through
 * VarApplication.addFixedMessage and asks BaseActivity to refresh the chat. Unlike the signed API
 * tasks, the URL carries no signature. Failures are only logged and never shown to the user.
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
import org.json.JSONObject;

public class AsyncTaskChatFixedMessage extends AsyncTask<Void, Void, Void> {

    /**
     * The group whose fixed message is fetched. It is set once by the constructor and appended as
     * the last URL path segment.
     */
    private int group_id;

    public AsyncTaskChatFixedMessage(int group_id) {
        this.group_id = group_id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        VarApplication.log("AsyncTaskChatFixedMessage onPreExecute");
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // Only connecting is limited, to 5 seconds; reading has no timeout set here.
            int timeoutConnection = 5000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            String url = "https://" + VarApplication.ds_main_settings.getConf("host", "") + ":" + VarApplication.ds_main_settings.getConf("udp_port", "9096") + "/api/chat/groups/get_fixed_message/" + group_id;
            HttpGet httpGet = new HttpGet(url);
            VarApplication.log(url);

            try {
                VarApplication.log("Pre HttpResponse AsyncTaskChatFixedMessage");
                HttpResponse response = httpclient.execute(httpGet);

                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line = rd.readLine();
                rd.close();
                httpclient.getConnectionManager().shutdown();

                // A body with no line at all is not parsed; only the HTTP status code is logged.
                if (line != null)
                    parse_json(line);
                else {
                    VarApplication.log("Ошибка StatusCode " + response.getStatusLine().getStatusCode());
                }

            } catch (Exception e) {
                // Errors while executing or reading are printed only, and no error action is sent
                // for this request.
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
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

        VarApplication.log("AsyncTaskChatFixedMessage onPostExecute");
    }

    /**
     * This method is static and catches its own exceptions. A malformed reply is printed here and
     * never reaches doInBackground's catch.
     */
    private static void parse_json(String line) {
        try {

            VarApplication.log("--- parse_json: " + line);
            JSONObject json = new JSONObject(line);

            VarApplication.log("GET REMOTE CODE: " + json.getInt("error"));

            if (json.getInt("error") == 0) {

                ObjectModel model = new ObjectModel();
                model.add_json(json.getJSONObject("response"));

                // The model is read with 0 as the fallback passed to get_data. A response without
                // a positive id is dropped, and nothing is stored or refreshed.
                if (model.get_data("id", 0) > 0) {
                    VarApplication.addFixedMessage(model);
                    // обновляем список сообщений
                    BaseActivity.sendUpdateChat(VarApplication.context, false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
