/*
 * Runs the app's start as a launch would: sets up SplashActivity, advances the main looper by the
 * splash interval and takes the intent the splash started. That intent is then used to build
 * MainActivity. The run asserts nothing: it prints whether the splash is finishing, then walks the
 * first screen's view tree and prints each visible, non-empty text.
 */
package com.rallalin.stockcount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The host's part of a start: launches SplashActivity as the launcher would, lets the 1.5 s
 * splash pass, then starts what it asked for and prints the texts of that first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The paused main looper only runs the splash's delayed work once its clock is moved
        // forward by SPLASH_INTERVAL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_INTERVAL));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The started intent carries its extras into MainActivity, whatever component it names.
        Activity first = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Splash finished: " + splash.isFinishing() + ", first screen: " + first.getClass().getSimpleName());
        print(first.getWindow().getDecorView());
    }

    /**
     * Depth-first walk. A view that is not VISIBLE is skipped together with its whole subtree. Any
     * TextView subclass, such as a Button or EditText, is printed with its simple class name when
     * it holds text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
