/*
 * Adds a new category. It hosts a CategoryFragment in add mode, which holds the name field and
 * checks it. The save button asks the fragment for a validated category, rejects a name that
 * another stored category already uses, and otherwise inserts it. It then returns RESULT_OK to the
 * list screen, which reloads. The footer images open a web page and log an analytics event.
 */
package com.rallalin.stockcount.category;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.stockcount.DBHelper;
import com.rallalin.stockcount.FooterImpl;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.Category;

public class CategoryAddActivity extends AppCompatActivity implements FooterImpl {
    private static final String LOG_TAG = "CategoryAddActivity";
    /**
     * Tag used both to add the fragment and to find it again in save, so the two must match.
     */
    private static final String CATEGORY_FRAGMENT = "CATEGORY_FRAGMENT";
    private Button bSave;
    private DBHelper helper;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_add);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        helper = DBHelper.getInstance(this);
        bSave = findViewById(R.id.button_save_category);
        bSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // On recreation the fragment manager restores the fragment under its tag. Adding it again
        // would put a second form into the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, CategoryFragment.newInstance(CategoryFragment.ADD_MODE), CATEGORY_FRAGMENT)
                    .commit();
        }

        footerClick();
    }

    /**
     * Ends the screen only on success. Each failure leaves it open with a toast shown. An empty or
     * blank name is refused inside fragment.getCategory, and a taken name is refused here.
     */
    private void save() {
        CategoryFragment fragment = (CategoryFragment) getFragmentManager().findFragmentByTag(CATEGORY_FRAGMENT);

        if (fragment != null) {
            Category category = fragment.getCategory();
            // Null means the fragment's validation failed and it has already shown the empty-name
            // toast.
            if (category != null) {
                Category duplicate = helper.categoryService.getCategory(category.getName());
                // Any stored category with this name blocks the insert. For example, if "Tools"
                // exists, entering "Tools" shows the duplicate message, while "Paint" is inserted
                // and the screen closes.
                if (duplicate != null) {
                    Toast.makeText(this, getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
                } else {
                    helper.categoryService.insertCategory(category);
                    Toast.makeText(this, getResources().getString(R.string.success_category_updated), Toast.LENGTH_SHORT).show();
                    // The intent must not be null, because CategoryActivity reloads only when both
                    // RESULT_OK and a non-null intent arrive.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void footerClick() {
        // The two footer listeners differ only in the image_name sent with click_banner. If
        // startActivity throws, nothing is logged and the error message goes to the log.
        findViewById(R.id.img_stem).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                    Bundle bundle = new Bundle();
                    bundle.putString("image_name", "Example Company Ltd");
                    mFirebaseAnalytics.logEvent("click_banner", bundle);
                } catch (Exception ex) {
                    Log.e(CategoryAddActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
                }
            }
        });
        findViewById(R.id.img_sap).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                    Bundle bundle = new Bundle();
                    bundle.putString("image_name", "SAP");
                    mFirebaseAnalytics.logEvent("click_banner", bundle);
                } catch (Exception ex) {
                    Log.e(CategoryAddActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
                }
            }
        });
    }
}
