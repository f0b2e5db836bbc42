package elletra.taxidriver.objects;

/**
 * A time-window surcharge on a tariff, a row of "tarif_add" (DBHelperTariffAdd). While active,
 * DataSourceTariffCost adds cost to the boarding cost and percent to the rates of tariff_id.
 * start_time/end_time are kept as the server sends them; the column stores "0830" as 830.
 */
public class ObjectTarifAdd {

    private int id = 0;
    private String descritption = "";
    private int tariff_id = 0;
    private String start_time = "";
    private String end_time = "";
    private double cost = 0;
    private int percent = 0;
    /**
     * Set by VarApplication.checkAddTariff while the current time is inside the window.
     */
    private boolean active = false;

    public int get_id() {
        return id;
    }

    public void set_id(int id) {
        this.id = id;
    }

    public String getDescritption() {
        return descritption;
    }

    public void setDescritption(String descritption) {
        this.descritption = descritption;
    }

    public int getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(int tariff_id) {
        this.tariff_id = tariff_id;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean get_active() {
        return active;
    }

    public void set_active(boolean active) {
        this.active = active;
    }
}
