// Stand-in for the Kozen D1's printer SDK (com.pos.sdk.printer in /system/framework/com.pos.sdk.jar),
// a device that isn't here.
package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The printer. It "prints" a bitmap by saving it as a PNG in the folder that the system property
 * {@code pos.printer.dir} names (default {@code target/printed}).
 */
public class PosPrinter {

    /** Answered when the bitmap can't be saved. */
    private static final int ERROR_CANNOT_PRINT = -1;

    PosPrinter() {
    }

    /** Returns 0 when printed, or an error code. */
    public int printBitmap(Bitmap bitmap) {
        File dir = new File(System.getProperty("pos.printer.dir", "target/printed"));
        dir.mkdirs();
        try {
            File out = File.createTempFile("receipt-", ".png", dir);
            try (FileOutputStream stream = new FileOutputStream(out)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream) ? 0 : ERROR_CANNOT_PRINT;
            }
        } catch (IOException e) {
            return ERROR_CANNOT_PRINT;
        }
    }
}
