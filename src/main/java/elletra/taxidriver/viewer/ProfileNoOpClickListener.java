/*
 * Gives profile_noop a click listener that does nothing; setting any listener makes the view
 * clickable, so taps stop there.
 */
package elletra.taxidriver.viewer;

import android.view.View;

class ProfileNoOpClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    ProfileNoOpClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
    }
}
