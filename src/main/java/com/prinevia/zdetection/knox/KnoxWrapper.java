/*
 * Reads /proc files and looks up process ids through the Samsung Knox Mobile Threat Defense policy
 * object, and falls back to plain file reads when that policy is unavailable. A lazily created
 * singleton built from the app context holds the Knox managers and a flag that records whether
 * package rules have been applied. The rules come from a signed asset and are set with
 * setPackageRules. Each Knox read first checks that rules are still present and re-applies them if
 * not, and a receiver for the rules-removed broadcast does the same. Most static entry points go
 * through getInstance, log failures and return null.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.mtd.MobileThreatDefense;
import com.prinevia.ReflectiveLoader;
import com.prinevia.zdd.ZDD;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Only one instance is meant to exist, reached through getInstance. The constructor stays public
 * and does not check for an existing instance.
 */
public class KnoxWrapper {
    public static int AppIdentity = 0;
    public static byte[] encodedBytes = null;
    private static final String SIGNED_DATA = "signed_zips.dat";
    private static final String TAG = "";
    /**
     * Once this is set to false, nothing in the class sets it back to true, so later calls to
     * isKnoxThreatAPIAvailable return false at once.
     */
    private static boolean knoxMtdSupport = true; // assume that knox is supported until found otherwise
    private static KnoxWrapper knoxWrapperInstance = null;
    private Context context;
    private EnterpriseKnoxManager enterpriseKnoxManager;
    private MobileThreatDefense knoxThreatPolicy = null;
    /**
     * True only after setPackageRules returned 0 or rules were already present. It is cleared
     * whenever rules are found missing, so the next access tries again.
     */
    private boolean policyInitialized = false;
    /**
     * Knox broadcasts this when the package rules are removed. Clearing the flag first is needed,
     * because initMobileThreatDefense returns at once while it is still true.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = "Received: " + intent.getAction();
            policyInitialized = false;
            initMobileThreatDefense(KnoxWrapper.this.context);
        }
    };

    static {
        // The table must be filled before decodeString, fileToString or isMtdActivated reads it.
        initEncodedBytes();
    }

    // Checked exceptions of fileToString are rethrown without being declared.
    static String readFileContents(JSONArray filePaths) {
        // A thrown Throwable passes through unchanged, including a JSONException or an
        // IOException, so callers see the real type and not a wrapper.
        try {
            return fileToString(filePaths);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static void initEncodedBytes() {
        encodedBytes = new byte[]{};
        AppIdentity = 242;
    }

    // Builds a string from the encoded byte table.
    private static String decodeString(short startPosition, byte charSum, byte charStep) {
        // The first output byte is derived from charSum, and the start index into encodedBytes is
        // derived from charStep.
        int currentPosition = 107 - charSum * 5;
        int index = 19 - charStep * 15;
        // The output length is startPosition * 4 + 16 bytes.
        byte[] byteBuffer = new byte[startPosition * 4 + 16];
        if (encodedBytes == null) {
            currentPosition = (currentPosition + index) - 12;
            index++;
        }
        int count = 0;
        // Each later byte equals the previous byte plus the next table entry minus 12, and it is
        // truncated to 8 bits when stored. The loop ends once the buffer is full.
        do {
            int next = count + 1;
            byteBuffer[count] = (byte) currentPosition;
            if (next == byteBuffer.length) {
                // This String constructor turns each byte into a char whose high byte is 0.
                return new String(byteBuffer, 0);
            }
            int nextIndex = index + 1;
            currentPosition = (currentPosition + encodedBytes[index]) - 12;
            count = next;
            index = nextIndex;
        } while (true);
    }

    public KnoxWrapper(Context ctx) {
        try {
            context = ctx;
            // The receiver is registered before knoxThreatPolicy exists. A broadcast that arrives
            // in between is harmless, because initMobileThreatDefense returns while the policy is
            // null.
            registerKnoxReceiver();

            enterpriseKnoxManager = EnterpriseKnoxManager.getInstance(context);

            // MobileThreatDefense is built only when the Knox API level is 29 or higher. Otherwise
            // knoxThreatPolicy stays null and isKnoxSupportThreatDefense reports false.
            if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                knoxThreatPolicy = new MobileThreatDefense(context);
                initMobileThreatDefense(context);
                ZLog.i(TAG, "KnoxWrapper::getInstance: Mobile Threat Defense initialized");
            } else {
                knoxThreatPolicy = null;
                ZLog.e(TAG, "KnoxWrapper::getInstance: Mobile Threat Defense not supported");
            }
        } catch (NoSuchMethodError error) {
            ZLog.e(TAG, "getInstance: exception occurred=" + error.getMessage());
        } catch (Exception ex) {
            ZLog.e(TAG, "KnoxWrapper: can't get knox manager=" + ex.getMessage());
        } catch (NoClassDefFoundError ncde) {
            ZLog.e(TAG, "KnoxWrapper: can't get the class:=" + ncde.getMessage());
        }
    }

    private static String directFileToString(final String filePath) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            final byte[] buffer = new byte[4096];
            final ByteArrayOutputStream result = new ByteArrayOutputStream();
            int length;
            // This copies in 4096-byte chunks until read returns -1. The bytes are decoded with
            // the platform default charset.
            while ((length = inputStream.read(buffer)) > 0) {
                result.write(buffer, 0, length);
            }
            return new String(result.toByteArray());
        }
    }

    private static String fileToString(final JSONArray filePaths) throws JSONException, IOException {
        // Only element 0 of the array is used. A non-string entry ends in a RuntimeException whose
        // message is built by decodeString.
        Object first = filePaths.get(0);
        if (!(first instanceof String)) {
            byte charSum = (byte) -encodedBytes[14];
            throw new RuntimeException(decodeString((byte) (encodedBytes[14] + 1), charSum, (byte) (charSum - 1)));
        }

        final String filePath = (String) first;
        if (getInstance().isKnoxSupportThreatDefense()) {
            // Example: "/proc/123/status" splits into ["", "proc", "123", "status"], so it becomes
            // getProcessProcReader("status", 123). "/proc/self/maps" has a non-numeric third
            // token, so it goes to getProcReader("self/maps").
            if (filePath.startsWith("/proc")) {
                final String[] toks = filePath.split("/");
                if (toks.length > 3 && TextUtils.isDigitsOnly(toks[2])) {
                    return getInstance().getProcessProcReader(TextUtils.join("/", Arrays.copyOfRange(toks, 3, toks.length)), Integer.parseInt(toks[2]));
                }
                // "/proc/meminfo" has only three tokens, so this passes "meminfo". Any path
                // starting with "/proc" that the branch above does not take comes here.
                return getInstance().getProcReader(TextUtils.join("/", Arrays.copyOfRange(toks, 2, toks.length)));
            }
        }
        // This is reached when Knox threat defense is unsupported, or when the path is not under
        // /proc.
        return directFileToString(filePath);
    }

    public static KnoxWrapper getInstance() {
        KnoxWrapper instance = knoxWrapperInstance;
        // The field is read without the lock so that an existing instance whose rules were lost
        // tries to initialize again before it is returned.
        if (instance != null && !instance.policyInitialized) {
            instance.initMobileThreatDefense(ZDetectionInternal.getAppContext());
        }
        synchronized (KnoxWrapper.class) {
            try {
                if (knoxWrapperInstance == null) {
                    // Without an app context nothing is created, and the method returns null.
                    // Callers must handle a null result.
                    if (ZDetectionInternal.getAppContext() == null) {
                        ZLog.e(TAG, "Can't get app context.");
                    } else {
                        knoxWrapperInstance = new KnoxWrapper(ZDetectionInternal.getAppContext());
                    }
                }
            } catch (NoSuchMethodError e2) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e2.getMessage());
            } catch (Exception e) {
                ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            }
        }
        return knoxWrapperInstance;
    }

    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when there is no instance, when the Knox lookup yields null or an empty list,
     * or when an exception is caught. Otherwise it unboxes the list in order into a new array.
     */
    public static int[] getProcessId(String processname) {
        int[] array = null;
        try {
            KnoxWrapper kwi = getInstance();
            if (kwi != null) {
                List<Integer> pidList = kwi.processId(processname);
                if (pidList != null && !pidList.isEmpty()) {
                    array = new int[pidList.size()];
                    Iterator<Integer> it = pidList.iterator();
                    int seed = 0;
                    while (it.hasNext()) {
                        array[seed] = it.next().intValue();
                        seed++;
                    }
                }
            }
        } catch (Exception e) {
            ZLog.e(TAG, "readProcessProc: exception occureed=" + e.getMessage());
        }
        return array;
    }

    private String getSignedData(String fileName) {
        InputStream inputStream;
        AssetManager assets = context.getResources().getAssets();
        try {
            // the class that opens the signed data file is resolved at runtime
            inputStream = (InputStream) ((Class<?>) ReflectiveLoader.loadClass((char) 0, 0, 17))
                    .getMethod("AppIdentity", AssetManager.class, String.class).invoke(null, assets, fileName);
        } catch (Throwable th) {
            // Reflection wraps failures in InvocationTargetException, so the cause is unwrapped
            // first. Only an IOException leads to a null result. Any other throwable is rethrown
            // unchecked.
            Throwable cause = th.getCause();
            Throwable error = cause != null ? cause : th;
            if (!(error instanceof IOException)) {
                throw sneakyThrow(error);
            }
            String message = "getSignedData: exception=" + error.getMessage();
            inputStream = null;
        }
        if (inputStream == null) {
            String message = "getSignedData: can't open file=" + fileName;
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder content = new StringBuilder();
        try {
            String line = reader.readLine();
            // Lines are joined without separators, so the result has no line breaks. If a read
            // fails partway, the text read so far is returned.
            while (line != null) {
                content.append(line);
                line = reader.readLine();
            }
        } catch (IOException e) {
            String message = "getSignedData: exception = " + e.getMessage();
        }
        return content.toString();
    }

    private static void info(String message, Object... args) {
        ZLog.i(TAG + message, args);
    }

    private void initMobileThreatDefense(Context initContext) {
        try {
            // Returns early without a policy object, and also once rules are set, so repeated
            // calls from getInstance and the readers cost little.
            if (policyInitialized || knoxThreatPolicy == null) {
                return;
            }
            // Rules already on the device are accepted as they stand, and the signed asset is not
            // read again.
            if (knoxThreatPolicy.hasPackageRules()) {
                policyInitialized = true;
                return;
            }
            String signedData = getSignedData(SIGNED_DATA);
            String message = "initMobileThreatDefense signed data : " + signedData;
            int ret = knoxThreatPolicy.setPackageRules(signedData);
            // These codes are thrown and then caught below, which leaves policyInitialized false
            // so a later call retries. A return value that is neither listed nor 0 also leaves the
            // flag false.
            if (ret == -101 || ret == -100 || ret == -104 || ret == -1 || ret == -107 || ret == -108 || ret == -106) {
                ZLog.e(TAG, "Set package rules failed reason=" + ret);
                throw new RuntimeException("Set package rules failed");
            } else if (ret == 0) {
                ZLog.i(TAG, "Policy Initialized");
                policyInitialized = true;
                // A failure to register is logged on its own, so the policy still counts as
                // initialized.
                try {
                    registerZDDKnoxFunctions();
                } catch (Exception e) {
                    ZLog.e(TAG, "registerZDDKnoxFunctions: exception occurred=" + e.getMessage());
                }
            }
        } catch (Exception e) {
            ZLog.e(TAG, "initMobileThreatDefense: exception occurred=" + e.getMessage());
        }
    }

    /**
     * This checks only the Knox API level. It does not check activation, the singleton or the
     * policy object.
     */
    public static boolean isKnoxMtdSupported() {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                return true;
            }
        } catch (NoSuchMethodError e) {
            ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
        } catch (NoClassDefFoundError e2) {
            ZLog.e(TAG, "getInstance: exception occurred=" + e2.getMessage());
        } catch (Exception e3) {
            ZLog.e(TAG, "isKnoxThreatAPIAvailable: exception occurred=" + e3.getMessage());
        }
        return false;
    }

    /**
     * Returns true only if the API level is at least 29, activation is reported, and an instance
     * with both Knox managers exists. Only a low API level or NoClassDefFoundError turns off the
     * cached support flag.
     */
    public static boolean isKnoxThreatAPIAvailable() {
        if (!knoxMtdSupport) {
            return false;
        }
        try {
            if (!(EnterpriseDeviceManager.getAPILevel() >= 29)) {
                knoxMtdSupport = false;
                return false;
            }
            if (!KnoxManager.isMtdActivated(ZDetectionInternal.getAppContext())) {
                return false;
            }
            KnoxWrapper instance = getInstance();
            boolean knoxSupportThreatDefense = instance != null && instance.isKnoxSupportThreatDefense();
            if (!knoxSupportThreatDefense) {
                ZLog.d(TAG, "isKnoxThreatAPIAvailable=" + knoxSupportThreatDefense);
                return false;
            }
            return true;
        } catch (NoSuchMethodError e) {
            ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
            return false;
        } catch (NoClassDefFoundError e2) {
            ZLog.e(TAG, "getInstance: exception occurred=" + e2.getMessage());
            knoxMtdSupport = false;
            return false;
        } catch (Exception e3) {
            ZLog.e(TAG, "isKnoxThreatAPIAvailable: exception occurred=" + e3.getMessage());
            return false;
        }
    }

    /**
     * The preference key is built by decodeString. A missing key counts as not activated.
     */
    public static boolean isMtdActivated(Context context) {
        SharedPreferences prefs = getPrefs(context);
        byte charSum = (byte) (encodedBytes[14] + 1);
        String key = decodeString(charSum, charSum, (byte) -encodedBytes[14]);
        return prefs.getBoolean(key, false);
    }

    public static String readProc(String procFilePath) {
        String str = null;
        try {
            KnoxWrapper instance = getInstance();
            if (instance != null) {
                str = instance.getProcReader(procFilePath);
            }
        } catch (Exception ex) {
            ZLog.e(TAG, "readProc: exception occurred=" + ex.getMessage());
        }
        return str;
    }

    public static String readProcessProc(String mPath, int pid) {
        String str = null;
        try {
            KnoxWrapper instance = getInstance();
            if (instance != null) {
                str = instance.getProcessProcReader(mPath, pid);
            }
        } catch (Exception ex) {
            ZLog.e(TAG, "readProcessProc: exception occureed=" + ex.getMessage());
        }
        return str;
    }

    /**
     * The registration uses the context passed to the constructor and is not paired with an
     * unregister anywhere in the class.
     */
    private void registerKnoxReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.samsung.android.knox.intent.action.MTDL_PACKAGE_RULES_REMOVED");
        if (context != null) {
            context.registerReceiver(mReceiver, intentFilter);
        }
    }

    public static void registerZDDKnoxFunctions() {
        ZDD.registerFunction(32, KnoxInvoker.INSTANCE, 200);
    }

    /**
     * This requires knoxThreatPolicy to be non-null, since hasPackageRules is called outside the
     * try. fileToString checks isKnoxSupportThreatDefense first, and the static callers catch the
     * exception.
     */
    public String getProcReader(String filename) {
        if (!knoxThreatPolicy.hasPackageRules()) {
            policyInitialized = false;
            initMobileThreatDefense(ZDetectionInternal.getAppContext());
        }
        try {
            return knoxThreatPolicy.procReader(filename);
        } catch (Exception ex) {
            ZLog.e(TAG, "getProcReader: exception occurred=" + ex.getMessage());
            return null;
        }
    }

    /**
     * This follows the same rule as getProcReader: rules are re-applied if missing, and a null
     * knoxThreatPolicy throws to the caller.
     */
    public String getProcessProcReader(String fileName, int pid) {
        if (!knoxThreatPolicy.hasPackageRules()) {
            policyInitialized = false;
            initMobileThreatDefense(ZDetectionInternal.getAppContext());
        }
        try {
            return knoxThreatPolicy.processProcReader(fileName, pid);
        } catch (Exception ex) {
            ZLog.e(TAG, "getProcessProcReader: exception occurred=" + ex.getMessage());
            return null;
        }
    }

    public boolean isKnoxSupportThreatDefense() {
        return enterpriseKnoxManager != null && knoxThreatPolicy != null;
    }

    /**
     * This also requires a non-null knoxThreatPolicy. getProcessId calls it without checking and
     * relies on its own catch.
     */
    public List<Integer> processId(String name) {
        if (!knoxThreatPolicy.hasPackageRules()) {
            policyInitialized = false;
            initMobileThreatDefense(ZDetectionInternal.getAppContext());
        }
        try {
            return knoxThreatPolicy.getProcessId(name);
        } catch (Exception ex) {
            ZLog.e(TAG, "getProcessId: exception occurred=" + ex.getMessage());
            return null;
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so the compiler asks for no throws
     * clause. The cast is unchecked, so the original throwable is thrown unchanged. The return
     * type lets callers write "throw sneakyThrow(t)" so that flow analysis sees the method end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
