/*
 * Lets the user view and change the destination email address stored in the private emailInfo
 * preferences. onCreate reads the stored address into a field and into the text box. saveInfo
 * writes whatever the box holds back under the same key and confirms with a toast.
 */
package com.rallalin.stockcount;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class EmailSettingsActivity extends AppCompatActivity {

    private static final String TAG = "EmailSettingsActivity";
    /**
     * Loaded in onCreate; saveInfo checks it to choose a branch, and it is not updated after a
     * save.
     */
    String emailDestValue;
    EditText emailDestination;

    Button saveSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_emailsettings);
        this.setContentView(R.layout.activity_email_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Log.d(TAG, "onCreate: Started.");

        emailDestination = findViewById(R.id.emaildest);

        saveSettings = findViewById(R.id.saveSettingsEmail);

        SharedPreferences prefs = getSharedPreferences("emailInfo", MODE_PRIVATE);
        emailDestValue = prefs.getString("emailDestination", "");
        emailDestination.setText(emailDestValue);

    }

    public void saveInfo(View view) {
        SharedPreferences prefs = getSharedPreferences("emailInfo", MODE_PRIVATE);
        // Both branches store the typed text. When an address was already stored at open time,
        // every key in emailInfo is cleared first. commit writes synchronously, before the toast
        // appears.
        if (emailDestValue.equals("")){
            // if destination email is empty, then create
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("emailDestination", emailDestination.getText().toString());
            editor.commit();

        }else{
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.putString("emailDestination", emailDestination.getText().toString());
            editor.commit();
        }

        Toast.makeText(this, "Email Settings Saved", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
