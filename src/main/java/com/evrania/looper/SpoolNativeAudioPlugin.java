/*
 * Exposes a native audio engine to the web layer through Capacitor. Every plugin method except
 * printManual first checks that the engine library is present, then reads its arguments with
 * defaults, forwards them to a static NativeAudioEngine call, and resolves or rejects the JS call.
 * Engine calls that return JSON text go through resolveEngineJson. Methods that need the mic use
 * the microphone permission alias, and a permission callback resumes the work with the same call.
 * Shared fields tie calls together: started gates route restarts and teardown, engineInputReady
 * lets track recordings skip the permission check, and the name-to-slot maps filled by the bank
 * loads decide whether drumVoice and keyNoteOn can play a loaded one-shot.
 */
package com.evrania.looper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SpoolNativeAudio — Capacitor bridge to the native audio engine
 * (NativeAudioEngine). Every engine call rejects when the engine is not
 * present in this build.
 */
@CapacitorPlugin(
    name = "SpoolNativeAudio",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class SpoolNativeAudioPlugin extends Plugin {

    // Bundled one-shots for the legacy pad surface. Array index i is the engine sample slot that
    // start loads and trigger plays, so the order here fixes which id plays which sound.
    private static final String[] SAMPLE_FILES = {
        "public/samples/drums/kick-808-01.wav",
        "public/samples/drums/snare-808.wav",
        "public/samples/drums/hihat-808.wav",
    };
    // Display names parallel to SAMPLE_FILES by index. start joins the names of the slots it
    // loaded into its "loaded" result, so both arrays must keep the same length and order.
    private static final String[] SAMPLE_NAMES = { "KICK", "SNARE", "HAT" };

    // True once an output stream has opened through start or doStartEngine; stop and
    // handleOnDestroy clear it. start uses it to open the engine only once, and the route-restart
    // runnable does nothing while it is false.
    private boolean started = false;

    private static final String TAG = "SpoolNativeAudio";
    // Set only after registerAudioDeviceCallback returns. A skipped registration (no activity, no
    // AudioManager) or a failed one leaves it false, so the next doStartEngine tries again.
    private boolean routeCallbackRegistered = false;
    /* Set true after the first ADDED callback fires — that fires immediately
       at registration for currently-connected devices and must not restart
       the streams. Only REMOVED, and ADDED after priming, mean the route
       genuinely changed. */
    private boolean routeCallbackPrimed = false;
    // Holds the print WebView created in printManual, so it stays referenced after the UI-thread
    // lambda returns and while the page loads. Each print call replaces it.
    private WebView manualPrintView;
    // Main-looper handler that both delivers the device callbacks and runs the delayed restart, so
    // the runnable is queued and removed on one thread.
    private Handler routeHandler;
    private Runnable routeRestartRunnable;
    // Kept so handleOnDestroy can unregister the same callback instance.
    private AudioDeviceCallback routeCallback;

    /* Coalesce route-change restarts: several device add/remove events fire in
       quick succession when switching headsets; restart ONCE, after a short
       settle delay, instead of thrashing the streams. */
    private void scheduleRouteRestart() {
        // Both stay null until ensureRouteCallback gets past its activity and AudioManager checks,
        // so events before then are ignored.
        if (routeHandler == null || routeRestartRunnable == null) return;
        // Removing the queued runnable before reposting restarts the 250 ms window on every event.
        // Events at 0, 100 and 200 ms lead to a single restart at 450 ms.
        routeHandler.removeCallbacks(routeRestartRunnable);
        routeHandler.postDelayed(routeRestartRunnable, 250);
    }

    /* True once the engine has opened the mic input — startTrackRecording then
       skips the permission round-trip. */
    private boolean engineInputReady = false;

    /* True iff openMic was requested for the in-flight permission round-trip —
       survives the round-trip so the callback knows whether to open input. */
    private boolean pendingOpenMic = true;

    /* Named one-shots (samples library): name -> index, and which have
       loaded successfully. */
    private final Map<String, Integer> drumIdxByName = new HashMap<>();
    // Same name-to-slot mapping for the key bank. A name maps to its position in the names array
    // of the last loadSampleSet run that listed it.
    private final Map<String, Integer> keyIdxByName = new HashMap<>();
    // Names whose WAV the engine accepted. A name can be in the index map without being here when
    // its asset failed to read or parse; the play paths require both before using a sample.
    private final Set<String> drumLoadedNames = new HashSet<>();
    private final Set<String> keyLoadedNames = new HashSet<>();
    // Once true, loadDrumSamples replays drumLoadSummary and never reads assets again for this
    // plugin instance. It stays false after a rejected call, so the client can retry with valid
    // arrays.
    private boolean drumSamplesLoaded = false;
    private boolean keySamplesLoaded = false;
    /* Cached result JSON per bank — a repeat load call replays it instead of
       loading the bank again. */
    private String drumLoadSummary = null;
    // Null until the first loadKeySamples whose arrays pass validation. loadKeySamples reads it
    // only after keySamplesLoaded is true.
    private String keyLoadSummary = null;

    // Gate run first by the engine-facing methods. When it returns false the call is already
    // rejected, so callers must return at once and not touch the call again.
    private boolean requireEngine(PluginCall call) {
        if (!NativeAudioEngine.isAvailable()) {
            call.reject("Native audio engine is not present in this build (proof flavor only).");
            return false;
        }
        return true;
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!requireEngine(call)) return;
        // Only the first start opens the engine. A repeat call skips nativeStart but still reloads
        // the three bundled samples below.
        if (!started) {
            if (!NativeAudioEngine.nativeStart()) {
                // Optional diagnosis: the engine's info JSON may carry lastOutputError. If the
                // info does not parse or the key is absent, detail stays empty and the message
                // ends with a plain period; a detail X adds " (X)." instead.
                String detail = "";
                try {
                    detail = new JSONObject(NativeAudioEngine.nativeGetInfo())
                        .optString("lastOutputError", "");
                } catch (JSONException ignored) {}
                call.reject("Native output stream failed to open"
                    + (detail.isEmpty() ? "." : " (" + detail + ").")
                    + " Pads and click need the output stream, so the engine is not running.");
                return;
            }
            // Set only after a successful open, so a failed start can simply be called again.
            started = true;
        }
        JSObject ret = new JSObject();
        StringBuilder loaded = new StringBuilder();
        // Loads each bundled file into slot i. The first read or parse failure rejects and
        // returns, leaving earlier slots loaded and started still true. With all three loaded, the
        // result is loaded = "KICK, SNARE, HAT".
        for (int i = 0; i < SAMPLE_FILES.length; i++) {
            try {
                byte[] wav = readAsset(SAMPLE_FILES[i]);
                if (!NativeAudioEngine.nativeLoadSample(i, wav)) {
                    call.reject("Native WAV parse failed for " + SAMPLE_FILES[i]);
                    return;
                }
                // The separator goes only between names, so the list never starts with a comma.
                if (loaded.length() > 0) loaded.append(", ");
                loaded.append(SAMPLE_NAMES[i]);
            } catch (IOException e) {
                call.reject("Could not read bundled sample " + SAMPLE_FILES[i] + ": " + e.getMessage());
                return;
            }
        }
        ret.put("loaded", loaded.toString());
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeStop();
        // Cleared unconditionally, so the next start calls nativeStart again.
        started = false;
        call.resolve();
    }

    /* printManual — render the bundled public/spool-manual.html via a
       hidden WebView and open the Android print dialog. */
    @PluginMethod
    public void printManual(PluginCall call) {
        // Both the WebView and the print service need an activity. Without one, nothing is
        // scheduled and the call is rejected at once.
        if (getActivity() == null) {
            call.reject("Print unavailable: no activity.");
            return;
        }
        // The WebView is created and driven on the UI thread. The call is settled later from the
        // page callback, not when printManual returns.
        getActivity().runOnUiThread(() -> {
            try {
                manualPrintView = new WebView(getContext());
                WebView wv = manualPrintView;
                wv.getSettings().setJavaScriptEnabled(true);
                wv.setWebViewClient(new WebViewClient() {
                    private boolean printed = false;
                    @Override public void onPageFinished(WebView view, String url) {
                        // onPageFinished can be delivered more than once for a load. The flag lets
                        // only the first delivery print, so the call is settled once.
                        if (printed) return;
                        printed = true;
                        try {
                            // measure + layout the off-screen view before printing
                            int w = View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY);
                            int h = View.MeasureSpec.makeMeasureSpec(1448, View.MeasureSpec.EXACTLY);
                            // The view is never attached to a window, so it is measured at an
                            // exact 1024 by 1448 pixel size and laid out by hand before an adapter
                            // is taken from it.
                            view.measure(w, h);
                            view.layout(0, 0, 1024, 1448);
                            PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                            // A null print service rejects from inside the page callback, and the
                            // return skips printing.
                            if (pm == null) { call.reject("Print service unavailable on this device."); return; }
                            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Spool Manual");
                            // An empty PrintAttributes builder sets no preferred media or color,
                            // so those are left to the system print dialog.
                            pm.print("Spool Manual", adapter, new PrintAttributes.Builder().build());
                            // Resolves as soon as the dialog is requested, not when the print job
                            // finishes.
                            call.resolve();
                        } catch (Exception e) { call.reject("Print failed: " + e.getMessage()); }
                    }
                });
                // The load is asynchronous. Only exceptions thrown while creating and configuring
                // the WebView reach the catch below; everything after the load runs later on the
                // UI thread.
                wv.loadUrl("file:///android_asset/public/spool-manual.html");
            } catch (Exception e) { call.reject("Print failed: " + e.getMessage()); }
        });
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        if (!requireEngine(call)) return;
        try {
            // Pushes the phone's output rate to the engine first, then parses the engine's info
            // string into the result. A malformed string rejects instead.
            pushNativeOutputSampleRate();
            call.resolve(JSObject.fromJSONObject(new JSONObject(NativeAudioEngine.nativeGetInfo())));
        } catch (JSONException e) {
            call.reject("Bad native info payload: " + e.getMessage());
        }
    }

    @PluginMethod
    public void trigger(PluginCall call) {
        if (!requireEngine(call)) return;
        // getInt without a default gives null for a missing id, so the null check covers an absent
        // argument. With three samples the valid range is 0..2; id 3, for example, rejects with
        // "trigger needs id 0..2".
        Integer id = call.getInt("id");
        if (id == null || id < 0 || id >= SAMPLE_FILES.length) {
            call.reject("trigger needs id 0.." + (SAMPLE_FILES.length - 1));
            return;
        }
        NativeAudioEngine.nativeTriggerSample(id);
        call.resolve();
    }

    @PluginMethod
    public void setClick(PluginCall call) {
        if (!requireEngine(call)) return;
        // Boolean.TRUE.equals turns a null flag into false, and the null check on bpm falls back
        // to 120. A null therefore never reaches unboxing.
        Boolean on = call.getBoolean("on", false);
        Double bpm = call.getDouble("bpm", 120.0);
        NativeAudioEngine.nativeSetClick(Boolean.TRUE.equals(on), bpm != null ? bpm : 120.0);
        call.resolve();
    }

    @PluginMethod
    public void startRecording(PluginCall call) {
        if (!requireEngine(call)) return;
        // Legacy recording path. Without a granted mic, the permission request parks the call and
        // micPermCallback resumes it with the same call object.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermCallback");
            return;
        }
        beginRecording(call);
    }

    @PermissionCallback
    private void micPermCallback(PluginCall call) {
        // The state is read again after the dialog because the user may have denied access.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            beginRecording(call);
        } else {
            call.reject("Microphone permission denied — the loop track needs the mic.");
        }
    }

    private void beginRecording(PluginCall call) {
        // The engine reports failure as a non-empty message and success as null or "". The engine
        // check already ran in startRecording before either path reaches here.
        String err = NativeAudioEngine.nativeStartRecording();
        if (err != null && !err.isEmpty()) {
            // Input failure is NOT fatal — playback + click run on the output
            // stream.
            call.reject("Mic input could not open (" + err
                + "). The engine is still running — pads and click work; only recording is unavailable.");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        if (!requireEngine(call)) return;
        long frames = NativeAudioEngine.nativeStopRecording();
        JSObject ret = new JSObject();
        // The result carries the recorded length in frames exactly as the engine reports it.
        ret.put("loopLengthFrames", frames);
        call.resolve(ret);
    }

    @PluginMethod
    public void setLoopPlaying(PluginCall call) {
        if (!requireEngine(call)) return;
        Boolean playing = call.getBoolean("playing", false);
        NativeAudioEngine.nativeSetLoopPlaying(Boolean.TRUE.equals(playing));
        call.resolve();
    }

    // === Single-engine surface ===

    /** Start the single always-on engine. Opens the output stream always; the
     *  input stream only when requested AND the mic permission is GRANTED.
     *  Output-stream failure is fatal; input failure degrades (warning). */
    @PluginMethod
    public void startEngine(PluginCall call) {
        if (!requireEngine(call)) return;
        // openMic defaults to true, so a missing or non-boolean value still requests the mic.
        boolean openMic = Boolean.TRUE.equals(call.getBoolean("openMic", true));
        // Saved in a field because the permission callback only gets the call back and must
        // combine this flag with the grant result.
        pendingOpenMic = openMic;
        if (openMic && getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "micPermCallbackEngine");
            return;
        }
        // Reached only when openMic is false or the mic is already granted, so the flag passed
        // down equals openMic.
        doStartEngine(call, openMic && getPermissionState("microphone") == PermissionState.GRANTED);
    }

    @PermissionCallback
    private void micPermCallbackEngine(PluginCall call) {
        // A denial does not reject: the engine still starts output-only, and micReady in the
        // result then reports false.
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        doStartEngine(call, granted && pendingOpenMic);
    }

    private void doStartEngine(PluginCall call, boolean openMic) {
        // The engine reports errors as text prefixed by the failing stream. "OUTPUT:" rejects the
        // whole call, "INPUT:" only adds a warning, and null or any other text counts as full
        // success.
        String err = NativeAudioEngine.nativeStartEngine(openMic);
        JSObject ret = new JSObject();
        if (err != null && err.startsWith("OUTPUT:")) {
            /* Output-stream failure is fatal. */
            call.reject("Native output stream failed to open (" + err.substring(7) + ").");
            return;
        }
        // Marked started only once output has opened, which lets the route restart and
        // handleOnDestroy act on the engine.
        started = true;
        // The first successful start registers the route callback; later starts return early
        // inside ensureRouteCallback.
        ensureRouteCallback();
        // For an input failure, substring(6) drops the six-character "INPUT:" prefix before the
        // text goes into the warning.
        if (err != null && err.startsWith("INPUT:")) {
            // Input failure is non-fatal: playback keeps working without the mic.
            ret.put("warning", "Mic input could not open (" + err.substring(6)
                + "). Playback and metronome work; recording is unavailable.");
            ret.put("micReady", false);
        } else {
            ret.put("micReady", openMic);
            // Only a start that actually asked for the mic and had no input error marks input
            // ready. From then on, startTrackRecording skips the permission check.
            if (openMic) engineInputReady = true;
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        if (!requireEngine(call)) return;
        resolveEngineJson(call, NativeAudioEngine.nativeGetState());
    }

    // Shared tail for engine calls that return JSON text. A parse failure rejects with the parser
    // message rather than resolving a partial object.
    private void resolveEngineJson(PluginCall call, String json) {
        try {
            call.resolve(JSObject.fromJSONObject(new JSONObject(json)));
        } catch (JSONException e) {
            call.reject("Bad native state payload: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setMasterVolume(PluginCall call) {
        if (!requireEngine(call)) return;
        // Values pass straight to the engine with no range check here. A missing value means a
        // gain of 1.0.
        NativeAudioEngine.nativeSetMasterVolume(call.getDouble("value", 1.0));
        call.resolve();
    }

    @PluginMethod
    public void setInputGain(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetInputGain(call.getDouble("value", 1.0));
        call.resolve();
    }

    @PluginMethod
    public void setMonitor(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetMonitor(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    // === Multi-track surface ===

    @PluginMethod
    public void clearClip(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeClearClip();
        call.resolve();
    }

    @PluginMethod
    public void setTrackVolume(PluginCall call) {
        if (!requireEngine(call)) return;
        // The track methods default id to -1 when it is absent. This class does no id check; the
        // engine receives whatever arrives.
        NativeAudioEngine.nativeSetTrackVolume(
            call.getInt("id", -1), call.getDouble("value", 0.8));
        call.resolve();
    }

    @PluginMethod
    public void setTrackPan(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackPan(
            call.getInt("id", -1), call.getDouble("value", 0.0));
        call.resolve();
    }

    @PluginMethod
    public void setTrackMuted(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackMuted(
            call.getInt("id", -1), Boolean.TRUE.equals(call.getBoolean("muted", false)));
        call.resolve();
    }

    /** Play a track; syncStart (default true) asks the engine for a synced start. */
    @PluginMethod
    public void playTrack(PluginCall call) {
        if (!requireEngine(call)) return;
        // syncStart defaults to true, so only an explicit false asks for an unsynced start.
        NativeAudioEngine.nativePlayTrack(
            call.getInt("id", -1),
            Boolean.TRUE.equals(call.getBoolean("syncStart", true)));
        call.resolve();
    }

    /** Stop a track; immediate=false lets the engine schedule the stop
     *  (cancelPendingStop withdraws it). */
    @PluginMethod
    public void stopTrack(PluginCall call) {
        if (!requireEngine(call)) return;
        // immediate defaults to false, so a bare stopTrack leaves the stop to the engine's
        // scheduling.
        NativeAudioEngine.nativeStopTrack(
            call.getInt("id", -1), Boolean.TRUE.equals(call.getBoolean("immediate", false)));
        call.resolve();
    }

    /** Withdraw only this track's pending stop. */
    @PluginMethod
    public void cancelPendingStop(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeCancelPendingStop(call.getInt("id", -1));
        call.resolve();
    }

    @PluginMethod
    public void startTrackRecording(PluginCall call) {
        if (!requireEngine(call)) return;
        // engineInputReady short-circuits the permission lookup once input has been opened by
        // doStartEngine or by an earlier successful track recording.
        if (engineInputReady || getPermissionState("microphone") == PermissionState.GRANTED) {
            doStartTrackRecording(call);
        } else {
            requestPermissionForAlias("microphone", call, "micPermCallbackTrack");
        }
    }

    @PermissionCallback
    private void micPermCallbackTrack(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            doStartTrackRecording(call);
        } else {
            call.reject("Microphone permission denied — recording needs the mic.");
        }
    }

    private void doStartTrackRecording(PluginCall call) {
        // Every option has a default, so a call with only id records with no overdub, no count-in,
        // a synced start, autoStopFrames 0, decay and trim 1.0, a 0.02 s fade, no quantize at 120
        // bpm, and afterMode "play". autoStopFrames is read as an int and widened to long.
        int id = call.getInt("id", -1);
        boolean overdub = Boolean.TRUE.equals(call.getBoolean("overdub", false));
        int countInBeats = call.getInt("countInBeats", 0);
        boolean syncStart = Boolean.TRUE.equals(call.getBoolean("syncStart", true));
        long autoStopFrames = call.getInt("autoStopFrames", 0);
        // decay / trim / recFadeSec for the recording write.
        double decay = call.getDouble("decay", 1.0);
        double trim = call.getDouble("trim", 1.0);
        double recFadeSec = call.getDouble("recFadeSec", 0.02);
        // quantize / quantizeBar at bpm; afterMode picks what happens on commit.
        boolean quantize = Boolean.TRUE.equals(call.getBoolean("quantize", false));
        boolean quantizeBar = Boolean.TRUE.equals(call.getBoolean("quantizeBar", false));
        double bpm = call.getDouble("bpm", 120.0);
        String afterMode = call.getString("afterMode", "play");
        String err = NativeAudioEngine.nativeStartTrackRecording(
            id, overdub, countInBeats, syncStart, autoStopFrames, decay, trim,
            recFadeSec, quantize, quantizeBar, bpm, afterMode);
        // Same error convention as beginRecording: any non-empty engine text rejects the call
        // verbatim.
        if (err != null && !err.isEmpty()) {
            call.reject(err);
            return;
        }
        // The mic is now live — later track recordings skip the permission
        // round-trip.
        engineInputReady = true;
        call.resolve();
    }

    @PluginMethod
    public void stopTrackRecording(PluginCall call) {
        if (!requireEngine(call)) return;
        // All seven arguments pass through with defaults: halt and playAfter false, afterMode
        // "play", no quantize, 120 bpm. The engine's JSON reply becomes the result.
        resolveEngineJson(call, NativeAudioEngine.nativeStopTrackRecording(
            call.getInt("id", -1),
            Boolean.TRUE.equals(call.getBoolean("halt", false)),
            Boolean.TRUE.equals(call.getBoolean("playAfter", false)),
            call.getString("afterMode", "play"),
            Boolean.TRUE.equals(call.getBoolean("quantize", false)),
            Boolean.TRUE.equals(call.getBoolean("quantizeBar", false)),
            call.getDouble("bpm", 120.0)));
    }

    @PluginMethod
    public void cancelRecording(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeCancelRecording(call.getInt("id", -1));
        call.resolve();
    }

    /* Commit a fresh track's first take at targetFrames; resolves with the
       native state JSON. */
    @PluginMethod
    public void commitFirstLoop(PluginCall call) {
        if (!requireEngine(call)) return;
        // targetFrames defaults to 0 when absent.
        resolveEngineJson(call, NativeAudioEngine.nativeCommitFirstLoop(
            call.getInt("id", -1),
            call.getInt("targetFrames", 0)));
    }

    /* Track clip undo/redo — resolves with the native state JSON. */
    @PluginMethod
    public void undoTrack(PluginCall call) {
        if (!requireEngine(call)) return;
        resolveEngineJson(call, NativeAudioEngine.nativeUndoTrack(call.getInt("id", -1)));
    }

    @PluginMethod
    public void redoTrack(PluginCall call) {
        if (!requireEngine(call)) return;
        resolveEngineJson(call, NativeAudioEngine.nativeRedoTrack(call.getInt("id", -1)));
    }

    /* Clear a track — resolves with the native state JSON. */
    @PluginMethod
    public void clearTrack(PluginCall call) {
        if (!requireEngine(call)) return;
        resolveEngineJson(call, NativeAudioEngine.nativeClearTrack(call.getInt("id", -1)));
    }

    /* Push every metronome setting (mode + click type + bpm) in one call. */
    @PluginMethod
    public void setMetronome(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetMetronome(
            call.getString("mode", "recplay"),
            call.getString("type", "click"),
            call.getDouble("bpm", 120.0));
        call.resolve();
    }

    /* Toggle the engine's auto-trim. */
    @PluginMethod
    public void setAutoTrim(PluginCall call) {
        if (!requireEngine(call)) return;
        // Auto-trim defaults to on when the argument is missing.
        NativeAudioEngine.nativeSetAutoTrim(call.getBoolean("on", true));
        call.resolve();
    }

    /* The metronome gain. */
    @PluginMethod
    public void setMetroGain(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetMetroGain(call.getDouble("gain", 1.0));
        call.resolve();
    }

    @PluginMethod
    public void setSoundQuality(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetQuality(call.getInt("quality", 0));
        call.resolve();
    }

    // Runtime sample-rate switch.
    @PluginMethod
    public void setSampleRate(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetSampleRate(call.getInt("rate", 0));
        call.resolve();
    }

    /* The phone's native output sample rate (AudioManager's
       PROPERTY_OUTPUT_SAMPLE_RATE, 0 if unknown); also pushed to the engine. */
    @PluginMethod
    public void getPhoneSampleRate(PluginCall call) {
        if (!requireEngine(call)) return;
        try {
            AudioManager am =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // rate stays 0 when the AudioManager or the property is missing, and that 0 is both
            // pushed to the engine and returned.
            int rate = 0;
            if (am != null) {
                String v = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                // A non-numeric property throws NumberFormatException, which the catch below turns
                // into a rejection.
                if (v != null) rate = Integer.parseInt(v);
            }
            // The rate is pushed before resolving, so the engine receives it whether or not the
            // client uses the result.
            NativeAudioEngine.nativeSetNativeOutputSampleRate(rate);
            JSObject out = new JSObject();
            out.put("rate", rate);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Phone sample rate unavailable: " + e.getMessage());
        }
    }

    /* Silent push of the phone's native output rate to the engine (called
       from getInfo); failures are ignored. */
    private void pushNativeOutputSampleRate() {
        try {
            AudioManager am =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int rate = 0;
            if (am != null) {
                String v = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                if (v != null) rate = Integer.parseInt(v);
            }
            // Same lookup as getPhoneSampleRate, but any failure is swallowed so getInfo can still
            // resolve.
            NativeAudioEngine.nativeSetNativeOutputSampleRate(rate);
        } catch (Exception ignored) {
        }
    }

    // === Named one-shot library (samples) ===
    // One bank for drums, one for key patches. Voices are NAME-addressed.

    @PluginMethod
    public void loadDrumSamples(PluginCall call) {
        if (!requireEngine(call)) return;
        // A repeat call replays the cached summary without touching assets or reading the
        // names/files arguments.
        if (drumSamplesLoaded) { resolveEngineJson(call, drumLoadSummary); return; }
        // loadSampleSet returns null only after it has rejected the call. The loaded flag then
        // stays false and the bank can be loaded by a later call.
        drumLoadSummary = loadSampleSet(call, "public/samples/drums/", true);
        if (drumLoadSummary != null) {
            drumSamplesLoaded = true;
            resolveEngineJson(call, drumLoadSummary);
        }
    }

    @PluginMethod
    public void loadKeySamples(PluginCall call) {
        if (!requireEngine(call)) return;
        if (keySamplesLoaded) { resolveEngineJson(call, keyLoadSummary); return; }
        keyLoadSummary = loadSampleSet(call, "public/samples/keys/", false);
        if (keyLoadSummary != null) {
            keySamplesLoaded = true;
            resolveEngineJson(call, keyLoadSummary);
        }
    }

    /** Map each (name, file) -> slot i and load the asset into the bank.
     *  Returns a summary JSON (loaded count + failed names), or null if the
     *  call was rejected. */
    private String loadSampleSet(PluginCall call, String assetDir, boolean drums) {
        // names and files are parallel arrays, and entry i of each goes to engine slot i. A
        // missing array or a length mismatch rejects before any slot is written.
        JSArray names = call.getArray("names");
        JSArray files = call.getArray("files");
        if (names == null || files == null || names.length() != files.length()) {
            call.reject("loadSamples needs parallel names/files arrays.");
            return null;
        }
        Map<String, Integer> idxMap = drums ? drumIdxByName : keyIdxByName;
        int loaded = 0;
        StringBuilder failed = new StringBuilder();
        for (int i = 0; i < names.length(); i++) {
            // A non-string entry reads as "", so such a name maps under the empty key and such a
            // file path becomes just the bank directory.
            String name = names.optString(i, "");
            String file = files.optString(i, "");
            // The name is mapped before its load is tried, and a repeated name keeps the later
            // slot. The loaded-names set, not this map, decides whether a sample may play.
            idxMap.put(name, i);
            boolean okInst = false;
            try {
                byte[] wav = readAsset(assetDir + file);
                // A missing asset (IOException) and an engine parse failure both leave okInst
                // false. Both count as failures in the summary instead of rejecting the call.
                okInst = drums
                    ? NativeAudioEngine.nativeLoadDrumSample(i, wav)
                    : NativeAudioEngine.nativeLoadKeySample(i, wav);
            } catch (IOException ignored) {}
            if (okInst) {
                loaded++;
                (drums ? drumLoadedNames : keyLoadedNames).add(name);
            } else {
                if (failed.length() > 0) failed.append(",");
                // Names are quoted into the JSON by hand, with double quotes stripped first; a
                // name a"b is written as "ab".
                failed.append("\"").append(name.replace("\"", "")).append("\"");
            }
        }
        // With names [kick, clap] where only clap failed, the result is
        // {"loaded":1,"failed":["clap"]}.
        return "{\"loaded\":" + loaded + ",\"failed\":[" + failed + "]}";
    }

    /** Drum hit. voice = synth type name, or "sample:NAME" with a synth
     *  fallback voice. */
    @PluginMethod
    public void drumVoice(PluginCall call) {
        if (!requireEngine(call)) return;
        // Defaults are ch 0, tune and decay 1.0, vel 0.9. Tune and decay reach only synth voices;
        // the sample path passes slot, channel and velocity.
        String voice = call.getString("voice", "");
        int ch = call.getInt("ch", 0);
        double tune = call.getDouble("tune", 1.0);
        double decay = call.getDouble("decay", 1.0);
        double vel = call.getDouble("vel", 0.9);
        if (voice.startsWith("sample:")) {
            // "sample:KICK" looks up "KICK". The sample plays only if the name has a slot and its
            // WAV loaded; otherwise the fallback synth voice (snare by default) plays and the call
            // still resolves.
            Integer idx = drumIdxByName.get(voice.substring("sample:".length()));
            if (idx != null && drumLoadedNames.contains(voice.substring("sample:".length()))) {
                NativeAudioEngine.nativeDrumSampleVoice(idx, ch, vel);
                call.resolve();
                return;
            }
            // Unknown or unloaded sample: play the fallback synth voice.
            String fb = call.getString("fallback", "snare");
            NativeAudioEngine.nativeDrumSynthVoice(fb, ch, tune, decay, vel);
            call.resolve();
            return;
        }
        // Any voice without the prefix goes straight to the synth as a type name, including the
        // default "".
        NativeAudioEngine.nativeDrumSynthVoice(voice, ch, tune, decay, vel);
        call.resolve();
    }

    /** Key press. sample = bank name -> one-shot; else patch -> synth. */
    @PluginMethod
    public void keyNoteOn(PluginCall call) {
        if (!requireEngine(call)) return;
        int midi = call.getInt("midi", -1);
        double vel = call.getDouble("vel", 0.9);
        // A sample name selects the one-shot path. A name with no loaded slot rejects here instead
        // of falling back, unlike drumVoice.
        String sample = call.getString("sample", null);
        if (sample != null) {
            Integer idx = keyIdxByName.get(sample);
            if (idx != null && keyLoadedNames.contains(sample)) {
                // rate defaults to 1.0 and is passed alongside the midi note and velocity.
                NativeAudioEngine.nativeKeySampleOn(idx, call.getDouble("rate", 1.0), midi, vel);
                call.resolve();
                return;
            }
            call.reject("Unknown key sample: " + sample);
            return;
        }
        // Without a sample, the patch name selects a synth voice, "piano" when absent.
        String patch = call.getString("patch", "piano");
        NativeAudioEngine.nativeKeySynthOn(patch, midi, vel);
        call.resolve();
    }

    /** Release one held note. */
    @PluginMethod
    public void keyNoteOff(PluginCall call) {
        if (!requireEngine(call)) return;
        // midi defaults to -1 when absent, as in keyNoteOn.
        NativeAudioEngine.nativeKeyNoteOff(call.getInt("midi", -1));
        call.resolve();
    }

    @PluginMethod
    public void keyAllOff(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeKeyAllOff();
        call.resolve();
    }

    // === Input-source-aware recording ===

    @PluginMethod
    public void setTrackRecSource(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackRecSource(call.getInt("id", -1), call.getInt("src", 0));
        call.resolve();
    }

    // === Strip + FX push ===

    /* Reads up to len doubles from the JS array at key; missing entries stay 0. */
    private static double[] dblArr(PluginCall call, String key, int len) {
        // Always returns exactly len entries. With len 13, a 5-element array fills slots 0..4 and
        // leaves 8 zeros, a 20-element array is cut to its first 13, and a missing key gives all
        // zeros; non-numeric entries read as 0.
        double[] out = new double[len];
        JSArray arr = call.getArray(key);
        if (arr != null) {
            for (int i = 0; i < len && i < arr.length(); i++) out[i] = arr.optDouble(i, 0.0);
        }
        return out;
    }

    @PluginMethod
    public void setTrackStrip(PluginCall call) {
        if (!requireEngine(call)) return;
        // v is padded or cut to 13 values by dblArr, and revType defaults to "room".
        NativeAudioEngine.nativeSetTrackStrip(
            call.getInt("id", -1), dblArr(call, "v", 13), call.getString("revType", "room"));
        call.resolve();
    }

    @PluginMethod
    public void setInsert(PluginCall call) {
        if (!requireEngine(call)) return;
        // params = 25 doubles.
        NativeAudioEngine.nativeSetInsert(
            call.getInt("bus", 0), call.getInt("id", -1), call.getInt("slot", 0),
            call.getInt("type", 0), Boolean.TRUE.equals(call.getBoolean("enabled", false)),
            dblArr(call, "params", 25),
            call.getString("interval", ""), call.getString("key", ""),
            call.getString("scale", ""));
        call.resolve();
    }

    @PluginMethod
    public void setVoiceStage(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetVoiceStage(
            call.getInt("id", -1), call.getString("type", "none"),
            Boolean.TRUE.equals(call.getBoolean("harmOn", false)),
            call.getDouble("harmMix", 0.5));
        call.resolve();
    }

    @PluginMethod
    public void setTrackSpeed(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackSpeed(
            call.getInt("id", -1), call.getDouble("speed", 1.0), call.getInt("octave", 0));
        call.resolve();
    }

    // === Input-stage effects ===
    // v = 29 params; harmType/atKey/atScale select the harmony settings.
    @PluginMethod
    public void setInputFx(PluginCall call) {
        if (!requireEngine(call)) return;
        // v is padded or cut to 29 values. The harmony defaults are maj3 in C major.
        NativeAudioEngine.nativeSetInputFx(
            dblArr(call, "v", 29),
            call.getString("harmType", "maj3"),
            call.getString("atKey", "C"),
            call.getString("atScale", "major"));
        call.resolve();
    }

    // === Drums bus vol + reverb send + tape age ===
    @PluginMethod
    public void setDrumFx(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetDrumFx(
            call.getDouble("vol", 0.8), call.getDouble("revSend", 0.0));
        call.resolve();
    }

    @PluginMethod
    public void setTrackTapeAge(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackTapeAge(
            call.getInt("id", -1), call.getDouble("age", 0.0));
        call.resolve();
    }

    // === Stutter ===

    @PluginMethod
    public void stutterStart(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeStutterStart(
            call.getInt("target", -1), call.getInt("samples", 0));
        call.resolve();
    }

    @PluginMethod
    public void stutterStop(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeStutterStop(
            Boolean.TRUE.equals(call.getBoolean("immediate", false)));
        call.resolve();
    }

    // === Fade to Black ===
    @PluginMethod
    public void fadeToBlack(PluginCall call) {
        if (!requireEngine(call)) return;
        // bars defaults to 4 when absent.
        NativeAudioEngine.nativeFadeToBlack(call.getInt("bars", 4));
        call.resolve();
    }

    @PluginMethod
    public void cancelFadeToBlack(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeCancelFadeToBlack();
        call.resolve();
    }

    @PluginMethod
    public void fadeHandled(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeFadeHandled();
        call.resolve();
    }

    @PluginMethod
    public void playSlice(PluginCall call) {
        if (!requireEngine(call)) return;
        // idx defaults to 0, count to 6 and vel to 0.85 when absent.
        NativeAudioEngine.nativePlaySlice(
            call.getInt("id", -1), call.getInt("idx", 0), call.getInt("count", 6),
            call.getDouble("vel", 0.85));
        call.resolve();
    }

    // === Sound-activated record threshold ===

    @PluginMethod
    public void setThreshold(PluginCall call) {
        if (!requireEngine(call)) return;
        // Threshold defaults: disabled, -30 dB, 0.1 s pre-roll.
        NativeAudioEngine.nativeSetThreshold(
            call.getInt("id", -1), Boolean.TRUE.equals(call.getBoolean("enabled", false)),
            call.getDouble("db", -30.0), call.getDouble("preRollSec", 0.1));
        call.resolve();
    }

    // === Punch-in ===

    @PluginMethod
    public void startPunchIn(PluginCall call) {
        if (!requireEngine(call)) return;
        // start and end default to 0.25 and 0.75, trim to 1.0 and the fade to 0.02 s. Errors
        // follow the non-empty-text convention of the recording calls.
        String err = NativeAudioEngine.nativeStartPunchIn(
            call.getInt("id", -1),
            call.getDouble("start", 0.25), call.getDouble("end", 0.75),
            call.getDouble("trim", 1.0), call.getDouble("recFadeSec", 0.02));
        if (err != null && !err.isEmpty()) {
            call.reject(err);
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void cancelPunch(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeCancelPunch(call.getInt("id", -1));
        call.resolve();
    }

    @PluginMethod
    public void setTrackReverse(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackReverse(
            call.getInt("id", -1), Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @PluginMethod
    public void setTrackPlayMode(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTrackPlayMode(
            call.getInt("id", -1), call.getInt("mode", 0));
        call.resolve();
    }

    @PluginMethod
    public void getTrackPeaks(PluginCall call) {
        if (!requireEngine(call)) return;
        // buckets defaults to 240, and the engine's peak JSON is parsed into the result.
        resolveEngineJson(call, NativeAudioEngine.nativeGetTrackPeaks(
            call.getInt("id", -1), call.getInt("buckets", 240)));
    }

    /** Returns the track as Base64(WAV), or "" if none. */
    @PluginMethod
    public void exportTrackWav(PluginCall call) {
        if (!requireEngine(call)) return;
        String b64 = NativeAudioEngine.nativeExportTrackWav(call.getInt("id", -1));
        JSObject ret = new JSObject();
        // A null from the engine becomes "", so the result always carries a data string.
        ret.put("data", b64 != null ? b64 : "");
        call.resolve(ret);
    }

    @PluginMethod
    public void importTrackWav(PluginCall call) {
        if (!requireEngine(call)) return;
        String data = call.getString("data", "");
        byte[] bytes;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which rejects
            // before the engine sees any bytes.
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Bad WAV data: " + e.getMessage());
            return;
        }
        resolveEngineJson(call, NativeAudioEngine.nativeImportTrackWav(call.getInt("id", -1), bytes));
    }

    // === Offline bounce ===
    @PluginMethod
    public void startBounce(PluginCall call) {
        if (!requireEngine(call)) return;
        // targetFrames is read as a long, defaulting to 0, and the engine's JSON reply becomes the
        // result.
        resolveEngineJson(call,
            NativeAudioEngine.nativeStartBounce(call.getLong("targetFrames", 0L)));
    }

    @PluginMethod
    public void cancelBounce(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeCancelBounce();
        call.resolve();
    }

    @PluginMethod
    public void getBounceState(PluginCall call) {
        if (!requireEngine(call)) return;
        resolveEngineJson(call, NativeAudioEngine.nativeGetBounceState());
    }

    /** Returns the bounce as Base64(WAV), or "" if none. */
    @PluginMethod
    public void fetchBounceWav(PluginCall call) {
        if (!requireEngine(call)) return;
        String b64 = NativeAudioEngine.nativeFetchBounceWav(
            Boolean.TRUE.equals(call.getBoolean("stereo", true)));
        JSObject ret = new JSObject();
        ret.put("data", b64 != null ? b64 : "");
        call.resolve(ret);
    }

    /* Tuner on/off flag. */
    @PluginMethod
    public void setTunerOn(PluginCall call) {
        if (!requireEngine(call)) return;
        NativeAudioEngine.nativeSetTunerOn(
            Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    // === Device-switch / headset resilience ===

    /**
     * Register an AudioDeviceCallback so connecting or disconnecting a
     * headset (Bluetooth, wired) restarts the native streams against the
     * new audio route. Called once after the engine starts; idempotent.
     */
    private void ensureRouteCallback() {
        // The guard makes repeat calls return at once once registration has gone through.
        if (routeCallbackRegistered) return;
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;

            // Created here so the device callbacks and the restart runnable all run on the main
            // thread.
            routeHandler = new Handler(Looper.getMainLooper());
            /* Restart the native streams against the current route. */
            routeRestartRunnable = () -> {
                // started is checked when the delayed restart fires, so a stop inside the 250 ms
                // window means no restart happens.
                if (started && NativeAudioEngine.isAvailable()) {
                    boolean ok = NativeAudioEngine.nativeRestartStreams();
                    // The restart result is only logged; a false result schedules nothing further.
                    Log.i(TAG, "route restart -> " + ok);
                }
            };

            // The instance is stored in routeCallback as part of the call, so handleOnDestroy can
            // later unregister the same object. Events arrive on routeHandler.
            am.registerAudioDeviceCallback(routeCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    if (!routeCallbackPrimed) {
                        routeCallbackPrimed = true; // initial snapshot, not a change
                        return;
                    }
                    // Additions after the initial snapshot, such as plugging in a headset,
                    // schedule a coalesced restart.
                    scheduleRouteRestart();
                }
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    // Removals before priming are ignored, so nothing restarts until the initial
                    // snapshot has been seen.
                    if (!routeCallbackPrimed) return;
                    scheduleRouteRestart();
                }
            }, routeHandler);
            routeCallbackRegistered = true;
        } catch (Exception e) {
            // A failure is only logged. The engine keeps running without route restarts, and the
            // flag stays false so a later start tries again.
            Log.w(TAG, "route callback registration failed: " + e);
        }
    }

    private byte[] readAsset(String path) throws IOException {
        // Reads the whole asset into memory in 16 KiB chunks. Try-with-resources closes both
        // streams even when a read throws, and the IOException propagates to the caller.
        AssetManager am = getContext().getAssets();
        try (InputStream in = am.open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Stops only an engine that is running and whose library is present, so teardown never
        // calls into an absent engine.
        if (started && NativeAudioEngine.isAvailable()) {
            NativeAudioEngine.nativeStop();
            started = false;
        }
        // routeCallback is non-null once registration has been attempted, since it is assigned
        // while the register call's arguments are evaluated.
        if (routeCallback != null) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) am.unregisterAudioDeviceCallback(routeCallback);
        }
        // The superclass teardown runs last, after the native stop and the unregistration.
        super.handleOnDestroy();
    }
}
