package syrazo.thermalprinter;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.syrazo.trippilite.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

import syrazo.taximetter.models.ReceipeMode;

/**
 * Prints a receipt (the activity's PRINT_RECEIPT) as ESC/POS text on a Bluetooth thermal printer:
 * the company and receipt number centred, the trip's dates and addresses, the print lines the
 * activity prepared, the total in bold, the VAT line, then a paper feed and cut. The text is sent
 * in code page PC858, which has the euro sign and the Nordic letters.
 */
public class PrintReceipe {
    private static final byte[] INIT = {0x1B, '@', 0x1B, 't', 19};
    private static final byte[] CENTER = {0x1B, 'a', 1};
    private static final byte[] LEFT = {0x1B, 'a', 0};
    private static final byte[] BOLD_ON = {0x1B, 'E', 1};
    private static final byte[] BOLD_OFF = {0x1B, 'E', 0};
    private static final byte[] FEED_CUT = {0x1B, 'd', 4, 0x1D, 'V', 1};
    private static final Charset PC858 = Charset.forName("IBM00858");

    private final Context mContext;
    private final BluetoothSocket mSocket;

    public PrintReceipe(Context context, BluetoothSocket socket) {
        mContext = context;
        mSocket = socket;
    }

    public void Print(ReceipeMode receipe) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);
        out.write(CENTER);
        out.write(BOLD_ON);
        line(out, receipe.comppany);
        out.write(BOLD_OFF);
        line(out, receipe.getReceipeNum());
        out.write(LEFT);
        line(out, receipe.getStartDate());
        line(out, receipe.getEndDate());
        line(out, receipe.getStartAddr());
        line(out, receipe.getEndAddr());
        for (String text : new String[]{receipe.getLine1(), receipe.getLine2(), receipe.getLinePrice(),
                receipe.getLineAirport(), receipe.extra1, receipe.extra2, receipe.extra3, receipe.extra4,
                receipe.extra5, receipe.extra6, receipe.extra7, receipe.extra8, receipe.getLineWait(),
                receipe.getLine(), receipe.getTipLine(), receipe.aleLine, receipe.paymentDesc}) {
            line(out, text);
        }
        out.write(BOLD_ON);
        String currency = receipe.currency == null ? "" : " " + receipe.currency;
        line(out, mContext.getString(R.string.receipt_total) + "  "
                + String.format(Locale.US, "%.2f", receipe.getTotalPrice()) + currency);
        out.write(BOLD_OFF);
        line(out, receipe.getLineVAT());
        out.write(FEED_CUT);
        OutputStream printer = mSocket.getOutputStream();
        printer.write(out.toByteArray());
        printer.flush();
    }

    /** Empty and unset lines are left out. */
    private static void line(ByteArrayOutputStream out, String text) throws IOException {
        if (text != null && text.trim().length() > 0) {
            out.write((text + "\n").getBytes(PC858));
        }
    }
}
