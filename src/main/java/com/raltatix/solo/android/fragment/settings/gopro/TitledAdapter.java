/*
 * ArrayAdapter for spinners that shows one fixed label together with the selected item's toString
 * in the closed spinner, and only toString in each drop-down row. It starts with no items, so
 * callers must add them.
 */
package com.raltatix.solo.android.fragment.settings.gopro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raltatix.solo.android.R;

/**
 * Adapter for spinners
 */
public class TitledAdapter<T> extends ArrayAdapter<T> {

    private final String label;
    private final LayoutInflater inflater;

    public TitledAdapter(Context context, String label) {
        // Resource id 0 and no items, because both views are inflated here and the items are added
        // later.
        super(context, 0);
        this.label = label;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T value = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_label_view, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.spinner_label);
        // The same label is shown for every position. Only the value below it changes.
        tv.setText(label);

        tv = (TextView) convertView.findViewById(R.id.spinner_value);
        // Every item must be non-null, since toString is called on it.
        tv.setText(value.toString());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final T value = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_dropdown_view_dark, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.spinner_dropdown_value);
        // The drop-down row omits the label, so each choice shows only its value.
        tv.setText(value.toString());
        return convertView;
    }
}
