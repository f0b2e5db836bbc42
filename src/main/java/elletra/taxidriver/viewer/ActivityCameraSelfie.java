package elletra.taxidriver.viewer;

import android.hardware.Camera;

/**
 * ActivityCamera with the front camera, for the driver's selfie.
 */
public class ActivityCameraSelfie extends ActivityCamera {

    @Override
    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
