package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.internal.DefaultDetectionConfiguration;

/**
 * Public detection configuration handed to ZDetection.setConfiguration. It starts from the
 * engine's defaults (notifications, device id, auto-login); an app overrides what it needs.
 */
public class ZiapDetectionConfiguration extends DefaultDetectionConfiguration {
}
