/*
 * Each test logs in, makes one city request with NetworkDCC.api and asserts directly after the
 * call, so it relies on the reply being stored by the time api returns. The rows the
 * DispatchServer serves live in its shared server.state JSON. served copies them under that
 * object's lock, and the test compares them with what the data sources (ds_tarif, ds_tarif_add,
 * ds_parks, ds_balance) and the VarApplication lists read back. Parkings, zones and balance rows
 * are matched by id through findById, while tariffs are compared by position. The last test strips
 * one field to provoke the bad-packet broadcast and restores it in a finally block.
 */
package elletra.taxidriver.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import elletra.taxidriver.AppSession;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.network.NetworkDCC;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.dispatch.DispatchServer;

/**
 * Job 4's loading replies of the city API (NetworkDCC): what tarifs_get, parkings_get, zones_get
 * and balance_list store reads back through the data objects; a reply with a field missing is
 * reported as a bad JSON packet.
 */
@RunWith(RobolectricTestRunner.class)
public class CityRepliesTest {

    /**
     * Set in logIn from AppSession.server; its state holds the JSON arrays the replies are built
     * from.
     */
    private DispatchServer server;

    @Before
    public void logIn() throws Exception {
        AppSession.login();
        server = AppSession.server;
    }

    @After
    public void closeLink() throws Exception {
        AppSession.close();
    }

    /** The stand-in's rows of one reply kind, with the given owner (0: top level) when owner >= 0. */
    private List<JSONObject> served(String name, int owner) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // server.state is locked on each access, since the server reads it while the app's
        // requests are answered.
        synchronized (server.state) {
            JSONArray all = server.state.getJSONArray(name);
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                // With owner -1 every row is kept; otherwise only rows whose "owner" equals it are
                // kept, and a row without "owner" throws. Each kept row is copied through
                // toString, so later changes to server.state do not reach the list.
                if (owner < 0 || row.getInt("owner") == owner) rows.add(new JSONObject(row.toString()));
            }
        }
        return rows;
    }

    @Test
    public void tariffsReadBack() throws Exception {
        NetworkDCC.api("tarifs_get", null);
        List<JSONObject> list = served("tariff_list", -1);
        ArrayList<ObjectTarif> tariffs = VarApplication.ds_tarif.getAllTarif();
        assertEquals(list.size(), tariffs.size());
        // Only the first rows are compared, by position, so this relies on ds_tarif returning
        // tariffs in the served order.
        assertEquals(list.get(0).getString("n"), tariffs.get(0).getName());
        List<JSONObject> add = served("tariff_add_cost", -1);
        ArrayList<ObjectTarifAdd> adds = VarApplication.ds_tarif_add.getAllAddTarif();
        assertEquals(add.size(), adds.size());
        assertEquals(add.get(0).getString("d"), adds.get(0).getDescritption());
        assertEquals(add.get(0).getInt("tid"), adds.get(0).getTariff_id());
        assertEquals(add.get(0).getDouble("c"), adds.get(0).getCost(), 0.001);
        assertEquals(add.get(0).getInt("p"), adds.get(0).getPercent());
        // The in-memory add_tariffs list must hold as many entries as were stored.
        assertEquals(adds.size(), VarApplication.add_tariffs.size());
    }

    @Test
    public void parkingsReadBackAndReachTheMap() throws Exception {
        NetworkDCC.api("parkings_get", null);
        // Only top-level parkings (owner 0) are counted; the stored parkings must match that count
        // exactly.
        List<JSONObject> top = served("parkings", 0);
        ArrayList<ObjectPark> parks = VarApplication.ds_parks.getAllParks();
        assertFalse(parks.isEmpty());
        assertEquals(top.size(), parks.size());
        for (int i = 0; i < parks.size(); i++) {
            // Stored parkings are matched to served rows through getPark_id and "id", so their
            // order does not matter; a stored id with no served row fails inside findById.
            JSONObject row = findById(top, parks.get(i).getPark_id());
            assertEquals(row.getString("name"), parks.get(i).getName());
            assertEquals(row.getString("area_sektor"), parks.get(i).getArea());
            assertEquals(row.getString("color"), parks.get(i).getColor());
            assertEquals(row.getInt("city_id"), parks.get(i).getCity_id());
        }
        // the map's parkings layer draws all_parks
        assertEquals(top.size(), VarApplication.all_parks.size());
    }

    @Test
    public void zonesReadBack() throws Exception {
        NetworkDCC.api("zones_get", null);
        List<JSONObject> top = served("zones", 0);
        assertFalse(top.isEmpty());
        assertEquals(top.size(), VarApplication.all_zones.size());
        for (ObjectZone zone : VarApplication.all_zones) {
            // Zones are matched through getPark_id against the served row's "id".
            JSONObject row = findById(top, zone.getPark_id());
            assertEquals(row.getString("name"), zone.getName());
            assertEquals(row.getString("add_summ"), zone.getAdd_summ());
        }
    }

    @Test
    public void balanceReadsBack() throws Exception {
        NetworkDCC.api("balance_list", null);
        List<JSONObject> served = served("balance", -1);
        List<ObjectBalance> rows = VarApplication.ds_balance.getAllbalance();
        assertEquals(served.size(), rows.size());
        for (ObjectBalance row : rows) {
            // getId is narrowed to int to match the row's "id".
            JSONObject json = findById(served, (int) row.getId());
            assertEquals(json.getString("plus"), row.getPlus());
            assertEquals(json.getString("minus"), row.getMinus());
            assertEquals(json.getString("datetime"), row.getDatetime());
            assertEquals(json.getString("comment"), row.getComment());
        }
    }

    @Test
    public void parkingWithoutColourIsABadPacket() throws Exception {
        Object colour;
        synchronized (server.state) {
            // remove returns the value it took out, and it is kept here so the row can be
            // restored.
            colour = server.state.getJSONArray("parkings").getJSONObject(0).remove("color");
        }
        try {
            NetworkDCC.api("parkings_get", null);
        } finally {
            synchronized (server.state) {
                server.state.getJSONArray("parkings").getJSONObject(0).put("color", colour);
            }
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The error text travels in the "message" extra of the last broadcast the application
        // sent.
        assertEquals("Ошибка пакета JSON", sent.get(sent.size() - 1).getStringExtra("message"));
        // the parkings are cleared before the reply is read, and the first row already failed
        assertTrue(VarApplication.ds_parks.getAllParks().isEmpty());
    }

    /**
     * Linear search that throws an AssertionError instead of returning null, so a missing row
     * fails at the lookup rather than later as a NullPointerException.
     */
    private static JSONObject findById(List<JSONObject> rows, int id) throws Exception {
        for (JSONObject row : rows) {
            if (row.getInt("id") == id) return row;
        }
        throw new AssertionError("no served row with id " + id);
    }
}
