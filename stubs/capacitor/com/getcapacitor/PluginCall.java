// Stand-in for Capacitor's Android runtime (see README): one call from the web app, holding its
// data and the answers it settles with. A call kept open for addListener is resolved once per event.
package com.getcapacitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class PluginCall {

    private final JSObject data;
    private final List<JSObject> results = new CopyOnWriteArrayList<>();
    private volatile String rejectMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
    }

    public Long getLong(String name, Long defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Long) ((Number) value).longValue() : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Double) ((Number) value).doubleValue() : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return null;
        JSArray ret = new JSArray();
        JSONArray array = (JSONArray) value;
        for (int i = 0; i < array.length(); i++) ret.put(array.opt(i));
        return ret;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        // Only records the answer for getResults, whereas Capacitor's PluginCall sends it to the
        // web view.
        results.add(ret);
    }

    public void reject(String message) {
        // Only stores the message, replacing any earlier one, and leaves recorded results in
        // place; Capacitor's sends the error to the web view.
        rejectMessage = message;
    }

    /** What the call resolved with, in order; empty while it is pending or if it was rejected. */
    public List<JSObject> getResults() {
        return results;
    }

    /** The message the call was rejected with, or null. */
    public String getRejectMessage() {
        return rejectMessage;
    }
}
