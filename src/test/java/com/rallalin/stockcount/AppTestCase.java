package com.rallalin.stockcount;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Runs a test on a fresh application and database: DBHelper and FirebaseApp keep static state
 * that would otherwise reach the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MyApplication app;
    protected DBHelper helper;

    @Before
    public void setUpApp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        helper = DBHelper.getInstance(app);
    }

    @After
    public void resetStaticState() throws Exception {
        Field instance = DBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseApp.clearInstancesForTest();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
