/*
 * Each test logs in through AppSession against the dispatch server, drives the server through
 * SocketSide, and waits on the app's static state until the reply has taken effect. One test
 * offers this car an order with a drop-off and waits for the map's "FIN" item, then rejects the
 * order. The other test rides a street fare on the meter, forces the track upload and reads the
 * result back from the statistics panel. The @After close tears the session down after each test.
 */
package elletra.taxidriver.network;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectGPSTrack;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.HolderMap;
import elletra.taxidriver.viewer.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.dispatch.SocketSide;

/** What the dispatch stand-in sends is what the app reads: an order's stops, the meter's switch, the statistics. */
@RunWith(RobolectricTestRunner.class)
public class StandInRepliesTest {

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    @Test
    public void orderWithOneDropOffIsDrawnToItsFinish() throws Exception {
        AppSession.login();
        // The order is stamped with the logged-in car's id from the settings, with 0 if none is
        // set, so the app takes it as offered to itself.
        int car = VarApplication.ds_main_settings.getConf("car_id", 0);
        SocketSide.get().offerOrder(new JSONObject("{\"id\":851,\"car_id\":" + car + ",\"adres\":\"Ленина 1\",\"la\":\"55.75\",\"lo\":\"37.61\","
                + "\"adres2\":\"Мира 2\",\"la2\":\"55.78\",\"lo2\":\"37.63\",\"cost\":\"300\"}"));
        AppSession.waitFor(() -> HolderMap.ordersList.stream().anyMatch(item -> item.getTitle().equals("FIN")));
        // Refused, so that a later login finds no order of this car.
        AppSession.main.findViewById(R.id.btn_order_reject).performClick();
        AppSession.waitFor(() -> VarApplication.lastOrder == null);
    }

    @Test
    public void streetFareAfterLoginCountsInStatistics() throws Exception {
        ActivityMain main = AppSession.login();
        View start = main.findViewById(R.id.btn_taxo_start);
        AppSession.waitFor(start::isShown);
        start.performClick();
        // Eleven fixes, for i from 0 to 10: latitude alternates between 55.7570 and 55.7579 so the
        // track keeps moving, with speed 0 on the first fix and 16.7 on the rest.
        for (int i = 0; i <= 10; i++) AppSession.fix(55.7570 + (i % 2) * 0.0009, 37.6150, i == 0 ? 0 : 16.7f);
        main.findViewById(R.id.btn_taxo_stop).performClick();
        ObjectGPSTrack ride = VarApplication.check_track;
        // The tracks go up on the main timer's next upload.
        main.send_track = main.send_track_sec;
        // ride is captured before the upload; the upload is taken as done once ds_track no longer
        // returns a track for the ride's id.
        AppSession.waitFor(() -> VarApplication.ds_track.getTrack("" + ride.getId()) == null);

        main.findViewById(R.id.btn_history_statistics).performClick();
        ListView stats = main.findViewById(R.id.history_statistics_list);
        // Row 0 of the three statistics rows is read as today's, and its private distance must
        // equal the ride's distance through formatdist_short plus the km unit.
        AppSession.waitFor(() -> stats.getCount() == 3);
        View today = stats.getAdapter().getView(0, null, stats);
        assertEquals(Utils.formatdist_short.format(ride.getDistance()) + " км", ((TextView) today.findViewById(R.id.distance_private)).getText().toString());
    }
}
