/*
 * Robolectric tests that drive ActivityMain through four flows against the dispatch server that
 * AppSession runs: inspection photos taken through ActivityCamera and uploaded, the profile screen
 * loading the driver's photo, the app update download opening the fetched file, and a recorded
 * voice message posted to a chat group. Each test first calls login(), which fills the shared main
 * and server fields, and closeLink ends the session after every test. Uploads are checked through
 * upload(), which reads the server's shared JSON state under its lock. The SoundRecorder shadow,
 * registered in @Config next to a camera shadow, writes a small file so the voice upload carries
 * real bytes.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;

import stubs.dispatch.DispatchServer;

/** Car inspection photos (49), the profile with photos (47), the app update (50) and a voice message (35). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ActivityCameraTest.JpegCamera.class, PhotoUpdateJobsTest.SoundRecorder.class})
public class PhotoUpdateJobsTest {

    /** The device's recorder: Robolectric's shadow, writing a few bytes where a real one writes the sound. */
    @Implements(MediaRecorder.class)
    public static class SoundRecorder extends ShadowMediaRecorder {
        /**
         * Remembered from setOutputFile so that start and stop know which file to write; it stays
         * null until setOutputFile runs, and opening a stream on a null path fails.
         */
        private String path;

        @Implementation
        @Override
        protected void setOutputFile(String path) {
            // Passes the path on first, so the shadow keeps its own record of the output file as
            // well as this copy.
            super.setOutputFile(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Opened without append, so a file left from an earlier recording is truncated to
            // these 13 bytes.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write("ftypM4A sound".getBytes());
            } catch (Exception e) {
                // Wrapped unchecked because the overriding method cannot declare IOException, so a
                // write failure surfaces in the app's start call and fails the test.
                throw new RuntimeException(e);
            }
        }

        /** Stopping ends the file, as the MPEG-4 index written at the end does. */
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // Opened in append mode, so these 5 bytes follow start's 13 and give the 18 bytes that
            // the voice test compares with the uploaded size.
            try (FileOutputStream out = new FileOutputStream(path, true)) {
                out.write(" moov".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Both fields are null until login() runs, so every test must call it before using them.
    private DispatchServer server;
    private ActivityMain main;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        // The session's main activity and the static server are read right after login, so later
        // assertions inspect the server that this session talks to.
        main = AppSession.login();
        server = AppSession.server;
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    // Returns the first record in the server's "uploads" array whose "path" matches exactly, or
    // null when the array is missing or nothing matches; the lock on server.state keeps this read
    // from interleaving with the server's writes to the same object.
    private JSONObject upload(String path) throws Exception {
        synchronized (server.state) {
            JSONArray uploads = server.state.optJSONArray("uploads");
            // Checking uploads for null in the loop condition makes a missing key yield null
            // instead of an exception.
            for (int i = 0; uploads != null && i < uploads.length(); i++) {
                if (uploads.getJSONObject(i).getString("path").equals(path)) return uploads.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void inspectionPhotosAreTakenSentAndAnswered() throws Exception {
        login();
        // Opens the inspection screen; each of the seven steps below repeats the same cycle, so
        // the count must match the number of required photos.
        main.findViewById(R.id.btnTech).performClick();
        ShadowActivity shadowMain = shadowOf(main);
        // One cycle per shot: press shot, grant the permission it asks for, build the camera from
        // the intent main started, shoot there, then hand the camera's result back to main.
        for (int step = 1; step <= 7; step++) {
            main.findViewById(R.id.btn_shot).performClick();
            ShadowActivity.PermissionsRequest asked = shadowMain.getLastRequestedPermission();
            // The grant is delivered by calling the callback directly with a single GRANTED entry,
            // using the request code and permissions the activity actually asked for.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
            // Built from the exact intent that main started, so the camera receives the extras
            // main put on it.
            ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
            camera.findViewById(R.id.btn_camera_shot).performClick();
            // receiveResult matches the original intent, so the result reaches main's
            // onActivityResult as if the camera had returned on its own.
            shadowMain.receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        }
        // The upload folder comes from the stored ids, with "0" used when they are missing; for
        // car 5 and inspection 12 the last photo is cars/5/tech/12/7.jpg.
        String folder = "cars/" + VarApplication.ds_main_settings.getConf("car_id", "0") + "/tech/"
                + VarApplication.ds_main_settings.getConf("tech_id", "0") + "/";
        // Waiting for the seventh file ensures that the final step's upload has reached the server
        // before the title is checked.
        waitFor(() -> upload(folder + "7.jpg") != null);
        assertEquals("Все готово к проверке", ((TextView) main.findViewById(R.id.step_title)).getText().toString());

        main.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous; the stored tech_state turns to "check" once the server has
        // accepted the report.
        waitFor(() -> "check".equals(VarApplication.ds_main_settings.getConf("tech_state", "")));
        assertEquals("Ожидается проверка фото-отчёта", ((TextView) main.findViewById(R.id.textTech)).getText().toString());
    }

    @Test
    public void profileShowsTheDriverAndHisPhoto() throws Exception {
        login();
        // The photos are fetched when the screen is built: the next start after the login knows the host.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Opens the profile on the rebuilt activity, whose construction started the photo fetch.
        main.findViewById(R.id.lay_profile).performClick();

        assertEquals("Иван", ((TextView) main.findViewById(R.id.driver_nickname)).getText().toString());
        ImageView photo = main.findViewById(R.id.driver_photo);
        Bitmap served;
        // The same image is fetched straight from the test server so the expected size does not
        // depend on the app.
        String url = "https://127.0.0.1/images/driver.php?id=" + VarApplication.ds_main_settings.getConf("driver_id", "");
        try (InputStream in = new URL(url).openStream()) {
            // Only the decoded width and height are compared below, so any bitmap of the served
            // size passes, whatever its pixels.
            served = BitmapFactory.decodeStream(in);
        }
        // The layout's placeholder gives way to the stand-in's picture of this driver.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == served.getWidth()
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == served.getHeight());
    }

    @Test
    public void updateFetchesTheNamedFileAndOpensIt() throws Exception {
        login();
        // Read before the click: this configured URL is fetched again at the end to supply the
        // expected bytes of the download.
        String url = VarApplication.ds_main_settings.getConf("app_driver_and", "");
        main.findViewById(R.id.btn_update).performClick();

        // The expected destination is Download/TaxiDriver.apk under external storage.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/TaxiDriver.apk");
        ShadowActivity shadowMain = shadowOf(main);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] open = new Intent[1];
        // Drains started activities on each poll and keeps the first ACTION_VIEW; every other
        // intent taken from the queue is discarded.
        waitFor(() -> {
            Intent started = shadowMain.getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) open[0] = started;
            return open[0] != null;
        });
        // The view intent must point at the downloaded file itself.
        assertEquals(apk.getAbsolutePath(), open[0].getData().getPath());
        try (InputStream in = new URL(url).openStream()) {
            // Compares byte for byte, so a partial or truncated download fails.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void voiceMessageIsUploadedAndSentToTheGroup() throws Exception {
        login();
        // Chat groups arrive from the server after login; clicking before they load would find an
        // empty list.
        waitFor(() -> VarApplication.chatGroups.size() > 0);
        main.findViewById(R.id.btn_chat_message).performClick();
        ListView groups = main.findViewById(R.id.chat_groups);
        for (int i = 0; i < groups.getCount(); i++) {
            // Clicks each row whose id is 1, so the group with id 1 becomes the chat target.
            if (((ObjectModel) groups.getItemAtPosition(i)).get_data("id", 0) == 1) groups.performItemClick(null, i, i);
        }
        android.view.View rec = main.findViewById(R.id.btn_rec);
        // Pressing the record button begins recording, which first asks for the microphone
        // permission answered below.
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Real time passes so the recording has length; the release event's time of 1500 ms
        // matches this wait.
        Thread.sleep(1500);
        rec.dispatchTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_UP, 0, 0, 0));
        // The chat closed while the message goes up: it still reaches its group.
        main.findViewById(R.id.close_chat).performClick();

        JSONObject[] sent = new JSONObject[1];
        waitFor(() -> {
            synchronized (server.state) {
                // Scans the messages of the server's first group and keeps the last one whose
                // payload_type is "audio".
                JSONArray chat = server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONArray("messages");
                for (int j = 0; j < chat.length(); j++) {
                    if ("audio".equals(chat.getJSONObject(j).optString("payload_type"))) sent[0] = chat.getJSONObject(j);
                }
            }
            return sent[0] != null;
        });
        String payload = sent[0].getString("payload");
        // The payload must be an https link on port 443 under images/chat/1/, with a name made of
        // hex digits and dashes ending in .mp3.
        assertTrue(payload, payload.matches("https://127\\.0\\.0\\.1:443/images/chat/1/[-0-9a-f]+\\.mp3"));
        // The substring from "chat/" on, such as chat/1/ab-12.mp3, is the upload's path key; its
        // size must be 18, the bytes the shadow recorder wrote at start and stop.
        assertEquals("ftypM4A sound moov".length(), upload(payload.substring(payload.indexOf("chat/"))).getInt("size"));
    }
}
