/*
 * Looks up the server for a driver code through the detect_server_by_driver_code method on the
 * central API host, posting the code set by setCode as the driver_code form field. It signs the
 * call as AsyncTaskDetect does, using VarApplication's api_id and api_key, a fresh random number
 * and the method name. Only the connect step is capped, at 15 seconds. A zero error code passes
 * the raw JSON line to BaseActivity.sendDriverCodeAction; any other reply, a bad reply or a failed
 * connection goes to sendConnectionErrorAction.
 */
package elletra.taxidriver.api;

import android.os.AsyncTask;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class AsyncTaskEnterCode extends AsyncTask<Void, Void, Void> {
    /**
     * Sent as driver_code. If setCode is not called before execute, "0.0" is sent.
     */
    String code = "0.0";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        System.out.println("AsyncTaskEnterCode onPreExecute");
    }

    @Override
    protected Void doInBackground(Void... params) {
        String random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));

        // For api_id "7" and random "42" the hashed text is
        // api_id=7method=detect_server_by_driver_coderandom=42 followed by api_key. The random
        // string must match the one in the URL.
        String signature = Utils.md5("api_id=" + VarApplication.api_id + "method=detect_server_by_driver_code" + "random=" + random + VarApplication.api_key);

        try {
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            HttpClient httpclient = new DefaultHttpClient(httpParameters);

            HttpPost httppost = new HttpPost("https://" + VarApplication.api_host + "/api/method/detect_server_by_driver_code/api_id/" + VarApplication.api_id + "/random/" + random + "/sig/" + signature);
            System.out.println("POST URL: " + "https://" + VarApplication.api_host + "/api/method/detect_server_by_driver_code/api_id/" + VarApplication.api_id + "/random/" + random + "/sig/" + signature);

            HttpResponse response;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("driver_code", code));
                // The form is UTF-8 encoded, so any non-ASCII characters in the code are
                // percent-encoded from their UTF-8 bytes.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                System.out.println("Pre HttpResponse");
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                // no connection
                BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
                // A failure while building the body or sending the request ends the task here,
                // after the no-connection message.
                return null;
            }

            try {
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                // Only the first line is read, and the connection manager is shut down before
                // parsing, so the reply must be one line of JSON.
                String line = rd.readLine();
                rd.close();
                httpclient.getConnectionManager().shutdown();

                JSONObject reader = new JSONObject(line);

                System.out.println("detect_server_by_driver_code");

                if (reader.getInt("error") == 0) {
                    BaseActivity.sendDriverCodeAction(VarApplication.context, line);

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
            // Errors outside the inner blocks are printed and not reported to the user.
            e2.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        System.out.println("AsyncTaskEnterCode onPostExecute");
    }

    /**
     * This must run before execute to have any effect on the request.
     */
    public void setCode(String code) {
        this.code = code;
    }
}
