/*
 * A form fragment with one name field, shared by the add and edit screens and switched by a mode
 * passed in its arguments. In add mode, onResume starts from a new Category. In edit mode, it
 * takes the category stored on the application object and fills the field from it. Host activities
 * call getCategory, which checks that the name is not blank and copies it into the held category.
 * The fragment's own update and delete methods work on the database directly and then return to
 * CategoryActivity.
 */
package com.rallalin.stockcount.category;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.stockcount.DBHelper;
import com.rallalin.stockcount.MyApplication;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.Category;

public class CategoryFragment extends Fragment {
    private static final String LOG_TAG = "CategoryFragment";
    public static final int ADD_MODE = 0;
    public static final int EDIT_MODE = 1;

    private EditText tCategoryName;
    private Category category;

    /**
     * Overwritten from the arguments in onCreateView, so the fragment must be built through
     * newInstance.
     */
    int mode = ADD_MODE;

    /**
     * The mode travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CategoryFragment newInstance(int mode) {
        CategoryFragment frag = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        frag.setArguments(args);
        return frag;
    }
    @Override
    public View onCreateView(LayoutInflater inflator,ViewGroup container,Bundle savedInstanceState) {

        mode = getArguments().getInt("mode");
        Log.d(getClass().getName(),"mode: "+mode);

        View view = inflator.inflate(R.layout.fragment_category, container, false);

        tCategoryName = view.findViewById(R.id.category_name);
        return view;
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "on resume");
        if (mode == EDIT_MODE) {
            // Relies on CategoryActivity.onEdit having set the current category before this screen
            // started. Because this runs on every resume, the field is refilled from that category
            // each time in edit mode.
            category = ((MyApplication) getActivity().getApplication()).getCurrentCategory();
            Log.v(getClass().getName(),"updating category id: "+category.getId());
            loadDataToScreen();
        } else {
            // In add mode a fresh Category replaces the held one on each resume.
            category = new Category();
        }
        tCategoryName.requestFocus();
        super.onResume();
    }

    /* This method will take in the data from the data entry screen and update it
     * to the item.
     */
    public void getDataFromScreen() {
        // Stores the text as typed. Only validate trims, so "  Paint " passes the check and is
        // kept with its spaces.
        category.setName(tCategoryName.getText().toString());
    }
    /* This method will show the data of the item on the data entry screen.
     */
    public void loadDataToScreen() {
        if (category != null){
            tCategoryName.setText(category.getName());
        }
    }

    /**
     * Clears only the field. reset also replaces the held category.
     */
    public void resetScreen(){
        tCategoryName.setText("");
    }

    public void reset(){
        category = new Category();
        resetScreen();
    }

    /**
     * Returns the held instance itself, not a new one, or null after showing a toast when the name
     * is blank.
     */
    public Category getCategory() {
        if (validate()) {
            getDataFromScreen();
            return category;
        }
        return null;
    }

    /* This method will check that the category name is not empty.
     */
    public boolean validate() {
        // Trimming means a name of only spaces, such as "   ", counts as empty.
        if (tCategoryName.getText().toString().trim().isEmpty()) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(R.string.error_empty_category_name),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    /* validate and update the category */
    public void updateCategory() {
        if (validate()){
            getDataFromScreen();

            Log.v(getClass().getName(),"updating category id: "+category.getId());
            if (category != null) {
                DBHelper helper = DBHelper.getInstance(getActivity());
                Category duplicate = helper.categoryService.getCategory(category.getName());
                if (duplicate != null && duplicate.getId() != category.getId()) {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.error_duplicate_category_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // update item
                    helper.categoryService.updateCategory(category);
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.success_category_updated),
                            Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing
                    // CategoryActivity in the task instead of stacking a second list on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Does nothing while no category is held, that is, before the first onResume.
     */
    public void deleteCategory() {
        if (category != null) {
            Log.v(getClass().getName(),"deleting category id: "+category.getId());
            // this shows a confirmation dialog
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(category.getName());
            dialogBuilder.setMessage("Delete this category?");
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // delete item
                    DBHelper helper = DBHelper.getInstance(getActivity());
                    helper.categoryService.deleteCategory(category);
                    Toast.makeText(
                            getActivity(),
                            "Category deleted successfully",
                            Toast.LENGTH_SHORT).show();
                    // Same return path as after an update. It brings the list back to the top of
                    // the task, where it is created again and reads the database afresh.
                    Intent intent = new Intent(getActivity(), CategoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
            // The empty listener leaves the category untouched, and the dialog just closes.
            dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }
}
