/*
 * Robolectric test that picks a paired printer from the printer list activity and prints a receipt
 * to it. A simulated thermal printer reads the output stream of the shadow socket that is made
 * with the list's SPP UUID. After the pick, the socket kept by PrinterList is passed to
 * PrintReceipe. The printed text is polled until the currency sign shows and then checked for the
 * company header and the formatted total.
 */
package syrazo.thermalprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.devices.ThermalPrinter;
import syrazo.taximetter.models.ReceipeMode;

@RunWith(RobolectricTestRunner.class)
public class PrintReceipeTest {

    @Test
    public void receiptPrintedOnThePickedPrinterCarriesItsTotal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("RPP02N");
        // The paired device's name is what the picker shows as its first item.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The printer reads what the app writes to the socket made for this device with
        // PrinterList's UUID.
        ThermalPrinter printer = new ThermalPrinter(
                shadowOf(device.createRfcommSocketToServiceRecord(PrinterList.SPP_UUID)).getOutputStreamSink()).start();

        PrinterList picker = Robolectric.buildActivity(PrinterList.class).setup().get();
        ListView list = (ListView) shadowOf(picker).getContentView();
        assertEquals("RPP02N", list.getItemAtPosition(0));
        // Clicking the row picks the printer; the activity finishes on its own, and the loop waits
        // up to about 2 s for that.
        shadowOf(list).performItemClick(0);
        for (int i = 0; i < 100 && !picker.isFinishing(); i++) Thread.sleep(20);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        ReceipeMode receipt = new ReceipeMode();
        receipt.comppany = "Taksi Oy";
        receipt.currency = "€";
        receipt.setLine1("Matka    4.20km");
        receipt.setTotalPrice(12.5);
        // The socket comes from PrinterList, so printing only works after a successful pick.
        new PrintReceipe(app, PrinterList.getSocket()).Print(receipt);

        // Printing may finish on another thread; the currency sign appears in the total line, so
        // its arrival means the total has been written.
        for (int i = 0; i < 100 && !printer.text().contains("€"); i++) Thread.sleep(20);
        String paper = printer.text();
        assertTrue(paper, paper.startsWith("Taksi Oy\n"));
        // The total is written with two decimals and the currency after it, on a line right after
        // the receipt's first line.
        assertTrue(paper, paper.contains("Matka    4.20km\nTotal  12.50 €\n"));
    }
}
