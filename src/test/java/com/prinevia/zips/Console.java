package com.prinevia.zips;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Clock;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The console's commands and the engine's internal events as the native client hands them to the app, and
 * the start behind the licence check the way the app makes it: the console's login response, then the session.
 */
public final class Console {
    private Console() {
    }

    /** A generic console command. */
    public static void generalCommand(com.prinevia.zcloud.common.Zcloud.generic_command_names name,
            com.prinevia.zcloud.common.Zcloud.zGeneralCommand.Builder body) {
        Zcloud.cloudCommand(com.prinevia.zcloud.common.Zcloud.zCommand.newBuilder()
                .setHeader(com.prinevia.zcloud.common.Zcloud.zCommandHeader.newBuilder()
                        .setType(com.prinevia.zcloud.common.Zcloud.command_type.GENERIC_COMMAND).setCommandId("c1")
                        .setGenericType(name))
                .setGeneralCmd(body).build().toByteArray());
    }

    /** A console command for the app. */
    public static void zipsCommand(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand.Builder body) {
        Zcloud.cloudCommand(com.prinevia.zcloud.common.Zcloud.zCommand.newBuilder()
                .setHeader(com.prinevia.zcloud.common.Zcloud.zCommandHeader.newBuilder()
                        .setType(com.prinevia.zcloud.common.Zcloud.command_type.ZIPS_COMMAND).setCommandId("c1")
                        .setZipsCommand(name))
                .setZipsCmd(body).build().toByteArray());
    }

    /** An internal event of the engine. */
    public static void internalEvent(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent.Builder body) {
        Zcloud.runnerEvent(com.prinevia.zcloud.common.Zcloud.zEvent.newBuilder()
                .setHeader(com.prinevia.zcloud.common.Zcloud.zEventHeader.newBuilder()
                        .setType(com.prinevia.zcloud.common.Zcloud.event_type.ZIPS_INTERNAL_EVENT)
                        .setZipsInternalEvent(name))
                .setZipsInternalEvent(body).build().toByteArray());
    }

    /** An attack the engine reports, under a new threat uuid. */
    public static void reportAttack(ZipsZcloud.zEventThreatDetected.Builder detected) {
        detected.setThreatUuid(UUID.randomUUID().toString());
        internalEvent(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder().setExternalThreat(detected)));
    }

    public static void reportAttack(ThreatType type) {
        reportAttack(ZipsZcloud.zEventThreatDetected.newBuilder().setType(type.getValue()));
    }

    /** The console's answer to a login. */
    public static void loginResponse(String authToken) {
        generalCommand(com.prinevia.zcloud.common.Zcloud.generic_command_names.COMMAND_LOGIN_RESPONSE,
                com.prinevia.zcloud.common.Zcloud.zGeneralCommand.newBuilder()
                        .setLogin(com.prinevia.zcloud.common.Zcloud.zCommandLoginResponse.newBuilder().setAuthToken(authToken)));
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

    /**
     * Runs the main looper until the condition holds, for up to two minutes of the engine's background work.
     * It runs task by task and checks between them: a task may post the next at once (a refused Ping login is
     * asked again while its tokens are valid), and then the looper is never idle. The two minutes are the
     * wall clock's: Robolectric's clock stands still while the looper runs tasks that are due.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Clock wall = Clock.systemUTC();
        long end = wall.millis() + 120000L;
        while (!condition.getAsBoolean() && wall.millis() < end) {
            while (!main.isIdle() && !condition.getAsBoolean() && wall.millis() < end) {
                main.runOneTask();
            }
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
