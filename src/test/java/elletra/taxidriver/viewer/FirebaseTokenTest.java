package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCU;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.DispatchServer;

/**
 * Push registration (job 55 with job 4): the start stores the messaging token, and the DCC login
 * hands it to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTokenTest {

    @Test
    public void tokenIsStoredAndSentWithLogin() {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer server = DispatchServer.start();
        Robolectric.buildActivity(ActivityMain.class).setup();

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertFalse(token.isEmpty());
        assertEquals(token, VarApplication.ds_main_settings.getConf("token", ""));

        List<NameValuePair> code = new ArrayList<>();
        code.add(new BasicNameValuePair("driver_code", "123456789"));
        NetworkDCU.api("detect_server_by_driver_code", code);
        shadowOf(Looper.getMainLooper()).idle();

        synchronized (server.state) {
            assertTrue("the server kept the login's token", server.state.toString().contains(token));
        }
    }
}
