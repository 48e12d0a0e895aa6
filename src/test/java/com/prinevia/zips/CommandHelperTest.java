package com.prinevia.zips;

import static org.junit.Assert.assertEquals;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;

public class CommandHelperTest {

    @Test
    public void readsTypeIdAndPayloadOfConsoleCommands() throws Exception {
        Zcloud.zCommand lock = Zcloud.zCommand.newBuilder()
                .setHeader(Zcloud.zCommandHeader.newBuilder()
                        .setType(Zcloud.command_type.ZIPS_COMMAND)
                        .setCommandId("cmd-7")
                        .setZipsCommand(ZipsZcloud.zips_command_names.COMMAND_LOCK))
                .setZipsCmd(ZipsZcloud.zIPSCommand.newBuilder()
                        .setLock(ZipsZcloud.zCommandLock.newBuilder().setUserMsg("locked").setPinCode("1234")))
                .build();
        // Read in the order com.prinevia.zips.Zcloud.cloudCommand reads it.
        CommandHelper command = CommandHelper.getCommandHelper(lock.toByteArray());
        assertEquals(Zcloud.command_type.ZIPS_COMMAND, command.getCommandType());
        assertEquals(ZipsZcloud.zips_command_names.COMMAND_LOCK, command.getZipsCommand());
        assertEquals("1234", command.getZipsCmd().getLock().getPinCode());
        assertEquals("cmd-7", command.getCommandId());

        Zcloud.zCommand logout = Zcloud.zCommand.newBuilder()
                .setHeader(Zcloud.zCommandHeader.newBuilder()
                        .setType(Zcloud.command_type.GENERIC_COMMAND)
                        .setGenericType(Zcloud.generic_command_names.COMMAND_LOGOUT))
                .setGeneralCmd(Zcloud.zGeneralCommand.newBuilder()
                        .setLogout(Zcloud.zCommandLogout.newBuilder().setMessage("bye")))
                .build();
        CommandHelper generic = CommandHelper.getCommandHelper(logout.toByteArray());
        assertEquals(Zcloud.command_type.GENERIC_COMMAND, generic.getCommandType());
        assertEquals(Zcloud.generic_command_names.COMMAND_LOGOUT, generic.getGenericType());
        assertEquals("bye", generic.getGeneralCmd().getLogout().getMessage());
    }
}
