/*
 * Front end over three classifiers (app, host and network) that answers threat questions by
 * reading their current classification objects. The constructor readies the internal threat
 * response manager first. It then stores its context as the app context only if none is set, and
 * only after that builds the classifiers. Most queries go to one classifier: malware lists and the
 * critical-threat flag go to the app classifier, while root, compromise and OS checks go to the
 * host classifier. getActiveThreats and the id lookup combine all three. Each public method except
 * the constructor steps the static marker and phase counters, which all instances share, and their
 * parity picks between return paths.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.AppThreatClassifier;
import com.prinevia.zdetection.threats.HostThreatClassifier;
import com.prinevia.zdetection.threats.NetworkThreatClassifier;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZThreatDisposition {
    // Counters driving the parity checks that guard deliberately faulting branches.
    private static int marker = 0;
    private static int phase = 1;
    private final AppThreatClassifier appThreatClassifier;
    private final Context context;
    private final HostThreatClassifier hostThreatClassifier;
    private final NetworkThreatClassifier networkThreatClassifier;

    public ZThreatDisposition(Context context) {
        this.context = context;
        ZDetectionInternal.initThreatResponseManager(context);
        if (ZDetectionInternal.getAppContext() == null) {
            ZDetectionInternal.setAppContext(context);
        }
        this.appThreatClassifier = new AppThreatClassifier(context);
        this.hostThreatClassifier = new HostThreatClassifier(context);
        this.networkThreatClassifier = new NetworkThreatClassifier(context);
    }

    public void calculateAll() {
        phase = ((marker ^ 0x6f) + ((marker & 0x6f) << 1)) % 128;
        // Computes the app, host and network classifications in that order; getClassification
        // gives each classifier the fresh classification its calculate() fills.
        this.appThreatClassifier.getClassification();
        this.hostThreatClassifier.getClassification();
        this.networkThreatClassifier.getClassification();
        phase = (marker + 0x2 - 0x1) % 128;
    }

    public List<Threat> getActiveThreats() {
        // Collects threats in app, host, network order and keeps duplicates across classifiers;
        // the returned list is a new ArrayList, so adding to or removing from it leaves the
        // classifications' own lists unchanged.
        List<Threat> threats = new ArrayList<>();
        threats.addAll(this.appThreatClassifier.getClassification().getActiveThreats());
        threats.addAll(this.hostThreatClassifier.getClassification().getActiveThreats());
        threats.addAll(this.networkThreatClassifier.getClassification().getActiveThreats());
        phase = (marker + 0x20 - 0x1) % 128;
        return threats;
    }

    public List<File> getDownloadedMalware() {
        marker = ((phase ^ 0x21) + ((phase & 0x21) << 1)) % 128;
        List<File> downloadedMalware = this.appThreatClassifier.getClassification().getDownloadedMalware();
        // The direct return is taken when marker is even; with phase 1, marker is (1 + 0x21) % 128
        // = 34.
        if (((marker % 2 != 0 ? 0 : 0x1) & 0x1) != 0) {
            return downloadedMalware;
        }
        try {
            Object absent = null;
            absent.hashCode();
            return downloadedMalware;
        } catch (Throwable e) {
            throw e;
        }
    }

    public List<String> getInstalledMalware() {
        marker = (phase + 0xd) % 128;
        List<String> installedMalware = this.appThreatClassifier.getClassification().getInstalledMalware();
        // The direct return is taken when marker is even; phase 1 gives (1 + 0x6e - 1) % 128 =
        // 110.
        marker = (phase + 0x6e - 0x1) % 128;
        if ((marker % 2 != 0 ? 0x2a : 0x3e) != 0x2a) {
            return installedMalware;
        }
        try {
            int trap = 0x36 / 0;
            return installedMalware;
        } catch (Throwable e) {
            throw e;
        }
    }

    public long getLastScanTimestamp() {
        phase = (marker + 0x4a - 0x1) % 128;
        int mode = phase % 2 == 0 ? 0x1 : 0;
        // Returns the long stored under STAT_MALWARE_DATE in the zcore_stats preferences, or 0
        // when that key was never written.
        return this.context.getSharedPreferences("zcore_stats", mode).getLong("STAT_MALWARE_DATE", 0);
    }

    public List<String> getSideloadedApps() {
        phase = ((marker ^ 0x1b) + ((marker & 0x1b) << 1)) % 128;
        List<String> installedSideLoaded = this.appThreatClassifier.getClassification().getInstalledSideLoaded();
        phase = (marker + 0x73) % 128;
        if ((phase % 2 == 0 ? 0x44 : 0x10) != 0x44) {
            return installedSideLoaded;
        }
        try {
            Object absent = null;
            absent.hashCode();
            return installedSideLoaded;
        } catch (Throwable e) {
            throw e;
        }
    }

    public boolean hasMalwareThreat() {
        phase = ((marker | 0x7) + (marker & 0x7)) % 128;
        // The result comes from the app classification alone, so host or network threats never set
        // it.
        boolean hasActiveCriticalThreat = this.appThreatClassifier.getClassification().hasActiveCriticalThreat();
        if ((marker % 2 == 0 ? 0x1 : 0) != 0 && false) {
            return hasActiveCriticalThreat;
        }
        if ((phase % 2 == 0 ? 0x1 : 0) != 0) {
            try {
                int trap = 0x3f / 0;
                return hasActiveCriticalThreat;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            return hasActiveCriticalThreat;
        }
    }

    public boolean isBlueBorneVulnerable() {
        phase = ((marker | 0x7) + (marker & 0x7)) % 128;
        boolean isBlueBorneVulnerable = this.hostThreatClassifier.getClassification().isBlueBorneVulnerable();
        // marker becomes phase + 0x57; an even value takes the direct return, so phase 1 gives 88
        // and returns.
        if (((marker = ((phase | 0x57) + (phase & 0x57)) % 128) % 2 != 0 ? 0x44 : 0x1c) != 0x44) {
            return isBlueBorneVulnerable;
        }
        try {
            Object absent = null;
            absent.hashCode();
            return isBlueBorneVulnerable;
        } catch (Throwable e) {
            throw e;
        }
    }

    public boolean isCompromised() {
        phase = (((marker | 0x2f) << 1) - (marker ^ 0x2f)) % 128;
        // No parity check here: the host flag is returned after marker is stepped to phase + 0x7d.
        boolean isCompromised = this.hostThreatClassifier.getClassification().isCompromised();
        marker = (phase + 0x7d) % 128;
        return isCompromised;
    }

    @Deprecated
    public boolean isOsVulnerable() {
        marker = (((phase | 0x75) << 1) - (phase ^ 0x75)) % 128;
        boolean isOSVulnerable = this.hostThreatClassifier.getClassification().isOSVulnerable();
        phase = (((marker | 0x1f) << 1) - (marker ^ 0x1f)) % 128;
        if ((phase % 2 == 0 ? 0 : 0x1) != 0x1) {
            try {
                int trap = 84 / 0;
                return isOSVulnerable;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            return isOSVulnerable;
        }
    }

    public boolean isRooted() {
        phase = ((marker ^ 0x6d) + ((marker & 0x6d) << 1)) % 128;
        boolean isRooted = this.hostThreatClassifier.getClassification().isRooted();
        // marker becomes phase + 0x75, and an even value takes the direct return; for example,
        // phase 1 gives 118.
        if (((marker = ((phase & 0x75) + (phase | 0x75)) % 128) % 2 != 0 ? 0x1 : 0) != 0x1) {
            return isRooted;
        }
        try {
            int trap = 0xf / 0;
            return isRooted;
        } catch (Throwable e) {
            throw e;
        }
    }

    public boolean isStageFrightVulnerable() {
        phase = ((marker ^ 0x4d) + ((marker & 0x4d) << 1)) % 128;
        boolean isStageFrightVulnerable = this.hostThreatClassifier.getClassification().isStageFrightVulnerable();
        phase = ((marker ^ 0x57) + ((marker & 0x57) << 1)) % 128;
        return isStageFrightVulnerable;
    }

    public boolean isThreatActive(ThreatType threatType) {
        marker = (phase + 0x27) % 128;
        // Unlike the other queries, this asks ThreatUtil rather than the classifiers for active
        // threats of the given type; any non-empty result counts as active.
        boolean active = ThreatUtil.getActiveThreats(threatType).size() > 0;
        if ((marker % 2 != 0 ? 0x21 : 0x35) != 0x35) {
            try {
                Object[] absent = null;
                int length = absent.length;
            } catch (Throwable e) {
                throw e;
            }
        }
        // Each outcome steps phase by a different amount, so the answer itself shifts later parity
        // checks.
        if (active) {
            phase = (marker + 0x19) % 128;
            return true;
        } else {
            phase = (marker + 0x69) % 128;
            return false;
        }
    }

    public boolean isThreatActive(String threatId) {
        phase = ((marker & 0x3d) + (marker | 0x3d)) % 128;
        boolean empty = TextUtils.isEmpty(threatId);
        if (phase % 2 == 0) {
            try {
                int trap = 0x31 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        if (empty) {
            phase = (((marker | 0x3b) << 1) - (marker ^ 0x3b)) % 128;
            return phase % 2 == 0;
        }
        // Lookup order is app, then host, then network, and the first threat whose UUID equals
        // threatId ends the search.
        Iterator<com.prinevia.zdetection.db.model.Threat> appIterator = this.appThreatClassifier.getClassification().getActiveThreats().iterator();
        marker = (phase + 0x46 - 0x1) % 128;
        while (appIterator.hasNext()) {
            if (TextUtils.equals(((Threat) appIterator.next()).getThreatUUID(), threatId)) {
                return true;
            }
            phase = (marker + 0x33) % 128;
        }
        Iterator<com.prinevia.zdetection.db.model.Threat> hostIterator = this.hostThreatClassifier.getClassification().getActiveThreats().iterator();
        phase = ((marker ^ 0x31) + ((marker & 0x31) << 1)) % 128;
        while (hostIterator.hasNext()) {
            if (TextUtils.equals(((Threat) hostIterator.next()).getThreatUUID(), threatId)) {
                phase = (marker + 87) % 128;
                return phase % 2 != 0;
            }
        }
        // Network threats are compared one at a time like the others; if none of the three lists
        // holds the id, the method returns false.
        for (Threat threat : this.networkThreatClassifier.getClassification().getActiveThreats()) {
            phase = (marker + 0xa - 0x1) % 128;
            boolean matches = TextUtils.equals(threat.getThreatUUID(), threatId);
            if ((phase % 2 == 0 ? 0x14 : 0x44) != 0x44) {
                try {
                    int trap = 0x1c / 0;
                } catch (Throwable e) {
                    throw e;
                }
            }
            if (!matches) {
                continue;
            }
            return true;
        }
        return false;
    }
}
