package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.Looper;

import com.prinevia.zdd.ZDD;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZDetectionScanUrlTest {

    @Test
    public void scanWithoutPhishingRuleAnswersThroughErrorThenResult() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ZDetection.setAppContext(context);
        // the rule engine runs with no rules loaded
        ZDD zdd = new ZDD(context, context.getFilesDir().getAbsolutePath(), "", (tag, message) -> { });
        final Exception[] error = new Exception[1];
        final List[] safe = new List[1];
        ZDetection.scanUrl("http://example.test/", false, new UrlScanResultIF() {
            @Override
            public void onResult(List<String> safeUrls, List<String> threatUrls) {
                safe[0] = safeUrls;
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        for (int i = 0; i < 500 && safe[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        zdd.stop();
        // the rule engine holds no "zphish_single" rule: the URL takes the error path and is in neither list
        assertNotNull(error[0]);
        assertTrue(safe[0].isEmpty());
    }
}
