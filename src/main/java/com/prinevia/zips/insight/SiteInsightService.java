/*
 * Hosts an accessibility service that logs its creation, destruction and interruption, and hands
 * each received event back through recycle without reading it.
 */
package com.prinevia.zips.insight;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.prinevia.util.logging.LogHelper;

/**
 * AccessibilityService that recycles incoming events and logs its lifecycle.
 */
public class SiteInsightService extends AccessibilityService {

	/**
	 * Prefixes every message with the service name before passing it to the shared logger.
	 */
	static private void log(String message) {
		LogHelper.log("SiteInsightService: " + message);
	}

	@Override
	public void onCreate() {
		log("onCreate()");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		log("onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		event.recycle();
	}

	@Override
	public void onServiceConnected() {
	}

	@Override
	public void onInterrupt() {
		log("onInterrupt()");

	}
}
