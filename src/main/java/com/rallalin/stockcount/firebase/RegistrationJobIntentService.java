/*
 * Runs as a background job that fetches the device's messaging token, records in shared
 * preferences that it was sent, and subscribes the app to each topic in TOPICS. Work is queued
 * through enqueueWork and runs in onHandleWork on a background thread. The sent flag becomes true
 * only in the token callback and false only when the synchronous part throws.
 */
package com.rallalin.stockcount.firebase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.stockcount.Constant;

import java.io.IOException;

/**
 * This class is for registering token to firebase
 */

public class RegistrationJobIntentService extends JobIntentService {

    static final int JOB_ID = 1000;
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};
    private String refreshedToken;

    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires the same job ID for every enqueue of a given service class,
        // hence the fixed constant.
        enqueueWork(context, RegistrationJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {
            Log.d(getClass().getName(), "registering token ...");

            // Locking on the constant string TAG serialises this block across all instances, but
            // the lock covers only starting the token request and the topic subscriptions; the
            // completion callback runs later, outside it.
            synchronized (TAG) {
                // getToken completes asynchronously, so its callback sends the token and only then
                // marks it as sent. A failed fetch is only logged.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                refreshedToken = task.getResult();
                                Log.i(TAG, "FCM Registration Token: " + refreshedToken);

                                sendRegistrationToServer(refreshedToken);

                                // Store a boolean that indicates whether the generated token has been
                                // sent to the server.
                                sharedPreferences.edit().putBoolean(Constant.SENT_TOKEN_TO_SERVER, true).apply();
                            }
                        });

                // Runs right after the token request is started, without waiting for that request
                // to complete.
                subscribeTopics();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);

            // Only exceptions thrown while starting the requests reach here; a token fetch that
            // fails later leaves the flag as it was.
            sharedPreferences.edit().putBoolean(Constant.SENT_TOKEN_TO_SERVER, false).apply();
        }
    }

    private void subscribeTopics() throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
