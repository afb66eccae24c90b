/*
 * Test helper: call wraps the JSON text in a PluginCall, passes it to the activity's bridge and
 * returns that same call, so the test can read its rejection or results once the bridge returns;
 * answer then requires that the call resolved exactly once.
 */
package com.evrania.looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;

/** Sends calls through the Bridge as the web app does, with the call's data written as JSON. */
final class WebApp {
    private WebApp() {}

    static PluginCall call(MainActivity activity, String plugin, String method, String json) {
        try {
            PluginCall call = new PluginCall(new JSObject(json));
            // Results are read only after this returns, so a call settled later on another thread
            // has none yet, and answer reports it as resolved 0 times.
            activity.getBridge().callPluginMethod(plugin, method, call);
            return call;
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** The one answer a settled call resolved with; fails with the rejection otherwise. */
    static JSObject answer(PluginCall call) {
        if (call.getRejectMessage() != null) throw new AssertionError(call.getRejectMessage());
        if (call.getResults().size() != 1) throw new AssertionError("resolved " + call.getResults().size() + " times");
        return call.getResults().get(0);
    }
}
