/*
 * Tests the MIDI plugin against virtual devices: port listing, opening on start, byte framing,
 * sending and hot plugging. Each test plugs its devices, launches the activity, registers the two
 * event listeners and then calls start, whose work runs on a separate thread that idleMidiThread
 * must drain before any assertion. Events land in the listener calls' result lists, so assertions
 * count or read those lists.
 */
package com.evrania.looper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrania.looper.virtualmidi.VirtualMidiDevice;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SpoolMidiPluginTest {

    /**
     * Set by launch and closed after each test; null when a test has already closed the app
     * itself.
     */
    private ActivityController<MainActivity> app;
    /**
     * Listener calls kept open; every emitted midiMessage or devicesChanged event is appended to
     * their results.
     */
    private PluginCall messages;
    private PluginCall changes;

    @Before
    public void installMidiService() {
        VirtualMidiDevice.installService();
    }

    @After
    public void closeApp() {
        if (app != null) app.pause().stop().destroy();
    }

    private MainActivity launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // Listeners are registered before any start, so no event from opening devices is missed.
        messages = midi("addListener", "{eventName: 'midiMessage'}");
        changes = midi("addListener", "{eventName: 'devicesChanged'}");
        return app.get();
    }

    private PluginCall midi(String method, String json) {
        return WebApp.call(app.get(), "SpoolMidi", method, json);
    }

    /** Runs what the plugin posted to its MIDI thread. */
    private static void idleMidiThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only a live thread named SpoolMidi is idled; other loopers and threads that have
            // ended are skipped.
            if (looper.getThread().getName().equals("SpoolMidi") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private List<String> messageEvents() {
        List<String> out = new ArrayList<>();
        for (JSObject ev : messages.getResults()) {
            // One line per event, for example "amidi-3-in-0 [144,60,100]": the port id, then the
            // data array without spaces.
            out.add(ev.optString("portId") + " " + ev.optJSONArray("data"));
        }
        return out;
    }

    @Test
    public void getDevicesListsEveryPortWithItsIdAndName() throws Exception {
        VirtualMidiDevice synth = VirtualMidiDevice.plug("Synth", "SY-1", "Acme",
            new String[] {"", ""}, new String[] {"Main"});
        VirtualMidiDevice pad = VirtualMidiDevice.plug(null, "Pad", null,
            new String[] {}, new String[] {""});
        launch();
        JSObject devices = WebApp.answer(midi("getDevices", "{}"));

        Map<String, String> names = new HashMap<>();
        Map<String, String> makers = new HashMap<>();
        for (String list : new String[] {"inputs", "outputs"}) {
            JSONArray ports = devices.getJSONArray(list);
            for (int i = 0; i < ports.length(); i++) {
                JSONObject p = ports.getJSONObject(i);
                // Names are keyed by list and id, so a port id listed in both would not collide;
                // makers are keyed by id alone.
                names.put(list + " " + p.getString("id"), p.getString("name"));
                makers.put(p.getString("id"), p.getString("manufacturer"));
            }
        }
        // Port ids follow amidi-<device id>-in-<index> or -out-<index>, with indexes counted
        // separately per direction from 0.
        int s = synth.getId();
        int p = pad.getId();
        Map<String, String> expected = new HashMap<>();
        // OS output ports are what the app receives from, so they are listed under inputs.
        expected.put("inputs amidi-" + s + "-in-0", "Synth Main");
        // The expected names show the fallbacks: two blank port names become "Synth 1" and "Synth
        // 2", while Pad's lone blank port leaves just "Pad".
        expected.put("outputs amidi-" + s + "-out-0", "Synth 1");
        expected.put("outputs amidi-" + s + "-out-1", "Synth 2");
        expected.put("inputs amidi-" + p + "-in-0", "Pad");
        assertEquals(expected, names);
        assertEquals("Acme", makers.get("amidi-" + s + "-in-0"));
        // A null manufacturer is listed as an empty string.
        assertEquals("", makers.get("amidi-" + p + "-in-0"));
    }

    @Test
    public void startOpensDevicesAndFramesIncomingBytesIntoMessages() throws Exception {
        VirtualMidiDevice keys = VirtualMidiDevice.plug("Keys", null, "Acme",
            new String[] {}, new String[] {"Out"});
        launch();
        WebApp.answer(midi("start", "{}"));
        // start opens devices on the MIDI thread, so nothing is open until that thread is drained.
        idleMidiThread();
        assertTrue(keys.isOpen());
        // start emits a single devicesChanged, here for opening the already plugged Keys.
        assertEquals(1, changes.getResults().size());

        String port = "amidi-" + keys.getId() + "-in-0";
        // A note-on split across chunks, then a second note by running status.
        keys.play(0, new byte[] {(byte) 0x90, 0x3C}, new byte[] {0x64, 0x3E, 0x40});
        // Parser state carries across chunks: 0x90 0x3C waits for 0x64, and 0x3E 0x40 reuse status
        // 0x90.
        assertEquals(List.of(port + " [144,60,100]", port + " [144,62,64]"), messageEvents());
    }

    @Test
    public void framerFollowsMidiStreamRules() {
        SpoolMidiPlugin.MidiStreamParser parser = new SpoolMidiPlugin.MidiStreamParser();
        byte[] stream = {
            0x10, // stray data byte with no status: dropped
            (byte) 0x90, 0x3C, (byte) 0xF8, 0x64, // realtime clock inside a message
            (byte) 0xF0, 0x7E, 0x01, (byte) 0xF7, // SysEx: dropped, and running status cancelled
            0x3C, // so this data byte is dropped too
            (byte) 0xC2, 0x05, 0x06, // program change takes one data byte, then running status
            (byte) 0xF2, 0x01, 0x02, // song position: consumed, no message
            0x40, // system common cleared running status
            (byte) 0xB0, 0x07,
        };
        // feed takes a buffer, offset and count and returns the messages completed so far as int
        // arrays; the B0 07 left at the end stays pending inside the parser.
        List<int[]> out = parser.feed(stream, 0, stream.length);
        out.addAll(parser.feed(new byte[] {0x7F}, 0, 1)); // the controller message completes here
        List<String> got = new ArrayList<>();
        for (int[] m : out) got.add(java.util.Arrays.toString(m));
        // The clock byte inside the note-on produces no entry and does not break it; status bytes
        // appear as unsigned ints, 0x90 as 144.
        assertEquals(List.of("[144, 60, 100]", "[194, 5]", "[194, 6]", "[176, 7, 127]"), got);
    }

    @Test
    public void sendMasksBytesToTheOpenInputPortAndRejectsBadCalls() throws Exception {
        VirtualMidiDevice synth = VirtualMidiDevice.plug("Synth", null, null,
            new String[] {"In"}, new String[] {});
        launch();
        WebApp.answer(midi("start", "{}"));
        idleMidiThread();
        // Synth's OS input port "In" is the app's output port out-0.
        String port = "amidi-" + synth.getId() + "-out-0";

        WebApp.answer(midi("send", "{portId: '" + port + "', data: [144, 60, -112, 300, 'x']}"));
        // Each value is masked to its low 8 bits: -112 becomes 0x90, 300 becomes 300 - 256 = 44,
        // and the non-number 'x' is sent as 0.
        assertArrayEquals(new byte[] {(byte) 0x90, 0x3C, (byte) 0x90, 44, 0}, synth.received(0));

        assertEquals("portId and data required", midi("send", "{data: [1]}").getRejectMessage());
        assertEquals("portId and data required", midi("send", "{portId: '" + port + "'}").getRejectMessage());
        // A port id that no open device has rejects with the id in the message.
        assertEquals("MIDI output port not open: amidi-99-out-0",
            midi("send", "{portId: 'amidi-99-out-0', data: [1]}").getRejectMessage());
    }

    @Test
    public void hotPlugOpensAndClosesDevicesAndClosingTheAppClosesThemAll() throws Exception {
        launch();
        WebApp.answer(midi("start", "{}"));
        idleMidiThread();

        VirtualMidiDevice plugged = VirtualMidiDevice.plug("Pad", null, null,
            new String[] {"In"}, new String[] {"Out"});
        // The plug is picked up on the MIDI thread, so it is drained before checking.
        idleMidiThread();
        assertTrue(plugged.isOpen());
        // One for the device that came, one once its ports are open.
        assertEquals(2, changes.getResults().size());

        plugged.unplug();
        idleMidiThread();
        assertFalse(plugged.isOpen());
        // Unplugging adds one more devicesChanged, making three.
        assertEquals(3, changes.getResults().size());
        assertEquals("MIDI output port not open: amidi-" + plugged.getId() + "-out-0",
            midi("send", "{portId: 'amidi-" + plugged.getId() + "-out-0', data: [1]}").getRejectMessage());

        VirtualMidiDevice other = VirtualMidiDevice.plug("Other", null, null,
            new String[] {"In"}, new String[] {});
        idleMidiThread();
        assertTrue(other.isOpen());
        // Destroying the activity closes every still open device, so Other is closed without being
        // unplugged; app is cleared so closeApp does not destroy it twice.
        app.pause().stop().destroy();
        app = null;
        assertFalse(other.isOpen());
    }
}
