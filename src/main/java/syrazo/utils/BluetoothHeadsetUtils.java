package syrazo.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;

/**
 * Base of the activity's headset helper: the four headset and SCO audio events it answers.
 * Nothing in the app starts watching the headset profile, so only the context is kept here.
 */
public abstract class BluetoothHeadsetUtils {
    protected final Context mContext;

    public BluetoothHeadsetUtils(Context context) {
        mContext = context;
    }

    public abstract void onHeadsetConnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onHeadsetDisconnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onScoAudioConnected(BluetoothDevice device, BluetoothHeadset headset);

    public abstract void onScoAudioDisconnected(BluetoothDevice device, BluetoothHeadset headset);
}
