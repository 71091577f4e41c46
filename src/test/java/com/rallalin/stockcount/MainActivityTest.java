/*
 * Covers the main screen's list of stock counts and what is reached from it: opening a count,
 * selection by long press, and deleting, sharing and emailing selected counts. It also covers the
 * feedback prompt, the remote-config update alert and banner, and token registration. Counts are
 * inserted with fixed line values, and the list is read after populateItems so row views exist.
 * Selection is observed both through each row's check mark and through the toolbar, where delete
 * and settings must show opposite visibility. Remote config defaults and shared preferences steer
 * the later cases.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.stockcount.masterdata.MasterDataActivity;
import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivityTest extends AppTestCase {

    /**
     * The header's id, read after insertion, links each detail line. Each line gets quantity 2,
     * price 1.5 and cost 1, and with no barcodes the count has no lines.
     */
    private CountHeader count(String docNum, String inspector, String location, String... barcodes) {
        CountHeader header = new CountHeader();
        header.setDocNum(docNum);
        header.setCountingDate("2024-05-01");
        header.setInspector(inspector);
        header.setLoc(location);
        helper.stockHeaderService.insertCountHeader(header);
        for (String barcode : barcodes) {
            CountDetail line = new CountDetail();
            line.setCount_id(header.getId());
            line.setBarCode(barcode);
            line.setProductName("Item " + barcode);
            line.setUom("pcs");
            line.setQuantity(2);
            line.setPrice(1.5);
            line.setCost(1);
            helper.stockDetailService.insertCount(line);
        }
        return header;
    }

    /**
     * Builds and fully sets up the screen, then calls idle() before the caller looks at dialogs or
     * fragments.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static ListView list(MainActivity activity) {
        ListView list = activity.findViewById(R.id.ListView);
        shadowOf(list).populateItems();
        return list;
    }

    private static View row(MainActivity activity, int position) {
        return list(activity).getChildAt(position);
    }

    private static String docNum(MainActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.lDocNum)).getText().toString();
    }

    /**
     * A row counts as selected only if its mark is visible and its drawable came from
     * ic_checklist_selected, so a visible mark with another drawable does not count.
     */
    private static boolean selected(MainActivity activity, int position) {
        ImageView mark = row(activity, position).findViewById(R.id.selected);
        return mark.getVisibility() == View.VISIBLE
                && shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.ic_checklist_selected;
    }

    /**
     * Besides reporting whether selection mode is up, this asserts that delete and settings are
     * never visible or hidden together, so every call also checks the toolbar.
     */
    private static boolean selectionMenu(MainActivity activity) {
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_)).getMenu();
        assertEquals(!menu.findItem(R.id.action_delete).isVisible(), menu.findItem(R.id.action_settings).isVisible());
        return menu.findItem(R.id.action_delete).isVisible();
    }

    private static void pick(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Loops up to 50 times. While any key reads differently through getString, it sets the whole
     * map as defaults again and polls every 5 ms until that task completes. Values are compared as
     * strings, so every map value passed here is a string. After 50 rounds without a match it
     * simply returns, and the caller's assertions fail later.
     */
    private static void remoteConfig(Map<String, Object> values) throws InterruptedException {
        // The application sets its own XML defaults in the background, so repeat until ours hold.
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        for (int attempt = 0; attempt < 50 && !values.entrySet().stream()
                .allMatch(value -> value.getValue().equals(config.getString(value.getKey()))); attempt++) {
            Task<Void> task = config.setDefaultsAsync(values);
            while (!task.isComplete()) {
                Thread.sleep(5);
                idle();
            }
        }
    }

    /**
     * The started intent wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM list gives
     * the shared file URIs in order.
     */
    private static List<Uri> sharedFiles(MainActivity activity) {
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static String read(Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Counts FeedbackDialog instances among every dialog shown so far, not just the one on screen.
     */
    private static int feedbackDialogs() {
        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown += dialog instanceof FeedbackDialog ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void countsAreListedReloadedOnResumeAndOpened() {
        count("CNT-001", "Ani", "WH", "111", "112");
        count("CNT-002", "Budi", "Shop");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The later-inserted count is listed first. The older count, with two lines of quantity 2,
        // shows 2 lines and 4 items.
        assertEquals(2, list(activity).getChildCount());
        assertEquals("CNT-002", docNum(activity, 0));
        assertEquals(app.getString(R.string.view_result_txt_total_item_line, "2", "4"),
                ((TextView) row(activity, 1).findViewById(R.id.totalitem)).getText().toString());

        count("CNT-003", "Cici", "WH", "333");
        // Pause and resume reload the list, so the count added meanwhile appears at the top as a
        // third row.
        controller.pause().resume();
        assertEquals(3, list(activity).getChildCount());
        assertEquals("CNT-003", docNum(activity, 0));

        // Outside selection mode, a tap opens StartCountingActivity with the row's document number
        // under the extra key docnum.
        row(activity, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartCountingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("CNT-002", open.getStringExtra("docnum"));
    }

    @Test
    public void newCountButtonAndMenuOpenTheOtherScreens() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_new_count).performClick();
        assertEquals(PopUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(selectionMenu(activity));

        Class<?>[] screens = {MasterDataActivity.class, SettingActivity.class, EmailSettingsActivity.class};
        int[] items = {R.id.action_master_data, R.id.action_settings, R.id.action_email_settings};
        // screens and items are parallel arrays, so each menu item must start the screen at the
        // same index.
        for (int i = 0; i < items.length; i++) {
            pick(activity, items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void longPressSelectsAndCancelOrBackLeavesSelection() {
        count("CNT-001", "Ani", "WH", "111");
        count("CNT-002", "Budi", "Shop", "222");
        MainActivity activity = start();

        // In selection mode, taps toggle rows instead of opening them, so no activity is started.
        longPress(row(activity, 0));
        assertTrue(selectionMenu(activity));
        assertTrue(selected(activity, 0));
        assertFalse(selected(activity, 1));
        row(activity, 1).performClick();
        assertTrue(selected(activity, 1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cancel leaves selection mode and clears every mark.
        pick(activity, R.id.action_cancel);
        assertFalse(selectionMenu(activity));
        assertFalse(selected(activity, 0) || selected(activity, 1));

        longPress(row(activity, 1));
        assertTrue(selectionMenu(activity));
        assertFalse(selected(activity, 0));
        // The long press is consumed, so the lifted finger's tap does not undo the selection.
        assertTrue(row(activity, 1).performLongClick());
        assertTrue(selected(activity, 1));
        // The first back press only leaves selection mode, and the second, with nothing selected,
        // finishes the activity.
        activity.onBackPressed();
        assertFalse(selectionMenu(activity));
        assertFalse(selected(activity, 1));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void actionsWithNothingSelectedAreRefused() {
        count("CNT-001", "Ani", "WH", "111");
        MainActivity activity = start();
        longPress(row(activity, 0));
        // Tapping the only selected row unmarks it, so the three actions below run with nothing
        // selected.
        row(activity, 0).performClick();
        assertFalse(selected(activity, 0));

        for (int item : new int[]{R.id.action_delete, R.id.action_share, R.id.action_email}) {
            ShadowToast.reset();
            pick(activity, item);
            assertEquals(app.getString(R.string.error_no_selection), ShadowToast.getTextOfLatestToast());
        }
        // None of the refused actions opened a confirmation, started a screen, raised the email
        // counter or deleted the count.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, preferences().getInt("countEmail", 0));
        assertEquals(1, helper.stockHeaderService.getCountHeader().size());
    }

    @Test
    public void deleteRemovesTheSelectedCountsAndTheirLinesAfterConfirmation() {
        CountHeader first = count("CNT-001", "Ani", "WH", "111");
        CountHeader kept = count("CNT-002", "Budi", "Shop", "222");
        CountHeader last = count("CNT-003", "Cici", "WH", "333", "334");
        MainActivity activity = start();
        // Rows 0 and 2 are CNT-003 and CNT-001, leaving CNT-002 unselected.
        longPress(row(activity, 0));
        row(activity, 2).performClick();

        pick(activity, R.id.action_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_confirm_delete_counts), shadowOf(confirm).getMessage().toString());
        // The negative button keeps all three counts.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, helper.stockHeaderService.getCountHeader().size());

        pick(activity, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        List<CountHeader> left = helper.stockHeaderService.getCountHeader();
        assertEquals(1, left.size());
        assertEquals("CNT-002", left.get(0).getDocNum());
        // Deletion also removes the detail lines of both deleted counts, the kept count keeps its
        // single line, and selection mode ends afterwards.
        assertTrue(helper.stockDetailService.getCountByCountID(first.getId()).isEmpty());
        assertTrue(helper.stockDetailService.getCountByCountID(last.getId()).isEmpty());
        assertEquals(1, helper.stockDetailService.getCountByCountID(kept.getId()).size());
        assertEquals(1, list(activity).getChildCount());
        assertEquals("CNT-002", docNum(activity, 0));
        assertFalse(selectionMenu(activity));
    }

    @Test
    public void shareExportsTheSelectedCountsAsCsvOrIreapFiles() throws Exception {
        CountHeader first = count("CNT-001", "Budi Santoso", "Gudang", "111", "112");
        count("CNT-002", "Ani", "WH", "222");
        Category drinks = new Category();
        drinks.setName("Drinks");
        helper.categoryService.insertCategory(drinks);
        CountDetail line = helper.stockDetailService.getCountByCountID(first.getId()).get(0);
        line.setCategory(drinks);
        helper.stockDetailService.updateCount(line);
        app.setUseCost(true);
        MainActivity activity = start();
        // Rows 0 and 1 are CNT-002 and CNT-001, and the shared files follow that list order.
        longPress(row(activity, 0));
        row(activity, 1).performClick();

        pick(activity, R.id.action_share);
        File cache = activity.getExternalCacheDir();
        List<Uri> files = sharedFiles(activity);
        // Plain CSV names join the document number with the first three letters of the inspector
        // and of the location, using hyphens. Shorter parts stay whole, and a two-word inspector
        // is cut to three letters. Files go in the external cache directory.
        assertEquals(Arrays.asList(Uri.fromFile(new File(cache, "CNT-002-Ani-WH.csv")),
                Uri.fromFile(new File(cache, "CNT-001-Bud-Gud.csv"))), files);
        String csv = read(files.get(1));
        // With cost enabled, the header ends with a Cost column after SellingPrice, and each line
        // carries the full inspector and location.
        assertTrue(csv.startsWith("Barcode,ProductName,Inspector,Location,Quantity,UoM,SellingPrice,Cost"));
        assertTrue(csv.contains("111,Item 111,Budi Santoso,Gudang") && csv.contains("112,"));

        // The alternate export writes one master_data.csv for all selected lines plus one
        // stocklist file per count, numbered from 0 in list order. Lines without a category appear
        // as Uncategorized.
        app.setExportIREAP(true);
        pick(activity, R.id.action_share);
        files = sharedFiles(activity);
        assertEquals(Arrays.asList(Uri.fromFile(new File(cache, "master_data.csv")),
                Uri.fromFile(new File(cache, "stocklist_0.csv")), Uri.fromFile(new File(cache, "stocklist_1.csv"))), files);
        String master = read(files.get(0));
        assertTrue(master.contains("Drinks,111,") && master.contains("Uncategorized,112,") && master.contains(",222,"));
        assertTrue(read(files.get(1)).contains("222,") && !read(files.get(1)).contains("111,"));
        assertTrue(read(files.get(2)).contains("111,") && read(files.get(2)).contains("112,"));
    }

    @Test
    public void emailMailsTheFirstSelectedCount() throws Exception {
        count("CNT-001", "Ani", "WH", "111");
        count("CNT-002", "Budi", "Shop", "222", "223");
        MainActivity activity = start();
        // Row 1 is selected before row 0, yet the email carries CNT-002, the selected row that
        // comes first in list order.
        longPress(row(activity, 1));
        row(activity, 0).performClick();

        pick(activity, R.id.action_email);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopUpEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("CNT-002", email.getStringExtra("docNum"));
        assertEquals("2024-05-01", email.getStringExtra("countingDate"));
        assertEquals("Shop", email.getStringExtra("location"));
        assertEquals("Budi", email.getStringExtra("inspector"));

        // The popup is built from the intent MainActivity started, and the stream of the intent
        // EmailTest.send returns is read as the CSV.
        PopUpEmailActivity popup = Robolectric.buildActivity(PopUpEmailActivity.class, email).setup().get();
        ((EditText) popup.findViewById(R.id.et_emaildestination)).setText("boss@shop.com");
        String csv = read(EmailTest.send(popup).getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(csv.contains("222,Item 222,Budi,Shop") && csv.contains("223,Item 223,Budi,Shop"));
    }

    @Test
    public void thirdShareOrEmailAsksForFeedbackUnlessDeclined() {
        count("CNT-001", "Ani", "WH", "111");
        MainActivity activity = start();
        longPress(row(activity, 0));

        // Each share or email raises countEmail, and the third one shows the feedback dialog and
        // resets the counter to 0.
        pick(activity, R.id.action_share);
        pick(activity, R.id.action_email);
        assertEquals(2, preferences().getInt("countEmail", 0));
        assertEquals(0, feedbackDialogs());
        pick(activity, R.id.action_share);
        assertEquals(1, feedbackDialogs());
        assertEquals(0, preferences().getInt("countEmail", -1));

        // From 2, the next action shows no feedback while displayRate is false, and the one after
        // shows none while displayShare is false. Both still raise the counter, which ends at 4.
        preferences().edit().putInt("countEmail", 2).putBoolean("displayRate", false).apply();
        pick(activity, R.id.action_email);
        preferences().edit().putBoolean("displayRate", true).putBoolean("displayShare", false).apply();
        pick(activity, R.id.action_email);
        assertEquals(1, feedbackDialogs());
        assertEquals(4, preferences().getInt("countEmail", 0));
    }

    @Test
    public void newerRemoteVersionAsksToUpdateAndARequiredOneCannotBeSkipped() throws Exception {
        // A remote version of 67 brings no alert while 68 does, and each value is a string because
        // remoteConfig compares strings.
        Map<String, Object> values = new HashMap<>();
        values.put("force_update_current_version", "67");
        values.put("force_update_required", "false");
        values.put("force_update_store_url", "market://details?id=com.rallalin.stockcount");
        values.put("update_msg_en", "Please update");
        remoteConfig(values);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        values.put("force_update_current_version", "68");
        remoteConfig(values);
        MainActivity optional = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please update", shadowOf(dialog).getMessage().toString());
        // The optional alert can be cancelled, and its positive button opens the store URL with
        // ACTION_VIEW while the screen keeps running.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(optional).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.rallalin.stockcount"), store.getData());
        assertFalse(optional.isFinishing());

        values.put("force_update_required", "true");
        remoteConfig(values);
        MainActivity required = start();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // When the update is required, the alert cannot be cancelled, hides its negative button
        // and survives a back press. Its positive button then opens the store and finishes the
        // activity.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(required).getNextStartedActivity().getAction());
        assertTrue(required.isFinishing());
    }

    @Test
    public void bannerShowsOnceWhenRemoteConfigAndPreferenceAllowIt() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("show_banner", "false");
        remoteConfig(values);
        // With show_banner false, no banner fragment is added and ShowBanner keeps its default of
        // true.
        assertNull(start().getSupportFragmentManager().findFragmentByTag("banner"));
        assertTrue(preferences().getBoolean("ShowBanner", true));

        values.put("show_banner", "true");
        remoteConfig(values);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        DialogFragment banner = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("banner");
        assertNotNull(banner);
        assertTrue(banner.getDialog().isShowing());
        // Showing the banner once sets ShowBanner to false, which is why the final start shows no
        // banner although remote config still allows it.
        assertFalse(preferences().getBoolean("ShowBanner", true));

        // A rotation rebuilds the shown banner.
        MainActivity activity = controller.recreate().get();
        idle();
        banner = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("banner");
        assertTrue(banner.getDialog().isShowing());
        // The close button removes the whole fragment, not only its dialog.
        banner.getDialog().findViewById(R.id.close).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("banner"));

        assertNull(start().getSupportFragmentManager().findFragmentByTag("banner"));
    }

    @Test
    public void tokenRegistrationIsEnqueuedUntilTheTokenIsSent() throws Exception {
        // JobIntentService caches each service's enqueuer, with an earlier test's JobScheduler, in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Job 1000 is where registration is looked for. With sentTokenToServer true no job is
        // pending, and with false one is queued for RegistrationJobIntentService.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        preferences().edit().putBoolean("sentTokenToServer", true).apply();
        start();
        assertNull(scheduler.getPendingJob(1000));

        preferences().edit().putBoolean("sentTokenToServer", false).apply();
        start();
        assertEquals("com.rallalin.stockcount.firebase.RegistrationJobIntentService",
                scheduler.getPendingJob(1000).getService().getClassName());
    }
}
