/*
 * Checks the connectivity toast end to end under Robolectric. toastOn sets the shadow
 * ConnectivityManager's active network and sends the CONNECTIVITY_ACTION broadcast. It then runs
 * the main looper and returns the newest toast's text. The test expects one text when there is no
 * active network and another for a connected Wi-Fi network.
 */
package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 54: the connectivity toast, from the system's broadcast to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private String toastOn(NetworkInfo active) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered through the main looper, so without this idle the receiver has
        // not run yet and getTextOfLatestToast would return an older toast or none.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void toastTellsTheConnection() {
        assertEquals("Без интернета :(", toastOn(null));
        assertEquals("WIFI включен", toastOn(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }
}
