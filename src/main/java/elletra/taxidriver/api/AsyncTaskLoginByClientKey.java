/*
 * Logs the driver in with a stored client key on a background thread and reports the outcome
 * through static BaseActivity senders. doInBackground signs a URL with a random number and the
 * configured "key", then posts "client_key" and "city_id" as form data. It reads one line of the
 * reply and parses it as JSON. An "error" of 0 passes the raw reply to sendAutorizedAction; any
 * other value sends an authorization error and then sendNeedLogin. A failed send, or an unreadable
 * reply, ends in a connection or server error message, while onPreExecute and onPostExecute only
 * log.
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
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AsyncTaskLoginByClientKey extends AsyncTask<Void, Void, Void> {
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		System.out.println("AsyncTaskLoginByClientKey onPreExecute");
	}

	@Override
	protected Void doInBackground(Void... params) {

		// The random value goes into both the signature and the URL, so the server can rebuild the
		// same signature; nextInt bounds it to 0 through Integer.MAX_VALUE minus 1.
		String rand = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
		// The signed text is the fixed method string, then the random number, then the configured
		// "key" appended with no separator; the md5 of it becomes the "sig" path segment.
		String sig = "client_key=method=loginrandom="+rand+ VarApplication.ds_main_settings.getConf( "key", "");
		sig = Utils.md5(sig);

		HttpClient httpclient;
		HttpPost httpPost;
		try {
			HttpParams httpParams = new BasicHttpParams();

			// Only the connect timeout is set here, at 5000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			httpclient = new DefaultHttpClient(httpParams);
			String get_query = "https://"+VarApplication.ds_main_settings.getConf("host", "")+":"+VarApplication.ds_main_settings.getConf("port", "443")+"/api/client_key//method/login/random/"+rand+"/sig/"+sig;
			httpPost = new HttpPost(get_query);

			// The logged URL carries the random value and the signature.
			VarApplication.log(get_query);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		HttpResponse response;
		try {
			final List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

			pairs.add(new BasicNameValuePair("client_key", VarApplication.ds_main_settings.getConf("driver_client_key", "")));
			pairs.add(new BasicNameValuePair("city_id", VarApplication.ds_main_settings.getConf("city_id", "")));

			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			System.out.println("Pre HttpResponse login by code");
			// Any exception while building or sending the request lands in the catch below, which
			// reports "no connection".
			response = httpclient.execute(httpPost);
		} catch (Exception e) {
			// request could not be sent or no answer came back
			try{BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
			}catch (Exception e4){e4.printStackTrace();}
			return null;
		}

		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			// Only the first line of the body is read, so the JSON reply must fit on one line.
			String inputLine = in.readLine();
			in.close();
			httpclient.getConnectionManager().shutdown();

			JSONObject jObj = new JSONObject(inputLine);
			// getInt throws when "error" is missing, which routes to the server-error message in
			// the outer catch.
			int status = jObj.getInt("error");
			if(status==0){
				BaseActivity.sendAutorizedAction(VarApplication.context, inputLine);
			}else{
				System.out.println("GET LOGIN BY DRIVER KEY: " + VarApplication.ds_main_settings.getConf("login", "")+" STATUS: "+ jObj.getString("error_msg"));
				BaseActivity.sendConnectionErrorAction(VarApplication.context, "Ошибка авторизации!\r\n"+jObj.getString("error_msg"));
				// A failed authorization sends the error text first and then asks for a fresh
				// login.
				BaseActivity.sendNeedLogin(VarApplication.context);
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				BaseActivity.sendConnectionErrorAction(VarApplication.context, "Ошибка сервера! Сообщение не обработано!");
			} catch (Exception e2) {
				// If sending the server-error message itself throws, this falls back to the "no
				// connection" message.
				try{BaseActivity.sendConnectionErrorAction(VarApplication.context, "Нет соединения!");
				}catch (Exception e4){e4.printStackTrace();}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void params) {
		super.onPostExecute(params);
		System.out.println("AsyncTaskLoginByClientKey onPostExecute");
	}
}
