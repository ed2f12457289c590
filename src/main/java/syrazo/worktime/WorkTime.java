package syrazo.worktime;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import syrazo.restful.WorkPost;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;
import syrazo.utils.MyLog;
import syrazo.worktime.models.Works;

/**
 * Saves a work shift into the workdata table and, when the record is to be shared, posts it to
 * the fleet through WorkPost; then tells the caller through workDone().
 */
public class WorkTime {

    public interface MainCallBack {
        void workDone();
    }

    private final Context mContext;
    private final boolean mPost;
    private final MainCallBack mCallBack;

    public WorkTime(Context context, Object unused, boolean post, MainCallBack callBack) {
        mContext = context;
        mPost = post;
        mCallBack = callBack;
    }

    /** Stores w as a new record for user. A fleet post happens only when both flags allow it. */
    public void editWorkTime(Works w, boolean send, AppSettings settings, String user) {
        long row = dbHandle.getInstance(mContext).addNewWork(w);
        MyLog.d("WORKTIME", "saved " + row + " for " + user);
        if (mPost && send && row > 0) {
            try {
                new WorkPost(mContext, new JSONObject(new Gson().toJson(w)), row).execute();
            } catch (JSONException e) {
                MyLog.e("WORKTIME", e.toString());
            }
        }
        if (mCallBack != null) {
            mCallBack.workDone();
        }
    }
}
