/*
 * Shows a two-button prompt that either opens an email chooser for feedback or records that the
 * prompt should not appear again. The constructor reads the app version name, finds both buttons
 * and wires each one to call sendTracker before its handler. The positive handler dismisses the
 * dialog, then builds a mailto intent whose subject carries the version and whose body starts with
 * the Android release and getDeviceName. The negative handler stores false under
 * Constant.DISPLAYSHARE in the default shared preferences, then dismisses.
 */
package com.rallalin.stockcount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Asks the user to leave feedback, or never to be asked again
 */
public class ImproveDialog extends Dialog {
    private Context context;
    private MyApplication app;

    private Button btnPositive;
    private Button btnNegative;
    private String versionName;

    public ImproveDialog(Context context, MyApplication app) {
        super(context);
        // Used for preferences, toasts and launching the chooser; the chooser launch casts it to
        // Activity.
        this.context = context;
        this.app = app;
        setTitle(R.string.app_name);
        setContentView(R.layout.negativefeedback);

        //get version name
        String packageName = context.getApplicationContext().getPackageName();
        try {
            // Read once here so the feedback subject can name the version; a failed lookup leaves
            // an empty string, giving a subject that ends in "Version ".
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        // Both ids must exist in the negativefeedback layout set above, otherwise findViewById
        // returns null and setting the listeners throws a NullPointerException.
        btnPositive = findViewById(R.id.button_positive);
        btnNegative = findViewById(R.id.button_negative);

        //event listener
        btnPositive.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTracker("System", "WriteFeedback", "Status", 0);
                handlePositive();
            }
        });
        btnNegative.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTracker("System", "NeverAsk", "Status", 0);
                handleNegative();
            }
        });
    }

    /**
     * Opens an email chooser for sending feedback
     * Android version, device name and app version will be added
     */
    private void handlePositive() {
        //dismiss current instance
        dismiss();
        // Any exception while building or launching the intent, such as a ClassCastException when
        // the context is not an Activity, is caught below and answered with a log line and a short
        // toast instead of a crash.
        try{
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType("plain/text");
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Stock Count Feedback, Version " + versionName);
            // The body begins with a line such as "Android 13, Acme X1:" followed by a newline, so
            // the user types below the device line.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Android " + Build.VERSION.RELEASE + ", " + getDeviceName() + ":\n");
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser lets the user pick an email app on each send rather than going straight
            // to a default.
            Intent chooser = Intent.createChooser(emailIntent, "Sending feedback");
            ((Activity)context).startActivity(chooser);
        } catch (Exception e){
            Log.e(getClass().getName(), "no intent to handle email");
            Toast.makeText(context, "No intent registered to send email, thank you", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Never bother user again
     */
    private void handleNegative() {
        // The flag goes into the default shared preferences, so it survives restarts; this dialog
        // never reads it back itself.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(Constant.DISPLAYSHARE, false);
        editor.apply();
        editor.commit();
        dismiss();
    }

    /**
     * Get device name
     * @return manufacturer and model of the device
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme
        // X1", while model "Acme X1" does not match and gives "Acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter
     * @param s current string
     * @return the capitalized string, or empty for null or empty input
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character can change, so "acme x1" becomes "Acme x1"; text starting with
        // an uppercase letter or a non-letter comes back with the same characters.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    //analytics hook, sends nothing
    private void sendTracker(String category, String action, String label, int value){
    }
}
