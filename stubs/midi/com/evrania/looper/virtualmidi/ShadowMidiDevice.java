// Stand-in for a MIDI device's connection (see README): a Robolectric shadow of MidiDevice that
// opens the ports of its VirtualMidiDevice without a device server.
package com.evrania.looper.virtualmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.os.IBinder;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MidiDevice.class)
public class ShadowMidiDevice {

    VirtualMidiDevice device;

    @Implementation
    protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server,
            IMidiManager manager, IBinder clientToken, IBinder deviceToken) {}

    private static <T> T port(Class<T> type, int number) {
        return ReflectionHelpers.callConstructor(type,
            ClassParameter.from(IMidiDeviceServer.class, null), ClassParameter.from(IBinder.class, null),
            ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, number));
    }

    @Implementation
    protected MidiInputPort openInputPort(int number) {
        // Opens any port number, even one past the device's port count, and never answers null,
        // which Android does for a port it cannot open.
        MidiInputPort port = port(MidiInputPort.class, number);
        ((ShadowMidiInputPort) Shadow.extract(port)).device = device;
        return port;
    }

    @Implementation
    protected MidiOutputPort openOutputPort(int number) {
        MidiOutputPort port = port(MidiOutputPort.class, number);
        ((ShadowMidiOutputPort) Shadow.extract(port)).device = device;
        return port;
    }

    @Implementation
    protected void close() {
        device.open = false;
    }
}
