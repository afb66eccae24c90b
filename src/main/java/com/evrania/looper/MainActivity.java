/*
 * Capacitor activity that registers the MIDI and native audio plugins before super.onCreate, which
 * builds the bridge from them.
 */
package com.evrania.looper;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SpoolMidiPlugin.class);
        registerPlugin(SpoolNativeAudioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
