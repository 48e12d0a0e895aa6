/*
 * Holds process-wide license and configuration state in static fields and fills it from three
 * sources: an encrypted bundled asset or its saved copy, a plain JSON file in app storage, and a
 * license key passed in by the host app or kept in shared preferences. Encrypted input has an
 * 8-byte salt at offset 8 and ciphertext from offset 16. It is decrypted with AES-CBC under a key
 * that a BouncyCastle PBE scheme derives from a password and that salt, and the plaintext is read
 * as JSON or as a JWT whose payload is JSON. Every loader ends in parseConfig, which copies JSON
 * fields into the statics that the getters, hasLogin and isFeatureEnabled read. Two static
 * counters are rewritten on almost every call and shared by all methods, so each method's
 * behaviour depends on the calls made before it.
 */
package com.prinevia.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.AppResources;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.utils.DeviceIdHelper;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZIAPInterface;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigController {
  // Control-flow counters; their parity selects between equivalent and trapping branches
  private static int flowCounter = 0;
  /**
   * Not the value seen after class loading: the static initializer replaces it.
   */
  private static int flowState = 1;

  /**
   * Filled from the "user" key and overwritten with null when a config lacks it; hasLogin needs
   * both this and password to be non-empty.
   */
  public static String username;

  public static String password;

  /**
   * Written through setAcceptor, and compared in setLicenseKey against the acceptor statistic
   * recorded earlier to decide whether detection state is reset.
   */
  public static String acceptor;

  /**
   * Stays 0 when a config has no "appid" key.
   */
  public static int appId;

  public static String activationId;

  /**
   * Hex mask text that isFeatureEnabled parses after a leading "0x". It is passed to
   * ZDetectionInternal whenever a license key is accepted.
   */
  public static String entitlements;

  public static String ignoreLoginBefore;

  /**
   * Reported by hasLicense; each failure path in the license setters sets it to false.
   */
  private static boolean licensed;

  /**
   * Holds the flag from the most recent successful two-argument setLicenseKey. The Context
   * overload passes true when the new key differs from the stored one.
   */
  private static boolean force;

  public static String deviceId;

  /**
   * An empty or null value makes getTenantId fall back to a string resource.
   */
  private static String tenantId;

  /**
   * Set only when the decrypted license is a JWT rather than plain JSON. It then holds the
   * caller's license text, not the decrypted token, and is null in every other case.
   */
  public static String licenseJwt;

  public static String mdmId;

  static {
    // (0 ^ 63) + ((0 & 63) << 1) is 63 + 0, so flowState starts at 63, and 63 % 128 leaves it at
    // 63.
    int i = (0 ^ 63) + ((0 & 63) << 1);
    flowState = i % 128;
  }

  /**
   * Stores the key under "license" in the "configuration" preferences. apply() updates the
   * in-memory preferences at once and writes to disk in the background, so getLicenseKey can read
   * the new value straight away.
   */
  private static void saveLicenseKey(Context context, String licenseKey) {
    int i = flowCounter + 67;
    flowState = i % 128;
    int i2 = i % 2 == 0 ? 0 : 1;
    logMessage("saveLicenseKey");
    (i2 != 0 ? context.getSharedPreferences("configuration", 0) : context.getSharedPreferences("configuration", 1)).edit().putString("license", licenseKey).apply();
  }

  /**
   * Prefixes every message with the class name and logs it at info level, then advances
   * flowCounter from flowState.
   */
  private static void logMessage(String message) {
    ZLog.i("ConfigController: " + message);
    int i = flowState + 63;
    flowCounter = i % 128;
    if (i % 2 == 0) {
      return;
    }
    Object[] objArr = null;
    int length = objArr.length;
  }

  /**
   * Copies the whole input to the output in chunks until read returns -1. The buffer size changes
   * only the chunk size, not the bytes written. An Exception during the copy is swallowed after
   * both streams are closed, so the caller cannot tell a partial copy from a full one. Other
   * Throwables are rethrown after closing.
   */
  private static void copyConfigStream(InputStream inputStream, FileOutputStream fileOutputStream) {
    int i = flowState + 36 - 1;
    flowCounter = i % 128;
    int i2 = i % 2 != 0 ? 65 : 47;
    logMessage("saveConfig()");
    try {
      byte[] buffer = i2 != 47 ? new byte[20761] : new byte[4096];
      while (true) {
        int read = inputStream.read(buffer);
        // Each close has its own try, so a failure closing the input still lets the output be
        // closed and flushed.
        if (read == -1) {
          try {
            inputStream.close();
          } catch (Exception e) {
          }
          try {
            fileOutputStream.close();
          } catch (Exception e) {
          }
          break;
        }
        int i3 = flowState + 44 - 1;
        flowCounter = i3 % 128;
        fileOutputStream.write(buffer, 0, read);
        int i4 = flowCounter;
        int i5 = ((i4 | 1) << 1) - (i4 ^ 1);
        flowState = i5 % 128;
      }
    } catch (Exception e) {
      try {
        inputStream.close();
      } catch (Exception e2) {
      }
      try {
        fileOutputStream.close();
        int i6 = flowState + 27;
        flowCounter = i6 % 128;
      } catch (Exception e2) {
      }
    } catch (Throwable t) {
      try {
        inputStream.close();
      } catch (Exception e) {
      }
      try {
        fileOutputStream.close();
      } catch (Exception e) {
      }
      throw t;
    }
    int i7 = flowCounter;
    int i8 = ((i7 | 107) << 1) - (i7 ^ 107);
    flowState = i8 % 128;
    if (i8 % 2 == 0) {
      Object[] objArr = null;
      int length = objArr.length;
    }
  }

  /**
   * Buffers the entire stream in memory and leaves it open; both callers close it themselves. An
   * empty stream gives an empty array, which makes the decrypting caller fail at the salt copy and
   * return false.
   */
  private static byte[] readStreamBytes(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    int i = flowState + 38 - 1;
    flowCounter = i % 128;
    while (true) {
      int read = inputStream.read(buffer);
      if (read < 0) {
        return byteArrayOutputStream.toByteArray();
      }
      int i2 = flowCounter;
      int i3 = ((i2 | 19) << 1) - (i2 ^ 19);
      flowState = i3 % 128;
      byteArrayOutputStream.write(buffer, 0, read);
    }
  }

  /**
   * Logs the value in clear text before storing it, and this includes an empty string when
   * clearing.
   */
  public static void setAcceptor(String value) {
    logMessage("setAcceptor(): " + value);
    acceptor = value;
    int i = flowState;
    int i2 = (i & 113) + (i | 113);
    flowCounter = i2 % 128;
    if (i2 % 2 == 0) {
      return;
    }
    int i3 = 26 / 0;
  }

  /**
   * Copies the known keys from json into the statics; context may be null, as it is when called
   * from parseLicenseKey. Missing string keys become null and a missing appid becomes 0, so a
   * config that omits a field erases the value loaded earlier. If an exception occurs partway
   * through, the fields already assigned keep their new values and the method returns false.
   */
  private static boolean parseConfig(Context context, JSONObject json) {
    int i = flowState;
    int i2 = ((i | 37) << 1) - (i ^ 37);
    flowCounter = i2 % 128;
    logMessage("readConfig()");
    String acceptorValue;
    try {
      username = json.optString("user", null);
      password = json.optString("pass", null);
      acceptorValue = json.optString("acceptor", null);
      // The acceptor is changed only when the key is present and non-empty, so, unlike user and
      // pass, a config without it keeps the previous acceptor.
      if (!TextUtils.isEmpty(acceptorValue)) {
        int i3 = flowState;
        int i4 = ((i3 | 25) << 1) - (i3 ^ 25);
        flowCounter = i4 % 128;
        if (i4 % 2 == 0) {
          setAcceptor(json.optString("acceptor", null));
        } else {
          setAcceptor(json.optString("acceptor", null));
          Object obj = null;
          obj.hashCode();
        }
      }
      appId = json.optInt("appid", 0);
      activationId = json.optString("activation_id", null);
      // The default is the current tenant. For example, with no "tenant_id" in json and tenantId
      // already "t1", getTenantId returns "t1" and it is stored again. With an empty tenantId and
      // a null context, "" is stored.
      setTenantId(json.optString("tenant_id", getTenantId(context)));
      ignoreLoginBefore = json.optString("ignore_login_before", null);
      entitlements = json.optString("entitlements", null);
      logMessage("\tuser=" + username);
      logMessage("\tpass=" + (TextUtils.isEmpty(password) ? password : "****"));
      logMessage("\tacceptor=" + acceptorValue);
      logMessage("\tappid=" + appId);
      logMessage("\tactivationId=" + activationId);
      logMessage("\ttenantId=" + ConfigController.tenantId);
      logMessage("\tignore_login_before=" + ignoreLoginBefore);
    } catch (Exception e) {
      logMessage("Error reading the config file.. ");
      return false;
    }
    int i5 = flowCounter;
    int i6 = (i5 ^ 121) + ((i5 & 121) << 1);
    flowState = i6 % 128;
    if (i6 % 2 == 0) {
      Object obj = null;
      obj.hashCode();
    }
    return true;
  }

  /**
   * Returns the stored tenant if it is non-empty. Otherwise it returns the AppResources.tenant_id
   * string when a context is given, and "" with no context. The resource value is not stored back,
   * so each call with an empty field reads the resource again.
   */
  public static String getTenantId(Context context) {
    int i = flowCounter + 126 - 1;
    flowState = i % 128;
    boolean empty;
    if (i % 2 != 0) {
      empty = TextUtils.isEmpty(tenantId);
    } else {
      empty = TextUtils.isEmpty(tenantId);
      Object obj = null;
      obj.hashCode();
    }
    if (!empty) {
      String value = tenantId;
      int i2 = flowState;
      int i3 = (i2 & 33) + (i2 | 33);
      flowCounter = i3 % 128;
      return value;
    }
    if (context != null) {
      int i4 = flowState + 47;
      flowCounter = i4 % 128;
      if (i4 % 2 == 0) {
        return context.getString(AppResources.tenant_id);
      }
      String string = context.getString(AppResources.tenant_id);
      int i5 = 38 / 0;
      return string;
    }
    int i6 = flowState + 36 - 1;
    flowCounter = i6 % 128;
    if (i6 % 2 == 0) {
      return "";
    }
    int i7 = 56 / 0;
    return "";
  }

  /**
   * Stores the value as given; an empty string or null later makes getTenantId fall back to the
   * resource.
   */
  public static void setTenantId(String value) {
    int i = flowCounter + 17;
    flowState = i % 128;
    tenantId = value;
    if (i % 2 == 0) {
      Object[] objArr = null;
      int length = objArr.length;
    }
    int i2 = flowState;
    int i3 = (i2 & 23) + (i2 | 23);
    flowCounter = i3 % 128;
    if (i3 % 2 == 0) {
      return;
    }
    Object obj = null;
    obj.hashCode();
  }

  /**
   * Decodes the Base64 license, derives a key from the password that ZIAPInterface returns for
   * "ConfigController" and the 8 salt bytes at offset 8 (100 iterations), and decrypts the bytes
   * from offset 16 on. The first decode uses flags 8 (URL_SAFE) or 10 (URL_SAFE plus NO_WRAP),
   * depending on the counter. A retry with flags 0 (DEFAULT) happens only when attempts starts at
   * 0, so starting at 1 allows a single try. The plaintext is read as JSON, or as a JWT whose
   * payload is JSON, and then passed to parseConfig.
   */
  private static boolean parseLicenseKey(byte[] licenseBytes) throws Exception {
    int i = flowCounter + 81;
    flowState = i % 128;
    byte[] decrypted = null;
    int base64Flags;
    int attempts;
    if (i % 2 != 0) {
      base64Flags = 8;
      attempts = 0;
    } else {
      base64Flags = 10;
      attempts = 1;
    }
    // After a failed attempt the license is decoded again with default Base64 flags
    do {
      try {
        String configValue = ZIAPInterface.getConfigValue("ConfigController");
        byte[] decoded = Base64.decode(licenseBytes, base64Flags);
        // This exception, like any other in the try, is caught just below, so it leads to a retry
        // or to the exception after the loop rather than leaving the method directly.
        if (decoded.length < 8) {
          licensed = false;
          throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_TOO_SMALL);
        }
        Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
        byte[] salt = new byte[8];
        System.arraycopy(decoded, 8, salt, 0, 8);
        // Mode 2 is Cipher.DECRYPT_MODE. The first eight bytes of the decoded data are not read or
        // checked.
        instance.init(2, SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC").generateSecret(new PBEKeySpec(configValue.toCharArray(), salt, 100)));
        decrypted = instance.doFinal(decoded, 16, decoded.length - 16);
        int i2 = flowCounter + 13;
        flowState = i2 % 128;
      } catch (Exception e) {
        ZLog.e("parseLicenseKey: exception=" + e.getMessage());
        // A failed attempt switches to the standard alphabet, which accepts '+', '/' and line
        // breaks, for the retry.
        base64Flags = 0;
      }
      attempts++;
      if (decrypted != null) {
        break;
      }
      int i3 = flowState + 37;
      flowCounter = i3 % 128;
    } while (attempts < 2);
    // Exhausting the attempts gives the same error code as a too-short key, whatever the real
    // cause was.
    if (decrypted == null) {
      throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_TOO_SMALL);
    }
    String licenseString = new String(decrypted);
    licenseJwt = null;
    JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(licenseString);
      int i4 = flowCounter;
      int i5 = (i4 & 101) + (i4 | 101);
      flowState = i5 % 128;
    } catch (JSONException e) {
      logMessage("License string is not JSON. Try JWT");
      JwtHelper jwtHelper = new JwtHelper();
      if (!jwtHelper.parseToken(licenseString)) {
        logMessage("parseLicenseKey: invalid JWT.");
        throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_INVALID_JWT);
      }
      jsonObject = new JSONObject(jwtHelper.getPayload());
      // The caller's original license text is kept, not the decrypted token.
      licenseJwt = new String(licenseBytes);
      logMessage("parseLicenseKey: JWT=<" + licenseJwt.length() + " chars>");
    }
    boolean parseConfig = parseConfig(null, jsonObject);
    if (parseConfig) {
      int i6 = flowCounter + 4 - 1;
      flowState = i6 % 128;
      licensed = false;
    } else {
      EntitlementFeature[] features = EntitlementFeature.values();
      int length = features.length;
      for (int i7 = 0; i7 < length; i7++) {
        EntitlementFeature feature = features[i7];
        logMessage("\tisFeatureEnabled(" + feature.name() + "," + feature.getMask() + "): " + isFeatureEnabled(feature));
      }
    }
    return parseConfig;
  }

  /**
   * Returns "" when no key was ever stored. A cleared key is also stored as "".
   */
  public static String getLicenseKey(Context context) {
    int i = flowState;
    int i2 = (i ^ 51) + ((i & 51) << 1);
    flowCounter = i2 % 128;
    String string = context.getSharedPreferences("configuration", 0).getString("license", "");
    int i3 = flowState + 39;
    flowCounter = i3 % 128;
    return string;
  }

  /**
   * Re-applies the stored key at startup without writing to preferences. An empty key returns
   * false without decrypting, and any exception from parsing also gives false. Unlike the Context
   * overload of setLicenseKey, it does not hand entitlements to ZDetectionInternal.
   */
  public static boolean readSavedLicenseKey(Context context) {
    int i = flowCounter;
    int i2 = (i ^ 89) + ((i & 89) << 1);
    flowState = i2 % 128;
    String licenseKey = getLicenseKey(context);
    boolean result = false;
    if (!TextUtils.isEmpty(licenseKey)) {
      int i3 = flowState;
      int i4 = (i3 & 9) + (i3 | 9);
      flowCounter = i4 % 128;
      try {
        result = parseLicenseKey(licenseKey.getBytes());
      } catch (Exception e) {
        int i5 = flowCounter + 90 - 1;
        flowState = i5 % 128;
        return result;
      }
      int i6 = flowCounter + 52 - 1;
      flowState = i6 % 128;
    }
    int i7 = flowCounter + 90 - 1;
    flowState = i7 % 128;
    return result;
  }

  /**
   * A null or empty key clears the auth token, the acceptor and the stored key. Otherwise changed
   * compares the new text with the stored one: stored "abc" and new "abc" give false, and nothing
   * stored gives true. A LicenseException from the two-argument overload is not caught here and
   * reaches the caller, with nothing saved.
   */
  public static boolean setLicenseKey(Context context, byte[] licenseBytes) {
    int i = flowState;
    int i2 = (i ^ 43) + ((i & 43) << 1);
    flowCounter = i2 % 128;
    String newKey = licenseBytes != null ? new String(licenseBytes) : "";
    if (TextUtils.isEmpty(newKey)) {
      int i3 = flowState;
      int i4 = (i3 & 3) + (i3 | 3);
      flowCounter = i4 % 128;
      logMessage("setLicenseKey: new licenseKey is null. Clearing out values");
      DeviceIdHelper.create().clearAuthToken(context);
      ZDetectionInternal.setAcceptor("");
      clearLicenseKey(context);
      return i4 % 2 == 0;
    }
    String licenseKey = getLicenseKey(context);
    boolean changed;
    if (!TextUtils.isEmpty(licenseKey)) {
      int i5 = flowState + 110 - 1;
      flowCounter = i5 % 128;
      changed = licenseKey.compareTo(newKey) != 0;
    } else {
      changed = true;
    }
    boolean accepted = setLicenseKey(licenseBytes, changed);
    if (accepted) {
      logMessage("setLicenseKey: new licenseKey is good.");
      if (changed) {
        logMessage("licenseKey changed - Clearing out values");
        DeviceIdHelper.create().clearAuthToken(context);
        String stat = ZipsStatistics.getStat("STAT_CURRENT_ACCEPTOR");
        logMessage("Prior Acceptor: " + stat);
        logMessage("New Acceptor: " + acceptor);
        // Detection state is reset only when an earlier acceptor was recorded and differs. A
        // first-ever acceptor, with an empty statistic, causes no reset.
        if (!TextUtils.isEmpty(stat)) {
          int i6 = flowCounter + 74 - 1;
          flowState = i6 % 128;
          if (!TextUtils.equals(stat, acceptor)) {
            int i7 = flowState + 63;
            flowCounter = i7 % 128;
            logMessage("Acceptor changed - Clearing out values");
            ZDetectionInternal.reset();
            int i8 = flowCounter;
            int i9 = (i8 & 77) + (i8 | 77);
            flowState = i9 % 128;
          }
        }
      }
      // The key is saved only after it was accepted, so a rejected key leaves the previously
      // stored one in place.
      saveLicenseKey(context, newKey);
      EntitlementFeature[] features = EntitlementFeature.values();
      int length = features.length;
      int i10 = flowCounter + 101;
      flowState = i10 % 128;
      for (int i11 = 0; i11 < length; i11++) {
        EntitlementFeature feature = features[i11];
        logMessage("\tisFeatureEnabled(" + feature.name() + "," + feature.getMask() + "): " + isFeatureEnabled(feature));
      }
      ZDetectionInternal.setEntitlements(entitlements);
    }
    return accepted;
  }

  /**
   * Each exception from parsing is replaced by a LicenseException. Its code is
   * LICENSE_DECRYPT_ERROR for an IllegalArgumentException and LICENSE_KEY_NO_JSON for anything
   * else, so the code that parseLicenseKey chose is not passed on. force is updated only when
   * parsing returns normally.
   */
  public static boolean setLicenseKey(byte[] licenseBytes, boolean forceValue) throws IllegalArgumentException {
    int i = flowState + 66 - 1;
    flowCounter = i % 128;
    boolean result;
    try {
      if (i % 2 == 0) {
        result = parseLicenseKey(licenseBytes);
        ZDetectionInternal.setEntitlements(entitlements);
        licensed = true;
      } else {
        result = parseLicenseKey(licenseBytes);
        ZDetectionInternal.setEntitlements(entitlements);
        licensed = false;
      }
      force = forceValue;
    } catch (IllegalArgumentException e) {
      licensed = false;
      logMessage("Error reading config file");
      throw new LicenseException(LicenseException.ErrorCode.LICENSE_DECRYPT_ERROR);
    } catch (Exception e) {
      licensed = false;
      throw new LicenseException(LicenseException.ErrorCode.LICENSE_KEY_NO_JSON);
    }
    int i2 = flowCounter + 34 - 1;
    flowState = i2 % 128;
    int i3 = flowCounter + 39;
    flowState = i3 % 128;
    return result;
  }

  /**
   * Looks up the feature's mask and delegates to the BigInteger overload.
   */
  public static boolean isFeatureEnabled(EntitlementFeature entitlementFeature) {
    int i = flowState + 101;
    flowCounter = i % 128;
    boolean featureEnabled = isFeatureEnabled(entitlementFeature.getMask());
    if (i % 2 != 0) {
      int i2 = 95 / 0;
    }
    int i3 = flowState;
    int i4 = (i3 ^ 67) + ((i3 & 67) << 1);
    flowCounter = i4 % 128;
    return featureEnabled;
  }

  /**
   * Needs entitlements to begin with "0x" and reads the rest as hexadecimal; null or no prefix
   * gives false. A zero intersection always gives false. For example, "0x5" against mask 2 gives 5
   * & 2 = 0. A string shorter than the compared prefix, or non-hex digits after it, throws a
   * runtime exception to the caller.
   */
  public static boolean isFeatureEnabled(BigInteger bigInteger) {
    int i = flowCounter;
    int i2 = ((i | 3) << 1) - (i ^ 3);
    flowState = i2 % 128;
    String value = entitlements;
    if (value != null) {
      int i3 = flowState + 2 - 1;
      flowCounter = i3 % 128;
      if (i3 % 2 != 0 ? value.substring(1, 4).compareTo("0x") == 0 : value.substring(0, 2).compareTo("0x") == 0) {
        BigInteger enabledMask = new BigInteger(entitlements.substring(2, entitlements.length()), 16);
        String masks = enabledMask.toString(16) + ", " + bigInteger.toString(16);
        logMessage("isFeatureEnabled: " + masks);
        boolean enabled;
        if (enabledMask.and(bigInteger).compareTo(BigInteger.ZERO) == 0) {
          enabled = false;
        } else {
          int i4 = flowCounter + 106 - 1;
          flowState = i4 % 128;
          enabled = i4 % 2 != 0;
          int i5 = flowState + 121;
          flowCounter = i5 % 128;
        }
        int i6 = flowState;
        int i7 = (i6 ^ 33) + ((i6 & 33) << 1);
        flowCounter = i7 % 128;
        if (i7 % 2 != 0) {
          Object obj = null;
          obj.hashCode();
        }
        return enabled;
      }
    }
    return false;
  }

  /**
   * Returns the flag stored by the last successful two-argument setLicenseKey, and false before
   * any such call.
   */
  public static boolean isForce() {
    int i = flowCounter;
    int i2 = (i ^ 95) + ((i & 95) << 1);
    flowState = i2 % 128;
    boolean value = force;
    if (i2 % 2 == 0) {
      Object[] objArr = null;
      int length = objArr.length;
    }
    int i3 = flowState + 67;
    flowCounter = i3 % 128;
    if (i3 % 2 != 0) {
      Object obj = null;
      obj.hashCode();
    }
    return value;
  }

  /**
   * Accepts an unencrypted JWT directly; Version.IS_RELEASE_VER rejects it with an exception. A
   * parsable token whose payload fills the config is saved as the license key. A token that fails
   * to parse clears the acceptor, the credentials and the stored key. A payload that fails
   * parseConfig leaves everything stored as it was and returns false.
   */
  public static boolean setGenericBase64JWT(Context context, String token) throws Exception {
    int i = flowState + 3;
    flowCounter = i % 128;
    boolean releaseVersion;
    if (i % 2 == 0) {
      releaseVersion = Version.IS_RELEASE_VER;
    } else {
      releaseVersion = Version.IS_RELEASE_VER;
      int i2 = 97 / 0;
    }
    if (releaseVersion) {
      throw new Exception("Not supported on Release builds.");
    }
    JwtHelper jwtHelper = new JwtHelper();
    if (jwtHelper.parseToken(token)) {
      logMessage("setGenericBase64JWT: jwt is used=" + jwtHelper.getPayload());
      if (parseConfig(context, jwtHelper.getPayloadJson())) {
        int i3 = flowState + 88 - 1;
        flowCounter = i3 % 128;
        saveLicenseKey(context, token);
        if (i3 % 2 != 0) {
          licensed = false;
          return false;
        }
        licensed = true;
        return true;
      }
    } else {
      setAcceptor("");
      username = "";
      password = "";
      saveLicenseKey(context, "");
    }
    int i4 = flowState + 74 - 1;
    flowCounter = i4 % 128;
    int i5 = flowCounter;
    int i6 = ((i5 | 77) << 1) - (i5 ^ 77);
    flowState = i6 % 128;
    return false;
  }

  /**
   * Reads the flag as last set by the license setters or clearLicenseKey; it is false before any
   * of them runs.
   */
  public static boolean hasLicense() {
    int i = flowState;
    int i2 = (i ^ 105) + ((i & 105) << 1);
    flowCounter = i2 % 128;
    boolean value = licensed;
    int i3 = flowCounter + 99;
    flowState = i3 % 128;
    return value;
  }

  /**
   * Resets licensed, the tenant (so getTenantId falls back to the resource), the acceptor, the
   * stored key and licenseJwt. Credentials, activationId and entitlements are left as they are, so
   * hasLogin and isFeatureEnabled can still return true afterwards.
   */
  public static void clearLicenseKey(Context context) {
    int i = flowCounter;
    int i2 = ((i | 51) << 1) - (i ^ 51);
    flowState = i2 % 128;
    logMessage("clearLicenseKey()");
    licensed = false;
    tenantId = "";
    setAcceptor("");
    saveLicenseKey(context, "");
    licenseJwt = null;
    int i3 = flowCounter;
    int i4 = (i3 ^ 107) + ((i3 & 107) << 1);
    flowState = i4 % 128;
    if (i4 % 2 == 0) {
      Object obj = null;
      obj.hashCode();
    }
  }

  public static String getLicenseJWT() {
    int i = flowCounter;
    int i2 = (i & 79) + (i | 79);
    flowState = i2 % 128;
    String value = licenseJwt;
    if (i2 % 2 == 0) {
      Object obj = null;
      obj.hashCode();
    }
    return value;
  }

  /**
   * True when username and password are both non-empty, or when activationId is non-null, even an
   * empty string. For example, user "u" with pass "" and no activation_id gives false.
   */
  public static boolean hasLogin() {
    int i = flowCounter;
    int i2 = (i & 95) + (i | 95);
    flowState = i2 % 128;
    boolean hasCredentials = false;
    if (!TextUtils.isEmpty(username)) {
      int i3 = flowCounter + 125;
      flowState = i3 % 128;
      boolean empty = TextUtils.isEmpty(password);
      if (i3 % 2 == 0) {
        int i4 = 1 / 0;
      }
      hasCredentials = !empty;
    }
    if (!hasCredentials && activationId == null) {
      return false;
    }
    int i5 = flowState;
    int i6 = (i5 & 21) + (i5 | 21);
    flowCounter = i6 % 128;
    return true;
  }

  /**
   * Tries, in order, the encrypted bundled asset zdetection/config.json, its saved copy
   * zdetection_config.json, and a plain config.json in the app's files directory. It stops at the
   * first that parses. A successfully read asset is copied to the files directory so later runs
   * can still load it if the asset is gone.
   */
  public static void initConfig(Context context) {
    logMessage("initConfig()");
    boolean didReadConfig = false;
    try {
      boolean readAsset = false;
      // If listing the asset folder throws, the outer catch sends control to the file-based
      // fallbacks.
      if (Arrays.asList(context.getAssets().list("zdetection")).contains("config.json")) {
        int i = flowCounter;
        int i2 = (i & 31) + (i | 31);
        flowState = i2 % 128;
        readAsset = readEncryptedConfig2(context, context.getAssets().open("zdetection/config.json"));
        if (i2 % 2 == 0) {
          Object obj = null;
          obj.hashCode();
        }
      }
      if (readAsset) {
        int i3 = flowState;
        int i4 = (i3 & 103) + (i3 | 103);
        flowCounter = i4 % 128;
        didReadConfig = true;
        // A failed copy still counts the bundled config as read
        try {
          InputStream assetStream = context.getAssets().open("zdetection/config.json");
          FileOutputStream fileStream = context.openFileOutput("zdetection_config.json", i4 % 2 != 0 ? 1 : 0);
          copyConfigStream(assetStream, fileStream);
          int i5 = flowState;
          int i6 = (i5 ^ 15) + ((i5 & 15) << 1);
          flowCounter = i6 % 128;
          int i7 = flowCounter;
          int i8 = (i7 ^ 11) + ((i7 & 11) << 1);
          flowState = i8 % 128;
        } catch (Exception e) {
        }
      } else {
        int i9 = flowCounter;
        int i10 = (i9 ^ 11) + ((i9 & 11) << 1);
        flowState = i10 % 128;
      }
    } catch (Exception e) {
      didReadConfig = false;
    }
    logMessage("\tdidReadConfig=" + didReadConfig);
    // Reached when the asset is absent, cannot be decrypted or parsed, or listing it threw.
    if (!didReadConfig) {
      int i11 = flowCounter + 47;
      flowState = i11 % 128;
      try {
        File fileStreamPath = context.getFileStreamPath("zdetection_config.json");
        boolean exists = fileStreamPath.exists();
        if (i11 % 2 == 0) {
          Object[] objArr = null;
          int length = objArr.length;
        }
        // The short-circuit opens the saved copy only when it exists; readEncryptedConfig2 closes
        // the stream on every path.
        if (exists && readEncryptedConfig2(context, new FileInputStream(fileStreamPath))) {
          int i12 = flowState + 7;
          flowCounter = i12 % 128;
          didReadConfig = true;
        } else {
          File configPath = context.getFileStreamPath("config.json");
          // Read as plain JSON with no decryption.
          if (configPath.exists() && readConfigStream(context, new FileInputStream(configPath))) {
            int i13 = flowCounter + 7;
            flowState = i13 % 128;
            didReadConfig = true;
          }
        }
      } catch (Exception e) {
        return;
      }
    }
    try {
      ZLog.i("Config file", "didReadConfig", "" + didReadConfig);
    } catch (Exception e) {
      return;
    }
    int i14 = flowCounter;
    int i15 = ((i14 | 99) << 1) - (i14 ^ 99);
    flowState = i15 % 128;
  }

  /**
   * Uses the same salt and ciphertext layout as a license key, but takes raw bytes with no Base64
   * step and a fixed password. It returns parseConfig's result, false on any exception, and closes
   * the stream on every path.
   */
  private static boolean readEncryptedConfig2(Context context, InputStream inputStream) {
    logMessage("readEncryptedConfig()");
    boolean result;
    try {
      byte[] encrypted = readStreamBytes(inputStream);
      Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
      byte[] salt = new byte[8];
      System.arraycopy(encrypted, 8, salt, 0, 8);
      instance.init(2, SecretKeyFactory.getInstance("PBEWITHMD5AND256BITAES-CBC-OPENSSL", "BC").generateSecret(new PBEKeySpec("Vchw7zQgMwKBS40q".toCharArray(), salt, 100)));
      byte[] decrypted = instance.doFinal(encrypted, 16, encrypted.length - 16);
      result = parseConfig(context, new JSONObject(new String(decrypted)));
    } catch (Exception e) {
      try {
        inputStream.close();
      } catch (Exception e2) {
      }
      int i = flowState + 55;
      flowCounter = i % 128;
      return false;
    } catch (Throwable t) {
      try {
        inputStream.close();
      } catch (Exception e) {
      }
      throw t;
    }
    try {
      inputStream.close();
    } catch (Exception e) {
    }
    int i2 = flowCounter + 65;
    flowState = i2 % 128;
    return result;
  }

  /**
   * Reads the whole stream as text in the platform's default charset and parses it as JSON. It
   * closes the stream on every path and returns false when reading or parsing throws.
   */
  private static boolean readConfigStream(Context context, InputStream inputStream) {
    logMessage("readConfig(InputStream)");
    boolean result;
    try {
      result = parseConfig(context, new JSONObject(new String(readStreamBytes(inputStream))));
    } catch (Exception e) {
      try {
        inputStream.close();
      } catch (Exception e2) {
      }
      int i = flowCounter;
      int i2 = (i & 73) + (i | 73);
      flowState = i2 % 128;
      if (i2 % 2 != 0) {
        return false;
      }
      Object obj = null;
      obj.hashCode();
      return false;
    } catch (Throwable t) {
      try {
        inputStream.close();
      } catch (Exception e) {
      }
      throw t;
    }
    try {
      inputStream.close();
    } catch (Exception e) {
    }
    int i3 = flowState;
    int i4 = (i3 & 41) + (i3 | 41);
    flowCounter = i4 % 128;
    return result;
  }

  /**
   * Logs and stores the value as given, with no checks.
   */
  public static void setMdmId(String value) {
    logMessage("setMdmId: " + value);
    mdmId = value;
    int i = flowCounter;
    int i2 = ((i | 45) << 1) - (i ^ 45);
    flowState = i2 % 128;
  }

  /**
   * Returns whatever the last setAcceptor stored: null before any config, "" after clearing.
   */
  public static String getAcceptor() {
    int i = flowState + 109;
    flowCounter = i % 128;
    String value = acceptor;
    if (i % 2 != 0) {
      Object obj = null;
      obj.hashCode();
    }
    int i2 = flowCounter;
    int i3 = ((i2 | 23) << 1) - (i2 ^ 23);
    flowState = i3 % 128;
    return value;
  }

  /**
   * Logs and stores the value as given, overwriting the previous id.
   */
  public static void setDeviceId(String value) {
    logMessage("setDeviceId: " + value);
    deviceId = value;
    int i = flowState;
    int i2 = ((i | 61) << 1) - (i ^ 61);
    flowCounter = i2 % 128;
    if (i2 % 2 != 0) {
      int i3 = 58 / 0;
    }
  }
}
