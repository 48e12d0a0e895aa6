/*
 * Runs one remote phishing lookup on a worker thread and reports the verdict through
 * ZVpnApi.notifyPhishingCheckComplete. run submits the url and session key as JSON, with an
 * ApiCallbackAdapter holding this task and a one-element flag that handleLookupResponse sets once
 * a reply is handled. If the flag is still false when submitForResponse returns, or anything
 * throws, the check completes as not phishing.
 */
package com.prinevia.zdetection.service;

import com.prinevia.zdeviceevents.DeviceEventsApi;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import org.json.JSONException;
import org.json.JSONObject;

class PhishingLookupTask implements Runnable {
	PhishingLookupTask(ZVpnApi api, final String url,  final String key) {

		this.url = url;
		this.sessionKey = key;
		this.outer = api;
	}

	private final ZVpnApi outer;
	private final String url;
	private final String sessionKey;

	/**
	 * A phishing field completes the check with its value, a lookup field alone completes nothing
	 * here, and any other reply completes it as not phishing.
	 */
	final void handleLookupResponse(String sessionKey, String url, boolean[] flag, String payload) throws JSONException {
		String info;
		final JSONObject jsonResponse = new JSONObject(payload);

		if (jsonResponse.has("phishing")) {
			info = "ZPHISH - got quick com.prinevia.zphish.lookup resp : " + payload;

			final boolean isPhishing = jsonResponse.getBoolean("phishing");
			outer.notifyPhishingCheckComplete(sessionKey, url, isPhishing);
		} else if (jsonResponse.has("lookup")) {
			info = "ZPHISH - got com.prinevia.zphish.lookup resp : " + payload;
		} else {
			final String error = "ZPHISH error - no response for lookup - " + payload;

			outer.notifyPhishingCheckComplete(sessionKey, url, false);
		}

		flag[0] = true;
	}
	@Override
	public void run()
	{
		try {

			String payload = JSON.put("url", url).and("sessionkey", sessionKey).toString();
			final boolean[] flag = new boolean[1];
			DeviceEventsApi api = ZDeviceEvents.getInstance();

			api.submitForResponse("com.prinevia.zphish.lookup", payload,
				new ApiCallbackAdapter(this, sessionKey, url, flag));

			if (!flag[0]) {
				final String error = "ZPHISH error - no response for lookup - " + url + " key " + sessionKey;

				outer.notifyPhishingCheckComplete(sessionKey, url, false);
			}
		} catch(Exception ex) {
			// the check is reported as complete on any error
			outer.notifyPhishingCheckComplete(sessionKey, url, false);
		}
	}
}
