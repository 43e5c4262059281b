// Stand-in for Capacitor's PluginCall: one web-layer call, its JSON data and its single answer.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    /** Gets the call's answer: the result when resolved, else the error message. */
    public interface Answer { void answer(JSObject result, String error); }

    private final JSObject data;
    private final Answer answer;
    private boolean released = false;

    public PluginCall(JSObject data, Answer answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String key) { return getBoolean(key, null); }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }

    public JSArray getArray(String key) {
        Object v = data.opt(key);
        try { return v instanceof JSONArray ? new JSArray(v.toString()) : null; } catch (Exception e) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { answer(result, null); }

    public void reject(String message) { answer(null, message); }

    public synchronized boolean isReleased() { return released; }

    private void answer(JSObject result, String error) {
        synchronized (this) {
            // Only the first resolve or reject reaches the answer here; Capacitor lets a call kept
            // alive resolve many times, which this stub does not.
            if (released) return;
            released = true;
        }
        answer.answer(result, error);
    }
}
