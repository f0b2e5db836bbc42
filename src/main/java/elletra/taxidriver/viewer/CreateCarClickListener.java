/*
 * Starts adding a car with AsyncTaskAddCar, switches the profile to step 2 and blocks the screen
 * with a progress dialog until ABR_AddCar or ABR_ConnectionError dismisses it.
 */
package elletra.taxidriver.viewer;

import android.app.ProgressDialog;
import android.view.View;

import elletra.taxidriver.api.AsyncTaskAddCar;

class CreateCarClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    CreateCarClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        // An earlier dialog is closed first, so repeated taps do not leave older dialogs showing
        // behind the newest one.
        if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }
        String text = activity.getString(R.string.create_car);
        new AsyncTaskAddCar().execute();
        activity.goto_step(2);
        activity.progressDialog = ProgressDialog.show(activity, null,
                text);
        activity.progressDialog.setCanceledOnTouchOutside(false);
        activity.progressDialog.setCancelable(false);
        activity.progressDialog.show();
    }
}
