package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Parcel;

import c.a.a.a.a_2;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The AirWatch agent binds AirwatchService and asks for the threats with its callback; only a caller
 * signed with the agent's certificate is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class AirwatchServiceTest {
    /** The certificate that AirwatchService accepts. */
    private static final String AGENT_CERTIFICATE = "30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a326890ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd1518a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f208c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5f9ada370dbbd09ac21b035ade0712349c708eedfcc";
    private static final int AGENT_UID = 10123;

    private Application app;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Console.logIn("token-1");
    }

    /** A package on the device, signed with the certificate, which is the binder's caller. */
    private void callerSignedWith(String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.airwatch.androidagent";
        info.signatures = new Signature[] {new Signature(certificate)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = AGENT_UID;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(AGENT_UID, info.packageName);
        ShadowBinder.setCallingUid(AGENT_UID);
    }

    /** Binds the service and asks for the threats, with a callback that notes what it receives. */
    private void requestThreats() throws Exception {
        IBinder service = Robolectric.buildService(AirwatchService.class).create().get().onBind(new Intent());
        a_2.Stub callback = new a_2.Stub() {
            @Override
            public void a(String threatUuid, String threatName, int severity, String summary) {
                heard.add(threatUuid + " " + threatName + " " + severity);
            }

            @Override
            public void a() {
                heard.add("done");
            }
        };
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(AirwatchBinder.DESCRIPTOR);
            data.writeStrongBinder(callback);
            service.transact(AirwatchBinder.TRANSACTION_REQUEST_THREATS, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void agentReceivesTheLastThreatThenDone() throws Exception {
        Console.reportAttack(ThreatType.ARP_MITM);
        Threat threat = ThreatUtil.getAllThreats().get(0);
        callerSignedWith(AGENT_CERTIFICATE);

        requestThreats();
        assertEquals(Arrays.asList(threat.getThreatUUID() + " " + threat.getHumanThreatName() + " "
                + threat.getThreatSeverity().ordinal(), "done"), heard);
    }

    @Test
    public void callerWithAnotherCertificateIsRefused() {
        Console.reportAttack(ThreatType.ARP_MITM);
        callerSignedWith("3082000130");

        assertThrows(RuntimeException.class, this::requestThreats);
        assertTrue(heard.isEmpty());
    }
}
