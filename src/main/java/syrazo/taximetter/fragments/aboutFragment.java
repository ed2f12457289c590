/*
 * Shows the app name followed by the installed package's version name. The close button calls the
 * host's onCloseAbout. The host activity is cast to OnAboutView in onAttach, so it has to
 * implement that interface.
 */
package syrazo.taximetter.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syrazo.trippilite.R;

/**
 * The about page: the app's name and version. Its button goes back through onCloseAbout.
 */
public class aboutFragment extends Fragment {

    private OnAboutView mCallback;

    public interface OnAboutView {
        void onCloseAbout();
    }

    public aboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement OnAboutView fails with ClassCastException at attach.
        mCallback = (OnAboutView) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        // Starts empty so that when the package lookup throws, the text is just the app name and a
        // trailing space.
        String version = "";
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        }
        ((TextView) view.findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + version);
        view.findViewById(R.id.about_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment does not remove itself; the host decides how the page closes.
                mCallback.onCloseAbout();
            }
        });
        return view;
    }
}
