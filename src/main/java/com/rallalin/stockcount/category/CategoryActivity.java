/*
 * Shows the stored categories in a list and is the entry point for adding, editing and deleting
 * them. On creation it loads all categories from the database helper, hands them to a
 * CategoryAdapter and receives that adapter's tap and long-press callbacks through the
 * onClickListener interface. Adding and editing run in separate activities started for a result
 * under one request code, and an OK result makes this screen reload the list. Editing passes the
 * chosen category through the application object rather than the intent. Deleting is confirmed in
 * a dialog and then reloads the list. The footer images open a web page and log an analytics
 * event.
 */
package com.rallalin.stockcount.category;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.stockcount.DBHelper;
import com.rallalin.stockcount.FooterImpl;
import com.rallalin.stockcount.MyApplication;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends AppCompatActivity
        implements CategoryAdapter.onClickListener, FooterImpl {

    /**
     * Replaced whole on every reload rather than changed in place, and each replacement gets a new
     * adapter, so the adapter always holds the list it was built with.
     */
    private List<Category> categoryList = new ArrayList<>();
    private CategoryAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private DBHelper helper;
    /**
     * One request code serves both the add and the edit screens, so onActivityResult cannot tell
     * which one returned and reloads in either case.
     */
    private int CALLBACK_REQ = 1;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The RecyclerView must be looked up before the layout manager, animator and adapter are
        // attached to it below.
        initView();
        helper = DBHelper.getInstance(this);
        categoryList = helper.categoryService.getCategory();
        mAdapter = new CategoryAdapter(this, categoryList, this);
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        // Runs after setContentView because it looks up the footer images in the inflated layout.
        footerClick();
    }

    void initView() {
        mRecyclerView = findViewById(R.id.recycler_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_new_category){
            startActivityForResult(
                    new Intent(this, CategoryAddActivity.class ),
                    CALLBACK_REQ);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Add and edit both set RESULT_OK with an empty but non-null intent, so both pass this
        // check. Leaving through the up arrow or back finishes with no result set, and the list
        // stays as it was.
        if (requestCode == CALLBACK_REQ) {
            if (resultCode == RESULT_OK && intent != null){
                // The list is rebuilt by a fresh database read instead of a notify call, so
                // inserts, renames and deletions all show.
                categoryList = helper.categoryService.getCategory();
                mAdapter = new CategoryAdapter(this, categoryList, this);
                mRecyclerView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onDelete(final Category category) {
        // Nothing is deleted until the user confirms. The "No" button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Deleting...")
                .setMessage("Do you really want to delete this item ?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        helper.categoryService.deleteCategory(category);
                        // Reloads after the delete so the removed row disappears. The old list and
                        // adapter are dropped.
                        categoryList = helper.categoryService.getCategory();
                        mAdapter = new CategoryAdapter(CategoryActivity.this, categoryList, CategoryActivity.this);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onEdit(Category category) {
        // The category goes through MyApplication, not the intent. The edit screen's fragment
        // reads it back in onResume, so it must be set before the activity starts.
        Intent intent = new Intent(this, CategoryEditActivity.class);
        ((MyApplication) getApplicationContext()).setCurrentCategory(category);
        startActivityForResult(intent, CALLBACK_REQ);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void footerClick() {
        // The two footer listeners differ only in the image_name value sent with the click_banner
        // event. Both open the same moreInformationURL.
        findViewById(R.id.img_stem).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    // If no app can handle the view intent, startActivity throws and the event
                    // below is not logged. The catch only writes the message to the log.
                    startActivity(i);

                    Bundle bundle = new Bundle();
                    bundle.putString("image_name", "Example Company Ltd");
                    mFirebaseAnalytics.logEvent("click_banner", bundle);
                } catch (Exception ex) {
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of passing null to the log.
                    Log.e(CategoryActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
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
                    Log.e(CategoryActivity.this.getClass().getName(), String.valueOf(ex.getMessage()));
                }
            }
        });
    }

}
