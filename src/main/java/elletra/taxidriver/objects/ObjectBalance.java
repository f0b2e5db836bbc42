package elletra.taxidriver.objects;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;

/**
 * One balance operation, a row of the "balance" table (DBHelperBalance). Amounts and the date are
 * kept as the text the server sends, e.g. plus "150.00" and minus "0.00".
 */
public class ObjectBalance {

    private long id = 0;
    private String order_id = "";
    private String car_id = "";
    private String plus = "0.00";
    private String minus = "0.00";
    private String before = "";
    private String after = "";
    private String datetime = "";
    private String comment = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public String getCar_id() {
        return car_id;
    }

    public void setCar_id(String car_id) {
        this.car_id = car_id;
    }

    public String getPlus() {
        return plus;
    }

    public void setPlus(String plus) {
        this.plus = plus;
    }

    public String getMinus() {
        return minus;
    }

    public void setMinus(String minus) {
        this.minus = minus;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The credited amount as a number; text that is not a number counts as 0.
     */
    public float getPlusF() {
        try {
            return Float.parseFloat(plus.replace(",", "."));
        } catch (Exception e) {
            return 0f;
        }
    }

    public String toStringDate() {
        return Utils.getShortDateTime(datetime);
    }

    /**
     * The signed amount with the currency: "+150.00 руб" for a credit, "-20.00 руб" otherwise.
     */
    @Override
    public String toString() {
        String cur = VarApplication.ds_main_settings.getConf("currency", "");
        if (getPlusF() > 0.00f) {
            return "+" + plus + " " + cur;
        }
        return "-" + minus + " " + cur;
    }

    public String toStringAdres() {
        return comment;
    }
}
