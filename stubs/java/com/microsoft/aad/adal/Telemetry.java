package com.microsoft.aad.adal;

/**
 * Stand-in for the ADAL telemetry hub; it keeps the registered dispatcher. The stand-in sign-in
 * produces no telemetry events.
 */
public class Telemetry {

    private static final Telemetry instance = new Telemetry();

    private IDispatcher dispatcher;

    public static Telemetry getInstance() {
        return instance;
    }

    public void registerDispatcher(IDispatcher dispatcher, boolean aggregationRequired) {
        this.dispatcher = dispatcher;
    }
}
