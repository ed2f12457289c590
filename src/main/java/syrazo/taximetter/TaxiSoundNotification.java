package syrazo.taximetter;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Short alert tones from the platform tone generator (no sound files).
 */
public class TaxiSoundNotification {

    private static final int VOLUME = 80;

    public TaxiSoundNotification(Context context) {
    }

    /** Proximity and speed-camera alerts. */
    public void playNote() {
        play(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /** Low-economy warning. */
    public void playEchoHigh() {
        play(ToneGenerator.TONE_PROP_BEEP2, 300);
    }

    /** The meter started. */
    public void playStart() {
        play(ToneGenerator.TONE_PROP_ACK, 250);
    }

    /** The meter stopped. */
    public void playStop() {
        play(ToneGenerator.TONE_PROP_PROMPT, 350);
    }

    private static void play(int tone, int ms) {
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, VOLUME);
            generator.startTone(tone, ms);
            new Handler(Looper.getMainLooper()).postDelayed(generator::release, ms + 100L);
        } catch (RuntimeException e) {
            // No audio device free for the tone generator.
            Log.e("TaxiSound", e.toString());
        }
    }
}
