/*
 * Holds one order option's id, name, cost and type as text; toString returns the name alone, so a
 * list or spinner that shows items by toString displays just the option's name.
 */
package elletra.taxidriver.objects;

/**
 * An order option (service) from the server's option_list; all fields are the server's text.
 */
public class ObjectOption {

    private String id = "0";
    private String name = "";
    /**
     * The default is the text "0", not a number, so callers that compute with it must parse it
     * themselves.
     */
    private String cost = "0";
    private String type = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    /**
     * type can be set but this class offers no getter for it.
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name;
    }
}
