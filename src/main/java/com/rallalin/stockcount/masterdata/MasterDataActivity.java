/*
 * Shows the master-data menu. It sends the user either to product import or to category
 * management. It also wires two footer images to open a configured web page and record a
 * click_banner analytics event. onCreate sets the layout and a toolbar with an up arrow and no
 * title, then calls initView. initView makes this activity the click listener for both buttons and
 * sets up the footer, so onClick chooses the target screen by view id.
 */
package com.rallalin.stockcount.masterdata;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.stockcount.FooterImpl;
import com.rallalin.stockcount.ImportMasterActivity;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.category.CategoryActivity;

public class MasterDataActivity extends AppCompatActivity implements View.OnClickListener, FooterImpl {
    private Toolbar toolbar;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, otherwise the toolbar, buttons and
        // images would be null.
        setContentView(R.layout.activity_master_data);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null. The up arrow enabled here comes back as
        // android.R.id.home in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    /**
     * Must run after setContentView, because each lookup here and in footerClick expects its view
     * to exist in the inflated layout.
     */
    void initView() {
        findViewById(R.id.button_product).setOnClickListener(this);
        findViewById(R.id.button_category).setOnClickListener(this);
        footerClick();
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than the two registered buttons match no case and do nothing.
        switch (view.getId()) {
            case R.id.button_product:
                Intent intent = new Intent(this, ImportMasterActivity.class);
                startActivity(intent);
                break;
            case R.id.button_category:
                Intent intent1 = new Intent(this, CategoryActivity.class);
                startActivity(intent1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as a back press and closes this screen. The item is still
        // passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void footerClick() {
        ImageView img_stem = findViewById(R.id.img_stem);
        img_stem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startActivity sits inside the try. If no installed app can handle ACTION_VIEW
                // for the URL, the exception is caught and logged, and the analytics event below
                // is skipped.
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    // log to firebase
                    Bundle bundle = new Bundle();
                    bundle.putString("image_name", "Example Vendor");
                    mFirebaseAnalytics.logEvent("click_banner", bundle);
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // log call always gets a string.
                    Log.e(MasterDataActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });

        ImageView img_sap = findViewById(R.id.img_sap);
        img_sap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // log to firebase
                    Bundle bundle = new Bundle();
                    bundle.putString("image_name", "SAP");
                    mFirebaseAnalytics.logEvent("click_banner", bundle);
                } catch (Exception e) {
                    Log.e(MasterDataActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });

    }
}
