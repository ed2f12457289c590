/*
 * Inflates the head-up layout and keeps its four TextViews. The host then updates them through the
 * public setters while the view is shown. Those fields are assigned only in onCreateView, so the
 * setters work only after the view exists. A tap anywhere removes the fragment and then notifies
 * the host.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

import syrazo.taximetter.Defines;

/**
 * Head-up display of the trip time, distance and economy; with the "mirrormode" argument it is
 * drawn mirrored for reading off the windscreen. A tap closes it.
 */
public class HudFragment extends Fragment {

    private OnHudView mCallback;
    private TextView timeText, distanceText, unitText, mpgText;

    public interface OnHudView {
        void onCloseHud();
    }

    public HudFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnHudView fails here with ClassCastException.
        mCallback = (OnHudView) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hud_fragment, container, false);
        timeText = view.findViewById(R.id.hud_time);
        distanceText = view.findViewById(R.id.hud_distance);
        unitText = view.findViewById(R.id.hud_unit);
        mpgText = view.findViewById(R.id.hud_mpg);
        if (getArguments() != null && getArguments().getBoolean("mirrormode")) {
            // A scaleX of -1 flips the whole view horizontally about its centre, so the text reads
            // correctly in a reflection.
            view.setScaleX(-1f);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment removes itself before telling the host, so the host does not have
                // to remove it.
                getParentFragmentManager().beginTransaction().remove(HudFragment.this).commit();
                mCallback.onCloseHud();
            }
        });
        return view;
    }

    public void setTimeEl(String time) {
        // timeText is null until onCreateView has run, so this setter must be called only after
        // that.
        timeText.setText(time);
    }

    public void setDistance(String value, String unit) {
        distanceText.setText(value);
        unitText.setText(unit);
    }

    public void setMPGData(String mpg) {
        mpgText.setText(mpg);
    }

    public void setHudEcoOnOff(boolean on) {
        // GONE also frees the space the line took, not just its text.
        mpgText.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    public void setEcoColor(Defines.TextColor color) {
        // Any value other than GREEN or YELLOW, including null, shows red.
        mpgText.setTextColor(color == Defines.TextColor.GREEN ? Color.GREEN
                : color == Defines.TextColor.YELLOW ? Color.YELLOW : Color.RED);
    }
}
