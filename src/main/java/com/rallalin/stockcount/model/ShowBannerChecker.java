/*
 * Reads the show_banner flag from Firebase Remote Config and hands it to a listener. It works like
 * the update checker: with(context).onShowBannerNeeded(listener).check() builds the checker and
 * runs it at once. It uses only the value the Remote Config instance holds now.
 */
package com.rallalin.stockcount.model;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ShowBannerChecker {

  private static final String TAG = ShowBannerChecker.class.getSimpleName();

  public static final String KEY_SHOW_BANNER = "show_banner";

  private final Context context;
  private final OnCheckerListener onShowBannerListener;

  public ShowBannerChecker(Context context, OnCheckerListener onShowBannerListener) {
    this.context = context;
    this.onShowBannerListener = onShowBannerListener;
  }

  public static Builder with(Context context) {
    return new Builder(context);
  }

  public void check() {
    FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    boolean showBanner = remoteConfig.getBoolean(KEY_SHOW_BANNER);
    // The listener is called for both true and false, and there is no null check here, so a
    // listener must be set before check runs.
    onShowBannerListener.onShowBannerNeeded(showBanner);
  }

  public static class Builder {
    private final Context context;
    private OnCheckerListener onShowBannerListener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder onShowBannerNeeded(OnCheckerListener onShowBannerListener) {
      this.onShowBannerListener = onShowBannerListener;
      return this;
    }

    public ShowBannerChecker build() {
      return new ShowBannerChecker(context, onShowBannerListener);
    }

    /**
     * Builds and runs in one step, returning the checker so check can be called again later.
     */
    public ShowBannerChecker check() {
      ShowBannerChecker checker = build();
      checker.check();
      return checker;
    }
  }

  public interface OnCheckerListener {
    void onShowBannerNeeded(boolean showBanner);
  }
}
