/*
 * Sets up a screen with a total-count label and a list, fetches the application object and the
 * database helper singleton, and asks for camera permission at creation if it is not already
 * granted. onResume and onPause only call through to the superclass.
 */
package com.rallalin.stockcount;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.rallalin.stockcount.model.CountDetail;

import java.util.List;

public class ScannerActivity extends Activity {
	/**
	 * requestPermissions takes an array of permission names, so the single camera permission is
	 * kept in one.
	 */
	private static String[] PERMISSIONS_CAMERA = {
			Manifest.permission.CAMERA
	};
	/**
	 * Passed back to the activity's permission result callback to identify this request.
	 */
	private static final int REQUEST_CAMERA = 1;

	private static final String TAG = ScannerActivity.class.getName();
	
	private List<CountDetail> countDetailList;
	private ListView list = null;
	public TextView totalCount;
	String productName="";
	private MyApplication app;

	DBHelper helper;
	private String docnum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner);

		app = (MyApplication) getApplication();
		helper = DBHelper.getInstance(this);

		totalCount = findViewById(R.id.totalCount);
		list = findViewById(R.id.ListView);

		verifyCameraPermissions(this);

		ViewGroup contentFrame = findViewById(R.id.content_frame);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Static so any activity can call it. When permission is already granted it does nothing;
	 * otherwise it shows the system prompt and returns at once, with the user's answer arriving
	 * asynchronously in the activity's permission callback.
	 */
	public static void verifyCameraPermissions(Activity activity) {
		// Check if we have camera permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_CAMERA,
					REQUEST_CAMERA
			);
		}
	}
}
