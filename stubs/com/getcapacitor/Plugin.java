// Stand-in for the Capacitor runtime (com.getcapacitor), which can't be had here in a runnable form.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of a native plugin; the bridge hands it its activity. */
public class Plugin {

    Activity activity;

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
