package syrazo.taximetter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syrazo.trippilite.R;

import syrazo.taximetter.AppSettings;
import syrazo.utils.GenUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud login page: e-mail and password are checked by the cloud's login service; on success
 * "uname" and "logedin" are stored, the host shows its welcome and the page closes. When logged in
 * it shows the user and signs out instead.
 */
public class loginFragment extends Fragment {

    private OnAboutView mCallback;
    private AppSettings settings;

    public interface OnAboutView {
        void onCloseAbout();
        void showWelcome();
    }

    public loginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mCallback = (OnAboutView) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        settings = new AppSettings(getContext(), "SyrazoAjokki");
        final EditText email = view.findViewById(R.id.login_email);
        final EditText password = view.findViewById(R.id.login_password);
        final View signIn = view.findViewById(R.id.login_signin);
        View signOut = view.findViewById(R.id.login_signout);
        boolean logedin = settings.getBooleanDefFalse("logedin");
        ((TextView) view.findViewById(R.id.login_user)).setText(logedin ? settings.getDbString("uname", false) : "");
        email.setVisibility(logedin ? View.GONE : View.VISIBLE);
        password.setVisibility(logedin ? View.GONE : View.VISIBLE);
        signIn.setVisibility(logedin ? View.GONE : View.VISIBLE);
        signOut.setVisibility(logedin ? View.VISIBLE : View.GONE);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String user = email.getText().toString().trim();
                String pass = password.getText().toString();
                if (user.isEmpty() || pass.isEmpty()) {
                    GenUtils.showToast(getString(R.string.login_fields_empty), getContext());
                    return;
                }
                signIn.setEnabled(false);
                signIn(user, pass, signIn);
            }
        });
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.setBoolean("logedin", false);
                settings.setDbString("uname", "");
                mCallback.onCloseAbout();
            }
        });
        view.findViewById(R.id.login_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onCloseAbout();
            }
        });
        return view;
    }

    private void signIn(final String user, String pass, final View signIn) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", user);
            body.put("password", pass);
        } catch (JSONException e) {
        }
        String url = settings.getDbDefStr("apihost", "https://api.taxiservice.example") + "/api_ci/login_api_ci";
        Volley.newRequestQueue(getContext().getApplicationContext()).add(new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        signIn.setEnabled(true);
                        if (result.optInt("field_errors", 1) == 0 && result.optInt("success") == 1) {
                            settings.setDbString("uname", user);
                            settings.setBoolean("logedin", true);
                            mCallback.showWelcome();
                            mCallback.onCloseAbout();
                        } else {
                            GenUtils.showToast(getString(R.string.login_failed), getContext());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        signIn.setEnabled(true);
                        GenUtils.showToast(getString(R.string.login_failed), getContext());
                    }
                }));
    }
}
