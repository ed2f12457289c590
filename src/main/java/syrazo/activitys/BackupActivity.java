package syrazo.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrazo.trippilite.R;

import syrazo.taximetter.dbHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

/**
 * Backs the trip database up to a file in the app's external files folder and restores it from
 * there. Each done action sets the result 9999, which makes the main screen refresh its drawer.
 */
public class BackupActivity extends AppCompatActivity {

    static final String DATABASE_NAME = "syrazoAjokki";
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        status = findViewById(R.id.backup_status);
        showBackupState();
        findViewById(R.id.backup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(getDatabasePath(DATABASE_NAME), backupFile(), R.string.backup_done);
            }
        });
        findViewById(R.id.restore_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backupFile().exists()) {
                    status.setText(R.string.backup_none);
                    return;
                }
                copy(backupFile(), getDatabasePath(DATABASE_NAME), R.string.restore_done);
            }
        });
    }

    private File backupFile() {
        return new File(getExternalFilesDir(null), DATABASE_NAME + ".backup");
    }

    private void showBackupState() {
        File f = backupFile();
        status.setText(f.exists() ? getString(R.string.backup_last) + " " + DateFormat.getDateTimeInstance().format(new Date(f.lastModified()))
                : getString(R.string.backup_none));
    }

    /**
     * The shared database is closed first, so the file is complete and the next use reopens it
     * from the copied file.
     */
    private void copy(File from, File to, int doneText) {
        dbHandle.getInstance(this).close();
        try (FileChannel in = new FileInputStream(from).getChannel();
             FileChannel out = new FileOutputStream(to).getChannel()) {
            out.transferFrom(in, 0, in.size());
            for (String leftover : new String[]{"-journal", "-wal", "-shm"}) {
                new File(to.getPath() + leftover).delete();
            }
            setResult(9999);
            status.setText(doneText);
        } catch (IOException e) {
            status.setText(getString(R.string.backup_failed) + " " + e.getMessage());
        }
    }
}
