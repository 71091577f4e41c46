package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EmailTest extends AppTestCase {

    /** Taps Send and waits for the worker thread's toast; returns the mail intent given to the chooser. */
    static Intent send(PopUpEmailActivity popup) throws InterruptedException {
        ShadowToast.reset();
        popup.findViewById(R.id.button_send_email).performClick();
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Email has been sent", ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savedAddressIsOfferedAndTheCountIsMailed() throws Exception {
        EmailSettingsActivity settings = Robolectric.buildActivity(EmailSettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.emaildest)).setText("boss@shop.com");
        settings.findViewById(R.id.saveSettingsEmail).performClick();
        assertEquals("boss@shop.com",
                app.getSharedPreferences("emailInfo", Context.MODE_PRIVATE).getString("emailDestination", null));

        Intent intent = new Intent(app, PopUpEmailActivity.class)
                .putExtra("docNum", "ST-001").putExtra("countingDate", "2024-05-01")
                .putExtra("location", "Store").putExtra("inspector", "Ann");
        PopUpEmailActivity popup = Robolectric.buildActivity(PopUpEmailActivity.class, intent).setup().get();
        EditText destination = popup.findViewById(R.id.et_emaildestination);
        assertEquals("boss@shop.com", destination.getText().toString());

        Intent mail = send(popup);
        // A send intent carries the attachment; its send-to selector keeps the chooser to mail apps.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        assertEquals(Uri.parse("mailto:"), mail.getSelector().getData());
        assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Download/ST-001"));
        assertEquals("boss@shop.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Stock Take : 2024-05-01\nDocument Number : ST-001\nLocation : Store\nInspector : Ann",
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(" Location : Store\nInspector : Ann", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
