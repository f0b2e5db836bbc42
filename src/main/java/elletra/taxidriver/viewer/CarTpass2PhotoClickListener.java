/*
 * Starts a car photo that onActivityResult saves as tpass2.jpg in the c<car_id> folder and uploads
 * under cars/<car_id>/.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class CarTpass2PhotoClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    CarTpass2PhotoClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // The name must be set before startImageCapture, because onActivityResult reads it when
        // the camera returns.
        VarApplication.ds_main_settings.saveStr("photo_name", "tpass2.jpg");
        VarApplication.ds_main_settings.saveStr("photo_type", "car");
        activity.startImageCapture();
    }
}
