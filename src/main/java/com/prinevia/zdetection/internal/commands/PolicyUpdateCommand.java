package com.prinevia.zdetection.internal.commands;

/**
 * The name CommandInterpreter registers for the collection policy update (COMMAND_UPDATE_COLLECTION_POLICY), which UpdateCollectionPolicyCommand handles.
 */
public class PolicyUpdateCommand extends UpdateCollectionPolicyCommand {
}
