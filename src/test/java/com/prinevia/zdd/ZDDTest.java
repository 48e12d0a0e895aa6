package com.prinevia.zdd;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZDDTest {

    @Test
    public void ruleEngineRunsARegisteredFunction() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ZDD zdd = new ZDD(context, context.getFilesDir().getAbsolutePath(), "", (tag, message) -> { });
        String[] reply = new String[1];

        // CryptoFunctions registers the SHA-256 of its first argument as function 0x23.
        ZDeviceEvents.getInstance().submitForResponse("com.prinevia.dd.evaluateFunction",
                "{\"id\":35,\"cmds\":[\"abc\",false]}", value -> reply[0] = value);
        zdd.stop();

        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", new JSONObject(reply[0]).getString("result"));
    }
}
