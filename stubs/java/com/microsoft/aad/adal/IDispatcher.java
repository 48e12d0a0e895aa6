package com.microsoft.aad.adal;

import java.util.Map;

/**
 * Stand-in for the ADAL telemetry receiver.
 */
public interface IDispatcher {
    void dispatchEvent(Map<String, String> events);
}
