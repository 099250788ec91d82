// Stand-in for the Capacitor runtime (com.getcapacitor), which can't be had here in a runnable form.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose puts don't throw the checked JSONException. */
public class JSObject extends JSONObject {

    public JSObject put(String key, String value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
