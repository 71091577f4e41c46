package com.rallalin.stockcount;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Asks the user to rate the app in the store, reached from a positive answer in FeedbackDialog.
 */
public class RateDialog extends Dialog {
    private Context context;
    private MyApplication app;

    private Button btnPositive, btnNegative;

    public RateDialog(Context context, MyApplication app) {
        super(context);
        this.context = context;
        this.app = app;

        setTitle(R.string.app_name);
        setContentView(R.layout.rate);

        btnPositive = findViewById(R.id.button_positive);
        btnNegative = findViewById(R.id.button_negative);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePositive();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Opens the store page of this package and stops asking for a rating.
     */
    private void handlePositive() {
        dismiss();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(Constant.DISPLAYRATE, false);
        editor.apply();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (Exception e) {
            Log.e(getClass().getName(), "no intent to open the store");
            Toast.makeText(context, R.string.error_no_store, Toast.LENGTH_SHORT).show();
        }
    }
}
