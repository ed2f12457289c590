/*
 * STAND-IN for a device: an ELM327 Bluetooth OBD-II adapter plugged into a car that is being
 * driven. It is the remote end of an RFCOMM socket: it reads the AT and mode-01 PID commands the
 * app writes and answers them as an ELM327 does (echo until ATE0, "\r\r>" prompt), with readings
 * from a simulated drive that goes on one step with every speed request: the car speeds up by
 * 10 km/h a step to 80 km/h and holds it, the engine revs with the speed and the coolant warms up.
 * Tests attach it to the streams of the socket that Robolectric's Bluetooth shadows give the app.
 */
package standin.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ObdAdapter {
    private final InputStream commands;
    private final OutputStream answers;
    private boolean echo = true;
    private int step;
    private volatile int commandCount;

    /** commands: what the app writes to the socket; answers: what the app reads from it. */
    public ObdAdapter(InputStream commands, OutputStream answers) {
        this.commands = commands;
        this.answers = answers;
    }

    public ObdAdapter start() {
        Thread thread = new Thread(this::serve, "obd-adapter-standin");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** Commands answered so far. */
    public int commandCount() {
        return commandCount;
    }

    /** Speed in km/h at the current step of the drive. */
    public int speed() {
        return Math.min(step * 10, 80);
    }

    private void serve() {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = commands.read()) != -1) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString().trim().toUpperCase().replace(" ", "");
                line.setLength(0);
                String reply = answer(command);
                answers.write(((echo ? command + "\r" : "") + reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                answers.flush();
                commandCount++;
            }
        } catch (IOException e) {
            // The app closed its end of the socket.
        }
    }

    private String answer(String command) {
        if (command.equals("ATZ")) {
            echo = true;
            return "\r\rELM327 v1.5";
        }
        if (command.equals("ATE0") || command.equals("ATE1")) {
            echo = command.endsWith("1");
            return "OK";
        }
        if (command.equals("ATDPN")) {
            return "A6";
        }
        if (command.startsWith("AT")) {
            return "OK";
        }
        int rpm = speed() == 0 ? 800 : 1200 + speed() * 25;
        switch (command) {
            case "0100": return "41 00 BE 3E B8 11";
            case "010D": step++; return pid("0D", speed());
            case "010C": return pid("0C", rpm * 4 / 256, rpm * 4 % 256);
            case "0105": return pid("05", Math.min(20 + step * 5, 90) + 40);
            case "010F": return pid("0F", 25 + 40);
            case "010B": return pid("0B", 30 + speed() / 2);
            case "0110": int maf = rpm * 2; return pid("10", maf / 256, maf % 256);
            default: return "NO DATA";
        }
    }

    private static String pid(String pid, int... bytes) {
        StringBuilder s = new StringBuilder("41 ").append(pid);
        for (int b : bytes) {
            s.append(String.format(" %02X", b));
        }
        return s.toString();
    }
}
