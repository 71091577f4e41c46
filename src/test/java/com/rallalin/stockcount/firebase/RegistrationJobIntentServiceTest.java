package com.rallalin.stockcount.firebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rallalin.stockcount.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationJobIntentServiceTest extends AppTestCase {

    @Test
    public void registrationMarksTheTokenAsSent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertFalse(prefs.getBoolean("sentTokenToServer", false));
        Robolectric.setupService(RegistrationJobIntentService.class).onHandleWork(new Intent());
        assertTrue(prefs.getBoolean("sentTokenToServer", false));
    }
}
