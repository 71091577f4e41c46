/*
 * Robolectric tests of the category screens: listing, adding, renaming and long-press deleting,
 * refusing a duplicate name, and null results when a category is missing. Rows are seeded straight
 * through helper.categoryService. Each form screen is built on its own rather than launched from
 * the list. The list is then told of the outcome through receiveResult or by reading the store.
 */
package com.rallalin.stockcount.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.stockcount.AppTestCase;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CategoryTest extends AppTestCase {

    /**
     * Seeds a row through the service, so it exists before any screen is built.
     */
    private Category category(String name) {
        Category category = new Category();
        category.setName(name);
        helper.categoryService.insertCategory(category);
        return category;
    }

    /**
     * Serves both the add and the edit screen, since both use the same name field and save button
     * ids. The screen is built fresh rather than from the list's intent, because Robolectric
     * records started activities without running them.
     */
    private Activity save(Class<? extends Activity> screen, String name) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ((EditText) activity.findViewById(R.id.category_name)).setText(name);
        activity.findViewById(R.id.button_save_category).performClick();
        return activity;
    }

    @Test
    public void categoriesAreListedAddedEditedAndDeleted() {
        category("Drinks");
        ActivityController<CategoryActivity> controller = Robolectric.buildActivity(CategoryActivity.class).setup();
        CategoryActivity list = controller.get();
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        assertEquals(1, recycler.getAdapter().getItemCount());

        shadowOf(list).clickMenuItem(R.id.action_new_category);
        // The recorded intent is kept so the same request can be answered below once the add
        // screen has saved.
        Intent add = shadowOf(list).getNextStartedActivity();
        Activity addScreen = save(CategoryAddActivity.class, "Snacks");
        assertEquals(Activity.RESULT_OK, shadowOf(addScreen).getResultCode());
        // Delivering RESULT_OK makes the list reload, so Drinks and Snacks give two rows.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, new Intent());
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Edit: the list hands the category to the edit screen through MyApplication.
        recycler.measure(0, 0);
        // Without a measure and layout the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        recycler.layout(0, 0, 1000, 1000);
        // Position 1 is Snacks, the second category inserted; the rename is then checked under id
        // 2, which the test expects Snacks to hold.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(CategoryEditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        save(CategoryEditActivity.class, "Chips");
        assertEquals("Chips", helper.categoryService.getCategory(2).getName());

        // The long press asks to delete and does not also open the edit screen.
        longPress(recycler.findViewHolderForAdapterPosition(0).itemView);
        assertNull(shadowOf(list).getNextStartedActivity());
        // Confirming with the positive button deletes Drinks, the row at position 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, recycler.getAdapter().getItemCount());
        // The name lookup shows that Drinks is gone from the store, not just from the list.
        assertNull(helper.categoryService.getCategory("Drinks"));
    }

    @Test
    public void duplicateNameIsRefused() {
        category("Drinks");
        // Saving a name already stored shows the duplicate error toast. Nothing is inserted, and
        // the screen stays open so the name can be changed.
        Activity addScreen = save(CategoryAddActivity.class, "Drinks");
        assertEquals(app.getString(R.string.error_duplicate_category_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, helper.categoryService.getCategory().size());
        assertEquals(false, addScreen.isFinishing());
    }

    @Test
    public void missingCategoryIsNull() {
        Category drinks = category("Drinks");
        CountDetail line = new CountDetail();
        line.setCount_id(1);
        line.setBarCode("A1");
        // The line is saved without setting a category, as the comment below describes.
        helper.stockDetailService.insertCount(line);

        assertEquals("Drinks", helper.categoryService.getCategory(drinks.getId()).getName());
        // A line without a category stores NULL, which reads back as 0 and so as no category.
        assertNull(helper.stockDetailService.getCountByCountID(1).get(0).getCategory());
        // Looking up id 0 or an unknown name returns null rather than failing.
        assertNull(helper.categoryService.getCategory(0));
        assertNull(helper.categoryService.getCategory("Snacks"));
    }
}
