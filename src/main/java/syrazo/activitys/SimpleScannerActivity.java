package syrazo.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * STAND-IN for the camera QR scanner (a device, not available here): the text a scan would read
 * is typed or pasted into the field, OK returns it as RESULT_OK with the extra "SCAN_RESULT";
 * back returns RESULT_CANCELED.
 */
public class SimpleScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText scanned = new EditText(this);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", scanned.getText().toString()));
            finish();
        });
        root.addView(scanned);
        root.addView(ok);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }
}
