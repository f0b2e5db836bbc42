/*
 * Simple holder for one event message with its qmid identifier and main status, all kept as
 * strings.
 */
package elletra.taxidriver.objects;

public class ObjectEvent {

    protected String qmid = "0"; //id
    protected String text = "";
    protected String mainstatus = "0";

    
    /**
     * Arguments come in the order text, qmid, mainstatus, which differs from the field order. Each
     * construction prints the text to standard output.
     */
    public ObjectEvent(String text, String qmid, String mainstatus) {
        super();
        this.setText(text);
        this.setQmid(qmid);
        this.setMainstatus(mainstatus);

        System.out.println("new event: " + text);
    }
    
	public String getQmid() {
		return qmid;
	}
	public void setQmid(String qmid) {
		this.qmid = qmid;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getMainstatus() {
		return mainstatus;
	}
	public void setMainstatus(String mainstatus) {
		this.mainstatus = mainstatus;
	}
}
