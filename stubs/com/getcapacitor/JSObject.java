// Stand-in for Capacitor's JSObject: a JSON object whose put does not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException { super(json); }

    @Override public JSObject put(String key, boolean value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, int value) { return put(key, (Object) value); }

    @Override public JSObject put(String key, Object value) {
        try { super.put(key, value); } catch (JSONException ignored) {}
        return this;
    }
}
