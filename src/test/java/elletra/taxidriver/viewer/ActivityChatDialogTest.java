package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import elletra.taxidriver.AppSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.SocketSide;

/**
 * Alerts in the background (job 20): a dispatcher's message while the main screen is hidden opens
 * ActivityChatDialog with the text; a tap on it brings the main screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityChatDialogTest {

    @After
    public void close() throws Exception {
        AppSession.close();
    }

    @Test
    public void hiddenMainScreenShowsDispatcherMessage() throws Exception {
        ActivityMain main = AppSession.login();
        main.findViewById(R.id.btn_settings).performClick();
        main.findViewById(R.id.switch_alerts).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);

        // The screens started before (the permission requests) are behind the user.
        while (shadowOf(main).getNextStartedActivity() != null) ;
        SocketSide.get().push("dispatcher", new JSONObject("{\"text\":\"Подъезжайте к вокзалу\"}"));
        AppSession.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDialog.class.getName(), started.getComponent().getClassName());
        ActivityChatDialog dialog = Robolectric.buildActivity(ActivityChatDialog.class, started).setup().get();
        assertEquals("Подъезжайте к вокзалу", ((TextView) dialog.findViewById(R.id.chat_dialog_text)).getText().toString());

        dialog.findViewById(R.id.view_chat_dialog).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }
}
