/*
 * Shows a splash theme for 1.5 seconds, then opens MainActivity and finishes. On creation it sets
 * the show-banner preference to true and subscribes the device to the "global" messaging topic. It
 * also subscribes to one language topic chosen from the mode_lang string resource. The delayed
 * launch is posted to a Handler and cancelled on back press or when the activity is destroyed.
 */
package com.rallalin.stockcount;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before MainActivity is opened.
     */
    public static final int SPLASH_INTERVAL = 1500;
    private Handler handler;
    private Runnable runnable;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.splashScreenTheme);

        // Reset to true on every app launch, whatever value was stored before.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putBoolean(Constant.SHOW_BANNER, true).apply();

        intent = new Intent(this, MainActivity.class);

        // Subscribe to global topic
        try {
            // A failure in either subscription is printed and does not stop the delayed launch
            // below.
            FirebaseMessaging
                    .getInstance()
                    .subscribeToTopic("global");
            String modeLang = getResources().getString(R.string.mode_lang);
            sendSubscribeLang(modeLang);
        } catch (Exception e) {
            e.printStackTrace();
        }

        startHandler();
    }

    private void startHandler() {
        runnable = new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        };

        // Handler() binds to the current thread's looper, here the main thread, so the runnable
        // starts MainActivity on the UI thread.
        handler = new Handler();
        handler.postDelayed(runnable, SPLASH_INTERVAL);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the pending launch so MainActivity does not open after the user has backed out
        // of the splash.
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated splash posts its own launch, so this instance's one is cancelled.
        handler.removeCallbacks(runnable);
    }

    /**
     * Only "id", in any letter case, selects the "id" topic; anything else, including null,
     * selects "en". The stored topic lets it unsubscribe the old one: stored "en" with target "ID"
     * unsubscribes "en", subscribes "id" and stores "id". When the stored topic already matches,
     * no messaging calls are made.
     */
    void sendSubscribeLang(String targetLang) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        String currentLang = sharedPref.getString(Constant.SUBSCRIBE_TO_TOPIC_LANG, "");
        if (targetLang != null) {
            targetLang = targetLang.toLowerCase();
        }
        if (null != targetLang && targetLang.equals("id")) {
            // An empty stored value means no language topic was subscribed before, so there is
            // nothing to unsubscribe.
            if (currentLang.isEmpty()) {
                FirebaseMessaging.getInstance().subscribeToTopic("id");
            } else if (!currentLang.equals("id")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentLang);
                FirebaseMessaging.getInstance().subscribeToTopic("id");
            }

            // set current lang to id
            editor.putString(Constant.SUBSCRIBE_TO_TOPIC_LANG, "id");
            editor.apply();
        } else {
            if (currentLang.isEmpty()) {
                FirebaseMessaging.getInstance().subscribeToTopic("en");
            } else if (!currentLang.equals("en")) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentLang);
                FirebaseMessaging.getInstance().subscribeToTopic("en");
            }

            // set current lang to en
            editor.putString(Constant.SUBSCRIBE_TO_TOPIC_LANG, "en");
            editor.apply();
        }
    }
}
