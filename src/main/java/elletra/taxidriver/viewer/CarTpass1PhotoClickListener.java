/*
 * Starts a car photo that onActivityResult saves as tpass1.jpg in the c<car_id> folder and uploads
 * under cars/<car_id>/.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class CarTpass1PhotoClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    CarTpass1PhotoClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        VarApplication.ds_main_settings.saveStr("photo_name", "tpass1.jpg");
        // photo_type "car" is what routes the file to the car folder rather than the driver's.
        VarApplication.ds_main_settings.saveStr("photo_type", "car");
        activity.startImageCapture();
    }
}
