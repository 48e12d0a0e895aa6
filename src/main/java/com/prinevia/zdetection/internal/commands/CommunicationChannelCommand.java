/*
 * Handles the server command that changes the communication channel. handle builds an https URL
 * from the command's hostname and port, logs it, then passes it with the context to
 * DetectionManager.setAcceptor through updateChannel. forCommand returns
 * COMMAND_SET_COMUNICATION_CHANNEL, the command this handler claims. Each method also steps the
 * static counters op and mamOp, which carry no command data.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zlog.ZLog;

public class CommunicationChannelCommand implements GeneralCommandHandler {
    // Counters driving the parity checks below.
    private static int op = 0;
    private static int mamOp = 1;

    /**
     * Logs with a "CommunicationChannelChange: " prefix; (op2 & 109) + (op2 | 109) equals op2 +
     * 109, so mamOp 1 sets op to 110.
     */
    private static void logChannel(String str) {
        ZLog.i("CommunicationChannelChange: " + str);
        int op2 = mamOp;
        int op3 = (op2 & 109) + (op2 | 109);
        op = op3 % 128;
        if ((op3 % 2 != 0 ? '^' : (char) 28) != 28) {
            Object[] array = null;
            int length = array.length;
        }
    }

    private void updateChannel(Context context, String str) {
        int op2 = op;
        int op3 = op2 + 60 - 1;
        mamOp = op3 % 128;
        // Both branches make the same setAcceptor call, so the stored URL does not depend on the
        // counter's parity.
        if (op3 % 2 == 0) {
            DetectionManager.getInstance().setAcceptor(context, str);
            Object[] objArr = null;
            int length = objArr.length;
        } else {
            DetectionManager.getInstance().setAcceptor(context, str);
        }
        int op4 = op;
        int op5 = (op4 & 73) + (op4 | 73);
        mamOp = op5 % 128;
        if ((op5 % 2 != 0 ? '^' : (char) 28) == 28) {
            Object obj = null;
            obj.hashCode();
        }
    }

    @Override
    public Zcloud.generic_command_names forCommand() {
        int op2 = mamOp;
        int op3 = (op2 & 23) + (op2 | 23);
        op = op3 % 128;
        int op4 = op3 % 2;
        Zcloud.generic_command_names commandName = Zcloud.generic_command_names.COMMAND_SET_COMUNICATION_CHANNEL;
        int op5 = ((mamOp | 85) << 1) - (mamOp ^ 85);
        op = op5 % 128;
        int op6 = op5 % 2;
        return commandName;
    }

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String str) {
        String str2 = "https://" + command.getSetCommunication().getHostname() + ":" + command.getSetCommunication().getPort() + "/srx";
        StringBuilder sb = new StringBuilder();
        sb.append("handle(): url=");
        sb.append(str2);
        logChannel(sb.toString());
        updateChannel(context, str2);
        int op2 = mamOp + 111;
        op = op2 % 128;
        if ((op2 % 2 != 0 ? 16 : 'Z') != 'Z') {
            Object[] array = null;
            int length = array.length;
        }
    }
}
