package com.prinevia.config;

import android.content.Context;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ConfigControllerTest {

    @Test
    public void undecryptableLicenseKeyIsRefusedAndNotSaved() {
        Context context = RuntimeEnvironment.getApplication();
        ZDetectionInternal.setAppContext(context);
        try {
            ConfigController.setLicenseKey(context, "not-an-encrypted-licence".getBytes());
            fail("an undecryptable licence key was accepted");
        } catch (LicenseException e) {
            assertEquals(LicenseException.ErrorCode.LICENSE_DECRYPT_ERROR.name(), e.getMessage());
        }
        assertFalse(ConfigController.isFeatureEnabled(EntitlementFeature.values()[0]));
        assertEquals("", String.valueOf(ConfigController.getLicenseKey(context)).replace("null", ""));
    }

    @Test
    public void jwtPayloadIsRead() throws Exception {
        String payload = Base64.encodeToString("{\"tenant\":\"t1\"}".getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        JwtHelper jwt = new JwtHelper();
        assertTrue(jwt.parseToken("eyJhbGciOiJIUzI1NiJ9." + payload + ".c2ln"));
        assertEquals("t1", jwt.getPayloadJson().getString("tenant"));
        assertFalse(jwt.parseToken("only.two"));
    }
}
