/*
 * Opens the chosen camera on every resume and releases it on every pause. The preview starts only
 * once both the camera and the surface exist, from whichever of openCamera or surfaceCreated runs
 * second. A tap on the shot button leads to onPicture, which turns and scales the image, encodes
 * it as JPEG, makes a thumbnail, stores it and finishes with the result. The rotation computed
 * when the camera opens is reused to turn the saved picture.
 */
package elletra.taxidriver.viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Random;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NotificationService;

/**
 * Takes one photo with the back camera and returns RESULT_OK with "data" (a small Bitmap) and
 * "camera_data" (the JPEG bytes). The name and kind come from the photo_name and photo_type
 * settings; chat and car-inspection photos are stored (and sent) here, since their callers don't.
 */
public class ActivityCamera extends Activity implements SurfaceHolder.Callback {

    /**
     * Null from onPause until the next openCamera; takePicture ignores taps while it is null.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private int mRotation = 0;
    /**
     * Set on the first tap and cleared only if takePicture throws; a successful shot finishes the
     * activity, so later taps are ignored.
     */
    private boolean taking = false;

    /**
     * Subclasses override this to pick the lens; ActivityCameraSelfie returns the front camera.
     */
    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        ((TextView) findViewById(R.id.camera_title)).setText(
                VarApplication.ds_main_settings.getConf("photo_title", "Сделайте фотографию"));
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);

        Button btn_shot = findViewById(R.id.btn_camera_shot);
        btn_shot.setOnClickListener(v -> takePicture());
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCamera() {
        try {
            // Stays 0 when no camera has the wanted facing, so camera 0 is opened instead.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == getFacing()) {
                    id = i;
                    break;
                }
            }
            mCamera = Camera.open(id);

            // Preview and picture turned as the display is turned (the camera guide's rule).
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            if (Camera.getNumberOfCameras() > 0) {
                Camera.getCameraInfo(id, info);
            }
            // For example, a back camera with orientation 90 on a display turned 90:
            // (90-90+360)%360 = 0. A front camera with orientation 270 at the same display turn
            // gives (270+90)%360 = 0, and the preview is set to (360-0)%360 = 0 to undo the
            // mirror.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mRotation = (info.orientation + degrees) % 360;
                mCamera.setDisplayOrientation((360 - mRotation) % 360);
            } else {
                mRotation = (info.orientation - degrees + 360) % 360;
                mCamera.setDisplayOrientation(mRotation);
            }
            // On the first resume the surface may not exist yet; surfaceCreated then starts the
            // preview.
            if (mHolder != null) {
                startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
            VarApplication.toast_long("Камера недоступна");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        if (mCamera == null || taking) return;
        taking = true;
        try {
            // Only the JPEG callback is passed; the shutter and raw callbacks are null.
            mCamera.takePicture(null, null, (data, camera) -> onPicture(data));
        } catch (Exception e) {
            e.printStackTrace();
            taking = false;
        }
    }

    private void onPicture(byte[] data) {
        Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            VarApplication.toast_long("Не удалось сделать фото");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Upright, at most 1280 px on the long side, so the result fits in an Intent.
        float scale = Math.min(1f, 1280f / Math.max(picture.getWidth(), picture.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(mRotation);
        Bitmap photo = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        byte[] cameraData = jpeg.toByteArray();

        // The long side becomes 320, for example 1280x960 to 320x240. Smaller pictures are scaled
        // up. Math.max(1, ...) keeps each side at least 1 px.
        float thumb = 320f / Math.max(photo.getWidth(), photo.getHeight());
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * thumb)),
                Math.max(1, Math.round(photo.getHeight() * thumb)), true);

        // The file write here finishes before the result is set; only the upload and the chat send
        // run later on a background thread.
        store(cameraData);

        Intent result = new Intent();
        result.putExtra("data", small);
        result.putExtra("camera_data", cameraData);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Chat photos go to filesDir/elletra/chat/ and are uploaded and sent to the open group (as
     * HolderChat does with voice messages); inspection photos go where HolderTechView counts them,
     * filesDir/elletra/c<car_id>/<tech_id>/, and are uploaded. Other kinds are stored by the caller.
     */
    private void store(byte[] cameraData) {
        String photo_type = VarApplication.ds_main_settings.getConf("photo_type", "");
        String photo_name = VarApplication.ds_main_settings.getConf("photo_name", "tmp.jpg");
        String dir;
        String remote;
        if (photo_type.equals("chat")) {
            dir = getFilesDir().getAbsolutePath() + "/elletra/chat/";
            remote = "chat/" + VarApplication.ds_main_settings.getConf("chat_group_id", "_bad_id") + "/";
        } else if (photo_type.equals("tech")) {
            String car_id = VarApplication.ds_main_settings.getConf("car_id", "0");
            String tech_id = VarApplication.ds_main_settings.getConf("tech_id", "0");
            dir = getFilesDir().getAbsolutePath() + "/elletra/c" + car_id + "/" + tech_id + "/";
            remote = "cars/" + car_id + "/tech/" + tech_id + "/";
        } else {
            // Any other photo_type is stored by the caller, so nothing is written here.
            return;
        }
        try {
            new File(dir).mkdirs();
            // A later photo with the same photo_name overwrites this file.
            FileOutputStream fout = new FileOutputStream(dir + photo_name);
            fout.write(cameraData);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
            VarApplication.log("ActivityCamera: photo not stored " + dir + photo_name);
            return;
        }
        // Redraws the inspection steps so that the newly written file is counted.
        if (photo_type.equals("tech") && ActivityMain.holderTechView != null) {
            ActivityMain.holderTechView.drawSteps();
        }

        // The chat message is sent only if upload_photo returns without throwing. Its payload
        // points to the uploaded path, images/ plus remote and photo_name.
        new Thread(() -> {
            try {
                ActivityMain.holderProfile.upload_photo(dir, remote, photo_name);
                if (photo_type.equals("chat")) {
                    JSONObject message = new JSONObject();
                    // datetime is in milliseconds, and rnd is a random number from 0 to 999999.
                    message.put("datetime", String.valueOf(new Date().getTime()))
                            .put("client_id", VarApplication.ds_main_settings.getConf("client_id", "0"))
                            .put("name", VarApplication.ds_main_settings.getConf("nickname", "0"))
                            .put("group_id", VarApplication.ds_main_settings.getConf("chat_group_id", 0))
                            .put("message", "Фото")
                            .put("payload", "https://" + VarApplication.ds_main_settings.getConf("host", "") + ":"
                                    + VarApplication.ds_main_settings.getConf("port", "") + "/images/" + remote + photo_name)
                            .put("rnd", "" + (new Random()).nextInt(1000000))
                            .put("payload_type", "image");
                    NotificationService.emit_chat_send(message.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Only the preview stops here; the camera itself stays open until onPause releases it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
