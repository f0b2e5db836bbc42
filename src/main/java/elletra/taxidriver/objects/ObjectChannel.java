package elletra.taxidriver.objects;

/**
 * A radio channel from the server's channels_get: its number ch, name and colour.
 */
public class ObjectChannel {

    private String ch = "";
    private String name = "";
    private String color = "";

    public void setCh(String ch) {
        this.ch = ch;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
