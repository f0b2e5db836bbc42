package elletra.taxidriver.objects;

/**
 * One stored GPS fix, a row of "tracker" (DBHelperGPSPoints). speed is in km/h, datetime in Unix
 * seconds.
 */
public class ObjectGPSPoint {

    private long id = 0;
    private int track_id = 0;
    private double la = 0;
    private double lo = 0;
    private int alt = 0;
    private int speed = 0;
    private int sat = 0;
    private int angle = 0;
    private String system_track_id = "0";
    private long datetime = 0;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getTrack_id() {
        return track_id;
    }

    public void setTrack_id(int track_id) {
        this.track_id = track_id;
    }

    public double getLa() {
        return la;
    }

    public void setLa(double la) {
        this.la = la;
    }

    public double getLo() {
        return lo;
    }

    public void setLo(double lo) {
        this.lo = lo;
    }

    public int getAlt() {
        return alt;
    }

    public void setAlt(int alt) {
        this.alt = alt;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSat() {
        return sat;
    }

    public void setSat(int sat) {
        this.sat = sat;
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public String getSystem_track_id() {
        return system_track_id;
    }

    public void setSystem_track_id(String system_track_id) {
        this.system_track_id = system_track_id;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }
}
