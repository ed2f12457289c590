/*
 * Links store subscriptions to the app's shared state in AjokkiMainActivity's statics
 * (mBillingClientReady, mIsSubs, mSettings, skuDialog, mDrive). The constructor connects and
 * records readiness. doAppBillingStuff and menuSKU return early until the store is ready. A
 * purchase made from the menu goes back through doAppBillingStuff, so the flags are updated in one
 * place. The drive counter is only decremented here.
 */
package syrazo.taximetter;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrazo.trippilite.R;

import java.util.Map;

import stubs.billing.PlayBilling;

/**
 * Subscriptions through the store (Play billing; here its stand-in, which answers unpaid).
 * menuSKU offers the subscriptions in skuDialog, doAppBillingStuff reads what is bought into
 * mIsSubs / "subs" and mIsFinCamSubs, onDriveButtonClicked uses up one free drive of a
 * non-subscriber.
 */
public class AppBillingManager {

    static final String SKU_SUBS = "trippi_subs_month";
    static final String SKU_FINCAM = "trippi_fincam_month";

    private final AjokkiMainActivity mActivity;
    private final PlayBilling mBilling = new PlayBilling();

    /** holiday: holiday mode; the store here has no holiday offer. */
    public AppBillingManager(AjokkiMainActivity activity, boolean holiday) {
        mActivity = activity;
        // Readiness comes only from this connect result; disconnect resets it to false.
        AjokkiMainActivity.mBillingClientReady = mBilling.connect();
    }

    public void doAppBillingStuff() {
        if (!mBilling.isReady()) {
            return;
        }
        boolean subs = mBilling.isPurchased(SKU_SUBS);
        AjokkiMainActivity.mIsSubs = subs;
        // Also saved as "subs", so the state survives a restart before the store answers again.
        AjokkiMainActivity.mSettings.setBoolean("subs", subs);
        // This only sets the flag and never clears it, so a missing purchase leaves the earlier
        // value unchanged.
        if (mBilling.isPurchased(SKU_FINCAM)) {
            mActivity.mIsFinCamSubs = true;
        }
    }

    public void menuSKU() {
        if (!mBilling.isReady() || AjokkiMainActivity.skuDialog == null) {
            Toast.makeText(mActivity, R.string.sku_not_ready, Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout list = AjokkiMainActivity.skuDialog.findViewById(R.id.skulist);
        // Cleared first so that opening the menu again does not duplicate the title and buttons.
        list.removeAllViews();
        TextView title = new TextView(mActivity);
        title.setText(R.string.sku_title);
        list.addView(title);
        // One button per product: the value is the label and the key is the SKU passed to the
        // purchase.
        for (Map.Entry<String, String> product : mBilling.products().entrySet()) {
            Button buy = new Button(mActivity);
            buy.setText(product.getValue());
            buy.setOnClickListener(v -> mBilling.launchPurchase(product.getKey(), (sku, purchased) -> {
                if (purchased) {
                    doAppBillingStuff();
                } else {
                    Toast.makeText(mActivity, R.string.sku_not_bought, Toast.LENGTH_LONG).show();
                }
                // The dialog closes whether or not the purchase went through.
                AjokkiMainActivity.skuDialog.dismiss();
            }));
            list.addView(buy);
        }
        AjokkiMainActivity.skuDialog.show();
    }

    public void onDriveButtonClicked() {
        // Decrements only for a non-subscriber without "unlimit" and with drives left, so the
        // count never goes below 0. For example, mDrive 3 becomes 2 and is saved as "drivecount".
        if (!AjokkiMainActivity.mIsSubs && !AjokkiMainActivity.mSettings.getBoolean("unlimit") && AjokkiMainActivity.mDrive > 0) {
            AjokkiMainActivity.mDrive--;
            AjokkiMainActivity.mSettings.setInt("drivecount", AjokkiMainActivity.mDrive);
        }
    }

    public void disconnect() {
        mBilling.endConnection();
        AjokkiMainActivity.mBillingClientReady = false;
    }
}
