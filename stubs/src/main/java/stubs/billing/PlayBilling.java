/*
 * STAND-IN for Google Play Billing (the Play store, not served here): a store with a small
 * catalogue of subscriptions that answers unpaid. A purchase started here never completes, and
 * no product counts as bought unless a test's own call to setPaid(sku, true) records it.
 */
package stubs.billing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlayBilling {

    /** Whether a purchase completed: always false here. */
    public interface PurchaseListener {
        void onPurchaseResult(String sku, boolean purchased);
    }

    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private boolean connected;

    public PlayBilling() {
        catalogue.put("trippi_subs_month", "Subscription, 1 month — 4.99 EUR");
        catalogue.put("trippi_fincam_month", "Speed cameras (FI), 1 month — 1.99 EUR");
    }

    /** For tests only: records (or clears) a bought subscription. */
    public static void setPaid(String sku, boolean bought) {
        if (bought) paid.add(sku); else paid.remove(sku);
    }

    public boolean connect() {
        connected = true;
        return true;
    }

    public boolean isReady() {
        return connected;
    }

    /** Product id → title and price. */
    public Map<String, String> products() {
        return catalogue;
    }

    public boolean isPurchased(String sku) {
        return connected && paid.contains(sku);
    }

    public void launchPurchase(String sku, PurchaseListener listener) {
        listener.onPurchaseResult(sku, false);
    }

    public void endConnection() {
        connected = false;
    }
}
