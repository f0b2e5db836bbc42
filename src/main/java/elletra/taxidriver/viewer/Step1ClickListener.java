/*
 * Switches the profile to step 1 through goto_step, which also saves the step so that onCreate
 * reopens it.
 */
package elletra.taxidriver.viewer;

import android.view.View;

class Step1ClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    Step1ClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.goto_step(1);
    }
}
