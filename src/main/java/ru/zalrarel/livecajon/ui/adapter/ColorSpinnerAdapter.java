/*
 * Shows a list of color ints in a spinner as plain colored rows, using the same row for the closed
 * spinner and for its drop-down list.
 */
package ru.zalrarel.livecajon.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.zalrarel.livecajon.free.R;

public class ColorSpinnerAdapter extends ArrayAdapter<Integer> {
    private final List<Integer> colors;
    private Context context;

    public ColorSpinnerAdapter(Context context, int resource, List<Integer> colors) {
        super(context, resource, colors);
        this.colors = colors;
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getColorView(position, convertView, parent);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent){
        return getColorView (position, convertView, parent);
    }

    /**
     * Inflates a new spinner_color_item row on every call, without reusing convertView, and sets
     * the row's background to the color at position.
     */
    public View getColorView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_color_item, parent, false);

        int color = colors.get(position);
        row.setBackgroundColor(color);


        return row;
    }
}
