/*
 * Handles the subscription status command by converting the cloud state into the internal
 * SubscriptionState and passing it to ZDetectionInternal.notifySubscriptionChange. Only SUBSCRIBED
 * and TRIAL produce a notification; any other state is only logged.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zlog.ZLog;

public class UpdateSubscriptionCommand implements GeneralCommandHandler {

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String miniTrace) {

        ZLog.i("Running command: update subscription status");
        ZLog.i(" - Got state : ", command.getUpdateSubscriptionStatus().getState());

        // Each branch maps a cloud enum value to the internal constant of the same name, checking
        // SUBSCRIBED first and then TRIAL.
        if (command.getUpdateSubscriptionStatus().getState() == Zcloud.SubscriptionState.SUBSCRIBED)
            ZDetectionInternal.notifySubscriptionChange(SubscriptionState.SUBSCRIBED);
        else if (command.getUpdateSubscriptionStatus().getState() == Zcloud.SubscriptionState.TRIAL)
            ZDetectionInternal.notifySubscriptionChange(SubscriptionState.TRIAL);

    }

    @Override
    public Zcloud.generic_command_names forCommand() {
        return Zcloud.generic_command_names.COMMAND_UPDATE_SUBSCRIPTION_STATE;
    }
}
