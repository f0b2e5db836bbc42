/*
 * Starts a photo that onActivityResult saves as pasp2.jpg in the driver's d<driver_id> folder and
 * uploads under drivers/<driver_id>/.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class DriverPasp2PhotoClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    DriverPasp2PhotoClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Saved before startImageCapture, since onActivityResult reads the name back when the
        // camera returns.
        VarApplication.ds_main_settings.saveStr("photo_name", "pasp2.jpg");
        VarApplication.ds_main_settings.saveStr("photo_type", "driver");
        activity.startImageCapture();
    }
}
