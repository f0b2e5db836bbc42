/*
 * Downloads the driver app's APK from the URL in the app_driver_and setting, reports progress
 * through shared VarApplication fields, then launches the installer. onPreExecute sets update_now
 * and the status text. doInBackground streams the file into Download/TaxiDriver.apk on external
 * storage while publishing percentages, and onProgressUpdate turns each percentage into the
 * update_msg text. After a successful download the install screen is opened and onPostExecute
 * sends the finish action; on failure only an error toast appears.
 */
package elletra.taxidriver.network;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.VarApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VarApplication.log("Downloading...");
        VarApplication.update_now = true;
        VarApplication.update_msg = "Обновление...";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        String msg="";
        // Values above 99 mean the stream has reached or passed the expected length, so a closing
        // message replaces the percentage.
        if (values[0] > 99) {
            msg="Завершение... ";
        } else {
            msg="Загружено... " + values[0] + "%";
        }
        VarApplication.update_msg = msg;
        VarApplication.log(msg);
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try {
            URL apk_url = new URL(VarApplication.ds_main_settings.getConf("app_driver_and",""));
            HttpURLConnection c = (HttpURLConnection) apk_url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            // The APK size that the server gives, else the expected one; used only for the progress percentage
            int fileLength = c.getContentLength() > 0 ? c.getContentLength() : 4581692;
            String PATH = Environment.getExternalStorageDirectory() + "/Download/";
            File file = new File(PATH);
            file.mkdirs();
            File outputFile = new File(file, "TaxiDriver.apk");
            // Any earlier copy is removed before the new file is written.
            if (outputFile.exists()) {
                outputFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;

            int total = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
                total += len1;
                // Example: 2,290,846 bytes of a 4,581,692-byte file gives 50. The int product
                // total*100 stays in range only while total is below about 21 MB.
                publishProgress(total * 100 / fileLength);
            }
            fos.close();
            is.close();
            // The installer is started here on the background thread, before onPostExecute runs.
            OpenNewVersion(PATH);
            return true;
        } catch (Exception e) {
            VarApplication.log("Update Error: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Points an ACTION_VIEW intent at the saved APK with the package-archive type, so the system
     * installer opens it in a new task.
     */
    void OpenNewVersion(String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(location + "TaxiDriver.apk")), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        VarApplication.context.startActivity(intent);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        VarApplication.log("Downloading done");
        String msg = "Запуск установки";
        VarApplication.update_msg = msg;
        if(result) {
            Toast.makeText(VarApplication.context.getApplicationContext(), "УСТАНОВКА",Toast.LENGTH_SHORT).show();
            BaseActivity.sendFinishAction(VarApplication.context);
        }
        else Toast.makeText(VarApplication.context.getApplicationContext(), "ОШИБКА: Попробуйте еще раз",Toast.LENGTH_SHORT).show();
    }

}
