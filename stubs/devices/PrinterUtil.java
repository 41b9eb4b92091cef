/*
 * Device stand-in for the built-in printer SDK's model check: the device is a Z91m when the
 * setting zcs.printer.model (or ZCS_PRINTER_MODEL) says so.
 */
package devices;

import zcs.ZcsPrinter;

public class PrinterUtil {
    public static boolean isZ91m() {
        return "Z91m".equalsIgnoreCase(ZcsPrinter.setting("zcs.printer.model", ""));
    }
}
