/*
 * Bridges Android's MIDI service to a Capacitor plugin named SpoolMidi. load() registers a device
 * callback on a dedicated HandlerThread, so device opens and hot-plug events run there and not on
 * the caller's thread. start() sets a listening flag and opens every known device; devices added
 * later are opened too. An opened device's ports go into two maps keyed by string ids built from
 * device id, direction and port number. getDevices() reports those ids without opening anything,
 * send() looks ports up by them, and PortReceiver turns incoming bytes into midiMessage events.
 * Device removal and plugin destruction close the device and every port whose id carries its
 * prefix.
 */
package com.evrania.looper;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hardware MIDI via android.media.midi, exposed as the SpoolMidi Capacitor plugin:
 * start/getDevices/send plus the midiMessage / devicesChanged events, on portIds of the form
 * `amidi-<deviceId>-in/out-<port>`. The plugin's own lifecycle hooks (load/handleOnDestroy)
 * register and tear down the MIDI device callback.
 */
@CapacitorPlugin(name = "SpoolMidi")
public class SpoolMidiPlugin extends Plugin {

    /**
     * Null when the system has no MIDI service; start() and getDevices() check it, and openDevice
     * returns early on it.
     */
    private MidiManager midiManager;
    private HandlerThread midiThread;
    private Handler midiHandler;
    /**
     * Written only by start(), so after the first successful start() it stays true for the
     * plugin's lifetime.
     */
    private boolean listening = false;

    /**
     * Keyed by MidiDeviceInfo id; concurrent maps because the open callbacks write them on the
     * MIDI handler thread while plugin calls read them.
     */
    private final Map<Integer, MidiDevice> openDevices = new ConcurrentHashMap<>();
    private final Map<String, MidiOutputPort> receivePorts = new ConcurrentHashMap<>();
    private final Map<String, MidiInputPort> sendPorts = new ConcurrentHashMap<>();

    /**
     * Ids are named from the app's side, so a device output port gets an "in" id because it
     * delivers bytes to the app; device 3, port 0 gives "amidi-3-in-0".
     */
    private static String inId(int deviceId, int num) {
        return "amidi-" + deviceId + "-in-" + num;
    }

    private static String outId(int deviceId, int num) {
        return "amidi-" + deviceId + "-out-" + num;
    }

    @Override
    public void load() {
        // The looper thread must be started before getLooper() is called, so the Handler can
        // deliver device callbacks on it.
        midiManager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
        midiThread = new HandlerThread("SpoolMidi");
        midiThread.start();
        midiHandler = new Handler(midiThread.getLooper());
        if (midiManager != null) {
            midiManager.registerDeviceCallback(deviceCallback, midiHandler);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The callback is unregistered first so hot-plug events cannot open devices while they are
        // being closed; failures here are ignored so teardown continues.
        try {
            if (midiManager != null) midiManager.unregisterDeviceCallback(deviceCallback);
        } catch (Exception ignored) {}
        // Iterates over a copy because closeDevice removes entries from openDevices.
        for (Integer id : new ArrayList<>(openDevices.keySet())) closeDevice(id);
        if (midiThread != null) midiThread.quitSafely();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Without the service the call fails, and listening stays false so later hot-plug events
        // open nothing.
        if (midiManager == null) {
            call.reject("MIDI service unavailable on this device");
            return;
        }
        // The flag is set before opening because the open callback closes and discards any device
        // that arrives while listening is false.
        listening = true;
        // Opens are asynchronous, so this resolves before ports exist; clients learn of them
        // through the devicesChanged event each successful open fires.
        for (MidiDeviceInfo info : midiManager.getDevices()) openDevice(info);
        call.resolve();
    }

    @PluginMethod
    public void getDevices(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray inputs = new JSArray();
        JSArray outputs = new JSArray();
        if (midiManager != null) {
            for (MidiDeviceInfo info : midiManager.getDevices()) {
                Bundle props = info.getProperties();
                // The display name falls back from name to product to the literal "MIDI device"; a
                // missing manufacturer becomes an empty string.
                String devName = props.getString(MidiDeviceInfo.PROPERTY_NAME);
                if (devName == null || devName.isEmpty()) {
                    devName = props.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                }
                if (devName == null || devName.isEmpty()) devName = "MIDI device";
                String manufacturer = props.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
                if (manufacturer == null) manufacturer = "";
                // Ports are counted per direction so unnamed ports are numbered only when their
                // direction has more than one.
                int inCount = 0;
                int outCount = 0;
                for (MidiDeviceInfo.PortInfo p : info.getPorts()) {
                    if (p.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) outCount++;
                    else inCount++;
                }
                for (MidiDeviceInfo.PortInfo p : info.getPorts()) {
                    JSObject d = new JSObject();
                    String portName = devName;
                    String pName = p.getName();
                    if (pName != null && !pName.isEmpty()) portName = devName + " " + pName;
                    else if ((p.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT ? outCount : inCount) > 1) {
                        portName = devName + " " + (p.getPortNumber() + 1);
                    }
                    d.put("name", portName);
                    d.put("manufacturer", manufacturer);
                    if (p.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                        // Device outputs are listed under inputs with "in" ids, matching the keys
                        // openDevice uses in receivePorts; device inputs go to outputs with keys
                        // used in sendPorts.
                        d.put("id", inId(info.getId(), p.getPortNumber()));
                        inputs.put(d);
                    } else {
                        d.put("id", outId(info.getId(), p.getPortNumber()));
                        outputs.put(d);
                    }
                }
            }
        }
        ret.put("inputs", inputs);
        ret.put("outputs", outputs);
        call.resolve(ret);
    }

    @PluginMethod
    public void send(PluginCall call) {
        String portId = call.getString("portId");
        JSArray data = call.getArray("data");
        if (portId == null || data == null) {
            call.reject("portId and data required");
            return;
        }
        // Only ports already opened by start() or a later hot-plug can be sent to; a listed but
        // unopened id is rejected.
        MidiInputPort port = sendPorts.get(portId);
        if (port == null) {
            call.reject("MIDI output port not open: " + portId);
            return;
        }
        try {
            byte[] bytes = new byte[data.length()];
            for (int i = 0; i < data.length(); i++) {
                Object v = data.get(i);
                // Numbers are masked to their low 8 bits and anything else becomes 0; 144 gives
                // 0x90, 256 gives 0, and -1 gives 0xFF.
                bytes[i] = (byte) (v instanceof Number ? (((Number) v).intValue() & 0xFF) : 0);
            }
            // The timestamp is the current System.nanoTime(), the time base android.media.midi
            // uses, and the bytes are sent as given with no framing check.
            port.send(bytes, 0, bytes.length, System.nanoTime());
            call.resolve();
        } catch (Exception e) {
            call.reject("MIDI send failed: " + e.getMessage());
        }
    }

    private void openDevice(MidiDeviceInfo info) {
        // This check only skips devices already stored; two opens started before either callback
        // runs are caught by the second check inside the callback.
        if (midiManager == null || openDevices.containsKey(info.getId())) return;
        midiManager.openDevice(info, (MidiDevice device) -> {
            // A null device means the open failed; nothing is stored and no event fires.
            if (device == null) return;
            // If start() has not run, or an earlier open of this device already stored it, the
            // device is closed immediately instead of being kept.
            if (!listening || openDevices.containsKey(info.getId())) {
                try { device.close(); } catch (IOException ignored) {}
                return;
            }
            // The device is stored before its ports, so it stays in openDevices even if every port
            // open fails.
            openDevices.put(info.getId(), device);
            for (MidiDeviceInfo.PortInfo p : info.getPorts()) {
                // Each port is opened in its own try, so one failing port does not stop the
                // others.
                try {
                    if (p.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                        MidiOutputPort out = device.openOutputPort(p.getPortNumber());
                        if (out != null) {
                            String id = inId(info.getId(), p.getPortNumber());
                            receivePorts.put(id, out);
                            // Each output port gets its own receiver carrying its id, so events
                            // show which port they came from.
                            out.connect(new PortReceiver(id));
                        }
                    } else {
                        MidiInputPort in = device.openInputPort(p.getPortNumber());
                        if (in != null) sendPorts.put(outId(info.getId(), p.getPortNumber()), in);
                    }
                } catch (Exception ignored) {}
            }
            // Fired only after all ports are registered, so a client reacting with send() finds
            // them.
            notifyListeners("devicesChanged", new JSObject());
        }, midiHandler);
    }

    private void closeDevice(int deviceId) {
        MidiDevice device = openDevices.remove(deviceId);
        for (String id : new ArrayList<>(receivePorts.keySet())) {
            // The trailing hyphen in the prefix keeps device 1 from matching ids of device 12,
            // such as "amidi-12-in-0".
            if (id.startsWith("amidi-" + deviceId + "-")) {
                MidiOutputPort p = receivePorts.remove(id);
                if (p != null) try { p.close(); } catch (IOException ignored) {}
            }
        }
        for (String id : new ArrayList<>(sendPorts.keySet())) {
            if (id.startsWith("amidi-" + deviceId + "-")) {
                MidiInputPort p = sendPorts.remove(id);
                if (p != null) try { p.close(); } catch (IOException ignored) {}
            }
        }
        // Ports are closed before their device; the device may be null if it was never opened, and
        // then only the port entries are cleared.
        if (device != null) {
            try { device.close(); } catch (IOException ignored) {}
        }
    }

    private final MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
            // Devices are opened only after start(), but devicesChanged fires either way so
            // getDevices() results can be refreshed.
            if (listening) openDevice(info);
            notifyListeners("devicesChanged", new JSObject());
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
            // Safe to call for a device that was never opened; the map lookups simply find
            // nothing.
            closeDevice(info.getId());
            notifyListeners("devicesChanged", new JSObject());
        }
    };

    /** Per-port incoming-byte framer: reassembles complete MIDI messages (running status + SysEx)
     *  from the raw byte stream the OS delivers, so each midiMessage event carries whole messages. */
    private class PortReceiver extends MidiReceiver {
        /**
         * One parser per port keeps running status and partial messages from different ports from
         * mixing.
         */
        private final MidiStreamParser parser = new MidiStreamParser();
        private final String portId;

        PortReceiver(String portId) {
            this.portId = portId;
        }

        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {
            // A chunk can yield zero, one or several messages; each is sent as its own event with
            // bytes as ints from 0 to 255.
            List<int[]> messages = parser.feed(msg, offset, count);
            for (int[] m : messages) {
                JSObject ev = new JSObject();
                JSArray data = new JSArray();
                for (int b : m) data.put(b);
                ev.put("portId", portId);
                ev.put("data", data);
                notifyListeners("midiMessage", ev);
            }
        }
    }

    /**
     * Incremental MIDI stream framer. MIDI arrives as a raw byte stream where a status byte
     * establishes a message and subsequent data bytes reuse that status (running status); system
     * realtime (0xF8-0xFF, e.g. clock) may interleave anywhere without disturbing any of that;
     * SysEx (0xF0 ... 0xF7) cancels running status. This assembles the stream into one int[] per
     * complete channel message ([status, ...data]). Partial state persists across feed() calls so
     * callers can pump successive byte chunks.
     */
    static class MidiStreamParser {
        /**
         * Running status outlives each message so later data bytes can reuse it; the pending
         * fields describe only the message being built.
         */
        private int runningStatus = 0; // last channel status byte (0 = none)
        private int pendingStatus = 0; // status of the message currently being assembled
        /**
         * Two slots hold the most data bytes any message assembled here needs.
         */
        private final int[] pendingData = new int[2];
        private int pendingCount = 0;
        private int pendingExpected = 0;
        private boolean inSysex = false;

        /**
         * Program change (0xCn) and channel pressure (0xDn) carry one data byte and every other
         * channel type carries two; 0x90 gives 2 and 0xC5 gives 1.
         */
        private static int expectedFor(int status) {
            int type = status & 0xF0;
            return (type == 0xC0 || type == 0xD0) ? 1 : 2;
        }

        List<int[]> feed(byte[] msg, int offset, int count) {
            List<int[]> out = new ArrayList<>();
            for (int i = offset; i < offset + count; i++) {
                // Masking turns Java's signed bytes into 0 to 255, so 0x90 compares as 144 and not
                // as -112.
                int b = msg[i] & 0xFF;
                if (inSysex) {
                    if (b == 0xF7) inSysex = false; // SysEx content is dropped
                    continue;
                }
                // Realtime bytes are skipped even in the middle of a message, so a clock byte
                // between a note's data bytes does not split it.
                if (b >= 0xF8) { // system realtime: single-byte, never disturbs state
                    continue;
                }
                if (b == 0xF0) { // SysEx start cancels running status (F7 surfaces no event)
                    inSysex = true;
                    runningStatus = 0;
                    pendingStatus = 0;
                    continue;
                }
                if (b >= 0x80) {
                    if (b < 0xF0) { // channel voice/mode status
                        runningStatus = b;
                        pendingStatus = b;
                        pendingExpected = expectedFor(b);
                        pendingCount = 0;
                    } else { // system common; songPos takes 2 data bytes, others 0-1
                        // Any system common byte ends running status, so data bytes that follow
                        // without a new status are dropped.
                        runningStatus = 0;
                        if (b == 0xF1 || b == 0xF3) {
                            pendingStatus = b;
                            pendingExpected = 1;
                            pendingCount = 0;
                        } else if (b == 0xF2) {
                            pendingStatus = b;
                            pendingExpected = 2;
                            pendingCount = 0;
                        } else {
                            pendingStatus = 0; // F4/F5/F6/F7 unsupported, swallowed
                        }
                    }
                } else {
                    // data byte with no message pending reuses running status
                    if (pendingStatus == 0) {
                        // Data bytes arriving with no status ever seen, or after running status
                        // was cleared, are ignored.
                        if (runningStatus == 0) continue; // not inside any message
                        pendingStatus = runningStatus;
                        pendingExpected = expectedFor(runningStatus);
                        pendingCount = 0;
                    }
                    // Example: 90 3C 64 3C 00 yields [0x90,0x3C,0x64], then running status
                    // supplies 0x90 again and yields [0x90,0x3C,0x00].
                    pendingData[pendingCount++] = b;
                    if (pendingCount >= pendingExpected) {
                        // System common messages are assembled only to consume their data bytes
                        // and are never emitted.
                        if (pendingStatus < 0xF0) { // complete channel message; system common is dropped
                            int[] m = new int[1 + pendingExpected];
                            m[0] = pendingStatus;
                            for (int k = 0; k < pendingExpected; k++) m[1 + k] = pendingData[k];
                            out.add(m);
                        }
                        pendingStatus = 0;
                        pendingCount = 0;
                    }
                }
            }
            // An unfinished message stays pending in the fields and is completed by bytes from a
            // later feed() call.
            return out;
        }
    }
}
