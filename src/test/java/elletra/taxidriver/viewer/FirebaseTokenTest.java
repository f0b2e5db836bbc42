/*
 * Checks two push-message paths through MyFirebaseMessagingService under Robolectric. A token
 * handed to onNewToken before onboarding must turn up in the DispatchServer's state once the code
 * is entered. A service started with a notification body in its intent must post a notification
 * with that text. AppSession drives the app and holds the server, and the teardown closes it after
 * each test.
 */
package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.network.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push messages (job 55): a token that Firebase refreshes goes to the server with the next login,
 * and a message with a notification shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseTokenTest {

    @After
    public void close() throws Exception {
        // Runs after every test, so each test starts again from an AppSession launch.
        AppSession.close();
    }

    @Test
    public void refreshedTokenIsSentWithNextLogin() throws Exception {
        AppSession.launch();
        // Firebase hands a new token to the app's messaging service.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("refreshed-token-18");
        AppSession.onboard();
        AppSession.enterCode(AppSession.CODE);
        AppSession.waitFor(() -> {
            // server.state is read under its own monitor, as every read of it in these tests is.
            synchronized (AppSession.server.state) {
                return AppSession.server.state.toString().contains("refreshed-token-18");
            }
        });
    }

    @Test
    public void notificationMessageIsShown() {
        // The extra under this key is where Firebase puts a notification's body. startCommand(0,
        // 1) hands the intent to the created service with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("gcm.notification.body", "Смена тарифа"))
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, so the test also fails if nothing was
        // posted.
        assertEquals("Смена тарифа", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }
}
