/*
 * Starts MainActivity under Robolectric with no MIDI service and sends calls through its bridge
 * with WebApp. SpoolMidi must reject start with a fixed message but still resolve getDevices with
 * empty input and output lists. SpoolNativeAudio must report a sampleRate, and the bridge must
 * reject an unknown method or plugin name. Service availability is set before setup because setup
 * runs onCreate, where the bridge creates and loads the registered plugins.
 */
package com.evrania.looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainActivityRegistersBothPluginsAndTheBridgeReachesThem() {
        // As on Robolectric itself, and on phones without MIDI: no MIDI service is published.
        ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();

        PluginCall start = WebApp.call(activity, "SpoolMidi", "start", "{}");
        assertEquals("MIDI service unavailable on this device", start.getRejectMessage());
        JSObject devices = WebApp.answer(WebApp.call(activity, "SpoolMidi", "getDevices", "{}"));
        assertEquals(0, devices.optJSONArray("inputs").length());
        assertEquals(0, devices.optJSONArray("outputs").length());

        JSObject info = WebApp.answer(WebApp.call(activity, "SpoolNativeAudio", "getInfo", "{}"));
        assertTrue(info.has("sampleRate"));

        assertTrue(WebApp.call(activity, "SpoolNativeAudio", "nope", "{}").getRejectMessage()
            .contains("not implemented"));
        assertTrue(WebApp.call(activity, "Other", "start", "{}").getRejectMessage()
            .contains("not registered"));
        // Tearing down runs BridgeActivity.onDestroy, which calls handleOnDestroy on every plugin.
        app.pause().stop().destroy();
    }
}
