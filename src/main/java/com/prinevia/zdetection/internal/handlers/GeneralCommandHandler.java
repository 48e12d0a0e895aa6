package com.prinevia.zdetection.internal.handlers;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;

/**
 * Implementations each handle one general command type, named by forCommand; handle may throw any
 * exception to its caller.
 */
public interface GeneralCommandHandler {

    /**
     * Handles a command
     * @param  context the application context.
     * @param command the receiving command.
     */
    void handle(Context context, Zcloud.zGeneralCommand command, String miniTrace) throws Exception;

    /**
     * The command handled by the handler.
     * @return the command.
     */
    Zcloud.generic_command_names forCommand();

}
