/*
 * Decides whether the app must update by comparing a version number from Firebase Remote Config
 * with the installed versionCode. When the remote number is higher and a listener exists, it
 * passes the listener the store URL, the required flag and a message chosen by the mode_lang
 * resource. It reads only the values the Remote Config instance holds now and fetches nothing
 * itself. Typical use is with(context).onUpdateNeeded(listener).check().
 */
package com.rallalin.stockcount.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.stockcount.R;

public class ForceUpdateChecker {

  private static final String TAG = ForceUpdateChecker.class.getSimpleName();

  public static final String KEY_UPDATE_REQUIRED = "force_update_required";
  public static final String KEY_CURRENT_VERSION = "force_update_current_version";
  public static final String KEY_UPDATE_URL = "force_update_store_url";
  public static final String KEY_MESSAGE_EN = "update_msg_en";
  public static final String KEY_MESSAGE_ID = "update_msg_id";

  private final Context context;
  private final OnUpdateNeededListener onUpdateNeededListener;

  public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
    this.context = context;
    this.onUpdateNeededListener = onUpdateNeededListener;
  }

  public static Builder with(Context context) {
    return new Builder(context);
  }

  public void check() {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    // If the value is missing or not an integer, currentVersion stays 0. 0 never exceeds the app
    // version, so no update is reported.
    int currentVersion = 0;
    try {
      currentVersion = Integer.parseInt(remoteConfig.getString(KEY_CURRENT_VERSION));
    }catch (Exception e){
      Log.e(TAG, String.valueOf(e.getMessage()));
    }

    int appCurrentVersion = getAppVersionCode(context);
    String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
    String message_en = remoteConfig.getString(KEY_MESSAGE_EN);
    String message_id = remoteConfig.getString(KEY_MESSAGE_ID);

    // Example: remote "12" with app versionCode 11 calls the listener, while remote "11" does
    // nothing. A null listener also means nothing happens.
    if (currentVersion > appCurrentVersion && onUpdateNeededListener != null){
      // A mode_lang of "id" selects the update_msg_id text. Any other value uses update_msg_en.
      if (context.getResources().getString(R.string.mode_lang).equals("id"))
        onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), message_id);
      else
        onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), message_en);
    }
  }

  /**
   * Returns 0 if the package lookup fails, which makes any positive remote version count as newer.
   */
  private int getAppVersionCode(Context context) {
    int result = 0;
    try {
      result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, String.valueOf(e.getMessage()));
    }
    return result;
  }

  /**
   * The listener is optional. check() builds a checker and runs it at once, returning the checker
   * so it can be run again later.
   */
  public static class Builder {
    private final Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
      this.onUpdateNeededListener = onUpdateNeededListener;
      return this;
    }

    public ForceUpdateChecker build() {
      return new ForceUpdateChecker(context, onUpdateNeededListener);
    }

    public ForceUpdateChecker check() {
      ForceUpdateChecker forceUpdateChecker = build();
      forceUpdateChecker.check();

      return forceUpdateChecker;
    }
  }

  public interface OnUpdateNeededListener {
    void onUpdateNeeded(String updateUrl, boolean isRequired, String message);
  }
}
