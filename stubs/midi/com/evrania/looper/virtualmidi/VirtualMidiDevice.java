// Stand-in for a MIDI device (see README): a virtual device that tests plug into and unplug from
// Robolectric, which publishes no MIDI service. It plays bytes from its output ports to whatever is
// connected to them and keeps the bytes that reach its input ports.
package com.evrania.looper.virtualmidi;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class VirtualMidiDevice {

    final MidiDeviceInfo info;
    final Map<Integer, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
    final Map<Integer, List<MidiReceiver>> connected = new ConcurrentHashMap<>();
    volatile boolean open;

    private VirtualMidiDevice(MidiDeviceInfo info) {
        this.info = info;
    }

    /**
     * Publishes a "midi" service, with no device plugged, so that getSystemService(MIDI_SERVICE)
     * answers a MidiManager.
     */
    public static void installService() {
        ShadowMidiManager.plugged.clear();
        ShadowMidiManager.callbacks.clear();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
            ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    /**
     * Plugs in a device; "" names a port without a name, null leaves a property out. The OS's
     * input ports take what the app sends, its output ports play to the app.
     */
    public static VirtualMidiDevice plug(String name, String product, String manufacturer,
            String[] inputPortNames, String[] outputPortNames) {
        Bundle props = new Bundle();
        props.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        props.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        props.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_VIRTUAL,
            ShadowMidiManager.nextId.getAndIncrement(), inputPortNames.length,
            outputPortNames.length, inputPortNames, outputPortNames, props, false,
            MidiDeviceInfo.PROTOCOL_UNKNOWN);
        VirtualMidiDevice device = new VirtualMidiDevice(info);
        ShadowMidiManager.plugged.put(info.getId(), device);
        ShadowMidiManager.announce(cb -> cb.onDeviceAdded(info));
        return device;
    }

    public void unplug() {
        ShadowMidiManager.plugged.remove(info.getId());
        ShadowMidiManager.announce(cb -> cb.onDeviceRemoved(info));
    }

    public int getId() {
        return info.getId();
    }

    /** Whether an app holds this device open. */
    public boolean isOpen() {
        return open;
    }

    /** Plays each chunk, in turn, to the receivers connected to output port number port. */
    public void play(int port, byte[]... chunks) throws IOException {
        for (byte[] chunk : chunks) {
            for (MidiReceiver receiver : connected.getOrDefault(port, List.of())) {
                receiver.send(chunk, 0, chunk.length, System.nanoTime());
            }
        }
    }

    /** The bytes that reached input port number port. */
    public byte[] received(int port) {
        ByteArrayOutputStream bytes = received.get(port);
        return bytes == null ? new byte[0] : bytes.toByteArray();
    }

    List<MidiReceiver> receivers(int port) {
        return connected.computeIfAbsent(port, k -> new CopyOnWriteArrayList<>());
    }
}
