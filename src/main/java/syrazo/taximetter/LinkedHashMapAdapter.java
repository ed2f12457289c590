/*
 * Adapts a LinkedHashMap to a spinner by copying its entries into a list in insertion order.
 * Positions index that list, so item ids equal positions. Both the closed view and the dropdown
 * rows show the entry's value, each from its own layout.
 */
package syrazo.taximetter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A spinner adapter over a LinkedHashMap: item i is the map's i-th entry (key = code, value =
 * label) and shows its value. The item layouts are TextViews, like android.R.layout.simple_spinner_item.
 */
public class LinkedHashMapAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<Map.Entry<String, T>> mEntries;
    private final int mResource;
    private int mDropDownResource;

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<String, T> data) {
        mInflater = LayoutInflater.from(context);
        // Takes the entries at construction, so entries added to or removed from the map later are
        // not shown.
        mEntries = new ArrayList<>(data.entrySet());
        mResource = resource;
        // The dropdown uses the same layout unless setDropDownViewResource is called.
        mDropDownResource = resource;
    }

    public void setDropDownViewResource(int resource) {
        mDropDownResource = resource;
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public Map.Entry<String, T> getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, mResource);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, mDropDownResource);
    }

    private View bind(int position, View convertView, ViewGroup parent, int resource) {
        // Reuses convertView when given. The layout's root must be a TextView, or the cast throws.
        TextView view = (TextView) (convertView != null ? convertView : mInflater.inflate(resource, parent, false));
        // String.valueOf shows a null value as "null". An entry "2" to "Diesel" displays "Diesel".
        view.setText(String.valueOf(getItem(position).getValue()));
        return view;
    }
}
