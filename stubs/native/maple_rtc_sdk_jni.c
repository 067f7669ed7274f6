/*
 * Stand-in for the native engine maple-rtc-sdk-jni (media server link, capture, codecs), which
 * can't be had. It keeps the engine's state, answers the Java side's calls and calls back into
 * BMediaNative.getInstance() as the engine does; events go to onCallBackEvent as JSON.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define SDK_VERSION 10000

/* Reasons of event 10007 (join failed). */
#define JOIN_NOT_INITIALIZED 1
#define JOIN_PERMISSION_DENIED 2
#define JOIN_NO_UID 3
#define JOIN_ALREADY_IN_CHANNEL 4
#define JOIN_NO_CHANNEL 5

static int initialized = 0;
static int sdk_status = 0;
static int in_channel = 0;
static char app_id[256];
static char user_id[256];
static char channel_id[256];

/* What only the engine itself would use. */
static int channel_profile, video_conference_profile, audio_conference_profile, video_layout;
static int audio_profile, video_profile, playback_volume = 100, recording_volume = 100;
static int volume_interval, local_audio_muted, local_video_muted, debug_log, echo_cancellation;
static int front_mirror;
static char parameters[4096];

/* The media player. */
static int media_playing, media_paused, media_muted, media_volume = 100, media_type, media_cycle;
static long media_base_ms, media_started_ms, media_duration_ms;
static char media_path[1024];

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = 0;
    if (from != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
        snprintf(to, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, from, chars);
    }
}

static jobject bmedia_native(JNIEnv *env, jclass *cls) {
    *cls = (*env)->FindClass(env, "com/evvilio/rtc/internal/BMediaNative");
    jmethodID get = (*env)->GetStaticMethodID(env, *cls, "getInstance",
                                              "()Lcom/evvilio/rtc/internal/BMediaNative;");
    return (*env)->CallStaticObjectMethod(env, *cls, get);
}

/* Calls a BMediaNative instance method; returns its boolean (1/0), or 1 for a void method. */
static int call_native(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls;
    jobject self = bmedia_native(env, &cls);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    int ret = 1;
    const char *result = strrchr(sig, ')') + 1;
    if (*result == 'Z') {
        ret = (*env)->CallBooleanMethodV(env, self, id, args) ? 1 : 0;
    } else if (*result == 'I') {
        ret = (*env)->CallIntMethodV(env, self, id, args);
    } else if (*result == 'L') {
        (*env)->CallObjectMethodV(env, self, id, args);
    } else {
        (*env)->CallVoidMethodV(env, self, id, args);
    }
    va_end(args);
    return ret;
}

static void append_escaped(char *out, size_t size, const char *s) {
    size_t n = strlen(out);
    for (; *s && n + 8 < size; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            out[n++] = '\\';
            out[n++] = c;
        } else if (c < 0x20) {
            n += snprintf(out + n, size - n, "\\u%04x", c);
        } else {
            out[n++] = c;
        }
    }
    out[n] = 0;
}

static void append_key(char *out, size_t size, const char *key, const char *value) {
    size_t n = strlen(out);
    snprintf(out + n, size - n, ",\"%s\":\"", key);
    append_escaped(out, size, value);
    n = strlen(out);
    snprintf(out + n, size - n, "\"");
}

/* Posts one event: the code, its reason and up to two string keys. */
static void post_event(JNIEnv *env, int code, int reason, const char *key1, const char *value1,
                       const char *key2, const char *value2) {
    char json[4096];
    snprintf(json, sizeof json, "{\"eventCode\":%d,\"reason\":%d", code, reason);
    if (key1 != NULL) {
        append_key(json, sizeof json, key1, value1);
    }
    if (key2 != NULL) {
        append_key(json, sizeof json, key2, value2);
    }
    strncat(json, "}", sizeof json - strlen(json) - 1);
    jstring msg = (*env)->NewStringUTF(env, json);
    call_native(env, "onCallBackEvent", "(Ljava/lang/String;)V", msg);
}

static int join(JNIEnv *env, const char *channel, const char *uid) {
    int reason = 0;
    if (!initialized) {
        reason = JOIN_NOT_INITIALIZED;
    } else if (sdk_status == 0) {
        reason = JOIN_PERMISSION_DENIED;
    } else if (uid[0] == 0) {
        reason = JOIN_NO_UID;
    } else if (in_channel) {
        reason = JOIN_ALREADY_IN_CHANNEL;
    } else if (channel[0] == 0) {
        reason = JOIN_NO_CHANNEL;
    }
    if (reason != 0) {
        post_event(env, 10007, reason, NULL, NULL, NULL, NULL);
        return 0;
    }
    snprintf(channel_id, sizeof channel_id, "%s", channel);
    if (uid != user_id) snprintf(user_id, sizeof user_id, "%s", uid);
    in_channel = 1;
    post_event(env, 10006, 0, "channelId", channel_id, "uid", user_id);
    return 1;
}

/* Duration in ms of a WAV file from its header, or -1. */
static long wav_duration_ms(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    unsigned char head[12], chunk[8];
    long byte_rate = 0, duration = -1;
    if (fread(head, 1, 12, f) == 12 && memcmp(head, "RIFF", 4) == 0 && memcmp(head + 8, "WAVE", 4) == 0) {
        while (fread(chunk, 1, 8, f) == 8) {
            unsigned long size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (unsigned long) chunk[7] << 24;
            if (memcmp(chunk, "fmt ", 4) == 0) {
                unsigned char fmt[16];
                if (size < 16 || fread(fmt, 1, 16, f) != 16) {
                    break;
                }
                byte_rate = fmt[8] | fmt[9] << 8 | fmt[10] << 16 | (long) fmt[11] << 24;
                size -= 16;
            } else if (memcmp(chunk, "data", 4) == 0) {
                if (byte_rate > 0) {
                    duration = (long) (size * 1000ULL / byte_rate);
                }
                break;
            }
            if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
                break;
            }
        }
    }
    fclose(f);
    return duration;
}

static long media_position_ms(void) {
    return media_base_ms + (media_paused ? 0 : now_ms() - media_started_ms);
}

/* ------------------------------- BMediaImpl ------------------------------- */

#define IMPL(ret, name) JNIEXPORT ret JNICALL Java_com_evvilio_rtc_internal_BMediaImpl_##name

IMPL(void, nativeRegisterAndroidObj)(JNIEnv *env, jobject thiz, jobject context) {
    jclass context_cls = (*env)->GetObjectClass(env, context);
    jmethodID get_app = (*env)->GetMethodID(env, context_cls, "getApplicationContext",
                                            "()Landroid/content/Context;");
    jobject app = (*env)->CallObjectMethod(env, context, get_app);
    jclass utils = (*env)->FindClass(env, "org/webrtc/ContextUtils");
    jmethodID init = (*env)->GetStaticMethodID(env, utils, "initialize", "(Landroid/content/Context;)V");
    (*env)->CallStaticVoidMethod(env, utils, init, app != NULL ? app : context);
}

IMPL(jint, nativeGetSdkVersion)(JNIEnv *env, jclass cls) {
    return SDK_VERSION;
}

IMPL(jint, nativeKCMediaInit)(JNIEnv *env, jobject thiz, jstring appId) {
    copy_string(env, appId, app_id, sizeof app_id);
    if (app_id[0] == 0) {
        return 0;
    }
    call_native(env, "initializeVideo", "()I");
    call_native(env, "startAudioMonitoring", "()V");
    if (call_native(env, "checkPermissions", "(I)I", 0) == -1) {
        jclass cls;
        bmedia_native(env, &cls);
        jmethodID request = (*env)->GetStaticMethodID(env, cls, "requestPermissions", "()V");
        (*env)->CallStaticVoidMethod(env, cls, request);
    }
    initialized = 1;
    sdk_status = 1;
    return 1;
}

IMPL(jint, nativeSetJoinChannelUserId)(JNIEnv *env, jobject thiz, jstring uid) {
    copy_string(env, uid, user_id, sizeof user_id);
    return 1;
}

IMPL(jint, nativeJoinChannel)(JNIEnv *env, jobject thiz, jstring channelName) {
    char channel[256];
    copy_string(env, channelName, channel, sizeof channel);
    return join(env, channel, user_id);
}

IMPL(jint, nativeJoinChannel2)(JNIEnv *env, jobject thiz, jstring channel, jstring uid) {
    char channel_name[256], uid_given[256];
    copy_string(env, channel, channel_name, sizeof channel_name);
    copy_string(env, uid, uid_given, sizeof uid_given);
    return join(env, channel_name, uid_given[0] != 0 ? uid_given : user_id);
}

IMPL(jint, nativeLeaveChannel)(JNIEnv *env, jobject thiz) {
    if (!in_channel) {
        return 0;
    }
    in_channel = 0;
    channel_id[0] = 0;
    post_event(env, 10008, 0, NULL, NULL, NULL, NULL);
    return 1;
}

IMPL(jobject, nativeCreateRenderView)(JNIEnv *env, jobject thiz) {
    jclass cls;
    jobject self = bmedia_native(env, &cls);
    jmethodID id = (*env)->GetMethodID(env, cls, "createRenderView", "()Landroid/view/SurfaceView;");
    return (*env)->CallObjectMethod(env, self, id);
}

IMPL(void, nativeDestroyRenderView)(JNIEnv *env, jobject thiz, jobject view) {
    call_native(env, "destroyRenderView", "(Landroid/view/SurfaceView;)V", view);
}

IMPL(void, nativeSetupLocalVideo)(JNIEnv *env, jobject thiz, jobject view, jint mode) {
    call_native(env, "setupLocalVideo", "(Landroid/view/SurfaceView;I)V", view, mode);
}

IMPL(void, nativeSetupRemoteVideo)(JNIEnv *env, jobject thiz, jobject view, jstring uid, jint mode) {
    call_native(env, "setupRemoteVideo", "(Landroid/view/SurfaceView;Ljava/lang/String;I)V", view, uid, mode);
}

IMPL(jint, nativeSetLocalRenderMode)(JNIEnv *env, jobject thiz, jint mode) {
    return call_native(env, "setLocalRenderMode", "(I)Z", mode);
}

IMPL(jint, nativeSetRemoteRenderMode)(JNIEnv *env, jobject thiz, jstring uid, jint mode) {
    return call_native(env, "setRemoteRenderMode", "(Ljava/lang/String;I)Z", uid, mode);
}

IMPL(jint, nativeStartPreview)(JNIEnv *env, jobject thiz) {
    return call_native(env, "startPreview", "()V");
}

IMPL(jint, nativeStopPreview)(JNIEnv *env, jobject thiz) {
    return call_native(env, "stopPreview", "()V");
}

IMPL(jint, nativeSwitchCamera)(JNIEnv *env, jobject thiz) {
    return call_native(env, "switchCamera", "()V");
}

IMPL(jint, nativeEnableCameraTorchOn)(JNIEnv *env, jobject thiz, jboolean enabled) {
    return call_native(env, "enableCameraTorchOn", "(Z)Z", enabled);
}

IMPL(jint, nativeEnableBeautify)(JNIEnv *env, jobject thiz, jboolean enabled) {
    return call_native(env, "enableBeautify", "(Z)V", enabled);
}

IMPL(jint, nativeSetBeautifyLevel)(JNIEnv *env, jobject thiz, jfloat level) {
    return call_native(env, "setBeautify", "(F)V", (jdouble) level);
}

IMPL(jint, nativeEnableFrontOutputMirror)(JNIEnv *env, jobject thiz, jboolean enabled) {
    front_mirror = enabled;
    return call_native(env, "enableFrontOutputMirror", "(Z)V", enabled);
}

IMPL(jint, nativeMuteLocalVideoStream)(JNIEnv *env, jobject thiz, jboolean mute) {
    local_video_muted = mute;
    return call_native(env, mute ? "stopSendLocalVideo" : "startSendLocalVideo", "()V");
}

IMPL(jint, nativeMuteRemoteVideoStream)(JNIEnv *env, jobject thiz, jboolean mute, jstring uid) {
    return mute ? 1 : call_native(env, "startRemoteVideoStream", "(Ljava/lang/String;I)Z", uid, 1);
}

IMPL(jint, nativeMuteRemoteVideoStream2)(JNIEnv *env, jobject thiz, jboolean mute, jstring uid) {
    return mute ? 1 : call_native(env, "startRemoteVideoStream", "(Ljava/lang/String;I)Z", uid, 0);
}

IMPL(jint, nativeSetSpeakerphone)(JNIEnv *env, jobject thiz, jboolean on) {
    return call_native(env, "setSpeakerphoneOn", "(ZI)Z", on, -2);
}

IMPL(jint, nativeSetChannelProfile)(JNIEnv *env, jobject thiz, jint profile) {
    channel_profile = profile;
    return 1;
}

IMPL(jint, nativeSetVideoConferenceProfile)(JNIEnv *env, jobject thiz, jint profile) {
    video_conference_profile = profile;
    return 1;
}

IMPL(jint, nativeSetAudioConferenceProfile)(JNIEnv *env, jobject thiz, jint profile) {
    audio_conference_profile = profile;
    return 1;
}

IMPL(jint, nativeSetVideoLayout)(JNIEnv *env, jobject thiz, jint layout) {
    video_layout = layout;
    return 1;
}

IMPL(jint, nativeSetMediaProfile)(JNIEnv *env, jobject thiz, jint audio, jint video) {
    audio_profile = audio;
    video_profile = video;
    return 1;
}

IMPL(void, nativeSetParameters)(JNIEnv *env, jobject thiz, jstring json) {
    copy_string(env, json, parameters, sizeof parameters);
}

IMPL(void, nativeSetParameter)(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    char k[256], v[1024];
    copy_string(env, key, k, sizeof k);
    copy_string(env, value, v, sizeof v);
    snprintf(parameters, sizeof parameters, "{\"%s\":\"%s\"}", k, v);
}

IMPL(void, nativeEnableDebugLog)(JNIEnv *env, jclass cls, jboolean enabled) {
    debug_log = enabled;
}

IMPL(jint, nativeAdjustPlaybackSignalVolume)(JNIEnv *env, jobject thiz, jint volume) {
    playback_volume = volume;
    return 1;
}

IMPL(jint, nativeAdjustRecordingSignalVolume)(JNIEnv *env, jobject thiz, jint volume) {
    recording_volume = volume;
    return 1;
}

IMPL(jint, nativeEnableAudioVolumeIndication)(JNIEnv *env, jobject thiz, jint interval) {
    volume_interval = interval;
    return 1;
}

IMPL(jint, nativeMuteLocalAudioStream)(JNIEnv *env, jobject thiz, jboolean mute) {
    local_audio_muted = mute;
    return 1;
}

IMPL(jint, nativeMuteRemoteAudioStream)(JNIEnv *env, jobject thiz, jstring uid, jboolean mute) {
    return 1;
}

IMPL(jint, nativeStartPlayMedia)(JNIEnv *env, jobject thiz, jstring path, jint type, jint cycle, jobject view) {
    char file[1024];
    struct stat st;
    copy_string(env, path, file, sizeof file);
    int remote = strstr(file, "://") != NULL;
    if (file[0] == 0 || (!remote && (stat(file, &st) != 0 || !S_ISREG(st.st_mode)))) {
        return 0;
    }
    if (view != NULL) {
        call_native(env, "startMovieVideo", "(ZLandroid/view/SurfaceView;)Z", JNI_TRUE, view);
    }
    snprintf(media_path, sizeof media_path, "%s", file);
    media_type = type;
    media_cycle = cycle;
    media_duration_ms = remote ? -1 : wav_duration_ms(file);
    media_playing = 1;
    media_paused = 0;
    media_base_ms = 0;
    media_started_ms = now_ms();
    post_event(env, 10018, 0, "mediaType", media_path, NULL, NULL);
    return 1;
}

IMPL(jint, nativeStopPlayMedia)(JNIEnv *env, jobject thiz) {
    if (!media_playing) {
        return 0;
    }
    call_native(env, "startMovieVideo", "(ZLandroid/view/SurfaceView;)Z", JNI_FALSE, NULL);
    media_playing = 0;
    post_event(env, 10017, 0, "mediaType", media_path, NULL, NULL);
    return 1;
}

IMPL(jint, nativeMutePlayMedia)(JNIEnv *env, jobject thiz, jboolean mute) {
    media_muted = mute;
    return media_playing;
}

IMPL(jint, nativePausePlayMedia)(JNIEnv *env, jobject thiz, jboolean pause) {
    if (!media_playing) {
        return 0;
    }
    if (pause && !media_paused) {
        media_base_ms = media_position_ms();
    } else if (!pause && media_paused) {
        media_started_ms = now_ms();
    }
    media_paused = pause;
    return 1;
}

IMPL(jint, nativeAdjustPlayMediaVolume)(JNIEnv *env, jobject thiz, jint volume) {
    media_volume = volume;
    return media_playing;
}

IMPL(jint, nativeSetPlayMediaPosition)(JNIEnv *env, jobject thiz, jint position) {
    if (!media_playing) {
        return 0;
    }
    media_base_ms = position;
    media_started_ms = now_ms();
    return 1;
}

IMPL(jint, nativeGetPlayMediaTotalDuration)(JNIEnv *env, jobject thiz) {
    return media_playing ? (jint) media_duration_ms : 0;
}

IMPL(jint, nativeGetPlayMediaCurrentPosition)(JNIEnv *env, jobject thiz) {
    return media_playing ? (jint) media_position_ms() : 0;
}

/* ------------------------------ BMediaNative ------------------------------ */

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_evvilio_rtc_internal_BMediaNative_##name

NATIVE(void, nativeKCSetSdkStatus)(JNIEnv *env, jobject thiz, jint status) {
    sdk_status = status;
}

NATIVE(void, nativePostEvent)(JNIEnv *env, jobject thiz, jint code, jstring msg) {
    char message[1024];
    copy_string(env, msg, message, sizeof message);
    post_event(env, code, 0, "message", message, NULL, NULL);
}

NATIVE(void, nativeSetEchoCancellation)(JNIEnv *env, jobject thiz, jboolean on) {
    echo_cancellation = on;
}

NATIVE(void, callBackMainThread)(JNIEnv *env, jobject thiz, jint code, jstring msg) {
    char message[4096];
    copy_string(env, msg, message, sizeof message);
    fprintf(stderr, "maple-rtc event %d: %s\n", code, message);
}
