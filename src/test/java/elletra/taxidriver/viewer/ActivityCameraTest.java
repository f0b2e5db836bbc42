/*
 * Runs the chat's photo path under Robolectric, with JpegCamera as the camera's shadow so that a
 * shot yields real JPEG bytes. The test picks the chat's photo item, then starts ActivityCamera by
 * hand from the intent that main recorded, and shoots. It hands the camera's result back to main
 * with receiveResult. It then checks the saved chat file, and polls the server's first chat group
 * for a message whose payload ends with the photo's path. Finally it downloads that payload and
 * compares its bytes with the shot.
 */
package elletra.taxidriver.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ListView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import stubs.dispatch.DispatchServer;

/**
 * Sending a photo to a chat (job 36): the chat's photo item opens ActivityCamera, the picture
 * comes back to the main screen, is kept with the chat files, uploaded and sent to the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityCameraTest.JpegCamera.class)
public class ActivityCameraTest {

    /** The device's camera: Robolectric's shadow camera, handing over a real JPEG frame. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Only the jpeg callback is called, synchronously on the calling thread, with a Camera
         * argument of null; the shutter and raw callbacks are ignored.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 64 by 48 frame filled with blue and compressed as JPEG at quality 90 gives small
            // but valid image bytes.
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Test
    public void chatPhotoComesBackAndIsSent() throws Exception {
        ActivityMain main = AppSession.login();
        DispatchServer server = AppSession.server;
        AppSession.openGroup(1);

        ((ListView) main.findViewById(R.id.chat_types)).performItemClick(null, 1, 1);
        // The name stored under photo_name after the item click is used below to find both the
        // saved file and the sent message.
        String photo = VarApplication.ds_main_settings.getConf("photo_name", "");
        AppSession.answer(true);
        ShadowActivity shadowMain = shadowOf(main);

        ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
        assertEquals(ActivityCamera.class.getName(), started.intent.getComponent().getClassName());
        // Robolectric only records started activities, so the camera is built from that intent and
        // taken through setup: create, start and resume.
        ActivityCamera camera = Robolectric.buildActivity(ActivityCamera.class, started.intent).setup().get();
        camera.findViewById(R.id.btn_camera_shot).performClick();

        ShadowActivity shadowCamera = shadowOf(camera);
        // After the shot the camera has finished with RESULT_OK, and its result carries a
        // parcelable "data" extra and the raw JPEG under "camera_data".
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowCamera.getResultCode());
        Intent result = shadowCamera.getResultIntent();
        assertNotNull(result.getParcelableExtra("data"));
        byte[] jpeg = result.getByteArrayExtra("camera_data");
        // Delivers the camera's result to main as the answer to the same intent.
        shadowMain.receiveResult(started.intent, Activity.RESULT_OK, result);

        // The saved file must be byte for byte the shot, under files/elletra/chat/ with the
        // photo's name.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(main.getFilesDir(), "elletra/chat/" + photo).toPath()));
        JSONObject sent = null;
        // Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each round so
        // the upload's posted work runs; messages are read under the server.state lock.
        for (int i = 0; i < 100 && sent == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (server.state) {
                JSONArray chat = server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONArray("messages");
                for (int j = 0; j < chat.length(); j++) {
                    if (chat.getJSONObject(j).optString("payload").endsWith("/images/chat/1/" + photo)) sent = chat.getJSONObject(j);
                }
            }
        }
        assertNotNull("the chat got the photo", sent);
        assertEquals("image", sent.getString("payload_type"));
        // The payload is a URL served by the dispatch server, and reading it must give back the
        // same bytes, which shows the upload kept the file intact.
        try (InputStream in = new URL(sent.getString("payload")).openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
    }
}
