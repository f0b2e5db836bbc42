/*
 * Starts a capture through ActivityCameraSelfie; onActivityResult saves it as photo.jpg in
 * d<driver_id>, and load_photo shows it in photo_driver.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class DriverSelfiePhotoClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    DriverSelfiePhotoClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        VarApplication.ds_main_settings.saveStr("photo_name", "photo.jpg");
        VarApplication.ds_main_settings.saveStr("photo_type", "driver");
        // Unlike the document listeners, this one opens the selfie camera activity.
        activity.startImageCaptureSelfie();
    }
}
