/*
 * STAND-IN for SumUp's payment SDK (com.sumup.merchant.api, a card payment service not served
 * here): the payment request the app builds for SumUpAPI.checkout.
 */
package com.sumup.merchant.api;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class SumUpPayment {

    public enum Currency { EUR, USD, BGN, CHF, CLP, CZK, DKK, GBP, HUF, NOK, PLN, RON, SEK }

    final String affiliateKey;
    final BigDecimal total;
    final Currency currency;
    final String title;
    final String foreignTransactionId;
    final Map<String, String> additionalInfo;

    private SumUpPayment(Builder b) {
        affiliateKey = b.affiliateKey;
        total = b.total;
        currency = b.currency;
        title = b.title;
        foreignTransactionId = b.foreignTransactionId;
        additionalInfo = b.additionalInfo;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String affiliateKey, title, foreignTransactionId;
        private BigDecimal total;
        private Currency currency;
        private final Map<String, String> additionalInfo = new LinkedHashMap<>();

        public Builder affiliateKey(String key) { affiliateKey = key; return this; }
        public Builder total(BigDecimal value) { total = value; return this; }
        public Builder currency(Currency value) { currency = value; return this; }
        public Builder title(String value) { title = value; return this; }
        public Builder addAdditionalInfo(String key, String value) { additionalInfo.put(key, value); return this; }
        public Builder foreignTransactionId(String id) { foreignTransactionId = id; return this; }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
