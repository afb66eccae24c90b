/*
 * Stand-in for the native audio engine library "spoolnative" (see README). The real library is a
 * DSP engine on the phone's audio devices; this plain C file only implements, over JNI, each
 * native method that com.evrania.looper.NativeAudioEngine declares. It keeps one engine state:
 * every setter stores what it is given and nativeGetState / nativeGetInfo report it as JSON.
 * Tracks hold mono audio; the stand-in input is a steady tone, so a take is as long as the time
 * between its start and stop calls. WAV files are read and written as 16-bit PCM, and a bounce
 * mixes the tracks. There is no other DSP and no audio device.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TRACKS 8
#define SLOTS 64
#define HISTORY 8
#define TONE_HZ 440.0

#define FN(name) JNICALL Java_com_evrania_looper_NativeAudioEngine_##name
#define ARGS JNIEnv *env, jclass cls

typedef struct { float *data; long frames; } Clip;

typedef struct {
    Clip clip;
    Clip undo[HISTORY], redo[HISTORY];
    int undoCount, redoCount;
    int playing, syncStart, pendingStop, muted, reverse, playMode, recSource, octave;
    double volume, pan, speed, tapeAge;
    int recording, overdub;
    double recStart, decay, trim;
    long autoStopFrames;
    char afterMode[32];
    int thresholdOn;
    double thresholdDb, preRollSec;
    int punchActive;
    double punchStart, punchEnd;
    int sliceIdx, sliceCount, slicePlays;
    double strip[13];
    char revType[32];
} Track;

static struct {
    int outputOpen, inputOpen, restarts, sampleRate, phoneRate, quality;
    int monitor, tunerOn, autoTrim, loopPlaying, loopRecording, clickOn, clip;
    double clickBpm, masterVolume, inputGain, metroGain, loopRecStart;
    long loopFrames;
    char metroMode[32], metroType[32];
    double metroBpm, drumVol, drumRevSend;
    double inputFx[29];
    char harmType[32], atKey[16], atScale[32];
    int voiceId, voiceHarmOn;
    char voiceType[32];
    double voiceMix;
    int insertBus, insertId, insertSlot, insertType, insertEnabled;
    double insertParams[25];
    char insertInterval[32], insertKey[16], insertScale[32];
    int stutterActive, stutterTarget, stutterSamples;
    int fadeActive, fadeBars, fadeHandled;
    Clip samples[SLOTS], drumSamples[SLOTS], keySamples[SLOTS];
    long triggers[SLOTS], drumHits, keyNotes;
    char lastDrum[40];
    int held[128];
    Track tracks[TRACKS];
    float *bounce; /* interleaved stereo */
    long bounceFrames;
} E;

/* Sets the engine's defaults once, when NativeAudioEngine loads the library. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    E.sampleRate = 48000;
    E.autoTrim = 1;
    E.masterVolume = E.inputGain = E.metroGain = 1.0;
    E.clickBpm = E.metroBpm = 120.0;
    strcpy(E.metroMode, "recplay");
    strcpy(E.metroType, "click");
    E.drumVol = 0.8;
    for (int t = 0; t < TRACKS; t++) {
        E.tracks[t].volume = 0.8;
        E.tracks[t].speed = 1.0;
        strcpy(E.tracks[t].revType, "room");
        strcpy(E.tracks[t].afterMode, "play");
    }
    return JNI_VERSION_1_6;
}

static double now_sec(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void copy_str(JNIEnv *env, jstring js, char *dst, size_t size) {
    dst[0] = 0;
    if (js == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    snprintf(dst, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

static void copy_doubles(JNIEnv *env, jdoubleArray arr, double *dst, int len) {
    memset(dst, 0, sizeof(double) * len);
    if (arr == NULL) return;
    jsize n = (*env)->GetArrayLength(env, arr);
    (*env)->GetDoubleArrayRegion(env, arr, 0, n < len ? n : len, dst);
}

static Track *track(int id) { return id >= 0 && id < TRACKS ? &E.tracks[id] : NULL; }

/* ── JSON writer ─────────────────────────────────────────────────────────── */

typedef struct { char *s; size_t len, cap; } Buf;

static void put(Buf *b, const char *fmt, ...) {
    for (;;) {
        va_list ap;
        va_start(ap, fmt);
        size_t room = b->cap - b->len;
        int n = vsnprintf(b->s ? b->s + b->len : NULL, b->s ? room : 0, fmt, ap);
        va_end(ap);
        if (b->s && (size_t) n < room) { b->len += n; return; }
        b->cap = (b->cap + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
}

static void put_str(Buf *b, const char *s) {
    put(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') put(b, "\\%c", c);
        else if (c < 0x20) put(b, "\\u%04x", c);
        else put(b, "%c", c);
    }
    put(b, "\"");
}

static void put_doubles(Buf *b, const double *v, int n) {
    put(b, "[");
    for (int i = 0; i < n; i++) put(b, "%s%g", i ? "," : "", v[i]);
    put(b, "]");
}

static jstring finish(JNIEnv *env, Buf *b) {
    jstring ret = (*env)->NewStringUTF(env, b->s);
    free(b->s);
    return ret;
}

static jstring error_json(JNIEnv *env, const char *msg, int id) {
    Buf b = {0};
    put(&b, "{\"error\":");
    char text[96];
    snprintf(text, sizeof text, msg, id);
    put_str(&b, text);
    put(&b, "}");
    return finish(env, &b);
}

static void put_track(Buf *b, int id) {
    Track *t = &E.tracks[id];
    put(b, "{\"id\":%d,\"frames\":%ld,\"playing\":%s,\"syncStart\":%s,\"pendingStop\":%s,"
        "\"recording\":%s,\"muted\":%s,\"volume\":%g,\"pan\":%g,\"reverse\":%s,\"playMode\":%d,"
        "\"speed\":%g,\"octave\":%d,\"tapeAge\":%g,\"recSource\":%d,\"undo\":%d,\"redo\":%d,",
        id, t->clip.frames, t->playing ? "true" : "false", t->syncStart ? "true" : "false",
        t->pendingStop ? "true" : "false", t->recording ? "true" : "false",
        t->muted ? "true" : "false", t->volume, t->pan, t->reverse ? "true" : "false",
        t->playMode, t->speed, t->octave, t->tapeAge, t->recSource, t->undoCount, t->redoCount);
    put(b, "\"afterMode\":");
    put_str(b, t->afterMode);
    put(b, ",\"threshold\":{\"enabled\":%s,\"db\":%g,\"preRollSec\":%g},"
        "\"punch\":{\"active\":%s,\"start\":%g,\"end\":%g},"
        "\"slice\":{\"idx\":%d,\"count\":%d,\"plays\":%d},\"strip\":",
        t->thresholdOn ? "true" : "false", t->thresholdDb, t->preRollSec,
        t->punchActive ? "true" : "false", t->punchStart, t->punchEnd,
        t->sliceIdx, t->sliceCount, t->slicePlays);
    put_doubles(b, t->strip, 13);
    put(b, ",\"revType\":");
    put_str(b, t->revType);
    put(b, "}");
}

static jstring state_json(JNIEnv *env) {
    Buf b = {0};
    put(&b, "{\"running\":%s,\"micOpen\":%s,\"sampleRate\":%d,\"loopFrames\":%ld,"
        "\"loopPlaying\":%s,\"loopRecording\":%s,\"masterVolume\":%g,\"inputGain\":%g,"
        "\"monitor\":%s,\"tunerOn\":%s,\"autoTrim\":%s,\"quality\":%d,\"clip\":%s,"
        "\"click\":{\"on\":%s,\"bpm\":%g},\"metronome\":{\"mode\":",
        E.outputOpen ? "true" : "false", E.inputOpen ? "true" : "false", E.sampleRate,
        E.loopFrames, E.loopPlaying ? "true" : "false", E.loopRecording ? "true" : "false",
        E.masterVolume, E.inputGain, E.monitor ? "true" : "false", E.tunerOn ? "true" : "false",
        E.autoTrim ? "true" : "false", E.quality, E.clip ? "true" : "false",
        E.clickOn ? "true" : "false", E.clickBpm);
    put_str(&b, E.metroMode);
    put(&b, ",\"type\":");
    put_str(&b, E.metroType);
    put(&b, ",\"bpm\":%g,\"gain\":%g},\"drumFx\":{\"vol\":%g,\"revSend\":%g},"
        "\"inputFx\":{\"v\":", E.metroBpm, E.metroGain, E.drumVol, E.drumRevSend);
    put_doubles(&b, E.inputFx, 29);
    put(&b, ",\"harmType\":");
    put_str(&b, E.harmType);
    put(&b, ",\"atKey\":");
    put_str(&b, E.atKey);
    put(&b, ",\"atScale\":");
    put_str(&b, E.atScale);
    put(&b, "},\"voiceStage\":{\"id\":%d,\"type\":", E.voiceId);
    put_str(&b, E.voiceType);
    put(&b, ",\"harmOn\":%s,\"harmMix\":%g},\"insert\":{\"bus\":%d,\"id\":%d,\"slot\":%d,"
        "\"type\":%d,\"enabled\":%s,\"params\":", E.voiceHarmOn ? "true" : "false", E.voiceMix,
        E.insertBus, E.insertId, E.insertSlot, E.insertType, E.insertEnabled ? "true" : "false");
    put_doubles(&b, E.insertParams, 25);
    put(&b, ",\"interval\":");
    put_str(&b, E.insertInterval);
    put(&b, ",\"key\":");
    put_str(&b, E.insertKey);
    put(&b, ",\"scale\":");
    put_str(&b, E.insertScale);
    put(&b, "},\"stutter\":{\"active\":%s,\"target\":%d,\"samples\":%d},"
        "\"fade\":{\"active\":%s,\"bars\":%d,\"handled\":%s},\"triggers\":[%ld,%ld,%ld],"
        "\"drumHits\":%ld,\"lastDrum\":", E.stutterActive ? "true" : "false", E.stutterTarget,
        E.stutterSamples, E.fadeActive ? "true" : "false", E.fadeBars,
        E.fadeHandled ? "true" : "false", E.triggers[0], E.triggers[1], E.triggers[2], E.drumHits);
    put_str(&b, E.lastDrum);
    put(&b, ",\"keyNotes\":%ld,\"heldKeys\":[", E.keyNotes);
    for (int m = 0, first = 1; m < 128; m++) {
        if (E.held[m]) { put(&b, "%s%d", first ? "" : ",", m); first = 0; }
    }
    put(&b, "],\"tracks\":[");
    for (int t = 0; t < TRACKS; t++) {
        if (t) put(&b, ",");
        put_track(&b, t);
    }
    put(&b, "]}");
    return finish(env, &b);
}

/* ── Clips, takes and history ────────────────────────────────────────────── */

static void clip_free(Clip *c) {
    free(c->data);
    c->data = NULL;
    c->frames = 0;
}

static Clip clip_copy(const Clip *c) {
    Clip r = { NULL, c->frames };
    if (c->frames > 0) {
        r.data = malloc(sizeof(float) * c->frames);
        memcpy(r.data, c->data, sizeof(float) * c->frames);
    }
    return r;
}

static void push(Clip *stack, int *count, Clip c) {
    if (*count == HISTORY) {
        clip_free(&stack[0]);
        memmove(stack, stack + 1, sizeof(Clip) * (HISTORY - 1));
        (*count)--;
    }
    stack[(*count)++] = c;
}

/* Saves the track's audio so the change that follows can be undone; a punch-in before it can no
   longer be cancelled. */
static void remember(Track *t) {
    t->punchActive = 0;
    push(t->undo, &t->undoCount, clip_copy(&t->clip));
    while (t->redoCount > 0) clip_free(&t->redo[--t->redoCount]);
}

static int step_history(Track *t, Clip *from, int *fromCount, Clip *to, int *toCount) {
    if (*fromCount == 0) return 0;
    push(to, toCount, t->clip);
    t->clip = from[--(*fromCount)];
    return 1;
}

static float tone(long i) {
    return (float) (0.25 * E.inputGain * sin(2.0 * M_PI * TONE_HZ * i / E.sampleRate));
}

static long elapsed_frames(double start) {
    double sec = now_sec() - start;
    return sec > 0 ? (long) (sec * E.sampleRate) : 0;
}

static void resize(Clip *c, long frames) {
    c->data = realloc(c->data, sizeof(float) * (frames > 0 ? frames : 1));
    for (long i = c->frames; i < frames; i++) c->data[i] = 0;
    c->frames = frames;
}

/* ── WAV and Base64 ──────────────────────────────────────────────────────── */

static unsigned rd16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long rd32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned long) p[3] << 24;
}

/* Parses a 16-bit PCM WAV into a mono clip (channels averaged); 0 when it is no such file. */
static int parse_wav(const unsigned char *p, long n, Clip *out) {
    if (n < 12 || memcmp(p, "RIFF", 4) || memcmp(p + 8, "WAVE", 4)) return 0;
    unsigned channels = 0, bits = 0, format = 0;
    for (long pos = 12; pos + 8 <= n;) {
        unsigned long size = rd32(p + pos + 4);
        const unsigned char *body = p + pos + 8;
        if (!memcmp(p + pos, "fmt ", 4) && size >= 16 && pos + 8 + 16 <= n) {
            format = rd16(body);
            channels = rd16(body + 2);
            bits = rd16(body + 14);
        } else if (!memcmp(p + pos, "data", 4)) {
            if (format != 1 || bits != 16 || channels == 0) return 0;
            if (size > (unsigned long) (n - pos - 8)) size = n - pos - 8;
            long frames = size / (2 * channels);
            out->frames = frames;
            out->data = malloc(sizeof(float) * (frames > 0 ? frames : 1));
            for (long f = 0; f < frames; f++) {
                double sum = 0;
                for (unsigned c = 0; c < channels; c++) {
                    sum += (short) rd16(body + 2 * (f * channels + c)) / 32768.0;
                }
                out->data[f] = (float) (sum / channels);
            }
            return 1;
        }
        pos += 8 + size + (size & 1);
    }
    return 0;
}

static short to16(float v) {
    if (v > 1) v = 1;
    if (v < -1) v = -1;
    return (short) lrintf(v * 32767);
}

static void wr16(unsigned char *p, unsigned v) { p[0] = v & 0xFF; p[1] = v >> 8 & 0xFF; }
static void wr32(unsigned char *p, unsigned long v) { wr16(p, v & 0xFFFF); wr16(p + 2, v >> 16); }

/* Base64 of a 16-bit PCM WAV of the interleaved samples, as a Java string. */
static jstring wav_base64(JNIEnv *env, const float *v, long frames, int channels) {
    long dataBytes = frames * channels * 2, n = 44 + dataBytes;
    unsigned char *w = malloc(n);
    memcpy(w, "RIFF", 4);
    wr32(w + 4, n - 8);
    memcpy(w + 8, "WAVEfmt ", 8);
    wr32(w + 16, 16);
    wr16(w + 20, 1);
    wr16(w + 22, channels);
    wr32(w + 24, E.sampleRate);
    wr32(w + 28, (unsigned long) E.sampleRate * channels * 2);
    wr16(w + 32, channels * 2);
    wr16(w + 34, 16);
    memcpy(w + 36, "data", 4);
    wr32(w + 40, dataBytes);
    for (long i = 0; i < frames * channels; i++) wr16(w + 44 + 2 * i, (unsigned short) to16(v[i]));

    static const char *abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc((n + 2) / 3 * 4 + 1), *o = out;
    for (long i = 0; i < n; i += 3) {
        unsigned long triple = (unsigned long) w[i] << 16
            | (i + 1 < n ? w[i + 1] << 8 : 0) | (i + 2 < n ? w[i + 2] : 0);
        *o++ = abc[triple >> 18 & 63];
        *o++ = abc[triple >> 12 & 63];
        *o++ = i + 1 < n ? abc[triple >> 6 & 63] : '=';
        *o++ = i + 2 < n ? abc[triple & 63] : '=';
    }
    *o = 0;
    jstring ret = (*env)->NewStringUTF(env, out);
    free(out);
    free(w);
    return ret;
}

static int parse_wav_array(JNIEnv *env, jbyteArray wav, Clip *out) {
    jsize n = (*env)->GetArrayLength(env, wav);
    jbyte *bytes = (*env)->GetByteArrayElements(env, wav, NULL);
    int ok = parse_wav((const unsigned char *) bytes, n, out);
    (*env)->ReleaseByteArrayElements(env, wav, bytes, JNI_ABORT);
    return ok;
}

static jboolean load_into(JNIEnv *env, Clip *bank, int slot, jbyteArray wav) {
    Clip c;
    if (slot < 0 || slot >= SLOTS || !parse_wav_array(env, wav, &c)) return JNI_FALSE;
    clip_free(&bank[slot]);
    bank[slot] = c;
    return JNI_TRUE;
}

/* ── Lifecycle ───────────────────────────────────────────────────────────── */

JNIEXPORT jstring FN(nativeStartEngine)(ARGS, jboolean openMic) {
    E.outputOpen = 1;
    if (openMic) E.inputOpen = 1;
    return NULL;
}

JNIEXPORT jboolean FN(nativeStart)(ARGS) {
    E.outputOpen = 1;
    return JNI_TRUE;
}

JNIEXPORT void FN(nativeStop)(ARGS) {
    E.outputOpen = 0;
    E.inputOpen = 0;
}

JNIEXPORT jboolean FN(nativeRestartStreams)(ARGS) {
    if (!E.outputOpen) return JNI_FALSE;
    E.restarts++;
    return JNI_TRUE;
}

JNIEXPORT jstring FN(nativeGetInfo)(ARGS) {
    Buf b = {0};
    put(&b, "{\"engine\":\"spoolnative stand-in\",\"outputOpen\":%s,\"inputOpen\":%s,"
        "\"sampleRate\":%d,\"phoneSampleRate\":%d,\"restarts\":%d,\"lastOutputError\":\"\"}",
        E.outputOpen ? "true" : "false", E.inputOpen ? "true" : "false", E.sampleRate,
        E.phoneRate, E.restarts);
    return finish(env, &b);
}

JNIEXPORT jstring FN(nativeGetState)(ARGS) {
    return state_json(env);
}

JNIEXPORT void FN(nativeSetNativeOutputSampleRate)(ARGS, jint rate) { E.phoneRate = rate; }

/* 0 follows the phone's rate, or 48000 while that is unknown. */
JNIEXPORT void FN(nativeSetSampleRate)(ARGS, jint hz) {
    E.sampleRate = hz > 0 ? hz : E.phoneRate > 0 ? E.phoneRate : 48000;
}

JNIEXPORT void FN(nativeSetQuality)(ARGS, jint quality) { E.quality = quality; }
JNIEXPORT void FN(nativeSetAutoTrim)(ARGS, jboolean on) { E.autoTrim = on; }
JNIEXPORT void FN(nativeSetTunerOn)(ARGS, jboolean on) { E.tunerOn = on; }
JNIEXPORT void FN(nativeSetMonitor)(ARGS, jboolean on) { E.monitor = on; }
JNIEXPORT void FN(nativeSetMasterVolume)(ARGS, jdouble gain) { E.masterVolume = gain; }
JNIEXPORT void FN(nativeSetInputGain)(ARGS, jdouble gain) { E.inputGain = gain; }
JNIEXPORT void FN(nativeClearClip)(ARGS) { E.clip = 0; }
JNIEXPORT void FN(nativeSetMetroGain)(ARGS, jdouble gain) { E.metroGain = gain; }

JNIEXPORT void FN(nativeSetClick)(ARGS, jboolean on, jdouble bpm) {
    E.clickOn = on;
    E.clickBpm = bpm;
}

JNIEXPORT void FN(nativeSetMetronome)(ARGS, jstring mode, jstring type, jdouble bpm) {
    copy_str(env, mode, E.metroMode, sizeof E.metroMode);
    copy_str(env, type, E.metroType, sizeof E.metroType);
    E.metroBpm = bpm;
}

/* ── Single loop ─────────────────────────────────────────────────────────── */

JNIEXPORT jstring FN(nativeStartRecording)(ARGS) {
    E.inputOpen = 1;
    E.loopRecording = 1;
    E.loopRecStart = now_sec();
    return NULL;
}

JNIEXPORT jlong FN(nativeStopRecording)(ARGS) {
    if (!E.loopRecording) return 0;
    E.loopRecording = 0;
    E.loopFrames = elapsed_frames(E.loopRecStart);
    return E.loopFrames;
}

JNIEXPORT void FN(nativeSetLoopPlaying)(ARGS, jboolean on) { E.loopPlaying = on; }

/* ── Samples, drums and keys ─────────────────────────────────────────────── */

JNIEXPORT jboolean FN(nativeLoadSample)(ARGS, jint slot, jbyteArray wav) {
    return load_into(env, E.samples, slot, wav);
}

JNIEXPORT jboolean FN(nativeLoadDrumSample)(ARGS, jint slot, jbyteArray wav) {
    return load_into(env, E.drumSamples, slot, wav);
}

JNIEXPORT jboolean FN(nativeLoadKeySample)(ARGS, jint slot, jbyteArray wav) {
    return load_into(env, E.keySamples, slot, wav);
}

JNIEXPORT void FN(nativeTriggerSample)(ARGS, jint slot) {
    if (slot >= 0 && slot < SLOTS && E.samples[slot].frames > 0) E.triggers[slot]++;
}

JNIEXPORT void FN(nativeDrumSampleVoice)(ARGS, jint slot, jint ch, jdouble vel) {
    if (slot < 0 || slot >= SLOTS || E.drumSamples[slot].frames == 0) return;
    E.drumHits++;
    snprintf(E.lastDrum, sizeof E.lastDrum, "sample:%d", slot);
}

JNIEXPORT void FN(nativeDrumSynthVoice)(ARGS, jstring voice, jint ch, jdouble tune,
        jdouble decay, jdouble vel) {
    E.drumHits++;
    copy_str(env, voice, E.lastDrum, sizeof E.lastDrum);
}

JNIEXPORT void FN(nativeSetDrumFx)(ARGS, jdouble vol, jdouble revSend) {
    E.drumVol = vol;
    E.drumRevSend = revSend;
}

static void note_on(int midi) {
    if (midi < 0 || midi > 127) return;
    E.held[midi] = 1;
    E.keyNotes++;
}

JNIEXPORT void FN(nativeKeySampleOn)(ARGS, jint slot, jdouble rate, jint midi, jdouble vel) {
    if (slot >= 0 && slot < SLOTS && E.keySamples[slot].frames > 0) note_on(midi);
}

JNIEXPORT void FN(nativeKeySynthOn)(ARGS, jstring patch, jint midi, jdouble vel) { note_on(midi); }

JNIEXPORT void FN(nativeKeyNoteOff)(ARGS, jint midi) {
    if (midi >= 0 && midi <= 127) E.held[midi] = 0;
}

JNIEXPORT void FN(nativeKeyAllOff)(ARGS) { memset(E.held, 0, sizeof E.held); }

/* ── Effects stages ──────────────────────────────────────────────────────── */

JNIEXPORT void FN(nativeSetInsert)(ARGS, jint bus, jint id, jint slot, jint type,
        jboolean enabled, jdoubleArray params, jstring interval, jstring key, jstring scale) {
    E.insertBus = bus;
    E.insertId = id;
    E.insertSlot = slot;
    E.insertType = type;
    E.insertEnabled = enabled;
    copy_doubles(env, params, E.insertParams, 25);
    copy_str(env, interval, E.insertInterval, sizeof E.insertInterval);
    copy_str(env, key, E.insertKey, sizeof E.insertKey);
    copy_str(env, scale, E.insertScale, sizeof E.insertScale);
}

JNIEXPORT void FN(nativeSetInputFx)(ARGS, jdoubleArray v, jstring harmType, jstring atKey,
        jstring atScale) {
    copy_doubles(env, v, E.inputFx, 29);
    copy_str(env, harmType, E.harmType, sizeof E.harmType);
    copy_str(env, atKey, E.atKey, sizeof E.atKey);
    copy_str(env, atScale, E.atScale, sizeof E.atScale);
}

JNIEXPORT void FN(nativeSetVoiceStage)(ARGS, jint id, jstring type, jboolean harmOn,
        jdouble harmMix) {
    E.voiceId = id;
    copy_str(env, type, E.voiceType, sizeof E.voiceType);
    E.voiceHarmOn = harmOn;
    E.voiceMix = harmMix;
}

JNIEXPORT void FN(nativeStutterStart)(ARGS, jint target, jint samples) {
    E.stutterActive = 1;
    E.stutterTarget = target;
    E.stutterSamples = samples;
}

JNIEXPORT void FN(nativeStutterStop)(ARGS, jboolean immediate) { E.stutterActive = 0; }

JNIEXPORT void FN(nativeFadeToBlack)(ARGS, jint bars) {
    E.fadeActive = 1;
    E.fadeBars = bars;
    E.fadeHandled = 0;
}

JNIEXPORT void FN(nativeCancelFadeToBlack)(ARGS) { E.fadeActive = 0; }

JNIEXPORT void FN(nativeFadeHandled)(ARGS) {
    E.fadeActive = 0;
    E.fadeHandled = 1;
}

/* ── Tracks ──────────────────────────────────────────────────────────────── */

JNIEXPORT void FN(nativePlayTrack)(ARGS, jint id, jboolean syncStart) {
    Track *t = track(id);
    if (!t) return;
    t->playing = 1;
    t->syncStart = syncStart;
    t->pendingStop = 0;
}

/* An immediate stop ends playback now; otherwise the stop waits for the loop's end. */
JNIEXPORT void FN(nativeStopTrack)(ARGS, jint id, jboolean immediate) {
    Track *t = track(id);
    if (!t) return;
    if (immediate) t->playing = t->pendingStop = 0;
    else if (t->playing) t->pendingStop = 1;
}

JNIEXPORT void FN(nativeCancelPendingStop)(ARGS, jint id) {
    Track *t = track(id);
    if (t) t->pendingStop = 0;
}

JNIEXPORT void FN(nativeSetTrackMuted)(ARGS, jint id, jboolean on) {
    Track *t = track(id);
    if (t) t->muted = on;
}

JNIEXPORT void FN(nativeSetTrackVolume)(ARGS, jint id, jdouble gain) {
    Track *t = track(id);
    if (t) t->volume = gain;
}

JNIEXPORT void FN(nativeSetTrackPan)(ARGS, jint id, jdouble pan) {
    Track *t = track(id);
    if (t) t->pan = pan;
}

JNIEXPORT void FN(nativeSetTrackPlayMode)(ARGS, jint id, jint mode) {
    Track *t = track(id);
    if (t) t->playMode = mode;
}

JNIEXPORT void FN(nativeSetTrackReverse)(ARGS, jint id, jboolean on) {
    Track *t = track(id);
    if (t) t->reverse = on;
}

JNIEXPORT void FN(nativeSetTrackSpeed)(ARGS, jint id, jdouble speed, jint octave) {
    Track *t = track(id);
    if (!t) return;
    t->speed = speed;
    t->octave = octave;
}

JNIEXPORT void FN(nativeSetTrackTapeAge)(ARGS, jint id, jdouble age) {
    Track *t = track(id);
    if (t) t->tapeAge = age;
}

JNIEXPORT void FN(nativeSetTrackRecSource)(ARGS, jint id, jint src) {
    Track *t = track(id);
    if (t) t->recSource = src;
}

JNIEXPORT void FN(nativePlaySlice)(ARGS, jint id, jint idx, jint count, jdouble vel) {
    Track *t = track(id);
    if (!t || t->clip.frames == 0 || count <= 0 || idx < 0 || idx >= count) return;
    t->sliceIdx = idx;
    t->sliceCount = count;
    t->slicePlays++;
}

JNIEXPORT void FN(nativeSetTrackStrip)(ARGS, jint id, jdoubleArray v, jstring revType) {
    Track *t = track(id);
    if (!t) return;
    copy_doubles(env, v, t->strip, 13);
    copy_str(env, revType, t->revType, sizeof t->revType);
}

JNIEXPORT void FN(nativeSetThreshold)(ARGS, jint id, jboolean enabled, jdouble db,
        jdouble preRollSec) {
    Track *t = track(id);
    if (!t) return;
    t->thresholdOn = enabled;
    t->thresholdDb = db;
    t->preRollSec = preRollSec;
}

/* ── Capture ─────────────────────────────────────────────────────────────── */

JNIEXPORT jstring FN(nativeStartTrackRecording)(ARGS, jint id, jboolean overdub,
        jint countInBeats, jboolean syncStart, jlong autoStopFrames, jdouble decay, jdouble trim,
        jdouble recFadeSec, jboolean quantize, jboolean quantizeBar, jdouble bpm,
        jstring afterMode) {
    Track *t = track(id);
    if (!t) return (*env)->NewStringUTF(env, "No such track");
    E.inputOpen = 1;
    t->recording = 1;
    t->overdub = overdub;
    t->autoStopFrames = autoStopFrames;
    t->decay = decay;
    t->trim = trim;
    t->syncStart = syncStart;
    copy_str(env, afterMode, t->afterMode, sizeof t->afterMode);
    /* The take begins once the count-in beats have passed. */
    t->recStart = now_sec() + (bpm > 0 ? countInBeats * 60.0 / bpm : 0);
    return NULL;
}

JNIEXPORT jstring FN(nativeStopTrackRecording)(ARGS, jint id, jboolean halt,
        jboolean playAfter, jstring afterMode, jboolean quantize, jboolean quantizeBar,
        jdouble bpm) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    if (!t->recording) return error_json(env, "Track %d is not recording", id);
    t->recording = 0;
    long frames = elapsed_frames(t->recStart);
    if (t->autoStopFrames > 0 && frames > t->autoStopFrames) frames = t->autoStopFrames;
    if ((quantize || quantizeBar) && bpm > 0) {
        long unit = lrint(E.sampleRate * 60.0 / bpm * (quantizeBar ? 4 : 1));
        frames = (frames + unit / 2) / unit * unit;
        if (frames == 0) frames = unit;
    }
    if (frames > 0) {
        remember(t);
        if (t->overdub && t->clip.frames > 0) {
            for (long i = 0; i < t->clip.frames; i++) t->clip.data[i] *= (float) t->decay;
            for (long i = 0; i < frames; i++) {
                t->clip.data[i % t->clip.frames] += (float) (t->trim * tone(i));
            }
        } else {
            t->clip.frames = 0;
            resize(&t->clip, frames);
            for (long i = 0; i < frames; i++) t->clip.data[i] = (float) (t->trim * tone(i));
        }
    }
    copy_str(env, afterMode, t->afterMode, sizeof t->afterMode);
    t->playing = playAfter && !halt;
    return state_json(env);
}

JNIEXPORT void FN(nativeCancelRecording)(ARGS, jint id) {
    Track *t = track(id);
    if (t) t->recording = 0;
}

/* A punch-in replaces its span of the track, given as fractions of the track's length. */
JNIEXPORT jstring FN(nativeStartPunchIn)(ARGS, jint id, jdouble start, jdouble end,
        jdouble trim, jdouble recFadeSec) {
    Track *t = track(id);
    if (!t) return (*env)->NewStringUTF(env, "No such track");
    if (t->clip.frames == 0) return (*env)->NewStringUTF(env, "Nothing to punch into");
    if (start < 0 || end > 1 || start >= end) return (*env)->NewStringUTF(env, "Bad punch span");
    remember(t);
    for (long i = (long) (start * t->clip.frames); i < (long) (end * t->clip.frames); i++) {
        t->clip.data[i] = (float) (trim * tone(i));
    }
    t->punchActive = 1;
    t->punchStart = start;
    t->punchEnd = end;
    return NULL;
}

/* Withdraws the punch-in that is still active, restoring the audio it replaced. */
JNIEXPORT void FN(nativeCancelPunch)(ARGS, jint id) {
    Track *t = track(id);
    if (!t || !t->punchActive) return;
    t->punchActive = 0;
    clip_free(&t->clip);
    t->clip = t->undo[--t->undoCount];
}

/* ── Tape ops ────────────────────────────────────────────────────────────── */

JNIEXPORT jstring FN(nativeCommitFirstLoop)(ARGS, jint id, jlong targetFrames) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    if (targetFrames <= 0) return error_json(env, "Track %d needs targetFrames", id);
    E.loopFrames = targetFrames;
    resize(&t->clip, targetFrames);
    return state_json(env);
}

JNIEXPORT jstring FN(nativeClearTrack)(ARGS, jint id) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    if (t->clip.frames > 0) {
        remember(t);
        clip_free(&t->clip);
    }
    t->playing = t->pendingStop = 0;
    return state_json(env);
}

JNIEXPORT jstring FN(nativeUndoTrack)(ARGS, jint id) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    if (!step_history(t, t->undo, &t->undoCount, t->redo, &t->redoCount)) {
        return error_json(env, "Nothing to undo on track %d", id);
    }
    t->punchActive = 0;
    return state_json(env);
}

JNIEXPORT jstring FN(nativeRedoTrack)(ARGS, jint id) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    if (!step_history(t, t->redo, &t->redoCount, t->undo, &t->undoCount)) {
        return error_json(env, "Nothing to redo on track %d", id);
    }
    return state_json(env);
}

/* ── Track audio in and out ──────────────────────────────────────────────── */

JNIEXPORT jstring FN(nativeGetTrackPeaks)(ARGS, jint id, jint buckets) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    Buf b = {0};
    put(&b, "{\"id\":%d,\"frames\":%ld,\"peaks\":[", id, t->clip.frames);
    for (int k = 0; t->clip.frames > 0 && k < buckets; k++) {
        float peak = 0;
        for (long i = t->clip.frames * k / buckets; i < t->clip.frames * (k + 1) / buckets; i++) {
            if (fabsf(t->clip.data[i]) > peak) peak = fabsf(t->clip.data[i]);
        }
        put(&b, "%s%.4f", k ? "," : "", peak);
    }
    put(&b, "]}");
    return finish(env, &b);
}

JNIEXPORT jstring FN(nativeExportTrackWav)(ARGS, jint id) {
    Track *t = track(id);
    if (!t || t->clip.frames == 0) return (*env)->NewStringUTF(env, "");
    return wav_base64(env, t->clip.data, t->clip.frames, 1);
}

JNIEXPORT jstring FN(nativeImportTrackWav)(ARGS, jint id, jbyteArray wav) {
    Track *t = track(id);
    if (!t) return error_json(env, "No such track %d", id);
    Clip c;
    if (!parse_wav_array(env, wav, &c)) return error_json(env, "Track %d: not a 16-bit PCM WAV", id);
    remember(t);
    clip_free(&t->clip);
    t->clip = c;
    return state_json(env);
}

/* ── Bounce ──────────────────────────────────────────────────────────────── */

static jstring bounce_state(JNIEnv *env) {
    Buf b = {0};
    put(&b, "{\"rendering\":false,\"done\":%s,\"progress\":%g,\"frames\":%ld}",
        E.bounce ? "true" : "false", E.bounce ? 1.0 : 0.0, E.bounceFrames);
    return finish(env, &b);
}

/* Renders targetFrames (0: the longest track) of the unmuted tracks, looped, at their volume
   and pan and the master volume, into a stereo buffer. */
JNIEXPORT jstring FN(nativeStartBounce)(ARGS, jlong targetFrames) {
    long frames = targetFrames;
    for (int k = 0; targetFrames <= 0 && k < TRACKS; k++) {
        if (E.tracks[k].clip.frames > frames) frames = E.tracks[k].clip.frames;
    }
    free(E.bounce);
    E.bounce = calloc(frames > 0 ? frames * 2 : 1, sizeof(float));
    E.bounceFrames = frames > 0 ? frames : 0;
    for (int k = 0; k < TRACKS; k++) {
        Track *t = &E.tracks[k];
        if (t->muted || t->clip.frames == 0) continue;
        double left = E.masterVolume * t->volume * (t->pan > 0 ? 1 - t->pan : 1);
        double right = E.masterVolume * t->volume * (t->pan < 0 ? 1 + t->pan : 1);
        for (long i = 0; i < E.bounceFrames; i++) {
            float s = t->clip.data[i % t->clip.frames];
            E.bounce[2 * i] += (float) (s * left);
            E.bounce[2 * i + 1] += (float) (s * right);
        }
    }
    for (long i = 0; i < E.bounceFrames * 2; i++) {
        if (fabsf(E.bounce[i]) > 1) E.clip = 1;
    }
    return bounce_state(env);
}

JNIEXPORT jstring FN(nativeGetBounceState)(ARGS) { return bounce_state(env); }

JNIEXPORT jstring FN(nativeFetchBounceWav)(ARGS, jboolean stereo) {
    if (!E.bounce) return (*env)->NewStringUTF(env, "");
    if (stereo) return wav_base64(env, E.bounce, E.bounceFrames, 2);
    float *mono = malloc(sizeof(float) * (E.bounceFrames > 0 ? E.bounceFrames : 1));
    for (long i = 0; i < E.bounceFrames; i++) mono[i] = (E.bounce[2 * i] + E.bounce[2 * i + 1]) / 2;
    jstring ret = wav_base64(env, mono, E.bounceFrames, 1);
    free(mono);
    return ret;
}

JNIEXPORT void FN(nativeCancelBounce)(ARGS) {
    free(E.bounce);
    E.bounce = NULL;
    E.bounceFrames = 0;
}
