/*
 * Connects an Android VpnService to a native packet wall reached through JNI. Starting the wall
 * hands it the tunnel file descriptor and JSON settings on a ZwallThread; later changes go to it
 * as single JSON commands through runApiCommandbyJNI. Feature flags live in static ZVpnService
 * fields, and the enable and disable methods change them and then either reload the settings or
 * stop the VPN. onCreate creates the worker pool, Handler, receivers and phishing-reply listener
 * that later calls rely on, and onDestroy releases them. The @Keep methods run phishing checks,
 * show blocked-host toasts, and count and report phishing.
 */
package com.prinevia.zdetection.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.prinevia.ReflectiveLoader;
import com.prinevia.zdetection.AppResources;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.internal.NetworkCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.ZVpnSettings;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ListenerHandle;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zdeviceevents.ZDeviceEventsCallback;
import com.prinevia.zlog.ZLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs up for phishing responses, and implements
 * the Zwall's api.
 */

public class ZVpnApi
{
	private static final String TAG = "ZVpnApi";


	/**
	 * Handle from listening for phishing replies in onCreate; onDestroy passes it to unlisten, and
	 * it stays null if onCreate never ran.
	 */
	private ListenerHandle phishingRegistration;

	/**
	 * Any Wi-Fi connect or disconnect sends the wall a WIFI_CHANGE command; onCreate registers
	 * this callback and onDestroy removes it.
	 */
	private final NetworkCallback callback =
		new NetworkCallback()
		{
			@Override
			public void onConnect(String ssid, boolean isEncrypted)
			{
				notifyVpnWifiChangeIfRunning();
			}

			@Override
			public void onDisconnect(String ssid)
			{
				notifyVpnWifiChangeIfRunning();
			}
		};

	/**
	 * The vpn service this api works for.
	 */
	private final VpnService vpnService;

	/**
	 * A thread that hands the vpn file descriptor to the native wall.
	 */
	private ZwallThread zwallThread;

	/**
	 * Created in onCreate; posts toasts, phishing alerts and whitelist reloads to the thread that
	 * ran onCreate.
	 */
	private Handler handler;
	/**
	 * Four worker threads for settings reloads and phishing checks; null before onCreate and shut
	 * down by onDestroy.
	 */
	private ExecutorService fixedThreadPool;

	/**
	 * Set by setVpnInterface, closed and cleared by stopVpn; hasVpnInterface reports whether one
	 * is held.
	 */
	private ParcelFileDescriptor vpnInterface = null;
	/**
	 * Hostnames already shown to the user, shared by notifyBlacklisted and notifyPhishing and only
	 * ever added to, so notifyBlacklisted toasts each host at most once per instance.
	 */
	private Set<String> alreadyNotified = new HashSet<String>();
	/**
	 * Keys of the form hostname#visited that reportPhishing has already sent.
	 */
	private Set<String> alreadyReported = new HashSet<String>();
	/**
	 * Read only when a ZwallThread starts, so it must be set before setVpnInterface to reach the
	 * wall.
	 */
	private boolean vpnUseSendPacketAPI = false;



	/**
	 * Sends one JSON command to the native wall and returns its reply as a string; getStats parses
	 * that reply as JSON.
	 */
	public native String runApiCommandbyJNI(String jsonCommand);

	public native void sendFDbyJNI(int fd, String privateDir, String jsonCommands, boolean useSendPacketAPi);

	/**
	 * Table of signed step values that decodeString accumulates; several callers also take
	 * decodeString's arguments from its entries.
	 */
	public static final byte[] AppIdentity = new byte[]{48, 39, -53, 127, -10, -8, 1, 10, -11, -72, 67, 5, -3, -2, 8, -75, 79, -1, -78, 9, -13, 1, 10, -7, -21, 24, 1, 10, -11, 1, 5, -7, -63, 1, -2, 15, -50, 55, -5, -15, 14, -2, 15, -51, 50, 0, -14, 15, -1};
	public static final int decodeSalt = 210;

	/**
	 * Builds a string of 16 - byte1 characters: the first is 122 - salt, and each later one adds
	 * the next AppIdentity entry, read from index byte2 + 4 onward, with byte wraparound. A byte1
	 * above 16 makes the array size negative and throws, and too large a byte2 runs past the
	 * table.
	 */
	private static String decodeString(byte byte1, byte byte2, int salt){
		byte[] src = AppIdentity;
		int ptr_src = byte2 + 4;
		int src_index = 122 - salt;
		byte[] result = new byte[16 - byte1];
		int index = 0;

		while(true) {
			result[index] = (byte) src_index;

			// The loop stops before adding, so only length - 1 table entries are read.
			if(index == result.length - 1)
				break;

			src_index += src[ptr_src++];

			index ++;
		}

		// The String(byte[], int) constructor with high byte 0 maps each byte to the char with the
		// same unsigned value, 0 to 255.
		return new String(result, 0);
	}

	public ZVpnApi(VpnService vpnService)
	{
		this.vpnService = vpnService;
	}

	/**
	 * Only sendPacket calls this, under the instance lock.
	 */
	private native boolean sendPacketNative(byte[] buffer, int offset, int length);

	private static void info(String m, Object... args)
	{
		ZLog.i(TAG + ": " + m, args);
	}

	/**
	 * Work that receives the api instance.
	 */
	public interface VpnRunnable
	{
		/**
		 * Called with the api instance.
		 */
		public void run(ZVpnApi vpnApi);
	}

	/**
	 * Connection state for a VPN Service.
	 */
	private static class VpnServiceConnection implements ServiceConnection
	{
		/**
		 * Set and cleared by the binding callbacks; onCreate binds only while it is false.
		 */
		boolean connected = false;

		boolean isConnected()
		{
			return connected;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			connected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			connected = false;
		}
	}

	/**
	 * Binds to ZVpnService in onCreate and is unbound in onDestroy.
	 */
	final VpnServiceConnection vpnConnection = new VpnServiceConnection();

	/**
	 * Called when the vpn is starting, use it
	 * to initialize any other service and system
	 * services.
	 */
	public void onCreate()
	{
		// A RuntimeException from bindService is caught so the rest of startup still runs.
		if(!vpnConnection.isConnected()) {
			try {
				Intent serviceStart = new Intent(vpnService.getApplicationContext(), ZVpnService.class);
				vpnService.bindService(serviceStart, vpnConnection, Context.BIND_WAIVE_PRIORITY);
			} catch (RuntimeException e) {
				String msg = "\tException: " + e;
			}
		}

		// A new pool for each onCreate; onDestroy shuts it down.
		fixedThreadPool = Executors.newFixedThreadPool(4);

		ZVpnService.setIsRunning(true);
		// new Handler() uses the Looper of the calling thread and throws if that thread has none.
		handler = new Handler();
		ZDetectionInternal.onVpnStarted();
		ZDetectionInternal.addNetworkCallback(callback);
		IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
		// A locale change calls reloadVPNSettings, which rebuilds the intercept page from the
		// newly localized strings and resends the settings.
		vpnService.registerReceiver(mLangReceiver, localeFilter);

		// Replies arriving on com.prinevia.zphish.reply go to a DeviceEventForwarder holding this
		// instance.
		phishingRegistration = ZDeviceEvents.getInstance().listen("com.prinevia.zphish.reply",
			new DeviceEventForwarder(this));

		ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.started");
	}

	public void onDestroy()
	{
		try
		{
			// unbindService throws IllegalArgumentException when the connection was never bound,
			// so failures are ignored.
			vpnService.unbindService(vpnConnection);
		}
		catch (Exception e)
		{
		}


		ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.stopped");

		if (phishingRegistration != null) {
			ZDeviceEvents.getInstance().unlisten(phishingRegistration);
		}

		// shut the wall down before the service is marked as stopped
		try {
			String json = ZVpnSettings.createShutdownJSONCommand().toString();
			runApiCommandbyJNI(json);
		} catch (JSONException e) {

		}

		ZVpnService.setIsRunning(false);
		ZDetectionInternal.onVpnStopped();

		// Tasks already queued still run, but the pool rejects any submitted later.
		fixedThreadPool.shutdown();

		try {
			// Unregistering a receiver that was never registered throws, so errors here are
			// ignored.
			vpnService.unregisterReceiver(mLangReceiver);
		} catch (Exception e) {
		}

		try {
			ZDetectionInternal.removeNetworkCallback(callback);
		} catch (Exception e) {
		}
	}

	public void onRevoke()
	{
		// A revoke is logged at DEBUG and then handled like stopVpn.
		ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG, "VPN Revoked");
		stopVpn();
	}

	public boolean protect(int socket)
	{
		// VpnService.protect makes this socket's traffic bypass the tunnel; the boolean is the
		// platform's success result.
		return vpnService.protect(socket);
	}

	private BroadcastReceiver mLangReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			reloadVPNSettings();
		}
	};

	public void reloadVPNSettings() {

		// Before onCreate creates the pool, reloading is a silent no-op.
		if (fixedThreadPool == null) {
			return;
		}

		fixedThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				/*Stop the VPN when no feature needs it and the protection config is disabled*/
				if (!hasFeatureEnabled()) {

					// A missing STAT_ZPROTECT_CONFIG_ENABLED counts as false, so with no feature
					// on, the VPN stops unless that stat is set.
					if (!ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
						ZVpnService.stopVpnIfRunning(vpnService.getApplicationContext());
						return;
					}
				}

				//generate the html for the session
				generatePhishingHtml("zwall/phishing_intercept.html",
					new File(vpnService.getFilesDir(), "phishing_intercept.html").getAbsolutePath());

				try {
					ZVpnSettings settings = new ZVpnSettings(vpnService.getApplicationContext());
					// The clear command goes first, then each command from createJSONCommands as
					// its own JNI call, in list order.
					String clearCommand = ZVpnSettings.createClearJSONCommand().toString();
					runApiCommandbyJNI(clearCommand);
					JSONArray jsonCommands = settings.createJSONCommands(
						ZVpnService.isNetworkSinkholeEnabled,
						ZVpnService.isTunnelUnsecureTrafficEnabled,
						ZVpnService.isPhishingVpnEnabled());

					for (int i = 0; i < jsonCommands.length(); i++) {
						String command = jsonCommands.getJSONObject(i).toString();
						runApiCommandbyJNI(command);
					}
				} catch (JSONException jsonException) {
				}

				// The started event is sent after every reload that got this far, even when a
				// JSONException cut the command list short; commands already sent are not undone
				// here.
				ZDeviceEvents.getInstance().submit("com.prinevia.zvpn.started");
			}
		});
	}

	private class ZwallThread extends Thread {
		/**
		 * Raw descriptor taken from the ParcelFileDescriptor, which stays its owner; it is valid
		 * only while that descriptor is open.
		 */
		private final int vpnFd;

		private ZwallThread(int vpnFd) {
			this.vpnFd = vpnFd;
		}

		@Override
		public void run()
		{
			try {
                /*Prepare the phishing html page before sending the file descriptor*/
                generatePhishingHtml("zwall/phishing_intercept.html",
	                new File(vpnService.getFilesDir(), "phishing_intercept.html").getAbsolutePath());

				// The files directory holds the intercept page and is passed to the wall as its
				// private directory.
				String privateDir = vpnService.getFilesDir().getAbsolutePath();

				ZVpnSettings settings = new ZVpnSettings(ZDetectionInternal.getAppContext());

				JSONArray jsonCommands =
					settings.createJSONCommands(
						ZVpnService.isNetworkSinkholeEnabled,
						ZVpnService.isTunnelUnsecureTrafficEnabled,
						ZVpnService.isPhishingVpnEnabled());

				String commands = jsonCommands.toString();

				// The settings travel as one JSON array string with the descriptor and the
				// send-packet choice; any exception, including from building settings, ends the
				// thread silently without starting the wall.
				sendFDbyJNI(vpnFd, privateDir, commands, vpnUseSendPacketAPI);

			} catch (JSONException ex) {
			} catch(Exception ex) {
			}
		}
	}

	/**
	 * Sets the vpn interface
	 * @param vpnInterface
	 */
	public void setVpnInterface(ParcelFileDescriptor vpnInterface)
	{
		// A null interface only clears the field; a non-null one shuts down any wall started
		// earlier, then starts a new ZwallThread on its descriptor. zwallThread is never cleared,
		// so every call after the first sends the shutdown command.
		String msg = "setVpnInterface(): " + vpnInterface;
		this.vpnInterface = vpnInterface;

		if(vpnInterface != null) {

			// a wall is already running for an older interface, shut it down first
			if(zwallThread != null) {
				try {
					String result = runApiCommandbyJNI(ZVpnSettings.createShutdownJSONCommand().toString());
				} catch (JSONException e) {

				}
			}

			// Send the fd to the wall using jni
			this.vpnInterface = vpnInterface;

			zwallThread = new ZwallThread(vpnInterface.getFd());
			zwallThread.start();
		}

	}

	public void setVpnUseSendPacketAPI(boolean vpnUseSendPacketAPI)
	{
		this.vpnUseSendPacketAPI = vpnUseSendPacketAPI;
	}

	/**
	 * synchronized so packets from different threads reach the native side one call at a time.
	 */
	public synchronized boolean sendPacket(byte[] buffer, int offset, int length)
	{
		return sendPacketNative(buffer, offset, length);
	}

	public void enableNetworkSinkhole(String originalThreatUUID) {
		String msg = "enableNetworkSinkhole: " + originalThreatUUID;

		// The threat UUID is stored before the flag is set and the settings are reloaded.
		ZVpnService.sinkholeOriginalThreatUUID = originalThreatUUID;

		ZVpnService.isNetworkSinkholeEnabled = true;

		reloadVPNSettings();
	}

	public void enablePhishing() {
		decodeString(AppIdentity[45], AppIdentity[35], (byte) -AppIdentity[24]);

		// Settings are reloaded only when the flag actually changes.
		if(!ZVpnService.isPhishingVpnEnabled()) {
			ZVpnService.setIsPhishingVpnEnabled(true);
			reloadVPNSettings();
		}
	}

	/**
	 * Disable the network sinkhole
	 */
	public void disableNetworkSinkhole()
	{
		ZVpnService.sinkholeOriginalThreatUUID = null;
		ZVpnService.isNetworkSinkholeEnabled = false;

		// Stops the VPN only if no feature is left and the sinkhole started it; otherwise the
		// reload pushes settings without the sinkhole.
		if(!hasFeatureEnabled() && ZVpnService.WasStartedBySinkhole) {
			stopVpn();
		} else {
			reloadVPNSettings();
		}
	}

	/**
	 * Disable the Phishing Protection
	 */
	public void disablePhishing()
	{
		// As in enablePhishing, settings reload only on a change.
		if(ZVpnService.isPhishingVpnEnabled()) {
			ZVpnService.setIsPhishingVpnEnabled(false);
			reloadVPNSettings();
		}
	}

	public boolean hasVpnInterface()
	{
		return vpnInterface != null;
	}

	public void deviceLog(String msg)
	{
		ZDetectionInternal.logEvent(ZLogLevel.DEBUG, msg);
	}

	public void stopVpn()
	{
		// Marks the service stopped and notifies before closing the interface; a close failure is
		// ignored and the field is still cleared before the service stops itself.
		ZVpnService.setIsRunning(false);

		ZDetectionInternal.onVpnStopped();

		if (vpnInterface != null) {
			try {
				vpnInterface.close();
			} catch (Exception e) {
				String err = "ZVpnApi Error stopping zVPN: " + e;
			}
			vpnInterface = null;
		}

		vpnService.stopSelf();
	}

	/**
	 * Disable the Tunnel Unsecure Traffic
	 */
	public void disableTunnelUnsecureTraffic()
	{
		ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = null;
		ZVpnService.isTunnelUnsecureTrafficEnabled = false;

		// Same rule as disableNetworkSinkhole, keyed on WasStartedByTunnelUnsecureTrafficAction.
		if(!hasFeatureEnabled() && ZVpnService.WasStartedByTunnelUnsecureTrafficAction) {
			stopVpn();
		} else {
			reloadVPNSettings();
		}
	}

	public void enableTunnelUnsecureTraffic(String originalThreatUUID) {
		// Both branches enable the feature and reload; an empty or null UUID just leaves the
		// previously stored UUID in place.
		if(!TextUtils.isEmpty(originalThreatUUID)) {
			ZVpnService.tunnelUnsecureTrafficOriginalThreatUUID = originalThreatUUID;

			ZVpnService.isTunnelUnsecureTrafficEnabled = true;

			reloadVPNSettings();
		} else {
			ZVpnService.isTunnelUnsecureTrafficEnabled = true;

			reloadVPNSettings();
		}
	}

	public void notifyWhitelisted(String url)
	{
		String msg = "notifyWhitelisted(): " + url;

		SharedPreferences prefs =
			vpnService.getSharedPreferences("zvpn_whitelist", Context.MODE_PRIVATE);

		Set<String> whitelist =
			prefs.getStringSet("whitelist", new HashSet<String>());

		// The set from getStringSet must not be modified, so a copy is edited and saved.
		whitelist = new HashSet<String>(whitelist);

		// We only want the host in here, not the scheme!
		if (url.startsWith("http")) {
			String host = URI.create(url).getHost();
			whitelist.add(host);
		}else {
			whitelist.add(url);
		}


		prefs.edit()
			.putStringSet("whitelist", whitelist)
			.apply();

		// The reload is posted to the Handler, which then submits it to the worker pool.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				reloadVPNSettings();
			}
		});
	}

	public void notifyVpnWifiChangeIfRunning() {

		// Any failure, from JSON or the native call, is ignored.
		try {
			JSONObject wifiChangeCommand = new JSONObject();
			wifiChangeCommand.put("Type", ZVpnSettings.CommandType.WIFI_CHANGE.getCode());
			String result = "jni result: " + runApiCommandbyJNI(wifiChangeCommand.toString());
		} catch (Exception e) {

		}

	}


	/*
	* Looks the url up remotely when malicious websites are collected,
	* otherwise the check is completed as not phishing.
	* */
	@Keep
	public void runPhishingCheck(String sessionkey, final String url) {
		// If neither malicious-website stat is collected, the check is completed on the pool as
		// not phishing, with no lookup.
		if (!ZipsStatistics.getInstance(vpnService.getApplicationContext()).
			getCollectStat(ThreatType.MALICIOUS_WEBSITE) &&
			!ZipsStatistics.getInstance(vpnService.getApplicationContext())
				.getCollectStat(ThreatType.MALICIOUS_WEBSITE_OPENED))  {
            fixedThreadPool.submit(() -> completePhishingCheckQuietly(sessionkey, url));
			return;
		}
		String info = decodeString(AppIdentity[45], AppIdentity[45], AppIdentity[45]) + url + " with key " + sessionkey;

		// PhishingLookupTask takes the url before the key, the reverse of this method's
		// parameters.
		fixedThreadPool.submit(new PhishingLookupTask(this, url, sessionkey));
	}

	/**
	 * Sends the wall a PHISHING_CHECK_RESULT command with the session key, url and verdict,
	 * swallowing every failure. PhishingLookupTask, handlePhishingReply and
	 * completePhishingCheckQuietly all end here.
	 */
	final void notifyPhishingCheckComplete(String sessionKey, final String url, final boolean isPhishing) {
		String info = "remote zphish check on " + url + " with key " + sessionKey + " complete. Result: " + isPhishing;

		try {
			JSONObject phishingCheckComplete = new JSONObject();
			phishingCheckComplete.put("Type", ZVpnSettings.CommandType.PHISHING_CHECK_RESULT.getCode());
			phishingCheckComplete.put("SessionKey", sessionKey);
			phishingCheckComplete.put("Url", url);
			phishingCheckComplete.put("IsPhishing", isPhishing);

			String result = runApiCommandbyJNI(phishingCheckComplete.toString());
			String jniResult = "jni result: " + result;
		} catch (Exception e) {

		}


	}

	/**
	 * True when any of phishing, sinkhole or unsecure-traffic tunneling is on.
	 */
	private boolean hasFeatureEnabled() 	{

		String msg = "hasFeatureEnabled: P:" + ZVpnService.isPhishingVpnEnabled() + " N:" + ZVpnService.isNetworkSinkholeEnabled + " T:" + ZVpnService.isTunnelUnsecureTrafficEnabled;

		if (ZVpnService.isPhishingVpnEnabled() || ZVpnService.isNetworkSinkholeEnabled || ZVpnService.isTunnelUnsecureTrafficEnabled) {
			return true;
		}

		return false;
	}

	/**
	 * Writes the intercept page to filename. When STAT_ZPROTECT_CONFIG_ENABLED is set and
	 * STAT_ZPROTECT_BLOCKED_HTML_PAGE is non-empty, that text is written as is; if that fails, the
	 * bundled asset is read, its placeholders filled with localized strings, and written instead.
	 * Any Throwable not handled inside is rethrown unchecked.
	 */
	private void generatePhishingHtml(String assetFile, String filename) {
		try {

			// A configured page replaces the bundled one
			if (ZipsStatistics.getBooleanStat("STAT_ZPROTECT_CONFIG_ENABLED", false)) {
				String data = ZipsStatistics.getStat("STAT_ZPROTECT_BLOCKED_HTML_PAGE");

				if (data != null && data.length() > 0) {
					// FileOutputStream truncates the file, so a failed write may leave it partial
					// until the asset page replaces it.
					try (OutputStream output = new BufferedOutputStream(new FileOutputStream(filename))) {
						byte[] buffer;
						try {
							// Converts data to bytes through a no-argument String method found by
							// a name from decodeString; unwrapping the cause lets the method's own
							// exception reach the fallback.
							buffer = (byte[]) String.class.getMethod(
								decodeString(AppIdentity[14], (byte) (AppIdentity[14] | 0x16), (byte) 19)).invoke(data);
						} catch (Throwable e) {
							Throwable cause = e.getCause();
							if (cause != null) {
								throw cause;
							}
							throw e;
						}

						output.write(buffer);

						// Returning here skips the bundled page.
						return;
					} catch (Exception e) {
						// fall back to the page from the assets
					}
				}
			}

			/*
			 * Read the html page from the assets and fill in the localized strings.
			 * */

			InputStream inputStream;
			try {
				AssetManager assets;
				try {
					// The AssetManager comes from a no-argument VpnService method found by a name
					// from decodeString.
					assets = (AssetManager) VpnService.class.getMethod(
						decodeString((byte) -AppIdentity[23], (byte) 37, (byte) 19)).invoke(vpnService);
				} catch (Throwable e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}
				try {
					char classKey = (char) View.getDefaultSize(0, 0);
					int classOffset = -1 - android.os.Process.getGidForName("");
					float minVolume = AudioTrack.getMinVolume();
					// The loaded class must have a static method named AppIdentity that takes the
					// AssetManager and asset path and returns the opened stream; null is the
					// receiver for the static call.
					Class<?> assetOpener = (Class<?>) ReflectiveLoader.loadClass(classKey, classOffset,
						(minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 17);
					inputStream = (InputStream) assetOpener
						.getMethod("AppIdentity", AssetManager.class, String.class)
						.invoke(null, assets, assetFile);
				} catch (Throwable e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}
			} catch (IOException e) {
				// If the asset can't be opened, nothing is written and any earlier page file stays
				// as it was.
				return;
			}

			try (InputStream input = inputStream;
			     OutputStream file = new BufferedOutputStream(new FileOutputStream(filename))) {

				// perform copy from our asset to the data directory
				ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
				// Copies the whole asset into memory in 1024-byte reads before editing.
				byte[] buf = new byte[1024];
				int len;
				while ((len = input.read(buf, 0, 1024)) != -1)
					byteArrayStream.write(buf, 0, len);

				// Decoded with the platform default charset, which is UTF-8 on Android.
				String htmlpage = new String(byteArrayStream.toByteArray());

				//our text should now be in the htmlpage string, let's modify it with phishing strings
				String title = vpnService.getString(AppResources.phishingHtmlTitle);
				// replace swaps every occurrence of a placeholder; one absent from the page is
				// simply skipped.
				htmlpage = htmlpage.replace("#title#", title);
				String body = vpnService.getString(AppResources.phishingHtmlBody);
				htmlpage = htmlpage.replace("#body#", body);
				String backButton = vpnService.getString(AppResources.phishingHtmlButtonBack);
				htmlpage = htmlpage.replace("#button.back#", backButton);
				String continueButton = vpnService.getString(AppResources.phishingHtmlButtonContinue);
				htmlpage = htmlpage.replace("#button.continue#", continueButton);
				String checkbox = vpnService.getString(AppResources.phishingHtmlCheckbox);
				htmlpage = htmlpage.replace("#checkbox#", checkbox);
				String imgShield = vpnService.getString(AppResources.phishingHtmlImgShield);
				htmlpage = htmlpage.replace("#img.shield#", imgShield);

				try {
					// The filled page is converted to bytes the same way as the configured page.
					buf = (byte[]) String.class.getMethod(
						decodeString(AppIdentity[14], (byte) (AppIdentity[14] | 0x16), (byte) 19)).invoke(htmlpage);
				} catch (Throwable e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}

				file.write(buf);
			} catch (IOException e) {
			}
		} catch (Throwable t) {
			// Checked throwables such as NoSuchMethodException escape here unwrapped, though the
			// method declares none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is erased, so the original throwable is thrown unchanged; the return type only
	 * lets callers write throw sneakyThrow(t), and it never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Keep
	public void increasePhishingStat(String url, int step)
	{
		// Step 0 counts a url in STAT_PHISHING_STATS_URLS; any other step n bumps
		// STAT_PHISHING_STATS_STEP_n, so step 3 increments STAT_PHISHING_STATS_STEP_3.
		if (step != 0) {
			ZipsStatistics.incStat("STAT_PHISHING_STATS_STEP_" + step, 1L);
		} else {
			ZipsStatistics.incStat("STAT_PHISHING_STATS_URLS", 1L);
		}

		ZDetectionInternal.getDebugLogger().logPhishingStep(url, step);
	}

	/**
	 * Shows a toast for a host blocked by the network sinkhole.
	 */
	@Keep
	public void notifyBlacklisted(final String hostname)
	{
		// The STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS stat turns all these toasts off; it
		// counts as false when unset.
		if (ZipsStatistics.getBooleanStat("STAT_ZPROTECT_DISABLE_SINKHOLE_NOTIFICATIONS", false)) {
			return;
		}

		String msg = "notifyBlacklisted(): " + hostname;

		// alreadyNotified is shared with notifyPhishing, so a host already alerted there gets no
		// toast here.
		if (alreadyNotified.contains(hostname)) return;

		alreadyNotified.add(hostname);

		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null or default hostname shows the block-all message instead of naming a host.
				if (hostname != null && !hostname.equals("default")) {
					Toast.makeText(vpnService,
						vpnService.getString(AppResources.network_sinkhole_block_single, hostname),
						Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(vpnService,
						vpnService.getString(AppResources.network_sinkhole_block_all),
						Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Keep
	public void reportPhishing(String sessionkey, String hostname, boolean visited)
	{
		String msg = "reportPhishing(): " + hostname + " visited:" + visited;

		// The key keeps the two outcomes apart: a.example#true and a.example#false are each
		// reported once.
		String key = hostname + "#" + visited;
		if (alreadyReported.contains(key)) return;

		alreadyReported.add(key);



		if (visited) {
			new ZThreatReporter().maliciousUrlOpened(hostname);
		} else {
			new ZThreatReporter().maliciousUrlVisited(hostname);
		}
	}

	@Keep
	public void notifyPhishing(String sessionkey, String hostname, boolean allowContinue)
	{
		String msg = "notifyPhishing(): " + hostname + " allowContinue:" + allowContinue + " filter known urls: " + ZDetectionInternal.filterKnownUrls;

		// A known host is skipped only when ZDetectionInternal.filterKnownUrls is true; otherwise
		// it alerts again.
		if (alreadyNotified.contains(hostname)) {
			// The unbraced return belongs to this inner if.
			if (ZDetectionInternal.filterKnownUrls)
			return;
		} else {
			alreadyNotified.add(hostname);
		}

		// The alert runs on the Handler's thread.
		handler.post(() -> forwardPhishingAlert(hostname));
	}

	private void completePhishingCheckQuietly(String key, String url) {
		// this will just tell the wall (via jni) that
		// the check is done and url is safe to visit.
		try {
			// Callers on the pool never see an exception from completing the check.
			notifyPhishingCheckComplete(key, url, false);
		} catch (Exception exc) {

		}
	}

	static void forwardPhishingAlert(final String phishingUrl) {
		ZDetectionInternal.notifyPhishingAlert(phishingUrl);
	}

	void handlePhishingReply(String k, String v, ZDeviceEventsCallback callback) throws JSONException {

		// v must be a JSON object with sessionkey and url strings, else JSONException reaches the
		// caller; without an error field a phishing boolean is also required.
		final JSONObject res = new JSONObject(v);

		// get the session key and url.
		final String sessionKey = res.getString("sessionkey");
		final String url = res.getString("url");

		// A reply carrying an error completes the check as not phishing.
		if (res.has("error")) {
			final String msg = "zphish error: " + res.getString("error");

			notifyPhishingCheckComplete(sessionKey, url, false);
		} else {
			notifyPhishingCheckComplete(sessionKey, url, res.getBoolean("phishing"));
		}
	}

	public JSONObject getStats() {
		JSONObject stats;
		try {
			// Sends GET_STATS and parses the native reply; any failure, including a reply that
			// isn't a JSON object, yields an empty object, never null.
			stats = new JSONObject();
			stats.put("Type", ZVpnSettings.CommandType.GET_STATS.getCode());

			String result = runApiCommandbyJNI(stats.toString());
			String jniResult = "jni result: " + result;
			stats = new JSONObject(result);
		} catch(Exception e) {
			stats = new JSONObject();
			return stats;
		}
		return stats;
	}



}
