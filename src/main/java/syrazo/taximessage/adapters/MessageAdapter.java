/*
 * Binds stored messages to inbox list rows, reusing a recycled row when the list offers one and
 * otherwise inflating message_row. The adapter starts empty, and items come in through
 * ArrayAdapter's add methods.
 */
package syrazo.taximessage.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syrazo.trippilite.R;

import syrazo.taximessage.message.Message;

/**
 * Inbox rows: the text and date of each stored message.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(Context context) {
        super(context, R.layout.message_row);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reusing convertView saves inflating a row for each scroll step; both text views are set
        // on every bind, so no stale text remains from an earlier message.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.message_row, parent, false);
        Message m = getItem(position);
        ((TextView) row.findViewById(R.id.msg_text)).setText(m.getText());
        ((TextView) row.findViewById(R.id.msg_date)).setText(m.getDate());
        return row;
    }
}
