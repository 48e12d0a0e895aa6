/*
 * Routes internal events raised by the ZIPS native layer to EventHandler objects, keyed by
 * ZipsInternal.zips_event_names. The constructor builds the map once, filing each handler under
 * the name its forEvent() returns. dispatchInternalEvent later calls every handler stored for the
 * incoming name, in registration order. Unlike in CommandInterpreter, registration is private, so
 * the handler set is fixed once construction ends.
 */
package com.prinevia.zdetection.internal;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.internal.internalevent.CommunicationChannelHandler;
import com.prinevia.zdetection.internal.internalevent.ContentProviderSettingsHandler;
import com.prinevia.zdetection.internal.internalevent.DisplayMessageHandler;
import com.prinevia.zdetection.internal.internalevent.EnableDeviceAdminHandler;
import com.prinevia.zdetection.internal.internalevent.FileDownloadedHandler;
import com.prinevia.zdetection.internal.internalevent.GetAccessPointHandler;
import com.prinevia.zdetection.internal.internalevent.GetApplicationDetailsHandler;
import com.prinevia.zdetection.internal.internalevent.GetApplicationInformationHandler;
import com.prinevia.zdetection.internal.internalevent.GetBaseStationHandler;
import com.prinevia.zdetection.internal.internalevent.GetJailbrokenStatusHandler;
import com.prinevia.zdetection.internal.internalevent.GetVersionData;
import com.prinevia.zdetection.internal.internalevent.InstalledAppsHandler;
import com.prinevia.zdetection.internal.internalevent.LastKnownLocationCommand;
import com.prinevia.zdetection.internal.internalevent.MacAddressCommand;
import com.prinevia.zdetection.internal.internalevent.NativeStateCommand;
import com.prinevia.zdetection.internal.internalevent.PhishingDbUpdateHandler;
import com.prinevia.zdetection.internal.internalevent.PhoneNumberCommand;
import com.prinevia.zdetection.internal.internalevent.ProxySettingsCommand;
import com.prinevia.zdetection.internal.internalevent.ReportAttackImpl;
import com.prinevia.zdetection.internal.internalevent.RunningStateUpdateHandler;
import com.prinevia.zdetection.internal.internalevent.SendMitigateThreatHandler;
import com.prinevia.zdetection.internal.internalevent.SetPublicKeyHashesHandler;
import com.prinevia.zdetection.internal.internalevent.SystemTamperingCheck;
import com.prinevia.zdetection.internal.internalevent.UpdateCloudUrls;
import com.prinevia.zdetection.internal.internalevent.VulnerabilityCheckHandler;
import com.prinevia.zdetection.internal.internalevent.WifiAccessPointsHandler;
import com.prinevia.zdetection.internal.internalevent.WifiIpAddressHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternalEventDispatcher {
    /**
     * Holds one list per event name that has at least one handler; names with none have no entry,
     * so get returns null for them.
     */
    private final Map<ZipsInternal.zips_event_names, List<EventHandler>> internalHandlers = new HashMap<>();

    /**
     * Order here matters only among handlers whose forEvent() returns the same name, since those
     * run in the order added; handlers for different names never run in the same dispatch.
     */
    public InternalEventDispatcher() {
        registerInternalHandler(new VulnerabilityCheckHandler());
        registerInternalHandler(new CommunicationChannelHandler());
        registerInternalHandler(new DisplayMessageHandler());
        registerInternalHandler(new EnableDeviceAdminHandler());
        registerInternalHandler(new GetAccessPointHandler());
        registerInternalHandler(new GetBaseStationHandler());
        registerInternalHandler(new LastKnownLocationCommand());
        registerInternalHandler(new MacAddressCommand());
        registerInternalHandler(new PhoneNumberCommand());
        registerInternalHandler(new GetVersionData());
        registerInternalHandler(new WifiAccessPointsHandler());
        registerInternalHandler(new InstalledAppsHandler());
        registerInternalHandler(new ReportAttackImpl());
        registerInternalHandler(new NativeStateCommand());
        registerInternalHandler(new RunningStateUpdateHandler());
        registerInternalHandler(new ContentProviderSettingsHandler());
        registerInternalHandler(new UpdateCloudUrls());
        registerInternalHandler(new GetApplicationDetailsHandler());
        registerInternalHandler(new ProxySettingsCommand());
        registerInternalHandler(new FileDownloadedHandler());
        registerInternalHandler(new GetApplicationInformationHandler());
        registerInternalHandler(new SystemTamperingCheck());
        registerInternalHandler(new SendMitigateThreatHandler());
        registerInternalHandler(new SetPublicKeyHashesHandler());
        registerInternalHandler(new WifiIpAddressHandler());
        registerInternalHandler(new PhishingDbUpdateHandler());
        registerInternalHandler(new GetJailbrokenStatusHandler());
    }

    /**
     * Creates the list on the first handler for an event name and appends after that. A second
     * handler for the same name lands in the same list rather than replacing the first, and the
     * same instance registered twice would be called twice.
     */
    private void registerInternalHandler(EventHandler handler) {
        List<EventHandler> list = internalHandlers.get(handler.forEvent());
        if (list == null) {
            list = new ArrayList<>();
            internalHandlers.put(handler.forEvent(), list);
        }
        list.add(handler);
    }

    /**
     * Exceptions from handlers are not caught here and reach the caller, which is why the method
     * declares throws Exception.
     */
    public void dispatchInternalEvent(Context context, ZipsInternal.zips_event_names command, ZipsInternal.zIPSEvent data) throws Exception {
        final List<EventHandler> strings = internalHandlers.get(command);
        // Both null and empty mean no handler; the event is logged as a warning and otherwise
        // dropped, with no exception raised.
        if (strings == null || strings.isEmpty()) {
            ZLog.w("Unknown event from zips native","event",command);
        } else {
            for (EventHandler handler : strings) {
                // Each handler gets null as its third argument, as generic commands do in
                // CommandInterpreter. An exception from one handler ends the loop and skips the
                // rest.
                handler.handle(context, data,null);
            }
        }
    }
}
