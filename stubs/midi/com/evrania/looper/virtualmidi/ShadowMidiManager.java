// Stand-in for the MIDI service (see README): a Robolectric shadow of MidiManager that lists,
// announces and opens the plugged VirtualMidiDevices, answering on the Handler it is given.
package com.evrania.looper.virtualmidi;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MidiManager.class)
public class ShadowMidiManager {

    static final AtomicInteger nextId = new AtomicInteger(1);
    static final Map<Integer, VirtualMidiDevice> plugged = new ConcurrentHashMap<>();
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new ConcurrentHashMap<>();

    static void announce(Consumer<MidiManager.DeviceCallback> event) {
        // A callback registered with a null Handler fails here, while Android accepts null and
        // picks the delivery thread itself.
        callbacks.forEach((callback, handler) -> handler.post(() -> event.accept(callback)));
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return plugged.values().stream().map(d -> d.info).toArray(MidiDeviceInfo[]::new);
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener,
            Handler handler) {
        VirtualMidiDevice device = plugged.get(info.getId());
        MidiDevice opened = null;
        if (device != null) {
            opened = ReflectionHelpers.callConstructor(MidiDevice.class,
                ClassParameter.from(MidiDeviceInfo.class, info),
                ClassParameter.from(IMidiDeviceServer.class, null),
                ClassParameter.from(IMidiManager.class, null),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(IBinder.class, null));
            ((ShadowMidiDevice) Shadow.extract(opened)).device = device;
            device.open = true;
        }
        MidiDevice answer = opened;
        // A null handler fails here as well, unlike on Android.
        handler.post(() -> listener.onDeviceOpened(answer));
    }
}
