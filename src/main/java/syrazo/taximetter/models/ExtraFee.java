package syrazo.taximetter.models;

import java.math.BigDecimal;

/**
 * One configurable extra fee (E1..E8). It is stored as Gson JSON in the settings keys "E1".."E8".
 * custoStartFee is the amount the meter adds when the extra is switched on.
 */
public class ExtraFee {

    public enum START_FEE_TYPE { NORMAL, OFF, CUSTOM }

    public enum DISTANCE_FEE_TYPE { NORMAL, OFF, CUSTOM }

    public enum TIME_FEE_TYPE { OFF, NORMAL, CUSTOM }

    public String name = "";

    public START_FEE_TYPE start_fee_type = START_FEE_TYPE.NORMAL;
    public BigDecimal custoStartFee = BigDecimal.ZERO;

    public DISTANCE_FEE_TYPE distance_fee_type = DISTANCE_FEE_TYPE.NORMAL;
    public BigDecimal byDistanceCustom = BigDecimal.ZERO;

    public boolean bytime = false;
    public boolean onlyStartFee = false;

    public TIME_FEE_TYPE time_fee_type = TIME_FEE_TYPE.OFF;
    public BigDecimal customTimeFee = BigDecimal.ZERO;
}
