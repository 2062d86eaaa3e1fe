/*
 * Both the closed spinner and its dropdown rows pass through swatch. It paints each row in the
 * colour at the same index and picks black or white text from that colour's lightness.
 */
package ca.norrivan.agendacore;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Colour names, each row shown on a swatch of its colour from HGACoreUtils.colorArray.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<String> {

    public ColorSpinnerAdapter(Activity activity, int rowLayout, ArrayList<String> colorNames, Resources res) {
        super(activity, rowLayout, colorNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return swatch(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return swatch(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The position indexes HGACoreUtils.colorArray directly, so the names list may be no longer
     * than that array. The row layout's root must be a TextView for the cast below.
     */
    private View swatch(int position, View row) {
        int color = HGACoreUtils.colorArray[position];
        row.setBackgroundColor(color);
        ((TextView) row).setTextColor(PCoreFlexCalendar.isLightColor(color) ? Color.BLACK : Color.WHITE);
        return row;
    }
}
