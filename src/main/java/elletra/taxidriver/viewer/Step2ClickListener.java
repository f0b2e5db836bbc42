/*
 * Switches the profile to step 2 through goto_step, which also saves the step so that onCreate
 * reopens it.
 */
package elletra.taxidriver.viewer;

import android.view.View;

class Step2ClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    Step2ClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.goto_step(2);
    }
}
