/*
 * Holds one car as offered to the driver: identity and display fields passed in as strings, plus
 * feature flags read from a JSON config object in the constructor. The flags chat, autotax,
 * autotestgps, onlineorders, brigadir and debug_screen take the config value when its key is
 * present and "0" otherwise. toString joins mark and model for display.
 */
package elletra.taxidriver.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectCar {

    protected String id = "0"; //id
    protected String ch = "";
    protected String poz = "";
    protected String carnr = "";
    protected String mark = "";
    protected String model = "";

    protected String color = "";
    protected String status = "";
    protected String cause = "";

    protected String jtariff = "";
    protected String tariff = "";
    protected String options = "";
    /**
     * The constructor does not fill this string; it stays "" until setConfig is called.
     */
    protected String config = "";
    /**
     * The constructor overwrites each flag below, so a key absent from config yields "0", not this
     * initial value.
     */
    protected String chat = "1";
    protected String autotax = "1";
    protected String autotestgps = "1";
    protected String onlineorders = "1";
    protected String brigadir = "0";
    protected String debug_screen = "0";

    /**
     * Every string parameter is stored through its setter. config must be non-null, because
     * calling has() on null throws a NullPointerException that is not caught here.
     */
    public ObjectCar(String id, String ch, String poz, String carnr, String mark, String model,
                     String color, String status, String cause, String tariff, String jtariff,
                     String options, JSONObject config) {
        super();
        this.setId(id);
        this.setCh(ch);
        this.setPoz(poz);
        this.setCarnr(carnr);
        this.setMark(mark);
        this.setModel(model);
        this.setColor(color);
        this.setStatus(status);
        this.setCause(cause);
        this.setTariff(tariff);
        this.setJtariff(jtariff);
        this.setOptions(options);

        try {
            // Each flag is reset to "0" before it is read, so a missing key or a JSONException
            // leaves it at "0", and one failure does not stop the remaining flags from being read.
            this.chat = "0";
            if (config.has("chat") ) this.chat = config.getString("chat");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            this.autotax = "0";
            if (config.has("autotax")) this.autotax = config.getString("autotax");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            this.autotestgps = "0";
            if (config.has("autotestgps")) this.autotestgps = config.getString("autotestgps");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            this.onlineorders = "0";
            if (config.has("onlineorders")) this.onlineorders = config.getString("onlineorders");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            this.brigadir = "0";
            if (config.has("brigadir")) this.brigadir = config.getString("brigadir");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            this.debug_screen = "0";
            if (config.has("debug_screen")) this.debug_screen = config.getString("debug_screen");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Writes to standard output every time a car object is created.
        System.out.println("ObjectCar create id: " + id);
    }

    public String getOnlineorders() {
        return onlineorders;
    }

    public void setOnlineorders(String config_onlineorders) {
        this.onlineorders = config_onlineorders;
    }

    public String getBrigadir() {
        return brigadir;
    }

    public void setBrigadir(String brigadir) {
        this.brigadir = brigadir;
    }

    public String getDebug_screen() {
        return debug_screen;
    }

    public void setDebug_screen(String debug_screen) {
        this.debug_screen = debug_screen;
    }

    public String getAutotax() {
        return autotax;
    }
    public String getAutotestgps() {
        return autotestgps;
    }

    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCh() {
		return ch;
	}
	public void setCh(String ch) {
		this.ch = ch;
	}
	public String getPoz() {
		return poz;
	}
	public void setPoz(String poz) {
		this.poz = poz;
	}
	public String getCarnr() {
		return carnr;
	}
	public void setCarnr(String carnr) {
		this.carnr = carnr;
	}
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getCause() {
		return cause;
	}
	public void setCause(String cause) {
		this.cause = cause;
	}

    public String getJtariff() {
        return jtariff;
    }

    public void setJtariff(String jtariff) {
        this.jtariff = jtariff;
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getChat() {
        return chat;
    }

    @Override
    public String toString() {
        // For example, mark "M" and model "X5" give "M X5"; carnr, color and id are not included.
        return this.mark + " " + this.model;
    }
}
