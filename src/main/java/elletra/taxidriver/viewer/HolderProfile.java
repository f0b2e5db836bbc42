/*
 * Drives a slide-up driver profile panel and uploads photos to the server. The constructor finds
 * the views, sets the panel width from the stored screen width, hides the panel and, when a host
 * is set, starts background downloads of the car and driver photos. show() toggles the panel, and
 * each time it opens it refills the car number, rating, nickname, car label and the option and
 * tariff lists from VarApplication. hide() clears the shown flag and hides the panel, with or
 * without a slide-down animation. upload_photo sends a stored image file to the host's API as a
 * signed multipart POST and logs the reply.
 */
package elletra.taxidriver.viewer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import elletra.taxidriver.array_adapters.ArrayAdapterOption;
import elletra.taxidriver.array_adapters.ArrayAdapterTarif;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.DownloadImageTask;
import elletra.taxidriver.objects.ObjectOption;
import elletra.taxidriver.objects.ObjectTarif;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

@SuppressWarnings("deprecation")
public class HolderProfile {

    /**
     * Request code that both capture methods pass to startActivityForResult, so a result for
     * either camera screen arrives with the same code.
     */
    private static final int TAKE_PICTURE_REQUEST_B = 100;
    private View rootView;
    private ImageView btn_back,driver_photo, car_photo, carnr_image;
    private FrameLayout view;
    private LinearLayout close_profile, number;
    private TextView profile_title, car_label, carnr, driver_nickname;
    ArrayAdapter<ObjectOption> adapter;
    ArrayAdapter<ObjectTarif> adapter2;
    private ListView options_list, my_tarif_list;
    private RatingBar driver_rate;
    /**
     * Open state read by isShow() and used by show() to decide whether to open or close; hide()
     * resets it.
     */
    private boolean is_show = false;
    public HolderProfile(View rootView){
        super();
        init(rootView);
    }
    private void init(View rootView) {
        this.rootView = rootView;

        view = (FrameLayout) rootView.findViewById(R.id.view_profile);
        close_profile = (LinearLayout) this.rootView.findViewById(R.id.close_profile);
        car_photo = (ImageView) this.rootView.findViewById(R.id.car_photo);
        number = (LinearLayout) this.rootView.findViewById(R.id.number);
        carnr_image = (ImageView) this.rootView.findViewById(R.id.carnr_image);
        carnr = (TextView) this.rootView.findViewById(R.id.carnr);
        driver_photo = (ImageView) this.rootView.findViewById(R.id.driver_photo);
        car_label = (TextView) this.rootView.findViewById(R.id.car_label);
        driver_nickname = (TextView) this.rootView.findViewById(R.id.driver_nickname);
        driver_photo = (ImageView) this.rootView.findViewById(R.id.driver_photo);
        driver_rate = (RatingBar) this.rootView.findViewById(R.id.driver_rate);
        my_tarif_list = (ListView) this.rootView.findViewById(R.id.my_tarif_list);
        options_list = (ListView) this.rootView.findViewById(R.id.options_list);

        // Panel width comes from the stored screen_x setting, falling back to 0 when it is
        // missing.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = VarApplication.ds_main_settings.getConf("screen_x",0);
        view.setLayoutParams(params);

        profile_title = (TextView) this.rootView.findViewById(R.id.profile_title);
        view.setVisibility(View.GONE);

        close_profile.setOnClickListener(v -> hide());

        // Photos load only when a host is configured. With an empty host both images keep whatever
        // the layout gives them.
        if(!VarApplication.ds_main_settings.getConf("host","").equals("")){
            // One random number is appended to both image URLs, so each URL differs from the last
            // and a fresh copy is fetched each time the panel is built.
            String random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
            new DownloadImageTask((ImageView) this.rootView.findViewById(R.id.car_photo),false,"")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://"+VarApplication.ds_main_settings.getConf("host","")+"/images/cars/"+VarApplication.ds_main_settings.getConf("car_id","")+"/auto_min.jpg?r="+random);

            new DownloadImageTask((ImageView) this.rootView.findViewById(R.id.driver_photo),false,"")
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://"+VarApplication.ds_main_settings.getConf("host","")+"/images/driver.php?id="+VarApplication.ds_main_settings.getConf("driver_id","")+"&r="+random);
        }
    }

    public boolean isShow(){
        return is_show;
    }
    /**
     * Acts as a toggle: a call while open closes the panel at once without animation, and a call
     * while closed fills it and slides it up.
     */
    public void show(){
        if(is_show) {
            hide(false);
        }else {
            ActivityMain.hideViews();
            is_show = true;
            // The number row and flag start hidden on each open. They come back only when carnr is
            // non-empty, and the flag also needs enable_carnr_flag above 0.
            number.setVisibility(View.GONE);
            carnr_image.setVisibility(View.GONE);
            if(!VarApplication.ds_main_settings.getConf("carnr","").equals("")){
                carnr.setText(VarApplication.ds_main_settings.getConf("carnr",""));
                number.setVisibility(View.VISIBLE);
                if(VarApplication.ds_main_settings.getConf("enable_carnr_flag",0)>0) {
                    carnr_image.setVisibility(View.VISIBLE);
                }
            }

            // The rate setting must parse as an integer. It defaults to "0", which shows an empty
            // bar.
            driver_rate.setProgress(Integer.parseInt(VarApplication.ds_main_settings.getConf("rate", "0")));
            driver_nickname.setText(VarApplication.ds_main_settings.getConf("nickname", ""));

            // Empty parts keep their separating spaces; for example, color "white", empty mark and
            // model "X" give "white  X".
            String text_car = VarApplication.ds_main_settings.getConf("color","")+" "+ VarApplication.ds_main_settings.getConf("mark","")+" "+ VarApplication.ds_main_settings.getConf("model","");
            car_label.setText(text_car);
            car_label.setVisibility(View.VISIBLE);

            // A new adapter is built on each open, so the lists reflect the current my_options and
            // my_tariffs. When either is null, that list keeps its previous adapter.
            if(VarApplication.my_options!=null){
                adapter = new ArrayAdapterOption(VarApplication.context, R.layout.list_item_option, VarApplication.my_options);
                if(adapter!=null) {
                    options_list.setAdapter(adapter);
                    // A height is set from the content so that each list shows every row inside
                    // the scrolling panel instead of scrolling on its own.
                    setListViewHeightBasedOnItems(options_list);
                }
            }

            if(VarApplication.my_tariffs!=null){
                adapter2 = new ArrayAdapterTarif(VarApplication.context, R.layout.list_item_option, VarApplication.my_tariffs);
                if(adapter2!=null) {
                    my_tarif_list.setAdapter(adapter2);
                    setListViewHeightBasedOnItems(my_tarif_list);
                }
            }

            Animation slideUp = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_up);
            view.setVisibility(View.VISIBLE);
            view.startAnimation(slideUp);
        }
    }
    public void hide(){
        hide(true);
    }
    /**
     * Visibility is set to GONE right after the animation starts in both cases, so only the flag
     * decides whether the slide-down plays.
     */
    public void hide(boolean animation){
        is_show = false;
        if(animation) {
            Animation slideDown = AnimationUtils.loadAnimation(VarApplication.context, R.anim.roll_menu_down);
            view.startAnimation(slideDown);
        }
        view.setVisibility(View.GONE);
    }

    // Sets the list height to the summed height of all its items, dividers and padding.
    public static boolean setListViewHeightBasedOnItems(ListView listView) {
        // Without an adapter the layout is left untouched and false is returned.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalHeight = 0;
            for (int i = 0; i < numberOfItems; i++) {
                View item = listAdapter.getView(i, null, listView);
                // Each row is measured up to 500 dp wide, converted to pixels by the screen
                // density, with no height limit, so getMeasuredHeight gives the row's natural
                // height.
                item.measure(View.MeasureSpec.makeMeasureSpec((int) (listView.getResources().getDisplayMetrics().density * 500), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += item.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // For example, three 40 px rows with a 2 px divider and 8 px top and bottom padding
            // give 120 + 4 + 16 = 140 px.
            params.height = totalHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        }else{
            return false;
        }
    }
    private void startImageCapture() {
        Intent intent = new Intent(VarApplication.context, ActivityCamera.class);
        ActivityMain.getInstance().startActivityForResult(intent, TAKE_PICTURE_REQUEST_B);
    }
    private void startImageCaptureSelfie() {
        Intent intent = new Intent(VarApplication.context, ActivityCameraSelfie.class);
        ActivityMain.getInstance().startActivityForResult(intent, TAKE_PICTURE_REQUEST_B);
    }
    /**
     * The file path is iPath and iFileName joined directly, so iPath has to end with a path
     * separator. The whole upload runs on the calling thread.
     */
    public void upload_photo(String iPath,String Description, String iFileName){
        // Lifts StrictMode thread restrictions so the blocking network calls below can run on this
        // thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        VarApplication.log("upload_photo...");

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(iPath +
                    iFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A missing file is logged and the method returns before any network work.
        if (fileInputStream == null){
            VarApplication.log("upload_photo" + " error fileInputStream");
            return;
        }
        // sig is the MD5 of "client_key=<key>method=uploadrandom=<n>" followed by the stored key
        // setting. The same client_key, method and random values appear in the URL path, so the
        // server can rebuild and compare the signature.
        String method = "upload",
                client_key = VarApplication.ds_main_settings.getConf("client_key",""),
                random = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)),
                sig = Utils.md5("client_key=" + client_key + "method="+method+"random="+random + VarApplication.ds_main_settings.getConf("key", ""));

        URL connectURL = null;

        try {
            // The console line masks client_key and sig with asterisks. The real values go only
            // into the URL below.
            System.out.println("POST URL: https://"+VarApplication.ds_main_settings.getConf("host","")+"/api/client_key/***/method/"+method+"/random/"+random+"/sig/***");
            connectURL =
                    new URL("https://"+VarApplication.ds_main_settings.getConf("host","")+"/api/client_key/" + client_key + "/method/"+method+"/random/"+random+"/sig/" + sig);
        } catch (MalformedURLException e) { VarApplication.log("upload_photo" + " error fileInputStream");
            e.printStackTrace();
            return;
        }
        try {
            VarApplication.log("Starting Http File Sending to URL");

            HttpURLConnection conn;
            conn = (HttpURLConnection) connectURL.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Every part starts with "--*****" and CRLF, and the body ends with "--*****--". The
            // same boundary string has to appear in the Content-Type header.
            String boundary = "*****";
            String twoHyphens = "--";
            String end = "\r\n";
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // writeBytes keeps only the low byte of each char, so iFileName and Description go as
            // UTF-8 bytes.
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            // The body has three parts in this order: title (the file name), description, then
            // uploaded_file carrying the raw image bytes.
            dataOutputStream.writeBytes(twoHyphens + boundary + end);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"title\"" + end);
            dataOutputStream.writeBytes(end);
            dataOutputStream.write(iFileName.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.writeBytes(end);
            dataOutputStream.writeBytes(twoHyphens + boundary + end);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"description\"" + end);
            dataOutputStream.writeBytes(end);
            dataOutputStream.write(Description.getBytes(StandardCharsets.UTF_8));
            dataOutputStream.writeBytes(end);

            dataOutputStream.writeBytes(twoHyphens + boundary + end);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + iFileName + "\"" + end);
            dataOutputStream.writeBytes(end);

            VarApplication.log("Headers are written");

            // create a buffer of maximum size

            int bytesAvailable = fileInputStream.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // For example, a 2500-byte file is sent as 1024, 1024 and 452 bytes. After that
            // available() is 0, the next read asks for 0 bytes and returns 0, and the loop ends.
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // send multipart form data necesssary after file data...
            dataOutputStream.writeBytes(end);
            // The closing boundary marks the end of the multipart body.
            dataOutputStream.writeBytes(twoHyphens + boundary + twoHyphens + end);

            // close streams
            fileInputStream.close();
            dataOutputStream.flush();

            // Reading the response code finishes sending the request and waits for the server's
            // status line.
            VarApplication.log("File Sent, Response: " + conn.getResponseCode());

            // For an error status HttpURLConnection throws an IOException here, and the
            // IOException handler below only logs its message.
            InputStream is = conn.getInputStream();

            int ch;
            StringBuffer b = new StringBuffer();
            // The reply is read one byte at a time, and each byte becomes one char before the
            // whole text is logged.
            while( ( ch = is.read() ) != -1 ){
                b.append( (char)ch );
            }
            VarApplication.log(b.toString());

            // close streams
            is.close();
            conn.disconnect();
            dataOutputStream.close();
        } catch (MalformedURLException ex) {
            VarApplication.log("URL error: " + ex.getMessage());
        } catch (IOException ioe) {
            VarApplication.log("IO error: " + ioe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
