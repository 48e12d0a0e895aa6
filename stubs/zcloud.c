/*
 * Stand-in for libzcloud, the app's native cloud client and detection engine, which is not available.
 * Natives of com.prinevia.zips.Zcloud, Zips, ZIAPInterface, com.prinevia.zdetection.service.ZVpnApi
 * and com.prinevia.zlog.ZLog.
 * There is no console here: every login is refused (the console is the licence/activation server),
 * events and commands for it are dropped, and nothing it would send (policies, whitelists, TRM,
 * certificates, phishing database) is ever held. Configuration values held natively are product
 * secrets and none is given. The engine only keeps its running flag and the count of scanned apps;
 * the VPN packet path does nothing. ZLog lines at or below the verbose level go to stderr.
 */
#include <jni.h>
#include <stdio.h>

#define REFUSED "Login refused: no activation server"

static int verbose_level = 3;       /* errors and warnings */
static int detection_running;
static long long scanned_apps;

/* com.prinevia.zlog.ZLog */

JNIEXPORT jint JNICALL Java_com_prinevia_zlog_ZLog_getZLogLevel(JNIEnv *env, jclass cls)
{
    return __atomic_load_n(&verbose_level, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_prinevia_zlog_ZLog_logFromJava(JNIEnv *env, jclass cls, jint level, jstring tag,
        jstring message)
{
    const char *t, *m;
    if (level > __atomic_load_n(&verbose_level, __ATOMIC_SEQ_CST))
        return;
    t = (*env)->GetStringUTFChars(env, tag, NULL);
    m = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "%c/%s: %s\n", level >= 2 && level <= 5 ? "EWID"[level - 2] : 'V', t, m);
    (*env)->ReleaseStringUTFChars(env, message, m);
    (*env)->ReleaseStringUTFChars(env, tag, t);
}

/* com.prinevia.zips.Zcloud */

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setVerboseLevel(JNIEnv *env, jclass cls, jint level)
{
    __atomic_store_n(&verbose_level, level, __ATOMIC_SEQ_CST);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_login__Ljava_lang_String_2(JNIEnv *env, jclass cls,
        jstring activation_code)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_login__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env,
        jclass cls, jstring activation_code, jstring email)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithJWT(JNIEnv *env, jclass cls, jstring jwt)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithActivationId(JNIEnv *env, jclass cls, jstring id)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithIam(JNIEnv *env, jclass cls, jstring id,
        jstring email, jstring access_key, jstring secret_key)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithInTune(JNIEnv *env, jclass cls, jstring down_token,
        jstring jwt)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginWithSoftbank(JNIEnv *env, jclass cls,
        jstring scoped_token, jstring down_token, jstring client_id, jstring client_secret)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_loginForGood(JNIEnv *env, jclass cls, jstring id)
{
    return (*env)->NewStringUTF(env, REFUSED);
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zcloud_resetPassword(JNIEnv *env, jclass cls, jstring message)
{
    return -1;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_init2(JNIEnv *env, jclass cls, jstring challenge,
        jstring end_point, jstring os_version)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_init_1context_1no_1safe(JNIEnv *env, jclass cls,
        jstring challenge)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_destroy_1context_1no_1safe(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_init(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_terminate(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_logout(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_clearUserData(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setLocalPath(JNIEnv *env, jclass cls, jstring path)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_sendSync(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zcloud_setCert(JNIEnv *env, jclass cls, jstring cacert)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setTrackingIds(JNIEnv *env, jclass cls, jstring external_id,
        jstring imei)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setApp(JNIEnv *env, jclass cls, jint app_type)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setAgentType(JNIEnv *env, jclass cls, jint agent_type)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setVersion(JNIEnv *env, jclass cls, jstring app_name,
        jstring app_version, jstring android_version, jstring sdk_version)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setTenantId(JNIEnv *env, jclass cls, jstring tenant_id)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setUniqueDeviceId(JNIEnv *env, jclass cls, jstring device_id)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setUniqueMdmId(JNIEnv *env, jclass cls, jstring mdm_id)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setConnectionState(JNIEnv *env, jclass cls, jint type,
        jstring bssid, jstring ssid)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setSyncRate(JNIEnv *env, jclass cls, jint hours)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setCommunicationChannel(JNIEnv *env, jclass cls, jstring fcm_id)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_setSecureCommunicationChannel(JNIEnv *env, jclass cls,
        jstring fingerprint, jstring app_identifier)
{
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zcloud_isCaptivePortal(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_getStringFromSiteInsightDB(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_updatePhishingDB(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jlong JNICALL Java_com_prinevia_zips_Zcloud_getPhishingDBDate(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_getPhishingDBRevisionNumber(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_readCerts(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_prinevia_zips_Zcloud_readPublicKeyHashes(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zcloud_isOSVulnerable(JNIEnv *env, jclass cls, jstring version,
        jstring patch)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyCommand(JNIEnv *env, jclass cls, jbyteArray command)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyEvent(JNIEnv *env, jclass cls, jbyteArray event)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyScreenOff(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_notifyScreenOn(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zcloud_checkDefaultTRM(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_Zcloud_getDefaultTRM(JNIEnv *env, jclass cls)
{
    return NULL;
}

/* com.prinevia.zips.ZIAPInterface */

JNIEXPORT jstring JNICALL Java_com_prinevia_zips_ZIAPInterface_getConfigValueFromNative(JNIEnv *env, jclass cls,
        jstring key)
{
    return NULL;
}

/* com.prinevia.zips.Zips */

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_startDetection(JNIEnv *env, jclass cls)
{
    __atomic_store_n(&detection_running, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_stopDetection(JNIEnv *env, jclass cls)
{
    __atomic_store_n(&detection_running, 0, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isDetectionRunning(JNIEnv *env, jclass cls)
{
    return __atomic_load_n(&detection_running, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_addScannedAppCount(JNIEnv *env, jclass cls, jint count)
{
    __atomic_add_fetch(&scanned_apps, count, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL Java_com_prinevia_zips_Zips_getAppsCounter(JNIEnv *env, jclass cls, jint days)
{
    return __atomic_load_n(&scanned_apps, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlong JNICALL Java_com_prinevia_zips_Zips_getDeviceCounter(JNIEnv *env, jclass cls, jint days)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_prinevia_zips_Zips_getNetworkCounter(JNIEnv *env, jclass cls, jint days)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_checkDeviceIntegrity(JNIEnv *env, jclass cls, jboolean full)
{
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zips_isNetworkWhitelisted(JNIEnv *env, jclass cls, jstring ssid,
        jstring bssid, jint auth_type)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_reportAppTampering(JNIEnv *env, jclass cls, jstring apk_path,
        jstring apk_hash)
{
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zips_runPhishingScan(JNIEnv *env, jclass cls, jstring reason)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_setEntitlements(JNIEnv *env, jclass cls, jstring entitlements)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zips_Zips_setProvisioning(JNIEnv *env, jclass cls, jboolean managed)
{
}

JNIEXPORT jint JNICALL Java_com_prinevia_zips_Zips_isAppTampered(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zips_Zips_shouldCollect(JNIEnv *env, jclass cls, jint flag,
        jint timestamp)
{
    return JNI_FALSE;
}

/* com.prinevia.zdetection.service.ZVpnApi */

JNIEXPORT jstring JNICALL Java_com_prinevia_zdetection_service_ZVpnApi_runApiCommandbyJNI(JNIEnv *env, jobject thiz,
        jstring command)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_prinevia_zdetection_service_ZVpnApi_sendFDbyJNI(JNIEnv *env, jobject thiz, jint fd,
        jstring private_dir, jstring commands, jboolean use_send_packet_api)
{
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdetection_service_ZVpnApi_sendPacketNative(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint offset, jint length)
{
    return JNI_FALSE;
}
