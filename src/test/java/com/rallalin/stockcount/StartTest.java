/*
 * Robolectric tests of two start-up paths: the application's number formats, built from the
 * decimal preferences when onCreate runs, and the splash screen, which waits 1.5 seconds before
 * starting the main screen and finishing itself.
 */
package com.rallalin.stockcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTestCase {

    @Test
    public void formatsComeFromTheDecimalPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() stores the values at once, and onCreate is run again so the formats are rebuilt
        // from them rather than from the defaults read at start-up.
        prefs.edit().putString("amountDecimalPoint", "2").putString("quantityDecimalPoint", "").commit();
        app.onCreate();

        assertEquals("1,234.50", app.getMoneyFormat().format(1234.5));
        assertEquals("1234.50", app.getMoneyFormatWithoutSeparator().format(1234.5));
        assertEquals("1,235", app.getQuantityFormat().format(1234.6));
        assertEquals("0", prefs.getString("quantityDecimalPoint", null));
    }

    @Test
    public void splashOpensMainAfterOneAndAHalfSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 1400 ms nothing has started yet; 100 ms more reaches exactly 1500 ms, where the main
        // screen must have been launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // By the time the main screen starts, the splash path has also stored "en" as topic_lang.
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("topic_lang", null));
    }
}
