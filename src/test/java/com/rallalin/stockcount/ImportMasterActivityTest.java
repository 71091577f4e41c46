/*
 * Exercises the product master-data import screen: picking a CSV through the open-document picker,
 * the result dialog, the paged product list, its filter, and deleting every row. A @Before hook
 * swaps the AsyncTask executor for Runnable::run so each import finishes within the call that
 * starts it. One case instead collects tasks so they can run after both screens are destroyed.
 * Data reaches the screen either as a file written to the cache directory and returned as the
 * picker result, or as rows inserted through the helper's master-data service.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.stockcount.masterdata.MasterDataActivity;
import com.rallalin.stockcount.model.MasterData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImportMasterActivityTest extends AppTestCase {

    @Before
    public void runTasksInline() {
        // Running tasks inline on the calling thread finishes the import before receiveResult
        // returns, so dialogs and totals can be asserted right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ImportMasterActivity start() {
        return Robolectric.buildActivity(ImportMasterActivity.class).setup().get();
    }

    /**
     * Inserts one product under the given barcode and name, with unit pcs.
     */
    private void product(String barcode, String name) {
        MasterData data = new MasterData();
        data.setBarCode(barcode);
        data.setProductName(name);
        data.setUom("pcs");
        helper.masterDataService.insertMasterData(data);
    }

    /**
     * Writes the CSV text to products.csv in the cache directory and presses import. It then
     * checks that an ACTION_OPEN_DOCUMENT picker started and answers it with that file's URI. The
     * same file is overwritten on each call, and the last shown dialog is returned.
     */
    private Dialog importCsv(ImportMasterActivity activity, String csv) throws IOException {
        File file = new File(app.getCacheDir(), "products.csv");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(csv);
        }
        activity.findViewById(R.id.button_import).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * populateItems lays out the adapter's rows so getChildCount and getChildAt see real row
     * views.
     */
    private ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.ListView);
        shadowOf(list).populateItems();
        return list;
    }

    private String total(Activity activity) {
        return ((TextView) activity.findViewById(R.id.totalCount)).getText().toString();
    }

    @Test
    public void importsProductsFromPickedCsvFile() throws IOException {
        ImportMasterActivity activity = start();
        Dialog result = importCsv(activity,
                "Barcode,ProductName,UoM,SellingPrice\nB1,Tea,box,2.5\nB2,Rice,kg,10\nB3,Soap,pcs,\n");

        // Three data rows give a progress maximum of 3, and that progress dialog, the first one
        // shown, is closed when the result dialog appears. B3's empty price field is stored as
        // 0.0.
        assertTrue(result instanceof InfoListDialog);
        assertEquals(app.getString(R.string.title_import_success), shadowOf(result).getTitle());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(3, progress.getMax());
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.label_total_products, 3), total(activity));
        ListView list = list(activity);
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.price).getVisibility());
        assertEquals(2.5, helper.masterDataService.getMasterData("B1").getPrice(), 0);
        assertEquals(0.0, helper.masterDataService.getMasterData("B3").getPrice(), 0);
    }

    @Test
    public void csvWithoutBarcodeHeaderFailsWithoutCrash() throws IOException {
        ImportMasterActivity activity = start();
        // A header without the Barcode column ends in the failure dialog and stores nothing, so
        // the total stays 0.
        Dialog result = importCsv(activity, "Code,ProductName,UoM,SellingPrice\nB1,Tea,box,2.5\n");

        assertEquals(app.getString(R.string.title_import_failed), shadowOf(result).getTitle());
        assertEquals(app.getString(R.string.label_total_products, 0), total(activity));
        assertEquals(0, helper.masterDataService.getTotalMasterdata());
    }

    @Test
    public void listLoadsByPageHidesPriceAndSearches() {
        // 25 products exceed the first page of 20, so selecting row 19, the last one loaded, is
        // what loads the remaining 5.
        for (int i = 1; i <= 25; i++) {
            product("B" + i, "Item " + i);
        }
        app.setShowSellingPrice(false);
        MasterDataActivity menu = Robolectric.buildActivity(MasterDataActivity.class).setup().get();
        menu.findViewById(R.id.button_product).performClick();
        // The screen is started with the intent the master-data menu produced, so it gets the same
        // extras as from the real button.
        ImportMasterActivity activity = Robolectric.buildActivity(ImportMasterActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();

        ListView list = activity.findViewById(R.id.ListView);
        assertEquals(20, list.getCount());
        assertEquals(View.GONE, list(activity).getChildAt(0).findViewById(R.id.price).getVisibility());
        list.setSelection(19);
        list(activity);
        assertEquals(25, list.getCount());
        assertEquals(app.getString(R.string.label_total_products, 25), total(activity));

        ((EditText) activity.findViewById(R.id.filter)).setText("Item 2");
        // Filtering on "Item 2" matches Item 2 and Item 20 to Item 25, 7 rows in all, and the
        // total label follows the filtered count.
        assertEquals(7, list.getCount());
        assertEquals(app.getString(R.string.label_total_products, 7), total(activity));
    }

    @Test
    public void deleteAllEmptiesListAndTotal() {
        product("B1", "Tea");
        product("B2", "Rice");
        ImportMasterActivity activity = start();
        assertEquals(2, list(activity).getCount());

        // Delete all asks for confirmation first, and the positive button is pressed here.
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list(activity).getCount());
        assertEquals(app.getString(R.string.label_total_products, 0), total(activity));
        assertEquals(0, helper.masterDataService.getTotalMasterdata());
    }

    /** A host for the path-based loader, which no screen of the app hosts. */
    public static class PathLoaderHost extends Activity implements CSVLoaderFragment.TaskCallbacks {
        @Override public void onPreExecute() {}
        @Override public void onProgressUpdate(ProgressMessage percent) {}
        @Override public void onCancelled() {}
        @Override public void onPostExecute(boolean result, List<String> msg, List<MasterData> list) {}
    }

    @Test
    public void importStillRunningWhenTheScreenCloses() throws IOException {
        // Tasks are collected instead of run, so both screens can be destroyed before any import
        // work starts.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<ImportMasterActivity> screen = Robolectric.buildActivity(ImportMasterActivity.class).setup();
        // The import screen is handed the URI of a file that does not exist in the cache.
        screen.get().findViewById(R.id.button_import).performClick();
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.csv"))));

        File file = new File(app.getCacheDir(), "products.csv");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("Barcode,ProductName,UoM\nB1,Tea,box\n");
        }
        // The path-based load needs a host implementing TaskCallbacks, and commitNow attaches the
        // fragment before load is called.
        ActivityController<PathLoaderHost> host = Robolectric.buildActivity(PathLoaderHost.class).setup();
        CSVLoaderFragment loader = new CSVLoaderFragment();
        host.get().getFragmentManager().beginTransaction().add(loader, "loader").commitNow();
        loader.load(file.getPath());

        // Both activities are destroyed before the queued tasks run, yet the product still reaches
        // the database.
        screen.pause().stop().destroy();
        host.pause().stop().destroy();
        for (Runnable task : tasks) {
            task.run();
        }
        assertEquals("Tea", helper.masterDataService.getMasterData("B1").getProductName());
    }

    @Test
    public void templateButtonOpensHint() {
        ImportMasterActivity activity = start();
        activity.findViewById(R.id.button_template).performClick();
        assertEquals(HintActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
