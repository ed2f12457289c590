package syrazo.taximetter.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShiftBreakTimerTest {

    @Test
    public void countsDownAndBroadcastsItsEnd() {
        Context ctx = RuntimeEnvironment.getApplication();
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.syrazo.trippi.ajokki.breaktimer"));

        Intent start = new Intent(ctx, ShiftBreakTimer.class).putExtra("inputExtra", "").putExtra("ms", 5000L);
        ServiceController<ShiftBreakTimer> service = Robolectric.buildService(ShiftBreakTimer.class, start).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isForegroundStopped() == false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        long left = got.get(got.size() - 1).getLongExtra("countdown", -1);
        assertTrue("time left " + left, left > 1000 && left <= 4000);
        assertFalse(got.get(got.size() - 1).getBooleanExtra("countdownTimerFinished", false));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent last = got.get(got.size() - 1);
        assertTrue(last.getBooleanExtra("countdownTimerFinished", false));
        assertEquals(0L, last.getLongExtra("countdown", -1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
