/*
 * Shows a toast with the connectivity status from NetworkUtil whenever the broadcast arrives, or a
 * no-internet message when that status string is empty.
 */
package elletra.taxidriver.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String statusString = NetworkUtil.getConnectivityStatusString(context);
        Toast.makeText(context, statusString.isEmpty() ? "Нет соединения с интернетом!" : statusString,
                Toast.LENGTH_SHORT).show();
    }
}
