// Stand-in for a MIDI device's input port (see README): a Robolectric shadow of MidiInputPort whose
// sent bytes are kept by its VirtualMidiDevice.
package com.evrania.looper.virtualmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiInputPort.class)
public class ShadowMidiInputPort {

    VirtualMidiDevice device;
    int number;

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd,
            int portNumber) {
        number = portNumber;
    }

    @Implementation
    protected void onSend(byte[] msg, int offset, int count, long timestamp) {
        // Appends the bytes straight to the device's buffer for this port, where Android writes
        // them to the port's file descriptor.
        device.received.computeIfAbsent(number, k -> new ByteArrayOutputStream())
            .write(msg, offset, count);
    }

    @Implementation
    protected void close() {}
}
