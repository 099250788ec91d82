/*
 * Tests ThermalPrinter.print end to end. Each test launches MainActivity, calls the plugin through
 * callPluginMethod as the page would, and inspects the PNG that the printer saves into a fresh
 * temporary folder named by pos.printer.dir. The tests cover the resolved result and toast, the
 * layout of alignment tags, dividers and blank lines in a 384 px image, logo scaling and caching
 * behind a local HTTP server, and the failure result when saving fails.
 */
package com.melnelix.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/** Prints through MainActivity and the bridge, as the page does; the SDK stand-in saves each print as a PNG. */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File printed;
    private HttpServer server;
    /**
     * Counts hits on the logo server, so the caching test can prove that the second print made no
     * request.
     */
    private final AtomicInteger logoRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        printed = temp.newFolder("printed");
        // The printer reads this property on every print, so each test's images land in its own
        // folder. tearDown clears it so that later tests fall back to the default.
        System.setProperty("pos.printer.dir", printed.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("pos.printer.dir");
        if (server != null) {
            // Only tests that called serveLogo set server, and stop(0) closes it without waiting
            // for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void printsTaggedReceiptAt384px() throws Exception {
        Object answer = print("[CENTER][BOLD]RECEIPT\n[RIGHT]Total 9.50\n[LEFT]Member 42\n-----\n\n"
                + "[DOUBLE]Thanks\n[CUT]");

        JSObject result = (JSObject) answer;
        assertTrue(result.getBoolean("success"));
        assertEquals("Kozen D1 built-in printer", result.getString("device"));
        assertEquals("Receipt printed!", ShadowToast.getTextOfLatestToast());

        BufferedImage image = lastPrint();
        assertEquals(384, image.getWidth());
        assertEquals(28 + 28 + 28 + 28 + 16 + 42, image.getHeight()); // [CUT] line takes no room
        // Rows stack from y 0: RECEIPT covers 0-28, Total 28-56 and Member 56-84. Centred text
        // must reach the middle band and leave the left edge bare.
        assertTrue("centred text", hasInk(image, 150, 0, 234, 28));
        assertFalse("centred text", hasInk(image, 0, 0, 100, 28));
        assertTrue("right-aligned text", hasInk(image, 340, 28, 384, 56));
        assertFalse("right-aligned text", hasInk(image, 0, 28, 200, 56));
        assertTrue("left-aligned text, tag stripped", hasInk(image, 0, 56, 40, 84));
        // The divider row spans y 84-112. Ink near its middle at both far ends shows the dashes
        // are drawn across almost the full width, not as five characters.
        assertTrue("divider", hasInk(image, 2, 97, 6, 99) && hasInk(image, 378, 97, 382, 99));
        // Rows 112-128 are the empty line, 16 px high, and must stay blank.
        assertFalse("blank line", hasInk(image, 0, 112, 384, 128));
    }

    @Test
    public void logoIsScaledCentredAndCached() throws Exception {
        String url = serveLogo(400, 200);
        String receipt = "[LOGO:" + url + "]\nHello";

        assertTrue(((JSObject) print(receipt)).getBoolean("success"));
        BufferedImage image = lastPrint();
        // 400x200 at 384 px wide would be 192 high, over the 120 px cap: 240x120, centred at x=72.
        assertEquals(120 + 8 + 28, image.getHeight());
        // The 240 px logo spans x 72-312. Probing just inside each edge and leaving the bands
        // outside bare pins both its width and its centring.
        assertTrue(hasInk(image, 74, 2, 76, 118) && hasInk(image, 308, 2, 310, 118));
        assertFalse(hasInk(image, 0, 0, 70, 128) || hasInk(image, 314, 0, 384, 128));

        assertTrue(((JSObject) print(receipt)).getBoolean("success"));
        assertEquals(120 + 8 + 28, lastPrint().getHeight());
        assertEquals("second print comes from the cache", 1, logoRequests.get());
    }

    @Test
    public void logoThatCannotLoadTakesNoRoom() throws Exception {
        // The server has no context for this path, so it answers 404. The print still succeeds,
        // and only the 28 px Hello line remains.
        String url = serveLogo(10, 10).replace("logo.png", "missing.png");

        assertTrue(((JSObject) print("[LOGO:" + url + "]\nHello")).getBoolean("success"));
        assertEquals(28, lastPrint().getHeight());
    }

    @Test
    public void printerErrorResolvesFailure() throws Exception {
        // A folder cannot be created under a regular file, so createTempFile throws and
        // printBitmap answers -1. The plugin resolves this as a failed result rather than
        // rejecting.
        System.setProperty("pos.printer.dir", temp.newFile("not-a-folder").getPath() + "/printed");

        JSObject result = (JSObject) print("Hello");
        assertFalse(result.getBoolean("success"));
        assertEquals("Printer error code: -1", result.getString("error"));
    }

    /** Calls ThermalPrinter.print as the page does; answers the resolved JSObject or the rejection. */
    private Object print(String text) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        activity.callPluginMethod("ThermalPrinter", "print",
                new PluginCall(new JSObject().put("text", text), answer::set, answer::set));
        // Gives up and returns null after 30 s of real time. Each round advances the main looper
        // 100 ms of virtual time and sleeps briefly so background threads can post their answer.
        long deadline = System.currentTimeMillis() + 30_000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return answer.get();
    }

    private BufferedImage lastPrint() throws Exception {
        File last = null;
        for (File f : printed.listFiles()) {
            // With >=, a later file wins a timestamp tie. At least one saved print must exist.
            if (last == null || f.lastModified() >= last.lastModified()) {
                last = f;
            }
        }
        return ImageIO.read(last);
    }

    private static boolean hasInk(BufferedImage image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The low byte of the ARGB value is the blue channel, and below 128 counts as ink.
                // The bounds x1 and y1 are exclusive.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Serves a black width x height PNG at /logo.png on 127.0.0.1, counting requests. */
    private String serveLogo(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image starts all zero, so the logo is a solid black block.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            logoRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
    }
}
