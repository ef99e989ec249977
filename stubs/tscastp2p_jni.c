/*
 * Stand-in for the native cast engine tscastp2p_jni (ICE, the peer-to-peer transport and media are
 * not rebuilt here). It lets the library's own code run: settings are held here, the statistics
 * file log does real file work, and the engine answers a plain text signaling protocol that the
 * caster sends through MsgTransreceiver.user2Bsp:
 *   offer <castType>   a new session: "answer <sessionId>" goes back, then the receiver reaches the app
 *   video <payload>    a video frame on the accepted session
 *   audio <payload>    an audio frame on the accepted session (VideoAndAudio only)
 *   bye                the caster closed the session
 * and sends the caster "accept <sessionId>", "keyframe" and "bye" through MsgTransreceiver.bsp2User.
 * Callbacks run on the calling thread; no lock of this file is held across a call into Java.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define SUCCESS 0
#define INVALID_OP 1
#define VIDEO_ONLY 0
#define VIDEO_AND_AUDIO 1
#define FRAME_VIDEO 0
#define FRAME_AUDIO 1
#define STATUS_CONNECTING 1
#define STATUS_CONNECTED 3
#define STATUS_CLOSED 5

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- CastConfig */

static jint connectTimeout = 10000, keepAliveTimeout = 30000, requestKeyFrameInterval = 2;

#define CONFIG(Name, var) \
    JNIEXPORT jint JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastConfigJniApi_get##Name(JNIEnv *env, jobject thiz) { return var; } \
    JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastConfigJniApi_set##Name(JNIEnv *env, jobject thiz, jint value) { var = value; }

CONFIG(ConnectTimeout, connectTimeout)
CONFIG(KeepAliveTimeout, keepAliveTimeout)
CONFIG(RequestKeyFrameInterval, requestKeyFrameInterval)

/* ---------------------------------------------------------------- FileLog */

static FILE *open_log(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "a");
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f;
}

JNIEXPORT jlong JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_initNative(
        JNIEnv *env, jclass clazz, jstring bufferPath, jint bufferSize, jstring logPath, jboolean compress) {
    FILE **handle = malloc(sizeof(FILE *));
    if (handle == NULL || (*handle = open_log(env, logPath)) == NULL) {
        free(handle);
        return 0;
    }
    return (jlong) (intptr_t) handle;
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_writeNative(
        JNIEnv *env, jobject thiz, jlong ptr, jstring content) {
    FILE *f = *(FILE **) (intptr_t) ptr;
    if (f == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, content, NULL);
    fputs(text, f);
    fflush(f);
    (*env)->ReleaseStringUTFChars(env, content, text);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_flushNative(
        JNIEnv *env, jobject thiz, jlong ptr) {
    FILE *f = *(FILE **) (intptr_t) ptr;
    if (f != NULL) fflush(f);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_flushAsyncNative(
        JNIEnv *env, jobject thiz, jlong ptr) {
    Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_flushNative(env, thiz, ptr);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_changeLogPathNative(
        JNIEnv *env, jobject thiz, jlong ptr, jstring newLogPath) {
    FILE **handle = (FILE **) (intptr_t) ptr;
    if (*handle != NULL) fclose(*handle);
    *handle = open_log(env, newLogPath);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_log_FileLog_releaseNative(
        JNIEnv *env, jobject thiz, jlong ptr) {
    FILE **handle = (FILE **) (intptr_t) ptr;
    if (*handle != NULL) fclose(*handle);
    free(handle);
}

/* ---------------------------------------------------------------- engine, sessions, transreceivers */

typedef struct Engine {
    char *selfUid;
    char *ice;              /* the first ICE service, "" when none was given */
    jobject listener;       /* global ref; NULL once released */
} Engine;

typedef struct Transreceiver {
    jobject obj;            /* global ref of the MsgTransreceiver */
    Engine *engine;
    struct Transreceiver *next;
} Transreceiver;

typedef struct Session {
    char *id;
    char *fromUid;
    int castType;
    Engine *engine;
    Transreceiver *tr;      /* where the caster's answers go; NULL once it is released */
    jobject listener;       /* global ref of the ReceiverEventListener once accepted */
    int closed;
    long long acceptedAt, keyFrameAskedAt;
    long long videoFrames, videoBytes, audioFrames, audioBytes;
    struct Session *next;
} Session;

static Transreceiver *transreceivers;
static Session *sessions;
static int sessionCount;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static char *copy_string(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void print_log(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "cn/priratra/rooms/support/tscastp2p/impl/logger/PrintLog");
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "printLog", "(ILjava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, cls, m, 4, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* Calls a void method of obj, when there is one. */
static void call(JNIEnv *env, jobject obj, const char *name, const char *signature, ...) {
    if (obj == NULL) return;
    va_list args;
    va_start(args, signature);
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethodV(env, obj, (*env)->GetMethodID(env, cls, name, signature), args);
    (*env)->DeleteLocalRef(env, cls);
    va_end(args);
}

static void statistics(JNIEnv *env, Engine *engine, const char *json) {
    jstring s = (*env)->NewStringUTF(env, json);
    call(env, engine->listener, "onStatisticsMessageCallback", "(Ljava/lang/String;)V", s);
    (*env)->DeleteLocalRef(env, s);
}

static void send_to_caster(JNIEnv *env, Session *s, const char *msg) {
    pthread_mutex_lock(&lock);
    jobject tr = s->tr != NULL ? (*env)->NewLocalRef(env, s->tr->obj) : NULL;
    pthread_mutex_unlock(&lock);
    if (tr == NULL) return;
    jstring to = (*env)->NewStringUTF(env, s->fromUid), text = (*env)->NewStringUTF(env, msg);
    call(env, tr, "bsp2User", "(Ljava/lang/String;Ljava/lang/String;)V", to, text);
    (*env)->DeleteLocalRef(env, to);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tr);
}

static void status(JNIEnv *env, Session *s, int value) {
    call(env, s->listener, "onStatusChangeCallback", "(II)V", value, SUCCESS);
}

JNIEXPORT jlong JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastP2PEngineJniApi_createEngine(
        JNIEnv *env, jobject thiz, jstring selfUid, jobjectArray iceServices, jobject listener) {
    Engine *engine = calloc(1, sizeof(Engine));
    engine->selfUid = copy_string(env, selfUid);
    jsize iceCount = (*env)->GetArrayLength(env, iceServices);
    if (iceCount > 0) {
        jstring first = (*env)->GetObjectArrayElement(env, iceServices, 0);
        engine->ice = copy_string(env, first);
        (*env)->DeleteLocalRef(env, first);
    } else {
        engine->ice = strdup("");
    }
    engine->listener = (*env)->NewGlobalRef(env, listener);

    char line[512];
    snprintf(line, sizeof line, "engine created: selfUid=%s, %d ICE service(s)", engine->selfUid, (int) iceCount);
    print_log(env, line);
    snprintf(line, sizeof line, "{\"event\":\"createEngine\",\"selfUid\":\"%s\",\"iceServices\":%d}",
             engine->selfUid, (int) iceCount);
    statistics(env, engine, line);
    return (jlong) (intptr_t) engine;
}

JNIEXPORT jint JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastP2PEngineJniApi_changeSelfUid(
        JNIEnv *env, jobject thiz, jlong instance, jstring newUid) {
    Engine *engine = (Engine *) (intptr_t) instance;
    if ((*env)->GetStringUTFLength(env, newUid) == 0) return INVALID_OP;
    char *uid = copy_string(env, newUid);
    pthread_mutex_lock(&lock);
    free(engine->selfUid);
    engine->selfUid = uid;
    pthread_mutex_unlock(&lock);
    call(env, engine->listener, "onSelfUidChanged", "(Ljava/lang/String;I)V", newUid, SUCCESS);
    return SUCCESS;
}

/* The engine itself stays allocated: a MsgTransreceiver keeps its handle and may still send. */
JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastP2PEngineJniApi_release(
        JNIEnv *env, jobject thiz, jlong instance, jboolean async) {
    Engine *engine = (Engine *) (intptr_t) instance;
    for (;;) {
        Session *open = NULL;
        pthread_mutex_lock(&lock);
        for (Session *s = sessions; s != NULL && open == NULL; s = s->next) {
            if (s->engine == engine && !s->closed) open = s;
        }
        if (open != NULL) open->closed = 1;
        pthread_mutex_unlock(&lock);
        if (open == NULL) break;
        status(env, open, STATUS_CLOSED);
    }
    jobject listener = engine->listener;
    engine->listener = NULL;
    call(env, listener, "onReleased", "(Z)V", JNI_TRUE);
    (*env)->DeleteGlobalRef(env, listener);
}

JNIEXPORT jlong JNICALL Java_cn_priratra_rooms_support_tscastp2p_MsgTransreceiver_nativeInit(
        JNIEnv *env, jobject thiz, jlong engineInstance, jobject msgTransreceiver) {
    Transreceiver *tr = calloc(1, sizeof(Transreceiver));
    tr->obj = (*env)->NewGlobalRef(env, msgTransreceiver);
    tr->engine = (Engine *) (intptr_t) engineInstance;
    pthread_mutex_lock(&lock);
    tr->next = transreceivers;
    transreceivers = tr;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) tr;
}

/* The link that holds the transreceiver of that handle; it holds NULL when none is known. Call it locked. */
static Transreceiver **find_transreceiver(jlong instance) {
    Transreceiver **p = &transreceivers;
    while (*p != NULL && *p != (Transreceiver *) (intptr_t) instance) p = &(*p)->next;
    return p;
}

/* A handle that is not (or no longer) known is ignored, so a second release does no harm. */
JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_MsgTransreceiver_nativeRelease(
        JNIEnv *env, jobject thiz, jlong instance) {
    pthread_mutex_lock(&lock);
    Transreceiver **link = find_transreceiver(instance), *found = *link;
    if (found != NULL) *link = found->next;
    for (Session *s = sessions; found != NULL && s != NULL; s = s->next) {
        if (s->tr == found) s->tr = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (found == NULL) return;
    (*env)->DeleteGlobalRef(env, found->obj);
    free(found);
}

/* The newest session from that caster on that engine that is not closed. */
static Session *find_session(Engine *engine, const char *fromUid) {
    pthread_mutex_lock(&lock);
    Session *found = NULL;
    for (Session *s = sessions; s != NULL && found == NULL; s = s->next) {
        if (s->engine == engine && !s->closed && strcmp(s->fromUid, fromUid) == 0) found = s;
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static void on_offer(JNIEnv *env, Transreceiver *tr, jstring fromUid, const char *from, const char *arg) {
    Engine *engine = tr->engine;
    char *end;
    long type = strtol(arg, &end, 10);
    if (end == arg || *end != '\0' || (type != VIDEO_ONLY && type != VIDEO_AND_AUDIO)) {
        char line[512];
        snprintf(line, sizeof line, "bad cast type in offer from %s: %s", from, arg);
        print_log(env, line);
        return;
    }
    Session *s = calloc(1, sizeof(Session));
    char id[512];
    pthread_mutex_lock(&lock);
    snprintf(id, sizeof id, "%s-%d", from, ++sessionCount);
    s->id = strdup(id);
    s->fromUid = strdup(from);
    s->castType = (int) type;
    s->engine = engine;
    s->tr = tr;
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&lock);

    char answer[600];
    snprintf(answer, sizeof answer, "answer %s", s->id);
    send_to_caster(env, s, answer);

    jclass cls = (*env)->FindClass(env, "cn/priratra/rooms/support/tscastp2p/impl/CastReceiverImpl");
    jobject receiver = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetLongField(env, receiver, (*env)->GetFieldID(env, cls, "nativeInstance", "J"), (jlong) (intptr_t) s);
    call(env, engine->listener, "onReceiveCastCreated",
         "(Ljava/lang/String;ILcn/priratra/rooms/support/tscastp2p/ICastReceiver;)V", fromUid, (jint) type, receiver);
    (*env)->DeleteLocalRef(env, receiver);
    (*env)->DeleteLocalRef(env, cls);
}

static int rate(long long bytes, long long since) {
    long long seconds = (now_ms() - since + 999) / 1000;
    return (int) (bytes / (seconds > 0 ? seconds : 1));
}

static void on_frame(JNIEnv *env, Session *s, int type, const char *payload) {
    char line[512];
    if (s->listener == NULL || (type == FRAME_AUDIO && s->castType == VIDEO_ONLY)) {
        snprintf(line, sizeof line, "%s frame dropped on session %s: %s", type == FRAME_AUDIO ? "audio" : "video",
                 s->id, s->listener == NULL ? "not accepted" : "video only");
        print_log(env, line);
        return;
    }
    long long length = (long long) strlen(payload), now = now_ms(), rtt = -1;
    pthread_mutex_lock(&lock);
    if (type == FRAME_VIDEO) {
        s->videoFrames++;
        s->videoBytes += length;
        if (s->keyFrameAskedAt > 0) {
            rtt = now - s->keyFrameAskedAt;
            s->keyFrameAskedAt = 0;
        }
    } else {
        s->audioFrames++;
        s->audioBytes += length;
    }
    int audioRate = rate(s->audioBytes, s->acceptedAt), videoRate = rate(s->videoBytes, s->acceptedAt);
    pthread_mutex_unlock(&lock);

    jbyteArray data = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, data, 0, (jsize) length, (const jbyte *) payload);
    call(env, s->listener, "onAvFrameCallback", "(I[BJ)V", type, data, (jlong) now);
    (*env)->DeleteLocalRef(env, data);
    call(env, s->listener, "onAvFrameByteRate", "(IIII)V", 0, audioRate, 0, videoRate);
    if (rtt >= 0) call(env, s->listener, "onRtt", "(I)V", (jint) rtt);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_MsgTransreceiver_user2Bsp_1jni(
        JNIEnv *env, jobject thiz, jlong instance, jstring fromUid, jstring msg) {
    char *from = copy_string(env, fromUid), *text = copy_string(env, msg), line[512];
    char *arg = strchr(text, ' ');
    if (arg != NULL) *arg++ = '\0';
    pthread_mutex_lock(&lock);
    Transreceiver *tr = *find_transreceiver(instance);
    pthread_mutex_unlock(&lock);
    int live = tr != NULL && tr->engine->listener != NULL;
    Session *s = live ? find_session(tr->engine, from) : NULL;

    if (!live) {
        snprintf(line, sizeof line, "message from %s dropped: the %s is released", from, tr ? "engine" : "transreceiver");
        print_log(env, line);
    } else if (strcmp(text, "offer") == 0 && arg != NULL) {
        on_offer(env, tr, fromUid, from, arg);
    } else if (s != NULL && arg != NULL && strcmp(text, "video") == 0) {
        on_frame(env, s, FRAME_VIDEO, arg);
    } else if (s != NULL && arg != NULL && strcmp(text, "audio") == 0) {
        on_frame(env, s, FRAME_AUDIO, arg);
    } else if (s != NULL && arg == NULL && strcmp(text, "bye") == 0) {
        s->closed = 1;
        status(env, s, STATUS_CLOSED);
    } else {
        snprintf(line, sizeof line, "unknown message from %s: %s%s%s", from, text, arg ? " " : "", arg ? arg : "");
        print_log(env, line);
    }
    free(from);
    free(text);
}

/* ---------------------------------------------------------------- CastReceiver */

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastReceiverJniApi_acceptCast(
        JNIEnv *env, jobject thiz, jlong instance, jobject listener) {
    Session *s = (Session *) (intptr_t) instance;
    if (s->listener != NULL || s->closed) return;
    s->listener = (*env)->NewGlobalRef(env, listener);
    s->acceptedAt = now_ms();
    status(env, s, STATUS_CONNECTING);

    char local[512], remote[512], line[600];
    pthread_mutex_lock(&lock);
    snprintf(local, sizeof local, "%s@%s", s->engine->selfUid, s->engine->ice);
    pthread_mutex_unlock(&lock);
    snprintf(remote, sizeof remote, "%s@%s", s->fromUid, s->engine->ice);
    jstring l = (*env)->NewStringUTF(env, local), r = (*env)->NewStringUTF(env, remote);
    call(env, listener, "onAddressPairCallback", "(Ljava/lang/String;Ljava/lang/String;)V", l, r);
    (*env)->DeleteLocalRef(env, l);
    (*env)->DeleteLocalRef(env, r);
    status(env, s, STATUS_CONNECTED);

    snprintf(line, sizeof line, "accept %s", s->id);
    send_to_caster(env, s, line);
    snprintf(line, sizeof line, "{\"event\":\"acceptCast\",\"sessionId\":\"%s\",\"local\":\"%s\",\"remote\":\"%s\"}",
             s->id, local, remote);
    statistics(env, s->engine, line);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastReceiverJniApi_stopCast(
        JNIEnv *env, jobject thiz, jlong instance) {
    Session *s = (Session *) (intptr_t) instance;
    char line[700];
    s->closed = 1;
    status(env, s, STATUS_CLOSED);
    send_to_caster(env, s, "bye");
    snprintf(line, sizeof line,
             "{\"event\":\"stopCast\",\"sessionId\":\"%s\",\"videoFrames\":%lld,\"videoBytes\":%lld,"
             "\"audioFrames\":%lld,\"audioBytes\":%lld}",
             s->id, s->videoFrames, s->videoBytes, s->audioFrames, s->audioBytes);
    statistics(env, s->engine, line);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastReceiverJniApi_release(
        JNIEnv *env, jobject thiz, jlong instance) {
    Session *s = (Session *) (intptr_t) instance;
    pthread_mutex_lock(&lock);
    for (Session **p = &sessions; *p != NULL; p = &(*p)->next) {
        if (*p == s) {
            *p = s->next;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (s->listener != NULL) (*env)->DeleteGlobalRef(env, s->listener);
    free(s->id);
    free(s->fromUid);
    free(s);
}

JNIEXPORT jstring JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastReceiverJniApi_getSessionId(
        JNIEnv *env, jobject thiz, jlong instance) {
    return (*env)->NewStringUTF(env, ((Session *) (intptr_t) instance)->id);
}

JNIEXPORT void JNICALL Java_cn_priratra_rooms_support_tscastp2p_impl_CastReceiverJniApi_requestKeyFrame(
        JNIEnv *env, jobject thiz, jlong instance) {
    Session *s = (Session *) (intptr_t) instance;
    if (s == NULL) return;
    s->keyFrameAskedAt = now_ms();
    send_to_caster(env, s, "keyframe");
}
