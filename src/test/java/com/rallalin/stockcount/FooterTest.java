/*
 * Checks that both footer banners, img_stem and img_sap, open the moreInformationURL string with
 * ACTION_VIEW on each of six screens. A current category and a count header with a document number
 * are set on the app before any screen is built. Each screen is fully set up before its banners
 * are clicked. The screen's simple name is the assertion message, so a failure names the screen.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rallalin.stockcount.category.CategoryActivity;
import com.rallalin.stockcount.category.CategoryAddActivity;
import com.rallalin.stockcount.category.CategoryEditActivity;
import com.rallalin.stockcount.masterdata.MasterDataActivity;
import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountHeader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FooterTest extends AppTestCase {

    @Test
    public void footerBannersOpenTheInformationPage() {
        Category category = new Category();
        category.setName("Drinks");
        helper.categoryService.insertCategory(category);
        app.setCurrentCategory(category);
        CountHeader header = new CountHeader();
        header.setDocNum("ST-001");
        app.setCurrentHeader(header);

        Class<?>[] screens = {SettingActivity.class, MasterDataActivity.class, CategoryActivity.class,
                CategoryAddActivity.class, CategoryEditActivity.class, StartCountingActivity.class};
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
            for (int banner : new int[]{R.id.img_stem, R.id.img_sap}) {
                activity.findViewById(banner).performClick();
                Intent opened = shadowOf(activity).getNextStartedActivity();
                assertEquals(screen.getSimpleName(), Intent.ACTION_VIEW, opened.getAction());
                assertEquals(screen.getSimpleName(), app.getString(R.string.moreInformationURL), opened.getDataString());
            }
        }
    }
}
