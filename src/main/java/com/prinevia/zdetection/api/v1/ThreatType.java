/*
 * Maps integer threat codes to shared ThreatType instances, working like an enum that can still
 * accept codes it does not declare. Each public constant wraps one code, and the static
 * initializer registers every constant in a code-keyed map. getThreatType serves lookups from that
 * map and creates and caches an instance for any code it has not seen. values() takes a snapshot
 * of the map. The display text and the category come from the threat response manager in
 * ZDetectionInternal, keyed by the instance's code. Every method also advances two static
 * counters, but no returned value is derived from them.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a type of threat.
 */
public class ThreatType {

    // Counters driving the injected control-flow checks
    private static int flowCounter;
    /**
     * flowCounter starts at the default 0 and flowState at 1, but the static initializer
     * overwrites flowState before any method can run. Each update takes a non-negative value, adds
     * a positive constant and reduces it modulo 128, so both counters stay between 0 and 127.
     */
    private static int flowState = 1;

    /**
     * Registry of every known instance keyed by its code. It holds the predefined constants and
     * any instance that getThreatType creates later. It is declared ahead of the static block that
     * fills it because static initializers run in textual order. After class initialization it is
     * read and written only inside the two synchronized static methods.
     */
    private static final Map<Integer, ThreatType> InternalThreatTypes = new HashMap<>();

    /**
     * The integer code this instance stands for. The constructor sets it and nothing reassigns it.
     * It is the key the manager uses for localized text and the category.
     */
    private int value;

    //Threat types definitions

    public static final ThreatType TCP_SCAN                                                     = new ThreatType(0);
    public static final ThreatType UDP_SCAN                                                     = new ThreatType(1);
    public static final ThreatType IP_SCAN                                                      = new ThreatType(2);
    public static final ThreatType ARP_SCAN                                                     = new ThreatType(3);
    public static final ThreatType ARP_MITM                                                     = new ThreatType(4);
    public static final ThreatType SYN_SCAN                                                     = new ThreatType(5);
    public static final ThreatType EMAIL_SUSPECTED                                              = new ThreatType(6);
    public static final ThreatType FILE_SUSPECTED                                               = new ThreatType(7);

    public static final ThreatType UNKNOWN                                                      = new ThreatType(8);
    public static final ThreatType MALICIOUS_WEBSITE                                            = new ThreatType(9);
    public static final ThreatType ABNORMAL_PROCESS_ACTIVITY                                    = new ThreatType(10);
    public static final ThreatType ICMP_REDIR_MITM                                              = new ThreatType(11);
    public static final ThreatType RUNNING_AS_ROOT                                              = new ThreatType(12);
    public static final ThreatType APK_SUSPECTED                                                = new ThreatType(13);
    public static final ThreatType SSL_STRIP                                                    = new ThreatType(14);
    public static final ThreatType PROXY_CHANGE                                                 = new ThreatType(15);
    public static final ThreatType GATEWAY_CHANGE                                               = new ThreatType(16);
    public static final ThreatType DNS_CHANGE                                                   = new ThreatType(17);
    public static final ThreatType TCP_SCAN6                                                    = new ThreatType(18);
    public static final ThreatType UDP_SCAN6                                                    = new ThreatType(19);
    public static final ThreatType IP_SCAN6                                                     = new ThreatType(20);
    public static final ThreatType ACCESS_POINT_CHANGE                                          = new ThreatType(21);
    public static final ThreatType SUSPICIOUS_SMS                                               = new ThreatType(22);
    public static final ThreatType FILES_SYSTEM_CHANGED                                         = new ThreatType(23);
    public static final ThreatType UNTRUSTED_PROFILE                                            = new ThreatType(24);
    public static final ThreatType UNKNOWN_SOURCES_ON                                           = new ThreatType(25);
    public static final ThreatType SUSPICIOUS_CELLULAR_TOWER_CHANGE                             = new ThreatType(26);
    public static final ThreatType TRAFFIC_TAMPERING                                            = new ThreatType(27);
    public static final ThreatType BENEVOLENT_PENTESTING_APP                                    = new ThreatType(28);
    public static final ThreatType SMS_CONFIG_CHANGED                                           = new ThreatType(29);
    public static final ThreatType ROGUE_CELLULAR_TOWER_MITM                                    = new ThreatType(30);

    /**
     * DORMANT takes code 100 even though it sits between 30 and 31 in the listing. Codes run 0
     * through 100, then 103 and 104. Nothing is declared for 101 or 102, so those codes reach the
     * lazy path in getThreatType.
     */
    public static final ThreatType DORMANT                                                      = new ThreatType(100);
    public static final ThreatType APPLICATION_CLOSED_BY_USER                                   = new ThreatType(31);
    public static final ThreatType STAGEFRIGHT_ANOMALY                                          = new ThreatType(32);
    public static final ThreatType MEDIASERVER_ANOMALY                                          = new ThreatType(33);
    public static final ThreatType STAGEFRIGHT_EXPLOIT                                          = new ThreatType(34);
    public static final ThreatType SSL_MITM                                                     = new ThreatType(35);
    public static final ThreatType NETWORK_HANDOFF                                              = new ThreatType(36);
    public static final ThreatType SYSTEM_TAMPERING                                             = new ThreatType(37);
    public static final ThreatType ROGUE_ACCESS_POINT                                           = new ThreatType(38);
    public static final ThreatType DEVICE_ROOTED                                                = new ThreatType(39);
    public static final ThreatType STAGEFRIGHT_VULNERABLE                                       = new ThreatType(40);
    public static final ThreatType VULNERABILITY_MITIGATION                                     = new ThreatType(41);
    public static final ThreatType SUSPICIOUS_IPA                                               = new ThreatType(42);
    public static final ThreatType DAEMON_ANOMALY                                               = new ThreatType(43);
    public static final ThreatType USB_DEBUGGING_ON                                             = new ThreatType(44);
    public static final ThreatType SUSPICIOUS_PROFILE                                           = new ThreatType(45);
    public static final ThreatType UNCLASSIFIED_CERTIFICATE                                     = new ThreatType(46);
    public static final ThreatType DEVELOPER_OPTIONS_ON                                         = new ThreatType(47);
    public static final ThreatType INTERNAL_NETWORK_ACCESS                                      = new ThreatType(48);
    public static final ThreatType ENCRYPTION_NOT_ENABLED                                       = new ThreatType(49);
    public static final ThreatType PASSCODE_NOT_ENABLED                                         = new ThreatType(50);
    public static final ThreatType ANDROID_NOT_UPDATED                                          = new ThreatType(51);
    public static final ThreatType IOS_NOT_UPDATED                                              = new ThreatType(52);
    public static final ThreatType WINDOWS_NOT_UPDATED                                          = new ThreatType(53);
    public static final ThreatType KERNEL_ANOMALY                                               = new ThreatType(54);
    public static final ThreatType TEST_THREAT_ROGUE_SSL                                        = new ThreatType(55);
    public static final ThreatType TEST_THREAT_ROGUE_NETWORK                                    = new ThreatType(56);
    public static final ThreatType TEST_THREAT_DEVICE_COMPROMISED                               = new ThreatType(57);
    public static final ThreatType TEST_THREAT_MALICIOUS_APP                                    = new ThreatType(58);
    public static final ThreatType DYNAMIC_LIBRARY_INJECTION                                    = new ThreatType(59);
    public static final ThreatType COGITO_APK_DETECTION                                         = new ThreatType(60);
    public static final ThreatType SELINUX_DISABLED                                             = new ThreatType(61);
    public static final ThreatType SUSPICIOUS_ROOT_PROCESS                                      = new ThreatType(62);
    public static final ThreatType SUSPICIOUS_NETWORK_CONNECTION                                = new ThreatType(63);
    public static final ThreatType FINGERPRINT_MISMATCH                                         = new ThreatType(64);
    public static final ThreatType ROGUE_ACCESS_POINT_NEARBY                                    = new ThreatType(65);
    public static final ThreatType UNSECURED_WIFI_NETWORK                                       = new ThreatType(66);
    public static final ThreatType CAPTIVE_PORTAL                                               = new ThreatType(67);
    public static final ThreatType TRACEROUTE_MITM                                              = new ThreatType(68);
    public static final ThreatType BLUEBORNE_VULNERABLE                                         = new ThreatType(69);
    public static final ThreatType ANDROID_COMPATIBILITY_TESTING                                = new ThreatType(70);
    public static final ThreatType ANDROID_BASIC_INTEGRITY                                      = new ThreatType(71);
    public static final ThreatType MALICIOUS_WEBSITE_OPENED                                     = new ThreatType(72);
    public static final ThreatType ACCESSED_BLOCKED_DOMAIN                                      = new ThreatType(73);
    public static final ThreatType DEVICE_SERVICE_COMPROMISED                                   = new ThreatType(74);
    public static final ThreatType APP_TAMPERING                                                = new ThreatType(75);
    public static final ThreatType SIDELOADED_APP                                               = new ThreatType(76);
    public static final ThreatType TLS_DOWNGRADE                                                = new ThreatType(77);
    public static final ThreatType ZIPS_NOT_RUNNING_ON_CONTAINER                                = new ThreatType(78);
    public static final ThreatType DANGERZONE_CONNECTED                                         = new ThreatType(79);
    public static final ThreatType DANGERZONE_NEARBY                                            = new ThreatType(80);
    public static final ThreatType DYNAMIC_CODE_LOADING                                         = new ThreatType(81);
    public static final ThreatType SILENT_APP_INSTALLATION                                      = new ThreatType(82);
    public static final ThreatType SUSPICIOUS_FILE                                              = new ThreatType(83);
    public static final ThreatType GOOGLE_PLAY_PROTECT_DISABLED                                 = new ThreatType(84);
    public static final ThreatType ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED                       = new ThreatType(85);
    public static final ThreatType OVER_THE_AIR_UPDATES_DISABLED                                = new ThreatType(86);
    public static final ThreatType ALWAYS_ON_VPN_APP_SET                                        = new ThreatType(87);
    public static final ThreatType VULNERABLE_NON_UPGRADEABLE_IOS_VERSION                       = new ThreatType(88);
    public static final ThreatType VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION                   = new ThreatType(89);
    public static final ThreatType DYNAMIC_CODE_LOADING_NATIVE                                  = new ThreatType(90);
    public static final ThreatType DYNAMIC_CODE_LOADING_JAVA                                    = new ThreatType(91);
    public static final ThreatType FILE_TYPE_MISMATCH                                           = new ThreatType(92);
    public static final ThreatType OUT_OF_COMPLIANCE_APP                                        = new ThreatType(93);
    public static final ThreatType WIFI_SYNC_ENABLED                                            = new ThreatType(94);
    public static final ThreatType DEVICE_ADMIN_ENABLED_APP                                     = new ThreatType(95);
    public static final ThreatType ACCESSIBILITY_ENABLED_APP                                    = new ThreatType(96);
    public static final ThreatType LOCAL_VPN_DISABLED_BY_USER                                   = new ThreatType(97);
    public static final ThreatType DYNAMIC_THREAT                                               = new ThreatType(98);
    public static final ThreatType SUSPICIOUS_ANDROID_SERVICE                                   = new ThreatType(99);
    public static final ThreatType DEBUG_ENABLED_APK                                            = new ThreatType(103);
    public static final ThreatType DEVICE_EMULATOR                                              = new ThreatType(104);

    static {
        // Each key must equal the code given to the matching constant. A mismatch would make
        // getThreatType return an instance whose getValue differs from the code it was looked up
        // by. Code 8 registers UNKNOWN like any other code, so it is not a fallback for unknown
        // codes.
        InternalThreatTypes.put(0, TCP_SCAN);
        InternalThreatTypes.put(1,UDP_SCAN);
        InternalThreatTypes.put(2,IP_SCAN);
        InternalThreatTypes.put(3,ARP_SCAN);
        InternalThreatTypes.put(4,ARP_MITM);
        InternalThreatTypes.put(5,SYN_SCAN);
        InternalThreatTypes.put(6,EMAIL_SUSPECTED);
        InternalThreatTypes.put(7,FILE_SUSPECTED);

        InternalThreatTypes.put(8,UNKNOWN);
        InternalThreatTypes.put(9,MALICIOUS_WEBSITE);
        InternalThreatTypes.put(10,ABNORMAL_PROCESS_ACTIVITY);
        InternalThreatTypes.put(11,ICMP_REDIR_MITM);
        InternalThreatTypes.put(12,RUNNING_AS_ROOT);
        InternalThreatTypes.put(13,APK_SUSPECTED);
        InternalThreatTypes.put(14,SSL_STRIP);
        InternalThreatTypes.put(15,PROXY_CHANGE);
        InternalThreatTypes.put(16,GATEWAY_CHANGE);
        InternalThreatTypes.put(17,DNS_CHANGE);
        InternalThreatTypes.put(18,TCP_SCAN6);
        InternalThreatTypes.put(19,UDP_SCAN6);
        InternalThreatTypes.put(20,IP_SCAN6);
        InternalThreatTypes.put(21,ACCESS_POINT_CHANGE);
        InternalThreatTypes.put(22,SUSPICIOUS_SMS);
        InternalThreatTypes.put(23,FILES_SYSTEM_CHANGED);
        InternalThreatTypes.put(24,UNTRUSTED_PROFILE);
        InternalThreatTypes.put(25,UNKNOWN_SOURCES_ON);
        InternalThreatTypes.put(26,SUSPICIOUS_CELLULAR_TOWER_CHANGE);
        InternalThreatTypes.put(27,TRAFFIC_TAMPERING);
        InternalThreatTypes.put(28,BENEVOLENT_PENTESTING_APP);
        InternalThreatTypes.put(29,SMS_CONFIG_CHANGED);
        InternalThreatTypes.put(30,ROGUE_CELLULAR_TOWER_MITM);

        // DORMANT is registered out of numeric order like its declaration. Order does not matter
        // because HashMap keys by value, and every key here is distinct.
        InternalThreatTypes.put(100,DORMANT);
        InternalThreatTypes.put(31,APPLICATION_CLOSED_BY_USER);
        InternalThreatTypes.put(32,STAGEFRIGHT_ANOMALY);
        InternalThreatTypes.put(33,MEDIASERVER_ANOMALY);
        InternalThreatTypes.put(34,STAGEFRIGHT_EXPLOIT);
        InternalThreatTypes.put(35,SSL_MITM);
        InternalThreatTypes.put(36,NETWORK_HANDOFF);
        InternalThreatTypes.put(37,SYSTEM_TAMPERING);
        InternalThreatTypes.put(38,ROGUE_ACCESS_POINT);
        InternalThreatTypes.put(39,DEVICE_ROOTED);
        InternalThreatTypes.put(40,STAGEFRIGHT_VULNERABLE);
        InternalThreatTypes.put(41,VULNERABILITY_MITIGATION);
        InternalThreatTypes.put(42,SUSPICIOUS_IPA);
        InternalThreatTypes.put(43,DAEMON_ANOMALY);
        InternalThreatTypes.put(44,USB_DEBUGGING_ON);
        InternalThreatTypes.put(45,SUSPICIOUS_PROFILE);
        InternalThreatTypes.put(46,UNCLASSIFIED_CERTIFICATE);
        InternalThreatTypes.put(47,DEVELOPER_OPTIONS_ON);
        InternalThreatTypes.put(48,INTERNAL_NETWORK_ACCESS);
        InternalThreatTypes.put(49,ENCRYPTION_NOT_ENABLED);
        InternalThreatTypes.put(50,PASSCODE_NOT_ENABLED);
        InternalThreatTypes.put(51,ANDROID_NOT_UPDATED);
        InternalThreatTypes.put(52,IOS_NOT_UPDATED);
        InternalThreatTypes.put(53,WINDOWS_NOT_UPDATED);

        InternalThreatTypes.put(54,KERNEL_ANOMALY);
        InternalThreatTypes.put(55,TEST_THREAT_ROGUE_SSL);
        InternalThreatTypes.put(56,TEST_THREAT_ROGUE_NETWORK);
        InternalThreatTypes.put(57,TEST_THREAT_DEVICE_COMPROMISED);
        InternalThreatTypes.put(58,TEST_THREAT_MALICIOUS_APP);
        InternalThreatTypes.put(59,DYNAMIC_LIBRARY_INJECTION);
        InternalThreatTypes.put(60,COGITO_APK_DETECTION);
        InternalThreatTypes.put(61,SELINUX_DISABLED);
        InternalThreatTypes.put(62,SUSPICIOUS_ROOT_PROCESS);
        InternalThreatTypes.put(63,SUSPICIOUS_NETWORK_CONNECTION);
        InternalThreatTypes.put(64,FINGERPRINT_MISMATCH);

        InternalThreatTypes.put(65,ROGUE_ACCESS_POINT_NEARBY);
        InternalThreatTypes.put(66,UNSECURED_WIFI_NETWORK);
        InternalThreatTypes.put(67,CAPTIVE_PORTAL);
        InternalThreatTypes.put(68,TRACEROUTE_MITM);
        InternalThreatTypes.put(69,BLUEBORNE_VULNERABLE);
        InternalThreatTypes.put(70,ANDROID_COMPATIBILITY_TESTING);
        InternalThreatTypes.put(71,ANDROID_BASIC_INTEGRITY);
        InternalThreatTypes.put(72,MALICIOUS_WEBSITE_OPENED);
        InternalThreatTypes.put(73,ACCESSED_BLOCKED_DOMAIN);
        InternalThreatTypes.put(74,DEVICE_SERVICE_COMPROMISED);

        InternalThreatTypes.put(75,APP_TAMPERING);
        InternalThreatTypes.put(76,SIDELOADED_APP);
        InternalThreatTypes.put(77, TLS_DOWNGRADE);
        InternalThreatTypes.put(78, ZIPS_NOT_RUNNING_ON_CONTAINER );
        InternalThreatTypes.put(79, DANGERZONE_CONNECTED);
        InternalThreatTypes.put(80, DANGERZONE_NEARBY);
        InternalThreatTypes.put(81, DYNAMIC_CODE_LOADING);
        InternalThreatTypes.put(82, SILENT_APP_INSTALLATION);

        InternalThreatTypes.put(83, SUSPICIOUS_FILE);
        InternalThreatTypes.put(84, GOOGLE_PLAY_PROTECT_DISABLED);
        InternalThreatTypes.put(85, ANDROID_DEBUG_BRIDGE_APPS_NOT_VERIFIED);
        InternalThreatTypes.put(86, OVER_THE_AIR_UPDATES_DISABLED);
        InternalThreatTypes.put(87, ALWAYS_ON_VPN_APP_SET);
        InternalThreatTypes.put(88, VULNERABLE_NON_UPGRADEABLE_IOS_VERSION);
        InternalThreatTypes.put(89, VULNERABLE_NON_UPGRADEABLE_ANDROID_VERSION);
        InternalThreatTypes.put(90, DYNAMIC_CODE_LOADING_NATIVE);
        InternalThreatTypes.put(91, DYNAMIC_CODE_LOADING_JAVA);
        InternalThreatTypes.put(92, FILE_TYPE_MISMATCH);
        InternalThreatTypes.put(93, OUT_OF_COMPLIANCE_APP);
        InternalThreatTypes.put(94, WIFI_SYNC_ENABLED);
        InternalThreatTypes.put(95, DEVICE_ADMIN_ENABLED_APP);
        InternalThreatTypes.put(96, ACCESSIBILITY_ENABLED_APP);
        InternalThreatTypes.put(97, LOCAL_VPN_DISABLED_BY_USER);
        InternalThreatTypes.put(98, DYNAMIC_THREAT);
        InternalThreatTypes.put(99, SUSPICIOUS_ANDROID_SERVICE);
        InternalThreatTypes.put(103, DEBUG_ENABLED_APK);
        InternalThreatTypes.put(104, DEVICE_EMULATOR);

        // ((p | 75) << 1) - (p ^ 75) equals p + 75, since (p | k) + (p & k) = p + k and (p ^ k) =
        // (p | k) - (p & k). At class initialization flowCounter is still 0, so q is 75, flowState
        // becomes 75, and q % 2 is 1.
        int p = flowCounter;
        int q = ((p | 75) << 1) - (p ^ 75);
        flowState = q % 128;
        if (q % 2 == 0) {
            ((ThreatType) null).hashCode();
        }
    }

    /**
     * Private, so the constants and getThreatType are the only places an instance is made. This
     * keeps one instance per code that passes through the registry, which lets callers compare
     * those instances with ==.
     */
    private ThreatType(int value) {
        this.value = value;
    }

    /**
     * Looks up a code and returns the cached instance, creating and registering one if the code is
     * new. It never returns null, and it accepts any int, including negative or undeclared codes.
     * Synchronizing on the class stops two threads from both missing the lookup and each storing
     * its own instance.
     */
    public static synchronized ThreatType getThreatType(int type){
        int p = flowCounter;
        // (p ^ 47) + ((p & 47) << 1) is p + 47, because the xor gives the sum without carries and
        // the shifted and gives the carries. For example, with p = 0, q is 47 and flowState
        // becomes 47.
        int q = (p ^ 47) + ((p & 47) << 1);
        flowState = q % 128;
        ThreatType threatType;
        if (q % 2 == 0) {
            // Both arms of the parity test do the same map lookup, so the instance found does not
            // depend on the counter.
            threatType = InternalThreatTypes.get(type);
            int unused = 17 / 0;
        } else {
            threatType = InternalThreatTypes.get(type);
        }
        // For a code with no entry, such as 101, a new instance holding 101 is stored. The next
        // getThreatType(101) returns that same object, and values() includes it from then on. Each
        // distinct new code grows the map by one entry, and entries are never removed.
        if (threatType == null) {
            threatType = new ThreatType(type);
            InternalThreatTypes.put(type, threatType);
        }
        int p2 = flowCounter;
        // Same carry-add form as above, giving p2 + 5. The result only updates flowState and does
        // not change the returned instance.
        int q2 = (p2 ^ 5) + ((p2 & 5) << 1);
        flowState = q2 % 128;
        if (q2 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return threatType;
    }

    /**
     * Writes an informational log line through ZLog.i, prefixed with "ThreatType: " to mark its
     * source.
     */
    private static void info(String s) {
        ZLog.i("ThreatType: " + s);
        // Advances flowState to (flowCounter + 39) mod 128. An odd sum returns straight after
        // logging.
        int p = flowCounter + 39;
        flowState = p % 128;
        if ((p % 2) != 0) {
            return;
        }
        ((ThreatType) null).hashCode();
    }

    /**
     * This does not return the constant's identifier the way an enum's name() would. It returns
     * the localized text from getLocalizedString with a null Context, so the result is whatever
     * the manager gives for this code without a context.
     */
    public String name() {
        int p = flowState;
        // (p ^ 91) + ((p & 91) << 1) is p + 91. With flowState at 75 this gives 166, and
        // flowCounter becomes 38.
        int q = (p ^ 91) + ((p & 91) << 1);
        flowCounter = q % 128;
        String localizedString = getLocalizedString(null);
        int h = flowState + 51;
        flowCounter = h % 128;
        return localizedString;
    }

    /**
     * Returns every registered instance: the constants plus any created by getThreatType so far.
     * The order follows HashMap iteration, not code order. Synchronizing with getThreatType keeps
     * the map from changing during the copy. toArray fills a new array, so changing the result
     * leaves the registry untouched.
     */
    public static synchronized ThreatType[] values() {
        int p = flowState;
        // ((p | 63) << 1) - (p ^ 63) is p + 63 and only updates flowCounter. The snapshot below
        // does not depend on it.
        int h = ((p | 63) << 1) - (p ^ 63);
        flowCounter = h % 128;
        Collection<ThreatType> values = InternalThreatTypes.values();
        ThreatType[] threatTypes = values.toArray(new ThreatType[0]);
        int p2 = flowState;
        // (p2 & 25) + (p2 | 25) is another way to write p2 + 25, because the and and the or
        // together count every set bit of both operands.
        flowCounter = ((p2 & 25) + (p2 | 25)) % 128;
        return threatTypes;
    }

    /**
     * Returns the code given at construction. For a constant it matches the key it was registered
     * under in the static block.
     */
    public int getValue(){
        int p = flowState;
        // (p ^ 105) + ((p & 105) << 1) is p + 105. For example, flowState 75 gives 180, so
        // flowCounter becomes 52.
        int q = (p ^ 105) + ((p & 105) << 1);
        flowCounter = q % 128;
        int v = value;
        int p2 = flowState;
        // The same form gives p2 + 37. The parity test that follows picks a path, but each path
        // returns the same v read above.
        int q2 = (p2 ^ 37) + ((p2 & 37) << 1);
        flowCounter = q2 % 128;
        if (q2 % 2 == 0) {
            return v;
        }
        ((ThreatType) null).hashCode();
        return v;
    }

    /**
     * Delegates to the threat response manager from ZDetectionInternal, passing the caller's
     * Context and this instance's code. Any instance, including one created lazily for an
     * undeclared code, is resolved the same way, by its number.
     */
    public String getLocalizedString(Context context){
        int p = flowState;
        // The carry-add form gives p + 29, and only flowCounter is updated.
        int q = (p ^ 29) + ((p & 29) << 1);
        flowCounter = q % 128;
        String localizedString = ZDetectionInternal.getThreatResponseManager().getLocalizedString(context, value);
        int p2 = flowCounter;
        // ((p2 | 81) << 1) - (p2 ^ 81) is p2 + 81, reduced to 0 through 127 for flowState. The
        // localized string was fetched before this and is returned unchanged.
        flowState = (((p2 | 81) << 1) - (p2 ^ 81)) % 128;
        return localizedString;
    }

    /**
     * Asks the same manager for the category of this instance's code, so the category is decided
     * by the manager's data for that number and not by anything stored here.
     */
    public ThreatCategory getThreatCategory(){
        int p = flowCounter;
        // p + 98 - 1 is p + 97. With flowCounter at 0 this sets flowState to 97.
        int q = p + 98 - 1;
        flowState = q % 128;
        ThreatCategory category = ZDetectionInternal.getThreatResponseManager().getThreatCategory(value);
        // Adds 57 to flowState and stores the result modulo 128 in flowCounter. The category
        // returned is the one fetched above.
        int p2 = flowState + 57;
        flowCounter = p2 % 128;
        return category;
    }
}
