package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionTesterTest {

    private void store(Context context, String uuid, boolean simulated) {
        Threat threat = new Threat();
        threat.threatInternalId = ThreatType.UNSECURED_WIFI_NETWORK.getValue();
        threat.threatUUID = uuid;
        threat.simulated = simulated;
        threat.threatForensicJSON = "{}";
        cupboard().withContext(context).put(ZDetectionProvider.getContentUriThreats(context), threat);
    }

    @Test
    public void removeAllSimulatedThreatsKeepsRealOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(context);
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(context));
        store(context, "simulated", true);
        store(context, "real", false);

        assertTrue(new ZDetectionTester().removeAllSimulatedThreats(context));

        List<Threat> left = ThreatUtil.getAllThreats();
        assertEquals(1, left.size());
        assertEquals("real", left.get(0).getThreatUUID());
    }
}
