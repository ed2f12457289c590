/*
 * Sends a work record to the fleet server's works/create endpoint from an AsyncTask background
 * thread, with the fleet key as Authorization. doInBackground loads the fleet id and key from
 * settings and stamps fleetid onto the caller's JSON object. It removes the object's "id" key and
 * queues the POST. A missing fleet id ("0") returns "NOK" without posting. A reply with result 202
 * is passed to handleResult, which only logs.
 */
package syrazo.restful;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.QuerySingleton;
import syrazo.taximetter.dbHandle;
import syrazo.utils.DeviceID;
import syrazo.utils.MyLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkPost extends AsyncTask<String, Void, String> {

	private final Context mContext;

	private final JSONObject mDriveObj;
	private final long mPrimaryKey;
	private String FLEETID = "0";
	private String APIKEY = "";
	private dbHandle db;

	@Override
	protected void onPostExecute(String result) {
	}

	public WorkPost(Context context, JSONObject jobj, long primarykey) {
		mContext = context;
		mPrimaryKey = primarykey;
		mDriveObj = jobj;
	}

	@Override
	protected String doInBackground(String... params) {
		AppSettings settings = new AppSettings(mContext, "SyrazoAjokki");
		db = dbHandle.getInstance(mContext);
		new DeviceID(mContext);
		DeviceID.getID();
		FLEETID = settings.getDbDefStr("fleetid", "0");
		APIKEY = settings.getDbDefStr("fleetkey", "");

		if (FLEETID.equals("0"))
			return "NOK";
		try {
			// Changes the caller's JSONObject in place, so after this task runs the caller's
			// object has fleetid and no id.
			mDriveObj.put("fleetid", FLEETID);
			mDriveObj.remove("id");
		} catch (Exception e) {
		}
		MyLog.d("POST:" + mDriveObj.toString());
		String dbUrl = settings.getDbDefStr("fleeturl",
				"https://app.fleetbase.example/");
		// Joined without a separator, so fleeturl needs a trailing "/".
		String strWorkPost = dbUrl + "works/create";
		// Returns the text of postData's empty object, because the reply arrives later on the
		// request queue.
		return postData(strWorkPost, mDriveObj).toString();

	}

	private void handleResult(JSONObject jsonObject) {
		MyLog.d("JSON:" + jsonObject.toString());

		try {
			// Only the message "DriveAdded" is logged as done, and a missing message key is
			// caught.
			if (jsonObject.getString("message").contentEquals("DriveAdded")) {
				MyLog.d("WORKPOST", "START SAVE DONE");
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	public JSONObject postData(String postURL, JSONObject json) {
		RequestQueue queue = QuerySingleton.getInstance(mContext).getRequestQueue();
		final JSONObject retobj = new JSONObject();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
				postURL, json, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							MyLog.d("RESULT:" + response.toString());

							// Other result codes, or a missing result field, are only logged.
							if (response.getInt("result") == 202) {
								handleResult(response);
							}
							response.getInt("result");

						} catch (Exception ex) {

							MyLog.d("ERROR:" + ex.toString());

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("WORKPOST", error.toString());
					}
				}) {
			@Override
			public Map getHeaders() {
				HashMap headers = new HashMap();
				headers.put("Content-Type", "application/json");

				headers.put("Authorization", APIKEY);
				return headers;
			}
		};
		queue.add(jsObjRequest);
		return retobj;
	}

}
