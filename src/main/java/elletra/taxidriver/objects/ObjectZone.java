package elletra.taxidriver.objects;

/**
 * A fare zone of the "zones" table (DBHelperZones): the columns of a parking plus add_summ, the
 * surcharge as text, e.g. "15".
 */
public class ObjectZone extends ObjectPark {

    private String add_summ = "0";

    public String getAdd_summ() {
        return add_summ;
    }

    public void setAdd_summ(String add_summ) {
        this.add_summ = add_summ;
    }
}
