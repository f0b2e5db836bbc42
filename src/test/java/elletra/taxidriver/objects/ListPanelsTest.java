package elletra.taxidriver.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.viewer.ActivityMain;
import elletra.taxidriver.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.dispatch.DispatchServer;

/**
 * The list panels of the main screen show their items through the adapters, and a tap on a row
 * does what the panel around it expects (jobs 9, 19, 23, 27, 32, 45-48, 56).
 */
@RunWith(RobolectricTestRunner.class)
public class ListPanelsTest {

    private ActivityMain activity;

    @Before
    public void start() {
        DispatchServer.start();
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the app's lists are static and outlive a test
        VarApplication.cities.clear();
        VarApplication.chatGroups.clear();
        VarApplication.orders_online.clear();
        VarApplication.orders_queue.clear();
        VarApplication.showHistory.clear();
        VarApplication.showHistoryStatistics.clear();
        VarApplication.my_tariffs.clear();
        VarApplication.options.clear();
    }

    private ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    private View row(int listId, int position) {
        ListView list = list(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ObjectModel model(String... keyValues) {
        ObjectModel model = new ObjectModel();
        for (int i = 0; i < keyValues.length; i += 2) model.set_data(keyValues[i], keyValues[i + 1]);
        return model;
    }

    private ObjectPark park(int parkId, String name, int cityId, String stock) {
        ObjectPark park = new ObjectPark();
        park.setPark_id(parkId);
        park.setName(name);
        park.setCity_id(cityId);
        park.setStock(stock);
        return VarApplication.ds_parks.createPark(park);
    }

    @Test
    public void parkingRowOpensThatParkingWithItsQueue() {
        VarApplication.ds_main_settings.saveStr("park_on", 1);
        park(11, "Вокзал", 1, "");
        park(12, "Аэропорт", 2, "[{\"i\":5,\"c\":\"3\",\"p\":\"7\",\"t\":4},{\"i\":6,\"c\":\"3\",\"p\":\"8\",\"t\":9}]");
        VarApplication.current_parks = VarApplication.ds_parks.getAllParks();
        ActivityMain.holderParks.show();
        assertEquals(2, list(R.id.parks_list).getCount());
        View second = row(R.id.parks_list, 1);
        assertEquals("Аэропорт", text(second, R.id.park_name));

        second.performClick();
        assertEquals(12, VarApplication.temp_park.getPark_id());
        assertTrue(ActivityMain.holderPark.isShow());
        assertEquals(2, list(R.id.park_queue_list).getCount());
    }

    @Test
    public void cityRowListsThatCitysParkings() {
        VarApplication.ds_main_settings.saveStr("park_on", 1);
        park(11, "Вокзал", 1, "");
        park(12, "Аэропорт", 2, "");
        VarApplication.current_parks = VarApplication.ds_parks.getAllParks();
        VarApplication.cities.add(model("id", "1", "name", "Город"));
        VarApplication.cities.add(model("id", "2", "name", "Пригород"));
        ActivityMain.holderParks.show();
        activity.findViewById(R.id.parks_city).performClick();
        assertEquals(2, list(R.id.parks_list).getCount());

        row(R.id.parks_list, 1).performClick();
        assertEquals(2, ActivityMain.holderParks.current_city_id);
        assertEquals(1, list(R.id.parks_list).getCount());
        assertEquals("Аэропорт", text(row(R.id.parks_list, 0), R.id.park_name));
    }

    @Test
    public void tapOnSecondChatGroupOpensTheSecondShown() {
        VarApplication.ds_main_settings.saveStr("chat", 1);
        VarApplication.chatGroups.add(model("id", "1", "name", "Первая", "type", "base", "who_id_create", "5", "last_message_time", "2026-01-01 10:00:00"));
        VarApplication.chatGroups.add(model("id", "2", "name", "Вторая", "type", "base", "who_id_create", "5", "last_message_time", "2026-01-02 10:00:00"));
        VarApplication.chatGroups.add(model("id", "3", "name", "Закреплённая", "type", "fixed", "fixed", "1"));
        ActivityMain.holderChat.update();
        ActivityMain.holderChat.show();
        ListView groups = list(R.id.chat_groups);
        assertEquals(3, groups.getCount());
        assertEquals("Закреплённая", text(row(R.id.chat_groups, 0), R.id.chat_name));
        assertEquals(3, list(R.id.chat_types).getCount());

        ListAdapter adapter = groups.getAdapter();
        groups.performItemClick(adapter.getView(1, null, groups), 1, adapter.getItemId(1));
        assertEquals("Чат Первая", ((TextView) activity.findViewById(R.id.chat_title)).getText().toString());
    }

    @Test
    public void onlineOrdersShowAndARowOffersTheAcceptDialog() {
        VarApplication.orders_online.put(101, model("id", "101", "status_id", "1", "status", "search", "adres", "Ленина 1", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        VarApplication.orders_online.put(102, model("id", "102", "status_id", "1", "status", "search", "adres", "Мира 2", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        ActivityMain.holderOrdersOnline.update(0);
        assertEquals(2, list(R.id.orders_online_list).getCount());

        row(R.id.orders_online_list, 0).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        VarApplication.orders_online.clear();
        ActivityMain.holderOrdersOnline.update(0);
        assertEquals(0, list(R.id.orders_online_list).getCount());
    }

    @Test
    public void historyQueueAndStatisticsShowTheirRows() {
        VarApplication.showHistory.add(model("id", "1", "history", "true", "status", "complite", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        VarApplication.showHistory.add(model("id", "2", "history", "true", "status", "cancel", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        ActivityMain.holderHistory.update();
        assertEquals(2, list(R.id.history_list).getCount());
        assertEquals(View.VISIBLE, row(R.id.history_list, 1).findViewById(R.id.btn_cancel).getVisibility());

        VarApplication.orders_queue.put(7, model("id", "7", "status_id", "4", "status", "accept", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        VarApplication.orders_queue.put(8, model("id", "8", "status_id", "4", "status", "accept", "createtime", "2026-12-17 20:00:00", "changedate", "2026-12-17 20:01:00"));
        ActivityMain.holderOrdersQueue.update();
        assertEquals(2, list(R.id.orders_queue_list).getCount());

        for (String period : new String[]{"day", "current_month"}) {
            ObjectHistoryStatistics stat = new ObjectHistoryStatistics();
            stat.set_data("period", period);
            stat.set_data("cost", "150");
            stat.set_data("date_start", "2026-12-01 00:00:00");
            stat.set_data("date_end", "2026-12-17 00:00:00");
            VarApplication.showHistoryStatistics.add(stat);
        }
        ActivityMain.holderHistoryStatistics.update();
        assertEquals(2, list(R.id.history_statistics_list).getCount());
        assertEquals("Сегодня", text(row(R.id.history_statistics_list, 0), R.id.period));
    }

    @Test
    public void tariffsOptionsAndLogsShowTheirRows() {
        for (int i = 1; i <= 2; i++) {
            ObjectTarif tarif = new ObjectTarif();
            tarif.setId(i);
            tarif.setName("Тариф " + i);
            VarApplication.my_tariffs.add(tarif);
            ObjectOption option = new ObjectOption();
            option.setId("" + i);
            option.setName("Опция " + i);
            option.setCost("50");
            VarApplication.options.add(option);
        }
        VarApplication.my_options = VarApplication.options;
        ActivityMain.holderTarifs.show();
        assertEquals(2, list(R.id.tariff_list).getCount());
        assertEquals("Тариф 2", text(row(R.id.tariff_list, 1), R.id.tarif_name));

        ActivityMain.holderProfile.show();
        assertEquals(2, list(R.id.options_list).getCount());
        assertEquals("Опция 2", text(row(R.id.options_list, 1), R.id.option_name));
        assertEquals(2, list(R.id.my_tarif_list).getCount());

        VarApplication.log("первая строка");
        VarApplication.log("вторая строка");
        ActivityMain.holderLogs.show();
        assertTrue(list(R.id.logs_list).getCount() >= 2);
    }
}
