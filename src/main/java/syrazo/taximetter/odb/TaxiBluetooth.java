package syrazo.taximetter.odb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;

/**
 * The phone's Bluetooth adapter and the OBD-II adapters paired with it. An ELM327 adapter reports
 * no device class of its own, so every paired device is offered and the driver picks the adapter.
 */
public class TaxiBluetooth {
    private final BluetoothAdapter mAdapter;

    public TaxiBluetooth(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager != null ? manager.getAdapter() : null;
    }

    /** Null when the device has no Bluetooth. */
    public BluetoothAdapter getAdapt() {
        return mAdapter;
    }

    /** The paired devices, or null without an adapter. */
    public ArrayList<BluetoothDevice> findODBDevice() {
        if (mAdapter == null) {
            return null;
        }
        return new ArrayList<>(mAdapter.getBondedDevices());
    }

    /** The address of the paired device with this name, or "" when none has it. */
    public String deviceAddr(String deviceName) {
        ArrayList<BluetoothDevice> devices = findODBDevice();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                if (deviceName.equals(device.getName())) {
                    return device.getAddress();
                }
            }
        }
        return "";
    }
}
