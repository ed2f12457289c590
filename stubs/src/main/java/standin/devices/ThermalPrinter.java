/*
 * STAND-IN for a device: a Bluetooth ESC/POS thermal receipt printer. It is the remote end of an
 * RFCOMM socket and keeps every byte the app sends. text() gives what would be on the paper: the
 * printable characters in the chosen code page (ESC t 19 = PC858, otherwise PC437) without the
 * ESC/POS commands (ESC @, ESC t/a/E/!/d, GS !, GS V). Tests attach it to the stream that
 * Robolectric's Bluetooth shadows give the app's socket.
 */
package standin.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ThermalPrinter {
    private final InputStream fromApp;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public ThermalPrinter(InputStream fromApp) {
        this.fromApp = fromApp;
    }

    public ThermalPrinter start() {
        Thread thread = new Thread(() -> {
            try {
                int c;
                while ((c = fromApp.read()) != -1) {
                    synchronized (received) {
                        received.write(c);
                    }
                }
            } catch (IOException e) {
                // The app closed its end of the socket.
            }
        }, "printer-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public String text() {
        byte[] b = bytes();
        ByteArrayOutputStream paper = new ByteArrayOutputStream();
        String codePage = "IBM437";
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B && i + 1 < b.length) {
                char command = (char) b[++i];
                if (command == 't' && i + 1 < b.length) {
                    codePage = b[i + 1] == 19 ? "IBM00858" : "IBM437";
                }
                if ("taE!d-".indexOf(command) >= 0) {
                    i++;
                }
            } else if (b[i] == 0x1D && i + 2 < b.length) {
                i += (b[i + 1] == 'V' && (b[i + 2] == 65 || b[i + 2] == 66)) ? 3 : 2;
            } else {
                paper.write(b[i]);
            }
        }
        return new String(paper.toByteArray(), Charset.forName(codePage));
    }
}
