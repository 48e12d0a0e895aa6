/*
 * Stand-in for libdd-sdk-lib, the app's native dynamic-detection engine, which is not available.
 * It holds the device-event bus behind com.prinevia.zdeviceevents.ZDeviceEvents and the rule-function
 * registry behind com.prinevia.zdd.ZDD, and decompresses bzip2 payloads with libbz2.
 * The rule engine downloads no rules (rule URLs, watch rules and mitigation watchers are ignored), so
 * it runs none: a run-rule request is answered with the error "No rules loaded". While a rules
 * controller exists it answers "com.prinevia.dd.evaluateFunction" requests {"id": N, "cmds": [...]}
 * by running registered function N through ZDD.evaluateJavaFunction, the way rules call functions.
 */
#include <jni.h>
#include <bzlib.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define RUN_RULE "com.prinevia.dd.runRule"
#define EVALUATE_FUNCTION "com.prinevia.dd.evaluateFunction"

/* A listener of the engine itself: gets the payload, returns the reply or NULL. */
typedef jstring (*engine_listener)(JNIEnv *env, jstring payload);

struct listener {
    jlong id;
    char *topic;            /* NULL: every topic */
    jobject java;           /* global ref to a DeviceEventListener, NULL for an engine listener */
    engine_listener engine;
    struct listener *next;
};

struct function {
    jint id;
    jint priority;
    jobject runnable;       /* global ref to a JsonRunnable */
    struct function *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct listener *listeners;
static jlong next_listener_id = 1;
static jobject bus;         /* the registered ZDeviceEvents */
static struct function *functions;
static jclass zdd_class;
static jmethodID evaluate_method;
static int controllers;
static jlong engine_listener_ids[2];

static jlong add_listener(const char *topic, jobject java, engine_listener engine)
{
    struct listener *l = calloc(1, sizeof *l);
    l->topic = topic ? strdup(topic) : NULL;
    l->java = java;
    l->engine = engine;
    pthread_mutex_lock(&lock);
    l->id = next_listener_id++;
    l->next = listeners;
    listeners = l;
    pthread_mutex_unlock(&lock);
    return l->id;
}

static jboolean remove_listener(JNIEnv *env, jlong id)
{
    struct listener **p, *l = NULL;
    pthread_mutex_lock(&lock);
    for (p = &listeners; *p; p = &(*p)->next) {
        if ((*p)->id == id) {
            l = *p;
            *p = l->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!l)
        return JNI_FALSE;
    if (l->java)
        (*env)->DeleteGlobalRef(env, l->java);
    free(l->topic);
    free(l);
    return JNI_TRUE;
}

/*
 * Hands the payload to every listener of the topic, each through ZDeviceEvents.submitToJava, and
 * each reply that is not null to the callback. Returns whether a listener got the event, or with a
 * callback whether a reply reached it.
 */
static jboolean deliver(JNIEnv *env, jobject events, jstring topic, jstring payload, jobject callback)
{
    jclass events_class = (*env)->GetObjectClass(env, events);
    jmethodID submit = (*env)->GetMethodID(env, events_class, "submitToJava",
            "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jmethodID on_callback = NULL;
    const char *name = (*env)->GetStringUTFChars(env, topic, NULL);
    struct listener *l;
    jobject *targets = NULL;
    engine_listener *engines = NULL;
    int count = 0, i;
    jboolean replied = JNI_FALSE;

    if (callback)
        on_callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "onCallback",
                "(Ljava/lang/String;)V");
    pthread_mutex_lock(&lock);
    for (l = listeners; l; l = l->next)
        count += !l->topic || !strcmp(l->topic, name);
    targets = calloc(count + 1, sizeof *targets);
    engines = calloc(count + 1, sizeof *engines);
    (*env)->EnsureLocalCapacity(env, count + 8);
    count = 0;
    for (l = listeners; l; l = l->next) {
        if (l->topic && strcmp(l->topic, name))
            continue;
        targets[count] = l->java ? (*env)->NewLocalRef(env, l->java) : NULL;
        engines[count++] = l->engine;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, topic, name);

    for (i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        jstring reply = targets[i] ? (*env)->CallObjectMethod(env, events, submit, targets[i], topic, payload)
                                   : engines[i](env, payload);
        if (reply && callback && !(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, callback, on_callback, reply);
            replied = JNI_TRUE;
        }
        if (reply)
            (*env)->DeleteLocalRef(env, reply);
    }
    for (i = 0; i < count; i++)
        if (targets[i])
            (*env)->DeleteLocalRef(env, targets[i]);
    free(targets);
    free(engines);
    return callback ? replied : count > 0;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_registerJava(JNIEnv *env, jobject thiz)
{
    jobject old;
    pthread_mutex_lock(&lock);
    old = bus;
    bus = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_deregisterJava(JNIEnv *env, jobject thiz)
{
    jobject old = NULL;
    pthread_mutex_lock(&lock);
    if (bus && (*env)->IsSameObject(env, bus, thiz)) {
        old = bus;
        bus = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (!old)
        return JNI_FALSE;
    (*env)->DeleteGlobalRef(env, old);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_submitFromJava(JNIEnv *env, jobject thiz,
        jstring topic, jstring payload)
{
    return deliver(env, thiz, topic, payload, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_submitFromJavaForResponse(JNIEnv *env,
        jobject thiz, jstring topic, jstring payload, jobject callback)
{
    return deliver(env, thiz, topic, payload, callback);
}

JNIEXPORT jlong JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_registerListenerJava(JNIEnv *env, jobject thiz,
        jstring topic, jobject listener)
{
    const char *name = topic ? (*env)->GetStringUTFChars(env, topic, NULL) : NULL;
    jlong id = add_listener(name, (*env)->NewGlobalRef(env, listener), NULL);
    if (name)
        (*env)->ReleaseStringUTFChars(env, topic, name);
    return id;
}

JNIEXPORT jboolean JNICALL Java_com_prinevia_zdeviceevents_ZDeviceEvents_deregisterListenerJava(JNIEnv *env,
        jobject thiz, jlong id)
{
    return remove_listener(env, id);
}

JNIEXPORT jbyteArray JNICALL Java_com_prinevia_zdd_ZDD_bzip2Decompress(JNIEnv *env, jclass cls, jbyteArray raw)
{
    bz_stream stream;
    jsize length = (*env)->GetArrayLength(env, raw);
    jbyte *in = (*env)->GetByteArrayElements(env, raw, NULL);
    size_t capacity = (size_t) length * 4 + 1024;
    char *out = malloc(capacity);
    jbyteArray result = NULL;
    int ret;

    memset(&stream, 0, sizeof stream);
    ret = BZ2_bzDecompressInit(&stream, 0, 0);
    stream.next_in = (char *) in;
    stream.avail_in = length;
    stream.next_out = out;
    stream.avail_out = capacity;
    while (ret == BZ_OK) {
        if (stream.avail_out == 0) {
            size_t used = capacity;
            capacity *= 2;
            out = realloc(out, capacity);
            stream.next_out = out + used;
            stream.avail_out = capacity - used;
        }
        ret = BZ2_bzDecompress(&stream);
        if (ret == BZ_OK && stream.avail_in == 0 && stream.avail_out > 0)
            ret = BZ_UNEXPECTED_EOF;
    }
    if (ret == BZ_STREAM_END) {
        size_t size = capacity - stream.avail_out;
        result = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
    } else {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "bzip2 data cannot be decompressed");
    }
    BZ2_bzDecompressEnd(&stream);
    free(out);
    (*env)->ReleaseByteArrayElements(env, raw, in, JNI_ABORT);
    return result;
}

/* Keeps one function per id; a registration replaces the held one unless that has a higher priority. */
JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeRegisterFunc(JNIEnv *env, jclass cls, jint id, jobject runnable,
        jint priority)
{
    struct function *f;
    jobject old = NULL;
    pthread_mutex_lock(&lock);
    if (!zdd_class) {
        zdd_class = (*env)->NewGlobalRef(env, cls);
        evaluate_method = (*env)->GetStaticMethodID(env, cls, "evaluateJavaFunction",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    }
    for (f = functions; f && f->id != id; f = f->next)
        ;
    if (!f) {
        f = calloc(1, sizeof *f);
        f->id = id;
        f->priority = priority;
        f->next = functions;
        functions = f;
    }
    if (!f->runnable || priority >= f->priority) {
        old = f->runnable;
        f->runnable = (*env)->NewGlobalRef(env, runnable);
        f->priority = priority;
    }
    pthread_mutex_unlock(&lock);
    if (old)
        (*env)->DeleteGlobalRef(env, old);
}

static jstring run_rule(JNIEnv *env, jstring payload)
{
    return (*env)->NewStringUTF(env, "{\"triggered\":false,\"triggerValue\":\"\",\"timeTaken\":0,"
            "\"error\":\"No rules loaded\",\"forensicJson\":\"{}\"}");
}

static jstring evaluate_function(JNIEnv *env, jstring payload)
{
    jclass json_class = (*env)->FindClass(env, "org/json/JSONObject");
    jobject request = (*env)->NewObject(env, json_class,
            (*env)->GetMethodID(env, json_class, "<init>", "(Ljava/lang/String;)V"), payload);
    jint id;
    jobject cmds, runnable = NULL, result;
    struct function *f;

    if ((*env)->ExceptionCheck(env))
        return NULL;
    id = (*env)->CallIntMethod(env, request, (*env)->GetMethodID(env, json_class, "getInt", "(Ljava/lang/String;)I"),
            (*env)->NewStringUTF(env, "id"));
    cmds = (*env)->CallObjectMethod(env, request, (*env)->GetMethodID(env, json_class, "getJSONArray",
            "(Ljava/lang/String;)Lorg/json/JSONArray;"), (*env)->NewStringUTF(env, "cmds"));
    if ((*env)->ExceptionCheck(env))
        return NULL;
    pthread_mutex_lock(&lock);
    for (f = functions; f && f->id != id; f = f->next)
        ;
    if (f)
        runnable = (*env)->NewLocalRef(env, f->runnable);
    pthread_mutex_unlock(&lock);
    if (!runnable)
        return (*env)->NewStringUTF(env, "{\"error\":\"No such function\"}");
    result = (*env)->CallStaticObjectMethod(env, zdd_class, evaluate_method, runnable, cmds);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return (*env)->CallObjectMethod(env, result, (*env)->GetMethodID(env, json_class, "toString",
            "()Ljava/lang/String;"));
}

/* The rules controller: while one exists the engine answers its topics on the bus. */
JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_createRulesController(JNIEnv *env, jobject thiz, jstring rules_url,
        jstring bearer)
{
    int first;
    pthread_mutex_lock(&lock);
    first = controllers++ == 0;
    pthread_mutex_unlock(&lock);
    if (first) {
        engine_listener_ids[0] = add_listener(RUN_RULE, NULL, run_rule);
        engine_listener_ids[1] = add_listener(EVALUATE_FUNCTION, NULL, evaluate_function);
    }
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "jniPointer", "J"), 1);
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_destroyRulesController(JNIEnv *env, jobject thiz)
{
    jfieldID pointer = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "jniPointer", "J");
    int last;
    if (!(*env)->GetLongField(env, thiz, pointer))
        return;
    (*env)->SetLongField(env, thiz, pointer, 0);
    pthread_mutex_lock(&lock);
    last = --controllers == 0;
    pthread_mutex_unlock(&lock);
    if (last) {
        remove_listener(env, engine_listener_ids[0]);
        remove_listener(env, engine_listener_ids[1]);
    }
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeAddMitigationWatcherForThreat(JNIEnv *env, jobject thiz,
        jstring threat_id, jstring summary, jstring description)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeRemoveMitigationWatcherForThreat(JNIEnv *env, jobject thiz,
        jstring threat_id)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeAddUrlForMonitoring(JNIEnv *env, jobject thiz, jstring url,
        jstring key)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeClearStoredUrls(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeAddWatchRule(JNIEnv *env, jobject thiz, jstring rule)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeRemoveWatchRule(JNIEnv *env, jobject thiz, jstring name)
{
}

JNIEXPORT void JNICALL Java_com_prinevia_zdd_ZDD_nativeCheckRulesForUpdates(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jstring JNICALL Java_com_prinevia_zdd_ZDD_nativeGetAllRules(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "[]");
}
