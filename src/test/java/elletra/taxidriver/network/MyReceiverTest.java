package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 54: the connectivity toast. */
@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    private String toastOn(NetworkInfo active) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        new MyReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void toastTellsTheConnection() {
        assertEquals("Без интернета :(", toastOn(null));
        assertEquals("WIFI включен", toastOn(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
    }
}
