/*
 * Drives the feedback prompt into its rate dialog and checks both answers against shared
 * preferences and started activities. rateDialog shows a FeedbackDialog, clicks its positive
 * button, and returns the dialog that replaced it after asserting it is a RateDialog. The email
 * counter is seeded at 5 and reads 0 once the rate dialog appears. Declining then starts no
 * activity and leaves rating enabled, while accepting opens the store page and turns DISPLAYRATE
 * off.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FeedbackTest extends AppTestCase {

    private Dialog rateDialog(Activity activity) {
        new FeedbackDialog(activity, app).show();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog);
        return rate;
    }

    @Test
    public void likingTheAppLeadsToItsStorePage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("countEmail", 5).commit();
        Activity activity = Robolectric.buildActivity(EmailSettingsActivity.class).setup().get();

        Dialog later = rateDialog(activity);
        assertEquals(0, prefs.getInt("countEmail", -1));
        later.findViewById(R.id.button_negative).performClick();
        idle();
        assertFalse(later.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs.getBoolean(Constant.DISPLAYRATE, true));

        // A second rate dialog is built on the same activity, because the first one closed on its
        // negative click.
        rateDialog(activity).findViewById(R.id.button_positive).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(prefs.getBoolean(Constant.DISPLAYRATE, true));
    }
}
