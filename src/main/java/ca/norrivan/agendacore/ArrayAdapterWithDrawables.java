/*
 * Reuses the platform dialog row layout. After the superclass fills in the label, the matching
 * icon is set at the row's start and sized in density-independent pixels.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Dialog rows of a label with its icon on the left, white on the dark dialogs that show them.
 */
public class ArrayAdapterWithDrawables extends ArrayAdapter<String> {
    /**
     * Kept in step with the labels: for every row shown, icons.get(position) must exist.
     */
    private final List<Drawable> icons;

    public ArrayAdapterWithDrawables(Activity activity, List<String> items, List<Drawable> icons) {
        super(activity, android.R.layout.select_dialog_item, android.R.id.text1, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setTextColor(Color.WHITE);
        Drawable icon = icons.get(position);
        // 40 dp in pixels. At density 2.0 the icon is 80 px square, and the gap to the label is 80
        // / 3 = 26 px.
        int size = Math.round(40 * getContext().getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(size / 3);
        return view;
    }
}
