/*
 * Launches MainActivity under Robolectric, checks the label and theme its manifest gives it and
 * the app's name, then calls ThermalPrinter.print through the bridge with whitespace-only text and
 * checks the rejection.
 */
package com.melnelix.membership;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithLabelAndThemeAndReachesThermalPrinterByName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        assertEquals(R.string.title_activity_main, info.labelRes);
        assertEquals(R.style.AppTheme_NoActionBarLaunch, info.getThemeResource());
        assertEquals(R.string.app_name, activity.getApplicationInfo().labelRes);
        assertEquals("Membership", activity.getString(R.string.app_name));

        // Whitespace-only text is refused at once, before any printing starts.
        String[] rejection = new String[1];
        // callPluginMethod finds the plugin by the name in its CapacitorPlugin annotation, and an
        // unknown plugin or method would reject with a "not implemented" message instead, so this
        // exact text also proves the plugin was reached.
        activity.callPluginMethod("ThermalPrinter", "print",
                new PluginCall(new JSObject().put("text", " \n\t "), result -> { }, error -> rejection[0] = error));
        assertEquals("No text to print", rejection[0]);
    }
}
