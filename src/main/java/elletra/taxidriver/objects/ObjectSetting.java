/*
 * Holds one setting's key and value, both given to the constructor and replaceable later; nothing
 * defaults them, so a null passed in stays null.
 */
package elletra.taxidriver.objects;

/**
 * One key/value row of the "mainsettings" table.
 */
public class ObjectSetting {

    private String key;
    private String value;

    public ObjectSetting(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
