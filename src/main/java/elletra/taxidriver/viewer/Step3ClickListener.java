/*
 * Switches the profile to step 3 through goto_step, which also saves the step so that onCreate
 * reopens it.
 */
package elletra.taxidriver.viewer;

import android.view.View;

class Step3ClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    Step3ClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.goto_step(3);
    }
}
