/*
 * Handles the native engine's state-update event by turning the state it reports into an engine
 * state for the detection manager. forEvent names the one event kind this handler answers. handle
 * reads the update action from the event, logs its state, and passes the matching engine state to
 * applyEngineState. The four native states map onto three engine states, and a failed start is
 * reported the same way as an engine that is not running.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class NativeStateCommand implements EventHandler {
    private static int updateCursor;
    private static int commandCursor = 1;

    /**
     * Forwards only the state: the context argument is not used, and the other two arguments of
     * updateDetectionState are passed as null.
     */
    private void applyEngineState(Context context, ZEngineState zEngineState) {
        int i = updateCursor;
        commandCursor = ((i ^ 49) + ((i & 49) << 1)) % 128;
        DetectionManager.getInstance().updateDetectionState(null, zEngineState, null);
        int i2 = updateCursor;
        commandCursor = ((i2 ^ 17) + ((i2 & 17) << 1)) % 128;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = updateCursor + 45;
        commandCursor = i % 128;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_UPDATE_NATIVE_STATE;
        int i2 = commandCursor + 126 - 1;
        updateCursor = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 13 / 0;
        }
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent zIPSEvent, String str) {
        int i = commandCursor + 45;
        updateCursor = i % 128;
        ZipsInternal.zEventUpdateNativeState actionUpdateNativeState = zIPSEvent.getActionUpdateNativeState();
        ZLog.i("Running command: UpdateNativeState", "state", actionUpdateNativeState.getState());
        // The switch has no default, so a state outside these four cases is logged but never
        // reaches applyEngineState.
        switch (actionUpdateNativeState.getState()) {
            case DETECTION_ENGINE_NOT_RUNNING:
                ZLog.i("UpdateNativeState: NOT_DETECTING");
                applyEngineState(context, ZEngineState.NOT_DETECTING);
                int i2 = updateCursor;
                commandCursor = ((i2 & 5) + (i2 | 5)) % 128;
                break;
            case DETECTION_ENGINE_RUNNING:
                ZLog.i("UpdateNativeState: DETECTING");
                applyEngineState(context, ZEngineState.DETECTING);
                break;
            case DETECTION_ENGINE_UPDATING:
                ZLog.i("UpdateNativeState: UPDATING");
                applyEngineState(context, ZEngineState.UPDATING);
                int i3 = updateCursor + 32 - 1;
                commandCursor = i3 % 128;
                break;
            // A failed start maps to NOT_DETECTING, the same engine state as a stopped engine, so
            // the detection manager gets no separate failure state.
            case DETECTION_ENGINE_FAIL_TO_START:
                ZLog.i("UpdateNativeState: FAIL_TO_START");
                applyEngineState(context, ZEngineState.NOT_DETECTING);
                break;
        }
        int i4 = commandCursor;
        int i5 = (i4 & 45) + (i4 | 45);
        updateCursor = i5 % 128;
        if (i5 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }
}
