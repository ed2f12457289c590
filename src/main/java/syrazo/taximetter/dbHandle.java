/*
 * Keeps the app's local SQLite store of taxi trips, work shifts, users, messages and a queue of
 * payment transactions, and maps rows to and from the app's model objects. One shared handle comes
 * from getInstance. The data methods open the database through the SQLiteOpenHelper getters, build
 * ContentValues or SQL text from the column-name constants, and return row ids, counts or freshly
 * built lists. onCreate builds all five tables at the current schema, while onUpgrade brings an
 * older file forward step by step with CREATE and ALTER statements. Trip rows are written through
 * saveData or addNew, which both go through addTrip, and are later patched by update methods that
 * match on the trip's _id.
 */
package syrazo.taximetter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import syrazo.taximessage.message.Message;
import syrazo.utils.MyLog;
import syrazo.utils.helpperUtils;
import syrazo.worktime.models.Statics;
import syrazo.worktime.models.Works;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import users.models.User;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate the first time the file is opened and
 * onUpgrade when the stored version is lower than DATABASE_VERSION; both run inside the first
 * getWritableDatabase or getReadableDatabase call, not in the constructor.
 */
public class dbHandle extends SQLiteOpenHelper {

	/**
	 * Used only to build AppSettings in saveData and addNew; getInstance passes the application
	 * context, but direct constructor callers store whatever context they hand in.
	 */
	private final Context mContext;
	/**
	 * Set on the first getInstance call and returned unchanged by every later call.
	 */
	private static dbHandle mInstance = null;

	// Database Version
	private static final int DATABASE_VERSION = 33;

	// Database Name
	private static final String DATABASE_NAME = "syrazoAjokki";

	/**
	 * Builds the handle from the caller's application context on first use and returns the same
	 * object afterwards, so the cached handle does not keep an Activity or other short-lived
	 * context alive.
	 */
	public static dbHandle getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new dbHandle(c.getApplicationContext());
		}

		return mInstance;
	}

	/**
	 * Public as well, so code calling it directly gets a separate helper on the same file rather
	 * than the shared one; constructing it does not open the database.
	 */
	public dbHandle(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
		MyLog.d("DataBase", "Create handle");
		this.mContext = c;
	}

	// Table Names
	private static final String TABLE_TRIPS = "mytrips";
	/**
	 * These table names, and the column strings below, are the names stored in existing database
	 * files; changing a value makes queries miss the old table or column unless onUpgrade migrates
	 * it.
	 */
	private static final String TABLE_WORKDATA = "workdata";
	private static final String TABLE_USERS = "users";
	private static final String TABLE_MESSAGES = "messages";
	private static final String TABLE_TRANSACTIONS = "transactions";

	// Column names
	private static final String KEY_ID = "_id";
	/**
	 * Every trip column here is also listed in CREATE_TABLE_TODO, so a fresh install gets them all
	 * without running the ALTER steps in onUpgrade.
	 */
	private static final String KEY_DATE = "date";
	private static final String KEY_DISTANCE = "distance";
	private static final String KEY_TIME = "time";
	private static final String KEY_FARE = "fare";
	private static final String KEY_AVGSPEED = "avgspeed";
	private static final String KEY_DESC = "description";
	private static final String KEY_AVGMPG = "avgmpg";
	private static final String KEY_TBETWEEN = "tbetween";
	private static final String KEY_WORKDRIVE = "workdrive";
	private static final String KEY_STARTODO = "startodo";
	private static final String KEY_ENDODO = "endodo";
	private static final String KEY_DUID = "duid";

	private static final String KEY_STARTADDR = "startaddr";
	private static final String KEY_ENDADDR = "endaddr";
	private static final String KEY_ROUTE = "fullroute";
	private static final String KEY_STARTDATE = "startdate";
	private static final String KEY_ENDDATE = "enddate";
	private static final String KEY_TIMEINSEC = "totaltimesec";
	private static final String KEY_STARTGPS = "startgps";
	private static final String KEY_ENDGPS = "endgps";

	private static final String KEY_JSONDATA = "jsondata";
	private static final String KEY_STAGEDATA = "stagedata";
	private static final String KEY_WORKID = "workid";

	/**
	 * The stored column name is receipe; this is where updateReceipt, updateReceiptSumUp and
	 * getReceiptById keep the receipt JSON of a trip.
	 */
	private static final String KEY_RECEIPT = "receipe";
	private static final String KEY_DRIVER = "driver";
	/**
	 * Shared by the trips and work tables; writes store 1 or 0, and reads treat any integer above
	 * zero as true.
	 */
	private static final String KEY_INCLOUD = "incloud";
	private static final String KEY_PAYMENTID = "paymentid";
	private static final String KEY_MERCHANT = "merchantid";
	private static final String KEY_VECHILE = "vechile";

	// Work Table Column names
	private static final String KEY_W_ID = "id";
	/**
	 * The work table's key column is id rather than _id, so deletes and updates on workdata match
	 * KEY_W_ID.
	 */
	private static final String KEY_W_WORKID = "workid";
	private static final String KEY_W_DATE = "date";
	private static final String KEY_W_STARTTIME = "starttime";
	private static final String KEY_W_ENDTIME = "endtime";
	private static final String KEY_W_DESC = "desc";
	private static final String KEY_W_OVERWORK = "overwork";
	/**
	 * The column has a CURRENT_TIMESTAMP default, but addNewWork and updateItemById always put the
	 * model's value, so a null from the model is stored as NULL instead of the default.
	 */
	private static final String KEY_W_CREATED_AT = "crated_at";
	private static final String KEY_W_SALDO = "saldo";
	private static final String KEY_W_HOURS = "hours";
	private static final String KEY_W_COSTPALCE = "costpalce";
	private static final String KEY_W_USER = "user";
	private static final String KEY_W_STARTODO = "startodo";
	private static final String KEY_W_ENDODO = "endodo";
	private static final String KEY_W_DAYALLOWANCE = "dayallowance";
	private static final String KEY_W_DBUNIQUEID = "uniqueid";
	private static final String KEY_W_STATICJSON = "staticjson";

	// USER COLUMS

	private static final String KEY_U_USER = "user";
	private static final String KEY_U_CREATED_AT = "crated_at";
	private static final String KEY_U_USERNAME = "name";
	/**
	 * Written from User.getPassword() and passed back as the fourth User constructor argument when
	 * users are read.
	 */
	private static final String KEY_U_PIN = "pin";
	private static final String KEY_U_STATICJSON = "staticjson";
	private static final String KEY_U_ROLE = "role";
	private static final String KEY_U_FULLNAME = "fullname";
	private static final String KEY_U_CLOUD = "cloud";
	/**
	 * NULL values read back as "-" in GetUsers and GetUserByUsername.
	 */
	private static final String KEY_U_CLOUD_IDENT = "identid";

	// MESSAGES
	private static final String KEY_M_CREATED_AT = "crated_at";
	/**
	 * insertMessage always writes the same fixed sender string and an empty receiver; getMessages
	 * reads both but builds each Message from text, date and id.
	 */
	private static final String KEY_M_SENDER = "sender";
	private static final String KEY_M_RECEIVER = "receiver";
	private static final String KEY_M_TEXT = "message";

	// Transactions
	private static final String KEY_TS_CREATED_AT = "timestamp";
	/**
	 * Declared NOT NULL UNIQUE in CREATE_TABLE_TRANSACTIONS, so at most one queued transaction
	 * exists per receipt id and deleteTransaction removes it by that id.
	 */
	private static final String KEY_TS_rECEIPT_ID = "receiptid";
	private static final String KEY_TS_OBJ = "obj";
	private static final String KEY_TS_INCLOUD = "incloud";

	// Table Create Statements
	// Trips table create statement
	private static final String CREATE_TABLE_TODO = "CREATE TABLE " + TABLE_TRIPS + "( " + KEY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_DATE + " TEXT, " + KEY_DISTANCE + " TEXT, " + KEY_TIME + " TEXT, " + KEY_FARE
			+ " TEXT, " + KEY_AVGSPEED + " TEXT, " + KEY_DESC + " TEXT, " + KEY_AVGMPG + " TEXT, " + KEY_TBETWEEN + " TEXT, " + KEY_WORKDRIVE
			+ " TEXT, " + KEY_STARTODO + " TEXT, " + KEY_ENDODO + " TEXT, " + KEY_DUID + " TEXT," + KEY_STARTADDR + " TEXT, " + KEY_ENDADDR
			+ " TEXT, " + KEY_ROUTE + " TEXT, " + KEY_STARTDATE + " TEXT, " + KEY_ENDDATE + " TEXT, " + KEY_TIMEINSEC + " TEXT, " + KEY_STARTGPS
			+ " TEXT, " + KEY_ENDGPS + " TEXT, " + KEY_JSONDATA + " TEXT, " + KEY_STAGEDATA + " TEXT, " + KEY_WORKID + " TEXT, " + KEY_RECEIPT + " TEXT, " + KEY_DRIVER + " TEXT, "
			+ KEY_INCLOUD + " BOOLEAN, " + KEY_PAYMENTID + " TEXT, " + KEY_MERCHANT + " TEXT, " + KEY_VECHILE+ " TEXT);";

	// Work data table create statement
	private static final String CREATE_TABLE_TODO2 = "CREATE TABLE " + TABLE_WORKDATA + " (" + KEY_W_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_W_WORKID + " TEXT, "
			+ KEY_W_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP," + KEY_W_DATE + " DATETIME, " + KEY_W_STARTTIME + " DATETIME, " + KEY_W_ENDTIME + " DATETIME, " + KEY_W_DESC + " TEXT, "
			+ KEY_W_OVERWORK + " TEXT, " + KEY_W_SALDO + " FLOAT, " + KEY_W_HOURS + " FLOAT, " + KEY_W_COSTPALCE + " TEXT, " + KEY_W_USER + " TEXT, " + KEY_W_STARTODO + " INT, " + KEY_W_ENDODO
			+ " INT, " + KEY_W_DAYALLOWANCE + " TEXT, " + KEY_W_DBUNIQUEID + " TEXT," + KEY_W_STATICJSON + " TEXT," + KEY_INCLOUD + " BOOLEAN" + ")";

	// Users table create statement
	private static final String CREATE_TABLE_TODO3 = "CREATE TABLE " + TABLE_USERS + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_U_USER + " TEXT, " + KEY_U_CREATED_AT
			+ " DATETIME DEFAULT CURRENT_TIMESTAMP," + KEY_U_USERNAME + " TEXT, " + KEY_U_PIN + " TEXT, " + KEY_U_STATICJSON + " TEXT, " + KEY_U_ROLE + " TEXT, " + KEY_U_FULLNAME + " TEXT, "
			+ KEY_U_CLOUD + " BOOLEAN, " + KEY_U_CLOUD_IDENT + " TEXT)";

	// Messages table create statement
	private static final String CREATE_TABLE_TODO4 = "CREATE TABLE " + TABLE_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_M_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
			+ KEY_M_SENDER + " TEXT, " + KEY_M_RECEIVER + " TEXT, " + KEY_M_TEXT + " TEXT)";


	// Transactions queue table
	private static final String CREATE_TABLE_TRANSACTIONS = "CREATE TABLE " + TABLE_TRANSACTIONS + " (" + KEY_ID +
		" INTEGER PRIMARY KEY AUTOINCREMENT," +
		KEY_TS_CREATED_AT + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
		KEY_TS_rECEIPT_ID + " TEXT NOT NULL UNIQUE, " +
		KEY_TS_OBJ + " TEXT, " +
		KEY_TS_INCLOUD + " BOOLEAN" +
		")";

	/**
	 * Runs only for a database with no schema yet; it creates all five tables with every current
	 * column, so none of the onUpgrade steps apply to a fresh install. A new column has to be
	 * added both to the matching CREATE string and as a new onUpgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// creating required tables
		db.execSQL(CREATE_TABLE_TODO);
		db.execSQL(CREATE_TABLE_TODO2);
		db.execSQL(CREATE_TABLE_TODO3);
		db.execSQL(CREATE_TABLE_TODO4);
		db.execSQL(CREATE_TABLE_TRANSACTIONS);
		MyLog.d("Database", "OnCreate");

	}

	/**
	 * Each block runs when the stored version is below its threshold, so one call replays every
	 * step from oldVersion up to 33. Missing tables are created first with their full current
	 * column lists, which means the later ALTERs on the work and users tables can hit columns that
	 * already exist; those run inside try blocks that log and continue. Example, oldVersion 29:
	 * messages (<30) and transactions (<31) are created, then merchantid and paymentid (<32) and
	 * vechile (<33) are added to mytrips.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.d("Database", "Upgrade call!");
		MyLog.d("Database", "Upgrading database, this will drop tables and recreate.");

		// Only oldVersion drives the choice of steps; newVersion is not consulted anywhere in this
		// method.
		if (oldVersion < 14) {
			db.execSQL(CREATE_TABLE_TODO2);
		}

		if (oldVersion < 19) {
			db.execSQL(CREATE_TABLE_TODO3);
		}

		if (oldVersion < 30) {
			db.execSQL(CREATE_TABLE_TODO4);
		}
		if(oldVersion < 31) {
			db.execSQL(CREATE_TABLE_TRANSACTIONS);
		}

		// NEW COLUMNS BY NEW VERSION NOT CREATED ON UPDATE BUT NEED DB UPDATE
		if (oldVersion < 8) {
			// The mytrips ALTERs up to the version 16 step are not wrapped in try, so an SQL error
			// there leaves onUpgrade by exception; the helper's surrounding transaction then rolls
			// back and the stored version is not raised.
			MyLog.d("Database", "UPDATE 8");

			MyLog.d("Database", "Add odometer columns");


			// Existing trip rows receive '0' for both odometer columns through the DEFAULT clause,
			// whereas CREATE_TABLE_TODO declares these columns with no default.
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_STARTODO + " TEXT DEFAULT '0'");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_ENDODO + " TEXT DEFAULT '0'");

		}

		if (oldVersion < 9) {
			MyLog.d("Database", "UPDATE 9");

			MyLog.d("Database", "Add duid");

			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_DUID + " TEXT DEFAULT '0'");

		}

		if (oldVersion < 10) {
			MyLog.d("Database", "UPDATE 10");

			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_STARTADDR + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_ENDADDR + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_ROUTE + " TEXT");

		}

		if (oldVersion < 11) {
			MyLog.d("Database", "UPDATE 11");

			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_STARTDATE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_ENDDATE + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_TIMEINSEC + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_STARTGPS + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_ENDGPS + " TEXT");

		}

		if (oldVersion < 12) {
			MyLog.d("Database", "UPDATE 12");

			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_JSONDATA + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_STAGEDATA + " TEXT");
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_WORKID + " TEXT");

		}

		if (oldVersion < 13) {
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_RECEIPT + " TEXT");
		}

		if (oldVersion < 16) {
			db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_DRIVER + " TEXT");
		}

		// WORK DATA
		if (oldVersion < 17) {
			// With oldVersion 13 the workdata table was just created above with a user column, so
			// this ALTER fails and the catch swallows it; only a workdata table that existed
			// before this step gains the column here.
			try {
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_USER + " TEXT");

			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
			}
		}

		// WORK DATA
		if (oldVersion < 20) {
			// A failure on the first ALTER skips the other two in the same try, so the remaining
			// columns are added only when startodo was still missing.
			try {
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_STARTODO + " INT");
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_ENDODO + " INT");
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_DAYALLOWANCE + " TEXT");

			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
			}
		}
		if (oldVersion < 22) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_DBUNIQUEID + " TEXT");

			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
			}
		}

		if (oldVersion < 23) {
			try {
				// Trip rows existing at this point get NULL in incloud; getAllTracks reads NULL as
				// 0, so such trips load as not in the cloud.
				db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_INCLOUD + " BOOLEAN");

			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
			}
		}

		if (oldVersion < 25) {

			try {
				Log.e("ALTERTABLE", "UPDATE1");
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_W_STATICJSON + " TEXT");
			} catch (Exception ee) {
				Log.e("ALTERTABLE", ee.toString());
			}
		}

		// Kept as a separate try from the staticjson step, so a failure adding staticjson does not
		// stop incloud from being added to workdata.
		if (oldVersion < 25) {
			try {
				Log.e("ALTERTABLE", "UPDATE2");
				db.execSQL("ALTER TABLE " + TABLE_WORKDATA + " ADD COLUMN " + KEY_INCLOUD + " BOOLEAN");
			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
				Log.e("ALTERTABLE", ee.toString());
			}
		}
		// User rows existing at this point get NULL for cloud, which GetUsers reads as false and
		// deleteAllCloudUsers does not match.
		if (oldVersion < 26) {
			try {
				Log.e("ALTERTABLE", "UPDATE USER CLOUD");
				db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + KEY_U_CLOUD + " BOOLEAN");
			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
				Log.e("ALTERTABLE", ee.toString());
			}
		}

		if (oldVersion < 27) {
			try {
				Log.e("ALTERTABLE", "UPDATE USER FULLNAME");
				db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + KEY_U_FULLNAME + " TEXT");
			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
				Log.e("ALTERTABLE", ee.toString());
			}
		}
		if (oldVersion < 28) {
			try {
				Log.e("ALTERTABLE", "UP IDENT");
				db.execSQL("ALTER TABLE " + TABLE_USERS + " ADD COLUMN " + KEY_U_CLOUD_IDENT + " TEXT");
			} catch (Exception ee) {
				// FAILED NO COLUMNS JET
				Log.e("ALTERTABLE", ee.toString());
			}
		}
		// merchantid and paymentid share one try: if adding merchantid fails, paymentid is not
		// attempted.
		if(oldVersion < 32) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_MERCHANT + " TEXT");
				db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_PAYMENTID + " TEXT");
			} catch (Exception ee) {
				Log.e("Database", ee.toString());
			}
		}

		// A further schema change needs a higher DATABASE_VERSION, another block keyed on the new
		// number here, and the column in the matching CREATE string.
		if(oldVersion < 33) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_TRIPS + " ADD COLUMN " + KEY_VECHILE + " TEXT");
			} catch (Exception ee) {
				Log.e("Database", ee.toString());
			}
		}



	}

	// Store JSON data for the trip with the given id
	public int setJsonData(String data, String pjson) {

		// The first bound value becomes jsondata and the second is matched against _id, so the
		// trip id travels in data and the JSON in pjson; the method always returns 0 and reports
		// nothing when no row matches.
		String selectQuery = "UPDATE " + TABLE_TRIPS + " SET " + KEY_JSONDATA + "=? WHERE " + KEY_ID + "=?";

		// String.valueOf turns a null argument into the text null, which is then stored as the
		// JSON or compared against _id.
		this.getWritableDatabase().execSQL(selectQuery, new Object[] { String.valueOf(pjson), String.valueOf(data) });

		return 0;
	}

	/**
	 * Overwrites the editable fields of the trip whose _id equals id: date, description, odometer
	 * readings, distance, fare, average, times, mode, work id and vehicle. It always returns 0 and
	 * only logs exceptions, so callers cannot tell whether a row changed.
	 */
	public int addDescription(String id, String desc, String startOdoVal, String endOdoVal, String dist, String fareval, String mpgval, String startdate, String enddate, String tbetweenval,
			String tripsec, String timeval, String speed, String mode, String workid, String justDate, String createDate, String date, String vechile ) {

		ContentValues values = new ContentValues();
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			values.put(KEY_DATE, date);
			values.put(KEY_DESC, desc);
			values.put(KEY_STARTODO, startOdoVal);
			values.put(KEY_ENDODO, endOdoVal);
			values.put(KEY_DISTANCE, dist);
			values.put(KEY_FARE, fareval);
			values.put(KEY_AVGMPG, mpgval);
			values.put(KEY_TBETWEEN, tbetweenval);
			values.put(KEY_STARTDATE, startdate);
			values.put(KEY_TIMEINSEC, tripsec);
			values.put(KEY_TIME, timeval);
			values.put(KEY_AVGSPEED, speed);
			values.put(KEY_WORKDRIVE, mode);
			values.put(KEY_ENDDATE, enddate);
			values.put(KEY_WORKID, workid);
			values.put(KEY_VECHILE, vechile);

			Log.e("HISTORY", "START UPDATE add desc" + id);

			// The id is bound as text; because _id is an INTEGER column, SQLite converts the text
			// to a number before comparing, so "5" matches row 5.
			int result = db.update(TABLE_TRIPS, values, KEY_ID + "=?", new String[] { String.valueOf(id) });
			// Closes the helper's connection; the next getWritableDatabase or getReadableDatabase
			// call reopens it.
			db.close();

		} catch (Exception e) {
			Log.e("HISTORY", "Error:" + (e.toString()));

		}

		return 0;

	}

	/**
	 * Replaces the receipt JSON and fare of one trip, with the id written into the WHERE text; it
	 * returns 0 whether or not a row was updated.
	 */
	public int updateReceipt(long id, String receipe2, String fare) {

		ContentValues values = new ContentValues();
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			values.put(KEY_RECEIPT, receipe2);
			values.put(KEY_FARE, fare);
			Log.e("RECEIPE", "START UPDATE update" + id);
			Log.e("RECEIPE", "START UPDATE update" + receipe2);

			int result = db.update(TABLE_TRIPS, values, KEY_ID + "=" + id, null);
			db.close();

		} catch (Exception e) {
			Log.e("RECEIPE", "Error update receipe:" + (e.toString()));

		}

		return 0;

	}

	/**
	 * Unlike updateReceipt it returns the number of rows updated, so 0 means no trip had that id
	 * or the update threw; updateReceiptWithIdsAndDatabase relies on that count.
	 */
	public int updateReceiptSumUp(long id, String jsonData, String payment_code, String merchant_code) {

		ContentValues values = new ContentValues();
		try {

			SQLiteDatabase db = this.getWritableDatabase();

			values.put(KEY_RECEIPT, jsonData);
			values.put(KEY_PAYMENTID, payment_code);
			values.put(KEY_MERCHANT, merchant_code);
			Log.e("SumUp", "START UPDATE update" + id);
			Log.e("SumUp", "START UPDATE update" + jsonData);

			int result = db.update(TABLE_TRIPS, values, KEY_ID + "=" + id, null);
			db.close();

			return result;

		} catch (Exception e) {
			Log.e("SumUp", "Error update receipe:" + (e.toString()));

		}

		return 0;
	}

	/**
	 * Returns null when no trip has the id, when the stored receipt is NULL, when the column is
	 * missing from the cursor or when the query throws.
	 */
	public String getReceiptById(long id) {
		String receipt=null;

		try {
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT " + KEY_RECEIPT + " FROM " + TABLE_TRIPS + " WHERE " + KEY_ID + " = ?";

			Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

			// getColumnIndex yields -1 for a column the cursor does not have, hence the check
			// before reading.
			int index= cursor.getColumnIndex(KEY_RECEIPT);

			if(index>=0) {
				if (cursor.moveToFirst()) {
					String rec=cursor.getString(index);
					receipt = rec;
				}
			}

			cursor.close();
			db.close();


		} catch(Exception e) {
			Log.e("RECEIPE", "Error fetching receipt: " + (e.toString()));
		}


		return receipt;
	}

	/**
	 * Reads the trip's receipt JSON, sets payment_code and merchant_code on it (replacing earlier
	 * values), and writes it back together with the paymentid and merchantid columns. Example: a
	 * stored receipt holding only fare, with ids P and M, becomes an object holding fare,
	 * payment_code P and merchant_code M. Returns the new JSON when a row was updated, the
	 * original text when the update counted 0 rows, and null when no receipt is stored or the text
	 * is not a JSON object.
	 */
	public String updateReceiptWithIdsAndDatabase(long tripId, String paymentId, String merchantId) {
		try {
			String receiptJson = getReceiptById(tripId);




			if (receiptJson != null) {

				JSONObject obj = new JSONObject(receiptJson);


				obj.put("payment_code", paymentId);
				obj.put("merchant_code", merchantId);
				String updatedReceiptJson = obj.toString();
				// getReceiptById has already closed the connection; updateReceiptSumUp reopens it
				// through getWritableDatabase.
				int res  = updateReceiptSumUp(tripId, updatedReceiptJson, paymentId,merchantId);

				if(res != 0) {
					return updatedReceiptJson;
				} else {
					Log.e("SumUp","Error updating receipt in database");
					return receiptJson;
				}
			} else {
				Log.e("SumUp","Error fetching original receipt from database");
				return null;
			}
		} catch (JSONException e) {
			Log.e("SumUp", "Error updating receipt with ids: " + (e.toString()));
			return null;
		}
	}


	/**
	 * Turns a finished trip into a TripRecord and inserts it through addTrip, returning the new
	 * row id, or 0 or -1 when nothing was inserted. The date column gets today as dd.MM.yyyy, the
	 * time-between text joins the given start time with the current HH:mm, and distance and
	 * average speed get unit suffixes chosen by AppSettings.isMetric. av_speed and tripsec feed
	 * only the speed calculation; the stored time and duration come from the string arguments.
	 */
	public long saveData(String date, double av_speed, int tripsec, double dfare, String distance, String time, String fare, String descr, String mode, String start_odo, String end_odo, String duid,
			String startaddr, String endaddr, String route, String startdate, String enddate, String tripsec_s, String startgps, String endgps, String stagedata, String jsondata, String receipe,
			String drivername, String workid, boolean incloud, String vechile) {

		MyLog.d("Database", "saveData II");

		// DateTime
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		String today = df.format(new Date());

		// Calculate time between
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

		String starttime = date;

		String s = sdf.format(new Date());
		// valid start time?
		if (starttime == null)
			starttime = "00:00";
		if (s == null)
			s = "00:00";

		// Example: date "08:15" saved at 09:40 gives "08:15-09:40"; a null date gives
		// "00:00-09:40".
		String timebetween = starttime + "-" + s;

		MyLog.d("SAVEDATA", av_speed + ":t " + tripsec);

		// av_speed is multiplied by 1000 and divided by the trip seconds, and the quotient goes
		// through helpperUtils.mpSecTokmh. Example: av_speed 3 with tripsec 600 gives 3000 / 600 =
		// 5.0 before conversion. A tripsec or av_speed of zero or below leaves avg at 0, and the
		// Infinite/NaN check keeps a bad quotient from reaching the formatter.
		double avg = 0;

		// Avoid error on divide with 0 tripsec
		if (tripsec > 0) {
			if (av_speed > 0.0) {
				double dvc = (av_speed * 1000) / tripsec;
				MyLog.d("Database", "Avgspeed:" + dvc);
				if (!Double.isInfinite(dvc) && !Double.isNaN(dvc)) {
					avg = helpperUtils.mpSecTokmh(dvc);
					MyLog.d("Database", "Avgspeed 2:" + avg);
				}
			}
		}

		// KM/h
		AppSettings prefs = new AppSettings(mContext, "SyrazoAjokki");

		if (prefs.isMetric()) {

			// Metric: distance gets "km" and speed is formatted with one decimal plus "km/h". %.1f
			// follows the device's default locale, so the decimal separator may be a comma. The
			// average-consumption field is always "0.0".
			TripRecord prow = new TripRecord(today, distance + "km", time, fare, String.format("%.1f", avg) + "km/h",
					descr, "0.0", timebetween, // t between
					mode, start_odo, end_odo, duid, startaddr, endaddr, route, startdate, enddate, tripsec_s, startgps, endgps, jsondata, stagedata, workid, receipe, drivername, incloud, vechile
					);

			return this.addTrip(prow);

		} else {

			// Imperial: distance gets "M" and the computed speed passes through helpperUtils.kmToM
			// before being formatted with one decimal and "mph".
			TripRecord prow = new TripRecord(today, distance + "M", time, fare, String.format("%.1f", helpperUtils.kmToM(avg)) + "mph",
					descr, "0.0", timebetween, mode, start_odo, end_odo, duid, startaddr, endaddr, route, startdate, enddate, tripsec_s, startgps, endgps, jsondata, stagedata,workid
					, receipe, drivername, incloud, vechile);

			return this.addTrip(prow);

		}

	}

	/**
	 * Inserts a manually entered trip through addTrip and returns its row id. Values are stored as
	 * given, without unit suffixes, with empty address, route, GPS and receipt fields and "{}" for
	 * both the JSON and the stage data.
	 */
	public long addNew(String descr, String start_odo, String end_odo, String val_dist, String val_fare, String val_avg, String startdate, String enddate, String timebetween, String tripsec_s,
			String date, String avg_speed, String workmode, String workid, String triptime, String drivername, String duid, boolean incloud, String vechile



			) {

		AppSettings prefs = new AppSettings(mContext, "SyrazoAjokki");

		// Empty fare, distance and average strings become "0.0"; none of the three may be null,
		// since length() is called on each.
		if (val_fare.length() <= 0)
			val_fare = "0.0";

		if (val_dist.length() <= 0)
			val_dist = "0.0";

		if (val_avg.length() <= 0)
			val_avg = "0.0";

		if (prefs.isMetric()) {

			TripRecord prow = new TripRecord(date, val_dist, triptime, val_fare, avg_speed, descr, val_avg, timebetween, workmode, start_odo, end_odo, duid, "", "", "", startdate, enddate, tripsec_s,
					"", "", "{}", "{}", workid,"", drivername, incloud, vechile);

			return this.addTrip(prow);

		} else {

			TripRecord prow = new TripRecord(date, val_dist, triptime, val_fare, avg_speed, descr, val_avg, timebetween, workmode, start_odo, end_odo, duid, "", "", "", startdate, enddate, tripsec_s,
					"", "", "{}", "{}", workid,"", drivername, incloud, vechile);

			return this.addTrip(prow);

		}

	}

	// Insert a trip record
	private long addTrip(TripRecord trip) {
		// row_id stays 0 when an exception stops the method before the insert;
		// SQLiteDatabase.insert itself returns -1 on a constraint or SQL error instead of
		// throwing, so a failed save shows up as 0 or -1.
		long row_id = 0;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put(KEY_DATE, trip.getDate());
			values.put(KEY_DISTANCE, trip.getDistance());
			values.put(KEY_TIME, trip.getTime());
			values.put(KEY_FARE, trip.getFare());
			values.put(KEY_AVGSPEED, trip.getAvgSpeed());
			values.put(KEY_DESC, trip.getDesc());
			values.put(KEY_AVGMPG, trip.getAvgMPG());
			values.put(KEY_TBETWEEN, trip.getTimeBetween());
			values.put(KEY_WORKDRIVE, trip.getDrivingMode());

			values.put(KEY_STARTODO, trip.getStartOdo());
			values.put(KEY_ENDODO, trip.getEndOdo());
			values.put(KEY_DUID, trip.getDuid());

			values.put(KEY_STARTADDR, trip.getStartAddr());
			values.put(KEY_ENDADDR, trip.getEndAddr());
			values.put(KEY_ROUTE, trip.getRoute());

			values.put(KEY_STARTDATE, trip.getStartDate());
			values.put(KEY_ENDDATE, trip.getEndDate());
			values.put(KEY_TIMEINSEC, trip.getTimeInSec());
			values.put(KEY_STARTGPS, trip.getStartGPS());
			values.put(KEY_ENDGPS, trip.getEndGPS());

			values.put(KEY_JSONDATA, trip.getJSONDataRecord());
			values.put(KEY_STAGEDATA, trip.getStageData());
			values.put(KEY_WORKID, trip.getWorkId());
			values.put(KEY_RECEIPT, trip.getReceipe());
			values.put(KEY_DRIVER, trip.getDriver());
			// ContentValues stores the Boolean as 1 or 0, matching how appendDuid writes and
			// getAllTracks reads this column.
			values.put(KEY_INCLOUD, (trip.getInCloud()));
			values.put(KEY_VECHILE, trip.getVechile());

			trip.getDriver();

			// The insert runs inside an explicit transaction; setTransactionSuccessful before
			// endTransaction is what commits it, and without that call endTransaction rolls the
			// insert back.
			db.beginTransaction();
			row_id = db.insert(TABLE_TRIPS, null, values);
			db.setTransactionSuccessful();
			db.endTransaction();

		} catch (Exception e) {

			Log.e("SAVEDATA", e.toString());
		}

		Log.e("SAVEDATA", "DATA SAVED ID:" + row_id);

		return row_id;

	}

	/**
	 * Inserts one work shift and returns its row id, or -1 when the insert fails. Every work
	 * column except id and incloud is among the values, so incloud starts as NULL and created_at
	 * takes the model's value rather than its default.
	 */
	public long addNewWork(Works worke) {
		Log.e("SAVENEW", "SAVE WORK");
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put(KEY_W_WORKID, worke.getWorkid());

		values.put(KEY_W_CREATED_AT, worke.getCreated_at());
		values.put(KEY_W_DATE, worke.getDate());

		values.put(KEY_W_STARTTIME, worke.getStartTime());
		values.put(KEY_W_ENDTIME, worke.getEndTime());
		values.put(KEY_W_DESC, worke.getDesc());

		values.put(KEY_W_OVERWORK, worke.getOverwork());
		values.put(KEY_W_SALDO, worke.getSaldo());
		values.put(KEY_W_HOURS, worke.getHours());
		values.put(KEY_W_COSTPALCE, worke.getCostplace());

		values.put(KEY_W_USER, worke.getDriver());

		values.put(KEY_W_STARTODO, worke.getStartodo());
		values.put(KEY_W_ENDODO, worke.getEndodo());

		values.put(KEY_W_DAYALLOWANCE, worke.getDayallowance());

		// Rows saved without a unique id get one generated only in memory when getAllWorks or
		// getAllWorksBetween reads them back.
		values.put(KEY_W_DBUNIQUEID, worke.getDbid());

		Log.e("SAVENEW", "SAVE WORK2:" + worke.getStaticjson());
		values.put(KEY_W_STATICJSON, worke.getStaticjson());

		Log.e("SAVENEW", "SAVE WORK3");
		long row_id = db.insert(TABLE_WORKDATA, null, values);
		Log.e("SAVENEW", "SAVE WORK4");
		db.close();
		Log.e("SAVENEW", "SAVE WORK5");

		return row_id;

	}

	// Mark a trip as stored in cloud or not
	public int appendDuid(long id, boolean incloud) {
		// Sets incloud to 1 or 0 on the trip whose _id is id and always returns 0; the duid column
		// is not touched here.
		MyLog.d("DRIVEPOST", "add DUID:" + id + ":" + incloud);
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "UPDATE " + TABLE_TRIPS + " SET " + KEY_INCLOUD + "=" + (incloud ? 1 : 0) + "  WHERE " + KEY_ID + "=" + id;
		MyLog.d("DRIVEPOST", "QUERY:" + query);
		db.execSQL(query);
		return 0;
	}

	/**
	 * Writes the duid column of one trip; the id goes into the SQL text while the duid is bound,
	 * with null turned into the text null by String.valueOf.
	 */
	public int appendDuid_old(long id, String duid) {
		MyLog.d("DRIVEPOST", "add DUID:" + id + ":" + duid);
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "UPDATE " + TABLE_TRIPS + " SET " + KEY_DUID + "=?  WHERE " + KEY_ID + "=" + id;
		MyLog.d("DRIVEPOST", "QUERY:" + query);
		db.execSQL(query, new Object[] { String.valueOf(duid) });
		return 0;
	}

	/**
	 * Loads work rows, all of them or only those whose user column equals username, into Works
	 * objects in table order. Blank fields are filled in memory only: NULL overwork becomes "", a
	 * missing unique id is generated, and missing statistics JSON becomes the Gson form of a
	 * Statics built from zeros and an empty string.
	 */
	public ArrayList<Works> getAllWorks(boolean all, String username) {
		ArrayList<Works> trips = new ArrayList<Works>();

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		// The user value is bound as a parameter; with all true no arguments are passed, because
		// the query then has no placeholder.
		String selectQuery = "SELECT * FROM " + TABLE_WORKDATA + ((all ? "" : " WHERE user=?"));
		String[] selectArgs = all ? null : new String[] { String.valueOf(username) };
		Cursor c = sqLiteDatabase.rawQuery(selectQuery, selectArgs);

		if (c != null) {
			if (c.moveToFirst()) {
				do {

					int id = c.getInt(c.getColumnIndex(KEY_W_ID));
					String workid = c.getString(c.getColumnIndex(KEY_W_WORKID));
					String w_start = c.getString(c.getColumnIndex(KEY_W_STARTTIME));
					String w_end = c.getString(c.getColumnIndex(KEY_W_ENDTIME));
					String w_desc = c.getString(c.getColumnIndex(KEY_W_DESC));
					String w_overwork = c.getString(c.getColumnIndex(KEY_W_OVERWORK));
					String w_createat = c.getString(c.getColumnIndex(KEY_W_CREATED_AT));

					float w_saldo = c.getFloat(c.getColumnIndex(KEY_W_SALDO));
					float w_hours = c.getFloat(c.getColumnIndex(KEY_W_HOURS));
					String w_costplace = c.getString(c.getColumnIndex(KEY_W_COSTPALCE));
					String w_date = c.getString(c.getColumnIndex(KEY_W_DATE));
					String w_user = c.getString(c.getColumnIndex(KEY_W_USER));

					int w_startodo = c.getInt(c.getColumnIndex(KEY_W_STARTODO));
					int w_endodo = c.getInt(c.getColumnIndex(KEY_W_ENDODO));
					String w_dayallowance = c.getString(c.getColumnIndex(KEY_W_DAYALLOWANCE));
					String w_uniqueid = c.getString(c.getColumnIndex(KEY_W_DBUNIQUEID));

					String staticjson = null;
					// If reading staticjson throws, staticjson stays null and the default
					// statistics JSON below is used for that row.
					try {
						staticjson = c.getString(c.getColumnIndex(KEY_W_STATICJSON));
					} catch (Exception ee) {
						// OLD VERSION WITHOUT STATIC JSON
						Log.e("WORKDATA", ee.toString());
					}

					if (w_overwork == null)
						w_overwork = "";

					// Older rows have no unique id
					if (w_uniqueid == null) {
						// The generated id is not saved here; a caller that needs it to stay the
						// same across loads has to store it, for example through updateItemById.
						w_uniqueid = helpperUtils.createUniqueId();
					}

					if (staticjson == null) {
						Statics s = new Statics(0, 0, 0, 0, 0, 0, 0, 0, 0d, "");
						staticjson = new Gson().toJson(s);
					}
					Log.e("WORKDATA", staticjson);

					Works w = new Works(id, workid, w_createat, w_date, w_start, w_end, w_desc, w_overwork, w_saldo, w_hours, w_costplace, w_user, w_startodo, w_endodo, w_dayallowance,
							w_uniqueid, staticjson);

					trips.add(w);

				} while (c.moveToNext());
			}
		}

		c.close();
		sqLiteDatabase.close();

		return trips;
	}

	/**
	 * Work items whose start time is between the given dates, optionally for one user
	 * */
	public ArrayList<Works> getAllWorksBetween(String date1, String date2, boolean all, String username) {
		ArrayList<Works> trips = new ArrayList<Works>();

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		String d1 = String.valueOf(date1);
		String d2 = String.valueOf(date2);

		// A row matches when the day part of starttime, as YYYY-MM-DD text, lies between
		// datetime(date1) and datetime(date2), or when datetime(starttime) itself does; SQLite
		// compares both as text. The user variant wraps the two tests in parentheses so user=?
		// applies to both. Results come newest start first.
		String selectQuery = !all ? "SELECT * FROM " + TABLE_WORKDATA + " WHERE user=? AND (strftime('%Y-%m-%d'," + KEY_W_STARTTIME + ") BETWEEN datetime(?) AND datetime(?)  OR  datetime(" + KEY_W_STARTTIME
				+ ") BETWEEN datetime(?) AND datetime(?)) ORDER BY datetime(" + KEY_W_STARTTIME
				+ ") DESC"
				: "SELECT * FROM " + TABLE_WORKDATA + " WHERE strftime('%Y-%m-%d'," + KEY_W_STARTTIME + ") BETWEEN datetime(?) AND datetime(?)  OR  datetime("
						+ KEY_W_STARTTIME + ") BETWEEN datetime(?) AND datetime(?) ORDER BY datetime(" + KEY_W_STARTTIME + ") DESC";
		// Argument order must follow the placeholders: username first when filtering, then date1
		// and date2 for the day test and date1 and date2 again for the datetime test, since each ?
		// takes its own argument.
		String[] selectArgs = !all ? new String[] { String.valueOf(username), d1, d2, d1, d2 } : new String[] { d1, d2, d1, d2 };

		Cursor c = sqLiteDatabase.rawQuery(selectQuery, selectArgs);
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					int id = c.getInt(c.getColumnIndex(KEY_W_ID));

					String workid = c.getString(c.getColumnIndex(KEY_W_WORKID));

					String w_createat = c.getString(c.getColumnIndex(KEY_W_CREATED_AT));
					String w_date = c.getString(c.getColumnIndex(KEY_W_DATE));
					String w_start = c.getString(c.getColumnIndex(KEY_W_STARTTIME));
					String w_end = c.getString(c.getColumnIndex(KEY_W_ENDTIME));
					String w_desc = c.getString(c.getColumnIndex(KEY_W_DESC));
					String w_overwork = c.getString(c.getColumnIndex(KEY_W_OVERWORK));
					float w_saldo = c.getFloat(c.getColumnIndex(KEY_W_SALDO));
					float w_hours = c.getFloat(c.getColumnIndex(KEY_W_HOURS));
					String w_costplace = c.getString(c.getColumnIndex(KEY_W_COSTPALCE));

					int w_startodo = c.getInt(c.getColumnIndex(KEY_W_STARTODO));
					int w_endodo = c.getInt(c.getColumnIndex(KEY_W_ENDODO));
					String w_dayallowance = c.getString(c.getColumnIndex(KEY_W_DAYALLOWANCE));

					String w_uniqueid = c.getString(c.getColumnIndex(KEY_W_DBUNIQUEID));
					String w_statisjson = c.getString(c.getColumnIndex(KEY_W_STATICJSON));

					if (w_statisjson == null) {
						Statics s = new Statics(0, 0, 0, 0, 0, 0, 0, 0, 0d, "");
						w_statisjson = new Gson().toJson(s);
					}

					// The user defaults to "-" when the column cannot be read or holds NULL, and
					// dayallowance defaults to "none"; getAllWorks applies neither default.
					String w_user = "-";
					try {
						w_user = c.getString(c.getColumnIndex(KEY_W_USER));
					} catch (Exception ee) {
						// keep default user
					}

					if (w_user == null)
						w_user = "-";

					if (w_overwork == null)
						w_overwork = "";
					if (w_dayallowance == null)
						w_dayallowance = "none";

					if (w_uniqueid == null) {
						w_uniqueid = helpperUtils.createUniqueId();
					}

					Works w = new Works(id, workid, w_createat, w_date, w_start, w_end, w_desc, w_overwork, w_saldo, w_hours, w_costplace, w_user, w_startodo, w_endodo, w_dayallowance, w_uniqueid,
							w_statisjson);

					trips.add(w);
				} while (c.moveToNext());
			}
		}

		c.close();
		sqLiteDatabase.close();

		return trips;
	}

	/**
	 * Trips of all or one driver; "0" as both dates returns every trip,
	 * "0" as end date returns the trips of the start date
	 * */
	public List<TripRecord> getAllTracks(String date1, String date2, boolean allusers, String byuser) {
		List<TripRecord> trips = new ArrayList<TripRecord>();

		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

		String selectQuery3 = null;
		String[] selectArgs = null;
		// Three cases choose the query: both dates "0" returns every trip in scope; only date2 "0"
		// matches trips whose startdate falls on date1's day or equals date1 exactly; otherwise
		// the day or the full startdate must lie between date1 and date2. Each case has a
		// driver-filtered twin with the date tests parenthesised before AND driver=?, and all sort
		// by startdate, newest first.
		if (date1.equals("0") && date2.equals("0")) {
			if (allusers) {
				selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
			} else {
				selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " WHERE " + KEY_DRIVER + "=?" + " ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
				selectArgs = new String[] { String.valueOf(byuser) };
			}
		} else {

			// NO END DATE
			if (date2.equals("0")) {
				if (allusers) {
					selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " WHERE strftime('%Y-%m-%d'," + KEY_STARTDATE + ") = strftime('%Y-%m-%d',?) OR datetime(" + KEY_STARTDATE
							+ ") = datetime(?) ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
					selectArgs = new String[] { date1, date1 };
				} else {
					selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " WHERE (strftime('%Y-%m-%d'," + KEY_STARTDATE + ") = strftime('%Y-%m-%d',?) OR datetime(" + KEY_STARTDATE
							+ ") = datetime(?)) AND " + KEY_DRIVER + "=?" + " ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
					selectArgs = new String[] { date1, date1, String.valueOf(byuser) };
				}

			} else {// BETWEEN EXISTS
				if (allusers) {
					selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " WHERE strftime('%Y-%m-%d'," + KEY_STARTDATE + ") BETWEEN datetime(?) AND datetime(?) OR datetime("
							+ KEY_STARTDATE + ") BETWEEN datetime(?) AND datetime(?) ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
					// Each date appears twice because the day test and the datetime test need
					// their own pair of placeholders.
					selectArgs = new String[] { date1, date2, date1, date2 };
				} else {
					selectQuery3 = "SELECT * FROM " + TABLE_TRIPS + " WHERE (strftime('%Y-%m-%d'," + KEY_STARTDATE + ") BETWEEN datetime(?) AND datetime(?) OR datetime("
							+ KEY_STARTDATE + ") BETWEEN datetime(?) AND datetime(?)) AND " + KEY_DRIVER + "=?" + " ORDER BY datetime(" + KEY_STARTDATE + ") DESC";
					selectArgs = new String[] { date1, date2, date1, date2, String.valueOf(byuser) };
				}
			}

		}

		Cursor c = null;
		try {
			// getColumnIndexOrThrow makes any missing column raise; the catch logs it and the
			// method returns the trips already added, so the list can be partial.
			c = sqLiteDatabase.rawQuery(selectQuery3, selectArgs);

			if (c.moveToFirst()) {
				do {
					TripRecord td = new TripRecord();
					td.setID(c.getInt((c.getColumnIndexOrThrow(KEY_ID))));
					// The record's date is filled from startdate, the same column used for
					// sorting, not from the date column that saveData fills with dd.MM.yyyy.
					td.setDate(c.getString(c.getColumnIndexOrThrow(KEY_STARTDATE)));
					td.setDistance(c.getString(c.getColumnIndexOrThrow(KEY_DISTANCE)));
					td.setTime(c.getString(c.getColumnIndexOrThrow(KEY_TIME)));
					td.setFare(c.getString(c.getColumnIndexOrThrow(KEY_FARE)));
					td.setAvgSpeed(c.getString(c.getColumnIndexOrThrow(KEY_AVGSPEED)));
					td.setDesc(c.getString(c.getColumnIndexOrThrow(KEY_DESC)));
					td.setAvgMPG(c.getString(c.getColumnIndexOrThrow(KEY_AVGMPG)));
					td.setTimeBetween(c.getString(c.getColumnIndexOrThrow(KEY_TBETWEEN)));
					td.setDrivingMode(c.getString(c.getColumnIndexOrThrow(KEY_WORKDRIVE)));
					td.setStartOdo(c.getString(c.getColumnIndexOrThrow(KEY_STARTODO)));
					td.setEndOdo(c.getString(c.getColumnIndexOrThrow(KEY_ENDODO)));
					td.setDuid(c.getString(c.getColumnIndexOrThrow(KEY_DUID)));

					td.setStartAddr(c.getString(c.getColumnIndexOrThrow(KEY_STARTADDR)));
					td.setEndAddr(c.getString(c.getColumnIndexOrThrow(KEY_ENDADDR)));
					td.setRoute(c.getString(c.getColumnIndexOrThrow(KEY_ROUTE)));

					td.setStartDate(c.getString(c.getColumnIndexOrThrow(KEY_STARTDATE)));
					td.setEndDate(c.getString(c.getColumnIndexOrThrow(KEY_ENDDATE)));
					td.setTimeInSec(c.getString(c.getColumnIndexOrThrow(KEY_TIMEINSEC)));
					td.setStartGPS(c.getString(c.getColumnIndexOrThrow(KEY_STARTGPS)));
					td.setEndGPS(c.getString(c.getColumnIndexOrThrow(KEY_ENDGPS)));

					td.setJSONDataRecord(c.getString(c.getColumnIndexOrThrow(KEY_JSONDATA)));
					td.setStageData(c.getString(c.getColumnIndexOrThrow(KEY_STAGEDATA)));
					td.setWorkId(c.getString(c.getColumnIndexOrThrow(KEY_WORKID)));
					td.setReceipe(c.getString(c.getColumnIndexOrThrow(KEY_RECEIPT)));
					td.setDriver(c.getString(c.getColumnIndexOrThrow(KEY_DRIVER)));
					// A NULL incloud reads as 0, so such trips come back as not in the cloud.
					td.setInCloud(c.getInt(c.getColumnIndexOrThrow(KEY_INCLOUD))>0);
					td.setPaymentId(c.getString(c.getColumnIndexOrThrow(KEY_PAYMENTID)));
					td.setMerchantId(c.getString(c.getColumnIndexOrThrow(KEY_MERCHANT)));
					td.setVechile(c.getString(c.getColumnIndexOrThrow(KEY_VECHILE)));

					trips.add(td);

				} while (c.moveToNext());
			}

		} catch (Exception e) {
			Log.e("QUERY", e.toString());
		} finally {
			// Runs whether or not the query succeeded, closing the cursor when one was created and
			// then the connection.
			if (c != null) {
				c.close();
			}
			sqLiteDatabase.close();
		}

		return trips;
	}

	/**
	 * Empties mytrips only; work, user, message and transaction rows stay.
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_TRIPS, null, null);
		db.close();
	}

	/**
	 * keyid is bound as text and compared with _id; a value matching no row deletes nothing and
	 * raises no error.
	 */
	public void deleteItem(String keyid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_TRIPS, KEY_ID + "=?", new String[] { String.valueOf(keyid) });
		db.close();
	}

	/**
	 * Clears every work row, for all users.
	 */
	public void deleteAllWork() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_WORKDATA, null, null);
		db.close();
	}

	/**
	 * Matches the work table's id column; the number is written into the WHERE text.
	 */
	public void deleteWorkItemById(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_WORKDATA, KEY_W_ID + "=" + id, null);
		db.close();
	}

	/**
	 * Overwrites every stored field of the work row whose id equals id with the values from w,
	 * including workid, unique id and statistics JSON; incloud is not among them and keeps its
	 * value. The update count is not returned, so an unknown id changes nothing without any
	 * signal.
	 */
	public void updateItemById(int id, Works w) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put(KEY_W_CREATED_AT, w.getCreated_at());

		cv.put(KEY_W_DATE, w.getDate());

		cv.put(KEY_W_STARTTIME, w.getStartTime());
		cv.put(KEY_W_ENDTIME, w.getEndTime());
		cv.put(KEY_W_DESC, w.getDesc());

		cv.put(KEY_W_OVERWORK, w.getOverwork());
		cv.put(KEY_W_SALDO, w.getSaldo());
		cv.put(KEY_W_HOURS, w.getHours());
		cv.put(KEY_W_COSTPALCE, w.getCostplace());

		cv.put(KEY_W_USER, w.getDriver());
		cv.put(KEY_W_STARTODO, w.getStartodo());
		cv.put(KEY_W_ENDODO, w.getEndodo());

		cv.put(KEY_W_DAYALLOWANCE, w.getDayallowance());

		cv.put(KEY_W_WORKID, w.getWorkid());

		cv.put(KEY_W_DBUNIQUEID, w.getDbid());
		cv.put(KEY_W_STATICJSON, w.getStaticjson());

		int result = db.update(TABLE_WORKDATA, cv, KEY_W_ID + "=" + id, null);
		db.close();

	}

	/**
	 * Counts trips as the row count of a SELECT * cursor; an empty table gives 0.
	 */
	public int getTripCount() {
		String countQuery = "SELECT  * FROM " + TABLE_TRIPS;
		SQLiteDatabase db2 = this.getReadableDatabase();
		Cursor cursor = db2.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/**
	 * Same counting approach for the users table, covering cloud and local users alike.
	 */
	public int getUserCount() {
		String countQuery = "SELECT  * FROM " + TABLE_USERS;
		SQLiteDatabase db2 = this.getReadableDatabase();
		Cursor cursor = db2.rawQuery(countQuery, null);
		int cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/**
	 * Builds one User per users row; a row whose reading throws is logged and skipped instead of
	 * ending the list. The constructor receives the id, the name column, an empty string, the pin,
	 * static JSON, role, full name, cloud flag and identid in that order. Full name falls back to
	 * the username when it cannot be read, is NULL or is empty.
	 */
	public ArrayList<User> GetUsers() {
		ArrayList<User> users = new ArrayList<User>();

		SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

		Cursor c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_USERS, null);

		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {

						try {

							int _id = c.getInt(c.getColumnIndex(KEY_ID));
							String user = c.getString(c.getColumnIndex(KEY_U_USERNAME));
							String pass = c.getString(c.getColumnIndex(KEY_U_PIN));
							String staticjson = c.getString(c.getColumnIndex(KEY_U_STATICJSON));
							String role = c.getString(c.getColumnIndex(KEY_U_ROLE));
							String fullname = null;

							try {
								fullname = c.getString(c.getColumnIndex(KEY_U_FULLNAME));
							} catch (Exception e) {
								// NO FULLNAME CAN BE YET
								fullname = user;
								Log.e("USERS", "set full name to:" + user);
							}

							if (fullname == null)
								fullname = user;

							// The cloud flag is true only for a stored integer above zero; NULL
							// reads as 0 and so as false.
							boolean incloud = (c.getInt(c.getColumnIndex(KEY_U_CLOUD)) > 0);

							String identid = "";

							try {
								identid = c.getString(c.getColumnIndex(KEY_U_CLOUD_IDENT));

							} catch (Exception e) {
								// NO IDENT CAN BE YET
								Log.e("USERS", "ident:" + e.toString());
							}

							if (identid == null)
								identid = "-";
							if (fullname.length() <= 0)
								fullname = user;

							User msg = new User(_id, user, "", pass, staticjson, role, fullname, incloud, identid);

							users.add(msg);

							new Gson().toJson(msg);

						} catch (Exception e) {
							Log.e("USERS", "GSO FAILS:" + e.toString());

						}
					} while (c.moveToNext());
				}

				c.close();
			} catch (Exception e) {
				Log.e("USERS", e.toString());
			}

		}

		sqLiteDatabase.close();
		return users;

	}

	/**
	 * Looks up users whose name column equals username and returns a User for the last matching
	 * row that could be read, or null when none matches. Unlike GetUsers, a NULL full name is
	 * passed through unchanged.
	 */
	public User GetUserByUsername(String username) {

		String selectQuery = "SELECT  * FROM " + TABLE_USERS + " " + "WHERE " + KEY_U_USERNAME + "=?";
		SQLiteDatabase db = this.getReadableDatabase();
		User user2 = null;
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(username) });
		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {

						try {
							int _id = c.getInt(c.getColumnIndex(KEY_ID));

							String user = c.getString(c.getColumnIndex(KEY_U_USERNAME));
							String pass = c.getString(c.getColumnIndex(KEY_U_PIN));
							String staticjson = c.getString(c.getColumnIndex(KEY_U_STATICJSON));
							String role = c.getString(c.getColumnIndex(KEY_U_ROLE));
							String fullname = null;
							try {
								fullname = c.getString(c.getColumnIndex(KEY_U_FULLNAME));
							} catch (Exception e) {
								// NO FULLNAME CAN BE YET
								fullname = user;
								Log.e("USERS", "set full name to:" + user + " " + e.toString());
							}

							boolean incloud = (c.getInt(c.getColumnIndex(KEY_U_CLOUD)) > 0);

							String identid = "";
							try {
								identid = c.getString(c.getColumnIndex(KEY_U_CLOUD_IDENT));

							} catch (Exception e) {
								// NO IDENT CAN BE YET
							}

							if (identid == null)
								identid = "-";

							user2 = new User(_id, user, "", pass, staticjson, role, fullname, incloud, identid);
							new Gson().toJson(user2);

						} catch (Exception e) {
							Log.e("USERS", e.toString());
						}

					} while (c.moveToNext());
				}

				c.close();
			} catch (Exception e) {
				Log.e("USERS", e.toString());
			}

		}

		return user2;

	}

	/**
	 * Rewrites the row whose name column equals oldname, so a rename passes the previous name here
	 * and the new one inside user. Name, static JSON, role, pin, full name, identid and cloud flag
	 * are written; a null or empty full name is replaced by the username.
	 */
	public boolean updateUserByName(String oldname, User user) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(KEY_U_USERNAME, user.getUsername());
		cv.put(KEY_U_STATICJSON, user.getStatic());
		cv.put(KEY_U_ROLE, user.getRole());
		cv.put(KEY_U_PIN, user.getPassword());

		// fullname+
		String fname = "";
		try {
			fname = user.getFullname();
		} catch (Exception e) {
			Log.e("USERS", e.toString());
		}

		if (fname == null || fname.length() <= 0)
			fname = user.getUsername();
		cv.put(KEY_U_FULLNAME, fname);

		cv.put(KEY_U_CLOUD_IDENT, user.getIdentid());
		cv.put(KEY_U_CLOUD, user.getCloud());

		long result2 = db.update(TABLE_USERS, cv, KEY_U_USERNAME + "=?", new String[] { String.valueOf(oldname) });

		db.close();

		return Integer.parseInt(String.valueOf(result2)) != -1;

	}

	/**
	 * Writes the same fields as updateUserByName except the cloud flag, which keeps its stored
	 * value; the row is chosen by _id.
	 */
	public boolean updateUser(int id, User user) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		cv.put(KEY_U_USERNAME, user.getUsername());
		cv.put(KEY_U_STATICJSON, user.getStatic());
		cv.put(KEY_U_ROLE, user.getRole());
		cv.put(KEY_U_PIN, user.getPassword());

		// fullname+
		String fname = "";
		try {
			fname = user.getFullname();
		} catch (Exception e) {
			Log.e("USERS", e.toString());
		}

		if (fname == null || fname.length() <= 0)
			fname = user.getUsername();
		cv.put(KEY_U_FULLNAME, fname);

		cv.put(KEY_U_CLOUD_IDENT, user.getIdentid());

		long result = db.update(TABLE_USERS, cv, KEY_ID + "=" + id, null);

		db.close();

		return Integer.parseInt(String.valueOf(result)) != -1;

	}

	/**
	 * Inserts a user with the same fields as updateUserByName; crated_at is not among the values,
	 * so it takes CURRENT_TIMESTAMP. Returns false only when insert reports -1.
	 */
	public boolean createUser(User user) {

		ContentValues values = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		values.put(KEY_U_USERNAME, user.getUsername());
		values.put(KEY_U_STATICJSON, user.getStatic());
		values.put(KEY_U_ROLE, user.getRole());
		values.put(KEY_U_PIN, user.getPassword());

		// fullname+
		String fname = "";
		try {
			fname = user.getFullname();
		} catch (Exception e) {
			Log.e("USERS", "1:" + e.toString());
		}

		if (fname == null || fname.length() <= 0)
			fname = user.getUsername();
		values.put(KEY_U_FULLNAME, fname);
		values.put(KEY_U_CLOUD, user.getCloud());

		values.put(KEY_U_CLOUD_IDENT, user.getIdentid());

		long id = db.insert(TABLE_USERS, null, values);

		db.close();

		return Integer.parseInt(String.valueOf(id)) != -1;

	}

	/**
	 * Deletes by _id, with the number written into the WHERE text.
	 */
	public void deleteUser(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_USERS, KEY_ID + "=" + id, null);
		db.close();

	}

	/**
	 * Removes users whose cloud flag is stored as 1, which is how ContentValues writes true; rows
	 * holding 0 or NULL remain.
	 */
	public void deleteAllCloudUsers() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_USERS, KEY_U_CLOUD + " = 1", null);
		db.close();

	}

	/**
	 * Removes the queued transaction for one receipt id; because that column is unique, at most
	 * one row is deleted.
	 */
	public void deleteTransaction(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_TRANSACTIONS, KEY_TS_rECEIPT_ID + "=?", new String[] { String.valueOf(uuid) });
		db.close();
	}

	/**
	 * Latest 50 messages, newest first
	 * */
	public ArrayList<Message> getMessages() {
		// Reads at most 50 messages ordered by datetime(crated_at) descending; a value datetime()
		// cannot parse yields NULL, which SQLite places last in a descending sort. Each Message
		// gets the text, false, the stored creation text and the row id.
		ArrayList<Message> users = new ArrayList<Message>();

		SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

		Cursor c = sqLiteDatabase.rawQuery("SELECT  * FROM " + TABLE_MESSAGES + " " + "ORDER BY datetime(" + KEY_M_CREATED_AT + ") DESC" + " LIMIT " + "50", null);

		if (c != null) {

			try {
				if (c.moveToFirst()) {
					do {

						try {
							int id = c.getInt(c.getColumnIndex(KEY_ID));
							String user = c.getString(c.getColumnIndex(KEY_M_TEXT));

							String sender = c.getString(c.getColumnIndex(KEY_M_SENDER));
							String recevier = c.getString(c.getColumnIndex(KEY_M_RECEIVER));
							String date = c.getString(c.getColumnIndex(KEY_M_CREATED_AT));

							Message msg = new Message(user, false, date, id);

							users.add(msg);

						} catch (Exception e) {
							Log.e("MESSAGES", e.toString());
						}
					} while (c.moveToNext());
				}

				c.close();
			} catch (Exception e) {
				Log.e("MESSAGES", e.toString());
			}

		}

		sqLiteDatabase.close();
		return users;

	}

	/**
	 * Stores the message text and date with a fixed sender and an empty receiver. Because
	 * crated_at is always among the values, its CURRENT_TIMESTAMP default never applies; a null
	 * date is stored as NULL and that message sorts last in getMessages.
	 */
	public boolean insertMessage(Message msg) {

		ContentValues values = new ContentValues();

		SQLiteDatabase db = this.getWritableDatabase();

		values.put(KEY_M_TEXT, msg.getText());

		values.put(KEY_M_SENDER, "0000");
		values.put(KEY_M_RECEIVER, "");

		values.put(KEY_M_CREATED_AT, msg.getDate());

		long id = db.insert(TABLE_MESSAGES, null, values);

		db.close();

		return Integer.parseInt(String.valueOf(id)) != -1;

	}


	/**
	 * Queues a JSON payload under its receipt id with a cloud flag stored as 1 or 0. The unique,
	 * non-null receipt id column makes a second insert for the same id, or one with a null id,
	 * fail; insert then returns -1 and this method returns false.
	 */
	public boolean insertTransaction(final JSONObject jsonData,final String receiptid, final boolean incloud) {
		ContentValues values = new ContentValues();
		SQLiteDatabase db = this.getWritableDatabase();
		// jsonData must not be null, since toString is called on it; the payload is stored as its
		// JSON text.
		values.put(KEY_TS_OBJ, jsonData.toString());
		values.put(KEY_TS_rECEIPT_ID, receiptid);
		values.put(KEY_TS_INCLOUD, ( incloud));
		long id = db.insert(TABLE_TRANSACTIONS, null, values);
		db.close();
		return Integer.parseInt(String.valueOf(id)) != -1;
	}
}
