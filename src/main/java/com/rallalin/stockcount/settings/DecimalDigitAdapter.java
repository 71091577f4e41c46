package com.rallalin.stockcount.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Single-choice rows for DecimalDigitPreference. The selected index is -1 until one is set, and
 * the row at that index is shown checked.
 */
public class DecimalDigitAdapter extends ArrayAdapter<String> {

    private int selectedIndex = -1;

    public DecimalDigitAdapter(Context context, List<String> list) {
        super(context, android.R.layout.simple_list_item_single_choice, list);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        view.setChecked(position == selectedIndex);
        return view;
    }
}
