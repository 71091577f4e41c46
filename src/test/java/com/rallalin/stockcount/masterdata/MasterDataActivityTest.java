/*
 * Tests the master data menu: the product button starts ImportMasterActivity and the category
 * button starts CategoryActivity.
 */
package com.rallalin.stockcount.masterdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.rallalin.stockcount.AppTestCase;
import com.rallalin.stockcount.ImportMasterActivity;
import com.rallalin.stockcount.R;
import com.rallalin.stockcount.category.CategoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MasterDataActivityTest extends AppTestCase {

    @Test
    public void menuOpensProductsAndCategories() {
        MasterDataActivity menu = Robolectric.buildActivity(MasterDataActivity.class).setup().get();
        menu.findViewById(R.id.button_product).performClick();
        assertEquals(ImportMasterActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so this second call sees only the
        // category button's intent.
        menu.findViewById(R.id.button_category).performClick();
        assertEquals(CategoryActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
