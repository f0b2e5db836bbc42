/*
 * Holds one set of prices linked to a tariff id and a park id, and renders them as text with the
 * currency from VarApplication.ds_main_settings. Money uses the instance's two-decimal formatter
 * and distance its one-decimal formatter, rather than the shared Utils formats. getPark maps
 * park_id to a label for the pricing area.
 */
package elletra.taxidriver.objects;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

import java.text.DecimalFormat;

public class ObjectTarifCost {

    private int id;
    private int tariff_id;
    private int park_id;
    private double free_km = 0;
    private int free_wait_time = 0;
    private double km_cost = 0;
    private int min_speed = 0;
    private double posadka_cost = 0;
    private double wait_time_cost = 0;
    private int wait_timeout = 0;
    private int def = 0;
    /**
     * Always prints exactly one decimal place, so 3 becomes "3.0"; the decimal separator follows
     * the default locale's DecimalFormat symbols.
     */
    private DecimalFormat formatdist = new DecimalFormat("#####0.0");
    /**
     * Always prints two decimal places, so 150 becomes "150.00".
     */
    private DecimalFormat formatmoney = new DecimalFormat("######0.00");

    public int getWait_timeout() {
        return wait_timeout;
    }

    public void setWait_timeout(int wait_timeout) {
        this.wait_timeout = wait_timeout;
    }

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }

    /**
     * park_id is stored as an int and is widened to long here, while setPark_id takes an int.
     */
    public long getPark_id() {
        return park_id;
    }

    public void setPark_id(int park_id) {
        this.park_id = park_id;
    }

    public int getDef() {
        return def;
    }

    public void setDef(int def) {
        this.def = def;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    @Override
    public String toString() {
        String z = "";
        String cur = VarApplication.ds_main_settings.getConf("currency", "");
        // For example, posadka_cost 100, free_km 2, km_cost 15 and wait_time_cost 5 give "100.00
        // cur 2.0 км и <free wait>" on the first line and "15.00 cur/км 5.00 cur/мин" on the
        // second. The free wait time passes through Utils.formatSeconds.
        z = formatmoney.format(posadka_cost) + " " + cur + " " + formatdist.format(free_km) + " км и " + Utils.formatSeconds(free_wait_time) + "\n";
        z = z + formatmoney.format(km_cost) + " " + cur + "/км " + formatmoney.format(wait_time_cost) + " " + cur + "/мин";
        return z;
    }

    public String toShortString() {
        String z = "";
        String cur = VarApplication.ds_main_settings.getConf("currency", "");
        // Shows only the per-km and per-minute rates, leaving out the boarding cost and the
        // included distance and time.
        z = formatmoney.format(km_cost) + " " + cur + "/км " + "и " + formatmoney.format(wait_time_cost) + " " + cur + "/мин";
        return z;
    }

    public String toDebugString() {
        String z = "";
        String cur = VarApplication.ds_main_settings.getConf("currency", "");
        // Same content as toString, with the "Посадка" and "+" labels added and " мин" appended
        // after the formatted free wait time.
        z = "Посадка " + formatmoney.format(posadka_cost) + " " + cur + " " + formatdist.format(free_km) + " км и " + Utils.formatSeconds(free_wait_time) + " мин\n";
        z = z + "+ " + formatmoney.format(km_cost) + " " + cur + "/км " + " и " + formatmoney.format(wait_time_cost) + " " + cur + "/мин";
        return z;
    }

    public String getPark() {
        String z = "";
        // -1 gives "Межгород" and 0 gives "Город"; every other value, including other negatives,
        // falls to "Сектор".
        switch (park_id) {
            case -1:
                z = "Межгород";
                break;
            case 0:
                z = "Город";
                break;
            default:
                z = "Сектор";
                break;
        }
        return z;
    }


}
