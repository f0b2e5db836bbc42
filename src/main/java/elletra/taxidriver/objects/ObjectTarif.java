/*
 * Holds the pricing fields of one tariff: boarding cost, included kilometres, per-km rate and
 * waiting rates, along with ids and a group code. It turns these fields into display strings,
 * using the currency read from VarApplication.ds_main_settings. The distance-based methods read
 * the "distance" value of the shared VarApplication.lastOrder and price the trip as boarding cost
 * plus the per-km rate for each kilometre beyond free_km. Their output therefore changes whenever
 * lastOrder or the settings change, even if this object does not.
 */
package elletra.taxidriver.objects;

import elletra.economk.viewer.R;
import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

/**
 * Тариф
 */

public class ObjectTarif {

    private String name = "";
    private int city_id = 0;
    private int type_id = 0;
    private int position = 0;
    /**
     * Has no initializer, so it stays 0 until setId is called, unlike the explicitly zeroed fields
     * around it.
     */
    private long id;
    private double free_km = 0;
    private int free_wait_time = 0;
    private double km_cost = 0;
    private int min_speed = 0;
    private double posadka_cost = 0;
    private double wait_time_cost = 0;
    private int def = 0;
    private int tarif_id = 0;
    private int group_id = 0;
    private int zagorod = 0;

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDef() {
        return def;
    }

    public void setDef(int def) {
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getFree_km() {
        return free_km;
    }

    public void setFree_km(double free_km) {
        this.free_km = free_km;
    }

    public int getFree_wait_time() {
        return free_wait_time;
    }

    public void setFree_wait_time(int free_wait_time) {
        this.free_wait_time = free_wait_time;
    }

    public double getKm_cost() {
        return km_cost;
    }

    public void setKm_cost(double km_cost) {
        this.km_cost = km_cost;
    }

    public int getMin_speed() {
        return min_speed;
    }

    public void setMin_speed(int min_speed) {
        this.min_speed = min_speed;
    }

    public double getPosadka_cost() {
        return posadka_cost;
    }

    public void setPosadka_cost(double posadka_cost) {
        this.posadka_cost = posadka_cost;
    }

    public double getWait_time_cost() {
        return wait_time_cost;
    }

    public void setWait_time_cost(double wait_time_cost) {
        this.wait_time_cost = wait_time_cost;
    }

    public int getTarif_id() {
        return tarif_id;
    }

    public void setTarif_id(int tarif_id) {
        this.tarif_id = tarif_id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getZagorod() {
        return zagorod;
    }

    public void setZagorod(int zagorod) {
        this.zagorod = zagorod;
    }

    @Override
    public String toString() {
        // Returns only the name, which is empty unless setName was called, so any code that prints
        // the object shows just the tariff name.
        return name;
    }

    /**
     * Each segment is dropped when its value is not positive, but the waiting segment still
     * contributes "\n" when wait_time_cost is 0, so the result always ends with a line break.
     */
    public String toStringTarifAll() {
        String z = "";
        int w = free_wait_time;
        z = (free_km > 0 ? "Более " + Utils.formatdist_short.format(free_km) + " км " : "");
        z = z + (km_cost > 0 ? " " + Utils.formatmoney.format(km_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "") + " за каждый км\n" : "");
        z = z + (wait_time_cost > 0 ? "Простой " + Utils.formatmoney.format(wait_time_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "") + " за минуту\n" : "\n");
        return z;
    }

    public String toStringTarifShort() {
        String z = "";
        // free_km is concatenated as a raw double, so 3 km prints as "3.0", while posadka_cost is
        // rounded to a whole number, so 99.5 becomes 100.
        z = "До " + free_km + " км - " + Math.round(posadka_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "") + ". След. км - " + Utils.formatmoney.format(km_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "");
        return z;
    }

    public String toStringDistance() {
        String z = "";
        if (VarApplication.lastOrder != null) {
            // Commas are replaced so that decimal-comma values such as "5,2" parse; a non-numeric
            // value makes Float.valueOf throw NumberFormatException.
            float dist = Float.valueOf(VarApplication.lastOrder.get_data("distance", "0").replace(",", "."));
            // A zero or negative distance leaves the result empty, as does a missing lastOrder.
            if (dist > 0) {
                z = Utils.formatdist_short.format(dist) + " км";
            }
        }
        return z;
    }

    /**
     * Returns "0" when there is no order, or when the distance or the cost is not positive.
     */
    public String toStringCost() {
        String z = "0";
        if (VarApplication.lastOrder != null) {
            String dist_string = VarApplication.lastOrder.get_data("distance", "0").replace(",", ".");
            float dist = Float.parseFloat(dist_string);
            double cost = posadka_cost;
            // Distances up to free_km cost only the boarding fee. For example, with posadka_cost
            // 100, free_km 2, km_cost 20 and distance "5,5", the cost is 100 + 3.5 × 20 = 170.
            if (dist > free_km) {
                cost = posadka_cost + ((dist - free_km) * km_cost);
            }
            if (cost > 0 && dist > 0) z = Utils.formatshortmoney.format(cost);
        }
        return z;
    }

    public String toStringTarifFrom() {
        String z = "от ";
        if (VarApplication.lastOrder != null) {
            String dist_string = VarApplication.lastOrder.get_data("distance", "0").replace(",", ".");
            float dist = Float.valueOf(dist_string);
            double cost = posadka_cost;
            if (dist > free_km) {
                cost = posadka_cost + ((dist - free_km) * km_cost);
            }
            if (cost > 0) {
                // With a positive distance the prefix is "~" when the temporary_cost setting
                // equals 1, and empty otherwise. With no distance the "от " prefix is kept, since
                // the cost then equals the boarding fee.
                z = (dist > 0 ? (VarApplication.ds_main_settings.getConf("temporary_cost", 0) == 1 ? "~" : "") : z) + Utils.formatshortmoney.format(cost) + " " + VarApplication.ds_main_settings.getConf("currency", "");
                return z;
            }
        }
        // Reached when there is no lastOrder or the computed cost is not positive. It formats with
        // formatmoney rather than formatshortmoney.
        z = "от " + Utils.formatmoney.format(posadka_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "");
        return z;
    }

    public int getImageResource() {
        int res = R.drawable.nophoto;
        // group_id values 1 to 8 each select a car-class drawable; any other value, including the
        // default 0, keeps nophoto.
        switch (group_id) {
            case 1:
                res = R.drawable.b_class;
                break;
            case 2:
                res = R.drawable.a_class;
                break;
            case 3:
                res = R.drawable.suv_class;
                break;
            case 4:
                res = R.drawable.van;
                break;
            case 5:
                res = R.drawable.s_class;
                break;
            case 6:
                res = R.drawable.a1_class;
                break;
            case 7:
                res = R.drawable.towning;
                break;
            case 8:
                res = R.drawable.delivery_car;
                break;
        }
        return res;
    }

    public String toCostString() {
        String cost = "";
        // Returns an empty string unless the boarding cost is positive; otherwise returns one line
        // ending in "\n".
        if (posadka_cost > 0) {
            cost = "от " + Utils.formatmoney.format(posadka_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "") + "\n";
        }
        return cost;
    }

    public String toDebugString() {
        String cost = "";
        // Produces exactly the same text as toCostString.
        if (posadka_cost > 0) {
            cost = "от " + Utils.formatmoney.format(posadka_cost) + " " + VarApplication.ds_main_settings.getConf("currency", "") + "\n";
        }
        return cost;
    }



}
