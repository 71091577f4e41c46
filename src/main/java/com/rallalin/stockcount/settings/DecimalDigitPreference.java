/*
 * Lets the user choose how many decimal places amounts or quantities use, from five sample formats
 * from "0" to "0.0000". When the dialog view is bound, it reads the stored index string for this
 * preference's key, rebuilds the option list and marks the saved option in the adapter. Row clicks
 * then move that selection. showDialog rewires the positive button so the dialog closes only once
 * an option is selected, and onDialogClosed writes the chosen index as a string under the matching
 * key. Keys other than the two constants start at "0", and nothing is stored under them.
 */
package com.rallalin.stockcount.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.stockcount.Constant;
import com.rallalin.stockcount.R;

import java.util.ArrayList;
import java.util.List;

public class DecimalDigitPreference extends DialogPreference implements AdapterView.OnItemClickListener{

    private final Context context;
    private final List<String> list = new ArrayList<>();
    private DecimalDigitAdapter adapter;
    private ListView listView;
    public DecimalDigitPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setDialogLayoutResource(R.layout.fragment_decimal_digit_preference);
        // With persistence off, the base class saves no value itself, so onDialogClosed writes the
        // selection through the editor by hand.
        setPersistent(false);

        Log.d(this.getClass().getName(), "constructor called");
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        Log.d(this.getClass().getName(), "showDialog called");

        // The dialog's buttons exist only after super.showDialog has created and shown it, so this
        // lookup must follow that call.
        AlertDialog dialog = (AlertDialog)getDialog();
        Button bPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Keep the dialog open until an option has been selected
        bPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An index of -1 means nothing is picked; tapping the button then does nothing and
                // the dialog stays open.
                if (adapter.getSelectedIndex() != -1)
                {
                    // This listener replaces the default button handling, so the positive result
                    // is passed on by calling onDialogClosed(true) directly before dismissing.
                    onDialogClosed(true);
                    getDialog().dismiss();
                }
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        Log.d(this.getClass().getName(), "onBindDialogView called");

        SharedPreferences sharedPreferences = getSharedPreferences();
        String optionValue = "0";

        if (getKey().equalsIgnoreCase(Constant.AMOUNT_DECIMAL_POINT)) {
            optionValue = sharedPreferences.getString(Constant.AMOUNT_DECIMAL_POINT, "0");
        } else if (getKey().equalsIgnoreCase(Constant.QTY_DECIMAL_POINT)) {
            optionValue = sharedPreferences.getString(Constant.QTY_DECIMAL_POINT, "0");
        }


        int selectedIndex = -1;

        // The list is a field, so it is cleared on each bind to keep a reopened dialog from
        // repeating options.
        list.clear();
        list.add("0");
        list.add("0.0");
        list.add("0.00");
        list.add("0.000");
        list.add("0.0000");
        // The stored value is the index of the chosen option
        for(int x=0; x<=list.size(); x++)
        {
            // Example: a stored "2" matches x=2 and selects "0.00"; a value that matches no index
            // leaves -1, so no row is highlighted.
            if (optionValue != null && optionValue.equalsIgnoreCase(String.valueOf(x)))
            {
                selectedIndex = x;
            }
        }


        listView = view.findViewById(R.id.listView1);
        TextView empty = view.findViewById(R.id.empty);

        adapter = new DecimalDigitAdapter(context, list);

        if (selectedIndex != -1)
        {
            adapter.setSelectedIndex(selectedIndex);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(empty);

        super.onBindDialogView(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null)
        {
            adapter.setSelectedIndex(position);
            // Redraws the rows so the new selection shows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            if (adapter != null && adapter.getSelectedIndex() != -1)
            {
                // The index is saved as text, so choosing "0.000" stores "3", the same form that
                // onBindDialogView reads back.
                SharedPreferences.Editor editor = getEditor();
                if (getKey().equalsIgnoreCase(Constant.AMOUNT_DECIMAL_POINT)) {
                    editor.putString(Constant.AMOUNT_DECIMAL_POINT, String.valueOf(adapter.getSelectedIndex()));
                } else if (getKey().equalsIgnoreCase(Constant.QTY_DECIMAL_POINT)) {
                    editor.putString(Constant.QTY_DECIMAL_POINT, String.valueOf(adapter.getSelectedIndex()));
                }

                editor.commit();
            }
        }
    }

}
