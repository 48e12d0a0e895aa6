package com.prinevia.zdetection.internal.handlers;

import android.content.Context;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Implementations each handle one command type, named by forCommand; handle may throw any
 * exception to its caller.
 */
public interface CommandHandler {

    /**
     * Handles a command
     * @param  context the application context.
     * @param command the receiving command.
     */
    void handle(Context context, ZipsZcloud.zIPSCommand command, String miniTrace) throws Exception;

    /**
     * The command handled by the handler.
     * @return the command.
     */
    ZipsZcloud.zips_command_names forCommand();

}
