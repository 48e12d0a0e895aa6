package com.prinevia.zdetection;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.prinevia.zlog.ZLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts lookups of network names, link addresses and settings for per-network alert suppression
 * and trust, all through static methods.
 */
public class WifiHelper {

    /**
     * Written by HostNameResolver threads and read by callers, hence a concurrent map. Keys are
     * MAC addresses. An empty value means a lookup finished without a usable name, and such an
     * entry is never retried.
     */
    static Map<String, String> hostNameCache = new ConcurrentHashMap<>();


    /**
     * Returns "00:00" when the service is missing or the lookup throws. That value does not end in
     * "00:00:00:00", so getCurrentBSSID passes it through unchanged.
     */
    private static String readBssid(final Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return "00:00";
            }
            return wifi.getConnectionInfo().getBSSID();
        } catch (Exception e) {
            return "00:00";
        }
    }

    /**
     * Queries the netbios name of a host by sending a name service request over UDP.
     */
    static String queryNetbiosName(String peerIp) throws SocketException, UnknownHostException {
        String netbiosName = null;
        // port 137 = netbios names service
        int udpPort = 137;
        byte[] receiveData = new byte[128];
        // This request is sent byte for byte on every attempt.
        byte[] sendData = { //
                (byte) 0x82, (byte) 0x28, 0x0, 0x0, 0x0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, //
                (byte) 0x20, (byte) 0x43, (byte) 0x4B, (byte) 0x41, (byte) 0x41, (byte) 0x41, //
                (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, //
                (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, //
                (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, //
                (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x41, //
                (byte) 0x41, (byte) 0x41, (byte) 0x41, (byte) 0x0, (byte) 0x0, //
                (byte) 0x21, (byte) 0x0, (byte) 0x1};

        InetAddress dstIp = InetAddress.getByName(peerIp);
        DatagramSocket s = new DatagramSocket();
        // Three attempts at 200 ms each, so an unreachable host blocks the caller for about 600
        // ms.
        s.setSoTimeout(2 * 100); // 200 ms timeout

        try {
            DatagramPacket recv = new DatagramPacket(receiveData, receiveData.length, dstIp, udpPort);
            DatagramPacket send = new DatagramPacket(sendData, sendData.length, dstIp, udpPort);

            // A timeout and any other I/O error both move on to the next attempt, so a failing
            // host uses up all three.
            for (int i = 0; i < 3; i++) {
                try {
                    s.send(send);
                    s.receive(recv);

                    byte[] datum = recv.getData();
                    if (datum != null) {
                        if (recv.getLength() >= 74) {
                            // The name is taken from fixed offsets of the reply: 16 characters
                            // from index 57 up to 73, with padding spaces trimmed.
                            netbiosName = new String(datum, "ASCII").substring(57, 73).trim();
                            break;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // no answer yet, try again
                } catch (IOException e) {
                    String message = "Exception resolving netbios for " + peerIp;
                }
            }
        } finally {
            // Closed even if send or receive throws, so each query holds one socket only for its
            // own duration.
            s.close();
        }

        // Stays null when none of the three attempts yields a reply.
        return netbiosName;
    }


    /**
     * Returns the connection state from the connectivityManager
     *
     * @param context application context
     * @return 0 if wifi or ethernet is connected, 1 if mobile is connected, 2 otherwise
     */
    public static int getConnectionStateType(final Context context) {
        final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final android.net.NetworkInfo wifiManager = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final android.net.NetworkInfo ethernetManager = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        final android.net.NetworkInfo mobileNWInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // The order sets priority: a connected wifi or ethernet network wins over a connected
        // mobile one. Each type may be absent on a device, so a null NetworkInfo simply falls
        // through.
        if (wifiManager != null) {
            if (wifiManager.isConnected()) {
                return 0;
            }
        }
        if (ethernetManager != null) {
            if (ethernetManager.isConnected()) {
                return 0;
            }
        }
        if (mobileNWInfo != null) {
            if (mobileNWInfo.isConnected()) {
                return 1;
            }
        }
        return 2;
    }


    /**
     * Gets the BSSID of the wifi access point to which the dot device is connected to.
     *
     * @param context the current application's context
     * @return the BSSID as a string
     */
    public static String getCurrentBSSID(final Context context) {
        try {
            String bssid = readBssid(context);

            // Null or empty is returned as is, so callers may still get null here.
            if (TextUtils.isEmpty(bssid)) {
                return bssid;
            }

            // Only a BSSID whose last four groups are all zero is rewritten.
            if (bssid.endsWith("00:00:00:00")) {
                bssid = convertToSafeBSSID(bssid, getCurrentGateway(context));
            }
            return bssid;
        } catch (Exception e) {
            return "00:00";
        }
    }

    /**
     * converts a bssid string in this format "00:00:00:00" to a safe string.
     *
     * @param bssid         the bssid to be safe.
     * @param currentSubnet the ip of gateway.
     * @return bssid with a non 00:00:00:00 format.
     */
    public static String convertToSafeBSSID(String bssid, String currentSubnet) {
        // Returns the input unchanged when it is empty, does not end in four zero groups, or when
        // there is no gateway; getCurrentGateway yields "" on failure.
        if ((TextUtils.isEmpty(bssid) || !bssid.endsWith("00:00:00:00")) || TextUtils.isEmpty(currentSubnet)) {
            return bssid;
        }

        try {
            // TextUtils.split takes a regular expression, hence the bracketed separators; a bare
            // "." would match every character.
            String[] bssidArr = TextUtils.split(bssid, "[:]");
            String[] currentSubnetArr = TextUtils.split(currentSubnet, "[.]");
            // At least five BSSID groups keep index length - 4 valid and leave one leading group
            // untouched. The gateway must have four octets.
            if ((bssidArr.length <= 4) || (currentSubnetArr.length < 4)) {
                return bssid;
            }

            boolean foundOne = false;

            // replace the trailing "00" parts with the matching gateway octets
            int i = 1;
            while (i <= 4) {
                if (bssidArr[bssidArr.length - i].equals("00")) {
                    bssidArr[bssidArr.length - i] = String.format("%02x", Integer.parseInt(currentSubnetArr[currentSubnetArr.length - i]));
                    foundOne = true;
                }
                i++;
            }

            if (!foundOne) {
                return bssid;
            }

            return TextUtils.join(":", bssidArr);
        } catch (Exception e) {
            ZLog.i("getSafeBSSID: exception occurred=" + e.getMessage());
        }
        return bssid;
    }


    /**
     * Gets the encryption of the current wifi network.
     *
     * @param context the current application's context
     * @return the encryption of the current network
     */
    public static String getCurrentEncryption(final Context context) {
        try {
            // The BSSID is matched against the scan results by exact string. A BSSID rewritten by
            // convertToSafeBSSID, or one missing from the last scan, gives "Unknown".
            if (isWifiEnabledAndConnected(context)) {
                String currentBSSID = getCurrentBSSID(context);
                WifiManager wifi = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifi == null) {
                    return "Unknown";
                } else {
                    List<ScanResult> results = wifi.getScanResults();
                    if (results != null) {
                        for (ScanResult wifiNet : results) {
                            if (currentBSSID.equals(wifiNet.BSSID)) {
                                return wifiNet.capabilities;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore this error since this value is not mandatory
        }
        return "Unknown";
    }

    /**
     * Gets the frequency of the wlan the dot device's is connected to.
     *
     * @param context the current application's context
     * @return the frequency associated to the wifi network in MHz or -1 if the dot device is not connected
     */
    public static int getCurrentWifiFrequency(final Context context) {
        if (isWifiEnabledAndConnected(context)) {
            // WifiInfo.getFrequency exists only from API 21. Older devices always get -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
                    return wifi.getConnectionInfo().getFrequency();
                } catch (Exception e) {
                    // ignore this error since this value is not mandatory
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Gets the SSID of the wifi network the dot device is currently connected to
     *
     * @param context the current application's context
     * @return the SSID of the wifi network or an empty string if the dot device is not connected to a wifi.
     */
    public static String getCurrentSSID(final Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);

            if (wifi != null) {
                String ssid = wifi.getConnectionInfo().getSSID();
                if (TextUtils.isEmpty(ssid)) {
                    return getFallbackSsid(context);
                }
                // The match ignores case, so any SSID containing "unknown", including the
                // platform's placeholder for a hidden SSID, goes to the fallback.
                if (ssid.toLowerCase().contains("unknown")) {
                    return getFallbackSsid(context);
                }

                // Removes every double quote, including any that are part of the network name
                // itself.
                ssid = ssid.replace("\"", "");

                logMessage("\tssid: " + ssid);
                return ssid;
            }
        } catch (Exception e) {
            // ignore this error since this value is not mandatory
        }

        return "";
    }

    /**
     * Always returns "", so every fallback path of getCurrentSSID returns an empty string.
     */
    private static String getFallbackSsid(Context context) {
        return "";
    }

    /**
     * Gets the gateway(ip) of the wifi network to which the dot device is connected to.
     *
     * @param context the current application's context
     * @return the gateway of the wifi network or an empty string if the dot device is not connected to wifi
     */
    public static String getCurrentGateway(final Context context) {
        try {
            final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null)
            // get the router ip address
            {
                return intToIp(wifiManager.getDhcpInfo().gateway);
            }
        } catch (Exception e) {
            // ignore this error since this value is not mandatory
        }
        return "";
    }


    /**
     * Gets the subnet mask of the current network.
     *
     * @param context the current application's context
     * @return the subnet mask or an empty string if it can't be determined
     */
    public static String getCurrentSubnet(final Context context) {
        try {

            // Before API 23 the netmask comes from the wifi DHCP lease. From API 23 it comes from
            // the active network, which may be mobile rather than wifi.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                // get the netmask of the dhcp lease
                {
                    String netmask = intToIp(wifiManager.getDhcpInfo().netmask);
                    return netmask;
                }
            }
            else
            {
                final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null)
                {
                    LinkProperties properties = connManager.getLinkProperties(connManager.getActiveNetwork());
                    if (properties == null) {
                        return "";
                    }

                    // The first IPv4 address with a non-zero prefix decides the result. IPv6
                    // addresses are skipped by their 16-byte length.
                    for (LinkAddress address : properties.getLinkAddresses())
                    {
                        if (address.getAddress().getAddress().length == 4)//IPv4
                        {
                            int prefixLength = address.getPrefixLength();
                            if (prefixLength != 0)
                            {
                                // Shift binds looser than subtraction, so this is -1L << (32 -
                                // prefixLength). A long keeps each masked octet positive after the
                                // right shift. For example, prefix 24 shifts by 8 and gives
                                // 255.255.255.0.
                                long netmask = (long)-1 << 32 - prefixLength;
                                long ff = (long)0xFF;
                                return String.format("%d.%d.%d.%d",
                                        (netmask & ff<<24) >> 24,
                                        (netmask & ff<<16) >> 16,
                                        (netmask & ff<<8 ) >> 8,
                                        (netmask & ff) >> 0);
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // ignore this error since this value is not mandatory
        }
        return "";
    }

    /**
     * converts an integer format to a string representation of an ip
     *
     * @param ip the ip to be represented
     * @return converts the ip to string
     */
    public static String intToIp(final int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }


    /**
     * Checks if there is an established connection to a wifi network.  This method doesn't guarantee that a packet can
     * be send.
     *
     * @param context the application's context
     * @return true if there is an established connection to a wifi network or false otherwise.
     */
    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo;

        // Only the active network counts, so wifi that is connected but not the default network
        // reports false.
        activeNetworkInfo = connMgr.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }

        if (!activeNetworkInfo.isConnected()) {
            return false;
        }

        int type = activeNetworkInfo.getType();

        if (type == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        return false;
    }

    /**
     * Check if the wifi is enabled (but this doesn't make it connected)
     *
     * @param context the application's context
     * @return true the wifi is enabled or false wifi is not enabled.
     */
    public static boolean isWifiEnabled(final Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifi.isWifiEnabled();

        return enabled;
    }

    /**
     * Check if the wifi is enabled, and if the wiffi is connected but it doesn't guarantees to have an established
     * connection to the access point.
     *
     * @param context the application's context
     * @return true if the wifi is enabled and the dot device is connected or false otherwise
     */
    public static boolean isWifiEnabledAndConnected(final Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            if (wifi.isWifiEnabled()) {
                WifiInfo info = wifi.getConnectionInfo();

                if (info == null) {
                    return false;
                }
                // A network id of -1 means there is no association with a configured network.
                if (info.getNetworkId() == -1) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    private static void logMessage(String message) {
        ZLog.i("WifiHelper: " + message);
    }

    public static String getOwnIP(final Context context) {
        final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return intToIp(wifiManager.getConnectionInfo().getIpAddress());
        }
        return "";
    }

    public static String getHostName(final String ipAddress, final String macAddress) {
        if (ipAddress == null || macAddress == null) {
            return "";
        }


        // The first call for a MAC returns "" and starts a resolver thread. Until that thread
        // stores an entry, every further call for the same MAC starts another thread.
        if (!hostNameCache.containsKey(macAddress)) {
            // resolve in the background, the result is cached for later calls
            (new HostNameResolver(ipAddress, macAddress)).start();
            return "";
        }
        return hostNameCache.get(macAddress);
    }

    /**
     * Both keys live in the same preferences file, and each holds a JSON object that maps an essid
     * to true.
     */
    private static final String SUPPRESSED_NETWORKS_PREFERENCES_KEY = "suppressed";
    private static final String TRUSTED_NETWORKS_PREFERENCES_KEY = "trusted";

    private static final String NETWORKS_SHARED_PREFS_NAME = "networks";

    /**
     * Gets whether a network is set to suppress alerts, default is false
     *
     * @param context application context
     * @param essid unique essid of the network
     * @return is set to suppress alerts
     */
    public static boolean getNetworkSuppressedAlerts(final Context context, final String essid) {
        final String preferencesStringDefaultValue = "{}";
        final String networksString = context.
                getSharedPreferences(NETWORKS_SHARED_PREFS_NAME, Context.MODE_PRIVATE).
                getString(SUPPRESSED_NETWORKS_PREFERENCES_KEY, preferencesStringDefaultValue);
        boolean suppressedNetwork;
        try {
            JSONObject networks = new JSONObject(networksString);
            logMessage(networks.toString());
            // A missing key, or stored text that is not valid JSON, throws JSONException and is
            // read as false.
            suppressedNetwork = networks.getBoolean(essid);
            logMessage("getNetworkSuppressedAlerts(" + essid + "): " + suppressedNetwork);
        } catch (JSONException e) {
            suppressedNetwork = false;
            logMessage("getNetworkSuppressedAlerts(" + essid + "): false");
            logMessage("\tJSONException: " + e);
        }

        return suppressedNetwork;
    }

    /**
     * Gets whether a network is set to trusted, default is false
     *
     * @param context application context
     * @param essid unique essid of the network
     * @return is network set to trusted
     */
    public static boolean getNetworkTrusted(final Context context, final String essid) {
        final String preferencesStringDefaultValue = "{}";
        final String networksString = context.
                getSharedPreferences(NETWORKS_SHARED_PREFS_NAME, Context.MODE_PRIVATE).
                getString(TRUSTED_NETWORKS_PREFERENCES_KEY, preferencesStringDefaultValue);
        boolean trustedNetwork;
        try {
            JSONObject networks = new JSONObject(networksString);
            logMessage(networks.toString());
            trustedNetwork = networks.getBoolean(essid);
            logMessage("getNetworkTrusted(" + essid + "): " + trustedNetwork);
        } catch (JSONException e) {
            trustedNetwork = false;
            logMessage("getNetworkTrusted(" + essid + "): false");
            logMessage("\tJSONException: " + e);
        }
        return trustedNetwork;
    }

    /**
     * set a network to be suppressed
     *
     * @param context application context
     * @param essid unique essid of the network
     * @param suppressed should the network be set to suppressed
     */
    public static void setNetworkSuppressAlerts(final Context context, final String essid, final boolean suppressed) {
        logMessage("setNetworkSuppressAlerts(" + essid + "): " + suppressed);
        final String preferencesStringDefaultValue = "{}";
        SharedPreferences prefs = context.getSharedPreferences(NETWORKS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        final String networksString = prefs.getString(SUPPRESSED_NETWORKS_PREFERENCES_KEY, preferencesStringDefaultValue);
        try {
            JSONObject networks = new JSONObject(networksString);
            // Clearing removes the key instead of storing false. The getters treat an absent key
            // as false, so both forms read the same.
            if (suppressed == false) {
                if (networks.has(essid)) {
                    networks.remove(essid);
                }
            } else {
                networks.put(essid, true);
            }

            logMessage(networks.toString());
            // The read-modify-write is not guarded. Two concurrent setters can each start from the
            // same stored text, and the later write drops the other's change.
            prefs.edit().putString(SUPPRESSED_NETWORKS_PREFERENCES_KEY, networks.toString()).apply();
        } catch (JSONException e) {
            logMessage("\tJSONException: " + e);
        }
    }

    /**
     * set a network to be trusted
     *
     * @param context application context
     * @param essid unique essid of the network
     * @param trusted should the network be set to trusted
     */
    public static void setNetworkTrusted(final Context context, final String essid, final boolean trusted) {
        logMessage("setNetworkTrusted(" + essid + "): " + trusted);
        final String preferencesStringDefaultValue = "{}";
        SharedPreferences prefs = context.getSharedPreferences(NETWORKS_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        final String networksString = prefs.getString(TRUSTED_NETWORKS_PREFERENCES_KEY, preferencesStringDefaultValue);
        try {
            JSONObject networks = new JSONObject(networksString);
            if (trusted == false) {
                if (networks.has(essid)) {
                    networks.remove(essid);
                }
            } else {
                networks.put(essid, true);
            }

            logMessage(networks.toString());
            prefs.edit().putString(TRUSTED_NETWORKS_PREFERENCES_KEY, networks.toString()).apply();
        } catch (JSONException e) {
            logMessage("\tJSONException: " + e);
        }
    }
}
