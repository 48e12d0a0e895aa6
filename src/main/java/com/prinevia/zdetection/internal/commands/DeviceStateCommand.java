package com.prinevia.zdetection.internal.commands;

/**
 * The name CommandInterpreter registers for the subscription state update (COMMAND_UPDATE_SUBSCRIPTION_STATE), which UpdateSubscriptionCommand handles.
 */
public class DeviceStateCommand extends UpdateSubscriptionCommand {
}
