/*
 * Calls the add_car method on the configured host from a background thread. It signs the call with
 * an MD5 over the client key, the method name, a fresh random number and the stored key, sends a
 * POST with no body to a URL that carries all of these, and reads one line of JSON back. A zero
 * error code passes the raw line to BaseActivity.sendAddCarAction. Any other outcome goes to
 * sendConnectionErrorAction, with the server's message or a fixed text.
 */
package elletra.taxidriver.api;

import android.os.AsyncTask;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class AsyncTaskAddCar extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        System.out.println("AsyncTaskAddCar onPreExecute");
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A non-negative value below Integer.MAX_VALUE is drawn for every run, so each signed URL
        // differs. The same string must go into both the signature and the URL.
        String random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));

        String client_key = VarApplication.ds_main_settings.getConf("client_key", "");
        // The fields are joined with no separators and the key comes last. For client_key "abc"
        // and random "42" the hashed text is client_key=abcmethod=add_carrandom=42 followed by the
        // key.
        String signature = Utils.md5("client_key=" + client_key + "method=add_car" + "random=" + random + VarApplication.ds_main_settings.getConf("key", ""));

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;
            // Only connecting is capped, at 10 seconds; no read timeout is set.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httppost = new HttpPost("https://" + VarApplication.ds_main_settings.getConf("host", "") + "/api/client_key/" + client_key + "/method/add_car/" + "random/" + random + "/sig/" + signature);

            System.out.println("POST URL: " + "https://" + VarApplication.ds_main_settings.getConf("host", "") + "/api/client_key/" + client_key + "/method/add_car/" + "random/" + random + "/sig/" + signature);

            HttpResponse response;
            try {
                System.out.println("Pre HttpResponse");
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                // no connection
                BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
                return null;
            }

            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                // Only the first line of the body is read, so the reply must be one line of JSON.
                String line = rd.readLine();
                rd.close();
                httpclient.getConnectionManager().shutdown();

                // An invalid line or a missing error field throws here and is reported as a server
                // error below.
                JSONObject reader = new JSONObject(line);

                if (reader.getInt("error") == 0) {
                    BaseActivity.sendAddCarAction(VarApplication.context, line);

                } else {
                    // error
                    String error_msg = reader.getString("error_msg");
                    BaseActivity.sendConnectionErrorAction(VarApplication.context, error_msg);

                }
            } catch (Exception e) {
                // no json response
                try {
                    e.printStackTrace();
                    // The no-connection text is used only if sending this message itself throws.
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
        // Nothing is returned here; results reach the UI only through the BaseActivity calls made
        // in doInBackground.
        super.onPostExecute(result);

        System.out.println("AsyncTaskAddCar onPostExecute");
    }
}
