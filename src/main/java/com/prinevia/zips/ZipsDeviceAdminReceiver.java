/*
 * Receives the system's device-administrator callbacks for this app. Each callback is logged, and
 * enable or disable shows a toast and updates the static adminEnabled flag. On enable it also
 * starts Knox license activation through KnoxManager. Each override then hands off to the base
 * DeviceAdminReceiver.
 */
package com.prinevia.zips;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

public class ZipsDeviceAdminReceiver extends DeviceAdminReceiver {
  /**
   * This flag starts false in every new process and is changed only by onEnabled and onDisabled,
   * so it does not reflect an admin already active before the process started.
   */
  public static boolean adminEnabled;

  @Override
  public CharSequence onDisableRequested(final Context context, final Intent intent) {
    ZLog.d("zcoreDeviceAdminReceiver", "type", "onDisableRequested");
    // The system shows this returned text as a warning when the user tries to turn off device
    // administration.
    return context.getString(R.string.zcore_device_administration_should_not_be_disabled);
  }

  @Override
  public void onDisabled(final Context context, final Intent intent) {
    ZLog.w("zcoreDeviceAdminReceiver", "type", "onDisabled");
    Toast.makeText(context, R.string.zcore_device_admin_disabled, Toast.LENGTH_LONG).show();
    ZipsDeviceAdminReceiver.adminEnabled = false;
    super.onDisabled(context, intent);
  }

  @Override
  public void onEnabled(final Context context, final Intent intent) {
    ZLog.i("zcoreDeviceAdminReceiver", "type", "onEnabled");
    Toast.makeText(context, R.string.zcore_device_admin_enabled, Toast.LENGTH_LONG).show();
    ZipsDeviceAdminReceiver.adminEnabled = true;
    ZLog.e("ACTIVATE KNOX LICENSE UI");
    // License activation runs on every enable, including a re-enable after a disable.
    KnoxManager.activateLicense(context);
    super.onEnabled(context, intent);
  }

  @Override
  public void onPasswordChanged(final Context context, final Intent intent) {
    ZLog.i("zcoreDeviceAdminReceiver", "type", "onPasswordChanged");
    super.onPasswordChanged(context, intent);
  }

  @Override
  public void onPasswordFailed(final Context context, final Intent intent) {
    ZLog.i("zcoreDeviceAdminReceiver", "type", "onPasswordFailed");
    super.onPasswordFailed(context, intent);
  }

  @Override
  public void onPasswordSucceeded(final Context context, final Intent intent) {
    ZLog.i("zcoreDeviceAdminReceiver", "type", "onPasswordSucceeded");
    super.onPasswordSucceeded(context, intent);
  }
}
