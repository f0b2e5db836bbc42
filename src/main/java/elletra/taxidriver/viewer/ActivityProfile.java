/*
 * Runs the driver's profile screen, which has a car list to choose from, a create-car button,
 * photo slots for driver and car documents, and three step panels. goto_step shows one step panel
 * and saves its number, so onCreate reopens the last step. Each photo listener saves a file name
 * and a photo type, then starts a camera activity. onActivityResult reads those settings back to
 * pick the local folder and the remote path, writes the picture, uploads it on a new thread with
 * upload_photo and redraws the thumbnails with load_photo. While the screen is resumed, a timer
 * requests "driver_get" every 30 seconds, and ABR_DriverGet redraws the car list.
 */
package elletra.taxidriver.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterListCars;
import elletra.taxidriver.main.BaseActivity;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCC;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectCar;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityProfile extends BaseActivity {
    /**
     * Single request code shared by the normal and the selfie camera launches; onActivityResult
     * handles no other code.
     */
    private static final int TAKE_PICTURE_REQUEST_B = 100;
    /**
     * Static, so one Timer serves every instance of the screen. A cancelled Timer cannot take new
     * tasks, so onResume builds a fresh one each time, and onPause, onStop and onDestroy cancel
     * it.
     */
    private static Timer mTimer = new Timer();
    private static MyTimerTask mMyTimerTask;
    /**
     * Package-visible so CreateCarClickListener can create it. It stays null until the first
     * create-car tap, which is why every dismiss checks for null.
     */
    ProgressDialog progressDialog;
    private ArrayAdapterListCars adapter;
    private ListView mlv;
    private TextView driver_name;
    private TextView driver_car;
    private RatingBar driver_rate;
    private TextView driver_balance;
    private TextView ch_poz;
    /**
     * Last camera thumbnail from the "data" extra; the old one is recycled before it is replaced.
     */
    private Bitmap mCameraBitmap;
    /**
     * Choosing a car: status "4", "7" or "8" is refused with a message and nothing is saved.
     * Otherwise the car's fields go into settings, where car_id also picks the c<car_id> folder
     * used by later car photos. If sock_authorized is "1", app_working is set and
     * NotificationService.emit_bye is called. Finally the connect button is shown again and the
     * screen returns to step 1.
     */
    public AdapterView.OnItemClickListener OnSubItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position,
                                long id) {
            @SuppressWarnings("unchecked")
            ArrayAdapter<ObjectCar> myAdapter = (ArrayAdapter<ObjectCar>) mlv
                    .getAdapter();
            // Guards getItem against an empty list; the adapter below is notified either way.
            if (mlv.getAdapter().getCount() > 0) {
                ObjectCar m = (ObjectCar) mlv.getAdapter().getItem(position);
                if(m.getStatus().equals("4")||m.getStatus().equals("7")||m.getStatus().equals("8")){
                    showMessage("Нет доступа!");
                    return;
                }
                // Read with default "0", so an unset flag skips the emit_bye branch.
                String sock_authorized=VarApplication.ds_main_settings.getConf("sock_authorized","0");
                // The same id is stored under both selected_car_id and car_id.
                VarApplication.ds_main_settings.saveStr("selected_car_id", m.getId());
                VarApplication.ds_main_settings.saveStr("car_id", m.getId());
                VarApplication.ds_main_settings.saveStr("ch", m.getCh());
                VarApplication.ds_main_settings.saveStr("poz", m.getPoz());
                VarApplication.ds_main_settings.saveStr("carnr", m.getCarnr());
                VarApplication.ds_main_settings.saveStr("mark", m.getMark());
                VarApplication.ds_main_settings.saveStr("model", m.getModel());
                VarApplication.ds_main_settings.saveStr("color", m.getColor());
                VarApplication.ds_main_settings.saveStr("park_status", m.getStatus());
                if(sock_authorized.equals("1")){
                    VarApplication.app_working=true;
                    NotificationService.emit_bye();
                }
                VarApplication.toast_long("Выбран " +m.getCh()+"-"+m.getPoz()+" "+ m.getMark() + " " + m.getModel() + " (" + m.getCarnr() + ")");
                // Makes the connect button visible again after ConnectHideClickListener hid it.
                findViewById(R.id.btn_connect).setVisibility(View.VISIBLE);
                goto_step(1);
            }
            myAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Resets the screen to no visible step: it scrolls to the top, hides all three panels and
     * paints the three step labels dark grey (55,55,55). goto_step calls it first, so only its
     * chosen panel ends up visible.
     */
    public void clear() {
        findViewById(R.id.ScrollView1).scrollTo(0, 0);
        findViewById(R.id.p_step_1).setVisibility(View.GONE);
        findViewById(R.id.p_step_2).setVisibility(View.GONE);
        findViewById(R.id.p_step_3).setVisibility(View.GONE);
        findViewById(R.id.text1).setBackgroundColor(Color.rgb(55, 55, 55));
        findViewById(R.id.text2).setBackgroundColor(Color.rgb(55, 55, 55));
        findViewById(R.id.text3).setBackgroundColor(Color.rgb(55, 55, 55));
    }

    /**
     * Shows one step. For example, goto_step(2) clears the screen, shows p_step_2, paints text2
     * green (55,255,55) and saves "2". A value outside 1..3 leaves every panel hidden, yet it is
     * still saved, so onCreate would restore that blank state.
     */
    public void goto_step(int step) {
        clear();
        switch (step) {
            case 1:
                // Only step 1 sets the title.
                setTitle("Приветствуем Вас!");
                findViewById(R.id.p_step_1).setVisibility(View.VISIBLE);
                findViewById(R.id.text1).setBackgroundColor(Color.rgb(55, 255, 55));
                break;
            case 2:
                findViewById(R.id.p_step_2).setVisibility(View.VISIBLE);
                findViewById(R.id.text2).setBackgroundColor(Color.rgb(55, 255, 55));
                break;
            case 3:
                findViewById(R.id.p_step_3).setVisibility(View.VISIBLE);
                findViewById(R.id.text3).setBackgroundColor(Color.rgb(55, 255, 55));
                break;
        }

        // Saved after the switch so onCreate can restore the step on the next launch.
        VarApplication.ds_main_settings.saveStr("step", String.valueOf(step));
    }

    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing, so it does not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        mTimer.cancel();
    }

    /**
     * Wires every button to its listener, binds the list to the shared car list, draws the saved
     * photos and restores the saved step, which defaults to 1.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        findViewById(R.id.btn_step1).setOnClickListener(new Step1ClickListener(this));
        findViewById(R.id.btn_step2).setOnClickListener(new Step2ClickListener(this));
        findViewById(R.id.btn_step3).setOnClickListener(new Step3ClickListener(this));
        findViewById(R.id.btn_create_car).setOnClickListener(new CreateCarClickListener(this));
        findViewById(R.id.photo_driver).setOnClickListener(new DriverSelfiePhotoClickListener(this));
        findViewById(R.id.photo_p1).setOnClickListener(new DriverPasp1PhotoClickListener(this));
        findViewById(R.id.photo_p2).setOnClickListener(new DriverPasp2PhotoClickListener(this));
        findViewById(R.id.photo_p3).setOnClickListener(new DriverPasp3PhotoClickListener(this));
        findViewById(R.id.photo_dl1).setOnClickListener(new DriverVudo1PhotoClickListener(this));
        findViewById(R.id.photo_dl2).setOnClickListener(new DriverVudo2PhotoClickListener(this));
        findViewById(R.id.photo_car).setOnClickListener(new CarAutoPhotoClickListener(this));
        findViewById(R.id.photo_tp1).setOnClickListener(new CarTpass1PhotoClickListener(this));
        findViewById(R.id.photo_tp2).setOnClickListener(new CarTpass2PhotoClickListener(this));
        findViewById(R.id.btn_logout).setOnClickListener(new LogoutClickListener(this));
        findViewById(R.id.btn_taxometer).setOnClickListener(new OpenTaxometerClickListener(this));
        findViewById(R.id.btn_connect).setOnClickListener(new ConnectHideClickListener(this));
        findViewById(R.id.btn_disconnect).setOnClickListener(new DisconnectHideClickListener(this));
        findViewById(R.id.profile_noop).setOnClickListener(new ProfileNoOpClickListener(this));
        mlv = (ListView) findViewById(R.id.list_cars);
        // The adapter wraps VarApplication.carList itself, so ABR_DriverGet only has to notify it
        // after that list changes.
        adapter = new ArrayAdapterListCars(this, R.layout.row_car, VarApplication.carList);
        mlv.setAdapter(adapter);
        mlv.setOnItemClickListener(OnSubItemClickListener);
        load_photo();
        goto_step(VarApplication.ds_main_settings.getConf("step", 1));
    }

    // The AddCar and ConnectionError answers close the progress dialog, then show their message.
    public void ABR_AddCar(Context _context, Intent intent) {
        if (progressDialog != null) progressDialog.dismiss();
        super.ABR_AddCar(_context, intent);
    }

    public void ABR_ConnectionError(Context _context, Intent intent) {
        if (progressDialog != null) progressDialog.dismiss();
        super.ABR_ConnectionError(_context, intent);
    }

    /**
     * Redraws the car list from the current contents of VarApplication.carList.
     */
    public void ABR_DriverGet(Context _context, Intent intent) {
        adapter.notifyDataSetChanged();
    }

    protected void onResume() {
        super.onResume();
        Log.d("Elletra", "ActivityProfile onResume() -------------------------------------");
        // A fresh Timer and task are made each time because the previous Timer was cancelled in
        // onPause. A delay of 0 with a period of 30000 ms requests driver_get at once, then every
        // 30 seconds.
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 0, 30000);

    }

    protected void onPause() {
        super.onPause();
        VarApplication.log("ActivityProfile onPause() -------------------------------------");
        // Stops the periodic driver_get requests while the screen is not in front; cancelling an
        // already cancelled Timer has no effect.
        mTimer.cancel();
    }

    protected void onStop() {
        super.onStop();
        VarApplication.log("ActivityProfile onStop() -------------------------------------");
        mTimer.cancel();
    }

    /**
     * Handles the camera result. It needs the photo_name and photo_type settings that a photo
     * listener wrote before the camera started. Only a RESULT_OK carrying a "camera_data" byte
     * array is written and uploaded; any other outcome saves nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VarApplication.log("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            case TAKE_PICTURE_REQUEST_B:
                if (resultCode == RESULT_OK) {
                    // Frees the previous bitmap's pixels before holding the new one.
                    if (mCameraBitmap != null) {
                        mCameraBitmap.recycle();
                        mCameraBitmap = null;
                    }
                    Bundle extras = data.getExtras();
                    mCameraBitmap = (Bitmap) extras.get("data");
                    byte[] cameraData = extras.getByteArray("camera_data");
                    // Without camera_data nothing is written, uploaded or reloaded, even though
                    // the thumbnail bitmap was kept.
                    if (cameraData != null) {
                        VarApplication.log("onActivityResult cameraData != null");

                        try {
                            // Both the driver folder d<driver_id> and the car folder c<car_id>
                            // under /TaxiDriver/ are created whatever the photo type. Unset ids
                            // default to "0", giving d0 and c0.
                            File dirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/");
                            if (!dirFile.exists()) {
                                dirFile.mkdirs();
                            }

                            String driver_id=VarApplication.ds_main_settings.getConf("driver_id","0");
                            File d_dirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/d"+driver_id+"/");
                            if (!d_dirFile.exists()) {
                                d_dirFile.mkdirs();
                            }

                            String car_id=VarApplication.ds_main_settings.getConf("car_id","0");
                            File c_dirFile = new File(Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/c"+car_id+"/");
                            if (!c_dirFile.exists()) {
                                c_dirFile.mkdirs();
                            }

                            // When no listener set them, the defaults apply: tmp.jpg in the driver
                            // folder.
                            String photo_name = VarApplication.ds_main_settings.getConf("photo_name", "tmp.jpg");
                            String directory;
                            String remote_directory;
                            // Example: photo_type "car", car_id "7" and photo_name "auto.jpg" give
                            // the local file .../TaxiDriver/c7/auto.jpg and the remote path
                            // "cars/7/". Any type other than "driver" goes to the car folder.
                            if(VarApplication.ds_main_settings.getConf("photo_type","driver").equals("driver")){
                                directory="d"+driver_id;
                                remote_directory="drivers/"+driver_id+"/";
                            }else{
                                directory="c"+car_id;
                                remote_directory="cars/"+car_id+"/";
                            }
                            // Overwrites an earlier photo of the same name, so a retake replaces
                            // it locally and in the upload that follows.
                            FileOutputStream fout = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/"+directory+"/" + photo_name);
                            fout.write(cameraData);
                            fout.close();
                            // The upload waits on the network, so it runs off the main thread.
                            new Thread(() -> upload_photo(Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/"+directory+"/",remote_directory, photo_name)).start();
                        } catch (Exception e) {
                            // A failure while creating folders or writing the file is logged and
                            // shown as a toast, and the upload is not started.
                            VarApplication.log("ActivityProfile: photo not stored " + e.getMessage());
                            VarApplication.toast_long("Фото не сохранено: " + e.getMessage());
                        }
                        // Reloads the thumbnails even if writing failed, so the views then show
                        // whatever files exist.
                        load_photo();
                    }
                } else {
                    // On cancel the reference is dropped without recycling.
                    mCameraBitmap = null;
                }
                break;
            default:
                break;

        }
    }

    /**
     * Opens ActivityCamera; its result arrives in onActivityResult under TAKE_PICTURE_REQUEST_B.
     */
    final void startImageCapture() {
        Intent intent = new Intent(context, ActivityCamera.class);
        startActivityForResult(intent, TAKE_PICTURE_REQUEST_B);
    }

    /**
     * Same as startImageCapture but opens ActivityCameraSelfie; only the driver photo listener
     * uses it.
     */
    final void startImageCaptureSelfie() {
        Intent intent = new Intent(context, ActivityCameraSelfie.class);
        startActivityForResult(intent, TAKE_PICTURE_REQUEST_B);
    }

    /**
     * Draws each saved photo into its ImageView, taking driver images from d<driver_id> and car
     * images from c<car_id>, using the current ids in settings. A view whose file does not exist
     * keeps its current image, and any exception is only printed.
     */
    private void load_photo() {
        String driver_id=VarApplication.ds_main_settings.getConf("driver_id","0");
        String directory=Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/d"+driver_id+"/";
        try {
            File photo = new File(directory+"photo.jpg");
            File vudo1 = new File(directory+"vudo1.jpg");
            File vudo2 = new File(directory+"vudo2.jpg");
            File pasp1 = new File(directory+"pasp1.jpg");
            File pasp2 = new File(directory+"pasp2.jpg");
            File pasp3 = new File(directory+"pasp3.jpg");

            // Car photos follow the stored car_id, so after a new car is chosen and the photos are
            // reloaded, that car's photos show.
            String car_directory=Environment.getExternalStorageDirectory().getPath() + "/TaxiDriver/c"+VarApplication.ds_main_settings.getConf("car_id","0")+"/";
            File car= new File(car_directory+"auto.jpg");
            File tpass1 = new File(car_directory+"tpass1.jpg");
            File tpass2 = new File(car_directory+"tpass2.jpg");

            if (car.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_car));
                Drawable d = Drawable.createFromPath(car.getPath());


                myImageView.setImageDrawable(d);
            }
            if (tpass1.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_tp1));
                Drawable d = Drawable.createFromPath(tpass1.getPath());
                myImageView.setImageDrawable(d);
            }
            if (tpass2.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_tp2));
                Drawable d = Drawable.createFromPath(tpass2.getPath());
                myImageView.setImageDrawable(d);
            }

            if (photo.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_driver));
                Drawable d = Drawable.createFromPath(photo.getPath());
                myImageView.setImageDrawable(d);
            }
            if (vudo1.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_dl1));
                Drawable d = Drawable.createFromPath(vudo1.getPath());
                myImageView.setImageDrawable(d);
            }
            if (vudo2.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_dl2));
                Drawable d = Drawable.createFromPath(vudo2.getPath());
                myImageView.setImageDrawable(d);
            }

            if (pasp1.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_p1));
                Drawable d = Drawable.createFromPath(pasp1.getPath());
                myImageView.setImageDrawable(d);
            }
            if (pasp2.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_p2));
                Drawable d = Drawable.createFromPath(pasp2.getPath());
                myImageView.setImageDrawable(d);
            }
            if (pasp3.exists()) {
                ImageView myImageView = ((ImageView) findViewById(R.id.photo_p3));
                Drawable d = Drawable.createFromPath(pasp3.getPath());
                myImageView.setImageDrawable(d);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends one file as a multipart POST to the signed upload URL on the configured host, then
     * logs the status code and the response body. It blocks on the network, so onActivityResult
     * calls it from a new thread. Every failure is only logged: a missing file, a bad URL or an
     * I/O error ends the upload with no retry and no result.
     */
    public void upload_photo(String upload_path,String upload_url, String file_name) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        FileInputStream fileInputStream = null;
        VarApplication.log("upload_photo...");
        try {
            // A missing file leaves the stream null, and control falls through to the error log at
            // the end.
            fileInputStream = new FileInputStream(upload_path + file_name);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fileInputStream != null) {
            DataOutputStream outputStream;
            URL url;
            // A non-negative nonce below Integer.MAX_VALUE, which is signed and sent in the URL.
            String random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));

            String client_key = VarApplication.ds_main_settings.getConf("client_key", "");

            // The signed text joins the pairs without separators and ends with the stored key.
            // Example: client_key "abc" and random "42" give
            // "client_key=abcmethod=uploadrandom=42" followed by the key, which is then hashed
            // with Utils.md5.
            String sig = Utils.md5("client_key=" + client_key + "method=uploadrandom=" + random + VarApplication.ds_main_settings.getConf("key", ""));


            try {
                System.out.println("POST URL: https://" + VarApplication.ds_main_settings.getConf("host", "") + "/api/client_key/" + client_key + "/method/upload/random/" + random + "/sig/" + sig);
                // The URL repeats client_key, method, random and sig as path segments, matching
                // the signed text.
                url = new URL("https://" + VarApplication.ds_main_settings.getConf("host", "") + "/api/client_key/" + client_key + "/method/upload/random/" + random + "/sig/" + sig);
            } catch (MalformedURLException e) {
                VarApplication.log("upload_photo error fileInputStream");
                e.printStackTrace();
                return;
            }
            try {
                VarApplication.log("Starting Http File Sending to URL");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");

                String twoHyphens = "--";
                // The boundary must be the same in the Content-Type header and between the parts.
                // The body holds three parts: title with the file name, description with the
                // remote directory, and uploaded_file with the bytes.
                String boundary = "*****";
                String lineEnd = "\r\n";
                String crlf = "\r\n";

                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                outputStream = new DataOutputStream(connection.getOutputStream());
                // Each part opens with "--*****" and CRLF, then its header, a blank line, the
                // value and a closing CRLF.
                outputStream.writeBytes(twoHyphens + boundary + crlf);

                outputStream.writeBytes("Content-Disposition: form-data; name=\"title\"" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(file_name);
                outputStream.writeBytes(crlf);

                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"description\"" + crlf);
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(upload_url);
                outputStream.writeBytes(crlf);

                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + file_name + "\"" + lineEnd);
                outputStream.writeBytes(lineEnd);

                VarApplication.log("Headers are written");

                // Copies the file in chunks of at most 1024 bytes, each sized by available(). A
                // 2500-byte file goes out as 1024, 1024 and 452 bytes; then available() is 0, read
                // returns 0 and the loop ends. An empty file sends no bytes.
                int bytesAvailable = fileInputStream.available();
                int maxBufferSize = 1024;
                int bufferLength = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferLength];
                int bytesRead = fileInputStream.read(buffer, 0, bufferLength);
                while (bytesRead > 0) {

                    outputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferLength = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferLength);
                }

                // Ends the file part with CRLF, then writes the closing boundary "--*****--".
                outputStream.writeBytes(lineEnd);
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                fileInputStream.close();
                outputStream.flush();
                // getResponseCode sends the request and waits for the reply. The body is then read
                // byte by byte, each byte cast to a char, and logged.
                VarApplication.log("File Sent, Response: " + String.valueOf(connection.getResponseCode()));
                InputStream is = connection.getInputStream();
                int ch;
                StringBuffer b = new StringBuffer();
                while ((ch = is.read()) != -1) {
                    b.append((char) ch);
                }
                String s = b.toString();
                VarApplication.log(s);
                is.close();
                connection.disconnect();
                outputStream.close();
            } catch (MalformedURLException e) {
                VarApplication.log("URL error: " + e.getMessage());
            } catch (IOException e) {
                VarApplication.log("IO error: " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            VarApplication.log("upload_photo error fileInputStream");
        }


    }

    /**
     * Runs on the Timer's own thread, so it posts the driver_get call to the UI thread with
     * runOnUiThread.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(() -> NetworkDCC.api("driver_get",null));
        }

    }
}
