package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import elletra.taxidriver.AppSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.SocketSide;

/**
 * Alerts in the background (job 20): an order that the server offers while the main screen is
 * hidden opens ActivityDialog with its row; its accept brings the main screen back, where the
 * chosen ETA sends the accept.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDialogTest {

    @After
    public void close() throws Exception {
        AppSession.close();
    }

    @Test
    public void hiddenMainScreenOffersOrderAndAccepts() throws Exception {
        ActivityMain main = AppSession.login();
        main.findViewById(R.id.btn_settings).performClick();
        main.findViewById(R.id.switch_alerts).performClick();
        main.findViewById(R.id.switch_alert_online).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        SocketSide.get().offerOrder(new JSONObject("{\"id\":501,\"adres\":\"Вокзальная 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"250\"}"));
        Intent[] started = new Intent[1];
        AppSession.waitFor(() -> (started[0] = shadowOf(main).peekNextStartedActivity()) != null && started[0].getComponent() != null);
        assertEquals(ActivityDialog.class.getName(), started[0].getComponent().getClassName());
        ActivityDialog dialog = Robolectric.buildActivity(ActivityDialog.class, started[0]).setup().get();
        assertEquals("Вокзальная 1", ((TextView) dialog.findViewById(R.id.adresA)).getText().toString());
        dialog.findViewById(R.id.b_accept).performClick();

        // The main screen comes back with the order; the server's btn_accept asks there for the ETA.
        assertEquals(ActivityMain.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.btn_order_accept_1).performClick();
        AppSession.waitFor(() -> {
            synchronized (AppSession.server.state) {
                JSONArray orders = AppSession.server.state.getJSONArray("orders");
                for (int j = 0; j < orders.length(); j++) {
                    if (orders.getJSONObject(j).getInt("id") == 501) return orders.getJSONObject(j).optInt("status_id") == 4;
                }
            }
            return false;
        });
    }
}
