/*
 * Tests the native audio plugin end to end against the real engine library: engine start and mic
 * permission, route-change restarts, loop and track recording, mix and timing settings, sample
 * banks, effects, WAV export and import, bounce, and printing the manual. Each test settles calls
 * through WebApp and then reads the engine's getState or getInfo JSON to see what changed. Because
 * engine state outlives the activity, tests read baselines such as the restart count and reset
 * global values they alter, such as master volume, input gain and sample rate.
 */
package com.evrania.looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine library is loaded once per test run, so its state carries over between tests: each
 * test reads what it changed, on tracks of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SpoolNativeAudioPluginTest {

    /**
     * A fresh activity per test; set to null by a test that destroys it itself, so close skips it.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() {
        if (app != null) app.pause().stop().destroy();
    }

    private static void setMic(boolean granted) {
        Application application = RuntimeEnvironment.getApplication();
        // Changes the grant seen by permission checks; it answers no pending request by itself.
        if (granted) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(application).denyPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Answers the activity's last permission request as the user would. */
    private void answerMic(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
        // The grant is updated before the result is delivered, so a permission check made while
        // handling the result agrees with the answer.
        setMic(granted);
        // The result carries the code and permissions of the request the plugin made, as Android
        // would return them.
        app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs what falls due, which the
        // route-change settle window needs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private PluginCall call(String method, String json) {
        return WebApp.call(app.get(), "SpoolNativeAudio", method, json);
    }

    private JSObject answer(String method, String json) {
        return WebApp.answer(call(method, json));
    }

    private JSONObject state() {
        return answer("getState", "{}");
    }

    private JSONObject track(int id) throws Exception {
        // Tracks are indexed by id in the state's tracks array.
        return state().getJSONArray("tracks").getJSONObject(id);
    }

    /** Records a take on a track, stopped by autoStopFrames once enough time has passed. */
    private JSObject recordTake(int id, int frames, String extra) throws Exception {
        answer("startTrackRecording", "{id: " + id + ", autoStopFrames: " + frames + extra + "}");
        // Waits in real time, since the engine records on its own: frames at 48000 per second plus
        // 60 ms slack, so 4800 frames waits 100 + 60 = 160 ms. The wait assumes the 48000 rate
        // that the timing test restores.
        Thread.sleep(frames * 1000L / 48000 + 60);
        return answer("stopTrackRecording", "{id: " + id + "}");
    }

    private static byte[] wav(JSObject answer) {
        // Exported audio arrives as a base64 string in the data field.
        return Base64.decode(answer.optString("data"), Base64.DEFAULT);
    }

    @Test
    public void engineStartsLoadsTheDrumsAndStopsWithTheApp() throws Exception {
        // Without the mic permission startEngine asks for it, then opens the mic once granted.
        PluginCall startEngine = call("startEngine", "{openMic: true}");
        // No result yet: the call waits on the permission request it made.
        assertTrue(startEngine.getResults().isEmpty());
        answerMic(true);
        assertTrue(WebApp.answer(startEngine).getBoolean("micReady"));

        // start answers with the names of the drum sounds it loaded.
        assertEquals("KICK, SNARE, HAT", answer("start", "{}").getString("loaded"));
        JSObject info = answer("getInfo", "{}");
        assertTrue(info.getBoolean("outputOpen"));
        assertTrue(state().getBoolean("running"));

        answer("stop", "{}");
        assertFalse(answer("getInfo", "{}").getBoolean("outputOpen"));

        // Started again so that closing the app, not stop, is what has to close the output;
        // afterward the engine is read directly since no activity is left.
        answer("start", "{}");
        app.pause().stop().destroy();
        app = null;
        assertFalse(new JSONObject(NativeAudioEngine.nativeGetInfo()).getBoolean("outputOpen"));
    }

    @Test
    public void startEngineWithTheMicDeniedStartsOutputOnly() throws Exception {
        setMic(false);
        PluginCall startEngine = call("startEngine", "{}");
        // Denying answers the request startEngine made; the call still resolves, with output only.
        answerMic(false);
        assertFalse(WebApp.answer(startEngine).getBoolean("micReady"));
        assertTrue(answer("getInfo", "{}").getBoolean("outputOpen"));

        // Without the mic, recording rejects.
        PluginCall record = call("startRecording", "{}");
        // Each recording call makes its own request and rejects once it is denied, with a message
        // naming what needs the mic.
        answerMic(false);
        assertEquals("Microphone permission denied — the loop track needs the mic.",
            record.getRejectMessage());
        PluginCall take = call("startTrackRecording", "{id: 7}");
        answerMic(false);
        assertEquals("Microphone permission denied — recording needs the mic.", take.getRejectMessage());

        // Asking for no mic skips the permission round trip.
        assertFalse(answer("startEngine", "{openMic: false}").getBoolean("micReady"));
    }

    @Test
    public void routeChangeRestartsTheStreamsOnceAfterTheFirstSnapshot() throws Exception {
        answer("startEngine", "{openMic: false}");
        // Restarts are counted from here, since earlier tests may already have restarted the
        // engine.
        int restarts = answer("getInfo", "{}").getInt("restarts");
        AudioManager am = (AudioManager) app.get().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();

        // Plugging and unplugging in quick succession restarts once, 250 ms after the last event.
        shadowOf(am).addOutputDevice(headset, true);
        idle(100);
        shadowOf(am).removeOutputDevice(headset, true);
        // Now 200 ms after the removal and 300 ms after the first event: the window measured from
        // the last event has not expired.
        idle(200);
        assertEquals(restarts, answer("getInfo", "{}").getInt("restarts"));
        // Now 250 ms after the removal: exactly one restart for both events.
        idle(50);
        assertEquals(restarts + 1, answer("getInfo", "{}").getInt("restarts"));

        // A stop inside the settle window cancels the restart.
        shadowOf(am).addOutputDevice(headset, true);
        answer("stop", "{}");
        // Waiting past 250 ms shows no restart was left pending after stop.
        idle(300);
        assertEquals(restarts + 1, answer("getInfo", "{}").getInt("restarts"));
    }

    @Test
    public void singleLoopRecordsPlaysTriggersAndClicks() throws Exception {
        setMic(true);
        answer("start", "{}");
        answer("startRecording", "{}");
        Thread.sleep(50);
        // Recorded for about 50 ms, so at least 48000 * 50 / 1000 = 2400 frames; the exact count
        // depends on thread timing.
        long frames = answer("stopRecording", "{}").getLong("loopLengthFrames");
        assertTrue(frames >= 48000 * 50 / 1000);
        assertEquals(frames, state().getLong("loopFrames"));

        answer("setLoopPlaying", "{playing: true}");
        assertTrue(state().getBoolean("loopPlaying"));
        // Trigger counts are kept per drum id; id 1's count is read first as the baseline.
        long snares = state().getJSONArray("triggers").getLong(1);
        answer("trigger", "{id: 1}");
        assertEquals(snares + 1, state().getJSONArray("triggers").getLong(1));
        answer("setClick", "{on: true, bpm: 90}");
        assertEquals("{\"on\":true,\"bpm\":90}", state().getJSONObject("click").toString());

        // An id past 2 and a missing id both reject with the range message.
        assertEquals("trigger needs id 0..2", call("trigger", "{id: 3}").getRejectMessage());
        assertEquals("trigger needs id 0..2", call("trigger", "{}").getRejectMessage());
    }

    @Test
    public void trackRecordingTakesUndoRedoClearCommitAndPunch() throws Exception {
        setMic(true);
        answer("startEngine", "{}");
        // stopTrackRecording answers with the tracks array, so track 0 is read from it: a take of
        // 4800 frames, stored but not playing.
        JSONObject t = recordTake(0, 4800, "").getJSONArray("tracks").getJSONObject(0);
        assertEquals(4800, t.getInt("frames"));
        assertFalse(t.getBoolean("playing"));

        // An overdub keeps the loop's length; undo and redo step through the takes.
        int undo = t.getInt("undo");
        assertEquals(4800, recordTake(0, 100, ", overdub: true").getJSONArray("tracks")
            .getJSONObject(0).getInt("frames"));
        // The overdub pushed one undo step onto track 0's history.
        assertEquals(undo + 1, track(0).getInt("undo"));
        answer("undoTrack", "{id: 0}");
        assertEquals(1, track(0).getInt("redo"));
        answer("redoTrack", "{id: 0}");
        assertEquals(0, track(0).getInt("redo"));
        // Clearing is itself undoable: clear drops the track to 0 frames and the next undo brings
        // back 4800.
        assertEquals(0, answer("clearTrack", "{id: 0}").getJSONArray("tracks").getJSONObject(0).getInt("frames"));
        assertEquals(4800, answer("undoTrack", "{id: 0}").getJSONArray("tracks").getJSONObject(0).getInt("frames"));

        // Both the loop length and track 0's length become targetFrames, 4800 growing to 9600.
        JSObject committed = answer("commitFirstLoop", "{id: 0, targetFrames: 9600}");
        assertEquals(9600, committed.getLong("loopFrames"));
        assertEquals(9600, committed.getJSONArray("tracks").getJSONObject(0).getInt("frames"));

        answer("startPunchIn", "{id: 0}");
        assertTrue(track(0).getJSONObject("punch").getBoolean("active"));
        answer("cancelPunch", "{id: 0}");
        assertFalse(track(0).getJSONObject("punch").getBoolean("active"));

        answer("startTrackRecording", "{id: 0}");
        answer("cancelRecording", "{id: 0}");
        assertFalse(track(0).getBoolean("recording"));
        // This error resolves as JSON with an error field instead of rejecting.
        assertEquals("Track 0 is not recording", answer("stopTrackRecording", "{id: 0}").getString("error"));

        answer("setThreshold", "{id: 0, enabled: true, db: -24}");
        answer("setTrackRecSource", "{id: 0, src: 2}");
        JSONObject after = track(0);
        assertEquals(-24, after.getJSONObject("threshold").getDouble("db"), 0);
        assertTrue(after.getJSONObject("threshold").getBoolean("enabled"));
        assertEquals(2, after.getInt("recSource"));

        // Engine errors: the ones answered as text reject, the ones answered as JSON resolve.
        assertEquals("No such track", call("startTrackRecording", "{id: 8}").getRejectMessage());
        assertEquals("Nothing to punch into", call("startPunchIn", "{id: 1}").getRejectMessage());
        assertEquals("No such track 9", answer("undoTrack", "{id: 9}").getString("error"));
    }

    @Test
    public void trackRecordingSkipsThePermissionOnceTheInputIsReady() throws Exception {
        setMic(true);
        answer("startEngine", "{openMic: true}");
        setMic(false);
        // The mic is denied now, but the input opened by startEngine lets the take start without
        // asking.
        answer("startTrackRecording", "{id: 1}");
        // Null only because no request was made in this test at all: setMic granted before
        // startEngine.
        assertNull(shadowOf(app.get()).getLastRequestedPermission());
        // Cancelled so track 1 is not left recording for other tests.
        answer("cancelRecording", "{id: 1}");
    }

    @Test
    public void playbackAndMixSettingsReachTheEngine() throws Exception {
        answer("startEngine", "{openMic: false}");
        answer("playTrack", "{id: 3}");
        assertTrue(track(3).getBoolean("playing"));
        answer("stopTrack", "{id: 3}");
        // A plain stopTrack only marks the stop as pending; immediate stops at once.
        assertTrue(track(3).getBoolean("pendingStop"));
        answer("cancelPendingStop", "{id: 3}");
        assertFalse(track(3).getBoolean("pendingStop"));
        answer("stopTrack", "{id: 3, immediate: true}");
        assertFalse(track(3).getBoolean("playing"));

        answer("commitFirstLoop", "{id: 3, targetFrames: 1200}");
        answer("setTrackVolume", "{id: 3, value: 0.5}");
        answer("setTrackPan", "{id: 3, value: -0.25}");
        answer("setTrackMuted", "{id: 3, muted: true}");
        answer("setTrackReverse", "{id: 3, on: true}");
        answer("setTrackPlayMode", "{id: 3, mode: 2}");
        answer("setTrackSpeed", "{id: 3, speed: 0.5, octave: -1}");
        answer("setTrackTapeAge", "{id: 3, age: 0.3}");
        answer("playSlice", "{id: 3, idx: 2, count: 4}");
        answer("setTrackStrip", "{id: 3, v: [1, 2, 3], revType: 'hall'}");
        JSONObject t = track(3);
        assertEquals(0.5, t.getDouble("volume"), 0);
        assertEquals(-0.25, t.getDouble("pan"), 0);
        assertTrue(t.getBoolean("muted"));
        assertTrue(t.getBoolean("reverse"));
        assertEquals(2, t.getInt("playMode"));
        assertEquals(0.5, t.getDouble("speed"), 0);
        assertEquals(-1, t.getInt("octave"));
        assertEquals(0.3, t.getDouble("tapeAge"), 0);
        // Playing a slice is counted in the slice's plays.
        assertEquals("{\"idx\":2,\"count\":4,\"plays\":1}", t.getJSONObject("slice").toString());
        // Strip values shorter than the engine's array are padded with zeros: three given,
        // thirteen reported.
        assertEquals("[1,2,3,0,0,0,0,0,0,0,0,0,0]", t.getJSONArray("strip").toString());
        assertEquals("hall", t.getString("revType"));

        answer("setInsert", "{bus: 1, id: 3, slot: 2, type: 5, enabled: true, params: [0.5], key: 'D'}");
        answer("setMasterVolume", "{value: 0.7}");
        answer("setInputGain", "{value: 1.5}");
        answer("setMonitor", "{on: true}");
        answer("setInputFx", "{v: [1], harmType: 'fifth', atKey: 'A', atScale: 'minor'}");
        answer("setVoiceStage", "{id: 2, type: 'robot', harmOn: true, harmMix: 0.25}");
        answer("setDrumFx", "{vol: 0.6, revSend: 0.2}");
        answer("clearClip", "{}");
        JSONObject s = state();
        JSONObject insert = s.getJSONObject("insert");
        assertEquals(5, insert.getInt("type"));
        assertTrue(insert.getBoolean("enabled"));
        // Params and inputFx values are likewise padded, one given value becoming 25 and 29
        // entries.
        assertEquals(25, insert.getJSONArray("params").length());
        assertEquals("D", insert.getString("key"));
        assertEquals(0.7, s.getDouble("masterVolume"), 0);
        assertEquals(1.5, s.getDouble("inputGain"), 0);
        assertTrue(s.getBoolean("monitor"));
        assertEquals(29, s.getJSONObject("inputFx").getJSONArray("v").length());
        assertEquals("fifth", s.getJSONObject("inputFx").getString("harmType"));
        assertEquals("robot", s.getJSONObject("voiceStage").getString("type"));
        assertEquals(0.2, s.getJSONObject("drumFx").getDouble("revSend"), 0);
        assertFalse(s.getBoolean("clip"));
        // Master volume and input gain are global, so they go back to 1 for the tests that follow.
        answer("setMasterVolume", "{value: 1}");
        answer("setInputGain", "{value: 1}");
    }

    @Test
    public void timingAndQualitySettingsReachTheEngine() throws Exception {
        answer("setMetronome", "{mode: 'always', type: 'cowbell', bpm: 100}");
        answer("setMetroGain", "{gain: 0.4}");
        answer("setAutoTrim", "{on: false}");
        answer("setSoundQuality", "{quality: 2}");
        answer("setTunerOn", "{on: true}");
        answer("setSampleRate", "{rate: 44100}");
        JSONObject s = state();
        // Metronome fields come back in a fixed order, so they are compared as a string.
        assertEquals("{\"mode\":\"always\",\"type\":\"cowbell\",\"bpm\":100,\"gain\":0.4}",
            s.getJSONObject("metronome").toString());
        assertFalse(s.getBoolean("autoTrim"));
        assertEquals(2, s.getInt("quality"));
        assertTrue(s.getBoolean("tunerOn"));
        assertEquals(44100, s.getInt("sampleRate"));

        // The phone's rate is pushed to the engine, and rate 0 follows it.
        int phone = answer("getPhoneSampleRate", "{}").getInt("rate");
        assertEquals(phone, answer("getInfo", "{}").getInt("phoneSampleRate"));
        answer("setSampleRate", "{rate: 0}");
        // Rate 0 takes the phone's rate, or 48000 when the phone reports 0; with a phone rate of
        // 44100 the engine runs at 44100.
        assertEquals(phone > 0 ? phone : 48000, state().getInt("sampleRate"));
        // Back to 48000, the rate recordTake's waits are computed for.
        answer("setSampleRate", "{rate: 48000}");
    }

    @Test
    public void sampleBanksLoadOnceAndPlayDrumsAndKeys() throws Exception {
        JSObject drums = answer("loadDrumSamples",
            "{names: ['KICK', 'SNARE', 'NOPE'], files: ['kick-808-01.wav', 'snare-808.wav', 'none.wav']}");
        // Missing files are reported by name and not counted: two of three load.
        assertEquals("{\"loaded\":2,\"failed\":[\"NOPE\"]}", drums.toString());
        // A repeat replays the first summary without loading again.
        assertEquals(drums.toString(),
            answer("loadDrumSamples", "{names: [], files: []}").toString());

        answer("drumVoice", "{voice: 'sample:SNARE'}");
        // A loaded sample voice is reported by its index in the drum bank, SNARE being 1.
        assertEquals("sample:1", state().getString("lastDrum"));
        answer("drumVoice", "{voice: 'sample:NOPE', fallback: 'clap'}");
        // A voice naming a sample that failed to load plays the fallback instead.
        assertEquals("clap", state().getString("lastDrum"));
        answer("drumVoice", "{voice: 'tom'}");
        assertEquals("tom", state().getString("lastDrum"));

        assertEquals("{\"loaded\":1,\"failed\":[]}",
            answer("loadKeySamples", "{names: ['PIANO'], files: ['piano.wav']}").toString());
        answer("keyAllOff", "{}");
        answer("keyNoteOn", "{sample: 'PIANO', midi: 60}");
        answer("keyNoteOn", "{patch: 'organ', midi: 64}");
        // Held keys are listed as MIDI note numbers, whether played from a sample or a patch.
        assertEquals("[60,64]", state().getJSONArray("heldKeys").toString());
        answer("keyNoteOff", "{midi: 60}");
        assertEquals("[64]", state().getJSONArray("heldKeys").toString());
        answer("keyAllOff", "{}");
        assertEquals("[]", state().getJSONArray("heldKeys").toString());

        // Only names in the loaded key bank are accepted; HARP was never loaded.
        assertEquals("Unknown key sample: HARP", call("keyNoteOn", "{sample: 'HARP', midi: 60}").getRejectMessage());
    }

    @Test
    public void bankNotLoadedUntilItsCallSucceeds() throws Exception {
        // A names array and a files array of different lengths reject.
        assertEquals("loadSamples needs parallel names/files arrays.",
            call("loadKeySamples", "{names: ['A'], files: []}").getRejectMessage());
        // The rejected call did not count as the bank's one load, so this call still loads and
        // reports it.
        assertEquals(1, answer("loadKeySamples", "{names: ['PIANO'], files: ['piano.wav']}").getInt("loaded"));
    }

    @Test
    public void performanceEffectsStartAndStop() throws Exception {
        answer("stutterStart", "{target: 1, samples: 3}");
        // Stutter state echoes the target and sample count passed to stutterStart.
        assertEquals("{\"active\":true,\"target\":1,\"samples\":3}", state().getJSONObject("stutter").toString());
        answer("stutterStop", "{}");
        assertFalse(state().getJSONObject("stutter").getBoolean("active"));

        answer("fadeToBlack", "{bars: 2}");
        assertEquals("{\"active\":true,\"bars\":2,\"handled\":false}", state().getJSONObject("fade").toString());
        answer("cancelFadeToBlack", "{}");
        assertFalse(state().getJSONObject("fade").getBoolean("active"));
        answer("fadeToBlack", "{}");
        answer("fadeHandled", "{}");
        // fadeToBlack without bars uses 4; fadeHandled ends the fade and marks it handled.
        assertEquals("{\"active\":false,\"bars\":4,\"handled\":true}", state().getJSONObject("fade").toString());
    }

    @Test
    public void trackAudioExportsImportsAndShowsPeaks() throws Exception {
        setMic(true);
        answer("startEngine", "{}");
        recordTake(4, 2400, "");
        byte[] wav = wav(answer("exportTrackWav", "{id: 4}"));
        assertEquals("RIFF", new String(wav, 0, 4));
        // Mono 16-bit WAV: 44 header bytes plus 2 bytes per frame, 44 + 4800 = 4844.
        assertEquals(44 + 2400 * 2, wav.length);

        String data = Base64.encodeToString(wav, Base64.NO_WRAP);
        JSObject imported = answer("importTrackWav", "{id: 5, data: '" + data + "'}");
        // The imported file gives track 5 the same 2400 frames.
        assertEquals(2400, imported.getJSONArray("tracks").getJSONObject(5).getInt("frames"));
        // The track is split into as many peak buckets as asked, here 4 of 600 frames each.
        JSONArray peaks = answer("getTrackPeaks", "{id: 5, buckets: 4}").getJSONArray("peaks");
        assertEquals(4, peaks.length());
        for (int i = 0; i < 4; i++) assertEquals(0.25, peaks.getDouble(i), 0.01);
        // Exporting the imported track gives back the same bytes, header included.
        assertArrayEquals(wav, wav(answer("exportTrackWav", "{id: 5}")));

        // A track id with no track exports as an empty data string, not an error.
        assertEquals("", answer("exportTrackWav", "{id: 9}").getString("data"));
        // Undecodable base64 rejects, while valid base64 that is not a 16-bit PCM WAV resolves
        // with an error field.
        assertTrue(call("importTrackWav", "{id: 5, data: 'abcde'}").getRejectMessage().startsWith("Bad WAV data: "));
        String noWav = Base64.encodeToString("not a wav".getBytes(), Base64.NO_WRAP);
        assertEquals("Track 5: not a 16-bit PCM WAV",
            answer("importTrackWav", "{id: 5, data: '" + noWav + "'}").getString("error"));
    }

    @Test
    public void bounceRendersTheMixToWav() throws Exception {
        setMic(true);
        answer("startEngine", "{}");
        recordTake(6, 1000, "");
        JSObject started = answer("startBounce", "{targetFrames: 1500}");
        // The bounce is already done when startBounce answers.
        assertTrue(started.getBoolean("done"));
        assertEquals(1500, answer("getBounceState", "{}").getInt("frames"));

        byte[] stereo = wav(answer("fetchBounceWav", "{}"));
        // Byte 22 is the low byte of the WAV header's channel count, 2 for stereo.
        assertEquals(2, stereo[22]);
        // Stereo 16-bit: 44 + 1500 * 4 = 6044 bytes; mono halves the sample data to 44 + 3000 =
        // 3044.
        assertEquals(44 + 1500 * 4, stereo.length);
        byte[] mono = wav(answer("fetchBounceWav", "{stereo: false}"));
        assertEquals(44 + 1500 * 2, mono.length);

        answer("cancelBounce", "{}");
        assertFalse(answer("getBounceState", "{}").getBoolean("done"));
        // After cancelBounce nothing is kept to fetch.
        assertEquals("", answer("fetchBounceWav", "{}").getString("data"));
    }

    @Test
    public void printManualLoadsTheBundledManualAndPrintsIt() throws Exception {
        PluginCall print = call("printManual", "{}");
        // The plugin instances are read from the bridge's private plugins map, and the print
        // WebView from the plugin's private field, through reflection.
        Map<String, Plugin> plugins = ReflectionHelpers.getField(app.get().getBridge(), "plugins");
        WebView view = ReflectionHelpers.getField(plugins.get("SpoolNativeAudio"), "manualPrintView");
        ShadowWebView shadow = shadowOf(view);
        assertEquals("file:///android_asset/public/spool-manual.html", shadow.getLastLoadedUrl());
        // Opening the asset throws if the bundled manual is absent, so this checks the loaded URL
        // points at a real file.
        app.get().getAssets().open("public/spool-manual.html").close();

        // Robolectric's WebView loads nothing: the page load ends as the WebView would end it.
        shadow.getWebViewClient().onPageFinished(view, shadow.getLastLoadedUrl());
        // The call resolves with one result once printing has been started from the finished page.
        assertNull(print.getRejectMessage());
        assertEquals(1, print.getResults().size());
    }
}
