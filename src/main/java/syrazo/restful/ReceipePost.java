/*
 * Builds a receipt payload from a JSON string, sends it to the receipt endpoint from an AsyncTask
 * background thread, and keeps a local copy until the server accepts it. doInBackground adds the
 * fleet id, VAT id, the driver's cloud number and identity id, the vehicle id, the merchant code,
 * the payment status and the payment type. It stores the row under the receipt number and then
 * queues the POST. The Authorization header is the MD5 hex of a Base64 SHA-1 of the app's signing
 * certificate, computed once in the constructor. A reply whose result is 200 deletes the stored
 * row, so receipts that were not accepted stay in the local store.
 */
package syrazo.restful;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import syrazo.utils.MyLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import users.models.Users;

public class ReceipePost extends AsyncTask<String, Void, String> {

	private String json;
	private final Context mContext;
	private String receipe_no;
	private String FLEETID = "0";
	private String VATID = "";
	private String payment_type = " ";
	private String mMerchant_code = "";
	private String mSha;
	private Boolean debug;
	private String mStatus;

	public ReceipePost(Context context, String s, String receipe_no2,
			String Token, String merchant_code, boolean debug,
			String payment_type) {
		mContext = context;
		json = s;
		// getSha reads mContext, so this line must stay after the context is assigned.
		mSha = getSha();
		receipe_no = receipe_no2;
		this.debug = debug;
		this.payment_type = payment_type;
		mMerchant_code = merchant_code;
		mStatus = Token;
	}

	// Base64 SHA-1 of the app's signing certificate
	private String getSha() {

		// Stays empty if the package lookup or the digest fails, and the Authorization header is
		// then derived from an empty string.
		String sig = "";
		try {
			PackageInfo info;
			String pkg = mContext.getPackageName();
			// The current package name picks which package's signatures are read; any name not
			// matched here falls through to the last branch.
			if (pkg.contentEquals("com.syrazo.trippilite"))
				info = mContext.getPackageManager().getPackageInfo(
						"com.syrazo.trippilite", PackageManager.GET_SIGNATURES);
			else if (pkg.contentEquals("com.syrazo.trippipro"))
				info = mContext.getPackageManager().getPackageInfo(
						"com.syrazo.trippipro", PackageManager.GET_SIGNATURES);
			else if (pkg.contentEquals("com.ewooks.taximeter"))
				info = mContext.getPackageManager().getPackageInfo(
						"com.ewooks.taximeter", PackageManager.GET_SIGNATURES);
			else
				info = mContext.getPackageManager().getPackageInfo(
						"com.syrazo.trippi.ajokki", PackageManager.GET_SIGNATURES);
			// sig is overwritten on each pass, so when there are several signatures only the last
			// one's digest is returned.
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA1");
				md.update(signature.toByteArray());
				// Flag 0 is Base64.DEFAULT, which ends the text with a newline; that newline is
				// part of what md5 later hashes.
				sig = new String(Base64.encode(md.digest(), 0));
			}
		} catch (PackageManager.NameNotFoundException e) {

			Log.e("name not found", e.toString());
		} catch (NoSuchAlgorithmException e) {

			Log.e("no such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("exception", e.toString());
		}
		return sig;
	}

	@Override
	protected String doInBackground(String... params) {
		JSONObject obj = new JSONObject();
		String results = "";
		String DRIVERID = "";
		
		try {
			AppSettings settings = new AppSettings(mContext, "SyrazoAjokki");
			FLEETID = settings.getDbDefStr("fleetid", "0");
			VATID = settings.getDbDefStr("vatid", "");
			Log.e("TransactionPost",
					settings.getDbDefStr("taxidriver", "admin"));
			Log.e("TransactionPost", "--------");
			Log.e("TransactionPost", json);
			Log.e("TransactionPost", "--------");
			// Input of three characters or fewer, such as "{}" (length 2), returns "NOK" and
			// nothing is stored or posted.
			if (json.length() > 3) {
				Log.e("TransactionPost", "JSON");
				obj = new JSONObject();
				JSONObject jobj = new JSONObject(json);

				try {
					jobj.put("fleetid", FLEETID);

				} catch (Exception e) {
				}
				try {
					// If the lookup throws, DRIVERID stays "" and that empty value is sent as
					// drivernum.
					DRIVERID = new Users(mContext).getUserCloudId(jobj
							.get("driverId").toString());
					Log.e("TransactionPost", "DRIVER ID:" + DRIVERID + " "
							+ jobj.get("driverId").toString());
				} catch (Exception e) {
					Log.e("TransactionPost", e.toString());
				}
				Users db1= new Users(mContext);
				// Only JSONException is caught here. Any other failure from the identity lookup
				// jumps to the outer catch, which skips the store and the post.
				try {
					String identid;

					MyLog.d("DIVERID:" + jobj.get("driverId").toString());
					identid = db1.userIdentId(jobj.get("driverId").toString());
					jobj.put("ssn", identid);

					MyLog.d("identid:" + identid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					jobj.put("vechileid",
							settings.getDbDefStr("vechileid", "-"));
	
				} catch (Exception e) {
					// Fallback if reading the setting throws, so vechileid is always present.
					jobj.put("vechileid", "-");
				}
				try {
					jobj.put("vatid", VATID);
					jobj.put("drivernum", DRIVERID);
					jobj.put("merchant_code", mMerchant_code);
					jobj.put("payment_status", mStatus);
				} catch (Exception e) {
					Log.e("TransactionPost", "e2:" + e.toString());
				}

				obj.put("Result", jobj);
				// This is added after jobj is wrapped, but obj holds the same jobj instance. Both
				// results and the posted body therefore contain type.
				jobj.put("type", payment_type);
				String postURL = settings.getDbDefStr("receipthost", "https://app.ridemeter.example") + "/api/v3.1/drivers/receipe.php";
				// Stored before the post, so the reply's delete finds the row.
				try {
					// An insert failure is ignored and the post still goes out. In that case a 200
					// reply finds no row to delete.
					dbHandle.getInstance(mContext).insertTransaction(jobj,
							receipe_no, false);
				} catch (Exception e) {
				}
				// Only queues the request and returns at once. The delete happens later in the
				// response callback, so results does not depend on the server's answer.
				postData(postURL, jobj);
				results = obj.toString();
			} else {
				results = "NOK";
			}

		} catch (Exception e) {
			Log.e("TransactionPost", "JSON ERROR:" + e.toString());
			// Returns the exception's localized message as the task result, which can be null.
			return e.getLocalizedMessage();

		}
		Log.e("TransactionPost", results);
		return results;
	}

	/**
	 * Produces lowercase hex with two digits per byte. For example, byte 0x0A gives "a", which is
	 * padded to "0a". The result is 32 characters, or "" if MD5 is unavailable. The input bytes
	 * use the platform default charset.
	 */
	private static String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public JSONObject postData(String postURL, JSONObject json) {
		RequestQueue queue = QuerySingleton.getInstance(mContext).getRequestQueue();
		final JSONObject retobj = new JSONObject();
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
				postURL, json, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply without an integer "result" throws inside getInt, and the
							// exception is logged. Any code other than 200 leaves the stored row
							// in place.
							if (response.getInt("result") == 200) {
								dbHandle db=dbHandle.getInstance(mContext);
								db.deleteTransaction(receipe_no);
							}
						} catch (Exception ex) {
							Log.e("TransactionPost", "ERROR:" + ex.toString());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("TransactionPost", error.toString());
					}
				}) {
			@Override
			public Map getHeaders() {
				HashMap headers = new HashMap();
				headers.put("Content-Type", "application/json");
				// Hashed from the signature digest captured in the constructor, not recomputed per
				// request.
				headers.put("Authorization", md5(mSha));
				return headers;
			}
		};
		queue.add(jsObjRequest);
		// The callbacks never fill this object, so callers always get an empty JSONObject.
		return retobj;
	}

}
