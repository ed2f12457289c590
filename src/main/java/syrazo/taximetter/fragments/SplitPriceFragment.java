/*
 * Shows a dialog with four buttons, and each one dismisses the dialog after its action. The two
 * pay buttons send a local broadcast with a "state" extra. Its action names the OBD or the GPS
 * meter service, chosen when it is sent by isODBEnalbed. The value button also adds the parsed
 * amount as "value" and a description as "paymentdesc". The end and continue buttons only call the
 * host through OnFragmentInteractionListener.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;

/**
 * The pay menu shown with the meter paused: one passenger pays the fare so far ("split") or a
 * given amount of it ("spitbyvalue"), the trip ends, or the paused trip goes on. A split goes to
 * the meter service (GPS or OBD, as the settings say); its "splitdone" answer opens the receipt.
 */
public class SplitPriceFragment extends DialogFragment {

    /**
     * Set in onAttach and nulled in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public SplitPriceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_split_price, container, false);
        final EditText value = (EditText) rootView.findViewById(R.id.splitvalue);

        rootView.findViewById(R.id.splitall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "split" state carries no amount; the meter service works from the fare so
                // far.
                sendToMeter(new Intent().putExtra("state", "split"));
                dismiss();
            }
        });
        rootView.findViewById(R.id.splitbyvalue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double amount;
                try {
                    // The comma is replaced, so "7,5" becomes 7.5. Unreadable text shows an error
                    // and keeps the dialog open, since dismiss() is not reached.
                    amount = Double.parseDouble(value.getText().toString().trim().replace(',', '.'));
                } catch (NumberFormatException e) {
                    value.setError(getString(R.string.split_value_hint));
                    return;
                }
                // The receiving service matches these exact strings, so the state "spitbyvalue"
                // and the extra keys must stay as spelled.
                sendToMeter(new Intent().putExtra("state", "spitbyvalue").putExtra("value", amount)
                        .putExtra("paymentdesc", getString(R.string.split_paymentdesc)));
                dismiss();
            }
        });
        rootView.findViewById(R.id.splitend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host ends the trip; no broadcast goes to the meter from this button.
                mListener.onCallAction();
                dismiss();
            }
        });
        rootView.findViewById(R.id.splitcontinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host returns to the paused trip; the meter receives nothing from this
                // dialog.
                mListener.onBigPauseNeeded();
                dismiss();
            }
        });
        return rootView;
    }

    private void sendToMeter(Intent intent) {
        // The setting is read on each send, so switching between OBD and GPS takes effect with the
        // next press.
        if (new AppSettings(requireContext(), "SyrazoAjokki").isODBEnalbed()) {
            intent.setAction("com.syrazo.taximetter.obdservice.trippilite");
        } else {
            intent.setAction("com.syrazo.taximetter.gpsservice.trippilite");
        }
        // LocalBroadcastManager delivers only inside this app's process, to receivers registered
        // for the same action.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnFragmentInteractionListener is rejected at attach time with
        // ClassCastException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        /** Ends the trip. */
        void onCallAction();

        /** Goes back to the paused (or waiting) trip. */
        void onBigPauseNeeded();
    }
}
