package syrazo.taximetter.assynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Locale;

import syrazo.taximetter.AppSettings;
import syrazo.taximetter.dbHandle;
import syrazo.taximetter.models.ReceipeMode;
import syrazo.taximetter.odb.TempData;
import syrazo.utils.helpperUtils;

/**
 * Saves the finished trip, as the meter left it in the TempData temp_* keys (and the receipt in
 * taxi mode), as one row of the trips table. The new row id is kept as "tempdbid" for the receipt
 * screen. Then SaveProcessFinish is called on the main thread.
 *
 * execute(startOdometer, endOdometer, workId): "0" for an unknown end odometer gives start + distance;
 * "0" for the work id means none.
 */
public class AssyncSaveData extends AsyncTask<String, Void, Long> {

    public interface AsyncSaveResponse {
        void SaveProcessFinish(String isOnline);
    }

    private final Context context;
    private final boolean inCloud;
    private final AsyncSaveResponse delegate;
    private final String driveUniqueId;

    /** avgMpg is the OBD consumption; the trips table keeps none, so a GPS trip passes 0. */
    public AssyncSaveData(Context context, double avgMpg, boolean inCloud, AsyncSaveResponse delegate, String driveUniqueId) {
        this.context = context.getApplicationContext();
        this.inCloud = inCloud;
        this.delegate = delegate;
        this.driveUniqueId = driveUniqueId;
    }

    @Override
    protected Long doInBackground(String... params) {
        try {
            TempData temp = new TempData(context);
            AppSettings settings = new AppSettings(context, "SyrazoAjokki");

            double distance = temp.getDoubleVal("temp_distance_num");
            double fare = temp.getDoubleVal("temp_fare");
            int tripSec = temp.getIntVal("temp_totalsec");

            String startOdo = params.length > 0 ? params[0] : "0";
            String endOdo = params.length > 1 ? params[1] : "0";
            String workId = params.length > 2 ? params[2] : "0";
            int start = Integer.parseInt(startOdo);
            if ("0".equals(endOdo) && start > 0) {
                endOdo = String.valueOf(start + Math.round(distance));
            }

            String mode = settings.isWorkDrive() ? "work" : settings.getBooleanDefFalse("taximode") ? "taxi" : "private";
            String receipe = "";
            ReceipeMode rec = temp.getReceipeObj();
            if (settings.getBooleanDefFalse("taximode") && rec != null) {
                receipe = new Gson().toJson(rec);
            }

            return dbHandle.getInstance(context).saveData(temp.getStringVal("temp_starttime"), distance, tripSec, fare,
                    String.format(Locale.US, "%.2f", distance), temp.getStringVal("temp_disptime"),
                    String.format(Locale.US, "%.2f", fare), temp.getStringVal("temp_desc"), mode, startOdo, endOdo,
                    driveUniqueId, temp.getStringVal("temp_start_addr"), temp.getStringVal("temp_stop_addr"),
                    temp.getStringVal("temp_route"), temp.getStringVal("temp_start_date"), temp.getStringVal("temp_end_date"),
                    String.valueOf(tripSec), temp.getStringVal("temp_start_gps"), temp.getStringVal("temp_end_gps"),
                    temp.getStringVal("temp_midle_addr"), temp.getStringVal("temp_stopjson"), receipe,
                    settings.getDbDefStr("taxidriver", "admin"), workId, inCloud, settings.getDbString("vechileid", false));
        } catch (Exception e) {
            Log.e("SAVEDATA", e.toString());
            return -1L;
        }
    }

    @Override
    protected void onPostExecute(Long rowId) {
        if (rowId > 0) {
            new TempData(context).setLongVal("tempdbid", rowId);
        }
        if (delegate != null) {
            delegate.SaveProcessFinish(String.valueOf(helpperUtils.isNetworkConnected(context)));
        }
    }
}
