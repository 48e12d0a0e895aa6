package com.prinevia.dangerzone;

import com.prinevia.PinnedHttpsServer;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneLocation;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZonePoint;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneRequestListener;
import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZDetectionUrls;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DangerZoneManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An HTTPS server on 127.0.0.1 with a self-signed key made by the JDK's keytool; the key is
     * pinned in the app's PinnedCertStore, as the console would pin it.
     */
    private HttpsServer startServer(final String body) throws Exception {
        HttpsServer server = PinnedHttpsServer.start(folder.getRoot(), 0, "/",
                exchange -> PinnedHttpsServer.reply(exchange, body));
        return server;
    }

    /** A listener that keeps the points it gets, or the request type of an error. */
    private static DangerZoneRequestListener answerIn(final Object[] answer) {
        return new DangerZoneRequestListener() {
            @Override
            public void onRequestComplete(DZ_REQUEST_TYPE type, List<DangerZonePoint> points) {
                answer[0] = points;
            }

            @Override
            public void onRequestError(DZ_REQUEST_TYPE type) {
                answer[0] = type;
            }
        };
    }

    @Test
    public void pointsByBoundsReturnsTheDangerousPoints() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZDetection.setAppContext(context);
        // threat 18 is of IMPORTANT severity, 66 of LOW: only the first point is dangerous
        HttpsServer server = startServer("[{\"ssid\":\"cafe\",\"bssid\":\"00:11:22:33:44:55\",\"gpsLatitude\":40.7,"
                + "\"gpsLongitude\":-74.0,\"groupDetails\":[{\"count\":2,\"time\":\"1000\",\"threatId\":18}]},"
                + "{\"ssid\":\"home\",\"bssid\":\"66:77:88:99:aa:bb\",\"groupDetails\":[{\"count\":1,\"threatId\":66}]}]");
        ZDetectionUrls.setUrl("STAT_DANGERZONE_URL", "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        ScanResult nearby = new ScanResult();
        nearby.BSSID = "00:11:22:33:44:55";
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(nearby));
        final Object[] answer = new Object[1];
        try {
            ZDetection.getDangerZoneController(context).getPointsByBounds(new DangerZoneLocation(40.0, -75.0),
                    new DangerZoneLocation(41.0, -73.0), answerIn(answer));
            boolean announced = false;
            for (int i = 0; i < 1000 && answer[0] == null; i++) {
                Thread.sleep(10);
                // the system announces the end of the Wi-Fi scan that the request waits for, once, as a device
                // does: a second announcement would change the scan list while the request reads it
                if (!announced && shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                        new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).stream()
                        .anyMatch(receiver -> receiver.getClass().getSimpleName().equals("WifiScanReceiver"))) {
                    context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    announced = true;
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof List);
        List<?> points = (List<?>) answer[0];
        assertEquals(1, points.size());
        assertEquals("cafe", ((DangerZonePoint) points.get(0)).getSsid());
        assertEquals(2, ((DangerZonePoint) points.get(0)).getElevatedCount());
        assertTrue(((DangerZonePoint) points.get(0)).isInScanList());
    }

    @Test
    public void requestBeforeTheServiceUrlIsSetReportsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZDetection.setAppContext(context);
        final Object[] answer = new Object[1];
        ZDetection.getDangerZoneController(context).getPointsByBounds(new DangerZoneLocation(40.0, -75.0),
                new DangerZoneLocation(41.0, -73.0), answerIn(answer));
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(DangerZoneRequestListener.DZ_REQUEST_TYPE.REGION, answer[0]);
    }
}
