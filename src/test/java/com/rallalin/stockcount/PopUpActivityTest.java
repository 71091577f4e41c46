/*
 * Robolectric test of the pop-up that starts a new count. It seeds count headers through the
 * shared helper, builds the pop-up and checks the document number it proposes. It then fills the
 * Inspector and Location fields and presses OK. Rejected input must leave a toast or save nothing
 * and keep the pop-up open. Accepted input must save a header under the proposed number, launch
 * the counting screen with that number and finish the pop-up.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.rallalin.stockcount.model.CountHeader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PopUpActivityTest extends AppTestCase {

    /**
     * Only the document number varies between seeded headers; date, inspector and location are
     * fixed, so numbering depends on docNum alone.
     */
    private void header(String docNum) {
        CountHeader header = new CountHeader();
        header.setDocNum(docNum);
        header.setCountingDate("01-Jan-2020");
        header.setInspector("Bo");
        header.setLoc("Store");
        helper.stockHeaderService.insertCountHeader(header);
    }

    private void enter(PopUpActivity popUp, String inspector, String location) {
        ((EditText) popUp.findViewById(R.id.et_Inspector)).setText(inspector);
        ((EditText) popUp.findViewById(R.id.et_Location)).setText(location);
        popUp.findViewById(R.id.popUpOkButton).performClick();
    }

    @Test
    public void newCountTakesTheNextNumberAndOpensCounting() {
        // The seeded suffixes are 009 and 003. The expected suffix 004 is one past 003, which
        // belongs to the later-dated and later-inserted header, not one past the larger 009.
        header("PI20200101009");
        header("PI20200102003");
        PopUpActivity popUp = Robolectric.buildActivity(PopUpActivity.class).setup().get();
        // The date part is today's date, not either seeded date, so only the three-digit suffix
        // carries over.
        String docNum = "PI" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "004";
        assertEquals(docNum, ((EditText) popUp.findViewById(R.id.eDocNum)).getText().toString());

        // A '|' in the inspector is refused with a message specific to the inspector field.
        enter(popUp, "Ann|B", "Shop");
        assertEquals(app.getString(R.string.msg_error_following_character_inspector), ShadowToast.getTextOfLatestToast());
        // In Java source "Shop\\1" is Shop, one backslash, then 1; the location field refuses the
        // backslash with its own message.
        enter(popUp, "Ann", "Shop\\1");
        assertEquals(app.getString(R.string.msg_error_following_character_location), ShadowToast.getTextOfLatestToast());
        // No toast text is checked for an empty location; the assertions only show that nothing is
        // stored and the pop-up stays open.
        enter(popUp, "Ann", "");
        assertNull(helper.stockHeaderService.getCountHeaderByDocNum(docNum));
        assertFalse(popUp.isFinishing());

        enter(popUp, "Ann", "Shop");
        CountHeader saved = helper.stockHeaderService.getCountHeaderByDocNum(docNum);
        assertEquals("Ann", saved.getInspector());
        assertEquals("Shop", saved.getLoc());
        // The launch is read back from the shadow's queue of started intents; the counting screen
        // receives the number under the "docnum" extra.
        Intent started = shadowOf(popUp).getNextStartedActivity();
        assertEquals(StartCountingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(docNum, started.getStringExtra("docnum"));
        assertTrue(popUp.isFinishing());
    }
}
