package syrazo.taximessage.message;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrazo.trippilite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import syrazo.taximetter.AjokkiMainActivity;
import syrazo.taximetter.AppSettings;
import syrazo.taximetter.broadcasts.SenBroadCast;
import syrazo.taximetter.dbHandle;
import syrazo.utils.helpperUtils;

/**
 * Receives the fleet's push messages (FCM). The data holds "type" ("ride" or "message"), the text
 * in "message" and, for a ride, its JSON in "ride". A ride is kept for the message centre's details
 * view; a plain message goes into the inbox. Either one pops up on the main screen and posts a
 * notification that opens the message centre.
 */
public class TaxiMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String text = data.get("message");
        AppSettings settings = new AppSettings(this, "SyrazoAjokki");
        String state;
        if ("ride".equals(data.get("type"))) {
            state = "new-ride";
            settings.setDbString("latestride", data.get("ride"));
            settings.setBoolean("newridemessage", true);
        } else {
            state = "new-sms";
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            dbHandle.getInstance(this).insertMessage(new Message(text, false, now, 0));
            settings.setBoolean("normalmsg", true);
            settings.setBoolean("newmessage", true);
            settings.setDbString("smsmessage", text);
        }

        Intent front = new Intent(SenBroadCast.FRONT_ACTION);
        front.putExtra("state", state);
        front.putExtra("message", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(front);

        Intent open = new Intent(this, AjokkiMainActivity.class);
        open.putExtra("START_VIEW", "messages");
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "19483219292")
                .setSmallIcon(R.drawable.ic_stat_taxi)
                .setContentTitle(getString(R.string.message))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pending);
        NotificationManagerCompat.from(this).notify(helpperUtils.getId(), builder.build());
    }
}
