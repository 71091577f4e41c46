package com.rallalin.stockcount;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.firebase.sessions.SessionLifecycleService;

/**
 * The host's part that Robolectric leaves out: a bound service gets a null binder unless the host
 * names one, and Firebase Sessions then fails on a background thread. Its SessionLifecycleService
 * is bound here to a messenger that drops the app's lifecycle messages, so no session is reported
 * from a test (there is no network) and no session work outlives its test. Robolectric uses this
 * class in place of MyApplication by its name.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SessionLifecycleService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        super.onCreate();
    }
}
