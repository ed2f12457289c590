/*
 * Builds a transaction summary from a trip JSON object and POSTs it to the fleet server's
 * transactions/create endpoint, with the fleet key as the Authorization header. doInBackground
 * reads fleet settings, looks up the driver's identity id and cloud number, and copies selected
 * trip fields. It also adds a gzip+Base64 copy of the whole trip. If no fleet id is configured, it
 * returns "NOK" without posting. A reply with result 202 goes to handleResult, which only logs.
 */
package syrazo.restful;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.util.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import users.models.Users;

public class TransactionPost extends AsyncTask<String, Void, String> {

	private Context mContext;

	private JSONObject mDriveObj;
	private long mPrimaryKey;
	private String FLEETID = "0";
	private String APIKEY = "";
	private String VATID = "";
	private dbHandle db;

	@Override
	protected void onPostExecute(String result) {
	}

	public TransactionPost(Context context, JSONObject jobj, long primarykey) {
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
		VATID = settings.getDbDefStr("vatid", "");
		String smsphone = settings.getDbDefStr("smsphone", "");
		String merchantid = settings.getDbDefStr("merchantid", "");
		String ssn = "";
		// If driverId is missing, the JSONException is caught and ssn is sent as "".
		try {
			Users usr = new Users(mContext);
			MyLog.d("FIND FOR:" + mDriveObj.get("driverId").toString());
			ssn = usr.userIdentId(mDriveObj.get("driverId").toString());
			MyLog.d("FOUND:" + ssn);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The fleet check runs after the identity lookup, so that lookup happens even when the
		// task returns "NOK".
		if (FLEETID.equals("0"))
			return "NOK";

		JSONObject obj = new JSONObject();
		String DRIVERID = "";
		try {
			DRIVERID = new Users(mContext).getUserCloudId(mDriveObj
					.get("driverId").toString());
		} catch (Exception e3) {
		}
		// All these puts share one try, so the first missing trip key stops the copying. For
		// example, if "vat" is absent, vatfromprice, json, vatid, drivernum, phone, type and
		// fleetid are all left out, yet the post still proceeds.
		try {
			obj.put("receipe_no", mDriveObj.get("receipe_no"));
			obj.put("deviceid", mDriveObj.get("deviceId"));
			obj.put("driverId", mDriveObj.get("driverId"));
			obj.put("ssn", ssn);
			obj.put("totalprice", mDriveObj.get("TotalPrice"));
			obj.put("date", mDriveObj.get("end_date"));
			obj.put("payment_state", mDriveObj.get("payment_status"));
			obj.put("comppany", mDriveObj.get("comppany"));
			obj.put("tax", mDriveObj.get("line5"));
			obj.put("vat", mDriveObj.get("vat"));
			obj.put("vatfromprice", mDriveObj.get("vatfromprice"));
			// The whole trip object travels compressed alongside the extracted fields.
			obj.put("json", compressString(mDriveObj.toString()));
			obj.put("vatid", VATID);
			obj.put("drivernum", DRIVERID);
			obj.put("phone", smsphone);
			// type is optional, and its absence does not abort the remaining puts.
			try {
				obj.put("type", mDriveObj.get("type"));
			} catch (Exception e1) {
			}
			obj.put("fleetid", FLEETID);
		} catch (Exception e2) {
			Log.e("TransactionPost", e2.toString());
		}
		// The trip's own merchant_code takes precedence. The merchantid setting is used only when
		// the trip lacks that key.
		try {
			obj.put("merchant_code", mDriveObj.get("merchant_code"));
		} catch (Exception e1) {
			try {
				obj.put("merchant_code", merchantid);
			} catch (Exception e) {
			}
		}

		MyLog.d("POST:" + mDriveObj.toString());
		MyLog.d("POST:" + obj.toString());
		// The base URL is joined with no separator, so a configured fleeturl must end with "/" as
		// the default does.
		String dbUrl = settings.getDbDefStr("fleeturl",
				"https://app.fleetbase.example/");
		MyLog.d(dbUrl + " POST TRANSACTION:" + obj.toString());
		String strActionPost = dbUrl + "transactions/create";
		// The request runs asynchronously, so the task returns the text of postData's empty object
		// rather than the server reply.
		return postData(strActionPost, obj).toString();

	}

	// Gzip the text and return it Base64 encoded
	private static String compressString(String srcTxt) throws IOException {
		ByteArrayOutputStream rstBao = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(rstBao);
		zos.write(srcTxt.getBytes());
		IOUtils.closeQuietly(zos);
		byte[] bytes = rstBao.toByteArray();

		// DEFAULT wraps lines at 76 characters and appends a newline, so the json field contains
		// line breaks.
		return Base64.encodeToString(bytes, Base64.DEFAULT);

	}

	/**
	 * Logs completion only when message equals "transactionAdded". A missing message key is caught
	 * and printed.
	 */
	private void handleResult(JSONObject jsonObject) {
		MyLog.d("JSON:" + jsonObject.toString());

		try {
			if (jsonObject.getString("message").contentEquals(
					"transactionAdded")) {
				MyLog.d("RECEIPE", "START SAVE DONE");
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

							MyLog.d("RESULT:" + response.toString());

							// Only result 202 reaches handleResult. Any other code is just logged
							// above.
							if (response.getInt("result") == 202) {
								handleResult(response);
							}
							response.getInt("result");

						} catch (Exception ex) {

							MyLog.d("TransactionPost ERROR:" + ex.toString());

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("RECEIPE", "VolleyError:" + error.toString());
					}
				}) {
			@Override
			public Map getHeaders() {
				HashMap headers = new HashMap();
				headers.put("Content-Type", "application/json");

				// APIKEY is set in doInBackground before postData runs, and Volley builds headers
				// when it sends the request.
				headers.put("Authorization", APIKEY);
				return headers;
			}
		};
		queue.add(jsObjRequest);
		return retobj;
	}

}
