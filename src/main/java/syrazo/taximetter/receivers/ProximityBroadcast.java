package syrazo.taximetter.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.syrazo.trippilite.R;

import syrazo.taximetter.TaxiSoundNotification;

/**
 * The speed-camera-near alert ("com.syrazo.taximetter.alert_camera_loc", sent by OSMListener): plays the
 * alert note and shows a banner with the camera's name.
 */
public class ProximityBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new TaxiSoundNotification(context).playNote();
        String name = intent.getStringExtra("name");
        Toast.makeText(context, context.getString(R.string.map_camera_near, name != null ? name : ""), Toast.LENGTH_LONG).show();
    }
}
