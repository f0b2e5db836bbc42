package elletra.taxidriver.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.dispatch.DispatchServer;

/**
 * Alerts in the background (job 20): a dispatcher's message while the main screen is hidden opens
 * ActivityChatDialog with the text; a tap on it brings the main screen back.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityChatDialogTest {

    @Test
    public void hiddenMainScreenShowsDispatcherMessage() {
        // Statics outlive a test; a new process starts with no stored context.
        VarApplication.context = null;
        DispatchServer.start();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        VarApplication.ds_main_settings.saveStr("switch_alerts", "true");
        controller.pause().stop();

        main.ABR_InfoChatDispetcher(main, new Intent().putExtra("text", "Подъезжайте к вокзалу"));

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityChatDialog.class.getName(), started.getComponent().getClassName());
        ActivityChatDialog dialog = Robolectric.buildActivity(ActivityChatDialog.class, started).setup().get();
        assertEquals("Подъезжайте к вокзалу", ((TextView) dialog.findViewById(R.id.chat_dialog_text)).getText().toString());

        dialog.findViewById(R.id.view_chat_dialog).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
    }
}
