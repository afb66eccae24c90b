/*
 * Drives both plugins through one session in the order the web app uses them, printing each
 * settlement instead of asserting, so its output has to be read by eye. A virtual MIDI device and
 * the mic permission are set up before the activity starts, and the last call names a key sample
 * that no loaded bank holds, so at least one line shows a rejection.
 */
package com.evrania.looper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.evrania.looper.virtualmidi.VirtualMidiDevice;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric and calls both plugins as the web app does, printing how each
 * call settled: mvn -B -q test -Dtest=SpoolExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpoolExample {

    private MainActivity activity;

    private void send(String plugin, String method, String json) {
        PluginCall call = WebApp.call(activity, plugin, method, json);
        // A call without a reject message prints as resolved, even one still pending, with
        // whatever results it holds.
        String outcome = call.getRejectMessage() != null
            ? "rejected: " + call.getRejectMessage()
            : "resolved: " + call.getResults();
        System.out.println(plugin + "." + method + " " + json + " -> " + outcome);
    }

    @Test
    public void run() throws Exception {
        VirtualMidiDevice.installService();
        VirtualMidiDevice.plug("Keys", null, "Acme", new String[] {"In"}, new String[] {"Out"});
        // Granted up front, since nothing here answers the permission request that startEngine
        // with openMic would otherwise make.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();

        send("SpoolMidi", "getDevices", "{}");
        send("SpoolMidi", "start", "{}");
        send("SpoolNativeAudio", "startEngine", "{openMic: true}");
        send("SpoolNativeAudio", "start", "{}");
        send("SpoolNativeAudio", "trigger", "{id: 0}");
        send("SpoolNativeAudio", "setTrackVolume", "{id: 0, value: 0.5}");
        send("SpoolNativeAudio", "getInfo", "{}");
        send("SpoolNativeAudio", "getTrackPeaks", "{id: 0, buckets: 4}");
        send("SpoolNativeAudio", "keyNoteOn", "{sample: 'HARP', midi: 60}");
        app.pause().stop().destroy();
    }
}
