/*
 * Routes commands from two sources to handler objects: generic cloud commands keyed by
 * Zcloud.generic_command_names, and ZIPS commands keyed by ZipsZcloud.zips_command_names. The
 * constructor fills two maps once, filing each handler under the key its forCommand() returns. The
 * two handle methods later look up the incoming name and call every handler in that key's list.
 * Handlers registered for the same key run in registration order, and a name with no handler is
 * only logged as a warning.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.commands.UpdateMessageListCommand;
import com.prinevia.zdetection.internal.commands.CommunicationChannelCommand;
import com.prinevia.zdetection.internal.commands.UpdateSubscriptionCommand;
import com.prinevia.zdetection.internal.commands.LoginResponseCommand;
import com.prinevia.zdetection.internal.commands.LogoutCommand;
import com.prinevia.zdetection.internal.commands.UpdateCollectionPolicyCommand;
import com.prinevia.zdetection.internal.commands.SendMessageCommand;
import com.prinevia.zdetection.internal.commands.ServerErrorCommand;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zdetection.internal.zipscmd.AdvDetectionAndDataLossPreventionCommand;
import com.prinevia.zdetection.internal.zipscmd.AppNotMaliciousCommand;
import com.prinevia.zdetection.internal.zipscmd.AppOutOfComplianceCommand;
import com.prinevia.zdetection.internal.zipscmd.AppSettingsUpdateHandler;
import com.prinevia.zdetection.internal.zipscmd.BlueborneVulnerableCommand;
import com.prinevia.zdetection.internal.zipscmd.EnableKnoxFeaturesCommand;
import com.prinevia.zdetection.internal.zipscmd.LockDeviceCommand;
import com.prinevia.zdetection.internal.zipscmd.NonUpgradeableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.PhishingPolicyHandler;
import com.prinevia.zdetection.internal.zipscmd.SinkholeSettingsCommand;
import com.prinevia.zdetection.internal.zipscmd.SslStripCheckCommand;
import com.prinevia.zdetection.internal.zipscmd.TrmCommandHandler;
import com.prinevia.zdetection.internal.zipscmd.UploadMalwareCommand;
import com.prinevia.zdetection.internal.zipscmd.VulnerableOsCommand;
import com.prinevia.zdetection.internal.zipscmd.WhitelistAccessPointsCommand;
import com.prinevia.zdetection.internal.zipscmd.ZblbResponseCommand;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandInterpreter {
    /**
     * Maps each generic command name to its handlers; a list exists only after a handler has been
     * registered for that name, so a lookup can return null.
     */
    private final Map<Zcloud.generic_command_names, List<GeneralCommandHandler>> genericHandlers = new HashMap<>();
    /**
     * Same structure as the generic map, but for ZIPS commands and the CommandHandler type, whose
     * handle call receives a log table name.
     */
    private final Map<ZipsZcloud.zips_command_names, List<CommandHandler>> zipsHandlers = new HashMap<>();

    /**
     * Registration order sets the call order among handlers that share a command name. A subclass
     * adding handlers through the protected register methods runs after this constructor, so its
     * handlers are appended after these.
     */
    public CommandInterpreter() {
        registerGeneralHandler(new CommunicationChannelCommand());
        registerGeneralHandler(new ServerErrorCommand());
        registerGeneralHandler(new LoginResponseCommand());
        registerGeneralHandler(new LogoutCommand());
        registerGeneralHandler(new SendMessageCommand());
        registerGeneralHandler(new UpdateCollectionPolicyCommand());
        registerZipsHandler(new AppSettingsUpdateHandler());
        registerGeneralHandler(new UpdateSubscriptionCommand());
        registerGeneralHandler(new UpdateMessageListCommand());

        registerZipsHandler(new PhishingPolicyHandler());
        registerZipsHandler(new SslStripCheckCommand());

        registerZipsHandler(new LockDeviceCommand());
        registerZipsHandler(new TrmCommandHandler());
        registerZipsHandler(new ZblbResponseCommand());
        registerZipsHandler(new UploadMalwareCommand());
        registerZipsHandler(new AppNotMaliciousCommand());
        registerZipsHandler(new VulnerableOsCommand());
        registerZipsHandler(new NonUpgradeableOsCommand());
        registerZipsHandler(new BlueborneVulnerableCommand());
        registerZipsHandler(new SinkholeSettingsCommand());
        registerZipsHandler(new EnableKnoxFeaturesCommand());
        registerZipsHandler(new AppOutOfComplianceCommand());
        registerZipsHandler(new WhitelistAccessPointsCommand());
        registerZipsHandler(new AdvDetectionAndDataLossPreventionCommand());
    }

    private static void logCommand(String message) {
        ZLog.i("ZDetectionCommandInterpreter: "+message);
    }


    public void handleGeneralCommand(Context context, Zcloud.generic_command_names command, Zcloud.zGeneralCommand data) throws Exception {
        final List<GeneralCommandHandler> strings = genericHandlers.get(command);
        // A null list means nothing was registered for this name; the empty check covers the same
        // case, since lists are created only when a handler is added.
        if (strings == null || strings.isEmpty()) {
            ZLog.w("Unknown command from zips native","command",command);
        } else {
            logCommand("handleGeneralCommand: "+command);
            for (GeneralCommandHandler string : strings) {
                // Generic handlers receive null as the third argument. An exception thrown here
                // ends the loop, so later handlers for the same command are not called and the
                // caller gets the exception.
                string.handle(context, data,null);
            }
        }
    }

    public void handleZipsCommand(Context context, ZipsZcloud.zips_command_names command, ZipsZcloud.zIPSCommand data,String logTable) throws Exception {
        final List<CommandHandler> strings = zipsHandlers.get(command);
        if (strings == null || strings.isEmpty()) {
            ZLog.w("Unknown command from zips native","command",command);
        } else {
            logCommand("handleZipsCommand: "+command);
            for (CommandHandler string : strings) {
                // The caller's logTable is passed unchanged to every handler in the list.
                string.handle(context, data,logTable);
            }
        }
    }

    protected void registerGeneralHandler(GeneralCommandHandler handler) {
        // Looks up the list for the handler's command and creates it on first use. Two handlers
        // reporting the same name therefore end up in one list of size 2, and adding the same
        // instance twice makes it run twice per command.
        List<GeneralCommandHandler> list = genericHandlers.get(handler.forCommand());
        if (list == null) {
            list = new ArrayList<>();
            genericHandlers.put(handler.forCommand(), list);
        }
        list.add(handler);
    }

    protected void registerZipsHandler(CommandHandler handler) {
        // Mirrors registerGeneralHandler for the ZIPS map, with the same lazy list creation and
        // append order.
        List<CommandHandler> list = zipsHandlers.get(handler.forCommand());
        if (list == null) {
            list = new ArrayList<>();
            zipsHandlers.put(handler.forCommand(), list);
        }
        list.add(handler);
    }
}
