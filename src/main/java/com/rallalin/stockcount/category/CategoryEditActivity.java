/*
 * Renames an existing category. It hosts a CategoryFragment in edit mode, which loads the category
 * that CategoryActivity placed on the application object and shows its name. The save button gets
 * the validated category with the new name, rejects a name held by a different stored category,
 * and otherwise updates the database row. It then returns RESULT_OK so the list screen reloads.
 * The footer images open a web page and log an analytics event.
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

public class CategoryEditActivity extends AppCompatActivity implements FooterImpl {
    private static final String LOG_TAG = "CategoryEditActivity";
    /**
     * Tag shared between the fragment transaction and the lookup in update.
     */
    private static final String CATEGORY_FRAGMENT = "CATEGORY_FRAGMENT";
    private Button bSave;
    private DBHelper helper;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_edit);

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
                update();
            }
        });

        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment under the same tag.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, CategoryFragment.newInstance(CategoryFragment.EDIT_MODE), CATEGORY_FRAGMENT)
                    .commit();
        }

        footerClick();
    }

    /**
     * The screen closes only after a successful update. A blank name or a clash leaves it open
     * with a toast.
     */
    private void update() {
        CategoryFragment fragment = (CategoryFragment) getFragmentManager().findFragmentByTag(CATEGORY_FRAGMENT);

        if (fragment != null) {
            // getCategory writes the entered name into the category object the fragment read from
            // the application, so this object already carries the new name. Null means the name
            // was blank.
            Category category = fragment.getCategory();
            if (category != null) {
                // The lookup is by name only. Another stored category with the entered name blocks
                // the update and keeps the screen open; the category's own name does not.
                Category duplicate = helper.categoryService.getCategory(category.getName());
                // For example, renaming id 3 to "Paint" is refused when id 5 is already "Paint",
                // but saving id 3 unchanged as "Tools" finds id 3 itself and goes on.
                if (duplicate != null && duplicate.getId() != category.getId()) {
                    Toast.makeText(this, getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
                } else {
                    helper.categoryService.updateCategory(category);
                    Toast.makeText(this, getResources().getString(R.string.success_category_updated), Toast.LENGTH_SHORT).show();
                    // A non-null intent is required for CategoryActivity's reload check to pass.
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
                    Log.e(CategoryEditActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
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
                    Log.e(CategoryEditActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
                }
            }
        });
    }
}
