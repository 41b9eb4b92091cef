/*
 * Device stand-in for the built-in thermal printer that the printer SDK drives (ZcsPrinter.sdk).
 * It keeps what it is sent: the 1-bit rows of the paper strip since the last cut (width dots a row,
 * packed most significant bit first, (width-1)/8+1 bytes a row) are written after every transfer
 * as a PNG file, strip-<n>.png, in the folder the setting zcs.printer.dir names (default
 * target/zcs-printer); cuts are counted. Settings are system properties, else environment
 * variables of the same name in capitals with '_' (ZCS_PRINTER_PAPER): zcs.printer.width (dots,
 * 384), zcs.printer.paper (out: no paper, status -1403; read at every status),
 * zcs.printer.power (off: the device starts powered off, so the SDK's init fails until it is
 * powered on), zcs.printer.model (Z91m for that model).
 */
package zcs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ZcsPrinter {
    public static final int OK = 0, NOT_READY = -1, PAPER_OUT = -1403;

    public static ZcsPrinter sdk = new ZcsPrinter();

    public final int width = Integer.parseInt(setting("zcs.printer.width", "384"));
    public boolean powered = !"off".equalsIgnoreCase(setting("zcs.printer.power", "on"));
    /** Set by a successful init of the SDK. */
    public boolean ready;
    public boolean voltsOff;
    public int inits, transfers, cuts, strips = 1;
    /** The rows received since the last cut, and the image they were last written to. */
    public final ByteArrayOutputStream strip = new ByteArrayOutputStream();
    public File image;

    public static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        if (value == null) value = System.getenv(name.toUpperCase().replace('.', '_'));
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** The SDK's init: the printer answers only when it has power. */
    synchronized int open() {
        inits++;
        ready = powered;
        return ready ? OK : NOT_READY;
    }

    public synchronized int sdkPrnStatus() {
        if (!ready) return NOT_READY;
        return "out".equalsIgnoreCase(setting("zcs.printer.paper", "in")) ? PAPER_OUT : OK;
    }

    public synchronized int sdkPrnBitmap(byte[] data, int length) {
        int status = sdkPrnStatus();
        if (status != OK) return status;
        transfers++;
        strip.write(data, 0, length);
        int bytesPerRow = (width - 1) / 8 + 1;
        int rows = strip.size() / bytesPerRow;
        if (rows == 0) return OK;
        byte[] bits = strip.toByteArray();
        BufferedImage picture = new BufferedImage(width, rows, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < width; x++) {
                boolean ink = (bits[y * bytesPerRow + x / 8] >> (7 - x % 8) & 1) != 0;
                picture.setRGB(x, y, ink ? 0xff000000 : 0xffffffff);
            }
        }
        File folder = new File(setting("zcs.printer.dir", "target/zcs-printer"));
        image = new File(folder, "strip-" + strips + ".png");
        try {
            folder.mkdirs();
            ImageIO.write(picture, "png", image);
        } catch (IOException e) {
            System.out.println("[sdkprinter] cannot write " + image + ": " + e.getMessage());
            return NOT_READY;
        }
        System.out.println("[sdkprinter] got " + length + " bytes; strip " + strips + " is " + width + "x" + rows
                + " dots: " + image.getPath());
        return OK;
    }

    public synchronized int sdkPrnCutter(int mode) {
        if (!ready) return NOT_READY;
        cuts++;
        System.out.println("[sdkprinter] cut " + cuts + (strip.size() > 0 ? ", strip " + strips + " done" : ""));
        if (strip.size() > 0) {
            strip.reset();
            strips++;
        }
        return OK;
    }

    public synchronized void sdkZ91mVoltsOff() {
        voltsOff = true;
    }

    public synchronized void sdkZ91mVoltsOn() {
        voltsOff = false;
    }
}
