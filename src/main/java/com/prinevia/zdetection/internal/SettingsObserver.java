/*
 * Forwards each change of an observed system setting as an android_settings_updated device event
 * and logs the changed URI; DetectionManager registers one instance, on a main-looper Handler, for
 * all of its watched settings.
 */
package com.prinevia.zdetection.internal;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.prinevia.zdeviceevents.ZDeviceEvents;

class SettingsObserver extends ContentObserver {
  SettingsObserver(DetectionManager detectionManager, Handler handler) {
    super(handler);
  }

  @Override
  public void onChange(boolean selfChange, Uri uri) {
    super.onChange(selfChange, uri);

    DetectionManager.log("\tSettingsObserver - ContentObserver:onChanged:" + uri);
    ZDeviceEvents.getInstance().submit("com.prinevia.zdetection.android_settings_updated");
  }
}
