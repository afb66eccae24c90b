// Stand-in for Capacitor's Android runtime (see README): a JSON object passed to and from the web
// app, whose put methods return it and throw no checked exception.
package com.getcapacitor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        JSObject ret = new JSObject();
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            ret.put(key, obj.get(key));
        }
        return ret;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Capacitor's JSObject swallows this exception and still returns itself, while this
            // stub throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
