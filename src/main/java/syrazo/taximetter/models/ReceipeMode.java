/*
 * Holds one trip's receipt, filled by the meter through setters and public fields and read back
 * for printing and posting. Gson serializes every field, the @SerializedName ones under their
 * given keys, so renaming an unannotated field changes its JSON key. Per-tariff distance setters
 * accumulate, while the other setters overwrite.
 */
package syrazo.taximetter.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One trip's receipt: prices, distances, times, extras, VAT, tip, discount, corrections and payment
 * ids. It travels as Gson JSON (TempData "tempreceipe", the trips table, the receipt and fleet posts).
 * Text fields start as "" so the receipt builders can call length() on them.
 */
public class ReceipeMode {

    /**
     * The JSON key comes from the annotation, not from the field name, and stored receipts are
     * read back by that key.
     */
    @SerializedName("receipe_no")
    private String receipeNum = "";
    private String deviceId = "";
    private String driverId = "";
    private String taxiId = "";
    /**
     * Stored as "TotalPrice"; the fleet and receipt JSON depend on this exact key.
     */
    @SerializedName("TotalPrice")
    private double totalPrice = 0.0;
    @SerializedName("start_date")
    private String startDate = "";
    @SerializedName("end_date")
    private String endDate = "";
    private String startAddr = "";
    private String endAddr = "";
    @SerializedName("payment_status")
    private String paymentStatus = "";
    private String sumupstate = "";
    /**
     * Besides Gson, setSumupCodes is the only place here that sets this field.
     */
    private String transaction_id = "";

    private double totalDistance = 0.0;
    private double t1Distance = 0.0;
    private double t2Distance = 0.0;
    private double t3Distance = 0.0;
    private double t4Distance = 0.0;
    private double startFee = 0.0;
    private double totalDistancePrice = 0.0;
    private double totalMinutePrice = 0.0;
    private int totalTimeBassedFareSeconds = 0;
    private int totalWaitingSec = 0;
    private int startOdo = 0;
    private int endOdo = 0;
    private boolean airportMode = false;
    private boolean fixedPrice = false;
    private boolean minuteMode = false;
    /**
     * Corrections keep the order in which they were appended and serialize as an array of {sign,
     * value} objects.
     */
    private List<Correction> corrections = new ArrayList<>();

    // Printed lines (generatePrintReceipe); line5 is the VAT line the fleet post sends as "tax".
    private String line1 = "";
    private String line2 = "";
    private String line3 = "";
    private String line4 = "";
    private String line5 = "";
    private String lineAirport = "";
    private String lineWait = "";
    private String tipLine = "";

    public String comppany = "";
    public String currency = "";
    /**
     * Unlike the text fields above, payment_code and merchant_code have no initializer and stay
     * null until setSumupCodes runs.
     */
    public String payment_code;
    public String merchant_code;
    public String extrainfo = "";
    public String paymentDesc = "";
    public String distanceDiscountText = "";
    public String aleLine = "";
    public String extra1 = "";
    public String extra2 = "";
    public String extra3 = "";
    public String extra4 = "";
    public String extra5 = "";
    public String extra6 = "";
    public String extra7 = "";
    public String extra8 = "";
    public String DepLocGPSx = "";
    public String DepLocGPSy = "";
    public String ArrLocGPSx = "";
    public String ArrLocGPSy = "";

    public double distanceDiscount = 0.0;
    public double tipvalue = 0.0;
    public double alevalue = 0.0;
    public double vat = 0.0;
    /**
     * Serialized as "vatfromprice", not under the field name.
     */
    @SerializedName("vatfromprice")
    public double vatprice = 0.0;
    public double totalPriceIncludeAll = 0.0;
    public double customDistanceFee = 0.0;
    public double customTimeFee = 0.0;

    /**
     * All eight flags start false.
     */
    public boolean E1Mode, E2Mode, E3Mode, E4Mode, E5Mode, E6Mode, E7Mode, E8Mode;
    public boolean ZeroFee = false;
    public boolean customDistanceFeeEnabled = false;
    public boolean customTimeFeeEnabled = false;

    /**
     * With this no-argument constructor Gson runs the field initializers, so keys missing from
     * stored JSON keep their defaults of "", 0 or an empty list instead of null.
     */
    public ReceipeMode() {
    }

    public double getTotalPrice() { return totalPrice; }
    public void setTotalPrice(double totalPrice) { this.totalPrice = totalPrice; }

    public double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(double distance) { this.totalDistance = distance; }
    /**
     * Does the same as setTotalDistance and overwrites the total.
     */
    public void TotalDistance(double distance) { this.totalDistance = distance; }

    // The meter passes the segment of each fix, so each tariff's distance is the sum of its segments.
    public void setT1Distance(double segment) { t1Distance += segment; }
    /**
     * For example, segments of 0.2 and 0.35 while on tariff 2 leave t2Distance at 0.55; passing a
     * running total instead of a segment would count distance twice.
     */
    public void setT2Distance(double segment) { t2Distance += segment; }
    public void setT3Distance(double segment) { t3Distance += segment; }
    public void setT4Distance(double segment) { t4Distance += segment; }

    public double getStartFee() { return startFee; }
    public void setStartFee(double startFee) { this.startFee = startFee; }

    /** The time-based part of the fare (per-minute and waiting fees). */
    public double getTotalMinutePrice() { return totalMinutePrice; }

    /**
     * Both parts are set together; setTotalFees(12.4, 3.1) makes getTotalMinutePrice return 3.1.
     */
    public void setTotalFees(double distanceFare, double timeFare) {
        this.totalDistancePrice = distanceFare;
        this.totalMinutePrice = timeFare;
    }

    public boolean getAirPortMode() { return airportMode; }
    public void setAirPortMode(boolean airport) { this.airportMode = airport; }

    public boolean getFixedPrice() { return fixedPrice; }
    public void setFixedPrice(boolean fixed) { this.fixedPrice = fixed; }

    public boolean getMinuteMode() { return minuteMode; }
    public void setMinuteMode(boolean minuteMode) { this.minuteMode = minuteMode; }

    /** Seconds charged by time. */
    public int getTotalTimeBassedFareSeconds() { return totalTimeBassedFareSeconds; }
    /**
     * Writes the field that getTotalTimeBassedFareSeconds reads.
     */
    public void setTotalSeconds(int seconds) { this.totalTimeBassedFareSeconds = seconds; }

    public int getTotalWaitingSec() { return totalWaitingSec; }
    public void setTotalWaitingSec(int seconds) { this.totalWaitingSec = seconds; }

    public String getReceipeNum() { return receipeNum; }
    public void setReceipeNum(String num) { this.receipeNum = num; }

    public String getStartDate() { return startDate; }
    public void setStartDate(String date) { this.startDate = date; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String date) { this.endDate = date; }
    public String getStartAddr() { return startAddr; }
    public void setStartAddr(String addr) { this.startAddr = addr; }
    public String getEndAddr() { return endAddr; }
    public void setEndAddr(String addr) { this.endAddr = addr; }

    public void setStartOdo(int odo) { this.startOdo = odo; }
    public void setEndOdo(int odo) { this.endOdo = odo; }

    /**
     * coInfo goes into the public comppany field.
     */
    public void setBaseData(String deviceId, String driver, String taxiId, String coInfo) {
        this.deviceId = deviceId;
        this.driverId = driver;
        this.taxiId = taxiId;
        this.comppany = coInfo;
    }

    public void setPaymentStatus(String status) { this.paymentStatus = status; }
    public void setSumupstate(String state) { this.sumupstate = state; }

    /**
     * Arguments map by position: txCode to payment_code, transactionId to transaction_id,
     * merchantId to merchant_code.
     */
    public void setSumupCodes(String txCode, String transactionId, String merchantId) {
        this.payment_code = txCode;
        this.transaction_id = transactionId;
        this.merchant_code = merchantId;
    }

    public void appendCorrection(Correction correction) {
        corrections.add(correction);
    }

    public void setLine1(String line) { this.line1 = line; }
    public void setLine2(String line) { this.line2 = line; }
    /**
     * setLine writes line3, setLinePrice writes line4 and setLineVAT writes line5.
     */
    public void setLine(String line) { this.line3 = line; }
    public void setLinePrice(String line) { this.line4 = line; }
    public void setLineVAT(String line) { this.line5 = line; }
    public void setLineAirport(String line) { this.lineAirport = line; }
    public void setLineWait(String line) { this.lineWait = line; }
    public void setTipLine(String line) { this.tipLine = line; }

    // Read back by PrintReceipe.
    public String getLine1() { return line1; }
    public String getLine2() { return line2; }
    /**
     * getLine returns line3, the counterpart of setLine.
     */
    public String getLine() { return line3; }
    public String getLinePrice() { return line4; }
    public String getLineVAT() { return line5; }
    public String getLineAirport() { return lineAirport; }
    public String getLineWait() { return lineWait; }
    public String getTipLine() { return tipLine; }
}
