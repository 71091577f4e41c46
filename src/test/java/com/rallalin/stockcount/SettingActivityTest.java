/*
 * Robolectric tests of the settings screen. Each test opens SettingActivity, takes the preference
 * fragment from R.id.container and clicks preferences by key in the fragment's list. Results are
 * checked in the default SharedPreferences, in the app object's getters and number formats, and in
 * one case in the counting screen's row layout. The two decimal-digit preferences open a dialog
 * with a list of digit rows; digits() reads that list and ok() presses its positive button.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTestCase {

    /**
     * Set in setUp before any test body runs.
     */
    private SharedPreferences prefs;
    /**
     * Set only by open(), so tap() fails with a null fragment unless open() ran first.
     */
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs pending main-looper work so the fragment is in place before findFragmentById looks
        // it up.
        idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private void tap(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // populateItems makes the shadow create child views, so getChildAt(i) returns the row for
        // position i.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Clicks every row whose preference key matches; each click of a checkbox
                // preference flips its stored value.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        idle();
    }

    private ListView digits() {
        // The digit picker is taken to be the latest alert dialog; its list is populated so each
        // row exists as a view.
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
        shadowOf(rows).populateItems();
        return rows;
    }

    private boolean checked(ListView rows, int row) {
        // Each row of the digit list is expected to be a CheckedTextView.
        return ((CheckedTextView) rows.getChildAt(row)).isChecked();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void choosingDecimalDigitsSetsTheFormats() {
        // An empty string for the quantity digits sets up the case, used later, where no row
        // starts checked.
        prefs.edit().putString("quantityDecimalPoint", "").commit();
        open();

        tap("amountDecimalPoint");
        ListView rows = digits();
        // With no stored amount setting, row 0 starts checked.
        assertTrue(checked(rows, 0));
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        // The list is populated again so the row views show the new check state.
        shadowOf(rows).populateItems();
        assertTrue(checked(rows, 2));
        assertFalse(checked(rows, 0));
        ok();
        assertEquals("2", prefs.getString("amountDecimalPoint", null));
        // Two decimal digits with grouping: 1234.5 formats as "1,234.50".
        assertEquals("1,234.50", app.getMoneyFormat().format(1234.5));

        tap("quantityDecimalPoint");
        rows = digits();
        // The empty quantity setting checks no row. Pressing OK with nothing chosen keeps the
        // dialog open and leaves the stored "" unchanged.
        assertFalse(checked(rows, 0));
        ok();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("", prefs.getString("quantityDecimalPoint", null));
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        ok();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("2", prefs.getString("quantityDecimalPoint", null));
        // Two quantity digits turn 3 into "3.00".
        assertEquals("3.00", app.getQuantityFormat().format(3));
    }

    @Test
    public void sellingPriceAndCostColumnsFollowTheSettings() {
        open();
        // Each tap flips one checkbox: the assertions show the selling price going from shown to
        // hidden and cost from off to on.
        tap("ShowSellingPrice");
        tap("useCost");
        assertFalse(app.isShowSellingPrice());
        assertTrue(app.isUseCost());

        CountHeader header = new CountHeader();
        header.setDocNum("ST-001");
        header.setCountingDate("2024-05-01");
        header.setLoc("Store");
        header.setInspector("Ann");
        helper.stockHeaderService.insertCountHeader(header);
        CountDetail detail = new CountDetail();
        // Relies on insertCountHeader filling in the header's id, which links the detail line to
        // it.
        detail.setCount_id(header.getId());
        detail.setBarCode("899");
        detail.setQuantity(1);
        helper.stockDetailService.insertCount(detail);

        StartCountingActivity counting = Robolectric.buildActivity(StartCountingActivity.class,
                new Intent(app, StartCountingActivity.class).putExtra("docnum", "ST-001")).setup().get();
        ListView list = counting.findViewById(R.id.ListView);
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        // The counting row hides its price view and shows its cost view under these two settings.
        assertEquals(View.GONE, row.findViewById(R.id.price).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.cost).getVisibility());
    }

    @Test
    public void ireapExportNeedsCost() {
        open();
        // Turning on iREAP export also turns on cost, both in the app object and in the stored
        // preference.
        tap("exportIREAP");
        assertTrue(app.isExportIREAP());
        assertTrue(app.isUseCost());
        assertTrue(prefs.getBoolean("useCost", false));

        // While export is on, trying to turn cost off is refused with a toast, and both the app
        // value and the stored value stay true.
        tap("useCost");
        assertEquals(app.getString(R.string.setting_set_export_first), ShadowToast.getTextOfLatestToast());
        assertTrue(app.isUseCost());
        assertTrue(prefs.getBoolean("useCost", false));
    }
}
