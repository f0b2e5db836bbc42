/*
 * Sets the authorized flag to "0" and finishes the profile screen; the activity's onPause, onStop
 * and onDestroy then cancel its timer.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class LogoutClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    LogoutClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        VarApplication.ds_main_settings.saveStr("authorized", "0");
        activity.finish();
    }
}
