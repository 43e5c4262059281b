// Stand-in for Capacitor's JSArray: a JSON array that gives its items as a list.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray(String json) throws JSONException { super(json); }

    public List<Object> toList() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) items.add(opt(i));
        return items;
    }
}
