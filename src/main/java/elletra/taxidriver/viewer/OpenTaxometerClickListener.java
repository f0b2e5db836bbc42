/*
 * Saves open_taxometer as "1" and finishes the profile screen; the flag stays in settings after
 * this screen closes.
 */
package elletra.taxidriver.viewer;

import android.view.View;

import elletra.taxidriver.main.VarApplication;

class OpenTaxometerClickListener implements View.OnClickListener {
    final ActivityProfile activity;

    OpenTaxometerClickListener(ActivityProfile activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        VarApplication.ds_main_settings.saveStr("open_taxometer", "1");
        activity.finish();
    }
}
