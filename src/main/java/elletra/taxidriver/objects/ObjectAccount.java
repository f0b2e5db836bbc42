/*
 * Mutable holder for one saved account: server address and port, login credentials, and driver
 * profile values such as tariff, balance, rating and currency. Every field is set and read through
 * plain accessors. Several getters substitute a default when the stored value is null, so callers
 * can display those values without a null check.
 */
package elletra.taxidriver.objects;

public class ObjectAccount {

    private long id;
    private String name;
	private String ip;
	/**
	 * Used as the port until setPort is called.
	 */
	private int port = 9099;
    private String title;
    private String phone;
    /**
     * def is 1 for the default account, and toString marks that case with a trailing star.
     */
    private int def = 0;
    private String login;

    private String password;
    private String email;
    private String tarifgroup = "0";
    private String tarif = "0";
    private String balance = "0";
    private String rating = "0";
    private String valuta = "y.e.";
    private String city;
    private String country;
    /**
     * Russian placeholder text shown until a real last-login value is stored.
     */
    private String lastlogin = "не было подключений!";
    private String driver = "1";
    private String carid = "0";

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCarId() {
        return carid;
    }

    public void setCarId(String carid) {
        this.carid = carid;
    }

    public String getDriver() {
        // Returns "1" even after setDriver(null); the field's initial value is also "1".
        return driver == null ? "1" : driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getTarif() {
        return tarif;
    }

    public void setTarif(String tarif) {
        this.tarif = tarif;
    }

    public String getBalance() {
        // Both null and empty give "0", whereas getRating only guards against null.
        return (balance == null || balance.isEmpty() ? "0" : balance);
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getRating() {
        return (rating == null ? "0" : rating);
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLastlogin() {
        return lastlogin;
    }

    public void setLastlogin(String lastlogin) {
        this.lastlogin = lastlogin;
    }

    public int getDef() {
		return def;
	}

	public void setDef(int def) {
		this.def = def;
	}

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getValuta() {
        // "y.e." is returned whenever the currency was set to null.
        return (valuta == null ? "y.e." : valuta);
    }

    public void setValuta(String valuta) {
        this.valuta = valuta;
    }

	@Override
    public String toString() {
		// For example, title "City Taxi", login "driver1" and def 1 give "City Taxi driver1 *". A
		// null title or login is printed as the text "null".
		if (getDef() == 1) return this.title + " " + this.login + " *";
          else return this.title + " " + this.login;
    }

    public String getLogin() {
    	return login;
    }

    public void setLogin(String login) {
    	this.login = login;
    }

    public String getPassword() {
    	return password;
    }

    public void setPassword(String password) {
    	this.password = password;
    }

    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhone() {
    	return phone;
    }

    public void setPhone(String phone) {
    	this.phone = phone;
    }

    public String getEmail() {
    	return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTarifgroup() {
        return tarifgroup;
    }

    public void setTarifgroup(String tarifgroup) {
        this.tarifgroup = tarifgroup;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
