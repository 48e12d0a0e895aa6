/*
 * forCommand returns COMMAND_SEND_MESSAGE; both methods otherwise only do arithmetic on the static
 * flow, which stays 0.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;

public class SendMessageCommand implements GeneralCommandHandler {
    // Counter read by the arithmetic below; never written.
    private static int flow = 0;

    @Override
    public Zcloud.generic_command_names forCommand() {
        // ((flow | 81) << 1) - (flow ^ 81) equals flow + 81, so with flow 0 the sum is 81 and its
        // parity 1.
        int sum = ((flow | 81) << 1) - (flow ^ 81);
        int next = sum % 128;
        int parity = sum % 2;
        Zcloud.generic_command_names commandName = Zcloud.generic_command_names.COMMAND_SEND_MESSAGE;
        int sum2 = flow + 76 - 1;
        int next2 = sum2 % 128;
        int parity2 = sum2 % 2;
        return commandName;
    }

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String str) {
        int op = flow;
        // (op ^ 1) + ((op & 1) << 1) equals op + 1, so flow 0 gives 1.
        int sum = (op ^ 1) + ((op & 1) << 1);
        int next = sum % 128;
        int parity = sum % 2;
    }
}
