/*
 * A plain holder for one stored GPS fix, filled only through its setters, since the class has no
 * getters; a field whose setter is never called keeps its default of 0, or "0" for
 * system_track_id.
 */
package elletra.taxidriver.objects;

/**
 * One stored GPS fix, a row of "tracker" (DBHelperGPSPoints). speed is in km/h, datetime in Unix
 * seconds.
 */
public class ObjectGPSPoint {

    private long id = 0;
    private int track_id = 0;
    /**
     * la and lo are doubles, while alt, speed, sat and angle are whole ints, so any fraction given
     * for those is dropped before the setter is called.
     */
    private double la = 0;
    private double lo = 0;
    private int alt = 0;
    private int speed = 0;
    private int sat = 0;
    private int angle = 0;
    /**
     * Unlike the int track_id, this id is kept as text, with the text "0" as its default.
     */
    private String system_track_id = "0";
    private long datetime = 0;

    public void setId(long id) {
        this.id = id;
    }

    public void setTrack_id(int track_id) {
        this.track_id = track_id;
    }

    public void setLa(double la) {
        this.la = la;
    }

    public void setLo(double lo) {
        this.lo = lo;
    }

    public void setAlt(int alt) {
        this.alt = alt;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setSat(int sat) {
        this.sat = sat;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setSystem_track_id(String system_track_id) {
        this.system_track_id = system_track_id;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }
}
