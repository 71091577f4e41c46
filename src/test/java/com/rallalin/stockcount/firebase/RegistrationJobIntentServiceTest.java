/*
 * Tests that the registration service sets sentTokenToServer only when a token can be obtained.
 * Reflection reaches FirebaseMessaging's private static token store to seed a token, then to
 * delete it. The first run therefore succeeds without network, and the second run has no token to
 * mark as sent.
 */
package com.rallalin.stockcount.firebase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.stockcount.AppTestCase;
import com.rallalin.stockcount.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

public class RegistrationJobIntentServiceTest extends AppTestCase {

    @Test
    public void registrationMarksTheTokenAsSentOnceItArrives() throws Exception {
        // A token that FCM already holds arrives without network; FCM keeps its store in a static field.
        Method clear = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        // The store is static, so it is cleared first to keep tokens from earlier tests out of
        // this one.
        clear.setAccessible(true);
        clear.invoke(null);
        Method getStore = FirebaseMessaging.class.getDeclaredMethod("getStore", Context.class);
        getStore.setAccessible(true);
        Object store = getStore.invoke(null, app);
        Method save = store.getClass().getDeclaredMethod("saveToken", String.class, String.class, String.class, String.class);
        save.setAccessible(true);
        String sender = app.getString(R.string.gcm_defaultSenderId);
        // Seeds token-1 for the default sender id with the installed version code, so the first
        // call finds a token already held.
        save.invoke(store, "", sender, "token-1",
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        RegistrationJobIntentService service = Robolectric.setupService(RegistrationJobIntentService.class);
        service.onHandleWork(new Intent());
        // The token arrives asynchronously, so the flag is polled up to 500 times at 10 ms, about
        // 5 seconds. Queued main-looper work runs between polls, and the loop stops as soon as the
        // flag is true.
        for (int i = 0; i < 500 && !prefs.getBoolean("sentTokenToServer", false); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(prefs.getBoolean("sentTokenToServer", false));

        // Without network no token arrives, so none is marked as sent.
        Method delete = store.getClass().getDeclaredMethod("deleteToken", String.class, String.class);
        delete.setAccessible(true);
        // The same entry is deleted, leaving no token. The flag is then reset so the next
        // assertion reflects only the second run.
        delete.invoke(store, "", sender);
        prefs.edit().putBoolean("sentTokenToServer", false).commit();
        service.onHandleWork(new Intent());
        // Checked right after the call, so no token delivery has been waited for.
        assertFalse(prefs.getBoolean("sentTokenToServer", false));
    }
}
