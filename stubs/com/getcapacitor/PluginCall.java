// Stand-in for the Capacitor runtime (com.getcapacitor), which can't be had here in a runnable form.
package com.getcapacitor;

import java.util.function.Consumer;

/** One call from JavaScript: its data, and where its answer goes. */
public class PluginCall {

    private final JSObject data;
    private final Consumer<JSObject> onResolve;
    private final Consumer<String> onReject;
    private boolean keepAlive;

    public PluginCall(JSObject data, Consumer<JSObject> onResolve, Consumer<String> onReject) {
        this.data = data;
        this.onResolve = onResolve;
        this.onReject = onReject;
    }

    /**
     * Non-strings come back as text, whereas Capacitor answers the default.
     */
    public String getString(String key, String defaultValue) {
        return data.optString(key, defaultValue);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve(JSObject result) {
        onResolve.accept(result);
    }

    public void reject(String message) {
        onReject.accept(message);
    }
}
