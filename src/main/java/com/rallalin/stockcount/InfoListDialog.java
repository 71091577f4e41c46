/*
 * Builds a dialog that lists each given string as a TextView followed by a one-pixel divider
 * inside the infolayout container. Lines appear in list order, an empty list shows only the title
 * and button, and the dismiss button is the only way to close it.
 */
package com.rallalin.stockcount;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a list of info lines separated by dividers
 */
public class InfoListDialog extends Dialog implements View.OnClickListener {

    private Context context;

    public InfoListDialog(Context context, String title, List<String> infos) {
        super(context);
        this.context = context;
        setContentView(R.layout.infolist);
        setTitle(title);
        // With cancel disabled, back presses and outside taps do not close the dialog, so the
        // button handler below is the only exit.
        this.setCancelable(false);

        findViewById(R.id.button_dismiss).setOnClickListener(this);
        LinearLayout infolayout = findViewById(R.id.infolayout);

        for(String info : infos){
            TextView label = new TextView(context);
            label.setText(info);
            infolayout.addView(label);
            LinearLayout line = new LinearLayout(context);
            LinearLayout.LayoutParams liparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            line.setLayoutParams(liparams);
            line.setBackgroundResource(R.color.broken_white);
            infolayout.addView(line);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_dismiss:
                dismiss();
                break;
        }
    }
}
