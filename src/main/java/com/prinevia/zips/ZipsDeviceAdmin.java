/*
 * Asks the user to activate this app's device administrator and offers static helpers that use
 * that role. onCreate sets the shared adminActivityShowing flag and shows an empty view. It then
 * opens the system add-device-admin screen for ZipsDeviceAdminReceiver under request code 672.
 * When that screen returns, onActivityResult calls finish, which clears the flag.
 */
package com.prinevia.zips;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

@SuppressLint("NewApi")
public class ZipsDeviceAdmin extends Activity {
  /**
   * The flag is true from onCreate until finish, so other code can tell whether this prompt is on
   * screen.
   */
  public static boolean adminActivityShowing;

  public static boolean isDeviceAdminActive(final Context context) {
    final DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    final ComponentName localComponentName = new ComponentName(context, ZipsDeviceAdminReceiver.class);
    // The check is made for the ZipsDeviceAdminReceiver component, the same one this activity asks
    // the user to enable.
    return policyManager.isAdminActive(localComponentName);
  }

  public static boolean lockAndResetPassword(final Context context, final String password) throws Exception {
    final DevicePolicyManager localDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // The device is locked before the password is looked at, so it locks even when no new password
    // is given.
    localDPM.lockNow();
    if (password == null || password.length() == 0) {
      // A null or empty password counts as success with no reset; otherwise the result of
      // resetPassword is returned.
      return true;
    }
    return localDPM.resetPassword(password, 0);
  }

  @Override
  public void finish() {
    super.finish();
    ZipsDeviceAdmin.adminActivityShowing = false;
    ZLog.i("[ADMIN] flag set to " + ZipsDeviceAdmin.adminActivityShowing);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Any request code other than 672 is ignored and the activity stays open.
    switch (requestCode) {
      case 672: {
        this.finish();
        break;
      }
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ZipsDeviceAdmin.adminActivityShowing = true;
    ZLog.i("[ADMIN] flag setting showing flag");
    super.onCreate(savedInstanceState);
    this.setContentView(new View(this));
    try {
      final ComponentName cn = new ComponentName(this, ZipsDeviceAdminReceiver.class);
      final Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
      intent.putExtra("android.app.extra.DEVICE_ADMIN", cn);
      intent.putExtra("android.app.extra.ADD_EXPLANATION", this.getString(R.string.zips_device_administration_must_be_enabled_for_zips_to_fully_protect_this_device_));
      this.startActivityForResult(intent, 672);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
