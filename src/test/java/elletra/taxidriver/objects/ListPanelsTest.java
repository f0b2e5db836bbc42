/*
 * After login, each test drives ActivityMain's panels by clicks and reads their ListViews through
 * row and count. The first test opens the offers panel's pre-order tab and accepts the one
 * pre-order through its dialog's third button. It then polls the server's JSON until order 1002
 * carries the chosen delay. The second test puts the location inside parking "1", opens the
 * parkings panel and switches the city through the city label's list, checking how many parkings
 * each city shows.
 */
package elletra.taxidriver.objects;

import static elletra.taxidriver.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The list panels' own branches, with the stand-in's data: the offers panel's pre-order tab and a row's
 * accept dialog (job 9), the parkings panel's switch of city (job 27).
 */
@RunWith(RobolectricTestRunner.class)
public class ListPanelsTest {

    private ActivityMain main;

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    private View row(int listId, int position) {
        ListView list = main.findViewById(listId);
        // A null convertView makes the adapter build a fresh row, bound to its current data.
        return list.getAdapter().getView(position, null, list);
    }

    private int count(int listId) {
        return ((ListView) main.findViewById(listId)).getCount();
    }

    @Test
    public void preorderTabRowAcceptsWithTheChosenMinutes() throws Exception {
        main = AppSession.login();
        // The data file's order 1002 is a pre-order; the offers panel opens by itself as they come.
        waitFor(() -> VarApplication.orders_ontime.size() == 1 && ActivityMain.holderOrdersOnline.isShow());
        main.findViewById(R.id.orders_ontime_title).performClick();
        assertEquals(1, count(R.id.orders_online_list));
        assertEquals("На время: 1", ((TextView) main.findViewById(R.id.orders_ontime_title)).getText().toString());

        row(R.id.orders_online_list, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // dialog_btn_3 is the dialog's third minutes button.
        Button seven = dialog.findViewById(R.id.dialog_btn_3);
        // The config's btn_accept 2: the fixed minutes btn_accept_1..5.
        assertEquals("7 мин", seven.getText().toString());
        seven.performClick();
        waitFor(() -> {
            synchronized (AppSession.server.state) {
                JSONArray orders = AppSession.server.state.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    // The chosen 7 minutes are 420 seconds; the wait ends only once the server has
                    // stored that value on order 1002, and it returns false while the order is
                    // missing.
                    if (orders.getJSONObject(i).getInt("id") == 1002) return orders.getJSONObject(i).optInt("before_time_sec") == 420;
                }
            }
            return false;
        });
        // Choosing a time also closes the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void cityChosenInParkingsPanelListsItsParkings() throws Exception {
        main = AppSession.login();
        // The location fix is placed inside parking "1" from ds_parks, so the panel opens on that
        // parking's city.
        AppSession.fixIn(VarApplication.ds_parks.getPark("1"));
        main.findViewById(R.id.btn_parkings).performClick();
        TextView city = main.findViewById(R.id.parks_city);
        assertEquals("Москва", city.getText().toString());
        assertEquals(2, count(R.id.parks_list));

        // Both parkings are in Moscow: Podolsk has none, and Moscow's come back.
        city.performClick();
        // After the city label is tapped, the same list shows cities; row 1's city_name is read
        // before choosing it.
        assertEquals("Подольск", ((TextView) row(R.id.parks_list, 1).findViewById(R.id.city_name)).getText().toString());
        // Choosing row 1 switches the panel to that city, which has no parkings in the data.
        row(R.id.parks_list, 1).performClick();
        assertEquals("Подольск", city.getText().toString());
        assertEquals(0, count(R.id.parks_list));
        city.performClick();
        // Reopening the city list and choosing row 0 brings back the first city.
        row(R.id.parks_list, 0).performClick();
        assertEquals(2, count(R.id.parks_list));
        assertEquals("Театральная", ((TextView) row(R.id.parks_list, 1).findViewById(R.id.park_name)).getText().toString());
    }
}
