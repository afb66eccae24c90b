/*
 * Checks that with the native engine library absent, the audio plugin still registers and every
 * engine call rejects with one fixed message instead of failing.
 */
package com.evrania.looper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs in its own surefire execution, without libspoolnative on the library path. */
@RunWith(RobolectricTestRunner.class)
public class NoEngineTest {

    @Test
    public void engineCallsRejectWhenTheLibraryIsAbsent() {
        // Precondition: if the library did load here, the rejections below would not be tested at
        // all.
        assertFalse(NativeAudioEngine.isAvailable());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        String absent = "Native audio engine is not present in this build (proof flavor only).";
        for (String method : new String[] { "start", "setSampleRate", "getPhoneSampleRate" }) {
            // The method name is the failure message, so a mismatch says which call settled
            // differently.
            assertEquals(method, absent,
                WebApp.call(app.get(), "SpoolNativeAudio", method, "{rate: 44100}").getRejectMessage());
        }
        app.pause().stop().destroy();
    }
}
