/*
 * Wraps a native detection library and checks callers against a signature whitelist. The native
 * methods are entry points into that library. validateUser and validateProcess ask SignatureHelper
 * whether a uid or a package name is whitelisted, log the answer through ZLog, and return 1 for
 * whitelisted and 0 otherwise. Each call also rewrites the two shared static counters, whose
 * parity picks between branches.
 */
package com.prinevia.zips;

import com.prinevia.zdetection.SignatureHelper;
import com.prinevia.zlog.ZLog;

public class Zips {
  // Rolling counters, updated on every call
  private static int rotateIndex = 0;
  private static int rotateState = 1;

  /**
   * These natives are bound to a native library, so that library must be loaded before any of them
   * is called, or the call throws UnsatisfiedLinkError.
   */
  public static native void addScannedAppCount(final int count);

  public static native void checkDeviceIntegrity(final boolean full);

  public static native long getAppsCounter(final int type);

  public static native long getDeviceCounter(final int type);

  public static native long getNetworkCounter(final int type);

  public static native boolean isNetworkWhitelisted(final String ssid, final String bssid, final int authType);

  public static native void reportAppTampering(final String apkPath, final String apkHash);

  public static native boolean runPhishingScan(final String reason);

  public static native void setEntitlements(final String entitlements);

  public static native void setProvisioning(final boolean isManaged);

  public static native void startDetection();

  public static native void stopDetection();

  public static native int isDetectionRunning();

  public static native int isAppTampered();

  public static native boolean shouldCollect(int flag, int timestamp);

  static {
    Zcloud.no_op_load();
    int temp = rotateState;
    // (a & b) + (a | b) equals a + b, so with rotateState at 1 this is 1 + 37 = 38, and
    // rotateIndex starts at 38.
    int next = (temp & 0x25) + (temp | 0x25);
    rotateIndex = next % 128;
  }

  public static int validateUser(final int uid) {
    int temp = rotateIndex;
    // By the same identity this is rotateIndex + 3; from the initial 38 it gives 41, which is odd,
    // so the first branch runs.
    temp = (temp & 3) + (temp | 3);
    rotateState = temp % 128;
    boolean result = false;

    checks:
    {
      try {
        if (temp % 2 != 0)
        {
          result = SignatureHelper.INSTANCE.isUidWhitelisted(uid);
          ZLog.i("validatingUser", "uid", uid, "isSafe", result);
        }
        else
        {
          result = SignatureHelper.INSTANCE.isUidWhitelisted(uid);
          Object[] args = new Object[5];
          args[0] = "uid";
          args[1] = uid;
          args[5] = "isSafe";
          args[5] = result;
          ZLog.i("validatingUser", args);
        }
      } catch (Throwable throwable) {
        ZLog.i("validatingUser", "uid", uid, "exception", throwable);
        break checks;
      }

      temp = rotateIndex;
      // (a ^ b) + ((a & b) << 1) also equals a + b, so this stores rotateIndex + 17.
      temp = (temp ^ 0x11) + ((temp & 0x11) << 1);
      rotateState = temp % 128;
    }

    // A uid that is not whitelisted ends here, and on an odd counter the method returns 0.
    if (!result) {
      temp = rotateIndex + 120 - 1;
      rotateState = temp % 128;
      if (temp % 2 != 0)
      {
        return 0;
      }
      try {
        int count = 1 / 0;
        return 0;
      } catch (Throwable throwable) {
        throw throwable;
      }
    }

    // A whitelisted uid always reaches this point and returns 1.
    temp = rotateIndex;
    temp = (temp ^ 0x35) + ((temp & 0x35) << 1);
    rotateState = temp % 128;
    return 1;
  }

  public static int validateProcess(final String process) {
    int temp = rotateState + 84 - 1;
    // This is the only write to rotateIndex outside class initialization.
    rotateIndex = temp % 128;
    // The package name is checked and logged the same way validateUser treats a uid.
    boolean result = SignatureHelper.INSTANCE.isPackageWhitelisted(process);
    ZLog.i("validatingProcess", "process", process, "isSafe", result);
    if (!result) {
      return 0;
    }
    temp = rotateIndex + 108 - 1;
    rotateState = temp % 128;
    temp = rotateIndex;
    temp = (temp & 5) + (temp | 5);
    rotateState = temp % 128;
    if (temp % 2 != 0)
    {
      return 1;
    }
    try {
      int length = ((Object[]) null).length;
      return 1;
    } catch (Throwable throwable) {
      throw throwable;
    }
  }
}
