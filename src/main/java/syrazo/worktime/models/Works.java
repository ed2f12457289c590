/*
 * Holds one shift record as plain fields that the constructor sets and getters read; there are no
 * setters. Gson serializes fields by their declared names, so the JSON keys are created_at,
 * uniqueid, staticjson and user, not the names of the getters. The id field has no getter, but
 * Gson still writes it out.
 */
package syrazo.worktime.models;

/**
 * One work shift, a row of the workdata table. Gson turns it into the JSON that WorkPost sends.
 */
public class Works {

    private int id;
    private String workid;
    /**
     * The underscore in the field name is what becomes the JSON key; the constructor parameter is
     * createdAt.
     */
    private String created_at;
    private String date;
    private String startTime;
    private String endTime;
    private String desc;
    private String overwork;
    private float saldo;
    private float hours;
    private String costplace;
    /**
     * This value is read back through getDriver, not a getter named after the field.
     */
    private String user;
    private int startodo;
    private int endodo;
    private String dayallowance;
    /**
     * Read back through getDbid; the constructor parameter is uniqueId.
     */
    private String uniqueid;
    /**
     * Holds JSON as text, so Gson writes it as a quoted string inside the shift's JSON, not as a
     * nested object.
     */
    private String staticjson;

    public Works(int id, String workid, String createdAt, String date, String startTime, String endTime, String desc, String overwork, float saldo, float hours,
            String costplace, String user, int startodo, int endodo, String dayallowance, String uniqueId, String staticJson) {
        this.id = id;
        this.workid = workid;
        this.created_at = createdAt;
        this.date = date;
        this.startTime = startTime;
        this.endTime = endTime;
        this.desc = desc;
        this.overwork = overwork;
        this.saldo = saldo;
        this.hours = hours;
        this.costplace = costplace;
        this.user = user;
        this.startodo = startodo;
        this.endodo = endodo;
        this.dayallowance = dayallowance;
        this.uniqueid = uniqueId;
        this.staticjson = staticJson;
    }

    public String getWorkid() {
        return workid;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getDesc() {
        return desc;
    }

    public String getOverwork() {
        return overwork;
    }

    public float getSaldo() {
        return saldo;
    }

    public float getHours() {
        return hours;
    }

    public String getCostplace() {
        return costplace;
    }

    /**
     * Returns the user field.
     */
    public String getDriver() {
        return user;
    }

    public int getStartodo() {
        return startodo;
    }

    public int getEndodo() {
        return endodo;
    }

    public String getDayallowance() {
        return dayallowance;
    }

    /**
     * Returns the uniqueid field.
     */
    public String getDbid() {
        return uniqueid;
    }

    public String getStaticjson() {
        return staticjson;
    }
}
