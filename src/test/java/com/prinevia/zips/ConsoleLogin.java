package com.prinevia.zips;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.prinevia.zdetection.internal.ZDetectionInternal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Begins behind the licence check the way the app does: the console's login response, then the session. */
public final class ConsoleLogin {
    private ConsoleLogin() {
    }

    /** The console's answer to a login, as the native client hands it to the app. */
    public static void loginResponse(String authToken) {
        Zcloud.cloudCommand(com.prinevia.zcloud.common.Zcloud.zCommand.newBuilder()
                .setHeader(com.prinevia.zcloud.common.Zcloud.zCommandHeader.newBuilder()
                        .setType(com.prinevia.zcloud.common.Zcloud.command_type.GENERIC_COMMAND).setCommandId("login")
                        .setGenericType(com.prinevia.zcloud.common.Zcloud.generic_command_names.COMMAND_LOGIN_RESPONSE))
                .setGeneralCmd(com.prinevia.zcloud.common.Zcloud.zGeneralCommand.newBuilder()
                        .setLogin(com.prinevia.zcloud.common.Zcloud.zCommandLoginResponse.newBuilder().setAuthToken(authToken)))
                .build().toByteArray());
    }

    /** The login response, then the app resumes the session of the stored token, as on its next start. */
    public static void logIn(String authToken) throws InterruptedException {
        // the tests share one process: the engine first drops the session of an earlier test
        ZDetectionInternal.reset();
        loginResponse(authToken);
        // a device without managed configuration gives an empty bundle, where Robolectric gives null
        Context context = RuntimeEnvironment.getApplication();
        RestrictionsManager restrictions = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictions.getApplicationRestrictions() == null) {
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        }
        ZDetectionInternal.queueAutoLoginPath(context);
        waitFor(ZDetectionInternal::isLoggedIn);
    }

    /** Runs the main looper until the condition holds, for up to two minutes of the engine's background work. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
