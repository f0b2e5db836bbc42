/*
 * Maps the active network to a short Russian display label: Wi-Fi, mobile data or no internet. Any
 * other connection type, such as Ethernet, returns null.
 */
package elletra.taxidriver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return "WIFI включен";

            if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return "Мобильные данные";
        } else return "Без интернета :(";
        return null;
    }
}
