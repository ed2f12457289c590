package syrazo.taximetter;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.syrazo.trippilite.R;

/**
 * The terms-of-use dialog shown before the app is first used.
 */
public class TaxiAlerts {

    private final Context mContext;
    private final AjokkiMainActivity mActivity;

    public TaxiAlerts(Context context, AjokkiMainActivity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Accepting stores the choice through disableTerms(), which then runs the permission loop;
     * declining closes the activity. cancelable: whether the back key may dismiss the dialog.
     */
    public void showTerms(boolean cancelable, final AjokkiMainActivity activity) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.terms_title)
                .setMessage(R.string.terms_text)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.terms_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.disableTerms();
                    }
                })
                .setNegativeButton(R.string.terms_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.finish();
                    }
                })
                .show();
    }
}
