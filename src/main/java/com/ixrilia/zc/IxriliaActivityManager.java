package com.ixrilia.zc;

import android.app.Activity;

/**
 * Knows the activity of the library's that is resumed, for code that must show something on it.
 */
public final class IxriliaActivityManager {

  /**
   * Volatile so that a thread other than the setter, such as one waiting in HidDeviceCheckDialog,
   * sees the latest activity.
   */
  private static volatile Activity activity_;

  private IxriliaActivityManager() {
  }

  /**
   * @param activity the resumed activity, or <code>null</code> when it pauses.
   */
  public static void setActivity(Activity activity) {
    activity_ = activity;
  }

  /**
   * @return the resumed activity, or <code>null</code> if there is none.
   */
  public static Activity getActivity() {
    return activity_;
  }
}
