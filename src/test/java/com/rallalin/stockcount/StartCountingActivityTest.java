/*
 * Robolectric tests of the counting screen for a single document. Before each test a header
 * numbered DOC is stored. start() launches StartCountingActivity with DOC as the "docnum" extra
 * and runs pending work. Helpers then read row views, the two totals and the CountDetail lines
 * stored under that header's id. Lines are entered by typed barcodes ending in a newline, by the
 * row buttons, by inline and dialog quantity edits, by the camera scanner callback and by the test
 * menu item. Each test checks both the screen and the database, and reopening the activity shows
 * what was stored.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;
import com.rallalin.stockcount.model.MasterData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

public class StartCountingActivityTest extends AppTestCase {

    /**
     * The document number every test counts under; start() passes it to the screen.
     */
    static final String DOC = "PI20240101001";
    /**
     * A new header is made for each test; after insertion its id is the key saved() reads lines
     * by.
     */
    CountHeader header;

    @Before
    public void header() {
        header = new CountHeader();
        header.setDocNum(DOC);
        header.setCountingDate("01-Jan-2024");
        header.setInspector("Ann");
        header.setLoc("Shop");
        helper.stockHeaderService.insertCountHeader(header);
    }

    /**
     * Returns the controller rather than the activity so the scanner test can pause and resume the
     * same instance.
     */
    ActivityController<StartCountingActivity> start() {
        Intent intent = new Intent(app, StartCountingActivity.class).putExtra("docnum", DOC);
        ActivityController<StartCountingActivity> controller = Robolectric.buildActivity(StartCountingActivity.class, intent).setup();
        idle();
        return controller;
    }

    StartCountingActivity open() {
        return start().get();
    }

    /**
     * Master data is what fills a line's name, unit and price when its barcode matches.
     */
    void masterData(String barcode, String name, String uom, double price) {
        MasterData md = new MasterData();
        md.setBarCode(barcode);
        md.setProductName(name);
        md.setUom(uom);
        md.setPrice(price);
        helper.masterDataService.insertMasterData(md);
    }

    /**
     * Typing is the keyboard entry path: callers end the text with "\n" to submit it, and idle()
     * lets the screen's posted work run.
     */
    static void type(StartCountingActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edittext_barcode)).setText(text);
        idle();
    }

    static View row(StartCountingActivity activity, int position) {
        ListView list = activity.findViewById(R.id.ListView);
        // The shadow must create the row views before getChildAt can return one.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String totalQty(StartCountingActivity activity) {
        // The quantity total is shown in parentheses, e.g. "(3)".
        return ((TextView) activity.findViewById(R.id.totalqty)).getText().toString();
    }

    static String totalCount(StartCountingActivity activity) {
        return ((TextView) activity.findViewById(R.id.totalCount)).getText().toString();
    }

    List<CountDetail> saved() {
        return helper.stockDetailService.getCountByCountID(header.getId());
    }

    @Test
    public void typedBarcodesAddLinesTotalsAndFilter() {
        masterData("M1", "Milk", "BTL", 5000);
        StartCountingActivity activity = open();
        // Whitespace followed by a newline adds nothing. M1, X9 and M1 again give two lines
        // totalling 3, because the repeat adds to the existing M1 line.
        type(activity, "   \n");
        type(activity, "M1\n");
        type(activity, "X9\n");
        type(activity, "M1\n");

        assertEquals("2", totalCount(activity));
        assertEquals("(3)", totalQty(activity));
        // After its second scan M1 sits above X9. Its name, unit and price come from master data,
        // and the price is grouped with no decimals: 5000 shows as "5,000".
        View top = row(activity, 0);
        assertEquals("Milk", text(top, R.id.tvProductName));
        assertEquals("BTL", text(top, R.id.tvUom));
        assertEquals("Price: 5,000", text(top, R.id.price));
        assertEquals("2", text(top, R.id.tvQuantity));
        // A barcode missing from master data still gets a line, shown by its barcode.
        assertEquals("X9", text(row(activity, 1), R.id.tvBarcode));

        // The filter button reveals the filter field. Matching ignores case and covers the product
        // name ("mil" finds Milk) and the barcode ("x9" finds X9).
        activity.findViewById(R.id.btnfilter).performClick();
        EditText filter = activity.findViewById(R.id.filter);
        filter.setText("mil");
        assertEquals(1, ((ListView) activity.findViewById(R.id.ListView)).getAdapter().getCount());
        // Both totals follow the filtered list: only Milk's quantity 2 and a count of 1 remain.
        assertEquals("(2)", totalQty(activity));
        filter.setText("x9");
        assertEquals("X9", text(row(activity, 0), R.id.tvBarcode));
        assertEquals("1", totalCount(activity));
    }

    @Test
    public void quantityChangesByButtonsTypingAndDialog() {
        StartCountingActivity activity = open();
        // An unknown barcode starts at quantity 1. Plus twice and minus once give 1 + 2 - 1 = 2.
        type(activity, "A\n");
        row(activity, 0).findViewById(R.id.right_button_count).performClick();
        row(activity, 0).findViewById(R.id.right_button_count).performClick();
        row(activity, 0).findViewById(R.id.left_button_count).performClick();
        assertEquals("2", text(row(activity, 0), R.id.tvQuantity));
        assertEquals("(2)", totalQty(activity));

        // The quantity field is editable in place; the Done action commits the new value to the
        // total and the database.
        EditText quantity = row(activity, 0).findViewById(R.id.tvQuantity);
        quantity.setText("7");
        quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("(7)", totalQty(activity));
        assertEquals(7, saved().get(0).getQuantity(), 0);

        // A touch release on the same field opens a quantity dialog prefilled with the current
        // value.
        quantity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("7", ((EditText) dialog.findViewById(R.id.qty)).getText().toString());
        ((EditText) dialog.findViewById(R.id.qty)).setText("2.5");
        dialog.findViewById(R.id.oke).performClick();
        // The fractional 2.5 is refused with a toast; the valid 4 is then applied to the row, the
        // total and the stored line.
        assertEquals(app.getString(R.string.error_quantity_setting), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.qty)).setText("4");
        dialog.findViewById(R.id.oke).performClick();
        idle();
        assertEquals("4", text(row(activity, 0), R.id.tvQuantity));
        assertEquals("(4)", totalQty(activity));
        assertEquals(4, saved().get(0).getQuantity(), 0);
    }

    @Test
    public void countKeepsScansQuantitiesAndEditsWhenReopened() {
        // The stored category is what setSelection(1) picks, as the reopened dialog shows, so
        // position 0 holds some other entry.
        Category drinks = new Category();
        drinks.setName("Drinks");
        helper.categoryService.insertCategory(drinks);
        StartCountingActivity activity = open();
        type(activity, "X1\n");
        row(activity, 0).findViewById(R.id.right_button_count).performClick();

        // Clicking a line's edit area opens the dialog that edits its product fields.
        row(activity, 0).findViewById(R.id.linearedit).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.productname)).setText("Tea");
        ((EditText) dialog.findViewById(R.id.uom)).setText("CUP");
        ((EditText) dialog.findViewById(R.id.sellingprice)).setText("2000000000000000");
        dialog.findViewById(R.id.oke).performClick();
        assertEquals(app.getString(R.string.msg_limit_sellingprice, "2,000,000,000,000,000", "1,000,000,000,000,000"),
                ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.sellingprice)).setText("1500");
        ((EditText) dialog.findViewById(R.id.cost)).setText("2000000000000000");
        dialog.findViewById(R.id.oke).performClick();
        assertEquals(app.getString(R.string.msg_limit_cost, "2,000,000,000,000,000", "1,000,000,000,000,000"),
                ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.cost)).setText("700");
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(1);
        // With both amounts in range, OK saves and closes the dialog.
        dialog.findViewById(R.id.oke).performClick();
        idle();
        assertFalse(dialog.isShowing());

        // A fresh activity reads only from the database, so the quantity, name, unit, price,
        // category and cost it shows must have been stored.
        StartCountingActivity reopened = open();
        assertEquals("(2)", totalQty(reopened));
        View line = row(reopened, 0);
        assertEquals("Tea", text(line, R.id.tvProductName));
        assertEquals("CUP", text(line, R.id.tvUom));
        assertEquals("Price: 1,500", text(line, R.id.price));
        assertEquals("2", text(line, R.id.tvQuantity));
        line.findViewById(R.id.linearedit).performClick();
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Drinks", ((Spinner) edit.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals("700", ((EditText) edit.findViewById(R.id.cost)).getText().toString());
    }

    @Test
    public void longPressDeletesLineAfterConfirmation() {
        // Another count holds a line with the same barcode A; the final check shows that deleting
        // is limited to this count's id.
        CountHeader other = new CountHeader();
        other.setDocNum("PI20240101002");
        helper.stockHeaderService.insertCountHeader(other);
        CountDetail otherLine = new CountDetail();
        otherLine.setCount_id(other.getId());
        otherLine.setBarCode("A");
        helper.stockDetailService.insertCount(otherLine);
        StartCountingActivity activity = open();
        type(activity, "A\n");
        type(activity, "B\n");
        type(activity, "C\n");

        row(activity, 0).findViewById(R.id.linear).performLongClick();
        idle();
        // The negative button cancels the delete, and all three lines stay stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, saved().size());

        // Long-pressed on its edit area, a line opens only the delete prompt.
        longPress(row(activity, 0).findViewById(R.id.linearedit));
        // Being the same object as the latest dialog shows that the long press opened no edit
        // dialog alongside the prompt.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The later checks leave only B, after which the filter still finds A. So this first
        // delete removed C, the top row, leaving B on top.
        assertEquals("B", text(row(activity, 0), R.id.tvBarcode));
        assertEquals("2", totalCount(activity));
        assertEquals(2, saved().size());

        // A line deleted from a filtered list stays deleted once the filter is cleared.
        activity.findViewById(R.id.btnfilter).performClick();
        ((EditText) activity.findViewById(R.id.filter)).setText("a");
        row(activity, 0).findViewById(R.id.linear).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A second filter-button click hides the filter, and the full list shows only B.
        activity.findViewById(R.id.btnfilter).performClick();
        assertEquals("1", totalCount(activity));
        assertEquals("B", text(row(activity, 0), R.id.tvBarcode));
        assertEquals(1, saved().size());
        // The same barcode in another count stays.
        assertEquals(1, helper.stockDetailService.getCountByCountID(other.getId()).size());
    }

    @Test
    public void scannerItemSwitchesToCameraOnlyWithPermission() throws Exception {
        // A camera that opens, so that an open camera stays open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<StartCountingActivity> controller = start();
        StartCountingActivity activity = controller.get();
        // The scanner and flash actions live on this toolbar's menu and are triggered through it.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_)).getMenu();
        View keyboard = activity.findViewById(R.id.linearBarcode);
        View camera = activity.findViewById(R.id.frameBarcode);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // The system is asked at once; only after a refusal does the explanation come first.
        menu.performIdentifierAction(R.id.action_scanner, 0);
        idle();
        // On the first try the app asks the system for the camera with no explanation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once a rationale is wanted, the explanation dialog appears. Keyboard entry stays visible
        // and ShowScanBarcode stays false.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        menu.performIdentifierAction(R.id.action_scanner, 0);
        idle();
        assertEquals(app.getString(R.string.text_request_access_storage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertFalse(prefs.getBoolean("ShowScanBarcode", true));
        // Flash pressed without camera access leaves the flash-off icon.
        menu.performIdentifierAction(R.id.action_flash, 0);
        assertEquals(R.drawable.ic_action_flash_off, iconOf(menu, R.id.action_flash));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the action hides the keyboard row, shows the camera frame,
        // stores ShowScanBarcode as true and switches the scanner icon.
        menu.performIdentifierAction(R.id.action_scanner, 0);
        idle();
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertTrue(prefs.getBoolean("ShowScanBarcode", false));
        assertEquals(R.drawable.ic_action_scan_barcode_mobile, iconOf(menu, R.id.action_scanner));

        // Each flash press toggles the icon between on and off.
        menu.performIdentifierAction(R.id.action_flash, 0);
        assertEquals(R.drawable.ic_action_flash_on, iconOf(menu, R.id.action_flash));
        menu.performIdentifierAction(R.id.action_flash, 0);
        assertEquals(R.drawable.ic_action_flash_off, iconOf(menu, R.id.action_flash));

        // The beep is the host's speaker: Robolectric can neither close its sound file nor play it.
        Field beep = StartCountingActivity.class.getDeclaredField("beepManager");
        beep.setAccessible(true);
        ((BeepManager) beep.get(activity)).setBeepEnabled(false);
        DecoratedBarcodeView scanner = activity.findViewById(R.id.barcode_scanner);
        // The scanner view's private callback is fetched by reflection. A decode result for "C1"
        // delivered through it takes the same path as a camera scan.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeResult scan = new BarcodeResult(new Result("C1", null, null, BarcodeFormat.EAN_13), null);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView())).barcodeResult(scan);
        // The scanned barcode becomes a line with quantity 1.
        assertEquals("C1", text(row(activity, 0), R.id.tvBarcode));
        assertEquals("(1)", totalQty(activity));

        // The camera paused for a scan stays closed while the screen is paused, and reopens on resume.
        controller.pause();
        // Advancing the clock lets queued work run, so the camera is closed by the time it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(scanner.getBarcodeView().getCameraInstance());
        controller.resume();
        assertNotNull(scanner.getBarcodeView().getCameraInstance());

        ((BarcodeCallback) callback.get(scanner.getBarcodeView())).barcodeResult(scan);
        assertEquals("(2)", totalQty(activity));
        // Switching back shows the keyboard row, hides the camera frame and stores ShowScanBarcode
        // as false; the camera is then closed.
        menu.performIdentifierAction(R.id.action_scanner, 0);
        idle();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(View.GONE, camera.getVisibility());
        assertFalse(prefs.getBoolean("ShowScanBarcode", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(scanner.getBarcodeView().getCameraInstance());
    }

    static int iconOf(Menu menu, int id) {
        // The shadow reports which drawable resource the menu icon was created from, which tells
        // the on and off icons apart.
        return shadowOf(menu.findItem(id).getIcon()).getCreatedFromResId();
    }

    @Test
    public void testItemAddsRandomMasterDataBarcodes() {
        masterData("M1", "Milk", "BTL", 5000);
        masterData("M2", "Salt", "PCS", 300);
        StartCountingActivity activity = open();
        // The test action fills the count with lines drawn from master data.
        shadowOf(activity).clickMenuItem(R.id.action_test);

        double total = 0;
        for (CountDetail line : saved()) {
            // Every generated line uses a stored barcode and carries that barcode's product name.
            assertTrue(line.getBarCode().matches("M[12]"));
            assertEquals(line.getBarCode().equals("M1") ? "Milk" : "Salt", line.getProductName());
            total += line.getQuantity();
        }
        // The quantities add up to at least 50 and less than 70. The total label shows the sum as
        // a whole number, and the count label shows the number of stored lines.
        assertTrue(total >= 50 && total < 70);
        assertEquals("(" + (int) total + ")", totalQty(activity));
        assertEquals(String.valueOf(saved().size()), totalCount(activity));
    }
}
