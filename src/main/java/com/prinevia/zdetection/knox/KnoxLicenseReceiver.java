/*
 * Handles Knox license status broadcasts: onReceive reads the error code extra, sets the static
 * isEnabled flag on code 0, and sends the listed failure codes to a toast. Two static counters,
 * AppIdentity and guardIndex, are moved by fixed offsets in the static block, in onReceive and in
 * both showToast overloads. Their parity decides whether a step throws, returns early or goes on,
 * so each call changes the state the next one sees.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class KnoxLicenseReceiver extends BroadcastReceiver {

    // Counters mixed into the control flow; some parities deliberately throw.
    private static int AppIdentity;
    private static final String TAG = "ZKNOX";
    public static boolean isEnabled = false;
    private static int guardIndex;
    /**
     * getIntExtra returns this when the error code extra is absent, which sends the broadcast to
     * the switch's default branch.
     */
    private int DEFAULT_ERROR_CODE = -0x1;

    static {
        guardIndex = 1;
        // seed reduces to 0x4d, i.e. 77; 77 % 2 is 1, so the ternary yields 56 and the class loads
        // without throwing.
        int seed = (0 ^ 0x4d) + ((0 & 0x4d) << 1);
        guardIndex = seed % 128;
        if ((seed % 2 == 0 ? 55 : 56) == 55) {
            try {
                ((KnoxLicenseReceiver) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    private void showToast(Context context, int resId) {
        int counter = AppIdentity + 124 - 1;
        guardIndex = counter % 128;
        int parity = counter % 2;
        Toast.makeText(context, context.getResources().getString(resId), 0).show();
        // With AppIdentity at 0, next is 69, which is odd, so the method returns after the toast;
        // an even next reaches the null call, and its NullPointerException is rethrown.
        int next = AppIdentity + 69;
        guardIndex = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 0) {
            return;
        }
        try {
            ((KnoxLicenseReceiver) null).superHashCode();
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    private void showToast(Context context, String message) {
        int counter = AppIdentity + 55;
        guardIndex = counter % 128;
        int parity = counter % 2;
        Toast.makeText(context, message, 0).show();
        int next = AppIdentity + 51;
        guardIndex = next % 128;
        // The test runs the other way from the int overload: an odd next falls through and
        // returns, while an even one reaches the division by zero.
        if ((next % 2 == 0 ? 0 : 1) != 1) {
            try {
                int crash = 47 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // next becomes AppIdentity + 95, so an odd AppIdentity makes next even, and the
        // ArithmeticException is rethrown before the intent is read; from the initial 0, next is
        // 95 and the method goes on.
        int counter = AppIdentity + 96;
        int one = 1;
        int next = counter - 1;
        guardIndex = next % 128;
        int step;
        if (next % 2 == 0) {
            try {
                int crash = 76 / 0;
            } catch (Throwable e) {
                throw e;
            }
            if (intent == null) {
                step = guardIndex + 63;
                AppIdentity = step % 128;
                int parity = step % 2;
                return;
            }
        } else if (intent == null) {
            step = guardIndex + 63;
            AppIdentity = step % 128;
            int parity = step % 2;
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            int actionStep = guardIndex + 96 - 1;
            AppIdentity = actionStep % 128;
            int parity = actionStep % 2;
            return;
        }
        if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            int base = AppIdentity;
            // (b | 0x61) * 2 - (b ^ 0x61) equals b + 0x61, so from AppIdentity 0 guardIndex
            // becomes 97.
            int mixed = ((base | 0x61) << 1) - (base ^ 0x61);
            guardIndex = mixed % 128;
            int parity = mixed % 2;
            int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE",
                    this.DEFAULT_ERROR_CODE);
            // Error code 0 jumps to the success block below; any other value goes through the code
            // checks.
            if ((errorCode == 0 ? 51 : 78) != 51) {
                // Codes 101, 102, 201, 301, 401, 601 and 502 go straight to the toast, and 501
                // first moves guardIndex; only other codes reach the switch, where 203 to 205 also
                // end at the toast.
                if (errorCode != 101 && errorCode != 102 && errorCode != 201 && errorCode != 301 && errorCode != 401
                        && errorCode != 601) {
                    if (errorCode != 501) {
                        if (errorCode != 502) {
                            switch (errorCode) {
                                case 203:
                                    {
                                        int caseStep = guardIndex + 36 - 1;
                                        AppIdentity = caseStep % 128;
                                        int caseParity = caseStep % 2;
                                        break;
                                    }
                                case 204:
                                    break;
                                case 205:
                                    {
                                        int caseBase = AppIdentity;
                                        int caseStep = (caseBase ^ 0x11) + ((caseBase & 0x11) << 1);
                                        guardIndex = caseStep % 128;
                                        int caseParity = caseStep % 2;
                                        break;
                                    }
                                // Reached by unlisted codes, including -1 when the extra is
                                // missing; it returns without a toast, and throws first if
                                // caseStep is even.
                                default:
                                    {
                                        intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                                        int caseStep = AppIdentity + 60 - 1;
                                        guardIndex = caseStep % 128;
                                        if ((caseStep % 2 != 0 ? 0 : one) != 0) {
                                            try {
                                                int crash = 53 / 0;
                                                return;
                                            } catch (Throwable e) {
                                                throw e;
                                            }
                                        }
                                        return;
                                    }
                            }
                        }
                    } else {
                        int caseBase = AppIdentity;
                        int caseStep = ((caseBase | 0x1f) << 1) - (caseBase ^ 0x1f);
                        guardIndex = caseStep % 128;
                        int caseParity = caseStep % 2;
                    }
                }
                this.showToast(context, -1);
                context.getString(-1);
                return;
            }
            // Continuing the trace, guardIndex 97 gives a successStep of 98, which is even, so
            // isEnabled becomes true and AppIdentity becomes 98; an odd successStep sets the flag
            // to false.
            int successStep = guardIndex + 1;
            AppIdentity = successStep % 128;
            if ((successStep % 2 != 0 ? 0 : 1) != 1) {
                isEnabled = false;
            } else {
                isEnabled = true;
            }
            int finalBase = AppIdentity;
            // (b & 0x53) + (b | 0x53) equals b + 0x53; 98 + 83 = 181 leaves 53, which is odd, so
            // the method returns normally, while an even result throws from the null array access.
            int finalStep = (finalBase & 0x53) + (finalBase | 0x53);
            guardIndex = finalStep % 128;
            if ((finalStep % 2 == 0 ? 13 : 81) != 81) {
                try {
                    int length = ((Object[]) null).length;
                    return;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
    }

    // Calls the superclass hashCode; invoked on null to throw deliberately.
    private int superHashCode() {
        return super.hashCode();
    }
}
