package com.prinevia.zdetection.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.prinevia.zips.Console;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Console commands through com.prinevia.zips.Zcloud.cloudCommand and internal events through
 * com.prinevia.zips.Zcloud.runnerEvent, the entry points the native client calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleJobsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(context);
        // the provider is up before the app's background threads query it, as on a device
        ZDetectionDatabaseHelper.resetGuard();
        Robolectric.buildContentProvider(ZDetectionProvider.class).create(ZDetectionProvider.getAuthority(context));
    }

    @Test
    public void reportedAttackIsStoredAndReachesThreatCallback() {
        final List<Threat> heard = new ArrayList<>();
        ZDetectionInternal.addThreatCallback(new com.prinevia.zdetection.api.v1.ThreatCallback() {
            @Override
            public void onThreat(Uri uri, com.prinevia.zdetection.api.v1.Threat threat) {
                heard.add((Threat) threat);
            }
        });
        Console.reportAttack(ThreatType.ARP_MITM);
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).size());
        assertEquals(1, heard.size());
        assertEquals(ThreatType.ARP_MITM, heard.get(0).getThreatType());
    }

    @Test
    public void sendMitigateMarksActiveThreatsOfThatTypeMitigated() {
        Console.reportAttack(ThreatType.ARP_MITM);
        Console.reportAttack(ThreatType.SSL_STRIP);
        Console.internalEvent(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder()
                        .setThreatType(ThreatType.ARP_MITM.getValue())));
        assertTrue(ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).isEmpty());
        assertEquals(1, ThreatUtil.getAllMitigatedThreats().size());
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.SSL_STRIP).size());
    }

    @Test
    public void trmUpdateReachesTrmCallback() {
        final List<Boolean> heard = new ArrayList<>();
        ZDetectionInternal.addTrmback(new TrmCallback() {
            @Override
            public void onUpdate(boolean bundledTrm) {
                heard.add(bundledTrm);
            }
        });
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE,
                ZipsZcloud.zIPSCommand.newBuilder()
                .setTrmUpdate(ZipsZcloud.TRMUpdate.newBuilder().setBundledTrm(true)));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
    }

    @Test
    public void appNotMaliciousRemovesThatAppsThreat() {
        Console.reportAttack(ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ThreatType.SIDELOADED_APP.getValue()).setSideloadedAppPackage("com.example.side"));
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.SIDELOADED_APP).size());
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_ZBLB_APP_NOT_MALICIOUS,
                ZipsZcloud.zIPSCommand.newBuilder()
                .setZblbAppNotMalicious(ZipsZcloud.zCommandZBLBAppNotMalicious.newBuilder().setPackage("com.example.side")));
        assertTrue(ThreatUtil.getAllThreats(ThreatType.SIDELOADED_APP).isEmpty());
    }

    @Test
    public void compliantVerdictRemovesOutOfComplianceThreat() {
        Console.reportAttack(ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ThreatType.OUT_OF_COMPLIANCE_APP.getValue())
                .setOutOfComplianceApp(ZipsZcloud.zOutOfComplianceApp.newBuilder().setPackage("com.example.ooc")));
        assertEquals(1, ThreatUtil.getActiveThreats(ThreatType.OUT_OF_COMPLIANCE_APP).size());
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_OUT_OF_COMPLIANCE_APP,
                ZipsZcloud.zIPSCommand.newBuilder()
                .setOutOfComplianceApp(ZipsZcloud.zOutOfComplianceApp.newBuilder()
                        .setPackage("com.example.ooc").setOutOfCompliance(false)));
        assertTrue(ThreatUtil.getAllThreats(ThreatType.OUT_OF_COMPLIANCE_APP).isEmpty());
    }

    @Test
    public void vulnerableOsCommandStoresTheVerdict() {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_VULNERABLE_OS, ZipsZcloud.zIPSCommand.newBuilder()
                .setVulnerableOs(ZipsZcloud.zCommandVulnerableOS.newBuilder().setVulnerable(true)));
        assertTrue(context.getSharedPreferences("vulnerable_os", 0).getBoolean("vulnerable_os", false));
        // a "not vulnerable" verdict that names the OS version and patch level is taken as well
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_VULNERABLE_OS, ZipsZcloud.zIPSCommand.newBuilder()
                .setVulnerableOs(ZipsZcloud.zCommandVulnerableOS.newBuilder().setVulnerable(false)
                        .setOsVersion("15").setSecurityPatch("2025-01-01")));
        assertFalse(context.getSharedPreferences("vulnerable_os", 0).getBoolean("vulnerable_os", true));
    }

    @Test
    public void whitelistAccessPointsRecordsTheUpdate() {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_WHITELIST_ACCESS_POINTS,
                ZipsZcloud.zIPSCommand.newBuilder());
        assertTrue(ZipsStatistics.getLStat("STAT_AP_WHITELIST_UPDATE_DATE") > 0);
    }

    @Test
    public void sinkholeSettingsAreSaved() throws Exception {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_SINKHOLE_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setSinkholeSettings(ZipsZcloud.SinkholeSettings.newBuilder()
                        .addSinkholeIncludedAddresses(ZipsZcloud.SinkholeSettings.SinkholeAddress.newBuilder().setAddress("10.0.0.1"))
                        .addSinkholeExcludedAddresses(ZipsZcloud.SinkholeSettings.SinkholeAddress.newBuilder().setAddress("default"))));
        String saved = null;
        for (int i = 0; i < 50 && saved == null; i++) {
            Thread.sleep(100);
            saved = context.getSharedPreferences("sinkhole_settings", 0).getString("SinkholeSettings", null);
        }
        assertTrue(saved, saved.contains("10.0.0.1"));
    }

    @Test
    public void mitigatingAThreatTellsTheMitigationCallbacks() throws Exception {
        Console.reportAttack(ThreatType.ARP_MITM);
        final CountDownLatch heard = new CountDownLatch(1);
        ZDetectionInternal.addThreatMitigationCallback(new com.prinevia.zdetection.api.v1.ThreatMitigationCallback() {
            @Override
            public void onThreatMitigation(Uri uri, com.prinevia.zdetection.api.v1.Threat threat) {
                heard.countDown();
            }
        });
        ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).get(0).setMitigated(context);
        assertTrue(ThreatUtil.getActiveThreats(ThreatType.ARP_MITM).isEmpty());
        assertTrue(heard.await(5, TimeUnit.SECONDS));
    }
}
