// Stand-in for a MIDI device's output port (see README): a Robolectric shadow of MidiOutputPort
// that connects receivers to the port of its VirtualMidiDevice, which plays bytes to them.
package com.evrania.looper.virtualmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiOutputPort.class)
public class ShadowMidiOutputPort {

    VirtualMidiDevice device;
    int number;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd,
            int portNumber) {
        number = portNumber;
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        // Receivers are then fed by VirtualMidiDevice.play on the thread that calls play, where an
        // Android output port delivers from its own reader thread.
        device.receivers(number).add(receiver);
    }

    @Implementation
    protected void onDisconnect(MidiReceiver receiver) {
        device.receivers(number).remove(receiver);
    }

    @Implementation
    protected void close() {
        device.receivers(number).clear();
    }
}
