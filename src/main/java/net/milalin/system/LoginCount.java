package net.milalin.system;

/**
 * Failed-login counter for one id, an IP or a user name, holding the count and the time of the
 * latest failure in milliseconds.
 */
public class LoginCount {

    /** EVERY_CLEAR_TIME */
    public static final int CLEAR_TIME = 3600000/2;
    
    /** FIELD_ID */
    public static final String FIELD_ID = "count_id";
    
    /** FIELD_TIMES */
    public static final String FIELD_TIMES = "count_times";
    
    /** FIELD_LATEST */
    public static final String FIELD_LATEST = "count_latest";
    
    /** id */
    private String id;
    /** times */
    private int times;
    
    /** latest */
    private long latest;
    
    /**
     * construct login count.
     * @param id String
     */
    public LoginCount(String id) {
        setId(id);
    }
    
    /**
     * set id.
     * @param s id
     */
    public void setId(String s) {
        id = s;
    }
    
    /**
     * get id.
     * @return String
     */
    public String getId() {
        return id;
    }
    
    /**
     * set times.
     * @param i times
     */
    public void setTimes(int i) {
        times = i;
    }
    
    /**
     * get times.
     * @return int
     */
    public int getTimes() {
        return times;
    }
    
    /**
     * set latest value.
     * @param l latest
     */
    public void setLatest(long l) {
        latest = l;
    }
    
    /**
     * get latest value.
     * @return long
     */
    public long getLatest() {
        return latest;
    }
    
    /**
     * get forbid time.
     * @param forbidTimes forbid times
     * @param forbidTime forbid time
     * @return long
     */
    public long getForbidTime(int forbidTimes, long forbidTime) {
        long forbid = 0;
        // No ban until times reaches forbidTimes. A positive forbidTime is a fixed ban; zero
        // doubles per extra failure, 2^(times - forbidTimes) minutes, so forbidTimes 6 and times 8
        // give 4 minutes; negative gives 0.
        if (forbidTimes <= getTimes()) {
            if (forbidTime > 0) {
                forbid = forbidTime;
            } else if (forbidTime == 0){
                forbid = (long)Math.pow(2, getTimes() - forbidTimes) * 60000;
            }
        }
        return forbid;
    }
    
    /**
     * get clear time.
     * @param forbidTimes forbid times
     * @param forbidTime forbid time
     * @return long
     */
    public long getClearTime(int forbidTimes, long forbidTime) {
        long clear = 0;
        if (forbidTimes <= getTimes()) {
            if (forbidTime > 0) {
                clear = forbidTime * 2;
            } else if (forbidTime == 0){
                clear = (long)Math.pow(2, getTimes() - forbidTimes + 1) * 60000;
            }
        }
        // Twice the ban, never under CLEAR_TIME: times 8 with forbidTimes 6 gives 8 minutes,
        // raised to 30.
        if (CLEAR_TIME > clear) {
            clear = CLEAR_TIME;
        }
        return clear;
    }
    
}
