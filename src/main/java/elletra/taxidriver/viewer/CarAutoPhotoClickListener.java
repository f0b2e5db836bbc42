/*
 * Starts a car photo that onActivityResult saves as auto.jpg in the c<car_id> folder and uploads
 * under cars/<car_id>/.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class CarAutoPhotoClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    CarAutoPhotoClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // Both settings must be in place before the camera starts, because onActivityResult reads
        // them back.
        VarApplication.ds_main_settings.saveStr("photo_name", "auto.jpg");
        VarApplication.ds_main_settings.saveStr("photo_type", "car");
        activity.startImageCapture();
    }
}
