package elletra.taxidriver.objects;

/**
 * One row of the "list" message table (DBHelperList).
 */
public class ObjectMsg {

    private long id = 0;
    private String msg = "";

    public void setId(long id) {
        this.id = id;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
