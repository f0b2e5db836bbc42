/*
 * A mutable record of one parking's columns, with a getter and setter for each. The fields are
 * protected rather than private, so the subclass ObjectZone inherits and can read them directly
 * while only adding add_summ. toString gives just the name, so lists that show items by toString
 * display the parking's name. Nothing here checks the JSON text kept in area or stock; that is
 * parsed where it is used.
 */
package elletra.taxidriver.objects;

/**
 * A parking (sector) of the "parks" table (DBHelperParks). area is the JSON ring of [lat, lon]
 * points, color a hex colour without '#', stock the JSON queue of cars.
 */
public class ObjectPark {

    /**
     * id is a long, separate from the int park_id; the two are set independently and nothing here
     * keeps them in step.
     */
    protected long id = 0;
    protected int park_id = 0;
    protected int owner_id = 0;
    protected String name = "";
    protected int counter = 0;
    protected String stock = "";
    protected int flag = 0;
    protected int position = 0;
    protected int gpscheck = 0;
    /**
     * AppSession.fixIn parses this as a JSON array, takes element 0 as the ring and averages each
     * point's [0] and [1] to place a fix at the centre. An empty or malformed string makes that
     * parse throw.
     */
    protected String area = "";
    protected int city_id = 0;
    protected String color = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getPark_id() {
        return park_id;
    }

    public void setPark_id(int park_id) {
        this.park_id = park_id;
    }

    public int getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getGpscheck() {
        return gpscheck;
    }

    public void setGpscheck(int gpscheck) {
        this.gpscheck = gpscheck;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Returns only the name; an unnamed parking shows as an empty string.
     */
    @Override
    public String toString() {
        return name;
    }
}
