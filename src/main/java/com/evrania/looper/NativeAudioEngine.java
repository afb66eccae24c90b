/*
 * Exposes an audio engine's controls to Java as static native methods, grouped into engine
 * lifecycle, recording transport, tracks and loop transport, effect stages and note and drum
 * triggering, tape operations, capture, bounce and stutter. A static initializer tries once, when
 * the class loads, to load the shared library behind these methods. It stores the outcome in a
 * flag that isAvailable() returns. Checking that flag first matters because a native method with
 * no loaded library cannot be linked, and calling it throws UnsatisfiedLinkError. Results that
 * come back as String or long are produced by the library; this class passes them through
 * unchanged.
 */
package com.evrania.looper;

/**
 * JNI bridge to the native audio engine library ("spoolnative").
 *
 * <p>{@link #isAvailable()} reports whether the library could be loaded.
 */
public final class NativeAudioEngine {

    /**
     * Set exactly once during class initialization; a failed load is never retried while this
     * class stays loaded.
     */
    private static final boolean LOADED;

    static {
        // A local is needed because a static final must be definitely assigned exactly once, and
        // assigning LOADED in both the try and the catch would break that rule.
        boolean ok;
        try {
            // The JVM maps the bare name to the platform file name (libspoolnative.so on Android
            // and Linux) and searches the library path.
            System.loadLibrary("spoolnative");
            ok = true;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            // Both a missing or unloadable library and a refused load end up as false; any other
            // Error escapes and fails class initialization.
            ok = false;
        }
        LOADED = ok;
    }

    /**
     * Only static members exist, so no instances are made.
     */
    private NativeAudioEngine() {}

    public static boolean isAvailable() { return LOADED; }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public static native String nativeStartEngine(boolean openMic);
    /**
     * Like every native method here, this throws UnsatisfiedLinkError when isAvailable() returns
     * false.
     */
    public static native void nativeStop();
    public static native String nativeGetInfo();

    // ── Recording transport ───────────────────────────────────────────────────

    public static native String nativeStartRecording();
    /**
     * The count comes back as a Java long, so frame counts past the int range survive the JNI
     * boundary.
     */
    public static native long nativeStopRecording();
    public static native void nativeCancelRecording(int track);
    public static native void nativeSetMonitor(boolean on);
    public static native void nativeSetNativeOutputSampleRate(int sampleRate);

    public static native void nativeSetMasterVolume(double gain);
    /**
     * The params array and the three strings are JNI references, so null can reach the library
     * unless the caller prevents it.
     */
    public static native void nativeSetInsert(int bus, int id, int slot,
            int type, boolean enabled, double[] params,
            String interval, String key, String scale);
    public static native void nativeClearClip();

    // ── Tracks + loop transport ───────────────────────────────────────────────

    public static native void nativeSetTrackMuted(int track, boolean on);
    public static native void nativeSetTrackVolume(int track, double gain);
    public static native void nativeSetTrackPlayMode(int track, int mode);
    public static native void nativeSetTrackReverse(int track, boolean on);
    public static native void nativeSetTrackSpeed(int track, double speed, int octave);
    public static native void nativeTriggerSample(int slot);
    public static native void nativePlayTrack(int track, boolean syncStart);
    public static native void nativeStopTrack(int track, boolean immediate);
    public static native void nativeSetTrackTapeAge(int track, double depth);
    public static native void nativePlaySlice(int track, int index, int divisions,
            double velocity);
    public static native void nativeSetTrackPan(int track, double pan);
    public static native void nativeSetTrackStrip(int track, double[] values,
            String revType);
    public static native void nativeSetLoopPlaying(boolean on);
    public static native void nativeSetQuality(int quality);
    public static native void nativeSetSampleRate(int hz);
    public static native void nativeSetAutoTrim(boolean on);
    public static native void nativeSetThreshold(int track, boolean on, double level,
            double preRollSec);

    // ── Effects stages ────────────────────────────────────────────────────────

    public static native void nativeSetDrumFx(double volume, double revSend);
    public static native void nativeSetInputGain(double gain);
    public static native void nativeSetInputFx(double[] values, String harmType,
            String atKey, String atScale);
    public static native void nativeSetVoiceStage(int id, String type,
            boolean harmOn, double mix);
    public static native void nativeKeySampleOn(int slot, double rate,
            int midi, double velocity);
    public static native void nativeKeySynthOn(String patch, int midi, double velocity);
    public static native void nativeKeyNoteOff(int midi);
    public static native void nativeKeyAllOff();
    public static native void nativeDrumSampleVoice(int slot, int ch,
            double velocity);
    public static native void nativeDrumSynthVoice(String voice, int ch,
            double tune, double decay, double velocity);
    public static native void nativeSetMetronome(String mode, String type,
            double bpm);
    public static native void nativeSetMetroGain(double gain);
    public static native void nativeSetClick(boolean on, double bpm);
    /**
     * The three sample loaders pass a whole WAV file as a byte array with a slot index and return
     * the library's boolean result.
     */
    public static native boolean nativeLoadSample(int slot, byte[] wav);
    public static native boolean nativeLoadDrumSample(int slot, byte[] wav);
    public static native boolean nativeLoadKeySample(int slot, byte[] wav);
    public static native boolean nativeStart();
    public static native void nativeSetTunerOn(boolean on);
    public static native String nativeGetTrackPeaks(int track, int buckets);
    public static native String nativeExportTrackWav(int track);
    public static native String nativeImportTrackWav(int track, byte[] wav);
    public static native boolean nativeRestartStreams();

    // ── Tape ops ──────────────────────────────────────────────────────────────

    public static native String nativeCommitFirstLoop(int track, long targetFrames);
    public static native String nativeClearTrack(int track);
    public static native String nativeUndoTrack(int track);
    public static native String nativeRedoTrack(int track);
    public static native String nativeGetState();
    public static native void nativeFadeToBlack(int bars);
    public static native void nativeCancelFadeToBlack();
    public static native void nativeFadeHandled();

    // ── Capture ───────────────────────────────────────────────────────────────

    public static native String nativeStartTrackRecording(int track, boolean overdub,
            int countInBeats, boolean syncStart, long autoStopFrames, double decay,
            double trim, double recFadeSec, boolean quantize, boolean quantizeBar,
            double bpm, String afterMode);

    /**
     * Takes afterMode, quantize, quantizeBar and bpm again, so the stop call can use different
     * values from the ones given to nativeStartTrackRecording.
     */
    public static native String nativeStopTrackRecording(int track, boolean halt, boolean playAfter,
            String afterMode, boolean quantize, boolean quantizeBar, double bpm);

    public static native String nativeStartPunchIn(int track, double start, double end,
            double trim, double recFadeSec);
    public static native void nativeCancelPunch(int track);
    public static native void nativeCancelPendingStop(int track);
    public static native void nativeSetTrackRecSource(int track, int recSource);

    // ── Bounce ────────────────────────────────────────────────────────────────

    public static native String nativeStartBounce(long targetFrames);
    public static native String nativeGetBounceState();
    public static native String nativeFetchBounceWav(boolean stereo);
    public static native void nativeCancelBounce();

    // ── Stutter ───────────────────────────────────────────────────────────────

    public static native void nativeStutterStart(int target, int samples);
    /**
     * The immediate flag follows the same pattern as nativeStopTrack.
     */
    public static native void nativeStutterStop(boolean immediate);
}
