package com.prinevia.zdetection.threats;

import android.content.Context;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThreatClassifierTest {

    private void store(Context context, ThreatType type, String uuid) {
        Threat threat = new Threat();
        threat.threatInternalId = type.getValue();
        threat.threatUUID = uuid;
        threat.threatTime = 1000L;
        threat.threatForensicJSON = "{}";
        cupboard().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat);
    }

    @Test
    public void threatsArePlacedByCategoryAndSeverity() throws Throwable {
        final Context context = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(context);
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(context));
        store(context, ThreatType.DEVICE_ROOTED, "device");
        store(context, ThreatType.UNSECURED_WIFI_NETWORK, "network");
        store(context, ThreatType.SIDELOADED_APP, "app");

        // the detection rules behind the host classifier run off the main thread only
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    classify(context);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        worker.start();
        worker.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private void classify(Context context) {
        ZThreatDisposition disposition = new ZThreatDisposition(context);
        // the sideloaded app is of LOW severity: kept, but not active
        assertEquals(2, disposition.getActiveThreats().size());
        assertTrue(disposition.isCompromised());

        HostThreatClassification host = new HostThreatClassifier(context).getClassification();
        assertEquals(ThreatType.DEVICE_ROOTED, host.getActiveThreats().iterator().next().getThreatType());
        NetworkThreatClassification network = new NetworkThreatClassifier(context).getClassification();
        assertEquals(ThreatType.UNSECURED_WIFI_NETWORK, network.getActiveThreats(ThreatSeverity.LOW).get(0).getThreatType());
        AppThreatClassification apps = new AppThreatClassifier(context).getClassification();
        assertEquals(ThreatType.SIDELOADED_APP, apps.getThreats().iterator().next().getThreatType());
        assertTrue(apps.getActiveThreats().isEmpty());
    }
}
