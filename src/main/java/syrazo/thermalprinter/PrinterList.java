/*
 * Lists the phone's paired Bluetooth devices by name, and a tap opens an RFCOMM socket to the
 * chosen one on a worker thread. The connected socket goes into a static field, so other code can
 * fetch it through getSocket() after this activity has finished. The activity result tells the
 * caller whether connecting worked.
 */
package syrazo.thermalprinter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syrazo.trippilite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Picks a paired Bluetooth printer (the activity behind request 5300), connects to it over
 * RFCOMM and keeps the socket for the receipt print. Returns RESULT_OK once connected.
 */
public class PrinterList extends Activity {
    /**
     * Serial Port Profile service UUID, looked up in the device's service records when the socket
     * is created.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothSocket mSocket;

    /** The connected printer's socket, or null when no printer is connected. */
    public static BluetoothSocket getSocket() {
        return mSocket;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.printer_list_title);
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // With Bluetooth off or absent the list stays empty.
        if (adapter != null && adapter.isEnabled()) {
            devices.addAll(adapter.getBondedDevices());
        }
        // names is built in the same order as devices, so a tapped row's position indexes the
        // matching device.
        for (BluetoothDevice device : devices) {
            names.add(device.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> connect(devices.get(position)));
        setContentView(list);
    }

    private void connect(final BluetoothDevice device) {
        // connect() blocks until the link is up or fails, so it must stay off the main thread.
        new Thread(() -> {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                // The previous socket is closed only after the new one has connected, so a failed
                // attempt leaves the old printer in place.
                if (mSocket != null && mSocket != socket) {
                    mSocket.close();
                }
                mSocket = socket;
                setResult(RESULT_OK);
            } catch (IOException e) {
                Log.e("PrinterList", e.toString());
                setResult(RESULT_CANCELED);
            }
            // Runs on both paths, handing RESULT_OK or RESULT_CANCELED back to the caller.
            finish();
        }).start();
    }
}
