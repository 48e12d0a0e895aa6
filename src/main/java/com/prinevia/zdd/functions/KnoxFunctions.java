/*
 * Runs three Samsung Knox checks on behalf of the ZDD command registry. register publishes relays
 * under IDs 29 to 31. The checks are: reading a file through MobileThreatDefense after installing
 * package rules if none exist, listing certificate subject names from the Knox keystore, and
 * dumping the Knox audit log to a plain-text file. The audit dump coordinates with a broadcast
 * receiver through the shared dumpLock monitor. The receiver wakes the waiting dumper when Knox
 * reports the dump result, so the two must use the same lock object.
 */
package com.prinevia.zdd.functions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.log.AuditLog;
import com.samsung.android.knox.log.AuditLogRulesInfo;
import com.samsung.android.knox.mtd.MobileThreatDefense;
import com.prinevia.zdd.ZDD;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

/**
 * Mostly for Samsung Knox device specific checks.
 */
public class KnoxFunctions extends JsonCommand {

    // Bookkeeping counters updated throughout the class; their values do not affect the results
    private static int flowCounter = 1;
    private static int flowState = 0;

    /**
     * Monitor shared by dumpAuditLog, which waits on it, and dumpResultReceiver, which notifies
     * it. A notify that fires before the wait starts is lost, and the wait then runs its full
     * timeout.
     */
    public static final Object dumpLock = new Object();

    private static BroadcastReceiver dumpResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ZLog.i("KnoxFunctions", "Received action : " + intent.getAction());
            // Only the dump-result action wakes the waiter. The other actions registered by
            // dumpAuditLog are just logged here.
            if ("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT".equals(intent.getAction())) {
                synchronized (KnoxFunctions.dumpLock) {
                    KnoxFunctions.dumpLock.notifyAll();
                }
            }
        }
    };

    static {
        int next = flowCounter + 36 - 1;
        flowState = next % 128;
        int parity = next % 2;
    }

    public KnoxFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        // Each relay is built around this instance, so the command IDs 29, 30 and 31 resolve to
        // methods of this object.
        ZDD.registerFunction(29, new KnoxFunctionRelay(this));
        ZDD.registerFunction(30, new ORelayK(this));
        ZDD.registerFunction(31, new ORelay(this));
        int counter = flowCounter;
        int next = (counter & 0x6d) + (counter | 0x6d);
        flowState = next % 128;
        int parity = next % 2;
    }

    final Object handleRules(JSONArray data) throws Exception {
        int next = flowState + 107;
        flowCounter = next % 128;
        String packageRules;
        int fileIndex;
        // The file-name index depends on the parity of the sum. When it is even, index 0 supplies
        // both the rules and the file name; when it is odd, the file name comes from index 1.
        if (next % 2 == 0) {
            packageRules = optString(data, 0);
            fileIndex = 0;
        } else {
            packageRules = optString(data, 0);
            fileIndex = 1;
        }
        final String fileName = optString(data, fileIndex);
        return readWithPackageRules(packageRules, fileName);
    }

    /**
     * Package rules are installed only when none exist yet; otherwise the file is read directly.
     * Results of -1, -100, -101, -104, -106, -107 and -108 abort with a RuntimeException. A result
     * of 0, or any other value, goes on to procReader(filename).
     */
    private Object readWithPackageRules(String rules, String filename) throws PackageManager.NameNotFoundException {
        MobileThreatDefense mobileThreatDefense = new MobileThreatDefense(this.context);
        if (!mobileThreatDefense.hasPackageRules()) {
            ZLog.e(logTag, "signed app=" + rules);
            final int packageRule = mobileThreatDefense.setPackageRules(rules);
            if (packageRule != -104 && packageRule != -101 && packageRule != -100 && packageRule != -1) {
                if (packageRule == 0) {
                    ZLog.i(logTag, "Initialized");
                    int counter = flowCounter;
                    int next = (counter ^ 0x5d) + ((counter & 0x5d) << 1);
                    flowState = next % 128;
                    int parity = next % 2;
                    return mobileThreatDefense.procReader(filename);
                }
                // For example, a code of -106 reaches here, breaks out, and falls through to the
                // failure log and exception. A code such as 5 takes the default branch and reads
                // the file.
                switch (packageRule) {
                    case -108:
                    case -107:
                    case -106:
                        break;
                    default:
                        return mobileThreatDefense.procReader(filename);
                }
            }
            ZLog.e(logTag, "Set package rules failed reason=" + packageRule);
            throw new RuntimeException("Set package rules failed");
        }
        return mobileThreatDefense.procReader(filename);
    }

    final Object listCertificates(JSONArray data) throws Exception {
        int next = flowCounter + 112 - 1;
        flowState = next % 128;
        int parity = next % 2;
        // The argument array is ignored; the result is the array of certificate subject names
        // built by getPreloadedCertificates.
        JSONArray result = getPreloadedCertificates();
        int counter = flowCounter;
        int after = (counter ^ 0x49) + ((counter & 0x49) << 1);
        flowState = after % 128;
        int afterParity = after % 2;
        return result;
    }

    /**
     * Returns the absolute path of the decompressed audit log produced by dumpAuditLog. The
     * argument array is not read.
     */
    final Object runDumpAuditLog(JSONArray data) throws Exception {
        int next = flowState + 63;
        flowCounter = next % 128;
        String result;
        if (next % 2 == 0) {
            result = dumpAuditLog();
            try {
                // Throws an ArithmeticException
                int quotient = 92 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            result = dumpAuditLog();
        }
        return result;
    }

    public JSONArray getPreloadedCertificates() {
        JSONArray certificateArray = new JSONArray();
        EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(this.context);
        CertificateProvisioning certProvision = enterpriseDeviceManager.getCertificateProvisioning();
        int defaultMarker = 7;
        // A null or empty list skips the loop entirely, leaving an empty JSONArray that is still
        // logged and returned.
        List<CertificateInfo> certList = certProvision.getCertificatesFromKeystore(7);
        int booleanResult = certList != null ? 'E' : 'L';
        if (booleanResult == 'E') {
            int next = flowState + 21;
            flowCounter = next % 128;
            int parity = next % 2;
            if ((!certList.isEmpty() ? 22 : 98) != 98) {
                int state = flowState;
                int markerStep = (state & 0x65) + (state | 0x65);
                flowCounter = markerStep % 128;
                int marker = markerStep % 2 != 0 ? 43 : defaultMarker;
                Iterator iterator = certList.iterator();
                // Throws a NullPointerException when the marker is not 43
                if (marker != 43) {
                    try {
                        ((KnoxFunctions) null).hashCode();
                    } catch (Throwable e) {
                        throw e;
                    }
                }
                while (iterator.hasNext()) {
                    CertificateInfo nextCert = (CertificateInfo) iterator.next();
                    X509Certificate cert = (X509Certificate) nextCert.getCertificate();
                    ZLog.d(logTag, "Preloaded : " + nextCert.getSystemPreloaded() + ". Enabled : " + nextCert.getEnabled() + ". Name :" + cert.getSubjectX500Principal().getName());
                    // Only the subject's X.500 name string is kept. The preloaded and enabled
                    // flags are logged but not returned.
                    certificateArray.put(cert.getSubjectX500Principal().getName());
                    int counter = flowCounter;
                    int step = (counter & 0x3f) + (counter | 0x3f);
                    flowState = step % 128;
                    int stepParity = step % 2;
                }
            }
        }
        ZLog.i(logTag, "Cert Results: " + certificateArray.length());
        return certificateArray;
    }

    /**
     * Blocks the calling thread for up to five seconds while Knox writes the dump. Use it off the
     * main thread. The receiver is registered before the dump starts and unregistered in the outer
     * finally, so it is released even when the dump or decompression throws.
     */
    public String dumpAuditLog() throws IOException {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
        intentFilter.addAction("com.samsung.android.knox.intent.action.LOG_EXCEPTION");
        intentFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_CRITICAL_SIZE");
        intentFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_MAXIMUM_SIZE");
        intentFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_FULL_SIZE");
        this.context.registerReceiver(dumpResultReceiver, intentFilter);
        try {
            EnterpriseKnoxManager manager = EnterpriseKnoxManager.getInstance(this.context);
            AuditLog auditLog = manager.getAuditLogPolicy();
            // Logging is switched on only if it is off. In that case, rules with kernel logs and
            // severity 4 are set first, and the success of the enable call is only logged, not
            // checked.
            if (!auditLog.isAuditLogEnabled()) {
                AuditLogRulesInfo info = new AuditLogRulesInfo();
                info.setKernelLogsEnabled(true);
                info.setSeverityRule(4);
                auditLog.setAuditLogRules(info);
                boolean enableSuccess = auditLog.enableAuditLog();
                ZLog.w(logTag, "Enabling audit log: " + enableSuccess);
            }

            File binaryDumpFile = this.context.getFileStreamPath("knox_audit_dump.gz");
            File plainTextDumpFile = this.context.getFileStreamPath("knox_audit_dump.txt");

            // The gzip file is deleted and recreated so no earlier dump remains in it. A failure
            // in createNewFile is only logged, and the open below then decides whether to
            // continue.
            if (binaryDumpFile.exists()) {
                binaryDumpFile.delete();
            }

            try {
                binaryDumpFile.createNewFile();
            } catch (IOException e) {
                String msg =  "Dump failed: " + e.getMessage();
                ZLog.e(logTag, msg);
            }

            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(binaryDumpFile, 1006632960);
            try {
                // Passes -1 for both time bounds and null for the third argument, with output
                // going to the descriptor. The descriptor is closed in finally once the wait ends,
                // whether the broadcast arrived or the five seconds ran out.
                boolean dumpResult = auditLog.dumpLogFile(-1L,-1L, null, pfd);
                ZLog.i(logTag, "dump logs : " + dumpResult);
                ZLog.w(logTag, "Will now wait max " + 5000 + "ms for audit log result...");
                try {
                    synchronized (dumpLock) {
                        // Wait max 5 seconds for the dump to complete. This is so we do not get stuck if for some reason it fails
                        dumpLock.wait(5000);
                    }
                } catch (InterruptedException e) {
                    // Continue to unzip and read the results even if interrupted.
                }
                ZLog.w(logTag, "Finished waiting for audit log result");
            } finally {
                pfd.close();
            }
            //result now in binaryDumpFile - gzipped
            FileInputStream fis = new FileInputStream(binaryDumpFile);
            try {
                // Knox writes the dump gzip-compressed. It is inflated into the .txt file in
                // chunks of 4096 bytes until read returns a value of zero or less.
                GZIPInputStream fis2 = new GZIPInputStream(fis);
                FileOutputStream fos2 = new FileOutputStream(plainTextDumpFile);
                try {
                    final int BUFFER_SIZE = 4096;
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = fis2.read(buf, 0, BUFFER_SIZE)) > 0) {
                        fos2.write(buf, 0, len);
                    }
                } finally {
                    // fis2 is closed first, and then fos2; the outer finally still closes the raw
                    // FileInputStream even if one of these closes throws.
                    fis2.close();
                    fos2.close();
                }
            } finally {
                fis.close();
            }
            // The caller receives a file path, not the log contents, and the file stays in app
            // storage until the next dump overwrites it.
            return plainTextDumpFile.getAbsolutePath();
        } finally {
            this.context.unregisterReceiver(dumpResultReceiver);
        }
    }
}
