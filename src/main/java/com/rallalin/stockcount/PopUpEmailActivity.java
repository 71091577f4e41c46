/*
 * Shows a popup, sized to part of the screen, where the user enters a recipient address and then
 * hands a stock-take file to a mail app. The address field is prefilled from the "emailInfo"
 * preferences, and the click handler saves the typed address back there, so the last recipient is
 * remembered. On click the handler reads docNum, countingDate, location and inspector from the
 * launching intent's extras. It builds a path under the external storage Download folder from
 * docNum and starts a background thread. That thread builds an ACTION_SEND intent with the file
 * attached and opens a chooser. The activity finishes right after the thread is started.
 */
package com.rallalin.stockcount;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;

public class PopUpEmailActivity extends AppCompatActivity {

	private Button sendEmail;
	private EditText emailDestination;

	private static SharedPreferences prefs = null;
	private String path, emailDestValue, location, inspector, countingDate, docNum;
	String emailPattern = "[a-zA-Z0-9._-]+@[a-z_-]+\\.+[a-z]+";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.actionbar_emailpopup);

		this.setTheme(R.style.Popup);
		setContentView(R.layout.popup_email_input_layout);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;
		// Sizes the window to 90% of screen width and 40% of height; on a 1080x1920 display that
		// is 972x768 pixels, with the casts truncating any fraction.
		getWindow().setLayout((int) (width * .9), (int) (height * .4));

		sendEmail = findViewById(R.id.button_send_email);
		emailDestination = findViewById(R.id.et_emaildestination);

		// Falls back to an empty field when no address has been saved yet.
		emailDestValue = getSharedPreferences("emailInfo", MODE_PRIVATE).getString("emailDestination", "");

		emailDestination.setText(emailDestValue);

		// Allow file:// URIs to be shared with the mail app
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			try{
				// Looks the StrictMode method up by name at run time and invokes it statically
				// (null receiver); if lookup or invocation throws, the trace is printed and setup
				// continues.
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		sendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String emailText = emailDestination.getText().toString();

				// The typed address is stored as soon as the button is pressed, before any extras
				// are read, so it is remembered even if the later steps fail.
				SharedPreferences.Editor editor = getSharedPreferences("emailInfo", MODE_PRIVATE).edit();
				editor.putString("emailDestination", emailText);
				editor.apply();

				// The extras bundle must be present; String.valueOf turns a missing key into the
				// text "null" rather than failing.
				Bundle parameters = getIntent().getExtras();
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
				docNum = String.valueOf(parameters.get("docNum"));
				countingDate = String.valueOf(parameters.get("countingDate"));
				location = String.valueOf(parameters.get("location"));
				inspector = String.valueOf(parameters.get("inspector"));

				// For example, docNum "DOC001" gives the path ending in "/Download/DOC001"; the
				// document number itself is used as the file name.
				path = path + docNum;

				try {
// Intent building and the chooser launch run off the UI thread, so the toast below is posted back
// with runOnUiThread.
Thread thread = new Thread(new Runnable(){
    @Override
    public void run()
{
try {
	Uri fileUri = Uri.parse("file://" + path);
	Intent email = new Intent(Intent.ACTION_SEND);
	// ACTION_SEND carries the attachment; the ACTION_SENDTO selector with a bare mailto: URI
	// limits the chooser to mail apps.
	email.setSelector(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
	// EXTRA_EMAIL takes a String array, so the single address is wrapped in a one-element array.
	email.putExtra(Intent.EXTRA_EMAIL, new String[]{""+emailText});
	email.putExtra(Intent.EXTRA_SUBJECT, "Stock Take : "+countingDate+"\nDocument Number : "+docNum+"\nLocation : "+location+"\nInspector : "+inspector);
	email.putExtra(Intent.EXTRA_STREAM, fileUri);
	email.putExtra(Intent.EXTRA_TEXT, " Location : "+location+"\nInspector : "+inspector);

	// Request code 103 identifies this chooser launch in any result callback.
	startActivityForResult(Intent.createChooser(email, "Sending stock take result"), 103);
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// The toast appears once the chooser has been started, whether or not the user goes on
			// to send a message.
			Toast.makeText(PopUpEmailActivity.this, "Email has been sent", Toast.LENGTH_SHORT).show();
		}
	});

} catch (Exception e) {
	e.printStackTrace();
}
}
});

	thread.start();
	} catch (Exception e) {
		Log.e("SendMail", e.getMessage(), e);
	}

	// Called right after thread.start() without waiting, so the popup closes while the background
	// thread may still be running.
	finish();

	}
	});
	}
}
