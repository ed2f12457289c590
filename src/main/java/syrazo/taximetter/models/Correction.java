package syrazo.taximetter.models;

/**
 * One manual fare correction on the receipt: "+" adds the value to the fare, "-" takes it off.
 */
public class Correction {

    public String sign;
    public double value;

    public Correction(String sign, double value) {
        this.sign = sign;
        this.value = value;
    }
}
