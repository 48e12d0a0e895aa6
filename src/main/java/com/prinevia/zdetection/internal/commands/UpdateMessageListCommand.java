/*
 * Handles the message-list command by comparing each localized message's language code with the
 * default locale's three-letter ISO language code, with both lowercased. Every message is logged
 * with its code, and only texts whose codes match exactly, such as "eng" for an English default
 * locale, are gathered into a local list.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.internal.handlers.GeneralCommandHandler;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UpdateMessageListCommand implements GeneralCommandHandler {

    @Override
    public void handle(Context context, Zcloud.zGeneralCommand command, String miniTrace) {

        ZLog.i("Running command: update message list, current language : "
                + Locale.getDefault().getISO3Language().toLowerCase(Locale.US));

        List<String> messages = new ArrayList<>();

        // Iterate text list
        for (Zcloud.LocalizedString str : command.getUpdateMesssageList().getMessagesList()) {

            // Get the language code
            String strLanguageCode = str.getLanguageCode();
            // Lowercasing with Locale.US keeps the comparison free of locale-specific case rules;
            // a two-letter code such as "en" never equals the three-letter default code, so it is
            // skipped.
            strLanguageCode = strLanguageCode.toLowerCase(Locale.US);
            ZLog.i("Got localized string (" + strLanguageCode + ") : " + str.getLocalizedText());

            // Check if is compatible with the current language
            if (strLanguageCode.equals(Locale.getDefault().getISO3Language().toLowerCase(Locale.US))) {

                // Save the row
                messages.add(str.getLocalizedText());
            }
        }
    }

    @Override
    public Zcloud.generic_command_names forCommand() {
        return Zcloud.generic_command_names.COMMAND_UPDATE_MESSAGE_LIST;
    }

}
