package com.prinevia.zdetection.internal.commands;

/**
 * The name CommandInterpreter registers for the message list update (COMMAND_UPDATE_MESSAGE_LIST), which UpdateMessageListCommand handles.
 */
public class ClearCacheCommand extends UpdateMessageListCommand {
}
