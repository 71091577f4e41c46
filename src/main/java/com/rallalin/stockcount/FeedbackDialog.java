/*
 * Asks the user for a positive or negative reaction and sends them to a follow-up dialog. Each
 * button calls sendTracker, dismisses this dialog and opens either RateDialog or ImproveDialog
 * with the same context and app.
 */
package com.rallalin.stockcount;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class FeedbackDialog extends Dialog {
    private Context context;
    private MyApplication app;

    private Button btnPositive, btnNegative;

    /**
     * The context and app are kept only to be passed on to the follow-up dialogs.
     */
    public FeedbackDialog(Context context, MyApplication app) {
        super(context);
        this.context = context;
        this.app = app;

        setTitle(R.string.app_name);
        setContentView(R.layout.feedback);

        btnPositive = findViewById(R.id.button_positive);
        btnNegative = findViewById(R.id.button_negative);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialog.this.sendTracker("System", "Positive", "Status", 0);
                FeedbackDialog.this.handlePositive();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackDialog.this.sendTracker("System", "Negative", "Status", 0);
                FeedbackDialog.this.handleNegative();
            }
        });

        // reset the email counter when the dialog is opened
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(Constant.COUNTEMAIL, 0);
        editor.apply();

    }

    private void handlePositive() {
        dismiss();
        RateDialog rateDialog = new RateDialog(context, app);
        rateDialog.show();
    }

    private void handleNegative() {
        dismiss();
        ImproveDialog improveDialog = new ImproveDialog(context, app);
        improveDialog.show();
    }

    // tracking is currently disabled
    private void sendTracker(String category, String action, String label, int value) {
    }
}
