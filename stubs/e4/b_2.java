/*
 * Device stand-in for the built-in printer SDK (R8-renamed e4.b_2): the printer manager. d is the
 * shared instance, e the driver it was handed; pages collects the bitmaps of a print job, width is
 * the paper width in dots (the device's) and chunkSize the most bytes one sdkPrnBitmap call takes.
 */
package e4;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import zcs.ZcsPrinter;

public class b_2 {
    public static b_2 d;
    public static a_2 e;

    public final List<Bitmap> pages = new ArrayList<>();
    public int width = ZcsPrinter.sdk.width;
    public int chunkSize = 4096;
}
