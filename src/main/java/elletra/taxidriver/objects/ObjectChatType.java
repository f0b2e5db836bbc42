package elletra.taxidriver.objects;

/**
 * An entry of the chat's attach menu: 0 text, 1 photo, 2 location.
 */
public class ObjectChatType {

    private int id = 0;
    private String title = "";

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
