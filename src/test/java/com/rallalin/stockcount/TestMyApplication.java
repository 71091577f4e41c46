package com.rallalin.stockcount;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.sessions.SessionLifecycleService;

import org.robolectric.Robolectric;

/**
 * The host's part that Robolectric leaves out: a bound service gets a null binder unless the host
 * names one. Firebase Sessions binds SessionLifecycleService when the app starts, so its real
 * binder is registered first. Robolectric uses this class in place of MyApplication by its name.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        Intent intent = new Intent(this, SessionLifecycleService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, SessionLifecycleService.class),
                Robolectric.setupService(SessionLifecycleService.class).onBind(intent));
        super.onCreate();
    }
}
