/*
 * Each test logs in through AppSession, acts on ActivityMain with clicks and dialogs, then reads
 * the result from the dispatch server's shared server.state JSON under its lock, or from
 * VarApplication's static state. The map tests count the server's markers before acting, so
 * newMarker returns only the marker the action added. The chat tests open group 1 and check its
 * messages, its pinned message and the release of each audio player. Others read the balance and
 * statistics panels back, and the push test feeds MyFirebaseMessagingService an intent and checks
 * the logs. The @After close ends the session after each test.
 */
package elletra.taxidriver.viewer;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.MyFirebaseMessagingService;
import elletra.taxidriver.network.NotificationService;
import elletra.taxidriver.objects.ObjectModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.dispatch.DispatchServer;
import stubs.dispatch.SocketSide;

/** Jobs 34, 37, 39, 40, 41, 45, 46, 55: chat location and pinned message, map warnings, balance, statistics, pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatMapDriverJobsTest {

    /**
     * Set by login from AppSession.server, and read after each action.
     */
    private DispatchServer server;
    /**
     * Set by login; the panels and buttons below are found through it.
     */
    private ActivityMain main;

    /** Logs in as a new driver does and waits until the live link is up. */
    private void login() throws Exception {
        main = AppSession.login();
        server = AppSession.server;
    }

    /** The stand-in's newest map marker once it has more than before. */
    private JSONObject newMarker(int before) throws Exception {
        // Waits until the server holds more markers than before, then returns the newest, the last
        // element.
        waitFor(() -> markers().length() > before);
        return markers().getJSONObject(markers().length() - 1);
    }

    private JSONArray markers() {
        synchronized (server.state) {
            // optJSONArray gives null when the key is missing; an empty array then counts as zero
            // markers.
            JSONArray markers = server.state.optJSONArray("markers");
            return markers != null ? markers : new JSONArray();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void sosAfterConfirmReachesStandIn() throws Exception {
        login();
        // Sets the last known location, which the marker checks compare through
        // NotificationService.gpsLastLocationLa and gpsLastLocationLo.
        AppSession.fix(55.7512, 37.6184, 0);
        // Taken before the click, so the marker this action adds is the first one past this count.
        int before = markers().length();
        main.findViewById(R.id.btn_sos).performClick();
        // The SOS marker is sent only after the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject sos = newMarker(before);
        assertTrue(sos.getString("title").startsWith("SOS "));
        // Coordinates are compared as strings with the app's last location strings.
        assertEquals(NotificationService.gpsLastLocationLa, sos.getString("la"));
        assertEquals(NotificationService.gpsLastLocationLo, sos.getString("lo"));
    }

    @Test
    public void accidentWarningReachesStandIn() throws Exception {
        login();
        AppSession.fix(55.7512, 37.6184, 0);
        int before = markers().length();
        main.findViewById(R.id.btn_dtp).performClick();

        JSONObject dtp = newMarker(before);
        assertEquals("Осторожно ДТП", dtp.getString("title"));
        // An accident warning has type 1; a text marker has type 0.
        assertEquals(1, dtp.getInt("type"));
        assertEquals(NotificationService.gpsLastLocationLa, dtp.getString("la"));
    }

    @Test
    public void textMarkerForOtherDriversReachesStandIn() throws Exception {
        login();
        AppSession.fix(55.7512, 37.6184, 0);
        int before = markers().length();
        main.findViewById(R.id.btn_map_message).performClick();
        // "30 мин", then the text dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) text.findViewById(R.id.supportInput)).setText("Яма \"у моста\"");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        JSONObject poi = newMarker(before);
        assertEquals("Яма \"у моста\"", poi.getString("title"));
        assertEquals(0, poi.getInt("type"));
        // The third item of the time list gives a 30-minute timeout.
        assertEquals(30, poi.getInt("timeout"));
    }

    @Test
    public void locationSentToChatReachesGroup() throws Exception {
        login();
        AppSession.fix(55.7512, 37.6184, 0);
        AppSession.openGroup(1);
        main.findViewById(R.id.image_type).performClick();
        ListView types = main.findViewById(R.id.chat_types);
        // Position 2 of the chat types is clicked with a freshly built row view; the location goes
        // out as "la,lo".
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);

        String payload = NotificationService.gpsLastLocationLa + "," + NotificationService.gpsLastLocationLo;
        waitFor(() -> {
            synchronized (server.state) {
                JSONArray messages = server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONArray("messages");
                // With no messages an empty object stands in, so optString gives "" and the wait
                // goes on.
                JSONObject last = messages.length() > 0 ? messages.getJSONObject(messages.length() - 1) : new JSONObject();
                return "geoposition".equals(last.optString("payload_type")) && payload.equals(last.optString("payload"));
            }
        });
    }

    @Test
    public void textSentInChatReachesGroupAndAnswerPopsUp() throws Exception {
        login();
        AppSession.openGroup(1);
        ((EditText) main.findViewById(R.id.chatInput)).setText("Еду");
        main.findViewById(R.id.image_send).performClick();
        waitFor(() -> {
            synchronized (server.state) {
                // Searches the serialized array, so the text may be in any message of the group.
                return server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONArray("messages").toString().contains("Еду");
            }
        });

        // With the chat closed (the group, then the groups list), the dispatcher's answer pops up.
        main.findViewById(R.id.close_chat).performClick();
        // The first tap closes the group and the second closes the groups list.
        main.findViewById(R.id.close_chat).performClick();
        // The answer comes from client "1" in group 1, with the current time in milliseconds as
        // its datetime string.
        SocketSide.get().sendChat(new JSONObject("{\"client_id\":\"1\",\"group_id\":1,\"message\":\"Принято\",\"payload\":\"\",\"payload_type\":\"text\",\"datetime\":\""
                + System.currentTimeMillis() + "\"}"));
        waitFor(() -> ActivityMain.holderChatMsg.isShow());
        // The answer must be the newest entry of chatMessages.
        assertEquals("Принято", VarApplication.chatMessages.get(VarApplication.chatMessages.size() - 1).get_data("message"));
    }

    @Test
    public void pinnedMessageShowsInItsGroup() throws Exception {
        login();
        // Cleared so that the pinned message shown comes from opening the group now, not from
        // earlier state.
        VarApplication.chatFixedMessages.clear();
        AppSession.openGroup(1);

        waitFor(() -> main.findViewById(R.id.lay_fixed).getVisibility() == View.VISIBLE);
        JSONObject pinned;
        synchronized (server.state) {
            pinned = server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONObject("fixed_message");
        }
        assertEquals(pinned.getString("message"), text(main.getWindow().getDecorView(), R.id.fixed_text));
        // The sender line is shown as "ch-poz".
        assertEquals(pinned.getString("ch") + "-" + pinned.getString("poz"), text(main.getWindow().getDecorView(), R.id.fixed_sender));
    }

    @Test
    public void pinnedVoiceMessagePlaysOnOnePlayerThatIsReleased() throws Exception {
        login();
        VarApplication.chatFixedMessages.clear();
        String url = "https://127.0.0.1/images/chat/1/pinned.m4a";
        // Registers the URL with a 3000 ms duration and no preparation delay, so the shadow player
        // can prepare, play and complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        JSONObject pinned;
        synchronized (server.state) {
            pinned = server.state.getJSONArray("chat_groups").getJSONObject(0).getJSONObject("fixed_message");
            // An audio copy of the pinned message replaces it; the original is kept in pinned and
            // put back in the finally block.
            server.state.getJSONArray("chat_groups").getJSONObject(0).put("fixed_message",
                    new JSONObject(pinned.toString()).put("payload_type", "audio").put("payload", url));
        }
        try {
            AppSession.openGroup(1);
            waitFor(() -> main.findViewById(R.id.lay_fixed).getVisibility() == View.VISIBLE);
            // A second tap while it plays starts it over on a new player; the first one is let go.
            main.findViewById(R.id.lay_chat_fixed).performClick();
            // mediaPlayer is a private field of holderChat, read through reflection after each
            // tap.
            MediaPlayer first = ReflectionHelpers.getField(ActivityMain.holderChat, "mediaPlayer");
            main.findViewById(R.id.lay_chat_fixed).performClick();
            MediaPlayer second = ReflectionHelpers.getField(ActivityMain.holderChat, "mediaPlayer");
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
            // Played to its end, the player is let go too; so is one that the pause button stops.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The play button is visible again once playback has completed.
            assertEquals(View.VISIBLE, main.findViewById(R.id.fixed_audio_play).getVisibility());
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
            main.findViewById(R.id.lay_chat_fixed).performClick();
            main.findViewById(R.id.fixed_audio_pause).performClick();
            // The tap starts a third player and pause releases it.
            MediaPlayer third = ReflectionHelpers.getField(ActivityMain.holderChat, "mediaPlayer");
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(third).getState());
        } finally {
            synchronized (server.state) {
                server.state.getJSONArray("chat_groups").getJSONObject(0).put("fixed_message", pinned);
            }
        }
    }

    @Test
    public void balanceShowsStandInsRows() throws Exception {
        login();
        main.findViewById(R.id.btn_my_balance).performClick();
        // Runs the work the balance click posted before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = main.findViewById(R.id.balance_list);
        JSONArray rows;
        synchronized (server.state) {
            // A copy made under the lock is compared after the lock is released.
            rows = new JSONArray(server.state.getJSONArray("balance").toString());
        }
        assertEquals(rows.length(), list.getCount());
        List<String> comments = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) comments.add(text(list.getAdapter().getView(i, null, list), R.id.spItemComment));
        // contains is used because the list's order is not assumed to match the served order.
        assertTrue(comments.contains(rows.getJSONObject(0).getString("comment")));
        // The title starts with the "balance" setting, 0 when missing, formatted by formatmoney.
        assertTrue(text(main.getWindow().getDecorView(), R.id.balance_title).startsWith("Баланс: " + Utils.formatmoney.format(VarApplication.ds_main_settings.getConf("balance", 0D))));
    }

    @Test
    public void statisticsThenOrdersOfThePeriod() throws Exception {
        login();
        // An order given to this car and completed from the meter's receipt goes into the stand-in's history.
        SocketSide.get().offerOrder(new JSONObject("{\"id\":901,\"car_id\":" + VarApplication.ds_main_settings.getConf("car_id", 0)
                + ",\"adres\":\"Ленина 1\",\"la\":\"0\",\"lo\":\"0\",\"cost\":\"350\"}"));
        // Waits until the offered order 901 is the current order.
        waitFor(() -> VarApplication.lastOrder != null && VarApplication.lastOrder.get_data("id", 0) == 901);
        main.findViewById(R.id.btn_taxo_start).performClick();
        main.findViewById(R.id.btn_taxo_stop).performClick();
        // Starting and at once stopping the meter yields a receipt, and OK completes the order,
        // which clears lastOrder.
        main.findViewById(R.id.btn_order_ok).performClick();
        waitFor(() -> VarApplication.lastOrder == null);
        main.findViewById(R.id.btn_history_statistics).performClick();
        ListView stats = main.findViewById(R.id.history_statistics_list);
        // Three period rows are expected; row 0 is checked to be today's.
        waitFor(() -> stats.getCount() == 3);
        View today = stats.getAdapter().getView(0, null, stats);
        assertEquals("Сегодня", text(today, R.id.period));

        today.findViewById(R.id.btn_more_history).performClick();
        waitFor(() -> ActivityMain.holderHistory.isShow());
        ListView orders = main.findViewById(R.id.history_list);
        // The order count in today's row must equal the rows in the history list it opens.
        assertEquals(Integer.parseInt(text(today, R.id.orders)), orders.getCount());
        assertEquals("Заказы за день - " + orders.getCount(), text(main.getWindow().getDecorView(), R.id.history_title));
        boolean found = false;
        // |= keeps scanning after a match; found is true if any shown order has id 901.
        for (ObjectModel order : VarApplication.showHistory) found |= order.get_data("id", 0) == 901;
        assertTrue(found);
    }

    @Test
    public void pushMessageIsHandledAndLogged() {
        // Firebase reads extras prefixed gcm.notification. as the notification part; the other
        // extras form the data map, here just order_id, and "from" is the sender.
        Intent push = new Intent().putExtra("from", "1234").putExtra("order_id", "55").putExtra("gcm.notification.body", "Новый заказ");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The service logs the data map and the notification body into array_logs.
        assertTrue(VarApplication.array_logs.toString().contains("Message data payload: {order_id=55}"));
        assertTrue(VarApplication.array_logs.toString().contains("Message Notification Body: Новый заказ"));
    }
}
