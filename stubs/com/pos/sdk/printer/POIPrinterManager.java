// Stand-in for the Kozen D1's printer SDK (com.pos.sdk.printer in /system/framework/com.pos.sdk.jar),
// a device that isn't here.
package com.pos.sdk.printer;

import android.content.Context;

/** The printer service: open() binds it and sets {@code printer}, close() unbinds it. */
public class POIPrinterManager {

    private PosPrinter printer;

    public POIPrinterManager(Context context) {
    }

    public void open() {
        printer = new PosPrinter();
    }

    public void close() {
        printer = null;
    }
}
