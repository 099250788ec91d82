package com.melnelix.membership;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ThermalPrinter — Capacitor Plugin for the Kozen D1 built-in thermal printer.
 *
 * - Uses the system POS SDK (com.pos.sdk.printer.POIPrinterManager)
 * - No external driver needed — uses the device's built-in printer service
 *
 * Paper width: 384px
 */
@CapacitorPlugin(name = "ThermalPrinter")
public class ThermalPrinterPlugin extends Plugin {

    private static final String TAG = "ThermalPrinter";

    // Paper layout constants
    private static final int PAPER_WIDTH_PX = 384;
    private static final float TEXT_SIZE_NORMAL = 20f;
    private static final float TEXT_SIZE_LARGE = 30f;
    private static final int LINE_HEIGHT_NORMAL = 28;
    private static final int LINE_HEIGHT_LARGE = 42;
    private static final int LINE_HEIGHT_BLANK = 16;
    private static final int LOGO_MAX_HEIGHT = 120; // Max logo height in pixels

    // SDK timing
    private static final int OPEN_DELAY_MS = 500; // Wait for printer service to bind after open()
    private static final int CLOSE_DELAY_MS = 5000; // Delay before closing the printer service

    /**
     * Print a receipt via the Kozen D1's built-in thermal printer using SDK
     * bitmap mode.
     * Renders the tagged receipt text to a Bitmap, then calls
     * PosPrinter.printBitmap().
     */
    @PluginMethod
    public void print(PluginCall call) {
        // A missing "text" defaults to "", so it is rejected here the same way as whitespace-only
        // text.
        String receiptText = call.getString("text", "");
        if (receiptText == null || receiptText.trim().isEmpty()) {
            call.reject("No text to print");
            return;
        }

        // Keep the call alive for async printing
        call.setKeepAlive(true);

        new Thread(() -> {
            try {
                // Load the system SDK jar via DexClassLoader (it's not in the default classpath)
                String jarPath = "/system/framework/com.pos.sdk.jar";
                android.content.Context ctx = getContext();
                // The SDK jar is loaded at runtime from the system image, so every SDK type and
                // method below is reached by reflection. Any rename in that jar only fails at run
                // time.
                dalvik.system.DexClassLoader dexLoader = new dalvik.system.DexClassLoader(
                        jarPath,
                        ctx.getCodeCacheDir().getAbsolutePath(),
                        null,
                        ctx.getClassLoader());

                Class<?> managerClass = dexLoader.loadClass("com.pos.sdk.printer.POIPrinterManager");
                Log.d(TAG, "SDK classes loaded");

                // Use reflection to call open() and close()
                final java.lang.reflect.Method openMethod = managerClass.getMethod("open");
                final java.lang.reflect.Method closeMethod = managerClass.getMethod("close");

                java.lang.reflect.Constructor<?> constructor = managerClass
                        .getDeclaredConstructor(android.content.Context.class);
                final Object printerManager = constructor.newInstance(ctx);
                openMethod.invoke(printerManager);
                Log.d(TAG, "open() called — waiting " + OPEN_DELAY_MS + "ms for service...");

                // Render bitmap on background thread
                Bitmap receiptBitmap = renderReceiptToBitmap(receiptText, ctx);
                Log.d(TAG, "Receipt bitmap ready: " + receiptBitmap.getWidth() + "×" + receiptBitmap.getHeight() + "px");

                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.postDelayed(() -> {
                    try {
                        // The "printer" field appears to be set only after the service connects,
                        // which is why it is read late and retried once instead of being read
                        // right after open().
                        java.lang.reflect.Field printerField = managerClass.getDeclaredField("printer");
                        printerField.setAccessible(true);
                        Object posPrinter = printerField.get(printerManager);

                        if (posPrinter == null) {
                            Log.w(TAG, "printer field null, retrying in 1000ms...");
                            android.os.Handler retryHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                            retryHandler.postDelayed(() -> {
                                try {
                                    Object retriedPosPrinter = printerField.get(printerManager);
                                    // The delayed runnable runs on the main looper, so the final
                                    // printer work also happens there, after a single retry one
                                    // second later.
                                    if (retriedPosPrinter != null) {
                                        doPrintBitmap(retriedPosPrinter, closeMethod, printerManager, receiptBitmap,
                                                ctx, call, dexLoader);
                                    } else {
                                        closePrinter(closeMethod, printerManager);
                                        resolveFailure(call, "Printer service not bound");
                                    }
                                } catch (Exception e) {
                                    closePrinter(closeMethod, printerManager);
                                    resolveFailure(call, "Retry error: " + e.getMessage());
                                }
                            }, 1000);
                            return;
                        }

                        doPrintBitmap(posPrinter, closeMethod, printerManager, receiptBitmap, ctx, call, dexLoader);

                    } catch (Exception e) {
                        Log.e(TAG, "Print error: " + e.getMessage(), e);
                        closePrinter(closeMethod, printerManager);
                        resolveFailure(call, "Print error: " + e.getMessage());
                    }
                }, OPEN_DELAY_MS);

            } catch (Exception e) {
                Log.e(TAG, "Plugin error: " + e.getMessage(), e);
                JSObject out = new JSObject();
                out.put("success", false);
                out.put("error", e.getMessage());
                // Errors are resolved with success=false rather than rejected. JavaScript gets a
                // rejection only for empty text.
                call.resolve(out);
            }
        }).start();
    }

    /** Helper: call printBitmap on a PosPrinter instance */
    private void doPrintBitmap(Object posPrinter, java.lang.reflect.Method closeMethod, Object printerManager,
            Bitmap bitmap, android.content.Context ctx, PluginCall call,
            dalvik.system.DexClassLoader dexLoader) {
        try {
            Class<?> posClass = dexLoader.loadClass("com.pos.sdk.printer.PosPrinter");
            java.lang.reflect.Method printBitmapMethod = posClass.getMethod("printBitmap",
                    Bitmap.class);
            // The reflected result is unboxed to int, so a non-int return from the SDK throws
            // here. A result of 0 means success.
            int result = (int) printBitmapMethod.invoke(posPrinter, bitmap);
            Log.d(TAG, "printBitmap() → " + result + " (0 = success)");

            if (result == 0) {
                getActivity().runOnUiThread(() -> Toast.makeText(ctx, "Receipt printed!", Toast.LENGTH_SHORT).show());
                JSObject out = new JSObject();
                out.put("success", true);
                out.put("device", "Kozen D1 built-in printer");
                // The call is resolved as soon as printing succeeds. Closing the service waits
                // CLOSE_DELAY_MS, presumably so the paper can finish feeding.
                call.resolve(out);

                android.os.Handler cleanupHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                cleanupHandler.postDelayed(() -> {
                    try {
                        closeMethod.invoke(printerManager);
                    } catch (Exception e) {
                        /* ignore */ }
                    Log.d(TAG, "Printer service closed.");
                }, CLOSE_DELAY_MS);
            } else {
                Log.e(TAG, "printBitmap() error code: " + result);
                try {
                    // On an error code the service is closed at once, and any close failure is
                    // swallowed so the caller still gets the error code.
                    closeMethod.invoke(printerManager);
                } catch (Exception e) {
                    /* ignore */ }
                resolveFailure(call, "Printer error code: " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "doPrintBitmap error: " + e.getMessage(), e);
            closePrinter(closeMethod, printerManager);
            resolveFailure(call, "Bitmap print error: " + e.getMessage());
        }
    }

    /** Helper: close the printer service after a failed print, ignoring a close failure */
    private void closePrinter(java.lang.reflect.Method closeMethod, Object printerManager) {
        try {
            closeMethod.invoke(printerManager);
        } catch (Exception e) {
            /* ignore */ }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MARK: Bitmap rendering
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Renders the tagged receipt text to a Bitmap for printing.
     *
     * - Handles [LOGO:url] tags — loads the image from cache or downloads it
     * - Strips all control tags: [BOLD], [DOUBLE], [CENTER], [RIGHT],
     * [LEFT], [CUT]
     * - Handles divider lines: ------
     * - Handles blank lines as spacers
     * - Auto-sizes the bitmap height to fit all content including logo
     */
    private Bitmap renderReceiptToBitmap(String rawText, android.content.Context ctx) {
        // Lines are split on "\n" only, so a "\r" left by CRLF input stays in the text and can
        // stop a tag from matching at the end of a line.
        String[] rawLines = rawText.split("\n");

        // ── Pre-process: extract logo URLs and download bitmaps ──────────────
        List<Bitmap> logoBitmaps = new ArrayList<>();
        // For each raw line, store a placeholder reference (-1 = text line,
        // otherwise index of the logo)
        List<Integer> logoIndexMap = new ArrayList<>(); // parallel to rawLines: index into logoBitmaps, or -1

        // Each line maps to a logo index or -1. logoIndexMap must stay the same length
        // as rawLines, because both later passes index it by line number.
        for (String rawLine : rawLines) {
            if (rawLine.startsWith("[LOGO:") && rawLine.endsWith("]")) {
                String logoUrl = rawLine.substring(6, rawLine.length() - 1);
                Bitmap logoBmp = loadLogoBitmap(ctx, logoUrl);
                if (logoBmp != null) {
                    // Scale logo to fit printer width (384px) while keeping aspect ratio
                    float scale = (float) PAPER_WIDTH_PX / logoBmp.getWidth();
                    int scaledH = (int) (logoBmp.getHeight() * scale);
                    // Cap logo height to LOGO_MAX_HEIGHT
                    if (scaledH > LOGO_MAX_HEIGHT) {
                        // If the result is too tall, it is refitted to the height cap instead. For
                        // example, 400×400 scales to 384×384, which exceeds the cap, so the scale
                        // becomes 0.3 and the logo becomes 120×120, drawn at x=132.
                        scale = (float) LOGO_MAX_HEIGHT / logoBmp.getHeight();
                        scaledH = LOGO_MAX_HEIGHT;
                    }
                    int scaledW = (int) (logoBmp.getWidth() * scale);
                    Bitmap scaled = Bitmap.createScaledBitmap(logoBmp, scaledW, scaledH, true);
                    logoBitmaps.add(scaled);
                    Log.d(TAG, "Logo downloaded & scaled: " + scaledW + "×" + scaledH + "px");
                } else {
                    // A null entry is still added so the indexes stay aligned. That line then
                    // takes no height and draws nothing.
                    logoBitmaps.add(null); // failed to load — skip logo
                    Log.w(TAG, "Logo download failed for: " + logoUrl);
                }
                logoIndexMap.add(logoBitmaps.size() - 1);
            } else {
                logoIndexMap.add(-1); // regular text line
            }
        }

        // ── Pass 1: measure total height ─────────────────────────────────────
        int totalHeight = 0;
        for (int i = 0; i < rawLines.length; i++) {
            String line = rawLines[i];
            // Any line containing [CUT] is skipped entirely, including any other text on it.
            if (line.contains("[CUT]"))
                continue;

            int logoIdx = logoIndexMap.get(i);
            if (logoIdx >= 0) {
                // Logo line: add bitmap height + small padding
                Bitmap lb = logoBitmaps.get(logoIdx);
                if (lb != null)
                    totalHeight += lb.getHeight() + 8;
            } else {
                String text = stripTags(line);
                if (text.trim().isEmpty()) {
                    totalHeight += LINE_HEIGHT_BLANK;
                } else if (line.contains("[DOUBLE]")) {
                    totalHeight += LINE_HEIGHT_LARGE;
                } else {
                    totalHeight += LINE_HEIGHT_NORMAL;
                }
            }
        }
        // An all-[CUT] or all-failed-logo receipt would measure 0, and createBitmap rejects a zero
        // height.
        if (totalHeight < 1)
            totalHeight = LINE_HEIGHT_NORMAL;

        // ── Pass 2: draw everything ───────────────────────────────────────────
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH_PX, totalHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        int y = 0;

        for (int i = 0; i < rawLines.length; i++) {
            String rawLine = rawLines[i];
            if (rawLine.contains("[CUT]"))
                continue;

            int logoIdx = logoIndexMap.get(i);
            if (logoIdx >= 0) {
                // ── Render logo bitmap (centered) ───────────────────────────
                Bitmap lb = logoBitmaps.get(logoIdx);
                if (lb != null) {
                    float lx = (PAPER_WIDTH_PX - lb.getWidth()) / 2f;
                    canvas.drawBitmap(lb, lx, y, null);
                    y += lb.getHeight() + 8;
                }
                continue;
            }

            // ── Parse style tags ────────────────────────────────────────────
            boolean isCenter = rawLine.contains("[CENTER]");
            boolean isRight = rawLine.contains("[RIGHT]");
            // [DOUBLE] implies bold as well as the large size and line height.
            boolean isBold = rawLine.contains("[BOLD]") || rawLine.contains("[DOUBLE]");
            boolean isDouble = rawLine.contains("[DOUBLE]");

            String text = stripTags(rawLine);

            // Blank line or spacer
            if (text.trim().isEmpty()) {
                y += LINE_HEIGHT_BLANK;
                continue;
            }

            // Divider line ( -------- )
            if (text.trim().matches("-+")) {
                paint.setStrokeWidth(1.5f);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(2f, y + LINE_HEIGHT_NORMAL / 2f, PAPER_WIDTH_PX - 2f, y + LINE_HEIGHT_NORMAL / 2f,
                        paint);
                // The fill style is restored because text drawing shares this Paint.
                paint.setStyle(Paint.Style.FILL);
                y += LINE_HEIGHT_NORMAL;
                continue;
            }

            // Configure paint
            float textSize = isDouble ? TEXT_SIZE_LARGE : TEXT_SIZE_NORMAL;
            int lineH = isDouble ? LINE_HEIGHT_LARGE : LINE_HEIGHT_NORMAL;
            paint.setTextSize(textSize);
            paint.setTypeface(isBold ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) : Typeface.MONOSPACE);
            paint.setFakeBoldText(isBold);

            // Calculate horizontal position
            float textWidth = paint.measureText(text);
            float x;
            if (isCenter) {
                // Clamping at 0 means text wider than 384px starts at the left edge and is clipped
                // on the right.
                x = Math.max(0, (PAPER_WIDTH_PX - textWidth) / 2f);
            } else if (isRight) {
                x = Math.max(0, PAPER_WIDTH_PX - textWidth - 2f);
            } else {
                x = 2f; // small left margin
            }

            // drawText takes a baseline, so the text size is added to put the glyphs inside this
            // line's slot.
            canvas.drawText(text, x, y + textSize, paint);
            y += lineH;
        }

        return bitmap;
    }

    /**
     * Loads a logo image from a URL and returns it as a Bitmap.
     *
     * Cache strategy:
     * 1. Check cacheDir/logo_<hash>.png first
     * 2. If not cached or corrupt → download → save to disk
     */
    private Bitmap loadLogoBitmap(android.content.Context ctx, String logoUrl) {
        // ── Try disk cache first ────────────────────────────────────────────
        String fileName = "logo_" + Math.abs(logoUrl.hashCode()) + ".png";
        File cacheFile = new File(ctx.getCacheDir(), fileName);

        if (cacheFile.exists() && cacheFile.length() > 0) {
            Bitmap cached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (cached != null) {
                Log.d(TAG, "Logo loaded from cache: " + fileName);
                return cached;
            }
            // Corrupt cache file — delete and re-download
            cacheFile.delete();
            Log.w(TAG, "Corrupted cache file deleted, re-downloading...");
        }
        // ── Download from server ────────────────────────────────────────────
        Bitmap bmp = downloadBitmap(logoUrl);
        if (bmp != null) {
            // Save to disk cache for next prints
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                Log.d(TAG, "Logo cached to disk: " + fileName);
            } catch (Exception ce) {
                Log.w(TAG, "Failed to write logo cache: " + ce.getMessage());
            }
        }
        return bmp;
    }

    private Bitmap downloadBitmap(String url) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // With 5s connect and 5s read timeouts, one logo can delay rendering by roughly ten
            // seconds before returning null.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.connect();
            java.io.InputStream input = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            return bmp;
        } catch (Exception e) {
            Log.w(TAG, "downloadBitmap failed: " + e.getMessage());
            return null;
        }
    }

    /** Strips control tags from a line for display. */
    private String stripTags(String line) {
        return line
                .replace("[CENTER]", "")
                .replace("[RIGHT]", "")
                .replace("[LEFT]", "")
                .replace("[BOLD]", "")
                .replace("[DOUBLE]", "")
                .replace("[CUT]", "");
    }

    private void resolveFailure(PluginCall call, String message) {
        JSObject out = new JSObject();
        out.put("success", false);
        out.put("error", message);
        call.resolve(out);
    }
}
