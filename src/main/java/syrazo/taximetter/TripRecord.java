/*
 * Carries one trip as a flat bean: the 27-argument constructor fills every column except id,
 * paymentId and merchantId, which are set only through their setters, and the getters return the
 * values unchanged. Nearly every column is held as a String, numbers included, so any parsing or
 * formatting is left to the code that fills or reads the record.
 */
package syrazo.taximetter;

/**
 * The plain holder of one row of the trips table (mytrips).
 */
public class TripRecord {

    /**
     * Not a constructor argument; it stays 0 until setID is called.
     */
    private int id;
    private String date;
    /**
     * Kept as text like the other measures, so comparing or summing distances needs a parse first;
     * as strings, "12.5" sorts before "9.0".
     */
    private String distance;
    private String time;
    private String fare;
    private String avgSpeed;
    private String desc;
    private String avgMPG;
    private String timeBetween;
    private String drivingMode;
    /**
     * startOdo and endOdo are both text; the record does not check that the end is not below the
     * start.
     */
    private String startOdo;
    private String endOdo;
    private String duid;
    private String startAddr;
    private String endAddr;
    private String route;
    /**
     * startDate and endDate are held apart from date; the class does not derive one from another.
     */
    private String startDate;
    private String endDate;
    /**
     * Duration in seconds, as text, next to the separate time field; the constructor takes both
     * and does not check that they agree.
     */
    private String timeInSec;
    /**
     * Positions are held as opaque strings; the class does not split them into latitude and
     * longitude.
     */
    private String startGPS;
    private String endGPS;
    /**
     * Read and written through getJSONDataRecord and setJSONDataRecord, whose names differ from
     * the field's.
     */
    private String jsonData;
    private String stageData;
    private String workId;
    private String receipe;
    private String driver;
    /**
     * The one boolean column; the no-argument constructor leaves it false.
     */
    private boolean inCloud;
    private String vechile;
    /**
     * There is no getter for this field or for merchantId, so once set, neither can be read back
     * through this class.
     */
    private String paymentId;
    private String merchantId;

    /**
     * Leaves every String field null, inCloud false and id 0.
     */
    public TripRecord() {
    }

    /**
     * Arguments are positional and almost all Strings, so swapping two neighbours such as startOdo
     * and endOdo still compiles and stores them in the wrong fields; the order matches the field
     * order above.
     */
    public TripRecord(String date, String distance, String time, String fare, String avgSpeed, String desc, String avgMPG, String timeBetween, String drivingMode, String startOdo, String endOdo, String duid, String startAddr, String endAddr, String route, String startDate, String endDate, String timeInSec, String startGPS, String endGPS, String jsonData, String stageData, String workId, String receipe, String driver, boolean inCloud, String vechile) {
        this.date = date;
        this.distance = distance;
        this.time = time;
        this.fare = fare;
        this.avgSpeed = avgSpeed;
        this.desc = desc;
        this.avgMPG = avgMPG;
        this.timeBetween = timeBetween;
        this.drivingMode = drivingMode;
        this.startOdo = startOdo;
        this.endOdo = endOdo;
        this.duid = duid;
        this.startAddr = startAddr;
        this.endAddr = endAddr;
        this.route = route;
        this.startDate = startDate;
        this.endDate = endDate;
        this.timeInSec = timeInSec;
        this.startGPS = startGPS;
        this.endGPS = endGPS;
        this.jsonData = jsonData;
        this.stageData = stageData;
        this.workId = workId;
        this.receipe = receipe;
        this.driver = driver;
        this.inCloud = inCloud;
        this.vechile = vechile;
    }

    /**
     * The only int field; its accessors are named setID and getID rather than setId and getId.
     */
    public void setID(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFare() {
        return fare;
    }

    public void setFare(String fare) {
        this.fare = fare;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(String avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAvgMPG() {
        return avgMPG;
    }

    public void setAvgMPG(String avgMPG) {
        this.avgMPG = avgMPG;
    }

    public String getTimeBetween() {
        return timeBetween;
    }

    public void setTimeBetween(String timeBetween) {
        this.timeBetween = timeBetween;
    }

    public String getDrivingMode() {
        return drivingMode;
    }

    public void setDrivingMode(String drivingMode) {
        this.drivingMode = drivingMode;
    }

    public String getStartOdo() {
        return startOdo;
    }

    public void setStartOdo(String startOdo) {
        this.startOdo = startOdo;
    }

    public String getEndOdo() {
        return endOdo;
    }

    public void setEndOdo(String endOdo) {
        this.endOdo = endOdo;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public String getStartAddr() {
        return startAddr;
    }

    public void setStartAddr(String startAddr) {
        this.startAddr = startAddr;
    }

    public String getEndAddr() {
        return endAddr;
    }

    public void setEndAddr(String endAddr) {
        this.endAddr = endAddr;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getTimeInSec() {
        return timeInSec;
    }

    public void setTimeInSec(String timeInSec) {
        this.timeInSec = timeInSec;
    }

    public String getStartGPS() {
        return startGPS;
    }

    public void setStartGPS(String startGPS) {
        this.startGPS = startGPS;
    }

    public String getEndGPS() {
        return endGPS;
    }

    public void setEndGPS(String endGPS) {
        this.endGPS = endGPS;
    }

    public String getJSONDataRecord() {
        return jsonData;
    }

    public void setJSONDataRecord(String jsonData) {
        this.jsonData = jsonData;
    }

    public String getStageData() {
        return stageData;
    }

    public void setStageData(String stageData) {
        this.stageData = stageData;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public String getReceipe() {
        return receipe;
    }

    public void setReceipe(String receipe) {
        this.receipe = receipe;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public boolean getInCloud() {
        return inCloud;
    }

    public void setInCloud(boolean inCloud) {
        this.inCloud = inCloud;
    }

    public String getVechile() {
        return vechile;
    }

    public void setVechile(String vechile) {
        this.vechile = vechile;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * Like setPaymentId, this is the only way to fill its field.
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
