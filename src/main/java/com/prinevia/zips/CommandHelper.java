/*
 * Wraps a parsed zCommand protocol buffer and exposes its header fields (command id, type, generic
 * and zIPS command names) and its general and zIPS payloads. Instances come only from
 * getCommandHelper, which parses raw bytes. Every method also updates the two static counters,
 * which all instances share. So the values each method computes depend on the order of earlier
 * calls anywhere in the class.
 */
package com.prinevia.zips;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Wrapper for the command.
 *
 */

public class CommandHelper {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    /**
     * Both counters stay in 0..127, because each update stores a non-negative sum modulo 128.
     */
    private static int secondaryState = 0;
    /**
     * Assigned once in the private constructor and only read afterwards.
     */
    private com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand;

    private CommandHelper(com.prinevia.zcloud.common.Zcloud.zCommand zCloudCommand) {
        this.zCloudCommand = zCloudCommand;
    }

    /**
     * Creates a CommandHelper object with the command received
     */
    public static CommandHelper getCommandHelper(byte[] received) throws InvalidProtocolBufferException {
        com.prinevia.zcloud.common.Zcloud.zCommand cmd;
        // Malformed bytes make parseFrom throw InvalidProtocolBufferException to the caller before
        // any counter changes.
        cmd = com.prinevia.zcloud.common.Zcloud.zCommand.parseFrom(received);
        CommandHelper ch = new CommandHelper(cmd);
        int seed = primaryState;
        // ((a & b) << 1) + (a ^ b) equals a + b. With primaryState at its initial 1, this gives
        // 126, which is stored as secondaryState, and the even result returns the helper directly.
        int next = ((seed & 125) << 1) + (seed ^ 125);
        secondaryState = next % 128;
        boolean even = next % 2 == 0;
        if (even) {
            return ch;
        }
        Object obj = null;
        obj.hashCode();
        return ch;
    }


    /**
     * Gets the command_id of the zCommand
     */
    public String getCommandId() {
        int seed = secondaryState;
        // This is secondaryState + 3. For example, 126 left by getCommandHelper gives 129, so
        // primaryState becomes 1.
        int next = ((seed & 3) << 1) + (seed ^ 3);
        primaryState = next % 128;
        int parity = next % 2;
        String commandId = this.zCloudCommand.getHeader().getCommandId();
        // This overwrites the primaryState stored just above. With secondaryState 126 the sum is
        // 173, stored as 45, and the odd value skips the branch.
        int after = secondaryState + 47;
        primaryState = after % 128;
        if (after % 2 == 0) {
            int quotient = 59 / 0;
        }
        return commandId;
    }

    /**
     * Gets the command type of the appcommand
     */
    public com.prinevia.zcloud.common.Zcloud.command_type getCommandType() {
        int seed = primaryState;
        // Both updates read primaryState, so only primaryState + 67 (mod 128) survives in
        // secondaryState.
        int next = ((seed & 31) << 1) + (seed ^ 31);
        secondaryState = next % 128;
        int parity = next % 2;
        com.prinevia.zcloud.common.Zcloud.command_type commandType = this.zCloudCommand.getHeader().getType();
        int seed2 = primaryState;
        int next2 = ((seed2 & 67) << 1) + (seed2 ^ 67);
        secondaryState = next2 % 128;
        int parity2 = next2 % 2;
        return commandType;
    }

    public com.prinevia.zcloud.common.Zcloud.zGeneralCommand getGeneralCmd() {
        int seed = secondaryState;
        int next = ((seed & 85) << 1) + (seed ^ 85);
        primaryState = next % 128;
        int parity = next % 2;
        com.prinevia.zcloud.common.Zcloud.zGeneralCommand generalCmd = this.zCloudCommand.getGeneralCmd();
        int seed2 = secondaryState;
        // (a & b) + (a | b) also equals a + b, so this repeats secondaryState + 85 and
        // primaryState ends with the same value as before.
        int next2 = ((seed2 & 85) + (seed2 | 85));
        primaryState = next2 % 128;
        int parity2 = next2 % 2;
        return generalCmd;
    }

    public com.prinevia.zcloud.common.Zcloud.generic_command_names getGenericType() {
        // The header's generic type is read on either parity of secondaryState + 75.
        int next = secondaryState + 75;
        primaryState = next % 128;
        com.prinevia.zcloud.common.Zcloud.generic_command_names genericType;
        if (next % 2 == 0) {
            genericType = this.zCloudCommand.getHeader().getGenericType();
            Object obj = null;
            obj.hashCode();
        } else {
            genericType = this.zCloudCommand.getHeader().getGenericType();
        }
        int seed2 = primaryState;
        int next2 = ((seed2 & 5) + (seed2 | 5));
        secondaryState = next2 % 128;
        int parity2 = next2 % 2;
        return genericType;
    }

    public ZipsZcloud.zIPSCommand getZipsCmd() {
        boolean even = true;
        int seed = secondaryState;
        // This is secondaryState + 115. The zIPS payload is read the same way on both branches.
        int next = ((seed & 115) + (seed | 115));
        primaryState = next % 128;
        if (next % 2 != 0) {
            even = false;
        }
        ZipsZcloud.zIPSCommand zipsCmd;
        if (even) {
            zipsCmd = this.zCloudCommand.getZipsCmd();
            Object[] array = null;
            int length = array.length;
        } else {
            zipsCmd = this.zCloudCommand.getZipsCmd();
        }
        return zipsCmd;
    }

    public ZipsZcloud.zips_command_names getZipsCommand() {
        // The command name comes from the header, not from the payload returned by getZipsCmd.
        int next = secondaryState + 91;
        primaryState = next % 128;
        ZipsZcloud.zips_command_names zipsCommand = this.zCloudCommand.getHeader().getZipsCommand();
        if (next % 2 == 0) {
            Object[] array = null;
            int length = array.length;
        }
        return zipsCommand;
    }
}
