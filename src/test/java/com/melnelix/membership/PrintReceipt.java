/*
 * Prints a receipt file by hand through the same bridge path the page uses and reports the outcome
 * on standard output. It reads the file as UTF-8, calls ThermalPrinter.print and pumps the main
 * looper until the call answers. It then lists the PNG files that the printer saved in the
 * pos.printer.dir folder since the run began.
 */
package com.melnelix.membership;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The page's part, for trying the app: launches MainActivity and calls ThermalPrinter.print with the
 * text of the receipt file that -Dreceipt names. Run: mvn -q test -Dtest=PrintReceipt -Dreceipt=receipt.txt
 */
@RunWith(RobolectricTestRunner.class)
public class PrintReceipt {

    @Test
    public void print() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("receipt", "receipt.txt"))),
                StandardCharsets.UTF_8);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long start = System.currentTimeMillis();

        AtomicReference<String> answer = new AtomicReference<>();
        activity.callPluginMethod("ThermalPrinter", "print", new PluginCall(new JSObject().put("text", text),
                result -> answer.set("resolved: " + result), error -> answer.set("rejected: " + error)));
        // Runs at most 6000 rounds. Each round advances the main looper by 100 ms of virtual time,
        // so posted and delayed tasks run, and sleeps 10 ms of real time so background work can
        // progress, which gives about 60 s of real waiting.
        for (int i = 0; answer.get() == null && i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the printer closes 5 s after printing
        System.out.println(answer.get() == null ? "no answer" : answer.get());

        // listFiles answers null when the folder does not exist, hence the empty-array fallback
        // below.
        File[] printed = new File(System.getProperty("pos.printer.dir", "target/printed")).listFiles();
        for (File f : printed == null ? new File[0] : printed) {
            // One second of slack keeps files whose timestamps land just before start on a coarse
            // clock, while older prints left in the folder are not listed.
            if (f.lastModified() >= start - 1000) {
                System.out.println("Printed image: " + f.getAbsolutePath());
            }
        }
    }
}
