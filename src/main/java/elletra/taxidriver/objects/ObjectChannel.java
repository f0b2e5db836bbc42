package elletra.taxidriver.objects;

/**
 * A radio channel from the server's channels_get: its number ch, name and colour.
 */
public class ObjectChannel {

    private String ch = "";
    private String name = "";
    private String color = "";

    public String getCh() {
        return ch;
    }

    public void setCh(String ch) {
        this.ch = ch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
