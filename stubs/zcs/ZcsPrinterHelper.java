/*
 * Device stand-in for the built-in printer SDK's helper (the one class that both zcs. and sdk.
 * imports name): init opens the printer (0, or -1 while it has no power), sysDevice powers it on,
 * recover powers it on and opens it again.
 */
package zcs;

public class ZcsPrinterHelper {
    public static final SysDevice sysDevice = new SysDevice();

    public static class SysDevice {
        public void sdkSysPowerOn() {
            synchronized (ZcsPrinter.sdk) {
                ZcsPrinter.sdk.powered = true;
            }
        }
    }

    public static int init() {
        return ZcsPrinter.sdk.open();
    }

    public static int recover() {
        sysDevice.sdkSysPowerOn();
        return init();
    }
}
